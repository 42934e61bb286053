// Stand-in for a Samsung in-app item, which is not rebuilt here.
package com.sec.android.iap;

public class ItemVO
{
	private final String itemId;
	private final String itemName;
	private final String itemPriceString;
	private final String itemDesc;

	public ItemVO(String itemId, String itemName, String itemPriceString, String itemDesc)
	{
		this.itemId = itemId;
		this.itemName = itemName;
		this.itemPriceString = itemPriceString;
		this.itemDesc = itemDesc;
	}

	public String getItemId() { return itemId; }
	public String getItemName() { return itemName; }
	public String getItemPriceString() { return itemPriceString; }
	public String getItemDesc() { return itemDesc; }
}
