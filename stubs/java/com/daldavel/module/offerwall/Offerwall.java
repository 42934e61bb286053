// Stand-in for the offerwall service, which is not rebuilt here: it shows the offers as a plain
// dialog for the user that OfferwallData names and reports its close.
package com.daldavel.module.offerwall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.daldavel.module.manager.AppStateAdapter;

import java.util.Objects;

public class Offerwall extends AppStateAdapter
{
	/** The offerwall was shown and closed. */
	public static final int CLOSED = -12;
	/** The request names another user than the one set (a guest has none). */
	public static final int NETWORK_DISCONNECT = -13;

	public interface OfferwallCB
	{
		public void offerwallCallBack(int ordinal);
	}

	private final Activity activity;
	private OfferwallCB callBack = null;

	public Offerwall(Activity activity)
	{
		this.activity = activity;
	}

	public void setLogged(boolean logged) { }

	public void initialize(String uid, boolean useStaging, OfferwallCB cb)
	{
		OfferwallData.setUID(uid);
		callBack = cb;
	}

	public void show(final String uid, final String additionalInfo)
	{
		if (!Objects.equals(uid, OfferwallData.getUID()))
		{
			callBack.offerwallCallBack(NETWORK_DISCONNECT);
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(activity)
					.setTitle("Offerwall")
					.setMessage("Offers for " + uid + (additionalInfo.length() == 0 ? "" : " (" + additionalInfo + ")"))
					.setPositiveButton("Close", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							callBack.offerwallCallBack(CLOSED);
						}
					})
					.show();
			}
		});
	}
}
