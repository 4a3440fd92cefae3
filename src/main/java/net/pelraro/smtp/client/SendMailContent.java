/*
 * Builds and sends a user's outgoing mail from a multipart web form, and looks up that user's mail
 * accounts for sending and for fetching external mail. The public constructor parses the upload
 * request into a MimeMessage, then init picks the account whose address matches the chosen sender,
 * falling back to a global configuration, and doSend passes the message to SmtpClient, directly or
 * through MailThread. Account rows come from the UserMailParameter_user table and are cached in
 * the session under MAIL_Parameter, which getOuterMail, isSetOuterMail, getMailSender and init all
 * read. The global account is cached in static fields guarded by mailGlobalKey and reset by
 * removeConfiguration.
 */
package net.pelraro.smtp.client;

import com.fredck.FCKeditor.FCKeditor;

import java.io.File;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.pelraro.common.I_MailAdapter;
import net.pelraro.common.MimeMessage;
import net.pelraro.content.MailParameter;
import net.pelraro.content.opt.MailStoreDataBase;
import net.pelraro.retrieve.MailRetrieve;
import net.pelraro.util.Tools;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

public class SendMailContent implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final String MAIL_Parameter = "mailParameter";
	/**
	 * Passed as the user id to the account query, so global settings are the table rows stored
	 * under this key.
	 */
	public static final String MAIL_GLOBAL_Parameter = "@global";
	public static final String MAIL_SUBJECT = "subject";
	public static final String MAIL_SENDER_NAME = "senderName";
	public static final String MAIL_SENDER_ADDRESS = "sender";
	public static final String MAIL_RECIPIENTS_ADDRESS = "recipients";
	public static final String MAIL_CCS_ADDRESS = "mailCcs";
	public static final String MAIL_CONTENT = "mailContent";
	/**
	 * Starts as an empty parameter object; init replaces it with a matching session account or
	 * with the global one before doSend reads the SMTP settings from it.
	 */
	private MailParameter parameter = new MailParameter();

	/**
	 * 显示单独的接收人地址，当发送单个地址时，把这一个地址展示,防止群发地址全部显示
	 */
	public static final String SINGLE_RECIPIENTS_ADDRESS = "single_recipient";
	/**
	 * 是否使用队列发送
	 */
	public static final String USE_QUEUE = "queue";

	protected FileUpLoad fileUpload = null;
	protected UpRequest upRequest = null;
	private String subject = null;
	private String senderName = null;
	private String sender = null;
	private String recipients = null;
	private String mailContent = null;
	private String ccs = null;
	/**
	 * Passed unchanged to MimeMessage.setContent as the content type of the body.
	 */
	private int mainContentType = 2;
	private MimeMessage mailMessage = null;
	private String userId = null;
	private boolean showSingleAddress = false;

	/**
	 * Only used by getMailParameter, which needs an instance to call getParameterFromConfiguration
	 * without parsing a request.
	 */
	private SendMailContent() {
	}

	/**
	 * 收取外部邮件内容
	 * @param request 服务器请求对象
	 *
	 * @return 返回收取外部邮件的情况，主要用来提示收取邮件的数量。
	 */
	public static String getOuterMail(HttpServletRequest request) {

		return getOuterMail(request, null);
	}

	/**
	 * When path is null the save path is built from the fileRootPath global parameter, e.g.
	 * "/data" becomes "/data/mail/". Any exception, including a missing root path, returns the
	 * exception message instead of the count, so mail counted before the failure is not reported.
	 */
	public static String getOuterMail(HttpServletRequest request,
			String path) {

		//获取用户的邮箱信息
		HttpSession session = request.getSession();
		
		Operator opt = (Operator) session.getAttribute("user_Info");
		MailParameter[] paras = (MailParameter[]) session
				.getAttribute(SendMailContent.MAIL_Parameter);
		int count = 0;
		// Loads and caches the accounts only once per session; a null opt leaves paras null and
		// the loop below does nothing.
		if (opt != null && paras == null) {
			paras = SendMailContent.getMailParameter(opt.getUserId());
			session.setAttribute(SendMailContent.MAIL_Parameter, paras);
		}

		MailRetrieve retrieve = null;
		try {
			String savePath = path;
			if (savePath == null) {
				savePath = GlobalParameter.getInstance().getParameter(
						"fileRootPath");
				if (savePath == null || savePath.trim().equals("")) {
					throw new Exception("指定的文件存储路径不存在");
				}
				if (!savePath.endsWith(File.separator)) {
					savePath += File.separator;
				}
				savePath += "mail" + File.separator;
			}

			for (int i = 0; paras != null && i < paras.length; i++) {

				// Only active accounts with a receive host, username and password are polled, the
				// same test isSetOuterMail uses.
				if (paras[i].getStatus() == 1
						&& paras[i].getRecieveHost() != null
						&& paras[i].getUsername() != null
						&& paras[i].getPassword() != null) {

					retrieve = new MailRetrieve(paras[i].getRecieveHost(),
							paras[i].getUsername(), paras[i].getPassword(),opt.getUserId());
					retrieve.setRecieveAddress(paras[i].getMailAddress());
					retrieve.setKeepBackup(paras[i].isKeepBackup());
					retrieve.setAttachmentSavePath(savePath);
					// doPop3 returns the number of messages fetched for this account, summed
					// across all accounts.
					count += retrieve.doPop3();
				}
			}

			return "成功收取了[<font color=\"red\"><b>" + count
					+ "</b></font>]封邮件";

		} catch (Exception ex) {
			return ex.getMessage();
		}
	}

	/**
	 * 获取编辑器页面
	 *
	 * @param request 服务器请求对象
	 * @param width 编辑器的宽度
	 * @param height 编辑器的高度
	 * @param value 编辑器的内容设置
	 * @return 编辑器页面
	 */
	public static String getWebHtmlEdit(HttpServletRequest request, String width,
			String height, String value) {

		// The editor field name must be MAIL_CONTENT because the constructor reads the body from
		// that request parameter.
		String _htmlElement = MAIL_CONTENT;
		FCKeditor oFCKeditor = new FCKeditor(request, _htmlElement);
		oFCKeditor.setBasePath(request.getContextPath()
				+ "/engine/FCKeditor/");
		oFCKeditor.setWidth(width);
		oFCKeditor.setHeight(height);
		oFCKeditor.setValue(value);
		//允许上传文件
		oFCKeditor.getConfig().put("Upload", "true");
		
		return oFCKeditor.create();
	}
	/**
	 * Emits a textarea replaced by CKEditor on the client. height must parse as an integer or a
	 * NumberFormatException is thrown; the textarea is made 100 px taller than the editor, e.g.
	 * height "300" gives a 400px textarea and an editor height of '300'.
	 */
	public static String getCkEditHtml(HttpServletRequest request, String width,
			String height, String value) {

		StringBuffer sb = new StringBuffer();
		String _htmlElement = MAIL_CONTENT;
		sb.append("<textarea id=\"").append(_htmlElement)
				.append("\" name=\"")
				.append(_htmlElement)
				.append("\" style=\"width:")
				.append(width)
				.append("px;height:")
				.append(Integer.parseInt(height) + 100)
				.append("px\">");
		// The value is escaped for an HTML element before being placed inside the textarea.
		if(value!=null && !"".equals(value)){
			sb.append(StringTools.toHtmlElementValue(value));
		}
		sb.append("</textarea>")
		  .append("<script>")
		  .append("CKEDITOR.replace(\"").append(_htmlElement)
		  .append("\", {width:'").append(width).append("',height:'").append(height).append("'});")
		  .append("</script>");

		return sb.toString();
	}

	/**
	 * 设置邮件信息
	 * @param application servlet的上下文环境
	 * @param request 服务器请求对象
	 * @throws Exception 信息处理错误的异常
	 *
	 */
	public SendMailContent(ServletContext application,
			HttpServletRequest request) throws Exception {
		this(application, request, null);
	}
	
	/**
	 * Set in the constructor when the queue parameter is present at all, whatever its value.
	 */
	private boolean useQueue = false;
	public boolean isUseQueue(){
		return useQueue;
	}
	
	/**
	 * 设置邮件信息
	 *
	 * @param application servlet的上下文环境
	 * @param request 服务器请求对象
	 * @param adapter 请求的接口对象
	 * @throws Exception 信息处理错误的异常
	 */
	public SendMailContent(ServletContext application,
			HttpServletRequest request, I_MailAdapter adapter) throws Exception {

		// Requires a logged-in user in the session; a missing user_Info fails here with a
		// NullPointerException.
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		this.userId = opt.getUserId();
		// FileUpLoad parses the multipart body, so all form fields below must be read from
		// upRequest, not from request.
		fileUpload = new FileUpLoad(request);
		upRequest = fileUpload.getRequest();

		/**
		 * 获取收件人地址列表
		 */
		String recipientsAddress[] = null;
		String ccsAddress[] = null;

		mailMessage = new MimeMessage();

		subject = upRequest.getParameter(MAIL_SUBJECT);
		// The display name always comes from the logged-in user, never from the form.
		senderName = opt.getUserName();
		sender = upRequest.getParameter(MAIL_SENDER_ADDRESS);
		recipients = upRequest.getParameter(MAIL_RECIPIENTS_ADDRESS);
		ccs = upRequest.getParameter(MAIL_CCS_ADDRESS);
		mailContent = upRequest.getParameter(MAIL_CONTENT);
		// Blank recipients stop construction before any header or body is set on the message.
		if (StringTools.isBlankStr(recipients)) {
			throw new Exception("邮件的接收人不能为空");
		}
		mailMessage.setSubject(subject);
		mailMessage.setSender(sender, senderName);
		mailMessage.setContent(mailContent, mainContentType);
		useQueue = (upRequest.getParameter(USE_QUEUE) != null);
		if (adapter != null) {
			recipientsAddress = adapter.getMailAddress(recipients);
		} else {
			// Without an adapter recipients are comma separated and trimmed, e.g. "a@x, b@y" adds
			// "a@x" and "b@y"; the adapter, when given, decides how the string is split.
			recipientsAddress = recipients.split(",");
		}
		for (int i = 0; i < recipientsAddress.length; i++) {
			mailMessage.addRecipient(recipientsAddress[i].trim());
		}

		// Cc is optional; blank input adds no Cc addresses.
		if (!StringTools.isBlankStr(ccs)) {
			if (adapter != null) {
				ccsAddress = adapter.getMailAddress(ccs);
			} else {
				ccsAddress = ccs.split(",");
			}
			for (int i = 0; i < ccsAddress.length; i++) {
				mailMessage.addCc(ccsAddress[i].trim());
			}
		}

		// fileId values name stored files of this user that are attached again, for example when
		// forwarding.
		String[] fileIds = upRequest.getParameterValues("fileId");
		if (fileIds != null) {
			MailStoreDataBase.addForwardFile(mailMessage, fileIds, opt
					.getUserId());
		}
		if (fileUpload.fileCount() > 0) {
			UpFile file = null;
			for (int i = 0; i < fileUpload.fileCount(); i++) {
				file = fileUpload.getFiles().getUpFile(i);
				// Upload slots left empty produce null or zero-length bytes and are skipped.
				if (file.getBytes() != null && file.getBytes().length != 0) {
					mailMessage.addAttachment(file.getBytes(), file
							.getFileName(), file.getContentType());
				}
			}
		}
		// Runs after the message is built; it chooses the SMTP account and throws if the sender
		// cannot be matched to the user.
		init(application, request);
		// Boolean.valueOf yields true only for "true" in any case; a missing parameter gives
		// false.
		showSingleAddress = Boolean.valueOf(upRequest
				.getParameter(SINGLE_RECIPIENTS_ADDRESS));
	}

	private String attachmentSavePath = null;

	/**
	 * Passed to SmtpClient by doSend; it is not set by either constructor.
	 */
	public void setAttachmentSavePath(String attachmentSavePath) {
		this.attachmentSavePath = attachmentSavePath;
	}

	/**
	 * 发送邮件操作
	 *
	 * @return 返回发送邮件的结果提示
	 */
	public String doSend() {

		String errMessage = null;
		try {
			SmtpClient sc = SmtpClient.getInstance(parameter.getSmtpHost(),
					parameter.isNeedAuth());
			sc.setSaveMail(parameter.isSaveSentMail());

			// A limit of zero or less leaves SmtpClient's own limit unchanged.
			if (parameter.getLimitCount() > 0) {
				sc.setLimitNumber(parameter.getLimitCount());
			}
			if (showSingleAddress) {
				sc.setShowSingleRcptAddress();
			}
			sc.setUserName(parameter.getSmtpUsername());
			sc.setPassword(parameter.getSmtpPassword());
			sc.setAttachmentSavePath(attachmentSavePath);
			// userId is the logged-in user captured in the constructor.
			sc.sendMail(mailMessage, userId);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			errMessage = ex.getMessage();
		}
		if (errMessage == null) {
			errMessage = "成功发送邮件";
		} else {
			errMessage = new StringBuffer("邮件发送失败!<br>")
					.append(errMessage).toString();
		}
		return errMessage;
	}

	private void init(ServletContext application,
			HttpServletRequest request) throws Exception {

		boolean accountSender = false;
		if (!StringTools.isBlankStr(sender)) {
			MailParameter[] paras = (MailParameter[]) request
					.getSession()
					.getAttribute(SendMailContent.MAIL_Parameter);
			if (paras != null) {
				for (int i = 0; i < paras.length; i++) {
					if (paras[i].getStatus() == 1
							&& paras[i].getMailAddress().equals(sender)) {
						parameter = paras[i];
						accountSender = true;
						break;
					}
				}
			}
		}

		// Reached when no session account matched, because parameter is then still the initial
		// object built by the field initializer.
		if (parameter == null
				|| parameter.getStatus() != 1) {
			parameter = (MailParameter) application
					.getAttribute(MAIL_Parameter);
			MailParameter[] paras = null;
			if (parameter == null) {
				// Only queried when the application attribute is absent; on a database error paras
				// stays null and parameter stays null.
				paras = getParameterFromConfiguration(MAIL_GLOBAL_Parameter);
			}
			if (paras != null) {
				// Takes the first global row, or the empty default when no row exists, and also
				// publishes it to the static cache.
				saveConfiguration(application, paras[0]);
				parameter = paras[0];
			}
		}

		// Covers both a missing global configuration and one with a blank SMTP host.
		if (parameter == null || StringTools.isBlankStr(parameter.getSmtpHost())) {

			throw new java.lang.Exception("当前帐号未设置SMTP服务器地址");
		}

		if (StringTools.isBlankStr(sender)) {
			throw new java.lang.Exception("不能获取发件人地址");
		}

		// A sender not owned by any session account must equal the user's own Email attribute,
		// otherwise sending is refused.
		if (!accountSender) {
			Operator opt = (Operator) request.getSession().getAttribute(
					"user_Info");
			if (opt == null || !sender.equals(opt.getAttribute("Email"))) {
				throw new java.lang.Exception("不能获取发件人地址");
			}
		}
	}

	/**
	 * Stores para only in the static cache and marks it initialized, so getGlobalMailParameter
	 * will not reload it; application is not used.
	 */
	private static void saveConfiguration(ServletContext application,
			MailParameter para) {

		synchronized (mailGlobalKey) {
			isInitglobalMail = true;
			globalMailPara = para;
		}
	}

	/**
	 * Its value is irrelevant; the string object is used only as the lock for the three global
	 * fields.
	 */
	private static String mailGlobalKey = "key";
	private static MailParameter globalMailPara = null;
	private static boolean isInitglobalMail = false;

	public static MailParameter getGlobalMailParameter() {
		// The flag is read outside the lock, so concurrent first callers may each load the
		// configuration; each stores the first row.
		if (!isInitglobalMail) {
			synchronized (mailGlobalKey) {
				MailParameter[] para = getMailParameter(MAIL_GLOBAL_Parameter);
				if (para != null) {
					globalMailPara = para[0];
				}
				// Set even if loading failed, so a failed load stays cached as null until
				// removeConfiguration is called.
				isInitglobalMail = true;
			}
		}
		return globalMailPara;
	}

	/**
	 * Clears the cache so the next getGlobalMailParameter call queries the database again.
	 */
	public static void removeConfiguration(ServletContext application) {
		synchronized (mailGlobalKey) {
			globalMailPara = null;
			isInitglobalMail = false;
		}
	}

	/**
	 * 获取所有的邮件参数
	 *
	 * @param userId
	 *            用户id
	 * @return 返回UserMailParameter[]
	 */
	public static MailParameter[] getMailParameter(String userId) {

		return new SendMailContent().getParameterFromConfiguration(userId);
	}

	/**
	 * Returns every row of the id with Status=1, a one-element array holding an empty
	 * MailParameter when there are none, or null when the query throws. Callers that index
	 * paras[0] rely on the non-empty result.
	 */
	private MailParameter[] getParameterFromConfiguration(String userId) {

		MailParameter[] paras = null;
		String sql = "select * from UserMailParameter_user where UserId=? and Status=1";

		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		try {
			ArrayList list = new ArrayList();
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1, userId);
			rs = smt.executeQuery();
			MailParameter para = null;
			while (rs.next()) {

				para = new MailParameter();

				// The query already filters on Status=1, so every loaded account is marked active.
				para.setStatus(1);
				para.setMailAddress(StringTools
						.ifNull(rs.getString("MailAddress")));
				para.setRecieveHost(rs.getString("RecieveHost"));
				para.setUsername(rs.getString("Username"));
				// Both the receive password and the SMTP password are stored encoded and decoded
				// with Tools.stringDecode.
				para.setPassword(new Tools().stringDecode(rs
						.getString("Password")));

				para.setSmtpHost(StringTools.ifNull(rs.getString("SmtpHost")));
				para.setSmtpUsername(StringTools.ifNull(rs
						.getString("SmtpUserName")));
				para.setSmtpPassword(StringTools.ifNull(new Tools()
						.stringDecode(rs.getString("SmtpPassword"))));

				// Flag columns count as true only when they hold exactly 1.
				para.setNeedAuth((rs.getInt("IsNeedAuth") == 1) ? true : false);
				para.setSaveSentMail((rs.getInt("IsSaveSentMail") == 1) ? true
						: false);
				para.setKeepBackup((rs.getInt("IsKeepBackup") == 1) ? true
						: false);
				para.setLimitCount(rs.getInt("LimitNumber"));
				list.add(para);
			}

			if (list.size() > 0) {
				paras = new MailParameter[list.size()];
				paras = (MailParameter[]) list.toArray(paras);
				return paras;
			}
			paras = new MailParameter[1];
			paras[0] = new MailParameter();
			return paras;

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			// Closes the connection whether the query succeeds or fails.
			ConnectionManager.close(conn);
		}

		return paras;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	String getSubject() {
		return subject;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	String getSenderName() {
		return senderName;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setRecipients(String recipients) {
		this.recipients = recipients;
	}

	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}

	public void setCcs(String ccs) {
		this.ccs = ccs;
	}

	/**
	 * 当用户设置了外部邮箱，并且以此方式连接查看邮件 时，返回true，否则返回false
	 *
	 * @param request 服务器请求对象
	 * @return 设置邮箱存在时返回true，否则返回false
	 */
	public static boolean isSetOuterMail(HttpServletRequest request) {

		//获取用户的邮箱信息
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		MailParameter[] paras = (MailParameter[]) session
				.getAttribute(SendMailContent.MAIL_Parameter);
		// Shares the session cache with getOuterMail, so either call fills it for the other.
		if (opt != null && paras == null) {
			paras = SendMailContent.getMailParameter(opt.getUserId());
			session.setAttribute(SendMailContent.MAIL_Parameter, paras);
		}
		for (int i = 0; paras != null && i < paras.length; i++) {
			if (paras[i].getStatus() == 1
					&& paras[i].getRecieveHost() != null
					&& paras[i].getUsername() != null
					&& paras[i].getPassword() != null) {
				return true;
			}
		}

		return false;
	}

	/**
	 * 获取发件人地址列表
	 *
	 * @param request 服务器请求对象
	 * @return 发件人地址列表
	 */
	public static String getMailSender(HttpServletRequest request) {
		StringBuffer buf = new StringBuffer();
		HttpSession session = request.getSession();
		MailParameter[] paras = (MailParameter[]) session
				.getAttribute(SendMailContent.MAIL_Parameter);
		Operator opt = (Operator) session.getAttribute("user_Info");
		// Unlike the other lookups, opt is not checked here; it must exist when the session cache
		// is empty.
		if (paras == null) {
			paras = getMailParameter(opt.getUserId());
			session.setAttribute(SendMailContent.MAIL_Parameter, paras);
		}
		for (int i = 0; i < paras.length; i++) {

			// Accounts without status 1, such as the empty default returned when the user has
			// none, add no option.
			if (paras[i].getStatus() == 1) {
				buf
						.append("<option value=\"")
						.append(
								StringTools
										.toHtmlElementValue(paras[i].getMailAddress()))
						.append("\">").append(
								StringTools.toHtmlString(paras[i].getMailAddress()))
						.append("</option>");
			}
		}
		// With active accounts the options become a select named "sender"; otherwise the user's
		// Email is shown and sent as a hidden sender field, and with no Email a warning is shown.
		if (buf.length() > 0) {
			buf.insert(0, "<select name=\"sender\">")
					.append("</select>");
		} else if (!StringTools.isBlankStr(opt
				.getAttribute("Email"))) {
			buf.append("&lt;").append(opt.getAttribute("Email"))
					.append("&gt;").append("<input type=\"hidden\" name=\"")
					.append("sender").append("\" value=\"").append(
							StringTools.toHtmlElementValue(opt
									.getAttribute("Email"))).append(
							"\">");
		} else {
			buf.append("<font color=\"red\">当前帐号未设置发件人地址，不能正常发送邮件</font>");
		}
		return buf.toString();
	}

	/**
	 * Field-only holder for the same settings as the table columns read above; as a non-static
	 * inner class each instance is bound to an enclosing SendMailContent.
	 */
	public class UserMailParameter implements Serializable {

		int type = 0;
		String userId;
		String mailAddress;
		String recieveHost;
		String myUsername;
		String myPassword;
		String smtpHost;
		String smtpUsername;
		String smtpPassword;
		boolean isNeedAuth = false;
		boolean isSaveSentMail = false;
		boolean isKeepBackup = true;
		int limitNumber;
	}

	/**
	 * 启动多线程，实现并发发送邮件
	 */
	public void sendMailByThread() {
		MailThread t = new MailThread(this);
		t.setMailObject(this);
		t.start();
	}

	/**
	 * run uses sendermail, not owner, so setMailObject must be called before start or run fails
	 * with a NullPointerException.
	 */
	static class MailThread extends Thread {
		private SendMailContent sendermail;
		final SendMailContent owner;

		MailThread(SendMailContent aThis) {
			this.owner = aThis;
			sendermail = null;
		}

		/**
		 * 设置邮件发送对象
		 *
		 * @param mail
		 *            邮件发送对象
		 */
		public void setMailObject(SendMailContent mail) {
			sendermail = mail;
		}

		public void run() {
			sendermail.doSend();
		}
	}

}
