package com.daldavel.module;

/**
 * Receives the argument and error that a module call completes with.
 */
public interface C2SModuleCompletionHandler
{
	public void onComplete(C2SModuleArgument arg, C2SModuleError error);
}
