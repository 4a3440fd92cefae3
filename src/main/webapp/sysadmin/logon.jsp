<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.sylaria.util.StringTools" %><%
	// Default.view: 管理用户登录, 链到普通用户登录的 ReLogin.view; ReLogin.view / Relogin.view: screenmap 传 relogin=1, 表单交 Logon.pfm(任何用户), 登录失败时回到重新登录页
	boolean relogin = request.getParameter("relogin") != null;
	Object message = request.getAttribute("message");
	String userid = request.getParameter("userid");
%><!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=GBK">
<title><%= relogin ? "重新登录" : "系统登录" %></title>
</head>
<body>
<h2><%= relogin ? "重新登录" : "系统登录" %></h2>
<% if (message != null) { %>
<p class="message" style="color:red"><%= StringTools.toHtmlElementValue(String.valueOf(message)) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/<%= relogin ? "Logon.pfm" : "SystemLogon.pfm" %>">
<% if (relogin) { %>
<input type="hidden" name="relogin" value="1">
<% } %>
<table>
<tr><td><label for="userid">用户名</label></td><td><input type="text" id="userid" name="userid" value="<%= StringTools.toHtmlElementValue(userid) %>"></td></tr>
<tr><td><label for="pwd">密码</label></td><td><input type="password" id="pwd" name="pwd"></td></tr>
<tr><td></td><td><input type="submit" value="登录"></td></tr>
</table>
</form>
<% if (!relogin) { %>
<p><a href="<%= request.getContextPath() %>/sysadmin/ReLogin.view">普通用户登录</a></p>
<% } %>
</body>
</html>
