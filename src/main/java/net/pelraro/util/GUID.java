/*
 * Adds nextGUID, which returns a new identifier's 36-character text as bytes.
 */
package net.pelraro.util;

/**
 * 唯一标识，与net.sylaria.util.GUID相同；nextGUID()以字节形式返回一个新标识
 */
public class GUID extends net.sylaria.util.GUID {

	public static byte[] nextGUID() {
		return new GUID().toString().getBytes();
	}
}
