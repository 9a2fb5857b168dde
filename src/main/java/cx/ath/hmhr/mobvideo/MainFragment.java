/*
 * Main screen: the download list, the network name, whether downloading is enabled, a banner ad,
 * and a button that opens the add-URL dialog. From view creation a Timer fires every second on its
 * own thread and posts the refresh to a Handler, so the list and text views are updated on the UI
 * thread. The DownloadManager arrives later through init from the activity. Until then, the state
 * texts show empty strings.
 */
package cx.ath.hmhr.mobvideo;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import cx.ath.hmhr.mobvideo.download.DownloadManager;
import cx.ath.hmhr.mobvideo.list.DownloadList;

import java.util.Timer;
import java.util.TimerTask;

public class MainFragment extends Fragment {
    private View rootView = null;
    private ListView listView = null;
    private TextView radioWaveStateView = null;
    private TextView downloadStateView = null;
    private AdView adView = null;
    /**
     * The same object acts as the list's long-press listener, and it is initialised once in init.
     */
    private DownloadList downloadList = new DownloadList();
    /**
     * This is null until init runs; both update methods check for that.
     */
    private DownloadManager downloadManager = null;
    private Timer viewUpdateTimer = null;

    public MainFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);

        listView = (ListView) rootView.findViewById(R.id.dlListView);
        radioWaveStateView = (TextView) rootView.findViewById(R.id.radioWaveState);
        downloadStateView = (TextView) rootView.findViewById(R.id.downloadState);

        // The views are looked up first because these helpers use listView and rootView.
        initAd();
        addUrlButton();
        longTapListView();
        startViewUpdateTimer();

        return rootView;
    }

    @Override
    public void onPause() {
        adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops further ticks; a new timer is created each time the view is created
        // again.
        viewUpdateTimer.cancel();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        adView.destroy();
        super.onDestroy();
    }

    /**
     * Called by MainActivity when the service connects, which needs listView, so onCreateView must
     * have run before. On a later call the manager field is replaced, but the list keeps its first
     * initialisation.
     */
    public void init(DownloadManager downloadManager) {
        this.downloadManager = downloadManager;
        if (!downloadList.isInitialized()) {
            downloadList.init(listView, downloadManager);
        }
    }


    private void initAd() {
        adView = (AdView)rootView.findViewById(R.id.adView);
        AdManager.initAd(adView);
    }

    private void addUrlButton() {
        Button addUrlButton = (Button) rootView.findViewById(R.id.addUrlButton);
        addUrlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogFragment fragment = new AddUrlDialogFragment();
                // The dialog is shown through the activity's fragment manager under the tag
                // "test".
                fragment.show(getActivity().getSupportFragmentManager(), "test");
            }
        });
    }

    private void longTapListView() {
        listView.setOnItemLongClickListener(downloadList);
    }

    private void updateRadioStateView() {
        if (radioWaveStateView != null) {
            if (downloadManager == null) {
                radioWaveStateView.setText("");
            } else {
                radioWaveStateView.setText(downloadManager.getNetworkName());
            }
        }
    }

    private void updateDownloadStateView() {
        if (downloadStateView != null) {
            if (downloadManager == null) {
                downloadStateView.setText("");
            } else {
                if (downloadManager.canDownload()) {
                    downloadStateView.setText(R.string.enable);
                } else {
                    downloadStateView.setText(R.string.disable);
                }
            }
        }
    }

    private void startViewUpdateTimer() {
        TimerTask timerTask = new TimerTask() {
            // The Handler is created with the task, inside onCreateView on the main thread, so it
            // posts to the main looper even though run is called on the Timer's thread.
            private Handler handler = new Handler();

            @Override
            public void run() {
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        downloadList.updateList();
                        updateRadioStateView();
                        updateDownloadStateView();
                    }
                };
                handler.post(runnable);
            }
        };

        viewUpdateTimer = new Timer();
        // With a delay of 0 and a period of 1000 ms, the first refresh happens at once and then
        // repeats every second.
        viewUpdateTimer.schedule(timerTask, 0, 1000);
    }
}
