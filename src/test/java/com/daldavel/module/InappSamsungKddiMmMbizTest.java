package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;

import com.kddi.market.alml.lib.ALMLClient;
import com.mbizglobal.MoActivity;
import com.sec.android.iap.ItemVO;
import com.sec.android.iap.SamsungIapHelper;

import mm.purchasesdk.Purchase;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The inapp jobs on Samsung (plasma), KDDI, MM and MBiz.
 */
public class InappSamsungKddiMmMbizTest extends AppTestCase
{
	/** Plays the Samsung account or payment screen the store started, and hands its result back. */
	private void answerSamsungScreen() throws Exception
	{
		// Samsung starts its screens for a result. The fake's answer is fed back through
		// receiveResult, as the screen's return would be.
		waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		Instrumentation.ActivityResult result = SamsungIapHelper.answer(started.intent);
		shadowOf(activity).receiveResult(started.intent, result.getResultCode(), result.getResultData());
	}

	private Result samsungPurchase() throws Exception
	{
		Result bought = new Result();
		C2SModuleInapp.Purchase(PURCHASE, bought);
		// Each purchase passes the account screen and then the payment screen, answered in that
		// order.
		answerSamsungScreen();
		answerSamsungScreen();
		return bought.await();
	}

	@Test
	public void samsungDescribesItsItemsAndNothingForNone() throws Exception
	{
		initializeInapp("{\"marketTarget\":\"samsungapps\",\"pidList\":[\"gem_100\"]}");
		waitFor(() -> true);
		// With an empty Samsung catalog, no InappDescription result is logged at all. The ordinal
		// ties the log text to the api kind, so reordering C2SModuleApi changes the text looked
		// for.
		assertTrue(gameLog().stream().noneMatch(line -> line.contains("kind=" + C2SModuleApi.InappDescription.ordinal())));

		SamsungIapHelper.catalog.add(new ItemVO("gem_100", "Gems", "$0.99", "100 gems"));
		initializeInapp("{\"marketTarget\":\"samsungapps\",\"pidList\":[\"gem_100\"]}");
		String list = waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.InappDescription.ordinal());
		assertTrue(list, list.contains("\"formattedString\":\"$0.99\"") && list.contains("\"localizedTitle\":\"Gems\""));
	}

	@Test
	public void samsungPurchasesThroughTheAccountAndPaymentScreens() throws Exception
	{
		initializeInapp("{\"marketTarget\":\"samsungapps\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		assertEquals(C2SModuleError.Code.CancelOperation, samsungPurchase().error.getCode());

		SamsungIapHelper.paid = true;
		Result bought = samsungPurchase();
		assertNull(bought.error);
		C2SModuleArgument receipt = (C2SModuleArgument) bought.arg.get("receipt");
		assertEquals("gem_100", receipt.get("PLASMA_ITEMID"));
		// The receipt's payment id must match the first entry in the fake's inbox.
		assertEquals(SamsungIapHelper.inbox.get(0).getPaymentId(), receipt.get("PLASMA_PAYMENTID"));
		// Until Finish, Restore hands back the bought pid; after Finish, no restore data is left.
		assertEquals("gem_100", call(C2SModuleInapp::Restore, "").arg.get("pid"));
		call(C2SModuleInapp::Finish, "");
		assertFalse(C2SModule.inapp.helper.isExistRestoreData());
	}

	@Test
	public void kddiRefusesTheLicenceAndStillSells() throws Exception
	{
		Result init = initializeInapp("{\"marketTarget\":\"kddi\",\"pidList\":[\"gem_100\"]}");
		// KDDI initialization fails with FailInitialization, yet purchases below still go through.
		assertEquals(C2SModuleError.Code.FailInitialization, init.error.getCode());
		login("{\"type\":\"guest\"}");
		// An unpaid KDDI purchase reports the store's own text with code -90 and the step that
		// failed.
		assertEquals("登録された課金手段がありません (-90: IssueReceipt)", call(C2SModuleInapp::Purchase, PURCHASE).error.getMessage());

		ALMLClient.paid = true;
		Result bought = call(C2SModuleInapp::Purchase, PURCHASE);
		assertNull(bought.error);
		C2SModuleArgument receipt = (C2SModuleArgument) bought.arg.get("receipt");
		assertEquals(ALMLClient.owned.get("gem_100"), receipt.get("KDDI_TRANSACTION"));
		assertEquals(64, receipt.getString("KDDI_SIGNATURE").length());
		call(C2SModuleInapp::Finish, "");

		// After Finish, buying the same pid again records a new transaction value.
		String owned = ALMLClient.owned.get("gem_100");
		assertNull(call(C2SModuleInapp::Purchase, PURCHASE).error);
		assertFalse(owned.equals(ALMLClient.owned.get("gem_100")));
	}

	/** MM tells the user the outcome in a dialog; closing it delivers the result. */
	private Result mmPurchase() throws Exception
	{
		// Reset so the wait below finds this purchase's dialog, not one left over from before.
		ShadowAlertDialog.reset();
		Result bought = new Result();
		C2SModuleInapp.Purchase(PURCHASE, bought);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return bought.await();
	}

	@Test
	public void mmOrdersWithItsAppKey() throws Exception
	{
		initializeInapp("{\"marketTarget\":\"mm\",\"inappId\":\"300008|APPKEY\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		assertTrue(mmPurchase().error.getMessage().startsWith("Canceled by the user."));

		Purchase.paid = true;
		Result bought = mmPurchase();
		assertNull(bought.error);
		// The MM order id is expected to be 36 characters long.
		assertEquals(36, ((C2SModuleArgument) bought.arg.get("receipt")).getString("MM_ORDERID").length());
		call(C2SModuleInapp::Finish, "");
		assertFalse(C2SModule.inapp.helper.isExistRestoreData());
	}

	@Test
	public void mbizSellsEMoneyThroughItsScreen() throws Exception
	{
		initializeInapp("{\"marketTarget\":\"mbiz\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		// An unpaid MBiz purchase fails with FailOperation, where the other stores give
		// CancelOperation.
		assertEquals(C2SModuleError.Code.FailOperation, purchase(PURCHASE, MoActivity.class).error.getCode());

		MoActivity.paid = true;
		Result bought = purchase(PURCHASE, MoActivity.class);
		assertNull(bought.error);
		assertEquals("100.0", ((C2SModuleArgument) bought.arg.get("receipt")).get("MBIZ_EMONEY"));
		call(C2SModuleInapp::Finish, "");
		assertFalse(C2SModule.inapp.helper.isExistRestoreData());
	}
}
