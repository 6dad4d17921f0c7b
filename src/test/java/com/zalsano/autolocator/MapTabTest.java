/*
 * Drives the main screen's location tab with a parked spot. It checks the tab title and that the
 * visible fragment is LocationAmapFragment, showing exactly one marker at the parked latitude. It
 * then clears the mapSwitch preference and reopens the tab. That shows LocationGmapFragment
 * together with an open dialog. Last, every receiver registered for the connected action must be
 * non-exported, and there must be exactly four of them.
 */
package com.zalsano.autolocator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.zalsano.autolocator.ui.LocationAmapFragment;
import com.zalsano.autolocator.ui.LocationGmapFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

public class MapTabTest extends AppTest {

    /**
     * Walks the support manager's fragments and returns the first one that reports isVisible, or
     * null when none does. A null result simply fails the instanceof checks that follow.
     */
    private Fragment visible(MainTabActivity main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isVisible()) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void theMapTabShowsTheCarOnAMapOrGoogleMapsAsTheSettingSays() {
        host.parked(48.8566, 2.3522);
        MainTabActivity main = (MainTabActivity) host.start(MainTabActivity.class);
        main.findViewById(R.id.ll_location).performClick();
        // The host is pumped after each click, so the tab change has taken effect before any view
        // is read.
        host.pump();
        assertEquals(app.getString(R.string.tabhost_location_view_name), ((TextView) main.findViewById(R.id.tv_center_title)).getText().toString());
        Fragment amap = visible(main);
        assertTrue(amap instanceof LocationAmapFragment);
        // The user pans the map to the parking spot.
        AMap map = ((MapView) amap.getView().findViewById(R.id.amap)).getMap();
        // The camera is centred on the parked coordinates, so getMapScreenMarkers, which returns
        // only markers in view, can find the parking marker.
        map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(48.8566, 2.3522)));
        host.pump();
        List<Marker> markers = map.getMapScreenMarkers();
        assertEquals(1, markers.size());
        // The latitude is a double, so it is compared within 1e-9 rather than exactly.
        assertEquals(48.8566, markers.get(0).getPosition().latitude, 1e-9);

        // Leaving for the ibeacon tab makes the next click on the location tab a fresh switch back
        // to it, made after the preference below is written.
        main.findViewById(R.id.ll_ibeacon).performClick();
        // commit writes synchronously, so the value is stored before the click reads it; false is
        // the value that leads to LocationGmapFragment.
        app.getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean("mapSwitch", false).commit();
        main.findViewById(R.id.ll_location).performClick();
        host.pump();
        assertTrue(visible(main) instanceof LocationGmapFragment);
        // No Google Play services here: the fragment's own error dialog for such a phone.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The main screen, the compass and both maps take the link's news from this app alone.
        int own = 0;
        // Receivers for other actions are skipped; any receiver on the connected action without
        // the RECEIVER_NOT_EXPORTED bit fails at once.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.intentFilter.hasAction("com.zalsano.autolocator.connected")) {
                assertTrue((receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0);
                own++;
            }
        }
        // The count must be exact, so an extra registration fails just as a missing one does.
        assertEquals(4, own);
    }
}
