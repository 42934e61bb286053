// Stand-in for the sign-in hub SDK and its server, which are not rebuilt here. The hub keeps its
// users, friendships, messages, wall posts and saved data in this object; the device's hub account
// and saved data are kept in the app's preferences. Requests are answered on a thread of their
// own, as the SDK answers from its server, each reply carrying the request's "type" and an
// "error_code" (0 success, 401 not signed in to the hub, 404 no such user or request).
package com.daldavel.peppermint;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import com.daldavel.peppermint.util.Util;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Peppermint
{
	private static final String VERSION = "1.0.0";

	/** initialize's and the requests' answers. */
	public static final int SUCCESS = 0;
	public static final int ERROR_NOT_INITIALIZED = -1;
	public static final int ERROR_INVALID_ARGUMENT = -2;

	public static final int ERROR_CODE_NOT_SIGNED_IN = 401;
	public static final int ERROR_CODE_NOT_FOUND = 404;

	/** The key the hub signs its session tokens with; the login center checks them with it. */
	public static final String TOKEN_KEY = "hub-token-key";

	private static final String PREFERENCES = "com.daldavel.peppermint";
	private static final String MY_UID = "uid";
	private static final String SIGNED_IN = "signedIn";
	private static final String SAVE_DATA = "saveData";
	private static final String SAVE_HASH = "saveHash";

	private final Activity activity;
	private boolean initialized = false;
	/** The hub's users by uid: id (login name), name, country, fbid, and whether they play this game. */
	private final Map<String, JSONObject> users = new LinkedHashMap<String, JSONObject>();
	/** Per social service, the service friends who could be invited. */
	private final Map<String, JSONArray> serviceFriends = new LinkedHashMap<String, JSONArray>();
	private final List<JSONObject> messages = new ArrayList<JSONObject>();
	private final List<JSONObject> wall = new ArrayList<JSONObject>();
	private final List<String> images = new ArrayList<String>();
	private String token = null;

	public Peppermint(Activity activity)
	{
		this.activity = activity;
	}

	public static String getVersion()
	{
		return VERSION;
	}

	/**
	 * Checks the app's ids, sets up the hub's users and starts the environment check.
	 */
	public int initialize(String appId, String gameIndex, boolean useStaging)
	{
		if (appId == null || appId.length() == 0 || gameIndex == null || gameIndex.length() == 0)
			return ERROR_INVALID_ARGUMENT;
		try
		{
			addUser("200001", "knight", "Arthur", "kr", "fb200001", true);
			addUser("200002", "archer", "Robin", "us", "fb200002", true);
			addUser("200003", "mage", "Merlin", "gb", null, false);
			for (String service : new String[] { "facebook", "googleplus", "sinaweibo" })
			{
				serviceFriends.put(service, new JSONArray()
						.put(new JSONObject().put("uid", service + "-1").put("name", "Gawain").put("country", "fr").put("picture", "https://hub.example/picture/" + service + "-1.png"))
						.put(new JSONObject().put("uid", service + "-2").put("name", "Tristan").put("picture", "https://hub.example/picture/" + service + "-2.png")));
			}
		}
		catch (JSONException e)
		{
			return ERROR_INVALID_ARGUMENT;
		}
		initialized = true;
		Util.checkEnvironment();
		return SUCCESS;
	}

	private void addUser(String uid, String id, String name, String country, String fbid, boolean playsGame) throws JSONException
	{
		users.put(uid, new JSONObject().put("uid", uid).put("id", id).put("name", name).put("country", country)
				.put("picture", "https://hub.example/picture/" + uid + ".png").put("comment", "").put("fbid", fbid == null ? "" : fbid)
				.put("game_friend", playsGame));
	}

	private SharedPreferences preferences()
	{
		return activity.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The device's hub account, made on its first sign-in. */
	private String myUid()
	{
		String uid = preferences().getString(MY_UID, null);
		if (uid == null)
		{
			uid = String.valueOf(300000 + (UUID.randomUUID().getLeastSignificantBits() & 0xffff));
			preferences().edit().putString(MY_UID, uid).commit();
		}
		return uid;
	}

	private boolean signedIn()
	{
		return preferences().getBoolean(SIGNED_IN, false);
	}

	private JSONObject me() throws JSONException
	{
		String uid = myUid();
		return new JSONObject().put("uid", uid).put("id", "player" + uid).put("name", "Player " + uid).put("country", "kr")
				.put("picture", "https://hub.example/picture/" + uid + ".png").put("comment", "").put("email", "player" + uid + "@hub.example");
	}

	private JSONObject user(String uid) throws JSONException
	{
		return uid.equals(myUid()) ? me() : users.get(uid);
	}

	/** A session token the login center can check: a nonce signed with the hub's key. */
	public static String sign(String uid, String nonce)
	{
		try
		{
			StringBuilder hex = new StringBuilder(nonce).append('.');
			for (byte b : MessageDigest.getInstance("SHA-1").digest((nonce + uid + TOKEN_KEY).getBytes("UTF-8")))
				hex.append(String.format("%02x", b));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Signs the device's hub account in. */
	public int auth(PeppermintCallback callback)
	{
		return reply(callback, new Answer("auth")
		{
			void fill(JSONObject reply) throws JSONException
			{
				String uid = myUid();
				preferences().edit().putBoolean(SIGNED_IN, true).commit();
				token = sign(uid, UUID.randomUUID().toString());
				reply.put("uid", uid).put("sessionkey", token);
			}
		});
	}

	public int logout(PeppermintCallback callback)
	{
		return reply(callback, new Answer("logout")
		{
			void fill(JSONObject reply)
			{
				preferences().edit().putBoolean(SIGNED_IN, false).commit();
				token = null;
			}
		});
	}

	/** Hands a guest's hub uid over to the account uid. */
	public int guestBind(final String guestUid, final String uid, PeppermintCallback callback)
	{
		return reply(callback, new Answer("guest/bind")
		{
			void fill(JSONObject reply) throws JSONException
			{
				reply.put("guest_uid", guestUid).put("uid", uid);
			}
		});
	}

	public int asyncRequest(final String path, final JSONObject json, PeppermintCallback callback)
	{
		return reply(callback, new Answer(path)
		{
			void fill(JSONObject reply) throws JSONException
			{
				if ("guest/auth".equals(path))
				{
					reply.put("is_auth", json.optString("guest_uid").length() != 0);
					return;
				}
				if (!signedIn())
				{
					reply.put("error_code", ERROR_CODE_NOT_SIGNED_IN);
					return;
				}
				if ("user/me".equals(path))
				{
					copy(me(), reply);
				}
				else if ("user/me/notifications".equals(path))
				{
					int received = 0;
					for (JSONObject message : messages)
						received += Arrays.asList(message.getString("uid").split(",")).contains(myUid()) ? 1 : 0;
					int playing = 0;
					for (JSONObject user : users.values())
						playing += user.getBoolean("game_friend") ? 1 : 0;
					reply.put("new_messages", received).put("new_friend_count", playing).put("new_friend_request", 0);
				}
				else if (path.startsWith("user/"))
				{
					JSONObject user = user(path.substring("user/".length()));
					if (user == null)
						reply.put("error_code", ERROR_CODE_NOT_FOUND);
					else
						copy(user, reply);
				}
				else if ("users".equals(path))
				{
					JSONArray list = new JSONArray();
					JSONArray uids = json.getJSONArray("uid_list");
					for (int i = 0; i < uids.length(); i++)
					{
						JSONObject user = user(uids.getString(i));
						if (user != null)
							list.put(user);
					}
					reply.put("user_list", list);
				}
				else if (path.startsWith("friends"))
				{
					JSONArray list = new JSONArray();
					for (JSONObject user : users.values())
					{
						boolean game = user.getBoolean("game_friend");
						if ("friends".equals(path) || ("friends/game".equals(path) == game))
							list.put(user);
					}
					reply.put("friend_list", list);
				}
				else if ("message/write".equals(path))
				{
					messages.add(new JSONObject(json.toString()).put("from", myUid()));
					reply.put("uid", json.getString("uid"));
				}
				else if ("upload/image_with_json".equals(path))
				{
					images.add(json.getString("image"));
					reply.put("img_url", "https://hub.example/image/" + myUid() + "/" + images.size() + ".png");
				}
				else if ("wall/write".equals(path))
				{
					wall.add(new JSONObject(json.toString()).put("from", myUid()));
				}
				else if ("savedata/upload".equals(path))
				{
					preferences().edit().putString(SAVE_DATA, json.getString("data")).putString(SAVE_HASH, json.getString("hash")).commit();
				}
				else if ("savedata/download".equals(path))
				{
					reply.put("retry_required", false).put("data", preferences().getString(SAVE_DATA, ""))
							.put("hash", preferences().getString(SAVE_HASH, ""));
				}
				else
				{
					reply.put("error_code", ERROR_CODE_NOT_FOUND);
				}
			}
		});
	}

	/** A request to a social service through the hub account: invitations and shares. */
	public int socialRequest(final String service, final String path, final JSONObject json, PeppermintCallback callback)
	{
		return reply(callback, new Answer(path)
		{
			void fill(JSONObject reply) throws JSONException
			{
				reply.put("service", service);
				JSONArray friends = serviceFriends.get(service);
				if (!signedIn())
					reply.put("error_code", ERROR_CODE_NOT_SIGNED_IN);
				else if (friends == null)
					reply.put("error_code", ERROR_CODE_NOT_FOUND);
				else if ("social/request_invitation_list".equals(path))
					reply.put("users", friends);
				else if ("social/send_app_invitation".equals(path))
					reply.put("receivers", json.getString("to"));
				else if ("social/share_app_activity".equals(path))
					wall.add(new JSONObject(json.toString()).put("from", myUid()).put("service", service));
				else
					reply.put("error_code", ERROR_CODE_NOT_FOUND);
			}
		});
	}

	/** Shows one of the hub's screens; closing it answers. */
	public int showDialog(final String type, final PeppermintCallback callback)
	{
		if (!initialized)
			return ERROR_NOT_INITIALIZED;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(activity)
					.setTitle("Hub")
					.setMessage(type)
					.setPositiveButton("Close", null)
					.setOnDismissListener(new DialogInterface.OnDismissListener()
					{
						public void onDismiss(DialogInterface dialog)
						{
							try
							{
								callback.run(new JSONObject().put("type", type).put("error_code", 0));
							}
							catch (JSONException e)
							{
							}
						}
					})
					.show();
			}
		});
		return SUCCESS;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) { }

	private static void copy(JSONObject from, JSONObject to) throws JSONException
	{
		for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); )
		{
			String key = keys.next();
			to.put(key, from.get(key));
		}
	}

	/** One request's reply: type and error_code 0, then what fill adds. */
	private abstract static class Answer
	{
		final String type;

		Answer(String type)
		{
			this.type = type;
		}

		abstract void fill(JSONObject reply) throws JSONException;
	}

	private int reply(final PeppermintCallback callback, final Answer answer)
	{
		if (!initialized)
			return ERROR_NOT_INITIALIZED;
		new Thread(new Runnable()
		{
			public void run()
			{
				JSONObject reply = new JSONObject();
				try
				{
					reply.put("type", answer.type).put("error_code", 0);
					synchronized (Peppermint.this)
					{
						answer.fill(reply);
					}
				}
				catch (JSONException e)
				{
					try
					{
						reply.put("error_code", ERROR_CODE_NOT_FOUND);
					}
					catch (JSONException ignored)
					{
					}
				}
				callback.run(reply);
			}
		}).start();
		return SUCCESS;
	}
}
