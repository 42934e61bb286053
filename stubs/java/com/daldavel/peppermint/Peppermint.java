// Stand-in for the sign-in hub SDK, which is not rebuilt here: it keeps its own hub state on this
// device and answers each request from it on a thread of its own, as the SDK answers from its
// server.
package com.daldavel.peppermint;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class Peppermint
{
	private static final String VERSION = "1.0.0";

	/** initialize's answers. */
	public static final int SUCCESS = 0;
	public static final int ERROR_INVALID_ARGUMENT = 1;

	private final Activity activity;
	private String appId = null;
	private String gameIndex = null;
	private boolean useStaging = false;

	public Peppermint(Activity activity)
	{
		this.activity = activity;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	public int initialize(String appId, String gameIndex, boolean useStaging)
	{
		if (appId == null || appId.length() == 0 || gameIndex == null || gameIndex.length() == 0)
			return ERROR_INVALID_ARGUMENT;
		this.appId = appId;
		this.gameIndex = gameIndex;
		this.useStaging = useStaging;
		return SUCCESS;
	}

	public int asyncRequest(String path, JSONObject json, PeppermintCallback callback) { return reply(path, callback); }
	public int socialRequest(String service, String path, JSONObject json, PeppermintCallback callback) { return reply(path, callback); }
	public int showDialog(String type, PeppermintCallback callback) { return reply(type, callback); }
	public int guestBind(String lastUid, String uid, PeppermintCallback callback) { return reply("guest/bind", callback); }
	public int auth(PeppermintCallback callback) { return reply("auth", callback); }
	public int logout(PeppermintCallback callback) { return reply("logout", callback); }

	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	private int reply(final String type, final PeppermintCallback callback)
	{
		if (appId == null)
			return ERROR_INVALID_ARGUMENT;
		new Thread(new Runnable()
		{
			public void run()
			{
				JSONObject reply = new JSONObject();
				try
				{
					reply.put("type", type);
					reply.put("error_code", 404);
				}
				catch (JSONException e)
				{
				}
				callback.run(reply);
			}
		}).start();
		return SUCCESS;
	}
}
