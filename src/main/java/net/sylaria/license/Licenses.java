/*
 * Base64-encodes the UTF-8 bytes of a string, so "abc" gives "YWJj"; null is not accepted.
 */
package net.sylaria.license;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * 授权工具
 */
public class Licenses {

	/**
	 * 字符串(UTF-8)的base64编码
	 */
	public static String base64Encoder(String value) {
		return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
	}
}
