/*
 * Runs a one-time startup for the social module and a terms screen on top of ActiveUser, and
 * reports each outcome through completion handlers queued per API. A static Initialize parses the
 * JSON or argument, builds the SNS, in-app, push and promotion helpers, creates the shared
 * instance on first use and queues the caller's handler. The instance initialize then configures
 * ActiveUser and starts it. ActiveUser's callback leads to InitNext, which chains SNS, in-app,
 * push and promotion startup and pops the queued handler with either the first error or the
 * authorization result. initStatus guards repeated calls, and each failure popped to the handler
 * resets it to None so a later Initialize can start over.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.daldavel.module.activeuser.ActiveUser;
import com.daldavel.module.activeuser.ActiveUserNotifier;
import com.daldavel.module.activeuser.useragree.UserAgreeNotifier;
import com.daldavel.module.internal.sns.C2SModuleSnsFactory;

import java.lang.ref.WeakReference;

/**
 * One shared instance, held in the static social, carries the init state; the static entry points
 * create it lazily and reuse it on later calls.
 */
public class C2SModuleSocial extends C2SModule
{
	public ActiveUser libActiveUser;
	
	public String uid;
	public String vid;
	
	public int   agreementColorType;
	public boolean checkAgreement;
	
	public enum C2SModuleSocialInitStatus
	{
		  None
		, Progress
		, Initted
	}
	
	/**
	 * Puts every flag and sub-argument in its empty state, then builds ActiveUser from the
	 * activity stored by SetMainActivity, so that call should come before the first Initialize.
	 */
	public C2SModuleSocial()
	{
		libActiveUser = null;
		
		initStatus = C2SModuleSocialInitStatus.None;
		isAuthorized = false;
		autoLoginType = "";
		
		argSns = null;
		argInapp = null;
		argPush = null;
		argPromotion = null;
		
		libActiveUser = new ActiveUser(weakActivity.get());
	}

	public C2SModuleSocialInitStatus initStatus;
	
	public boolean isAuthorized;
	public String autoLoginType;
	
	public C2SModuleArgument argSns;
	public C2SModuleArgument argInapp;
	public C2SModuleArgument argPush;
	public C2SModuleArgument argPromotion;
	
	/**
	 * Initialize and Show wrap this delegate in a default handler, tagged with the matching API,
	 * whenever the caller passes no handler.
	 */
	public static void SetCommonResultDelegate(C2SModuleResultDelegate _delegate)
	{
		delegate = _delegate;
	}

	public static void SetMainActivity(Activity activity)
	{
		weakActivity = new WeakReference<Activity>(activity);
	}

