// Stand-in for the Kakao SDK and its server, which are not rebuilt here. It has one local Kakao
// account on this device (kept in the app's preferences), its friends, and an outbox that keeps
// what the app sends: messages, link messages and story posts. Login issues an access and a
// refresh token; every later call checks the tokens it is given against them, and without valid
// tokens answers status -400, an expired session. kakaoStatus 0 is success.
package com.kakao.api;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Kakao
{
	public static final String SDK_VERSION = "1.2.5";

	public static final int STATUS_SUCCESS = 0;
	public static final int STATUS_EXPIRED_SESSION = -400;
	public static final int STATUS_NOT_A_FRIEND = -501;
	public static final int STATUS_MESSAGE_BLOCKED = -502;

	public enum LogLevel { Debug, Release }

	public interface KakaoTokenListener
	{
		public void onSetTokens(String accessToken, String refreshToken);
	}

	private static final String PREFERENCES = "com.kakao.api";

	private final Context context;
	private KakaoTokenListener tokenListener = null;
	private String accessToken = null;
	private String refreshToken = null;
	/** What the app sent, oldest first. */
	private final List<JSONObject> outbox = new ArrayList<JSONObject>();

	public Kakao(Context context, String clientId, String clientSecret, String redirectUri)
	{
		if (clientId == null || clientSecret == null || redirectUri == null)
			throw new IllegalArgumentException("client id, secret and redirect uri are needed");
		this.context = context;
	}

	public void setLogLevel(LogLevel level) { }

	public void setTokenListener(KakaoTokenListener listener)
	{
		tokenListener = listener;
	}

	public void setTokens(String accessToken, String refreshToken)
	{
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
	}

	public boolean hasTokens()
	{
		return accessToken != null && refreshToken != null;
	}

	public List<JSONObject> getOutbox()
	{
		return outbox;
	}

	private SharedPreferences account()
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** The tokens given match the ones login issued. */
	private boolean validTokens()
	{
		return hasTokens() && accessToken.equals(account().getString("accessToken", null))
				&& refreshToken.equals(account().getString("refreshToken", null));
	}

	private JSONObject me() throws JSONException
	{
		return new JSONObject().put("user_id", "88000001").put("hashed_talk_user_id", "talk-me")
				.put("nickname", "Lancelot").put("profile_image_url", "https://kakao.example/profile/me.png").put("message_blocked", false);
	}

	private static JSONObject friend(String userId, String nickname, boolean blocked) throws JSONException
	{
		return new JSONObject().put("user_id", userId).put("hashed_talk_user_id", "talk-" + userId).put("nickname", nickname)
				.put("friend_nickname", nickname + " (friend)").put("profile_image_url", "https://kakao.example/profile/" + userId + ".png")
				.put("message_blocked", blocked);
	}

	private JSONArray appFriends() throws JSONException
	{
		return new JSONArray().put(friend("88100001", "Percival", false)).put(friend("88100002", "Galahad", true));
	}

	private JSONArray otherFriends() throws JSONException
	{
		return new JSONArray().put(friend("88200001", "Bedivere", false));
	}

	/** The friend with the user id, or null. */
	private JSONObject findFriend(String userId) throws JSONException
	{
		for (JSONArray list : new JSONArray[] { appFriends(), otherFriends() })
			for (int i = 0; i < list.length(); i++)
				if (list.getJSONObject(i).getString("user_id").equals(userId))
					return list.getJSONObject(i);
		return null;
	}

	/** One request: answer computes the reply and returns its status. */
	private interface Request
	{
		int answer(JSONObject reply) throws JSONException;
	}

	/** Answers on the main thread: onComplete with status 0, else onError with the status and message. */
	private void respond(final KakaoResponseHandler handler, final boolean needsTokens, final Request request)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				JSONObject reply = new JSONObject();
				int status;
				try
				{
					status = needsTokens && !validTokens() ? STATUS_EXPIRED_SESSION : request.answer(reply);
					if (status != STATUS_SUCCESS)
						reply.put("status", status).put("message", status == STATUS_EXPIRED_SESSION ? "session expired"
								: status == STATUS_NOT_A_FRIEND ? "not a friend" : "message blocked");
				}
				catch (JSONException e)
				{
					status = -500;
				}
				if (status == STATUS_SUCCESS)
					handler.onComplete(200, status, reply);
				else
					handler.onError(status == STATUS_EXPIRED_SESSION ? 401 : 400, status, reply);
			}
		});
	}

	/** Signs the account in: issues new tokens and hands them to the token listener. */
	public void login(Activity activity, final KakaoResponseHandler handler)
	{
		respond(handler, false, new Request()
		{
			public int answer(JSONObject reply) throws JSONException
			{
				String access = UUID.randomUUID().toString();
				String refresh = UUID.randomUUID().toString();
				account().edit().putString("accessToken", access).putString("refreshToken", refresh).commit();
				setTokens(access, refresh);
				if (tokenListener != null)
					tokenListener.onSetTokens(access, refresh);
				reply.put("access_token", access);
				return STATUS_SUCCESS;
			}
		});
	}

	/**
	 * Does nothing in this stub, unlike the Kakao SDK, which finishes a login with the result the
	 * KakaoTalk login screen returns.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, Activity activity, KakaoResponseHandler handler) { }

	/** Ends the session: the issued tokens no longer work. */
	public void logout(KakaoResponseHandler handler)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply)
			{
				account().edit().remove("accessToken").remove("refreshToken").commit();
				setTokens(null, null);
				return STATUS_SUCCESS;
			}
		});
	}

	/** Disconnects the account from the app: its tokens end and its outbox is emptied. */
	public void unregister(KakaoResponseHandler handler)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply)
			{
				account().edit().clear().commit();
				setTokens(null, null);
				outbox.clear();
				return STATUS_SUCCESS;
			}
		});
	}

	public void localUser(KakaoResponseHandler handler)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply) throws JSONException
			{
				JSONObject me = me();
				for (java.util.Iterator<String> keys = me.keys(); keys.hasNext(); )
				{
					String key = keys.next();
					reply.put(key, me.get(key));
				}
				return STATUS_SUCCESS;
			}
		});
	}

	public void friends(KakaoResponseHandler handler)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply) throws JSONException
			{
				JSONArray app = appFriends();
				JSONArray others = otherFriends();
				reply.put("app_friends_info", app).put("friends_info", others).put("friends_count", app.length() + others.length());
				return STATUS_SUCCESS;
			}
		});
	}

	/** Puts a message to a friend in the outbox, unless the friend blocks messages. */
	private int send(String kind, String receiverId, JSONObject content) throws JSONException
	{
		JSONObject receiver = findFriend(receiverId);
		if (receiver == null)
			return STATUS_NOT_A_FRIEND;
		if (receiver.getBoolean("message_blocked"))
			return STATUS_MESSAGE_BLOCKED;
		outbox.add(content.put("kind", kind).put("receiver_id", receiverId));
		return STATUS_SUCCESS;
	}

	public void sendMessage(Activity activity, KakaoResponseHandler handler, final String receiverId, final boolean isAppUser,
			final String message, final ArrayList<Map<String, String>> metaInfo)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply) throws JSONException
			{
				return send("message", receiverId, new JSONObject().put("message", message).put("metaInfo", new JSONArray(metaInfo)));
			}
		});
	}

	public void sendLinkMessage(Activity activity, KakaoResponseHandler handler, String receiverId, String templateId,
			Map<String, Object> metaInfo)
	{
		sendLink("link", handler, receiverId, templateId, metaInfo);
	}

	public void sendInviteLinkMessage(Activity activity, KakaoResponseHandler handler, String receiverId, String templateId,
			Map<String, Object> metaInfo)
	{
		sendLink("invite", handler, receiverId, templateId, metaInfo);
	}

	private void sendLink(final String kind, KakaoResponseHandler handler, final String receiverId, final String templateId,
			final Map<String, Object> metaInfo)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply) throws JSONException
			{
				JSONObject content = new JSONObject().put("templateId", templateId);
				for (Map.Entry<String, Object> entry : metaInfo.entrySet())
					content.put(entry.getKey(), entry.getValue() instanceof Bitmap ? "image" : entry.getValue());
				return send(kind, receiverId, content);
			}
		});
	}

	/** Takes the story's image and opens the app's posting screen, which finishes the post. */
	public void startPostStoryActivity(KakaoResponseHandler handler, final Activity activity, final Class<?> postActivity,
			final Bitmap image)
	{
		respond(handler, true, new Request()
		{
			public int answer(JSONObject reply) throws JSONException
			{
				outbox.add(new JSONObject().put("kind", "story").put("width", image.getWidth()).put("height", image.getHeight()));
				activity.startActivity(new Intent(activity, postActivity));
				return STATUS_SUCCESS;
			}
		});
	}
}
