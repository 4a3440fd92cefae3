/*
 * Value holder for a system function item; its fields are private and have no setters, so they
 * keep the values passed to the constructor.
 */
package net.sylaria.common;

/**
 * 系统功能项(SysItemDefine)
 */
public class SystemItem {

	private int id;

	private String name;

	private int bitValue;

	private String icon1;

	private String icon2;

	private String description;

	public SystemItem(int id, String name, int bitValue, String icon1, String icon2, String description) {
		this.id = id;
		this.name = name;
		this.bitValue = bitValue;
		this.icon1 = icon1;
		this.icon2 = icon2;
		this.description = description;
	}
}
