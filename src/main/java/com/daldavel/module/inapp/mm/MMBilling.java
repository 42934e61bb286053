/*
 * Runs in-app purchases through the market's purchase SDK and reports each outcome back through
 * the inherited result callbacks. A purchase request goes from iapBuyItem to the inner view, which
 * calls the SDK. The SDK callback stores one row in the purchase table, tagged with the result,
 * then shows a dialog. processPurchasedData reads that row on a background thread and reports it.
 * After a successful purchase, iapBuyFinish turns the row into a log entry, and sendLog posts
 * pending log entries to a server. The static dialog, thread and data fields are shared by all
 * instances, and the view and billingData must exist before iapBuyItem is called.
 */
package com.daldavel.module.inapp.mm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.util.DeviceIdentity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.SimpleTimeZone;
import java.util.StringTokenizer;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

import org.json.JSONException;
import org.json.JSONObject;

public class MMBilling extends DefaultBilling {
	public static final String Ver = "2.9.0";

	/**
	 * Shared by ProgressDialogShow and ProgressDialogDismiss; it is only assigned inside runnables
	 * posted to the UI thread.
	 */
	private static ProgressDialog progressDialog = null;	// ProgressDialog
	/**
	 * Guards processPurchasedData: a new worker starts only when this one is null or finished, so
	 * a call made while it runs is dropped, not queued.
	 */
	private static Thread sendThread = null;				// Data Processing Thread
	/**
	 * Same guard for sendLog, so only one upload loop runs at a time.
	 */
	private static Thread logThread = null;					// Log Processing Thread

	private static MMBillingView billingView = null;
	/**
	 * Created in iapInitialize; after requestPurchaseItem, the view keeps this same Bundle, so
	 * setDB reads the pid, quantity, uid and extra info stored here.
	 */
	private static Bundle billingData = null;				// Billing Data

	public MMBilling(Activity _activity) {
		super(_activity);

		VERSION = Ver;
		billingView = new MMBillingView(_activity);
	}

	/**
	 * _appid must hold the app id and key joined by "|": "A|B" gives appid "A" and key "B". A
	 * value without "|" makes the second nextToken throw, and a null value throws at once; both
	 * are caught, so the method returns 0 and appid is left empty.
	 */
	protected int iapInitialize(String[] _pids, String _appid, boolean _autoVerify, int cbRef) {
		LogI("initialize");

		int ret = 1;
		autoVerify = _autoVerify;
		CallBackRef = cbRef;
		billingData = new Bundle();

		try
		{
			StringTokenizer tokens = new StringTokenizer(_appid, "|");
			appid = tokens.nextToken();
			final String appkey = tokens.nextToken();
			LogI("appid : " + appid);
			
			// initialze market view
			billingView.initializeView(appid, appkey);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			ret = 0;
			appid = "";
		}

		return ret;
	}

	protected void iapUninitialize() {
		LogI("uninitialize");

		CallBackRef				= 0;
		LicenseCallbackRef		= 0;
		licenseCallback			= null;
		appid					= "";
		billingView				= null;
		billingData				= null;
	}
	
