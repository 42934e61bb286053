// Stand-in for the U+ store library's settings, which are not rebuilt here.
package com.feelingk.lguiab.vo;

import android.app.Activity;

import com.feelingk.lguiab.LguIAPLib;

public class IAPLibSetting
{
	public final Activity activity;
	public final String appId;
	public final boolean serverType;
	public final LguIAPLib.OnClientListener listener;

	public IAPLibSetting(Activity activity, String appId, String bpIP, String bpPort, boolean serverType,
			LguIAPLib.OnClientListener listener)
	{
		this.activity = activity;
		this.appId = appId;
		this.serverType = serverType;
		this.listener = listener;
	}
}
