package com.daldavel.module.activeuser.useragree;

public interface UserAgreeNotifier
{
	/** The user agreed to the terms. */
	public static final int USER_AGREE_SUCCESS = 0;
	/** The terms screen opened by showUserAgreeTerms was closed. */
	public static final int USER_AGREE_TERMS_CLOSED = 1;

	/**
	 * Called on the UI thread, from the agreement and terms dialogs.
	 */
	public void onUserAgreeResult(int eUserAgreeError);
}
