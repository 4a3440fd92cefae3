/*
 * Contract for permission checks. It tests whether a permission context belongs to objects picked
 * by a method-type character (user, organize, group or workflow), checks membership in group ids,
 * and parses system code values.
 */
package net.sylaria.common;

public interface I_PermissionAccess {
	
	public static final String PERMIT_WINDOW = "getPermitJSFunction";
	
	public static final char BASIC_USER_METHOD = 'U';
	
	public static final char BASIC_ORGANIZE_METHOD = 'O';
	
	public static final char BASIC_GROUP_METHOD = 'G';
	
	public static final char WORKFLOW_METHOD = 'W';

	/**
	 * methodType is meant to be one of the four char constants declared above.
	 */
	boolean isBelongToObjects(PermissionContext context,char methodType,String queryString) ;
	
	boolean  isUserInPermission(String[] groupIds, PermissionContext context) ;
	
	boolean isEnableItemRightBind();
	
	
	/**
	 * 解析各种系统代码值，返回指定的格式值
	 * @param sysCodeValue
	 * @return
	 */
	Object parseSystemCode(String sysCodeValue);

}
