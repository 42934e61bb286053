package com.daldavel.module.inapp.ollehmarket;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.util.DeviceIdentity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * olleh market: a purchase runs in ollehMarketBillingView, which stores its outcome as a purchase
 * row; when the app is back in front the row becomes the result. A row is
 * {key, pid, quantity, uid, transaction, result, error code, message, local date, server answer,
 * additional info}.
 */
public class ollehMarketBilling extends DefaultBilling
{
	public static final String Ver = "2.9.0";
	private static final int BUY_ITEM = 0;
	/**
	 * Static, so across all instances at most one processing thread and one log thread run at a
	 * time.
	 */
	private static Thread sendThread = null;
	private static Thread logThread = null;

	/** Set by the billing view once it has stored a row. */
	protected static boolean isCBSuccess = false;

	public ollehMarketBilling(Activity _activity)
	{
		super(_activity);
		VERSION = Ver;
	}

	@Override
	protected int iapInitialize(String[] pids, String _appid, boolean _autoVerify, int cbRef)
	{
		LogI("initialize");
		appid = _appid;
		autoVerify = _autoVerify;
		CallBackRef = cbRef;
		// Always reports 1; nothing is set up with the store here.
		return 1;
	}

	@Override
	protected void iapUninitialize()
	{
		LogI("uninitialize");
		CallBackRef = 0;
		// appid is shared by all stores, so this clears it for every one.
		appid = "";
	}

	/** Unfinished purchases go first; the logs are sent when none is left. */
	@Override
	protected void iapStoreStart()
	{
		LogI("StoreStart");
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		db.close();
		// Leftover rows come first; the logs wait for the store end or a finished buy.
		if (purchasedData != null && purchasedData.length > 0)
			processPurchasedData();
		else
			sendLog();
	}

	@Override
	protected void iapStoreEnd()
	{
		LogI("StoreEnd");
		sendLog();
	}

	@Override
	protected void iapRestoreItem(String uid)
	{
		LogI("RestoreItem");
	}

