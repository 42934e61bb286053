package com.daldavel.module.inapp.tstore.skplanet.dev.guide.pdu;

import java.util.List;

/**
 * The T store plug-in's answer: a result code ("0000" is success), its message and the products
 * it concerns.
 */
public class Response
{
	/**
	 * ConverterFactory returns null for answers without this, so a converted Response always has
	 * it.
	 */
	public Result result;

	public static class Result
	{
		public String code;
		public String message;
		/**
		 * This is null when the JSON has no product list, and toString then prints "null".
		 */
		public List<Product> product;

		@Override
		public String toString()
		{
			return "code=" + code + ", message=" + message + ", product=" + product;
		}
	}

	public static class Product
	{
		public String id;
		public String name;
		public String kind;
		/**
		 * Gson leaves a missing price at 0.0.
		 */
		public double price;
		public Status status;

		@Override
		public String toString()
		{
			return id + "(" + name + ", " + kind + ", " + price + ", " + status + ")";
		}
	}

	public static class Status
	{
		public String code;
		public String message;

		@Override
		public String toString()
		{
			return code + " " + message;
		}
	}

	@Override
	public String toString()
	{
		return "Response[" + result + "]";
	}
}
