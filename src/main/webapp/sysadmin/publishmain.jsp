<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.util.*,java.util.regex.*,net.sylaria.util.StringTools" %><%!
	/*
	 * 发布的入口 (PublishMain.view): 各站点下列出其工具包, 工具包链接到它的查询地址 (带 tkId)。
	 * 请求属性 websites [[id,"0","名称"],...] 与 toolkits [[id,站点id,"名称","地址"],...] 为脚本数组串。
	 */
	static List nodes(Object s) {
		List l = new ArrayList();
		Matcher m = Pattern.compile("\\[(\\d+),\"?(\\d+)\"?,\"((?:[^\"\\\\]|\\\\.)*)\"(?:,\"((?:[^\"\\\\]|\\\\.)*)\")?\\]").matcher(String.valueOf(s));
		while (m.find())
			l.add(new String[] { m.group(1), m.group(2), unescape(m.group(3)), unescape(m.group(4)) });
		return l;
	}

	static String unescape(String s) {
		return s == null ? null : s.replace("\\r", "\r").replace("\\n", "\n").replaceAll("\\\\(.)", "$1");
	}

	static String esc(String s) {
		return StringTools.toHtmlElementValue(s);
	}
%><%
	String ctx = request.getContextPath();
	List sites = nodes(request.getAttribute("websites")), kits = nodes(request.getAttribute("toolkits"));
%><!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=GBK">
<title>发布</title>
</head>
<body>
<p><a href="<%= ctx %>/sysadmin/SystemMain.view">主菜单</a></p>
<h2>发布</h2>
<ul>
<% for (int i = 0; i < sites.size(); i++) {
	String[] site = (String[]) sites.get(i); %>
<li><%= esc(site[2]) %>
<ul>
<% for (int j = 0; j < kits.size(); j++) {
	String[] kit = (String[]) kits.get(j);
	if (!kit[1].equals(site[0])) continue; %>
<li><a href="<%= esc((kit[3].startsWith("/") ? ctx : "") + kit[3]) %>"><%= esc(kit[2]) %></a></li>
<% } %>
</ul>
</li>
<% } %>
</ul>
</body>
</html>
