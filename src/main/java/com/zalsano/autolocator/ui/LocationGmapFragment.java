/*
 * Shows a map whose camera follows the device and, while the locator is offline, a marker at the
 * locator's saved position. Broadcasts reaching receiver turn the marker off (connected) or on
 * (disconnected) and pass position bundles to procLocation. Once getMapAsync hands the map to
 * onMapReady, initData places the marker and a location provider starts feeding
 * updateToNewLocation. The fields location and radius hold the marker target and its distance,
 * which indicate, procLocation and updateToNewLocation read to choose the zoom. The receiver is
 * registered in onCreate, and onDestroy unregisters it and stops location updates.
 */
package com.zalsano.autolocator.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.R;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Google Map that show locator information.
 */
public class LocationGmapFragment extends BaseFragment implements OnMapReadyCallback {
    /**
     * The MapView only works if the fragment's lifecycle calls are forwarded, which onCreateView,
     * onResume, onPause, onDestroy and onLowMemory do.
     */
    private MapView gmapview;
    /**
     * Stays null until onMapReady, so addMarker, procLocation, initData and indicate check it
     * before touching the map.
     */
    private GoogleMap gmap;
    /**
     * Non-null only while a marker is on the map; clearMarker and initData null it together with
     * location after removing it.
     */
    private Marker marker;
    /**
     * Marker target, set from LocatorInfo in addMarker and initData or from a broadcast bundle in
     * procLocation; while it is non-null the camera zoom is derived from the distance to it.
     */
    private LatLng location;
    /**
     * Whole-number distance used by indicate for the zoom, taken from info.getDistance() or from
     * the bundle key distance.val.
     */
    private int radius;
    private View root;

    private LocationListener mLocationListener;
    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private final static int REQUEST_ACESS_LOCATION = 1;
    private LocationManager mLocationManager;

