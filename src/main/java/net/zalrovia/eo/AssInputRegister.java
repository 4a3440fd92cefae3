/*
 * Serializable holder for a code-table registration: identifiers, names, the main and item table
 * names, and an int flag, each stored unchanged by its setter.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 辅助输入(代码表)注册信息
 */
public class AssInputRegister implements Serializable {

	/**
	 * No serialVersionUID is declared, so the runtime derives one from the class shape, and
	 * changing the fields changes that id.
	 */
	private String id;
	private String alias;
	private String cnName;
	private String cnTableName;
	private String tableName;
	private String itemTableName;
	private int isDeptRelative;	//是否与部门相关

	/**
	 * The no-argument constructor leaves every field null or 0.
	 */
	public AssInputRegister() {
		super();
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public void setCnTableName(String cnTableName) {
		this.cnTableName = cnTableName;
	}

	public String getCnTableName() {
		return cnTableName;
	}

	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	public String getTableName() {
		return tableName;
	}

	public void setItemTableName(String itemTableName) {
		this.itemTableName = itemTableName;
	}

	public String getItemTableName() {
		return itemTableName;
	}

	public void setIsDeptRelative(int isDeptRelative) {
		this.isDeptRelative = isDeptRelative;
	}

	public int getIsDeptRelative() {
		return isDeptRelative;
	}

}
