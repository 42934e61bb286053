// Stand-in for Facebook's app events logger, which is not rebuilt here: it keeps each event it is
// given, with its value to sum and parameters, in the order logged.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class AppEventsLogger
{
	public static class Event
	{
		public final String name;
		public final Double valueToSum;
		public final Bundle parameters;

		Event(String name, Double valueToSum, Bundle parameters)
		{
			this.name = name;
			this.valueToSum = valueToSum;
			this.parameters = parameters;
		}
	}

	/** The events logged. */
	public static final List<Event> events = new ArrayList<Event>();

	private AppEventsLogger()
	{
	}

	public static AppEventsLogger newLogger(Context context)
	{
		return new AppEventsLogger();
	}

	/**
	 * Events are only kept in memory here, whereas Facebook's logger sends them to Facebook.
	 */
	public void logEvent(String eventName)
	{
		events.add(new Event(eventName, null, null));
	}

	public void logEvent(String eventName, Bundle parameters)
	{
		events.add(new Event(eventName, null, parameters));
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters)
	{
		events.add(new Event(eventName, valueToSum, parameters));
	}
}
