// Stand-in for one usable digital item of the olleh market in-app library, which is not rebuilt here.
package com.kt.olleh.inapp.net;

public class ResDIListExpandRecord
{
	private final String diId;
	private final String diTitle;

	public ResDIListExpandRecord(String diId, String diTitle)
	{
		this.diId = diId;
		this.diTitle = diTitle;
	}

	public String getGiftFlag() { return "N"; }
	public String getDiID() { return diId; }
	public String getDiTitle() { return diTitle; }
	public String getPrice() { return "0"; }
}