	/** Processes a leftover purchase first; otherwise opens the billing view for the item. */
	@Override
	protected void iapBuyItem(String pid, int quantity, String uid, String additionalInfo)
	{
		LogI("BuyItem");
		// Without a network the call returns after a toast, with no callback.
		if (!checkNetworkState())
			return;
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		db.close();
		// Only one purchase is in flight: a stored row is answered instead, and the item asked for
		// is not bought.
		if (purchasedData != null && purchasedData.length > 0)
		{
			processPurchasedData();
			return;
		}
		final Intent intent = new Intent(activity, ollehMarketBillingView.class)
			.putExtra("title", activity.getTitle())
			.putExtra("appid", appid)
			.putExtra("state", BUY_ITEM)
			.putExtra("pid", pid)
			.putExtra("quantity", String.valueOf(quantity))
			.putExtra("uid", uid)
			.putExtra("addtionalInfo", additionalInfo);
		// startActivity runs on the UI thread, since a buy may be requested from a worker.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				activity.startActivity(intent);
			}
		});
	}

	/** The finished purchase becomes a log row and is removed. */
	@Override
	protected void iapBuyFinish()
	{
		LogI("BuyFinish");
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		try
		{
			String[][] purchasedData = db.getPurchaseData();
			if (purchasedData != null && purchasedData.length > 0)
			{
				// Logged before the row is removed, so the purchase leaves a record.
				db.updateLogData(strPostDataBuilder(2, purchasedData[0]));
				db.deletePurchase(purchasedData[0][0]);
			}
		}
		finally
		{
			db.close();
		}
		sendLog();
	}

	@Override
	protected void pause()
	{
		LogI("pause");
	}

	@Override
	protected void resume()
	{
		LogI("resume");
		// Cleared before processing, so a second resume does not process again.
		if (isCBSuccess)
		{
			isCBSuccess = false;
			processPurchasedData();
		}
	}

	/**
	 * Turns the first stored row into its result, verifying a purchase with the server first when
	 * autoVerify is on. A purchase stays stored until iapBuyFinish.
	 */
	private void processPurchasedData()
	{
		LogI("processPurchasedData");
		// One processing thread at a time; a call made while it runs is dropped, and the row waits
		// for a later start or buy.
		if (sendThread != null && sendThread.isAlive())
			return;
		sendThread = new Thread(new Runnable()
		{
			public void run()
			{
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try
				{
					String[][] purchasedData = db.getPurchaseData();
					if (purchasedData == null || purchasedData.length == 0)
						return;
					String[] row = purchasedData[0];
					// The row keeps quantity as text.
					int quantity = Integer.valueOf(row[2]);
					// A purchase keeps its row until iapBuyFinish, so a later start reports the
					// same purchase again.
					if ("onResultPurchase".equals(row[5]))
					{
						// Without autoVerify every stored purchase counts as a success.
						InAppCallback.ErrorStateValue error = autoVerify ? verify(db, row) : null;
						if (error == null)
							resultPostInApp(2, row[1], quantity, row[3], row[10], makeSuccessStateValue(row));
						else
							resultPostInApp(3, row[1], quantity, row[3], row[10], error);
						return;
					}
					// Every other outcome is final: the row goes before the result is reported.
					db.deletePurchase(row[0]);
					if ("onRestore".equals(row[5]))
					{
						resultPostInApp(5, row[1], quantity, row[3], row[10], makeSuccessStateValue(row));
					}
					else if ("onPurchaseCancel".equals(row[5]))
					{
						resultPostInApp(4, row[1], quantity, row[3], row[10], "User Canceled.");
					}
					else
					{
						// Only failures are logged here; cancels and restores are not.
						db.updateLogData(strPostDataBuilder(2, row));
						resultPostInApp(3, row[1], quantity, row[3], row[10],
								new InAppCallback.ErrorStateValue("ollehmarket", row[6], row[7]));
					}
				}
				finally
				{
					db.close();
				}
			}
		});
		sendThread.start();
	}

	/**
	 * Asks the verification server about the purchase, once: its answer is kept in the row. Null
	 * when it is verified; a failed verification also drops the row.
	 */
	private InAppCallback.ErrorStateValue verify(BillingDatabase db, String[] row)
	{
		String responseStr = row[9];
		// A kept answer in row[9] skips the server, so a verified purchase is asked about only
		// once.
		if (responseStr == null)
			responseStr = sendToServer(strPostDataBuilder(1, row), isUseTestServer ? Utility.getString(4) : Utility.getString(3));
		int result;
		try
		{
			// No answer is parsed as an empty string and fails like bad JSON, giving -1.
			result = new JSONObject(responseStr == null ? "" : responseStr).getInt("result");
		}
		catch (JSONException e)
		{
			responseStr = null;
			result = -1;
		}
		// Result 1 drops the row; otherwise the answer is kept only when it is 0, so 2, -1 and
		// other results ask the server again next time.
		if (result == 1)
			db.deletePurchase(row[0]);
		else
			db.updatePurchase(row[0], row[1], row[2], row[3], row[4], row[5], row[6], row[7], row[8],
					result == 0 ? responseStr : null, row[10]);
		// Result 0 is verified, 1 refused, -1 an unreadable answer (code "8"), and 2 or any other
		// value means the server is busy.
		switch (result)
		{
		case 0: return null;
		case 1: return new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
		case 2: return new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
		case -1: return new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
		default: return new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
		}
	}

	/** Sends the stored logs; a log the server took (0 or 2) is removed. */
	private void sendLog()
	{
		LogI("sendLog");
		// One log thread at a time; a call made while it runs is dropped.
		if (logThread != null && logThread.isAlive())
			return;
		logThread = new Thread(new Runnable()
		{
			public void run()
			{
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				try
				{
					// An answer that is not JSON ends the loop, and the remaining logs wait for
					// the next send.
					for (String[] log : db.getLogData())
					{
						String responseStr = sendToServer(log[0], isUseTestServer ? Utility.getString(6) : Utility.getString(5));
						// A missing or non-numeric result counts as -1, so the log is kept.
						int result = responseStr == null ? -1 : new JSONObject(responseStr).optInt("result", -1);
						// Both 0 and 2 mean the server took the log; the log is found by its own
						// text.
						if (result == 0 || result == 2)
							db.deleteLogData(log[0]);
					}
				}
				catch (JSONException e)
				{
					LogI("sendLog : " + e);
				}
				finally
				{
					db.close();
				}
			}
		});
		logThread.start();
	}

	/** The verification request (type 1) or log (type 2) of a row, as JSON text. */
	private String strPostDataBuilder(int type, String[] row)
	{
		JSONObject json = new JSONObject();
		try
		{
			// udid and androidid both carry ANDROID_ID.
			json.put("market", "ollehmarket")
				.put("appid", c2sAppID)
				.put("appversion", activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName)
				.put("device", Build.MODEL)
				.put("udid", GetUDID())
				.put("osversion", Build.VERSION.RELEASE)
				.put("mac", GetMACAddress())
				.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID))
				.put("uid", row[3])
				.put("did", DeviceIdentity.getDIDSynchronized(activity, false))
				.put("libver", VERSION)
				.put("vid", getVID())
				.put("addtionalInfo", row[10])
				.put("apiver", 1)
				.put("aid", appid)
				.put("pid", row[1])
				.put("trid", row[4])
				.put("datelocal", row[8]);
			// A log adds state 1 for a purchase and 2 for anything else, and the store error as
			// code-message, such as "E1-Fail".
			if (type == 2)
				json.put("state", "onResultPurchase".equals(row[5]) ? 1 : 2).put("marketerror", row[6] + "-" + row[7]);
		}
		catch (Exception e)
		{
			LogI("strPostDataBuilder : " + e);
		}
		return json.toString();
	}

	/** The slots C2SModuleInapp reads for store 3: 6 transaction id, 7 local date. */
	private String[] makeSuccessStateValue(String[] row)
	{
		// 41 slots, null except those set here; slot 0 holds the store number 3 as text.
		String[] ret = new String[41];
		ret[0] = String.valueOf(3);
		ret[1] = "ollehMarket";
		ret[6] = row[4];
		ret[7] = row[8];
		return ret;
	}
}
