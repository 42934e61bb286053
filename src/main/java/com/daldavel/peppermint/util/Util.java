package com.daldavel.peppermint.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The environment check: what it found is kept in environmentFlags as one "1" or "0" per probe, in probe order
 * (emulator process, mouse module, x86 processor); null until the check has run.
 */
public class Util
{
	/**
	 * volatile, so the check thread's write shows on other threads. Example: "010" means only the
	 * mouse module probe found something.
	 */
	static volatile String environmentFlags = null;

	/**
	 * Runs the check on a thread of its own.
	 */
	public static void checkEnvironment()
	{
		// Returns at once, and environmentFlags stays null until the thread has finished.
		new Thread(new EnvironmentCheck()).start();
	}

	/**
	 * Runs the command through sh -c and tells whether its output holds any of the markers.
	 */
	static boolean outputContains(String command, String[] markers) throws IOException, InterruptedException
	{
		// Error output is merged in, so markers printed to stderr count too.
		Process process = new ProcessBuilder("sh", "-c", command).redirectErrorStream(true).start();
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		InputStream in = process.getInputStream();
		byte[] buffer = new byte[1024];
		// Reads to the end of the stream before waitFor, so a full pipe cannot block the process.
		for (int n; (n = in.read(buffer)) > 0; )
			output.write(buffer, 0, n);
		process.waitFor();
		// Decoded with the platform's default charset.
		String text = output.toString();
		for (String marker : markers)
			if (text.contains(marker))
				return true;
		return false;
	}

	static String flagOf(boolean found)
	{
		return found ? "1" : "0";
	}
}
