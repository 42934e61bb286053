/*
 * Records standard Facebook app events (levels, payments, cart and wishlist, registration,
 * tutorial, checkout, purchase, rating, search, credits, achievements, content views) through the
 * SDK's AppEventsLogger. getInstance hands out one shared object, whose Init stores a logger in a
 * static field that every static ProcessLogEvt method then uses. Each of those methods builds a
 * Bundle of "fb_" keyed parameters and logs it under a fixed event name, some also passing a
 * numeric value to sum. Init must run before any ProcessLogEvt call, because the logger field
 * stays null until then.
 */
package com.pritevel.facebookads;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AppEventsLogger;

public class FaceBookAds {

    /**
     * Created lazily by the first getInstance call and returned unchanged by every later call.
     */
    private static FaceBookAds _instance = null;
    /**
     * Static so the static event methods can reach it without an instance; each call to Init
     * overwrites it.
     */
    protected static AppEventsLogger _evtLogger = null;
    protected static final String LOG_TAG = "FaceBookAds";
    
    public static FaceBookAds getInstance()
	{
		Log.d(LOG_TAG, "getInstance ");
		if(_instance == null)
			_instance = new FaceBookAds();
		return _instance;
	}
    
    /**
     * Uses the activity as the logger's context, so events logged after a second Init go through a
     * logger for the newer activity.
     */
    public void Init(Activity argActivity)
	{
		Log.d(LOG_TAG, "Init ");
		_evtLogger = AppEventsLogger.newLogger(argActivity);
	}

    /**
     * The level goes in as text, so a caller passes "12" rather than the number 12.
     */
    public static void ProcessLogEvt_AchievedLevel(String strLv)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_AchievedLevel " + strLv);
		
