/*
 * Hosts the main screen: a three-tab bar (compass, location map, settings) that swaps fragments in
 * one container, plus header buttons for navigation and taking a picture. It starts and binds
 * BeaconService through ServiceAttachManager, and once the binder arrives the IBeaconApp stub
 * backs getLocatorInfo. Most UI decisions read that info: redirecting to the connect screen,
 * showing the header buttons, and showing the guide overlay. Service events arrive as broadcasts
 * on mReceiver, which refreshes buttons and overlay and forwards connect, disconnect and location
 * updates to the compass fragment when it is the selected tab. While resumed, a ContentObserver
 * and Bluetooth state changes send the user to RequestActivity if Bluetooth or GPS is off, and
 * navigation builds route intents for AMap, Google Maps or Baidu Map.
 */
package com.zalsano.autolocator;

import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.autolocator.events.LocationStateChangeEvent;
import com.zalsano.autolocator.ui.BaseFragment;
import com.zalsano.autolocator.ui.ChangeMapFragment;
import com.zalsano.autolocator.ui.CompassFragment;
import com.zalsano.autolocator.ui.LocationAmapFragment;
import com.zalsano.autolocator.ui.LocationGmapFragment;
import com.zalsano.autolocator.ui.SettingsFragment;
import com.zalsano.autolocator.ui.TakePictureDialogFragment;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.NetworkHelper;
import com.zalsano.autolocator.utils.UpdateHelper;
import com.zalsano.autolocator.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainTabActivity extends AppCompatActivity implements View.OnClickListener, BaseFragment.OnFragmentInteractionListener, ServiceAttachManager.IUserEvent, ChangeMapFragment.OnNavClickListener{
	private static final String TAG = "datang" + MainTabActivity.class.getName();

	/**
	 * Starts and binds BeaconService in onCreate and is unbound in onDestroy; it hands the binder
	 * back through onConnected and onDisconnected.
	 */
	private ServiceAttachManager attach;
	/**
	 * Null until onConnected and again after onDisconnected; getLocatorInfo, updateLocatorInfo,
	 * deleteBeacon and scanning all go through it.
	 */
	private IBeaconApp stub;
	private LinearLayout ll_beacon;
	private LinearLayout ll_location;
	private LinearLayout ll_about;
	/**
	 * Codes for onFragmentInteraction's URI matcher; onClick subtracts one from each to get the
	 * tab index passed to switchTab, so COMPASS gives tab 0.
	 */
	public static final int COMPASS = 1;
	public static final int LOCATION = 2;
	public static final int SETTINGS = 3;
	private ImageView iv_beacon;
	private ImageView iv_location;
	private ImageView iv_about;
	private TextView tv_beacon;
	private TextView tv_location;
	private TextView tv_about;
	private Button btn_guide;
	private TextView tv_guide;
	private RelativeLayout rl_guide;
	private FrameLayout left_navigate;
	private FrameLayout right_navigate;
	/**
	 * Index of the selected tab (0 to 2), which switchContent also uses as the key of the fragment
	 * to hide; -1 means no fragment has been added to fl_content yet.
	 */
	private int tab_select_index = -1;

	/**
	 * Maps URIs under the authority registered in the static block to COMPASS, LOCATION or
	 * SETTINGS; any other URI matches NO_MATCH, which onFragmentInteraction ignores.
	 */
	private static UriMatcher fragmentUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private LocationManager mLocationManager;
	/**
	 * Builder of the alarm dialog now on screen; non-null from promptAlarm until its OK button is
	 * pressed, which keeps repeated alarm broadcasts from stacking dialogs.
	 */
	private AlertDialog.Builder dialog;
	private TextView title;
	int p;
	private int historyIndex = 0;
	int history = 0;

	public int getTab_select_index() {
		return tab_select_index;
	}

	public void setTab_select_index(int tab_select_index) {
		this.tab_select_index = tab_select_index;
	}
	/**
	 * Keyed by fragment position, not tab index: 0 compass, 1 Google Maps location, 2 settings, 3
	 * AMap location. Filled by initialize, which must run before the first switchTab.
	 */
	private Map<Integer,BaseFragment> fragments = new HashMap<Integer,BaseFragment>();
	/**
	 * True between onResume and onPause; the Bluetooth-off and GPS-off handlers act only while it
	 * is set.
	 */
	private boolean running = false;

	// "mapSwitch" preference: true shows the AMap location fragment, false the Google Maps one
	private boolean isChecked;


	static {
		fragmentUriMatcher.addURI("com.zalsano.ble.autolocator", "compass", COMPASS);
		fragmentUriMatcher.addURI("com.zalsano.ble.autolocator", "location", LOCATION);
		fragmentUriMatcher.addURI("com.zalsano.ble.autolocator", "settings", SETTINGS);
	}

	/**
	 * Does nothing when index is already selected, and leaves the content unchanged for any index
	 * outside 0 to 2.
	 */
	public void switchTab(int index){
		if(getTab_select_index() != index){
			SharedPreferences preferences = getSharedPreferences("sp",Context.MODE_PRIVATE);
			isChecked = preferences.getBoolean("mapSwitch",true);
			// keep the current index pointing at the location fragment that matches the map preference
			if(getTab_select_index() == 1 && isChecked){
				setTab_select_index(3);
			}else if(getTab_select_index() == 3 && !isChecked){
				setTab_select_index(1);
			}
			// Example: with mapSwitch true and the location tab shown, tapping settings remaps the
			// current index 1 to 3, so switchContent hides fragment 3 and shows fragment 2, and
			// the index then becomes 2.
			int position = 0;
			switch (index) {
				case 0:
					position = 0;
					resetTabBtn(index);
					title.setText(getString(R.string.tabhost_compass_name));
					break;
				// The location tab maps to position 3 (AMap) or 1 (Google Maps) according to the
				// preference read above.
				case 1:
					if(isChecked){
						position = 3;
					}else{
						position = 1;
					}					resetTabBtn(index);
					title.setText(getString(R.string.tabhost_location_view_name));
					break;
				case 2:
					position = 2;
					resetTabBtn(index);
					title.setText(getString(R.string.tabhost_settings_name));
					break;
				default:
					return;
			}
			// A failed transaction is only logged; the index and the header buttons are still
			// updated as if the switch had happened.
			try{
				switchContent(position);
			}catch(Exception e){
				e.printStackTrace();
			}
			setTab_select_index(index);
			navi_update();
		}
	}

	/**
	 * Reads the current index before switchTab stores the new one, so it hides the old fragment; a
	 * fragment added once is afterwards only hidden and shown, which keeps its state.
	 */
	public void switchContent(int position){
		FragmentTransaction transaction = this.getSupportFragmentManager()
				.beginTransaction();
		if(getTab_select_index() == -1){
			transaction.add(R.id.fl_content, fragments.get(position)).commit();
		}else{
			if(!fragments.get(position).isAdded()){
				transaction.hide(fragments.get(getTab_select_index()))
						.add(R.id.fl_content, fragments.get(position))
						.commit();
			}else{
				transaction.hide(fragments.get(getTab_select_index()))
						.show(fragments.get(position)).commit();
			}
		}
	}

	/**
	 * Needs a bound service: with no LocatorInfo nothing changes. An unbound locator sends the
	 * user to ConnectAutoLocatorActivity and closes this screen.
	 */
	protected void navi_update(){
		LocatorInfo li = getLocatorInfo();
		if(li != null){
			if(!li.isBinding()){
				Utils.entry(this, ConnectAutoLocatorActivity.class);
				finish();
			}else{
				if(li.isOnline()){
					left_navigate.setVisibility(View.GONE);
					right_navigate.setVisibility(View.GONE);
				}else{
					// Offline, the navigate button shows on every tab except settings, and the
					// camera button shows only on the compass tab.
					if(getTab_select_index() == 2){
						left_navigate.setVisibility(View.GONE);
					}else{
						left_navigate.setVisibility(View.VISIBLE);
					}
					if(getTab_select_index() == 0){
						right_navigate.setVisibility(View.VISIBLE);
					}else{
						right_navigate.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Resets all three icons and labels to the normal look first, then marks only the selected
	 * one; an index outside 0 to 2 leaves none marked.
	 */
	protected void resetTabBtn(int currentIndex) {
		iv_beacon.setImageResource(R.mipmap.ic_tabhost_coord);
		iv_location.setImageResource(R.mipmap.ic_tabhost_location);
		iv_about.setImageResource(R.mipmap.ic_tabhost_settings);

		tv_beacon.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color));
		tv_location.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color));
		tv_about.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color));

		switch (currentIndex) {
		case 0:
			iv_beacon.setImageResource(R.mipmap.ic_tabhost_coord_press);
			tv_beacon.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color_press));
			break;
		case 1:
			iv_location.setImageResource(R.mipmap.ic_tabhost_location_press);
			tv_location.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color_press));

			break;
		case 2:
			iv_about.setImageResource(R.mipmap.ic_tabhost_settings_press);
			tv_about.setTextColor(ContextCompat.getColor(this,R.color.tabhost_label_font_color_press));
			break;

		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tabhost_activity);
		// Registered here and unregistered in onDestroy, so onLocationStateChange receives events
		// for the whole life of the activity.
		EventBus.getDefault().register(this);
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar) {
			actionBar.hide();
		}

		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);

		// Without BLE support the exception is swallowed and the receiver stays unregistered, so
		// the activity runs without any of mReceiver's updates.
		try {
			initBluetooth();
		}catch(Exception e){
			e.printStackTrace();
		}

		attach = new ServiceAttachManager(this);
		if(attach != null){
			attach.setEvent(this);
			attach.startService(BeaconService.class);
			attach.bindService(BeaconService.class);
		}


		// initialize must come before switchTab, which needs the fragments map and the title view.
		// Until onConnected sets stub, getLocatorInfo returns null and the addMask call below
		// changes nothing; the service.connected broadcast sent from onConnected runs it again.
		initialize();
		switchTab(COMPASS - 1);
		// The update check runs only when a network is connected.
		if(NetworkHelper.isConnected(this)){
			UpdateHelper.update(this);
		}
		addMask();
	}
	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		gpsstart();
		// May finish this activity at once if Bluetooth or GPS is off.
		requestPermission();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;
		// Pairs with gpsstart in onResume, so the observer is registered only while the activity
		// is resumed.
		gpsstop();
		MobclickAgent.onPause(this);
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(attach != null){
			attach.unbindService();
		}
		// initBluetooth registers the receiver only once it has an adapter.
		if(adapter != null){
			unregisterReceiver(mReceiver);
		}
		EventBus.getDefault().unregister(this);

	}
	/**
	 * Looks up the views, wires the click listeners and creates all four fragments once; none is
	 * attached until switchContent.
	 */
	private void initialize(){
		title = (TextView)findViewById(R.id.tv_center_title);
		ll_beacon = (LinearLayout) findViewById(R.id.ll_ibeacon);
		ll_location = (LinearLayout) findViewById(R.id.ll_location);
		ll_about = (LinearLayout) findViewById(R.id.ll_settings);

		ll_beacon.setOnClickListener(this);
		ll_location.setOnClickListener(this);
		ll_about.setOnClickListener(this);

		iv_beacon = (ImageView) findViewById(R.id.iv_ibeacom_coord);
		iv_location = (ImageView) findViewById(R.id.iv_locationmap);
		iv_about = (ImageView) findViewById(R.id.iv_app_about);

		tv_beacon = (TextView) findViewById(R.id.iv_ibeacomlist_l);
		tv_location = (TextView) findViewById(R.id.iv_locationmap_l);
		tv_about = (TextView) findViewById(R.id.iv_app_about_l);

		btn_guide = (Button)findViewById(R.id.btn_guide);
		btn_guide.setOnClickListener(this);
		tv_guide = (TextView)findViewById(R.id.tv_guide);
		rl_guide = (RelativeLayout)findViewById(R.id.rl_guide);

		left_navigate = (FrameLayout)findViewById(R.id.fl_left_btn);
		right_navigate = (FrameLayout)findViewById(R.id.fl_right_btn);
		{
			// The header buttons get their icons here and start hidden; navi_update decides when
			// each one is shown.
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.mipmap.ic_navigate2);
			left_navigate.addView(imageView);
			left_navigate.setOnClickListener(this);
			left_navigate.setVisibility(View.GONE);
			right_navigate.setVisibility(View.GONE);
		}
		{
			ImageView imageView = new ImageView(this);
			imageView.setImageResource(R.mipmap.ic_camera_w);
			right_navigate.addView(imageView);
			right_navigate.setOnClickListener(this);
		}

		fragments.put(0, CompassFragment.newInstance());
		fragments.put(1, LocationGmapFragment.newInstance());
		fragments.put(2, SettingsFragment.newInstance());
		fragments.put(3, LocationAmapFragment.newInstance());
	}

	@Override
	public void onClick(View v) {
		// Tabs are chosen by their constant minus one; for example LOCATION - 1 = 1 selects the
		// location tab.
		switch(v.getId()){
			case R.id.ll_ibeacon:
				switchTab(COMPASS - 1);
				break;
			case R.id.ll_location:
				switchTab(LOCATION - 1);
				break;
			case R.id.ll_settings:
				switchTab(SETTINGS - 1);
				break;
			case R.id.btn_guide:
				rl_guide.setVisibility(View.GONE);
				break;
			case R.id.fl_left_btn:
				navi();
				break;
			case R.id.fl_right_btn:
				// Shown on the platform fragment manager under this tag, which onActivityResult
				// uses to find it again.
				TakePictureDialogFragment dialogFragment = TakePictureDialogFragment.newInstance();
				dialogFragment.show(getFragmentManager(),"TakePictureDialogFragment");
			default:
				break;
		}
	}

	@Override
	public void onFragmentInteraction(Uri uri) {
		// Only a settings URI acts, by trying to delete the beacon; compass, location and
		// unmatched URIs do nothing.
		int type = fragmentUriMatcher.match(uri);
		switch (type) {
			case COMPASS: {
				break;
			}
			case LOCATION: 
				break;
			case SETTINGS:
				deleteBeacon();
				break;
		}
	}
	
	/**
	 * Leaves the screen only when the service reports that the locator disconnected: it broadcasts
	 * the delete action, opens ConnectAutoLocatorActivity and finishes. With no stub, a false
	 * result or an exception, the user stays here.
	 */
	void deleteBeacon(){
		try {
			if (getStub() != null && stub.disconnected()) {
				sendBroadcast(new Intent("com.zalsano.autolocator.delete"));
				Utils.entry(this, ConnectAutoLocatorActivity.class);
				finish();
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void onConnected(IBinder service) {
		if (service != null) {
			// Wraps the binder in the IBeaconApp interface; the broadcast that follows reaches
			// mReceiver here, which refreshes the header buttons and the guide overlay.
			stub = IBeaconApp.Stub.asInterface(service);
			sendBroadcast(new Intent("com.zalsano.autolocator.service.connected"));
		}
	}
	@Override
	public void onDisconnected(ComponentName name) {
		// Clearing stub makes getLocatorInfo return null, so later refreshes leave the UI
		// unchanged.
		stub = null;
	}

	public IBeaconApp getStub() {
		return stub;
	}

	/**
	 * Set by initBluetooth; null means no adapter was found, and requestPermission treats that the
	 * same as Bluetooth being off.
	 */
	private BluetoothAdapter adapter;

	/**
	 * Each failed check shows the same toast and throws; the receiver is registered only after all
	 * three checks pass.
	 */
	private void initBluetooth() throws Exception {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
			throw new Exception("device ble not support");
		}
		final BluetoothManager mgr = (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);
		if(mgr == null){
			Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
			throw new Exception("device ble not support");
		}
		adapter = mgr.getAdapter();
		if(adapter == null){
			Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
			throw new Exception("device ble not support");
		}
		Utils.registerReceiver(this, mReceiver, buildBluetoothEventFilter());
	}

	/**
	 * Message code that mHandler answers by running requestPermission on the main thread.
	 */
	private final static int GPS_WATCHDOG = 0xFFEF;

	/**
	 * Lists every action mReceiver handles; each string must match the one compared in onReceive
	 * exactly, or that branch never runs.
	 */
	private static IntentFilter buildBluetoothEventFilter() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction("com.zalsano.autolocator.service.connected");
		filter.addAction("com.zalsano.autolocator.connected");
		filter.addAction("com.zalsano.autolocator.disconnected");
		filter.addAction("com.zalsano.autolocator.location");
		filter.addAction("com.zalsano.autolocato.alarm.triggle");
		return filter;
	}

	/**
	 * Redirects when there is no adapter, Bluetooth is off or the GPS provider is off. If
	 * AutoApp's prompt flag is set the activity just finishes; otherwise it posts a notification
	 * when the locator's notify switch is on, opens RequestActivity with kind 1 and finishes. A
	 * device with no adapter takes this path on every resume.
	 */
	private void requestPermission() {
		if(adapter == null || (!adapter.isEnabled())
			|| (!mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))){
			final AutoApp autoApp = (AutoApp) getApplication();
			boolean isPrompt = autoApp.isPrompt();
			if (isPrompt) {
				finish();
			}else{
				final LocatorInfo locatorInfo = getLocatorInfo();
				if(locatorInfo != null) {
					if(locatorInfo.isNotify_switch()) {
						AlertNotification.notify(MainTabActivity.this, getString(R.string.app_name), getString(R.string.app_need_turn_on_gps), "", 0);
					}
				}
				Intent intent = new Intent();
				intent.putExtra("kind", 1);
				Utils.entry(this, RequestActivity.class,intent);
				finish();
			}
		}
	}
	
	protected void gpsstart(){
		// Watches the secure setting that lists allowed location providers; mGpsMonitor then
		// checks the GPS provider itself.
		getContentResolver().registerContentObserver(Settings.Secure.getUriFor(Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
	}
	
	protected void gpsstop(){
		getContentResolver().unregisterContentObserver(mGpsMonitor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (getTab_select_index()){
			case 0:{
				fragments.get(0).onActivityResult(requestCode, resultCode, data);
				break;
			}
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			default:
				break;
		}
		Fragment frag = getFragmentManager().findFragmentByTag("TakePictureDialogFragment");
		if(frag != null){
			frag.onActivityResult(requestCode,resultCode,data);
		}
	}

	/**
	 * Held from acquireWakeLock until releaseWakeLock, which also nulls it so the next acquire
	 * creates a new lock.
	 */
	private PowerManager.WakeLock mWakelock;

	/**
	 * Shows the guide overlay a limited number of times, counted as openCount in the "sp"
	 * preferences, and only while the locator is offline; an online locator hides it, and no
	 * LocatorInfo leaves it as it is.
	 */
	private void addMask(){
		final LocatorInfo li = getLocatorInfo();
		if(li != null) {
			if(!li.isOnline()) {
				SharedPreferences preferences = getSharedPreferences("sp",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = preferences.edit();
				// -1 means the overlay has never been counted: the first call stores 1 and shows
				// it.
				int count = preferences.getInt("openCount",-1);

				if(count != -1){
					// Example: a stored 5 on the compass tab with AutoApp.shouldGuide set shows
					// the overlay and stores 6; a later call reads 6 and hides it.
					if(count <= 5){
						if(AutoApp.shouldGuide){
							if(getTab_select_index() == 0){
								if(rl_guide.getVisibility() != View.VISIBLE){
									rl_guide.setVisibility(View.VISIBLE);
								}
								count++;
								editor.putInt("openCount",count);

								editor.commit();
								// Clearing the shared flag limits this branch to one showing until
								// something sets AutoApp.shouldGuide true again.
								AutoApp.shouldGuide = false;
							}
						}

					}else{
						if(rl_guide.getVisibility() == View.VISIBLE){
							rl_guide.setVisibility(View.GONE);
						}
					}
				}else{

					editor.putInt("openCount",1);

					editor.commit();
					if(rl_guide.getVisibility() != View.VISIBLE){
						rl_guide.setVisibility(View.VISIBLE);
					}
				}
			}else{
				if(rl_guide.getVisibility() == View.VISIBLE){
					rl_guide.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Returns true only when startScan was called without throwing; a null stub raises a
	 * NullPointerException that the second catch turns into false.
	 */
	private boolean scanning(){
		try{
			getStub().startScan();
			return true;
		}catch(RemoteException e){
			e.printStackTrace();
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Only the compass tab reacts to a connect; the cast relies on key 0 holding the
	 * CompassFragment created in initialize.
	 */
	void procBleConnect(){
		switch (getTab_select_index()){
			case 0:{
				((CompassFragment)fragments.get(0)).updatedata();
				break;
			}
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			default:
				break;
		}
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage runs there;
	 * mGpsMonitor posts to it instead of calling requestPermission from its own thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case GPS_WATCHDOG:
				requestPermission();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Same routing as procBleConnect: only the compass tab is refreshed.
	 */
	void procBleDisconnect(){
		switch (getTab_select_index()){
			case 0:{
				((CompassFragment)fragments.get(0)).updatedata();
				break;
			}
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			default:
				break;
		}
	}
	
	/**
	 * Passes the broadcast's extras to the compass fragment while it is selected; location updates
	 * arriving on other tabs are dropped.
	 */
	void procLocation(Bundle b){
		switch (getTab_select_index()){
			case 0:{
				((CompassFragment)fragments.get(0)).updateLocation(b);
				break;
			}
			case 1:
				break;
			case 2:
				break;
			case 3:
				break;
			default:
				break;
		}
	}
	
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			
			Log.d(TAG, "onReceive  action:" + action);
			
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				// Only a change to fully off counts, and only while resumed; requestPermission
				// then redirects because the adapter is no longer enabled.
				if(state == BluetoothAdapter.STATE_OFF && running){
					navi_update();
					addMask();
					if(adapter != null){
						requestPermission();
					}
				}
			}else if("com.zalsano.autolocator.connected".equals(action)){
				// Sends the delete broadcast before refreshing the compass data, the header
				// buttons and the overlay.
				sendBroadcast(new Intent("com.zalsano.autolocator.delete"));
				procBleConnect();
				navi_update();
				addMask();
			}else if("com.zalsano.autolocator.disconnected".equals(action)){
				procBleDisconnect();
				navi_update();
				addMask();
			}else if("com.zalsano.autolocator.location".equals(action)){
				Bundle b = intent.getExtras();
				procLocation(b);
			}else if("com.zalsano.autolocator.service.connected".equals(action)){
				navi_update();
				addMask();
			}else if("com.zalsano.autolocato.alarm.triggle".equals(action)) {
				promptAlarm();
			}
		}
	};
    
	/**
	 * Built with a null Handler, so onChange runs on whatever thread delivers the change rather
	 * than the main thread; the message to mHandler moves the work there. It acts only when GPS is
	 * now off and the activity is resumed.
	 */
	private final ContentObserver mGpsMonitor = new ContentObserver(null) {
		public void onChange(boolean selfChange) {
			super.onChange(selfChange);
			boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if(!enabled && running){
				mHandler.obtainMessage(GPS_WATCHDOG).sendToTarget();
			}
		}
	};
	
	/**
	 * Does nothing while mWakelock is set, so repeated calls keep a single lock;
	 * ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired.
	 */
	private void acquireWakeLock(){
		if (mWakelock == null) {
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			mWakelock = pm.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP 
					| PowerManager.SCREEN_DIM_WAKE_LOCK, 
					getClass().getCanonicalName());
			
			mWakelock.acquire(); 
		}
	}
	
	private void releaseWakeLock()
    {
		if (mWakelock != null && mWakelock.isHeld()) {
        	mWakelock.release();
        	mWakelock = null;
		}
    }

	/**
	 * Fills a new LocatorInfo through the remote call and returns null when there is no stub, when
	 * the call returns false or when it throws, so callers only need a null check.
	 */
	public LocatorInfo getLocatorInfo() {
		final LocatorInfo locatorInfo;
		if (getStub() == null) {
			locatorInfo = null;
		} else {
			locatorInfo = new LocatorInfo();
			boolean success = false;
			try {
				if (getStub().getLocatorInfo(locatorInfo)) {
					success = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (!success) {
				return null;
			}
		}
		return locatorInfo;
	}

	/**
	 * Writes the given info through the service; returns false when unbound, when the service
	 * rejects it or when the call throws.
	 */
	public boolean updateLocatorInfo(final LocatorInfo locatorInfo) {
		boolean success = false;
		if (getStub() != null) {
			try {
				if (getStub().setLocatorInfo(locatorInfo)) {
					success = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return success;
	}
	/**
	 * Without a stored locator position only an alert is shown; otherwise ChangeMapFragment lets
	 * the user pick a map app and calls back onAmapClick, onGmapClick or onBDmapClick on this
	 * activity.
	 */
	private void navi(){
		LocatorInfo li = getLocatorInfo();
		if(li == null || !li.isLocator()){
			AlertDialog.Builder dialog = new AlertDialog.Builder(this,R.style.my_alert_dialog_theme);
			dialog.setMessage(getString(R.string.alert_location_failed));
			dialog.setCancelable(true);
			dialog.create().show();
		}else {
			ChangeMapFragment changeMapFragment = new ChangeMapFragment();
			changeMapFragment.setOnNavClickListener(this);
			changeMapFragment.show(getFragmentManager(),"ChangeMapFragment");
		}
	}

	/**
	 * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
	 * becomes false; isAMapsInstalled and isBaiDuMapInstalled work the same way.
	 */
	private boolean isGoogleMapsInstalled() {
		try
		{
			getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0 );
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	private boolean isAMapsInstalled() {
		try
		{
			getPackageManager().getApplicationInfo("com.autonavi.minimap", 0 );
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}
	/**
	 * Shows a dialog that back or an outside touch cannot dismiss; its only button opens the store
	 * page for the map app.
	 */
	public void checkAMapInstalled() {
		if (!isAMapsInstalled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.my_alert_dialog_theme);
			builder.setMessage(getString(R.string.compass_navi_gaode_map_install_tips));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.compass_navi_google_map_install), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + "com.autonavi.minimap"));
					startActivity(intent);
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();

		}
	}
	/**
	 * Same dialog as checkAMapInstalled, pointing to the Google Maps store page.
	 */
	public void checkGoogleMapInstalled() {
		if (!isGoogleMapsInstalled()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.my_alert_dialog_theme);
			builder.setMessage(getString(R.string.compass_navi_google_map_install_tips));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.compass_navi_google_map_install), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + "com.google.android.apps.maps"));
					startActivity(intent);
				}
			});
			
			AlertDialog dialog = builder.create();
			dialog.show();
			
		}
	}

	@Override
	public void onAmapClick() {
		// Destination is the current position when online, the stored locator position when
		// offline with one stored, and otherwise the current position again.
		if(!isAMapsInstalled()){
			checkAMapInstalled();
		}else{
			LocatorInfo locatorInfo = getLocatorInfo();
			if(locatorInfo != null){
				StringBuffer mapUri = new StringBuffer("amapuri://route/plan/?");
				if(locatorInfo.isOnline()){
					mapUri.append("dlat=").append(locatorInfo.getNow_lat()).append("&dlon=").append(locatorInfo.getNow_lng());
				}else {
					if(locatorInfo.isLocator()){
						mapUri.append("dlat=").append(locatorInfo.getLat()).append("&dlon=").append(locatorInfo.getLng());
					}else{
						mapUri.append("dlat=").append(locatorInfo.getNow_lat()).append("&dlon=").append(locatorInfo.getNow_lng());
					}
				}
				mapUri.append("&sourceApplication="+getString(R.string.app_name)).append("&t=2");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri.toString()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage("com.autonavi.minimap");
				startActivity(intent);
			}
		}
	}

	@Override
	public void onGmapClick() {
		if (!isGoogleMapsInstalled()) {
			checkGoogleMapInstalled();
		} else {
			LocatorInfo locatorInfo = getLocatorInfo();
			if(locatorInfo != null){
				// Same destination rule as onAmapClick, written as q=<lat>,<lng>&mode=w.
				StringBuilder uri = new StringBuilder("google.navigation:q=");
				if(locatorInfo.isOnline()){
					uri.append(locatorInfo.getNow_lat()).append(",").append(locatorInfo.getNow_lng());
					uri.append("&mode=w");
				}else {
					if(locatorInfo.isLocator()){
						uri.append(locatorInfo.getLat()).append(",").append(locatorInfo.getLng());
						uri.append("&mode=w");
					}else{
						uri.append(locatorInfo.getNow_lat()).append(",").append(locatorInfo.getNow_lng());
						uri.append("&mode=w");
					}
				}
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
				intent.setPackage("com.google.android.apps.maps");
				startActivity(intent);
			}
		}
	}

	@Override
	public void onBDmapClick() {
		if(!isBaiDuMapInstalled()){
			checkBaiDuMapInstalled();
		}else{

			LocatorInfo locatorInfo = getLocatorInfo();
			if(locatorInfo != null) {
				// The origin is always the current position; it and the destination are both
				// converted with Utils.bd_encrypt before they go into the URI.
				double[] origin = Utils.bd_encrypt(locatorInfo.getNow_lat(), locatorInfo.getNow_lng());
				StringBuffer mapUri = new StringBuffer("baidumap://map/direction?region=&");
				mapUri.append("origin=").append(origin[0]).append(",").append(origin[1]).append("&");
				if (locatorInfo.isOnline()) {
					double[] destination = Utils.bd_encrypt(locatorInfo.getNow_lat(), locatorInfo.getNow_lng());
					mapUri.append("destination=").append(destination[0]).append(",").append(destination[1]);
				} else {
					if (locatorInfo.isLocator()) {
						double[] destination = Utils.bd_encrypt(locatorInfo.getLat(), locatorInfo.getLng());
						mapUri.append("destination=").append(destination[0]).append(",").append(destination[1]);
					} else {
						double[] destination = Utils.bd_encrypt(locatorInfo.getNow_lat(), locatorInfo.getNow_lng());
						mapUri.append("destination=").append(destination[0]).append(",").append(destination[1]);
					}
				}
				mapUri.append("&mode=walking");
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mapUri.toString()));
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.setPackage("com.baidu.BaiduMap");
				startActivity(intent);
			}

		}
	}
	/**
	 * Checks again before showing, so a call made after installation shows nothing.
	 */
	private void checkBaiDuMapInstalled() {
		if(!isBaiDuMapInstalled()){
			AlertDialog.Builder builder = new AlertDialog.Builder(this,R.style.my_alert_dialog_theme);
			builder.setMessage(getString(R.string.compass_navi_baidu_map_install_tips));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(R.string.compass_navi_google_map_install), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse("market://details?id=" + "com.baidu.BaiduMap"));
					startActivity(intent);
				}
			});

			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	private boolean isBaiDuMapInstalled() {
		try
		{
			getPackageManager().getApplicationInfo("com.baidu.BaiduMap", 0 );
			return true;
		}
		catch(PackageManager.NameNotFoundException e)
		{
			return false;
		}
	}

	private void promptAlarm() {
		// Skips when a dialog is already up. The dialog appears only for an offline locator; OK
		// broadcasts the alarm action with a false extra and clears dialog so the next alarm can
		// show again.
		if (dialog == null) {
			LocatorInfo locatorInfo = getLocatorInfo();
			if(locatorInfo != null && !locatorInfo.isOnline()) {
				dialog = new AlertDialog.Builder(MainTabActivity.this, R.style.my_alert_dialog_theme);
				dialog.setCancelable(false);
				dialog.setTitle(getString(R.string.compass_parked_alarm_title));
				dialog.setMessage(getString(R.string.compass_parked_alarm_content));
				dialog.setNeutralButton(getString(R.string.app_ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface arg0, int arg1) {
						final Intent intent = new Intent("com.zalsano.autolocato.alarm");
						intent.putExtra("com.zalsano.autolocato.alarm", false);
						sendBroadcast(intent);
						dialog = null;
					}
				});
				dialog.show();
			}else{
				Log.d(TAG,"promptAlarm LocatorInfo is null");
			}
		}
	}

	/**
	 * Last result from a LocationStateChangeEvent; the subscriber runs on the main thread.
	 */
	private boolean isLocationSucceed;
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onLocationStateChange(LocationStateChangeEvent event){
		isLocationSucceed = event.isSuccess();
	}

}
