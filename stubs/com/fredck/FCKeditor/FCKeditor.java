/*
 * Stand-in for com.fredck.FCKeditor.FCKeditor of FCKeditor.Java 2.x (the FCKeditor Java
 * integration, not served by any package registry). Holds only what
 * net.gartania.engine.control.WebEditComponent and net.pelraro.smtp.client.SendMailContent call.
 * create() returns a plain <textarea> named after the instance, holding the HTML-escaped value
 * and sized by width/height (what FCKeditor itself returned for browsers it did not support);
 * the form posts the edited HTML under the instance name, as with the real editor.
 * The base path and the configuration map are kept but only the real editor's scripts used them.
 */
package com.fredck.FCKeditor;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

public class FCKeditor {

	private String instanceName;
	private String value = "";
	private String basePath = "/FCKeditor/";
	private String width = "100%";
	private String height = "200";
	private HashMap config = new HashMap();

	/**
	 * @param req request of the page that shows the editor
	 * @param parInstanceName name of the form field that posts the edited HTML
	 */
	public FCKeditor(HttpServletRequest req, String parInstanceName) {
		instanceName = parInstanceName;
	}

	public void setBasePath(String value) {
		basePath = value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setWidth(String value) {
		width = value;
	}

	public void setHeight(String value) {
		height = value;
	}

	/**
	 * Editor configuration (e.g. "Upload" -> "true")
	 */
	public HashMap getConfig() {
		return config;
	}

	/**
	 * @return the HTML of the editor field
	 */
	public String create() {
		StringBuffer buf = new StringBuffer();
		buf.append("<textarea name=\"").append(escape(instanceName))
			.append("\" rows=\"4\" cols=\"40\" style=\"width: ").append(toCssSize(width))
			.append("; height: ").append(toCssSize(height)).append("\">")
			.append(escape(value)).append("</textarea>");
		return buf.toString();
	}

	/** a size without unit is in pixels **/
	private static String toCssSize(String size) {
		if (size == null) {
			return "";
		}
		return size.trim().matches("\\d+") ? size.trim() + "px" : size;
	}

	private static String escape(String text) {
		if (text == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': buf.append("&amp;"); break;
				case '<': buf.append("&lt;"); break;
				case '>': buf.append("&gt;"); break;
				case '"': buf.append("&quot;"); break;
				default: buf.append(c);
			}
		}
		return buf.toString();
	}
}
