// Stand-in for a Google Play services API handle, which is not rebuilt here.
package com.google.android.gms.common.api;

public final class Api
{
	public final String name;

	public Api(String name)
	{
		this.name = name;
	}
}
