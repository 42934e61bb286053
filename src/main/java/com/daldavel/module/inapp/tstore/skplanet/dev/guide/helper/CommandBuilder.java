package com.daldavel.module.inapp.tstore.skplanet.dev.guide.helper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the JSON commands sent through the T store plug-in's command requests.
 */
public class CommandBuilder
{
	public static final String METHOD_PRODUCT_INFO = "request_product_info";
	public static final String METHOD_PURCHASE_HISTORY = "request_purchase_history";

	public String requestProductInfo(String appid)
	{
		return command(METHOD_PRODUCT_INFO, appid, null);
	}

	/**
	 * productIds must not be null. An empty array sends an empty product_id list.
	 */
	public String requestPurchaseHistory(String appid, String[] productIds)
	{
		JSONArray ids = new JSONArray();
		for (String id : productIds)
			ids.put(id);
		return command(METHOD_PURCHASE_HISTORY, appid, ids);
	}

	/**
	 * Example: ("request_product_info", "A1", null) gives
	 * {"method":"request_product_info","param":{"appid":"A1"}}. A null appid leaves the key out,
	 * because put with a null value removes it.
	 */
	private static String command(String method, String appid, JSONArray productIds)
	{
		try
		{
			JSONObject param = new JSONObject().put("appid", appid);
			if (productIds != null)
				param.put("product_id", productIds);
			return new JSONObject().put("method", method).put("param", param).toString();
		}
		catch (JSONException e)
		{
			// The exception is unchecked, so callers need no try. The keys here are constants.
			throw new IllegalArgumentException(e);
		}
	}
}
