package com.daldavel.module.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands out one Logger per name.
 */
public class LoggerGroup
{
	private static final Map<String, Logger> loggers = new HashMap<String, Logger>();

	/**
	 * The same name always gives the same Logger, so setLogged on it affects every holder.
	 */
	public static synchronized Logger createLogger(String name)
	{
		Logger logger = loggers.get(name);
		if (logger == null)
		{
			logger = new Logger(name);
			loggers.put(name, logger);
		}
		return logger;
	}
}
