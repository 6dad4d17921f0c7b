/*
 * Checks the navigate button in the main screen's title bar. Without a parked spot it only raises
 * the location-failed alert, and it does the same after the service disconnects. With a spot it
 * opens the map chooser. While the maps package is absent, that choice leads to the package's
 * market page. Once the package is installed, it leads to a navigation intent aimed at that
 * package. Intents the app sends out are read from the end of host.system.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class NavigateTest extends AppTest {

    /**
     * The alerts here are support-library AlertDialogs; any other kind of latest dialog fails the
     * cast.
     */
    private android.support.v7.app.AlertDialog latest() {
        return (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void withoutAParkingSpotNavigationOnlySaysSo() {
        host.bound("00:11:22:33:44:55");
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);
        main.findViewById(R.id.fl_left_btn).performClick();
        assertEquals(app.getString(R.string.alert_location_failed),
                ((TextView) latest().findViewById(android.R.id.message)).getText().toString());
        // Dismissing first means the isShowing check below can pass only if the second click
        // raises a dialog again.
        latest().dismiss();

        // The same while the service is gone.
        main.onDisconnected(new ComponentName(app, BeaconService.class));
        main.findViewById(R.id.fl_left_btn).performClick();
        assertTrue(latest().isShowing());
    }

    @Test
    public void theChosenMapAppNavigatesToTheSpotOrIsOfferedForInstall() {
        host.parked(48.8566, 2.3522);
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);

        main.findViewById(R.id.fl_left_btn).performClick();
        host.pump();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("ChangeMapFragment")).getDialog()
                .findViewById(R.id.tv_gMap).performClick();
        // With the maps package absent, picking it raises a question whose positive button sends
        // the market intent checked next.
        latest().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        assertEquals("market://details?id=com.google.android.apps.maps", host.system.get(host.system.size() - 1).getDataString());

        PackageInfo maps = new PackageInfo();
        maps.packageName = "com.google.android.apps.maps";
        // Registering the package in the shadow PackageManager makes the second pick go straight
        // to navigation, with no install question.
        shadowOf(app.getPackageManager()).installPackage(maps);
        main.findViewById(R.id.fl_left_btn).performClick();
        host.pump();
        ((DialogFragment) main.getFragmentManager().findFragmentByTag("ChangeMapFragment")).getDialog()
                .findViewById(R.id.tv_gMap).performClick();
        host.pump();
        Intent navigation = host.system.get(host.system.size() - 1);
        // The query holds the latitude and longitude exactly as passed to host.parked,
        // comma-separated, followed by mode=w.
        assertEquals("google.navigation:q=48.8566,2.3522&mode=w", navigation.getDataString());
        assertEquals("com.google.android.apps.maps", navigation.getPackage());
    }
}
