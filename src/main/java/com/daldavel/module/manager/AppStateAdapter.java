package com.daldavel.module.manager;

import android.content.Intent;

/**
 * Activity lifecycle calls a module may take; each does nothing until a module overrides it.
 */
public class AppStateAdapter
{
	/**
	 * Every body is empty, so a module overrides only the calls it needs and never has to call
	 * super.
	 */
	public void onActivityResumed() { }
	public void onActivityPaused() { }
	public void onActivityResult(int requestCode, int resultCode, Intent data) { }
	public void onActivityStarted() { }
	public void onActivityStopped() { }
	public void onActivityRestarted() { }
	public void onWindowFocusChanged(boolean hasFocus) { }
	public void onNewIntent(Intent intent) { }
	public void onActivityDestroyed() { }
}
