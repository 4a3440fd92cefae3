/*
 * Adapts an HttpServletRequest to I_ValuesObject by passing parameter and attribute calls straight
 * to the wrapped request.
 */
package net.sylaria.common;

import javax.servlet.http.HttpServletRequest;

/**
 * 以HttpServletRequest为值来源的值对象
 */
public class RequestObject implements I_ValuesObject {

	private HttpServletRequest request = null;

	/**
	 * The request must not be null, since every method calls it directly.
	 */
	public RequestObject(HttpServletRequest request) {
		super();
		this.request = request;
	}

	public String getParameter(String name) {
		return request.getParameter(name);
	}

	public String[] getParameterValues(String name) {
		return request.getParameterValues(name);
	}

	public Object getAttribute(String name) {
		return request.getAttribute(name);
	}

	public void setAttribute(String name, Object attribute) {
		request.setAttribute(name, attribute);
	}

	public String getQueryString() {
		String queryString = request.getQueryString();
		// Requests without a query string yield an empty string instead of null.
		return queryString == null ? "" : queryString;
	}

	/**
	 * 返回HttpServletRequest
	 */
	public Object getValueObject() {
		return request;
	}

	public int getType() {
		return I_ValuesObject.TYPE_REQUEST;
	}
}
