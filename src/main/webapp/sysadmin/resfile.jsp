<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.net.URLEncoder,net.sylaria.util.Configuration,net.sylaria.util.StringTools" %><%
	// 资源文件的地址: 应用目录(AppSubDir)下 selectedDir 目录中的 selectedFile
	String path = StringTools.ifNull(Configuration.getInstance().getAppUrl()) + "/" + StringTools.ifNull(request.getParameter("selectedDir")) + "/"
			+ request.getParameter("selectedFile");
	path = path.trim().replaceAll("/+", "/").replaceAll("^/", "");
	response.sendRedirect(request.getContextPath() + "/" + URLEncoder.encode(path, "UTF-8").replace("%2F", "/").replace("+", "%20"));
%>
