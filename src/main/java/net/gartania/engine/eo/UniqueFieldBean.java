/*
 * Names one field whose values must stay unique, by table name, field name and int field type, and
 * only stores these through plain accessors.
 */
package net.gartania.engine.eo;

/**
 * 需要唯一性校验的字段(表名、字段名、字段类型)
 */
public class UniqueFieldBean {

	private String tableName = null;

	private String fieldName = null;

	private int fieldType = 0;

	public String getTableName() {
		return tableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
	}
}
