package com.daldavel.module.inapp;

/**
 * TARGETING_SUCCESS gets 15 or 8; TARGETING_FAILED gets -1 when the choice is closed.
 */
public interface SelectTargetCallback
{
	public void TARGETING_SUCCESS(int target);
	public void TARGETING_FAILED(int error);
}
