package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.daldavel.logincenter.LoginCenterServer;
import com.facebook.AppEventsLogger;
import com.feelingk.lguiab.LguIAPLib;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.kddi.market.alml.lib.ALMLClient;
import com.kt.olleh.inapp.KTInAppActivity;
import com.rentevo.castlefantasia2.android.google.global.normal.MainActivity;
import com.mbizglobal.MoActivity;
import com.sec.android.iap.SamsungIapHelper;
import com.skplanet.dodo.IapPlugin;

import mm.purchasesdk.Purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as a user would (the login center, then the main activity) with the module's
 * state of an earlier test dropped, and waits for what the app does on other threads.
 */
@RunWith(AppTestRunner.class)
public abstract class AppTestCase
{
	protected ActivityController<MainActivity> controller;
	protected MainActivity activity;

	@Before
	public void startApp() throws Exception
	{
		// Started before the activity is built below, so the server is up from the app's first
		// step.
		LoginCenterServer.start();
		// The module keeps its parts in static fields, which outlive a test; nulling them lets
		// each test start from a fresh module.
		C2SModule.social = null;
		C2SModule.sns = null;
		C2SModule.inapp = null;
		C2SModule.push = null;
		C2SModule.promotion = null;
		C2SModule.completionHandlerList = new C2SModule.C2SModuleCompletionHandlerList();
		C2SModule.activityInterface.clear();
		ShadowLog.clear();
		// The store fakes keep catalogs, paid flags and purchases in statics. Each test sets only
		// what it needs after this reset.
		RecordingWebView.posted = null;
		IapPlugin.catalog.clear();
		IapPlugin.paid = false;
		LguIAPLib.paid = false;
		KTInAppActivity.paid = false;
		KTInAppActivity.catalog.clear();
		LguIAPLib.catalog.clear();
		IapPlugin.bought.clear();
		KTInAppActivity.bought.clear();
		SamsungIapHelper.catalog.clear();
		SamsungIapHelper.inbox.clear();
		SamsungIapHelper.paid = false;
		ALMLClient.paid = false;
		ALMLClient.owned.clear();
		Purchase.paid = false;
		Purchase.bought.clear();
		MoActivity.paid = false;
		GoogleApiClient.account = null;
		Games.scores.clear();
		Games.unlocked.clear();
		AppEventsLogger.events.clear();
		// A fixed ANDROID_ID keeps anything derived from the device id the same in every run.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5f2c8a1d9e3b7c40");
		// setup() runs create, start and resume, so the app starts as it would on a device.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stopServer()
	{
		LoginCenterServer.stop();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception
	{
		// Ten-second deadline, checked after each round.
		long end = System.currentTimeMillis() + 10000;
		while (true)
		{
			// Idling the main looper runs posted work and callbacks on the test thread before the
			// condition is read.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			// The condition is always checked at least once after an idle, so waitFor(() -> true)
			// only drains the looper once.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** What the game's native side logged, line by line. */
	protected static List<String> gameLog()
	{
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Game"))
			if (item.type == Log.INFO)
				lines.add(item.msg);
		return lines;
	}

	/** Waits for the game to log a line holding every part, and returns it. */
	protected static String waitForGameLog(final String... parts) throws Exception
	{
		final String[] found = new String[1];
		waitFor(new Callable<Boolean>()
		{
			public Boolean call()
			{
				// Every line is scanned each round and the last match wins. Parts may appear
				// anywhere and in any order, and with no parts any line matches.
				for (String line : gameLog())
				{
					boolean all = true;
					for (String part : parts)
						all &= line.contains(part);
					if (all)
						found[0] = line;
				}
				return found[0] != null;
			}
		});
		return found[0];
	}

	/** Logs in through the hub account once the app has started, and returns Login's result. */
	protected static Result login(String args) throws Exception
	{
		// The tests treat the startup "JNIResultDelegate" line as the point where the app accepts
		// calls.
		waitForGameLog("JNIResultDelegate");
		Result login = new Result();
		C2SModuleSns.Login(args, login);
		return login.await();
	}

	/** Initializes the modules again, with the given Inapp section, once the app has started. */
	protected static Result initializeInapp(String inapp) throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// Nulls the social part, so the Initialize call below runs against the given Inapp
		// section.
		C2SModule.social = null;
		return call(C2SModuleSocial::Initialize, "{\"Inapp\":" + inapp + "}");
	}

	/**
	 * Tests check the quantity 2 and the "order-7" transaction id as they come back.
	 */
	protected static final String PURCHASE = "{\"pid\":\"gem_100\",\"quantity\":2,\"transactionId\":\"order-7\"}";

	/**
	 * Buys as a user would: the store's screen, if it has one, is opened, the store answers, and
	 * the app is back in front.
	 */
	protected Result purchase(String args, Class<? extends Activity> storeScreen) throws Exception
	{
		Result bought = new Result();
		// Purchase only returns Success when it accepts the request; the outcome arrives later
		// through the handler.
		assertEquals(C2SModuleError.Code.Success, C2SModuleInapp.Purchase(args, bought).getCode());
		if (storeScreen != null)
		{
			// The store's screen is only requested as an intent, so it is built from that intent
			// here for its code to run.
			waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
			Intent screen = shadowOf(activity).getNextStartedActivity();
			assertEquals(storeScreen.getName(), screen.getComponent().getClassName());
			Robolectric.buildActivity(storeScreen, screen).setup();
		}
		// Drains the looper once so the store's answer is posted before the app is paused.
		waitFor(() -> true);
		// Pausing and resuming brings the app back to the front, as it would be after the store's
		// screen.
		controller.pause().resume();
		return bought.await();
	}

	/** Calls an api with its handler and waits for its result. */
	protected static Result call(java.util.function.BiConsumer<String, Result> api, String args) throws Exception
	{
		Result result = new Result();
		api.accept(args, result);
		return result.await();
	}

	/** A completion handler that keeps what it was handed. */
	protected static class Result implements C2SModuleCompletionHandler
	{
		public C2SModuleArgument arg;
		public C2SModuleError error;
		public boolean done;

		public void onComplete(C2SModuleArgument arg, C2SModuleError error)
		{
			this.arg = arg;
			this.error = error;
			// done is set last, after arg and error are stored, so a waiter that sees done also
			// finds both.
			done = true;
		}

		/**
		 * Fails the test if no result comes within ten seconds.
		 */
		public Result await() throws Exception
		{
			waitFor(new Callable<Boolean>() { public Boolean call() { return done; } });
			return this;
		}
	}
}
