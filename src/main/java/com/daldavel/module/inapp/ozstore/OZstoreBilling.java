/*
 * Implements the DefaultBilling hooks for this store: it starts OZstoreBillingView with the
 * purchase details, then finishes whatever purchase row BillingDatabase holds afterwards. Column 5
 * of a purchase row names the outcome event. processPurchasedData reads the first row on a
 * background thread, may verify it against a server, then keeps, clears or deletes the row and
 * reports through resultPostInApp. Log rows are JSON strings built by strPostDataBuilder and
 * posted by sendLog on a second background thread, and they are deleted only when the server
 * accepts them. iapInitialize must run before iapBuyItem because it creates the shared static
 * intent.
 */
package com.daldavel.module.inapp.ozstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.util.DeviceIdentity;

import org.json.JSONException;
import org.json.JSONObject;

public class OZstoreBilling extends DefaultBilling
{
	public static final String Ver = "2.9.0";
	private static final int BUY_ITEM = 0;
	/**
	 * Shared static intent: iapInitialize builds it with appid, iapBuyItem adds purchase extras to
	 * it, and iapUninitialize sets it to null.
	 */
	private static Intent billingViewIntent = null;
	/**
	 * Holds the most recently created dialog; each show replaces it, and dismiss acts on whichever
	 * dialog it refers to at that moment.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * At most one processing thread and one log thread run at a time; a call made while one is
	 * alive is dropped rather than queued.
	 */
	private static Thread sendThread = null;
	private static Thread logThread = null;
	
	/**
	 * When true, resume processes any stored purchase row once and then resets the flag; nothing
	 * in this class sets it true.
	 */
	protected static boolean isCBSuccess = false;

	/**
	 * Sets the inherited VERSION to Ver, which strPostDataBuilder later sends as libver.
	 */
	public OZstoreBilling(Activity _activity) {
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
		// The intent is reused across purchases, so extras put here persist, and iapBuyItem
		// overwrites its own extras on each call.
		billingViewIntent = new Intent(activity, OZstoreBillingView.class);
		billingViewIntent.putExtra("appid", appid);
		// Returns 1 in every case.
		return 1;
	}

	@Override
	protected void iapUninitialize() 
	{
		LogI("uninitialize");
		CallBackRef = 0;
		appid = "";
		// Once the intent is cleared, iapBuyItem needs iapInitialize to run again before it can
		// launch the billing screen.
		billingViewIntent = null;
	}

