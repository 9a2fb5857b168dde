/*
 * Owns the list of downloads and decides, from the current network type and the per-type flags in
 * Config, whether all of them run or all of them stop. The constructor restores saved downloads
 * and then applies that network gate at once. add rejects a request with the same URL and save
 * path as an existing download, and runs the gate again after each successful add. Every
 * Downloader shares one cached thread pool and one handler. DownloadSaveManager does the
 * persistence.
 */
package cx.ath.hmhr.mobvideo.download;

import android.content.Context;
import android.widget.Toast;

import cx.ath.hmhr.mobvideo.R;
import cx.ath.hmhr.mobvideo.config.Config;
import cx.ath.hmhr.mobvideo.networkState.NetworkState;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager
{
	private ArrayList<Downloader>	downloadList	= new ArrayList<Downloader>();
	private IDownloaderHandler		downloaderHandler;
	private Context					context;

	/**
	 * Cached name of the network type, refreshed after each gate decision and returned by
	 * getNetworkName.
	 */
	private String					networkName;

	private NetworkState			networkState;

	private Config					config;

	private ExecutorService			executor;

	public DownloadManager(Context context, Config config, IDownloaderHandler downloaderHandler)
	{
		this.context = context;
		this.config = config;
		this.downloaderHandler = downloaderHandler;

		networkState = new NetworkState(this.context);
		networkName = networkState.getNetworkTypeName();

		// A cached pool creates threads on demand and reuses idle ones. It is handed to every
		// Downloader, both restored and new.
		executor = Executors.newCachedThreadPool();

		// Loading must come first, so that the gate applied next starts or stops the restored
		// downloads as well.
		load();
		changeNetworkState();
	}

	public int getDownloaderNum()
	{
		return downloadList.size();
	}

	public Config getConfig()
	{
		return config;
	}

	public Downloader getDownloader(int position)
	{
		return downloadList.get(position);
	}

	public String getNetworkName()
	{
		return networkName;
	}

	@Override
	protected void finalize() throws Throwable
	{
		// This save runs only when the garbage collector finalizes the manager, so it happens at
		// no fixed time.
		save();
		super.finalize();
	}

	public void add(String urlString, String savePath)
	{
		if (isDuplicateDownload(urlString, savePath))
		{
			showDuplicateToast(urlString);
		}
		else
		{
			Downloader downloader = new Downloader(executor, downloaderHandler, context);
			// A downloader whose initialize fails is dropped without any message.
			if (downloader.initialize(urlString, savePath))
			{
				downloadList.add(downloader);
				// Runs the gate over the whole list, not just the new entry, so start or stop is
				// called on every downloader again.
				changeNetworkState();
			}
		}
	}

	public void remove(int position)
	{
		downloadList.remove(position);
	}

	public void changeNetworkState()
	{
		if (canDownload())
		{
			startAll();
		}
		else
		{
			stopAll();
		}
		networkName = networkState.getNetworkTypeName();
	}

	public void save()
	{
		DownloadSaveManager dsm = new DownloadSaveManager();
		dsm.save(context, downloadList);
	}

	public boolean isAllFinish()
	{
		for (Downloader downloader : downloadList)
		{
			if (downloader.isFinish() == false)
			{
				return false;
			}
		}
		// An empty list counts as all finished.
		return true;
	}

	private void startAll()
	{
		for (Downloader downloader : downloadList)
		{
			downloader.start();
		}
	}

	private void stopAll()
	{
		for (Downloader downloader : downloadList)
		{
			downloader.stop();
		}
	}

	private void load()
	{
		DownloadSaveManager dsm = new DownloadSaveManager();
		dsm.load(context, downloadList, executor, downloaderHandler);
	}

	private boolean isDuplicateDownload(String urlString, String savePath)
	{
		for (Downloader downloader : downloadList)
		{
			if (downloader.getSerializeInfo().getUrlString().equals(urlString))
			{
				// Paths match when both are null or when they are equal strings. For example, the
				// same URL with a null path and with "/a" is not a duplicate.
				if ((savePath == null && downloader.getSerializeInfo().getSavePath() == null)
						|| (savePath != null && savePath.equals(downloader.getSerializeInfo().getSavePath())))
				{
					return true;
				}
			}
		}
		return false;
	}

	private void showDuplicateToast(String urlString)
	{
		// The text is the URL with the localized message string added to its end.
		String message = urlString + context.getString(R.string.duplicateMessage);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * 現在つながっているネットワークにおいてダウンロードの許可がおりているか否か
	 * 
	 * @return ダウンロードしても良いネットワークにつながっていればtrue.そうでなければfalse.
	 */
	public boolean canDownload()
	{
		int networkType = networkState.getNetworkType();
		Boolean canDownload = config.useNetworkList.get(networkType);
		// A type with no entry, for example after Config fell back to an empty map, counts as not
		// allowed, so changeNetworkState stops everything.
		if (canDownload == null)
		{
			//一応あるはずの無い状況ですがね。
			return false;
		}
		else
		{
			return canDownload;
		}
	}
}
