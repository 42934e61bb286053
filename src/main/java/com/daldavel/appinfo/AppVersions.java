/*
 * Holds three static lookup tables that map a module, social or store name from Constants to where
 * a version string can be found. Each registered value is a list of exactly two slots, indexed by
 * kNative and kWrapper, and each slot is either null or a three-string descriptor indexed by
 * kClass, kMethod and kField. A filled descriptor names a fully qualified class plus either a
 * method name or a field name, with the other left null. The static initializers build the tables
 * once, when the class is first initialized, and the maps stay public and mutable afterwards.
 */
package com.daldavel.appinfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Package-private and final, with no instance members, so the class only holds the constants and
 * tables below.
 */
final class AppVersions
{
	/**
	 * kNative and kWrapper are the two slot indexes of each table value; in the ad entries of the
	 * module table, slot 0 names an outside SDK class and slot 1 a class from this project's own
	 * packages.
	 */
	public final static int kNative = 0;
	public final static int kWrapper = 1;
	/**
	 * kClass, kMethod and kField are positions inside one descriptor: for Arrays.asList("a.B",
	 * null, "Version") the class name is at 0, the missing method at 1 and the field name at 2.
	 */
	public final static int kClass = 0;
	public final static int kMethod = 1;
	public final static int kField = 2;

	/**
	 * Keyed by the Constants.kModule* strings; every module entry fills slot 0 with a field
	 * descriptor, while slot 1 is filled only for the three ad entries.
	 */
	static public Map<String, List<List<String> > > _modules = new HashMap<String, List<List<String> > >();
	static 
	{
		// ModuleManager
		List<List<String> > _moduleManager = new ArrayList<List<String> >();
		// Copying into an ArrayList makes each descriptor resizable, and both list types accept
		// the null method name. Slot 1 stays null, so a lookup gets a two-element list whose
		// second element is null, never a shorter list.
		_moduleManager.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.C2SModuleConstants", null, "Version")));
		_moduleManager.add(null);
		_modules.put(Constants.kModuleManager, _moduleManager);
		
		// ActiveUser
		List<List<String> > _activeuser = new ArrayList<List<String> >();
		_activeuser.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.activeuser.Constants", null, "Version")));
		_activeuser.add(null);
		_modules.put(Constants.kModuleActiveUser, _activeuser);

		// inapp
		List<List<String> > _inapp = new ArrayList<List<String> >();
		_inapp.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.InApp", null, "Version")));
		_inapp.add(null);
		_modules.put(Constants.kModuleInAppPurchase, _inapp);
		
		// social
		List<List<String> > _social = new ArrayList<List<String> >();
		_social.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.socialmedia.SocialMedia", null, "Version")));
		_social.add(null);
		_modules.put(Constants.kModuleSocial, _social);

		// push
		List<List<String> > _push = new ArrayList<List<String> >();
		// The field name here is "VERSION", not "Version"; Java member names are case-sensitive,
		// so this spelling must match the class exactly.
		_push.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.push.Push", null, "VERSION")));
		_push.add(null);
		_modules.put(Constants.kModulePush, _push);

		// offerwall
		List<List<String> > _offerwall = new ArrayList<List<String> >();
		_offerwall.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.offerwall.Constants", null, "Version")));
		_offerwall.add(null);
		_modules.put(Constants.kModuleCpiOfferwall, _offerwall);

		// newsbanner2
		List<List<String> > _newsbanner2 = new ArrayList<List<String> >();
		_newsbanner2.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.newsbanner2.Constants", null, "Version")));
		_newsbanner2.add(null);
		_modules.put(Constants.kModuleCpiNewsbanner2, _newsbanner2);

		// mercury
		List<List<String> > _mercury = new ArrayList<List<String> >();
		_mercury.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.mercury.Constants", null, "Version")));
		_mercury.add(null);
		_modules.put(Constants.kModuleCpiMercury, _mercury);

		// spider
		List<List<String> > _spider = new ArrayList<List<String> >();
		_spider.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.spider.Constants", null, "Version")));
		_spider.add(null);
		_modules.put(Constants.kModuleSpider, _spider);
		
		// mopub
		List<List<String> > _mopub = new ArrayList<List<String> >();
		// One of the entries with both slots filled: slot 0 reads the SDK_VERSION field of an
		// outside SDK class, slot 1 the Version field of this project's own wrapper class.
		_mopub.add(new ArrayList<String>(Arrays.asList("com.mopub.mobileads.MoPub", null, "SDK_VERSION")));
		_mopub.add(new ArrayList<String>(Arrays.asList("com.daldavel.ad.mopub.Constants", null, "Version")));
		_modules.put(Constants.kModuleAdMopub, _mopub);

		// tapjoy
		List<List<String> > _tapjoy = new ArrayList<List<String> >();
		_tapjoy.add(new ArrayList<String>(Arrays.asList("com.tapjoy.TapjoyConstants", null, "TJC_LIBRARY_VERSION_NUMBER")));
		_tapjoy.add(new ArrayList<String>(Arrays.asList("com.daldavel.tapjoy.Constants", null, "Version")));
		_modules.put(Constants.kModuleAdTapjoy, _tapjoy);

		// chartboost
		List<List<String> > _chartboost = new ArrayList<List<String> >();
		_chartboost.add(new ArrayList<String>(Arrays.asList("com.chartboost.sdk.CBConstants", null, "CB_SDK_VERSION")));
		_chartboost.add(new ArrayList<String>(Arrays.asList("com.daldavel.cpi.chartboost.Constants", null, "Version")));
		_modules.put(Constants.kModuleAdChartboost, _chartboost);
	}
	
