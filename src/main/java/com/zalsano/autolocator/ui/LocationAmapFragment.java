/*
 * Shows an AMap 2D map that follows the phone's own position and, while the locator from
 * MainTabActivity is offline, marks the locator's coordinates. A receiver registered in onCreate
 * and unregistered in onDestroy handles connected, disconnected and location broadcasts, which
 * drive the marker and a stored target point. The fragment serves as the map's LocationSource:
 * activate and onStart start a one-shot location client, and onStop and deactivate stop it. An
 * AtomicBoolean keeps start and stop paired so repeated calls have no effect. MapView lifecycle
 * calls are forwarded from the fragment's own.
 */
package com.zalsano.autolocator.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.maps2d.AMap;
import com.amap.api.maps2d.CameraUpdateFactory;
import com.amap.api.maps2d.LocationSource;
import com.amap.api.maps2d.MapView;
import com.amap.api.maps2d.UiSettings;
import com.amap.api.maps2d.model.BitmapDescriptorFactory;
import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;
import com.amap.api.maps2d.model.MarkerOptions;
import com.amap.api.maps2d.model.MyLocationStyle;
import com.zalsano.autolocator.MainTabActivity;
import com.zalsano.autolocator.R;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;

import java.util.concurrent.atomic.AtomicBoolean;

public class LocationAmapFragment extends BaseFragment implements LocationSource, AMap.OnMapLoadedListener {

