package com.zalsano.autolocator;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Each test plays the phone through a fresh Host, and ends the service it started. */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestAutoApp.class)
public abstract class AppTest {
    protected Host host;
    protected AutoApp app;

    @Before
    public void setUpHost() throws Exception {
        host = new Host();
        app = (AutoApp) host.app;
    }

    @After
    public void closeHost() {
        host.close();
    }
}
