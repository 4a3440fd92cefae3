/*
 * Drives the web mail pages as one freshly created user. setUp inserts the user, logs the shared
 * client on, starts a GreenMail POP3 server on a free local port and saves a mail account that
 * points at it, so every test after it reuses that session and that account. The tests send mail
 * through the upload page, fetch mail over POP3 both through the page and directly through
 * MailRetrieve, walk a stored mail through the mailbox pages, edit account settings and manage
 * address book contacts and groups. Results are checked in page text, in rows read back with sql,
 * and in attachment files under MAILPATH plus the user name.
 */
package net.pelraro.webmail;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Message.RecipientType;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import net.pelraro.MailEnvironment;
import net.pelraro.TestMail;
import net.pelraro.common.I_MailStore;
import net.pelraro.common.MailAttachment;
import net.pelraro.common.MailFactory;
import net.pelraro.common.NormalMessage;
import net.pelraro.content.MailParameter;
import net.pelraro.retrieve.MailRetrieve;
import net.pelraro.smtp.client.SendMailContent;
import net.sylaria.core.WebTestSupport;
import net.sylaria.util.StringTools;

import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

/** The web mail jobs through the pages under /mail/, logged on as a user of its own. */
public class WebMailTest {

	/**
	 * The current nanoTime written in base 36 gives a per-run suffix. User names, addresses and
	 * subjects then never match rows left by an earlier run, and the queries below filter on them.
	 */
	static final String SFX = Long.toString(System.nanoTime(), 36);
	/**
	 * USER serves as the login id, the POP3 login and the folder name under MAILPATH. As the tests
	 * assert, attachments are written into that folder as files named by their attachment Guid.
	 */
	static final String USER = "mt" + SFX, ADDRESS = USER + "@localhost", MAILPATH = "/tmp/backoffice-files/mail/";
	/**
	 * One client is shared by every test and carries the logon made in setUp, so the tests depend
	 * on setUp having run first.
	 */
	static WebTestSupport.Client user = new WebTestSupport.Client();
	static GreenMail pop;
	static GreenMailUser popUser;

	@BeforeClass
	public static void setUp() throws Exception {
		// The user id is 1810000000 plus nanoTime mod 100000000, which keeps it inside int range;
		// a nanoTime ending in 12345678 gives 1822345678. The password is stored through
		// StringTools.encoder with the login id as its second argument, and the logon below sends
		// the plain "pw".
		sql("insert into SystemUser(UserId,LoginId,Password,Name,UserType,Email) values(?,?,?,?,2,?)",
				1810000000 + (int) (System.nanoTime() % 100000000), USER, StringTools.encoder("pw", USER), "邮件用户", ADDRESS);
		// The mail pages below act for the logged-on user, so this logon has to come before any of
		// them.
		user.call("/sysadmin/Logon.pfm", "userid", USER, "pwd", "pw");
		// the POP3 server on a free port: javax.mail reads mail.pop3.port from the system properties MailRetrieve passes
		ServerSocket free = new ServerSocket(0);
		// Binding port 0 lets the system pick an unused port. The socket is closed again at once
		// so that GreenMail can bind the same port.
		int port = free.getLocalPort();
		free.close();
		pop = new GreenMail(new ServerSetup(port, "127.0.0.1", "pop3"));
		pop.start();
		// The mailbox gets the address ADDRESS, the login USER and the password "pop-pw", the same
		// three values that the account saved below uses.
		popUser = pop.setUser(ADDRESS, USER, "pop-pw");
		// This property has to be set before any retrieval runs, because the POP3 client takes the
		// port from it.
		System.setProperty("mail.pop3.port", String.valueOf(port));
		// the account: POP3 and SMTP on 127.0.0.1, keep a copy of sent mail, keep mail on the server
		String page = user.call("/mail/mailsetting.jsp", "op", "save", "mailAddress", ADDRESS, "recieveHost", "127.0.0.1",
				"username", USER, "password", "pop-pw", "smtpHost", "127.0.0.1", "isSaveSentMail", "true", "isKeepBackup", "true", "status", "1");
		// Passing the page as the assertion message shows the whole page if the save fails.
		assertTrue(page, page.contains("操作成功"));
	}

