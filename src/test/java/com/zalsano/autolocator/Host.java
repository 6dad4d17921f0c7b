package com.zalsano.autolocator;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;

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
    /** Intents for screens of other apps or of the system, newest last. */
    public final List<Intent> system = new ArrayList<>();

    public Host() throws Exception {
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // bindService creates the service if it is not running yet (BIND_AUTO_CREATE).
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BeaconService.class), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return service().onBind(new Intent(app, BeaconService.class)).queryLocalInterface(descriptor);
            }
        });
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

    /** Opens one of the app's screens, as a notification or a recent task would. */
    public Activity start(Class<? extends Activity> screen, Intent intent) {
        app.startActivity(intent.setClass(app, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        return pump();
    }

    public Activity start(Class<? extends Activity> screen) {
        return start(screen, new Intent());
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
                service();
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

    private BeaconService service() {
        if (service == null) {
            // Set first: creating it runs the main looper, where a pending bind may ask for it.
            service = Robolectric.buildService(BeaconService.class);
            service.create();
        }
        return service.get();
    }

    private void open(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null || !component.getPackageName().equals(app.getPackageName())) {
            System.out.println("system screen: " + intent);
            system.add(intent);
            return;
        }
        try {
            Class<? extends Activity> clazz = Class.forName(component.getClassName()).asSubclass(Activity.class);
            // A singleTask screen that is already open comes forward with the new intent.
            if (app.getPackageManager().getActivityInfo(component, 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
                for (int i = 0; i < screens.size(); i++) {
                    if (screens.get(i).get().getClass() == clazz && !screens.get(i).get().isFinishing()) {
                        while (screens.size() > i + 1) {
                            screens.remove(screens.size() - 1).pause().stop().destroy();
                        }
                        System.out.println("screen: " + clazz.getSimpleName());
                        screens.get(i).newIntent(intent).resume();
                        return;
                    }
                }
            }
            Activity top = top();
            if (top != null && !top.isFinishing()) {
                screens.get(screens.size() - 1).pause().stop();
            }
            System.out.println("screen: " + clazz.getSimpleName());
            screens.add(Robolectric.buildActivity(clazz, intent).setup());
        } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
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

    /** Waits, in real time and on the clock, for the app's own threads to make the condition true. */
    public void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            clock(50);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }

    /** The locator device: a scan result under the given name, address and signal strength. */
    public void advertise(String name, String address, int rssi) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(new byte[] {2, 1, 6}), rssi, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** The GATT connection the app opened to the device at this address, once it has. */
    public BluetoothGatt gatt(String address) throws InterruptedException {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        await(() -> !shadowOf(device).getBluetoothGatts().isEmpty());
        return shadowOf(device).getBluetoothGatts().get(0);
    }

    /** The locator at this address accepts or drops the app's GATT connection. */
    public void link(BluetoothGatt gatt, int state) {
        shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, state);
    }

    /** Stores a locator bound at an earlier launch, as it would be found on the phone. */
    public LocatorInfo bound(String address) {
        AutoApp autoApp = (AutoApp) app;
        autoApp.checked();
        autoApp.binded();
        LocatorInfo info = autoApp.getLocatorInfo();
        info.setBinding(true);
        info.setAddress(address);
        info.setName(LocatorConstant.AUTO_LOCATOR);
        autoApp.commitLocatorInfo();
        return info;
    }

    /** Stores a locator that lost its link with the car parked at this spot. */
    public LocatorInfo parked(double lat, double lng) {
        LocatorInfo info = bound("00:11:22:33:44:55");
        info.setParked(true);
        info.setParked_time(new java.util.Date());
        info.setLocator(true);
        info.setLat(lat);
        info.setLng(lng);
        ((AutoApp) app).commitLocatorInfo();
        return info;
    }

    /** Pairs the locator at this address from the pairing screen; returns its GATT connection. */
    public BluetoothGatt pair(String address) throws InterruptedException {
        start(ConnectAutoLocatorActivity.class).findViewById(R.id.connect_to_auto_locator).performClick();
        advertise(LocatorConstant.AUTO_LOCATOR, address, -60);
        BluetoothGatt gatt = gatt(address);
        link(gatt, BluetoothProfile.STATE_CONNECTED);
        await(() -> top() instanceof MainTabActivity);
        return gatt;
    }

    /** The GPS reports this place, once a second as a receiver does, until the app has seen it. */
    public void fix(double lat, double lng, float accuracy, BooleanSupplier seen) throws InterruptedException {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        for (int i = 0; i < 40 && !seen.getAsBoolean(); i++) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lng);
            location.setAccuracy(accuracy);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
            shadowOf(manager).simulateLocation(location);
            clock(1000);
            Thread.sleep(250);
            pump();
        }
        if (!seen.getAsBoolean()) {
            throw new AssertionError("fix not seen");
        }
    }

    /** The user allows or refuses the permission that the screen asked for, and the system hands the answer back. */
    public void answer(Activity screen, int requestCode, String permission, boolean allow) throws ReflectiveOperationException {
        if (allow) {
            shadowOf(app).grantPermissions(permission);
        }
        java.lang.reflect.Field pending = Activity.class.getDeclaredField("mHasCurrentPermissionsRequest");
        pending.setAccessible(true);
        pending.setBoolean(screen, false);
        screen.onRequestPermissionsResult(requestCode, new String[] {permission},
                new int[] {allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        pump();
    }

    /** The user turns Bluetooth on or off. */
    public void bluetooth(boolean on) {
        shadowOf(adapter()).setEnabled(on);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, on ? BluetoothAdapter.STATE_ON : BluetoothAdapter.STATE_OFF));
        pump();
    }

    /** Closes the screens and ends the service, whose threads would otherwise outlive the test. */
    public void close() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).pause().stop().destroy();
        }
        screens.clear();
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
