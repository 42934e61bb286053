// Stand-in for the offerwall service's user data, which is not rebuilt here.
package com.daldavel.module.offerwall;

public class OfferwallData
{
	private static String uid = null;

	public static void setUID(String _uid) { uid = _uid; }

	static String getUID() { return uid; }
}
