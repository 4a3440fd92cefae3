<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="net.pelraro.addressbook.action.AddressBookAction,net.pelraro.addressbook.eo.Linkman,net.sylaria.util.StringTools" %><%
	// 联系人：guid为联系人的Guid，可修改、删除
	Linkman linkman = AddressBookAction.showLinkman(request, response);
	if (linkman == null) return;
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>联系人</title></head>
<body>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="2">
<input type="hidden" name="guid" value="<%= StringTools.toHtmlElementValue(linkman.getGuid()) %>">
<input type="hidden" name="pageNumber" value="<%= StringTools.toHtmlElementValue(request.getParameter("pageNumber")) %>">
姓名：<input name="name" value="<%= StringTools.toHtmlElementValue(linkman.getName()) %>"><br>
联系方式：<input name="contact" value="<%= StringTools.toHtmlElementValue(linkman.getContact()) %>"><br>
电子邮件：<input name="email" value="<%= StringTools.toHtmlElementValue(linkman.getEmail()) %>"><br>
办公电话：<input name="officePhone" value="<%= StringTools.toHtmlElementValue(linkman.getOfficePhone()) %>"><br>
手机：<input name="mobile" value="<%= StringTools.toHtmlElementValue(linkman.getMobile()) %>"><br>
<input type="submit" value="修改">
</form>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="3">
<input type="hidden" name="guid" value="<%= StringTools.toHtmlElementValue(linkman.getGuid()) %>">
<input type="submit" value="删除">
</form>
</body>
</html>
