<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// 操作结果：message提示，back_url返回链接，javascript为要执行的脚本
	Object message = request.getAttribute("message");
	Object backUrl = request.getAttribute("back_url");
	Object javascript = request.getAttribute("javascript");
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>提示</title></head>
<body>
<% if (message != null) { %><p class="message"><%= message %></p><% } %>
<% if (backUrl != null) { %><p><a href="<%= backUrl %>">返回</a></p><% } %>
<% if (javascript != null) { %><script><%= javascript %></script><% } %>
</body>
</html>
