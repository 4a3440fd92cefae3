/*
 * Each instance fixes one random UUID when it is constructed and returns its 36-character text.
 */
package net.sylaria.util;

import java.util.UUID;

/**
 * 唯一标识：new GUID().toString()返回一个随机生成的全局唯一串(36位)
 */
public class GUID {

	private final String guid;

	public GUID() {
		this.guid = UUID.randomUUID().toString();
	}

	public String toString() {
		return this.guid;
	}
}
