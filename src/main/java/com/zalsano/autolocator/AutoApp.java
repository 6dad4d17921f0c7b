/*
 * Application object that owns process-wide state. At startup it loads the saved LocatorInfo from
 * shared preferences, and every later read or replace of it takes the instance lock. It writes the
 * info back as a URL-encoded Java-serialized string, and keeps the checked and bound flags in
 * separate preference stores reached through Persist. Persist.initialize must run before any of
 * these calls, since each one goes through Persist.getInstance. It also counts started activities
 * to broadcast app-resume and app-pause events, and loads one asset font for the UI.
 */
package com.zalsano.autolocator;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDexApplication;

import com.zalsano.autolocator.utils.LocatorConstant;
import com.zalsano.autolocator.utils.LocatorInfo;
import com.zalsano.autolocator.utils.Persist;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class AutoApp extends MultiDexApplication implements Application.ActivityLifecycleCallbacks
{
	public static boolean shouldGuide = true;
	/**
	 * Number of activities currently started; it rises in onActivityStarted and falls in
	 * onActivityStopped, so zero means none is in the foreground.
	 */
	private int activityCount = 0;
	private boolean boosting = false;
	/**
	 * Read by ConnectAutoLocatorActivity.requestPermission: when true, that screen just finishes
	 * instead of opening RequestActivity.
	 */
	private boolean prompt = false;

	public boolean isPrompt() {
		return prompt;
	}

	public void setPrompt(boolean prompt) {
		this.prompt = prompt;
	}

	@Override
	public void onCreate() 
	{
		super.onCreate();
		// Registered first so the activity counter sees the very first activity start.
		registerActivityLifecycleCallbacks(this);
		CrashHandler handler = CrashHandler.getInstance();
		handler.init(getApplicationContext());
		MobclickAgent.setDebugMode(false);
		MobclickAgent.setScenarioType(getApplicationContext(), MobclickAgent.EScenarioType.E_UM_NORMAL);
		// Must come before makeLocatorInfo, which reads preferences through Persist.getInstance.
		Persist.initialize(getApplicationContext());
		makeLocatorInfo();
		typeface = Typeface.createFromAsset(getAssets(), "font/font.ttf");
	}
	
	/**
	 * apk是否已经启动
	 */
	public boolean isBoosting() 
	{
		return boosting;
	}
	/**
	 * set apk启动标志位
	 */
	public void setBoosting(boolean boosting) 
	{
		this.boosting = boosting;
	}
		
	/**
	 * font used for entire apk
	 */
	private Typeface typeface;
	/**
	 * get typeface
	 */
	public Typeface getTypeface()
	{
		return typeface;
	}
	/*
	 * locator info
	 */
	private LocatorInfo locatorInfo;
	/**
	 * Shares the instance lock with the setter, so a reader gets either the old or the new object;
	 * the caller receives the stored reference itself.
	 */
	public synchronized LocatorInfo getLocatorInfo() 
	{
		return locatorInfo;
	}
	/*
	 * 设置定位信息写入内存
	 */
	public synchronized void setLocatorInfo(LocatorInfo locatorInfo) 
	{
		this.locatorInfo = locatorInfo;
	}
	/*
	 * locator info写入sharedPreference
	 */
	public synchronized void commitLocatorInfo()
	{
		Persist persist = Persist.getInstance();
		SharedPreferences shared = persist.getShared();
		String data = encode();
		// An empty string from encode means serialization failed, so the stored value is left as
		// it was instead of being overwritten.
		if (data.length() != 0)
		{
			SharedPreferences.Editor edit = shared.edit();
			edit.putString(LocatorConstant.SERIALIZE, data);
			// commit writes synchronously and returns only after the preference file is saved.
			edit.commit();
		}
	}
	/*
	 * locator is checked
	 */
	public synchronized void checked()
	{
		Persist persist = Persist.getInstance();
		SharedPreferences shared = persist.getChecked();
		SharedPreferences.Editor edit = shared.edit();
		// The checked flag lives in its own preference store from getChecked, apart from the
		// serialized locator data.
		edit.putBoolean(LocatorConstant.AUTO_LOCATOR_CHECKED, true);
		edit.commit();
	}
	public synchronized boolean isChecked()
	{
		Persist persist = Persist.getInstance();
		SharedPreferences shared = persist.getChecked();
		return shared.getBoolean(LocatorConstant.AUTO_LOCATOR_CHECKED, false);
	}
	/*
	 * bind
	 */
	public synchronized void binded()
	{
		Persist persist = Persist.getInstance();
		// The bound flag has its own store; unBinded writes false to the same key rather than
		// removing it.
		SharedPreferences shared = persist.getBinded();
		SharedPreferences.Editor edit = shared.edit();
		edit.putBoolean(LocatorConstant.AUTO_LOCATOR_BINDED, true);
		edit.commit();
	}
	
	public synchronized void unBinded()
	{
		Persist persist = Persist.getInstance();
		SharedPreferences shared = persist.getBinded();
		SharedPreferences.Editor edit = shared.edit();
		edit.putBoolean(LocatorConstant.AUTO_LOCATOR_BINDED, false);
		edit.commit();
	}
	public synchronized boolean isBinded()
	{
		Persist persist = Persist.getInstance();
		SharedPreferences shared = persist.getBinded();
		return shared.getBoolean(LocatorConstant.AUTO_LOCATOR_BINDED, false);
	}
	
	/*
	 * 从sharedPreference初始化locator信息
	 */
	private void makeLocatorInfo()
	{
		Persist persist = Persist.getInstance();
		SharedPreferences shared = persist.getShared();
		String content = shared.getString(LocatorConstant.SERIALIZE, "");
		// Falls back to a fresh LocatorInfo when nothing is stored or decoding fails, so
		// getLocatorInfo is non-null once onCreate finishes.
		if (content.length() == 0 || !decode(content))
		{
			LocatorInfo locatorInfo = new LocatorInfo();
			setLocatorInfo(locatorInfo);
		}
	}
	/*
	 * 对locator数据进行编码，使之可在sharedpreference存储
	 */
	private String encode()
	{
		String data = "";
		// Serializes the current LocatorInfo and returns the encoded text, or an empty string if
		// an IOException occurs.
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(); 
		try 
		{
			ObjectOutputStream objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
			objectOutputStream.writeObject(getLocatorInfo());
			// ISO-8859-1 maps each byte 0 to 255 to exactly one char, for example byte 0xAC
			// becomes U+00AC, so decode can get the same bytes back with getBytes on that charset;
			// URL-encoding then makes the text storable as a preference string.
			data = byteArrayOutputStream.toString("ISO-8859-1");
			data = URLEncoder.encode(data,"UTF-8");
			objectOutputStream.close();
			byteArrayOutputStream.close(); 
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		return data;
	}
	/*
	 * 将sharedpreference存储的字符串解析,并赋值给locator
	 */
	private boolean decode(String data)
	{
		boolean result = false;
		try 
		{
			// Reverses encode step by step: URL-decode, turn the chars back into bytes with
			// ISO-8859-1, then deserialize.
			data = URLDecoder.decode(data,"UTF-8");
			ByteArrayInputStream inputStream = new ByteArrayInputStream(data.getBytes("ISO-8859-1"));
			ObjectInputStream inputStream2 = new ObjectInputStream(inputStream);
			LocatorInfo info = (LocatorInfo)inputStream2.readObject();
			// Any persisted online state is discarded, so a restored locator always starts
			// offline.
			info.setOnline(false);
			setLocatorInfo(info);
			inputStream2.close();
			inputStream.close();
			result = true;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		catch (ClassNotFoundException e) 
		{
			e.printStackTrace();
		}

		// False on any IO or class-loading failure, which makes makeLocatorInfo install a default
		// object.
		return result;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState)
	{

	}

	@Override
	public void onActivityStarted(Activity activity) 
	{
		// When one activity opens another, the new one starts (count 2) before the old one stops
		// (count 1), so the count never reaches zero in between and no pause broadcast fires.
		activityCount++;
		if (activityCount > 0)
		{
			// app is resume
			sendBroadcast(new Intent("com.zalsano.autolocato.appresume"));
		}
	}

	@Override
	public void onActivityResumed(Activity activity) 
	{

	}

	@Override
	public void onActivityPaused(Activity activity) 
	{

	}

	@Override
	public void onActivityStopped(Activity activity) 
	{
		// Reaches zero only after the last started activity stops, meaning the app has left the
		// foreground.
		activityCount--;
		if (activityCount == 0)
		{
			// app pause
			sendBroadcast(new Intent("com.zalsano.autolocato.apppause"));
		}
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) 
	{

	}

	@Override
	public void onActivityDestroyed(Activity activity)
	{

	}


}
