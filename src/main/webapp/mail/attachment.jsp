<%@ page import="java.io.File,net.pelraro.common.*,net.sylaria.common.Operator,net.sylaria.util.GlobalParameter" %><%
	// 打开附件：mid为附件的Guid，内容由I_MailStore.showAttachment写到响应
	Operator op = (Operator) session.getAttribute("user_Info");
	if (op != null) {
		I_MailStore store = MailFactory.getInstance(1);
		store.setAttachmentSavePath(GlobalParameter.getInstance().getParameter("fileRootPath") + File.separator + "mail" + File.separator);
		try {
			store.showAttachment(response, op.getUserId(), request.getParameter("mid"));
		} finally {
			store.close();
		}
	}
%>