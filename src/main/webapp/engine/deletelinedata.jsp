<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject,net.sylaria.util.StringTools" %><%
	MessageObject mo = DataEngine.getInstance().deleteLineData(request);
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"></head>
<body>
<script language="javascript">
<% if (mo.getMessage() != null) { %>alert("<%= StringTools.toJavaScript(mo.getMessage()) %>");<% } %>
<% if (mo.getCode() == 0) { %>parent.document.frmQuery.submit();<% } %>
</script>
</body>
</html>
