package com.daldavel.module.view;

/**
 * The game's GL view: native results are queued to run on its thread.
 */
public abstract class SurfaceViewWrapper
{
	public abstract void queueEvent(Runnable event);
}
