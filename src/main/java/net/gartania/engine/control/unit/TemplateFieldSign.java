/*
 * Renders the electronic seal control for one template field. On a data-entry template, when the
 * current user may write the field, it outputs a drop-down of that user's seal files and a link
 * that calls the page's signing function. The first permitted field also registers a submit script
 * in the template context that saves the signature to the server. Permission comes from the
 * field's write expression, checked against the permission service.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import javax.servlet.http.HttpSession;

import net.gartania.db.OfficeManager;
import net.gartania.engine.TemplateField;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_PermissionAccess;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionContext;
import net.sylaria.common.PermissionValid;
import net.sylaria.util.StringTools;

/**
 * 前端字段标签：电子签章
 *
 */
public class TemplateFieldSign {
	/**
	 * 显示的HTML代码。
	 * @param context TemplateContext
	 * @param ctrlName String
	 * @return String
	 */
	public String show(TemplateContext context, String ctrlName) {
		String signCompName = null;
		boolean isCanSignStamp = false; // 是否允许签名
		// Only templates whose access method is 'e' get the control; every other template gets an
		// empty string.
		if (context.getTemplate().getAccessMethod() != 'e') {
			return ""; // 非数据输入模板
		}
		// 判断是否允许签名、是否可保存
		try {
			// An exception thrown by the permission check is swallowed and leaves isCanSignStamp
			// false, so the field then renders nothing.
			isCanSignStamp = ishavePermission(context, ctrlName);
			signCompName = (String) context.get("_SignFileUrl");
			// 控制标志符
			if (isCanSignStamp && (context.get("_isSignStamp_") == null)) {
				context.put("_isSignStamp_", "1");
				context.put("_submit_javascript_", new StringBuffer(
						"        "
						).append(signCompName).append(
						"_saveToServer();return;\r\n").toString());
			}
		}
		catch(Exception e) {}
		if(! isCanSignStamp) {
			return "";
		}

		// 获取前端代码
		StringBuffer sb = new StringBuffer();

		// 获得印章文件的下拉列表
		HttpSession session = context.getRequest().getSession();
		// The user comes from the session attribute user_Info; each row of the seal list gives an
		// id, used in the option URL, and a display name, which is HTML-escaped.
		Operator op = (Operator) session.getAttribute("user_Info");
		ArrayList list = new OfficeManager().getElecStampByOwner(op.getUserId(),
				context.getConn());

		// 下拉列表
		sb.append("<select id=\"").append(signCompName).append("_SignFileUrl\">")
		  .append("<option value=\"\" selected>---请选择---</option>");
		for(int i=0; i<list.size(); i++) {
			String[] temp = (String[])list.get(i);
			sb.append("<option value=\"").append(context.getRequest().getContextPath()).append("/innet/admin/ntko/showfile.jsp?guid=")
			  .append(temp[0])
			  .append("\">").append(StringTools.toHtmlString(temp[1]))
			  .append("</option> ");
		}
		sb.append("</select>");

		// 签名按钮
		sb.append("&nbsp;<a onclick=\"_addSecSign(this.parentNode.id, '").append(StringTools.toJavaScriptInHtml(op.getUserName()))
		  .append("')\" style=\"cursor:pointer;color:blue\">签 章</a><br>");
		return sb.toString();
	}

	/**
	 * 判断是否可设置或之查看字段权限
	 * @param context TemplateContext
	 * @param ctrlName String
	 * @return boolean
	 * @throws Exception
	 */
	public boolean ishavePermission(TemplateContext context, String ctrlName) throws
			Exception {
		I_PermissionAccess access = PermissionValid.getPermissionObject();
		PermissionContext pcontext = new PermissionContext();
		pcontext.setServletRequest(context.getRequest());
		pcontext.setConncetion(context.getConn());

		// No field of that name means no permission; a null write expression means unrestricted,
		// and an empty one means nobody.
		TemplateField field = context.getTemplate().getFieldByName(ctrlName);
		if (field == null) {
			return false;
		}
		String expression = field.getWritePermission(); // 字段权限
		if (expression == null) {
			return true;
		}
		if (expression.equals("")) {
			return false;
		}

		// Elements are separated by "||" and need at least four characters: the first is the
		// element type and the id runs from the third character up to but not including the last,
		// e.g. "abcde" gives type 'a' and id "cd". The first matching element grants permission;
		// without a permission object nothing matches.
		String[] els = expression.split("\\|\\|");
		for (int i = 0; i < els.length; i++) {
			if (els[i] == null || els[i].length() < 4) {
				continue;
			}
			String _s = els[i].trim(); // element string
			char _t = _s.charAt(0); // element type
			String _id = _s.substring(2, _s.length() - 1); // element id
			if (access == null) {
				continue;
			}
			if (access.isBelongToObjects(pcontext, _t, _id)) {
				return true;
			}
		}
		return false;
	}

}
