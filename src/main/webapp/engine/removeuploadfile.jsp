<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.eo.UpLoadResult,net.sylaria.util.StringTools" %><%
	UpLoadResult ur = new UpLoadResult();
	ur.deleteAttachment(application, request);
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"></head>
<body>
<script language="javascript">
<% if (ur.getCode() != 0) { %>alert("<%= StringTools.toJavaScript(ur.getMessage()) %>");<% } %>
</script>
</body>
</html>
