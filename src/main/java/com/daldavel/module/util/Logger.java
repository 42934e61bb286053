package com.daldavel.module.util;

import android.util.Log;

/**
 * A named log that writes only while it is switched on.
 */
public class Logger
{
	private final String tag;
	/**
	 * Off by default.
	 */
	private boolean logged = false;

	/**
	 * Package-private, so get loggers through LoggerGroup.createLogger, one per tag.
	 */
	Logger(String tag)
	{
		this.tag = tag;
	}

	public boolean isLogged()
	{
		return logged;
	}

	public void setLogged(boolean enable)
	{
		logged = enable;
	}

	public void v(String msg)
	{
		if (logged)
			Log.v(tag, msg);
	}
}
