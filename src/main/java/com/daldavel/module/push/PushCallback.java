package com.daldavel.module.push;

public interface PushCallback
{
	public void onReceivedGCMPush(int pushID, int remainPushCallback);
	/**
	 * LocalPushReceiver always passes 0 as remainPushCallback.
	 */
	public void onReceivedLocalPush(int pushID, int remainPushCallback);
}