    /**
     * Dispatches on the intent action: connected clears the marker, disconnected adds it, and
     * location hands the extras to procLocation.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if("com.zalsano.autolocator.connected".equals(action)){
                clearMarker();
            }else if("com.zalsano.autolocator.disconnected".equals(action)){
                addMarker();
            }else if("com.zalsano.autolocator.location".equals(action)){
                procLocation(intent.getExtras());
            }else if("com.zalsano.autolocato.map".equals(action)){

            }
        }
    };

    public static LocationGmapFragment newInstance() {
        LocationGmapFragment fragment = new LocationGmapFragment();
        return fragment;
    }

    /**
     * Adds a marker only when none exists yet, the map is ready and the locator is offline, so
     * repeated disconnected broadcasts do not stack markers; the 0.5, 0.5 anchor centres the icon
     * on the point.
     */
    private void addMarker(){
        if(marker == null && gmap!=null){
            LocatorInfo info = ((MainTabActivity)getActivity()).getLocatorInfo();
            if(info != null && !info.isOnline()){
                if (info.isLocator()) {
                    LatLng temp = new LatLng(info.getLat(), info.getLng());
                    marker = gmap.addMarker(new MarkerOptions()
                            .anchor(0.5f, 0.5f)
                            .draggable(false)
                            .position(temp)
                            .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker2))
                    );

                    location = temp;
                    // The cast drops any fraction, e.g. a distance of 12.7 becomes 12.
                    radius = (int) info.getDistance();
                    indicate();
                }
            }
        }
    }

    /**
     * Removes the marker only if LocatorInfo already reports online; if a connected broadcast
     * arrives while the info still says offline, the marker stays. radius is left as it was.
     */
    private void clearMarker(){
        if(marker != null){
            LocatorInfo info = ((MainTabActivity)getActivity()).getLocatorInfo();
            if(info != null && info.isOnline()){
                marker.remove();
                marker = null;
                location = null;
            }
        }
    }

    /**
     * Reads the current position from now.lat and now.lng. When the locator is online or not a
     * locator, the camera simply centres on that position; otherwise the zoom also depends on the
     * target.
     */
    private void procLocation(Bundle bundle){
        LocatorInfo info = ((MainTabActivity)getActivity()).getLocatorInfo();
        if(info == null || gmap == null)
            return;

        LatLng now_ = new LatLng(bundle.getDouble("now.lat"), bundle.getDouble("now.lng"));
        if(info.isOnline() || !info.isLocator()){
            gmap.moveCamera(CameraUpdateFactory.newLatLng(now_));
        }else{
            // A target is only taken from the bundle when none is set yet and the distance flag is
            // true, so an existing marker target is not overwritten.
            if(location == null){
                boolean dis = bundle.getBoolean("distance");
                if(dis){
                    location = new LatLng(bundle.getDouble("lat"), bundle.getDouble("lng"));
                    radius = bundle.getInt("distance.val");
                }
            }

            if(location != null){
                // Utils.distance takes longitude before latitude for each point. The zoom comes
                // from the distance to the target and the screen width.
                double dis = Utils.distance(now_.longitude, now_.latitude, location.longitude, location.latitude);
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(now_, Utils.getGmapCameraZoom((int)dis, Utils.getScreenWidth(getContext()))));
            }else{
                gmap.moveCamera(CameraUpdateFactory.newLatLng(now_));
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);

        try {
            // A failure here is only printed, and setup continues.
            MapsInitializer.initialize(getActivity());
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLocationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.zalsano.autolocator.connected");
        filter.addAction("com.zalsano.autolocator.disconnected");
        filter.addAction("com.zalsano.autolocator.location");
        filter.addAction("com.zalsano.autolocato.map");
        // Registered for the fragment's whole life; onDestroy unregisters it through the context.
        Utils.registerReceiver(getContext(), receiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        root = inflater.inflate(R.layout.fragment_google_map, null);
        gmapview = (MapView) root.findViewById(R.id.google_map);
        // The saved state reaches the MapView here, and onResume is called at once as well as in
        // onResume.
        gmapview.onCreate(savedInstanceState);
        gmapview.onResume();

        mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getContext());
        // 0 is the success code. On any other code with a visible map, an error dialog is shown
        // and getMapAsync is never called, so onMapReady and initData do not run; a hidden map
        // view is still requested.
        if (resultCode != 0 && gmapview.getVisibility() == View.VISIBLE) {
            GooglePlayServicesUtil.getErrorDialog(resultCode, getActivity(), 0).show();
        } else {
            gmapview.getMapAsync(this);
        }


        return root;
    }
    @Override
    public View initView(LayoutInflater inflater) { return null;}

    @Override
    public void initData() {
        // Brings the marker in line with LocatorInfo: online removes marker and target, while an
        // offline locator gets a marker at its saved position framed by indicate.
        LocatorInfo info = ((MainTabActivity)getActivity()).getLocatorInfo();
        if (info == null)
            return;

        if(info.isOnline()){
            if(marker != null){
                marker.remove();
                marker = null;
                location = null;
            }
        }else{
            if (info.isLocator() && gmap!=null) {
                LatLng temp = new LatLng(info.getLat(), info.getLng());
                marker = gmap.addMarker(new MarkerOptions()
                        .anchor(0.5f, 0.5f)
                        .draggable(false)
                        .position(temp)
                        .icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker2))
                );

                location = temp;
                radius = (int) info.getDistance();
                indicate();
            }
        }
    }

    /**
     * Centres on the target with a zoom from Utils.cameraZoom(radius); the compass is enabled even
     * when there is no target.
     */
    private void indicate(){
        if(gmap!=null){
            if(location != null)
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(location, Utils.cameraZoom(radius)));

            gmap.getUiSettings().setCompassEnabled(true);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before initData so its marker code can run. The default zoom of 15
        // comes first, so indicate can replace it when a target exists.
        gmap = googleMap;
        gmap.moveCamera(CameraUpdateFactory.zoomTo(15.0f));
        gmap.getUiSettings().setCompassEnabled(true);

        initData();

        // Only when both fine and coarse permission are missing, permission is requested and this
        // call ends without the location layer or location updates.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_ACESS_LOCATION);
            return;
        }
        gmap.setMyLocationEnabled(true);
        gmapview.getCameraDistance();

        // getBestProvider with enabledOnly true picks among enabled providers only and returns
        // null when none matches.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);

        if (mLocationManager == null) {
            return;
        }
        String provider = mLocationManager.getBestProvider(criteria, true);
        mLocationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                updateToNewLocation(location);
            }

            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            public void onProviderEnabled(String s) {
            }

            public void onProviderDisabled(String s) {
            }
        };
        // Updates come at most every 3000 ms and only after 5 m of movement. They are removed in
        // onDestroy. With no provider enabled there are none.
        if (provider != null) {
            mLocationManager.requestLocationUpdates(provider, 3000, 5, mLocationListener);
        }
    }

    /**
     * The parameter shadows the field; this.location is the marker target. With a target, the zoom
     * comes from the distance between the fix and the target, otherwise a fixed zoom of 15 is
     * used.
     */
    private void updateToNewLocation(Location location) {
        if (location != null) {
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            LatLng latLngcity = new LatLng(latitude, longitude);

            if (this.location != null) {
                double dis = Utils.distance(longitude, latitude, this.location.longitude, this.location.latitude);
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngcity, Utils.getGmapCameraZoom((int)dis , Utils.getScreenWidth(getContext()))));
            } else {
                gmap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngcity, 15));
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_ACESS_LOCATION && grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gmapview != null) {
            gmapview.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gmapview != null) {
            gmapview.onPause();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        if (gmapview != null) {
            gmapview.onDestroy();
        }
        getContext().unregisterReceiver(receiver);

        if (mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (gmapview != null) {
            gmapview.onLowMemory();
        }
    }
}
