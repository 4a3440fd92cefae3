/*
 * Contract for producing a form's validation JavaScript, top and tail HTML and form elements from
 * a parameter map, plus an int encoding type and an alert message.
 */
package net.gartania.engine.common;

import java.util.HashMap;

public interface I_Compile {
	public String getValidJavaScript(HashMap parameterValue) throws Exception;

	public String getCompileTopHtml(HashMap parameterValue) throws Exception;

	public String getCompileTailHtml(HashMap parameterValue) throws Exception;

	public String getFormElements(HashMap parameterValue) throws Exception;

	public int getFormEncodingType();

	public String getCompileAlertMessage();
}
