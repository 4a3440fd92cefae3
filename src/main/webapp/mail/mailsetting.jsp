<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="net.pelraro.content.*,net.sylaria.util.StringTools" %><%
	// 邮箱设置(MailAction)：op=save保存(id为空时新增)，op=delete删除，op=saveglobal保存全局设置(超级管理员)；id为要修改的设置
	request.setCharacterEncoding("GBK");
	MailAction action = new MailAction();
	String op = request.getParameter("op");
	int status = 0;
	if ("save".equals(op)) {
		status = action.saveMailParametr(request);
	} else if ("delete".equals(op)) {
		status = action.deleteMailParameter(request);
	} else if ("saveglobal".equals(op)) {
		status = action.saveGlobalMailParametr(request, application);
	}
	MailParameter[] paras = action.getMailParameters(request);
	MailParameter para = op == null && request.getParameter("id") != null ? action.getMailParameter(request) : new MailParameter();
	MailParameter global = action.getGlobalMailParameter(request);
	if (global == null) global = new MailParameter();
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>邮箱设置</title></head>
<body>
<% if (op != null) { %><p class="message"><%= status == 0 ? "操作成功" : "操作失败：" + status %></p><% } %>
<table border="1">
<tr><th>Id</th><th>邮件地址</th><th>POP3服务器</th><th>用户名</th><th>SMTP服务器</th><th>SMTP用户名</th><th>需要验证</th><th>保存已发送</th><th>保留备份</th><th>每次收件人数</th><th>状态</th><th></th></tr>
<% for (int i = 0; paras != null && i < paras.length; i++) { MailParameter p = paras[i]; %>
<tr><td><a href="mailsetting.jsp?id=<%= p.getId() %>"><%= p.getId() %></a></td><td><%= StringTools.toHtmlString(p.getMailAddress()) %></td>
<td><%= StringTools.toHtmlString(p.getRecieveHost()) %></td><td><%= StringTools.toHtmlString(p.getUsername()) %></td>
<td><%= StringTools.toHtmlString(p.getSmtpHost()) %></td><td><%= StringTools.toHtmlString(p.getSmtpUsername()) %></td>
<td><%= p.isNeedAuth() %></td><td><%= p.isSaveSentMail() %></td><td><%= p.isKeepBackup() %></td><td><%= p.getLimitCount() %></td><td><%= p.getStatus() %></td>
<td><a href="mailsetting.jsp?op=delete&id=<%= p.getId() %>">删除</a></td></tr>
<% } %>
</table>
<form method="post" action="mailsetting.jsp">
<input type="hidden" name="op" value="save"><input type="hidden" name="id" value="<%= para.getId() > 0 ? String.valueOf(para.getId()) : "" %>">
邮件地址：<input name="mailAddress" value="<%= StringTools.toHtmlElementValue(para.getMailAddress()) %>"><br>
POP3服务器：<input name="recieveHost" value="<%= StringTools.toHtmlElementValue(para.getRecieveHost()) %>"><br>
用户名：<input name="username" value="<%= StringTools.toHtmlElementValue(para.getUsername()) %>">
密码：<input type="password" name="password" value="<%= para.getId() > 0 ? "******" : "" %>"><br>
SMTP服务器：<input name="smtpHost" value="<%= StringTools.toHtmlElementValue(para.getSmtpHost()) %>"><br>
SMTP用户名：<input name="smtpUsername" value="<%= StringTools.toHtmlElementValue(para.getSmtpUsername()) %>">
SMTP密码：<input type="password" name="smtpPassword" value="<%= para.getId() > 0 ? "******" : "" %>"><br>
<input type="checkbox" name="isNeedAuth" value="true"<%= para.isNeedAuth() ? " checked" : "" %>>需要验证
<input type="checkbox" name="isSaveSentMail" value="true"<%= para.isSaveSentMail() ? " checked" : "" %>>保存已发送邮件
<input type="checkbox" name="isKeepBackup" value="true"<%= para.isKeepBackup() ? " checked" : "" %>>在服务器保留备份
<input type="checkbox" name="status" value="1"<%= para.getStatus() == 1 ? " checked" : "" %>>启用<br>
每次发送的收件人数：<input name="limitInt" value="<%= para.getLimitCount() %>"><br>
<input type="submit" value="保存">
</form>
<h3>全局邮件设置(超级管理员)</h3>
<form method="post" action="mailsetting.jsp">
<input type="hidden" name="op" value="saveglobal"><input type="hidden" name="id" value="<%= global.getId() > 0 ? String.valueOf(global.getId()) : "" %>">
发件地址：<input name="mailAddress" value="<%= StringTools.toHtmlElementValue(global.getMailAddress()) %>"><br>
SMTP服务器：<input name="smtpHost" value="<%= StringTools.toHtmlElementValue(global.getSmtpHost()) %>"><br>
SMTP用户名：<input name="smtpUsername" value="<%= StringTools.toHtmlElementValue(global.getSmtpUsername()) %>">
SMTP密码：<input type="password" name="smtpPassword" value="<%= global.getId() > 0 ? "******" : "" %>"><br>
<input type="checkbox" name="isNeedAuth" value="true"<%= global.isNeedAuth() ? " checked" : "" %>>需要验证
<input type="checkbox" name="isSaveSentMail" value="true"<%= global.isSaveSentMail() ? " checked" : "" %>>保存已发送邮件<br>
每次发送的收件人数：<input name="limitInt" value="<%= global.getLimitCount() %>"><br>
<input type="submit" value="保存">
</form>
</body>
</html>
