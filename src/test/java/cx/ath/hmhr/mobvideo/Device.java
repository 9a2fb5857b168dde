/*
 * Drives DownloadService and MainActivity under Robolectric so tests can act like a user and a
 * phone. startService builds the single service lazily and registers its binder, launch makes sure
 * it exists before the activity is set up, and runUntil pumps the main looper while relaying
 * queued start intents and tearing the service down when it is unbound and self-stopped. The
 * service and activity controllers are public shared state that tests read directly, and
 * stopService resets them so the next startService builds a fresh service. connect and setRunning
 * only rewrite what the shadow ConnectivityManager and ActivityManager answer.
 */
package cx.ath.hmhr.mobvideo;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cx.ath.hmhr.mobvideo.download.DownloadManager;
import cx.ath.hmhr.mobvideo.download.DownloadService;
import cx.ath.hmhr.mobvideo.download.DownloadServiceBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The device's part that Robolectric leaves out: it creates DownloadService when the app starts or
 * binds it, hands its binder to bindService, reports it as running, passes every started intent
 * to onStartCommand, calls onUnbind, and destroys the service once it has stopped itself.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null while no service exists; only startService and stopService write it, and runUntil
     * checks it before unbinding or stopping.
     */
    public ServiceController<DownloadService> service;
    public ActivityController<MainActivity> activity;
    /**
     * Counts onStartCommand calls so each relayed intent gets a new, increasing start id, the
     * first being 1.
     */
    private int startId = 0;
    /**
     * Whether any connection was bound on the previous runUntil pass; only a change from bound to
     * unbound triggers service.unbind, so onUnbind runs once per last unbind rather than on every
     * pass.
     */
    private boolean wasBound = false;

    /** The device has mobile and Wi-Fi; this type is connected and active, the other not. */
    public void connect(int active) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            // Only the active type is CONNECTED and marked connected; the other is DISCONNECTED
            // but still reported available by the true argument.
            NetworkInfo info = ShadowNetworkInfo.newInstance(type == active ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, type == active);
            // The type name is written explicitly because the main screen shows it, as "WIFI" or
            // "MOBILE" in ScreensTest.
            ReflectionHelpers.setField(info, "mTypeName", ConnectivityManager.getNetworkTypeName(type));
            shadowOf(cm).setNetworkInfo(type, info);
            if (type == active) {
                shadowOf(cm).setActiveNetworkInfo(info);
            }
        }
    }

    public DownloadService startService() {
        // Builds only once; later calls return the same service until stopService clears the
        // field.
        if (service == null) {
            service = Robolectric.buildService(DownloadService.class).create();
            ComponentName name = new ComponentName(app, DownloadService.class);
            // Registers the binder from onBind(null), so every bindService to DownloadService
            // connects to this same instance.
            shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(null));
            // As on a device, unbindService does not call onServiceDisconnected; the end of
            // binding is handled by runUntil instead.
            shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
            // Reports the service as running, so code asking ActivityManager for running services
            // finds it until stopService empties the list.
            ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
            running.service = name;
            setRunning(Collections.singletonList(running));
        }
        return service.get();
    }

    public void stopService() {
        // destroy runs onDestroy; the field and the running list are then cleared so the service
        // is neither reused nor reported.
        service.destroy();
        service = null;
        setRunning(new ArrayList<ActivityManager.RunningServiceInfo>());
    }

    public MainActivity launch() {
        return launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity launch(Intent intent) {
        // The service exists before the activity is set up, so a bind made during setup connects
        // at once.
        startService();
        activity = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        // run(0) makes exactly one pass: relays any start intents and idles the main looper once.
        run(0);
        return activity.get();
    }

    /** What another app does to open a link with this one. */
    public static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
    }

    public DownloadManager manager() {
        // Going through startService means asking for the manager also creates the service if none
        // exists, as ServiceTest does after a stop.
        return ((DownloadServiceBinder) startService().onBind(null)).getDownloadManager();
    }

    public void run(long millis) {
        runUntil(millis, () -> false);
    }

    /**
     * Runs the device until done or for at most this long. A start after stopSelf starts the
     * service again; the last unbind calls onUnbind; a service that stopped itself is destroyed
     * once nothing is bound to it.
     */
    public void runUntil(long millis, BooleanSupplier done) {
        // A wall-clock deadline, because Server answers over real sockets on its own threads and
        // Robolectric's clock does not cover them.
        long end = System.currentTimeMillis() + millis;
        // The do-while makes at least one pass even when millis is 0 or done is already true.
        do {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // A start queued after the service stopped itself and was destroyed builds a new
                // service here before the intent is delivered.
                startService().onStartCommand(intent, 0, ++startId);
                // Clears the shadow's selfStopped flag, since a new start cancels an earlier
                // stopSelf on a device; without it the service would be destroyed even with fresh
                // work.
                ReflectionHelpers.setField(shadowOf(service.get()), "selfStopped", false);
            }
            shadowOf(Looper.getMainLooper()).idle();
            boolean bound = !shadowOf(app).getBoundServiceConnections().isEmpty();
            if (service != null && wasBound && !bound) {
                service.unbind();
            }
            wasBound = bound;
            // Stops only when nothing is bound, so an open activity keeps a self-stopped service
            // alive until it unbinds.
            if (service != null && !bound && shadowOf(service.get()).isStoppedBySelf()) {
                stopService();
            }
            // Gives download and server threads 20 ms per pass, which also sets the shortest
            // length of a pass.
            sleep(20);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < end);
    }

    /** The text of each view in a list row or screen, blank for an invisible one. */
    public static String text(View root, int id) {
        TextView view = (TextView) root.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    public List<View> rows() {
        // Reads the list from the current activity, so call it only after launch has set activity.
        ListView list = (ListView) activity.get().findViewById(R.id.dlListView);
        ListAdapter adapter = list.getAdapter();
        List<View> rows = new ArrayList<View>();
        // A missing adapter yields an empty list instead of an exception; passing no recycled view
        // asks the adapter for a fresh row for each position.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Rethrows unchecked so lambdas and callers need no throws clause.
            throw new RuntimeException(e);
        }
    }

    private void setRunning(List<ActivityManager.RunningServiceInfo> list) {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(list);
    }
}
