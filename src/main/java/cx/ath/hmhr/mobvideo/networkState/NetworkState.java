/*
 * Wraps the system ConnectivityManager, fetched once in the constructor, to answer questions about
 * the currently active network. Each query reads the active network info again when called, so
 * answers reflect the state at that moment. When no network is active, the queries return "No
 * network", -1 or false instead of failing.
 */
package cx.ath.hmhr.mobvideo.networkState;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {

	private ConnectivityManager conManager = null;

	public NetworkState(Context context) {
		conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	public boolean isWimaxConnect() {
		return this.isConnect(ConnectivityManager.TYPE_WIMAX);
	}

	public boolean isWifiConnect() {
		return this.isConnect(ConnectivityManager.TYPE_WIFI);
	}
	
	public NetworkInfo[] getAllNetworkInfo() {
		return conManager.getAllNetworkInfo();
	}
	
	public String getNetworkTypeName() {
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if(info == null) {
			return "No network";
		}
		else {
			return info.getTypeName();
		}
	}
	
	/**
	 * -1 stands for "no active network" here, in place of a ConnectivityManager type constant.
	 */
	public int getNetworkType() {
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if(info == null) {
			return -1;
		}
		else {
			return info.getType();
		}
	}

	/**
	 * Returns true only if an active network exists, is connected, and has the requested type; for
	 * example, a connected mobile network makes isWifiConnect return false.
	 */
	private boolean isConnect(int networkType) {
		NetworkInfo info = conManager.getActiveNetworkInfo();
		if (info != null && info.isConnected()
				&& info.getType() == networkType) {
			return true;
		} else {
			return false;
		}
	}
}
