package com.daldavel.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.daldavel.module.inapp.ollehmarket.ollehMarketBillingView;
import com.daldavel.module.inapp.ozstore.OZstoreBillingView;
import com.kt.olleh.inapp.KTInAppActivity;
import com.feelingk.lguiab.LguIAPLib;
import com.skplanet.dodo.IapPlugin;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The inapp jobs on T store, olleh market, U+ store and ThirdParty, and the
 * answers the module gives whatever the store.
 */
public class InappTest extends AppTestCase
{
	private static void catalog(String id, String kind) throws Exception
	{
		// The T store fake catalog is keyed by id; the item name is the id plus " pack".
		IapPlugin.catalog.put(id, new JSONObject().put("id", id).put("name", id + " pack").put("price", 1200).put("kind", kind));
	}

	private static final String UNKNOWN = "{\"pid\":\"gem_999\",\"quantity\":1}";

	@Test
	public void tstoreDescribesItsCatalog() throws Exception
	{
		catalog("gem_100", "consumable");
		initializeInapp("{\"marketTarget\":\"tstore\",\"pidList\":[\"gem_100\"]}");
		String list = waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.InappDescription.ordinal());
		// The description takes localizedTitle from the catalog name.
		assertTrue(list, list.contains("\"pid\":\"gem_100\"") && list.contains("\"localizedTitle\":\"gem_100 pack\""));

