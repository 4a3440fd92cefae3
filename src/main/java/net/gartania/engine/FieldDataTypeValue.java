package net.gartania.engine;

/**
 * 字段值及其数据类型(1 整数，2 字符串，8 日期，16 文本，64 二进制，128 时间戳，256 小数)
 */
public class FieldDataTypeValue {

	int dataType;

	Object value;

	public void setDataType(int dataType) {
		this.dataType = dataType;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getValue() {
		return value;
	}
}
