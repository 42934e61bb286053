// Stand-in for Google Play services' availability check, which is not rebuilt here: the
// services are there.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil
{
	/**
	 * Always SUCCESS here, whereas Play services checks the device.
	 */
	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SUCCESS;
	}
}
