/*
 * Plain bean for a tree node referenced during export. It holds the id, parent id, name and
 * hierarchy code, all as strings, and these are set and read only through its accessors.
 */
package net.zalrovia.impexp;

/**
 * 导出时引用的资源或目录节点(编号为字符串)
 */
public class ExportObject {

	private String id;
	private String parentId;
	private String name;
	private String hierarchy;

	public ExportObject() {
		super();
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getParentId() {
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

}
