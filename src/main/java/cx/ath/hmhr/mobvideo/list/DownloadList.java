/*
 * Binds the download manager to a ListView through DownloadListAdapter and asks for confirmation
 * before an entry is removed on long press. init must run first, since it creates the adapter and
 * takes the activity the dialog needs; before that updateList does nothing.
 */
package cx.ath.hmhr.mobvideo.list;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cx.ath.hmhr.mobvideo.R;
import cx.ath.hmhr.mobvideo.SimpleDialogFragment;
import cx.ath.hmhr.mobvideo.download.DownloadManager;
import cx.ath.hmhr.mobvideo.download.Downloader;

/**
 * List of downloading.
 */
public class DownloadList implements AdapterView.OnItemLongClickListener {
    /** Downloader manager */
    private DownloadManager downloadManager = null;
    /** Download list adapter */
    private DownloadListAdapter adapter = null;
    /** Owner activity */
    private FragmentActivity activity = null;

    public DownloadList() {}

    /**
     * Check the list is initialized or not
     * @return 初期化されているか
     */
    public boolean isInitialized() {
        return adapter != null;
    }

    /**
     * The ListView's context is cast to FragmentActivity, so the list must live in one; this
     * method sets only the adapter, not the long-click listener.
     */
    public void init(ListView listView, DownloadManager dlm) {
        downloadManager = dlm;
        adapter = new DownloadListAdapter(this.downloadManager);
        listView.setAdapter(adapter);

        activity = (FragmentActivity) listView.getContext();
    }

    public void updateList() {
        if (adapter != null) {
            // Redraws every row, so sizes, speed and error state are read again from each
            // Downloader.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Confirm before remove from list.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
                                   int position, long id) {
        showRemoveConfirmDialog(position);

        // If return type is true, onItemClick event are overwritten by onItemLongClick.
        return false;
    }

    /**
     * Remove from list confirm dialog
     */
    private void showRemoveConfirmDialog(final int index) {
        // The dialog title is the file name followed by the removeFromList string.
        Downloader downloader = downloadManager.getDownloader(index);
        String title = downloader.getFileName() +
            activity.getString(R.string.removeFromList);
        SimpleDialogFragment.ISimpleDialogFragmentHandler handler =
            new SimpleDialogFragment.ISimpleDialogFragmentHandler() {
            private static final long serialVersionUID = 1L;
            @Override
            public void closeDialog(boolean isOkButton) {
                if (isOkButton) {
                    // Removes by the position captured when the dialog was opened.
                    downloadManager.remove(index);
                }
            }
        };
        SimpleDialogFragment dialog = SimpleDialogFragment.newInstance(title, handler);
        // The dialog is shown through the activity's support fragment manager under the tag "tag".
        dialog.show(activity.getSupportFragmentManager(), "tag");
    }
}