	@Test
	public void sendMailFromThePageAndEmptyRecipient() throws Exception {
		// The queue directory is created before the local SMTP server starts, so the mail it
		// accepts has somewhere to go.
		new File(MailEnvironment.MIAL_QUEUE).mkdirs();
		// TestMail.main runs as the SMTP server in a daemon thread, so the JVM can exit without
		// stopping it. Its exceptions are swallowed, so a failed start shows up only as the later
		// assertions failing.
		Thread smtp = new Thread() {
			public void run() {
				try {
					TestMail.main(null);
				} catch (Exception ex) {
				}
			}
		};
		smtp.setDaemon(true);
		smtp.start();
		// There is no readiness check; the 500 ms sleep is the only thing that gives the server
		// time to listen before the page sends.
		Thread.sleep(500);
		String rcpt = "to" + SFX + "@localhost", subject = "发送" + SFX;
		// The page receives a multipart upload: note.txt in the field file1 plus the form fields
		// given as name/value pairs.
		String page = user.upload("/mail/sendmail.jsp", "file1", "note.txt", "attached text".getBytes(), "sender", ADDRESS, "recipients", rcpt,
				"subject", subject, "mailContent", "web body");
		assertTrue(page, page.contains("成功发送邮件"));
		// The mail must be in the local queue with a To header for this run's recipient.
		assertNotNull(MailServerTest.queued("To: <" + rcpt + ">"));
		// the copy in the sent box, its attachment as a file
		Object guid = sql("select Guid from UserMailStore where SenderId=? and M_Type=4 and Subject=?", USER, subject);
		Object att = sql("select Guid from UserMailAttachment where MGuid=? and FileName='note.txt' and SaveType=1", guid);
		// The attachment row with SaveType 1 names a file under MAILPATH/USER whose bytes must
		// equal the uploaded text.
		assertEquals("attached text", new String(java.nio.file.Files.readAllBytes(new File(MAILPATH + USER + "/" + att).toPath())));

		// A second send with an empty recipient list and an empty file must be refused with the
		// empty-recipient message.
		page = user.upload("/mail/sendmail.jsp", "file1", "note.txt", new byte[0], "sender", ADDRESS, "recipients", "", "subject", "x");
		assertTrue(page, page.contains("邮件的接收人不能为空"));
	}

	/**
	 * Builds a single-part gb2312 message to ADDRESS with a sender that has a personal name.
	 * saveChanges fills in derived headers before the message is delivered.
	 */
	static MimeMessage mail(String subject) throws Exception {
		MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
		m.setFrom(new InternetAddress("carol@example.org", "卡罗", "gb2312"));
		m.setRecipients(RecipientType.TO, ADDRESS);
		m.setSubject(subject, "gb2312");
		m.setText("纯文本", "gb2312");
		m.saveChanges();
		return m;
	}

