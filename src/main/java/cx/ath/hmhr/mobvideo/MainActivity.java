/*
 * Hosts the main download screen and layers a help or config fragment over it in the same
 * container. At creation it starts and binds DownloadService; when the binding connects, the
 * service's DownloadManager is handed to MainFragment. VIEW intents, whether at launch or
 * delivered later, are forwarded to the service with their data URI. showingFragment and
 * showingFragmentType track the single overlay, which the Back key closes, and the manager is
 * saved on pause and when the service disconnects.
 */
package cx.ath.hmhr.mobvideo;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import cx.ath.hmhr.mobvideo.config.ConfigFragment;
import cx.ath.hmhr.mobvideo.download.DownloadManager;
import cx.ath.hmhr.mobvideo.download.DownloadService;
import cx.ath.hmhr.mobvideo.download.DownloadServiceBinder;
import cx.ath.hmhr.mobvideo.list.DownloadList;

public class MainActivity extends ActionBarActivity implements ServiceConnection {
    /**
     * NONE means only the main fragment is visible.
     */
    private enum FragmentType {
        NONE,
        HELP,
        CONFIG,
    }

    /**
     * This stays null until onServiceConnected, so code that uses it while no service is bound
     * must check for null first.
     */
    private DownloadManager downloadManager = null;
    /**
     * This is the activity's own list, separate from the one in MainFragment; only execIntent uses
     * it.
     */
    private DownloadList downloadList = new DownloadList();
    private MainFragment mainFragment = null;
    private Fragment showingFragment = null;
    private FragmentType showingFragmentType = FragmentType.NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // On first creation the main fragment is added under the tag "main". After recreation the
        // framework restores it, so it is looked up by that tag instead of adding a second copy.
        if (savedInstanceState == null) {
            mainFragment = new MainFragment();
            fragmentManager.beginTransaction().add(R.id.container, mainFragment, "main").commit();
        } else {
            mainFragment = (MainFragment) fragmentManager.findFragmentByTag("main");
        }

        Intent dlServiceIntent = new Intent(this, DownloadService.class);
        // The service is started as well as bound, so it keeps running beyond this binding; the
        // binding supplies the DownloadManager.
        startService(dlServiceIntent);
        bindService(dlServiceIntent, this, BIND_AUTO_CREATE);
        execIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        execIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (downloadManager != null) {
            downloadManager.save();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        unbindService(this);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean ret = false;
        switch (id) {
            case R.id.action_help:
                ret = showHelp();
                break;

            case R.id.action_config:
                ret = showConfig();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean ret = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // With an overlay shown, Back closes it and consumes the key; otherwise control
                // falls through to the default handling.
                if (null != showingFragment) {
                    removeFragment();
                    ret = true;
                    break;
                }
                // not break
            default:
                ret = super.onKeyDown(keyCode, event);
                break;
        }

        return ret;
    }

    private void execIntent(Intent intent) {
        String action = intent.getAction();
        // Only VIEW intents are handled. The URI goes to the service without a save-path extra,
        // unlike the add-URL dialog.
        if (Intent.ACTION_VIEW.equals(action)) {
            Intent dlServiceIntent = new Intent(this, DownloadService.class);
            dlServiceIntent.setData(intent.getData());
            startService(dlServiceIntent);
            downloadList.updateList();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder from DownloadService exposes the manager, which MainFragment needs before its
        // list can be set up.
        downloadManager = ((DownloadServiceBinder) service).getDownloadManager();
        mainFragment.init(downloadManager);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        downloadManager.save();
        downloadManager = null;
        unbindService(this);
    }

    private boolean showHelp() {
        showFragment(FragmentType.HELP);
        return true;
    }

    private boolean showConfig() {
        showFragment(FragmentType.CONFIG);
        return true;
    }


    /**
     * Choosing the overlay that is already shown does nothing. Choosing a different one first
     * removes the current overlay; for example, picking help while config is open closes config,
     * which notifies the manager, and then adds the help fragment.
     */
    private void showFragment(FragmentType type) {
        if (showingFragmentType == type) {
            return;
        }

        if (showingFragmentType != FragmentType.NONE) {
            removeFragment();
        }
        showingFragmentType = type;

        switch (type) {
            case HELP:
                showingFragment = new HelpFragment();
                break;

            case CONFIG:
                // The config fragment receives the current manager, which is still null if the
                // service has not connected yet.
                showingFragment = ConfigFragment.createInstance(downloadManager);
                break;

            case NONE:
                showingFragment = null;
                return;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // The overlay is added rather than used as a replacement, so the main fragment stays in
        // the container underneath it.
        transaction.add(R.id.container, showingFragment);
        transaction.commit();
    }

    private void removeFragment() {
        // Each close of the config overlay, whether by Back or by switching to help, calls
        // changeNetworkState on the manager.
        if (showingFragment instanceof ConfigFragment) {
            downloadManager.changeNetworkState();
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(showingFragment);
        transaction.commit();

        showingFragment = null;
        showingFragmentType = FragmentType.NONE;
    }
}
