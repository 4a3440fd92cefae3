<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><%
	if (request.getContentType() != null && request.getContentType().startsWith("multipart/form-data")) {
		net.zalrovia.impexp.ExportImport.importCodeFromXmlFile(request, response);
		return;
	}
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"></head>
<body>
<form method="post" enctype="multipart/form-data" action="emptycodedefine.jsp">
<input type="file" name="file"> <input type="submit" value="导入">
</form>
</body>
</html>
