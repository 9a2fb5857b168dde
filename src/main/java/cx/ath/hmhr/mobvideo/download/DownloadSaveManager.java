/*
 * Stores downloads in the private file dm.dat as a stream of DownloaderSerializeInfo objects
 * written one after another, with no count in front. save replaces the whole file with the current
 * list. load reads objects until end of file, builds each Downloader with the executor and handler
 * it is given, and appends the ones that initialize.
 */
package cx.ath.hmhr.mobvideo.download;

import android.content.Context;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class DownloadSaveManager
{
	private static final String	FILE_NAME	= "dm.dat";

	/**
	 * targetListの内容をすべてpersistence layerに保存する
	 * 
	 * @param context
	 * @param targetList 保存対象のDownloaderのリスト
	 */
	public void save(Context context, ArrayList<Downloader> targetList)
	{
		try
		{
			// MODE_PRIVATE truncates any existing file. For an empty list only the stream header
			// is written, and load then adds nothing.
			FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);

			for (Downloader downloader : targetList)
			{
				oos.writeObject(downloader.getSerializeInfo());
			}

			oos.close();
			fos.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * persistence layerから復元してtargetListに詰める
	 * 
	 * @param context
	 * @param targetList 突っ込む先のDownloaderのリスト
	 * @param executor 各Downloaderが持つべきexecutor
	 * @param downloaderHandler 各Downloaderが持つべきhandler
	 */
	public void load(Context context, ArrayList<Downloader> targetList, ExecutorService executor,
			IDownloaderHandler downloaderHandler)
	{
		try
		{
			File file = new File(context.getFilesDir() + File.separator + FILE_NAME);
			if (file.exists() == false)
			{
				// No saved file leaves targetList unchanged.
				return;
			}

			FileInputStream fis = context.openFileInput(FILE_NAME);
			ObjectInputStream ois = new ObjectInputStream(fis);

			try
			{
				// No count is stored, so the loop ends only through EOFException. Any other read
				// error also ends it, and entries already added stay in targetList.
				while (true)
				{
					DownloaderSerializeInfo serializeInfo = (DownloaderSerializeInfo) ois.readObject();
					Downloader downloader = new Downloader(executor, downloaderHandler, context);
					if (downloader.initialize(serializeInfo))
					{
						// Entries are appended and targetList is not cleared first. An entry whose
						// initialize fails is skipped.
						targetList.add(downloader);
					}
				}
			}
			catch (EOFException e)
			{
				//ファイル終端まで読んだら終了。
			}

			ois.close();
			fis.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
		}
	}
}
