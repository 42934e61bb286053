/*
 * Holds static helpers for the billing module: a process-wide set of random nonces and a decoder
 * that turns one of six stored integer rows into a string. Callers create a nonce with
 * createNonce, check it later with isNonceKnown and drop it with removeNonce, and all three share
 * the one static set. getString maps each stored code through a character swap, then passes the
 * bytes to decodeBase64, which reaches the Commons Codec Base64 class by reflection.
 */
package com.daldavel.module.inapp.thirdpartybilling;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashSet;

public class Utility {
	/**
	 * These values index the rows of STRING_SET for getString, so each one must stay within 0 to
	 * 5, the number of rows.
	 */
	public static final int STRING_REQUEST_NAME = 0;
	public static final int STRING_REQUEST_TEST_NAME = 1;
	public static final int STRING_CHECK_NAME = 2;
	public static final int STRING_CHECK_TEST_NAME = 3;
	public static final int STRING_RESTORE_NAME = 4;
	public static final int STRING_RESTORE_TEST_NAME = 5;
	
	/**
	 * Each row holds character codes that getString transforms and then Base64-decodes, and the
	 * row order must match the index constants above.
	 */
	private static final int[][] STRING_SET = {
		{65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 84, 108, 77, 68, 73, 65, 119, 88, 83, 108, 77, 110, 86, 66, 116, 106, 56, 67, 89, 52, 74, 66, 55, 57, 86, 122, 55, 48, 86, 122, 55, 88, 76, 108, 55, 110, 79, 122, 119, 110, 82, 66, 54, 118, 57, 108, 55, 76, 57, 122, 119, 56, 74, 121, 120, 106, 57, 108, 87, 61, 61},
		{65, 104, 114, 57, 67, 100, 79, 86, 108, 54, 114, 76, 67, 54, 113, 85, 66, 115, 52, 78, 121, 77, 76, 83, 66, 99, 52, 74, 66, 55, 57, 89, 68, 120, 109, 85, 121, 55, 48, 84, 108, 55, 68, 86, 66, 55, 68, 83, 122, 115, 48, 74, 65, 103, 118, 74, 65, 55, 48, 56, 68, 99, 48, 80, 68, 103, 118, 84, 121, 55, 102, 89, 68, 99, 49, 61},
		{65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 84, 108, 77, 68, 73, 65, 119, 88, 83, 108, 77, 110, 86, 66, 116, 106, 56, 67, 89, 52, 74, 66, 55, 57, 86, 121, 55, 72, 72, 67, 77, 68, 76, 121, 55, 72, 76, 121, 55, 83, 86, 121, 55, 72, 76, 121, 55, 83, 86},
		{65, 104, 114, 57, 67, 100, 79, 86, 108, 54, 114, 76, 67, 54, 113, 85, 66, 115, 52, 78, 121, 77, 76, 83, 66, 99, 52, 74, 66, 55, 57, 89, 68, 120, 109, 85, 121, 55, 48, 84, 108, 55, 110, 79, 121, 120, 106, 78, 122, 119, 110, 79, 122, 119, 110, 82, 108, 55, 110, 79, 122, 119, 110, 82, 108, 87, 61, 61},
		{65, 104, 114, 57, 67, 104, 109, 51, 108, 89, 48, 84, 108, 77, 68, 73, 65, 119, 88, 83, 108, 77, 110, 86, 66, 116, 106, 56, 67, 89, 52, 74, 66, 55, 57, 86, 67, 77, 118, 90, 68, 103, 48, 89, 122, 115, 48, 78, 122, 120, 114, 83, 65, 120, 110, 57},
		{65, 104, 114, 57, 67, 100, 79, 86, 108, 54, 114, 76, 67, 54, 113, 85, 66, 115, 52, 78, 121, 77, 76, 83, 66, 99, 52, 74, 66, 55, 57, 89, 68, 120, 109, 85, 121, 55, 48, 84, 108, 54, 106, 76, 67, 54, 114, 86, 67, 77, 117, 86, 122, 55, 118, 57, 66, 103, 76, 90, 68, 97, 61, 61},
	};

	private static final SecureRandom RANDOM = new SecureRandom();
	
    /** Nonces that have been created and not yet removed */
    private static HashSet<Long> mNonces = new HashSet<Long>();
    
    /** 
     * Generates a nonce (a random number used once) and remembers it.
     */
    public static long createNonce() {
        // This is a 64-bit value from SecureRandom. A repeat of a live nonce is not checked for,
        // and the set would simply keep one copy.
        long nonce = RANDOM.nextLong();
        mNonces.add(Long.valueOf(nonce));
        return nonce;
    }
    
    /**
     * Remove (consume) a nonce from the local store
     */
    public static void removeNonce(long nonce) {
    	// A nonce that is not in the set is ignored, so removing the same nonce twice does nothing
    	// the second time.
    	if (mNonces.contains(nonce)) {
    		mNonces.remove(nonce);
    	}
    }
    
    /**
     * Checks if the nonce matches one that we generated.
     * @param nonce the nonce to check
     * @return true if we generated this nonce
     */
    public static boolean isNonceKnown(long nonce) {
    	return mNonces.contains(Long.valueOf(nonce));
    }
    
    public static String getString(int stringNumber) {
    	String ret = "";

    	// Each byte has its letter case swapped and its digits reversed. For example, 'A' (0x41)
    	// becomes 'a' (0x61), 'q' (0x71) becomes 'Q' (0x51), and '3' (0x33) becomes 0x69-0x33 =
    	// 0x36, which is '6'. Bytes such as '+', '/' and '=' pass through unchanged.
    	byte[] buf = new byte[STRING_SET[stringNumber].length];
    	for(int i=0; i<STRING_SET[stringNumber].length; i++) {
    		byte temp = (byte)STRING_SET[stringNumber][i];
    		if(temp >= 0x41 && temp <= 0x5A) {
    			temp += 0x20;
    		}
    		else if(temp >= 0x61 && temp <= 0x7A) {
    			temp -= 0x20;
    		}
    		else if(temp >= 0x30 && temp <= 0x39) {
    			temp = (byte)(0x69 - temp);
    		}
    		buf[i] = temp;
    	}
    	
    	// If the UTF-8 conversion throws, the method returns the empty string it started with.
    	try {
			ret = new String(decodeBase64(buf), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
    	
    	return ret;
    }
    
    public static byte[] decodeBase64(byte[] base64Data) {
    	byte[] buf = null;
    	
    	try {
			// The class is loaded by name at runtime, so this code needs no compile-time link to
			// Commons Codec. If the class or method cannot be found, the exception is printed and
			// null is returned.
			Class<?> Base64 = Class.forName("org.apache.commons.codec.binary.Base64");
			Class<?>[] parameterTypes = { byte[].class };
	    	Method decodeBase64 = Base64.getMethod("decodeBase64", parameterTypes);
			
	    	// decodeBase64 is a static method, so the receiver passed to invoke is ignored.
	    	buf = (byte[]) decodeBase64.invoke(Base64, new Object[] { base64Data });
		} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return buf;
    }
}
