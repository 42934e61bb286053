package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.daldavel.module.internal.sns.kakao.C2SModuleSnsKakao;
import com.daldavel.module.socialmedia.DefaultMedia;
import com.daldavel.module.socialmedia.SocialMedia;
import com.daldavel.module.socialmedia.kakao.KakaoManager;
import com.daldavel.module.socialmedia.kakao.ThirdPartyPostStoryActivity;
import com.daldavel.module.view.SurfaceViewWrapper;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The Kakao variant of the app: the Kakao SDK is on the class path, so Social Initialize takes the
 * Kakao backend.
 */
public class SnsKakaoTest extends AppTestCase
{
	/**
	 * A PNG in base64. Its decoded bytes are also served over HTTP in the social media test.
	 */
	private static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==";

	/** A new app process: the Kakao client and the token file are made anew. */
	@Override
	@Before
	public void startApp() throws Exception
	{
		// Both fields are static and so outlive an activity. Clearing them before super.startApp()
		// makes each start rebuild them, as a new process would.
		for (Field field : new Field[] { KakaoManager.class.getDeclaredField("kakao"),
				DefaultMedia.PropertyUtil.class.getDeclaredField("m_propertyUtil") })
		{
			field.setAccessible(true);
			field.set(null, null);
		}
		super.startApp();
		// Tests begin only after the SocialInitialize result has reached the game.
		waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.SocialInitialize.ordinal());
	}

	@Test
	public void initializeTakesKakaoAndStoredTokensAuthorizeTheNextStart() throws Exception
	{
		assertTrue(C2SModule.sns instanceof C2SModuleSnsKakao);
		// On the first start no tokens are stored, so the game hears isAuthorized false.
		assertTrue(waitForGameLog("JNIResultDelegate").contains("\"isAuthorized\":false"));
		login("");
		// Destroy and start anew. startApp clears the statics again, so isAuthorized can only come
		// from what the login stored.
		controller.pause().stop().destroy();
		startApp();
		assertTrue(C2SModule.social.isAuthorized);
	}

	@Test
	public void loginGivesTheSessionToTheGameFirstThenTheUser() throws Exception
	{
		Result login = login("");
		assertNull(login.error);
		assertEquals("88000001", login.arg.get("vid"));
		// The session reaches the game through the SnsSession delegate and carries the same token
		// that the login result holds.
		String session = waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.SnsSession.ordinal());
		assertTrue(session, session.contains((String) login.arg.get("sessionToken")));
		assertEquals(login.arg.get("sessionToken"), call(C2SModuleSns::Session, "").arg.get("sessionToken"));
	}

	@Test
	public void logoutEndsTheSession() throws Exception
	{
		login("");
		assertNull(call(C2SModuleSns::Logout, "").error);
		assertNull(call(C2SModuleSns::Session, "").arg.get("sessionToken"));
		// After logout, User fails with FailOperation rather than answering an empty list.
		assertEquals(C2SModuleError.Code.FailOperation, call(C2SModuleSns::User, "").error.getCode());
	}

	@Test
	public void unregisterDisconnectsTheAccount() throws Exception
	{
		login("");
		assertNull(call(C2SModuleSns::Unregister, "").error);
		assertNull(C2SModule.getVID());
	}

	@Test
	public void userIsTheSignedInUserOnly() throws Exception
	{
		login("");
		// User's list holds one entry, the signed-in user. Asking for any other vid gives
		// NotSupported.
		C2SModuleArgument me = (C2SModuleArgument) ((Object[]) call(C2SModuleSns::User, "").arg.get("list"))[0];
		assertEquals("88000001", me.get("vid"));
		assertEquals("Lancelot", me.get("nickName"));
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.User("{\"vid\":\"88100001\"}", new Result()).getCode());
	}

	@Test
	public void friendsAreSplitByAppFriend() throws Exception
	{
		login("");
		C2SModuleArgument friends = call(C2SModuleSns::Friends, "").arg;
		assertEquals(2, ((Object[]) friends.get("game")).length);
		// The second game friend is message-blocked. Friends who are not app friends go under
		// "other".
		assertEquals(true, ((C2SModuleArgument) ((Object[]) friends.get("game"))[1]).get("messageBlocked"));
		assertEquals("88200001", ((C2SModuleArgument) ((Object[]) friends.get("other"))[0]).get("vid"));
	}

	@Test
	public void messagesAreTextOrLinksWithATemplate() throws Exception
	{
		login("");
		assertNull(call(C2SModuleSns::Message, "{\"vid\":\"88100001\",\"message\":\"to arms\"}").error);
		// An image with a templateId is sent as a link. jsonMetaData is a JSON string nested
		// inside the JSON.
		assertNull(call(C2SModuleSns::Message, "{\"vid\":\"88200001\",\"image\":\"" + PNG + "\",\"templateId\":\"7\","
				+ "\"jsonMetaData\":\"{\\\"title\\\":\\\"raid\\\"}\"}").error);
		// A blocked friend fails with "message blocked" and adds nothing, so the outbox holds only
		// the 2 sent messages.
		assertEquals("message blocked", call(C2SModuleSns::Message, "{\"vid\":\"88100002\",\"message\":\"hi\"}").error.getMessage());
		assertEquals("message", KakaoManager.getKakao().getOutbox().get(0).getString("kind"));
		assertEquals("link", KakaoManager.getKakao().getOutbox().get(1).getString("kind"));
		assertEquals(2, KakaoManager.getKakao().getOutbox().size());
		// Without a vid, or with an image but no templateId, Message answers InvalidArg.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Message("{\"message\":\"hi\"}", new Result()).getCode());
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Message("{\"vid\":\"88100001\",\"image\":\"" + PNG + "\"}", new Result()).getCode());
	}

	@Test
	public void aStoryPostCompletesWhenTheAppIsBack() throws Exception
	{
		login("");
		Result posted = new Result();
		C2SModuleSns.Post("{\"message\":\"my tower\",\"image\":\"" + PNG + "\"}", posted);
		// Post opens ThirdPartyPostStoryActivity and does not complete until that screen has run.
		waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent postScreen = shadowOf(activity).getNextStartedActivity();
		assertEquals(ThirdPartyPostStoryActivity.class.getName(), postScreen.getComponent().getClassName());
		// Pause before the post screen and resume after it, as when the user leaves the game and
		// comes back; the result arrives on the resume.
		controller.pause();
		Robolectric.buildActivity(ThirdPartyPostStoryActivity.class, postScreen).setup();
		controller.resume();
		assertNull(posted.await().error);
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Post("{\"message\":\"no image\"}", new Result()).getCode());
	}

	@Test
	public void socialMediaPostsResultsAndImagesToTheGame() throws Exception
	{
		final byte[] png = Base64.getDecoder().decode(PNG);
		// Port 0 takes a free port, which is read back below to build the image URL.
		HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		images.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			exchange.getResponseBody().write(png);
			exchange.close();
		});
		images.start();
		try
		{
			SocialMedia media = new SocialMedia(activity, new SurfaceViewWrapper()
			{
				// Runs each event at once on the calling thread, so results reach the game log
				// without a render thread.
				public void queueEvent(Runnable event) { event.run(); }
			});
			// Wait for the game side's jniInitialize before posting results to it.
			waitForGameLog("jniInitialize");
			media.initialize(SocialMedia.Kakao, 7, "game_kakao", "game_kakao_secret", "");
			media.login();
			String login = waitForGameLog("jniResultPostSocialMedia", "ref=7");
			assertTrue(login, login.contains("kind=" + DefaultMedia.SocialMediaListnerType.LOGIN.ordinal()));
			media.getUserImgFromUrl(SocialMedia.SocialMedia_PNG, "88100001",
					"http://127.0.0.1:" + images.getAddress().getPort() + "/88100001.png", 7, 0, 0);
			String image = waitForGameLog("jniResultPostImageFromUrl", "json=88100001");
			// The image comes back under ref 7, the one given to initialize, and must not be
			// empty.
			assertTrue(image, image.contains("ref=7") && !image.contains("image=0 bytes"));
		}
		finally
		{
			// Stopped in finally, so the port is freed even when an assertion fails.
			images.stop(0);
		}
	}

	@Test
	public void showAndSavedDataAreNotSupported()
	{
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.Show("{\"type\":\"profile\"}", new Result()).getCode());
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.SaveData(new C2SModuleArgument(), new Result()).getCode());
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleSns.LoadData(null, new Result()).getCode());
	}
}
