/*
 * Holds the string keys and values that callers put into and read from C2SModuleArgument maps,
 * grouped by feature area by the comments inside. Every member is a public static final String.
 * Each is therefore a compile-time constant that Java inlines into the code that uses it, so
 * changing a value here only reaches dependent code once that code is recompiled.
 * C2SModuleInappHelper also compares the market-name values, such as AMAZON, KDDI or TSTORE,
 * against the MARKET_TARGET argument to choose a billing target number.
 */
package com.daldavel.module.constant;

/**
 * Where these values are compared with TextUtils.equals, as in C2SModuleInappHelper, the match is
 * exact and case-sensitive. A caller must therefore pass the spelling shown here, including its
 * capitals.
 */
public class C2SModuleArgKey {
	// Base
	public static final String GAME = "game";
	public static final String LIST = "list";
	public static final String ALL = "all";
	public static final String SELECT = "select";
	public static final String SHOW_LOG = "showLog";
	public static final String USE_STAGING = "useStaging";
	public final static String FACEBOOK = "facebook";
	public final static String GOOGLEPLUS = "googleplus";
	public final static String SINAWEIBO = "sinaweibo";
	public final static String PUSH_ID = "pushId";
	public static final String LAUNCH_OPTIONS = "launchOptions";
	public static final String TITLE = "title";
	public static final String IMAGE = "image";
	
	// Push
	public static final String MESSAGE = "message";
	public static final String OPERATION_LOCAL = "operationLocal";
	public static final String OPERATION_GCM = "operationGCM";
	public static final String TYPE = "type";
	public static final String LOCAL = "local";
	public static final String GCM = "GCM";
	public static final String TICKER = "ticker";
	public static final String VIBRATE = "vibrate";
	public static final String SOUND = "sound";
	/**
	 * Also serves as a market-target value: C2SModuleInappHelper maps "mm" to target 12.
	 */
	public static final String MM = "mm";
	public static final String ICON = "icon";
	public static final String BROADCAST_ACTION = "broadcastAction";
	public static final String IMAGE_URL = "imageURL";
	public static final String USE_PUSH = "usePush";
	
	public static final String VIDEO_URL = "videoURL";
	public static final String APP_LINK_URL = "appLinkURL";
	public static final String BIG_PICTURE = "bigPicture";
	public static final String BIG_MESSAGE = "bigMessage";
	
	public static final String BUCKET_TYPE = "bucketType";
	public static final String BUCKET_SIZE = "bucketSize";
	
	public static final String GOOGLEPLUS_ID = "googleplusId";
	public static final String SINAWEIBO_ID = "sinaweiboId";
	public static final String CHECK_AGREEMENT = "checkAgreement";
	public static final String AGREEMENT_COLOR_TYPE = "agreementColorType";
	public static final String IS_AUTHORIZED = "isAuthorized";

	// Sns
	public static final String NOTICE = "notice";
	public static final String INVITE = "invite";

