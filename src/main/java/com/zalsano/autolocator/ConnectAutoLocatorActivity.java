/*
 * Screen that binds to BeaconService, checks whether the locator is bound, and then opens
 * MainTabActivity. Once bound, onConnected posts a message that runs checked(), which queries
 * LocatorInfo through IBeaconApp. It retries every 500 ms only while the stub is null or the call
 * throws RemoteException. A bound locator triggers a connected broadcast that mReceiver turns into
 * entry(). The connect button starts a scan through the stub and a rotating animation that delayer
 * stops after ten seconds. A Bluetooth state receiver, and while resumed a location-setting
 * observer, call requestPermission, which leaves the screen when Bluetooth or GPS is off.
 */
package com.zalsano.autolocator;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsano.autolocator.ui.CenterTextView;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Utils;

public class ConnectAutoLocatorActivity extends AppCompatActivity implements View.OnClickListener, ServiceAttachManager.IUserEvent
{
	/**
	 * what code of the message posted by onConnected; it only needs to be distinct among this
	 * handler's messages.
	 */
	private static final int kServSubmitTag = 982497;
	/**
	 * Length of the scan animation in ms: 10*1000 = 10 seconds before delayer restores the button.
	 */
	private static int BLE_SCANNING_PERIOD_TIME = 10*1000;
	
	private TextView searching;
	private CenterTextView button;
	private ImageView marker;
	private ImageView scanner;
	
	private Runnable delayer = new Runnable() 
	{
		@Override
		public void run() 
		{
			stopScanningAnim();
		}
	};
	
	/**
	 * Retry body for checked(); checked posts it itself, and onDisconnected and onDestroy remove
	 * it.
	 */
	private Runnable timer = new Runnable() 
	{
		@Override
		public void run() 
		{
			checked();
		}
	};
	
