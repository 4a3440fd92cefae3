/*
 * Describes a list column: settable type code, alias, source field, plus code-item and
 * zero-display flags.
 */
package net.gartania.engine.common;

public interface I_ListItem {
	public int getFieldType();

	public void setFieldType(int fieldType);

	public String getFieldAlias();

	public String getUsingField();

	public boolean isCodeItem();

	public boolean showZeroValue();
}
