/*
 * Uniform view over request-like input: named parameters, settable attributes and a query string.
 * getType reports which of the three TYPE_ constants describes the backing object.
 */
package net.sylaria.common;

public interface I_ValuesObject {

	public static final int TYPE_REQUEST = 1;

	public static final int TYPE_MAP = 2;

	public static final int TYPE_UPLOAD = 3;

	public String getParameter(String name);

	public String[] getParameterValues(String name);

	public Object getAttribute(String name);

	public void setAttribute(String name, Object attribute);
	
	public String getQueryString();

	public Object getValueObject();

	public int getType();
}
