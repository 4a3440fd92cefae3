<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	Object message = request.getAttribute("message");
	Object javascript = request.getAttribute("javascript");
	Object backUrl = request.getAttribute("back_url");
	Object forwardUrl = request.getAttribute("forward_url");
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>提示信息</title></head>
<body>
<p class="message"><%= message == null ? "" : message %></p>
<p><a href="<%= backUrl == null ? "javascript:history.back()" : backUrl %>">返回</a></p>
<script language="javascript">
<%= javascript == null ? "" : javascript %>
<% if (forwardUrl != null) { %>location.replace("<%= forwardUrl %>");<% } %>
</script>
</body>
</html>
