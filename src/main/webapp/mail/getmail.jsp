<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.pelraro.smtp.client.SendMailContent" %><%
	// 收取外部邮件：按用户的邮箱设置从POP3服务器收取到邮箱
	if (session.getAttribute("user_Info") == null) {
		out.print("系统超时，请重新登录");
		return;
	}
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>收邮件</title></head>
<body>
<p class="message"><%= SendMailContent.getOuterMail(request) %></p>
<a href="mailbox.jsp">收件箱</a>
</body>
</html>
