/*
 * Partial I_ExecObject whose setParameter caches the servlet context, request and response and
 * reads a JDBC connection and a parameter string from request attributes; subclasses supply
 * doView, doPost and getComponent and read that string through getParameterValue.
 */
package net.gartania.engine.common;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class BaseExecObject implements I_ExecObject {
	private Connection conn = null;
	protected HttpServletRequest request = null;
	protected ServletContext application = null;
	protected HttpServletResponse response = null;
	private String paraValue = null;

	public void setParameter(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) {

		// A null request fails here, before any field is assigned.
		conn = (Connection) request
				.getAttribute(I_ExecObject.CONNECTION_ATTI_NAME);

		this.application = application;
		this.response = response;
		this.request = request;
		this.paraValue = (String) request
				.getAttribute(I_ExecObject.PARAMETER_VALUES);
	}

	protected String getParameterValue() {
		return paraValue;
	}

	private Connection getConnection() {
		return conn;
	}

}
