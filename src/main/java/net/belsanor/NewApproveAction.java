/*
 * Runs as a template action that finds the sb_approveInstance table in the context and, when its
 * action type is 0, passes its Guid to the page as the script call parent.setUpdateMode('...') in
 * the request attribute "javascript". The Guid goes through escapeJsString before it is placed
 * between the quotes.
 */
package net.belsanor;

import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;

public class NewApproveAction implements I_TemplateAction {

	/**
	 *导出编辑模式
	 */
	public int execute(TemplateContext context) throws Exception {
		TableObject[] tables = context.getTables();
		TableObject sb_approveInstance = null;
		String guid = null;
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				// Matching ignores case, and the first table that matches is used.
				if (tables[i].getTableName().equalsIgnoreCase("sb_approveInstance")) {
					sb_approveInstance = tables[i];
					break;
				}
			}
			if (sb_approveInstance != null && sb_approveInstance.getActionType() == 0) {
				guid = sb_approveInstance.getFieldByName("Guid").getFieldValue();
				context.getRequest().setAttribute("javascript", new StringBuffer("parent.setUpdateMode('").append(escapeJsString(guid)).append("')").toString());
			}
		}
		return 1;
	}

	public String getErrorMessage() {
		return null;
	}

	private static String escapeJsString(String value) {
		if (value == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			if (Character.isLetterOrDigit(ch) || ch == '-' || ch == '_' || ch == '.' || ch == ' ') {
				sb.append(ch);
			} else {
				String hex = Integer.toHexString(ch);
				sb.append("\\u");
				// Pads the hex digits with leading zeros up to four, since a char value never
				// needs more than four hex digits.
				for (int k = hex.length(); k < 4; k++) {
					sb.append('0');
				}
				sb.append(hex);
			}
		}
		return sb.toString();
	}
}