	/**
	 * Created on the UI thread with the activity, so its messages and posted runnables run there
	 * and may touch views.
	 */
	private Handler handler = new Handler() 
	{
		@Override
		public void handleMessage(Message msg) 
		{
			super.handleMessage(msg);
			switch (msg.what) 
			{
				case kServSubmitTag:
					checked();
					break;
				default:
					break;
			}
		}
	};
	
	
	private IBeaconApp stub;
	private ServiceAttachManager attach;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_auto_locator);
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.hide();
		}
		
		mLocationManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		scanner = (ImageView)findViewById(R.id.connect_scaner);
		searching = (TextView)findViewById(R.id.connect_to_auto_locator_searching);
		button =(CenterTextView)findViewById(R.id.connect_to_auto_locator);
		button.setOnClickListener(this);
		marker = (ImageView)findViewById(R.id.iv_question_mark_icon);
		marker.setOnClickListener(this);
		// If BLE is missing, initBluetooth throws before adapter is assigned, or with adapter
		// null, so adapter stays null; requestPermission then treats that as Bluetooth off.
		try 
		{
			initBluetooth();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
		attach = new ServiceAttachManager(this);
		if (attach != null) 
		{
			// Registers this activity for the onConnected and onDisconnected callbacks before the
			// bind starts.
			attach.setEvent(this);
			attach.startService(BeaconService.class);
			attach.bindService(BeaconService.class);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		
		// The observer is registered here and removed in onPause, so location-setting changes are
		// only watched while the screen is resumed.
		gpsstart();
		requestPermission();
	}

	@Override
	protected void onPause() {
		super.onPause();
		running = false;		
		
		gpsstop();
	}

	@Override
    protected void onDestroy()
	{
        super.onDestroy();      
        // Removes pending runnables so neither the animation stop nor a checked() retry runs on a
        // destroyed activity.
        handler.removeCallbacks(delayer);
        handler.removeCallbacks(timer);
        if (attach != null)
        {
        	attach.unbindService();
        }
        // A non-null adapter means initBluetooth registered the receiver.
        if (adapter != null)
        {
        	unregisterReceiver(mReceiver);
        }
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) 
		{
			case R.id.iv_question_mark_icon:
			{
				forceStopAnim();
				Utils.entry(this, TroubleTipsActivity.class);
			}
				break;
				
			case R.id.connect_to_auto_locator:
			{
				// Requires a bound stub; if startScan fails, no animation is shown and the button
				// stays visible.
				if (getStub() != null && scanning())
				{
					startScanningAnim();
					handler.postDelayed(delayer, BLE_SCANNING_PERIOD_TIME);
				}
			}
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		// Restarts the rotation only if it was running before the configuration change; an idle
		// scanner is left alone.
		Animation animation =  scanner.getAnimation();
		if(animation !=null) 
		{
			scanner.clearAnimation();
			startScanningAnim();
		}
	}
	
	/*
	 * 停止扫描动画
	 */
	void stopScanningAnim()
	{
		Animation animation =  scanner.getAnimation();
		if(animation !=null) 
		{
			scanner.clearAnimation();
		}
		
		// Returns the UI to its idle state: connect button shown and clickable, searching label
		// hidden.
		button.setClickable(true);
		button.setVisibility(View.VISIBLE);
		searching.setVisibility(View.GONE);
	}
	
	/*
	 * 开始扫描动画
	 */
	void startScanningAnim()
	{
		searching.setVisibility(View.VISIBLE);
		button.setVisibility(View.GONE);
		// 加载动画 
        Animation operatingAnim = AnimationUtils.loadAnimation(this, R.anim.scanning_rotate_360);
        // 使用ImageView显示动画 
        LinearInterpolator lin = new LinearInterpolator(); 
        operatingAnim.setInterpolator(lin); 
        scanner.startAnimation(operatingAnim);
	}
	
	/*
	 * 激活MainTabActivity
	 */
	void entry()
	{
		Utils.entry(this, MainTabActivity.class);
		finish();
	}

	/*
	 * 绑定成功
	 */
	@Override
	public void onConnected(IBinder binder) 
	{
		if (binder != null)
		{
			// asInterface wraps the raw binder in the IBeaconApp proxy used for every later
			// service call.
			stub = IBeaconApp.Stub.asInterface(binder);
			// 查询locator信息
			Message msg = handler.obtainMessage(kServSubmitTag);
			msg.sendToTarget();	
		}
	}
	
	/*
	 * 解绑成功
	 */
	@Override
	public void onDisconnected(ComponentName name)
	{
		handler.removeCallbacks(timer);
		stub = null;
	}
	
	/*
	 * 根据locator/master 循环查询locator验证结果
	 */
	private void checked()
	{
		LocatorInfo info = new LocatorInfo();
		try 
		{
			if (stub != null)
			{
				// Returns after one call that does not throw, whether or not the locator is bound;
				// only a null stub or a RemoteException falls through to the 500 ms retry.
				if (stub.getLocatorInfo(info) && info.isBinding())
				{
					// mReceiver handles this broadcast by stopping the animation and opening
					// MainTabActivity.
					sendBroadcast(new Intent("com.zalsano.autolocator.connected"));
				}
				return;
			}
		}
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}
		handler.postDelayed(timer, 500);
	}
	
	/*
	 * 获取接口
	 */
	public IBeaconApp getStub() 
	{
		return stub;
	}

	
	/******************************************************** ble scanning *******************************************************************/
	private void forceStopAnim()
	{
		// Also removes the pending delayer, so the ten-second stop cannot fire after a manual
		// stop.
		stopScanningAnim();
		handler.removeCallbacks(delayer);
	}
	
	private BluetoothAdapter adapter;
	
	
	private LocationManager mLocationManager;
	
	/**
	 * True between onResume and onPause; the GPS observer ignores changes while it is false.
	 */
	private boolean running = false;

	private void initBluetooth() throws Exception 
	{
		//判断系统是否支持蓝牙4.0低功耗功能
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE))
		{
			Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
			throw new Exception("device ble not support");
		}
		//初始化蓝牙管理对象
		BluetoothManager bluetooth = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
		if (bluetooth == null)
		{
			Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
			throw new Exception("device ble not support");
		}
		//获取蓝牙适配器
		adapter = bluetooth.getAdapter();
		if (adapter == null)
		{
			Toast.makeText(this, getString(R.string.app_ble_not_support_error), Toast.LENGTH_SHORT).show();
			throw new Exception("device ble not support");
		}
		//注册监听蓝牙开关广播
		Utils.registerReceiver(this, mReceiver, buildBluetoothEventFilter());
	}
	
	private static IntentFilter buildBluetoothEventFilter()
	{
		IntentFilter filter = new IntentFilter();
		//蓝牙开关
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		// 已经连接locator
		filter.addAction("com.zalsano.autolocator.connected");
		// 停止扫描
		filter.addAction("com.zalsano.autolocator.scanning.stop");
		return filter;
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	        final String action = intent.getAction();
	        if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) 
	        {
	        	// -1 is the fallback when the extra is missing; only STATE_OFF leads to any
	        	// action.
	        	int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
	            if (BluetoothAdapter.STATE_OFF == state)
	            {
	            	if (adapter != null)
	            	{
	            		requestPermission();
	            	}
	            }
	        }
	        else if ("com.zalsano.autolocator.connected".equals(action))
	        {
	        	// 停止loading
	        	forceStopAnim();
	        	// 激活用户界面
	        	entry();
	        }
	        else if ("com.zalsano.autolocator.scanning.stop".equals(action))
	        {
	        	// 搜索超时， 回复!
	        	forceStopAnim();
	        }
	    }
	};
	
	private void requestPermission() 
	{
		// Any one of these is enough to leave this screen: no adapter, Bluetooth disabled, or the
		// GPS provider off.
		if (adapter == null || !adapter.isEnabled() || !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
		{	
			AutoApp app = (AutoApp)getApplication();
			// With prompt already set the activity only finishes; otherwise it may notify and then
			// opens RequestActivity.
			if (!app.isPrompt())
			{
				// 判断locator业务是否打开
				IBeaconApp stub = getStub();
				if (stub != null)
				{
					LocatorInfo info = new LocatorInfo();
					try 
					{
						// The service fills info, and the notification goes out only when that
						// call returns true and the notify switch is on.
						if (stub.getLocatorInfo(info) && info != null)
						{
							if (info.isNotify_switch())
							{
								// 发送通知
								AlertNotification.notify(this, 
														 getString(R.string.app_name), 
														 getString(R.string.app_need_turn_on_gps), 
														 "", 
														 0);
							}	
						}
					} 
					catch (RemoteException e) 
					{
						e.printStackTrace();
					}
				}
			
				Intent intent = new Intent();
				intent.putExtra("kind", 2);
				Utils.entry(this, RequestActivity.class, intent);
				// Finishing here keeps this screen out of the back stack behind RequestActivity.
				finish();
			}
			else 
			{
				finish();	
			}
		}
	}
	
	private boolean scanning()
	{
		try 
		{
			// A null stub throws NullPointerException, which the general catch turns into a false
			// result.
			getStub().startScan();
			return true;
		} 
		catch (RemoteException e) 
		{
			e.printStackTrace();
		}		
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		return false;
	}
	
	/*
	 * 监控GPS状态变化
	 */
	private ContentObserver mGpsMonitor = new ContentObserver(null) 
	{
		@Override
		public void onChange(boolean selfChange) 
		{
			super.onChange(selfChange);
			
			boolean enabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			if (!enabled && running)
			{
				requestPermission();
			}
		}
	};
	
	protected void gpsstart() 
	{
		// Watches the secure location-providers setting, which changes when the user toggles
		// location providers; false means only this exact URI is observed.
		getContentResolver().registerContentObserver(
				Settings.Secure.getUriFor(
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED), false, mGpsMonitor);
	}

	protected void gpsstop() 
	{
		if (mGpsMonitor != null)
		{
			getContentResolver().unregisterContentObserver(mGpsMonitor);
		}
	}
}
