package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

/**
 * Base of every store: InApp drives it through the iap* calls, and the store reports back
 * through resultPostInApp and resultPostLicense.
 */
public abstract class DefaultBilling
{
	protected static final String TAG = "InApp";

	protected Activity activity;
	protected InAppCallback inAppCallback = null;
	protected LicenseCallback licenseCallback = null;
	protected boolean isLogged = false;
	protected boolean isUseTestServer = false;

	public DefaultBilling(Activity _activity)
	{
		activity = _activity;
	}

	protected abstract int iapInitialize(String[] pids, String _appid, boolean _autoVerify, int cbRef);
	protected abstract void iapUninitialize();
	protected abstract void iapStoreStart();
	protected abstract void iapStoreEnd();
	protected abstract void iapRestoreItem(String uid);
	protected abstract void iapBuyItem(String pid, int quantity, String uid, String additionalInfo);
	protected abstract void iapBuyFinish();
	protected abstract void pause();
	protected abstract void resume();

	protected void iapAuthorizeLicense() { }
	protected void destroy() { }
	protected void activityResult(int requestCode, int resultCode, Intent data) { }
	protected void setUseDialog(boolean b) { }

	protected void iapUseTestServer()
	{
		isUseTestServer = true;
	}

	protected void setLogged(boolean logged)
	{
		isLogged = logged;
	}

	/**
	 * Hands a result to the InAppCallback: type 1 item list, 2 bought, 3 failed, 4 canceled,
	 * 5 restored.
	 */
	protected void resultPostInApp(int type, String pid, int quantity, String uid, String additionalInfo, Object stateValue)
	{
		switch (type)
		{
		case 1: inAppCallback.GET_ITEM_LIST(pid, quantity, uid, additionalInfo, stateValue); break;
		case 2: inAppCallback.BUY_SUCCESS(pid, quantity, uid, additionalInfo, stateValue); break;
		case 3: inAppCallback.BUY_FAILED(pid, quantity, uid, additionalInfo, stateValue); break;
		case 4: inAppCallback.BUY_CANCELED(pid, quantity, uid, additionalInfo, stateValue); break;
		case 5: inAppCallback.RESTORE_SUCCESS(pid, quantity, uid, additionalInfo, stateValue); break;
		default: LogI("unknown result type : " + type); break;
		}
	}

	/**
	 * Hands a licence result to the LicenseCallback: 100 authorized, 101 refused.
	 */
	protected void resultPostLicense(int type, Object stateValue)
	{
		if (licenseCallback == null)
			return;
		if (type == 100)
			licenseCallback.AUTHORIZE_LICENSE_SUCCESS(stateValue);
		else if (type == 101)
			licenseCallback.AUTHORIZE_LICENSE_FAILED(stateValue);
	}

	protected void LogI(String msg)
	{
		if (isLogged)
			Log.i(TAG, getClass().getSimpleName() + " : " + msg);
	}
}
