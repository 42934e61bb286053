/*
 * Exposes local push scheduling, cancellation and notification settings through static calls that
 * share one shape. Each call parses optional JSON, defaults the argument and handler, validates,
 * calls the Push library held by push, and posts a completion to the UI thread through
 * weakActivity. Register schedules one notification by id and delay, Unregister cancels one id or
 * a list, and Description applies any supplied settings before reporting the current ones.
 * Validation failures are returned directly and never reach the handler. initialize registers the
 * library callback, and the lifecycle hooks forward activity events to the library.
 */
package com.daldavel.module;

import android.content.Intent;

import com.daldavel.module.push.Push;
import com.daldavel.module.push.PushCallback;

public class C2SModulePush extends C2SModule {

	public Push libPush = null;

	/**
	 * A null or empty string skips parsing and leads to an empty argument. A malformed string
	 * returns InvalidJsonFormat with the parser's message.
	 */
	public static C2SModuleError Register(String jsonArg) {
		C2SModuleArgument arg= null;
		
		/* argument possible */
		if (jsonArg != null && jsonArg.isEmpty() == false) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch(Exception e) {
				/* FAIL_INVALID_JSON_FORMAT */
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Register(arg, null);
	}

	public static C2SModuleError Register(String jsonArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument arg= null;
		
		/* argument possible */
		if (jsonArg != null && jsonArg.isEmpty() == false) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch(Exception e) {
				/* FAIL_INVALID_JSON_FORMAT */
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Register(arg, completionHandler);
	}
	
	public static C2SModuleError Register(C2SModuleArgument arg) {
		return Register(arg, null);
	}

	/**
	 * With no handler given, the default one forwards the outcome to delegate tagged PushRegister.
	 */
	public static C2SModuleError Register(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		final C2SModuleArgument argC2S = arg;
		
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushRegister, arg, error);
				}
			};
		}
		
		final C2SModuleCompletionHandler completionHandleralter = completionHandler;
		
		Object pushId = argC2S.getObject("pushId");
		Object afterSec = argC2S.getObject("after");
		
		// pushId and after are the only required keys, and both are checked as raw objects before
		// any typed read. Every other key is read as given and passed straight to the library.
		if(pushId == null) {
			return new C2SModuleError("pushId is missing", C2SModuleError.Code.InvalidArg);
		}
		else if(afterSec == null) {
			return new C2SModuleError("after is missing", C2SModuleError.Code.InvalidArg);
		}
		
		// pushId is read as an int and after as a long. Some key names differ from the parameters
		// they feed: broadcastAction feeds callbackIntent, bucketSize feeds totalBucket and
		// bigPicture feeds url.
		int uniqueid = argC2S.getInteger("pushId");
		long after = argC2S.getLong("after");
		String title = argC2S.getString("title");
		String message = argC2S.getString("message");
		String sound = argC2S.getString("sound");
		String bigMessage = argC2S.getString("bigMessage");
		String ticker = argC2S.getString("ticker");
		String type = argC2S.getString("type");
		String icon = argC2S.getString("icon");
		String active = argC2S.getString("active");
		String callbackIntent = argC2S.getString("broadcastAction");
		
		int bucketType = argC2S.getInteger("bucketType");
		int totalBucket = argC2S.getInteger("bucketSize");
		String url = argC2S.getString("bigPicture");
		
		push.libPush.registerLocalpush(uniqueid, title, message, bigMessage, ticker, type, icon, sound, active, after,
				callbackIntent, bucketType, totalBucket, url);
		
		// The handler receives the same argument object it was given, echoing the request back,
		// and it runs on the UI thread via runOnUiThread.
		weakActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				completionHandleralter.onComplete(argC2S, null);
			}
		});
		return new C2SModuleError();
	}
	
	
	public static C2SModuleError Unregister(String jsonArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument arg= null;
		
		/* argument possible */
		if (jsonArg != null && jsonArg.isEmpty() == false) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch(Exception e) {
				/* FAIL_INVALID_JSON_FORMAT */
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Unregister(arg, completionHandler);
	}
	
	public static C2SModuleError Unregister(C2SModuleArgument arg) {
		return Unregister(arg, null);
	}
	
	/**
	 * pushId may be one number or an array; the result always reports an array, e.g. 5 becomes
	 * [5].
	 */
	public static C2SModuleError Unregister(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		final C2SModuleArgument argC2S = arg;
		
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushUnregister, arg, error);
				}
			};
		}
		
		final C2SModuleCompletionHandler completionHandleralter = completionHandler;
		
		Object idList = argC2S.getObject("pushId");
		
		if(idList == null) {
			return new C2SModuleError("idList is missing", C2SModuleError.Code.InvalidArg);
		}
		
		// Each array element must be a Number; an element of another type rejects the array before
		// any id is unregistered.
		if(idList instanceof Object[]) {
			for(Object iter : (Object[])idList)
				if(!(iter instanceof Number))
					return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
			// Ids are narrowed with intValue, so 7.0 becomes 7. The reply still carries the
			// original array, not the narrowed ids.
			for(Object iter : (Object[])idList) 
			{
				push.libPush.unRegisterLocalpush(((Number)iter).intValue());
			}
			
			weakActivity.get().runOnUiThread(new Runnable() {
				public void run() {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					delegateArg.put("pushId", idList);
					completionHandleralter.onComplete(delegateArg, null);
				}
			});
		}
		else if(idList instanceof Number) {
			// A single number is unregistered directly and wrapped into a one-element array only
			// for the reply, so callers always read an array.
			push.libPush.unRegisterLocalpush(((Number)idList).intValue());
			
			weakActivity.get().runOnUiThread(new Runnable() {
				public void run() {
					C2SModuleArgument delegateArg = new C2SModuleArgument();
					Object[] idListObject = { idList };
					delegateArg.put("pushId", idListObject);
					completionHandleralter.onComplete(delegateArg, null);
				}
			});
		}
		else {
			// Strings, maps and other types are rejected here, including a numeric string such as
			// "5".
			return new C2SModuleError("idList type is invalid", C2SModuleError.Code.InvalidArg);
		}
		
		return new C2SModuleError();
	}
	
	
	public static C2SModuleError Description(String jsonArg, C2SModuleCompletionHandler completionHandler) {
		C2SModuleArgument arg= null;
		
		/* argument possible */
		if (jsonArg != null && jsonArg.isEmpty() == false) {
			try {
				arg = gson.fromJson(jsonArg, C2SModuleArgument.class);
			} catch(Exception e) {
				/* FAIL_INVALID_JSON_FORMAT */
				return new C2SModuleError(e.getMessage(), C2SModuleError.Code.InvalidJsonFormat);
			}
		}
		
		return Description(arg, completionHandler);
	}
	
	public static C2SModuleError Description(C2SModuleArgument arg) {
		return Description(arg, null);
	}
	
	/**
	 * usePush, sound and vibrate map to the library's push, sound and vibration states, while
	 * operationGCM and operationLocal map to boolean flags. Each key changes its setting only when
	 * present, so an empty argument just reports the current settings.
	 */
	public static C2SModuleError Description(C2SModuleArgument arg, C2SModuleCompletionHandler completionHandler) {
		if (arg == null) {
			arg = new C2SModuleArgument();
		}
		
		final C2SModuleArgument argC2S = arg;
		
		if (completionHandler == null) {
			completionHandler = new C2SModuleCompletionHandler() {
				public void onComplete(C2SModuleArgument arg, C2SModuleError error) {
					delegate.C2SModuleResult(C2SModuleApi.PushDescription, arg, error);
				}
			};
		}
		
		final C2SModuleCompletionHandler completionHandleralter = completionHandler;
		
		int pushState = push.libPush.getPush();
		int sound = push.libPush.getSound();
		int vib = push.libPush.getVib();
		boolean gcmPush = push.libPush.getOperationGCMPushOnRunning();
		boolean localPush = push.libPush.getOperationLocalPushOnRunning();
		
		boolean pushValue;
		boolean soundValue;
		boolean vibValue;
		
		/* settings are written as 3 (on) or 2 (off) */
		if (argC2S.containsKey("usePush")) {
			pushValue = argC2S.getBoolean("usePush");
			push.libPush.setPush(pushValue == true ? 3 : 2);
		}
		
		if (argC2S.containsKey("sound")) {
			soundValue = argC2S.getBoolean("sound");
			push.libPush.setSound(soundValue == true ? 3 : 2);
		}
		
		if (argC2S.containsKey("vibrate")) {
			vibValue = argC2S.getBoolean("vibrate");
			push.libPush.setVib(vibValue == true ? 3 : 2);
		}
		
		if (argC2S.containsKey("operationGCM")) {
			boolean isOperatedGCMPush = argC2S.getBoolean("operationGCM");
			push.libPush.setOperationGCMPushOnRunning(isOperatedGCMPush);
		}
		
		if (argC2S.containsKey("operationLocal")) {
			boolean isOperatedLocalPush = argC2S.getBoolean("operationLocal");
			push.libPush.setOperationLocalPushOnRunning(isOperatedLocalPush);
		}
		
		// Settings are read again after the writes so the reply reflects what the library now
		// holds. For example, usePush true writes 3, getPush returns 3 and the reply says true,
		// while a stored 2 or any other value outside 1 and 3 reports false.
		pushState = push.libPush.getPush();
		sound = push.libPush.getSound();
		vib = push.libPush.getVib();
		gcmPush = push.libPush.getOperationGCMPushOnRunning();
		localPush = push.libPush.getOperationLocalPushOnRunning();
		
		/* states 1 and 3 count as enabled */
		pushValue = (pushState == 1 || pushState == 3) ? true : false;
		soundValue = (sound == 1 || sound == 3) ? true : false;
		vibValue = (vib == 1 || vib == 3) ? true : false;
		
		// The reply is written into the caller's argument object, replacing the boolean inputs
		// with the resulting values, and that same object goes to the handler.
		argC2S.putData("usePush", pushValue);
		argC2S.putData("sound", soundValue);
		argC2S.putData("vibrate", vibValue);
		argC2S.putData("operationGCM", gcmPush);
		argC2S.putData("operationLocal", localPush);
		
		weakActivity.get().runOnUiThread(new Runnable() {
			public void run() {
				completionHandleralter.onComplete(argC2S, null);
			}
		});
		
		return new C2SModuleError();
	}

	/**
	 * The library is built with the activity from weakActivity and the given staging flag; the
	 * third constructor argument is fixed at false.
	 */
	public C2SModulePush(boolean isUsingStaging) {
		libPush = new Push(weakActivity.get(), isUsingStaging, false);
	}
	
	/**
	 * The argument is not read; this only attaches FnPushCallback to the library.
	 */
	public C2SModuleError initialize(C2SModuleArgument arg) {
		libPush.registerCallbackHandler(new FnPushCallback());
		return new C2SModuleError();
	}

	/**
	 * Each lifecycle hook forwards to libPush only when it is not null.
	 */
	@Override
	public void onResumeInternal() {
		if (libPush != null) {
			libPush.onActivityResumed();
		}
	}

	@Override
	public void onPauseInternal() {
		if (libPush != null) {
			libPush.onActivityPaused();
		}
	}

	@Override
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data) {
		if (libPush != null) {
			libPush.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onStartInternal() {
		if (libPush != null) {
			libPush.onActivityStarted();
		}
	}

	@Override
	public void onStopInternal() {
		if (libPush != null) {
			libPush.onActivityStopped();
		}
	}

	@Override
	public void onRestartInternal() {
		if (libPush != null) {
			libPush.onActivityRestarted();
		}
	}

	@Override
	public void onWindowFocusChangedInternal(boolean hasFocus) {
		if (libPush != null) {
			libPush.onWindowFocusChanged(hasFocus);
		}
	}

    @Override
    public void onNewIntentInternal(Intent intent) {
        if (libPush != null) {
            libPush.onNewIntent(intent);
        }
    }

	@Override
	public void onDestroyInternal() {
		if (libPush != null) {
			libPush.onActivityDestroyed();
		}
	}

	private class FnPushCallback implements PushCallback {
		@Override
		public void onReceivedGCMPush(int pushID, int remainPushCallback) {}

		@Override
		public void onReceivedLocalPush(int pushID, int remainPushCallback) {}
	}
}