	// Inapp
	public static final String OFFERWALL = "offerwall";
	public static final String TERMS = "terms";
	/**
	 * Maps to target 2 in C2SModuleInappHelper.
	 */
	public static final String TSTORE = "tstore";
	/**
	 * Argument key read by C2SModuleInappHelper.initializeTarget. When the key is absent the
	 * target defaults to 15. A value not listed there gives -1 and a FailInitialization error.
	 */
	public static final String MARKET_TARGET = "marketTarget";
	/**
	 * Maps to target 3 in C2SModuleInappHelper.
	 */
	public static final String OLLEHMARKET = "ollehmarket";
	/**
	 * Maps to target 4 in C2SModuleInappHelper.
	 */
	public static final String OZSTORE = "ozstore";
	/**
	 * Maps to target 5, whose restore data is checked in a properties file rather than through a
	 * database class.
	 */
	public static final String THIRDPARTYBILLING = "thirdpartybilling";
	public static final String PID = "pid";
	public static final String PID_LIST = "pidList";
	public static final String QUANTITY = "quantity";
	public static final String UID = "uid";
	public static final String TRANSACTION_ID = "transactionId";
	public static final String RECEIPT = "receipt";
	/**
	 * Maps to target 11 in C2SModuleInappHelper.
	 */
	public static final String KDDI = "kddi";
	/**
	 * Maps to target 9 in C2SModuleInappHelper.
	 */
	public static final String SAMSUNGAPPS = "samsungapps";
	/**
	 * Maps to target 10 in C2SModuleInappHelper.
	 */
	public static final String AMAZON = "amazon";
	/**
	 * Maps to target 13 in C2SModuleInappHelper.
	 */
	public static final String MBIZ = "mbiz";
	/**
	 * Maps to target 15, the same number used when no market target is given.
	 */
	public static final String GOOGLEPLAY = "googleplay";
	/**
	 * Maps to target 8, whose table entry is a properties file name.
	 */
	public static final String LEBI = "lebi";
	public static final String MESSAGE_BLOCKED = "messageBlocked";
	public static final String DEVICE_TOKEN = "deviceToken";
	public static final String CURRENCY_CODE = "currencyCode";
	public static final String AMOUNT_MICROS = "amountMicros";
	/**
	 * Maps to target 99 in C2SModuleInappHelper.
	 */
	public static final String GOOGLEPLAY_LEBI = "googleplay_lebi";
	public static final String PROMOTION_CODE = "promotionCode";
	
	//Instruction
	public static final String LOCALIZED_TITLE = "localizedTitle";
	public static final String LOCALIZED_DESCRIPTION = "localizedDescription";
	public static final String FORMATTED_STRING = "formattedString";
	public static final String JSON_META_DATA = "jsonMetaData";
	/**
	 * Capitalized, unlike the keys around it, as are PROMOTION, PUSH and SNS. Under exact
	 * comparison they do not match their lower-case spellings.
	 */
	public static final String INAPP = "Inapp";
	public static final String AFTER = "after";
	public static final String ALIAS = "alias";
	public static final String EVENT = "event";
	public static final String ACTIVE = "active";
	public static final String PROMOTION = "Promotion";
	public static final String TEMPLATE_ID = "templateId";
	public static final String CURRENT_VID = "currentVid";
	public static final String CURRENT_VID_DATA = "currentVidData";
	public static final String USED_VID = "usedVid";
	public static final String USED_VID_DATA = "usedVidData";
	
	// Social
	public static final String PUSH = "Push";
	public static final String SNS = "Sns";
	public static final String NEW_FRIEND_COUNT = "newFriendCount";
	public static final String NEW_MESSAGE_COUNT = "newMessageCount";
	public static final String NEW_REQUEST_COUNT = "newRequestCount";

	public static final String	ADDITIONALINFO	= "additionalInfo";
	
	// Guest
	public static final String COUNTRY = "country";
	public static final String GENDER = "gender";
	public static final String NICKNAME = "nickName";
	public static final String BIRTHDAY = "birthDay";
	public static final String DID = "did";
	public static final String REMAIN = "remain";
	public static final String PROFILE_IMAGE_URL = "profileImageURL";
	public static final String THUMBNAIL_URL = "thumbnailURL";
	public static final String COMMENT = "comment";
	/**
	 * Contains a hyphen, unlike the camel-case keys around it, so it has to be written exactly as
	 * shown wherever it is matched.
	 */
	public static final String E_MAIL = "e-mail";
	public static final String GUEST = "guest";
	public static final String FACEBOOK_ID = "facebookId";
	public static final String INAPP_ID = "inappId";
	public static final String SERVER_ID = "serverId";
	public static final String SESSION_TOKEN = "sessionToken";
	public static final String REDIRECT_URL = "redirectURL";
	public static final String VID = "vid";
	public static final String AUTO_LOGIN_TYPE = "autoLoginType";
	public static final String AUTO_VERIFY = "autoVerify";
	public static final String FORCED = "forced";
	public static final String SERVICE = "service";
	public static final String OTHER = "other";
	
}
