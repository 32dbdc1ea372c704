/*
 * Converts text to and from Base64 using GB2312 bytes, plus a decode that returns raw bytes; null
 * input returns null, and errors are printed rather than thrown.
 */
package com.renvodor.util;

import java.io.UnsupportedEncodingException;

import org.jivesoftware.smack.util.Base64;

public class Base64Util {
	private static final String CharsetName="gb2312";
	public static String encode(String text) { 
		if(text==null)
			return null;
		String encodedString="";
		try {
			encodedString=Base64.encodeBytes(text.getBytes(CharsetName));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return encodedString;
	}
	
	public static String decode(String encoded) {
		if(encoded==null)
			return null;
		String decodeString="";
		byte[] bEncode;
		try {
			bEncode = Base64.decode(encoded);
			// Malformed input leaves decodeString empty, so callers get an empty string, not null.
			decodeString=new String(bEncode,CharsetName);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return decodeString; 
	}
	
	public static byte[] decodeToByte(String encoded) {
		if(encoded==null)
			return null;
		byte[] bEncode=null;
		try {
			bEncode = Base64.decode(encoded);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		// Null here means either null input or a failed decode.
		return bEncode;
	} 	
 }
