// Stand-in for the Mercury promotion service (notices and events), which is not rebuilt here: it
// shows a notice or an event as a plain dialog and reports its close.
package com.daldavel.module.mercury;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.daldavel.module.manager.AppStateAdapter;

import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

public class Mercury extends AppStateAdapter
{
	/** A notice was shown and closed. */
	public static final int NOTICE_CLOSED = -7;
	/** An event was shown and closed. */
	public static final int EVENT_CLOSED = -9;
	/** The request names another user than the one set (a guest has none). */
	public static final int NETWORK_DISCONNECT = -10;

	public interface MercuryCB
	{
		public void mercuryCallBack(int ordinal);
	}

	private static String uid = null;

	private final Activity activity;
	private final Set<String> shown = new HashSet<String>();
	private MercuryCB callBack = null;
	private boolean isUsingStaging = false;

	public Mercury(Activity activity)
	{
		this.activity = activity;
	}

	public static void setUid(String _uid) { uid = _uid; }
	public void setIsUsingStaging(boolean staging) { isUsingStaging = staging; }
	public void setLogged(boolean logged) { }
	public void setCallBack(MercuryCB cb) { callBack = cb; }

	public void requestShowForNotice(String uid) { request("Notice", uid, null, false, NOTICE_CLOSED); }
	public void requestShowForNotice(String uid, String info) { request("Notice", uid, info, false, NOTICE_CLOSED); }
	public void requestForcedShowForNotice(String uid) { request("Notice", uid, null, true, NOTICE_CLOSED); }
	public void requestForcedShowForNotice(String uid, String info) { request("Notice", uid, info, true, NOTICE_CLOSED); }
	public void requestShowForEvent(String uid) { request("Event", uid, null, false, EVENT_CLOSED); }
	public void requestShowForEvent(String uid, String info) { request("Event", uid, info, false, EVENT_CLOSED); }
	public void requestForcedShowForEvent(String uid) { request("Event", uid, null, true, EVENT_CLOSED); }
	public void requestForcedShowForEvent(String uid, String info) { request("Event", uid, info, true, EVENT_CLOSED); }

	/**
	 * A request that is not forced shows each kind once per user; a repeated one closes at once.
	 */
	private void request(final String kind, String requestUid, final String info, boolean forced, final int closed)
	{
		if (!Objects.equals(requestUid, uid))
		{
			callBack.mercuryCallBack(NETWORK_DISCONNECT);
			return;
		}
		if (!shown.add(kind + requestUid) && !forced)
		{
			callBack.mercuryCallBack(closed);
			return;
		}
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(activity)
					.setTitle(kind + (isUsingStaging ? " (staging)" : ""))
					.setMessage(info == null ? kind + " for " + uid : info)
					.setPositiveButton("Close", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							callBack.mercuryCallBack(closed);
						}
					})
					.show();
			}
		});
	}
}
