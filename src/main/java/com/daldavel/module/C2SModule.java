/*
 * Base class for the modules, keeping the state they share in static fields: a weak reference to
 * the current activity, a result delegate, per-API queues of completion handlers, the module
 * instances and a Gson set up for C2SModuleArgument. Every constructed module registers itself
 * weakly, and the static lifecycle methods forward each activity callback to every registered
 * module still alive. Completion handlers are pushed per C2SModuleApi and popped in FIFO order,
 * then run on the UI thread of weakActivity, so weakActivity must point at a live activity before
 * any result is delivered.
 */
package com.daldavel.module;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public abstract class C2SModule implements C2SModuleActivityInterface
{
	/**
	 * Read by Pop and Run to reach the UI thread; held weakly so it does not keep a finished
	 * activity alive, which means get() can return null.
	 */
	public static WeakReference<Activity> weakActivity = null;

	protected static C2SModuleResultDelegate delegate = null;
	/**
	 * Static, so one list serves all modules.
	 */
	protected static C2SModuleCompletionHandlerList completionHandlerList = new C2SModuleCompletionHandlerList();

	public static class C2SModuleCompletionHandlerList
	{
		/**
		 * One Vector per API, keyed by ordinal; handlers leave from the front, so results must
		 * arrive in the order their handlers were pushed.
		 */
		private SparseArray<Vector<C2SModuleCompletionHandler> > container = null;

		/**
		 * The last handler pushed for each API, kept after it is popped and used when the queue
		 * for that API is empty.
		 */
		C2SModuleCompletionHandler[] dummyCompletionHandlers;
		public C2SModuleCompletionHandlerList()
		{
			// Sized by MAX's ordinal, 20, so ordinals 0 to 19 each get a Vector; MAX itself has no
			// slot, and passing it to Push or Pop finds no Vector.
			container = new SparseArray<Vector<C2SModuleCompletionHandler> >(C2SModuleApi.MAX.ordinal());
			dummyCompletionHandlers = new C2SModuleCompletionHandler[C2SModuleApi.MAX.ordinal()];
			for(int iter = 0; iter < C2SModuleApi.MAX.ordinal(); ++iter)
			{
				container.put(iter, new Vector<C2SModuleCompletionHandler>());
			}
		}
		
		public void Push(C2SModuleApi api, C2SModuleCompletionHandler completionHandler)
		{
			container.get(api.ordinal()).add(completionHandler);
	
			dummyCompletionHandlers[api.ordinal()] = completionHandler;
		}
		
		/**
		 * Removes and runs the oldest handler for the API. Example: Push A, Push B, then three
		 * Pops run A, B and, with the queue now empty, B again as the fallback.
		 */
		public void Pop(final C2SModuleApi api, final C2SModuleArgument arg, final C2SModuleError error)
		{
			try 
			{
				// Vector.remove(0) on an empty queue throws ArrayIndexOutOfBoundsException, a
				// subclass of IndexOutOfBoundsException, which routes to the fallback branch
				// below.
				final C2SModuleCompletionHandler completionHandler = container.get(api.ordinal()).remove(0);
				weakActivity.get().runOnUiThread(new Runnable()
				{
					public void run() 
					{
						completionHandler.onComplete(arg, error);
					}
				});
			}
			catch(IndexOutOfBoundsException e) 
			{
	            e.printStackTrace();
	            
	            // no pending handler: fall back to the last one pushed for this api
	            final  C2SModuleCompletionHandler completionHandler = dummyCompletionHandlers[api.ordinal()];
	            // Null only when nothing was ever pushed for this API; the result is then dropped
	            // after the stack trace.
	            if (completionHandler != null)
	            {
	            	weakActivity.get().runOnUiThread(new Runnable()
					{
						public void run() 
						{
							completionHandler.onComplete(arg, error);
						}
					});
	            }
	        }
			catch(Exception e) 
			{
	            e.printStackTrace();
	        }
		}

		/**
		 * Runs the given handler on the UI thread without touching any queue; unlike Pop it
		 * catches nothing, so a null weakActivity throws to the caller.
		 */
		public static void Run(final C2SModuleCompletionHandler completionHandler, final C2SModuleArgument arg, final C2SModuleError error)
		{
			weakActivity.get().runOnUiThread(new Runnable()
			{
				public void run() 
				{
					completionHandler.onComplete(arg, error);
				}
			});
		}
	}

	/**
	 * Module instances shared through static fields; they start null here.
	 */
	protected static C2SModuleSocial social = null;
	protected static C2SModuleSns sns = null;
	protected static C2SModuleInapp inapp = null;
	protected static C2SModulePush push = null;
	protected static C2SModulePromotion promotion = null;

	/**
	 * Returns null when social is null (the exception is caught and printed) or when its vid is
	 * null or empty, so callers see either null or a non-empty string.
	 */
	public static String getVID()
	{
		String vid = null;
		try 
		{  
			vid = social.vid;
			if (TextUtils.isEmpty(vid)) 
			{
				vid = null;
			}
		} 
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return vid;
	}

	///////////////////////////////////////////////////////////////////////////////////////////////
	// 0. static & etc.
	public static Gson gson = new GsonBuilder().registerTypeAdapter(C2SModuleArgument.class, new C2SModuleArgumentDeserializer()).create();
	/**
	 * Builds a C2SModuleArgument from a JSON object: arrays become Object[], nested objects, also
	 * those in an array, become nested arguments, and anything else uses Gson's default Object
	 * mapping. Non-object input yields null.
	 */
	public static class C2SModuleArgumentDeserializer implements JsonDeserializer<C2SModuleArgument>
	{
		/**
		 * Nested objects come back through context.deserialize as C2SModuleArgument, which
		 * re-enters this method, so the conversion is recursive at any depth. Example:
		 * {"a":[1,{"b":2}]} gives a -> Object[]{1.0, argument{b:2.0}}, because Gson's default
		 * Object mapping reads numbers as Double.
		 */
		public C2SModuleArgument deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) 
		{
			if (json.isJsonObject())
			{
				JsonObject curObject = json.getAsJsonObject();
				C2SModuleArgument argument = new C2SModuleArgument(); 

				Iterator<Map.Entry<String, JsonElement>> iter = curObject.entrySet().iterator();
				while (iter.hasNext()) 
				{
					Map.Entry<String, JsonElement> entry = iter.next();
					String key = entry.getKey();
		            JsonElement value = entry.getValue();

		            if (value.isJsonArray())
		            {
		            	Object[] array = new Object[value.getAsJsonArray().size()];
		            	for (int index = 0; index < array.length; index++)
		            	{
		            		JsonElement item = value.getAsJsonArray().get(index);
		            		// Only elements that are objects come back here; an array inside an
		            		// array goes to Gson's default Object mapping and becomes a List, not
		            		// an Object[].
		            		array[index] = context.deserialize(item, item.isJsonObject() ? C2SModuleArgument.class : Object.class);
		            	}
		            	argument.put(key, array);
		            }
		            else if (value.isJsonObject())
		            {
		            	argument.put(key, context.deserialize(value, C2SModuleArgument.class));
		            }
		            else
		            {
		            	// Strings, booleans and numbers use the default mapping; a JSON null
		            	// leaves the key present with a null value.
		            	argument.put(key, context.deserialize(value, Object.class));
		            }
				}
				return argument;
			}
			return null;
		}
	}
	
	/**
	 * Weak references let modules be collected; cleared references are never removed from the
	 * Vector, only skipped by the loops below.
	 */
	protected static Vector<WeakReference<C2SModuleActivityInterface> > activityInterface = new Vector<WeakReference<C2SModuleActivityInterface> >();
	/**
	 * Each construction adds an entry, so two instances of one module type are both called by
	 * every lifecycle method.
	 */
	protected C2SModule()
	{
		activityInterface.add(new WeakReference<C2SModuleActivityInterface>(this));
	}

	/**
	 * Implemented in native code; the library providing it must be loaded before the call, or the
	 * JVM throws UnsatisfiedLinkError.
	 */
	public static native void VMInitialize();

	/**
	 * Calls each registered module that is still reachable, in construction order; the other
	 * lifecycle methods below use the same loop.
	 */
	public static void onResume()
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onResumeInternal();
		}
	}

	public static void onPause()
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onPauseInternal();
		}
	}

	/**
	 * Request code, result code and intent reach every module unchanged, so each module must check
	 * whether the request code is its own.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onActivityResultInternal(requestCode, resultCode, data);
		}
	}

	public static void onStart()
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onStartInternal();
		}
	}

	public static void onStop()
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onStopInternal();
		}
	}

	public static void onRestart()
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onRestartInternal();
		}
	}

	public static void onWindowFocusChanged(boolean hasFocus)
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onWindowFocusChangedInternal(hasFocus);
		}
	}

	public static void onNewIntent(Intent intent)
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onNewIntentInternal(intent);
		}
	}

	/**
	 * Only forwards; it does not clear activityInterface, so modules stay registered until their
	 * weak references are cleared.
	 */
	public static void onDestroy()
	{
		for(int iter = 0; iter < activityInterface.size(); iter++)
		{
			C2SModuleActivityInterface c2sActivityInterface = activityInterface.get(iter).get();
			if (c2sActivityInterface != null)
				c2sActivityInterface.onDestroyInternal();
		}
	}
}
