package com.zalsano.autolocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import com.zalsano.autolocator.utils.LocatorConstant;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the phone for the app under Robolectric, and no more: runtime permissions granted,
 * Bluetooth LE present and on, GPS on; a service the app starts is created and its binder handed
 * to bindService; each activity the app opens is started in turn; the clock moves on when asked.
 * It prints each screen it passes through.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    public ServiceController<BeaconService> service;

    public Host() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The update server is this machine's (stubs/updateserver), never the named host.
        LocatorConstant.AUTO_LOCATOR_UPDATE_URL = "http://127.0.0.1:" + Integer.getInteger("update.port", 38009) + "/update";
    }

    public BluetoothAdapter adapter() {
        return ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** Opens the manifest's launcher activity through the launcher intent. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        app.startActivity(launcher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return pump();
    }

    /** Starts the app's service as the system would, as if an earlier launch had started it. */
    public void startService() {
        app.startService(new Intent(app, BeaconService.class));
        pump();
    }

    /** Runs what the app asked for until it asks for nothing more; returns the top screen. */
    public Activity pump() {
        boolean more = true;
        while (more) {
            more = false;
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if (service == null) {
                    service = Robolectric.buildService(BeaconService.class, intent).create();
                    shadowOf(app).setComponentNameAndServiceForBindService(
                            new ComponentName(app, BeaconService.class), service.get().onBind(intent));
                }
                service.startCommand(0, 1);
                more = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                open(intent);
                more = true;
            }
            for (ActivityController<? extends Activity> c : new ArrayList<>(screens)) {
                if (c.get().isFinishing()) {
                    c.pause().stop().destroy();
                    screens.remove(c);
                    more = true;
                }
            }
        }
        return top();
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("system screen: " + intent);
            return;
        }
        Activity top = top();
        if (top != null && !top.isFinishing()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        try {
            Class<? extends Activity> clazz = Class.forName(component.getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + clazz.getSimpleName());
            screens.add(Robolectric.buildActivity(clazz, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
    }

    /** Moves the clock on, running what falls due, then whatever the app opened. */
    public Activity clock(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        return pump();
    }

    /** Waits, in real time, for the app's own threads to make the condition true. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            pump();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** Ends the service, whose threads would otherwise outlive the test. */
    public void close() {
        if (service != null) {
            service.destroy();
        }
    }
}
