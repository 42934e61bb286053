/*
 * Connects the in-app billing base class to the store's IapPlugin. Initialization fetches the
 * product catalog; purchases and restores are sent as plugin payment and command requests.
 * Purchase callbacks never report to the app directly: they store a row through setDB, and
 * processPurchasedData later handles that row on a background thread. It optionally verifies the
 * purchase with a server, reports through resultPostInApp, and then deletes or keeps the row. Log
 * packets queued in BillingDatabase are sent by sendLog, and a shared static spinner is shown and
 * dismissed across these steps. iapInitialize must run first, because the plugin, appid and
 * catalog come from it.
 */
package com.daldavel.module.inapp.tstore;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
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
import com.daldavel.module.inapp.tstore.skplanet.dev.guide.helper.CommandBuilder;
import com.daldavel.module.inapp.tstore.skplanet.dev.guide.helper.ConverterFactory;
import com.daldavel.module.inapp.tstore.skplanet.dev.guide.helper.ParamsBuilder;
import com.daldavel.module.inapp.tstore.skplanet.dev.guide.pdu.Response;
import com.daldavel.module.util.DeviceIdentity;
import com.skplanet.dodo.IapPlugin;
import com.skplanet.dodo.IapResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TstoreBilling extends DefaultBilling {
	/**
	 * Copied into the inherited VERSION in the constructor, which strPostDataBuilder later sends
	 * as "libver".
	 */
	public static final String Ver = "2.9.0";
	/**
	 * Static, so every instance and thread shares one spinner; ProgressDialogShow replaces it with
	 * a fresh dialog each time.
	 */
	private static ProgressDialog progressDialog = null;
	/**
	 * Static guard: processPurchasedData starts a new thread only when this is null or the
	 * previous thread has finished.
	 */
	private static Thread sendThread = null;
	/**
	 * Same guard for sendLog: a new log thread is started only when none is alive.
	 */
	private static Thread logThread = null;

	/**
	 * Becomes true only when the product-info response carries code "0000". Restore is refused
	 * while it is false, and uninitialize resets it.
	 */
	private boolean isSuccessInitialize = false;

	/**
	 * Set by setDB whenever a purchase callback stored a row. resume() uses it to process that row
	 * once and then clears it.
	 */
	private boolean isCBSuccess = false;
	/**
	 * True between iapStoreStart and iapStoreEnd or iapUninitialize; iapRestoreItem does nothing
	 * outside that window.
	 */
	private boolean isStore = false;
	private IapPlugin mPlugin = null;
	private CommandBuilder mBuilder = new CommandBuilder();
	/**
	 * Catalog received at initialization; requestPurchaseHistory reads it to collect the
	 * non-consumable ids it asks about.
	 */
	private List<Response.Product> productList = null;

	public TstoreBilling(Activity _activity) {
		super(_activity);
		VERSION = Ver;
	}

	@Override
	protected int iapInitialize(String[] pids, String _appid, boolean _autoVerify, int cbRef) {
		LogI("initialize");
		appid = _appid;
		autoVerify = _autoVerify;
		CallBackRef = cbRef;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// 테스트 유무에 따라 플러그인 모드(development/release)가 달라진다.
				mPlugin = getPlugin(isUseTestServer);
				// 리턴값을 따로 받지 않음.
				requestProductInfo();
			}
		});

		return 1;
	}

	@Override
	protected void iapUninitialize() {
		LogI("uninitialize");
		isStore = false;
		isSuccessInitialize = false;
		productList = null;
		CallBackRef = 0;
		appid = "";

		if(mPlugin != null) {
			mPlugin.exit();
		}
	}

	@Override
	protected void iapStoreStart() {
		LogI("StoreStart");
		isStore = true;

		// The database is opened only to check for pending rows and closed at once; the worker
		// threads open their own connections.
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] prevPurchasedData = db.getPurchaseData();
		String[][] prevLogData = db.getLogData();
		db.close();

		if (prevPurchasedData != null && prevPurchasedData.length > 0) {
			LogI("StoreStart - Found previous progress.");
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					Toast.makeText(activity,
							"완료되지 못한 구매 프로세스를 진행합니다.",
							Toast.LENGTH_LONG).show();
				}
			});
			processPurchasedData();
		} else if (prevLogData != null && prevLogData.length > 0) {
			sendLog();
		}
	}

	@Override
	protected void iapStoreEnd() {
		LogI("StoreEnd");
		isStore = false;
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] prevLogData = db.getLogData();
		db.close();

		if (prevLogData != null && prevLogData.length > 0) {
			sendLog();
		}
	}

	@Override
	protected void iapRestoreItem(final String uid) {
		LogI("RestoreItem");
		if (!isStore) {
			LogI("not in Store");
			return;
		}

		if (!isSuccessInitialize) {
			LogI("initialize failed");
			InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
					"c2s",
					"15",
					"Initialize setup error.");
			resultPostInApp(3, "", 0, uid, "", errState);
			return;
		}

		activity.runOnUiThread(new Runnable() {
			public void run() {
				requestPurchaseHistory(uid);
			}
		});
	}

	@Override
	protected void iapBuyItem(String pid, int quantity, String uid, String additionalInfo) {
		LogI("BuyItem");
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		String[][] prevPurchasedData = db.getPurchaseData();
		db.close();

		if (prevPurchasedData != null && prevPurchasedData.length > 0) {
			LogI("Found previous progress.");
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(
							activity,
							"결제가 완료되었으나 네트워크 불안정으로 아이템이 지급되지 않았을 수도 있어, 완료되지 못한 구매 프로세스를 진행합니다. 잠시 후 다시 실행해 주세요.",
							Toast.LENGTH_LONG).show();
				}
			});
			processPurchasedData();
		} else {
			ProgressDialogShow();
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Bundle selectedItem = new Bundle();
					selectedItem.putString("pid", pid);
					selectedItem.putString("quantity", String.valueOf(quantity));
					selectedItem.putString("uid", uid);
					selectedItem.putString("additionalInfo", TextUtils.isEmpty(additionalInfo) ? "" : additionalInfo);
					requestPurchaseItem(selectedItem);
				}
			});
		}
	}

	@Override
	protected void iapBuyFinish() {
		LogI("BuyFinish");
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		try {
			String[][] data = db.getPurchaseData();
			if (data != null && data.length > 0) {
				String logData = strPostDataBuilder(2, data[0]);
				db.updateLogData(logData);
				db.deletePurchase(data[0][0]);
				db.close();
				sendLog();
			}
		} finally {
			// Runs on every path, including the one that already closed the database inside the
			// if.
			db.close();
		}
	}

	@Override
	protected void pause() {
		LogI("pause");
	}

	@Override
	protected void resume() {
		LogI("resume");
		if (isCBSuccess) {
			BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
			String[][] data = db.getPurchaseData();
			db.close();

			if (data != null && data.length > 0) {
				processPurchasedData();
			}
			isCBSuccess = false;
		}
	}

	@Override
	protected void iapUseTestServer() {
		super.iapUseTestServer();
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mPlugin = getPlugin(isUseTestServer);
			}
		});
	}

	/**
	 * @desc 테스트 여부에 따라 development/release 플러그인 객체를 리턴
	 */
	private IapPlugin getPlugin(boolean test) {
		return (test) 
				? IapPlugin.getPlugin(this.activity, "development")
				: IapPlugin.getPlugin(this.activity, "release");
	}

	// requestProductInfo()가 실제 서버 접속해서 초기화 하는 루틴임.
	// 리턴값은 무시하고 isSuccessInitialize 를 통해서 판단하면 될 것 같음.
	private boolean requestProductInfo() {
		// The returned flag only says whether the plugin accepted the request (non-empty req.id
		// and req.rescode 0). The catalog arrives later in onResponse, and every failure on this
		// path is only logged; the app gets no error callback.
		boolean bResult = false;
		LogI("requestProductInfo");

		// 요청서 제작
		String json = mBuilder.requestProductInfo(appid);

		// 요청
		Bundle bundle = mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
			
			@Override
			public void onResponse(IapResponse data) {
				LogI("requestCommand - request_product_info : onResponse()");
				// An empty body leaves isSuccessInitialize false, so later restores report c2s/15.
				if(data == null || data.getContentLength() == 0) {
					LogI("onResponse() response data is null.");
					return;
				} 
				
				// 응답데이터 변환
				Response resp = ConverterFactory.getConverter().fromJson(data.getContentToString());
				if (resp == null) {
					LogI("reponse is null.");
					return;
				}
				
				// from, to 데이터 출력
				StringBuffer buff = new StringBuffer();
				buff.append("requestProductInfo - onResponse() From: \n");
				buff.append("----------\n");
				buff.append(data.getContentToString()).append("\n");	// from
				buff.append("----------\n");
				buff.append("To:" + resp.toString()).append("\n");		// to
				buff.append("----------");
				LogI(buff.toString());

				// 처리
				if(TextUtils.equals("0000", resp.result.code)) {
					// Set before the null check on the product list, so a "0000" response without
					// products still counts as initialized but posts no item list.
					isSuccessInitialize = true;
					productList = resp.result.product;
					if (productList == null) {
						LogI("productList is null");
						return;
					}
					try {
						// The array has one slot per product and is filled in list order; for
						// example, three products give indexes 0, 1 and 2 and a count of 3 in the
						// callback.
						final InAppCallback.ItemList[] itemListData = new InAppCallback.ItemList[productList.size()];

						int idx = 0;
						for (Response.Product product : productList) {
							itemListData[idx] = new InAppCallback.ItemList();
							itemListData[idx].productID = product.id;
							// 아래 값.. price의 String 버전이 아니네@_@
							itemListData[idx].formattedString = String.valueOf(product.price);
							itemListData[idx].localizedTitle = product.name;
							itemListData[idx].localizedDescription = "";
							idx++;
						}

						// Result type 1 carries the catalog; its count argument equals the array
						// length.
						resultPostInApp(1, "", productList.size(), "", "", itemListData);

					} catch (Exception e) {
						LogI("itemListData Exception : " + e.toString());
					}

				} else {
					LogI("requestProductInfo error : " + resp.result.code + ", msg : " + resp.result.message);
				}
			}
			
			// A transport error during initialization is only logged, so isSuccessInitialize stays
			// false.
			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				LogI("requestProductInfo : onError() identifier: " + reqid + " code: " + errcode + " msg: "
						+ errmsg);
			}
		});

		// The bundle is the plugin's synchronous answer to sending the request, separate from the
		// later callback.
		if (bundle == null) {
			LogI("requestProductInfo - request failure : req is null");
		} else {
			LogI("requestProductInfo - response bundle : " + bundle.toString());
			if (TextUtils.isEmpty(bundle.getString("req.id"))) {
				LogI("requestProductInfo : request failure : RequestId is invalid");
			} else {
				if(bundle.getInt("req.rescode") == 0) {
					bResult = true;
					LogI("requestProductInfo - request response : " + bundle.getString("req.resmsg"));
				} else {
					LogI("requestProductInfo - request response error : " + bundle.getString("req.resmsg"));
				}
			}
		}
		return bResult;
	}

	// 구매내역 조회 결과 처리 핵심 로직.
	private void requestPurchaseHistory(String uid) {
		// Runs on the UI thread and walks the catalog stored at initialization, so it depends on a
		// successful iapInitialize. Every failure reports result type 3. The codes are c2s 11 (no
		// request id), c2s 12 (empty body), c2s 13 (unparseable body or no product list) and c2s
		// 14 (null bundle). A non-"0000" result or a plugin error is passed on as "tstore" with
		// the store's own code.
		LogI("requestPurchaseHistory");
		ProgressDialogShow();
		
		// 복원을 위해 구매내역중 non-consumable 만 추출
		List<String> productIdList = new ArrayList<String>();
		// Null entries and any product whose kind is not "non-consumable" are skipped; consumables
		// are never restored.
		for(Response.Product p : productList) {
			if(p == null) continue;
			if(!TextUtils.equals(p.kind, "non-consumable")) continue;
			productIdList.add(p.id);
		}
		
		// With nothing restorable, no request is sent: result type 5 with an empty pid and count 0
		// means restore finished with nothing.
		if(productIdList.size() < 1) {
			LogI("nonConsumableList size : " + productIdList.size() + ", RESTORE_SUCCESS nothing");
			resultPostInApp(5, "", 0, uid, "", "");
			return;
		}
		
		// 리스트에서 요청을 위한 배열로 변경
		String productIdArray[] = productIdList.toArray(new String[productIdList.size()]);
		
		// 요청서 제작
		String json = mBuilder.requestPurchaseHistory(appid, productIdArray);

		// 요청서 전송
		Bundle bundle = mPlugin.sendCommandRequest(json, new IapPlugin.RequestCallback() {
			
			@Override
			public void onResponse(IapResponse data) {
				LogI("requestCommand - requestPurchaseHistory : onResponse()");
				if (data == null || data.getContentLength() == 0) {
					LogI("onResponse() response data is null.");
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
							"c2s", 
							"12",
							"Response data is null.");
					resultPostInApp(3, "", 0, uid, "", errState);
					return;
				}

				// 응답서 변환
				Response resp = ConverterFactory.getConverter().fromJson(data.getContentToString());
				if (resp == null) {
					LogI("reponse is null.");
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
							"c2s",
							"13",
							"Invalid response data.");
					resultPostInApp(3, "", 0, uid, "", errState);
					return;
				}

				// from, to 데이터 출력
				StringBuffer buff = new StringBuffer();
				buff.append("requestPurchaseHistory - onResponse() From: \n");
				buff.append("----------\n");
				buff.append(data.getContentToString()).append("\n");		// from
				buff.append("----------\n");
				buff.append("To:" + resp.toString()).append("\n");			// to
				buff.append("----------");
				LogI(buff.toString());

				// 처리
				if (TextUtils.equals("0000", resp.result.code)) {
					List<Response.Product> productList = resp.result.product;
					if (productList == null) {
						LogI("productList is null");
						ProgressDialogDismiss();
						InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
								"c2s",
								"13",
								"Invalid response data.");
						resultPostInApp(3, "", 0, uid, "", errState);
						return;
					}
					try {
						boolean bNothingRestoreItem = true;
						// Each non-consumable with status "PH00" gets its own type-5 callback with
						// count 1. Its state array gets an empty transaction, because
						// makeSuccessStateValue copies slot 4 of the five empty strings.
						for (Response.Product product : productList) {
							if (TextUtils.equals(product.kind, "non-consumable")
									&& TextUtils.equals(product.status.code, "PH00")) {
								LogI("restore success id : " + product.id + ", name : " + product.name);
								bNothingRestoreItem = false;
								resultPostInApp(5, product.id, 1, uid, "", makeSuccessStateValue(new String[]{"", "","","", ""}));
							} else {
								LogI("restore fail id : " + product.id + ", name : "
										+ product.name + ", code : " + product.status.code
										+ ", msg : " + product.status.message);
							}
						}
						// When no product qualified, a single type-5 callback with an empty pid
						// and count 0 marks the restore as finished.
						if (bNothingRestoreItem) {
							LogI("restore success but nothing");
							resultPostInApp(5, "", 0, uid, "", "");
						}
					} catch (Exception e) {
						LogI("itemListData Exception : " + e.toString());
						InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
								"c2s",
								"13",
								"Invalid response data.");
						resultPostInApp(3, "", 0, uid, "", errState);
					} finally {
						// The spinner is dismissed after both the loop and the exception branch.
						ProgressDialogDismiss();
					}
				} else {
					LogI("Failed to request to purchase history.");
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
							"tstore",
							resp.result.code,
							resp.result.message);
					resultPostInApp(3, "", 0, uid, "", errState);
				}
			}

			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				LogI("requestPurchaseHistory : onError() identifier: " + reqid + " code: " + errcode + " msg: "
						+ errmsg);
				ProgressDialogDismiss();
				InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
						"tstore",
						errcode,
						errmsg);
				resultPostInApp(3, "", 0, uid, "", errState);
			}
		});

		// These branches handle synchronous rejection only. When the request is accepted (rescode
		// 0), the spinner stays up until a callback dismisses it.
		if (bundle == null) {
			LogI("requestPurchaseHistory - request failure : req is null");
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
					"c2s",
					"14",
					"Request purchase history failure. Request response is null");
			resultPostInApp(3, "", 0, uid, "", errState);
		} else {
			LogI("requestPurchaseHistory - response bundle : " + bundle.toString());
			if (TextUtils.isEmpty(bundle.getString("req.id"))) {
				LogI("requestPurchaseHistory : request failure : RequestId is invalid");
				ProgressDialogDismiss();
				InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
						"c2s",
						"11",
						"Wrong request data.");
				resultPostInApp(3, "", 0, uid, "", errState);
			} else {
				if (bundle.getInt("req.rescode") == 0) {
					LogI("requestPurchaseHistory - request response : " + bundle.getString("req.resmsg"));
				} else {
					LogI("requestPurchaseHistory - request response error : " + bundle.getString("req.resmsg"));
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
							"tstore",
							String.valueOf(bundle.getInt("req.rescode")), bundle.getString("req.resmsg"));
					resultPostInApp(3, "", 0, uid, "", errState);
				}
			}
		}
	}

	private void requestPurchaseItem(Bundle selectedItem) {
		// Runs on the UI thread. Failed validation and synchronous rejection are reported directly
		// and leave no database row. Every plugin callback instead stores a row through setDB, so
		// the outcome reaches the app only when processPurchasedData runs later.
		LogI("requestPurchaseItem");

		// On failure the quantity is parsed back from its string form for the error callback; for
		// example "2" becomes 2.
		if (!checkValidation(selectedItem)) {
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
					"c2s",
					"11",
					"Wrong request data.");
			resultPostInApp(3,
					selectedItem.getString("pid"),
					(selectedItem.containsKey("quantity") == true) ? Integer.valueOf(selectedItem.getString("quantity")) : 0,
					selectedItem.getString("uid"),
					selectedItem.getString("additionalInfo"),
					errState);
			return;
		}

		String strRequestMsg = makePurchaseRequest(selectedItem);
		Bundle resultBundle = mPlugin.sendPaymentRequest(strRequestMsg, new IapPlugin.RequestCallback() {
			@Override
			public void onResponse(IapResponse data) {
				LogI("requestPurchaseItem : onResponse");
				// Both an empty body and an unparseable one are stored as onError rows with c2s 12
				// or 13, keeping whatever body text exists as the transaction.
				if (data == null || data.getContentLength() <= 0) {
					LogI("onResponse() c2s-12 response data is null.");
					setDB("onError", selectedItem, data != null ? data.getContentToString() : null, "c2s",
							"12",
							"Response data is null.");
				} else {
					Response resp = ConverterFactory.getConverter().fromJson(data.getContentToString());
					
					if(resp == null) {
						LogI("onResponse() c2s-13 invalid response data");
						setDB("onError", selectedItem, data.getContentToString(), "c2s",
								"13", 
								"Invalid response data.");
					} else {
						// from, to 데이터 출력
						StringBuffer buff = new StringBuffer();
						buff.append("requestPurchaseItem - onResponse() From: \n");
						buff.append("----------\n");
						buff.append(data.getContentToString()).append("\n");			// from
						buff.append("----------\n");
						buff.append("To:" + resp.toString()).append("\n");				// to
						buff.append("----------");
						LogI(buff.toString());
						
						// 처리
						if (TextUtils.equals("0000", resp.result.code)) {
							LogI("onResponse() response code success");
							List<Response.Product> productList = resp.result.product;
							// One onResultPurchase row is stored per product in the response. Each
							// row uses that product's id but the requested quantity, uid and
							// additionalInfo, and the raw response body as its transaction.
							for (Response.Product product : productList) {
								Bundle b = new Bundle();
								b.putString("pid", product.id);
								b.putString("quantity", selectedItem.getString("quantity"));
								b.putString("uid", selectedItem.getString("uid"));
								b.putString("additionalInfo", selectedItem.getString("additionalInfo"));
								setDB("onResultPurchase", b, data.getContentToString(), "", "", "");
							}
						} else if(TextUtils.equals("9100", resp.result.code)
								|| TextUtils.equals("9200", resp.result.code)
								|| TextUtils.equals("9300", resp.result.code)) {
							LogI("Failed to request to purchase a item - user cancel");
							setDB("onPurchaseCancel", selectedItem, data.getContentToString(), "tstore", resp.result.code, resp.result.message);
						} else {
							LogI("Failed to request to purchase a item");
							setDB("onError", selectedItem, data.getContentToString(), "tstore", resp.result.code, resp.result.message);
						}
					}
				}
			}
			
			@Override
			public void onError(String reqid, String errcode, String errmsg) {
				LogI("requestPurchaseItem : onError() identifier: " + reqid + " code: " + errcode + " msg: "
						+ errmsg);
				
				// 에러중 구매자가 결제 취소하는 경우도 있음..
				if(TextUtils.equals("-101", errcode)) {
					setDB("onPurchaseCancel", selectedItem, reqid, "tstore", errcode, errmsg);
				} else {
					setDB("onError", selectedItem, reqid, "tstore", errcode, errmsg);
				}
			}
		});
		
		// A null bundle means the plugin never accepted the payment request, so the failure is
		// reported at once as c2s/14 with no database row.
		if (resultBundle == null) {
			LogI("requestPurchaseItem - request failure : req is null");
			ProgressDialogDismiss();
			InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
					"c2s", 
					"14", 
					"Request purchase failure. Request response is null");
			resultPostInApp(3, 
					selectedItem.getString("pid"),
					(selectedItem.containsKey("quantity") == true) ? Integer.valueOf(selectedItem.getString("quantity")) : 0,
					selectedItem.getString("uid"),
					selectedItem.getString("additionalInfo"), 
					errState);
		} else {
			LogI("requestPurchaseItem - response bundle : " + resultBundle.toString());
			if (TextUtils.isEmpty(resultBundle.getString("req.id"))) {
				LogI("requestPurchaseItem : request failure : RequestId is invalid");
				ProgressDialogDismiss();
				InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
						"c2s", 
						"11", 
						"Wrong request data.");
				resultPostInApp(3, 
						selectedItem.getString("pid"),
						(selectedItem.containsKey("quantity") == true) ? Integer.valueOf(selectedItem.getString("quantity")) : 0,
						selectedItem.getString("uid"),
						selectedItem.getString("additionalInfo"),
						errState);
			} else {
				// With rescode 0 the spinner stays, and the callback's setDB call dismisses it.
				if (resultBundle.getInt("req.rescode") == 0) {
					LogI("requestPurchaseItem - request response : " + resultBundle.getString("req.resmsg"));
				} else {
					LogI("requestPurchaseItem - request response error : "
							+ resultBundle.getString("req.resmsg"));
					ProgressDialogDismiss();
					InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
							"tstore", 
							String.valueOf(resultBundle.getInt("req.rescode")),
							resultBundle.getString("req.resmsg"));
					resultPostInApp(3, 
							selectedItem.getString("pid"),
							(selectedItem.containsKey("quantity") == true) ? Integer.valueOf(selectedItem.getString("quantity")) : 0,
							selectedItem.getString("uid"),
							selectedItem.getString("additionalInfo"), 
							errState);
				}
			}
		}
	}

	/**
	 * Requires non-empty appid, pid and additionalInfo; quantity and uid are not checked.
	 */
	private boolean checkValidation(Bundle selectedItem) {
		boolean bValidate = false;
		String _appid = appid;
		String _productId = selectedItem.getString("pid");
		String _additionalInfo = selectedItem.getString("additionalInfo");
		if (TextUtils.isEmpty(_appid) || TextUtils.isEmpty(_productId)
				|| TextUtils.isEmpty(_additionalInfo)) {
			LogI("checkValidation false");
		} else {
			bValidate = true;
			LogI("checkValidation true");
		}
		return bValidate;
	}
	
	/**
	 * additionalInfo is sent as the "tid" parameter; product_name and bpinfo are sent empty.
	 */
	private String makePurchaseRequest(Bundle selectedItem) {
		ParamsBuilder builder = new ParamsBuilder();
		builder.put("appid", appid);
		builder.put("product_id", selectedItem.getString("pid"));
		builder.put("product_name", "");
		builder.put("tid", selectedItem.getString("additionalInfo"));
		builder.put("bpinfo", "");
		return builder.build();
	}

	/**
	 * Stores one purchase row whose key is derived from the current time in milliseconds. The
	 * column order matches the indexes processPurchasedData reads: 0 key, 1 pid, 2 quantity, 3
	 * uid, 4 transaction, 5 method name, 6 error origin, 7 error code, 8 error message, 9 server
	 * reply and 10 additionalInfo. Column 9 starts null, so verification has not run yet.
	 * isCBSuccess is set first so the next resume picks the row up.
	 */
	private void setDB(String name, Bundle selectedItem, String transaction, String errorValue, String errorCode, String errorMsg) {
		isCBSuccess = true;
		BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
		db.updatePurchase(makeHash(String.valueOf(System.currentTimeMillis())), // idx
				selectedItem.getString("pid"), // pid
				selectedItem.getString("quantity"), // quantity
				selectedItem.getString("uid"), // uid
				transaction, // transaction
				name, // methodName
				errorValue, // errorValue
				errorCode, // errorCode
				errorMsg, // errorMsg
				null, // log
				selectedItem.getString("additionalInfo")); // additionalInfo
		db.close();
		ProgressDialogDismiss();
	}

	/**
	 * Handles only the first stored row per run (data[0]); further rows wait for later calls. It
	 * branches on the method name in column 5, and every outcome reports through resultPostInApp
	 * from the worker thread. Quantity is parsed with Integer.valueOf, so column 2 must hold
	 * digits.
	 */
	private void processPurchasedData() {
		LogI("processPurchasedData");

		// A call made while the worker is still running does nothing, so rows stored meanwhile
		// wait for the next trigger.
		if (sendThread == null || !sendThread.isAlive()) {
			sendThread = new Thread(new Runnable() {
				public void run() {
					String msg = "";
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());

					try {
						ProgressDialogShow();

						String[][] data = db.getPurchaseData();

						if (data != null && data.length > 0) {
							LogI("processPurchasedData - autoVerify : " + autoVerify);
							// Logs all eleven columns of every row, so each stored row must have
							// at least eleven entries.
							for (int y = 0; y < data.length; y++) {
								LogI("purchasedData[" + y + "][0] : " + data[y][0]);
								LogI("purchasedData[" + y + "][1] : " + data[y][1]);
								LogI("purchasedData[" + y + "][2] : " + data[y][2]);
								LogI("purchasedData[" + y + "][3] : " + data[y][3]);
								LogI("purchasedData[" + y + "][4] : " + data[y][4]);
								LogI("purchasedData[" + y + "][5] : " + data[y][5]);
								LogI("purchasedData[" + y + "][6] : " + data[y][6]);
								LogI("purchasedData[" + y + "][7] : " + data[y][7]);
								LogI("purchasedData[" + y + "][8] : " + data[y][8]);
								LogI("purchasedData[" + y + "][9] : " + data[y][9]);
								LogI("purchasedData[" + y + "][10] : " + data[y][10]);
							}

							if ("onResultPurchase".compareTo(data[0][5]) == 0) {
								LogI("onResultPurchase");

								// autoVerify 에 따라서 서버 검증 여부가 달라진다.
								if (autoVerify) {
									int resultBill = -9999;
									// 서버에서 받은 json 데이터
									String strJSONData = "";

									// 아직 서버 응답이 저장되어 있지 않으면 서버로 전달한다.
									if (data[0][9] == null) {
										// 서버에 전달할 json 데이터 만들기.
										String strPostData = strPostDataBuilder(1, data[0]);
										// The address comes from Utility.getString with one index
										// for the test server and another for the live server; the
										// reply is then stored in column 9. If the app dies after
										// this point, the next run reuses the stored reply instead
										// of sending again.
										strJSONData = sendToServer(strPostData, 
												(isUseTestServer ? Utility.getString(4)
														: Utility.getString(3)));

										// 서버 응답을 log 에 저장해 둔다.
										db.updatePurchase(
												data[0][0],	// idx
												data[0][1],	// pid
												data[0][2], // quantity
												data[0][3],	// uid
												data[0][4],	// transaction
												data[0][5],	// methodName
												data[0][6],	// errorValue
												data[0][7],	// errCode
												data[0][8],	// errorMsg
												strJSONData,// log
												data[0][10]);// additionalInfo
									} else {
										strJSONData = data[0][9];
									}

									// 서버에서 받은 json 데이터에 에러가 있는지 체크한다.
									try {
										// A missing reply becomes "", which JSONObject rejects.
										// That leads to the parse-failure branch, which clears
										// column 9, keeps the row for a later retry and reports
										// c2s/8.
										if (strJSONData == null) {
											strJSONData = "";
										}
										JSONObject obj = new JSONObject(strJSONData);
										// The integer "result" selects the branch below; for
										// example, {"result":2} clears the stored reply and asks
										// the user to retry.
										resultBill = obj.getInt("result");

										String errormsg = obj.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) {
										e.printStackTrace();

										// 저장된 응답을 비워 두고 나중에 다시 보내 보도록한다.
										db.updatePurchase(
												data[0][0], // idx
												data[0][1], // pid
												data[0][2], // quantity
												data[0][3], // uid
												data[0][4], // transaction
												data[0][5], // methodName
												data[0][6], // errorValue
												data[0][7], // errCode
												data[0][8], // errorMsg
												null, 		// log
												data[0][10]); // additionalInfo
										db.close();
										msg = "JSONObject Parse Failed : " + strJSONData;
										LogI(msg);
										ProgressDialogDismiss();
										// 잘못된 수신 데이터.
										InAppCallback.ErrorStateValue errState = new InAppCallback.ErrorStateValue(
												"c2s", 
												"8",
												"Wrong receive data. Please try again.");
										resultPostInApp(3, 
												data[0][1], 
												Integer.valueOf(data[0][2]), 
												data[0][3],
												data[0][10],// additionalInfo
												errState);
										return;
									}

									// 서버로부터 받은 verify 결과에 따라 처리한다.
									switch (resultBill) {
									// The row and its stored reply stay, so running again before
									// iapBuyFinish reports success again without contacting the
									// server.
									case 0:
										// Buy Finish 후에 성공 로그를 위해 데이터를 남겨 둔다.
										db.close();
										ProgressDialogDismiss();
										resultPostInApp(2, 
												data[0][1], 
												Integer.valueOf(data[0][2]), 
												data[0][3],
												data[0][10], // additionalInfo
												makeSuccessStateValue(data[0]));
										break;
									case 1:
										// 검증이 실패한 데이터는 다시 보내지 않고 지운다.
										db.deletePurchase(data[0][0]);
										db.close();
										ProgressDialogDismiss();
										// 검증 실패
										InAppCallback.ErrorStateValue errState1 = new InAppCallback.ErrorStateValue(
												"c2s", 
												"1", 
												"검증 실패");
										resultPostInApp(3, 
												data[0][1], 
												Integer.valueOf(data[0][2]), 
												data[0][3],
												data[0][10],// additionalInfo
												errState1);
										break;
									case 2:
										// Clearing column 9 while keeping the row makes the next
										// run send verification again.
										db.updatePurchase(data[0][0], // idx
												data[0][1], // pid
												data[0][2], // quantity
												data[0][3], // uid
												data[0][4], // transaction
												data[0][5], // methodName
												data[0][6], // errorValue
												data[0][7], // errCode
												data[0][8], // errorMsg
												null, // log
												data[0][10]);// additionalInfo
										db.close();
										ProgressDialogDismiss();
										// 검증 요청이 원활하지 않음.
										InAppCallback.ErrorStateValue errState2 = new InAppCallback.ErrorStateValue(
												"c2s", 
												"2", 
												"검증 요청이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
										resultPostInApp(3, 
												data[0][1], 
												Integer.valueOf(data[0][2]), 
												data[0][3],
												data[0][10],// additionalInfo
												errState2);
										break;
									default:
										// 예상하지 못한 서버 응답.
										db.updatePurchase(data[0][0], // idx
												data[0][1], // pid
												data[0][2], // quantity
												data[0][3], // uid
												data[0][4], // transaction
												data[0][5], // methodName
												data[0][6], // errorValue
												data[0][7], // errCode
												data[0][8], // errorMsg
												null, // log
												data[0][10]);// additionalInfo
										db.close();
										ProgressDialogDismiss();
										InAppCallback.ErrorStateValue errState3 = new InAppCallback.ErrorStateValue(
												"c2s", 
												"3", 
												"서버 응답이 원활하지 않습니다, 잠시 후 다시 시도해 주세요.");
										resultPostInApp(3, 
												data[0][1], 
												Integer.valueOf(data[0][2]), 
												data[0][3],
												data[0][10],// additionalInfo
												errState3);
										break;
									}
	
								} else {
									// Without autoVerify, success is reported straight from the
									// stored row, and the row stays until iapBuyFinish turns it
									// into a log packet.
									db.close();
									ProgressDialogDismiss();
									resultPostInApp(2, 
											data[0][1], 
											Integer.valueOf(data[0][2]), 
											data[0][3],
											data[0][10], // additionalInfo
											makeSuccessStateValue(data[0]));
								}
							} else if ("onRestore".compareTo(data[0][5]) == 0) {
								LogI("onRestore");
								// A restore row is deleted before result type 5 is reported, so it
								// is delivered once.
								db.deletePurchase(data[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(5, data[0][1], Integer.valueOf(data[0][2]), data[0][3],
										data[0][10],// additionalInfo
										makeSuccessStateValue(data[0]));
							} else if ("onError".compareTo(data[0][5]) == 0) {
								LogI("onError");

								String errorcode, errormsg;
								LogI("errorValue : " + data[0][6] + ", errorCode : " + data[0][7]);

								errorcode = data[0][7];
								errormsg = data[0][8];

								LogI("errorMsg : " + errormsg);

								// 에러상태에서 특별히 던지는 값이 없다.
								// 로그만 남기고 지우면된다.
								String strPostData = strPostDataBuilder(2, data[0]);
								db.updateLogData(strPostData);
								db.deletePurchase(data[0][0]);
								db.close();
								ProgressDialogDismiss();
								InAppCallback.ErrorStateValue errState4 = new InAppCallback.ErrorStateValue(
										data[0][6],
										errorcode, 
										errormsg);
								resultPostInApp(3,
										data[0][1],
										Integer.valueOf(data[0][2]), 
										data[0][3],
										data[0][10],// additionalInfo
										errState4);
							} else if ("onPurchaseCancel".compareTo(data[0][5]) == 0) {
	
								// A cancellation row is deleted and reported as result type 4.
								db.deletePurchase(data[0][0]);
								db.close();
								ProgressDialogDismiss();
								resultPostInApp(4, data[0][1], Integer.valueOf(data[0][2]), data[0][3], data[0][10], "User Canceled.");
							} else { // 만약을 위한 초기화.
								// An unknown method name is treated as a failed purchase (c2s/7),
								// and the row is deleted so it cannot block later purchases.
								db.deletePurchase(data[0][0]);
								db.close();
								ProgressDialogDismiss();
								// 구매 실패
								InAppCallback.ErrorStateValue errState5 = new InAppCallback.ErrorStateValue(
										"c2s", 
										"7", 
										"Buy failed");
								resultPostInApp(3, 
										data[0][1], 
										Integer.valueOf(data[0][2]), 
										data[0][3], 
										data[0][10], // additionalInfo
										errState5);
							}
						} else {
							LogI("processPurchasedData is nothing");
							db.close();
							ProgressDialogDismiss();
						}
	
					} finally {
						// Runs on every path, including the early return after a parse failure, so
						// the database is closed and the spinner dismissed each time.
						db.close();
						ProgressDialogDismiss();
					}
				}
			});
			sendThread.start();
		}
	}
	
	/**
	 * Sends every queued log packet to the test or live log address chosen by isUseTestServer. An
	 * entry is deleted only when the server answers with result 0 or 2; any other answer keeps it
	 * for the next call.
	 */
	private void sendLog() {
		LogI("sendLog");

		if (logThread == null || !logThread.isAlive()) {
			logThread = new Thread(new Runnable() {
				public void run() {
					BillingDatabase db = new BillingDatabase(activity.getApplicationContext());
					
					try {
						String[][] logData = db.getLogData();
						int logCount = 0;
	
						for (int y = 0; y < logData.length; y++) {
							LogI("logData[" + y + "][0] : " + logData[y][0]);
						}
	
						if (logData != null) {
							logCount = logData.length;
							for (int i = 0; i < logCount; i++) {
								String strJSONData = sendToServer(logData[i][0], 
										isUseTestServer ? Utility.getString(6)
										: Utility.getString(5));

								// Stays -1 when there is no reply or it cannot be parsed, so the
								// entry remains queued.
								int result = -1;

								if (strJSONData != null) {
									try {
										JSONObject obj = new JSONObject(strJSONData);
										result = obj.getInt("result");
		
										String errormsg = obj.optString("errormsg");
										LogI("ErrorMsg : " + errormsg);
									} catch (JSONException e) 
									{e.printStackTrace();}
								} 
								else 
								{LogI("responseStr is null");}
	
								// Both 0 and 2 remove the entry; any other value, for example 1,
								// leaves it in the queue.
								switch (result) {
								// 성공
								case 0:
									db.deleteLogData(logData[i][0]);
									break;
								case 2:
									db.deleteLogData(logData[i][0]);
									break;
								}
							}
						}
	
					} 
					finally 
					{db.close();}
				}
			});
			logThread.start();
		}
	}

	/**
	 * A cancelable spinner whose message says payment information is being checked.
	 */
	private ProgressDialog onCreateProgressDialog() 
	{
		ProgressDialog pDialog = new ProgressDialog(activity);
		pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pDialog.setMessage("결제 정보를 확인하고 있습니다...");
		pDialog.setCancelable(true);
		return pDialog;
	}

	/**
	 * The "already showing" check runs on the caller's thread, while creating and showing the new
	 * dialog is posted to the UI thread.
	 */
	private synchronized void ProgressDialogShow() {
		LogI("Show Dialog");
		if (progressDialog == null || !progressDialog.isShowing()) {
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						progressDialog = onCreateProgressDialog();
						progressDialog.show();
					} 
					catch (Exception e) 
					{e.printStackTrace();}
				}
			});
		}
	}

	/**
	 * Always posts to the UI thread and dismisses whichever dialog is current; the null check
	 * makes the call do nothing when no dialog was ever created.
	 */
	private synchronized void ProgressDialogDismiss() {
		LogI("Dismiss Dialog");

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try 
				{
					if (progressDialog != null) 
					{progressDialog.dismiss();}
				} 
				catch (Exception e) 
				{e.printStackTrace();}
			}
		});
	}

	/**
	 * Builds a JSON packet from one purchase row: uid comes from column 3 and additionalInfo from
	 * column 10. Packet types 1 (verification) and 2 (log) also add apiver 1, the store appid and
	 * the transaction from column 4; any other type gets only the common fields. A failed put is
	 * printed, and the object built so far is still returned.
	 */
	private String strPostDataBuilder(int packetNum, String[] selectedItem) 
	{
		JSONObject obj = new JSONObject();

		// Stays "" when the package lookup fails.
		String appversion = "";
		try 
		{
			PackageInfo i = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			appversion = i.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{e.printStackTrace();}
		TelephonyManager telManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		String mdn = telManager.getLine1Number();
		String mac = GetMACAddress();

		try 
		{
			obj.put("market", "tstore");
			obj.put("appid", c2sAppID);
			obj.put("appversion", appversion);
			obj.put("device", Build.MODEL);
			obj.put("udid", GetUDID());
			obj.put("osversion", Build.VERSION.RELEASE);
			// Country and language are upper-cased; for example, a ko_KR locale gives "KR" and
			// "KO".
			obj.put("country", activity.getResources().getConfiguration().locale.getCountry()
					.toUpperCase());
			obj.put("language", activity.getResources().getConfiguration().locale.getLanguage()
					.toUpperCase());

			// mac and mdn are left out of the packet when they are null.
			if (mac != null) 
			{obj.put("mac", mac);}

			if (mdn != null) 
			{obj.put("mdn", mdn);}
			
			obj.put("androidid", Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID));
			obj.put("uid", selectedItem[3]); // uid
			obj.put("did", DeviceIdentity.getDIDSynchronized(activity, false));
			obj.put("libver", VERSION);
			obj.put("vid", getVID());
			obj.put("additionalInfo", selectedItem[10]);

			switch (packetNum) 
			{
			case 1:
			case 2:
				obj.put("apiver", 1);
				obj.put("tstore_appid", appid);
				obj.put("transaction", selectedItem[4]); // transaction
				break;
				
			default:
				break;
			}
		} 
		catch (Exception e) 
		{e.printStackTrace();}

		LogI("jsonObjectPostData : " + obj.toString());

		return obj.toString();
	}

	/**
	 * Builds a 41-slot state array in which only slots 0, 1 and 4 are set; every other slot stays
	 * null. Slot 0 holds "2".
	 */
	private String[] makeSuccessStateValue(String[] selectedData) {
		String[] ret = new String[41];
		ret[0] = String.valueOf(2);
		// 마켓 이름
		ret[1] = "Tstore";
		// index 4 에는 결제 transaction 값이 들어간다.
		ret[4] = selectedData[4];

		return ret;
	}
}
