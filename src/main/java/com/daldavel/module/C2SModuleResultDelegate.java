package com.daldavel.module;

public interface C2SModuleResultDelegate
{
	/**
	 * Receives a module call's result together with the api that made the call.
	 */
	public void C2SModuleResult(C2SModuleApi api, C2SModuleArgument arg, C2SModuleError error);
}
