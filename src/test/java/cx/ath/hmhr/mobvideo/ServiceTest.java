/*
 * Tests how DownloadService follows settings, network changes, the saved list and finish notices.
 * Each test gets a fresh Server and saves into external storage, where links from another app go.
 * Settings are changed through the config screen's views and committed by Back; the tests then
 * wait with runUntil and check files, screen text, the manager's Config, posted notifications, and
 * whether Device has destroyed the service.
 */
package cx.ath.hmhr.mobvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import cx.ath.hmhr.mobvideo.config.Config;
import cx.ath.hmhr.mobvideo.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Device device = new Device();
    private Server server;
    private File storage;

    @Before
    public void setUp() throws IOException {
        server = new Server();
        storage = Environment.getExternalStorageDirectory();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void settingsChooseNetworksAndAreKeptInConfigDat() {
        // Mobile is active and not allowed by default, so the download from the link has to wait.
        device.connect(ConnectivityManager.TYPE_MOBILE);
        MainActivity activity = device.launch(Device.view(server.add("a.mp4", 2000)));
        View screen = activity.findViewById(android.R.id.content);

        shadowOf(activity).clickMenuItem(R.id.action_config);
        device.run(0);
        // The config screen starts with Wi-Fi ticked and mobile not.
        assertFalse(checkbox(activity, "MOBILE").isChecked());
        assertTrue(checkbox(activity, "WIFI").isChecked());
        RadioGroup notificationType = (RadioGroup) activity.findViewById(R.id.notificationTypeGroup);
        assertEquals(R.id.notificationTypeAll, notificationType.getCheckedRadioButtonId());
        // Changed before Back so it is among the settings kept and checked at the end.
        notificationType.check(R.id.notificationTypeNone);
        back(activity);

        // Allowing mobile while on mobile lets the waiting download run.
        toggleMobile(activity);
        device.runUntil(5000, () -> new File(storage, "a.mp4").length() == 2000);
        // Lets the screen refresh before its text is read.
        device.run(1200);
        assertEquals(2000, new File(storage, "a.mp4").length());
        assertEquals("Downloading enabled", Device.text(screen, R.id.downloadState));

        // Disallowing mobile again disables downloading.
        toggleMobile(activity);
        device.run(1200);
        assertEquals("Downloading disabled", Device.text(screen, R.id.downloadState));

        // A third toggle leaves mobile allowed; tearing the activity down unbinds, and Device
        // destroys the service, which stopped itself because its work is done.
        toggleMobile(activity);
        device.activity.pause().stop().destroy();
        device.run(0);
        assertNull(device.service);
        // device.manager() builds a new service here, which has to read the settings back from
        // config.dat.
        Config config = device.manager().getConfig();
        // useNetworkList maps a network type to whether it may be used.
        assertEquals(Boolean.TRUE, config.useNetworkList.get(ConnectivityManager.TYPE_MOBILE));
        assertEquals(Config.NotificationType.None, config.notificationType);
    }

    @Test
    public void unreadableConfigGivesDefaults() throws IOException {
        // Fills the app's private config.dat with text before any service exists, so the first
        // service reads it.
        FileOutputStream out = device.app.openFileOutput("config.dat", Context.MODE_PRIVATE);
        out.write("not a config".getBytes());
        out.close();
        device.connect(ConnectivityManager.TYPE_WIFI);

        Config config = device.manager().getConfig();
        // An empty network map allows no network, so even on Wi-Fi nothing may download.
        assertTrue(config.useNetworkList.isEmpty());
        assertEquals(Config.NotificationType.Individual, config.notificationType);
        assertFalse(device.manager().canDownload());
    }

    @Test
    public void networkChangeStartsOrStopsDownloadsWhileTheServiceRuns() {
        device.connect(ConnectivityManager.TYPE_MOBILE);
        device.launch(Device.view(server.add("slow.mp4", 200 * 1024)));
        // slow is read for every chunk: 4 KB per 50 ms stretches the 200 KB file over about 2.5 s,
        // long enough to stop it midway.
        server.slow = true;
        File file = new File(storage, "slow.mp4");

        device.connect(ConnectivityManager.TYPE_WIFI);
        // The broadcast is what the service reacts to; connect alone only changes the shadow's
        // answers.
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.runUntil(5000, () -> file.length() > 0);
        device.connect(ConnectivityManager.TYPE_MOBILE);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After 500 ms for the stop to take effect, the length must not grow during the next 1500
        // ms.
        device.run(500);
        long stoppedAt = file.length();
        device.run(1500);
        assertEquals(stoppedAt, file.length());
        // Less than the full size shows it stopped midway rather than finishing.
        assertTrue(stoppedAt < 200 * 1024);

        // Started again, the speed is measured from the new start.
        device.connect(ConnectivityManager.TYPE_WIFI);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.run(300);
        assertTrue(file.length() > stoppedAt);
        assertFalse(device.manager().getDownloader(0).getSpeed().startsWith("-"));

        // With the service destroyed, a network broadcast must not start it again, so no start
        // intent may be queued.
        device.stopService();
        device.connect(ConnectivityManager.TYPE_WIFI);
        device.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        device.run(100);
        assertNull(shadowOf(device.app).getNextStartedService());
    }

    @Test
    public void listIsSavedOnPauseAndContinuedByTheNextService() {
        device.connect(ConnectivityManager.TYPE_MOBILE);
        String url = server.add("a.mp4", 5000);
        device.launch(Device.view(url));
        // Pause is expected to save the list; the service is then destroyed, so the next one can
        // only get the list from what was saved.
        device.activity.pause();
        device.stopService();

        // Wi-Fi now, so the restored download can run to the end.
        device.connect(ConnectivityManager.TYPE_WIFI);
        DownloadManager manager = device.manager();
        assertEquals(1, manager.getDownloaderNum());
        assertEquals(url, manager.getDownloader(0).getSerializeInfo().getUrlString());
        // A download from a link is kept with no save path.
        assertNull(manager.getDownloader(0).getSerializeInfo().getSavePath());
        device.runUntil(5000, () -> manager.isAllFinish());
        assertEquals(5000, new File(storage, "a.mp4").length());
    }

    /** Individual posts a notice per file, All one when all are done, None none; the service then stops. */
    @Test
    public void finishNoticesFollowTheNotificationType() {
        device.connect(ConnectivityManager.TYPE_WIFI);
        NotificationManager notices = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Launch alone posts the service's ongoing notice, the only notification so far.
        device.launch();
        List<Notification> all = shadowOf(notices).getAllNotifications();
        assertEquals(1, all.size());
        assertTrue((all.get(0).flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Video Downloader", all.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Each type uses its own file prefix, the first letter of its name in lower case (i, a,
        // n), so names on the server and on disk don't collide.
        assertEquals(Arrays.asList("ia.mp4", "ib.mp4"), finishNotices(Config.NotificationType.Individual, notices));
        assertEquals(Arrays.asList("All downloads finished"), finishNotices(Config.NotificationType.All, notices));
        assertEquals(Arrays.asList(), finishNotices(Config.NotificationType.None, notices));

        // With everything finished the service has stopped itself, but it stays while the activity
        // is bound.
        assertTrue(shadowOf(device.service.get()).isStoppedBySelf());
        device.activity.pause().stop().destroy();
        device.run(0);
        assertNull(device.service);
        // After destruction no ongoing notice is left.
        assertEquals(0, shadowOf(notices).getAllNotifications().stream()
                .filter(n -> (n.flags & Notification.FLAG_ONGOING_EVENT) != 0).count());
    }

    @Test
    public void sdPathIsTheExternalFilesFolder() {
        // GetSDPath is expected to give the app's external files folder of that type.
        assertEquals(device.app.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath(),
                ExternalSDCardManager.GetSDPath(Environment.DIRECTORY_MOVIES, device.app));

        // A device lists an unmounted second volume as null; the first one is used then.
        final File movies = device.app.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        ContextWrapper unmountedSd = new ContextWrapper(device.app) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] {movies, null};
            }
        };
        assertEquals(movies.getAbsolutePath(), ExternalSDCardManager.GetSDPath(Environment.DIRECTORY_MOVIES, unmountedSd));
    }

    /**
     * Sets the type directly on the live Config, queues a 100 K and a 200 K file, and returns the
     * sorted texts of the notices posted after the count taken first; each must be titled
     * "Download finished".
     */
    private List<String> finishNotices(Config.NotificationType type, NotificationManager notices) {
        device.manager().getConfig().notificationType = type;
        // The size before starting lets subList skip earlier notices.
        int before = shadowOf(notices).size();
        String prefix = type.name().substring(0, 1).toLowerCase();
        device.activity.newIntent(Device.view(server.add(prefix + "a.mp4", 100 * 1024)));
        device.activity.newIntent(Device.view(server.add(prefix + "b.mp4", 200 * 1024)));
        device.runUntil(5000, () -> device.manager().isAllFinish());
        // An extra 200 ms lets notices posted on finishing arrive.
        device.run(200);
        List<String> texts = new ArrayList<String>();
        for (Notification notice : shadowOf(notices).getAllNotifications().subList(before, shadowOf(notices).size())) {
            assertEquals("Download finished", notice.extras.getString(Notification.EXTRA_TITLE));
            texts.add(notice.extras.getString(Notification.EXTRA_TEXT));
        }
        // Sorted because the two downloads may finish in either order.
        Collections.sort(texts);
        return texts;
    }

    /** Ticks or unticks mobile on the config screen and closes it with Back. */
    private void toggleMobile(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.action_config);
        device.run(0);
        checkbox(activity, "MOBILE").performClick();
        back(activity);
    }

    private void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        device.run(0);
    }

    /**
     * Finds a network checkbox by its label, "MOBILE" or "WIFI"; the AssertionError fails the test
     * when none matches.
     */
    private static CheckBox checkbox(MainActivity activity, String name) {
        LinearLayout networks = (LinearLayout) activity.findViewById(R.id.networkListLinear);
        for (int i = 0; i < networks.getChildCount(); i++) {
            CheckBox box = (CheckBox) networks.getChildAt(i);
            if (name.equals(box.getText().toString())) {
                return box;
            }
        }
        throw new AssertionError("no checkbox " + name);
    }
}
