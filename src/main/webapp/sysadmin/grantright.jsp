<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.util.*,javax.xml.parsers.*,org.w3c.dom.*,net.sylaria.common.ConnectionManager,net.sylaria.common.I_CommonConstant,net.sylaria.util.StringTools,net.zalrovia.common.JsTreeGenerator,net.zalrovia.eo.WebConstant" %><%@ include file="/WEB-INF/tree.jspf" %><%!
	/*
	 * 授权的保存画面。setEntityResourceRights.pfm 与 SetRoleMaintenanceRights.pfm 读取 adminRightDefine:
	 *   "[add]\r\n行\r\n...[update]\r\n行\r\n...[delete]\r\n行...", 行为 "资源或角色ID,系统标识,实体标识,实体类型,权限位,继承权限位";
	 * 本页为所列的每个实体拼好一行, 每个实体一个表单。screenmap.xml 的查询串: title=标题, save=保存的目标, id=resId 或 roleId。
	 * 实体取自请求属性 entity (资源未授权实体 [[标识,父id,"名称",类型],..]) 或 userList (角色未授权用户 [[userId,组织id,"姓名","登录名"],..]):
	 *   授予请求参数 rightBit (上一画面勾选的权限, 可多个) 之和; 或取自 adminRight (已有授权的 XML): 修改为 rightBit 之和, 或移除。
	 */
	static String text(Element e, String tag) {
		NodeList l = e.getElementsByTagName(tag);
		return l.getLength() == 0 ? "" : l.item(0).getTextContent().trim();
	}

	static String form(String save, String idName, String id, String define, int action, String buttons) {
		return "<form method=\"post\" action=\"" + esc(save) + "\"><input type=\"hidden\" name=\"adminRightDefine\" value=\"" + esc(define).replace("\r", "&#13;").replace("\n", "&#10;")
				+ "\"><input type=\"hidden\" name=\"" + esc(idName) + "\" value=\"" + esc(id) + "\"><input type=\"hidden\" name=\"action\" value=\""
				+ action + "\">" + buttons + "</form>";
	}
%><%
	String title = request.getParameter("title"), save = request.getParameter("save"), idName = request.getParameter("id");
	String id = request.getParameter(idName);
	int bits = 0;
	String[] rb = request.getParameterValues("rightBit");
	for (int i = 0; rb != null && i < rb.length; i++) bits |= Integer.parseInt(rb[i]);
	String[] types = { "", "用户", "角色", "组织" };
	StringBuffer rows = new StringBuffer();
	String xml = (String) request.getAttribute("adminRight");
	if (xml != null) {
		NodeList rights = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(xml)))
				.getElementsByTagName("Right");
		for (int i = 0; i < rights.getLength(); i++) {
			Element r = (Element) rights.item(i);
			String key = id + "," + text(r, "systemmark") + "," + text(r, "entityidentifier") + "," + text(r, "entitytype");
			int type = Integer.parseInt(text(r, "entitytype"));
			rows.append("<tr><td>").append(esc(text(r, "entityidentifier"))).append("</td><td>").append(type < types.length ? types[type] : "")
					.append("</td><td>").append(esc(text(r, "rightbit"))).append("</td><td>").append(esc(text(r, "inheritRightBit"))).append("</td><td>");
			if (bits != 0)
				rows.append(form(save, idName, id, "[add]\r\n[update]\r\n" + key + "," + bits + "," + text(r, "inheritRightBit") + "\r\n[delete]\r\n", 2,
						"<input type=\"hidden\" name=\"state\" value=\"0\"><input type=\"submit\" value=\"修改为权限位 " + bits + "\">"));
			rows.append(form(save, idName, id, "[add]\r\n[update]\r\n[delete]\r\n" + key, 3,
					"<input type=\"hidden\" name=\"state\" value=\"0\"><input type=\"submit\" value=\"移除\">")).append("</td></tr>\n");
		}
	} else {
		boolean users = request.getAttribute("entity") == null;
		List l = fields((String) request.getAttribute(users ? "userList" : "entity"));
		if (!users) { // 资源也授予角色(类型 2): 角色取自控制台的角色树 [['角色id',"分类id","名称"],..], 每项补上类型
			java.sql.Connection conn = ConnectionManager.getInstance().getConnection();
			l.addAll(fields(String.valueOf(new JsTreeGenerator().getRoles(conn)).replace("]", "," + I_CommonConstant.ENTITY_ROLE + "]")));
			ConnectionManager.close(conn);
		}
		for (int i = 0; i < l.size(); i++) {
			List f = (List) l.get(i);
			if ("-1".equals(f.get(1))) continue; // 根
			String ident = (String) f.get(users ? 3 : 0), type = users ? String.valueOf(WebConstant.ENTITY_USER) : (String) f.get(3);
			int t = Integer.parseInt(type);
			rows.append("<tr><td>").append(esc(f.get(2))).append("</td><td>").append(t < types.length ? types[t] : "").append("</td><td>")
					.append(esc(ident)).append("</td><td>");
			if (bits != 0)
				rows.append(form(save, idName, id, "[add]\r\n" + id + "," + WebConstant.SMARTCMSNAME + "," + ident + "," + type + "," + bits
						+ ",0\r\n[update]\r\n[delete]\r\n", 1, "<button type=\"submit\" name=\"state\" value=\"0\">授权</button> "
						+ "<button type=\"submit\" name=\"state\" value=\"1\">授权并继续添加</button>"));
			rows.append("</td></tr>\n");
		}
	}
%><!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=GBK">
<title><%= esc(title) %></title>
</head>
<body>
<p><a href="<%= request.getContextPath() %>/sysadmin/SystemMain.view">主菜单</a></p>
<h2><%= esc(title) %></h2>
<p><%= bits != 0 ? "所选权限位: " + bits : xml != null ? "修改时先在上一画面勾选权限" : "未选择权限: 请在上一画面勾选权限" %></p>
<table border="1">
<tr><th><%= xml != null ? "实体标识" : "名称" %></th><th>类型</th><th><%= xml != null ? "权限位" : "标识" %></th><%= xml != null ? "<th>继承权限位</th>" : "" %><th></th></tr>
<%= rows %></table>
</body>
</html>
