<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.Linkman,net.sylaria.common.PageObjectBean,net.sylaria.util.StringTools" %><%
	// 组成员：id为组的Guid；guids(逗号分隔的联系人Guid)添加成员，勾选guid移除成员
	request.setCharacterEncoding("GBK");
	PageObjectBean pob = AddressBookAction.getGroupLinkman(request, response);
	if (pob == null) return;
	Linkman[] linkmans = (Linkman[]) pob.getListObject();
	String id = StringTools.toHtmlElementValue(request.getParameter("id"));
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>组成员</title></head>
<body>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="15"><input type="hidden" name="id" value="<%= id %>">
<table border="1">
<tr><th></th><th>姓名</th><th>电子邮件</th></tr>
<% for (int i = 0; linkmans != null && i < linkmans.length; i++) { %>
<tr><td><input type="checkbox" name="guid" value="<%= linkmans[i].getGuid() %>"></td>
<td><%= StringTools.toHtmlString(linkmans[i].getName()) %></td><td><%= StringTools.toHtmlString(linkmans[i].getEmail()) %></td></tr>
<% } %>
</table>
共<%= pob.getTotalRecordCount() %>人 <input type="submit" value="移除">
</form>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="14"><input type="hidden" name="id" value="<%= id %>">
联系人Guid(逗号分隔)：<input name="guids" size="60"> <input type="submit" value="添加成员">
</form>
</body>
</html>
