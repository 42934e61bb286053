// Stand-in for the Samsung in-app purchase helper and its IAP package, which are not rebuilt here.
// Its item list is a catalog a test fills (empty otherwise); the account and payment screens are
// started for a result (request codes 2 and 1), and answer() gives the result those screens
// return: the account signs in, and the payment is canceled unless a test sets paid. Paid items
// go to the account's inbox. Listener calls come on the main thread.
package com.sec.android.iap;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SamsungIapHelper
{
	public static final String ACTION_ACCOUNT = "com.sec.android.iap.ACCOUNT";
	public static final String ACTION_PAYMENT = "com.sec.android.iap.PAYMENT";

	/** The store's items. */
	public static final ArrayList<ItemVO> catalog = new ArrayList<ItemVO>();
	/** Whether the user pays; otherwise the payment screen is canceled. */
	public static boolean paid = false;
	/** What the account bought. */
	public static final ArrayList<InBoxVO> inbox = new ArrayList<InBoxVO>();

	private static SamsungIapHelper instance = null;

	public interface OnGetItemListListener { public void onSucceedGetItemList(ArrayList<ItemVO> itemList); }
	public interface OnIapBindListener { public void onBindIapFinished(int resultCode); }
	public interface OnInitIapListener { public void onSucceedInitIap(); }
	public interface OnGetInboxListListener { public void OnSucceedGetInboxList(ArrayList<InBoxVO> inboxList); }

	public boolean useDialog = true;
	private final int mode;
	private OnGetItemListListener itemListListener = null;
	private OnInitIapListener initIapListener = null;
	private OnGetInboxListListener inboxListListener = null;

	private SamsungIapHelper(int mode)
	{
		this.mode = mode;
	}

	/** The helper for the mode (0 commercial, 1 test), made anew when the mode changes or after dispose. */
	public static SamsungIapHelper getInstance(Context context, int mode)
	{
		if (instance == null || instance.mode != mode)
			instance = new SamsungIapHelper(mode);
		return instance;
	}

	public void dispose()
	{
		instance = null;
	}

	public void stopRunningTask() { }
	public void showProgressDialog(Activity activity) { }
	public void dismissProgressDialog() { }

	/**
	 * Always true in this stub, unlike the Samsung helper, which checks that the IAP package is
	 * installed and, in isValidIapPackage, that its signature is valid.
	 */
	public boolean isInstalledIapPackage(Context context) { return true; }
	public boolean isValidIapPackage(Context context) { return true; }
	public void installIapPackage(Activity activity) { }
	public void showIapDialog(Activity activity, String title, String message, boolean finish, Runnable onClick) { }

	public void setOnGetItemListListener(OnGetItemListListener listener) { itemListListener = listener; }
	public void setOnInitIapListener(OnInitIapListener listener) { initIapListener = listener; }
	public void setOnGetInboxListListener(OnGetInboxListListener listener) { inboxListListener = listener; }

	private static void later(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void bindIapService(final OnIapBindListener listener)
	{
		later(new Runnable() { public void run() { listener.onBindIapFinished(0); } });
	}

	public void safeInitIap(Activity activity)
	{
		later(new Runnable() { public void run() { initIapListener.onSucceedInitIap(); } });
	}

	public void safeGetItemList(Activity activity, String itemGroupId, int startNum, int endNum, String itemType)
	{
		final ArrayList<ItemVO> items = new ArrayList<ItemVO>(catalog.subList(0, Math.min(endNum, catalog.size())));
		later(new Runnable() { public void run() { itemListListener.onSucceedGetItemList(items); } });
	}

	public void safeGetItemInboxTask(Activity activity, String itemGroupId, int startNum, int endNum, String startDate, String endDate)
	{
		final ArrayList<InBoxVO> items = new ArrayList<InBoxVO>(inbox);
		later(new Runnable() { public void run() { inboxListListener.OnSucceedGetInboxList(items); } });
	}

	public void startAccountActivity(Activity activity)
	{
		activity.startActivityForResult(new Intent(ACTION_ACCOUNT), 2);
	}

	public void startPurchase(Activity activity, int requestCode, String itemGroupId, String itemId)
	{
		activity.startActivityForResult(new Intent(ACTION_PAYMENT).putExtra("ITEM_GROUP_ID", itemGroupId).putExtra("ITEM_ID", itemId), requestCode);
	}

	/**
	 * What the account or payment screen started for the request returns: the account signs in;
	 * a paid payment returns its purchase, an unpaid one is canceled.
	 */
	public static Instrumentation.ActivityResult answer(Intent request) throws JSONException
	{
		if (ACTION_ACCOUNT.equals(request.getAction()))
			return new Instrumentation.ActivityResult(Activity.RESULT_OK, null);
		String itemId = request.getStringExtra("ITEM_ID");
		Intent result = new Intent().putExtra("THIRD_PARTY_NAME", "stand-in").putExtra("ITEM_ID", itemId);
		if (!paid)
			return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, result.putExtra("STATUS_CODE", 1).putExtra("ERROR_STRING", "canceled"));
		String purchase = new JSONObject().put("mItemId", itemId).put("mPaymentId", UUID.randomUUID().toString())
				.put("mPurchaseId", UUID.randomUUID().toString()).put("mVerifyUrl", "")
				.put("mPurchaseDate", new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US).format(new Date())).toString();
		inbox.add(new InBoxVO(new PurchaseVO(purchase)));
		return new Instrumentation.ActivityResult(Activity.RESULT_OK, result.putExtra("STATUS_CODE", 0).putExtra("RESULT_OBJECT", purchase));
	}
}
