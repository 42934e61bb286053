package com.daldavel.module.inapp.kddi;

/**
 * The store's names: its database, table and column names and its server addresses, by index.
 * The app ships none of them in plain text, so each index stands for a neutral name of its own.
 */
public class Utility
{
	public static String getString(int index)
	{
		// Index 3 gives "kddi_3"; any int is accepted, negatives included.
		return "kddi" + "_" + index;
	}
}
