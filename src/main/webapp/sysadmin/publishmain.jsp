<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.util.*,net.sylaria.util.StringTools" %><%@ include file="/WEB-INF/tree.jspf" %><%!
	/*
	 * 发布的入口 (PublishMain.view): 各站点下列出其工具包, 工具包链接到它的查询地址 (带 tkId), 在自己的窗口中打开 (发布结果的脚本关闭该窗口)。
	 * 请求属性 websites [[id,"0","名称"],...] 与 toolkits [[id,站点id,"名称","地址"],...] 为脚本数组串。
	 */
%><%
	String ctx = request.getContextPath();
	List sites = fields((String) request.getAttribute("websites")), kits = fields((String) request.getAttribute("toolkits"));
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
	List site = (List) sites.get(i); %>
<li><%= esc(site.get(2)) %>
<ul>
<% for (int j = 0; j < kits.size(); j++) {
	List kit = (List) kits.get(j);
	if (!kit.get(1).equals(site.get(0))) continue; %>
<li><a href="<%= esc((((String) kit.get(3)).startsWith("/") ? ctx : "") + kit.get(3)) %>"<%= window("^") %>><%= esc(kit.get(2)) %></a></li>
<% } %>
</ul>
</li>
<% } %>
</ul>
</body>
</html>
