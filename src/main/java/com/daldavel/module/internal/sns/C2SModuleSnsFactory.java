/*
 * Picks the social-network backend by probing the classpath. The Kakao implementation is chosen if
 * the Kakao SDK class loads; otherwise the hub implementation is used if the Peppermint class
 * loads. If neither class is present, create returns null.
 */
package com.daldavel.module.internal.sns;

import com.daldavel.module.C2SModuleSns;
import com.daldavel.module.internal.sns.hub.C2SModuleSnsHub;
import com.daldavel.module.internal.sns.kakao.C2SModuleSnsKakao;

public class C2SModuleSnsFactory
{
	public static C2SModuleSns create()
	{
		if(exist("com.kakao.api.Kakao"))
			return new C2SModuleSnsKakao();
		else if(exist("com.daldavel.peppermint.Peppermint"))
			return new C2SModuleSnsHub();

		return null;
	}
	
	private static boolean exist(String className)
	{
		boolean exist = false;
		try
		{
			// A successful Class.forName never returns null, so exist is true exactly when loading
			// succeeds.
			exist = (Class.forName(className) != null);
		}
		catch (ClassNotFoundException cnfe)
		{
			exist = false;
		}
		return exist;
	}
}
