/*
 * Shows each Downloader held by the DownloadManager as one list row, reading its state again every
 * time a row is drawn. Count and items come from the manager by position, so the adapter keeps no
 * copy and shows removals after notifyDataSetChanged.
 */
package cx.ath.hmhr.mobvideo.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import cx.ath.hmhr.mobvideo.R;
import cx.ath.hmhr.mobvideo.download.DownloadManager;
import cx.ath.hmhr.mobvideo.download.Downloader;

/**
 * Download list adapter class
 */
public class DownloadListAdapter extends BaseAdapter {
    /** Downloader manager */
    private DownloadManager downloadManager = null;

    public DownloadListAdapter (DownloadManager dlm) {
        downloadManager = dlm;
    }

    /**
     * List item cnt
     */
    @Override
    public int getCount() {
        return downloadManager.getDownloaderNum();
    }

    /**
     * List one item
     */
    @Override
    public Object getItem(int position) {
        return downloadManager.getDownloader(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids, so an entry's id changes when an entry before it is removed.
        return position;
    }

    /**
     * Create one row view
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        // A recycled row is reused as it is; only a new row is inflated, and it gets no parent.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.download_list_row, null);
        }

        // Set view properties with data
        View statusArea           = view.findViewById(R.id.statusArea);
        TextView errorMessageView = (TextView)view.findViewById(R.id.errorMessage);
        TextView fileNameView     = (TextView) view.findViewById(R.id.fileName);
        TextView finalSizeView    = (TextView) view.findViewById(R.id.finalSize);
        TextView nowSizeView      = (TextView) view.findViewById(R.id.nowSize);
        TextView speedView        = (TextView)view.findViewById(R.id.speed);
        ProgressBar progressBar   = (ProgressBar) view.findViewById(R.id.progressBar1);

        Downloader downloader     = (Downloader) getItem(position);

        // ProgressBar can't handle bigger than integer
        int finalSize = (int) (downloader.getFileFinalSize() / 1024);
        // Whole KiB are shown, so 3221225472 bytes becomes 3145728 and 1500 bytes becomes 1.
        int nowSize   = (int) (downloader.getFileNowSize() / 1024);

        boolean isErrorOccurred = downloader.isErrorOccurred();

        // On error the sizes and speed are not updated and the error text takes their place; the
        // file name and progress bar are still set below.
        if (isErrorOccurred) {
            statusArea.setVisibility(View.INVISIBLE);
            errorMessageView.setVisibility(View.VISIBLE);
            errorMessageView.setText(R.string.errorOccurredMessage);
        } else {
            statusArea.setVisibility(View.VISIBLE);
            errorMessageView.setVisibility(View.INVISIBLE);
            finalSizeView.setText(String.valueOf(finalSize) + "K");
            nowSizeView.setText(String.valueOf(nowSize) + "K");
            // Speed is the writer's meter value followed by Bps.
            speedView.setText(downloader.getSpeed());
        }
        fileNameView.setText(downloader.getFileName());
        // The max stays 0 until a response has set the final size.
        progressBar.setMax(finalSize);
        progressBar.setProgress(nowSize);

        return view;
    }
}
