package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example: launches the app as Android would, with Host playing the phone, and prints
 * the screens it passes through. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    private Host host;

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void freshInstallEndsOnPairing() throws Exception {
        host = new Host();
        host.launch();
        Activity introduce = host.clock(3500);
        introduce.findViewById(R.id.btn_introduce_start).performClick();
        assertEquals(ConnectAutoLocatorActivity.class, host.pump().getClass());
    }

    @Test
    public void boundLocatorEndsOnMainScreen() throws Exception {
        host = new Host();
        AutoApp app = (AutoApp) host.app;
        app.checked();
        app.binded();
        app.getLocatorInfo().setBinding(true);
        app.commitLocatorInfo();
        host.launch();
        assertEquals(MainTabActivity.class, host.clock(3500).getClass());
    }
}
