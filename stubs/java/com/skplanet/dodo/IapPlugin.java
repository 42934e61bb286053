// Stand-in for the T store in-app plug-in and its store, which are not rebuilt here. The store's
// catalog is empty and its payments are not made (the user cancels) unless a test fills the
// catalog or sets paid; products bought are kept for the purchase history. Answers come on the
// main thread, after the request's bundle (req.id, req.rescode 0, req.resmsg).
package com.skplanet.dodo;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IapPlugin
{
	/** The store's products by id, each {id, name, price, kind}. */
	public static final Map<String, JSONObject> catalog = new LinkedHashMap<String, JSONObject>();
	/** Whether the user pays; otherwise the payment screen is canceled. */
	public static boolean paid = false;
	/** The products bought, for the purchase history. */
	public static final Set<String> bought = new HashSet<String>();

	public interface RequestCallback
	{
		public void onResponse(IapResponse data);
		public void onError(String reqid, String errcode, String errmsg);
	}

	private final String mode;
	private boolean exited = false;

	private IapPlugin(String mode)
	{
		this.mode = mode;
	}

	/** The plug-in for "development" or "release". */
	public static IapPlugin getPlugin(Context context, String mode)
	{
		return new IapPlugin(mode);
	}

	public void exit()
	{
		exited = true;
	}

	private interface Answer
	{
		/** The answer's JSON, or null after calling onError. */
		JSONObject answer(String reqid) throws JSONException;
	}

	private Bundle request(final RequestCallback callback, final Answer answer)
	{
		if (exited)
			return null;
		final String reqid = UUID.randomUUID().toString();
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				try
				{
					JSONObject reply = answer.answer(reqid);
					if (reply != null)
						callback.onResponse(new IapResponse(reply.toString()));
				}
				catch (JSONException e)
				{
					callback.onError(reqid, "-1", "malformed request in " + mode);
				}
			}
		});
		Bundle bundle = new Bundle();
		bundle.putString("req.id", reqid);
		bundle.putInt("req.rescode", 0);
		bundle.putString("req.resmsg", "request accepted");
		return bundle;
	}

	private static JSONObject result(String code, String message, JSONArray products) throws JSONException
	{
		return new JSONObject().put("result", new JSONObject().put("code", code).put("message", message).put("product", products));
	}

	/** Product information, or the purchase history of the products asked for. */
	public Bundle sendCommandRequest(final String command, final RequestCallback callback)
	{
		return request(callback, new Answer()
		{
			public JSONObject answer(String reqid) throws JSONException
			{
				JSONObject json = new JSONObject(command);
				JSONArray products = new JSONArray();
				if ("request_product_info".equals(json.getString("method")))
				{
					for (JSONObject product : catalog.values())
						products.put(product);
					return result("0000", "", products);
				}
				JSONArray ids = json.getJSONObject("param").getJSONArray("product_id");
				for (int i = 0; i < ids.length(); i++)
				{
					JSONObject product = catalog.get(ids.getString(i));
					if (product != null)
					{
						boolean has = bought.contains(product.getString("id"));
						products.put(new JSONObject(product.toString()).put("status",
								new JSONObject().put("code", has ? "PH00" : "PH01").put("message", has ? "purchased" : "not purchased")));
					}
				}
				return result("0000", "", products);
			}
		});
	}

	/** A payment of "appid=..&product_id=..&tid=.." parameters. */
	public Bundle sendPaymentRequest(final String params, final RequestCallback callback)
	{
		return request(callback, new Answer()
		{
			public JSONObject answer(String reqid) throws JSONException
			{
				Map<String, String> request = new LinkedHashMap<String, String>();
				for (String pair : params.split("&"))
					request.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
				if (!paid)
				{
					callback.onError(reqid, "-101", "The user canceled the payment.");
					return null;
				}
				JSONObject product = catalog.get(request.get("product_id"));
				if (product == null)
					return result("9000", "No such product.", new JSONArray());
				bought.add(product.getString("id"));
				return result("0000", "Payment completed.", new JSONArray().put(product)).put("txid", request.get("tid"));
			}
		});
	}
}
