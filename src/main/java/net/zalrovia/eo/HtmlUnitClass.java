/*
 * Extends RoleClass with one string type field behind a plain getter and setter.
 */
package net.zalrovia.eo;

/**
 * 页面组件分类(树节点: id, parentId, name, hierarchy)及其组件类型
 */
public class HtmlUnitClass extends RoleClass {

	private String type;

	public HtmlUnitClass() {
		super();
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getType() {
		return type;
	}

}
