package com.daldavel.module.inapp.plasma;

import android.app.Activity;

import com.rentevo.castlefantasia2.android.google.global.normal.R;

/**
 * The store's names, by index: the app ships none of them in plain text, so each index stands for
 * a neutral name of its own. Also the texts of the store's dialogs, in the app's language.
 */
public class Utility
{
	/**
	 * These stay null until setLanguageString has run, so read them only after that.
	 */
	public static String in_app_purchase;
	public static String invalid_iap_package;
	public static String dlg_title_samsungaccount_authentication;
	public static String msg_authentication_has_been_cancelled;
	public static String dlg_title_payment_cancelled;
	public static String dlg_msg_payment_cancelled;
	public static String dlg_title_payment_error;
	public static String msg_payment_was_not_processed_successfully;
	public static String msg_iap_service_bind_failed;

	/**
	 * Example: index 5 gives "plasma_5".
	 */
	public static String getString(int index)
	{
		return "plasma" + "_" + index;
	}

	/**
	 * Each field keeps the text from the last call, in that activity's resources. Call it again
	 * after a language change or the dialogs keep the old texts.
	 */
	public static void setLanguageString(Activity activity)
	{
		in_app_purchase = activity.getString(R.string.in_app_purchase);
		invalid_iap_package = activity.getString(R.string.invalid_iap_package);
		dlg_title_samsungaccount_authentication = activity.getString(R.string.dlg_title_samsungaccount_authentication);
		msg_authentication_has_been_cancelled = activity.getString(R.string.msg_authentication_has_been_cancelled);
		dlg_title_payment_cancelled = activity.getString(R.string.dlg_title_payment_cancelled);
		dlg_msg_payment_cancelled = activity.getString(R.string.dlg_msg_payment_cancelled);
		dlg_title_payment_error = activity.getString(R.string.dlg_title_payment_error);
		msg_payment_was_not_processed_successfully = activity.getString(R.string.msg_payment_was_not_processed_successfully);
		msg_iap_service_bind_failed = activity.getString(R.string.msg_iap_service_bind_failed);
	}
}