	/**
	 * Keyed by the Constants.kSocial* strings; unlike the module table, some descriptors here name
	 * a method, and several entries carry no descriptor at all.
	 */
	static public Map<String, List<List<String> > > _socials = new HashMap<String, List<List<String> > >();
	static 
	{
		// DaldaVelHub
		List<List<String> > _com2ushub = new ArrayList<List<String> >();
		// A method descriptor: position 1 holds the method name getVersion and the field position
		// is null.
		_com2ushub.add(new ArrayList<String>(Arrays.asList("com.daldavel.peppermint.Peppermint", "getVersion", null)));
		_com2ushub.add(null);
		_socials.put(Constants.kSocialHub, _com2ushub);

		// Kakao
		List<List<String> > _kakao = new ArrayList<List<String> >();
		_kakao.add(new ArrayList<String>(Arrays.asList("com.kakao.api.Kakao", null, "SDK_VERSION")));
		_kakao.add(null);
		_socials.put(Constants.kSocialKakao, _kakao);

		// Line
		List<List<String> > _line = new ArrayList<List<String> >();
		// Registered with two null slots, so get(Constants.kSocialLine) returns a non-null list of
		// nulls; callers must check each slot, not just the map result. The same holds for Band,
		// Google+, Twitter and SinaWeibo below.
		_line.add(null);
		_line.add(null);
		_socials.put(Constants.kSocialLine, _line);
		
		// Band
		List<List<String> > _band = new ArrayList<List<String> >();
		_band.add(null);
		_band.add(null);
		_socials.put(Constants.kSocialBand, _band);

		// Facebook
		List<List<String> > _facebook = new ArrayList<List<String> >();
		_facebook.add(new ArrayList<String>(Arrays.asList("com.facebook.Settings", "getSdkVersion", null)));
		_facebook.add(null);
		_socials.put(Constants.kSocialFacebook, _facebook);

		// Google+
		List<List<String> > _googlePlus = new ArrayList<List<String> >();
		_googlePlus.add(null);
		_googlePlus.add(null);
		_socials.put(Constants.kSocialGooglePlus, _googlePlus);

		// Twitter
		List<List<String> > _twitter = new ArrayList<List<String> >();
		_twitter.add(null);
		_twitter.add(null);
		_socials.put(Constants.kSocialTwitter, _twitter);

		// SinaWeibo
		List<List<String> > _sinaWeibo = new ArrayList<List<String> >();
		_sinaWeibo.add(null);
		_sinaWeibo.add(null);
		_socials.put(Constants.kSocialSinaWeibo, _sinaWeibo);
	}
	
