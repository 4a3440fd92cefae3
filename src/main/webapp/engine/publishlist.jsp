<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.Enumeration,net.gartania.engine.DataEngine,net.gartania.engine.common.MessageObject,net.sylaria.util.StringTools" %><%
	MessageObject mo = DataEngine.getInstance().publishQuery(request);
	if (mo.getCode() != 0) {
		request.setAttribute("message", mo.getMessage());
		request.getRequestDispatcher("message.jsp").forward(request, response);
		return;
	}
	String style = DataEngine.getInstance().getQueryStylesheet(request);
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK">
<style><%= style == null ? "" : style %></style>
<script language="javascript" src="sinc/query.js"></script>
<script language="javascript" src="sinc/scriptForView.js"></script>
</head>
<body>
<%= mo.getMessage() %>
<%-- 发布: 勾选的各行(或全部查询结果)连同本次查询的条件提交给 ContentPublish.pfm --%>
<form name="frmPublish" method="post" action="<%= request.getContextPath() %>/sysadmin/ContentPublish.pfm" onsubmit="return publishSelected(this)">
<% for (Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
	String name = (String) e.nextElement();
	String[] values = request.getParameterValues(name);
	for (int i = 0; !name.equals("_queryString") && !name.equals("item_FieldName") && i < values.length; i++) {
		%><input type="hidden" name="<%= StringTools.toHtmlElementValue(name) %>" value="<%= StringTools.toHtmlElementValue(values[i]) %>">
<%	}
} %><input type="hidden" name="_queryString"><input type="hidden" name="item_FieldName">
<label><input type="checkbox" name="isMakeHtmlFiles" value="1" checked>生成静态文件</label>
<label><input type="checkbox" name="isUpdateIndexFile" value="1">更新栏目封页</label>
<label><input type="checkbox" name="isFtp" value="1">上传到站点</label>
<label><input type="checkbox" name="isReUpload" value="1">重新上传全部图片</label>
<label><input type="checkbox" name="all_query_result" value="true">发布全部查询结果</label>
<input type="submit" value="发布">
</form>
<script language="javascript">
// 勾选的行: 查询串与栏目各以回车换行连接
function publishSelected(f) {
	var c = document.getElementsByName("_queryString"), t = document.getElementsByName("item_FieldName"), q = [], n = [];
	for (var i = 0; i < c.length; i++)
		if (c[i].type == "checkbox" && c[i].checked) { q.push(c[i].value); n.push(t[i].value); }
	f._queryString.value = q.join("\r\n");
	f.item_FieldName.value = n.join("\r\n");
	return true;
}
</script>
</body>
</html>
