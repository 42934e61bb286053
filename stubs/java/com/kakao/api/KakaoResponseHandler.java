// Stand-in for the Kakao SDK's response handler, which is not rebuilt here: the SDK calls one of
// its two callbacks on the main thread.
package com.kakao.api;

import android.content.Context;

import org.json.JSONObject;

public abstract class KakaoResponseHandler
{
	protected final Context context;

	public KakaoResponseHandler(Context context)
	{
		this.context = context;
	}

	protected abstract void onComplete(int httpStatus, int kakaoStatus, JSONObject result);

	protected abstract void onError(int httpStatus, int kakaoStatus, JSONObject result);
}
