/*
 * Connects an in-app purchase library (InApp) to the module's result API. The static entry points
 * Prepare, Restore, Purchase and Finish parse optional JSON into a C2SModuleArgument. Each picks
 * either the caller's handler or one that forwards to delegate.C2SModuleResult with the matching
 * C2SModuleApi, then calls into inapp.libInApp. Library events come back through FnIapCB, which
 * builds result arguments and posts them to the UI thread via weakActivity. initialize must run
 * first, because it creates helper, which Restore and Purchase read, and it starts the library
 * with a target and pid list. The lifecycle overrides pass activity events on to libInApp.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.helper.C2SModuleInappHelper;
import com.daldavel.module.inapp.InApp;
import com.daldavel.module.inapp.InAppCallback;
import com.daldavel.module.inapp.LicenseCallback;
import com.daldavel.module.inapp.SelectTargetCallback;

import java.util.ArrayList;

public class C2SModuleInapp extends C2SModule {

	/**
	 * Receives the library's events. Each handler builds its result argument on the calling
	 * thread, then moves to the UI thread through runOnUiThread to deliver it. Purchase outcomes
	 * go to the static completionHandler when it is non-null, and otherwise to delegate with
	 * InappPurchase.
	 */
	private class FnIapCB implements InAppCallback {

		@Override
		public void GET_ITEM_LIST(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue) {
			// stateValue must be an ItemList array here, or the cast throws ClassCastException.
			final InAppCallback.ItemList[] itemList = (InAppCallback.ItemList[]) stateValue;
			final int count = itemList.length;
			// An empty list is reported as an InvalidArg error on InappDescription rather than as
			// an empty result.
			if (0 != count) {
				final ArrayList<C2SModuleArgument> list = new ArrayList<C2SModuleArgument>();
				for (int i = 0; i < count; ++i) {
					C2SModuleArgument listArg = new C2SModuleArgument();
					listArg.put("pid", itemList[i].productID);
					listArg.put("formattedString", itemList[i].formattedString);
					listArg.put("localizedDescription", itemList[i].localizedDescription);
					listArg.put("localizedTitle", itemList[i].localizedTitle);
					listArg.put("currencyCode", itemList[i].currencyCode);
					listArg.put("amountMicros", itemList[i].amountMicros);
					
					list.add(listArg);
				}
				
				final C2SModuleArgument delegateArg = new C2SModuleArgument();
				// For example, three items give an Object array of three argument maps under
				// "list", each holding pid, the price strings, currencyCode and amountMicros.
				delegateArg.put("list", list.toArray(new Object[count]));
				
				weakActivity.get().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, delegateArg, null);
					}
				});
			} else {
				weakActivity.get().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						C2SModuleError err = new C2SModuleError("item list is empty", C2SModuleError.Code.InvalidArg);
						delegate.C2SModuleResult(C2SModuleApi.InappDescription, null, err);
					}
				});
			}
		}

		@Override
		public void BUY_SUCCESS(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", quantity);
			delegateArg.put("additionalInfo", additionalInfo);
			// transactionId carries the same value as additionalInfo, so callers can read either
			// key.
			delegateArg.put("transactionId", additionalInfo);
			
			final C2SModuleArgument receiptArg = new C2SModuleArgument();
			// stateValue must be a String array read by fixed positions; a non-numeric entry 0
			// makes Integer.parseInt throw NumberFormatException.
			String[] stateValueString = (String[]) stateValue;
			// the first entry is the store the purchase was made in
			switch (Integer.parseInt(stateValueString[0])) {
			// Each case copies only its own positions. For example, 9 copies positions 13 through
			// 20 into eight keys, and 10 reads position 40, so the array must be at least that
			// long for the chosen case. Values without a case leave receipt empty.
			case 2:
				receiptArg.put("TSTORE_TRANSACTION", stateValueString[4]);
				break;
			case 3:
				receiptArg.put("OLLEHMARKET_TRANSACTIONID", stateValueString[6]);
				receiptArg.put("OLLEHMARKET_DATELOCAL", stateValueString[7]);
				break;
			case 4:
				receiptArg.put("OZSTORE_DATELOCAL", stateValueString[8]);
				break;
			case 5:
				receiptArg.put("THIRDPARTY_ADDITIONALINFO", stateValueString[9]);
				break;
			case 6:
				receiptArg.put("QIIP_DATELOCAL", stateValueString[10]);
				break;
			case 7:
				receiptArg.put("HAMI_DATELOCAL", stateValueString[11]);
				break;
			case 8:
				receiptArg.put("LEBI_BILLINGNUM", stateValueString[12]);
				break;
			case 9:
				receiptArg.put("PLASMA_PAYMENTID", stateValueString[13]);
				receiptArg.put("PLASMA_PURCHASEID", stateValueString[14]);
				receiptArg.put("PLASMA_ITEMID", stateValueString[15]);
				receiptArg.put("PLASMA_VERIFYURL", stateValueString[16]);
				receiptArg.put("PLASMA_PARAM1", stateValueString[17]);
				receiptArg.put("PLASMA_PARAM2", stateValueString[18]);
				receiptArg.put("PLASMA_PARAM3", stateValueString[19]);
				receiptArg.put("PLASMA_PURCHASEDATE", stateValueString[20]);
				break;
			case 10:
				receiptArg.put("AMAZON_PRODUCTID", stateValueString[21]);
				receiptArg.put("AMAZON_USERID", stateValueString[22]);
				receiptArg.put("AMAZON_RECEIPTID", stateValueString[23]);
				receiptArg.put("AMAZON_REQUESTID", stateValueString[24]);
				receiptArg.put("AMAZON_MARKETPLACE", stateValueString[40]);
				break;
			case 11:
				receiptArg.put("KDDI_TRANSACTION", stateValueString[25]);
				receiptArg.put("KDDI_SIGNATURE", stateValueString[26]);
				break;
			case 12:
				receiptArg.put("MM_ORDERID", stateValueString[27]);
				receiptArg.put("MM_PURCHASEDATE", stateValueString[28]);
				break;
			case 13:
				receiptArg.put("MBIZ_EMONEY", stateValueString[29]);
				receiptArg.put("MBIZ_PURCHASEDATE", stateValueString[30]);
				break;
			case 15:
				receiptArg.put("GOOGLEPLAY_RECEIPT", stateValueString[35]);
				receiptArg.put("GOOGLEPLAY_SIGNATURE", stateValueString[36]);
				break;
			default:
				break;
			}
			// receipt is nested inside delegateArg even when the switch added nothing.
			delegateArg.put("receipt", receiptArg);
			
			weakActivity.get().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// completionHandler is static and shared, so whichever of Prepare, Restore or
					// Purchase set it last receives this result.
					if (completionHandler != null) {
						completionHandler.onComplete(delegateArg, null);
					} else {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, null);
					}
				}
			});
		}

		@Override
		public void RESTORE_SUCCESS(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue) {
		}

		@Override
		public void BUY_FAILED(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", quantity);
			delegateArg.put("additionalInfo", additionalInfo);
			delegateArg.put("transactionId", additionalInfo);
			
			// The error text is built as "errorMsg (errorCode: errorValue)". For example, message
			// "canceled", code 5 and value "x" give "canceled (5: x)".
			final InAppCallback.ErrorStateValue errorValue = (InAppCallback.ErrorStateValue) stateValue;
			
			weakActivity.get().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					C2SModuleError err = new C2SModuleError(errorValue.errorMsg + " ("+ errorValue.errorCode +": " + errorValue.errorValue +")", 
							C2SModuleError.Code.FailOperation);
					if (completionHandler != null) {
						completionHandler.onComplete(delegateArg, err);
					} else {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, err);
					}
				}
			});
		}

		@Override
		public void BUY_CANCELED(String pid, int quantity, String hubuid, String additionalInfo, final Object stateValue) {
			final C2SModuleArgument delegateArg = new C2SModuleArgument();
			delegateArg.put("pid", pid);
			delegateArg.put("quantity", quantity);
			delegateArg.put("additionalInfo", additionalInfo);
			delegateArg.put("transactionId", additionalInfo);
			
			weakActivity.get().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// stateValue goes through string concatenation, so a null shows as "null" in
					// the message.
					C2SModuleError err = new C2SModuleError("BUY_CANCELED : " + stateValue,
							C2SModuleError.Code.CancelOperation);
					if (completionHandler != null) {
						completionHandler.onComplete(delegateArg, err);
					} else {
						delegate.C2SModuleResult(C2SModuleApi.InappPurchase, delegateArg, err);
					}
				}
			});
		}

	}
	
	/**
	 * A single static slot shared by all calls: Prepare, Restore and Purchase each overwrite it,
	 * and FnIapCB reads it for every purchase outcome.
	 */
	public static C2SModuleCompletionHandler completionHandler = null;
	
	// module specific fields and methods
	
	public InApp libInApp = null;
	/**
	 * Created in initialize only when a pid list is present; Restore and Purchase call
	 * isExistRestoreData on inapp.helper, so they depend on that initialize having succeeded.
	 */
	C2SModuleInappHelper helper;
	
	/**
	 * Set to true only for target 11, where license authorization finishes initialization later
	 * through its callbacks.
	 */
	public boolean asyncInitialize = false;
	/**
	 * Set when helper reports target 99; Prepare returns NotSupported unless this is true.
	 */
	public boolean googlePlay_Lebi = false;
	
	
	/**
	 * A null or empty json leaves arg null, which the next overload replaces with an empty
	 * argument. A parse exception returns InvalidJsonFormat before any handler is stored.
	 */
	public static C2SModuleError Prepare(final String json, final C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		
		if (json != null && json.isEmpty() == false) {
			try {
				arg = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Prepare(arg, handler);
	}
	
	public static C2SModuleError Prepare(C2SModuleArgument arg)
	{
		return Prepare(arg, null);
	}
	
	/**
	 * Returns at once; the outcome of target selection arrives later through handlerForCompletion
	 * on the UI thread.
	 */
	public static C2SModuleError Prepare(C2SModuleArgument arg, final C2SModuleCompletionHandler handler)
	{
		final C2SModuleArgument targetingArg;
		C2SModuleCompletionHandler temp = null;
		
		if (arg != null) {
			targetingArg = arg;
		} else {
			targetingArg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			temp = new C2SModuleCompletionHandler() {
				
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappPrepare, arg, error);
				}
			};
		} else {
			temp = handler;
		}
		final C2SModuleCompletionHandler handlerForCompletion = temp;
		
		// Stored so that purchase callbacks in FnIapCB also reach this handler until another call
		// replaces it.
		completionHandler = handlerForCompletion;
		
		C2SModuleError e = null;
		
		// The returned empty C2SModuleError only means the target-selection request was started.
		if (inapp.googlePlay_Lebi) {
			inapp.libInApp.iapSelectTarget(new SelectTargetCallback() {
				
				@Override
				public void TARGETING_SUCCESS(int target) {
					// Only TARGET_LEBI reinitializes. The current library session is
					// uninitialized, the target is recorded in helper, and iapInitialize runs
					// again with options read from targetingArg. Any other target completes with a
					// default C2SModuleError.
					if (target == InApp.TARGET_LEBI) {
						inapp.libInApp.iapUninitialize();
						
						inapp.helper.setInappTarget(target);
						
						boolean showLog = false;
						boolean useStaging = false;
						boolean autoVerify = false;
						String [] pidList = null;
						
						showLog = targetingArg.getBoolean("showLog");
						useStaging = targetingArg.getBoolean("useStaging");
						autoVerify = targetingArg.getBoolean("autoVerify");
						
						String prepareAppId;
						// The app id is used unless targetingArg contains an "inappId" key, which
						// then overrides it.
						prepareAppId = AppInfo.getInstance().getAppId();
						if (targetingArg.containsKey("inappId")) {
							prepareAppId = targetingArg.getString("inappId");
						}
						
						Object[] pidListObject = 
								targetingArg.getObject("pidList");
						// Copying stops at the first non-String entry while the array keeps the
						// full length. For example, ["a","b",3] gives length 3 with "a", "b" and
						// null.
						if (pidListObject != null) {
							pidList = new String[pidListObject.length];
							int index = 0;
							for (Object iter : pidListObject) {
								if (iter instanceof String) {
									pidList[index++] = (String) iter;
								} else {
									break;
								}
							}
						}
						
						// pidList stays null only when getObject returns null for "pidList"; an
						// empty array goes through to iapInitialize.
						if (pidList == null) {
							weakActivity.get().runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									C2SModuleError e = new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
									handlerForCompletion.onComplete(targetingArg, e);
								}
							});
						} else {
							// Logging and the test server are set before iapInitialize so they
							// apply to the new session.
							inapp.libInApp.setLogged(showLog);
							if (useStaging) {
								inapp.libInApp.iapUseTestServer();
							}
							inapp.libInApp.iapInitialize(target, pidList, prepareAppId, autoVerify);
						}					
					} else {
						weakActivity.get().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								handlerForCompletion.onComplete(targetingArg, new C2SModuleError());
							}
						});
					}
				}

				@Override
				public void TARGETING_FAILED(final int error) {
					weakActivity.get().runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							C2SModuleError err = new C2SModuleError("targeting failed : " + error,
									C2SModuleError.Code.Fail);
							handlerForCompletion.onComplete(targetingArg, err);
						}
					});
				}
			});
			
			
			// A default-constructed C2SModuleError serves as the success value throughout this
			// class.
			e = new C2SModuleError();
		} else { 
			e = new C2SModuleError(
					"not supported market",
					C2SModuleError.Code.NotSupported);
		}
		
		return e;
	}
	
	/**
	 * Same JSON handling as Prepare: empty input becomes a null arg, and bad input returns
	 * InvalidJsonFormat.
	 */
	public static C2SModuleError Restore(String json, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		
		if (json != null && json.isEmpty() == false) {
			try {
				arg = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Restore(arg, handler);
	}
	
	public static C2SModuleError Restore(C2SModuleArgument arg)
	{
		return Restore(arg, null); 
	}
	
	public static C2SModuleError Restore(C2SModuleArgument arg, final C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument tempArg = null;
		C2SModuleCompletionHandler temp = null;
		
		if (arg != null) {
			tempArg = arg;
		} else {
			tempArg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			temp = new C2SModuleCompletionHandler() {
				
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappRestore, arg, error);
				}
			};
		} else {
			temp = handler;
		}
		
		final C2SModuleCompletionHandler handlerForCompletion = temp;
		
		// Stored before StoreStart so that library callbacks during the restart find this handler.
		completionHandler = handlerForCompletion;
		
		boolean restore = C2SModule.inapp.helper.isExistRestoreData();
		// With pending restore data the store connection is restarted and nothing is posted here.
		// Without it, the handler completes on the UI thread with a null argument and a null
		// error.
		if (restore) {
			inapp.StoreStart();
		} else {
			weakActivity.get().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					handlerForCompletion.onComplete(null, null);
				}
			});
		}
		
		// Always returns the success value; the outcome comes only through the handler.
		return new C2SModuleError();
	}
	
	public static C2SModuleError Purchase(String json)
	{
		C2SModuleArgument arg = null;
		
		if (json != null && json.isEmpty() == false) {
			try {
				arg = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Purchase(arg, null);
	}
	
	public static C2SModuleError Purchase(String json, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		
		if (json != null && json.isEmpty() == false) {
			try {
				arg = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Purchase(arg, handler);
	}
	
	public static C2SModuleError Purchase(C2SModuleArgument arg)
	{
		return Purchase(arg, null);
	}
	
	/**
	 * Checks run in a fixed order: login (social.vid), then pid, then pending restore data. The
	 * first three outcomes return NeedLogin, InvalidArg or OperationPending without storing the
	 * handler. Only the last path stores it and starts the buy.
	 */
	public static C2SModuleError Purchase(C2SModuleArgument arg, final C2SModuleCompletionHandler handlerForCompletion)
	{
		C2SModuleError e = null;
		C2SModuleArgument tempArg = null;
		C2SModuleCompletionHandler temp = null;
		
		if (social.vid == null) {
			e = new C2SModuleError(
					"login first",
					C2SModuleError.Code.NeedLogin);
			return e;
		}
		
		if (arg != null) {
			tempArg = arg;
		} else {
			tempArg = new C2SModuleArgument();
		}
		
		if (handlerForCompletion == null) {
			temp = new C2SModuleCompletionHandler() {
				
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappPurchase, arg, error);
				}
			};
		} else {
			temp = handlerForCompletion;
		}
		
		final C2SModuleArgument purchaseArg = tempArg;
		String pid = null;
		pid = purchaseArg.getString("pid");
		
		if (pid == null) {
			e = new C2SModuleError(
					"Purchase pid is empty",
					C2SModuleError.Code.InvalidArg);
			return e;
		}
		
		// Pending restore data blocks a new purchase with OperationPending, so Restore has to run
		// before Purchase can proceed.
		boolean restore = C2SModule.inapp.helper.isExistRestoreData();
		
		if (restore) {
			e = new C2SModuleError(
					"need restore",
					C2SModuleError.Code.OperationPending);
		} else {
			// Set before StoreStart and iapBuyItem so the buy's callbacks in FnIapCB find this
			// handler.
			completionHandler = temp;
			
			inapp.StoreStart();
			
			// Uses additionalInfo if non-empty, otherwise transactionId. For example,
			// {"pid":"p1","transactionId":"t9"} gives "t9", and with neither key present the next
			// step uses the current time in milliseconds.
			String additionalInfo = 
					TextUtils.isEmpty(purchaseArg.getString("additionalInfo")) ?
							purchaseArg.getString("transactionId") :
								purchaseArg.getString("additionalInfo");
							
			if (TextUtils.isEmpty(additionalInfo)) {
				additionalInfo = String.valueOf(System.currentTimeMillis());
			}
			
			// Quantity defaults to 1 when the argument has no "quantity" key.
			int quantity = 1;
			if (purchaseArg.containsKey("quantity")) {
				quantity = purchaseArg.getInteger("quantity");
			}
			
			// social.uid is passed along with pid, quantity and additionalInfo.
			inapp.libInApp.iapBuyItem(pid, quantity, social.uid, additionalInfo);
			
			e = new C2SModuleError();
		}
		
		return e;
	}
	
	/**
	 * Same JSON handling as the other entry points: empty input becomes a null arg, and bad input
	 * returns InvalidJsonFormat.
	 */
	public static C2SModuleError Finish(String json, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument arg = null;
		
		if (json != null && json.isEmpty() == false) {
			try {
				arg = gson.fromJson(json, C2SModuleArgument.class);
			} catch (Exception e) {
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Finish(arg, handler);
	}
	
	public static C2SModuleError Finish(C2SModuleArgument arg)
	{
		return Finish(arg, null);
	}
	
	/**
	 * Does not touch the static completionHandler. It calls iapBuyFinish and then completes the
	 * handler on the UI thread with a null argument and a null error, whatever the library does.
	 */
	public static C2SModuleError Finish(C2SModuleArgument arg, final C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument tempArg = null;
		C2SModuleCompletionHandler temp = null;
		
		if (arg != null) {
			tempArg = arg;
		} else {
			tempArg = new C2SModuleArgument();
		}
		
		if (handler == null) {
			temp = new C2SModuleCompletionHandler() {
				
				@Override
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.InappFinish, arg, error);
				}
			};
		} else {
			temp = handler;
		}
		
		final C2SModuleCompletionHandler handlerForCompletion = temp;
		
		inapp.libInApp.iapBuyFinish();
		
		weakActivity.get().runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				handlerForCompletion.onComplete(null, null);
			}
		});
		
		return new C2SModuleError();
	}
	
	/**
	 * weakActivity must already hold an activity, because the library is built with it together
	 * with a new FnIapCB.
	 */
	public C2SModuleInapp()
	{
		libInApp = new InApp(weakActivity.get(), new FnIapCB());
	}
	
	/**
	 * arg must be non-null, since containsKey is called on it directly. Options and the pid list
	 * are read as in Prepare, but the library is initialized synchronously here.
	 */
	@Override
	public C2SModuleError initialize(C2SModuleArgument arg)
	{
		C2SModuleError e = null;
		
		String inappId;
		inappId = AppInfo.getInstance().getAppId();		
		if (arg.containsKey("inappId")) {
			inappId = arg.getString("inappId");
		}
		
		boolean showLog = arg.getBoolean("showLog");
		boolean useStaging = arg.getBoolean("useStaging");
		boolean autoVerify = arg.getBoolean("autoVerify");
		
		
		String [] pidList = null;
		
		Object[] pidListObject = 
				arg.getObject("pidList");
		if (pidListObject != null) {
			pidList = new String[pidListObject.length];
			int index = 0;
			for (Object iter : pidListObject) {
				if (iter instanceof String) {
					pidList[index++] = (String) iter;
				} else {
					break;
				}
			}
		}
		
		// Without a pid list, initialize returns InvalidArg and helper is left unassigned.
		if (pidList == null) {
			e = new C2SModuleError("pid list is empty", C2SModuleError.Code.InvalidArg);
		} else {
			libInApp.setLogged(showLog);
			if (useStaging) {
				libInApp.iapUseTestServer();
			}
			
			// helper is built from the same arg and asked for the target. A result of -1 skips
			// library setup and returns e as it stands after getTarget.
			helper = new C2SModuleInappHelper(arg);
			e = new C2SModuleError();
			int target = helper.getTarget(e);
			Log.e("Social init ", "target : " + target);
			if (-1 != target) {
				// Target 99 is turned into InApp.TARGET_GOOGLEPLAY and sets googlePlay_Lebi, which
				// later enables Prepare's target selection.
				if (99 == target) {
					googlePlay_Lebi = true;
					target = InApp.TARGET_GOOGLEPLAY;

					inapp.helper.setInappTarget(target);
				}
				
				// For target 11, license authorization is requested before iapInitialize. Success
				// sets social.initStatus to Initted and pops the SocialInitialize handler with
				// isAuthorized and did; failure resets the status to None and pops it with
				// FailInitialization.
				if (11 == target) {
					asyncInitialize = true;
					libInApp.iapAuthorizeLicense(new LicenseCallback() {
						
						@Override
						public void AUTHORIZE_LICENSE_SUCCESS(Object stateValue) {
							social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.Initted;
							
							C2SModuleArgument delegateArg = new C2SModuleArgument();
							delegateArg.put("isAuthorized", social.isAuthorized);
							delegateArg.put("did", ActiveUser.getDID());
							
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, 
									delegateArg, null);
						}
						
						@Override
						public void AUTHORIZE_LICENSE_FAILED(Object stateValue) {
							social.initStatus = C2SModuleSocial.C2SModuleSocialInitStatus.None;
							
							C2SModuleError err = new C2SModuleError("AUTHORIZE_LICENSE_FAILED", C2SModuleError.Code.FailInitialization);
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, err);
						}
					});
				} else {
					asyncInitialize = false;
				}
				
				// Runs for every target other than -1, including 11, without waiting for the
				// license result.
				libInApp.iapInitialize(target, pidList, inappId, autoVerify);
				
				e = new C2SModuleError();
			}
		}
		
		return e;
	}
	
	/**
	 * Ends the store connection before starting it, so each call begins from a stopped connection;
	 * Restore and Purchase both call this.
	 */
	public void StoreStart()
	{
		// restart the store connection
		libInApp.iapStoreEnd();
		libInApp.iapStoreStart();
	}
	
	/**
	 * This and the lifecycle methods below pass events to libInApp only when it is non-null.
	 */
	@Override
	public void onResumeInternal()
	{
		if (null != libInApp) {
			libInApp.onActivityResumed();
		}
	}
	
	@Override
	public void onPauseInternal()
	{
		if (null != libInApp) {
			libInApp.onActivityPaused();
		}
	}
	
	/**
	 * requestCode, resultCode and data are passed to the library unchanged.
	 */
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data)
	{
		if (null != libInApp) {
			libInApp.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onStartInternal()
	{
		if (null != libInApp) {
			libInApp.onActivityStarted();
		}
	}
	
	@Override
	public void onStopInternal()
	{
		if (null != libInApp) {
			libInApp.onActivityStopped();
		}
	}
	
	@Override
	public void onRestartInternal()
	{
		if (null != libInApp) {
			libInApp.onActivityRestarted();
		}
	}
	
	/**
	 * hasFocus is passed through as received.
	 */
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus)
	{
		if (null != libInApp) {
			libInApp.onWindowFocusChanged(hasFocus);
		}
	}
	
	@Override
	public void onNewIntentInternal(Intent intent)
	{
		if (null != libInApp) {
			libInApp.onNewIntent(intent);
		}
	}
	
	/**
	 * Forwards destruction; libInApp itself is not cleared afterwards.
	 */
	@Override
	public void onDestroyInternal()
	{
		if (null != libInApp) {
			libInApp.onActivityDestroyed();
		}
	}
}
