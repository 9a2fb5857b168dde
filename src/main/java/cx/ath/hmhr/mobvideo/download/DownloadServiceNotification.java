/*
 * Wraps one status-bar notification under an id that belongs to this instance. initNotification
 * must be called before show, hide or any setter, because those use the notification and manager
 * it creates. Tapping the notification opens MainActivity. A service-style notice is ongoing, and
 * any other notice is removed when tapped. LED and vibration settings are changed on the built
 * Notification before show posts it.
 */
package cx.ath.hmhr.mobvideo.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import cx.ath.hmhr.mobvideo.MainActivity;
import cx.ath.hmhr.mobvideo.R;

public class DownloadServiceNotification
{
	/**
	 * Static, so ids are unique within the process. They start at 1 and go up by one per instance.
	 */
	private static int				notificationIdCounter	= 1;
	private final int				notificationId;
	private NotificationManager		notificationManager;
	private Context					context;
	private Notification			notification;

	public DownloadServiceNotification(Context context)
	{
		this.context = context;
		this.notificationId = notificationIdCounter++;
	}

	public void initNotification(boolean isForegroundService, String contentTitle, String contentText)
	{
		// 拡張ステータスバーの取得
		notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Context applicationContext = context.getApplicationContext();
		Intent notificationIntent = new Intent(context, MainActivity.class);
		// Request code 0 and flags 0, so every instance gets a matching PendingIntent for the same
		// MainActivity intent.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification = new Notification.Builder(applicationContext).setContentTitle(contentTitle)
				.setContentText(contentText).setContentIntent(contentIntent).build();

		if (isForegroundService)
		{
			// An ongoing notification cannot be cleared by the user. An auto-cancel one is removed
			// when tapped.
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
		}
		else
		{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		// Fields set after build() still apply, because show posts this same object.
		notification.icon = R.drawable.ic_stat_notify_dl;
		notification.when = System.currentTimeMillis();

		// An opaque ARGB colour, 1000 ms on and 300 ms off. These take effect only once
		// setLEDEnable(true) sets FLAG_SHOW_LIGHTS.
		notification.ledARGB = 0xFF0033DD;
		notification.ledOnMS = 1000;
		notification.ledOffMS = 300;
	}

	public void show()
	{
		notificationManager.notify(notificationId, notification);
	}

	public void hide()
	{
		notificationManager.cancel(notificationId);
	}

	public void setLEDEnable(boolean enabled)
	{
		if (enabled)
		{
			notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		}
		else
		{
			// Clears only the lights bit and leaves the ongoing and auto-cancel flags as they are.
			notification.flags &= (~Notification.FLAG_SHOW_LIGHTS);
		}
	}

	public void setTicker(String ticker)
	{
		notification.tickerText = ticker;
	}

	public void setVibrateEnable(boolean enabled)
	{
		if (enabled == false)
		{
			notification.vibrate = null;
		}
		else
		{
			final long LONG = 250;
			final long SHORT = 125;
			final long PAUSE = 100;
			final long LONG_PAUSE = 200;
			// In the platform's pattern format the first value is the wait before vibrating
			// starts, and after it the values alternate between on and off times in milliseconds.
			notification.vibrate = new long[] { LONG, PAUSE, SHORT, PAUSE, SHORT, LONG_PAUSE, SHORT, PAUSE,
					LONG, PAUSE, SHORT, PAUSE, SHORT, LONG_PAUSE, LONG, PAUSE, SHORT, PAUSE, SHORT, PAUSE,
					SHORT, PAUSE, SHORT, PAUSE, LONG, LONG_PAUSE, SHORT, PAUSE, SHORT, PAUSE, LONG, PAUSE,
					SHORT, LONG_PAUSE, SHORT, PAUSE, SHORT, LONG_PAUSE, LONG, PAUSE, SHORT, LONG_PAUSE,
					SHORT, PAUSE, SHORT, LONG_PAUSE, SHORT, PAUSE, SHORT, LONG_PAUSE, SHORT, PAUSE, SHORT,
					PAUSE, SHORT, PAUSE, SHORT, LONG_PAUSE, SHORT, LONG_PAUSE, LONG, PAUSE, SHORT, PAUSE,
					SHORT, LONG_PAUSE };
		}
	}
}