	/**
	 * A pending purchase row takes priority. When one exists it is reported, and stored logs wait
	 * for a later sendLog call; logs are sent here only when no purchase is pending.
	 */
	protected void iapStoreStart() {
		LogI("StoreStart");
		
		String logData[][];
		String purchasedData[][];

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		purchasedData = db.getPurchaseData();
		logData = db.getLogData();
		db.close();

		if (purchasedData != null && purchasedData.length > 0)
		{
			LogI("StoreStart - Found previous progress.");
			
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Found previous progress.", Toast.LENGTH_LONG).show();				
				}
			});
			processPurchasedData();
		}
		else if (logData != null && logData.length > 0)
		{
			sendLog();
		}
	}
	
	/**
	 * Flushes any log entries still stored, for example ones the server did not accept on an
	 * earlier attempt.
	 */
	protected void iapStoreEnd() {
		LogI("StoreEnd");

		String logData[][];
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		logData = db.getLogData();
		db.close();

		if (logData != null && logData.length > 0)
		{
			sendLog();
		}
	}

	@Override
	protected void iapAuthorizeLicense() {
		LogI("AuthorizeLicense");
	}

	@Override
	protected void iapRestoreItem(String uid) {
		LogI("RestoreItem");
	}

	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String addtionalInfo) {

		LogI("BuyItem");

		// Stops silently when checkNetworkState fails; no row is written and no callback is made.
		if (!checkNetworkState())
			return;

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String purchasedData[][] = db.getPurchaseData();
		db.close();

		// A leftover row means an earlier result was never reported. That row is reported first,
		// and no new order is placed on this call.
		if (purchasedData != null && purchasedData.length > 0)
		{
			LogI("Found previous progress.");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_LONG).show();				
				}
			});
			processPurchasedData();

		}
		else
		{
			try
			{
				ProgressDialogShow();

				// The Bundle is filled on the UI thread, and requestPurchaseItem follows in the
				// same runnable, so the view never sees a half-filled request.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						billingData.putString("pid", pid);
						billingData.putInt("intQuantity", quantity);
						billingData.putString("quantity", String.valueOf(quantity));
						billingData.putString("uid", uid);
						billingData.putString("addtionalInfo", addtionalInfo);
						billingView.requestPurchaseItem(billingData);				
					}
				});
			}
			finally
			{
				// This runs right after the runnable is posted, not after the order finishes, so
				// the spinner only covers the time until the SDK takes over.
				ProgressDialogDismiss();
			}
		}
	}

	protected void pause() {
		LogI("pause");
	}
	
	protected void resume() {
		LogI("resume");
	}

	/**
	 * Only the first purchase row is logged and removed. If there is no row, the method returns
	 * early and the finally block still closes the database.
	 */
	protected void iapBuyFinish() {
		LogI("BuyFinish, Send Log");
		
		String strPostData;
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		try
		{
			String purchaseData[][] = db.getPurchaseData();
			if (purchaseData == null)
				return;
			
			if (purchaseData.length <= 0)
				return;
			
			// Save transaction information to DB.
			strPostData = strPostDataBuilder(2, purchaseData[0]);
			// The log key is makeHash of the JSON body. Storing the log before deleting the
			// purchase row means a crash between the two steps leaves a duplicate, not a lost
			// record.
			db.updateLogData(makeHash(strPostData), strPostData);
			db.deletePurchase(purchaseData[0][0]);
			db.close();
			sendLog();
		}
		finally
		{
			db.close();
		}
	}

	/**
	 * Only row 0 is reported on each run. Its indexes follow the argument order setDB uses: 0 key,
	 * 1 pid, 2 quantity, 3 uid, 4 extra info, 5 result tag, 6 order id, 7 error code, 8 error
	 * message, 9 GMT date.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");
		
		if (sendThread == null || !sendThread.isAlive()) {

			sendThread = new Thread(new Runnable() {
				public void run() {
					InAppCallback.ErrorStateValue errState;
					
					final BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try
					{
						ProgressDialogShow();

						String purchasedData[][] = db.getPurchaseData();
						if (purchasedData != null && purchasedData.length > 0) {

							LogI("processPurchasedData - autoVerify : " + autoVerify);

							// Logs every column of every row, so each stored row must have at
							// least 11 columns, or this throws inside the try and only the finally
							// block runs.
							for (int y = 0; y < purchasedData.length; y++)
							{
								LogI("purchasedData[" + y + "][0] : " + purchasedData[y][0]);
								LogI("purchasedData[" + y + "][1] : " + purchasedData[y][1]);
								LogI("purchasedData[" + y + "][2] : " + purchasedData[y][2]);
								LogI("purchasedData[" + y + "][3] : " + purchasedData[y][3]);
								LogI("purchasedData[" + y + "][4] : " + purchasedData[y][4]);
								LogI("purchasedData[" + y + "][5] : " + purchasedData[y][5]);
								LogI("purchasedData[" + y + "][6] : " + purchasedData[y][6]);
								LogI("purchasedData[" + y + "][7] : " + purchasedData[y][7]);
								LogI("purchasedData[" + y + "][8] : " + purchasedData[y][8]);
								LogI("purchasedData[" + y + "][9] : " + purchasedData[y][9]);
								LogI("purchasedData[" + y + "][10] : " + purchasedData[y][10]);
							}

							// The result tag in column 5 picks the branch. Success (tag
							// onResultPurchase) reports 2, errors report 3, cancel reports 4 and
							// restore reports 5 to resultPostInApp.
							if ("onResultPurchase".compareTo(purchasedData[0][5]) == 0)
							{
								LogI("onResultPurchase");
								
								// For Auto Verify..
								if (autoVerify)
								{
									int resultBill = 0;


									switch (resultBill)
									{
										case 0:
											// Verification Success
											db.close();
											ProgressDialogDismiss();
											
											resultPostInApp(2,
													purchasedData[0][1],
													Integer.valueOf(purchasedData[0][2]),
													purchasedData[0][3],
													purchasedData[0][4],
													makeSuccessStateValue(purchasedData[0]));
											
											return;

										// Drops the row and reports result 3 with c2s code 1.
										case 1:
											// Verification Failed
											// delete Data
											db.deletePurchase(purchasedData[0][0]);
											db.close();
											ProgressDialogDismiss();
											
											errState = new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
											
											resultPostInApp(3,
													purchasedData[0][1],
													Integer.valueOf(purchasedData[0][2]),
													purchasedData[0][3],
													purchasedData[0][4],
													errState);
											return;

										// Rewrites the row with its last column null and keeps it,
										// so the next store start or purchase attempt reports it
										// again.
										case 2:
											// Server Error
											// update Data
											db.updatePurchase(purchasedData[0][0],
													purchasedData[0][1],
													purchasedData[0][2],
													purchasedData[0][3],
													purchasedData[0][4],
													purchasedData[0][5],
													purchasedData[0][6],
													purchasedData[0][7],
													purchasedData[0][8],
													purchasedData[0][9],
													null);

											db.close();
											ProgressDialogDismiss();
											
											errState = new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
											
											resultPostInApp(3,
													purchasedData[0][1],
													Integer.valueOf(purchasedData[0][2]),
													purchasedData[0][3],
													purchasedData[0][4],
													errState);
											return;

										default:
											// Server Error
											// update Data
											db.updatePurchase(purchasedData[0][0],
													purchasedData[0][1],
													purchasedData[0][2],
													purchasedData[0][3],
													purchasedData[0][4],
													purchasedData[0][5],
													purchasedData[0][6],
													purchasedData[0][7],
													purchasedData[0][8],
													purchasedData[0][9],
													null);
											db.close();
											ProgressDialogDismiss();

											errState = new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
											
											resultPostInApp(3,
													purchasedData[0][1],
													Integer.valueOf(purchasedData[0][2]),
													purchasedData[0][3],
													purchasedData[0][4],
													errState);
											return;
									}
								
								}
								// The success row is not deleted here. It stays until iapBuyFinish
								// turns it into a log entry, so a later store start finds it and
								// reports it again.
								db.close();
								ProgressDialogDismiss();
								
								resultPostInApp(2,
										purchasedData[0][1],
										Integer.valueOf(purchasedData[0][2]),
										purchasedData[0][3],
										purchasedData[0][4],
										makeSuccessStateValue(purchasedData[0]));

								return;
							}
							else if ("onRestore".compareTo(purchasedData[0][5]) == 0)
							{
								LogI("onRestore");

								// delete Data
								db.deletePurchase(purchasedData[0][0]);
								// Deleted before reporting, so a failed callback cannot cause a
								// repeat restore report.
								db.close();
								ProgressDialogDismiss();

								if (autoVerify)
								{
									resultPostInApp(5,
											purchasedData[0][1],
											Integer.valueOf(purchasedData[0][2]),
											purchasedData[0][3],
											purchasedData[0][4],
											makeSuccessStateValue(purchasedData[0]));
									
									return;
								}

								resultPostInApp(5,
										purchasedData[0][1],
										Integer.valueOf(purchasedData[0][2]),
										purchasedData[0][3],
										purchasedData[0][4],
										makeSuccessStateValue(purchasedData[0]));
								return;
							}
							else if ("onError".compareTo(purchasedData[0][5]) == 0)
							{
								LogI("onError");
								
								LogI("errorName : " + purchasedData[0][7] + ", errorMsg : " + purchasedData[0][8]);

								// Save transaction information to DB.
								String strPostData;
								// Type 2 with a non-success tag gives state 2 and adds marketerror
								// from column 7. The log is only stored here; it is uploaded by
								// the next sendLog call.
								strPostData = strPostDataBuilder(2, purchasedData[0]);
								db.updateLogData(makeHash(strPostData), strPostData);

								// delete Data
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();

								// The SDK return code from column 7 becomes the error name, with
								// an empty code field.
								errState = new InAppCallback.ErrorStateValue(purchasedData[0][7], "", purchasedData[0][8]);
								
								resultPostInApp(3,
										purchasedData[0][1],
										Integer.valueOf(purchasedData[0][2]),
										purchasedData[0][3],
										purchasedData[0][4],
										errState);

								return;
							}
							else if ("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0)
							{
								// delete Data
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();

								// Reports result 4 with a plain message instead of an error state
								// object.
								resultPostInApp(4,
										purchasedData[0][1],
										Integer.valueOf(purchasedData[0][2]),
										purchasedData[0][3],
										purchasedData[0][4],
										"User Canceled.");

								return;
							}
							else
							{
								// delete Data
								db.deletePurchase(purchasedData[0][0]);
								// Any unknown tag is discarded and reported as error c2s 7, so a
								// corrupt row cannot block later purchases.
								db.close();
								ProgressDialogDismiss();
								
								errState = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
								
								resultPostInApp(3,
										purchasedData[0][1],
										Integer.valueOf(purchasedData[0][2]),
										purchasedData[0][3],
										purchasedData[0][4],
										errState);
								
								return;
							}
						} else {

							LogI("processPurchasedData is nothing");
							db.close();
							ProgressDialogDismiss();
						}

					}
					finally
					{
						// Runs on every path, including an exception such as Integer.valueOf
						// failing on a non-numeric quantity. The repeated close and dismiss calls
						// on the normal paths are made again here.
						db.close();
						ProgressDialogDismiss();
					}
				}
			});

			sendThread.start();
		}
	}

	/**
	 * Each log row is [key, JSON body]. A row is deleted only when the server's JSON "result" is 0
	 * or 2; any other value keeps it for a later retry.
	 */
	private void sendLog() {

		LogI("sendLog");
		
		if (logThread == null || !logThread.isAlive()) {

			logThread = new Thread(new Runnable() {
				public void run() {
					final BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try
					{
						String responseStr;
						String logData[][] = db.getLogData();

						for (int y = 0; y < logData.length; y++)
						{
							LogI("logData[" + y + "][0] : " + logData[y][0]);
							LogI("logData[" + y + "][1] : " + logData[y][1]);
						}

						if (logData != null) {

							for (int i = 0; i < logData.length; i++)
							{
								// The server address comes from Utility, with one index for the
								// test server and another for the live one.
								responseStr = sendToServer(logData[i][1], isUseTestServer ? Utility.getString(6) : Utility.getString(5));

								// Stays -1 when the response is null or is not valid JSON with an
								// int "result", so the entry is kept.
								int resultLog = -1;
								if (responseStr != null)
								{
									try {
										JSONObject toBeParsed = new JSONObject(responseStr);

										resultLog = toBeParsed.getInt("result");
										String errormsg = toBeParsed.optString("errormsg");

										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								else
								{
									LogI("responseStr is null");
								}
								
								switch (resultLog)
								{
									case 0:
										// delete Data
										db.deleteLogData(logData[i][0]);
										break;
										
									case 2:
										// delete Data
										db.deleteLogData(logData[i][0]);
										break;
								}
								
							}
						}
					}
					finally
					{
						db.close();
					}
				}
			});

			logThread.start();
		}

	}

	/**
	 * The dialog is cancelable, so the user can close it before ProgressDialogDismiss runs;
	 * dismissing it again is harmless.
	 */
	private ProgressDialog onCreateProgressDialog()
	{
		ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Checking your billing information...");
		pDialog.setCancelable(true);
		return pDialog;
	}

	/**
	 * The visibility check runs on the calling thread, while the dialog is built and shown later
	 * on the UI thread. A new dialog replaces the one held in progressDialog.
	 */
	synchronized private void ProgressDialogShow()
	{
		LogI("Show Dialog");

		if (progressDialog == null || !progressDialog.isShowing())
		{
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					try
					{
						progressDialog = onCreateProgressDialog();
						progressDialog.show();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	synchronized private void ProgressDialogDismiss()
	{
		LogI("Dismiss Dialog");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					if (progressDialog != null)
						progressDialog.dismiss();
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the JSON body sent by sendLog. State is 1 only for tag onResultPurchase and 2
	 * otherwise. Type 2 adds pid, date, state and order id, plus marketerror when the state is 2;
	 * type 1 adds only pid and order id.
	 */
	private String strPostDataBuilder(int type, String datas[])
	{
		JSONObject jsonObjectPostData = new JSONObject();

		// Get Application Version.
		String appversion = "";
		try
		{
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appversion = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}

		// Get phone number
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// getLine1Number can return null; the "mdn" key is then omitted, as "mac" is.
		String mdn = telManager.getLine1Number();

		// get Mac Address
		String mac = GetMACAddress();
		
		// 1: success, 2: fail
		int state = 2;
		if ("onResultPurchase".compareTo(datas[5]) == 0)
			state = 1;
		else
			state = 2;
		

		// Any exception from put is caught, so the caller gets whatever fields were added before
		// the failure rather than an error.
		try
		{
			jsonObjectPostData.put("market", "mm");
			jsonObjectPostData.put("appid", c2sAppID);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", android.os.Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", android.os.Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());

			if (mac != null)
				jsonObjectPostData.put("mac", mac);

			if (mdn != null)
				jsonObjectPostData.put("mdn", mdn);
			
			jsonObjectPostData.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", datas[3]);
			jsonObjectPostData.put("did", DeviceIdentity.getDIDSynchronized(activity, false));
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("addtionalInfo", datas[4]);

			switch(type)
			{
				case 2:
				{
					jsonObjectPostData.put("pid", datas[1]);
					jsonObjectPostData.put("purchasedate", datas[9]);
					jsonObjectPostData.put("state", state);
					jsonObjectPostData.put("orderid", datas[6]);

					if (state != 1)
						jsonObjectPostData.put("marketerror", datas[7]);
				}
				break;
				case 1:
				{
					jsonObjectPostData.put("pid", datas[1]);
					jsonObjectPostData.put("orderid", datas[6]);
				}
				break;
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		return jsonObjectPostData.toString();
	}

	/**
	 * Returns a 41-slot array with four slots set and the rest null: slot 27 gets the order id
	 * (column 6) and slot 28 the GMT purchase date (column 9).
	 */
	private String[] makeSuccessStateValue(String[] data)
	{
		String[] ret = new String[41];
		ret[0] = String.valueOf(12);
		ret[1] = "MM";
		ret[27] = data[6];
		ret[28] = data[9];
		return ret;
	}

	/**
	 * Receives the SDK callbacks. Each callback writes a result row through setDB and then calls
	 * showDialog, which triggers processPurchasedData.
	 */
	class MMBillingView implements OnPurchaseListener{
		/**
		 * Prefilled with empty values so that setDB has values even if a callback arrives before
		 * any purchase request.
		 */
		Bundle billingViewData = new Bundle();

		private Purchase purchase				= null;
		Activity billingViewActivity			= null;
		String appid							= null;
		String SDKVersion						= null;

		private boolean isInitialized			= false;		// Billing Library Initialize Flag
		/**
		 * Holds the last onInitFinish code; -1 means no init result has arrived yet.
		 */
		private int bindMsg						= -1;			// Billing Library Initialize's return value


		public MMBillingView(Activity _activity) {
			billingViewActivity = _activity;

			billingViewData.putString("pid", "");
			billingViewData.putInt("intQuantity", 0);
			billingViewData.putString("quantity", "0");
			billingViewData.putString("uid", "");
			billingViewData.putString("addtionalInfo", "");

			// Fetches the SDK instance on the UI thread only to read the SDK version;
			// initializeView fetches it again.
			billingViewActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					if (purchase == null)
					{
						// Get an Instance of the Purchase
						purchase = Purchase.getInstance();
					}
					SDKVersion = purchase.getSDKVersion(billingViewActivity);
					LogI("SDK Version : " + SDKVersion);
				}
			});
		}

		/**
		 * purchase.init reports back through onInitFinish, which sets isInitialized. Orders made
		 * before that callback take the uninitialized path in requestPurchaseItem.
		 */
		public void initializeView(String _appid, final String appkey)
		{
			appid = _appid;
			
			billingViewActivity.runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					// Get an Instance of the Purchase
					purchase = Purchase.getInstance();
					purchase.setAppInfo(appid, appkey);
					purchase.setTimeout(10000, 10000);
					purchase.init(billingViewActivity, MMBillingView.this);
				}
			});
			
			
		}

		/**
		 * Only reports the failure case; when the view is initialized, nothing is posted.
		 */
		public void authorizeLicense()
		{
			if (!isInitialized)
			{
				LogI("Market bind error - No initialized");
				resultPostLicense(101, Purchase.getReason(bindMsg));
			}
		}

		/**
		 * When the view is not initialized, no order is placed. An onError row is stored with the
		 * init code, or -1 if init never answered, and the dialog then reports it as a failed
		 * purchase.
		 */
		public void requestPurchaseItem(final Bundle purchaseData)
		{
			billingViewData = purchaseData;
			
			if (!isInitialized)
			{
				LogI("Market bind error - No initialized");
				if (bindMsg != -1)
				{
					setDB("onError", null, bindMsg, Purchase.getReason(bindMsg));
					showDialog(Purchase.getReason(bindMsg));
				}
				else
				{
					setDB("onError", null, -1, "No initialized.");
					showDialog("No initialized.");
				}

				
			}
			else
			{
				final int quantity = billingViewData.getInt("intQuantity", 0);
				
				billingViewActivity.runOnUiThread(new Runnable() {
					@Override
					public void run()
					{
						// A quantity of 0, 1 or less uses the single-item order; 2 or more passes
						// the count. For example, quantity 3 calls the overload with 3.
						if(quantity <= 1) {
							purchase.order(billingViewActivity, billingViewData.getString("pid"), MMBillingView.this);
				        } else {
				            // Multiple Purchase
							purchase.order(billingViewActivity, billingViewData.getString("pid"), quantity, MMBillingView.this);
				        }
					}
				});
			}
		}

		public String getSDKVersion()
		{
			return SDKVersion;
		}
		
        public void onInitFinish(int code)
        {
       		LogI("MMBillingView - onInitFinish : " + code + ", " + Purchase.getReason(code));

       		// Only code 100 marks the view as ready; any other code is kept so requestPurchaseItem
       		// can show its reason.
       		bindMsg = code;

       		if (code == 100) {
       			isInitialized = true;
       		}
       		else
       		{
       			isInitialized = false;
       		}
       		
        }

        public void onBeforeDownload()
        {
       		LogI("MMBillingView - onBeforeDownload");
        }

        public void onAfterDownload()
        {
       		LogI("MMBillingView - onAfterDownload");
        }

        public void onBeforeApply()
        {
            LogI("MMBillingView - onBeforeApply");
        }

        public void onAfterApply()
        {
            LogI("MMBillingView - onAfterApply");
        }

		public void onUnsubscribeFinish(int returnCode)
		{
			 LogI("MMBillingView - onUnsubscribeFinish : " + returnCode);
		}  

		/**
		 * Code 101 only shows the SDK description and stores nothing. Every other code stores an
		 * onError row and shows its description.
		 */
		public void onQueryFinish(int returnCode, HashMap returnObject)
		{
			LogI("MMBillingView - onQueryFinish : " + returnCode + ", " + Purchase.getReason(returnCode));

			// Empty when returnObject is null, and null when the map has no "OrderId" entry.
			String orderId = returnObject != null ? (String) returnObject.get("OrderId") : "";

			LogI("MMBillingView - orderId : " + orderId);

			if(101==returnCode) {
			    String leftDay = returnObject!=null ? (String) returnObject.get("LeftDay") : "";
		        if(leftDay!=null && leftDay.trim().length()!=0)
		        {
		       		LogI("MMBillingView - leftDay : " + leftDay);
		        }

		        showDialog(Purchase.getDescription(returnCode));
			}
			else {
				setDB("onError", orderId, returnCode, Purchase.getReason(returnCode));
				showDialog(Purchase.getDescription(returnCode));
			}
		}  

		public void onBillingFinish(int returnCode, HashMap returnObject)
		{
			LogI("MMBillingView - onBillingFinish : " + returnCode + ", " + Purchase.getReason(returnCode));

			String orderId = returnObject != null ? (String) returnObject.get("OrderId") : "";

			LogI("MMBillingView - orderId : " + orderId);

			// 102 is stored as onResultPurchase and 104 as onRestore; every other code becomes an
			// onError row carrying the SDK code and reason.
			if (102==returnCode)
			{
				// Save transaction information to DB.
				setDB("onResultPurchase", orderId, returnCode, Purchase.getReason(returnCode));

		        showDialog(Purchase.getDescription(returnCode));
		    }
			else if (104==returnCode)
			{
				// Save transaction information to DB.
				setDB("onRestore", orderId, returnCode, Purchase.getReason(returnCode));

		        showDialog(Purchase.getDescription(returnCode));
			}
			else {
				// 구매실패
				setDB("onError", orderId, returnCode, Purchase.getReason(returnCode));
				showDialog(Purchase.getDescription(returnCode));
			}
		} 

		/**
		 * Each call adds a new row, because its key is makeHash of the current time in
		 * milliseconds. The code is stored as text, so -1 becomes "-1".
		 */
		private void setDB(String result, String orderId, int errorName, String errorMsg)
		{
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// The time is taken in GMT despite the variable name, so 09:00 local time at UTC+9 is
			// stored as "00:00:00" in the time part.
			Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			formatter.setCalendar(cal);
			final String datelocal = formatter.format(cal.getTime());

			final BillingDatabase db = new BillingDatabase(billingViewActivity.getApplicationContext());
			db.updatePurchase(makeHash(String.valueOf(System.currentTimeMillis())),
					billingViewData.getString("pid"),
					billingViewData.getString("quantity"),
					billingViewData.getString("uid"),
					billingViewData.getString("addtionalInfo"),
					result,
					orderId,
					String.valueOf(errorName),
					errorMsg,
					datelocal,
					null);
			db.close();
		}

		/**
		 * The stored row is reported only after the dialog is confirmed or cancelled. With
		 * useDialog off, it is reported at once.
		 */
		private void showDialog(String msg)
		{
			if (useDialog)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(billingViewActivity);

				// An SDK description that is null or empty is replaced by a fixed message, so the
				// dialog never shows a blank message.
				if(null==msg || "".equals(msg)) {
		            msg = "Undefined error";
		        }

				builder.setMessage(msg);
				builder.setInverseBackgroundForced(true);
				builder.setCancelable(true);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
						processPurchasedData();
					}
				});

				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
						processPurchasedData();
					}
				});

				AlertDialog alert = builder.create();
				alert.show();
			}
			else
			{
				processPurchasedData();
			}
		}
	}
}
