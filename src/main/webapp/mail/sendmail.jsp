<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.io.File,net.pelraro.smtp.client.SendMailContent,net.sylaria.util.GlobalParameter" %><%
	// 写邮件：GET显示表单，POST(multipart)由SendMailContent读取并发送；发件人列表把用户的邮箱设置放入session
	if (session.getAttribute("user_Info") == null) {
		out.print("系统超时，请重新登录");
		return;
	}
	String sender = SendMailContent.getMailSender(request);
	String message = null;
	if ("POST".equals(request.getMethod())) {
		try {
			SendMailContent mail = new SendMailContent(application, request);
			mail.setAttachmentSavePath(GlobalParameter.getInstance().getParameter("fileRootPath") + File.separator + "mail" + File.separator);
			message = mail.doSend();
		} catch (Exception ex) {
			message = ex.getMessage();
		}
	}
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>写邮件</title></head>
<body>
<% if (message != null) { %><p class="message"><%= message %></p><% } %>
<form method="post" enctype="multipart/form-data" action="sendmail.jsp">
发件人：<%= sender %><br>
收件人：<input name="recipients" size="60"><br>
抄送：<input name="mailCcs" size="60"><br>
主题：<input name="subject" size="60"><br>
<%= SendMailContent.getWebHtmlEdit(request, "600", "200", "") %><br>
附件：<input type="file" name="file1"><br>
<input type="submit" value="发送">
</form>
</body>
</html>
