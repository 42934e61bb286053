/*
 * Runs the store's in-app purchase flow through SamsungIapHelper and keeps each step's outcome in
 * a local BillingDatabase, so that an interrupted purchase is picked up again on the next store
 * start or purchase attempt. Item lists are copied from the helper into the database and then
 * reported through resultPostInApp. Purchase results from activityResult are written by
 * PlasmaBillingView.setDB. processPurchasedData then reads them on a worker thread, optionally
 * verifies them with a server, and reports them. Finished or failed rows become log entries that
 * sendLog posts on its own thread and deletes only once the server accepts them.
 */
package com.daldavel.module.inapp.plasma;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.util.DeviceIdentity;
import com.sec.android.iap.InBoxVO;
import com.sec.android.iap.ItemVO;
import com.sec.android.iap.PurchaseVO;
import com.sec.android.iap.SamsungIapHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class PlasmaBilling extends DefaultBilling {
	
	/**
	 * Copied into the inherited VERSION by the constructor, and sent as "libver" in every server
	 * payload.
	 */
	public static final String Ver = "2.9.0";
	
	/**
	 * Static, so one spinner is shared by every instance. It is only created, shown and dismissed
	 * on the UI thread.
	 */
	private static ProgressDialog progressDialog = null; 
	/**
	 * Static guard so that at most one processPurchasedData worker runs at a time. A call made
	 * while it is alive does nothing, and the rows stay in the database for the next call.
	 */
	private static Thread sendThread = null;
	/**
	 * Same single-runner guard for sendLog. Entries that arrive while it runs wait for the next
	 * sendLog call.
	 */
	private static Thread logThread = null;
	
	/**
	 * When null, item list and inbox requests ask for 30 entries instead of one per product id.
	 */
	protected String[] pids = null;
	/**
	 * Passed to SamsungIapHelper.getInstance. iapUseTestServer switches it to 1, and later
	 * getInstance calls in iapUninitialize and destroy use that value.
	 */
	private int IAP_MODE = 0;	
	
	/**
	 * Set by iapInitialize or iapUseTestServer. Most other methods dereference it, so one of those
	 * must run first.
	 */
	private SamsungIapHelper mSamsungIapHelper = null;
	
	// To control the purchase dialog.
	private PlasmaBillingView billingView = null;

	public PlasmaBilling(Activity _activity)
	{
		super(_activity);
		VERSION = Ver;
	}
	
	/**
	 * Returns 1 only when the IAP package is installed and valid and binding has been queued on
	 * the UI thread. Otherwise it returns 0 after showing the invalid-package dialog or starting
	 * the package install. After binding, the item list listener stores each item in the database,
	 * and getItemList then reports the stored rows to the caller.
	 */
	@Override
	protected int iapInitialize(String[] _pids, String _appid, boolean _autoVerify, int cbRef)
	{
		LogI("initialize");

		appid = _appid;
		pids = _pids;
		autoVerify = _autoVerify;
		CallBackRef = cbRef;
		
		Utility.setLanguageString(activity);
		
		mSamsungIapHelper = SamsungIapHelper.getInstance(activity, IAP_MODE);
		billingView = new PlasmaBillingView();
		
		mSamsungIapHelper.setOnGetItemListListener(new SamsungIapHelper.OnGetItemListListener() {
						
			public void onSucceedGetItemList(ArrayList<ItemVO> _itemList) 
			{
				LogI("iapInitialize - onSucceedGetItemList");
				mSamsungIapHelper.dismissProgressDialog();
				
				BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
				
				try {
					// Each item is upserted by id, so repeated lists overwrite rows rather than
					// adding duplicates, assuming updateItemListData keys on the id.
					for(int i = 0; i < _itemList.size(); i++) {
						db.updateItemListData(_itemList.get(i).getItemId(),_itemList.get(i).getItemPriceString(),_itemList.get(i).getItemName(),_itemList.get(i).getItemDesc());
					}
					
					getItemList();
				} finally {
					db.close();
				}
			}
		});

		if (mSamsungIapHelper.isInstalledIapPackage(activity)) {
			if (mSamsungIapHelper.isValidIapPackage(activity)) {				
				activity.runOnUiThread(new Runnable() {
					public void run() {					
						mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {						
							public void onBindIapFinished(int resultCode) {
								LogI("bindIapService : " + resultCode);								
								// Asks for items starting at index 1. With four pids the count is
								// 4, and with no pids it is 30.
								mSamsungIapHelper.safeGetItemList(PlasmaBilling.activity, PlasmaBilling.appid, 1, pids == null ? 30 : pids.length, "10");
							}
						});
					}
				});
				return 1;
			} else {
				mSamsungIapHelper.showIapDialog(activity, Utility.in_app_purchase, Utility.invalid_iap_package, true, null);
			}
		} else {
			mSamsungIapHelper.installIapPackage(activity);
		}
		
		return 0;
	}
	
	/**
	 * Clears the caller state at once, but stops and disposes the helper later on the UI thread.
	 * Any billing call made between the two still sees the old helper.
	 */
	@Override
	protected void iapUninitialize()
	{
		LogI("uninitialize");
		
		CallBackRef = 0;
		appid = "";
		billingView = null;
		
		activity.runOnUiThread(new Runnable() {						
			public void run() {
				mSamsungIapHelper = SamsungIapHelper.getInstance(activity, IAP_MODE);
				if (mSamsungIapHelper != null) {
					mSamsungIapHelper.stopRunningTask();
					mSamsungIapHelper.dispose();
		        }	
			}
		});
	}
	
	/**
	 * A pending purchase row takes priority. It is resumed through processPurchasedData, and
	 * queued logs wait, because the early return skips sendLog. Logs are sent only when no
	 * purchase row exists.
	 */
	@Override
	protected void iapStoreStart()
	{
		LogI("StoreStart");			
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		String[][] logData = db.getLogData();
		db.close();

		if(purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			activity.runOnUiThread(new Runnable() {					
				public void run() {
					Toast.makeText(activity, "Found previous progress.", Toast.LENGTH_LONG).show();
				}
			});
			processPurchasedData();
			return;
		} else if(logData != null && logData.length > 0) {
			sendLog();
			return;
		}
	}
	
	/**
	 * Flushes queued log entries when the store closes. Purchase rows are left alone.
	 */
	@Override
	protected void iapStoreEnd()
	{
		LogI("StoreEnd");			
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = db.getLogData();
		db.close();		
				
		if (logData != null && logData.length > 0) { sendLog(); }
	}
	
	/**
	 * Installs two listeners and then starts the account step. Once init succeeds, the inbox is
	 * queried from a fixed start date up to today, formatted yyyyMMdd in the default locale. Each
	 * inbox entry is reported with code 5 and its own state array. An empty inbox sends one code-5
	 * result with an empty item id.
	 */
	@Override
	protected void iapRestoreItem(final String uid)
	{
		LogI("RestoreItem");
		
		// This replaces any init listener set by PlasmaBillingView.requestPurchaseItem, so
		// whichever of the two ran last decides what happens after init.
		mSamsungIapHelper.setOnInitIapListener(new SamsungIapHelper.OnInitIapListener() {
			public void onSucceedInitIap() {
				LogI("RestoreItem - onSucceedInitIap");
				
				Date d = new Date();
	            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
	            String today = sdf.format(d);
	            LogI("RestoreItem today : " + today);
	            
				mSamsungIapHelper.safeGetItemInboxTask(PlasmaBilling.activity, PlasmaBilling.appid, 1, pids == null ? 30 : pids.length, "20130101", today);
			}
		});
		
		mSamsungIapHelper.setOnGetInboxListListener(new SamsungIapHelper.OnGetInboxListListener() {			
			@Override
			public void OnSucceedGetInboxList(ArrayList<InBoxVO> _inboxList) {
				LogI("RestoreItem - OnSucceedGetInboxList");
				mSamsungIapHelper.dismissProgressDialog();
				
				if (_inboxList == null || _inboxList.size() <= 0) {
					LogI("RestoreItem - nothing");
					resultPostInApp(5, "", 0, uid, "", makeRestoreStateValue(null));
					return;					
				}
				
				for (InBoxVO inBoxVO : _inboxList) {
					LogI("RestoreItem inBoxVO : " + inBoxVO.toString()); 
					resultPostInApp(5, inBoxVO.getItemId(), 0, uid, "", makeRestoreStateValue(inBoxVO));
				}						
			}
		});
		
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (mSamsungIapHelper.isValidIapPackage(activity)) {
					mSamsungIapHelper.showProgressDialog(activity);
					mSamsungIapHelper.startAccountActivity(activity);
				}
				else {
					LogI("RestoreItem - onError : " + Utility.msg_authentication_has_been_cancelled);
					// setDB reads billingViewData for pid, quantity and uid, so this error row
					// depends on a bundle having been stored by requestPurchaseItem.
					billingView.setDB("onError", null, Utility.dlg_title_samsungaccount_authentication, Utility.msg_authentication_has_been_cancelled);
					processPurchasedData();
				}
			}
		});
	}
	
	/**
	 * Does nothing when checkNetworkState fails. Only one purchase may be in flight: an existing
	 * purchase row blocks the new request, shows a toast, and resumes that row instead.
	 */
	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo)
	{	
		LogI("BuyItem");
		
		if (checkNetworkState())
		{
			// Check that every data are sent to server. If not send data.
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();
			
			if(purchasedData != null && purchasedData.length > 0) {
				LogI("Found previous progress.");
				activity.runOnUiThread(new Runnable() {					
					public void run() {
						Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_LONG).show();
					}
				});
				processPurchasedData();
				return;
			}
			
			// Request the purchase on the UI thread.
			try 
			{
				ProgressDialogShow();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						// The values are packed as strings because setDB later passes them
						// straight into the purchase row. This includes quantity, which
						// processPurchasedData parses back with Integer.valueOf.
						Bundle billingData = new Bundle();
						billingData.putString("pid", pid);
						billingData.putString("quantity", String.valueOf(quantity));
						billingData.putString("uid", uid);
						billingData.putString("additionalInfo", additionalInfo);						
						billingView.requestPurchaseItem(billingData);
					}
				});			
			} 
			finally 
			{
				ProgressDialogDismiss();
			}
		}
	}
	
	/**
	 * Turns the first pending purchase row into a type-2 log payload, deletes the row, then posts
	 * the logs. This is the only path here that removes a row that was verified as successful, so
	 * callers must call it after a code-2 success to allow the next purchase.
	 */
	@Override
	protected void iapBuyFinish()
	{
		LogI("BuyFinish, Send Log");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		
		try
		{
			if(purchasedData != null && purchasedData.length > 0)
			{
				String logData = strPostDataBuilder(2, purchasedData[0]);
				db.updateLogData(logData);
				db.deletePurchase(purchasedData[0][0]);
				db.close();
				
				sendLog();
			}
		} 
		finally
		{
			db.close();
		}
	}
	
	/**
	 * The super call runs first, then the mode is set and the helper fetched again. Calling this
	 * before iapInitialize makes initialization use mode 1 as well.
	 */
	@Override
	protected void iapUseTestServer() {
		super.iapUseTestServer();
		
		IAP_MODE = 1;
		mSamsungIapHelper = SamsungIapHelper.getInstance(activity, IAP_MODE);
	}
	
	/**
	 * Dereferences the helper, so it must follow iapInitialize or iapUseTestServer.
	 */
	@Override
	protected void setUseDialog(boolean b) {
		super.setUseDialog(b);
		
        mSamsungIapHelper.useDialog = b;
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
	}
	
	/**
	 * Fetches the helper again with the current IAP_MODE before disposing it. Unlike
	 * iapUninitialize, this runs on the caller's thread and keeps appid and the callback.
	 */
	@Override
	protected void destroy() 
	{
		LogI("destroy");
		
		mSamsungIapHelper = SamsungIapHelper.getInstance(activity, IAP_MODE);
		if (mSamsungIapHelper != null) {
			mSamsungIapHelper.stopRunningTask();
			mSamsungIapHelper.dispose();
        }
	}
	
	/**
	 * Request code 1 is read as a purchase result taken from the intent extras. Request code 2
	 * binds the service on RESULT_OK (-1) and records an authentication error on RESULT_CANCELED
	 * (0). Any other request code is ignored.
	 */
	@Override
	protected void activityResult(int _requestCode, int _resultCode, Intent _intent) 
	{
		Bundle extras = null;
		switch (_requestCode) {
		case 1:
			if (_intent != null) {
				extras = _intent.getExtras();
		        if (extras != null) {
		        	String thirdPartyName = extras.getString("THIRD_PARTY_NAME");
		        	int statusCode = extras.getInt("STATUS_CODE");
		        	String errorString = extras.getString("ERROR_STRING");
		        	String itemId = extras.getString("ITEM_ID");
					LogI("3rdParty Name : " + thirdPartyName
							+ "\n" + "ItemId        : " + itemId
							+ "\n" + "StatusCode    : " + statusCode
							+ "\n" + "errorString   : " + errorString);
										
					// On RESULT_OK, status 0 stores the purchase parsed from RESULT_OBJECT. Any
					// other status stores an onError row whose code is the status number as text,
					// for example "100" with the extras' error string.
					if(-1 == _resultCode) {
			            if(statusCode == 0)
			            {
			            	PurchaseVO purchaseVO = new PurchaseVO(extras.getString("RESULT_OBJECT"));
			            	billingView.setDB("onResultPurchase", purchaseVO, null, null);
			            }
			            else
			            {
			            	billingView.setDB("onError", null, String.valueOf(statusCode), errorString);
			            }
			        }
			        else if (_resultCode == 0) {
			        	billingView.setDB("onPurchaseCancel", null, Utility.dlg_title_payment_cancelled, Utility.dlg_msg_payment_cancelled);
		        	}
					
					// Runs for every result once extras exist, including unexpected result codes
					// that wrote no row. In that case the worker processes whatever row is already
					// pending.
					processPurchasedData();
					return;
				}
				
				// Reached only when the intent has no extras. A null intent falls through to break
				// without writing a row.
				billingView.setDB("onError", null, Utility.dlg_title_payment_error, Utility.msg_payment_was_not_processed_successfully);
				processPurchasedData();
			}
			break;
			
		case 2:
	        if (-1 == _resultCode) {
	        	bindIapService();
	        }
	        else if (0 == _resultCode) {	        	
	        	mSamsungIapHelper.dismissProgressDialog();
	        	billingView.setDB("onError", null, Utility.dlg_title_samsungaccount_authentication, Utility.msg_authentication_has_been_cancelled);
	        	processPurchasedData();
	        }
			break;
		}
	}
	
	/**
	 * A bind result of 0 continues with safeInitIap, whose success is handled by the most recently
	 * set OnInitIapListener. Any other result records a bind-failed error row and reports it.
	 */
	private void bindIapService() {
		LogI("bindIapService");
		
		mSamsungIapHelper.bindIapService(new SamsungIapHelper.OnIapBindListener() {						
			public void onBindIapFinished(int resultCode) {
				LogI("bindIapService : " + resultCode);
				
				if (0 == resultCode) {
					mSamsungIapHelper.safeInitIap(activity);
				}
				else {
					mSamsungIapHelper.dismissProgressDialog();
					billingView.setDB("onError", null, Utility.in_app_purchase, Utility.msg_iap_service_bind_failed);
					
					processPurchasedData();
				}
			}
		});
	}
	
	/**
	 * Copies every stored item row into an ItemList array, deleting each row as it goes, so a list
	 * is reported only once. It posts code 1 and returns 1. It returns 0 when no rows exist or
	 * when any step throws.
	 */
	private int getItemList()
	{
		LogI("getItemList");
		
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String [][] itemListData = db.getItemListData();
		
		// Columns are read as 0 id, 1 price string, 2 name and 3 description, the order
		// updateItemListData was called with.
		for(int i=0; i<itemListData.length; i++)
		{
			LogI("itemList"+i+"  : "+itemListData[i][0]);
			LogI("itemList"+i+"  : "+itemListData[i][1]);
			LogI("itemList"+i+"  : "+itemListData[i][2]);
			LogI("itemList"+i+"  : "+itemListData[i][3]);
		}
		
		try
		{
			if(itemListData != null && itemListData.length > 0)
			{
				LogI("itemListData Received");
				InAppCallback.ItemList[] itemList = new InAppCallback.ItemList[itemListData.length];
				for(int i=0; i<itemListData.length; i++)
				{
					itemList[i] = new InAppCallback.ItemList();
					itemList[i].productID = itemListData[i][0];
					itemList[i].formattedString = itemListData[i][1];
					itemList[i].localizedTitle = itemListData[i][2];
					itemList[i].localizedDescription = itemListData[i][3];
					db.deleteItemListData(itemListData[i][0]);
				}
				db.close();
				resultPostInApp(1, "", 0, "", "", itemList);
			}
			else
			{
				LogI("itemListData is nothing");
				db.close();
				return 0;
			}
		} catch (Exception e) {
			return 0;
		} finally
		{
			db.close();
		}
		LogI("getItemList End");
		return 1;
	}
	
	//Checking out with server
	private void processPurchasedData() 
	{
		// Handles only the first pending row per run, chosen by its result tag in column 5. Rows
		// are read as written by setDB: 0 key, 1 pid, 2 quantity, 3 uid, 4 payment id, 6 code, 7
		// message, 8 date, 9 cached server response, 10 additional info, and 11 to 16 purchase
		// fields. Each branch closes the database, dismisses the spinner and posts exactly one
		// result before returning.
		LogI("processPurchasedData");
		if (sendThread == null || !sendThread.isAlive())
		{
			sendThread = new Thread(new Runnable() {
				public void run() 
				{
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					String[][] purchasedData = null;
					
					try
					{
						ProgressDialogShow();
						purchasedData = db.getPurchaseData();
				
						if(purchasedData != null && purchasedData.length > 0) {
							LogI("processPurchasedData - autoVerify : " + autoVerify);							
							for (int i = 0; i < purchasedData.length; i++)
								for (int j = 0; j < purchasedData[i].length; j++)
									LogI("purchasedData[" + i + "][" + j + "] : " + purchasedData[i][j]);
							
							// onResultPurchase
							if("onResultPurchase".compareTo(purchasedData[0][5]) == 0)
							{
								LogI("onResultPurchase");
								String responseStr = "";
								if (autoVerify) {
									// Column 9 caches the server reply, so the purchase is posted
									// at most once until a later branch clears the column back to
									// null to force a resend.
									if(purchasedData[0][9] == null) {
										responseStr = sendToServer(strPostDataBuilder(1,purchasedData[0]), (isUseTestServer)? Utility.getString(5) : Utility.getString(4));
										db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], responseStr, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12], purchasedData[0][13], purchasedData[0][14], purchasedData[0][15], purchasedData[0][16]);
									} else {								
										responseStr = purchasedData[0][9];
									}
									
									int resultBill = -1;
									try {
										// A null reply becomes "", which fails to parse. It then
										// takes the JSONException path and is reported as error
										// "8" with column 9 cleared.
										if(responseStr == null) {
											responseStr = "";
										}
										JSONObject jsonObjectReceived = new JSONObject(responseStr);
										resultBill = jsonObjectReceived.getInt("result");
										
										String errormsg = jsonObjectReceived.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									}
									catch (JSONException e) {
										e.printStackTrace();
										
										db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12], purchasedData[0][13], purchasedData[0][14], purchasedData[0][15], purchasedData[0][16]);
										db.close();
										LogI("JSONObject Parse Failed : " + responseStr);
										ProgressDialogDismiss();
										resultPostInApp(3,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again."));
										return;
									}
									
									// Result 0 keeps the row, so iapBuyFinish can log and delete
									// it later. Result 1 deletes it as rejected. Result 2 and any
									// other value clear column 9, so the next run asks the server
									// again.
									switch (resultBill)
									{
										case 0:	// Successful
											db.close();
											ProgressDialogDismiss();
											String[] SuccessStateValue = new String[41];
											SuccessStateValue[13] = purchasedData[0][4];
											resultPostInApp(2,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
											return;
										case 1:	// Verification failed
											db.deletePurchase(purchasedData[0][0]);
											db.close();
											ProgressDialogDismiss();
											resultPostInApp(3,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed."));
											return;
										case 2:	// System is being checked.
											db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12], purchasedData[0][13], purchasedData[0][14], purchasedData[0][15], purchasedData[0][16]);
											db.close();
											ProgressDialogDismiss();
											resultPostInApp(3,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later."));
											return;											
										default:
											db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12], purchasedData[0][13], purchasedData[0][14], purchasedData[0][15], purchasedData[0][16]);
											db.close();
											ProgressDialogDismiss();
											resultPostInApp(3,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked."));
											return;
									}
								} else {									
									db.close();
									ProgressDialogDismiss();
									resultPostInApp(2,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
									return;
								}
							}
							else if("onRestore".compareTo(purchasedData[0][5]) == 0)
							{
								LogI("onRestore");
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(5,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
								return;
							}
							else if("onError".compareTo(purchasedData[0][5]) == 0)
							{
								LogI("onError");
								LogI("errorValue : " + purchasedData[0][6] + ", errorCode : " + purchasedData[0][7]);
								// Error rows are kept as a log entry before deletion, so the
								// failure still reaches the server on the next sendLog.
								String logData = strPostDataBuilder(2, purchasedData[0]);
								db.updateLogData(logData);
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], new InAppCallback.ErrorStateValue(purchasedData[0][6], "", purchasedData[0][7]));
								return;
							}
							else if("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0)
							{
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(4,purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], "User Canceled.");
								return;
							}
							else
							{
								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed"));
								return;
							}
						} else {
							LogI("processPurchasedData is nothing");
							db.close();
							ProgressDialogDismiss();
							return;
						}
					} finally {
						db.close();
						ProgressDialogDismiss();
					}
				}
				
			});
			sendThread.start();
		}
	}
	
	// Sending Log to Server.
	private void sendLog()
	{
		// Posts every queued log entry in turn. Each entry whose reply parses with result 0 or 2
		// is deleted. A null reply, a parse failure or any other result keeps it for a later call.
		LogI("sendLog");
		
		if (logThread == null || !logThread.isAlive())
		{
			logThread = new Thread(new Runnable() {
				public void run()
				{
					String[][] logData = null;
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					
					try
					{
						logData = db.getLogData();
						
						for(int i=0; i<logData.length; i++)
						{
							LogI("logData["+i+"][0] : " + logData[i][0]);
						}
						
						if(logData != null)
						{
							for(int i=0; i<logData.length; i++)
							{
								int resultLog = -1;
								// Column 0 holds the full JSON payload built earlier by
								// strPostDataBuilder. The destination is one of two Utility
								// strings, picked by isUseTestServer.
								String responseStr = sendToServer(logData[i][0], (isUseTestServer)? Utility.getString(7) : Utility.getString(6));
								
								if(responseStr != null)
								{
									try
									{
										JSONObject jsonObjectReceived = new JSONObject(responseStr);
										resultLog = jsonObjectReceived.getInt("result");
										
										String errormsg = jsonObjectReceived.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									} 
									catch (JSONException e) 
									{
										e.printStackTrace();
									}
								}
								else
								{
									LogI("responseStr is null");
								}
								
								// Results 0 and 2 remove the log entry.
								switch(resultLog)
								{
								case 0:
									db.deleteLogData(logData[i][0]);
									break;
								case 2:
									db.deleteLogData(logData[i][0]);
									break;
								default:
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
	 * Cancelable, so the user can dismiss it by hand. A later ProgressDialogShow then creates a
	 * new dialog.
	 */
	private ProgressDialog onCreateProgressDialog() 
	{
		ProgressDialog pDialog = null;
		pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Checking your billing information...");
		pDialog.setCancelable(true);
		return pDialog;
	}
	
	/**
	 * The check runs on the caller's thread but the dialog is built later on the UI thread, so two
	 * quick calls can each queue a dialog. Only the last one stays referenced by progressDialog.
	 */
	private synchronized void ProgressDialogShow() 
	{
		LogI("Show Dialog");
		if (progressDialog == null || !progressDialog.isShowing())
		{
			activity.runOnUiThread(new Runnable() {
				
				public void run() {
					try {
						progressDialog = onCreateProgressDialog();
						progressDialog.show();
					} catch (Exception e) {						
						e.printStackTrace();
					}
				}
			});			
		}
	}
	
	/**
	 * Dismissal is also queued to the UI thread, so it runs after any show that was queued
	 * earlier.
	 */
	private synchronized void ProgressDialogDismiss() 
	{
		LogI("Dismiss Dialog");
		activity.runOnUiThread(new Runnable() {
			
			public void run() {
				try {
					if(progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});		
	}
	
	// Create JSONObject to send Server. 
	private String strPostDataBuilder(int type, String[] datas)
	{
		// Type 1 builds the verification payload and type 2 the log payload. Both add the same
		// purchase fields after the shared device fields. Any other type returns only the shared
		// fields. An exception during the puts is printed, and the partly built JSON is still
		// returned.
		JSONObject jsonObjectPostData = new JSONObject(); 
	
		String appversion = "";
		try { 
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appversion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telManager.getLine1Number();
		String mac = GetMACAddress();
		// The state is 1 only for an onResultPurchase row and 2 for every other tag. It is only
		// sent in type-2 payloads.
		int state = 0;
		
		if("onResultPurchase".compareTo(datas[5]) == 0)
		{
			state = 1;
		}
		else
		{
			state = 2;
		}
			
		try
		{
			jsonObjectPostData.put("market", "samsungapps");
			jsonObjectPostData.put("appid", c2sAppID);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());
			
			// The mac and mdn keys are left out entirely when null, instead of being sent as JSON
			// null.
			if(mac != null) {
				jsonObjectPostData.put("mac", mac);
			}
			if(mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}
			jsonObjectPostData.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", datas[3]);	// uid
			jsonObjectPostData.put("did", DeviceIdentity.getDIDSynchronized(activity, false));
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("additionalInfo", datas[10]);
			
			switch(type)
			{
			case 1:			
				jsonObjectPostData.put("paymentid", datas[4]);	// paymentID
				jsonObjectPostData.put("purchaseid", datas[11]);	
				jsonObjectPostData.put("itemid", datas[12]);	
				jsonObjectPostData.put("verifyurl", datas[13]);	
				jsonObjectPostData.put("param1", datas[14]);	
				jsonObjectPostData.put("param2", datas[15]);	
				jsonObjectPostData.put("param3", datas[16]);	
				jsonObjectPostData.put("purchasedate", datas[8]);	// purchaseDate
				jsonObjectPostData.put("pid", datas[1]);			// pid
				break;
			case 2:
				jsonObjectPostData.put("state", state);
				if(state != 1)
				{
					// Joins columns 6 and 7 with a dash. A code of "100" and a message of
					// "Timeout" become "100-Timeout", and a null column becomes "null".
					jsonObjectPostData.put("marketerror", new StringBuilder(String.valueOf(datas[6])).append("-").append(datas[7]).toString());
				}
				jsonObjectPostData.put("paymentid", datas[4]);		// paymentID
				jsonObjectPostData.put("purchaseid", datas[11]);	
				jsonObjectPostData.put("itemid", datas[12]);	
				jsonObjectPostData.put("verifyurl", datas[13]);	
				jsonObjectPostData.put("param1", datas[14]);	
				jsonObjectPostData.put("param2", datas[15]);	
				jsonObjectPostData.put("param3", datas[16]);	
				jsonObjectPostData.put("purchasedate", datas[8]);	// purchaseDate
				jsonObjectPostData.put("pid", datas[1]);			// pid
				break;
			default:
				break;
			}
		}
		catch(Exception e) 
		{ 
			e.printStackTrace(); 
		}	
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		
		return jsonObjectPostData.toString();
	}
	
	/**
	 * Fills a 41-slot array: slot 0 "9", slot 1 "Plasma", slots 13, 15 and 20 from the inbox entry
	 * and slots 14 and 16 to 19 empty. The rest stay null. With a null entry the three inbox slots
	 * become empty strings.
	 */
	private String[] makeRestoreStateValue(InBoxVO inBoxVO)
	{
		String[] ret = new String[41];
		ret[0] = String.valueOf(9);
		ret[1] = "Plasma";
		ret[13] = inBoxVO != null ? inBoxVO.getPaymentId() : "";						// paymentID
		ret[14] = "";
		ret[15] = inBoxVO != null ? inBoxVO.getItemId() : "";
		ret[16] = "";
		ret[17] = "";
		ret[18] = "";
		ret[19] = "";
		ret[20] = inBoxVO != null ? inBoxVO.getPurchaseDate() : "";
		return ret;
	}
	
	/**
	 * Uses the same 41-slot layout as makeRestoreStateValue, with slots 13 to 20 filled from
	 * purchase row columns 4, 11 to 16 and 8.
	 */
	private String[] makeSuccessStateValue(String[] data)
	{
		String[] ret = new String[41];
		ret[0] = String.valueOf(9);
		ret[1] = "Plasma";
		ret[13] = data[4];		// paymentID
		ret[14] = data[11];		// purchaseid
		ret[15] = data[12];		// itemid
		ret[16] = data[13];		// verifyurl
		ret[17] = data[14];		// param1
		ret[18] = data[15];		// param2
		ret[19] = data[16];		// param3
		ret[20] = data[8];		// purchasedate
		return ret;
	}
	
	// Drives the purchase flow and stores its results.
	class PlasmaBillingView {
		
		/**
		 * Set by requestPurchaseItem and cleared by setDB. It holds the pid, quantity, uid and
		 * additionalInfo strings for the one purchase in flight.
		 */
		protected Bundle billingViewData = null;
				
		// Request item purchase.
		public void requestPurchaseItem(Bundle _selectedItem) {
			// Stores the bundle, then sets the init listener. That listener writes an error row if
			// the pid is missing and otherwise starts the purchase. If the IAP package is not
			// valid, nothing further happens and no row is written.
			LogI("PlasmaBillingView - requestPurchaseItem");
			billingViewData = _selectedItem;
			
			mSamsungIapHelper.setOnInitIapListener(new SamsungIapHelper.OnInitIapListener() {
				public void onSucceedInitIap() {		
					LogI("PlasmaBillingView requestPurchaseItem - onSucceedInitIap");
					mSamsungIapHelper.dismissProgressDialog();
					
					if (billingViewData == null || TextUtils.isEmpty(billingViewData.getString("pid"))) {
						LogI("There is no selected item");
						billingView.setDB("onError", null, Utility.in_app_purchase, "There is no selected item.");
						processPurchasedData();
					} else {
						mSamsungIapHelper.startPurchase(activity, 1, appid, billingViewData.getString("pid"));
					}
				}
			});
			
			if (mSamsungIapHelper.isValidIapPackage(activity)) {
				mSamsungIapHelper.showProgressDialog(activity);
				mSamsungIapHelper.startAccountActivity(activity);
			}
		}
		
		/**
		 * Writes one purchase row, keyed by a hash of the current millisecond time, combining the
		 * pending bundle with the purchase's ids when one is given. Without a purchase, the date
		 * is the current GMT time as yyyy-MM-dd HH:mm:ss and the id columns are empty. Column 9
		 * starts null so processPurchasedData will verify the row. A null billingViewData throws
		 * here.
		 */
		public void setDB(String result, PurchaseVO purchaseVO, String code, String msg) {
			
			String datelocal = "";
			if (purchaseVO != null) {
				datelocal = purchaseVO.getPurchaseDate();
			}
			else {
		    	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			    Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			    formatter.setCalendar(cal);
			    datelocal = formatter.format(cal.getTime());
			}
			
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			db.updatePurchase(DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())),billingViewData.getString("pid") ,billingViewData.getString("quantity"), billingViewData.getString("uid"),
					  (purchaseVO != null) ? purchaseVO.getPaymentId() : "",
					  result, code, msg, datelocal, null, billingViewData.getString("additionalInfo"),
					  (purchaseVO != null) ? purchaseVO.getPurchaseId() : "",
					  (purchaseVO != null) ? purchaseVO.getItemId() : "",
					  (purchaseVO != null) ? purchaseVO.getVerifyUrl() : "",
					  "","","");
		    db.close();
			// Cleared so that a stale bundle cannot be attached to the next result row.
			billingViewData = null;
		}
	}
}
