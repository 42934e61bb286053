// Stand-in for the MM purchase SDK, which is not rebuilt here. init succeeds (100) with an app id
// and key; an order is bought (102, with a new order id) when a test sets paid and canceled by the
// user (401) otherwise; an order for an item already bought answers 104. Answers come on the
// main thread.
package mm.purchasesdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class Purchase
{
	public static final int INIT_OK = 100;
	public static final int QUERY_OK = 101;
	public static final int ORDER_OK = 102;
	public static final int AUTH_OK = 104;
	public static final int INIT_FAILED = 200;
	public static final int BILL_CANCEL = 401;

	/** Whether the user pays; otherwise the order is canceled. */
	public static boolean paid = false;
	/** The items bought. */
	public static final Set<String> bought = new HashSet<String>();

	private static final Purchase instance = new Purchase();

	private String appId = null;
	private String appKey = null;

	public static Purchase getInstance()
	{
		return instance;
	}

	public String getSDKVersion(Context context)
	{
		return "3.1.2";
	}

	public void setAppInfo(String appId, String appKey)
	{
		this.appId = appId;
		this.appKey = appKey;
	}

	/**
	 * Both timeouts are ignored in this stub, which makes no network call, unlike the MM SDK,
	 * which applies them to its connections to the billing server.
	 */
	public void setTimeout(int connectTimeout, int readTimeout) { }

	private static void later(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void init(Context context, final OnPurchaseListener listener)
	{
		final int code = appId != null && appId.length() != 0 && appKey != null && appKey.length() != 0 ? INIT_OK : INIT_FAILED;
		later(new Runnable() { public void run() { listener.onInitFinish(code); } });
	}

	public void order(Context context, String paycode, OnPurchaseListener listener)
	{
		order(context, paycode, 1, listener);
	}

	public void order(Context context, final String paycode, int quantity, final OnPurchaseListener listener)
	{
		later(new Runnable()
		{
			public void run()
			{
				HashMap<String, String> result = new HashMap<String, String>();
				int code = BILL_CANCEL;
				if (bought.contains(paycode))
					code = AUTH_OK;
				else if (paid)
				{
					bought.add(paycode);
					code = ORDER_OK;
				}
				if (code != BILL_CANCEL)
					result.put("OrderId", UUID.randomUUID().toString());
				listener.onBillingFinish(code, result);
			}
		});
	}

	public static String getReason(int code)
	{
		switch (code)
		{
		case INIT_OK: return "Initialized.";
		case QUERY_OK: return "Ordered before.";
		case ORDER_OK: return "Ordered.";
		case AUTH_OK: return "Already ordered.";
		case INIT_FAILED: return "Initialization failed.";
		case BILL_CANCEL: return "Canceled by the user.";
		default: return "Failed (" + code + ").";
		}
	}

	public static String getDescription(int code)
	{
		return getReason(code);
	}
}
