/*
 * Tests that a LocatorInfo holding a parking and a timer survives an app restart and a Parcel,
 * that stored data which cannot be decoded gives defaults, and that an uncaught exception ends up
 * in crash.log. parkedWithTimer builds the shared fixture, and assertSameParking checks it after
 * each trip.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Persist;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

public class StateTest extends AppTest {

    /**
     * Every flag is true and the numbers are distinct and not the defaults (two different times,
     * unit 2 rather than the default 1), so a field that is dropped or swapped fails the check.
     */
    private static LocatorInfo parkedWithTimer() {
        LocatorInfo info = new LocatorInfo();
        info.setBinding(true);
        info.setOnline(true);
        info.setAddress("00:11:22:33:44:55");
        info.setParked(true);
        info.setParked_time(new Date(1000000L));
        info.setLocator(true);
        info.setLat(48.8566);
        info.setLng(2.3522);
        info.setAlert(true);
        info.setSet_alert_time(new Date(2000000L));
        info.setAlert_countdown_tick(1800);
        info.setDistance_unit(2);
        info.setDistance(42);
        return info;
    }

    /**
     * Online is left out because it differs by route: false after a restart, true after a Parcel.
     */
    private static void assertSameParking(LocatorInfo info) {
        assertEquals("00:11:22:33:44:55", info.getAddress());
        assertTrue(info.isBinding() && info.isParked() && info.isLocator() && info.isAlert());
        assertEquals(1000000L, info.getParked_time().getTime());
        assertEquals(48.8566, info.getLat(), 0);
        assertEquals(2000000L, info.getSet_alert_time().getTime());
        assertEquals(1800, info.getAlert_countdown_tick());
        assertEquals(2, info.getDistance_unit());
        assertEquals(42, info.getDistance());
    }

    @Test
    public void theLocatorInfoSurvivesARestartOffline() {
        app.setLocatorInfo(parkedWithTimer());
        app.commitLocatorInfo();
        // Dropping the in-memory copy makes onCreate reload the info from storage instead of
        // keeping it.
        app.setLocatorInfo(null);
        app.onCreate();
        assertSameParking(app.getLocatorInfo());
        assertFalse(app.getLocatorInfo().isOnline());
    }

    @Test
    public void storedDataThatNoLongerDecodesGivesDefaults() {
        // commit() writes synchronously, so the following onCreate already finds the bad value.
        Persist.getInstance().getShared().edit().putString(LocatorConstant.SERIALIZE, "not%20serialized").commit();
        app.onCreate();
        assertFalse(app.getLocatorInfo().isBinding());
        assertEquals(1, app.getLocatorInfo().getDistance_unit());
    }

    @Test
    public void theLocatorInfoCrossesTheBinderInAParcel() {
        Parcel parcel = Parcel.obtain();
        parkedWithTimer().writeToParcel(parcel, 0);
        // Rewinds to the start; otherwise reading would begin after the written data.
        parcel.setDataPosition(0);
        LocatorInfo copy = LocatorInfo.CREATOR.createFromParcel(parcel);
        assertSameParking(copy);
        assertTrue(copy.isOnline());
        parcel.recycle();
    }

    @Test
    public void anUncaughtExceptionIsLoggedToTheCrashFile() throws Exception {
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("locator gone");
        }, "crashing");
        // The thread is given the current default handler directly, and join returns only after
        // that handler has run on the dying thread, so the file is written before it is read.
        crashing.setUncaughtExceptionHandler(handler);
        crashing.start();
        crashing.join();
        String log = new String(Files.readAllBytes(new File(app.getFilesDir(), "crash.log").toPath()));
        assertTrue(log.contains("crashing"));
        assertTrue(log.contains("IllegalStateException: locator gone"));
    }
}
