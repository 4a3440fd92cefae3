/*
 * Role entity base: subclasses supply the role id, which serves as the identifier and forms the
 * single attribute pair tagged with the role entity type.
 */
package net.sylaria.common;

/**
 * 角色实体基类：以角色编号为实体标识
 */
public abstract class A_Role extends A_Entity {

	private static final long serialVersionUID = 1L;

	/**
	 * 角色编号
	 */
	public abstract String getRoleId();

	public String getIdentifier() {
		return getRoleId();
	}

	public int getEntityType() {
		return I_CommonConstant.ENTITY_ROLE;
	}

	/**
	 * {{角色编号, 实体类型}}
	 */
	public String[][] getAttrPairs() {
		return new String[][] { { getRoleId(), String.valueOf(I_CommonConstant.ENTITY_ROLE) } };
	}
}
