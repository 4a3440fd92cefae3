<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.db.OfficeManager" %><%
	// NTKO的Office控件不可用：以普通的multipart上载保存文档(guid、pguid、tid在地址中，fileName、fileType在表单中)
	if ("POST".equals(request.getMethod())) {
		out.print(new OfficeManager().saveOfficeFile(request, application));
		return;
	}
	String qs = request.getQueryString() == null ? "" : request.getQueryString();
	String guid = request.getParameter("guid");
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>编辑文档</title></head>
<body>
<% if (guid != null) { %><p><a href="showfile.jsp?guid=<%= guid %>">打开文档</a></p><% } %>
<form method="post" enctype="multipart/form-data" accept-charset="UTF-8" action="editoffice.jsp?<%= qs %>">
文档名称 <input name="fileName">
<select name="fileType"><option value="Word.Document"<%= "excel".equals(request.getParameter("fileType")) ? "" : " selected" %>>Word文档</option><option value="Excel.Sheet"<%= "excel".equals(request.getParameter("fileType")) ? " selected" : "" %>>Excel电子表</option></select>
<input type="file" name="EDITFILE"> <input type="submit" value="保存">
</form>
</body>
</html>