	/**
	 * Keyed by the Constants.kStore* strings; every registered entry fills slot 1 with a field
	 * named "Ver" on this project's billing class, while slot 0 is filled only for ollehMarket and
	 * Amazon.
	 */
	static public Map<String, List<List<String> > > _inapps = new HashMap<String, List<List<String> > >();
	static 
	{
		// GooglePlay
		List<List<String> > _googlePlay = new ArrayList<List<String> >();
		_googlePlay.add(null);
		_googlePlay.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.googleplay.GooglePlayBilling", null, "Ver")));
		_inapps.put(Constants.kStoreGooglePlay, _googlePlay);

		// GoogleInApp
		List<List<String> > _googleInApp = new ArrayList<List<String> >();
		_googleInApp.add(null);
		_googleInApp.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.googleinapp.GoogleInAppBilling", null, "Ver")));
		_inapps.put(Constants.kStoreGoogleInApp, _googleInApp);

		// Tstore
		List<List<String> > _tstore = new ArrayList<List<String> >();
		_tstore.add(null);
		_tstore.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.tstore.TstoreBilling", null, "Ver")));
		_inapps.put(Constants.kStoreTstore, _tstore);

		// ollehMarket
		List<List<String> > _ollehMarket = new ArrayList<List<String> >();
		// Slot 0 here is a method descriptor (getVersionInfo) while slot 1 is a field descriptor,
		// so one entry can mix both kinds.
		_ollehMarket.add(new ArrayList<String>(Arrays.asList("com.kt.olleh.inapp.KTInAppActivity", "getVersionInfo", null)));
		_ollehMarket.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.ollehmarket.ollehMarketBilling", null, "Ver")));
		_inapps.put(Constants.kStoreOllehMarket, _ollehMarket);

		// OZStore
		List<List<String> > _ozStore = new ArrayList<List<String> >();
		_ozStore.add(null);
		_ozStore.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.ozstore.OZstoreBilling", null, "Ver")));
		// Registered under kStoreOZStore, whose string value differs from its constant name, so
		// lookups must go through the constant.
		_inapps.put(Constants.kStoreOZStore, _ozStore);

		// ThirdParty
		List<List<String> > _thirdParty = new ArrayList<List<String> >();
		_thirdParty.add(null);
		_thirdParty.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.thirdpartybilling.ThirdPartyBilling", null, "Ver")));
		_inapps.put(Constants.kStoreThirdParty, _thirdParty);

		// Qiip
		List<List<String> > _qiip = new ArrayList<List<String> >();
		_qiip.add(null);
		_qiip.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.qiip.qiipBilling", null, "Ver")));
		_inapps.put(Constants.kStoreQiip, _qiip);

		// Lebi
		List<List<String> > _lebi = new ArrayList<List<String> >();
		_lebi.add(null);
		_lebi.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.lebi.LebiBilling", null, "Ver")));
		_inapps.put(Constants.kStoreLebi, _lebi);

		// Plasma
		List<List<String> > _plasma = new ArrayList<List<String> >();
		_plasma.add(null);
		_plasma.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.plasma.PlasmaBilling", null, "Ver")));
		_inapps.put(Constants.kStorePlasma, _plasma);

		// Amazon
		List<List<String> > _amazon = new ArrayList<List<String> >();
		_amazon.add(new ArrayList<String>(Arrays.asList("com.amazon.inapp.purchasing.PurchasingManager", null, "SDK_VERSION")));
		_amazon.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.amazon.AmazonBilling", null, "Ver")));
		_inapps.put(Constants.kStoreAmazon, _amazon);

		// KDDI
		List<List<String> > _kddi = new ArrayList<List<String> >();
		_kddi.add(null);
		_kddi.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.kddi.KDDIBilling", null, "Ver")));
		_inapps.put(Constants.kStoreKDDI, _kddi);
		
		// MM (built but not registered)
		List<List<String> > _mm = new ArrayList<List<String> >();
		_mm.add(null);

		// MBiz
		List<List<String> > _mbiz = new ArrayList<List<String> >();
		_mbiz.add(null);
		_mbiz.add(new ArrayList<String>(Arrays.asList("com.daldavel.module.inapp.mbiz.MBizBilling", null, "Ver")));
		_inapps.put(Constants.kStoreMBiz, _mbiz);
	}
}
