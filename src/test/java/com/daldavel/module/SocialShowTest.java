package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SocialShowTest extends AppTestCase
{
	@Test
	public void termsOpenAndClosingThemCompletesTheCaller() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		Result result = new Result();
		assertEquals(C2SModuleError.Code.Success, C2SModuleSocial.Show("{\"type\":\"terms\"}", result).getCode());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(terms.isShowing());
		// The caller is not completed while the terms show; only closing them completes it.
		assertFalse(result.done);
		terms.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(null, result.await().error);
	}

	@Test
	public void showWithoutTypeIsRejected()
	{
		// Without a type, Show rejects at once with InvalidArg.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleSocial.Show("{}", new Result()).getCode());
	}
}
