/*
 * Serializable holder for one organization unit: ids, name, a hierarchy code, type, contact
 * details, level, description and state, plus two helpers that read the hierarchy code. Setters
 * store values unchanged; only the helpers derive anything.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 组织机构(部门)
 */
public class Organize implements Serializable {

	private int organizeId;
	private int parentId;
	private String name;
	private String hierarchy;
	private int type;
	private String principal;		//负责人
	private String linkman;			//联系人
	private String contact;			//联系方式
	private String address;
	private String organLevel;		//机构级别
	private String description;
	private int state;

	/**
	 * Leaves every field null or 0 until its setter is called.
	 */
	public Organize() {
		super();
	}

	/**
	 * 获取该节点层次结构中的长度
	 */
	public int getHierarchyLen() {
		// Requires hierarchy to be set; with a null hierarchy this throws NullPointerException.
		return this.hierarchy.length();
	}

	/**
	 * 获取父节点的层次编码
	 */
	public String getParentHierarchy() {
		// Drops the last three characters, so "001004007" gives "001004", while null or a code of
		// three characters or fewer gives the empty string.
		if (hierarchy == null || hierarchy.length() <= 3)
			return "";
		else
			return hierarchy.substring(0, hierarchy.length() - 3);
	}

	public void setOrganizeId(int organizeId) {
		this.organizeId = organizeId;
	}

	public int getOrganizeId() {
		return organizeId;
	}

	/**
	 * The parent id is stored as given; nothing here checks it against the hierarchy code.
	 */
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

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getPrincipal() {
		return principal;
	}

	public void setLinkman(String linkman) {
		this.linkman = linkman;
	}

	public String getLinkman() {
		return linkman;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getContact() {
		return contact;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	public void setOrganLevel(String organLevel) {
		this.organLevel = organLevel;
	}

	public String getOrganLevel() {
		return organLevel;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getState() {
		return state;
	}

}
