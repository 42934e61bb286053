package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class PushTest extends AppTestCase
{
	private ShadowAlarmManager alarms()
	{
		// The shadow of the activity's AlarmManager, so tests can read and fire the alarms that
		// were scheduled.
		return shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void registerSetsAnAlarmThatShowsTheNotification() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// Taken before Register to bound the trigger time. "after":60 is 60 s, so the alarm must
		// fall between before + 60000 and now + 60000 ms.
		long before = System.currentTimeMillis();
		Result result = new Result();
		C2SModulePush.Register("{\"pushId\":7,\"after\":60,\"title\":\"Tower\",\"message\":\"Your troops are ready\"}", result);
		result.await();
		ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
		assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);

		// Firing the alarm's PendingIntent stands in for the wait. The notification then appears
		// with the pushId, 7, as its id.
		alarm.operation.send();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(manager).getNotification(7) != null);
		Notification notification = shadowOf(manager).getNotification(7);
		assertEquals("Tower", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Your troops are ready", notification.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void unregisterCancelsOneOrSeveralAlarms() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		C2SModulePush.Register("{\"pushId\":1,\"after\":10}", new Result());
		C2SModulePush.Register("{\"pushId\":2,\"after\":20}", new Result());
		C2SModulePush.Register("{\"pushId\":3,\"after\":30}", new Result());
		Result one = new Result();
		C2SModulePush.Unregister("{\"pushId\":2}", one);
		// Unregister answers with the ids it cancelled, always as an array, even when it was given
		// a single id.
		Object[] ids = (Object[]) one.await().arg.get("pushId");
		assertEquals(1, ids.length);
		assertEquals(2, ((Number) ids[0]).intValue());
		// Only alarm 2 is gone; alarms 1 and 3 still wait.
		assertEquals(2, alarms().getScheduledAlarms().size());
		Result several = new Result();
		C2SModulePush.Unregister("{\"pushId\":[1,3]}", several);
		several.await();
		assertNull(alarms().getNextScheduledAlarm());
	}

	@Test
	public void descriptionWritesSettingsAndReadsThemBack() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		C2SModulePush.Description("{\"usePush\":false,\"operationLocal\":false}", new Result());
		Result result = new Result();
		// This call sets only sound. The reply holds all five settings, so the false values from
		// the first call persist and the untouched ones read true.
		C2SModulePush.Description("{\"sound\":false}", result);
		C2SModuleArgument settings = result.await().arg;
		assertEquals(false, settings.get("usePush"));
		assertEquals(false, settings.get("sound"));
		assertEquals(true, settings.get("vibrate"));
		assertEquals(false, settings.get("operationLocal"));
		assertEquals(true, settings.get("operationGCM"));
	}

	@Test
	public void registerNeedsPushIdAndAfter()
	{
		// Register reports the first missing key in the error it returns, without waiting for a
		// result.
		assertEquals("pushId is missing", C2SModulePush.Register("{\"after\":5}", new Result()).getMessage());
		assertEquals("after is missing", C2SModulePush.Register("{\"pushId\":5}", new Result()).getMessage());
	}
}
