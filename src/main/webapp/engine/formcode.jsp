<%@ page contentType="text/xml; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.control.unit.CodeEditListUnit,net.sylaria.util.StringTools" %><%
	// the codes of a code edit list component (tid: template, cid: component) for sinc/formcode.js
	String[][] items = CodeEditListUnit.getListItems(Integer.parseInt(request.getParameter("tid")), request.getParameter("cid"), request);
	out.print("<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n<root>");
	for (int i = 0; items != null && i < items.length; i++)
		out.print("<Element code=\"" + StringTools.toXmlString(items[i][0]) + "\">" + StringTools.toXmlString(items[i][1]) + "</Element>");
	out.print("</root>");
%>
