// Stand-in for a Samsung in-app purchase result, which is not rebuilt here: read from the JSON the
// payment screen returns.
package com.sec.android.iap;

import org.json.JSONException;
import org.json.JSONObject;

public class PurchaseVO
{
	private final JSONObject json;

	public PurchaseVO(String json)
	{
		JSONObject parsed;
		try
		{
			parsed = new JSONObject(json);
		}
		catch (JSONException e)
		{
			parsed = new JSONObject();
		}
		this.json = parsed;
	}

	public String getPaymentId() { return json.optString("mPaymentId"); }
	public String getPurchaseId() { return json.optString("mPurchaseId"); }
	public String getItemId() { return json.optString("mItemId"); }
	public String getPurchaseDate() { return json.optString("mPurchaseDate"); }
	public String getVerifyUrl() { return json.optString("mVerifyUrl"); }
}
