package com.daldavel.module.inapp.tstore.skplanet.dev.guide.helper;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the payment request's parameter text, "key=value" pairs joined by "&" in the order put.
 */
public class ParamsBuilder
{
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public ParamsBuilder put(String key, String value)
	{
		// Null becomes an empty value. Putting a key again keeps its first position but takes the
		// new value.
		params.put(key, value == null ? "" : value);
		return this;
	}

	/**
	 * Nothing is URL-encoded. Example: put("a","1").put("b",null) gives "a=1&b=".
	 */
	public String build()
	{
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet())
			text.append(text.length() == 0 ? "" : "&").append(param.getKey()).append('=').append(param.getValue());
		return text.toString();
	}
}
