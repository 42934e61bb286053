package com.daldavel.module.manager;

/**
 * What every module tells about itself and lets its owner set.
 */
public interface Modulable
{
	public String getName();
	public String[] getPermission();
	public String getVersion();
	public void setAppIdForIdentity(String appId);
	/**
	 * Turns the module's own logging on or off.
	 */
	public void setLogged(boolean enable);
	public void destroy();
}
