/*
 * Defines the version numbers of this package and the string keys that name modules, social
 * providers, stores and ad settings. Most kModule*, kSocial* and kStore* values are the keys of
 * the AppVersions tables, so a lookup only succeeds with the exact string held here.
 */
package com.daldavel.appinfo;

/**
 * An interface holding only constants, so any class that implements it can use these names without
 * the Constants prefix.
 */
public interface Constants
{
	/**
	 * Together kMajor, kMinor and kRevision read as version 1.0.3.
	 */
	public static final int kMajor = 1;
	public static final int kMinor = 0;
	public static final int kRevision = 3;

	public static final String kPlatform = "";
	
	//-------------------------------------------------------------------------
	// Support Modules (for Android)
	//-------------------------------------------------------------------------
	public static final String kModule = "Module";								// module

	/**
	 * The kModule* values below are the keys of AppVersions._modules; they are compared as exact,
	 * case-sensitive HashMap keys.
	 */
	public static final String kModuleManager = "ModuleManager";

	public static final String kModuleSocial = "Social";
	public static final String kModuleInAppPurchase = "InAppPurchase";
	public static final String kModulePush = "Push";

	public static final String kModuleCpi = "Cpi";								// cpi
	public static final String kModuleCpiOfferwall = "Offerwall";
	public static final String kModuleCpiNewsbanner2 = "Newsbanner2";
	public static final String kModuleCpiMercury = "Mercury";
	public static final String kModuleSpider = "Spider";

	public static final String kModuleAdMopub = "Mopub";						// ads
	public static final String kModuleAdChartboost = "Chartboost";
	public static final String kModuleAdTapjoy = "Tapjoy";

	public static final String kModuleActiveUser = "ActiveUser";

	//-------------------------------------------------------------------------
	// Android Version
	//-------------------------------------------------------------------------
	// Social Media, Hub
	public static final String kSocialHub = "DaldaVelHub";
	public static final String kSocialFacebook = "Facebook";
	public static final String kSocialTwitter = "Twitter";
	/**
	 * kSocialGooglePlus's value includes the plus sign, so a key typed without it finds nothing in
	 * AppVersions._socials.
	 */
	public static final String kSocialGooglePlus = "Google+";
	public static final String kSocialLine = "Line";
	public static final String kSocialKakao = "Kakao";
	public static final String kSocialSinaWeibo = "SinaWeibo";
	public static final String kSocialBand = "Band";

	/**
	 * kPlatformHub and kPlatformKakao are lower-case and differ from kSocialHub and kSocialKakao,
	 * so they do not find entries in AppVersions._socials.
	 */
	public static final String kPlatformHub = "hub";
	public static final String kPlatformKakao = "kakao";

	// InApp, Store
	public static final String kStoreGooglePlay = "GooglePlay";
	public static final String kStoreGoogleInApp = "GoogleInApp";
	/**
	 * Several store values do not match their constant names: kStoreOllehMarket and kStoreQiip
	 * start lower-case and kStoreOZStore holds a different word, so callers should pass the
	 * constant rather than retype the name.
	 */
	public static final String kStoreOllehMarket = "ollehMarket";
	public static final String kStoreTstore = "Tstore";
	public static final String kStoreMM = "MM";
	public static final String kStoreQiip = "qiip";
	public static final String kStoreOZStore = "U+Store";
	public static final String kStoreLebi = "Lebi";
	public static final String kStorePlasma = "Plasma";
	public static final String kStoreAmazon = "Amazon";
	public static final String kStoreKDDI = "KDDI";
	public static final String kStoreThirdParty = "ThirdParty";
	public static final String kStoreMBiz = "MBiz";

	// CPI, Ad
	public static final String kAdTapjoyApp = "TapjoyAppId";
	public static final String kAdTapjoyCurrency = "TapjoyCurrencyId";
	public static final String kAdTapjoySecret = "TapjoySecretKey";

	public static final String kAdMopubApp = "MopubAppId";
	public static final String kAdMopubSecret = "MopubAppSecret";
	public static final String kAdMopubSmall = "MopubSmallId";
	public static final String kAdMopubMedium = "MopubMediumId";
	public static final String kAdMopubLarge = "MopubLargeId";
	public static final String kAdMopubFull = "MopubFullId";

	public static final String kAdChartboostApp = "ChartboostAppId";
	public static final String kAdChartboostSignature = "ChartboostSignature";
}
