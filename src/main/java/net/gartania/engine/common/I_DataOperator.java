/*
 * Couples a JDBC connection supplied through setConnection with a doPost step that receives the
 * servlet context, request and response and may throw any Exception.
 */
package net.gartania.engine.common;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Title: 操作接口 </p>
 * <p>Description: 所有数据组件实现此接口</p>
 */

public interface I_DataOperator {

	void doPost(ServletContext application, HttpServletRequest request,
		HttpServletResponse response) throws Exception;

	/**
	 * 在doPost之前调用
	 * @param conn Connection
	 */
	void setConnection(Connection conn);

}
