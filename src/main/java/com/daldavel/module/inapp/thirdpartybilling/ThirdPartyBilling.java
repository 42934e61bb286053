/*
 * Runs a purchase through a web page shown in a dialog, then polls a server until it reports the
 * outcome. iapBuyItem stores the pending purchase fields in propertyUtil, opens a WebView that
 * POSTs them to a purchase URL, and starts progressThread, which posts the same fields to a result
 * URL until the reply stops starting with "WAIT", a 180-step limit is reached, or the progress
 * dialog is cancelled. The stored fields and step count let iapStoreStart resume polling for an
 * unfinished purchase after a restart. The static flags isBilling and isProgressThreadAlive are
 * shared by the UI thread, the dialog listeners and the polling thread. Outcomes go to
 * resultPostInApp with codes 2 to 5.
 */
package com.daldavel.module.inapp.thirdpartybilling;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.daldavel.module.inapp.DefaultBilling;
import com.daldavel.module.inapp.InAppCallback;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EncodingUtils;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class ThirdPartyBilling extends DefaultBilling {
	
	public static final String Ver = "2.9.0";
	private static Dialog billingDialog = null;
	private static ProgressDialog progressDialog = null;
	/**
	 * Only one poller is meant to run; progressThread interrupts this one before replacing it.
	 */
	private static Thread progressThread = null;
	/**
	 * Cleared when a poll ends with a known result and recomputed by isBilling(); iapBuyItem reads
	 * it to choose between resuming and starting a purchase.
	 */
	private static boolean isBilling = true;
	/**
	 * Loop condition of the poller; the progress dialog's cancel listener sets it false, and
	 * progressThread sets it true before each new poll run.
	 */
	private static boolean isProgressThreadAlive = true;
	/**
	 * After step 120, the result URL is polled only on steps that are multiples of this value, so
	 * once every 10 one-second steps.
	 */
	private static int resultCheckDelay = 10;
	/**
	 * Times ten gives the step limit: 18 * 10 = 180 one-second steps. It is also the divisor that
	 * maps a step onto the 0..100 progress bar.
	 */
	private static int resultCheckLimitDelayNum = 18;
	private String Toast_BillingViewClose = "Checking buy item...";
	private String Toast_ProgressDialogCanceled = "Item buy canceled.";
	private String Toast_ProgressBuySuccess = "Item buy Success.";
	private String Toast_ProgressStoreStart =  "Found previous progress.";
	private String Toast_ProgressClose = "Check progress timeout.";
	private String Toast_RestoreItemSuccess = "Item Restored.";
	private String Progress_Message = "Waiting for check buy item...";
	private String Progress_WebViewLoading = "Loading...";
	Handler progressHandler = null;
    
	public ThirdPartyBilling(Activity _activity) {
		super(_activity);
		VERSION = Ver;
		activity.runOnUiThread(new Runnable(){
			public void run(){
				// Built inside runOnUiThread so the handler is bound to the main looper, and
				// handleMessage can touch dialogs even though the poller thread sends the
				// messages.
				progressHandler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						int progressTime = msg.getData().getInt("progressTime");
						LogI("progressTime : "+progressTime);
						if(progressDialog != null){
							progressDialog.setProgress(progressTime);
							// The poller sends step*10/18, so step 180 gives 100, which equals the
							// max set in onCreateProgressDialog. Reaching it closes the purchase
							// page and shows the timeout toast.
							if(progressTime >= progressDialog.getMax()){
								if(billingDialog != null && billingDialog.isShowing()){
									billingDialog.cancel();
								}
								Toast.makeText(activity, Toast_ProgressClose, Toast.LENGTH_SHORT).show();
							}
						}
					}
				};
			}
		});
    }
	
	@Override
	protected int iapInitialize(String pids[], String _appid, boolean _autoVerify, int cbRef) {
	    appid = _appid;
	    autoVerify = _autoVerify;
	    CallBackRef = cbRef;
		// Must run after activity is set by the superclass, because it reads the activity's locale
		// to pick message strings.
		setLanguage();
    	return 1;
    }
    
    @Override
    protected void iapUninitialize() {
    	CallBackRef = 0;
    	appid = "";
    }
    
    @Override
    protected void iapStoreStart() {
    	if(checkNetworkState()){
	    	if(isBilling()){
	    		activity.runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(activity, Toast_ProgressStoreStart, Toast.LENGTH_SHORT).show();
						progressThread();
					}
				});
	    	}
    	}
    }
    
    @Override
    protected void iapStoreEnd() {
    	LogI("StoreEnd");
    }
    
    @Override
    protected void iapRestoreItem(final String uid) {
    	LogI("RestoreItem");
    	if(checkNetworkState()){
    		// useRestoring blocks a second restore while one is running; the same flag is reset on
    		// both the success and the JSON-failure path.
    		if(useRestoring){
    			activity.runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(activity, "Now being restored...", Toast.LENGTH_SHORT).show();
					}
				});
    		}else{
    			useRestoring = true;
    			new Thread(new Runnable() {	
    				public void run() {
    					// With pid null and quantity -1, strPostDataBuilder yields
    					// "&udid=...&uid=...", so only the device id and uid are sent.
    					String responeTmp = sendToPostStr(strPostDataBuilder(null, -1, uid, null, null), (isUseTestServer)?Utility.getString(5):Utility.getString(4));
    					LogI("iapRestoreItem, responseStr : "+responeTmp);
	    				try {
	    					JSONArray jsonRoot = new JSONArray(responeTmp);
							int jsonArrayLength = jsonRoot.length();
							// Each array element must carry itemcode, quantity and orderkey. Each
							// element is reported as code 5, with the orderkey placed in the
							// success value. A missing key throws JSONException, and that
							// exception skips the remaining elements.
							for (int i = 0; i < jsonArrayLength; i++) {
								resultPostInApp(5, jsonRoot.getJSONObject(i).getString("itemcode"), jsonRoot.getJSONObject(i).getInt("quantity"), uid, jsonRoot.getJSONObject(i).getString("orderkey"), makeSuccessStateValue(jsonRoot.getJSONObject(i).getString("orderkey")));
							}
							activity.runOnUiThread(new Runnable(){
								public void run(){
									Toast.makeText(activity, Toast_RestoreItemSuccess, Toast.LENGTH_SHORT).show();
								}
							});
							useRestoring = false;
						} catch (JSONException e) {
							e.printStackTrace();
							LogI("RestoreItem Failed"+responeTmp);
							useRestoring = false;
						}
    				}
    			}).start();
    		}
    	}
    }
    
    @Override
    protected void iapBuyItem(final String pid, final int quantity, final String uid, final String additionalInfo) {
    	LogI("BuyItem");
    	if(checkNetworkState()){
    		// While a purchase is pending, a new buy is not started; polling for the stored one is
    		// resumed instead.
    		if(isBilling){
    			LogI("Found previous progress.");
    			activity.runOnUiThread(new Runnable(){
					public void run(){
						Toast.makeText(activity, Toast_ProgressStoreStart, Toast.LENGTH_SHORT).show();
					}
				});
    			iapStoreStart();
    		}else{
	    		// Written to storage before the page opens, so progressThread reads these values
	    		// back, and a restart can resume from them with progressTime reset to 0.
	    		propertyUtil.setProperty("pid", pid);
	    		propertyUtil.setProperty("quantity", String.valueOf(quantity));
	    		propertyUtil.setProperty("uid", uid);
	    		propertyUtil.setProperty("additionalInfo", additionalInfo);
	    		propertyUtil.setProperty("progressTime", "0");
	    		propertyUtil.storeProperty(null);
	    		activity.runOnUiThread(new Runnable(){
					public void run(){
						// The billing dialog is not shown here; WebViewCallBack.onPageFinished
						// shows it once the first page load completes.
						billingDialog = onCreateBillingDialog(createBillingView(strPostDataBuilder(pid, quantity, uid, additionalInfo, appid)));
						progressThread();
						// progressThread shows the progress dialog and starts polling at once.
						// Hiding the dialog keeps the web page in front, and cancelling the
						// billing dialog brings the progress dialog back.
						progressDialog.hide();
					}
				});
    		}
    	}
    }
    
    @Override
    protected void iapBuyFinish() {
    }
    
    @Override
    protected void pause() {
    	
    }
    
    @Override
    protected void resume(){
    	
    }
    
    /**
     * Must be called on the UI thread because it creates and shows a dialog. It reads the purchase
     * fields from propertyUtil rather than taking them as arguments, so both a fresh buy and a
     * resumed one go through the same path.
     */
    private void progressThread(){
        isProgressThreadAlive = true;
	    final String pid = propertyUtil.getProperty("pid");
	    final String strQuantity = propertyUtil.getProperty("quantity");
	    final int quantity;
	    // A null or empty stored quantity counts as 0.
	    if(strQuantity == null){
	    	quantity = 0;
	    }else if(strQuantity.equals("")){
	    	quantity = 0;
	    }else{
	    	quantity = Integer.valueOf(strQuantity);
	    }
	    final String uid = propertyUtil.getProperty("uid");
	    final String additionalInfo = propertyUtil.getProperty("additionalInfo");
	    LogI("progressThread pid : "+pid);
	    LogI("progressThread quantity : "+strQuantity);
	    LogI("progressThread uid : "+uid);
	    LogI("progressThread additionalInfo : "+additionalInfo);
	    
		progressDialog = onCreateProgressDialog(pid, quantity, uid, additionalInfo);
		progressDialog.show();
		
		if(progressThread != null && progressThread.isAlive()){
			progressThread.interrupt();
		}
		progressThread = new Thread(new Runnable(){
			public void run(){
				int loopCnt = 0;
				String responeTmp = "WAIT";
				Bundle progressBundle = new Bundle();
				// Resumes from the stored step, so a purchase resumed at step 60 keeps its
				// 180-step limit and only 120 steps remain.
				String savedProgressTime = propertyUtil.getProperty("progressTime");
				if(savedProgressTime == null){
				}else if(savedProgressTime.equals("")){
				}else{
					loopCnt = Integer.valueOf(savedProgressTime);
				}
				// Built once and reused for every poll; quantity is passed as -1.
				List<NameValuePair> postData = listPostDataBuilder(pid, -1, uid, additionalInfo, appid);
				// responeTmp only changes on polling steps, so the loop keeps running on its last
				// reply between polls.
				while(responeTmp.startsWith("WAIT") && loopCnt < resultCheckLimitDelayNum*10 && isProgressThreadAlive){
					loopCnt++;
					LogI("loopCnt : "+loopCnt);
					// Saved each step so a restart resumes the countdown instead of starting over.
					propertyUtil.setProperty("progressTime", String.valueOf(loopCnt));
					propertyUtil.storeProperty(null);
					// Before step 120 the result URL is polled every 5 steps (5, 10 ... 115, 23
					// polls). From step 120 it is polled every resultCheckDelay steps (120, 130
					// ... 180, 7 polls).
					if(loopCnt < 120 && loopCnt%5 == 0){
						responeTmp= sendToPostList(postData, (isUseTestServer)?Utility.getString(3):Utility.getString(2));
						LogI("progressThread responeTmp : "+responeTmp);
					}else if(loopCnt%resultCheckDelay == 0){
						responeTmp= sendToPostList(postData, (isUseTestServer)?Utility.getString(3):Utility.getString(2));
						LogI("progressThread responeTmp : "+responeTmp);
					}
					try {
						// The progress update is sent after the sleep even when the latest reply
						// already ended the loop. An interrupt skips that step's update.
						Thread.sleep(1000);
						progressBundle.putInt("progressTime", loopCnt*10/resultCheckLimitDelayNum);
						Message msg = progressHandler.obtainMessage();
						msg.setData(progressBundle);
						progressHandler.sendMessage(msg);
					} catch (InterruptedException e) {
						e.printStackTrace();
						LogI("Thread Sleep Failed");
					}
				}
				// Runs on the poller thread, not on the UI thread.
				progressDialog.dismiss();
				// Still "WAIT" means the step limit was reached or the dialog was cancelled.
				// Either way it is reported as code 4, and the stored purchase is cleared.
				if(responeTmp.startsWith("WAIT")){
					LogI("BUY_CANCELED"); 
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					resultPostInApp(4, pid, quantity, uid, additionalInfo, "BUY_CANCELED");
				}else if(responeTmp.startsWith("OK")){
					LogI("BUY_SUCCESS"); 
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					resultPostInApp(2, pid, quantity, uid, additionalInfo, makeSuccessStateValue(additionalInfo));
					activity.runOnUiThread(new Runnable(){
						public void run(){
							Toast.makeText(activity, Toast_ProgressBuySuccess, Toast.LENGTH_SHORT).show();
						}
					});
				}else if(responeTmp.startsWith("FAIL")){
					LogI("BUY_FAILED"); 
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					// The failure is reported with fixed error fields: "c2s", code "7", "Buy
					// failed.".
					InAppCallback.ErrorStateValue errorStateValue = new InAppCallback.ErrorStateValue("c2s", "7", "Buy failed.");
					resultPostInApp(3, pid, quantity, uid, additionalInfo, errorStateValue);
				}else if(responeTmp.startsWith("RESTORE")){
					LogI("RESTORE_SUCCESS"); 
					propertyUtil.setProperty("pid", "");
					propertyUtil.setProperty("quantity", "0");
					propertyUtil.setProperty("uid", "");
					propertyUtil.setProperty("additionalInfo", "");
					propertyUtil.setProperty("progressTime", "0");
					propertyUtil.storeProperty(null);
					isBilling = false;
					resultPostInApp(5, pid, quantity, uid, additionalInfo, makeSuccessStateValue(additionalInfo));
				}else{
					LogI("Wrong Return Value : "+responeTmp);
				}
			}
		});
		progressThread.start();
    }
    private ProgressDialog onCreateProgressDialog(final String pid, final int quantity, final String uid, final String additionalInfo){
    	ProgressDialog pDialog = new ProgressDialog(activity);
    	pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); 
    	pDialog.setMessage(Progress_Message);
    	// Back or an outside tap cancels the dialog. The listener then stops the poller at its
    	// next loop check, which leads to the BUY_CANCELED report.
    	pDialog.setCancelable(true);
    	// 100 matches the top of the step*10/18 scale the poller sends.
    	pDialog.setMax(100);
    	pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			LogI("ProgressDialog Canceled");
    			isProgressThreadAlive = false;
    			Toast.makeText(activity, Toast_ProgressDialogCanceled, Toast.LENGTH_SHORT).show();
    		}
    	});
    	return pDialog;
    }
    
    private Dialog onCreateBillingDialog(View customizeView){
    	Dialog dialog = new Dialog(activity);
    	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Closing the purchase page does not end the purchase; it only brings back the progress
    	// dialog while polling goes on.
    	dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
    		public void onCancel(DialogInterface dialog) {
    			Toast.makeText(activity, Toast_BillingViewClose, Toast.LENGTH_SHORT).show();
    			progressDialog.show();
    		}
    	});
    	android.view.ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
    	// A null view leaves the dialog without content.
    	if(customizeView != null){
    		dialog.setContentView(customizeView, params);
    	}
    	return dialog;
    }
    
    private View createBillingView(String strPostData){
    	WebView webview = new WebView(activity);
		webview.getSettings().setBuiltInZoomControls(true);
		webview.getSettings().setUseWideViewPort(true);
		// A scale of 0 lets the WebView choose its default zoom, and with a wide viewport the page
		// fits the screen width.
		webview.setInitialScale(0);
		webview.setPadding(0, 0, 0, 0);
		android.view.ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
				android.view.ViewGroup.LayoutParams.FILL_PARENT,
				android.view.ViewGroup.LayoutParams.FILL_PARENT);
		webview.setLayoutParams(params);
		// The URL-encoded-style string is sent as the raw body of the WebView POST.
		byte[] postData = EncodingUtils.getBytes(strPostData, "UTF-8"); 
		webview.setWebViewClient(new WebViewCallBack());
		webview.getSettings().setJavaScriptEnabled(true);
		// Loading starts here, before the view is placed in a dialog, so WebViewCallBack gets the
		// first callbacks.
		webview.postUrl((isUseTestServer)?Utility.getString(1):Utility.getString(0), postData);
    	return webview;
    }
    
    /**
     * Shows a loading dialog while the purchase page loads, then reveals billingDialog.
     */
    class WebViewCallBack extends WebViewClient{
    	ProgressDialog webProgressDialog = null;
    	public void onLoadResource(WebView view, String url){
    		// Created only once for the WebView's lifetime, so later resource loads do not show
    		// another loader.
    		if(webProgressDialog == null){
    			webProgressDialog = new ProgressDialog(activity);
	    		webProgressDialog.setMessage(Progress_WebViewLoading);
	    		webProgressDialog.setCancelable(false);
	    		webProgressDialog.show();
    		}
    		super.onLoadResource(view, url);
    	}
    	public void onPageFinished(WebView view, final String url){
    		super.onPageFinished(view, url);
    		LogI("url : "+url);
    		// Only the first finish after the loader appeared shows billingDialog; after that the
    		// loader is dismissed, so later page loads do not show the dialog again.
    		if(webProgressDialog != null && webProgressDialog.isShowing()){
    			webProgressDialog.dismiss();
    			billingDialog.show();
    		}
    	}
    }
    
    /**
     * Form fields for the result poll; null values are added as they are, and the
     * UrlEncodedFormEntity in sendToPostList encodes them.
     */
    private List<NameValuePair> listPostDataBuilder(final String pid, final int quantity, final String uid, final String additionalInfo, final String appid){
    	List<NameValuePair> postData = new ArrayList<NameValuePair>();
    	postData.add(new BasicNameValuePair("itemcode", pid));
    	postData.add(new BasicNameValuePair("udid", GetUDID().toString()));
    	postData.add(new BasicNameValuePair("uid", uid));
    	postData.add(new BasicNameValuePair("orderkey", additionalInfo));
    	postData.add(new BasicNameValuePair("appid", appid));
    	return postData;
    }
    
    /**
     * Example: pid "a", quantity 2, uid "u", additionalInfo "k", appid "x" give
     * "itemcode=a&quantity=2&udid=<id>&uid=u&orderkey=k&appid=x". Values are appended without
     * encoding. When pid is null the string begins with "&".
     */
    private String strPostDataBuilder(final String pid, final int quantity, final String uid, final String additionalInfo, final String appid){
    	StringBuffer postDataBuffer = new StringBuffer();
    	if(pid != null) postDataBuffer.append("itemcode").append("=").append(pid);
    	// Quantities of 0 or below, such as the -1 that restore passes, are left out.
    	if(quantity > 0) postDataBuffer.append("&quantity").append("=").append(Integer.toString(quantity));
    	if(uid != null){ 
    		postDataBuffer.append("&udid").append("=").append(GetUDID().toString());
    		postDataBuffer.append("&uid").append("=").append(uid);
    	}
    	if(additionalInfo != null) postDataBuffer.append("&orderkey").append("=").append(additionalInfo);
    	if(appid != null) postDataBuffer.append("&appid").append("=").append(appid);
    	LogI("postDataBuilder : "+postDataBuffer.toString());
    	return postDataBuffer.toString();
    }

    
    /**
     * Returns the response body. It returns "100" when the response has no entity and "500" on any
     * exception, including a timeout after 10 seconds to connect or 10 seconds without data.
     * Callers compare these codes by prefix.
     */
    private String sendToPostList(List<NameValuePair> postData, final String postUrl) {
    	String result;
        try {
            HttpParams httpParameters = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
            HttpConnectionParams.setSoTimeout(httpParameters, 10000);     
            HttpClient client = new DefaultHttpClient(httpParameters);
    		HttpPost httpPost = new HttpPost(postUrl);
    		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(postData, "UTF-8");
    		httpPost.setEntity(entity);
            HttpResponse responsePOST = client.execute(httpPost);
            HttpEntity responseEntity = responsePOST.getEntity();
            if (responseEntity != null) {
                result = EntityUtils.toString(responseEntity);
                LogI("sendToPost RESPONSE : "+result);
            } else {
            	result = "100";
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = "500";
        }
        return result;
    }
    
	private String sendToPostStr(String strPostData, final String postUrl) {
		String result;
		try {
			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpPost httpPost = new HttpPost(postUrl);
			StringEntity entity = new StringEntity(strPostData, "UTF-8");
			// The body is the pre-built field string, sent with a text/html content type instead
			// of as a form entity.
			httpPost.setHeader("Content-type", "text/html");
			httpPost.setEntity(entity);
			HttpResponse response = client.execute(httpPost);
			HttpEntity responseEntity = response.getEntity();
			if (responseEntity != null) {
				result = EntityUtils.toString(responseEntity);
				LogI("sendToPost RESPONSE : " + result);
			} else {
				result = "100";
			}
		} catch (Exception e) {
            e.printStackTrace();
            result = "500";
        }
		return result;
	}
    
    /**
     * Treats a non-empty stored orderkey as a pending purchase, and updates the static isBilling
     * flag to match before returning it.
     */
    private boolean isBilling(){
    	boolean result = false;
    	String savedAdditionalInfo = propertyUtil.getProperty("additionalInfo");
    	if(savedAdditionalInfo == null){
    		LogI("isBilling : false");
    		isBilling = false;
    	}else if(savedAdditionalInfo.equals("")){
    		LogI("isBilling : false");
    		isBilling = false;
    	}else{
    		LogI("isBilling : true");
    		isBilling = true;
    		result = true;
    	}
    	return result;
    }
    
    private String [] makeSuccessStateValue(String data){
		// A 41-slot array in which only slots 0, 1 and 9 are set; the others stay null.
		String [] ret = new String [41];
		ret[0] = String.valueOf(5);
		ret[1] = "ThirdParty";
		ret[9] = data;
		return ret;
    }
    
	private void setLanguage(){
		// Matches on the lower-cased country code of the locale, not on its language, so only a
		// "kr" country switches the strings.
		String language = activity.getResources().getConfiguration().locale.getCountry().toLowerCase();
		if ("kr".equals(language)) {
			Toast_BillingViewClose = "구매 아이템 확인중...";
			Toast_ProgressDialogCanceled = "구매가 취소되었습니다.";
			Toast_ProgressBuySuccess = "구매에 성공하였습니다.";
			Toast_ProgressStoreStart =  "이전에 완료하지 못한 구매결과를 조회합니다.";
			Toast_ProgressClose = "구매 시간이 종료되었습니다.";
			Toast_RestoreItemSuccess = "아이템이 복구되었습니다.";
			// Also sets Toast_NetworkInactive, which this class does not declare.
			Toast_NetworkInactive = "네트워크가 활성화되어있지 않습니다.";
			Progress_Message = "구매한 아이템 확인중...";
			Progress_WebViewLoading = "로딩 중...";
		}
	}

}
