/*
 * Runs the app against arbitrary URLs with no assertions, so it passes whatever the downloads do;
 * its result is the main screen printed to standard output. Device plays the whole device, and
 * only the Wi-Fi state is set, while the URLs are fetched as given. Downloaders with an error
 * count as done, so a bad URL does not hold the run for the full minute.
 */
package cx.ath.hmhr.mobvideo;

import android.net.ConnectivityManager;
import android.view.View;

import cx.ath.hmhr.mobvideo.download.DownloadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric as its device, with connected Wi-Fi: MainActivity from the
 * launcher, then each URL of -Durls (comma separated) sent to it as another app would. It runs
 * until the downloads are finished or a minute has passed and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        Device device = new Device();
        device.connect(ConnectivityManager.TYPE_WIFI);
        MainActivity activity = device.launch();
        // Without -Durls the default empty string splits into a single empty entry, which the
        // length check skips, as it does empty entries between commas.
        for (String url : System.getProperty("urls", "").split(",")) {
            if (url.length() > 0) {
                device.activity.newIntent(Device.view(url));
            }
        }
        device.runUntil(60000, () -> {
            // Asked again on every pass, since the service and its manager can be rebuilt while
            // running.
            DownloadManager manager = device.manager();
            for (int i = 0; i < manager.getDownloaderNum(); i++) {
                if (!manager.getDownloader(i).isFinish() && !manager.getDownloader(i).isErrorOccurred()) {
                    return false;
                }
            }
            return true;
        });
        // 1500 ms more lets the screen refresh show the final sizes and speed.
        device.run(1500);

        System.out.println(Device.text(activity.findViewById(android.R.id.content), R.id.radioWaveState));
        System.out.println(Device.text(activity.findViewById(android.R.id.content), R.id.downloadState));
        for (View row : device.rows()) {
            // One line per row: name, current and final size, speed, and error text, each blank
            // where its view is hidden.
            System.out.println(Device.text(row, R.id.fileName) + "  " + Device.text(row, R.id.nowSize) + " / "
                    + Device.text(row, R.id.finalSize) + "  " + Device.text(row, R.id.speed) + "  "
                    + Device.text(row, R.id.errorMessage));
        }
    }
}
