// Stand-in for the olleh market in-app library, which is not rebuilt here: the activity its billing
// screen extends. Its catalog is empty unless a test fills it; an item not in the catalog is an
// error, a purchase is canceled by the user (I001) unless a test sets paid, and a paid one answers
// with a new transaction id and keeps the item for the usable-item list.
package com.kt.olleh.inapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.kt.olleh.inapp.net.ResDIListExpand;
import com.kt.olleh.inapp.net.ResDIListExpandRecord;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.Vector;

public class KTInAppActivity extends Activity
{
	/** The ids of the items the store sells. */
	public static final Set<String> catalog = new HashSet<String>();
	/** Whether the user pays; otherwise the payment is canceled. */
	public static boolean paid = false;
	/** The items bought, for the usable-item list. */
	public static final Set<String> bought = new LinkedHashSet<String>();

	private OnInAppListener listener = null;

	public static String getVersionInfo()
	{
		return "3.0.0";
	}

	public void init(OnInAppListener listener)
	{
		this.listener = listener;
	}

	private void answer(Runnable runnable)
	{
		new Handler(Looper.getMainLooper()).post(runnable);
	}

	public void purchase(final String appId, final String diId)
	{
		answer(new Runnable()
		{
			public void run()
			{
				if (!catalog.contains(diId))
				{
					listener.OnError("E404", "No such item.");
					return;
				}
				if (!paid)
				{
					listener.OnError("I001", "The user canceled the payment.");
					return;
				}
				bought.add(diId);
				listener.OnResultPurchase(UUID.randomUUID().toString(), appId, diId);
			}
		});
	}

	public void getDIUsableList(String appId)
	{
		answer(new Runnable()
		{
			public void run()
			{
				Vector<ResDIListExpandRecord> records = new Vector<ResDIListExpandRecord>();
				for (String diId : bought)
					records.add(new ResDIListExpandRecord(diId, diId));
				listener.OnResultAPI("getUseDilist", new ResDIListExpand(records));
			}
		});
	}
}
