/*
 * Abstract root of the entity types, adding only a serialization version id.
 */
package net.sylaria.common;

/**
 * 实体基类
 */
public abstract class A_Entity implements I_Entity {

	private static final long serialVersionUID = 1L;

}
