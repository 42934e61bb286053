package com.daldavel.module.util;

/**
 * A version string made from its parts: major.minor.build[-status].revision, e.g. "1.0.4.0" or
 * "1.0.4-beta.2".
 */
public class VersionEx
{
	private final String version;

	public VersionEx(int major, int minor, int build, String status, int revision)
	{
		StringBuilder builder = new StringBuilder();
		builder.append(major).append('.').append(minor).append('.').append(build);
		if (status != null && status.length() != 0)
			builder.append('-').append(status);
		version = builder.append('.').append(revision).toString();
	}

	@Override
	public String toString()
	{
		return version;
	}
}
