<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject" %><%
	MessageObject mo = DataEngine.getInstance().doPost(application, request, response);
	if (mo.getCode() != 0 || request.getAttribute("message") == null)
		request.setAttribute("message", mo.getMessage());
	request.getRequestDispatcher("message.jsp").forward(request, response);
%>
