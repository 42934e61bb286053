package com.daldavel.appinfo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.daldavel.module.AppTestCase;
import com.daldavel.module.C2SModuleConstants;
import com.daldavel.module.push.Push;

import org.junit.Test;

public class AppInfoTest extends AppTestCase
{
	@Test
	public void idsComeFromTheShippedSettings()
	{
		AppInfo info = AppInfo.getInstance();
		assertEquals("game", info.getAppId());
		assertEquals("game_global", info.getGameId());
		assertEquals("game_hub", info.getSocialAppId(Constants.kSocialHub));
		assertEquals("kakaogame://exec", info.getSocialRedirectURI(Constants.kSocialKakao));
		// The hub has no app secret in the shipped settings, so the getter returns null rather
		// than an empty string.
		assertNull(info.getSocialAppSecret(Constants.kSocialHub));
	}

	@Test
	public void versionsAreFoundWhereTheClassesExist()
	{
		AppInfo info = AppInfo.getInstance();
		// The first slot of each pair is the version constant of the module's own class; the
		// second slot is null in this setup.
		assertArrayEquals(new String[] { C2SModuleConstants.Version, null }, info.getModuleVersions(Constants.kModuleManager));
		assertArrayEquals(new String[] { Push.VERSION, null }, info.getModuleVersions(Constants.kModulePush));
		assertArrayEquals(new String[] { "1.0.0", null }, info.getSocialVersions(Constants.kSocialHub));
		// Facebook and Google Play give a pair of nulls, but MM gives no array at all.
		assertArrayEquals(new String[] { null, null }, info.getSocialVersions(Constants.kSocialFacebook));
		assertArrayEquals(new String[] { null, null }, info.getInAppVersions(Constants.kStoreGooglePlay));
		assertNull(info.getInAppVersions(Constants.kStoreMM));
	}
}
