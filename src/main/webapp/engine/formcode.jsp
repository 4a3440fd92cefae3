<%@ page contentType="text/xml; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.control.unit.CodeEditListUnit,net.sylaria.util.StringTools" %><%
	// 代码编辑列表部件(tid：模板，cid：部件)的代码，供sinc/formcode.js读取
	String[][] items = CodeEditListUnit.getListItems(Integer.parseInt(request.getParameter("tid")), request.getParameter("cid"), request);
	out.print("<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n<root>");
	for (int i = 0; items != null && i < items.length; i++)
		out.print("<Element code=\"" + StringTools.toXmlString(items[i][0]) + "\">" + StringTools.toXmlString(items[i][1]) + "</Element>");
	out.print("</root>");
%>
