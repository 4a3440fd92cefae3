<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.db.OfficeManager" %><%
	if ("POST".equals(request.getMethod())) {
		String error = new OfficeManager().uploadFile(request);
		out.print(error == null ? "成功上载文件" : error);
		return;
	}
	String qs = request.getQueryString() == null ? "" : request.getQueryString();
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>上载文件</title></head>
<body>
<form method="post" enctype="multipart/form-data" action="showupload.jsp?<%= qs %>">
<input type="file" name="upfile"> <input type="submit" value="上载">
</form>
</body>
</html>
