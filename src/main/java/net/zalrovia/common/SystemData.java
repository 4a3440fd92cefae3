/*
 * Loads the system function list once, when the class initializes, through UserManager on a pooled
 * connection, and hands out that shared static array.
 */
package net.zalrovia.common;

import java.sql.Connection;

import net.zalrovia.eo.SystemFunction;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;

public class SystemData {
	// 系统功能列表
	public static SystemFunction[] sysFunction = null;

	// 初始化系统功能数据
	static {
		Connection cn = null;
		try {
			cn = ConnectionManager.getInstance().getConnection();
			UserManager um = UserManager.getInstance();
			um.setConnection(cn);
			sysFunction = um.getSystemFunction(1);
			um = null;
		} catch (Exception ex) {
			// On failure sysFunction stays null, so getSystemFunction returns null.
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(cn);
		}
	}

	public static SystemFunction[] getSystemFunction() {
		return sysFunction;
	}
}
