/*
 * Serializable record for a role with its id, name, system mark, class id and description. The id
 * is kept both as an int and as a string.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class Role implements Serializable {
	private int roleId;
	private String strRoleId ;
	private String roleName;
	private String systemMark;
  private int roleClassId;
	private String description;
  

  public Role() {
  	super();
  }
  public void setRoleClassId(int value) {
  	this.roleClassId = value;
  }
  public int getRoleClassId() {
    return this.roleClassId;
  }
  
	/**
	 * Writes the int and its decimal text together: setRoleId(12) makes getRoleID return "12". A
	 * later setRoleID call replaces only the string, after which getRoleId and getRoleID can
	 * disagree.
	 */
	public void setRoleId(int roleId) {
		this.roleId = roleId;
		this.strRoleId = new StringBuffer(String.valueOf(roleId)).toString();
	}

	public int getRoleId() {
		return roleId;
	}
	
	public String getRoleID() {
		return this.strRoleId ;
	}
	public void setRoleID(String roleId) {
		this.strRoleId = roleId;
	}


	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
	public String getRoleName() {
		return roleName;
	}

	public void setSystemMark(String systemMark) {
		this.systemMark = systemMark;
	}
	public String getSystemMark() {
		return systemMark;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
}
