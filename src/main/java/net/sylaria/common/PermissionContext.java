/*
 * Mutable carrier for the connection, request, response and template parameters of a permission
 * check. Each field starts null and is set through its setter; only the request has a getter,
 * which DefaultPermissionAccess uses to reach the session.
 */
package net.sylaria.common;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_TemplatePara;

/**
 * 权限判断的上下文：数据库连接、请求、响应与模板参数
 */
public class PermissionContext {

	private Connection conn = null;

	private HttpServletRequest request = null;

	private HttpServletResponse response = null;

	private I_TemplatePara templatePara = null;

	public void setConncetion(Connection conn) {
		this.conn = conn;
	}

	public void setServletRequest(HttpServletRequest request) {
		this.request = request;
	}

	public HttpServletRequest getServletRequest() {
		return this.request;
	}

	public void setServletResponse(HttpServletResponse response) {
		this.response = response;
	}

	public void setTemplatePara(I_TemplatePara templatePara) {
		this.templatePara = templatePara;
	}
}
