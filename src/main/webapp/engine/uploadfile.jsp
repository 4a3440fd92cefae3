<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.engine.TemplateEngine,net.gartania.engine.eo.UpLoadResult,net.sylaria.util.StringTools" %><%
	UpLoadResult ur = TemplateEngine.getInstance().uploadFile(application, request, response);
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"></head>
<body>
<script language="javascript">
<% if (ur == null) { %>alert("没有上载文件");
<% } else if (ur.getCode() != 0) { %>alert("<%= StringTools.toJavaScript(ur.getMessage()) %>");
<% } else { %>var w = <%= ur.getCallWindow() %>, name = "<%= ur.getComponentName() %>", list = "<%= ur.getFileList() %>";
var txt = w.document.getElementById("txt_" + name), sel = w.document.getElementById(name + "_attachmentList");
txt.value = txt.value == "" ? list : txt.value + "\r\n\r\n" + list;
var files = list.split("\r\n\r\n");
for (var i = 0; i < files.length; i++) {
	var url = files[i].split("\r\n")[1].split(",")[0];
	sel.options[sel.options.length] = new w.Option(files[i].split("\r\n")[0], ",,," + url.substring(url.lastIndexOf("/") + 1));
}
<% } %></script>
</body>
</html>
