<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,net.gartania.call.CommonDataProcess,net.gartania.call.eo.DataLineObject" %><%
	// 一条记录(pguid)的电子文档列表：与OfficeControl部件一样经CommonDataProcess查询
	String pguid = String.valueOf(request.getParameter("pguid")).replace("'", "''");
	List list = (List) CommonDataProcess.getQueryResultBySql("select Guid,DocumentTitle,DocumentFileSize,UserId,SubmitTime from OfficeControl_sys where PGuid='"
			+ pguid + "' order by SubmitTime", -1, 1).getListObject();
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>电子文档</title></head>
<body>
<table border="1">
<tr><th>文档名称</th><th>文件大小</th><th>上传人</th><th>上传时间</th><th>操作</th></tr>
<% for (int i = 0; i < list.size(); i++) { DataLineObject line = (DataLineObject) list.get(i); String guid = line.get(0).getString(); %>
<tr><td><a href="showfile.jsp?guid=<%= guid %>"><%= line.get(1).getFieldValue() %></a></td><td><%= line.get(2).getFieldValue() %></td><td><%= line.get(3).getFieldValue() %></td><td><%= line.get(4).getFieldValue() %></td><td><a href="rfile.jsp?guid=<%= guid %>">删除</a></td></tr>
<% } %>
</table>
</body>
</html>
