/*
 * Checks what the main screen shows and how help opens and closes, with a Device and no Server, so
 * nothing is downloaded. The network label and download state are read after run(1200) so that a
 * screen refresh has happened first. timerThreads counts threads named by java.util.Timer's
 * default naming, to see whether recreating the activity leaves an extra refresh timer.
 */
package cx.ath.hmhr.mobvideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private final Device device = new Device();

    @Test
    public void mainScreenShowsNetworkAndWhetherItMayDownload() {
        device.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = device.launch();
        device.run(1200);
        View screen = activity.findViewById(android.R.id.content);

        // A list with an adapter shows the main screen was set up, even with no downloads.
        assertNotNull(((android.widget.ListView) activity.findViewById(R.id.dlListView)).getAdapter());
        assertEquals("WIFI", Device.text(screen, R.id.radioWaveState));
        assertEquals("Downloading enabled", Device.text(screen, R.id.downloadState));
        assertEquals("Add URL", Device.text(screen, R.id.addUrlButton));
        assertNotNull(activity.findViewById(R.id.adView));

        // The shadow connectivity is changed, then the manager is told to read it again; with the
        // default settings mobile is expected to disable downloading.
        device.connect(ConnectivityManager.TYPE_MOBILE);
        device.manager().changeNetworkState();
        device.run(1200);
        assertEquals("MOBILE", Device.text(screen, R.id.radioWaveState));
        assertEquals("Downloading disabled", Device.text(screen, R.id.downloadState));
    }

    @Test
    public void helpShowsTextAndBackClosesIt() {
        device.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = device.launch();

        shadowOf(activity).clickMenuItem(R.id.action_help);
        device.run(0);
        View help = activity.findViewById(R.id.helpTextView);
        assertTrue(Device.text(help.getRootView(), R.id.helpTextView).contains("Long tap a row"));

        // dispatchKeyEvent returns true when the key was handled, here by closing help rather than
        // leaving the activity.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        device.run(0);
        assertNull(activity.findViewById(R.id.helpTextView));

        // Recreated with help shown, the main screen is found again and keeps one refresh timer.
        long timers = timerThreads();
        shadowOf(activity).clickMenuItem(R.id.action_help);
        device.activity.recreate();
        device.run(100);
        assertNotNull(((android.widget.ListView) device.activity.get().findViewById(R.id.dlListView)).getAdapter());
        assertEquals(timers, timerThreads());
    }

    private static long timerThreads() {
        // Threads of java.util.Timer are named "Timer-" and a number by default.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }
}
