package com.daldavel.module.inapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.daldavel.module.manager.AppStateAdapter;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing front: routes each call to the store of the initialized target. Settings asked
 * for before initialize are kept and handed, in order, to each new store.
 */
public class InApp extends AppStateAdapter
{
	public static final String Version = "2.0.0";

	public static final int TARGET_LEBI = 8;
	public static final int TARGET_GOOGLEPLAY = 15;

	// Indexed by (inapp target - 1), as C2SModuleInappHelper's table
	private static final String[] storeClasses =
		{
			null,
			"com.daldavel.module.inapp.tstore.TstoreBilling",
			"com.daldavel.module.inapp.ollehmarket.ollehMarketBilling",
			"com.daldavel.module.inapp.ozstore.OZstoreBilling",
			"com.daldavel.module.inapp.thirdpartybilling.ThirdPartyBilling",
			"com.daldavel.module.inapp.qiip.qiipBilling",
			"com.daldavel.module.inapp.hami.HamiBilling",
			"com.daldavel.module.inapp.lebi.LebiBilling",
			"com.daldavel.module.inapp.plasma.PlasmaBilling",
			"com.daldavel.module.inapp.amazon.AmazonBilling",
			"com.daldavel.module.inapp.kddi.KDDIBilling",
			"com.daldavel.module.inapp.mm.MMBilling",
			"com.daldavel.module.inapp.mbiz.MBizBilling",
			null,
			"com.daldavel.module.inapp.googleplay.GooglePlayBilling"
		};

	private interface StoreRequest
	{
		void run(DefaultBilling store);
	}

	private final Activity activity;
	private final InAppCallback callback;
	/**
	 * Only calls that go through request() are kept; store calls and buys are not.
	 */
	private final List<StoreRequest> requests = new ArrayList<StoreRequest>();
	private DefaultBilling store = null;
	/** The target the user chose in iapSelectTarget, while its callback runs. */
	private int selectedTarget = 0;

	public InApp(Activity activity, InAppCallback callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * Runs the request on the store, or keeps it for the next one when there is none yet.
	 */
	private void request(StoreRequest request)
	{
		// Runs on the caller's thread.
		if (store != null)
			request.run(store);
		else
			requests.add(request);
	}

	public void setLogged(final boolean logged)
	{
		request(new StoreRequest() { public void run(DefaultBilling store) { store.setLogged(logged); } });
	}

	public void iapUseTestServer()
	{
		request(new StoreRequest() { public void run(DefaultBilling store) { store.iapUseTestServer(); } });
	}

	public void iapAuthorizeLicense(final LicenseCallback licenseCallback)
	{
		request(new StoreRequest()
		{
			public void run(DefaultBilling store)
			{
				store.licenseCallback = licenseCallback;
				store.iapAuthorizeLicense();
			}
		});
	}

	/**
	 * Makes a new store for the target and hands it the kept requests; a target whose store the
	 * app does not carry gets none; when the user chose that target, the choice fails as a buy
	 * on it does.
	 */
	public void iapInitialize(int target, String[] pids, String appId, boolean autoVerify)
	{
		// A failed create also clears the old store, so later calls act as if nothing was
		// initialized.
		store = createStore(target);
		if (store == null)
		{
			// Only the target chosen in iapSelectTarget's callback gets this failure, as
			// BUY_FAILED with code 15.
			if (target == selectedTarget)
				iapBuyItem(null, 0, null, null);
			return;
		}
		// Set before iapInitialize so that results raised during initialize reach a callback.
		store.inAppCallback = callback;
		// The return value is not used, and cbRef is always 0 here.
		store.iapInitialize(pids, appId, autoVerify, 0);
		// Replayed after initialize, so logging, test server and licence requests reach an
		// initialized store.
		for (StoreRequest request : requests)
			request.run(store);
		requests.clear();
	}

	private DefaultBilling createStore(int target)
	{
		// Targets count from 1: target 15 reads index 14, Google Play, and target 8 reads index 7,
		// Lebi; targets 1 and 14 have no store.
		if (target < 1 || target > storeClasses.length || storeClasses[target - 1] == null)
			return null;
		try
		{
			// Each store needs a public constructor that takes only an Activity.
			Constructor<?> constructor = Class.forName(storeClasses[target - 1]).getConstructor(Activity.class);
			return (DefaultBilling) constructor.newInstance(activity);
		}
		catch (Exception e)
		{
			// A class the app does not carry, or a constructor that throws, gives no store.
			return null;
		}
	}

	public void iapUninitialize()
	{
		if (store != null)
			store.iapUninitialize();
		// After this, requests are kept again for the next store.
		store = null;
	}

	public void iapStoreStart()
	{
		if (store != null)
			store.iapStoreStart();
	}

	public void iapStoreEnd()
	{
		if (store != null)
			store.iapStoreEnd();
	}

	public void iapBuyItem(String pid, int quantity, String uid, String additionalInfo)
	{
		// Without a store the buy fails at once with code 15, on the caller's thread.
		if (store != null)
			store.iapBuyItem(pid, quantity, uid, additionalInfo);
		else
			callback.BUY_FAILED(pid, quantity, uid, additionalInfo,
					new InAppCallback.ErrorStateValue("c2s", "15", "Initialize setup error."));
	}

	public void iapBuyFinish()
	{
		if (store != null)
			store.iapBuyFinish();
	}

	/**
	 * Lets the user choose Google Play or Lebi; closing the choice without one is a failure.
	 */
	public void iapSelectTarget(final SelectTargetCallback selectTargetCallback)
	{
		// In the same order as the labels: which 0 is Google Play, 1 is Lebi.
		final int[] targets = { TARGET_GOOGLEPLAY, TARGET_LEBI };
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(activity)
					.setTitle("Select store")
					.setItems(new String[] { "Google Play", "Lebi" }, new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							// Set only while the callback runs, so that an iapInitialize it makes
							// for a missing store reports a failed buy.
							selectedTarget = targets[which];
							selectTargetCallback.TARGETING_SUCCESS(targets[which]);
							// Cleared afterwards, so later failed initializes report nothing.
							selectedTarget = 0;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						public void onCancel(DialogInterface dialog)
						{
							// Back or a touch outside cancels; -1 is the only failure code.
							selectTargetCallback.TARGETING_FAILED(-1);
						}
					})
					.show();
			}
		});
	}

	@Override
	public void onActivityResumed()
	{
		if (store != null)
			store.resume();
	}

	@Override
	public void onActivityPaused()
	{
		if (store != null)
			store.pause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (store != null)
			store.activityResult(requestCode, resultCode, data);
	}

	@Override
	public void onActivityDestroyed()
	{
		if (store != null)
			store.destroy();
	}
}
