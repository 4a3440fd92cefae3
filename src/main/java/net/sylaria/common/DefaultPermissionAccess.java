/*
 * Built-in permission check that reads the logged-in Operator from the session attribute user_Info
 * and compares comma-separated ids against its account, organization or roles. With no request,
 * session or operator, every check returns false.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * 缺省(内置)的权限判断：按会话中的登录用户(user_Info)判断用户、机构与角色
 * 表达式元素形如 U[帐号]、O[机构编号]、G[角色编号]，方括号内可用逗号列出多个编号
 */
public class DefaultPermissionAccess implements I_PermissionAccess {

	private static final DefaultPermissionAccess instance = new DefaultPermissionAccess();

	private DefaultPermissionAccess() {
	}

	public static I_PermissionAccess getInstance() {
		return instance;
	}

	public boolean isBelongToObjects(PermissionContext context, char methodType, String queryString) {
		Operator op = getOperator(context);
		if (op == null || queryString == null)
			return false;
		// Ids are trimmed and empty ones skipped, so "u1, ,u2" tests u1 and then u2, returning at
		// the first match.
		String[] ids = queryString.split(",");
		for (int i = 0; i < ids.length; i++) {
			String id = ids[i].trim();
			if (id.length() == 0)
				continue;
			// An unknown method type returns false at the first non-empty id, without looking at
			// the rest.
			switch (methodType) {
			case BASIC_USER_METHOD:
				if (id.equals(op.getUserId()))
					return true;
				break;
			case BASIC_ORGANIZE_METHOD:
				if (id.equals(op.getUserOrgId()))
					return true;
				break;
			case BASIC_GROUP_METHOD:
				if (op.isContainRole(id))
					return true;
				break;
			default:
				// 内置权限不支持工作流等其他类型
				return false;
			}
		}
		return false;
	}

	/**
	 * 用户是否拥有所列角色之一
	 */
	public boolean isUserInPermission(String[] groupIds, PermissionContext context) {
		Operator op = getOperator(context);
		if (op == null || groupIds == null)
			return false;
		for (int i = 0; i < groupIds.length; i++) {
			// Null entries are skipped, and each id is trimmed before the role lookup.
			if (groupIds[i] != null && op.isContainRole(groupIds[i].trim()))
				return true;
		}
		return false;
	}

	/**
	 * 内置权限不把字段与外部权限点关联
	 */
	public boolean isEnableItemRightBind() {
		return false;
	}

	/**
	 * 内置权限没有系统代码
	 */
	public Object parseSystemCode(String sysCodeValue) {
		return null;
	}

	private Operator getOperator(PermissionContext context) {
		if (context == null)
			return null;
		HttpServletRequest request = context.getServletRequest();
		if (request == null)
			return null;
		// getSession(false) avoids creating a session just to check permissions.
		HttpSession session = request.getSession(false);
		if (session == null)
			return null;
		return (Operator) session.getAttribute("user_Info");
	}
}
