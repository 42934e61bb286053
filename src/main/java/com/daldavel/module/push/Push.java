package com.daldavel.module.push;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daldavel.module.manager.AppStateAdapter;

/**
 * Local push: a notification that an alarm shows after a delay, and the user's push settings.
 * Settings are 1 (default, on), 2 (off) or 3 (on).
 */
public class Push extends AppStateAdapter
{
	public static final String VERSION = "1.0.0";

	static final String PREFERENCES = "com.daldavel.module.push";
	static final String KEY_PUSH = "push";
	static final String KEY_SOUND = "sound";
	static final String KEY_VIB = "vibrate";
	static final String KEY_GCM_ON_RUNNING = "operationGCM";
	static final String KEY_LOCAL_ON_RUNNING = "operationLocal";

	/**
	 * Only onActivityResumed and onActivityPaused set this, and the receiver reads it. It is
	 * static, so all instances share one value.
	 */
	static boolean running = false;
	/**
	 * Static: the last registered callback wins and stays until it is replaced.
	 */
	static PushCallback callback = null;

	private final Activity activity;

	/**
	 * Local pushes need no server, so the staging and log flags change nothing here.
	 */
	public Push(Activity activity, boolean isUsingStaging, boolean isLogged)
	{
		this.activity = activity;
	}

	public void registerCallbackHandler(PushCallback pushCallback)
	{
		callback = pushCallback;
	}

	/**
	 * Sets an alarm that shows the notification after the given seconds; a later call with the same
	 * id replaces it.
	 */
	public void registerLocalpush(int uniqueId, String title, String message, String bigMessage, String ticker,
			String type, String icon, String sound, String active, long after, String broadcastAction,
			int bucketType, int totalBucket, String bigPicture)
	{
		Intent intent = new Intent(activity, LocalPushReceiver.class)
			.putExtra("pushId", uniqueId)
			.putExtra("title", title)
			.putExtra("message", message)
			.putExtra("bigMessage", bigMessage)
			.putExtra("ticker", ticker)
			.putExtra("icon", icon);
		// after is in seconds: 60 means now plus 60000 ms. The system may defer set alarms, so the
		// time is not exact.
		alarmManager().set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + after * 1000,
				pendingIntent(uniqueId, intent));
	}

	public void unRegisterLocalpush(int uniqueId)
	{
		// Matching ignores extras and goes by component and request code, so a bare intent finds
		// the one registerLocalpush made.
		PendingIntent pending = pendingIntent(uniqueId, new Intent(activity, LocalPushReceiver.class));
		alarmManager().cancel(pending);
		pending.cancel();
	}

	private PendingIntent pendingIntent(int uniqueId, Intent intent)
	{
		// FLAG_UPDATE_CURRENT writes the new extras into an existing match, so reusing an id
		// replaces the title and text.
		return PendingIntent.getBroadcast(activity, uniqueId, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	private AlarmManager alarmManager()
	{
		return (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * Each setting reads 1, or true, while it has never been set.
	 */
	public int getPush() { return preferences(activity).getInt(KEY_PUSH, 1); }
	public int getSound() { return preferences(activity).getInt(KEY_SOUND, 1); }
	public int getVib() { return preferences(activity).getInt(KEY_VIB, 1); }
	public boolean getOperationGCMPushOnRunning() { return preferences(activity).getBoolean(KEY_GCM_ON_RUNNING, true); }
	public boolean getOperationLocalPushOnRunning() { return preferences(activity).getBoolean(KEY_LOCAL_ON_RUNNING, true); }

	/**
	 * Values are not checked, and the receiver counts anything but 2 as on. commit writes before
	 * returning.
	 */
	public void setPush(int value) { preferences(activity).edit().putInt(KEY_PUSH, value).commit(); }
	public void setSound(int value) { preferences(activity).edit().putInt(KEY_SOUND, value).commit(); }
	public void setVib(int value) { preferences(activity).edit().putInt(KEY_VIB, value).commit(); }
	public void setOperationGCMPushOnRunning(boolean value) { preferences(activity).edit().putBoolean(KEY_GCM_ON_RUNNING, value).commit(); }
	public void setOperationLocalPushOnRunning(boolean value) { preferences(activity).edit().putBoolean(KEY_LOCAL_ON_RUNNING, value).commit(); }

	static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	@Override
	public void onActivityResumed() { running = true; }

	@Override
	public void onActivityPaused() { running = false; }
}
