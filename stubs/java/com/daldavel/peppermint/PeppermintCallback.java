// Stand-in for the sign-in hub SDK's reply callback, which is not rebuilt here.
package com.daldavel.peppermint;

import org.json.JSONObject;

public interface PeppermintCallback
{
	public void run(JSONObject jsonObject);
}
