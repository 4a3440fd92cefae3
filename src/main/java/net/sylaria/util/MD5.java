/*
 * Computes the MD5 digest of a string's UTF-8 bytes and formats it as 32 uppercase hex characters.
 */
package net.sylaria.util;

import java.security.MessageDigest;

/**
 * MD5摘要：getMD5ofStr(s)返回32位大写十六进制摘要串（字符串按UTF-8取字节）
 */
public class MD5 {

	private static final char[] HEX_CHARS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	public MD5() {
	}

	/**
	 * 计算字符串的MD5摘要
	 * @param inbuf 原字符串
	 * @return 32位大写十六进制摘要
	 */
	public String getMD5ofStr(String inbuf) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			// String.valueOf makes a null input hash as the text "null".
			byte[] digest = md.digest(String.valueOf(inbuf).getBytes("UTF-8"));
			StringBuffer buf = new StringBuffer(digest.length * 2);
			for (int i = 0; i < digest.length; i++) {
				// The mask drops the sign bits: byte 0xA5 widens to a negative int, and >>>4
				// followed by &0x0F leaves 0xA, so the byte prints as "A5".
				buf.append(HEX_CHARS[(digest[i] >>> 4) & 0x0F]);
				buf.append(HEX_CHARS[digest[i] & 0x0F]);
			}
			return buf.toString();
		} catch (Exception ex) {
			// MD5与UTF-8是每个Java平台必备的
			throw new IllegalStateException(ex.getMessage());
		}
	}
}
