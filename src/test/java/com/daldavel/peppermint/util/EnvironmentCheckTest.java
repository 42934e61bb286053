package com.daldavel.peppermint.util;

import static org.junit.Assert.assertEquals;

import com.daldavel.module.AppTestCase;

import org.junit.Test;

public class EnvironmentCheckTest extends AppTestCase
{
	@Test
	public void theHubStartsTheCheckAndItFlagsThisMachine() throws Exception
	{
		waitFor(() -> Util.environmentFlags != null);
		String arch = System.getProperty("os.arch");
		// There are three flags, and the third is '1' only on an x86 or amd64 JVM.
		boolean x86 = arch.contains("86") || arch.contains("amd");
		assertEquals(3, Util.environmentFlags.length());
		assertEquals(x86 ? '1' : '0', Util.environmentFlags.charAt(2));
	}
}
