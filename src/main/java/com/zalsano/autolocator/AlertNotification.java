/*
 * Builds and posts one auto-cancelling notification under the caller's id, creating the
 * high-importance channel first on Android 8 (API 26) and later.
 */
package com.zalsano.autolocator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the app's alerts (Bluetooth off, locator lost, service killed, GPS needed, parking alarm).
 */
public class AlertNotification
{
	private static final String CHANNEL = "autolocator";

	public static void notify(Context ctx, String title, String text, String ticker, int id)
	{
		NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		// From API 26 a notification sent to a channel that does not exist is not shown, so the
		// channel is created before each post; creating it again with the same id does not make a
		// second one.
		if (Build.VERSION.SDK_INT >= 26)
		{
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, ctx.getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL)
				.setSmallIcon(R.mipmap.ic_marker2)
				.setContentTitle(title)
				.setContentText(text)
				.setTicker(ticker)
				.setAutoCancel(true);
		// Posting again with an id already shown replaces that notification instead of adding
		// another.
		manager.notify(id, builder.build());
	}
}
