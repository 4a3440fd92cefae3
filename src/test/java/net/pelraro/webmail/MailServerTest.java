/*
 * Exercises the mail path end to end: an SMTP acceptor on a loopback port queues what SmtpClient
 * sends, the test finds that queue file by its unique recipient, checks the raw encoded headers
 * and then parses it back with MailReader. Other tests give MailReader raw strings directly, check
 * that a session thread ends when its client disconnects during AUTH, and check that Tools encodes
 * to a fixed text. The queue and attachment directories are shared on disk, and the first test
 * creates them.
 */
package net.pelraro.webmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;

import net.pelraro.MailEnvironment;
import net.pelraro.common.MimeMessage;
import net.pelraro.content.MailMessage;
import net.pelraro.content.MailPart;
import net.pelraro.smtp.MailReader;
import net.pelraro.smtp.MailSmtpServer;
import net.pelraro.smtp.client.SmtpClient;
import net.pelraro.util.Tools;

import org.junit.Test;

/** The SMTP server queues what SmtpClient sends and MailReader parses it back; MIME and key rules. */
public class MailServerTest {

	/** The queue file whose text holds the token, null when none. */
	static File queued(String token) throws Exception {
		// Reads each queued file as GBK and returns the first one whose text contains the token,
		// so the queue directory must already exist.
		for (File f : new File(MailEnvironment.MIAL_QUEUE).listFiles())
			if (new String(Files.readAllBytes(f.toPath()), "GBK").contains(token))
				return f;
		// Reached only when no queued file contains the token.
		return null;
	}

	@Test
	public void smtpServerQueuesMessageAndMailReaderParsesIt() throws Exception {
		// Both directories must exist before sending, since the server writes the queue file and
		// the reader saves attachments; mkdirs does nothing when they already exist.
		new File(MailEnvironment.MIAL_QUEUE).mkdirs();
		new File(MailEnvironment.USER_ATTACHMENT_PATH).mkdirs();
		// as TestMail.main, on a free port
		final ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Starts one MailSmtpServer per accepted connection; the loop ends when ss.close() makes
		// accept throw, and that exception is swallowed.
		Thread t = new Thread() {
			public void run() {
				try {
					while (true)
						new MailSmtpServer(ss.accept()).start();
				} catch (Exception ex) {
				}
			}
		};
		// A daemon thread cannot keep the JVM running after the tests finish.
		t.setDaemon(true);
		t.start();
		// The nanoTime suffix makes the recipient unique, so queued() finds this run's file and
		// not one left by an earlier run.
		String rcpt = "bob" + System.nanoTime() + "@localhost";
		MimeMessage mm = new MimeMessage();
		mm.setSender("alice@localhost", "测试用户");
		mm.addRecipient(rcpt);
		mm.setSubject("测试主题");
		mm.setContent("正文 body", 1);
		mm.addAttachment("hello attachment".getBytes(), "附件.txt", "text/plain");
		mm.addAttachment(new byte[] { 1, 2, 0, (byte) 255 }, "b.bin", "application/octet-stream");
		SmtpClient sc = SmtpClient.getInstance("127.0.0.1", false);
		// Port 0 let the system pick a free port, so the client must be told which one it got.
		sc.setServerPort(ss.getLocalPort());
		sc.sendMail(mm, "u1");
		ss.close();

		// Looks the file up by the recipient written into it; the file name is not known to the
		// test.
		File f = queued(rcpt);
		String raw = new String(Files.readAllBytes(f.toPath()), "GBK");
		// subject, sender name and attachment names are B-encoded gb2312 words, contents base64
		assertTrue(raw.contains("Subject: =?gb2312?B?suLK1Nb3zOI=?="));
		assertTrue(raw.contains("From: =?gb2312?B?suLK1NPDu6c=?= <alice@localhost>"));
		assertTrue(raw.contains("filename=\"=?gb2312?B?uL28/i50eHQ=?=\""));
		assertTrue(raw.contains("aGVsbG8gYXR0YWNobWVudA=="));

		MailMessage m = new MailReader(new FileInputStream(f)).mailFactory("", null);
		assertEquals("测试主题", m.getSubject());
		assertEquals("测试用户", m.getSenderName());
		assertEquals("<alice@localhost>", m.getMailFrom());
		assertEquals("正文 body", m.getPart(0).getContentByString());
		MailPart a1 = m.getPart(1), a2 = m.getPart(2);
		// The saved name has a prefix before "_附件.txt", so only the suffix is checked.
		assertTrue(a1.getFileName().endsWith("_附件.txt"));
		assertEquals("hello attachment", new String(Files.readAllBytes(new File(MailEnvironment.USER_ATTACHMENT_PATH + a1.getFileName()).toPath())));
		// The bytes 0 and 255 must come back unchanged through base64 and the reader.
		assertArrayEquals(new byte[] { 1, 2, 0, (byte) 255 }, Files.readAllBytes(new File(MailEnvironment.USER_ATTACHMENT_PATH + a2.getFileName()).toPath()));
	}

