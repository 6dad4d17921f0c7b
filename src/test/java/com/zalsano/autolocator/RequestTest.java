/*
 * Checks RequestActivity, the screen that asks for what the app needs. Bluetooth off at launch,
 * GPS off on the pairing or main screen, and a phone without Bluetooth LE each lead to it. Where
 * checked, only the matching request button is shown, and turning the radio back on returns to the
 * screen that was left. The splash asks for each denied permission in turn and goes on after a
 * refusal. Bluetooth going off during the splash leaves the request as the only screen.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;

public class RequestTest extends AppTest {

    /**
     * Flips the GPS provider in the shadow LocationManager, then pumps so the app's reaction has
     * run before any check.
     */
    private void gps(boolean on) {
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
        host.pump();
    }

    private String notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // "android.text" is the key behind Notification.EXTRA_TEXT, the notice's body text.
        return shadowOf(manager).getNotification(0).extras.getString("android.text");
    }

    @Test
    public void bluetoothOffAtLaunchAsksForItThenLaunchesAgain() {
        // Bluetooth is off before launch, so the very first screen is the request.
        shadowOf(host.adapter()).setEnabled(false);
        Activity request = host.launch();
        assertTrue(request instanceof RequestActivity);
        assertTrue(app.isPrompt());
        assertEquals(View.VISIBLE, request.findViewById(R.id.btn_request_bluetooth).getVisibility());
        assertEquals(View.GONE, request.findViewById(R.id.btn_request_location).getVisibility());
        request.findViewById(R.id.btn_request_bluetooth).performClick();
        host.pump();
        // Index 0 works because the enable request is the first intent the app sends out in this
        // test.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, host.system.get(0).getAction());

        host.bluetooth(true);
        // Turning Bluetooth on starts the app over from the splash and clears the prompt flag.
        assertTrue(host.top() instanceof SplashActivity);
        assertFalse(app.isPrompt());
    }

    @Test
    public void gpsOffOnThePairingScreenAsksForItThenReturnsThere() {
        host.start(ConnectAutoLocatorActivity.class);
        gps(false);
        // Pausing and resuming the first screen makes it check GPS again after the provider was
        // turned off.
        host.screens.get(0).pause().resume();
        Activity request = host.pump();
        assertTrue(request instanceof RequestActivity);
        assertEquals(View.VISIBLE, request.findViewById(R.id.btn_request_location).getVisibility());
        gps(true);
        assertTrue(host.top() instanceof ConnectAutoLocatorActivity);
        assertFalse(app.isPrompt());
    }

    @Test
    public void gpsOffOnTheMainScreenNotifiesAndAsksForItThenReturnsThere() {
        host.bound("00:11:22:33:44:55");
        host.start(MainTabActivity.class);
        gps(false);
        host.screens.get(0).pause().resume();
        assertTrue(host.pump() instanceof RequestActivity);
        assertEquals(app.getString(R.string.app_need_turn_on_gps), notification());
        gps(true);
        assertTrue(host.top() instanceof MainTabActivity);
    }

    @Test
    public void theSplashAsksEachMissingPermissionInTurnAndGoesOnPastARefusedOne() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_COARSE_LOCATION);
        SplashActivity splash = (SplashActivity) host.launch();
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // The first permission is refused, yet the next request still follows.
        host.answer(splash, 1, Manifest.permission.READ_PHONE_STATE, false);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        host.answer(splash, 2, Manifest.permission.ACCESS_COARSE_LOCATION, true);
        // 3500 ms of host clock takes the splash past its wait; with no bound locator it goes to
        // IntroduceActivity.
        assertTrue(host.clock(3500) instanceof IntroduceActivity);
    }

    @Test
    public void bluetoothTurnedOffDuringTheSplashLeavesOnlyTheRequest() {
        host.launch();
        host.bluetooth(false);
        assertTrue(host.clock(3500) instanceof RequestActivity);
        // One screen left means the splash has finished rather than staying beneath the request.
        assertEquals(1, host.screens.size());
    }

    @Test
    public void aPhoneWithoutBluetoothLeLeavesTheMainScreenForTheRequest() {
        // The Bluetooth LE feature is switched off before the main screen starts, and that screen
        // hands over to the request at once.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        host.bound("00:11:22:33:44:55");
        assertTrue(host.start(MainTabActivity.class) instanceof RequestActivity);
        assertEquals(1, host.screens.size());
    }
}
