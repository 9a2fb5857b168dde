/*
 * Reacts to connectivity-change broadcasts by sending a start request with the ACTION_NAME action
 * to DownloadService. It sends this only when DownloadService already appears among the running
 * services, so a network change never launches the service on its own. Broadcasts with any other
 * action are ignored.
 */
package cx.ath.hmhr.mobvideo.networkState;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import cx.ath.hmhr.mobvideo.download.DownloadService;

import java.util.List;

public class NetworkStateReceiver extends BroadcastReceiver {

	public static final String ACTION_NAME = "NetworkState";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
			if (isServiceActive(context)) {
				Intent service = new Intent(context, DownloadService.class);
				// Tagging the intent with ACTION_NAME lets the request be told apart by its
				// action.
				service.setAction(ACTION_NAME);
				context.startService(service);
			}
		}
	}

	/**
	 * Scans the running-service list, which Integer.MAX_VALUE leaves uncapped, and returns true on
	 * the first entry whose class name equals DownloadService's canonical name; an empty list
	 * gives false.
	 */
	private boolean isServiceActive(Context context) {
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = am
				.getRunningServices(Integer.MAX_VALUE);
		String serviceName = DownloadService.class.getCanonicalName();
		for (ActivityManager.RunningServiceInfo service : serviceList) {
			if (serviceName.equals(service.service.getClassName())) {
				return true;
			}
		}
		return false;
	}
}
