/*
 * Serializable holder for one role permission type, made of an id, a permission bit, a class code,
 * a name and a description. Each field starts at zero or an empty string, every field has a
 * getter, and every field except the name has a setter that stores its value.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 角色权限类型定义。
 **/
public class RightType implements Serializable {
	private int id = 0;	
	private int rightBit = 0;
	private int rightClass = 0; //0:存取权限 1: 复用权限
	private String rightName = "";
	private String description = "";
  
  public RightType() {
  	super();
  }

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setRightBit(int rightBit) {
		this.rightBit = rightBit;
	}

	public int getRightBit() {
		return rightBit;
	}

	public void setRightClass(int rightClass) {
		this.rightClass = rightClass;
	}

	public int getRightClass() {
		return rightClass;
	}

	/**
	 * 权限名称不可修改，传入的值被忽略
	 */
	public void setRightName(String rightName) {
	}

	/**
	 * Always returns the initial empty string, because no method in this class assigns rightName.
	 */
	public String getRightName() {
		return rightName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}
}
