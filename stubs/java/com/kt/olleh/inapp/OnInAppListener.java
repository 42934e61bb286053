// Stand-in for the olleh market in-app library's listener, which is not rebuilt here.
package com.kt.olleh.inapp;

import com.kt.olleh.inapp.net.Response;

public interface OnInAppListener
{
	public void OnError(String errorCode, String msg);
	public void OnResultPurchase(String tr_id, String app_id, String di_id);
	public void OnResultOLDAPI(String code, String message);
	public void OnResultFileURL(String code, String url);
	public void OnResultAPI(String api, Response data);
}
