/*
 * Bridges the module's generic SNS calls to one SocialMedia library instance. Each request method
 * pushes its completion handler under an API key and starts an asynchronous library call. The
 * inner callback class later pops the handler under the same key, passing either a result argument
 * or a C2SModuleError. Login takes two steps: a successful login triggers a local-user lookup, and
 * the isLogin flag tells onLocalUser whether its result finishes a login or a plain user request.
 * Activity lifecycle events are forwarded to the library.
 */
package com.daldavel.module.internal.sns.kakao;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModuleApi;
import com.daldavel.module.C2SModuleArgument;
import com.daldavel.module.C2SModuleCompletionHandler;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.socialmedia.SocialMedia;
import com.daldavel.module.socialmedia.SocialMediaCallback;

import java.util.LinkedList;

public class C2SModuleSnsKakao extends C2SModuleSns 
{
	/**
	 * Every request and callback uses this one instance. Its results arrive at the FnSocialMediaCB
	 * object created with it in the constructor.
	 */
	private SocialMedia libSocialMedia = null;
    /**
     * Only a successful onLogin sets this flag, and the next onLocalUser clears it. This sends
     * that one lookup result to the login handler instead of the user handler.
     */
    private boolean isLogin = false;
    
    public C2SModuleSnsKakao() 
    {
    	super();
    	// The inherited weakActivity must already hold an activity, because its referent is handed
    	// straight to the library here.
    	libSocialMedia = new SocialMedia(weakActivity.get(), new FnSocialMediaCB());
	}
    
	@Override
	public void Initialize(C2SModuleArgument arg, C2SModuleSnsInitCompletionHandler completionHandler) 
	{
		String clientId = AppInfo.getInstance().getSocialAppId("Kakao");
        String clientSecret = AppInfo.getInstance().getSocialAppSecret("Kakao");
        String redirectURL = AppInfo.getInstance().getSocialRedirectURI("Kakao");
		
		// The completion handler receives an empty error whatever initialize returns. The result
		// is recorded only in social.isAuthorized.
		social.isAuthorized = libSocialMedia.initialize( 1 , clientId, clientSecret, redirectURL);
		
		completionHandler.onComplete(new C2SModuleError());
	}

	@Override
	protected C2SModuleError SessionInternal(C2SModuleArgument arg, final C2SModuleCompletionHandler completionHandler)
	{
		// The token is read later, on the UI thread, so this method returns success before the
		// handler runs.
		weakActivity.get().runOnUiThread(new Runnable() {
			@Override
			public void run () {
				C2SModuleArgument delegateArg = new C2SModuleArgument();
				delegateArg.put("sessionToken", libSocialMedia.getAccessToken());
				completionHandler.onComplete(delegateArg, null);
			}
		});
		
		return new C2SModuleError();
	}
	
	@Override
	protected C2SModuleError LoginInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		// The handler is pushed before the library call, so it is already registered if the
		// library reports back at once. It is popped by onLogin on failure or by onLocalUser on
		// success.
		completionHandlerList.Push(C2SModuleApi.SnsLogin, completionHandler);

		libSocialMedia.login();

