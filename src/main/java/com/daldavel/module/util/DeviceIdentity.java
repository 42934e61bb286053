package com.daldavel.module.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The device id (DID): made once, kept in the app's preferences and returned on every later call.
 */
public class DeviceIdentity
{
	private static final String PREFERENCES = "com.daldavel.module.util.DeviceIdentity";
	private static final String KEY_DID = "did";

	private static String did = null;

	/**
	 * Returns the kept DID. When there is none yet, makes one if create is true and returns null
	 * otherwise.
	 */
	public static synchronized String getDIDSynchronized(Activity activity, boolean create)
	{
		// Once the value is cached, it is returned even for a null activity.
		if (did == null && activity != null)
		{
			SharedPreferences preferences = activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			did = preferences.getString(KEY_DID, null);
			// With create false and nothing stored, did stays null and the next call reads the
			// preferences again.
			if (did == null && create)
			{
				// 32 hex characters: the random UUID without its four dashes.
				did = UUID.randomUUID().toString().replace("-", "");
				// commit writes before returning, so the stored id is on disk before anyone uses
				// it.
				preferences.edit().putString(KEY_DID, did).commit();
			}
		}
		return did;
	}
}
