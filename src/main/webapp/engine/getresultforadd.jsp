<%@ page contentType="text/xml; charset=GBK" pageEncoding="UTF-8" import="java.sql.Connection,net.gartania.engine.*,net.gartania.engine.common.I_TemplatePara,net.sylaria.common.Operator" %><%
	Template t = TemplateEngine.getTemplate(Integer.parseInt(request.getParameter("temp_Id")));
	I_TemplatePara para = t == null ? null : net.gartania.engine.common.Tools.getTemplatePara(t, false);
	if (para != null) para.setEditType(0);
	if (para != null) para.setQueryString(request.getParameter("querystring"));
	Operator op = (Operator) session.getAttribute("user_Info");
	Connection conn = t == null ? null : DataEngine.getConnection(t);
	try {
		out.print("<?xml version=\"1.0\" encoding=\"GBK\"?>\r\n<root><record>"
				+ DataEngine.getInstance().readUserXMLData(request, conn, t, para, op == null ? null : op.getUserOrgId())
				+ "</record></root>");
	} finally {
		DataEngine.closeConnection(conn);
	}
%>
