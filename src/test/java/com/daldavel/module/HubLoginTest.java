package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebViewClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class HubLoginTest extends AppTestCase
{
	@Test
	public void guestLoginGivesTheSessionToken() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// Before any login, Session refuses right away with NeedLogin instead of going through the
		// handler.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleSns.Session("", new Result()).getCode());
		Result guest = login("{\"type\":\"guest\"}");
		assertNull(guest.error);
		assertEquals("guest", guest.arg.get("type"));
		// The guest's vid becomes the module's VID, and Session later hands back the same session
		// token.
		assertEquals(guest.arg.get("vid"), C2SModule.getVID());
		assertEquals("guest", C2SModuleSns.GetLoginType());
		assertEquals(guest.arg.get("sessionToken"), call(C2SModuleSns::Session, "").arg.get("sessionToken"));
	}

	@Test
	public void platformLoginBindsTheHubAccountAndSurvivesARestart() throws Exception
	{
		Result platform = login("");
		assertNull(platform.error);
		assertNotNull(platform.arg.get("uid"));
		assertEquals(platform.arg.get("uid"), C2SModule.social.uid);
		assertEquals("platform", C2SModuleSns.GetLoginType());

		// startApp drops the module's static parts, so the authorized platform auto-login logged
		// after the restart must come from what the first run stored.
		controller.pause().stop().destroy();
		startApp();
		waitForGameLog("JNIResultDelegate", "\"isAuthorized\":true", "\"autoLoginType\":\"platform\"");
	}

	@Test
	public void logoutClearsTheLoginAndEndsTheSessionAtTheLoginCenter() throws Exception
	{
		Result platform = login("");
		// The same GetUid request is sent before and after logout: errno 0 while the session
		// lives, 10 once it has ended.
		JSONObject request = new JSONObject().put("vid", platform.arg.get("vid")).put("sessionkey", platform.arg.get("sessionToken"))
				.put("platform", "hub").put("vid_list", new JSONArray().put(platform.arg.get("vid")));
		assertEquals(0, getUid(request).errno);

		assertNull(call(C2SModuleSns::Logout, "").error);
		assertEquals("session token is missing", C2SModuleSns.Session("", new Result()).getMessage());
		assertNull(C2SModule.getVID());
		// After logout the login type reads "authorized", not empty.
		assertEquals("authorized", C2SModuleSns.GetLoginType());
		assertEquals(10, getUid(request).errno);
		// A second logout, with no session left, fails.
		assertNotNull(call(C2SModuleSns::Logout, "").error);
	}

	private C2SModuleNetwork.ResponseGetuidData getUid(JSONObject request)
	{
		return (C2SModuleNetwork.ResponseGetuidData) C2SModuleNetwork.processNetworkTask(activity,
				C2SModuleNetwork.RequestNetworkCmd.LoginCenter_GetUid, request);
	}

	@Test
	public void unregisterIsNotSupported()
	{
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.Unregister("", new Result()).getCode());
	}

	@Test
	public void aDeviceWhoseGuestDiffersFromTheAccountsVidLetsTheUserChoose() throws Exception
	{
		String accountVid = (String) login("").arg.get("vid");
		call(C2SModuleSns::Logout, "");
		String guestVid = (String) call(C2SModuleSns::Login, "{\"type\":\"guest\"}").arg.get("vid");
		// A guest login after logging out of the account gets a different vid. A platform login
		// then answers "select" instead of logging in.
		assertNotEquals(accountVid, guestVid);

		Result select = call(C2SModuleSns::Login, "");
		assertEquals("select", select.arg.get("type"));
		assertEquals(guestVid, select.arg.get("currentVid"));
		assertEquals(accountVid, select.arg.get("usedVid"));

		String choice = "{\"type\":\"select\",\"currentVidData\":{\"vid\":\"" + guestVid + "\"},\"usedVidData\":{\"vid\":\""
				+ accountVid + "\"}}";
		SharedPreferences hub = activity.getSharedPreferences("com.daldavel.peppermint", Context.MODE_PRIVATE);
		// With the hub signed out, the choice fails with FailOperation and no page is posted.
		hub.edit().putBoolean("signedIn", false).commit();
		assertEquals(C2SModuleError.Code.FailOperation, call(C2SModuleSns::Login, choice).error.getCode());
		hub.edit().putBoolean("signedIn", true).commit();
		Result chosen = new Result();
		C2SModuleSns.Login(choice, chosen);
		// The choice posts a page to a web view. The test loads that page itself, then plays the
		// client callbacks in the order a web view would.
		waitFor(() -> RecordingWebView.posted != null);
		String link = followPage(accountVid);
		WebViewClient client = shadowOf(RecordingWebView.posted).getWebViewClient();
		client.onLoadResource(RecordingWebView.posted, RecordingWebView.postedUrl);
		client.onPageFinished(RecordingWebView.posted, RecordingWebView.postedUrl);
		assertTrue(client.shouldOverrideUrlLoading(RecordingWebView.posted, link));
		assertNull(chosen.await().error);
		assertEquals(accountVid, chosen.arg.get("vid"));
	}

	/** Loads the select page as the web view would, and returns the link that keeps the vid. */
	private static String followPage(String vid) throws Exception
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(RecordingWebView.postedUrl).openConnection();
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(RecordingWebView.postedData);
		out.close();
		InputStream in = connection.getInputStream();
		// The "\\A" delimiter reads the whole stream as a single token.
		String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		// Only a link carrying the account's vid counts; the assertion prints the page if it is
		// missing.
		Matcher link = Pattern.compile("href=\"(c2s://logincenter\\?vid=" + vid + ")\"").matcher(page);
		assertTrue(page, link.find());
		return link.group(1);
	}
}