		return new C2SModuleError();
	}
	
	@Override
	protected C2SModuleError LogoutInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		completionHandlerList.Push(C2SModuleApi.SnsLogout, completionHandler);
		
		libSocialMedia.logout();
		
		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError UnregisterInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		completionHandlerList.Push(C2SModuleApi.SnsUnregister, completionHandler);
		libSocialMedia.unregister();

		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError UserInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		// Only the signed-in user can be fetched. Any vid asks for another user and is rejected as
		// NotSupported before a handler is pushed.
		if ( arg != null ) {
			Object vid = arg.getObject("vid");
			if ( vid != null ) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.NotSupported);
			}
		}

		completionHandlerList.Push(C2SModuleApi.SnsUser, completionHandler);

		libSocialMedia.localUser();

		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError FriendsInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		completionHandlerList.Push(C2SModuleApi.SnsFriends, completionHandler);

		libSocialMedia.friends();

		return new C2SModuleError();
	}

	@Override
	protected C2SModuleError MessageInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		// A missing vid returns an error before anything is pushed, so the caller's handler is not
		// kept and no callback will fire for it.
		String vid = arg.getString("vid");

		if ( vid == null ) {
			return new C2SModuleError("vid is empty", C2SModuleError.Code.InvalidArg);
		}


		Object image = arg.getObject("image");
		// Without an image, a plain text message is sent. With an image, a templated link message
		// is sent instead, which requires templateId and the image decoded to a Bitmap.
		if ( image == null ) {
			String message = arg.getString("message");
			String appLinkURL = arg.getString("appLinkURL");
			
			completionHandlerList.Push(C2SModuleApi.SnsMessage, completionHandler);
			libSocialMedia.sendMessage(vid, message, appLinkURL);
		} else {
			String templateId = arg.getString("templateId");
			if ( templateId == null ) {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}

			String jsonMetaData = arg.getString("jsonMetaData");
			String appLinkURL = arg.getString("appLinkURL");
			Bitmap bitmap = null;

			if ( image != null ) {
				// The image may be a Bitmap used as is, raw encoded image bytes, or a Base64
				// string of those bytes. Any other type returns InvalidArg before the handler is
				// pushed.
				if ( image instanceof Bitmap ) {
					bitmap = (Bitmap)image;
				} else if ( image instanceof byte[] ) {
					byte[] b = (byte[])image;
					bitmap = BitmapFactory.decodeByteArray( b, 0, b.length );
				} else if ( image instanceof String ) {
					byte[] b = Base64.decode((String)image, Base64.DEFAULT);
					bitmap = BitmapFactory.decodeByteArray( b, 0, b.length );
				} else {
					return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
				}
			}

			completionHandlerList.Push(C2SModuleApi.SnsMessage, completionHandler);
			libSocialMedia.sendLinkMessage(vid, jsonMetaData, bitmap, templateId, appLinkURL);
		}

		return new C2SModuleError();
	}
	@Override
	protected C2SModuleError PostInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		String message = arg.getString("message");
		Object image = arg.getObject("image");

		// A story post needs both a message and an image; missing either returns InvalidArg
		// without pushing the handler.
		if ( message == null || image == null ) {
			return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
		}

		Bitmap bitmap = null;
		if ( image != null ) {
			if ( image instanceof Bitmap ) {
				bitmap = (Bitmap)image;
			} else if ( image instanceof byte[] ) {
				byte[] b = (byte[])image;
				bitmap = BitmapFactory.decodeByteArray( b, 0, b.length );
			} else if ( image instanceof String ) {
				byte[] b = Base64.decode((String)image, Base64.DEFAULT);
				bitmap = BitmapFactory.decodeByteArray( b, 0, b.length );
			} else {
				return new C2SModuleError("invalid argument", C2SModuleError.Code.InvalidArg);
			}
		}

		completionHandlerList.Push(C2SModuleApi.SnsPost, completionHandler);

		libSocialMedia.postStory(bitmap, message);

		return new C2SModuleError();
	}
	
	@Override
	protected C2SModuleError ShowInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler)
	{
		return new C2SModuleError("not support", C2SModuleError.Code.NotSupported);
	}
	
	@Override
	protected C2SModuleError SaveDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		return new C2SModuleError("not support", C2SModuleError.Code.NotSupported);
	}

	@Override
	protected C2SModuleError LoadDataInternal(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		return new C2SModuleError("not support", C2SModuleError.Code.NotSupported);
	}

	
	@Override
	public void onResumeInternal() 
	{
		// This and the lifecycle hooks below only forward the event to the library, and only when
		// the library object exists.
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityResumed();
		}
	}
	
	@Override
	public void onPauseInternal() 
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityPaused();
		}
	}
	
	
	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) 
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	@Override
	public void onStartInternal() 
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityStarted();
		}
	}

	@Override
	public void onStopInternal() 
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityStopped();
		}
	}
	
	@Override
	public void onRestartInternal() 
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityRestarted();
		}
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) 
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onWindowFocusChanged(hasFocus);
		}
	}

	@Override
	public void onNewIntentInternal(Intent intent)
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onNewIntent(intent);
		}
	}

	@Override
	public void onDestroyInternal()
	{
		if ( libSocialMedia != null ) {
			libSocialMedia.onActivityDestroyed();
		}
	}
	
	
	/**
	 * Receives every library result. An errorCode of 0 means success, and any other value becomes
	 * a FailOperation error carrying errorMessage.
	 */
	private class FnSocialMediaCB implements SocialMediaCallback {
		@Override
		public void onLogin(int errorCode, String errorMessage, Object originalData, Object userData) {
			if ( errorCode != 0 ) {
				completionHandlerList.Pop(C2SModuleApi.SnsLogin, null, new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
			} else {
				isLogin = true;
				// Login does not finish here. The SnsLogin handler stays pushed until onLocalUser
				// supplies the user id.
				libSocialMedia.localUser();
			}
		}

		@Override
		public void onLogout(int errorCode, String errorMessage, Object originalData, Object userData) {
			C2SModuleError error = null;
			if ( errorCode != 0 ) {
				error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
			}

			// Logout and unregister pop with a null result argument in both cases; on success the
			// error is also null.
			completionHandlerList.Pop(C2SModuleApi.SnsLogout, null, error);
		}

		@Override
		public void onUnregister(int errorCode, String errorMessage, Object originalData, Object userData) {
			C2SModuleError error = null;
			if ( errorCode != 0 ) {
				error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
			}

			completionHandlerList.Pop(C2SModuleApi.SnsUnregister, null, error);
		}

		@Override
		public void onLocalUser(int errorCode, String errorMessage, Object originalData, Object localUser, Object userData) {
			// Casting a null localUser does not throw, and user is only dereferenced when
			// errorCode is 0.
			User user = (User)localUser;
			
			if ( isLogin ) {
				isLogin = false;
				if ( errorCode != 0 ) {
					completionHandlerList.Pop(C2SModuleApi.SnsLogin, null, new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
				} else {
					final String sessionToken = libSocialMedia.getAccessToken();
					
					C2SModuleArgument sessionArg = new C2SModuleArgument();
					sessionArg.put("sessionToken", sessionToken);
					// The session token goes to the delegate as an SnsSession result first. Then
					// the login handler is completed with vid and sessionToken.
					delegate.C2SModuleResult(C2SModuleApi.SnsSession, sessionArg, null);

					C2SModuleArgument loginArg = new C2SModuleArgument();
					loginArg.put("vid", user.user_id);
					loginArg.put("sessionToken", sessionToken);
					completionHandlerList.Pop(C2SModuleApi.SnsLogin, loginArg, null);
				}
			} else {
				C2SModuleArgument arg = new C2SModuleArgument();
				C2SModuleError error = null;
				if ( errorCode == 0 ) {
					C2SModuleArgument userArg = new C2SModuleArgument();
					userArg.put("vid", user.user_id);
					userArg.put("nickName", user.nickname);
					userArg.put("profileImageURL", user.profile_image_url);

					// The single user is wrapped as a one-element array under list, matching the
					// shape of a list result.
					arg.put("list", new Object[] {userArg});
				} else {
					error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
				}

				completionHandlerList.Pop(C2SModuleApi.SnsUser, arg, error);
			}
		}

		@Override
		public void onFriends(int errorCode, String errorMessage, Object originalData, Object friends, Object userData) {
			C2SModuleArgument arg = new C2SModuleArgument();
			C2SModuleError error = null;
			if ( errorCode == 0 ) {
				// Friends are split by appFriend. For example, with three friends of whom one uses
				// the app, game gets one entry and other gets two.
				LinkedList<Object> gameFriends = new LinkedList<Object>();
				LinkedList<Object> friendList = new LinkedList<Object>();

				User[] list = (User[])friends;
				for ( int i = 0; i < list.length; i++ ) {
					C2SModuleArgument friend = new C2SModuleArgument();
					friend.put("vid", list[i].user_id);
					friend.put("nickName", list[i].nickname);
					friend.put("profileImageURL", list[i].profile_image_url);
					friend.put("messageBlocked", list[i].message_blocked);

					if ( list[i].appFriend ) {
						gameFriends.add(friend);
					} else {
						friendList.add(friend);
					}
				}

				// On success both keys are set, as arrays that may be empty.
				arg.put("other", friendList.toArray(new Object[friendList.size()]));
				arg.put("game", gameFriends.toArray(new Object[gameFriends.size()]));
			} else {
				error = new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation);
			}

			completionHandlerList.Pop(C2SModuleApi.SnsFriends, arg, error);
		}

		/**
		 * Plain messages and link messages both complete the handler pushed under SnsMessage,
		 * because MessageInternal uses that key for either kind.
		 */
		@Override
		public void onSendMessage(int errorCode, String errorMessage, Object originalData, Object userData) {
			if ( errorCode != 0 ) {
				completionHandlerList.Pop(C2SModuleApi.SnsMessage, null, new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
			} else {
				completionHandlerList.Pop(C2SModuleApi.SnsMessage, null, null);
			}
		}

		@Override
		public void onSendLinkMessage(int errorCode, String errorMessage, Object originalData, Object userData) {
			if ( errorCode != 0 ) {
				completionHandlerList.Pop(C2SModuleApi.SnsMessage, null, new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
			} else {
				completionHandlerList.Pop(C2SModuleApi.SnsMessage, null, null);
			}
		}

		/**
		 * Completes the handler that PostInternal pushed under SnsPost, with a FailOperation error
		 * on a nonzero errorCode.
		 */
		@Override
		public void onPostStory(int errorCode, String errorMessage, Object originalData, Object userData) {
			if ( errorCode != 0 ) {
				completionHandlerList.Pop(C2SModuleApi.SnsPost, null, new C2SModuleError(errorMessage, C2SModuleError.Code.FailOperation));
			} else {
				completionHandlerList.Pop(C2SModuleApi.SnsPost, null, null);
			}
		}

		@Deprecated
		@Override
		public void onSendPaymentInfo(int errorCode, String errorMessage, Object originalData, Object userData) {
		}

		@Deprecated
		@Override
		public void onCheckBanner(int errorCode, String errorMessage, Object originalData, Object userData) {
		}
		
	}
	
}
