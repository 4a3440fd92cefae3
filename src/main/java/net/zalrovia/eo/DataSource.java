package net.zalrovia.eo;

import java.io.Serializable;

public class DataSource implements Serializable {

	public DataSource() {

	}

	/**
	 * 使用的数据库用的驱动程序
	 */
	private String db_Driver;

	/**
	 * 数据库的URL地址
	 */
	private String db_Url;

	/**
	 * 登录数据库的用户名
	 */
	private String db_User;

	/**
	 * 登录数据库的用户口令
	 */
	private String db_Password;

	/**
	 * 所要查询的数据库中表的类型
	 */
	private String tabType = "0";

	/**
	 * 定义过滤用户自定义表所用的过滤的正则表达式
	 */
	private String regExp_Filter;

	/**
	 * 数据库的名称
	 */
	private String db_name;

	/**
	 * 数据库的类型
	 */
	private String db_Type;

	/**
	 * @return Returns the db_Driver.
	 */
	public String getDb_Driver() {
		return db_Driver;
	}

	/**
	 * @param db_Driver
	 *            The db_Driver to set.
	 */
	public void setDb_Driver(String db_Driver) {
		this.db_Driver = db_Driver;
	}

	/**
	 * @return Returns the db_Url.
	 */
	public String getDb_Url() {
		return db_Url;
	}

	/**
	 * @param db_Url
	 *            The db_Url to set.
	 */
	public void setDb_Url(String db_Url) {
		this.db_Url = db_Url;
	}

	/**
	 * @return Returns the db_User.
	 */
	public String getDb_User() {
		return db_User;
	}

	/**
	 * @param db_User
	 *            The db_User to set.
	 */
	public void setDb_User(String db_User) {
		this.db_User = db_User;
	}

	/**
	 * @return Returns the db_Password.
	 */
	public String getDb_Password() {
		return db_Password;
	}

	/**
	 * @param db_Password
	 *            The db_Password to set.
	 */
	public void setDb_Password(String db_Password) {
		this.db_Password = db_Password;
	}

	/**
	 * @return Returns the tabType.
	 */
	public String getTabType() {
		return tabType;
	}

	/**
	 * @param tabType
	 *            The tabType to set.
	 */
	public void setTabType(String tabType) {
		this.tabType = tabType;
	}

	public String getRegExp_Filter() {
		return regExp_Filter;
	}

	public void setRegExp_Filter(String regExp_Filter) {
		this.regExp_Filter = regExp_Filter;
	}

	public String getDb_name() {
		return db_name;
	}

	public void setDb_name(String db_name) {
		this.db_name = db_name;
	}

	/**
	 * @return Returns the db_Type.
	 */
	public String getDb_Type() {
		return db_Type;
	}

	/**
	 * @param db_Type
	 *            The db_Type to set.
	 */
	public void setDb_Type(String db_Type) {
		this.db_Type = db_Type;
	}

}
