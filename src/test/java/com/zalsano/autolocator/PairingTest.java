/*
 * Walks the pairing screen. The connect button shows the searching view, and two advertisers of
 * the same name appear. The test completes only the -80 address's connection, and expects the main
 * screen with that address stored as the bound locator. A second test runs the host clock ten
 * seconds and expects the scan animation to stop and the button to return. It then expects the
 * question mark to open the troubleshooting tips.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.view.View;

import org.junit.Test;

public class PairingTest extends AppTest {

    @Test
    public void connectButtonAdoptsOnlyANearLocatorThenOpensTheMainScreen() throws Exception {
        Activity connect = host.start(ConnectAutoLocatorActivity.class);
        connect.findViewById(R.id.connect_to_auto_locator).performClick();
        assertEquals(View.VISIBLE, connect.findViewById(R.id.connect_to_auto_locator_searching).getVisibility());

        host.advertise("Auto", "00:11:22:33:44:90", -90);
        // -80 is the higher of the two signal values, and its address is the one whose GATT link
        // is completed and later expected as the locator address.
        host.advertise("Auto", "00:11:22:33:44:80", -80);
        BluetoothGatt gatt = host.gatt("00:11:22:33:44:80");
        host.link(gatt, BluetoothProfile.STATE_CONNECTED);

        // await repeats the check until it holds, rather than assuming one pump brings the main
        // screen up.
        host.await(() -> host.top() instanceof MainTabActivity);
        assertTrue(((AutoApp) host.app).isBinded());
        assertEquals("00:11:22:33:44:80", ((AutoApp) host.app).getLocatorInfo().getAddress());
    }

    @Test
    public void theScanAnimationEndsAtItsTimeoutAndTheQuestionMarkOpensTroubleshooting() {
        Activity connect = host.start(ConnectAutoLocatorActivity.class);
        View button = connect.findViewById(R.id.connect_to_auto_locator);
        button.performClick();
        assertNotNull(connect.findViewById(R.id.connect_scaner).getAnimation());
        assertEquals(View.GONE, button.getVisibility());
        // Moves the host clock ten seconds so the scan timeout fires and the searching state ends.
        host.clock(10000);
        assertNull(connect.findViewById(R.id.connect_scaner).getAnimation());
        assertEquals(View.VISIBLE, button.getVisibility());
        connect.findViewById(R.id.iv_question_mark_icon).performClick();
        assertTrue(host.pump() instanceof TroubleTipsActivity);
    }
}
