/*
 * Wraps one social-media backend behind a single object and forwards calls to it. `initialize`
 * turns an integer target into a class name and creates that backend by reflection. Every feature
 * call after that is passed on only while the instance counts as initialized. When a
 * `SurfaceViewWrapper` is supplied, construction registers the instance with native code, and
 * `destroy` unregisters it. Activity lifecycle events reach the backend whenever one exists. When
 * logging is enabled, misuse is reported with a toast on the UI thread.
 */
package com.daldavel.module.socialmedia;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.daldavel.module.manager.AppStateAdapter;
import com.daldavel.module.manager.Modulable;
import com.daldavel.module.util.Logger;
import com.daldavel.module.util.LoggerGroup;
import com.daldavel.module.view.SurfaceViewWrapper;

import java.lang.reflect.Constructor;

public class SocialMedia extends AppStateAdapter implements Modulable {
	/**
	 * Returned by `getVersion` and printed in the log line that `initialize` writes; it is not
	 * final, so it can be reassigned.
	 */
	static public String  Version = "1.3.0";
	// Target
	static public final int    Kakao = 1;
	@Deprecated
	static public final int   Facebook = 2;
	@Deprecated
	static public final int   GooglePlus = 3;
	
	// Image type
	static public  final int SocialMedia_JPEG = 1; 
	static public  final int SocialMedia_PNG  = 2; 
	static public  final int SocialMedia_RGBA = 3; 
	@Deprecated
	static public  final int SocialMedia_ARGB = 4; 
	
	
	/**
	 * Static, so each new instance replaces the logger, and every instance then uses the most
	 * recently created one.
	 */
	protected static Logger   logger;
	protected DefaultMedia    socialMedia = null;;
	protected Activity        activity = null;
	protected SocialMediaCallback   socialMediaCallback = null;
	protected SurfaceViewWrapper   surfaceViewWrapper = null;
	/**
	 * Written by `setAppIdForIdentity`. The send methods take their own `c2sAppId` parameter,
	 * which shadows this field.
	 */
	protected static String     c2sAppId = null;
	/**
	 * Guards every forwarding call and blocks a second `initialize`; it is cleared by
	 * `uninitialize` and `destroy`.
	 */
	private boolean isInitialized;
	/**
	 * Remembers the target of the last successful `initialize` so `destroy` can decide which
	 * backend teardown to run.
	 */
	private int initializedTarget;

	/**
	 * The public constructors pass exactly one of `cb` or `svw`. Native registration happens only
	 * with a wrapper, matching the `jniUninitialize` condition in `destroy`.
	 */
	private SocialMedia(Activity activity, SocialMediaCallback cb, SurfaceViewWrapper svw) {
		super();
		logger = LoggerGroup.createLogger("SocialMedia");
		this.activity = activity;
		this.socialMedia = null;
		this.isInitialized = false;
		this.initializedTarget = 0;
		this.socialMediaCallback = cb;
		this.surfaceViewWrapper = svw;
		if(this.surfaceViewWrapper != null) {
			SocialMedia.jniInitialize(this);
		}
	}
	
	public SocialMedia(Activity activity, SocialMediaCallback cb) {
		this(activity, cb, null);
	}
	
	public SocialMedia(Activity activity, SurfaceViewWrapper svw) {
		this(activity, null, svw);
	}
	
	public boolean initialize(int target, String key, String secret, String callback) {
		return initialize(target, 0, key, secret, callback);
	}

