/*
 * Drives the app through Host to check the compass tab around the Bluetooth link. It covers
 * pairing, GPS fixes, losing the link and parking at the last fix, distances in feet or metres,
 * the arrow's rotation, and the provider threads that Bluetooth state starts and stops. Waits poll
 * visible results with Host.await or Host.fix; fixed sleeps are used only to give a late extra
 * thread time to appear.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.widget.TextView;

import com.zalsano.autolocator.utils.LocatorInfo;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class LinkTest extends AppTest {

    @Test
    public void theLinkShowsOnTheCompassAndLosingItParksTheCarAtTheLastFix() throws Exception {
        BluetoothGatt gatt = host.pair("00:11:22:33:44:55");
        MainTabActivity main = (MainTabActivity) host.top();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_compass_connected_tips).getVisibility());
        // Waits until the stored locator state reads 1, so the app has this fix before the link
        // drops and can park the car there.
        host.fix(48.8566, 2.3522, 5, () -> app.getLocatorInfo().getNow_locator_state() == 1);

        host.link(gatt, BluetoothProfile.STATE_DISCONNECTED);
        View park = main.findViewById(R.id.rl_compass_park_layout);
        host.await(() -> park.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.rl_compass_connected_tips).getVisibility());
        LocatorInfo info = app.getLocatorInfo();
        assertTrue(info.isParked() && info.isLocator());
        assertEquals(48.8566, info.getLat(), 1e-9);
        assertEquals(2.3522, info.getLng(), 1e-9);
        assertTrue(((TextView) main.findViewById(R.id.ctv_compass_disconnected_tips)).getText().toString().startsWith("Parked "));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The parking alert is read from the notification with id 0.
        assertEquals(app.getString(R.string.app_location_detect),
                shadowOf(notifications).getNotification(0).extras.getString("android.text"));
    }

    @Test
    public void fixesGiveTheDistanceToTheSpotInTheChosenUnitAndNearbyWithinTenMetres() throws Exception {
        host.parked(48.8566, 2.3522);
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);
        TextView distance = main.findViewById(R.id.compass_disconnect_distance);
        TextView unit = main.findViewById(R.id.compass_disconnect_distance_unit);

        // About 100 m north: shown in feet, the stored unit.
        host.fix(48.8575, 2.3522, 5, () -> "328".contentEquals(distance.getText()));
        // Example: 48.8575 − 48.8566 = 0.0009° of latitude ≈ 100 m, and 100 m × 3.2808 ft/m ≈ 328
        // ft; the stored distance stays 100 in metres.
        assertEquals("feet", unit.getText().toString());
        assertEquals(100, app.getLocatorInfo().getDistance());

        // About 20 m off with 40 m accuracy: shown in metres, but not stored over the better 100 m.
        app.getLocatorInfo().setDistance_unit(2);
        host.fix(48.85678, 2.3522, 40, () -> "20".contentEquals(distance.getText()));
        assertEquals("metres", unit.getText().toString());
        assertEquals(100, app.getLocatorInfo().getDistance());

        // Within 10 m the car is nearby.
        View nearby = main.findViewById(R.id.compass_ring_disconnect_nearby_layout);
        // 48.85664 − 48.8566 = 0.00004° ≈ 4.4 m, inside the 10 m nearby range.
        host.fix(48.85664, 2.3522, 5, () -> nearby.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.compass_ring_disconnect_far_layout).getVisibility());
        // Positions go to this app alone.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            // Each location broadcast must name this package as its target, so no other app
            // receives the positions.
            if ("com.zalsano.autolocator.location".equals(sent.getAction())) {
                assertEquals(app.getPackageName(), sent.getPackage());
            }
        }
    }

    @Test
    public void theArrowPointsBackToTheCarAlsoAfterAFixOnTheSpot() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        BluetoothGatt gatt = host.pair("00:11:22:33:44:55");
        MainTabActivity main = (MainTabActivity) host.top();
        host.fix(48.8566, 2.3522, 5, () -> app.getLocatorInfo().getNow_locator_state() == 1);
        host.link(gatt, BluetoothProfile.STATE_DISCONNECTED);
        // The first fix after parking is on the spot.
        host.fix(48.8566, 2.3522, 5, () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(sent -> sent.getBooleanExtra("distance", false)));
        host.pump();
        // An orientation event with azimuth 0 means the phone faces north.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 0}).build());
        host.clock(100);

        // About 100 m north of the car, facing north: the arrow turns south.
        TextView distance = main.findViewById(R.id.compass_disconnect_distance);
        host.fix(48.8575, 2.3522, 5, () -> "328".contentEquals(distance.getText()));
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {0, 0, 0}).build());
        // Moves the clock 3 s so what the app scheduled after the sensor event has run before the
        // rotation is read.
        host.clock(3000);
        // The car lies due south of the phone and the phone faces north, so the arrow turns to
        // 180°, within 1°.
        assertEquals(180, main.findViewById(R.id.compass_coord_arrow).getRotation(), 1);
    }

    /**
     * Counts live threads with exactly this name in the whole JVM, which is how the provider's
     * named worker and timer threads are seen.
     */
    private static long threads(String name) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive() && name.equals(t.getName())).count();
    }

    @Test
    public void bluetoothOffEndsTheLinkThreadsAndOnStartsOneOfEach() throws Exception {
        host.bound("00:11:22:33:44:55");
        host.startService();
        host.bluetooth(false);
        // Turning Bluetooth off must end both named threads.
        host.await(() -> threads("provider::worker") == 0 && threads("provider::timer") == 0);
        // A second report of the same state changes nothing.
        host.bluetooth(false);
        host.bluetooth(true);
        // Turning it back on must start exactly one of each.
        host.await(() -> threads("provider::worker") == 1 && threads("provider::timer") == 1);
        // await returns as soon as the count is 1; the pause lets a second worker that starts late
        // show up before the count is checked again.
        Thread.sleep(500);
        assertEquals(1, threads("provider::worker"));
    }
}
