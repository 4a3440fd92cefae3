<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.io.File,net.sylaria.util.StringTools,net.zalrovia.templatedefine.action.TemplateDefineAction" %><%
	// 模板预览(TemplatePreview.pfm?temp_Id=N): 设计器的临时文件 template_<id>.htm, 没有该文件时为引擎的模板页面
	String id = request.getParameter("temp_Id");
	boolean valid = StringTools.isInteger(id);
	String file = TemplateDefineAction.TEMP_FILE_URL.substring(1) + "/template_" + id + ".htm", engine = "../engine/gettemplate.jsp?temp_Id=" + id;
	boolean designed = valid && new File(application.getRealPath("/sysadmin/" + file)).isFile();
%><!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=GBK">
<title>模板预览</title>
</head>
<body>
<p><a href="<%= request.getContextPath() %>/sysadmin/SystemMain.view">主菜单</a></p>
<h2>模板预览</h2>
<% if (!valid) { %>
<form method="get" action="TemplatePreview.pfm">
<label>temp_Id</label> <input type="text" name="temp_Id" size="10"> <a href="AssisSelectTemplate.pfm" target="_blank">选择</a>
<input type="submit" value="预览">
</form>
<% } else { %>
<p><% if (designed) { %><a href="<%= file %>">设计器的模板文件</a> <% } %><a href="<%= engine %>">引擎的模板页面</a>
<a href="TemplateDefineMain.pfm?temp_Id=<%= id %>">设计</a></p>
<iframe src="<%= designed ? file : engine %>" width="100%" height="600"></iframe>
<% } %>
</body>
</html>
