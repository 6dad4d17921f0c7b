/*
 * A half-second after onReceive returns, a Handler sends a second broadcast from the main thread.
 * The inner Delayer keeps the receiver's context for that later send. The launcher intent is
 * handed to Utils.entry with MainTabActivity before the send is scheduled, so the UI is asked to
 * come forward first.
 */
package com.zalsano.autolocator;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zalsano.autolocator.utils.Utils;

/**
 * Handles only the "com.zalsano.autolocator" action: it brings the launcher task forward through
 * MainTabActivity, then sends an alarm trigger broadcast a short time later.
 */
public class AlarmReceiver extends BroadcastReceiver
{
	/**
	 * Delay in milliseconds before the trigger broadcast: 500 ms, half a second after the launcher
	 * intent is sent.
	 */
	private static final int kDELAYER_PERIOD = 500;
	/**
	 * Bound to the looper of the thread that constructs the receiver; Delayer runs on that looper.
	 */
	private Handler mHandler = new Handler();

	@Override
	public void onReceive(Context context, Intent data) 
	{
		String action = data.getAction();
		if ("com.zalsano.autolocator".equals(action))
		{
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			// NEW_TASK is required because a receiver context is not an Activity, and
			// RESET_TASK_IF_NEEDED brings an existing task forward rather than stacking a fresh
			// one.
			intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
			Utils.entry(context, MainTabActivity.class, intent);	
			mHandler.postDelayed(new Delayer(context), kDELAYER_PERIOD);
			return;
		}
	}
	
	/**
	 * Holds the receiver's context so the delayed send can still use it after onReceive has
	 * returned.
	 */
	private class Delayer implements Runnable
	{
		private Context context;
		public Delayer(Context ctx) 
		{
			context = ctx;
		}
		@Override
		public void run() 
		{
			context.sendBroadcast(new Intent("com.zalsano.autolocato.alarm.triggle"));
		}
	}
}