	/**
	 * A null or empty string yields an empty argument, and a parse failure returns
	 * InvalidJsonFormat without touching any state. Example: Initialize("") reaches
	 * Initialize(null, null), which swaps in a new empty argument and the delegate handler.
	 */
	public static C2SModuleError Initialize(String args)
	{
		C2SModuleArgument argument = null;
		
		if(args != null && !args.isEmpty())
		{
			try
			{
				argument = gson.fromJson(args, C2SModuleArgument.class);
			} catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Initialize(argument, null);
	}
	
	/**
	 * Parses the same way as the one-argument form but forwards the caller's handler; a null
	 * handler still falls back to the delegate.
	 */
	public static C2SModuleError Initialize(String args, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument argument = null;
		
		if(args != null && !args.isEmpty())
		{
			try
			{
				argument = gson.fromJson(args, C2SModuleArgument.class);
			} catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Initialize(argument, handler);
	}
	
	public static C2SModuleError Initialize(C2SModuleArgument args)
	{
		return Initialize(args, null);
	}
	
	/**
	 * Returns only synchronous errors; the real outcome reaches the handler later. A missing SNS
	 * library returns Broken before the instance is created or any handler is queued.
	 */
	public static C2SModuleError Initialize(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		if(args == null) args = new C2SModuleArgument();
		if(handler == null) handler = new C2SModuleCompletionHandler(){
			public void onComplete(C2SModuleArgument arg, C2SModuleError error)
			{
				delegate.C2SModuleResult(C2SModuleApi.SocialInitialize, arg, error);
			}
		};
		
		sns = C2SModuleSnsFactory.create();
		if(sns == null)
			return new C2SModuleError("sns lib is missing", C2SModuleError.Code.Broken);

		// The instance survives between calls so that initStatus can reject or short-circuit a
		// repeated initialization.
		if(social == null)
		{
			social = new C2SModuleSocial();
		}
		
		// Queued before anything can report, so a Pop for SocialInitialize from the callbacks
		// below finds this handler.
		completionHandlerList.Push(C2SModuleApi.SocialInitialize, handler);

		// Missing sections become empty arguments, so getBoolean here and the initializers in
		// InitNext never receive null. The Sns section's useStaging sets the network endpoint,
		// apart from the top-level useStaging read in initialize.
		social.argSns = args.getObject("Sns");
		if(social.argSns == null)
			social.argSns = new C2SModuleArgument();
		C2SModuleNetwork.useStaging = social.argSns.getBoolean("useStaging");
		
		social.argInapp = args.getObject("Inapp");
		if(social.argInapp == null)
			social.argInapp = new C2SModuleArgument();
		// The helpers are rebuilt on every call, even when initStatus is already Initted.
		inapp = new C2SModuleInapp();
		
		social.argPush = args.getObject("Push");
		if(social.argPush == null)
			social.argPush = new C2SModuleArgument();
		// Push reads its own useStaging flag from the Push section.
		push = new C2SModulePush(social.argPush.getBoolean("useStaging"));
		
		social.argPromotion = args.getObject("Promotion");
		if(social.argPromotion == null)
			social.argPromotion = new C2SModuleArgument();
		promotion = new C2SModulePromotion();
		
		// checkAgreement still holds the value from an earlier call, because the instance
		// initialize reads it from args only afterwards. On the first call it is false, so this
		// step is skipped.
		if( social.checkAgreement )
		{
			social.libActiveUser.setEnableUserAgreeUI(0);
		}
		
		return social.initialize(args, handler);
	}
	
	public static C2SModuleError Show(String args, C2SModuleCompletionHandler handler)
	{
		C2SModuleArgument argument = null;
		
		if(args != null && !args.isEmpty())
		{
			try
			{
				argument = gson.fromJson(args, C2SModuleArgument.class);
			} catch(Exception e)
			{
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Show(argument, handler);
	}
	
	public static C2SModuleError Show(C2SModuleArgument args)
	{
		return Show(args, null);
	}
	
	/**
	 * Uses the social instance created by an earlier Initialize. Only type "terms" is handled; any
	 * other or missing type returns InvalidArg without queuing the handler. Example: a redirectURL
	 * of "" counts as absent and opens the default terms screen.
	 */
	public static C2SModuleError Show(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		if(args == null) args = new C2SModuleArgument();
		if(handler == null) handler = new C2SModuleCompletionHandler() {
			public void onComplete(C2SModuleArgument arg, C2SModuleError error)
			{
				delegate.C2SModuleResult(C2SModuleApi.SocialShow, arg, error);
			}
		};
		
		String showType = args.getString("type");
		if("terms".equals(showType))
		{
			String redirectURL = args.getString("redirectURL");
			
			// The handler stays queued until FnUserAgreeCB sees USER_AGREE_TERMS_CLOSED.
			completionHandlerList.Push(C2SModuleApi.SocialShow, handler);
			if(redirectURL != null && redirectURL.length() != 0)
			{
				social.libActiveUser.showUserAgreeTerms(redirectURL);
			}
			else
			{
				social.libActiveUser.showUserAgreeTerms();
			}
			
			return new C2SModuleError();
		}
		else
		{
			return new C2SModuleError("type is missing", C2SModuleError.Code.InvalidArg);
		}
	}
	
	/**
	 * Logging, staging and server id are applied on every call and both notifiers are replaced
	 * before initStatus is checked.
	 */
	public C2SModuleError  initialize(C2SModuleArgument args, C2SModuleCompletionHandler handler)
	{
		String server_id;
		boolean showLog;
		boolean useStaging;
		
		showLog   = args.getBoolean("showLog");
		useStaging = args.getBoolean("useStaging");
		
		server_id = args.getString("serverId");
		
		C2SModuleNetwork.isShowLog = showLog;
		
		if( useStaging )
		{
			libActiveUser.setUseTestServer();
		}
		
		libActiveUser.setLogged(showLog);
		libActiveUser.setServerId(server_id);

		libActiveUser.setActiveUserNotifier(new FnActiveUserCB());
		libActiveUser.setUserAgreeNotifier(new FnUserAgreeCB());
        
		C2SModuleError rtResult;
		
		switch(initStatus)
		{
		// Switching to Progress before start means a second call made meanwhile gets
		// OperationPending; the outcome arrives later in FnActiveUserCB.
		case None:
			initStatus = C2SModuleSocialInitStatus.Progress;
			
			checkAgreement   = args.getBoolean("checkAgreement");
			agreementColorType = args.getInteger("agreementColorType");
			
			libActiveUser.start();
			
			rtResult = new C2SModuleError(); // 시작
			
			break;
		case Progress:
			rtResult = new C2SModuleError("init progress", C2SModuleError.Code.OperationPending);
			break;
		// With checkAgreement set, ActiveUser restarts with the agreement UI in the given color
		// type, and FnUserAgreeCB pops the result once the user agrees. Without it, the stored
		// result is popped at once.
		case Initted:
			checkAgreement = args.getBoolean("checkAgreement");
			if( checkAgreement )
			{
				agreementColorType = args.getInteger("agreementColorType");
				libActiveUser.setEnableUserAgreeUI(agreementColorType);
				libActiveUser.start();
			}
			else
			{
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("isAuthorized", isAuthorized);
				delegateArg.put("autoLoginType", autoLoginType);
				delegateArg.put("did", ActiveUser.getDID());
				
				// The static Initialize pushed this call's handler, so it is popped here and does
				// not stay queued for a later result.
				completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
			}
			
			rtResult = new C2SModuleError();
			break;
		default:
			rtResult = new C2SModuleError();
			break;
		}
		
		return rtResult;
	}
	
    /**
     * Code 0 moves on to InitNext; any other code resets the status to None and fails the queued
     * initialize handler with FailOperation.
     */
    private class FnActiveUserCB implements ActiveUserNotifier
    {
        public void onActiveUserResult(int eActiveUserError)
        {
            Log.e("ActiveUserNotifier", "onActiveUserResult");
            switch( eActiveUserError )
            {
                case 0 :
                	InitNext();
                    break;
                    
                default :
                    social.initStatus = C2SModuleSocialInitStatus.None;
                	completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, new C2SModuleError("ACTIVE_USER_GETDID_FAIL", C2SModuleError.Code.FailOperation));
                    break;
            }
        }
    }
    
    /**
     * Code 0 delivers the initialize result only when the status is already Initted, which is the
     * re-agreement path in initialize; during first startup it pops nothing.
     * USER_AGREE_TERMS_CLOSED completes the pending Show with no arguments and no error, and other
     * codes are ignored.
     */
    private class FnUserAgreeCB implements UserAgreeNotifier
    {
        public void onUserAgreeResult(int eUserAgreeError)
        {
            Log.e("UserAgreeNotifier", "onUserAgreeResult");
            switch(eUserAgreeError)
            {
            case 0 :
                
            	if( C2SModuleSocialInitStatus.Initted == social.initStatus)
            	{
            		C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("isAuthorized", social.isAuthorized);
					delegateArg.put("autoLoginType", social.autoLoginType);
					delegateArg.put("did", ActiveUser.getDID());

            		completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
            		
            		Log.e("UserAgreeNotifier", "USER_AGREE_SUCCESS");
            	}
                 
            	break;
            case UserAgreeNotifier.USER_AGREE_TERMS_CLOSED :
            	completionHandlerList.Pop(C2SModuleApi.SocialShow, null, null);
            	break;
            }
        }
    }
 
	/**
	 * Runs after ActiveUser reports success. SNS starts asynchronously, and in-app, push and
	 * promotion then start in that order inside its callback; the first non-Success error resets
	 * the status to None, fails the handler and stops the chain. The local social shadows the
	 * static field, so the callback refers to this instance.
	 */
	public void InitNext()
	{
		C2SModuleSocial social = this;
		
		sns.Initialize(argSns, new C2SModuleSns.C2SModuleSnsInitCompletionHandler() {
			public void onComplete(C2SModuleError error)
			{
				// A null error from SNS counts as success.
				if(error != null && error.getCode() != C2SModuleError.Code.Success)
				{
					social.initStatus = C2SModuleSocialInitStatus.None;
					completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, error);
				}
				else
				{
					C2SModuleError e;
					e = inapp.initialize(argInapp);
					if(e.getCode() != C2SModuleError.Code.Success)
					{
						social.initStatus = C2SModuleSocialInitStatus.None;
						completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e);
					}
					else
					{
						e = push.initialize(argPush);
						if(e.getCode() != C2SModuleError.Code.Success)
						{
							social.initStatus = C2SModuleSocialInitStatus.None;
							completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e);
						}
						else
						{
							e = promotion.initialize(argPromotion);
							if(e.getCode() != C2SModuleError.Code.Success)
							{
								social.initStatus = C2SModuleSocialInitStatus.None;
								completionHandlerList.Pop(C2SModuleApi.SocialInitialize, null, e);
							}
							else
							{
								// When in-app startup is asynchronous, the status stays Progress
								// and no result is popped here.
								if(inapp.asyncInitialize == false)
								{
									social.initStatus = C2SModuleSocialInitStatus.Initted;
									C2SModuleArgument delegateArg = new C2SModuleArgument();
									delegateArg.put("isAuthorized", social.isAuthorized);
									delegateArg.put("autoLoginType", social.autoLoginType);
									delegateArg.put("did", ActiveUser.getDID());
									
									completionHandlerList.Pop(C2SModuleApi.SocialInitialize, delegateArg, null);
								}
							}
						}							

					}

				}
			}
		});
	}
	