    private static final int REQUEST_ACESS_LOCATION = 1;
    private AMap aMap;
    private LatLng amapLocation;
    private Marker amapMarker;
    private LatLng currentLatlng;
    private int radius;
    private View root;
    private MapView amapView;
    private OnLocationChangedListener listener;
    private AMapLocationClient mLocationClient;
    private AMapLocationClientOption mOption;
    private AMapLocationListener mLocationListener;
    private MyLocationStyle locationStyle;
    private CameraPosition cameraPosition;
    /**
     * True while the location client is started; compareAndSet in startLocation and stopLocation
     * makes the second of two starts (onStart and activate both call it) or of two stops do
     * nothing.
     */
    private AtomicBoolean location_flag = new AtomicBoolean(false);
    /**
     * connected tries to remove the locator marker, disconnected tries to add it, and location
     * records a target point; both marker paths re-check the locator's online state, so a
     * broadcast that disagrees with it changes nothing.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("LocationAmapFragment", action);
            if ("com.zalsano.autolocator.connected".equals(action))
                clearAmapMarker();
            else if ("com.zalsano.autolocator.disconnected".equals(action)) {
                addAmapMarker();
            } else if ("com.zalsano.autolocator.location".equals(action)) {
                procLocation(intent.getExtras());
            }
        }
    };

    public static LocationAmapFragment newInstance() {
        LocationAmapFragment fragment = new LocationAmapFragment();
        return fragment;
    }

    /**
     * Adds a marker at most once: nothing happens while a marker exists, before aMap is set, or
     * unless the locator is offline and isLocator holds.
     */
    private void addAmapMarker() {
        if (amapMarker == null) {
            if (aMap != null) {
                LocatorInfo l = ((MainTabActivity) getActivity()).getLocatorInfo();
                if (l != null && !l.isOnline()) {
                    if (l.isLocator()) {
                        LatLng latLng = new LatLng(l.getLat(), l.getLng());
                        amapMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker2)));
                    }
                }
            }
        }
    }

    /**
     * Removes the marker only when the locator now reports online; nulling the field lets
     * addAmapMarker place a new one later.
     */
    private void clearAmapMarker() {
        if (amapMarker != null) {
            LocatorInfo l = ((MainTabActivity) getActivity()).getLocatorInfo();
            if (l != null && l.isOnline()) {
                amapMarker.remove();
                amapMarker = null;
            }
        }
    }

    /**
     * Only the first location broadcast after the map exists is kept, since nothing here sets
     * amapLocation back to null. The "distance" flag chooses the keys: true reads lat, lng and
     * distance.val, false reads now.lat, now.lng and now.radius.
     */
    private void procLocation(Bundle b) {
        if (aMap != null && amapLocation == null) {
            boolean isDist = b.getBoolean("distance");
            if (isDist) {
                amapLocation = new LatLng(b.getDouble("lat"), b.getDouble("lng"));
                radius = b.getInt("distance.val");
            } else {
                amapLocation = new LatLng(b.getDouble("now.lat"), b.getDouble("now.lng"));
                radius = b.getInt("now.radius");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate rather than onCreateView, so broadcasts still arrive while the
        // view is torn down; the matching unregister is in onDestroy.
        IntentFilter f = new IntentFilter();
        f.addAction("com.zalsano.autolocator.connected");
        f.addAction("com.zalsano.autolocator.disconnected");
        f.addAction("com.zalsano.autolocator.location");
        Utils.registerReceiver(getContext(), receiver, f);
    }

    @Override
    public View initView(LayoutInflater inflater) {
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.fragment_amap, null);
        amapView = (MapView) root.findViewById(R.id.amap);
        // The MapView must receive onCreate with the saved state before initAmap calls getMap.
        amapView.onCreate(savedInstanceState);
        initAmap();
        // With no camera position yet, the camera goes to amapLocation at zoom 10, tilt 0 and
        // bearing 0; otherwise the existing position is reapplied unchanged.
        if (aMap.getCameraPosition() == null) {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(amapLocation, 10f, 0f, 0f)));
        } else {
            aMap.moveCamera(CameraUpdateFactory.newCameraPosition(aMap.getCameraPosition()));
        }
        return root;
    }

    /**
     * Reuses an existing map, applies UI settings, and styles the own-location dot and accuracy
     * circle. It then registers this fragment as location source and load listener; enabling
     * my-location last lets the map call activate.
     */
    private void initAmap() {
        if (aMap == null) {
            aMap = amapView.getMap();
        }
        locationStyle = new MyLocationStyle();
        initSetting();
        locationStyle = new MyLocationStyle();
        locationStyle.strokeColor(Color.argb(50, 1, 1, 1));
        locationStyle.radiusFillColor(Color.argb(50, 1, 1, 150));
        locationStyle.strokeWidth(1f);
        locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.mipmap.radio_selected));
        aMap.setMyLocationStyle(locationStyle);
        aMap.animateCamera(new CameraUpdateFactory().zoomTo(18f));
        aMap.setLocationSource(LocationAmapFragment.this);
        aMap.setOnMapLoadedListener(LocationAmapFragment.this);
        aMap.setMyLocationEnabled(true);
    }

    private UiSettings mSettings;

    /**
     * Turns on zoom buttons, compass, my-location button and scale bar; mSettings is kept so
     * indicate can reach it later.
     */
    private void initSetting() {
        mSettings = aMap.getUiSettings();
        mSettings.setZoomControlsEnabled(true);
        mSettings.setZoomPosition(0);
        mSettings.setCompassEnabled(true);
        mSettings.setMyLocationButtonEnabled(true);
        mSettings.setScaleControlsEnabled(true);
    }

    /**
     * Syncs the marker with the locator state, removing it when online and otherwise adding one at
     * the locator's coordinates when isLocator holds and the map exists.
     */
    @Override
    public void initData() {
        LocatorInfo l = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (l != null) {
            if (l.isOnline()) {
                if (amapMarker != null) {
                    amapMarker.remove();
                    amapMarker = null;
                }
            } else if (l.isLocator() && aMap != null) {
                LatLng latLng = new LatLng(l.getLat(), l.getLng());
                amapMarker = aMap.addMarker(new MarkerOptions().anchor(0.5f, 0.5f).draggable(false).position(latLng).icon(BitmapDescriptorFactory.fromResource(R.mipmap.ic_marker2)));
            }
        }
    }

    /**
     * Moves to the stored target at a zoom Utils.cameraZoom derives from radius and enables the
     * compass; the camera stays put until a location broadcast has set amapLocation.
     */
    private void indicate() {
        if (aMap != null) {
            if (amapLocation != null) {
                aMap.getCameraPosition();
                aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(amapLocation, Utils.cameraZoom(radius)));
            }
            mSettings.setCompassEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_ACESS_LOCATION) {
            if (grantResults.length >= 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        startLocation();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (amapView != null)
            amapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (amapView != null)
            amapView.onPause();

    }

    /**
     * Releases the map view, drops the map and listener references, stops and destroys the client,
     * and unregisters the receiver; stopLocation does nothing if the flag is already false.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (amapView != null)
            amapView.onDestroy();
        aMap = null;
        listener = null;
        if (mLocationClient != null) {
            stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
        getContext().unregisterReceiver(receiver);
    }

    /**
     * Pairs with onStart, so the client is stopped while the fragment is not visible.
     */
    @Override
    public void onStop() {
        super.onStop();
        stopLocation();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The MapView's state is saved with the fragment's so that amapView.onCreate can restore
        // it.
        amapView.onSaveInstanceState(outState);
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        listener = onLocationChangedListener;
        startLocation();
    }

    @Override
    public void deactivate() {
        listener = null;
        if (mLocationClient != null) {
            stopLocation();
            mLocationClient.onDestroy();
        }
        mLocationClient = null;
        mOption = null;
    }

    @Override
    public void onMapLoaded() {
        LocatorInfo l = ((MainTabActivity) getActivity()).getLocatorInfo();
        if (l != null) {
            if (!l.isOnline() && l.isLocator() && aMap != null) {
                LatLng latLng = new LatLng(l.getLat(), l.getLng());
                aMap.moveCamera(CameraUpdateFactory.newLatLng(latLng));
            }
        }
    }

    private void startLocation() {
        // Only the caller that flips the flag from false to true gets through, until stopLocation
        // flips it back.
        if (location_flag.compareAndSet(false, true)) {
            // A new client is built only when none exists; either is started. With setOnceLocation
            // each start yields at most one fix.
            if (mLocationClient == null) {
                mLocationClient = new AMapLocationClient(getActivity().getApplicationContext());
                mLocationListener = new AMapLocationListener() {
                    @Override
                    public void onLocationChanged(AMapLocation aMapLocation) {
                        if (aMapLocation != null) {
                            // Error code 0 means a valid fix. It goes to the map's own-location
                            // layer first. For an offline locator, the camera then centres on the
                            // phone at the zoom Utils.getAmapCameraZoom picks from the
                            // phone-to-locator distance, cast to int.
                            if (aMapLocation.getErrorCode() == 0) {
                                listener.onLocationChanged(aMapLocation);
                                currentLatlng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
                                LocatorInfo l = ((MainTabActivity) getActivity()).getLocatorInfo();
                                if (l != null && aMap != null) {
                                    if (!l.isOnline() && l.isLocator()) {
                                        double f = Utils.distance(currentLatlng.longitude, currentLatlng.latitude, l.getLng(), l.getLat());
                                        aMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatlng, Utils.getAmapCameraZoom((int) f)));
                                    }
                                }
                            } else {
                                // Failures are only logged; with a one-shot client no further fix
                                // comes until the next start.
                                Log.e("AmapError", "location Error, ErrCode:"
                                        + aMapLocation.getErrorCode() + ", errInfo:"
                                        + aMapLocation.getErrorInfo());
                            }
                        }
                    }
                };
                mLocationClient.setLocationListener(mLocationListener);
                mOption = new AMapLocationClientOption();
                // High-accuracy mode with Wi-Fi scanning and one fix per start; mock positions are
                // refused, the network timeout is 10000 ms, and cached fixes are not used.
                mOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy).setOnceLocation(true).setWifiScan(true);
                mOption.setMockEnable(false);
                mOption.setHttpTimeOut(10000);
                mOption.setLocationCacheEnable(false);
                mLocationClient.setLocationOption(mOption);
            }
            mLocationClient.startLocation();
        }
    }

    private void stopLocation() {
        // Only a started client is stopped, and resetting the flag lets the next startLocation
        // run.
        if (location_flag.compareAndSet(true, false)) {
            mLocationClient.stopLocation();
        }
    }
}
