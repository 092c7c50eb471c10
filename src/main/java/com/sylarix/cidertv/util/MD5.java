/*
 * Hashes strings with MD5 through one lazily created shared MessageDigest, returning raw bytes
 * from digest or lowercase hex from hexDigest.
 */
package com.sylarix.cidertv.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	private static MD5 mMD5;
	private MessageDigest mMessageDigest;
	
	private MD5() throws NoSuchAlgorithmException {
		mMessageDigest = MessageDigest.getInstance("MD5");
	}
	
	public static MD5 getInstance() throws NoSuchAlgorithmException {
		if (mMD5 == null) {
			mMD5 = new MD5();
		}
		return mMD5;
	}
	
	public byte[] digest(String input) {
		byte[] result = new byte[] {};
		if (mMessageDigest != null) {
			result = mMessageDigest.digest(input.getBytes());
		}
		return result;
	}
	
	public String hexDigest(String input) {
		byte[] result = new byte[] {};
		if (mMessageDigest != null) {
			result = mMessageDigest.digest(input.getBytes());
		}
		
		StringBuilder hexhash = new StringBuilder();
        for (byte data : result) {
          // Masking with 0xFF maps negative bytes to 0..255, so -1 gives "ff", not "ffffffff".
          final String h = Integer.toHexString(0xFF & data);
          // Zero-pads values below 0x10, e.g. 0x0a becomes "0a", so each byte yields two hex
          // characters.
          if ((0xFF & data) < 0x10) {
      	    hexhash.append("0");
        	hexhash.append(h);  
          }
          else
        	  hexhash.append(h);
        }
        return hexhash.toString();
	}
}
