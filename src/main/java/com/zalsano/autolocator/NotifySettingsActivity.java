package com.zalsano.autolocator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.zalsano.autolocator.utils.LocatorConstant;

/**
 * Switches for alerts, notifications, units (feet) and the map (AMap or Google Maps). The first
 * three arrive as boolean extras keyed by their CONFIG_BROADCAST_* action; each change goes out as
 * that action with the boolean extra of the same name, which RemoteBeaconProvider stores. The map
 * choice is the "mapSwitch" preference that MainTabActivity reads.
 */
public class NotifySettingsActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notify_settings);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();

		TextView title = (TextView) findViewById(R.id.tv_center_title);
		title.setText(getString(R.string.settings_tv_settings));
		FrameLayout left_navigate = (FrameLayout) findViewById(R.id.fl_left_btn);
		ImageView navigate = new ImageView(this);
		navigate.setImageResource(R.mipmap.ic_prev_back);
		left_navigate.addView(navigate);
		left_navigate.setOnClickListener(this);

		Intent i = getIntent();
		bind(R.id.sw_alerts, i.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_ALERTS, true));
		bind(R.id.sw_notify, i.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_NOTIFY, true));
		bind(R.id.sw_units, i.getBooleanExtra(LocatorConstant.CONFIG_BROADCAST_UNITS, true));
		bind(R.id.sw_map, getSharedPreferences("sp", Context.MODE_PRIVATE).getBoolean("mapSwitch", true));
	}

	private void bind(int id, boolean checked)
	{
		Switch s = (Switch) findViewById(id);
		s.setChecked(checked);
		s.setOnCheckedChangeListener(this);
	}

	@Override
	public void onClick(View view)
	{
		finish();
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked)
	{
		String action;
		switch (button.getId())
		{
			case R.id.sw_alerts:
				action = LocatorConstant.CONFIG_BROADCAST_ALERTS;
				break;
			case R.id.sw_notify:
				action = LocatorConstant.CONFIG_BROADCAST_NOTIFY;
				break;
			case R.id.sw_units:
				action = LocatorConstant.CONFIG_BROADCAST_UNITS;
				break;
			default:
				getSharedPreferences("sp", Context.MODE_PRIVATE).edit().putBoolean("mapSwitch", isChecked).commit();
				action = LocatorConstant.CONFIG_BROADCAST_MAP;
				break;
		}
		sendBroadcast(new Intent(action).putExtra(action, isChecked));
	}
}
