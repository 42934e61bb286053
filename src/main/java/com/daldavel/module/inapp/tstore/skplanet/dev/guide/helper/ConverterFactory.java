package com.daldavel.module.inapp.tstore.skplanet.dev.guide.helper;

import com.daldavel.module.inapp.tstore.skplanet.dev.guide.pdu.Response;
import com.google.gson.Gson;

/**
 * Turns the T store plug-in's JSON answers into Response objects.
 */
public class ConverterFactory
{
	public interface Converter
	{
		/** The answer, or null when the text is not one. */
		Response fromJson(String json);
	}

	/**
	 * One instance for all callers. Gson instances can be used from several threads at once.
	 */
	private static final Converter converter = new Converter()
	{
		private final Gson gson = new Gson();

		public Response fromJson(String json)
		{
			try
			{
				Response response = gson.fromJson(json, Response.class);
				// A parse with no result object counts as no answer, so callers only need to check
				// for null.
				return response == null || response.result == null ? null : response;
			}
			catch (RuntimeException e)
			{
				return null;
			}
		}
	};

	public static Converter getConverter()
	{
		return converter;
	}
}
