<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.io.File,net.pelraro.common.*,net.sylaria.common.*,net.sylaria.util.*" %><%
	// 邮箱：box=1收件箱(默认)/4已发送/8已删除；keyword按主题检索；op=delete移到已删除,recover恢复,remove彻底删除(guid可多个)
	request.setCharacterEncoding("GBK");
	Operator op = (Operator) session.getAttribute("user_Info");
	if (op == null) {
		out.print("系统超时，请重新登录");
		return;
	}
	String box = StringTools.ifNull(request.getParameter("box"), "1");
	String keyword = request.getParameter("keyword");
	String action = request.getParameter("op");
	String[] guids = request.getParameterValues("guid");
	int pageNum = StringTools.isInteger(request.getParameter("page")) ? Integer.parseInt(request.getParameter("page")) : 1;
	String message = null;
	NormalMessage[] mails = null;
	PageObjectBean pob = null;
	I_MailStore store = MailFactory.getInstance(1);
	store.setAttachmentSavePath(GlobalParameter.getInstance().getParameter("fileRootPath") + File.separator + "mail" + File.separator);
	try {
		if (guids != null && "delete".equals(action)) {
			store.moveMailToDeleted(op.getUserId(), guids);
			message = "邮件已移到已删除邮件";
		} else if (guids != null && "recover".equals(action)) {
			store.recoverMail(op.getUserId(), guids);
			message = "邮件已恢复";
		} else if (guids != null && "remove".equals(action)) {
			store.deleteMail(op.getUserId(), guids);
			message = "邮件已彻底删除";
		}
		String condition = box.equals("8") ? " and a.M_Type>=8" : box.equals("4") ? " and a.M_Type=4" : " and a.M_Type<4";
		if (!StringTools.isBlankStr(keyword)) {
			condition += " and a.Subject like '%" + keyword.replaceAll("'", "") + "%'";
		}
		pob = store.searchMail(op.getUserId(), pageNum, 15, condition);
		mails = (NormalMessage[]) pob.getListObject();
	} catch (Exception ex) {
		message = ex.getMessage();
	} finally {
		store.close();
	}
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>邮箱</title></head>
<body>
<a href="mailbox.jsp?box=1">收件箱</a> <a href="mailbox.jsp?box=4">已发送</a> <a href="mailbox.jsp?box=8">已删除</a>
<a href="getmail.jsp">收邮件</a> <a href="sendmail.jsp">写邮件</a> <a href="mailsetting.jsp">邮箱设置</a>
<% if (message != null) { %><p class="message"><%= StringTools.toHtmlString(message) %></p><% } %>
<form method="post" action="mailbox.jsp">
<input type="hidden" name="box" value="<%= StringTools.toHtmlElementValue(box) %>">
主题：<input name="keyword" value="<%= StringTools.toHtmlElementValue(keyword) %>"> <input type="submit" value="检索">
<table border="1">
<tr><th></th><th>发件人</th><th>主题</th><th>时间</th><th>附件</th></tr>
<% for (int i = 0; mails != null && i < mails.length; i++) { %>
<tr><td><input type="checkbox" name="guid" value="<%= mails[i].getGuid() %>"></td>
<td><%= StringTools.toHtmlString(mails[i].getSenderName()) %> &lt;<%= StringTools.toHtmlString(mails[i].getSenderAddress()) %>&gt;</td>
<td><a href="readmail.jsp?mid=<%= mails[i].getGuid() %>"><%= StringTools.toHtmlString(mails[i].getSubject()) %></a></td>
<td><%= mails[i].getSendTime() %></td><td><%= mails[i].isHaveAttachment() ? "有" : "" %></td></tr>
<% } %>
</table>
共<%= pob == null ? 0 : pob.getTotalRecordCount() %>封
<% if (box.equals("8")) { %>
<button name="op" value="recover">恢复</button> <button name="op" value="remove">彻底删除</button>
<% } else { %>
<button name="op" value="delete">删除</button>
<% } %>
</form>
</body>
</html>
