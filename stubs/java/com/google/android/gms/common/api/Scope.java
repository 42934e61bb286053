// Stand-in for a Google OAuth scope, which is not rebuilt here.
package com.google.android.gms.common.api;

public final class Scope
{
	public final String uri;

	public Scope(String uri)
	{
		this.uri = uri;
	}
}
