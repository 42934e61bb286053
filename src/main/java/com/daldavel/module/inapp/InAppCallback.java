package com.daldavel.module.inapp;

/**
 * Results of a store, each with the product, quantity, hub user, additional info and a
 * result-specific state value.
 */
public interface InAppCallback
{
	/**
	 * stateValue depends on the result: a String array on success or restore, a String on cancel,
	 * an ErrorStateValue on failure.
	 */
	public void GET_ITEM_LIST(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue);
	public void BUY_SUCCESS(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue);
	public void RESTORE_SUCCESS(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue);
	public void BUY_FAILED(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue);
	public void BUY_CANCELED(String pid, int quantity, String hubuid, String additionalInfo, Object stateValue);

	/**
	 * One product of a store's item list.
	 */
	public static class ItemList
	{
		public String productID;
		public String formattedString;
		public String localizedDescription;
		public String localizedTitle;
		public String currencyCode;
		public long amountMicros;
	}

	/**
	 * Why a purchase failed: who reported it, its code and its message.
	 */
	public static class ErrorStateValue
	{
		/**
		 * "c2s" for the module and verification server, otherwise the store's name.
		 */
		public String errorValue;
		/**
		 * A numeric code as text, such as "15" for a buy with no store.
		 */
		public String errorCode;
		public String errorMsg;

		public ErrorStateValue(String value, String code, String msg)
		{
			errorValue = value;
			errorCode = code;
			errorMsg = msg;
		}
	}
}
