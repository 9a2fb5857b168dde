/*
 * End-to-end tests of downloading through the user interface. Each test starts a fresh local
 * Server and a Device with Wi-Fi active, drives MainActivity with clicks and VIEW intents, and
 * waits with runUntil for file lengths or downloader states before comparing the bytes on disk
 * with server.files. Rows are read through device.rows and Device.text, so assertions see what the
 * list adapter renders. tearDown stops the server so each test's port and threads are released.
 */
package cx.ath.hmhr.mobvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cx.ath.hmhr.mobvideo.download.DownloadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private final Device device = new Device();
    private Server server;
    private MainActivity activity;

    @Before
    public void setUp() throws IOException {
        server = new Server();
        // Wi-Fi is active for every test, which the tests expect to allow downloading with the
        // default settings.
        device.connect(ConnectivityManager.TYPE_WIFI);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void addUrlDialogBrowsesFoldersAndDownloadsIntoTheChosenOne() throws IOException {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // mkdirs must create the folder anew, so the folder list holds exactly one entry besides
        // "..".
        assertTrue(new File(downloads, "clips").mkdirs());
        // The query is part of the server's key, but the file is expected on disk as a.mp4,
        // without the query.
        String url = server.add("a.mp4?v=2", 50000);
        activity = device.launch();

        AlertDialog dialog = openAddUrlDialog();
        TextView savePath = (TextView) dialog.findViewById(R.id.savePath);
        ListView folders = (ListView) dialog.findViewById(R.id.dirListView);
        assertEquals(downloads.getAbsolutePath(), savePath.getText().toString());
        // ".." comes first, then the subfolders of the shown path.
        assertEquals(Arrays.asList("..", "clips"), items(folders));
        // Position 1 is "clips"; entering it shows only ".." because clips is empty.
        folders.performItemClick(null, 1, 1);
        assertEquals(downloads + "/clips", savePath.getText().toString());
        assertEquals(Arrays.asList(".."), items(folders));
        // Position 0, "..", goes back up to the parent.
        folders.performItemClick(null, 0, 0);
        assertEquals(downloads.getAbsolutePath(), savePath.getText().toString());
        // Enters clips again so the download is saved there.
        folders.performItemClick(null, 1, 1);

        ((TextView) dialog.findViewById(R.id.urlTextView)).setText(url);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File file = new File(downloads, "clips/a.mp4");
        // Waits on the file length rather than on downloader state; 10000 ms is a ceiling, not a
        // fixed delay.
        device.runUntil(10000, () -> file.length() == 50000);
        assertArrayEquals(server.files.get("a.mp4?v=2"), Files.readAllBytes(file.toPath()));

        // A text that is not a URL is expected to add no row, so the count stays at the single row
        // from the first download.
        dialog = openAddUrlDialog();
        ((TextView) dialog.findViewById(R.id.urlTextView)).setText("not a url");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(1, device.rows().size());
    }

    @Test
    public void linkFromAnotherAppDownloadsIntoExternalStorage() throws IOException {
        // launch with a VIEW intent creates the activity from it, while newIntent delivers the
        // second one to the running activity, covering both ways a link reaches the app.
        activity = device.launch(Device.view(server.add("first.mp4", 3000)));
        device.activity.newIntent(Device.view(server.add("second.mp4?v=2", 4000)));
        // A link from another app brings no folder, so both files are expected at the root of
        // external storage, again named without the query.
        File storage = Environment.getExternalStorageDirectory();
        device.runUntil(10000, () -> new File(storage, "first.mp4").length() == 3000
                && new File(storage, "second.mp4").length() == 4000);

        assertArrayEquals(server.files.get("first.mp4"), Files.readAllBytes(new File(storage, "first.mp4").toPath()));
        assertArrayEquals(server.files.get("second.mp4?v=2"), Files.readAllBytes(new File(storage, "second.mp4").toPath()));
    }

    @Test
    public void rowsShowSizesSpeedAndProgressOrTheError() throws IOException {
        // A stopped server leaves a port where nothing listens, so its connection is refused.
        Server gone = new Server();
        gone.stop();
        // A directory in place of folder.mp4 makes that file impossible to write for the fourth
        // download.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "folder.mp4").mkdirs());
        activity = device.launch();
        // The order of these intents fixes the row and downloader indexes 0 to 3 used below.
        device.activity.newIntent(Device.view(server.add("a.mp4", 300 * 1024)));
        device.activity.newIntent(Device.view(server.url("missing.mp4")));
        device.activity.newIntent(Device.view(gone.url("refused.mp4")));
        device.activity.newIntent(Device.view(server.add("folder.mp4", 100 * 1024)));
        // Each downloader must reach its own end: finished for index 0, an error for 1 to 3.
        device.runUntil(10000, () -> device.manager().getDownloader(0).isFinish()
                && device.manager().getDownloader(1).isErrorOccurred()
                && device.manager().getDownloader(2).isErrorOccurred()
                && device.manager().getDownloader(3).isErrorOccurred());
        // Gives the periodic screen refresh time to show the final states before rows are read.
        device.run(1200);

        View row = device.rows().get(0);
        assertEquals("a.mp4", Device.text(row, R.id.fileName));
        // 300 * 1024 bytes shows as 300K, so sizes are shown in units of 1024 bytes.
        assertEquals("300K", Device.text(row, R.id.finalSize));
        assertEquals("300K", Device.text(row, R.id.nowSize));
        // Speed differs from run to run, so only its form is checked: digits, a point, three
        // decimals, an optional K, M or G, then Bps.
        assertTrue(Device.text(row, R.id.speed).matches("\\d+\\.\\d{3}[KMG]?Bps"));
        ProgressBar bar = (ProgressBar) row.findViewById(R.id.progressBar1);
        // Bar max and progress are also in K: 307200 bytes gives 300 for both.
        assertEquals(300, bar.getMax());
        assertEquals(300, bar.getProgress());
        assertEquals("", Device.text(row, R.id.errorMessage));

        row = device.rows().get(1);
        assertEquals("missing.mp4", Device.text(row, R.id.fileName));
        assertEquals("An error occurred", Device.text(row, R.id.errorMessage));
        // An error row hides its status area, and with it the sizes, speed and progress.
        assertEquals(View.INVISIBLE, row.findViewById(R.id.statusArea).getVisibility());
        // A refused connection, and a file that can't be written, show the error too.
        assertEquals("An error occurred", Device.text(device.rows().get(2), R.id.errorMessage));
        assertEquals("An error occurred", Device.text(device.rows().get(3), R.id.errorMessage));
    }

    @Test
    public void sameUrlIntoSameFolderShowsToastAndAddsNoRow() {
        String url = server.add("a.mp4", 1000);
        activity = device.launch();
        // The second identical VIEW into the same folder is expected to be refused with a toast
        // naming the URL.
        device.activity.newIntent(Device.view(url));
        device.activity.newIntent(Device.view(url));
        device.run(100);

        assertEquals(url + " is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, device.rows().size());
    }

    @Test
    public void longTapAsksBeforeRemovingARow() {
        activity = device.launch(Device.view(server.add("a.mp4", 1000)));
        device.run(100);
        ListView list = (ListView) activity.findViewById(R.id.dlListView);

        // Calls the listener directly, as a long tap on row 0 would.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        device.run(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("a.mp4 : remove from the list?", shadowOf(dialog).getMessage().toString());
        // Negative keeps the row; the positive button below removes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        device.run(100);
        assertEquals(1, device.rows().size());

        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        device.run(0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.run(100);
        assertEquals(0, device.rows().size());
    }

    /** Resume: 206 appends, 416 is finished, a server ignoring Range rewrites or leaves a complete file. */
    @Test
    public void partialFilesResumeWithRange() throws IOException {
        File storage = Environment.getExternalStorageDirectory();
        activity = device.launch();
        DownloadManager manager = device.manager();
        // Each case has a 10000-byte file with 4000 bytes or all of it already on disk.
        resume(manager, storage, "part206.mp4", 10000, 4000, false);
        resume(manager, storage, "whole416.mp4", 10000, 10000, false);
        resume(manager, storage, "part200.mp4", 10000, 4000, true);
        resume(manager, storage, "whole200.mp4", 10000, 10000, true);
    }

    /**
     * Writes the first onDisk bytes of the server's body as the partial file, adds the URL
     * straight to the manager, then checks that the file ends equal to the body and that the first
     * request asked for the rest.
     */
    private void resume(DownloadManager manager, File storage, String name, int size, int onDisk, boolean ignoreRange)
            throws IOException {
        // Set before add because handle reads it on each request.
        server.ignoreRange = ignoreRange;
        String url = server.add(name, size);
        File file = new File(storage, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(server.files.get(name), 0, onDisk);
        out.close();

        manager.add(url, storage.getPath());
        // The download just added is the last one, at getDownloaderNum() - 1.
        device.runUntil(5000, () -> manager.getDownloader(manager.getDownloaderNum() - 1).isFinish());
        assertArrayEquals(name, server.files.get(name), Files.readAllBytes(file.toPath()));
        assertTrue(name, manager.getDownloader(manager.getDownloaderNum() - 1).isFinish());
        // For example 4000 on disk gives "bytes=4000-"; a complete file gives "bytes=10000-",
        // which the server answers with 416 unless it ignores Range.
        assertEquals("bytes=" + onDisk + "-", server.ranges.get(name));
    }

    private AlertDialog openAddUrlDialog() {
        // run(0) lets the click's dialog be shown before it is fetched as the latest dialog.
        activity.findViewById(R.id.addUrlButton).performClick();
        device.run(0);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Casts each item to String, so it fits only adapters holding strings, such as the folder
     * list.
     */
    private static List<String> items(ListView list) {
        ListAdapter adapter = list.getAdapter();
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add((String) adapter.getItem(i));
        }
        return items;
    }
}