	@Test
	public void smtpServerEndsWhenTheClientLeavesDuringAuth() throws Exception {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Connecting before accept works on one thread because the backlog holds the pending
		// connection, so accept returns at once.
		Socket client = new Socket("127.0.0.1", ss.getLocalPort());
		MailSmtpServer server = new MailSmtpServer(ss.accept());
		server.start();
		client.getOutputStream().write("HELO x\r\nAUTH LOGIN\r\n".getBytes());
		// the client leaves at the user name prompt
		String said = "";
		// Reads one byte at a time until the user name prompt arrives, so the client closes
		// exactly at that step.
		while (!said.contains("Input UserName"))
			said += (char) client.getInputStream().read();
		client.close();
		// Waits at most 5 seconds, so a session stuck on the closed socket fails the test instead
		// of hanging it.
		server.join(5000);
		ss.close();
		assertFalse(server.isAlive());
	}

	@Test
	public void mailReaderReadsPreambleFormAndPlainHeaders() throws Exception {
		// Includes preamble text before the first boundary and a boundary parameter folded onto a
		// tab-indented line.
		String raw = "From: carol@localhost\r\nSubject: plain subject\r\nContent-Type: multipart/mixed;\r\n\tboundary=\"XB\"\r\n\r\n"
				+ "This is a multi-part message in MIME format.\r\n\r\n--XB\r\nContent-Type: text/plain;\r\n\tcharset=\"gb2312\"\r\n\r\n"
				+ "first part\r\n\r\n--XB--\r\n";
		MailMessage m = new MailReader(new ByteArrayInputStream(raw.getBytes("GBK"))).mailFactory("", null);
		assertEquals("plain subject", m.getSubject());
		// The part text is "first part\r\n\r\n" before "--XB--"; the delimiter takes one CRLF,
		// leaving "first part\r\n".
		assertEquals("first part\r\n", m.getPart(0).getContentByString());
		// Null because the part has no Content-Disposition header.
		assertNull(m.getPart(0).getDisposition());
	}

	@Test
	public void mailReaderKeepsNestedPartsAndLongPlainBodies() throws Exception {
		// as other mailers write it: one CRLF before each boundary, a multipart/alternative inside multipart/mixed
		String raw = "From: carol@localhost\r\nSubject: nested\r\nContent-Type: multipart/mixed;\r\n\tboundary=\"XB\"\r\n\r\n"
				+ "--XB\r\nContent-Type: multipart/alternative;\r\n\tboundary=\"YB\"\r\n\r\n"
				+ "--YB\r\nContent-Type: text/plain\r\n\r\nplain text\r\n--YB\r\nContent-Type: text/html\r\n\r\n<b>html</b>\r\n--YB--\r\n"
				+ "--XB\r\nContent-Type: text/plain\r\n\r\nsecond\r\n--XB--\r\n";
		MailMessage m = new MailReader(new ByteArrayInputStream(raw.getBytes("GBK"))).mailFactory("", null);
		// A nested multipart part holds a List of MailPart instead of text.
		List alternatives = (List) m.getPart(0).getContent();
		assertEquals(2, alternatives.size());
		// Here only one CRLF precedes the boundary, so the delimiter takes it and no line break
		// remains.
		assertEquals("plain text", ((MailPart) alternatives.get(0)).getContentByString());
		assertEquals("<b>html</b>", ((MailPart) alternatives.get(1)).getContentByString());
		assertEquals("second", m.getPart(1).getContentByString());
		// a plain mail whose body is longer than the reader's look-ahead comes back in order
		String body = "0123456789abcdefghij0123456789abcdefghij0123456789abcdefghij";
		MailMessage plain = new MailReader(new ByteArrayInputStream(("From: a@localhost\r\nSubject: s\r\nContent-Type: text/plain\r\n\r\n" + body).getBytes("GBK"))).mailFactory("", null);
		// A message without parts returns its body as raw bytes from getContent.
		assertEquals(body, new String((byte[]) plain.getContent(), "GBK"));
		assertEquals("s", plain.getSubject());
		assertEquals("text/plain", plain.getContentType());
	}

	@Test
	public void storedPasswordKeyIsTheSameInEveryJvm() {
		// the DES key comes from the fixed seed: the same cipher text in every run, readable by any instance
		assertEquals("BF+O1ZB8yS4=", new Tools().stringEncode("secret"));
		// Decoding the fixed cipher text gives back "secret", so a value stored by one run can be
		// read in another.
		assertEquals("secret", new Tools().stringDecode("BF+O1ZB8yS4="));
	}
}
