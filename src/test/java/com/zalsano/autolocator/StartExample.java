package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;

/**
 * The start example: launches the app as Android would, with Host playing the phone, and prints
 * the screens it passes through. Run: mvn -B test -Dtest=StartExample
 */
public class StartExample extends AppTest {

    @Test
    public void freshInstallGoesThroughTheIntroductionToPairing() throws Exception {
        host.launch();
        Activity introduce = host.clock(3500);
        assertEquals(IntroduceActivity.class, introduce.getClass());
        introduce.findViewById(R.id.btn_introduce_start).performClick();
        assertEquals(ConnectAutoLocatorActivity.class, host.pump().getClass());
    }

    @Test
    public void boundLocatorGoesToTheMainScreen() throws Exception {
        host.bound("00:11:22:33:44:55");
        host.launch();
        assertEquals(MainTabActivity.class, host.clock(3500).getClass());
    }
}
