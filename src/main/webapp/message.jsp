<%@ include file="/sysadmin/view.jsp" %>
