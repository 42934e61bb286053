package com.pritevel.facebookads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldavel.module.AppTestCase;
import com.facebook.AppEventsLogger;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FaceBookAdsTest extends AppTestCase
{
	/**
	 * Name, valueToSum (null when the event has none), then the parameters sorted by key, so the
	 * text does not depend on map order.
	 */
	private static String describe(AppEventsLogger.Event event)
	{
		StringBuilder text = new StringBuilder(event.name).append(' ').append(event.valueToSum);
		if (event.parameters != null)
			for (String key : new java.util.TreeSet<String>(event.parameters.keySet()))
				text.append(' ').append(key).append('=').append(event.parameters.get(key));
		return text.toString();
	}

	@Test
	public void eachEventIsLoggedWithItsValueAndParameters()
	{
		FaceBookAds.ProcessLogEvt_AchievedLevel("7");
		FaceBookAds.ProcessLogEvt_ActivatedApp();
		// Booleans are logged as fb_success or fb_payment_info_available with the values 1 or 0.
		FaceBookAds.ProcessLogEvt_AddedPaymentInfo(true);
		FaceBookAds.ProcessLogEvt_AddedToCart("KRW", "gem", "gem_100", 1.5f);
		FaceBookAds.ProcessLogEvt_AddedToWishList("KRW", "gem", "gem_500", 2f);
		FaceBookAds.ProcessLogEvt_CompletedRegistration("hub");
		FaceBookAds.ProcessLogEvt_CompletedTutorial("intro");
		// Checkout logs no value; the 3 and the false become fb_num_items=3 and
		// fb_payment_info_available=0.
		FaceBookAds.ProcessLogEvt_InitiatedCheckout("KRW", "gem", "gem_100", 3, false);
		FaceBookAds.ProcessLogEvt_Purchased("KRW", "gem", "gem_100", 3, 3300f);
		// The rating, 4, is the value summed; the 5 goes to fb_max_rating_value.
		FaceBookAds.ProcessLogEvt_Rated("tower", "level_7", 4, 5);
		FaceBookAds.ProcessLogEvt_Searched("hero", "archer", false);
		FaceBookAds.ProcessLogEvt_SpentCredits("hero", "archer", 50f);
		FaceBookAds.ProcessLogEvt_UnlockedAchivement("first tower");
		FaceBookAds.ProcessLogEvt_ViewedContent("KRW", "hero", "archer", 0.5f);

		List<String> expected = Arrays.asList(
				"fb_mobile_level_achieved null fb_level=7",
				"fb_mobile_activate_app null",
				"fb_mobile_add_payment_info null fb_success=1",
				"fb_mobile_add_to_cart 1.5 fb_content_id=gem_100 fb_content_type=gem fb_currency=KRW",
				"fb_mobile_add_to_wishlist 2.0 fb_content_id=gem_500 fb_content_type=gem fb_currency=KRW",
				"fb_mobile_complete_registration null fb_registration_method=hub",
				"fb_mobile_tutorial_completion null fb_content_id=intro fb_success=1",
				"fb_mobile_initiated_checkout null fb_content_id=gem_100 fb_content_type=gem fb_currency=KRW fb_num_items=3 fb_payment_info_available=0",
				"fb_mobile_purchase 3300.0 fb_content_id=gem_100 fb_content_type=gem fb_currency=KRW fb_num_items=3",
				"fb_mobile_rate 4.0 fb_content_id=level_7 fb_content_type=tower fb_max_rating_value=5",
				"fb_mobile_search null fb_content_type=hero fb_search_string=archer fb_success=0",
				"fb_mobile_spent_credits 50.0 fb_content_id=archer fb_content_type=hero",
				"fb_mobile_achievement_unlocked null fb_description=first tower",
				"fb_mobile_content_view 0.5 fb_content_id=archer fb_content_type=hero fb_currency=KRW");
		// Compare counts first, so an extra or missing event fails here rather than as an index
		// error.
		assertEquals(expected.size(), AppEventsLogger.events.size());
		for (int i = 0; i < expected.size(); i++)
			assertEquals(expected.get(i), describe(AppEventsLogger.events.get(i)));
	}
}
