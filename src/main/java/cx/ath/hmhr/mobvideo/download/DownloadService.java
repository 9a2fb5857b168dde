/*
 * Android service that hosts the DownloadManager and also acts as its IDownloaderHandler. onCreate
 * loads Config, builds the manager, which restores and gates saved downloads, and shows a running
 * notification. Each start intent either re-checks the network, when it carries the receiver's
 * action, or adds the intent's URL as a download. When a download finishes, notifications are
 * shown as Config says, and the service stops itself once every download is done.
 */
package cx.ath.hmhr.mobvideo.download;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;

import cx.ath.hmhr.mobvideo.R;
import cx.ath.hmhr.mobvideo.config.Config;
import cx.ath.hmhr.mobvideo.networkState.NetworkStateReceiver;

public class DownloadService extends Service implements IDownloaderHandler
{
	public static final String			KEY_SAVE_PATH	= "savePath";

	private DownloadServiceBinder		binder;

	private DownloadManager				downloadManager;

	private DownloadServiceNotification	notification;

	private Config						config;

	@Override
	public void onCreate()
	{
		super.onCreate();

		config = Config.Load(this);
		// The DownloadManager constructor itself loads saved downloads and starts or stops them
		// for the current network.
		downloadManager = new DownloadManager(getApplicationContext(), config, this);
		binder = new DownloadServiceBinder(downloadManager);

		String title = getString(R.string.app_name);

		notification = new DownloadServiceNotification(this);
		// Created as ongoing, so the user cannot swipe it away. onDestroy removes it.
		notification.initNotification(true, title, getString(R.string.runningText));
		notification.setTicker(title);

		notification.show();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// Only the receiver's action re-checks the network. Any other intent, even one
			// with no action, is treated as a download request.
			if (NetworkStateReceiver.ACTION_NAME.equals(action))
			{
				//ネットワーク状況が変化した場合

				downloadManager.changeNetworkState();
			}
			else
			{
				addUrl(intent);
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return binder;
	}

	@Override
	// サービスアンバインド時のコールバック
	public boolean onUnbind(Intent intent)
	{
		// The service stops only when no download is pending. Otherwise it keeps running after the
		// last client unbinds.
		if (downloadManager.isAllFinish())
		{
			stopSelf();
		}

		return false; // onRebind を使用しない
	}

	@Override
	// サービス終了時のコールバック
	public void onDestroy()
	{
		// Config is written here, so any changes made to this Config object while the service ran
		// are kept.
		config.Save(this);
		notification.hide();

		super.onDestroy();
	}

	// Intent のURLをダウンロード対象に追加する
	private void addUrl(Intent intent)
	{
		Uri data = intent.getData();

		// An intent without a data URI is ignored. savePath may be null, and the duplicate check
		// compares null as a value of its own.
		if (data != null)
		{
			String urlString = data.toString();
			String savePath = intent.getStringExtra(KEY_SAVE_PATH);
			downloadManager.add(urlString, savePath);
		}

	}

	@Override
	public void finishDownload(Downloader downloader)
	{
		// None shows nothing. Individual shows one notice per file. All shows one notice only
		// after the last download finishes.
		if (config.notificationType == Config.NotificationType.Individual)
		{
			doNotification(downloader.getFileName());
		}

		if (downloadManager.isAllFinish())
		{
			if (config.notificationType == Config.NotificationType.All)
			{
				doNotification(getString(R.string.downloadAllFinish));
			}
			stopSelf();
		}
	}

	private void doNotification(String text)
	{
		// Each new instance takes the next id from the static counter, so completion notices do
		// not replace one another or the running notice.
		DownloadServiceNotification notification = new DownloadServiceNotification(getApplicationContext());

		String title = getString(R.string.downloadFinish);

		notification.initNotification(false, title, text);
		notification.setTicker(title);
		notification.setLEDEnable(true);
		notification.setVibrateEnable(true);

		notification.show();
	}
}
