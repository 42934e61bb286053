// Stand-in for an item of the Samsung in-app inbox (what the account bought), which is not rebuilt here.
package com.sec.android.iap;

public class InBoxVO
{
	private final PurchaseVO purchase;

	InBoxVO(PurchaseVO purchase)
	{
		this.purchase = purchase;
	}

	public String getItemId() { return purchase.getItemId(); }
	public String getPaymentId() { return purchase.getPaymentId(); }
	public String getPurchaseDate() { return purchase.getPurchaseDate(); }

	@Override
	public String toString()
	{
		return getItemId() + " (" + getPaymentId() + ", " + getPurchaseDate() + ")";
	}
}
