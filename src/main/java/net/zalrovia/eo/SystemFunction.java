/*
 * Describes one system function by name, resource or process number, bit value, type, two icons
 * and a description. The constants give -1 for all functions, and 0 and 1 for the two function
 * kinds.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class SystemFunction implements Serializable {
  public static final int ALL_FUNCTION = -1;  //所有系统功能权限
  public static final int SUPER_FUNCTION = 0; //存取权限
  public static final int COMMON_FUNCTION = 1; //复用权限
  
  private String name;
  private int resId;          //资源号或流程编号
  private int bitValue;
  private int type;           //0赋存权限， 1流程
  private String icon1;        //图标1
  private String icon2;        //图标2
  private String description;
  
  /**
   * Turns null strings into "", so the name, icon and description getters return "" rather than
   * null, unless setName later stores null. Only name has a setter, so every other field keeps its
   * constructed value.
   */
  public SystemFunction(String name, int resId, int bitValue, int type, String icon1,
      String icon2, String description) {
    this.name = name==null ? "" : name;
    this.resId = resId;
    this.bitValue = bitValue;
    this.type = type;
    this.icon1 = icon1==null ? "" : icon1;
    this.icon2 = icon2==null ? "" : icon2;
    this.description = description==null ? "" : description;
  }

  public String getName() {
    return name;
  }
  public void setName(String name) {
    this.name = name;
  }
  
  public int getResId() {
    return resId;
  }  
  
  public int getBitValue() {
    return bitValue;
  }
  public int getType() {
    return type;
  }

  public String getIcon1() {
    return this.icon1;
  }
  public String getIcon2() {
    return icon2;
  }
  
  public String getDescription() {
    return description;
  }
}
