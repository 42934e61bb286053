package com.daldavel.module;

import com.daldavel.module.util.VersionEx;

public interface C2SModuleConstants {
	public static final String TAG = "C2SModule";

	public final static int VERSION_MAJOR = 1;
	public final static int VERSION_MINOR = 0;
	public final static int VERSION_BUILD = 4;
	public final static int REVISION = 0;
	public final static String STATUS = null;
	/**
	 * Built once when the interface initializes, from the parts above, passed in major, minor,
	 * build, status, revision order.
	 */
	public static final String Version = (new VersionEx(VERSION_MAJOR, VERSION_MINOR, VERSION_BUILD, STATUS, REVISION)).toString();
	
	public static final String[] PERMISSION = { 
		"android.permission.INTERNET" };
}
