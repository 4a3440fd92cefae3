/*
 * Records a custom mark found in a compiled template: its name, a type code derived from its
 * two-character prefix, and its start and end positions in the content.
 */
package net.gartania.engine;

import net.sylaria.common.I_CustomConstant;

/**
 * 编译后模板中的自定义标记(名称、类型及在内容中的起止位置)
 */
public class CustomMark {

	private String name = null;

	/**
	 * -1 means no type has been recognised, both before setType runs and after it fails to match.
	 */
	private int type = -1;

	private int startPosition = 0;

	private int endPosition = 0;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	/**
	 * 根据标记前缀(^B、$B、$H、F_、C_、V_、S_)设置标记类型
	 * @param mark 标记内容
	 */
	public void setType(String mark) {
		// The type is reset first, so a null mark, a mark shorter than two characters or an
		// unknown prefix leaves -1 instead of a previous value.
		type = -1;
		if (mark == null || mark.length() < 2)
			return;
		// Only the first two characters count, and they are upper-cased, so "f_name" is compared
		// as "F_".
		String prefix = mark.substring(0, 2).toUpperCase();
		if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_PRE_BODY))
			type = I_CustomConstant.CUSTOM_TYPE_PRE_BODY;
		else if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_END_BODY))
			type = I_CustomConstant.CUSTOM_TYPE_END_BODY;
		else if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_END_HTML))
			type = I_CustomConstant.CUSTOM_TYPE_END_HTML;
		else if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_FIELD))
			type = I_CustomConstant.CUSTOM_TYPE_FIELD;
		else if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_COMPONENT))
			type = I_CustomConstant.CUSTOM_TYPE_COMPONENT;
		else if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_VARIABLE))
			type = I_CustomConstant.CUSTOM_TYPE_VARIABLE;
		else if (prefix.equals(I_CustomConstant.STR_CUSTOM_TYPE_REPLACE))
			type = I_CustomConstant.CUSTOM_TYPE_REPLACE;
	}

	public int getStartPosition() {
		return startPosition;
	}

	public void setStartPosition(int startPosition) {
		this.startPosition = startPosition;
	}

	public int getEndPosition() {
		return endPosition;
	}

	public void setEndPosition(int endPosition) {
		this.endPosition = endPosition;
	}
}
