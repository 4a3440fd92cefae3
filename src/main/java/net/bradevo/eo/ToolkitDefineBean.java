/*
 * Describes one tool entry of a site as a serializable JavaBean: an id, the owning site id, a
 * name, a query string and a condition.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * <p>Description: 工具表的实体类</p>
 */
public class ToolkitDefineBean implements Serializable{
	/**
	 * 主键
	 */
	private int id = 0 ;

	/**
	 * 站点ID
	 */
	private int siteId;

	/**
	 * 工具名称
	 */
	private String toolKitName = "";
	/**
	 * 查询语句
	 */
	private String queryURL = "";

	/**
	 * 条件
	 */
	private String condition = "";

	public String getCondition() {
		return condition;
	}

	public int getId() {
		return id;
	}

	public String getQueryURL() {
		return queryURL;
	}
	public String getToolKitName() {
		return toolKitName;
	}

	/**
	 * Null becomes an empty string here and in the name and query setters, so those three getters
	 * never return null.
	 */
	public void setCondition(String condition) {
		this.condition = condition == null? "":condition;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setQueryURL(String queryURL) {
		this.queryURL = queryURL==null? "":queryURL;
	}

	public void setToolKitName(String toolKitName) {
		this.toolKitName = toolKitName==null? "":toolKitName;
	}


	/**
	 * siteId has no initializer, so it reads 0 until setSiteId runs.
	 */
	public int getSiteId() {
		return siteId;
	}

	public void setSiteId(int siteId) {
		this.siteId = siteId;
	}
}
