/*
 * Serializable record for one right type of an application resource. It holds the resource and
 * system it belongs to, its display order, name and bit value, how it was created and its class.
 * All members are plain get/set pairs with no checks. Every field starts at Java's default of 0 or
 * null.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 该类对应的资源类型等同于"应用"资源类型
 */

public class ResourceRightType implements Serializable {

  private int resourceId;					//应用资源Id
  private String systemMark;		//系统标识
  private int sequenceId;				//权限类型顺序号，权限显示顺序
  private String rightName;
  /**
   * Stored exactly as given; the setter checks neither the range nor that the value is a single
   * bit.
   */
  private int rightBit;
  private int creatMethod;				//创建方式. 0: 系统定制; 1:配置增加
  private int rightClass; //权限种类： 0 系统功能 

  public ResourceRightType() {
    super();
  }

	public void setSequenceId(int sequenceId) {
		this.sequenceId = sequenceId;
	}
	public int getSequenceId() {
		return sequenceId;
	}

	public void setRightClass(int rightClass) {
		this.rightClass = rightClass;
	}

	public int getRightClass() {
		return rightClass;
	}

	public void setCreatMethod(int creatMethod) {
		this.creatMethod = creatMethod;
	}

	public int getCreatMethod() {
		return creatMethod;
	}

	public void setRightBit(int rightBit) {
		this.rightBit = rightBit;
	}

	public int getRightBit() {
		return rightBit;
	}

	public void setResourceId(int resourceId) {
		this.resourceId = resourceId;
	}

	public int getResourceId() {
		return resourceId;
	}

	public void setSystemMark(String systemMark) {
		this.systemMark = systemMark;
	}

	public String getSystemMark() {
		return systemMark;
	}

	public void setRightName(String rightName) {
		this.rightName = rightName;
	}

	public String getRightName() {
		return rightName;
	}
	
}
