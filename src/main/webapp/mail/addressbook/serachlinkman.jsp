<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.Linkman,net.sylaria.common.PageObjectBean,net.sylaria.util.StringTools" %><%
	// 联系人检索：name为姓名的一部分，pageNumber为页号
	request.setCharacterEncoding("GBK");
	PageObjectBean pob = AddressBookAction.searchLinkman(request, response);
	if (pob == null) return;
	Linkman[] linkmans = (Linkman[]) pob.getListObject();
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>联系人</title></head>
<body>
<form method="post" action="serachlinkman.jsp">
姓名：<input name="name" value="<%= StringTools.toHtmlElementValue(request.getParameter("name")) %>"> <input type="submit" value="检索">
</form>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="3">
<table border="1">
<tr><th></th><th>姓名</th><th>电子邮件</th><th>办公电话</th><th>手机</th></tr>
<% for (int i = 0; linkmans != null && i < linkmans.length; i++) { %>
<tr><td><input type="checkbox" name="guid" value="<%= linkmans[i].getGuid() %>"></td>
<td><a href="showlinkman.jsp?guid=<%= linkmans[i].getGuid() %>"><%= StringTools.toHtmlString(linkmans[i].getName()) %></a></td>
<td><%= StringTools.toHtmlString(linkmans[i].getEmail()) %></td><td><%= StringTools.toHtmlString(linkmans[i].getOfficePhone()) %></td>
<td><%= StringTools.toHtmlString(linkmans[i].getMobile()) %></td></tr>
<% } %>
</table>
共<%= pob.getTotalRecordCount() %>人 <input type="submit" value="删除">
</form>
<a href="newlinkman.jsp">新建联系人</a> <a href="newgroup.jsp">新建组</a> <a href="addressbookleft.jsp">组</a>
</body>
</html>
