package com.daldavel.module;

import android.content.Intent;

/**
 * Activity lifecycle calls that C2SModule forwards to every registered module.
 */
public interface C2SModuleActivityInterface
{
	public void onResumeInternal();
	public void onPauseInternal();
	public void onActivityResultInternal(int requestCode, int resultCode, Intent data);
	public void onStartInternal();
	public void onStopInternal();
	public void onRestartInternal();
	public void onWindowFocusChangedInternal(boolean hasFocus);
	public void onNewIntentInternal(Intent intent);
	public void onDestroyInternal();

	/**
	 * Modules that take a settings section override this; the others have none to read.
	 */
	public default C2SModuleError initialize(C2SModuleArgument arg)
	{
		// A fresh error built with no arguments, whatever arg holds.
		return new C2SModuleError();
	}
}