		Bundle params = new Bundle();
		params.putString("fb_level", strLv);
        _evtLogger.logEvent("fb_mobile_level_achieved", params);
	}    
    
    public static void ProcessLogEvt_ActivatedApp()
	{
		Log.d(LOG_TAG, "ProcessLogEvt_ActivatedApp");
        _evtLogger.logEvent("fb_mobile_activate_app");
	}    
    
    /**
     * The flag becomes the string "1" or "0" rather than a Bundle boolean, e.g. true is stored as
     * fb_success = "1".
     */
    public static void ProcessLogEvt_AddedPaymentInfo(boolean bSucc)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_AddedPaymentInfo " + bSucc);
		
		String strSucc = bSucc==true ? "1" : "0";
		
		Bundle params = new Bundle();
		params.putString("fb_success", strSucc);
        _evtLogger.logEvent("fb_mobile_add_payment_info", params);
	}   
    
    /**
     * _valueToSum goes to logEvent as its separate value argument (widened from float to double),
     * not into the Bundle; e.g. 4.99f with "USD" logs value 4.99 and fb_currency "USD".
     */
    public static void ProcessLogEvt_AddedToCart(String strCurrency, String strContentType, String strProductID, float _valueToSum)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_AddedToCart " + strCurrency + " " + strContentType + " " + strProductID + " " + _valueToSum);
		
		Bundle params = new Bundle();
		params.putString("fb_currency", strCurrency);
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strProductID);

        _evtLogger.logEvent("fb_mobile_add_to_cart", _valueToSum, params);
	}   
    
    public static void ProcessLogEvt_AddedToWishList(String strCurrency, String strContentType, String strProductID, float _valueToSum)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_AddedToWishList " + strCurrency + " " + strContentType + " " + strProductID + " " + _valueToSum);
		
		Bundle params = new Bundle();
		params.putString("fb_currency", strCurrency);
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strProductID);

        _evtLogger.logEvent("fb_mobile_add_to_wishlist", _valueToSum, params);
	}   
    
	/**
	 * The method name is passed as given, with no check for null or empty text.
	 */
	public static void ProcessLogEvt_CompletedRegistration(String strRegistrationMeth)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_CompletedRegistration " + strRegistrationMeth);

		Bundle params = new Bundle();
		params.putString("fb_registration_method", strRegistrationMeth);

		_evtLogger.logEvent("fb_mobile_complete_registration", params);
	}   
	
	/**
	 * fb_success is always "1" here because the event is only sent on completion.
	 */
	public static void ProcessLogEvt_CompletedTutorial(String strContentID)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_CompletedTutorial " + strContentID);

		Bundle params = new Bundle();
		params.putString("fb_success", "1");
		params.putString("fb_content_id", strContentID);

		_evtLogger.logEvent("fb_mobile_tutorial_completion", params);
	}   
	
	/**
	 * The item count is stored with putInt while the availability flag is a "1"/"0" string; no
	 * value to sum is passed, so the event carries only parameters.
	 */
	public static void ProcessLogEvt_InitiatedCheckout(String strCurrency, String strContentType, String strContentID, int numItemsForPurchase, boolean bPayInfoAvailable)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_InitiatedCheckout " + strCurrency + " " + strContentType + " " + strContentID + " " + numItemsForPurchase+ " " + bPayInfoAvailable);
		
		String strPayInfoAvaliable = bPayInfoAvailable==true ? "1" : "0";

		Bundle params = new Bundle();
		params.putString("fb_currency", strCurrency);
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strContentID);
		params.putInt("fb_num_items", numItemsForPurchase);
		params.putString("fb_payment_info_available", strPayInfoAvaliable);

		_evtLogger.logEvent("fb_mobile_initiated_checkout", params);
	} 
	
	/**
	 * Same parameter set as checkout minus the payment flag, plus the purchase amount as the value
	 * to sum.
	 */
	public static void ProcessLogEvt_Purchased(String strCurrency, String strContentType, String strContentID, int numItemsForPurchase, float _valueToSum)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_Purchased " + numItemsForPurchase+ " " + strCurrency + " " + strContentType + " " + strContentID + " " + _valueToSum);
		
		Bundle params = new Bundle();
		params.putString("fb_currency", strCurrency);
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strContentID);
		params.putInt("fb_num_items", numItemsForPurchase);
        _evtLogger.logEvent("fb_mobile_purchase", _valueToSum, params);
	}
	
	/**
	 * The rating itself is the value to sum and the scale is a parameter; e.g. 4 out of 5 logs
	 * value 4.0 with fb_max_rating_value 5.
	 */
	public static void ProcessLogEvt_Rated(String strContentType, String strContentID, int _valueToSum, int maxRatingValue)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_Rated " + strContentType + " " + strContentID + " " + _valueToSum + " " + maxRatingValue);
		
		Bundle params = new Bundle();
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strContentID);
		params.putInt("fb_max_rating_value", maxRatingValue);

        _evtLogger.logEvent("fb_mobile_rate", _valueToSum, params);
	}
	
	/**
	 * Success is encoded the same "1"/"0" way as in the payment-info event.
	 */
	public static void ProcessLogEvt_Searched(String strContentType, String strSearchString, boolean bSuccess)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_Searched " + strContentType + " " + strSearchString + " " + bSuccess);
		
		String strSucc = bSuccess==true ? "1" : "0";
		
		Bundle params = new Bundle();
		params.putString("fb_content_type", strContentType);
		params.putString("fb_search_string", strSearchString);
		params.putString("fb_success", strSucc);

        _evtLogger.logEvent("fb_mobile_search", params);
	}
    
    /**
     * The credits spent are the summed value; no currency parameter is attached.
     */
    public static void ProcessLogEvt_SpentCredits(String strContentType, String strContentID, float _valueToSum)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_SpentCredits " + strContentType + " " + strContentID + " " + _valueToSum );
		
		Bundle params = new Bundle();
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strContentID);

        _evtLogger.logEvent("fb_mobile_spent_credits", _valueToSum, params);
	}   
    
    /**
     * Only a free-text description identifies the achievement.
     */
    public static void ProcessLogEvt_UnlockedAchivement(String strDescription)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_UnlockedAchivement " + strDescription);
		
		Bundle params = new Bundle();
		params.putString("fb_description", strDescription);

        _evtLogger.logEvent("fb_mobile_achievement_unlocked", params);
	}   
    
	/**
	 * Carries the same three string parameters and value-to-sum layout as the cart and wishlist
	 * events.
	 */
	public static void ProcessLogEvt_ViewedContent(String strCurrency, String strContentType, String strContentID, float _valueToSum)
	{
		Log.d(LOG_TAG, "ProcessLogEvt_ViewedContent " + strCurrency + " " + strContentType + " " + strContentID + " " + _valueToSum );
		
		Bundle params = new Bundle();
		params.putString("fb_currency", strCurrency);
		params.putString("fb_content_type", strContentType);
		params.putString("fb_content_id", strContentID);

        _evtLogger.logEvent("fb_mobile_content_view", _valueToSum, params);
	}   
}
