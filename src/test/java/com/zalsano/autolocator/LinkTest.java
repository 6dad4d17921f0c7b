package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.zalsano.autolocator.utils.LocatorInfo;

import org.junit.Test;

public class LinkTest extends AppTest {

    @Test
    public void theLinkShowsOnTheCompassAndLosingItParksTheCarAtTheLastFix() throws Exception {
        BluetoothGatt gatt = host.pair("00:11:22:33:44:55");
        MainTabActivity main = (MainTabActivity) host.top();
        assertEquals(View.VISIBLE, main.findViewById(R.id.rl_compass_connected_tips).getVisibility());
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
        assertEquals("feet", unit.getText().toString());
        assertEquals(100, app.getLocatorInfo().getDistance());

        // About 20 m off with 40 m accuracy: shown in metres, but not stored over the better 100 m.
        app.getLocatorInfo().setDistance_unit(2);
        host.fix(48.85678, 2.3522, 40, () -> "20".contentEquals(distance.getText()));
        assertEquals("metres", unit.getText().toString());
        assertEquals(100, app.getLocatorInfo().getDistance());

        // Within 10 m the car is nearby.
        View nearby = main.findViewById(R.id.compass_ring_disconnect_nearby_layout);
        host.fix(48.85664, 2.3522, 5, () -> nearby.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.compass_ring_disconnect_far_layout).getVisibility());
    }
}
