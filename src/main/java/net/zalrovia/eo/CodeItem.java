/*
 * Serializable holder for one code-table entry: numeric id, code, item name, type, pinyin short
 * code and department code, each stored unchanged by its setter.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 代码表中的代码项
 */
public class CodeItem implements Serializable {

	private int id;
	private String code;
	private String itemName;
	private int itemType;
	private String pyName;		//拼音简码
	private String deptCode;	//部门代码

	/**
	 * Fields stay null or 0 until set; no serialVersionUID is declared, so the runtime derives
	 * one.
	 */
	public CodeItem() {
		super();
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setItemname(String itemName) {
		this.itemName = itemName;
	}

	public String getItemName() {
		return itemName;
	}

	public void setItemType(int itemType) {
		this.itemType = itemType;
	}

	public int getItemType() {
		return itemType;
	}

	public void setPyName(String pyName) {
		this.pyName = pyName;
	}

	public String getPyName() {
		return pyName;
	}

	public void setDeptCode(String deptCode) {
		this.deptCode = deptCode;
	}

	public String getDeptCode() {
		return deptCode;
	}

}
