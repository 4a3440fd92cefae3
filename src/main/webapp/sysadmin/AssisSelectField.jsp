<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	// AssisSelectField.pfm 把表与字段的选项和JS数组放在session中
	request.setAttribute("tableArray", session.getAttribute("tableArray"));
	request.setAttribute("tableMap", session.getAttribute("tableMap"));
%><jsp:include page="/sysadmin/view.jsp"/>
