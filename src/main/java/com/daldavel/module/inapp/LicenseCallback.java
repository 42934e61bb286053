package com.daldavel.module.inapp;

/**
 * Results of InApp.iapAuthorizeLicense: a store's type 100 reaches SUCCESS and type 101 reaches
 * FAILED.
 */
public interface LicenseCallback
{
	public void AUTHORIZE_LICENSE_SUCCESS(Object stateValue);
	public void AUTHORIZE_LICENSE_FAILED(Object stateValue);
}