		IapPlugin.catalog.clear();
		// An empty pidList still logs a description result, with "item list is empty".
		initializeInapp("{\"marketTarget\":\"tstore\",\"pidList\":[]}");
		waitForGameLog("JNIResultDelegate", "kind=" + C2SModuleApi.InappDescription.ordinal(), "item list is empty");
	}

	@Test
	public void tstoreUnpaidPurchaseIsCanceled() throws Exception
	{
		catalog("gem_100", "consumable");
		initializeInapp("{\"marketTarget\":\"tstore\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		// T store opens no screen of its own, so no store screen is passed.
		Result canceled = purchase(PURCHASE, null);
		assertEquals(C2SModuleError.Code.CancelOperation, canceled.error.getCode());
		// A canceled purchase still carries the transactionId it was given.
		assertEquals("order-7", canceled.arg.get("transactionId"));
	}

	@Test
	public void tstorePaidPurchaseIsRestoredUntilFinished() throws Exception
	{
		catalog("gem_100", "consumable");
		IapPlugin.paid = true;
		initializeInapp("{\"marketTarget\":\"tstore\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		Result bought = purchase(PURCHASE, null);
		assertNull(bought.error);
		assertEquals(2, bought.arg.get("quantity"));
		assertTrue(((C2SModuleArgument) bought.arg.get("receipt")).getString("TSTORE_TRANSACTION").contains("order-7"));

		// While a paid purchase is unfinished, a new Purchase is refused at once with "need
		// restore".
		assertEquals("need restore", C2SModuleInapp.Purchase(PURCHASE, new Result()).getMessage());
		assertEquals("gem_100", call(C2SModuleInapp::Restore, "").arg.get("pid"));

		assertNull(call(C2SModuleInapp::Finish, "").error);
		assertTrue(!C2SModule.inapp.helper.isExistRestoreData());
		com.daldavel.module.inapp.tstore.BillingDatabase db = new com.daldavel.module.inapp.tstore.BillingDatabase(activity);
		// After Finish, the billing database holds one log row for the purchase.
		assertEquals(1, db.getLogData().length);
		db.close();
		Result nothing = call(C2SModuleInapp::Restore, "");
		// With nothing to restore, Restore completes with neither an arg nor an error.
		assertNull(nothing.arg);
		assertNull(nothing.error);
	}

	@Test
	public void aVerifiedPurchaseReportsTheVerificationServersSilence() throws Exception
	{
		catalog("gem_100", "consumable");
		IapPlugin.paid = true;
		initializeInapp("{\"marketTarget\":\"tstore\",\"autoVerify\":true,\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		// With autoVerify, a paid purchase fails with code 8 because the verification server gives
		// no answer.
		assertEquals("Wrong receive data. Please try again. (8: c2s)", purchase(PURCHASE, null).error.getMessage());
	}

	@Test
	public void ozstorePurchasesThroughItsBillingScreen() throws Exception
	{
		LguIAPLib.catalog.add("gem_100");
		initializeInapp("{\"marketTarget\":\"ozstore\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		assertEquals(C2SModuleError.Code.CancelOperation, purchase(PURCHASE, OZstoreBillingView.class).error.getCode());

		LguIAPLib.paid = true;
		Result bought = purchase(PURCHASE, OZstoreBillingView.class);
		assertNull(bought.error);
		// The local date starts as yyyy-MM-dd, followed by a space.
		assertTrue(((C2SModuleArgument) bought.arg.get("receipt")).getString("OZSTORE_DATELOCAL").matches("\\d{4}-\\d\\d-\\d\\d .*"));
		call(C2SModuleInapp::Finish, "");
		assertTrue(!C2SModule.inapp.helper.isExistRestoreData());
		// A pid missing from the U+ catalog fails with an error ending in "(9: 1)".
		assertTrue(purchase(UNKNOWN, OZstoreBillingView.class).error.getMessage().endsWith("(9: 1)"));
	}

	@Test
	public void ollehmarketPurchasesThroughItsBillingScreen() throws Exception
	{
		KTInAppActivity.catalog.add("gem_100");
		initializeInapp("{\"marketTarget\":\"ollehmarket\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		assertEquals(C2SModuleError.Code.CancelOperation, purchase(PURCHASE, ollehMarketBillingView.class).error.getCode());

		KTInAppActivity.paid = true;
		Result bought = purchase(PURCHASE, ollehMarketBillingView.class);
		assertNull(bought.error);
		C2SModuleArgument receipt = (C2SModuleArgument) bought.arg.get("receipt");
		assertTrue(receipt.getString("OLLEHMARKET_TRANSACTIONID").length() > 0 && receipt.getString("OLLEHMARKET_DATELOCAL") != null);
		assertEquals("gem_100", call(C2SModuleInapp::Restore, "").arg.get("pid"));
		call(C2SModuleInapp::Finish, "");
		assertTrue(!C2SModule.inapp.helper.isExistRestoreData());
		assertEquals("No such item. (E404: ollehmarket)", purchase(UNKNOWN, ollehMarketBillingView.class).error.getMessage());
	}

	@Test
	public void thirdPartyInitializes() throws Exception
	{
		assertNull(initializeInapp("{\"marketTarget\":\"thirdpartybilling\",\"pidList\":[\"gem_100\"]}").error);
	}

	/** Prepares, then the user picks the store at item in the choice, or closes it (-1). */
	private static Result prepareAndChoose(String args, int item) throws Exception
	{
		// Reset so the wait below finds the choice dialog from this Prepare.
		ShadowAlertDialog.reset();
		Result prepared = new Result();
		C2SModuleInapp.Prepare(args, prepared);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		if (item < 0)
			ShadowAlertDialog.getLatestAlertDialog().cancel();
		else
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return prepared.await();
	}

	@Test
	public void prepareLetsTheUserChooseGooglePlayOrLebi() throws Exception
	{
		// Before the googleplay_lebi target is set, Prepare returns NotSupported at once.
		assertEquals(C2SModuleError.Code.NotSupported, C2SModuleInapp.Prepare("", new Result()).getCode());
		initializeInapp("{\"marketTarget\":\"googleplay_lebi\",\"pidList\":[\"gem_100\"]}");
		login("{\"type\":\"guest\"}");
		// Picking item 0 completes with an error object whose code is Success, not with a null
		// error.
		assertEquals(C2SModuleError.Code.Success, prepareAndChoose("", 0).error.getCode());
		assertEquals("targeting failed : -1", prepareAndChoose("", -1).error.getMessage());
		// Item 1 fails with "pid list is empty" when no pidList is given, and with setup error 15
		// when one is.
		assertEquals("pid list is empty", prepareAndChoose("{}", 1).error.getMessage());
		assertEquals("Initialize setup error. (15: c2s)", prepareAndChoose("{\"pidList\":[\"gem_100\"]}", 1).error.getMessage());
	}

	@Test
	public void purchasesAreCheckedBeforeAnyStoreIsAsked() throws Exception
	{
		waitForGameLog("JNIResultDelegate");
		// Checks run in order: login first, then arguments, then whether a store is set up.
		assertEquals(C2SModuleError.Code.NeedLogin, C2SModuleInapp.Purchase(PURCHASE, new Result()).getCode());
		login("{\"type\":\"guest\"}");
		assertEquals(C2SModuleError.Code.InvalidArg, C2SModuleInapp.Purchase("{}", new Result()).getCode());
		Result noStore = call(C2SModuleInapp::Purchase, PURCHASE);
		// Without an Inapp initialize, a valid purchase fails with setup error 15.
		assertEquals("Initialize setup error. (15: c2s)", noStore.error.getMessage());
		// An unknown marketTarget fails initialization.
		assertEquals(C2SModuleError.Code.FailInitialization,
				initializeInapp("{\"marketTarget\":\"nowhere\",\"pidList\":[\"gem_100\"]}").error.getCode());
	}
}
