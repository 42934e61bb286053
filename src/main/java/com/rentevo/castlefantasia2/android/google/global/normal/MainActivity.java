package com.rentevo.castlefantasia2.android.google.global.normal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.daldavel.module.C2SModule;
import com.daldavel.module.C2SModuleError;
import com.daldavel.module.C2SModuleSocial;
import com.pritevel.facebookads.FaceBookAds;

import java.io.InputStream;
import java.util.Scanner;

/**
 * The game's activity: loads the game's native side, hands the module library this activity and
 * its lifecycle, initializes the modules with the settings in the asset c2smodule.json, and sets
 * up Play Games and Facebook app events.
 */
public class MainActivity extends Activity
{
	private static final String TAG = "MainActivity";
	public static final String kSettingsAsset = "c2smodule.json";

	static
	{
		// Loaded in the static block, so the native methods exist before any instance calls them.
		System.loadLibrary("game");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		C2SModuleSocial.SetMainActivity(this);
		C2SModule.VMInitialize();

		// readSettings gives null when the asset is missing, unreadable or empty, and Initialize
		// receives that null.
		C2SModuleError error = C2SModuleSocial.Initialize(readSettings());
		Log.i(TAG, "Social Initialize : " + error);

		GooglePlayServicePlugin.getInstance().InitGooglePlayServiceActivity(this, new GooglePlayServicePlugin.ConnectListener()
		{
			public void onSuccess() { Log.i(TAG, "Play Games connected"); }
			public void onFailed() { Log.i(TAG, "Play Games not connected"); }
		});
		FaceBookAds.getInstance().Init(this);
	}

	private String readSettings()
	{
		try
		{
			InputStream in = getAssets().open(kSettingsAsset);
			try
			{
				// The "\\A" delimiter makes next() return the whole stream as one token. An empty
				// file throws NoSuchElementException, which is caught below.
				return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
			}
			finally
			{
				// The Scanner is not closed. Closing the stream here releases the asset.
				in.close();
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "no module settings", e);
			return null;
		}
	}

	@Override
	protected void onStart() { super.onStart(); C2SModule.onStart(); }

	@Override
	protected void onRestart() { super.onRestart(); C2SModule.onRestart(); }

	@Override
	protected void onResume() { super.onResume(); C2SModule.onResume(); }

	@Override
	protected void onPause() { super.onPause(); C2SModule.onPause(); }

	@Override
	protected void onStop() { super.onStop(); C2SModule.onStop(); }

	@Override
	protected void onDestroy()
	{
		// super runs first, then the modules, then the Play Games plugin.
		super.onDestroy();
		C2SModule.onDestroy();
		GooglePlayServicePlugin.getInstance().onDestroy();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) { super.onWindowFocusChanged(hasFocus); C2SModule.onWindowFocusChanged(hasFocus); }

	@Override
	protected void onNewIntent(Intent intent) { super.onNewIntent(intent); C2SModule.onNewIntent(intent); }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		C2SModule.onActivityResult(requestCode, resultCode, data);
		// Every result reaches both the modules and the Play Games plugin, in that order.
		GooglePlayServicePlugin.getInstance().onActivityResult(requestCode, resultCode, data);
	}
}
