package com.daldavel.module.activeuser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.webkit.WebView;

import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.manager.AppStateAdapter;
import com.daldavel.module.util.DeviceIdentity;
import com.rentevo.castlefantasia2.android.google.global.normal.R;

/**
 * The active user of this device: makes sure a device id exists and, when asked to, that the user
 * has agreed to the terms before the app goes on.
 */
public class ActiveUser extends AppStateAdapter
{
	private static final String TAG = "ActiveUser";
	private static final String PREFERENCES = "com.daldavel.module.activeuser";
	private static final String KEY_AGREED = "userAgreed";

	/**
	 * Static, so getDID gives any caller the id of the last start; null before a start or when
	 * none could be had.
	 */
	private static String did = null;

	private final Activity activity;
	private ActiveUserNotifier activeUserNotifier = null;
	private UserAgreeNotifier userAgreeNotifier = null;
	private boolean userAgreeUIEnabled = false;
	private int agreementColorType = 0;
	private boolean useTestServer = false;
	private boolean logged = false;
	private String serverId = null;
	/** Whether a start reported the active user ready. */
	private boolean active = false;
	/** Whether the agreement was asked of an active user after its notifiers were set. */
	private boolean agreementOnly = false;

	public ActiveUser(Activity activity)
	{
		this.activity = activity;
	}

	public static String getDID()
	{
		return did;
	}

	public void setActiveUserNotifier(ActiveUserNotifier notifier)
	{
		activeUserNotifier = notifier;
		// A new notifier starts a new flow, so the next accepted agreement reports the user active
		// again.
		agreementOnly = false;
	}

	public void setUserAgreeNotifier(UserAgreeNotifier notifier) { userAgreeNotifier = notifier; }
	public void setUseTestServer() { useTestServer = true; }
	public void setLogged(boolean enable) { logged = enable; }
	public void setServerId(String serverId) { this.serverId = serverId; }

	/**
	 * The next start asks for the user's agreement, in a light (0) or dark (otherwise) dialog,
	 * unless it was given before. Asked of a user already reported active once its notifiers are
	 * set (a running app checking the agreement again), the agreement result alone answers it.
	 */
	public void setEnableUserAgreeUI(int colorType)
	{
		userAgreeUIEnabled = true;
		agreementColorType = colorType;
		// Taken when asked: only a user already reported active skips the second report.
		agreementOnly = active;
	}

	public void resetUserAgree()
	{
		// commit writes at once, so the next start asks again.
		preferences().edit().remove(KEY_AGREED).commit();
	}

	/**
	 * Reports the result through the ActiveUserNotifier: 0 when the device id is at hand and any
	 * agreement asked for was given, 1 when no device id can be had.
	 */
	public void start()
	{
		// Overwrites the shared id on every start, with null when none can be had.
		did = DeviceIdentity.getDIDSynchronized(activity, true);
		LogD("start, did : " + did + ", serverId : " + serverId + ", test server : " + useTestServer);
		if (did == null)
		{
			activeUserNotifier.onActiveUserResult(1);
		}
		else if (userAgreeUIEnabled && !preferences().getBoolean(KEY_AGREED, false))
		{
			// Dialogs must be built on the UI thread, and start may run on any thread.
			activity.runOnUiThread(new Runnable()
			{
				public void run()
				{
					// Not cancelable and with only an accept button, so nothing is reported until
					// the user agrees.
					new AlertDialog.Builder(activity, theme())
						.setTitle(R.string.user_agree_title)
						.setMessage(R.string.user_agree_terms)
						.setCancelable(false)
						.setPositiveButton(R.string.user_agree_accept, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								// Stored before notifying, so a start made from the notifier skips
								// the dialog.
								preferences().edit().putBoolean(KEY_AGREED, true).commit();
								userAgreeNotifier.onUserAgreeResult(UserAgreeNotifier.USER_AGREE_SUCCESS);
								// Asked of a user already active, only the agreement result is
								// reported.
								if (!agreementOnly)
									reportActive();
							}
						})
						.show();
				}
			});
		}
		else
		{
			reportActive();
		}
	}

	private void reportActive()
	{
		// Set before notifying, so setEnableUserAgreeUI called from the notifier sees the user as
		// active.
		active = true;
		activeUserNotifier.onActiveUserResult(0);
	}

	public void showUserAgreeTerms()
	{
		showUserAgreeTerms(null);
	}

	/**
	 * Shows the terms, the page at url when one is given; closing them is reported through the
	 * UserAgreeNotifier as USER_AGREE_TERMS_CLOSED.
	 */
	public void showUserAgreeTerms(final String url)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(activity, theme()).setTitle(R.string.user_agree_title);
				if (url != null)
				{
					// A WebView must be made on the UI thread, as it is here.
					WebView webView = new WebView(activity);
					webView.loadUrl(url);
					builder.setView(webView);
				}
				else
				{
					builder.setMessage(R.string.user_agree_terms);
				}
				// The dismiss listener reports however the dialog closes, by the button or by
				// back.
				builder.setPositiveButton(R.string.user_agree_close, null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							userAgreeNotifier.onUserAgreeResult(UserAgreeNotifier.USER_AGREE_TERMS_CLOSED);
						}
					})
					.show();
			}
		});
	}

	private int theme()
	{
		// 0 gives the light theme, any other value the dark one.
		return agreementColorType == 0 ? AlertDialog.THEME_DEVICE_DEFAULT_LIGHT : AlertDialog.THEME_DEVICE_DEFAULT_DARK;
	}

	private SharedPreferences preferences()
	{
		return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private void LogD(String msg)
	{
		if (logged)
			Log.d(TAG, msg);
	}
}