	/**
	 * Each lifecycle hook forwards to ActiveUser, and the null check skips forwarding if it was
	 * never built.
	 */
	@Override
	public void onResumeInternal()
	{
		if( libActiveUser != null ) 
		{
			libActiveUser.onActivityResumed();
		}
	}
	
	@Override
	public void onPauseInternal()
	{
		if( libActiveUser != null ) 
		{
			libActiveUser.onActivityPaused();
		}
	}
	
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data)
	{
		if( libActiveUser != null )
		{
			libActiveUser.onActivityResult( requestCode, resultCode, data );
		}
	}
	
	@Override
	public void onStartInternal()
	{
		if ( libActiveUser != null ) 
		{
			libActiveUser.onActivityStarted();
		}
	}
	
	@Override
	public void onStopInternal() 
	{
		if ( libActiveUser != null ) 
		{
			libActiveUser.onActivityStopped();
		}
	}
	
	@Override
	public void onRestartInternal() 
	{
		if ( libActiveUser != null ) 
		{
			libActiveUser.onActivityRestarted();
		}
	}
	
	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) 
	{
		if ( libActiveUser != null ) 
		{
			libActiveUser.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onNewIntentInternal( Intent intent ) 
	{
		if ( libActiveUser != null ) 
		{
			libActiveUser.onNewIntent(intent);
		}	
	}

	@Override
	public void onDestroyInternal() 
	{
		if ( libActiveUser != null ) 
		{
			libActiveUser.onActivityDestroyed();
		}
	}

	/**
	 * colors holds packed ARGB pixels row by row and needs at least width*height entries; for
	 * example, 4 by 3 needs 12, or Bitmap.createBitmap throws.
	 */
	public static Bitmap createBitmap(int [] colors, int width, int height)
	{
		return Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
	}
}
