/*
 * Serializable node of a role class tree, holding its id, parent id, name, hierarchy code,
 * resource id and state. Two derived getters read the hierarchy code's length and cut off its last
 * level.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class RoleClass implements Serializable {

	private int id=0; 	  				//=0 为默认
	private int parentId;
	private String name;
	private String hierarchy;
	private String resId;
	private int state;
	
  public RoleClass() {
    super();
  }
  /**
   * 获取该节点层次结构中的长度
   */
  public int getHierarchyLen() {
    // Precondition: hierarchy must have been set, since it is read here without a null check.
    return this.hierarchy.length();
  }
  
  /**
   * 获取父节点的层次编码
   */
  public String getParentHierarchy() {
    // Treats the last three characters as this node's own level: "001004" gives "001". A null
    // code, or one of three characters or fewer, gives "".
    if (hierarchy==null || hierarchy.length()<=3 )
      return "";
    else
      return hierarchy.substring(0,hierarchy.length()-3);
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

	public void setResId(String resId) {
		this.resId = resId;
	}

	public String getResId() {
		return resId;
	}
	
	public int getState() {
		return this.state;
	}
	public void setState(int intState) {
		this.state = intState;
	}

}
