/*
 * Holds the user's settings, which are which network types may auto-download and which completion
 * notifications to show, and keeps them in a private app file using Java serialization. Load reads
 * that file. On first run, when there is no file, it builds defaults from the current network list
 * and saves them at once. Any read failure gives a fresh Config with an empty network map and
 * Individual notifications, and that result is not saved.
 */
package cx.ath.hmhr.mobvideo.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cx.ath.hmhr.mobvideo.networkState.NetworkState;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;

public class Config implements Serializable
{
	private static final String		FILE_NAME		= "config.dat";
	private static final long		serialVersionUID	= -1811637515453316753L;

	//ネットワークタイプごとに自動DLするか否か。
	public HashMap<Integer, Boolean>	useNetworkList = new HashMap<Integer, Boolean>();

	//通知の種類。
	public enum NotificationType
	{
		None,
		Individual,
		All,
	}
	/**
	 * Constructor default. First-run data from CreateInitialData switches this to All.
	 */
	public NotificationType				notificationType	= NotificationType.Individual;

	public void Save(Context context)
	{
		try
		{
			FileOutputStream fos = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			// Writes the whole object, the map included, in one record, so Load reads it back with
			// a single readObject.
			oos.writeObject(this);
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

	public static Config Load(Context context)
	{
		Config ret;

		File file = new File(context.getFilesDir() + File.separator + FILE_NAME);
		// A missing file means first run. The defaults are saved right away so that the next Load
		// reads them from the file.
		if (file.exists() == false)
		{
			//セーブデータが無いので、規定の初期値を入れて呼ぶ。
			ret = new Config();
			ret.CreateInitialData(context);
			ret.Save(context);
		}
		else
		{
			try
			{
				FileInputStream fis = context.openFileInput(FILE_NAME);
				ObjectInputStream ois = new ObjectInputStream(fis);
				ret = (Config) ois.readObject();
				ois.close();
				fis.close();

				//NullPointerExceptionが怖いので。
				if (ret.notificationType == null)
				{
					// Deserialization runs neither the Config constructor nor the field
					// initializers, so a null that was stored comes back as null. It is replaced
					// with the constructor's default.
					ret.notificationType = NotificationType.Individual;
				}
			}
			catch (FileNotFoundException e)
			{
				e.printStackTrace();
				// Each fallback has an empty useNetworkList, so DownloadManager.canDownload
				// returns false for every network type until the map gets entries.
				ret = new Config();
			}
			catch (StreamCorruptedException e)
			{
				e.printStackTrace();
				ret = new Config();
			}
			catch (IOException e)
			{
				e.printStackTrace();
				ret = new Config();
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
				ret = new Config();
			}
		}

		return ret;
	}

	public Config()
	{
		notificationType = NotificationType.Individual;
	}

	/**
	 * Only network types the device reports now get an entry. Wi-Fi is true and every other type
	 * is false. When several NetworkInfo share one type, the first entry is kept.
	 */
	private void CreateInitialData(Context context)
	{
		NetworkState networkState = new NetworkState(context);
		NetworkInfo[] list = networkState.getAllNetworkInfo();
		for (NetworkInfo info : list)
		{
			int type = info.getType();
			if (useNetworkList.containsKey(type) == false)
			{
				//ひとまず、WiFiなら自動DL
				if (type == ConnectivityManager.TYPE_WIFI)
				{
					useNetworkList.put(type, true);
				}
				else
				{
					useNetworkList.put(type, false);
				}
			}
		}

		notificationType = NotificationType.All;
	}
}
