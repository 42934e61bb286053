package com.daldavel.appinfo;

import android.content.Context;

import com.daldavel.module.C2SModule;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The app's ids, read once from the asset appinfo.json, and the versions of the modules, social
 * media and stores that the app carries.
 */
public final class AppInfo
{
	/**
	 * Read through the module's activity, from the app's assets.
	 */
	public static final String kAssetName = "appinfo.json";

	/**
	 * Built by the first getInstance and kept for the process; only read or written under the
	 * class lock.
	 */
	private static AppInfo instance = null;

	private final JSONObject info;

	private AppInfo(JSONObject info)
	{
		this.info = info;
	}

	/**
	 * Reads the asset through the module's main activity the first time; an app without one has
	 * no ids.
	 */
	public static synchronized AppInfo getInstance()
	{
		if (instance == null)
		{
			// Any failure, a missing activity included, leaves an empty object that is kept: every
			// getter then answers null and the asset is not read again.
			instance = new AppInfo(read(C2SModule.weakActivity.get()));
		}
		return instance;
	}

	private static JSONObject read(Context context)
	{
		try
		{
			InputStream in = context.getAssets().open(kAssetName);
			try
			{
				// \A matches only at the start of input, so the one token is the whole file; an
				// empty file throws and ends as the empty object.
				return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			}
			finally
			{
				in.close();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return new JSONObject();
		}
	}

	/**
	 * A missing key gives null, not an empty string.
	 */
	public String getAppId() { return info.optString("AppId", null); }
	public String getGameId() { return info.optString("GameId", null); }
	public String getGameIndex() { return info.optString("GameIndex", null); }

	public String getSocialAppId(String social) { return getSocial(social, "AppId"); }
	public String getSocialAppSecret(String social) { return getSocial(social, "AppSecret"); }
	public String getSocialRedirectURI(String social) { return getSocial(social, "RedirectURI"); }

	private String getSocial(String social, String key)
	{
		JSONObject socials = info.optJSONObject("Social");
		// A missing Social section or platform entry gives null rather than failing.
		JSONObject entry = socials == null ? null : socials.optJSONObject(social);
		return entry == null ? null : entry.optString(key, null);
	}

	/**
	 * The versions of a module (a Constants.kModule* name), as {SDK, wrapper}; each is null where
	 * the app does not carry that side. Null for a name the table does not know.
	 */
	public String[] getModuleVersions(String module) { return getVersions(AppVersions._modules, module); }
	public String[] getSocialVersions(String social) { return getVersions(AppVersions._socials, social); }
	public String[] getInAppVersions(String store) { return getVersions(AppVersions._inapps, store); }

	private static String[] getVersions(Map<String, List<List<String> > > table, String key)
	{
		List<List<String> > entry = table.get(key);
		if (entry == null)
			return null;
		// Slot 0 is the SDK side, slot 1 the wrapper side.
		return new String[] { getVersion(entry.get(AppVersions.kNative)), getVersion(entry.get(AppVersions.kWrapper)) };
	}

	/**
	 * Reads the static field, or calls the static method, that the entry names.
	 */
	private static String getVersion(List<String> entry)
	{
		if (entry == null)
			return null;
		try
		{
			Class<?> cls = Class.forName(entry.get(AppVersions.kClass));
			// A named method wins over a field; it must be public, static and take no arguments.
			if (entry.get(AppVersions.kMethod) != null)
			{
				Method method = cls.getMethod(entry.get(AppVersions.kMethod));
				// A method returning null comes back as the text "null".
				return String.valueOf(method.invoke(null));
			}
			return String.valueOf(cls.getField(entry.get(AppVersions.kField)).get(null));
		}
		catch (Exception e)
		{
			// A class or member the app does not carry reads as null, like an absent side.
			return null;
		}
	}
}
