/*
 * User entity base: subclasses supply account, organization and role ids, and getAttrPairs turns
 * them into identifier/type pairs in that order for authorization checks.
 */
package net.sylaria.common;

import java.util.ArrayList;

/**
 * 用户实体基类：以登录帐号为实体标识，用户、所属机构与所拥有的角色组成授权用的属性键值对
 */
public abstract class A_UserProfile extends A_Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * 登录帐号
	 */
	public abstract String getUserId();

	/**
	 * 所属机构编号
	 */
	public abstract String getUserOrgId();

	/**
	 * 所拥有的角色编号
	 */
	public abstract String[] getRoleID();

	public String getIdentifier() {
		return getUserId();
	}

	public int getEntityType() {
		return I_CommonConstant.ENTITY_USER;
	}

	/**
	 * 授权实体的[标识, 实体类型]对：用户本身、所属机构、所拥有的角色
	 */
	public String[][] getAttrPairs() {
		ArrayList pairs = new ArrayList();
		// Null or empty ids are skipped, so account "u1", no organization and roles {"r1", ""}
		// give {{"u1", user type}, {"r1", role type}}.
		if (getUserId() != null && getUserId().length() > 0)
			pairs.add(new String[] { getUserId(), String.valueOf(I_CommonConstant.ENTITY_USER) });
		if (getUserOrgId() != null && getUserOrgId().length() > 0)
			pairs.add(new String[] { getUserOrgId(), String.valueOf(I_CommonConstant.ENTITY_ORGANIZATION) });
		String[] roles = getRoleID();
		// A null role array adds no pairs.
		for (int i = 0; roles != null && i < roles.length; i++) {
			if (roles[i] != null && roles[i].length() > 0)
				pairs.add(new String[] { roles[i], String.valueOf(I_CommonConstant.ENTITY_ROLE) });
		}
		return (String[][]) pairs.toArray(new String[pairs.size()][]);
	}
}
