<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// 欢迎页：转到系统管理登录页
	response.sendRedirect(request.getContextPath() + "/sysadmin/Default.view");
%>
