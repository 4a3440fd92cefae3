/*
 * Feature-switch flags, each a distinct power of two, so several can be combined with bitwise OR
 * and tested with AND.
 */
package net.sylaria.common;

public interface I_SystemItem {

	// 启用或关闭用户维护功能。
	public static final int F_USER_MANAGE = 2;
	// 启用或关闭机构维护功能。
	public static final int F_ORGANIZE_MANAGE = 4;
	// 角色成员权（用于授权用户不能增加权限角色）
	public static final int F_ROLE_MEMBER_MANAGE = 16;
	// 授权资源访问权限
	public static final int F_GRANT_RESOURCE_RIGHT = 64;
	// 授权角色分配权限
	public static final int F_GRANT_ROLE_MANAGER_RIGHT = 128;

}
