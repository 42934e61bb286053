package com.daldavel.module.activeuser;

/**
 * ActiveUser.start reports here; while an agreement is pending nothing is reported.
 */
public interface ActiveUserNotifier
{
	/**
	 * 0 when the active user (the device id) is ready; anything else when it could not be had.
	 */
	public void onActiveUserResult(int eActiveUserError);
}
