package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PromotionTest extends AppTestCase
{
	/**
	 * Shows one promotion, presses its positive button and returns what the caller was completed
	 * with. Fails if Show does not answer Success or if the completion carries an error.
	 */
	private static C2SModuleArgument showAndClose(String args) throws Exception
	{
		// Reset first, so the dialog waited for below is the one this call opened and not one left
		// from an earlier show.
		ShadowAlertDialog.reset();
		Result shown = new Result();
		assertEquals(C2SModuleError.Code.Success, C2SModulePromotion.Show(args, shown).getCode());
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNull(shown.await().error);
		return shown.arg;
	}

	@Test
	public void noticeEventAndOfferwallShowAfterALogin() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// Before any login, Show answers NeedLogin at once.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModulePromotion.Show("{\"type\":\"notice\"}", new Result()).getCode());
		login("");
		assertEquals("notice", showAndClose("{\"type\":\"notice\"}").get("type"));
		assertEquals("event", showAndClose("{\"type\":\"event\",\"additionalInfo\":\"spring\"}").get("type"));
		assertEquals("offerwall", showAndClose("{\"type\":\"offerwall\"}").get("type"));
		// A type other than notice, event or offerwall is rejected with InvalidArg.
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModulePromotion.Show("{\"type\":\"banner\"}", new Result()).getCode());
	}

	@Test
	public void aGuestSeesThemAsAnAccountUserDoes() throws Exception
	{
		login("{\"type\":\"guest\"}");
		assertEquals("notice", showAndClose("{\"type\":\"notice\"}").get("type"));
		assertEquals("event", showAndClose("{\"type\":\"event\"}").get("type"));
		assertEquals("offerwall", showAndClose("{\"type\":\"offerwall\"}").get("type"));
	}

	@Test
	public void aNoticeShownOnceClosesAtOnceUnlessForced() throws Exception
	{
		login("");
		showAndClose("{\"type\":\"notice\"}");
		// The same notice a second time completes without any button press; adding forced brings
		// the dialog back.
		assertEquals("notice", call(C2SModulePromotion::Show, "{\"type\":\"notice\"}").arg.get("type"));
		assertEquals("notice", showAndClose("{\"type\":\"notice\",\"forced\":true}").get("type"));
	}
}
