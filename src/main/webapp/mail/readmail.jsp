<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="net.pelraro.common.*,net.sylaria.common.Operator,net.sylaria.util.StringTools" %><%
	// 阅读邮件：mid为邮件的Guid
	Operator op = (Operator) session.getAttribute("user_Info");
	if (op == null) {
		out.print("系统超时，请重新登录");
		return;
	}
	I_MailStore store = MailFactory.getInstance(1);
	NormalMessage mail = null;
	try {
		mail = store.getMail(op.getUserId(), request.getParameter("mid"));
	} finally {
		store.close();
	}
	if (mail == null) {
		out.print("邮件不存在");
		return;
	}
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title><%= StringTools.toHtmlString(mail.getSubject()) %></title></head>
<body>
主题：<%= StringTools.toHtmlString(mail.getSubject()) %><br>
发件人：<%= StringTools.toHtmlString(mail.getSenderName()) %> &lt;<%= StringTools.toHtmlString(mail.getSenderAddress()) %>&gt;<br>
收件人：<%= StringTools.toHtmlString(mail.getReciepents()) %><br>
抄送：<%= StringTools.toHtmlString(mail.getCcs()) %><br>
时间：<%= mail.getSendTime() %><br>
<% for (int i = 0; i < mail.getAttachmentCount(); i++) { MailAttachment att = mail.getAttachment(i); %>
附件：<a href="attachment.jsp?mid=<%= att.getGuid() %>"><%= StringTools.toHtmlString(att.getFileName()) %></a> (<%= att.getSize() %>)<br>
<% } %>
<hr>
<div class="content"><%= mail.getContentType() == 2 ? mail.getContent() : StringTools.toHtmlString(mail.getContent()) %></div>
</body>
</html>
