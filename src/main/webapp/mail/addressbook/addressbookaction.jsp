<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.pelraro.addressbook.action.AddressBookAction" %><%
	// 通讯录操作：actionType 1/2/3 添加/修改/删除联系人，11/12/13 添加/修改/删除组，14/15 添加/移除组成员；结果转到../message.jsp
	AddressBookAction.doAction(request, response);
%>
