package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestCase
{
	@Test
	public void startInitializesTheModulesAndTellsTheGame() throws Exception
	{
		// The app start runs Social Initialize by itself. The game is told exactly once, with
		// isAuthorized false and a device id.
		String line = waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.SocialInitialize.ordinal());
		assertTrue(line, line.contains("\"isAuthorized\":false") && line.contains("\"did\":\"") && line.contains("code=0"));
		// VMInitialize must be the game's first log line.
		assertTrue(gameLog().get(0).equals("VMInitialize"));
		assertEquals(1, gameLog().stream().filter(l -> l.startsWith("JNIResultDelegate")).count());
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.Initted, C2SModule.social.initStatus);
	}

	private static final String AGREE = "{\"checkAgreement\":true,\"Inapp\":{\"marketTarget\":\"googleplay\",\"pidList\":[\"gem_100\"]}}";

	/** Initializes with the agreement asked for, agrees, and returns how often the caller was answered. */
	private static int initializeAndAgree() throws Exception
	{
		// An array, so the anonymous Result can count its onComplete calls; the count shows how
		// often the caller was answered.
		final int[] answers = { 0 };
		Result agreed = new Result()
		{
			public void onComplete(C2SModuleArgument arg, C2SModuleError error)
			{
				answers[0]++;
				super.onComplete(arg, error);
			}
		};
		// Reset so the dialog awaited is the agreement dialog that this Initialize opens.
		ShadowAlertDialog.reset();
		C2SModuleSocial.Initialize(AGREE, agreed);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(agreed.await().error);
		// Give any second answer half a second and one more waitFor pass to arrive, so a double
		// answer would be counted.
		Thread.sleep(500);
		waitFor(() -> true);
		return answers[0];
	}

	@Test
	public void anAgreementAnswersEachInitializeOnce() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// Clearing social makes the next Initialize act as a first one.
		C2SModule.social = null;
		// With checkAgreement set, an Inapp without pidList fails with "pid list is empty".
		assertEquals("pid list is empty", call(C2SModuleSocial::Initialize, "{\"checkAgreement\":true,\"Inapp\":{}}").error.getMessage());
		assertEquals(1, initializeAndAgree());
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.Initted, C2SModule.social.initStatus);

		// Resetting the agreement makes the next Initialize ask again, even though social is
		// already initted.
		C2SModule.social.libActiveUser.resetUserAgree();
		assertNull(call(C2SModuleSocial::Initialize, "{}").error);
		assertEquals(1, initializeAndAgree());
		assertNull(C2SModule.inapp.helper);
	}

	@Test
	public void initializeRejectsMalformedJson()
	{
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Initialize("{\"Sns\":").getCode());
	}

	@Test
	public void objectsInAJsonArrayBecomeArguments()
	{
		// Objects inside a JSON array become C2SModuleArgument, and the array becomes Object[].
		C2SModuleArgument arg = C2SModule.gson.fromJson("{\"services\":[{\"name\":\"hub\"}]}", C2SModuleArgument.class);
		assertEquals("hub", ((C2SModuleArgument) ((Object[]) arg.get("services"))[0]).getString("name"));
	}

	@Test
	public void initializeWithoutPidListFailsAndASecondOneWaits() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		C2SModule.social = null;
		Result first = new Result();
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{\"Inapp\":{}}", first).getCode());
		// While the first Initialize runs, a second one answers OperationPending at once.
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize("{}", new Result()).getCode());
		first.await();
		assertEquals("pid list is empty", first.error.getMessage());
	}
}