	/**
	 * The flag is set before the backend's own `initialize` runs. If that call returns false, the
	 * instance still counts as initialized, and a retry needs `uninitialize` first. The
	 * four-argument overload passes 0 as `cbRef`.
	 */
	public boolean initialize(int target, int cbRef, String key, String secret, String callback) {
		boolean result = false;
		if(isInitialized == false) { // Avoid duplicate initialize.
			// For example, target 1 resolves to the fully qualified `KakaoManager` class, with
			// "KakaoManager" as the name passed to its constructor.
			this.socialMedia = getMediaClass(getMediaClassName(target), this.activity, getMediaName(target));
			if(this.socialMedia != null) {
				this.isInitialized = true;
				this.initializedTarget = target;
				this.socialMedia.setCallbackParams(socialMediaCallback, surfaceViewWrapper, cbRef);
				DefaultMedia.LogI("SocialMedia Module, " + this.getMediaName(this.initializedTarget) + " v" + this.getVersion());
				result = socialMedia.initialize(key, secret, callback);
			} else {
				this.isInitialized = false;
				if(logger.isLogged()) {		
					activity.runOnUiThread(new Runnable() {
						public void run() {
							Toast.makeText(SocialMedia.this.activity, "Invalied Select Social Media.", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		} else {
			if(logger.isLogged()) {		
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SocialMedia.this.activity, "Is Initialized. Uninitialize first.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		return result;
	}
	
	/**
	 * Like the other forwarding methods, this does nothing when uninitialized, apart from the
	 * optional toast from `isInitialized()`.
	 */
	public void login() {
		if(isInitialized()) {
			socialMedia.login();
		}
	}
	
	public void logout() {	
		if(isInitialized()) {
			socialMedia.logout();
		}
	}
	
	public void unregister() {		
		if(isInitialized()) {
			socialMedia.unregister();
		}
	}
	
	public void localUser() {		
		if(isInitialized()) {
			socialMedia.localUser();
		}
	}
	
	public void friends() {		
		if(isInitialized()) {
			socialMedia.friends();
		}
	}
	
	public void sendMessage(String uuid, String msg, String c2sAppId) {		
		if(isInitialized()) {
			socialMedia.sendMessage(uuid,  msg,  c2sAppId);
		}
	}
	
	/**
	 * The `Bitmap` form sends a null byte array with zero type and size. The byte form below sends
	 * a null `Bitmap`, so the backend gets only one image representation.
	 */
	public void sendLinkMessage(String uuid, String msg, Bitmap img, String url, String c2sAppId) {		
		if(isInitialized()) {
			socialMedia.sendLinkMessage(uuid,  msg,  img, null, 0, 0, 0, url, c2sAppId);
		}
	}
	
	public void sendLinkMessage(String uuid, String msg, byte[] img, int imgtype, int w, int h, String url, String c2sAppId) {		
		if(isInitialized()) {
			socialMedia.sendLinkMessage(uuid,  msg,  null, img, imgtype, w, h, url, c2sAppId);
		}
	}
	
	public void guestLogin() {		
		if(isInitialized()) {
			socialMedia.guestLogin();
		}
	}
	
	public void oldUser() {		
		if(isInitialized()) {
			socialMedia.oldUser();
		}
	}

	/**
	 * Returns null when not initialized.
	 */
	public String getAccessToken() {
		String accessToken = null;
		if(isInitialized()) {
			accessToken = socialMedia.getAccessToken();
		}
		return accessToken;
	}
		
	public String getSDKVersion(){
		String sdkVersion =  null;
		if(isInitialized()) {
			sdkVersion = socialMedia.SDKVersion;
		}
		return sdkVersion;
	}
	
	/**
	 * Drops the backend reference so that a later `initialize` builds a fresh one through
	 * reflection.
	 */
	public void uninitialize() {
		this.isInitialized = false;
		this.destroy();
		this.socialMedia = null;
	}
	
	/**
	 * Callers that pass a listener get `imageXY` 3 and reference 0. This overload passes a null
	 * listener and relies on `cbReference` instead.
	 */
	public void getUserImgFromUrl(int imageXY,String uuid, String img_url,int cbReference,int page,int page_size){
 		getUserImgFromUrl(imageXY, uuid,img_url, cbReference, null,page,page_size);
	}
	
	public void getUserImgFromUrl(String uuid, String img_url, ImageFromUrlListner listener) {		
		getUserImgFromUrl(3, uuid,img_url, 0, listener,0,0);
	}
	
	public void getUserImgFromUrl(String uuid, String img_url, ImageFromUrlListner listener,int page,int page_size) {		
		getUserImgFromUrl(3, uuid,img_url, 0, listener,page,page_size);
	}
	
	/**
	 * Reads the field directly rather than `isInitialized()`, so an uninitialized call is dropped
	 * silently, without a toast.
	 */
	private void getUserImgFromUrl(int imageXY,String uuid, String img_url, int cbReference,ImageFromUrlListner listener, int page, int page_size) {		
		if(isInitialized) {
			socialMedia.getUserImgFromUrl(imageXY, uuid,img_url, cbReference, listener, page, page_size);
		}
	}

	/**
	 * Public overloads fill in either the `Bitmap` or the byte array plus size; the other form
	 * stays null or 0.
	 */
	public void postStory(byte[] postImg,int width,int height){
		postStory(null,postImg,width,height,null);
	}
	
	public void postStory(byte[] postImg,int width,int height,String description){
		postStory(null,postImg,width,height,description);
	}
	
	public void postStory(Bitmap postImg){
		postStory(postImg,null,0,0,null);
	}
	
	public void postStory(Bitmap postImg,String description){
		postStory(postImg,null,0,0,description);
	}
	
	/**
	 * Silent when uninitialized, like the image fetch above.
	 */
	private void postStory(Bitmap postImg,byte[] postByteImg,int width,int height,String description) {		
		if(isInitialized) {
			socialMedia.postStory(postImg,postByteImg,width,height,description);
		}
	}
	
	@Deprecated
	public void sendPaymentInfo(String receipt, float amount, String currencyCode) {
		if(isInitialized()) {
			socialMedia.sendPaymentInfo(receipt, amount, currencyCode);
		}
	}
	
	@Deprecated
	public void checkBanner() {
		if(isInitialized) {
			socialMedia.checkBanner();
		}
	}
	
	@Deprecated
	public boolean clickBanner(String popupId) {
		boolean result = false;
		if(isInitialized) {
			result = socialMedia.clickBanner(popupId);
		}
		return result;
	}
	
	@Deprecated
	public boolean canGiveItem() {
		boolean result = false;
		if(isInitialized) {
			result = socialMedia.canGiveItem();
		}
		return result;
	}
	
	/**
	 * Same result as the field, but also shows a toast when logging is on; the forwarding methods
	 * use it so misuse is visible.
	 */
	private boolean isInitialized() {
		boolean result = false;
		if(isInitialized) {
			result = true;
		} else {
			if(logger.isLogged()) {		
				activity.runOnUiThread(new Runnable() {
					public void run() {
						Toast.makeText(SocialMedia.this.activity, "Is not Initialized.", Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
		return result;
	}
	
	
	/**
	 * Unknown targets return null. The class-name lookup below then also returns null, and
	 * `initialize` fails with the invalid-selection toast.
	 */
	private String getMediaName(int target) {
		String str = null;
		switch(target) {
		case Kakao:
			str = "KakaoManager";
			break;
		case Facebook:
			str = "FacebookManager";
			break;
		case GooglePlus:
			str = "GooglePlusManager";
			break;
		}
		return str;
	}
	
	private String getMediaClassName(int target) {
		String str = null;
		switch(target) {
		case Kakao:
			str = "com.daldavel.module.socialmedia.kakao.KakaoManager";
			break;
		case Facebook:
			str = "com.daldavel.module.socialmedia.facebook.FacebookManager";
			break;
		case GooglePlus:
			str = "com.daldavel.module.socialmedia.googleplus.GooglePlusManager";
			break;
		}
		return str;
	}
	
	/**
	 * The backend must expose a public (`Activity`, `String`) constructor and extend
	 * `DefaultMedia`. Any exception, including the one `Class.forName` throws on a null name, is
	 * printed, and null is returned.
	 */
	private DefaultMedia getMediaClass(String classPath, Activity activity, String callbackName) {
		DefaultMedia media = null;
		try {
			Class<?> c = Class.forName(classPath);
			Constructor<?> con = c.getConstructor(Activity.class, String.class);
			Object[] parm = {activity, callbackName};
			media = (DefaultMedia)con.newInstance(parm);
		} catch (Exception e) {
			e.printStackTrace();	
		}
		return media;
	}

	/**
	 * Checks only that a backend exists, not the initialized flag, so events still reach a backend
	 * whose initialize returned false.
	 */
	@Override
	public void onActivityResumed() {
		if(socialMedia != null) socialMedia.onActivityResumed();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(socialMedia != null) socialMedia.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public String getName() {
		return "SocialMedia";
	}

	@Override
	public String[] getPermission() {
		// The only permission the module declares is network access.
		String[] inappPermission = {
				"android.permission.INTERNET"
		};
		return inappPermission;
	}

	@Override
	public String getVersion() {
		return Version;
	}

	@Override
	public void setAppIdForIdentity(String appId) {
		c2sAppId = appId ;
	}

	/**
	 * A toast confirms activation; disabling shows nothing.
	 */
	@Override
	public void setLogged(boolean enable) {
		logger.setLogged(enable);
		if(logger.isLogged()) {		
			activity.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(SocialMedia.this.activity, "SocialMedia Log is Active.", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}


	/**
	 * Only the Kakao target gets a backend `destroy` call. Native unregistering mirrors the
	 * constructor and runs only when a wrapper was given. The flag is cleared in every case.
	 */
	@Override
	public void destroy() {
		if(this.isInitialized) {
			switch(this.initializedTarget) {
			case Kakao:
				if(socialMedia != null) socialMedia.destroy();
				break;
			}
			
			if(surfaceViewWrapper != null) SocialMedia.jniUninitialize();
		}
		this.isInitialized = false;
	}
	
	/**
	 * Native entry points; results carry the target and callback reference so the native side can
	 * route them.
	 */
	public static native void jniResultPostSocialMedia(int target, int cbReference, int result, String resultMsg, Object userJson, Object resultJson, Object Error);
	public static native void jniResultPostImageFromUrl(String uuid,int imageXY, byte[] imageByteArray, int imgType, int w, int h);
	public static native void jniInitialize(SocialMedia Obj);
	public static native void jniUninitialize();

};