	@Override
	protected void iapStoreStart() 
	{
		LogI("StoreStart");
		// Reads both tables up front and closes the database before acting, because the worker
		// threads open their own connections.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();
		String[][] logData = db.getLogData();
		db.close();
		// Pending purchase rows take priority: when one exists only it is processed, and stored
		// logs wait for a later call such as iapStoreEnd.
		if (purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "완료되지 못한 구매 프로세스를 진행합니다.", Toast.LENGTH_LONG).show();
				}
			});
			processPurchasedData();
		} else {
			if (logData != null && logData.length > 0) {
				sendLog();
			}
		}
	}

	@Override
	protected void iapStoreEnd() 
	{
		LogI("StoreEnd");
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = db.getLogData();
		db.close();
		// Only flushes logs; purchase rows left in the database are not touched here.
		if (logData != null && logData.length > 0) {
			sendLog();
		}
	}

	@Override
	protected void iapRestoreItem(String uid) {
		// Only logs the call.
		LogI("RestoreItem");
	}

	/**
	* 이전에 완료되지 못한 구매가 있으면 그것을 먼저 처리하고,
	* 없으면 결제 화면을 띄워 아이템 구매를 시작한다.
	*
	* @param pid 구매할 상품 아이디
	* @param quantity 구매 수량
	* @param uid 사용자 아이디
	* @param addtionalInfo 추가 하고 싶은 스트링 변수. 게임 서버로 전송됨
	*/
	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String addtionalInfo) 
	{
		LogI("BuyItem");
		
		// When checkNetworkState returns false, the call returns with no toast and no callback.
		if(checkNetworkState()){
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();
			// A leftover row blocks a new purchase: the leftover is finished instead, and the
			// requested item is not bought in this call.
			if (purchasedData != null && purchasedData.length > 0) {
				LogI("Found previous progress.");
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "결제가 완료되었으나 네트워크 불안정으로 아이템이 지급되지 않았을 수도 있어, 완료되지 못한 구매 프로세스를 진행합니다. 잠시 후 다시 실행해 주세요.", Toast.LENGTH_LONG).show();
					}
				});
				processPurchasedData();
			}
			else{
				try {
					// The finally block dismisses the dialog as soon as the launch is posted, so
					// it covers only this hand-off and not the billing screen.
					ProgressDialogShow();
					activity.runOnUiThread(new Runnable() {
						public void run() {
							billingViewIntent.putExtra("state", BUY_ITEM);
							billingViewIntent.putExtra("pid", pid);
							// Quantity travels as a string extra, while state travels as an int.
							billingViewIntent.putExtra("quantity", String.valueOf(quantity));
							billingViewIntent.putExtra("uid", uid);
							billingViewIntent.putExtra("addtionalInfo", addtionalInfo);
							billingViewIntent.putExtra("isUseTestServer", isUseTestServer);
							billingViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				            activity.startActivity(billingViewIntent);
						}
					});
				}finally{
					ProgressDialogDismiss();
				}
			}
		}
	}

	@Override
	protected void iapBuyFinish() 
	{
		LogI("BuyFinish, Send Log");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		// Turns the first stored purchase row into a type-2 log entry and deletes the row, so a
		// row kept after a successful verification is removed only here.
		String[][] purchasedData = db.getPurchaseData();
		
		if (purchasedData != null) {
			try {
				if (purchasedData.length > 0) {
						String logData = strPostDataBuilder(2, purchasedData[0]);
						db.updateLogData(logData);
						// The log is written before the row is deleted, so a failure between the
						// two steps keeps the purchase instead of losing it.
						db.deletePurchase(purchasedData[0][0]);
						db.close();
						sendLog();
				}
			} catch (Throwable e) {
				db.close();
				throw e;
			}
		}
		db.close();
	}

	@Override
	protected void pause() {
		LogI("pause");
	}

	@Override
	protected void resume() 
	{
		LogI("resume");
		// Rows are processed here only when the flag was raised; otherwise resume just logs.
		if(isCBSuccess)
		{
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();
			if (purchasedData != null && purchasedData.length > 0) {
				processPurchasedData();
			}
			// The flag is reset after the check, so one raise triggers at most one processing pass
			// from resume.
			isCBSuccess = false;
		}
	}

	/**
	* 구매한 정보를 이용해 프로세스를 진행한다.
	* 검증을 진행하고, 검증결과에 따라 콜백을 호출한다.
	*/
	private void processPurchasedData()
	{
		LogI("processPurchasedData");
		// Starts a thread only when none is running; a second call during processing returns at
		// once, and the row is picked up only by a later trigger.
		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try {
						// Runs on the worker thread; show and dismiss post their work to the UI
						// thread.
						ProgressDialogShow();
						String[][] purchasedData = db.getPurchaseData();
						if (purchasedData == null || purchasedData.length <= 0) {
							//Log->return
							LogI("processPurchasedData is nothing");
							db.close();
							ProgressDialogDismiss();
							return;
						}
						LogI("processPurchasedData - autoVerify : " + autoVerify);
						// Every row must have at least 13 columns, since indexes 0 to 12 are
						// logged for each one; only row 0 is acted on below.
						for(int y = 0; y < purchasedData.length; ++y)
						{
							LogI("purchasedData[" + y + "][0] : "  + purchasedData[y][0]);
							LogI("purchasedData[" + y + "][1] : "  + purchasedData[y][1]);
							LogI("purchasedData[" + y + "][2] : "  + purchasedData[y][2]);
							LogI("purchasedData[" + y + "][3] : "  + purchasedData[y][3]);
							LogI("purchasedData[" + y + "][4] : "  + purchasedData[y][4]);
							LogI("purchasedData[" + y + "][5] : "  + purchasedData[y][5]);
							LogI("purchasedData[" + y + "][6] : "  + purchasedData[y][6]);
							LogI("purchasedData[" + y + "][7] : "  + purchasedData[y][7]);
							LogI("purchasedData[" + y + "][8] : "  + purchasedData[y][8]);
							LogI("purchasedData[" + y + "][9] : "  + purchasedData[y][9]);
							LogI("purchasedData[" + y + "][10] : " + purchasedData[y][10]);
							LogI("purchasedData[" + y + "][11] : " + purchasedData[y][11]);
							LogI("purchasedData[" + y + "][12] : " + purchasedData[y][12]);
						}
						//onResultPurchase
						if("onResultPurchase".compareTo(purchasedData[0][5]) == 0)
						{
							//Log
							LogI("onResultPurchase");
							if(autoVerify)
							{
								//검증
								//return value - 0 : success, 1 : fail - delete db, 2 : else
								String responseStr = null;
								// Column 9 caches the server response: a stored response is reused
								// without a new request, and the branches below set it back to
								// null whenever the result should be fetched again.
								if(purchasedData[0][9] == null)
								{
									String sendData = strPostDataBuilder(1, purchasedData[0]);
									String c2sUrl = (isUseTestServer? Utility.getString(4) : Utility.getString(3));
									responseStr = sendToServer(sendData, c2sUrl);
									// The response is saved before parsing, so a later run reuses
									// it instead of sending the verification request again.
									db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], responseStr, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12]);
								}
								else
									responseStr = purchasedData[0][9];
								
								int result = -1;
								try{
									// A missing response becomes an empty string, which fails to
									// parse and ends in the error-8 branch.
									if(responseStr == null)
										responseStr = "";
									JSONObject jsonResponse = new JSONObject(responseStr);
									// getInt throws when result is absent or not numeric, which
									// also takes the error-8 path.
									result = jsonResponse.getInt("result");
									String errormsg = jsonResponse.optString("errormsg");
									LogI("ErrorMsg : " + errormsg);
								} catch (JSONException e) {
									e.printStackTrace();
									// Clears the cached response so the next run asks the server
									// again.
									db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12]);
									db.close();
									LogI("JSONObject Parse Failed : "+responseStr);
									ProgressDialogDismiss();
									InAppCallback.ErrorStateValue error = new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again.");
									//콜백 호출
									resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], error);
									return;
								}
								// Result 0 reports success but keeps the row until iapBuyFinish
								// logs and deletes it; 1 deletes the row; 2 and any other value
								// clear the cache and report a retryable error. Example: a
								// response of {"result":1} deletes the row and reports c2s error
								// 1.
								switch(result)
								{
									case 0:			//success
										// This method passes callback code 2 for success, 3 for
										// errors, 4 for cancel and 5 for restore.
										db.close();
										ProgressDialogDismiss();
										//콜백 호출
										resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
										break;
									case 2:
										db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12]);
										db.close();
										ProgressDialogDismiss();
										InAppCallback.ErrorStateValue error2 = new InAppCallback.ErrorStateValue("c2s", "2", "검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
										//콜백 호출
										resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], error2);
										break;
									
									case 1:			//fail
										db.deletePurchase(purchasedData[0][0]);
										db.close();
										ProgressDialogDismiss();
										InAppCallback.ErrorStateValue error1 = new InAppCallback.ErrorStateValue("c2s", "1", "검증 실패");
										resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], error1);
										break;
									
									default:
										db.updatePurchase(purchasedData[0][0], purchasedData[0][1], purchasedData[0][2], purchasedData[0][3], purchasedData[0][4], purchasedData[0][5], purchasedData[0][6], purchasedData[0][7], purchasedData[0][8], null, purchasedData[0][10], purchasedData[0][11], purchasedData[0][12]);
										db.close();
										ProgressDialogDismiss();
										InAppCallback.ErrorStateValue error3 = new InAppCallback.ErrorStateValue("c2s", "3", "서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
										//콜백 호출
										resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], error3);
										break;
								}
							}
							else{
								//검증 없이 바로 성공 콜백
								db.close();
								// Without autoVerify the row is reported as a success without any
								// request and, as with a verified success, stays stored for
								// iapBuyFinish.
								ProgressDialogDismiss();
								resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
							}
						}
						//onRestore
						else if("onRestore".compareTo(purchasedData[0][5]) == 0)
						{
							//LOG
							LogI("onRestore");
							//콜백 호출
							db.deletePurchase(purchasedData[0][0]);
							db.close();
							ProgressDialogDismiss();
							// Restore deletes the row before reporting, so it is never reported
							// twice.
							resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], makeSuccessStateValue(purchasedData[0]));
						}
						//onError
						else if("onError".compareTo(purchasedData[0][5]) == 0)
						{
							//LOG
							LogI("onError");
							LogI("errorValue : " + purchasedData[0][6] + ", errorCode : " + purchasedData[0][7]);
							
							// An error row becomes a type-2 log carrying marketerror built from
							// columns 6 and 7 before it is deleted, so the failure still reaches
							// the log server.
							String logData = strPostDataBuilder(2, purchasedData[0]);
							db.updateLogData(logData);
							db.deletePurchase(purchasedData[0][0]);
							db.close();
							ProgressDialogDismiss();
							// makeErrorMsg receives column 6 and then column 7, so column 6 must
							// be 1 for a specific message.
							InAppCallback.ErrorStateValue error = new InAppCallback.ErrorStateValue(purchasedData[0][6], purchasedData[0][7], makeErrorMsg(purchasedData[0][6], purchasedData[0][7]));
							//콜백 호출
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], error);
						}
						//onPurchaseCancel
						else if("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0)
						{
							// Cancel deletes the row and passes a plain string rather than an
							// ErrorStateValue.
							db.deletePurchase(purchasedData[0][0]);
							db.close();
							ProgressDialogDismiss();
							//콜백 호출
							resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], "User Canceled.");
						}
						else			//else, purchase error
						{
							// Any other event name deletes the row and reports c2s error 7.
							db.deletePurchase(purchasedData[0][0]);
							db.close();
							ProgressDialogDismiss();
							InAppCallback.ErrorStateValue error7 = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
							resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][10], error7);
						}
					} finally {
						// Runs on every exit, including early returns and thrown exceptions, so
						// the database ends closed and the dialog dismissed even if a branch
						// throws.
						db.close();
						ProgressDialogDismiss();
					}
				}
			});
			sendThread.start();
		}
	}
	

	/**
	* 저장된 로그 데이터를 서버로 전송하고,
	* 서버 응답 결과에 따라 전송된 로그 데이터를 지운다.
	*/
	private void sendLog()
	{
		//Log send to server
		LogI("sendLog");
		// Same single-thread guard as processPurchasedData, but for log uploads.
		if(logThread == null || !logThread.isAlive())
		{
			logThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					try {
						String[][] logData = db.getLogData();
						for(int y = 0; logData != null && y < logData.length; ++y)
						{
							LogI("logData["+y+"][0] : " + logData[y][0]);
						}
						if(logData != null) {
							for(int i = 0; i < logData.length; ++i) {
								int result = -1;
								String responseStr = null;
								// The log URL is chosen by isUseTestServer like the verification
								// URL, but through different Utility indexes.
								String c2sUrl = (isUseTestServer? Utility.getString(6) : Utility.getString(5));
								// Column 0 of each log row is both the JSON payload sent and the
								// key used to delete it.
								responseStr = sendToServer(logData[i][0], c2sUrl);
								if(responseStr != null){
									try{
										JSONObject jsonResponse = new JSONObject(responseStr);
										result = jsonResponse.getInt("result");
										String errormsg = jsonResponse.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}else{
									LogI("responseStr is null");
								}
								// Results 0 and 2 delete the log; -1 from a null or unparsable
								// response, and any other value, keep it for a later sendLog.
								// Example: a response of {"result":3} leaves the row in place.
								switch(result)
								{
								case 0 :		//success
									db.deleteLogData(logData[i][0]);//DB delete
									break;
								case 2 :
									db.deleteLogData(logData[i][0]);//DB delete
									break;
								default:
									break;
								}
							}
						}
					} finally {
						db.close();
					}
				}
			});
			logThread.start();
		}
	}
	
	/**
	* @descript : return onCreateProgressDialog
	*/
	private ProgressDialog onCreateProgressDialog() 
	{
		ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("결제 정보를 확인하고 있습니다...");
		// Lets the back key close the dialog before dismiss is called.
		pDialog.setCancelable(true);
		
		return pDialog;
	}
	
	/**
	* @descript : show progress dialog
	*/
	private synchronized void ProgressDialogShow() 
	{
		LogI("Show Dialog");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// A fresh dialog replaces the stored reference on each show.
					progressDialog = onCreateProgressDialog();
					progressDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	* @descript : dismiss progress dialog
	*/
	private synchronized void ProgressDialogDismiss() 
	{
		LogI("Dismiss Dialog");
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions are swallowed, which covers a dismiss that runs before any dialog
					// exists and progressDialog is still null.
					progressDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	/**
	* 대략적으로 사용될 것 같은 정보를 모아서 json 포맷으로 변경한다.
	*
	* @return 모아진 json 포맷을 String 으로 넘겨준다.
	*/
	private String strPostDataBuilder(int type, String[] datas)
	{
		// Fields common to both types are always added. Types 1 and 2 both add apiver, aid, pid,
		// datelocal, ukey and txid, and only type 2 adds state and marketerror; any other type
		// gets only the common fields.
		JSONObject jsonObjectPostData = new JSONObject();
		// Stays empty if the package lookup fails.
		String appversion = "";
		try {
			PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appversion = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telManager.getLine1Number();				// mdn
        String mac = GetMACAddress();
        // Example: a row whose column 5 is onError, with columns 6 and 7 holding 1 and 15, gives
        // state 2 and marketerror 1-15; an onResultPurchase row gives state 1 and no marketerror.
        int state = 2;
        if("onResultPurchase".compareTo(datas[5]) == 0)
        	state = 1;
		try {
			jsonObjectPostData.put("market", "oz");
			jsonObjectPostData.put("appid", c2sAppID);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());
			// The mac and mdn keys are left out entirely when their value is null.
			if(mac != null){
				jsonObjectPostData.put("mac",  mac);
			}
			if(mdn != null){
				jsonObjectPostData.put("mdn", mdn);
			}
			jsonObjectPostData.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", datas[3]);
			jsonObjectPostData.put("did", DeviceIdentity.getDIDSynchronized(activity, false));
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("addtionalInfo", datas[10]);
			switch(type) {
				case 1 : // verification request
					jsonObjectPostData.put("apiver", 1);
					jsonObjectPostData.put("aid", appid);
					jsonObjectPostData.put("pid", datas[1]);
					jsonObjectPostData.put("datelocal", datas[8]);
					jsonObjectPostData.put("ukey", datas[11]);
					jsonObjectPostData.put("txid", datas[12]);
					break;
				case 2 : // log
					jsonObjectPostData.put("apiver", 1);
					jsonObjectPostData.put("aid", appid);
					jsonObjectPostData.put("pid", datas[1]);
					jsonObjectPostData.put("datelocal", datas[8]);
					jsonObjectPostData.put("state", state);
					jsonObjectPostData.put("ukey", datas[11]);
					jsonObjectPostData.put("txid", datas[12]);
					if(state != 1)
						jsonObjectPostData.put("marketerror", datas[6]+"-"+datas[7]);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());
		return jsonObjectPostData.toString();
	}
	
	/**
	* 구매 성공시 콜백에 전송될 데이터를 만든다.
	*
	* @return 정상적인 구매 데이터가 리턴 된다.
	*/
	private String[] makeSuccessStateValue(String datas[])
	{
		// Only slots 0, 1, 8, 37 and 38 are filled; the other 36 of the 41 slots stay null.
		String[] ret = new String[41];
		
		ret[0] = String.valueOf(4);		//MarketType(Enum)
		ret[1] = "OZstore";				//MarketName                                          
	    ret[8] = datas[8];
	    
	    /************************************************************************************/
	    /******************************FOR OZstore Purchase**********************************/
	    /************************************************************************************/
	    ret[37] = datas[11];			//Ukey
	    ret[38] = datas[12];			//txid
		return ret;
	}
	
	/**
	* 구매 실패에 관한 에러메세지를 만든다.
	*
	* @return 구매 실패에 대한 메세지를 넘겨 준다.
	*/
	private String makeErrorMsg(String errorCode, String errorValue)
	{
		// Both values start at -1, so a parse failure falls through to the generic message.
		int intErrorCode = -1;
		int intErrorValue = -1;
		String errorMsg = "구매요청에 실패 하였습니다.";

		try {
			intErrorCode = Integer.parseInt(errorCode);
			intErrorValue = Integer.parseInt(errorValue);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Only a first argument of 1 selects a specific message by the second. For example, ("1",
		// "15") gives the already-purchased message, while ("1", "13") and ("2", "15") keep the
		// default.
		if(intErrorCode == 1)
		{
			switch(intErrorValue){
				case 1 : errorMsg = "미 등록된 서버 IP입니다."; break;
				case 2 : errorMsg = "고객님은 LGU+ 회원이 아닙니다. 사용이 불가합니다"; break;
				case 3 : errorMsg = "고객님은 단말정지 상태입니다."; break;
				case 4 : errorMsg = "고객님은 선불가입자 입니다."; break;
				case 5 : errorMsg = "해당 상품은 판매가 종료되었습니다"; break;
				case 6 : errorMsg = "월간 이용 한도금액이 초과되었습니다. 다음달에 이용해 주세요."; break;
				case 7 : errorMsg = "상품당 이용 한도금액이 초과되었습니다. 다음달에 이용해 주세요."; break;
				case 8 : errorMsg = "요금제에 따른 이용 한도가 초과되었습니다. 자세한 문의는 고객센터로 문의 주시기 바랍니다."; break;
				case 9 : errorMsg = "상품이 존재하지 않습니다."; break;
				case 10 : errorMsg = "상품의 잔여개수가 0개 입니다."; break;
				case 11 : errorMsg = "시스템 점검 중입니다."; break;
				case 12 : errorMsg = "테스트폰이 아닌데 검증 상품 구매가능 여부를 요청 할 경우"; break;
				case 15 : errorMsg = "이미 구매한 상품입니다."; break;
				case 16 : errorMsg = "판매자 싸이트 접속 실패입니다. 판매자에게 문의하세요. 판매자 연락처는 상품 상세정보를 확인하세요."; break;
				case 17 : errorMsg = "만료일이 경과하였습니다."; break;
				case 18 : errorMsg = "해당 단말에서는 정식판 상품을 사용할 수 없습니다."; break;
				case 20 : errorMsg = "잘못된 메시지 형식입니다."; break;
				case 23 : errorMsg = "테스트 상품의 상태값이 미설정되어 있습니다."; break;
				case 24 : errorMsg = "요청하신 상품은 소멸성 아이템 상품이 아닙니다."; break;
				case 26 : errorMsg = "해당 국번은 차단대상입니다."; break;
				case 27 : errorMsg = "해당 상품은 구매가 불가능합니다."; break;
				case 28 : errorMsg = "상품 개발자 아이디가 일치하지 않습니다."; break;
				case 29 : errorMsg = "접속아이피는 해당 어플을 사용할 권한이 없습니다."; break;
				case 30 : errorMsg = "해당 URI에서 지원하지 않는 HTTP 메소드 입니다."; break;
				case 31 : errorMsg = "고객님의 안전한 구매를 위해 일시적으로 결제가 차단되었습니다. 궁금하신 사항은 고객센터(114)에 문의하세요."; break;
				case 32 : errorMsg = "해당 ukey는 존재하지 않습니다."; break;
				case 33 : errorMsg = "Ukey 유효 시간이 경과 되었습니다."; break;
				case 34 : errorMsg = "법인폰은 사용하실 수 없습니다."; break;
			}
		}
		return errorMsg;
	}
}
