/*
 * Runs in-app purchases and license checks through the ALMLClient market library, storing each
 * market result as a BillingDatabase row before reporting it. A buy fills the shared billingData
 * bundle and asks KDDIBillingView to bind and issue a receipt; the receipt callback stores the
 * outcome with setDB. processPurchasedData then reads the first stored row on a worker thread,
 * optionally verifies it with a server, and reports through resultPostInApp. Finished or failed
 * purchases become JSON log rows that sendLog posts on its own thread. The dialog, threads, view,
 * bundle and flags are static, and iapInitialize must run before iapBuyItem because it creates
 * billingData.
 */
package com.daldavel.module.inapp.kddi;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.kddi.market.alml.lib.ALMLClient;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class KDDIBilling extends DefaultBilling {
	/**
	 * Copied into VERSION by the constructor; strPostDataBuilder sends it as libver.
	 */
	public final static String Ver = "2.9.0";

	/**
	 * Spinner shown while a purchase is handled; it is created, shown and dismissed on the UI
	 * thread by ProgressDialogShow and ProgressDialogDismiss.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Worker running processPurchasedData; a new one starts only when this is null or has
	 * finished.
	 */
	private static Thread sendThread = null;
	/**
	 * Worker running sendLog; a new one starts only when this is null or has finished.
	 */
	private static Thread logThread = null;
	/**
	 * Set by the constructor and nulled by iapUninitialize; purchase processing and the market
	 * callbacks reach the view through this field.
	 */
	private static KDDIBillingView billingView = null;
	/**
	 * Purchase request (pid, quantity, uid, addtionalInfo) handed to the view; created by
	 * iapInitialize, so iapBuyItem before it would call putString on null.
	 */
	private static Bundle billingData = null;

	/**
	 * True between pause and resume; while set, market callbacks only store their row and leave
	 * processing to resume.
	 */
	private static boolean isPause = false;
	/**
	 * Set when a market callback has stored a result that still needs processing; resume uses it
	 * to pick up rows that arrived while paused.
	 */
	private static boolean isCBSuccess = false;

	/**
	 * Builds the view, which creates its ALMLClient on the UI thread, so the client may not exist
	 * yet when this returns.
	 */
	public KDDIBilling(Activity _activity) {
		super(_activity);

		VERSION = Ver;

		billingView = new KDDIBillingView(_activity);
	} // Constructor

	@Override
	protected int iapInitialize(String[] pids, String _appid, boolean _autoVerify, int cbRef) {
		LogI("initialize");

		appid = _appid;
		autoVerify = _autoVerify;
		CallBackRef = cbRef;

		billingData = new Bundle();

		billingView.launchView(appid);

		return 1;
	} // iapInitialize End

	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");

		billingView.marketUnbind();

		CallBackRef = 0;
		LicenseCallbackRef = 0;

		licenseCallback = null;

		appid = "";

		billingView = null;
		billingData = null;
	} // iapUninitialize End

	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

		String[][] purchasedData = db.getPurchaseData();
		String[][] logData = db.getLogData();

		db.close();

		if (purchasedData != null && purchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");

			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(activity, "Found previous progress.", Toast.LENGTH_LONG).show();
				}
			});

			processPurchasedData();
		} else if (logData != null && logData.length > 0) {
			sendLog();
		}
	} // iapStoreStart End

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

		String[][] logData = db.getLogData();

		db.close();

		if (logData != null && logData.length > 0) {
			sendLog();
		}
	} // iapStoreEnd End

	@Override
	protected void iapRestoreItem(String uid) {
		LogI("RestoreItem");

		return;
	} // iapRestoreItem End

	@Override
	protected void iapBuyItem(final String pid, final int quantity, final String uid, final String addtionalInfo) {
		LogI("BuyItem");

		if (checkNetworkState()) {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

			String[][] purchasedData = db.getPurchaseData();

			db.close();

			if (purchasedData != null && purchasedData.length > 0) {
				LogI("Found previous progress.");

				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(activity, "Found previous progress. Please try again later.", Toast.LENGTH_LONG).show();
					}
				});

				processPurchasedData();

			} else {
				try {
					ProgressDialogShow();

					// Quantity is stored as a string; onIssueReceiptResult later compares it with
					// "0" to treat an already-owned reply as a restore.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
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
	} // iapBuyItem End

	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish, Send Log");

		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] purchasedData = db.getPurchaseData();

		try {
			if (purchasedData != null && purchasedData.length > 0) {
				// For an onResultPurchase row, type 2 data carries state 1 and no marketerror
				// field.
				String logData = strPostDataBuilder(2, purchasedData[0]);

				db.updateLogData(makeHash(logData), logData);
				db.deletePurchase(purchasedData[0][0]);
				db.close();

				sendLog();
			}
		} catch (Throwable e) {
			db.close();

			throw e;
		}

		db.close();
	} // iapBuyFinish End

	@Override
	protected void iapAuthorizeLicense() {
		LogI("AuthorizeLicense");

		billingView.authorizeLicense();
	} // iapAuthorizeLicense End


	@Override
	protected void pause() {
		LogI("pause");

		isPause = true;
	}

	@Override
	protected void resume() {
		LogI("resume");

		isPause = false;

		if (isCBSuccess) {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] purchasedData = db.getPurchaseData();
			db.close();

			if (purchasedData != null && purchasedData.length > 0) {
				processPurchasedData();
			}

			isCBSuccess = false;
		}
	}


	// Purchase row columns: 0 key, 1 pid, 2 quantity, 3 uid, 4 additional info, 5 status,
	// 6 receipt, 7 signature, 8 callback type, 9 error code, 10 server response
	private void processPurchasedData() {
		LogI("processPurchasedData");

		if (sendThread == null || !sendThread.isAlive()) {
			sendThread= new Thread(new Runnable() {
	            @Override
	            public void run() {
	    			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

	    	        try {
	    	        	ProgressDialogShow();

	    	        	String[][] purchasedData = db.getPurchaseData();

	    	    		if (purchasedData != null && purchasedData.length > 0) {
	    	    			LogI("processPurchasedData - autoVerify : " + autoVerify);

	    	    			// Dumps every stored row, though only row 0 is acted on below.
	    	    			for (int y = 0; y < purchasedData.length; y++) {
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

	    					if ("onResultPurchase".compareTo(purchasedData[0][5]) == 0) {
	    						LogI("onResultPurchase");

	    						// With autoVerify the server's result decides; without it the
	    						// stored receipt is reported as success directly and the row is
	    						// kept for iapBuyFinish.
	    						if (autoVerify) {
									String responseStr = null;

									// Column 10 caches the server reply, so a row whose reply is
									// stored is not posted again; a fresh reply is written back
									// before it is parsed.
									if (purchasedData[0][10] == null) {
										String postData = strPostDataBuilder(1, purchasedData[0]);
										// Type 1 data carries the receipt and signature; the
										// target passed to sendToServer is chosen by
										// isUseTestServer.
										responseStr = sendToServer(postData, (isUseTestServer) ? Utility.getString(4) : Utility.getString(3));

										db.updatePurchase(purchasedData[0][0], purchasedData[0][1],
						         						purchasedData[0][2], purchasedData[0][3],
						         						purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
						         						purchasedData[0][7], purchasedData[0][8], purchasedData[0][9], responseStr);
									} else {
										responseStr = purchasedData[0][10];
									}

									// Keeps -999 only if parsing throws, and that path returns
									// before the switch.
									int resultBill = -999;

									try {
										// A null reply becomes an empty string, which JSONObject
										// rejects, so it takes the parse-failure path below.
										if (responseStr == null) {
											responseStr = "";
										}

										JSONObject toBeParsed = new JSONObject(responseStr);
										resultBill = toBeParsed.getInt("result");

										String errormsg = toBeParsed.optString("errormsg");

										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();

										// Clearing column 10 makes the next run post the receipt
										// again instead of reusing the unreadable reply.
										db.updatePurchase(purchasedData[0][0], purchasedData[0][1],
								         						purchasedData[0][2], purchasedData[0][3],
								         						purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
								         						purchasedData[0][7], purchasedData[0][8], purchasedData[0][9], null);

										db.close();

										LogI("JSONObject Parse Failed : " + responseStr);

										ProgressDialogDismiss();

										resultPostInApp(3, purchasedData[0][1],
												Integer.valueOf(purchasedData[0][2]),
												purchasedData[0][3], purchasedData[0][4],
												new InAppCallback.ErrorStateValue("c2s", "8", "Wrong receive data. Please try again."));

										return;
									}

		        			        // Result 0 keeps the row for iapBuyFinish; 1 deletes it; 2 and
		        			        // any other value clear the cached reply so the row is
		        			        // verified again later. For example a reply {"result":2}
		        			        // reports c2s error 2 and leaves the row with column 10 null.
		        			        switch (resultBill) {
		        			        case 0:
		        						db.close();

		        						ProgressDialogDismiss();

		               			         resultPostInApp(2, purchasedData[0][1], 
												Integer.valueOf(purchasedData[0][2]), 
												purchasedData[0][3], purchasedData[0][4], 
												makeSuccessStateValue(purchasedData[0]));

		               			         return;
		        			        case 1:
		        						db.deletePurchase(purchasedData[0][0]);
		        						db.close();

		        						ProgressDialogDismiss();

		        						resultPostInApp(3, purchasedData[0][1],
												Integer.valueOf(purchasedData[0][2]),
												purchasedData[0][3], purchasedData[0][4],
												new InAppCallback.ErrorStateValue("c2s", "1", "Verification failed."));

		        						return;
		        			        case 2:
		        			        	db.updatePurchase(purchasedData[0][0], purchasedData[0][1],
		        								purchasedData[0][2], purchasedData[0][3],
		        								purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
		        								purchasedData[0][7], purchasedData[0][8], purchasedData[0][9], null);

		        			        	db.close();

		        			        	ProgressDialogDismiss();

		        			        	resultPostInApp(3, purchasedData[0][1],
												Integer.valueOf(purchasedData[0][2]),
												purchasedData[0][3], purchasedData[0][4],
												new InAppCallback.ErrorStateValue("c2s", "2", "System is being checked. Please try again later."));

		        			        	return;
		        			        default:
		        			        	db.updatePurchase(purchasedData[0][0], purchasedData[0][1],
				        						purchasedData[0][2], purchasedData[0][3],
				        						purchasedData[0][4], purchasedData[0][5], purchasedData[0][6],
				        						purchasedData[0][7], purchasedData[0][8], purchasedData[0][9], null);

		        			        	db.close();

		        			        	ProgressDialogDismiss();

		        			        	resultPostInApp(3, purchasedData[0][1],
												Integer.valueOf(purchasedData[0][2]),
												purchasedData[0][3], purchasedData[0][4],
												new InAppCallback.ErrorStateValue("c2s", "3", "System is being checked."));

		        			        	return;
		        			        }
	    						} else {
	    							db.close();

	    							ProgressDialogDismiss();
	    							
	    							resultPostInApp(2, purchasedData[0][1], 
	    									Integer.valueOf(purchasedData[0][2]), 
	    									purchasedData[0][3], purchasedData[0][4], 
	    									makeSuccessStateValue(purchasedData[0]));

	    			        		return;
	    						}
	    					} else if ("onRestore".compareTo(purchasedData[0][5]) == 0) {
	    						LogI("onRestore");

	    						db.deletePurchase(purchasedData[0][0]);
	    						db.close();

	    						ProgressDialogDismiss();

	    						if (autoVerify) {
	    							resultPostInApp(5, purchasedData[0][1], 
	    									Integer.valueOf(purchasedData[0][2]), 
	    									purchasedData[0][3], purchasedData[0][4], 
											makeSuccessStateValue(purchasedData[0]));
	    						} else {
	    							resultPostInApp(5, purchasedData[0][1], 
											Integer.valueOf(purchasedData[0][2]), 
											purchasedData[0][3], purchasedData[0][4], 
											makeSuccessStateValue(purchasedData[0]));
	    						}

	    						return;
	    					} else if ("onError".compareTo(purchasedData[0][5]) == 0) {
	    						LogI("onError");

	    						LogI("errorType : " + purchasedData[0][8] + ", errorCode : " + purchasedData[0][9]);

	    						String logData = strPostDataBuilder(2, purchasedData[0]);

	    						db.updateLogData(makeHash(logData), logData);
	    						db.deletePurchase(purchasedData[0][0]);
	    						db.close();

	    						ProgressDialogDismiss();

	    						String msg = null;

	    						// Column 9 is looked up through msgKey, so "-21" matches the
	    						// Integer key -21, while a bind message such as "Permission_Error"
	    						// is not a key and falls back to defaultErrorMsg.
	    						if (billingView.msgMap.get(billingView.msgKey(purchasedData[0][9])) != null) {
	    							msg = billingView.msgMap.get(billingView.msgKey(purchasedData[0][9]));
	    						} else {
	    							msg = billingView.msgMap.get("defaultErrorMsg");
	    						}

	    						InAppCallback.ErrorStateValue value = null;

	    						value = new InAppCallback.ErrorStateValue(purchasedData[0][8], purchasedData[0][9], msg);

	    						resultPostInApp(3, purchasedData[0][1], 
									Integer.valueOf(purchasedData[0][2]), 
									purchasedData[0][3], purchasedData[0][4], 
									value);

	    						return;
	    					} else if ("onPurchaseCancel".compareTo(purchasedData[0][5]) == 0) {
	    						// A cancel is final: the row is deleted and reported as 4 with a
	    						// plain message instead of an error value.
	    						db.deletePurchase(purchasedData[0][0]);
	    						db.close();
	    						
	    						ProgressDialogDismiss();

	    						resultPostInApp(4, purchasedData[0][1], 
									Integer.valueOf(purchasedData[0][2]), 
									purchasedData[0][3], purchasedData[0][4], 
									"User Canceled.");

	    						return;
	    					}

		    				// Any status not matched above is final: the row is deleted and
		    				// reported as c2s 7.
		    				db.deletePurchase(purchasedData[0][0]);
			        		db.close();

			        		ProgressDialogDismiss();

			        		resultPostInApp(3, purchasedData[0][1], 
									Integer.valueOf(purchasedData[0][2]), 
									purchasedData[0][3], purchasedData[0][4], 
									new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed."));

			        		return;
		        		} else {
		        			LogI("processPurchasedData is nothing");

		    	        	db.close();

		    	        	ProgressDialogDismiss();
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

	/**
	 * Posts every stored log row on logThread, one request per row. A row is deleted only when the
	 * reply parses with result 0 or 2; null replies, unparsable replies and other results leave it
	 * for the next call. A call while logThread is alive does nothing.
	 */
	private void sendLog() {
		LogI("sendLog");

		if (logThread == null || !logThread.isAlive()) {
			logThread = new Thread(new Runnable() {
				@Override
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

					try {
						String[][] logData = db.getLogData();

						for (int y = 0; logData != null && y < logData.length; y++) {
							LogI("logData[" + y + "][0] : " + logData[y][0]);
							LogI("logData[" + y + "][1] : " + logData[y][1]);
						}

						if (logData != null) {
							for (int i = 0; i < logData.length; i++) {
								// Column 1 holds the JSON built by strPostDataBuilder; column 0 is
								// its hash key, used for deletion.
								String responseStr = sendToServer(logData[i][1], (isUseTestServer) ? Utility.getString(6) : Utility.getString(5));

								int resultLog = -1;

								if (responseStr != null) {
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
								case 2:
									db.deleteLogData(logData[i][0]);
									break;
								case 0:
									db.deleteLogData(logData[i][0]);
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
	 * Cancelable spinner; cancelling it closes only the dialog, since nothing here links it to the
	 * worker threads.
	 */
	private ProgressDialog onCreateProgressDialog() {
		ProgressDialog pDialog = new ProgressDialog(activity);

		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("Checking your billing information...");
		pDialog.setCancelable(true);

		return pDialog;
	}

	@SuppressWarnings("deprecation")
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");

		if (progressDialog == null || !progressDialog.isShowing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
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
	 * Always posts a dismiss of the current dialog, even if none is showing; a null dialog is
	 * skipped.
	 */
	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");

		activity.runOnUiThread(new Runnable() {
			@Override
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
	 * Builds the JSON body for verification (type 1) and logging (type 2) from a purchase row plus
	 * app and device details. Type 1 adds transaction and signature; type 2 adds those plus state,
	 * and for state 2 a marketerror of cbType-code, e.g. "IssueReceipt" and "-20" give
	 * "IssueReceipt--20". Other type values add neither. An exception while filling is printed and
	 * the partial object is returned.
	 */
	private String strPostDataBuilder(final int type, final String[] datas) {
		JSONObject jsonObjectPostData = new JSONObject();

		// Stays empty if the package lookup fails.
		String appversion = "";
		try {
			PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appversion = i.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}


		// Either value may be null; each is then left out of the body.
		TelephonyManager telManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telManager.getLine1Number();
		String mac = GetMACAddress();

		// Any status other than onResultPurchase, including onRestore and onError, counts as state
		// 2.
		int state = 0;
		if ("onResultPurchase".compareTo(datas[5]) == 0) {
			state = 1;
		} else {
			state = 2;
		}


		try {
			jsonObjectPostData.put("market", "kddi");
			jsonObjectPostData.put("appid", c2sAppID);
			jsonObjectPostData.put("appversion", appversion);
			jsonObjectPostData.put("device", Build.MODEL);
			jsonObjectPostData.put("udid", GetUDID());
			jsonObjectPostData.put("osversion", Build.VERSION.RELEASE);
			jsonObjectPostData.put("country", activity.getResources().getConfiguration().locale.getCountry().toUpperCase());
			jsonObjectPostData.put("language", activity.getResources().getConfiguration().locale.getLanguage().toUpperCase());

			if (mac != null) {
				jsonObjectPostData.put("mac", mac);
			}

			if (mdn != null) {
				jsonObjectPostData.put("mdn", mdn);
			}

			jsonObjectPostData.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			jsonObjectPostData.put("uid", datas[3]);
			jsonObjectPostData.put("did", DeviceIdentity.getDIDSynchronized(activity, false));
			jsonObjectPostData.put("libver", VERSION);
			jsonObjectPostData.put("vid", getVID());
			jsonObjectPostData.put("addtionalInfo", datas[4]);

			switch (type) {
			case 1:
				jsonObjectPostData.put("transaction", datas[6]);
				jsonObjectPostData.put("signature", datas[7]);

				break;
			case 2:
				jsonObjectPostData.put("transaction", datas[6]);
				jsonObjectPostData.put("signature", datas[7]);
				jsonObjectPostData.put("state", state);

				if (state != 1) {
					jsonObjectPostData.put("marketerror", datas[8] + "-" + datas[9]);
				}

				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		LogI("jsonObjectPostData : " + jsonObjectPostData.toString());

		return jsonObjectPostData.toString();
	}

	/**
	 * Builds the 41-slot success payload for resultPostInApp: slot 0 "11", slot 1 a market tag,
	 * slots 25 and 26 the receipt and signature from columns 6 and 7; other slots stay null.
	 */
	private String[] makeSuccessStateValue(String[] data) {
		String[] ret = new String[41];

		ret[0] = String.valueOf(11);
		ret[1] = "KDDI";
		ret[25] = data[6];
		ret[26] = data[7];

		return ret;
	}

	/**
	 * Wraps the ALMLClient: binds before each license or purchase request, issues those requests
	 * on the UI thread, and answers the client's callbacks by writing purchase rows via setDB and
	 * starting processPurchasedData. It also keeps the identifiers parsed from an already-owned
	 * receipt so invalidateItem can release that item before buying again.
	 */
	class KDDIBillingView implements ALMLClient.IItemReceiptCallback, ALMLClient.IALMLClientCallback {
		/**
		 * Error texts keyed by Integer result codes, plus the string key defaultErrorMsg used as
		 * fallback.
		 */
		public final HashMap<Object, String> msgMap = new HashMap<Object, String>();

		/**
		 * Last purchase request; setDB copies its fields into each stored row, and
		 * onInvalidateItemResult resends it.
		 */
		private Bundle billingViewData = new Bundle();

		private ALMLClient kddi = null;
		Activity billingViewActivity = null;

		String appid = null;
		String bindMsg = null;
		/**
		 * Filled by xmlParse and passed to invalidateItem; they keep their values between
		 * receipts.
		 */
		String receiptItemId = null;
		String receiptPayInfoNo = null;
		String receiptCommodityId = null;

		/**
		 * Counts invalidate retries after a -98 result; reset on any other outcome.
		 */
		int bindRetryCnt = 0;

		public KDDIBillingView(Activity _activity) {
			billingViewActivity = _activity;

			initMsgs();

			// The client is created on the UI thread, so kddi stays null until that runnable runs;
			// marketBind reports that as Initialize_Error.
			billingViewActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					kddi = new ALMLClient();
				}
			});
		}

		public void launchView(String _appid) {
			appid = _appid;
		}

		/** msgMap is keyed by the result code as a number; a code that is not one is its own key. */
		Object msgKey(String code) {
			try {
				return Integer.valueOf(code);
			} catch (NumberFormatException e) {
				return code;
			}
		}

		/**
		 * Returns 1 only when bind returns 0; every other outcome returns 0 and leaves a text in
		 * bindMsg, e.g. -2 gives "Permission_Error", which callers report or store as the error
		 * code.
		 */
		public int marketBind() {
			int ret = 0;

			if (kddi == null) {
				bindMsg = "Initialize_Error";

				LogI("bind - Initialize_Error");

				return ret;
			}

			int bindResult = kddi.bind(billingViewActivity);

			switch (bindResult) {
			case 0:
				ret = 1;
				bindMsg = "Success";

				LogI("bind - ALML_SUCCESS");

				break;
			case -99:
				bindMsg = "Applecation_Error";

				LogI("bind - ALML_APPLICATION_ERROR");

				break;
			case -2:
				bindMsg = "Permission_Error";

				LogI("bind - ALML_PERMISSION_ERROR");

				break;
			case -1:
				bindMsg = "Market_App_Nothing";

				LogI("bind - ALML_MARKET_APP_NOTHING");

				break;
			default:
				bindMsg = "Default_Error";

				LogI("bind - default Error");

				break;
			}

			return ret;
		}

		public void marketUnbind() {
			if (kddi != null) {
				LogI("unbind");

				kddi.unbind();
			}
		}

		public void authorizeLicense() {
			if (marketBind() == 0) {
				resultPostLicense(101, bindMsg);
			} else {
				billingViewActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The interval and tag are passed to the client unchanged; the result
						// comes back through onAuthorizeLicenseResult.
						kddi.authorizeLicense(appid, KDDIBillingView.this, 3600L, "c2skddibilling");
					}
				});
			}
		}

		/**
		 * Binds, then issues a receipt on the UI thread; the result arrives in
		 * onIssueReceiptResult. A failed bind is stored at once as an onError row with cbType
		 * MarketBind and bindMsg as code, then processed.
		 */
		public void requestPurchaseItem(Bundle purchaseData) {
			billingViewData = purchaseData;

			if (marketBind() == 0) {
				setDB("onError", null, null, "MarketBind", bindMsg);

				processPurchasedData();
			} else {
				billingViewActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						kddi.issueReceipt(appid, KDDIBillingView.this,
								billingViewData.getString("pid"),
								billingViewData.getString("addtionalInfo"),
								billingViewData.getString("uid"));
					}
				});
			}
		}

		/**
		 * Releases the item whose identifiers xmlParse last stored; the result arrives in
		 * onInvalidateItemResult.
		 */
		public void invalidateItem(String[] data) {
			billingViewActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					kddi.invalidateItem(appid, KDDIBillingView.this,
							receiptItemId,
							receiptPayInfoNo,
							receiptCommodityId);
				}
			});
		}

		@Override
		public void onAuthorizeLicenseResult(int resultCode, String license,
				String createTime, Map<String, Object> resultInfo) {
			LogI("KDDIBillingView - onAuthorizeLicenseResult : " + resultCode);

			String strResultCode = null;
			try {
				strResultCode = String.valueOf(resultCode);
			} catch (Exception e) {
				e.printStackTrace();

				strResultCode = "-999";
			}


			switch (resultCode) {
			case 0:
				resultPostLicense(100, license + "|" + createTime);
				break;
			default:
				LogI("KDDIBillingView - onAuthorizeLicenseResult");

				resultPostLicense(101, strResultCode);
			}
		}

		@Override
		public void onIssueReceiptResult(int resultCode, String receipt,
				String signature, Map<String, Object> resultInfo) {
			LogI("KDDIBillingView - onIssueReceiptResult resultCode : " + resultCode);
			LogI("KDDIBillingView - receipt : " + receipt);

			isCBSuccess = true;

			String strResultCode = null;

			try {
				strResultCode = String.valueOf(resultCode);
			} catch (Exception e) {
				e.printStackTrace();

				strResultCode = "-999";
			}

			if (resultCode == 0) {
				setDB("onResultPurchase", receipt, signature, "IssueReceipt", strResultCode);
			} else if (-21 == resultCode) {
				if ("0".equals(billingViewData.getString("quantity"))) {
					setDB("onRestore", receipt, signature, "IssueReceipt", strResultCode);
				} else {
					if (receipt == null) {
						setDB("onError", receipt, signature, "ReceiptParse", strResultCode);
					} else {
						// A receipt that fails to parse is stored as onError with cbType
						// ReceiptParse and the result code.
						boolean isXmlParseSuccess = xmlParse(receipt);

						if (!isXmlParseSuccess) {
							setDB("onError", receipt, signature, "ReceiptParse", strResultCode);
						} else {
							// Already owned: invalidate the previous item, then buy again
							isCBSuccess = false;

							billingViewActivity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									kddi.invalidateItem(appid, KDDIBillingView.this,
											receiptItemId,
											receiptPayInfoNo,
											receiptCommodityId);
								}
							});
						}
					}
				}
			} else if (-20 == resultCode) {
				setDB("onPurchaseCancel", receipt, signature, "IssueReceipt", strResultCode);
			} else {
				setDB("onError", receipt, signature, "IssueReceipt", strResultCode);
			}

			if (!isPause && isCBSuccess) {
				processPurchasedData();
			}
		}

		@Override
		public void onInvalidateItemResult(int resultCode,
				Map<String, Object> resultInfo) {
			LogI("KDDIBillingView - onInvalidateItemResult resultCode : " + resultCode);

			isCBSuccess = true;

			String strResultCode = null;

			try {
				strResultCode = String.valueOf(resultCode);
			} catch (Exception e) {
				e.printStackTrace();

				strResultCode = "-999";
			}

			if (resultCode == 0) {
				bindRetryCnt = 0;

				isCBSuccess = false;

				requestPurchaseItem(billingViewData);
			} else if (-98 == resultCode) {
				if (marketBind() == 1 && bindRetryCnt < 3) {
					bindRetryCnt++;

					LogI("bindRetryCnt : " + bindRetryCnt);

					billingViewActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							kddi.invalidateItem(appid, KDDIBillingView.this,
									receiptItemId,
									receiptPayInfoNo,
									receiptCommodityId);
						}
					});
				} else {
					bindRetryCnt = 0;

					setDB("onError", "", "", "InvalidateItem", strResultCode);
				}
			} else {
				bindRetryCnt = 0;

				setDB("onError", "", "", "InvalidateItem", strResultCode);
			}

			if (!isPause && isCBSuccess) {
				processPurchasedData();
			}
		}

		@Override
		public void onConfirmReceiptResult(int resultCode, String receipt,
				String signature, Map<String, Object> resultInfo) {
			LogI("KDDIBillingView - onConfirmReceiptResult resultCode : " + resultCode);
		}

		@Override
		public void onUpdateReceiptResult(int resultCode, String receipt,
				String signature, Map<String, Object> resultInfo) {
			LogI("KDDIBillingView - onUpdateReceiptResult resultCode : " + resultCode);
		}

		/**
		 * Pulls item_id, pay_info_no and commodity_id from the receipt XML into the receipt
		 * fields. Text is assigned by the last start tag seen, and a field keeps its earlier value
		 * when its tag is absent. Returns false on any parse or encoding exception.
		 */
		private boolean xmlParse(String strXml) {
			LogI("Start Xml Parse");

			boolean ret = true;
			
			try {
				XmlPullParserFactory parserCreator = XmlPullParserFactory.newInstance();
				XmlPullParser parser = parserCreator.newPullParser();

				InputStream inputStream = new ByteArrayInputStream(strXml.getBytes("UTF-8"));

				parser.setInput(inputStream, "UTF-8");

				int parserEvent = parser.getEventType();
				String currentTag = "";

				while (parserEvent != XmlPullParser.END_DOCUMENT) {
					switch (parserEvent) {
					case XmlPullParser.START_TAG :
						currentTag = parser.getName();

						LogI("XmlParser - START_TAG : " + currentTag);

						break;
					case XmlPullParser.TEXT :
						if (currentTag.compareTo("item_id") == 0) {
							receiptItemId = parser.getText();

							LogI("XmlParser - item_id : " + receiptItemId);
						} else if ("pay_info_no".compareTo(currentTag) == 0) {
							receiptPayInfoNo = parser.getText();

							LogI("XmlParser - pay_info_no : " + receiptPayInfoNo);
						} else if ("commodity_id".compareTo(currentTag) == 0) {
							receiptCommodityId = parser.getText();

							LogI("XmlParser - commodity_id : " + receiptCommodityId);
						}

						break;
					}

					parserEvent = parser.next();
				}

				LogI("End Xml Parse");
			} catch(Exception e) {
				e.printStackTrace();

				ret = false;
			}

			return ret;
		}

		/**
		 * Keys are Integer except defaultErrorMsg; msgKey converts stored codes so they match
		 * these keys.
		 */
		private void initMsgs() {
			msgMap.put("defaultErrorMsg", "エラーが発生しました");
			msgMap.put(-1, "au one Marketからインストルされませんでした");
			msgMap.put(-2, "パーミッションエラーが発生しました");
			msgMap.put(-99, "エラーが発生しました");
			msgMap.put(-1, "コネクトエラーが発生しました");
			msgMap.put(-2, "サーバーエラーが発生しました");
			msgMap.put(-3, "メンテナンス中です");
			msgMap.put(-4, "認証エラーが発生しました");
			msgMap.put(-5, "アップデート中です");
			msgMap.put(-6, "バージョンアップが必要です");
			msgMap.put(-7, "不正なアクセスです");
			msgMap.put(-8, "入力値が間違っています");
			msgMap.put(-9, "キャプチャエラーが発生しました");
			msgMap.put(-20, "アイテム購入を取り消しました");
			msgMap.put(-21, "既に購入したアイテムです");
			msgMap.put(-24, "アイテムが登録されませんでした");
			msgMap.put(-27, "設定変更対象外アイテムです");
			msgMap.put(-90, "登録された課金手段がありません");
			msgMap.put(-91, "利用可能な限度額を超過して課金処理が行えません");
			msgMap.put(-98, "au one Marketの接続が切断されました");
		}

		/**
		 * Writes one purchase row from billingViewData with the given status, receipt, signature,
		 * callback type and code. The key is makeHash of the current time in milliseconds, and the
		 * cached reply column starts null, so processPurchasedData verifies the row when
		 * autoVerify is set.
		 */
		private void setDB(String result, String receipt, String signature, String cbType, String code) {
			BillingDatabase db = new BillingDatabase(billingViewActivity.getApplicationContext());

			String transaction = DefaultBilling.makeHash(String.valueOf(System.currentTimeMillis()));

			db.updatePurchase(transaction,
					billingViewData.getString("pid"), billingViewData.getString("quantity"),
					billingViewData.getString("uid"), billingViewData.getString("addtionalInfo"),
					result, receipt, signature, cbType, code, null);

			db.close();
		}
	}
}
