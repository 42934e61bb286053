package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends AppTestCase
{
	@Test
	public void startInitializesTheModulesAndTellsTheGame() throws Exception
	{
		String line = waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.SocialInitialize.ordinal());
		assertTrue(line, line.contains("\"isAuthorized\":false") && line.contains("\"did\":\"") && line.contains("code=0"));
		assertTrue(gameLog().get(0).equals("VMInitialize"));
		assertEquals(C2SModuleSocial.C2SModuleSocialInitStatus.Initted, C2SModule.social.initStatus);
	}

	@Test
	public void initializeRejectsMalformedJson()
	{
		assertEquals(C2SModuleError.Code.InvalidJsonFormat, C2SModuleSocial.Initialize("{\"Sns\":").getCode());
	}

	@Test
	public void initializeWithoutPidListFailsAndASecondOneWaits() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		C2SModule.social = null;
		Result first = new Result();
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Initialize("{\"Inapp\":{}}", first).getCode());
		assertEquals(C2SModuleError.Code.OperationPending, C2SModuleSocial.Initialize("{}", new Result()).getCode());
		first.await();
		assertEquals("pid list is empty", first.error.getMessage());
	}
}
