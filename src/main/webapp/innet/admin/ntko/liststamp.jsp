<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.db.OfficeManager,net.gartania.db.eo.ElecStamp" %><%
	String pageNum = request.getParameter("page");
	ElecStamp[] stamps = (ElecStamp[]) new OfficeManager().searchElecStamp(request.getParameter("owner"),
			pageNum == null ? 1 : Integer.parseInt(pageNum), 0).getListObject();
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>电子印章</title></head>
<body>
<table border="1">
<tr><th>印章名称</th><th>拥有者</th><th>创建人</th><th>提交时间</th><th>操作</th></tr>
<% for (int i = 0; i < stamps.length; i++) { %>
<tr><td><a href="showfile.jsp?guid=<%= stamps[i].getGuid() %>"><%= stamps[i].getStampName() %></a></td><td><%= stamps[i].getOwner() %></td><td><%= stamps[i].getCreator() %></td><td><%= stamps[i].getSubmitTime() %></td><td><a href="removestamp.jsp?guid=<%= stamps[i].getGuid() %>">删除</a></td></tr>
<% } %>
</table>
</body>
</html>
