/*
 * Binder returned from DownloadService.onBind, giving bound clients the service's DownloadManager.
 */
package cx.ath.hmhr.mobvideo.download;

import android.os.Binder;

public class DownloadServiceBinder extends Binder
{
	private DownloadManager	downloadManager;

	public DownloadServiceBinder(DownloadManager downloadManager)
	{
		this.downloadManager = downloadManager;
	}

	public DownloadManager getDownloadManager()
	{
		return downloadManager;
	}
}
