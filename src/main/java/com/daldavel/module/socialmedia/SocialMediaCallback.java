package com.daldavel.module.socialmedia;

import org.json.JSONObject;

/**
 * Results of a social media backend, one callback per request type.
 */
public interface SocialMediaCallback
{
	public void onLogin(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onLogout(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onUnregister(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onLocalUser(int errorCode, String errorMessage, Object originalData, Object localUser, Object userData);
	public void onFriends(int errorCode, String errorMessage, Object originalData, Object friends, Object userData);
	public void onSendMessage(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onPostStory(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onSendPaymentInfo(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onCheckBanner(int errorCode, String errorMessage, Object originalData, Object userData);
	public void onSendLinkMessage(int errorCode, String errorMessage, Object originalData, Object userData);

	public static class User
	{
		public String user_id;
		public String hashed_talk_user_id;
		public String nickname;
		public String friend_nickname;
		public String profile_image_url;
		public boolean message_blocked;
		public boolean appFriend;
	}

	/**
	 * The outcome of a story post, kept until the app is back in front.
	 */
	public static class PostCallback
	{
		private final boolean isSuccess;
		private final int httpStatus;
		private final int kakaoStatus;
		private final JSONObject result;

		/**
		 * result is stored as passed, not copied, so later changes to that object show through.
		 */
		public PostCallback(boolean isSuccess, int httpStatus, int kakaoStatus, JSONObject result)
		{
			this.isSuccess = isSuccess;
			this.httpStatus = httpStatus;
			this.kakaoStatus = kakaoStatus;
			this.result = result;
		}

		public boolean getIsSuccess() { return isSuccess; }
		public int getHttpStatus() { return httpStatus; }
		public int getKakaoStatus() { return kakaoStatus; }
		public JSONObject getResult() { return result; }
	}
}
