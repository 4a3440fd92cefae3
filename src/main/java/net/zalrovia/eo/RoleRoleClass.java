/*
 * Serializable pairing of a role id with a role class id, kept through plain get/set pairs.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class RoleRoleClass implements Serializable {

	private int roleClassId;
	private int roleId;
	
  public RoleRoleClass() {
    super();
  }

	public void setRoleClassId(int roleClassId) {
		this.roleClassId = roleClassId;
	}

	public int getRoleClassId() {
		return roleClassId;
	}

	public void setRoleId(int roleId) {
		this.roleId = roleId;
	}

	public int getRoleId() {
		return roleId;
	}

}
