/*
 * Service that creates one RemoteBeaconProvider when it starts, hands it to every client as the
 * binder, and tears it down on destroy. When it is destroyed with the stored LocatorInfo's alert
 * switch on, it posts a notification built from string resources.
 */
package com.zalsano.autolocator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.zalsano.autolocator.utils.LocatorInfo;

public class BeaconService extends Service
{
	private RemoteBeaconProvider provider = null;

	@Override
	public void onCreate() 
	{
		super.onCreate();
		synchronized(this)
		{
			// The null check under the service lock keeps at most one provider per service
			// instance.
			if (provider == null)
			{
				provider = new RemoteBeaconProvider(getApplication());
				if (provider != null)
				{
					provider.setup();
				}
			}
		}
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		synchronized(this)
		{
			if (provider != null)
			{
				provider.cleanup();
				provider = null;
			}
		}
		
		// Runs after the provider is cleaned up, so the notification reflects a service that no
		// longer serves clients.
		AutoApp app = (AutoApp)getApplication();
		if (app != null && app.getLocatorInfo() != null)
		{
			LocatorInfo info = app.getLocatorInfo();
			if (info.isAlert_switch())
			{
				AlertNotification.notify(getApplication(), 
										 getApplicationContext().getString(R.string.app_name),
										 getApplicationContext().getString(R.string.app_been_kill),
										 "", 0);
			}
		}
	}
	
	
	@Override
	public void onTrimMemory(int level) 
	{
		super.onTrimMemory(level);
		AutoApp app = (AutoApp)getApplication();
		if (app != null && app.getLocatorInfo() != null)
		{
			LocatorInfo info = app.getLocatorInfo();
			if (info.isAlert_switch())
			{
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) 
	{
		// Every bind receives the same provider object created in onCreate.
		return provider;
	}

}
