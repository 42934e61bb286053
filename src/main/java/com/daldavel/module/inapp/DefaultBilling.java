package com.daldavel.module.inapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.daldavel.appinfo.AppInfo;
import com.daldavel.module.C2SModule;
import com.daldavel.module.crypt.Crypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Properties;

/**
 * Base of every store: InApp drives it through the iap* calls, and the store reports back
 * through resultPostInApp and resultPostLicense. It also holds what the stores share: their
 * settings, the device's ids, the posts to the verification and log servers, and a small
 * property file of the store's own.
 */
public abstract class DefaultBilling
{
	protected static final String TAG = "InApp";

	/**
	 * Static, so setLogged on any store turns logging on or off for all of them, PropertyUtil
	 * included.
	 */
	private static boolean isLogged = false;

	/**
	 * Static: the last store built sets the activity for every store.
	 */
	protected static Activity activity;
	protected InAppCallback inAppCallback = null;
	protected LicenseCallback licenseCallback = null;
	protected boolean isUseTestServer = false;
	protected boolean useDialog = true;
	protected boolean useRestoring = false;

	/** The store module's version, the store's app id, and the module's own app id. */
	protected String VERSION = "";
	/**
	 * Static and shared by all stores; ollehMarketBilling sets it in iapInitialize and clears it
	 * in iapUninitialize.
	 */
	protected static String appid = "";
	protected String c2sAppID;
	protected boolean autoVerify = false;
	protected int CallBackRef = 0;
	protected int LicenseCallbackRef = 0;

	protected String Toast_NetworkInactive = "Network is not available.";
	protected PropertyUtil propertyUtil;

	public DefaultBilling(Activity _activity)
	{
		activity = _activity;
		// AppInfo reads its asset on first use, here when nothing has read it yet.
		c2sAppID = AppInfo.getInstance().getAppId();
		// One file per concrete store class, such as ollehMarketBilling.properties in the app's
		// files.
		propertyUtil = new PropertyUtil(new File(activity.getFilesDir(), getClass().getSimpleName() + ".properties"));
	}

	protected abstract int iapInitialize(String[] pids, String _appid, boolean _autoVerify, int cbRef);
	protected abstract void iapUninitialize();
	protected abstract void iapStoreStart();
	protected abstract void iapStoreEnd();
	protected abstract void iapRestoreItem(String uid);
	protected abstract void iapBuyItem(String pid, int quantity, String uid, String additionalInfo);
	protected abstract void iapBuyFinish();
	protected abstract void pause();
	protected abstract void resume();

	protected void iapAuthorizeLicense() { }
	protected void destroy() { }
	protected void activityResult(int requestCode, int resultCode, Intent data) { }

	protected void setUseDialog(boolean b)
	{
		useDialog = b;
	}

	protected void iapUseTestServer()
	{
		isUseTestServer = true;
	}

	protected void setLogged(boolean logged)
	{
		isLogged = logged;
	}

	/**
	 * Hands a result to the InAppCallback: type 1 item list, 2 bought, 3 failed, 4 canceled,
	 * 5 restored.
	 */
	protected void resultPostInApp(int type, String pid, int quantity, String uid, String additionalInfo, Object stateValue)
	{
		// inAppCallback must be set first; InApp sets it right after building the store.
		switch (type)
		{
		case 1: inAppCallback.GET_ITEM_LIST(pid, quantity, uid, additionalInfo, stateValue); break;
		case 2: inAppCallback.BUY_SUCCESS(pid, quantity, uid, additionalInfo, stateValue); break;
		case 3: inAppCallback.BUY_FAILED(pid, quantity, uid, additionalInfo, stateValue); break;
		case 4: inAppCallback.BUY_CANCELED(pid, quantity, uid, additionalInfo, stateValue); break;
		case 5: inAppCallback.RESTORE_SUCCESS(pid, quantity, uid, additionalInfo, stateValue); break;
		// Unknown types are only logged; no callback is made.
		default: LogI("unknown result type : " + type); break;
		}
	}

	/**
	 * Hands a licence result to the LicenseCallback: 100 authorized, 101 refused.
	 */
	protected void resultPostLicense(int type, Object stateValue)
	{
		// Without a licence callback the result is dropped.
		if (licenseCallback == null)
			return;
		if (type == 100)
			licenseCallback.AUTHORIZE_LICENSE_SUCCESS(stateValue);
		else if (type == 101)
			licenseCallback.AUTHORIZE_LICENSE_FAILED(stateValue);
	}

	public static void LogI(String msg)
	{
		if (isLogged)
			Log.i(TAG, msg);
	}

	/** SHA-1 of the text, in hex: the stores' row keys. */
	public static String makeHash(String text)
	{
		try
		{
			// 20 digest bytes give 40 hex digits; a null text also ends as IllegalStateException.
			return Crypt.byteArrayToHex(MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8")));
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** Whether a network is up; without one the user is told. */
	protected boolean checkNetworkState()
	{
		NetworkInfo network = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (network != null && network.isConnected())
			return true;
		// A Toast must be shown on the UI thread; this check may run on a worker.
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				Toast.makeText(activity, Toast_NetworkInactive, Toast.LENGTH_SHORT).show();
			}
		});
		return false;
	}

	protected String GetUDID()
	{
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	protected String GetMACAddress()
	{
		WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Null when the Wi-Fi service or its connection info is missing.
		return wifi == null || wifi.getConnectionInfo() == null ? null : wifi.getConnectionInfo().getMacAddress();
	}

	protected String getVID()
	{
		return C2SModule.getVID();
	}

	/**
	 * Posts the JSON text to the server and returns its answer, or null when there is none.
	 */
	protected String sendToServer(String postData, String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			// 15 000 ms for the connect and for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// Sending a body makes this a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
			OutputStream out = connection.getOutputStream();
			out.write(postData.getBytes("UTF-8"));
			out.close();
			// Any status but 200 counts as no answer, like a network failure.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Stops when read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; )
				answer.write(buffer, 0, n);
			return answer.toString("UTF-8");
		}
		catch (Exception e)
		{
			LogI("sendToServer : " + e);
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/**
	 * The store's own settings, kept in a property file in the app's files.
	 */
	public static class PropertyUtil
	{
		private final File file;
		private final Properties properties = new Properties();

		PropertyUtil(File file)
		{
			this.file = file;
			// A missing or unreadable file leaves the properties empty; the first storeProperty
			// creates it.
			try
			{
				FileInputStream in = new FileInputStream(file);
				try
				{
					properties.load(in);
				}
				finally
				{
					in.close();
				}
			}
			catch (Exception e)
			{
				LogI("no " + file.getName() + " yet");
			}
		}

		/**
		 * Every accessor locks the same instance, so a read, a write and a store never interleave.
		 */
		public synchronized String getProperty(String key)
		{
			return properties.getProperty(key);
		}

		/** A null value is kept as "", which the stores read as not set. */
		public synchronized void setProperty(String key, String value)
		{
			// Properties, a Hashtable, rejects null values, hence the substitution.
			properties.setProperty(key, value == null ? "" : value);
		}

		public synchronized void storeProperty(String comment)
		{
			try
			{
				// Rewrites the whole file each time, with the comment as its header.
				FileOutputStream out = new FileOutputStream(file);
				try
				{
					properties.store(out, comment);
				}
				finally
				{
					out.close();
				}
			}
			catch (Exception e)
			{
				LogI("storeProperty : " + e);
			}
		}
	}
}