	@Test
	public void fetchTwoMailsOverPop3Once() throws Exception {
		popUser.deliver(mail("第一封" + SFX));
		MimeMessage m = mail("second" + SFX);
		// The second mail is multipart: a gb2312 text part and a three-byte attachment named r.bin
		// with an attachment disposition.
		MimeMultipart mp = new MimeMultipart();
		MimeBodyPart text = new MimeBodyPart(), att = new MimeBodyPart();
		text.setText("正文", "gb2312");
		att.setDataHandler(new DataHandler(new ByteArrayDataSource(new byte[] { 1, 2, 3 }, "application/octet-stream")));
		att.setFileName("r.bin");
		att.setDisposition(Part.ATTACHMENT);
		mp.addBodyPart(text);
		mp.addBodyPart(att);
		m.setContent(mp);
		m.saveChanges();
		popUser.deliver(m);

		// The first fetch reports 2 new mails and the second reports 0. Keep-backup leaves both
		// mails on the server, but a mail already fetched is not fetched again.
		assertTrue(user.call("/mail/getmail.jsp", (String[]) null).contains("<b>2</b>"));
		assertTrue(user.call("/mail/getmail.jsp", (String[]) null).contains("<b>0</b>"));
		// A fetched mail is stored as M_Type 1, with the sender's personal name decoded from its
		// gb2312 header.
		assertEquals("1", sql("select count(*) from UserMailStore where SenderId=? and M_Type=1 and Subject=? and SenderName='卡罗'", USER, "第一封" + SFX));
		// The text part of the multipart mail becomes Content, and its attachment becomes a row
		// with FSize 3 backed by a file.
		Object guid = sql("select Guid from UserMailStore where SenderId=? and Subject=? and Content='正文'", USER, "second" + SFX);
		Object file = sql("select Guid from UserMailAttachment where MGuid=? and FileName='r.bin' and FSize=3", guid);
		assertTrue(new File(MAILPATH + USER + "/" + file).isFile());
	}

	@Test
	public void pop3WithoutBackupEmptiesTheServerAndBadPasswordIsReported() throws Exception {
		// A second GreenMail user with an "nb" prefix keeps this mailbox apart from the shared
		// account's.
		GreenMailUser u = pop.setUser("nb" + ADDRESS, "nb" + USER, "nb-pw");
		u.deliver(mail("nobackup" + SFX));
		// a body in a charset this JVM lacks is not saved, and stays on the server
		u.deliver(new MimeMessage(Session.getInstance(new Properties()), new java.io.ByteArrayInputStream(
				("Message-ID: <odd" + SFX + "@example.org>\r\nSubject: odd\r\nContent-Type: text/plain; charset=x-none\r\n\r\nbody\r\n").getBytes())));
		// The arguments are the host, the POP3 login, its password and the owning user, so fetched
		// mail is filed under USER.
		MailRetrieve r = new MailRetrieve("127.0.0.1", "nb" + USER, "nb-pw", USER);
		r.setKeepBackup(false);
		r.setAttachmentSavePath(MAILPATH);
		// Of the two mails, only the readable one is saved, so doPop3 returns 1. With keepBackup
		// off, that mail is removed from the server and the unreadable one stays, which leaves the
		// inbox count at 1.
		assertEquals(1, r.doPop3());
		// The count is read through GreenMail's IMAP host manager, which holds the store that its
		// POP3 server serves.
		assertEquals(1, pop.getManagers().getImapHostManager().getInbox(u).getMessageCount());
		try {
			// A wrong password must make doPop3 throw, and the exception's message is compared
			// word for word.
			new MailRetrieve("127.0.0.1", "nb" + USER, "wrong", USER).doPop3();
			fail();
		} catch (Exception ex) {
			assertEquals("认证失败，用户名或密码错误", ex.getMessage());
		}
	}

