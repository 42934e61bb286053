package com.daldavel.module;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ResultToGameTest extends AppTestCase
{
	@Test
	public void aJniCompletionHandlerDeliversTheResultToTheGame() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// The handler's 42 comes back as ref=42 in the game's JNIComplete log line.
		C2SModulePush.Description("{\"vibrate\":false}", new C2SModuleCompletionHandlerJNI(42));
		String line = waitForGameLog("JNIComplete", "ref=42");
		assertTrue(line, line.contains("\"vibrate\":false") && line.contains("code=0"));
	}
}
