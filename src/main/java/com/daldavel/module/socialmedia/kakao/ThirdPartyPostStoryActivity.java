package com.daldavel.module.socialmedia.kakao;

import android.app.Activity;
import android.os.Bundle;

import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.SocialMediaCallback;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The story-posting screen the Kakao SDK opens: once Kakao has taken the story, it hands the
 * result to KakaoManager, which reports it when the app is back in front.
 */
public class ThirdPartyPostStoryActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		JSONObject result = new JSONObject();
		try
		{
			// put with a constant key and a string value does not throw here. The catch only
			// answers the checked exception.
			result.put("message", DefaultMedia.postMsg);
		}
		catch (JSONException e)
		{
		}
		// Always reports success, HTTP status 200 and Kakao status 0.
		KakaoManager.setPostCallback(new SocialMediaCallback.PostCallback(true, 200, 0, result));
		// Finishing inside onCreate means the screen never shows.
		finish();
	}
}
