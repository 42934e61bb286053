/*
 * Routes promotion display requests to one of two libraries: Mercury handles "notice" and "event",
 * and Offerwall handles "offerwall". The outcome is reported asynchronously. A Show overload
 * parses or defaults the argument, picks a handler and checks login. It then pushes the handler
 * onto completionHandlerList under PromotionShow and starts the library request. Later FnMercuryCB
 * or FnOfferwallCB pops that handler with a result or an error. initialize must run before Show so
 * both callbacks are registered, and the lifecycle hooks forward each activity event to both
 * libraries.
 */
package com.daldavel.module;

import android.content.Intent;
import android.text.TextUtils;

import com.daldavel.module.mercury.Mercury;
import com.daldavel.module.offerwall.Offerwall;
import com.daldavel.module.offerwall.OfferwallData;

public class C2SModulePromotion extends C2SModule {

	public Mercury libMercury = null;
	public Offerwall libOfferwall = null;

	/**
	 * Set by each Show call and read by FnMercuryCB to fill the result's type key, so it holds
	 * whatever the most recent Show requested.
	 */
	private static String type; 
	
	/**
	 * A null or empty string skips parsing, and the main overload then substitutes an empty
	 * argument. A malformed string returns InvalidJsonFormat with the parser's message, and no
	 * handler is ever called.
	 */
	public static C2SModuleError Show(String jsonArg) {
		C2SModuleArgument arg= null;
		
		/* argument possible */
		if (jsonArg != null && jsonArg.isEmpty() == false) {
			try {
				arg = (C2SModuleArgument)gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch(Exception e) {
				/* FAIL_INVALID_JSON_FORMAT */
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Show(arg, null);
	}

	/**
	 * Same parsing as the one-argument form, but the caller's handler is forwarded instead of
	 * null.
	 */
	public static C2SModuleError Show(String jsonArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument arg= null;
		
		/* argument possible */
		if (jsonArg != null && jsonArg.isEmpty() == false) {
			try {
				arg = (C2SModuleArgument)gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch(Exception e) {
				/* FAIL_INVALID_JSON_FORMAT */
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Show(arg, completionHandler);
	}
	
	public static C2SModuleError Show(C2SModuleArgument arg) {
		return Show(arg, null);
	}

	/**
	 * Early failures (missing virtual id, unknown type) are returned directly and the handler is
	 * never pushed, so only accepted requests get a later callback. Without a given handler, the
	 * default forwards the outcome to delegate tagged PromotionShow.
	 */
	public static C2SModuleError Show(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		final C2SModuleArgument argC2S = arg;
		
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PromotionShow, arg, error);
				}
			};
		}
		
		if (social.vid == null) {
			/* FAIL_NEED_LOGIN */
			return new C2SModuleError("virtual id is missing", C2SModuleError.Code.NeedLogin);
		}
		
		// The type must be exactly "notice", "event" or "offerwall". Any other value, including a
		// missing key, ends in the InvalidArg branch below.
		type = argC2S.getString("type");
		
		boolean forced = argC2S.getBoolean("forced");
		String additionalInfo = argC2S.getString("additionalInfo");

		if ("notice".equals(type)) {
			// The handler is pushed before the request is issued, so it is waiting on the list
			// when the callback pops it.
			completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
			Mercury.setUid(social.uid);
			// forced selects the requestForcedShow variants, and a null or empty additionalInfo
			// selects the overload without it.
			if (forced) {
				if (TextUtils.isEmpty(additionalInfo)) {
					promotion.libMercury.requestForcedShowForNotice(social.uid);
				} else {
					promotion.libMercury.requestForcedShowForNotice(social.uid, additionalInfo);
				}
			} else {
				if (TextUtils.isEmpty(additionalInfo)) {
					promotion.libMercury.requestShowForNotice(social.uid);
				} else {
					promotion.libMercury.requestShowForNotice(social.uid, additionalInfo);
				}
			}
		} else if ("event".equals(type)) {
			completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
			Mercury.setUid(social.uid);
			if (forced) {
				if (TextUtils.isEmpty(additionalInfo)) {
					promotion.libMercury.requestForcedShowForEvent(social.uid);
				} else {
					promotion.libMercury.requestForcedShowForEvent(social.uid, additionalInfo);
				}
			} else {
				if (TextUtils.isEmpty(additionalInfo)) {
					promotion.libMercury.requestShowForEvent(social.uid);
				} else {
					promotion.libMercury.requestShowForEvent(social.uid, additionalInfo);
				}
			}
		} else if ("offerwall".equals(type)) {
			completionHandlerList.Push(C2SModuleApi.PromotionShow, completionHandler);
			// Offerwall has no forced variant, and an empty additionalInfo is passed as "" rather
			// than through a shorter overload.
			OfferwallData.setUID(social.uid);
			if (TextUtils.isEmpty(additionalInfo)) {
				promotion.libOfferwall.show(social.uid, "");
			} else {
				promotion.libOfferwall.show(social.uid, additionalInfo);
			}
		} else {
			/* FAIL_INVALID_ARG */
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}
	
	/**
	 * Both libraries take the activity held by weakActivity, so that reference must be in place
	 * when this module is built.
	 */
	public C2SModulePromotion() {
		libMercury = new Mercury(weakActivity.get());
		libOfferwall = new Offerwall(weakActivity.get());
	}
	
	/**
	 * useStaging and showLog apply to both libraries, and Offerwall also receives social.uid at
	 * this point. Registering FnMercuryCB and FnOfferwallCB here is what lets pending Show
	 * requests complete.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		boolean useStaging = arg.getBoolean("useStaging");
		boolean showLog = arg.getBoolean("showLog");
		
		/* Mercury */
		libMercury.setIsUsingStaging(useStaging);
		libMercury.setLogged(showLog);
		libMercury.setCallBack(new FnMercuryCB());

		/* Offerwall */
		libOfferwall.setLogged(showLog);
		libOfferwall.initialize(social.uid, useStaging, new FnOfferwallCB());
		return new C2SModuleError();
	}

	/**
	 * Every lifecycle hook forwards to Mercury first, then Offerwall, skipping either library that
	 * is null.
	 */
	@Override
	public void onResumeInternal() {
		if (libMercury != null) {
			libMercury.onActivityResumed();
		}

		if (libOfferwall != null) {
			libOfferwall.onActivityResumed();
		}
	}

	@Override
	public void onPauseInternal() {
		if (libMercury != null) {
			libMercury.onActivityPaused();
		}
		
		if (libOfferwall != null) {
			libOfferwall.onActivityPaused();
		}
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if (libMercury != null) {
			libMercury.onActivityResult(requestCode, resultCode, data);
		}
		
		if (libOfferwall != null) {
			libOfferwall.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStartInternal() {
		if (libMercury != null) {
			libMercury.onActivityStarted();
		}
		
		if (libOfferwall != null) {
			libOfferwall.onActivityStarted();
		}
	}

	@Override
	public void onStopInternal() {
		if (libMercury != null) {
			libMercury.onActivityStopped();
		}
		
		if (libOfferwall != null) {
			libOfferwall.onActivityStopped();
		}
	}

	@Override
	public void onRestartInternal() {
		if (libMercury != null) {
			libMercury.onActivityRestarted();
		}
		
		if (libOfferwall != null) {
			libOfferwall.onActivityRestarted();
		}
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
		if (libMercury != null) {
			libMercury.onWindowFocusChanged(hasFocus);
		}
		
		if (libOfferwall != null) {
			libOfferwall.onWindowFocusChanged(hasFocus);
		}
	}
	
    @Override
    public void onNewIntentInternal(Intent intent) {
        if (libMercury != null) {
            libMercury.onNewIntent(intent);
        }
        
        if (libOfferwall != null) {
			libOfferwall.onNewIntent(intent);
		}
    }
    
	@Override
	public void onDestroyInternal() {
		if (libMercury != null) {
			libMercury.onActivityDestroyed();
		}
		
		if (libOfferwall != null) {
			libOfferwall.onActivityDestroyed();
		}
	}

	private class FnMercuryCB implements Mercury.MercuryCB {
		@Override
		public void mercuryCallBack(int ordinal) {
			switch (ordinal) {
			case -7:
			case -9:
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("type", type);
				completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArg, null);
				break;
			case -10:
				completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
				break;
			default:
				break;
			}
		}
	}
	
	private class FnOfferwallCB implements Offerwall.OfferwallCB {
		@Override
		public void offerwallCallBack(int ordinal) {
			switch (ordinal) {
				case -12:
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("type", "offerwall");
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, delegateArg, null);
					break;
				case -13:
					completionHandlerList.Pop(C2SModuleApi.PromotionShow, null, new C2SModuleError("MERCURY_NETWORK_DISCONNECT", C2SModuleError.Code.FailOperation));
					break;
				default:
					break;
			}
		}
	}
}
