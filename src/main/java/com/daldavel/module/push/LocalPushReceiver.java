package com.daldavel.module.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Shows a local push when its alarm fires: not while push is off, and not while the app runs
 * unless the user lets local pushes work then; the running app's callback hears of it.
 */
public class LocalPushReceiver extends BroadcastReceiver
{
	private static final String CHANNEL = "local_push";

	@Override
	public void onReceive(Context context, Intent intent)
	{
		SharedPreferences settings = Push.preferences(context);
		int pushId = intent.getIntExtra("pushId", 0);
		// The running app hears of every push, even one the settings then keep from showing.
		if (Push.running && Push.callback != null)
			Push.callback.onReceivedLocalPush(pushId, 0);
		// Only 2 turns push off. A missing setting reads as 1 and counts as on. A missing pushId
		// extra reads as 0.
		if (settings.getInt(Push.KEY_PUSH, 1) == 2
				|| (Push.running && !settings.getBoolean(Push.KEY_LOCAL_ON_RUNNING, true)))
			return;

		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Creating a channel that already exists changes nothing the user set on it. This and the
		// channel Builder need API 26 or later.
		manager.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
		// Sound and vibration follow the same rule, where only 2 is off. Example: sound 2 with
		// vibrate 1 gives DEFAULT_VIBRATE alone.
		int defaults = (settings.getInt(Push.KEY_SOUND, 1) == 2 ? 0 : Notification.DEFAULT_SOUND)
				| (settings.getInt(Push.KEY_VIB, 1) == 2 ? 0 : Notification.DEFAULT_VIBRATE);
		String message = intent.getStringExtra("message");
		String bigMessage = intent.getStringExtra("bigMessage");
		// String.valueOf turns a missing icon into "null". A name with no drawable makes
		// getIdentifier return 0, and then the info icon is used.
		int icon = context.getResources().getIdentifier(String.valueOf(intent.getStringExtra("icon")), "drawable", context.getPackageName());
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Notification notification = new Notification.Builder(context, CHANNEL)
			.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_dialog_info)
			.setContentTitle(intent.getStringExtra("title"))
			.setContentText(message)
			.setTicker(intent.getStringExtra("ticker"))
			.setStyle(new Notification.BigTextStyle().bigText(bigMessage != null ? bigMessage : message))
			.setDefaults(defaults)
			.setAutoCancel(true)
			.setContentIntent(launch == null ? null : PendingIntent.getActivity(context, pushId, launch, PendingIntent.FLAG_IMMUTABLE))
			.build();
		// A later push with the same id replaces the one shown.
		manager.notify(pushId, notification);
	}
}
