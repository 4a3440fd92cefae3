<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%!
	// HTML转义
	static String esc(Object o) {
		if (o == null) return "";
		String s = String.valueOf(o);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
%><%
	// Default.view: 登录; ReLogin.view / Relogin.view: screenmap 传 relogin=1, 登录失败时回到重新登录页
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
<p class="message" style="color:red"><%= esc(message) %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/sysadmin/SystemLogon.pfm">
<% if (relogin) { %>
<input type="hidden" name="relogin" value="1">
<% } %>
<table>
<tr><td><label for="userid">用户名</label></td><td><input type="text" id="userid" name="userid" value="<%= esc(userid) %>"></td></tr>
<tr><td><label for="pwd">密码</label></td><td><input type="password" id="pwd" name="pwd"></td></tr>
<tr><td></td><td><input type="submit" value="登录"></td></tr>
</table>
</form>
</body>
</html>
