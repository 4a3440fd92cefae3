<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject" %><%
	MessageObject mo = DataEngine.getInstance().doQuery(application, request, response);
	if (mo.getCode() != 0) {
		request.setAttribute("message", mo.getMessage());
		request.getRequestDispatcher("message.jsp").forward(request, response);
		return;
	}
	String style = DataEngine.getInstance().getQueryStylesheet(request);
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK">
<style><%= style == null ? "" : style %></style>
<script language="javascript" src="sinc/query.js"></script>
<script language="javascript" src="sinc/scriptForView.js"></script>
</head>
<body>
<%= mo.getMessage() %>
</body>
</html>
