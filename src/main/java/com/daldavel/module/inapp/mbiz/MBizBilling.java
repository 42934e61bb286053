/*
 * Connects a purchase screen run by MoActivity to the DefaultBilling callbacks by saving each
 * outcome as a row in a local BillingDatabase and reporting it later. iapBuyItem fills the shared
 * billingData bundle and launches MoActivity. The inner view then writes a purchase row from its
 * update-game runnable, or resume writes an error row when none exists. processPurchasedData reads
 * the first row on a worker thread and reports it through resultPostInApp. Finished and failed
 * purchases become JSON log rows that sendLog posts to a server, so iapInitialize must run before
 * any purchase.
 */
package com.daldavel.module.inapp.mbiz;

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
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.util.DeviceIdentity;
import com.mbizglobal.MoActivity;
import com.mbizglobal.MoActivityInf;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.SimpleTimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class MBizBilling extends DefaultBilling {
	public static final String Ver = "2.9.0";

	/**
	 * Static, so every instance shares the same dialog. Both creation and dismissal happen in
	 * tasks posted to the UI thread.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Each thread field lets its method skip starting a second worker while one is alive. A
	 * request made during a run is dropped, not queued.
	 */
	private static Thread sendThread = null;
	private static Thread logThread = null;

	/**
	 * iapUninitialize sets billingView and billingData to null. The buy, license and resume paths
	 * therefore need a new constructor call and iapInitialize afterwards.
	 */
	private static MBizBillingView billingView = null;
	private static Bundle billingData = null;

	/**
	 * isBilling is set when a purchase screen is launched. resume consumes it only while isStore
	 * is also true, so a resume outside a store session leaves it set.
	 */
	private static boolean isBilling = false;
	private static boolean isStore = false;

	public MBizBilling(Activity _activity) {
		super(_activity);

		VERSION = Ver;

		billingView = new MBizBillingView(_activity);
	}

	/**
	 * Starts every purchase from an empty billingData bundle and only stores appid in the view. It
	 * returns 1 in every case.
	 */
	protected int iapInitialize(String[] pids, String _appid, boolean _autoVerify, int cbRef) {
		LogI("initialize");

		appid = _appid;

		autoVerify = _autoVerify;

		CallBackRef = cbRef;
		billingData = new Bundle();
		billingView.launchView(appid);

		return 1;
	}

	protected void iapUninitialize() {
		LogI("uninitialize");

		billingView.destroyView();

		CallBackRef = 0;
		LicenseCallbackRef = 0;
		licenseCallback = null;

		appid = "";
		billingView = null;
		billingData = null;
	}

	/**
	 * A pending purchase row takes precedence: it is reported again and logs are left alone.
	 * Pending logs are uploaded only when no purchase row exists.
	 */
	protected void iapStoreStart() {
		LogI("StoreStart");

		isStore = true;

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
		} else if(logData != null && logData.length > 0){
			sendLog();
		}
	}

	protected void iapStoreEnd() {
		LogI("StoreEnd");

		isStore = false;

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] logData = db.getLogData();
		db.close();

		if(logData != null && logData.length > 0) {
			sendLog();
		}
	}

	protected void iapRestoreItem(String uid) {
		LogI("RestoreItem");
	}

	/**
	 * When checkNetworkState is false, nothing happens and no callback is made. Any stored
	 * purchase row blocks a new purchase; that row is reported instead.
	 */
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String addtionalInfo) {
		LogI("BuyItem");

		if(checkNetworkState()) {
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
			} else {
				// Show and dismiss both post UI work, so the dialog closes as soon as the launch
				// is queued. It does not wait for the purchase result.
				try {
					ProgressDialogShow();

					isBilling = true;

					activity.runOnUiThread(new Runnable() {
						public void run() {
							// Quantity is stored as text and parsed back with Integer.valueOf when
							// the row is reported.
							billingData.putString("pid", pid);
							billingData.putString("quantity", String.valueOf(quantity));
							billingData.putString("uid", uid);
							billingData.putString("addtionalInfo", addtionalInfo);
							billingView.requestPurchaseItem(billingData);
						}
					});
				} finally {
					ProgressDialogDismiss();
				}
			}
		}
	}

	/**
	 * Converts the first purchase row into a type-2 log entry keyed by the hash of its JSON,
	 * deletes the row, and starts the upload. When there are no rows, it only closes the database.
	 */
	protected void iapBuyFinish() {
		LogI("BuyFinish, Send Log");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();

		try {
			if(purchasedData != null && purchasedData.length > 0) {
				String logData = strPostDataBuilder(2, purchasedData[0]);
				db.updateLogData(makeHash(logData), logData);
				db.deletePurchase(purchasedData[0][0]);
				db.close();
				sendLog();
			}
		} finally {
			db.close();
		}
	}

	protected void iapAuthorizeLicense() {
		LogI("AuthorizeLicense");

		billingView.authorizeLicense();
	}

	protected void pause() {
		LogI("pause");
	}

	protected void resume() {
		LogI("resume");

		// isBilling is cleared before the view checks the result, so a second resume in the same
		// session does not report the purchase twice.
		if (isStore && isBilling) {
			isBilling = false;
			billingView.resumed();
		}
	}

	/**
	 * Owns the MoActivityInf instance. The runnable it registers records a successful purchase row
	 * carrying the eMoney value that MoActivityInf reports.
	 */
	class MBizBillingView {
		/**
		 * requestPurchaseItem replaces this with the outer billingData bundle. setDB then reads
		 * the current purchase's pid, quantity, uid and addtionalInfo from it.
		 */
		private Bundle billingViewData = new Bundle();

		private MoActivityInf mbiz = null;
		Activity billingViewActivity = null;
		String appid = null;
		String bindMsg = null;
		String receiptItemId = null;
		String receiptPayInfoNo = null;
		String receiptCommodityId = null;
		int bindRetryCnt = 0;

		public MBizBillingView(Activity _activity) {
			billingViewActivity = _activity;

			billingViewActivity.runOnUiThread(new Runnable() {
				public void run() {
	    			// Created inside a UI-thread task, so mbiz stays null until that task has run.
	    			mbiz = new MoActivityInf(billingViewActivity);

	    			mbiz.setUpdateGameThread(new Runnable() {
	    				public void run() {
	    					LogI("setUpdateGameThread");

	    					LogI("isUnlockSuccess : " + mbiz.isUnlockSuccess());
	    					LogI("getCurrentCredit : " + mbiz.getCurrentCredit());
	    					LogI("getCurrentUnitString : " + mbiz.getCurrentUnitString());
	    					LogI("getGameCode : " + mbiz.getGameCode());
	    					LogI("getGameMode : " + mbiz.getGameMode());
	    					LogI("GetTime : " + mbiz.GetTime());

	    					float eMoney = mbiz.getEMoneyUnit();
	    					LogI("getEMoneyUnit : " + eMoney);

	    					setDB("onResultPurchase", String.valueOf(eMoney), null, null);
	    				}
	    			});
				}
			});
		}

		public void launchView(String _appid) {
			appid = _appid;
		}

		public void authorizeLicense() {

		}

		/**
		 * The purchase result does not come back through onActivityResult. It comes from the
		 * registered runnable, or from resumed when no row was written.
		 */
		public void requestPurchaseItem(final Bundle purchaseData) {
			billingViewData = purchaseData;

			billingViewActivity.runOnUiThread(new Runnable() {
				public void run() {
					Intent libIntent = new Intent(billingViewActivity, MoActivity.class);
					libIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					billingViewActivity.startActivity(libIntent);
				}
			});
		}

		public void resumed() {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();

			// If no row was written by the time the host resumes, the attempt is recorded as an
			// error with type c2s and code 7. processPurchasedData then reports it with callback
			// type 3 ("Buy failed.") and queues a log entry.
			if(purchasedData == null || purchasedData.length <= 0) {
				setDB("onError", "0", "c2s", "7");
			}

			processPurchasedData();
		}

		public void destroyView() {

		}

		/**
		 * Writes one purchase row. processPurchasedData reads it back by position: [0] id, [1]
		 * pid, [2] quantity, [3] uid, [4] addtionalInfo, [5] result, [6] eMoney, [7] date, [8]
		 * error type, [9] error code.
		 */
		private void setDB(String result, String eMoney, String cbType, String code) {
			LogI("setDB");

			// The date is formatted in GMT as yyyy-MM-dd HH:mm:ss, whatever the device time zone.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Calendar cal = Calendar.getInstance(new SimpleTimeZone(0, "GMT"));
			formatter.setCalendar(cal);
			String datelocal = formatter.format(cal.getTime());

			BillingDatabase db = new BillingDatabase(billingViewActivity.getApplicationContext());
			// The row id is the hash of the current time in milliseconds.
			db.updatePurchase(DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis())),
				billingViewData.getString("pid"),
				billingViewData.getString("quantity"),
				billingViewData.getString("uid"),
				billingViewData.getString("addtionalInfo"),
				result,
				eMoney,
				datelocal,
				cbType,
				code,
				null);
			db.close();
		}
	}

	/**
	 * Only the first stored row is acted on per run; any others are only logged. Success leaves
	 * the row in place until iapBuyFinish deletes it, which is why a later iapBuyItem reports
	 * "Found previous progress". The error, cancel and unknown branches delete the row.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");

		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread(new Runnable() {
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

					try {
						ProgressDialogShow();

						String[][] purchasedData = db.getPurchaseData();

						if(purchasedData != null && purchasedData.length > 0) {
							LogI("processPurchasedData - autoVerify : " + autoVerify);

							//db data log...
							for(int y = 0; y < purchasedData.length; y++) {
								// Each row is read up to index 10, so every row must have at least
								// 11 columns.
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

							if("onResultPurchase".compareTo(purchasedData[0][5]) == 0) {
								LogI("onResultPurchase");

								if(autoVerify) {
									//autoVerification function
									int resultBill = 0;

									// With resultBill at 0, the Success case runs. Cases 2 and
									// default rewrite the row unchanged so it stays for a later
									// retry, while case 1 deletes it.
									switch (resultBill) {
										case 0: //Success
											db.close();
											ProgressDialogDismiss();
											// A quantity that is not numeric makes Integer.valueOf
											// throw. The finally block still closes the database
											// and dismisses the dialog.
											resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));

											break;

										case 1: //Fail
											db.deletePurchase(purchasedData[0][0]);
											db.close();
											ProgressDialogDismiss();
											InAppCallback.ErrorStateValue errorStateValue1 = new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed.");
											resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue1);

											break;

										case 2: //Network Error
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
											InAppCallback.ErrorStateValue errorStateValue2 = new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later.");
											resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue2);

											break;

										default: //System Error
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
											InAppCallback.ErrorStateValue errorStateValue3 = new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked.");
											resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue3);

											break;
									}
								} else {
									//success
									db.close();
									ProgressDialogDismiss();
									resultPostInApp(2, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
								}
							} else if("onRestore".compareTo(purchasedData[0][5]) == 0) { // never called
								LogI("onRestore");

								db.deletePurchase(purchasedData[0][0]);
								db.close();
								ProgressDialogDismiss();

								if(autoVerify) {
									resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
								} else {
									resultPostInApp(5, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], makeSuccessStateValue(purchasedData[0]));
								}
							} else if("onError".compareTo(purchasedData[0][5]) == 0) {
								LogI("onError");
								LogI("errorType : " + purchasedData[0][8] + ", errorCode : " + purchasedData[0][9]);

								// The log entry is built before the row is deleted, while its
								// error type and code are still available.
								String logData = strPostDataBuilder(2, purchasedData[0]);
								db.updateLogData(makeHash(logData), logData);
								db.deletePurchase(purchasedData[0][0]);
								db.close();

								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue(purchasedData[0][8], purchasedData[0][9], "Buy failed.");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue);
							} else if("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0) {
								db.deletePurchase(purchasedData[0][0]);
								db.close();

								ProgressDialogDismiss();
								resultPostInApp(4, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], "User Canceled.");
							} else {
								//never called
								db.deletePurchase(purchasedData[0][0]);
								db.close();

								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
								resultPostInApp(3, purchasedData[0][1], Integer.valueOf(purchasedData[0][2]), purchasedData[0][3], purchasedData[0][4], errorStateValue);
							}
						} else {
							LogI("processPurchasedData is nothing");

							db.close();
							ProgressDialogDismiss();
						}
					} finally {
						// Repeats the close and dismiss already done in each branch, so both still
						// happen when a branch throws.
						db.close();
						ProgressDialogDismiss();
					}
				}
			});

			sendThread.start();
		}
	}

	/**
	 * Posts the payload in column 1 of every log row. A row is deleted only when the response's
	 * result is 0 or 2. A null response, unparsable JSON or any other result leaves resultLog at
	 * -1 or that value, and the row is kept. For example, {"result":1} keeps the row for the next
	 * sendLog.
	 */
	private void sendLog() {
		LogI("sendLog");

		if(logThread == null || !logThread.isAlive()) {
			logThread = new Thread(new Runnable() {
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

					try {
						String[][] logData = db.getLogData();

						for(int y = 0; logData != null && y < logData.length; y++) {
							LogI("logData[" + y + "][0] : " + logData[y][0]);
							LogI("logData[" + y + "][1] : " + logData[y][1]);
						}

						if(logData != null) {
							for(int i = 0; i < logData.length; i++) {
								// isUseTestServer chooses which of the two Utility strings is used
								// as the destination.
								String responseStr = sendToServer(logData[i][1], isUseTestServer ? Utility.getString(6) : Utility.getString(5));
								int resultLog = -1;

								if(responseStr != null){
									try {
										JSONObject toBeParsed = new JSONObject(responseStr);

										resultLog = toBeParsed.getInt("result");
										String errormsg = toBeParsed.optString("errormsg");

										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								} else {
									LogI("responseStr is null");
								}

								switch (resultLog) {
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
					} finally {
						db.close();
					}
				}
			});

			logThread.start();
		}
	}

	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog pDialog = new ProgressDialog(activity);

		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Checking your billing information...");
		pDialog.setCancelable(true);

		return pDialog;
	}

	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");

		// The check runs on the calling thread, but creation and show happen in a posted UI task.
		// synchronized only covers the check and the posting.
		if (progressDialog == null || !progressDialog.isShowing()) {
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

	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");

		// The dismissal is posted, so it acts on whichever dialog progressDialog refers to when
		// the task runs.
		activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Builds the JSON for a log upload. state is 1 for onResultPurchase and 2 otherwise. For types
	 * 1 and 2 it adds the date and eMoney. For state 2 it also adds marketerror as type-code: a
	 * row with c2s and 7 gives "c2s-7".
	 */
	private String strPostDataBuilder(int type, String[] datas) {
		JSONObject jsonObjectPostData = new JSONObject();
		String appversion = "";

		try {
			PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// appversion stays empty if the package lookup fails.
			appversion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telManager.getLine1Number();
		String mac = GetMACAddress();

		int state;

		if("onResultPurchase".compareTo(datas[5]) == 0) {
			state = 1;
		} else {
			state = 2;
		}

		try {
			jsonObjectPostData.put("market", "mbiz");
			jsonObjectPostData.put("appid", c2sAppID);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());

			// mac and mdn are left out of the JSON when null rather than sent as null.
			if(mac != null) {
				jsonObjectPostData.put("mac", mac);
			}

			if(mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}

			jsonObjectPostData.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", datas[3]);
			jsonObjectPostData.put("did", DeviceIdentity.getDIDSynchronized(activity, false));
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("addtionalInfo", datas[4]);

			switch(type) {
				case 1 :
				case 2 :
					jsonObjectPostData.put("state", state);
					jsonObjectPostData.put("purchasedate", datas[7]);
					jsonObjectPostData.put("emoney", datas[6]);

					if(state != 2) {
						//nothing
					} else {
						jsonObjectPostData.put("marketerror", new StringBuilder(String.valueOf(datas[8])).append("-").append(datas[9]).toString());
					}

					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}

	private String[] makeSuccessStateValue(String[] data) {
		// Only slots 0, 1, 29 and 30 are filled: 29 holds eMoney and 30 the purchase date. The
		// other 37 stay null.
		String[] ret = new String[41];
		ret[0] = String.valueOf(13);
		ret[1] = "Mbiz";
		ret[29] = data[6];
		ret[30] = data[7];

		return ret;
	}
}
