package com.daldavel.module;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class HubSocialTest extends AppTestCase
{
	/**
	 * Despite its name, this collects nickNames in list order, separated by spaces.
	 */
	private static String vidsOf(Object[] list)
	{
		StringBuilder vids = new StringBuilder();
		for (Object friend : list)
			vids.append(((C2SModuleArgument) friend).get("nickName")).append(' ');
		return vids.toString().trim();
	}

	@Test
	public void userMeCarriesTheNotificationCounts() throws Exception
	{
		String uid = (String) login("").arg.get("uid");
		// One message sent to the user's own uid shows up as newMessageCount 1.
		call(C2SModuleSns::Message, "{\"uid\":\"" + uid + "\",\"message\":\"note to self\"}");
		C2SModuleArgument me = call(C2SModuleSns::User, "").arg.getObject("list");
		assertEquals(uid, me.get("uid"));
		assertEquals(C2SModule.getVID(), me.get("vid"));
		assertEquals(2, me.get("newFriendCount"));
		assertEquals(1, me.get("newMessageCount"));
	}

	@Test
	public void userByVidFindsTheHubUser() throws Exception
	{
		Result platform = login("");
		String vid = (String) platform.arg.get("vid");
		// A single vid gives one object under "list". An array gives an array with one entry per
		// vid, duplicates included, and non-string entries are rejected with InvalidArg.
		C2SModuleArgument one = call(C2SModuleSns::User, "{\"vid\":\"" + vid + "\"}").arg.getObject("list");
		assertEquals(platform.arg.get("uid"), one.get("uid"));

		Object[] several = call(C2SModuleSns::User, "{\"vid\":[\"" + vid + "\",\"" + vid + "\"]}").arg.getObject("list");
		assertEquals(2, several.length);
		assertEquals(vid, ((C2SModuleArgument) several[1]).get("vid"));
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.User("{\"vid\":[1,2]}", new Result()).getCode());
	}

	@Test
	public void friendsAreSplitByWhetherTheyPlay() throws Exception
	{
		login("");
		C2SModuleArgument all = call(C2SModuleSns::Friends, "{\"type\":\"all\"}").arg;
		// "game" holds friends who play and "other" those who don't. Type "game" leaves "other"
		// out, and an unknown type is InvalidArg.
		assertEquals("knight archer", vidsOf((Object[]) all.get("game")));
		assertEquals("mage", vidsOf((Object[]) all.get("other")));
		C2SModuleArgument game = call(C2SModuleSns::Friends, "{\"type\":\"game\"}").arg;
		assertEquals("knight archer", vidsOf((Object[]) game.get("game")));
		assertNull(game.get("other"));
		assertEquals("0", ((C2SModuleArgument) ((Object[]) game.get("game"))[0]).get("vid"));
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Friends("{\"type\":\"best\"}", new Result()).getCode());

		// With a service, the invitable friends come from that service under "other", keyed by the
		// service's id.
		C2SModuleArgument invitable = call(C2SModuleSns::Friends, "{\"service\":\"facebook\"}").arg;
		assertEquals("facebook", invitable.get("service"));
		assertEquals("facebook-1", ((C2SModuleArgument) ((Object[]) invitable.get("other"))[0]).get("facebookId"));
	}

	@Test
	public void messagesGoToVidsOrToAService() throws Exception
	{
		Result platform = login("");
		Result sent = call(C2SModuleSns::Message, "{\"vid\":\"" + platform.arg.get("vid") + "\",\"message\":\"hello\"}");
		assertNull(sent.error);
		// The reply gives uid and vid as string arrays, even for a single recipient.
		assertArrayEquals(new String[] { (String) platform.arg.get("uid") }, (String[]) sent.arg.get("uid"));
		assertArrayEquals(new String[] { (String) platform.arg.get("vid") }, (String[]) sent.arg.get("vid"));

		Result invited = call(C2SModuleSns::Message, "{\"facebookId\":\"facebook-2\",\"message\":\"join\"}");
		assertEquals("facebook-2", invited.arg.get("facebookId"));
		// A message without text is InvalidArg, and naming two services at once fails with
		// "service detection".
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Message("{\"vid\":\"1\"}", new Result()).getCode());
		assertEquals("service detection", C2SModuleSns.Message("{\"facebookId\":\"a\",\"sinaweiboId\":\"b\",\"message\":\"m\"}", new Result()).getMessage());
	}

	@Test
	public void postsGoToTheWallWithAnUploadedImageOrToAService() throws Exception
	{
		login("");
		assertNull(call(C2SModuleSns::Post, "{\"message\":\"tower built\"}").error);
		// A base64 image is accepted along with the wall post.
		assertNull(call(C2SModuleSns::Post, "{\"message\":\"look\",\"image\":\"iVBORw0KGgo=\"}").error);
		Result shared = call(C2SModuleSns::Post, "{\"service\":\"facebook\",\"message\":\"join me\",\"title\":\"Tower\","
				+ "\"image\":\"iVBORw0KGgo=\",\"appLinkURL\":\"https://tower.example/app\"}");
		assertTrue(shared.done);
		assertNull(shared.error);
		// A service post with only a message, and no title, image or appLinkURL, is InvalidArg.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.Post("{\"service\":\"facebook\",\"message\":\"m\"}", new Result()).getCode());
	}

	@Test
	public void showOpensAHubScreenThatCompletesWhenClosed() throws Exception
	{
		login("");
		Result shown = new Result();
		C2SModuleSns.Show("{\"type\":\"profile\"}", shown);
		// While the first screen is open, a second Show returns OperationPending at once.
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSns.Show("{\"type\":\"profile\"}", new Result()).getCode());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		// Closing the dialog completes the first Show without error.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(shown.await().error);
	}

	@Test
	public void savedDataLoadsBack() throws Exception
	{
		login("");
		C2SModuleArgument save = new C2SModuleArgument();
		save.put("data", "level=7;gold=1200");
		save.put("hash", "a1b2");
		Result saved = new Result();
		C2SModuleSns.SaveData(save, saved);
		assertNull(saved.await().error);
		Result loaded = new Result();
		// LoadData takes a null argument and returns both data and hash as saved.
		C2SModuleSns.LoadData(null, loaded);
		assertEquals("level=7;gold=1200", loaded.await().arg.get("data"));
		assertEquals("a1b2", loaded.arg.get("hash"));
		// SaveData without data is refused with InvalidArg before anything is sent.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSns.SaveData(new C2SModuleArgument(), new Result()).getCode());
	}
}
