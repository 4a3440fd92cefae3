/*
 * Abstract base for organization entities that declares nothing beyond its version id.
 */
package net.sylaria.common;

/**
 * 组织机构实体基类
 */
public abstract class A_Organization extends A_Entity {

	private static final long serialVersionUID = 1L;

}
