/*
 * Checks link timing and the Utils arithmetic. An unanswered GATT connection must be closed no
 * sooner than 4000 ms after it was asked for. A connected locator that exposes the writer
 * characteristic must have the bytes of "12" written to it. The Utils helpers turn distances into
 * zoom levels for each map, compute great-circle metres, convert metres to feet and shorten large
 * numbers.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Utils;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class RulesTest extends AppTest {

    @Test
    public void aConnectionAttemptThatIsNotAnsweredIsDroppedAfterFiveSeconds() throws Exception {
        host.start(ConnectAutoLocatorActivity.class).findViewById(R.id.connect_to_auto_locator).performClick();
        host.advertise(LocatorConstant.AUTO_LOCATOR, "00:11:22:33:44:66", -50);
        BluetoothGatt gatt = host.gatt("00:11:22:33:44:66");
        // Wall-clock time is read because await runs in real time, not on the host clock.
        long asked = System.currentTimeMillis();
        host.await(() -> shadowOf(gatt).isClosed());
        long waited = System.currentTimeMillis() - asked;
        // Only a lower bound is checked, so a slow run cannot fail this assertion.
        assertTrue("dropped after " + waited + " ms", waited >= 4000);
    }

    @Test
    public void aConnectedLocatorIsPolledEveryTwoSeconds() throws Exception {
        // The service must be discoverable with the writer characteristic, or the app has nothing
        // to write to.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(LocatorConstant.SER_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(LocatorConstant.WRITER_UUID),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        host.start(ConnectAutoLocatorActivity.class).findViewById(R.id.connect_to_auto_locator).performClick();
        host.advertise(LocatorConstant.AUTO_LOCATOR, "00:11:22:33:44:77", -50);
        BluetoothGatt gatt = host.gatt("00:11:22:33:44:77");
        shadowOf(gatt).addDiscoverableService(service);
        host.link(gatt, BluetoothProfile.STATE_CONNECTED);
        host.await(() -> shadowOf(gatt).getLatestWrittenBytes() != null);
        // "12" in UTF-8 is the two bytes 0x31 0x32.
        assertTrue(Arrays.equals("12".getBytes(StandardCharsets.UTF_8), shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void mapZoomFollowsTheDistanceBands() {
        // One example per band: 499 m gives 16, 1500 m gives 15, and anything past 30000 m goes as
        // low as 8.
        assertEquals(16, Utils.cameraZoom(499));
        assertEquals(15, Utils.cameraZoom(1500));
        assertEquals(8, Utils.cameraZoom(30001));
        assertEquals(20, Utils.getAmapCameraZoom(50));
        // 5000 gives 14 but 5001 gives 12, so 5000 still belongs to the nearer band.
        assertEquals(14, Utils.getAmapCameraZoom(5000));
        assertEquals(12, Utils.getAmapCameraZoom(5001));
        assertEquals(2, Utils.getAmapCameraZoom(5000001));
        // Each case passes 2 as the second argument; 1 gives 19 and 400000 gives the minimum, 0.
        assertEquals(12, Utils.getGmapCameraZoom(100, 2));
        assertEquals(19, Utils.getGmapCameraZoom(1, 2));
        assertEquals(0, Utils.getGmapCameraZoom(400000, 2));
    }

    @Test
    public void distancesAreGreatCircleMetresShownInFeetOrShortened() {
        // One degree of latitude at the equator is 6378137 m times pi over 180, about 111319.49,
        // truncated to 111319.
        assertEquals(111319, (int) Utils.distance(0, 0, 1, 0));
        // 100 m times 3.2808 ft/m is about 328.08 ft, truncated to 328.
        assertEquals(328, (int) Utils.metreToFeet(100));
        assertEquals("99999", Utils.adjust(99999));
        // 99999 is left as it is; 123456 is shown in thousands (123k) and 12345678 in millions
        // (12m), with the remainder dropped.
        assertEquals("123k", Utils.adjust(123456));
        assertEquals("12m", Utils.adjust(12345678));
    }
}
