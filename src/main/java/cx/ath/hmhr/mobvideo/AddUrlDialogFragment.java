/*
 * Shows a dialog where the user types a URL and picks a save folder, then starts DownloadService
 * with the URL as the intent's data and the folder as an extra. The save-path text field is the
 * shared state. Tapping a list row edits that path, and updateListView reads it back to refill the
 * list with "..", when the path is not the root, followed by the subdirectory names. Building the
 * list depends on the path field already holding text, so the order of steps in onCreateDialog
 * matters.
 */
package cx.ath.hmhr.mobvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import cx.ath.hmhr.mobvideo.download.DownloadService;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AddUrlDialogFragment extends DialogFragment implements ListView.OnItemClickListener {
    /**
     * Holds the rows of the directory list; it is cleared and refilled on every navigation step.
     */
    private ArrayAdapter<String> adapter;
    private AutoCompleteTextView savePathView;
    private AutoCompleteTextView urlTextView;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = inflater.inflate(R.layout.fragment_add_url_dialog, null);
        savePathView = (AutoCompleteTextView) view.findViewById(R.id.savePath);
        // The public Downloads directory is the starting folder, and the first directory listing
        // is read from this text.
        savePathView.setText(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath());

        urlTextView = (AutoCompleteTextView) view.findViewById(R.id.urlTextView);

        // This must run after savePathView is filled, because updateListView reads its text
        // straight away.
        initListView(activity, view);

        builder.setView(view);
        // A null listener means Cancel only dismisses the dialog.
        builder.setNegativeButton(R.string.cancel, null);
        setupPositiveButton(builder);

        return builder.create();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The path is edited as text. For "..", everything from the last separator onward is cut:
        // "/storage/emulated/0/Download" becomes "/storage/emulated/0". For a folder name, the
        // name is appended after a separator: "/a" plus "Movies" gives "/a/Movies".
        String newSelected = adapter.getItem(position);
        String directory = savePathView.getText().toString();

        if ("..".equals(newSelected)) {
            int index = directory.lastIndexOf(File.separator);
            if (index == -1) {
                directory = File.separator;
            } else {
                directory = directory.substring(0, index);
            }

            // If the only separator was the leading one, for example "/sdcard", the cut leaves "",
            // so the path falls back to the root.
            if (0 == directory.length()) {
                directory = File.separator;
            }
        } else {
            // At the root the separator is already there, so "Movies" becomes "/Movies" and not
            // "//Movies".
            if (File.separator.equals(directory)) {
                directory += newSelected;
            } else {
                directory += File.separator + newSelected;
            }
        }
        savePathView.setText(directory);

        updateListView();
    }

    private void initListView(Activity activity, View parent) {
        ListView listView = (ListView) parent.findViewById(R.id.dirListView);
        adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        updateListView();
    }


    /**
     * Only directories are listed, because files cannot be navigated into.
     */
    private void updateListView() {
        String directory = savePathView.getText().toString();
        File path = new File(directory);
        File[] fileList = path.listFiles();

        adapter.clear();

        // The text is compared as written, so only an exact "/" counts as the root with no parent
        // row.
        if (!File.separator.equals(directory)) {
            adapter.add("..");
        }

        // listFiles returns null when the path is not a directory or cannot be read, for example a
        // typed path that does not exist; the list then shows only "..".
        if (null == fileList) {
            return;
        }

        for (File file : fileList) {
            if (file.isDirectory()) {
                adapter.add(file.getName());
            }
        }
    }

    private void setupPositiveButton(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.dlStart, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getActivity(), DownloadService.class);
                try {
                    // Scheme, authority, path and query of the parsed URL are put into the service
                    // intent's data; the fragment is not carried over.
                    URL url = new URL(urlTextView.getText().toString());
                    Uri.Builder uriBuilder = new Uri.Builder();
                    uriBuilder.scheme(url.getProtocol());
                    uriBuilder.encodedAuthority(url.getAuthority());
                    uriBuilder.path(url.getPath());
                    uriBuilder.encodedQuery(url.getQuery());
                    Uri uri = uriBuilder.build();
                    String savePath = savePathView.getText().toString();

                    intent.setData(uri);
                    intent.putExtra(DownloadService.KEY_SAVE_PATH, savePath);

                    getActivity().startService(intent);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
