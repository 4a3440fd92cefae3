/*
 * Serializable record of one member of a role. It holds the role id, the user's id, login id and
 * name, an organization id and a hierarchy name. Every member is a plain get/set pair with no
 * checks, and each field starts at 0 or null.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class RoleMember implements Serializable {

  private int roleId;
  private int userId;
  private String loginId;
  private int organizeId;
  private String userName;
  private String hierarchyName;

  public RoleMember() {
    super();
  }

  public void setUserId(int id) {
    this.userId = id;
  }
  public int getUserId() {
    return userId;
  }

  public void setUserName(String name) {
    this.userName=name;
  }
  public String getUserName() {
    return this.userName;
  }

  public void setHierarchyName(String name) {
    this.hierarchyName=name;
  }
  public String getHierarchyName() {
    return this.hierarchyName; 
  }

  public void setOrganizeId(int id) {
    this.organizeId=id;
  }
  public int getOrganizeId() {
    return this.organizeId;
  }

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public int getRoleId() {
		return roleId;
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public String getLoginId() {
		return loginId;
	}
}
