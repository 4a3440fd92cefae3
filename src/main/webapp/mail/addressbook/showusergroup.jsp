<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.UserGroup,net.sylaria.util.StringTools" %><%
	// 组：guid为组的Guid，可修改、删除
	UserGroup group = AddressBookAction.getUserGroup(request, response);
	if (group == null) return;
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>组</title></head>
<body>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="12">
<input type="hidden" name="guid" value="<%= StringTools.toHtmlElementValue(group.getGuid()) %>">
组名称：<input name="groupName" value="<%= StringTools.toHtmlElementValue(group.getGroupName()) %>"><br>
描述：<input name="description" value="<%= StringTools.toHtmlElementValue(group.getDescription()) %>"><br>
<input type="submit" value="修改">
</form>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="13">
<input type="hidden" name="guid" value="<%= StringTools.toHtmlElementValue(group.getGuid()) %>">
<input type="submit" value="删除">
</form>
<a href="listgroupmembers.jsp?id=<%= StringTools.toHtmlElementValue(group.getGuid()) %>">组成员</a>
</body>
</html>
