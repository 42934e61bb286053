package com.daldavel.module.crypt;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps small secrets, such as tokens, unreadable at rest: AES with a 128-bit key made from the
 * given key bytes, and the hex and UTF-8 conversions around it. Null in gives null out.
 */
public class Crypt
{
	public static byte[] Encrypt(byte[] data, byte[] key)
	{
		return crypt(Cipher.ENCRYPT_MODE, data, key);
	}

	public static byte[] Decrypt(byte[] data, byte[] key)
	{
		return crypt(Cipher.DECRYPT_MODE, data, key);
	}

	private static byte[] crypt(int mode, byte[] data, byte[] key)
	{
		if (data == null || key == null)
			return null;
		try
		{
			// SHA-256 gives 32 bytes and the first 16 make the AES-128 key, so a key of any length
			// works: 5 bytes in still give a 16-byte key.
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(key);
			// With PKCS5 padding the output is the input rounded up to 16 bytes, a whole extra
			// block when it is already aligned: 16 bytes in give 32 out.
			Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(digest, 0, 16, "AES"));
			return cipher.doFinal(data);
		}
		catch (Exception e)
		{
			// A wrong key or damaged data on decrypt ends here, as null.
			e.printStackTrace();
			return null;
		}
	}

	public static String byteArrayToHex(byte[] bytes)
	{
		if (bytes == null)
			return null;
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
			hex.append(String.format("%02x", b));
		return hex.toString();
	}

	public static byte[] hexToByteArray(String hex)
	{
		if (hex == null)
			return null;
		// An odd length drops the last digit; a non-hex pair throws NumberFormatException.
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	public static byte[] str2byt(String text)
	{
		return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
	}

	public static String byt2str(byte[] bytes)
	{
		return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
	}
}