	@Test
	public void mailboxListSearchReadDeleteRecoverRemoveAndAttachment() throws Exception {
		String subject = "box" + SFX;
		// The mail is built in code and saved through the store of type 1, which bypasses POP3
		// entirely.
		NormalMessage nm = new NormalMessage();
		nm.setSenderId(USER);
		nm.setType(1);
		nm.setSubject(subject);
		nm.setSenderAddress("dave@example.org");
		nm.setContent("邮箱正文", 1);
		MailAttachment ma = new MailAttachment();
		ma.setFileName("a.txt");
		ma.setContentType("text/plain");
		ma.setContent("attachment body".getBytes());
		// 15 is the byte length of "attachment body".
		ma.setSize(15);
		nm.addAttachment(ma);
		I_MailStore store = MailFactory.getInstance(1);
		store.setAttachmentSavePath(MAILPATH);
		store.saveMail(nm);
		store.close();
		String guid = sql("select Guid from UserMailStore where SenderId=? and Subject=?", USER, subject);
		String att = sql("select Guid from UserMailAttachment where MGuid=?", guid);

		assertTrue(user.call("/mail/mailbox.jsp", (String[]) null).contains(subject));
		assertTrue(user.call("/mail/mailbox.jsp", "keyword", subject).contains(subject));
		assertFalse(user.call("/mail/mailbox.jsp", "keyword", "none" + SFX).contains(subject));
		// Opening the mail changes its M_Type from 1 to 2, which the next line checks.
		assertTrue(user.call("/mail/readmail.jsp?mid=" + guid, (String[]) null).contains("邮箱正文"));
		assertEquals("2", sql("select M_Type from UserMailStore where Guid=?", guid));
		// attachment.jsp takes the attachment Guid as mid and answers with the raw file content.
		assertEquals("attachment body", user.call("/mail/attachment.jsp?mid=" + att, (String[]) null));

		// Delete moves the mail into box 8: it leaves the default list and shows up when box=8 is
		// asked for.
		assertFalse(user.call("/mail/mailbox.jsp", "op", "delete", "guid", guid).contains(subject));
		assertTrue(user.call("/mail/mailbox.jsp?box=8", (String[]) null).contains(subject));
		assertTrue(user.call("/mail/mailbox.jsp", "box", "8", "op", "recover", "guid", guid).contains("邮件已恢复"));
		assertTrue(user.call("/mail/mailbox.jsp", (String[]) null).contains(subject));
		// The mail must be deleted again into box 8 before remove. Remove then drops both the row
		// and the attachment file.
		user.call("/mail/mailbox.jsp", "op", "delete", "guid", guid);
		assertTrue(user.call("/mail/mailbox.jsp", "box", "8", "op", "remove", "guid", guid).contains("邮件已彻底删除"));
		assertEquals(null, sql("select Guid from UserMailStore where Guid=?", guid));
		assertFalse(new File(MAILPATH + USER + "/" + att).exists());
	}

	@Test
	public void accountSettingsSaveReadBackDeleteAndGlobal() throws Exception {
		String address = "b" + ADDRESS;
		// A save with no id creates a second account for the user next to the one made in setUp.
		assertTrue(user.call("/mail/mailsetting.jsp", "op", "save", "mailAddress", address, "recieveHost", "127.0.0.1", "username", "b",
				"password", "pw-b", "smtpHost", "127.0.0.1", "status", "1").contains("操作成功"));
		Object id = sql("select Id from UserMailParameter_user where UserId=? and MailAddress=?", USER, address);
		String page = user.call("/mail/mailsetting.jsp?id=" + id, (String[]) null);
		// The form shows the address but sends back six asterisks in place of the password.
		assertTrue(page, page.contains("value=\"" + address + "\"") && page.contains("name=\"password\" value=\"******\""));
		// the form posts ****** back: the stored password stays, and decrypts with a new key object (as after a restart)
		user.call("/mail/mailsetting.jsp", "op", "save", "id", String.valueOf(id), "mailAddress", address, "password", "******", "status", "1");
		boolean found = false;
		// getMailParameter returns every account of USER, including setUp's, so the loop looks for
		// this address carrying the original password.
		for (MailParameter p : SendMailContent.getMailParameter(USER))
			found |= address.equals(p.getMailAddress()) && "pw-b".equals(p.getPassword());
		assertTrue(found);
		// Delete works through a plain GET with op and id in the query string.
		assertTrue(user.call("/mail/mailsetting.jsp?op=delete&id=" + id, (String[]) null).contains("操作成功"));
		assertEquals(null, sql("select Id from UserMailParameter_user where Id=?", id));

		// global settings: super administrator only
		assertTrue(user.call("/mail/mailsetting.jsp", "op", "saveglobal", "smtpHost", "127.0.0.1").contains("操作失败：-8"));
		WebTestSupport.Client admin = new WebTestSupport.Client().logonAdmin();
		page = admin.call("/mail/mailsetting.jsp", (String[]) null);
		// The regex keeps only the digits of the hidden id that follows the saveglobal op field.
		// If the pattern does not match, replaceAll returns the whole page unchanged.
		String globalId = page.replaceAll("(?s).*name=\"op\" value=\"saveglobal\"><input type=\"hidden\" name=\"id\" value=\"([0-9]*)\".*", "$1");
		page = admin.call("/mail/mailsetting.jsp", "op", "saveglobal", "id", globalId, "mailAddress", "g" + ADDRESS, "smtpHost", "127.0.0.1");
		assertTrue(page, page.contains("操作成功") && page.contains("value=\"g" + ADDRESS + "\""));
		// The saved global address must also come back through the sending code's own reader.
		assertEquals("g" + ADDRESS, SendMailContent.getGlobalMailParameter().getMailAddress());
	}

