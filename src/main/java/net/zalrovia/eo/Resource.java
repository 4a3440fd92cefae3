/*
 * Serializable bean for one resource node in a tree, linked to its parent by parentId and placed
 * by a hierarchy code whose last three characters are the node's own segment. Apart from plain
 * accessors, only the two hierarchy helpers derive values.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 资源(菜单/服务/应用)
 */
public class Resource implements Serializable {

	private int id;
	/**
	 * Id of the parent node. The parent's hierarchy code comes from hierarchy, not from this
	 * value.
	 */
	private int parentId;
	private String name;
	private String hierarchy;
	private String url;
	private String resourceIcon;
	private int accessMethod;
	private String creator;
	private String createTime;
	private String systemMark;
	private int isApp;
	private String description;

	public Resource() {
		super();
	}

	/**
	 * 获取该节点层次结构中的长度
	 */
	public int getHierarchyLen() {
		// Needs hierarchy to be set, because length() is called on it with no null check. For
		// example, "001002" gives 6.
		return this.hierarchy.length();
	}

	/**
	 * 获取父节点的层次编码
	 */
	public String getParentHierarchy() {
		// Drops the last three characters, so "001002" gives "001". A null code, or one of three
		// characters or fewer, is treated as a root and gives an empty string.
		if (hierarchy == null || hierarchy.length() <= 3)
			return "";
		else
			return hierarchy.substring(0, hierarchy.length() - 3);
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setParentId(int parentId) {
		this.parentId = parentId;
	}

	public int getParentId() {
		return parentId;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setHierarchy(String hierarchy) {
		this.hierarchy = hierarchy;
	}

	public String getHierarchy() {
		return hierarchy;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public void setResourceIcon(String resourceIcon) {
		this.resourceIcon = resourceIcon;
	}

	public String getResourceIcon() {
		return resourceIcon;
	}

	public void setAccessMethod(int accessMethod) {
		this.accessMethod = accessMethod;
	}

	public int getAccessMethod() {
		return accessMethod;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setSystemMark(String systemMark) {
		this.systemMark = systemMark;
	}

	public String getSystemMark() {
		return systemMark;
	}

	public void setIsApp(int isApp) {
		this.isApp = isApp;
	}

	public int getIsApp() {
		return isApp;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

}
