/*
 * Holds the submitted values of one field across rows, where the field may be an ordinary form
 * value or a file upload. Plain values are kept in columnValues by row index. For file controls
 * (control type 11), the row index goes through fileIndex to the uploaded file. Those bytes are
 * returned as they are, or, for field type 64, decoded as text with the configured save encoding.
 */
package net.gartania.engine.control.unit;

import java.io.Serializable;

import net.gartania.engine.common.I_Field;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.util.Configuration;

/**
 * 未知字段类型的数据结构。<br>
 */
public class UnfixedField implements I_Field, Serializable {
	private static final long serialVersionUID = -1L;
	/**
	 * Read once when the class loads and used for every conversion between bytes and text.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	protected UnfixedField() {
	}

	protected UnfixedField relatedField = null;
	protected boolean extendField = false;
	protected UpFiles files;
	protected String[] columnValues;
	/**
	 * Maps a row index to the position of that row's file in files; when it is null, file values
	 * come back as null.
	 */
	protected int[] fileIndex = null;
	protected String fieldAlias;
	private String fieldName;
	protected int fieldType;
	protected String formControlName;
	protected int formControlType;
	protected boolean _isCodeItem;

	/**
	 * For file controls the bytes come from the upload; otherwise the row's text is encoded with
	 * the save encoding, and a null value stays null.
	 */
	public byte[] getBytesValue(int index) throws Exception {
		if (formControlType == 11) {
			byte[] bt = null;
			if (fileIndex != null)
				bt = files.getUpFileIncNull(fileIndex[index]).getBytes();
			return bt;
		}
		if (columnValues[index] == null)
			return null;
		return columnValues[index].getBytes(saveEncoding);
	}

	public int valuesLength() {
		if (columnValues == null)
			return 0;
		return columnValues.length;
	}

	public String getFieldValue() {
		try {
			// Shortcut for row 0; errors are printed and turned into null.
			return this.getValue(0);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public void setFieldValue(int index, String value) throws Exception {
		columnValues[index] = value;
	}

	public String getValue(int index) throws Exception {
		// 文件控件上传的二进制字段，按保存编码转为字符串
		if (this.formControlType == 11
				&& this.fieldType == 64) {
			byte[] bt = null;
			if (fileIndex != null)
				bt = files.getUpFileIncNull(fileIndex[index]).getBytes();
			if (bt == null)
				return null;
			return new String(bt, saveEncoding);
		}
		return columnValues[index];
	}

	public String getFieldAlias() {
		return this.fieldAlias;
	}

	public int getFieldType() {
		return this.fieldType;
	}

	public int getFormControlType() {
		return this.formControlType;
	}

	/**
	 * 获取不带别名前缀的字段名称
	 * @return String
	 */
	public String getFieldName() {
		// Caches the part after the first dot of the alias; an alias without a dot is used whole,
		// since indexOf gives -1 and the substring starts at 0.
		if (fieldName == null) {
			int pos = fieldAlias.indexOf(".");
			fieldName = fieldAlias.substring(pos + 1);
		}
		return this.fieldName;
	}

	/**
	 * 检查字段值是否为空
	 * @param index int
	 * @return boolean
	 */
	public boolean isEmptyValue(int index) {
		if (columnValues == null) {
			// 必须载入数据，否则columnValues=null
			return true;
		}
		// A file control counts as empty when it has no file or the file has no bytes.
		if (formControlType == 11) {
			byte[] bt = null;
			if (fileIndex != null)
				bt = files.getUpFileIncNull(fileIndex[index]).getBytes();
			if (bt == null || bt.length == 0)
				return true;
			return false;
		}
		else if (index < columnValues.length && columnValues[index] != null
				&& !columnValues[index].equals("")) {
			return false;
		}
		return true;
	}

	public UnfixedField getRelatedField() {
		return relatedField;
	}

	public boolean isExtendField() {
		return extendField;
	}

}