	@Test
	public void addressBookContactsAndGroups() throws Exception {
		String ab = "/mail/addressbook/";
		String name = "张三" + SFX;
		// The actionType codes used here are: 1 adds a contact, 2 modifies one, 3 deletes one, 11
		// creates a group, 12 renames it, 13 deletes it, 14 adds members and 15 removes one.
		assertTrue(user.call(ab + "addressbookaction.jsp", "actionType", "1", "name", name, "email", "zs@localhost").contains("成功添加联系人"));
		user.call(ab + "addressbookaction.jsp", "actionType", "1", "name", "lisi" + SFX);
		String zs = sql("select Guid from AddressBook where UserId=? and Name=?", USER, name);
		String ls = sql("select Guid from AddressBook where UserId=? and Name=?", USER, "lisi" + SFX);
		// A search on part of the name must find the first contact and not the second.
		String page = user.call(ab + "serachlinkman.jsp", "name", "张三");
		assertTrue(page, page.contains(name) && !page.contains("lisi"));
		assertTrue(user.call(ab + "addressbookaction.jsp", "actionType", "2", "guid", zs, "name", "zhangsan" + SFX, "email", "zs2@localhost")
				.contains("成功修改联系人"));
		assertTrue(user.call(ab + "showlinkman.jsp?guid=" + zs, (String[]) null).contains("value=\"zs2@localhost\""));

		assertTrue(user.call(ab + "addressbookaction.jsp", "actionType", "11", "groupName", "g" + SFX).contains("成功新建用户组"));
		String group = sql("select Guid from UserGroup where UserId=? and GroupName=?", USER, "g" + SFX);
		assertTrue(user.call(ab + "addressbookleft.jsp", (String[]) null).contains(group));
		// The members are passed as one comma-joined list of contact Guids.
		user.call(ab + "addressbookaction.jsp", "actionType", "14", "id", group, "guids", zs + "," + ls);
		page = user.call(ab + "listgroupmembers.jsp?id=" + group, (String[]) null);
		assertTrue(page, page.contains("zhangsan" + SFX) && page.contains("lisi" + SFX));
		user.call(ab + "addressbookaction.jsp", "actionType", "15", "id", group, "guid", ls);
		assertFalse(user.call(ab + "listgroupmembers.jsp?id=" + group, (String[]) null).contains("lisi"));
		user.call(ab + "addressbookaction.jsp", "actionType", "12", "guid", group, "groupName", "h" + SFX);
		assertTrue(user.call(ab + "showusergroup.jsp?guid=" + group, (String[]) null).contains("value=\"h" + SFX + "\""));

		assertTrue(user.call(ab + "addressbookaction.jsp", "actionType", "3", "guid", zs).contains("成功删除联系人"));
		assertTrue(user.call(ab + "addressbookaction.jsp", "actionType", "13", "guid", group).contains("成功删除用户组"));
		// After the group is deleted, its page reports that the group is missing, and no member
		// rows are left under its Guid.
		assertTrue(user.call(ab + "showusergroup.jsp?guid=" + group, (String[]) null).contains("当前用户组不存在"));
		assertEquals(null, sql("select PersonGuid from UserGroupMembers where Guid=?", group));
		// A search with no name lists every contact, and the deleted, renamed contact must not
		// appear.
		assertFalse(user.call(ab + "serachlinkman.jsp", (String[]) null).contains("zhangsan"));
	}
}
