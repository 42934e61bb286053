package com.daldavel.module;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

/**
 * Robolectric's WebView, keeping the last page posted to, so a test can play the browser.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView
{
	/**
	 * Static, so a test can read the last post without a handle on the WebView. Each post
	 * overwrites the last.
	 */
	public static WebView posted;
	public static String postedUrl;
	public static byte[] postedData;

	@RealObject
	private WebView webView;

	@Implementation
	protected void postUrl(String url, byte[] postData)
	{
		posted = webView;
		postedUrl = url;
		postedData = postData;
	}
}
