package net.zalrovia.eo;

import net.sylaria.common.I_CommonConstant;
import net.sylaria.common.I_UserConstant;

/**
 * 权限管理SQL中使用的常量
 */
public class WebConstant {

	/**
	 * 系统标识(SystemMark)
	 */
	public static final String SMARTCMSNAME = I_CommonConstant.DEFAULT_SYSTEMMARK;

	/**
	 * 用户对象类型代码
	 */
	public static final int ENTITY_USER = I_CommonConstant.ENTITY_USER;

	/**
	 * 机构对象类型代码
	 */
	public static final int ENTITY_ORG = I_CommonConstant.ENTITY_ORGANIZATION;

	/**
	 * 可授权用户的用户类型位: (userType & USER_TYPE_USER)=USER_TYPE_USER
	 */
	public static final int USER_TYPE_USER = I_UserConstant.ADMIN_USER;

	/**
	 * 资源浏览权限位
	 */
	public static final int RIGHT_VIEW = 1;

	/**
	 * 资源管理权限位
	 */
	public static final int RIGHT_MANAGE = 2;

}
