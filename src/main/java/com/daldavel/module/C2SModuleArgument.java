/*
 * A string-keyed map of loosely typed values, passed to completion handlers as arguments and
 * results. It can be built from an org.json JSONObject, which turns nested objects into
 * C2SModuleArgument and arrays into Object[] at every level. Values go in through typed putData
 * overloads and come out through getters that return a default when the key is missing or holds
 * another type. It can be written out as text or, by way of Gson, as a JSONObject.
 */
package com.daldavel.module;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class C2SModuleArgument extends HashMap<String, Object>
{
	private static final long serialVersionUID = -6546857311511278110L;
	public C2SModuleArgument() { }
	/**
	 * Shallow copy: nested arguments and arrays are shared with arg, not duplicated; a null arg
	 * gives an empty map.
	 */
	public C2SModuleArgument(C2SModuleArgument arg)
	{
		if (arg != null)
			this.putAll(arg);
	}
	/**
	 * Throws JSONException from the org.json reads; a JSON null is kept as the JSONObject.NULL
	 * object, not as Java null.
	 */
	public C2SModuleArgument(JSONObject jsonObject) throws JSONException
	{
		this.putAll(convert(jsonObject));
	}
	
	private C2SModuleArgument convert(JSONObject jsonObject) throws JSONException
	{
		C2SModuleArgument result = new C2SModuleArgument();

		Iterator<?> keys = jsonObject.keys();
		while(keys.hasNext()) 
		{
			String key = keys.next().toString();
			Object value = jsonObject.get(key);
			if (value instanceof JSONObject)
				result.put(key, convert((JSONObject) value));
			else if (value instanceof JSONArray)
				result.put(key, convert((JSONArray) value));
			else
				result.put(key, value);
		}
		
		return result;
	}
	
	/**
	 * Uses the same rules as the object form, so an array inside an array becomes a nested
	 * Object[], unlike the Gson path in C2SModule, which yields a List there.
	 */
	private Object[] convert(JSONArray jsonArray) throws JSONException
	{
		Object[] result = new Object[jsonArray.length()];
		for(int iter = 0; iter < jsonArray.length(); iter++)
		{
			Object value = jsonArray.get(iter);
			if (value instanceof JSONObject)
				result[iter] = convert((JSONObject) value);
			else if (value instanceof JSONArray)
				result[iter] = convert((JSONArray) value);
			else
				result[iter] = value;
		}
		return result;
	}

	/**
	 * Primitive overloads autobox, so putData(k, 5) stores an Integer and putData(k, 'x') a
	 * Character; a Character is not a Number, so getInteger returns 0 for it.
	 */
	public void putData(String key, Object value) { this.put(key, value); }
	public void putData(String key, String value) { this.put( key, value); }
	public void putData(String key, boolean value) { this.put(key, value); }
	public void putData(String key, byte value) { this.put(key, value); }
	public void putData(String key, char value) { this.put(key, value); }
	public void putData(String key, short value) { this.put(key, value); }
	public void putData(String key, int value) { this.put(key, value); }
	public void putData(String key, long value) { this.put(key, value); }
	public void putData(String key, float value) { this.put(key, value); }
	public void putData(String key, byte[] value) { this.put(key, value); }
	public void putData(String key, C2SModuleArgument value) { this.put(key, value); }
	/**
	 * Stores a new Object[] copied from the Vector, so later changes to the Vector do not show in
	 * the map; a null Vector throws NullPointerException.
	 */
	public void putData(String key, Vector<Object> objectVector) { this.put(key, objectVector.toArray()); }

	/**
	 * False when the key is missing or holds anything but a Boolean, including the string "true".
	 */
	public boolean getBoolean(String key)
	{
		Object result = get(key);
		if (result != null && (result instanceof Boolean))
			return (boolean) ((Boolean) result);
		else
			return false;
	}

	/**
	 * Any Number is narrowed by intValue: 2.9 gives 2, a Double read by Gson such as 3.0 gives 3,
	 * and a Long beyond the int range wraps.
	 */
	public int getInteger(String key)
	{
		Object result = get(key);
		if (result != null && (result instanceof Number))
			return  ((Number) result).intValue();
		else
			return 0;
	}

	/**
	 * Same rules as getInteger but with longValue; a missing key or a non-number gives 0.
	 */
	public long getLong(String key)
	{
		Object result = get(key);
		if (result != null && (result instanceof Number))
			return  ((Number) get(key)).longValue();
		else
			return 0;
	}
	
	/**
	 * Returns null for a non-String, so a stored number 5 does not come back as "5".
	 */
	public String getString(String key)
	{
		Object result = get(key);
		return (result instanceof String) ? (String) result : null;
	}

	/**
	 * The cast is unchecked, so a wrong T surfaces as ClassCastException where the caller uses the
	 * result, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject(String key) 
	{
		Object result = null;
		try 
		{
			result = get(key);
		}
		catch(Exception e)
		{
		}
		return (T) result;
	}

	/**
	 * Returns null when the key is missing or the value is not an instance of clazz; a primitive
	 * class such as int.class never matches, so pass Integer.class instead.
	 */
	public <T> T getObject(String key, Class<T> clazz)
	{
	    Object obj = this.get(key);
	    return !clazz.isInstance(obj) ?  null : clazz.cast(obj);
	}

	@Override
	public String toString()
	{
		return toString(this);
	}
	
	/**
	 * Builds output such as "Map:{a:1,b:Array[x,y]}". Each trailing comma, where there is one, is
	 * trimmed by dropping the last character.
	 */
	public static String toString(C2SModuleArgument arg)
	{
		// An empty map prints as "Map:{}" because the final trim is skipped, and an empty array as
		// "Array[]". Entries follow HashMap iteration order, and an array nested in an array
		// prints through the default Object[] toString, not recursively.
		String result = "Map:{";
		
		Iterator<Map.Entry<String, Object>> iter = arg.entrySet().iterator();
		while (iter.hasNext()) 
		{
			Map.Entry<String, Object> entry = iter.next();
			String key = entry.getKey();
			Object value = entry.getValue();
			
			result = result + key + ":";
			
			if (value instanceof C2SModuleArgument)
			{
				result = result + toString((C2SModuleArgument) value);
			}
			else if (value instanceof Object[])
			{
				result = result + "Array[";
				for(Object v : (Object[]) value)
				{
					result = result + v + ",";
				}
				if (((Object[]) value).length > 0)
					result = result.substring(0, result.length() - 1);
				result = result + "]";
			}
			else
			{
				result = result + value;
			}
			result = result + ",";
		}
		
		return (arg.isEmpty() ? result : result.substring(0, result.length() - 1)) + "}";
	}
	
	public JSONObject toJSONObject()
	{
		return toJSONObject(this);
	}
	
	public static JSONObject toJSONObject(C2SModuleArgument arg)
	{
		JSONObject object = null;
		try 
		{
			// Serializes through a fresh Gson, not C2SModule.gson, then re-parses the text with
			// org.json; if parsing fails the exception is printed and null is returned.
			object = new JSONObject(new Gson().toJson(arg));
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		
		return object;
	}
}
