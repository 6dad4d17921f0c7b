/*
 * Shows a button for each of Bluetooth and GPS that is still off, and rechecks both on every
 * resume and on each Bluetooth state or location provider broadcast. When both are on, check opens
 * the screen chosen by the LocatorConstant.REQUEST extra and finishes. The receiver registered in
 * onCreate is unregistered in onDestroy. The prompt flag set in onCreate is cleared both on
 * success and on destroy.
 */
package com.zalsano.autolocator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.Utils;

/**
 * Asks the user to turn on Bluetooth and location. The "kind" extra names the screen that sent the
 * user here (1 MainTabActivity, 2 ConnectAutoLocatorActivity, 3 SplashActivity); once both are on,
 * that screen opens again. While this screen is up, AutoApp's prompt flag is set.
 */
public class RequestActivity extends AppCompatActivity implements View.OnClickListener
{
	private LocationManager mLocationManager;
	/**
	 * Stays null on a device without Bluetooth LE; check then counts Bluetooth as off, so its
	 * button stays visible.
	 */
	private BluetoothAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();

		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		BluetoothManager bluetooth = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Without Bluetooth LE there is nothing to turn on that the app could use.
		if (bluetooth != null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
			adapter = bluetooth.getAdapter();
		findViewById(R.id.btn_request_bluetooth).setOnClickListener(this);
		findViewById(R.id.btn_request_location).setOnClickListener(this);

		IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
		filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
		registerReceiver(mReceiver, filter);
		((AutoApp) getApplication()).setPrompt(true);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Rechecks on return from the system screens that onClick opens, where the user may have
		// turned either one on.
		check();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		unregisterReceiver(mReceiver);
		((AutoApp) getApplication()).setPrompt(false);
	}

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
			case R.id.btn_request_bluetooth:
				// The answer from the system dialog is not awaited; the state-change broadcast or
				// the next resume runs check.
				startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE));
				break;
			case R.id.btn_request_location:
				startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				break;
		}
	}

	private void check()
	{
		boolean bluetoothOn = adapter != null && adapter.isEnabled();
		boolean locationOn = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		findViewById(R.id.btn_request_bluetooth).setVisibility(bluetoothOn ? View.GONE : View.VISIBLE);
		findViewById(R.id.btn_request_location).setVisibility(locationOn ? View.GONE : View.VISIBLE);
		// A broadcast and onResume can both find both on; once finish has run, isFinishing keeps
		// the target screen from opening a second time.
		if (bluetoothOn && locationOn && !isFinishing())
		{
			// For example, REQUEST 2 returns to ConnectAutoLocatorActivity; a missing extra, or
			// any value other than 1 and 2, goes to SplashActivity.
			switch (getIntent().getIntExtra(LocatorConstant.REQUEST, 3))
			{
				case 1:
					Utils.entry(this, MainTabActivity.class);
					break;
				case 2:
					Utils.entry(this, ConnectAutoLocatorActivity.class);
					break;
				default:
					Utils.entry(this, SplashActivity.class);
					break;
			}
			((AutoApp) getApplication()).setPrompt(false);
			finish();
		}
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			check();
		}
	};
}
