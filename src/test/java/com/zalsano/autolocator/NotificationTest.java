/*
 * Checks the service's alerts through notification id 0 of the shadow NotificationManager.
 * Bluetooth going off is notified once, and notified again only after it has come back on. Closing
 * the host after starting the service posts the killed-app notice, titled with the app name.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

public class NotificationTest extends AppTest {

    private Notification latest() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only id 0 is read, so a missing notice there makes getNotification return nothing and
        // the caller fail.
        return shadowOf(manager).getNotification(0);
    }

    @Test
    public void bluetoothTurnedOffIsNotifiedOnceUntilItComesBack() {
        host.bound("00:11:22:33:44:55");
        host.startService();
        host.bluetooth(false);
        assertEquals(app.getString(R.string.app_location_bluetooth_off), latest().extras.getString("android.text"));
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        host.bluetooth(false);
        assertEquals(0, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        // Bluetooth coming back on re-arms the alert, so the next off event is notified again.
        host.bluetooth(true);
        host.bluetooth(false);
        assertEquals(app.getString(R.string.app_location_bluetooth_off), latest().extras.getString("android.text"));
    }

    @Test
    public void aKilledServiceIsNotifiedWhileAlertsAreOn() {
        host.startService();
        host.close();
        assertEquals(app.getString(R.string.app_been_kill), latest().extras.getString("android.text"));
        assertEquals(app.getString(R.string.app_name), latest().extras.getString("android.title"));
    }
}
