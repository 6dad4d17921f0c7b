/*
 * Holds one Context for a single screen: startService and bindService address the given service
 * class. The connection callbacks go to the IUserEvent set by setEvent, and are dropped while none
 * is set. The bound flag records whether the last bind succeeded, so unbindService only calls
 * through then, and a repeat call does nothing.
 */
package com.zalsano.autolocator;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Starts and binds a service for a screen, and hands the binder (or the loss of it) to the screen's
 * IUserEvent.
 */
public class ServiceAttachManager implements ServiceConnection
{
	public interface IUserEvent
	{
		void onConnected(IBinder service);
		void onDisconnected(ComponentName name);
	}

	private Context ctx;
	private IUserEvent event;
	private boolean bound = false;

	public ServiceAttachManager(Context ctx)
	{
		this.ctx = ctx;
	}

	public void setEvent(IUserEvent event)
	{
		this.event = event;
	}

	public void startService(Class<?> clazz)
	{
		ctx.startService(new Intent(ctx, clazz));
	}

	public void bindService(Class<?> clazz)
	{
		// When bindService returns false, bound stays false and a later unbindService does
		// nothing.
		bound = ctx.bindService(new Intent(ctx, clazz), this, Context.BIND_AUTO_CREATE);
	}

	public void unbindService()
	{
		if (bound)
		{
			ctx.unbindService(this);
			bound = false;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service)
	{
		if (event != null)
			event.onConnected(service);
	}

	@Override
	public void onServiceDisconnected(ComponentName name)
	{
		if (event != null)
			event.onDisconnected(name);
	}
}
