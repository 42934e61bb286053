// Stand-in for the KDDI au Market licence and receipt client, which is not rebuilt here. The
// licence is always refused (-4, an authentication error). A receipt is issued for a paid item
// (0, with the receipt XML and a signature); the item is then owned, and asking again answers
// -21 with the owned item's receipt until it is invalidated. Unpaid, the market answers -90: no
// registered payment method. Answers come on the main thread.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ALMLClient
{
	public static final int ALML_SUCCESS = 0;
	public static final int ALML_AUTHENTICATION_ERROR = -4;
	public static final int ALML_CANCELED = -20;
	public static final int ALML_ALREADY_OWNED = -21;
	public static final int ALML_NO_PAYMENT_METHOD = -90;
	public static final int ALML_DISCONNECTED = -98;

	/** Whether the user pays; otherwise there is no payment method. */
	public static boolean paid = false;
	/** The receipts of the items owned, by item id. */
	public static final Map<String, String> owned = new HashMap<String, String>();

	public interface IALMLClientCallback
	{
		public void onAuthorizeLicenseResult(int resultCode, String license, String createTime, Map<String, Object> resultInfo);
	}

	public interface IItemReceiptCallback
	{
		public void onIssueReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
		public void onInvalidateItemResult(int resultCode, Map<String, Object> resultInfo);
		public void onConfirmReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
		public void onUpdateReceiptResult(int resultCode, String receipt, String signature, Map<String, Object> resultInfo);
	}

	private boolean bound = false;

	public int bind(Context context)
	{
		bound = true;
		return ALML_SUCCESS;
	}

	public void unbind()
	{
		bound = false;
	}

	private static void later(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void authorizeLicense(String appId, final IALMLClientCallback callback, long validity, String tag)
	{
		later(new Runnable()
		{
			public void run()
			{
				callback.onAuthorizeLicenseResult(ALML_AUTHENTICATION_ERROR, null, null, new HashMap<String, Object>());
			}
		});
	}

	public void issueReceipt(String appId, final IItemReceiptCallback callback, final String itemId, String additionalInfo, String uid)
	{
		later(new Runnable()
		{
			public void run()
			{
				String receipt = owned.get(itemId);
				if (!bound)
					callback.onIssueReceiptResult(ALML_DISCONNECTED, null, null, new HashMap<String, Object>());
				else if (receipt != null)
					callback.onIssueReceiptResult(ALML_ALREADY_OWNED, receipt, sign(receipt), new HashMap<String, Object>());
				else if (!paid)
					callback.onIssueReceiptResult(ALML_NO_PAYMENT_METHOD, null, null, new HashMap<String, Object>());
				else
				{
					receipt = "<receipt><item_id>" + itemId + "</item_id><pay_info_no>" + UUID.randomUUID()
							+ "</pay_info_no><commodity_id>" + itemId + "</commodity_id></receipt>";
					owned.put(itemId, receipt);
					callback.onIssueReceiptResult(ALML_SUCCESS, receipt, sign(receipt), new HashMap<String, Object>());
				}
			}
		});
	}

	public void invalidateItem(String appId, final IItemReceiptCallback callback, final String itemId, String payInfoNo, String commodityId)
	{
		later(new Runnable()
		{
			public void run()
			{
				callback.onInvalidateItemResult(owned.remove(itemId) != null ? ALML_SUCCESS : -24, new HashMap<String, Object>());
			}
		});
	}

	private static String sign(String receipt)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(receipt.getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
