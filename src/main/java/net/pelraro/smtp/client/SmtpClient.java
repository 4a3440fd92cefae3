/*
 * Sends a Message to an SMTP server by merging its To and Cc addresses into batches and opening
 * one connection per batch. sendMail builds the batches with setMailEnvelope, which also records
 * the sender, then calls doSend for each batch. doSend drives a state machine through HELO,
 * optional authentication, MAIL FROM, RCPT TO, DATA and QUIT. Each server reply is read as one
 * CRLF-terminated line by readByteByCrlf and reduced to a code by getState, which keeps the raw
 * line in errMessage for error text. The socket, streams, current batch and state are instance
 * fields shared by these calls, so one instance carries one send at a time.
 */
package net.pelraro.smtp.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import net.pelraro.common.I_MailStore;
import net.pelraro.common.MailConstant;
import net.pelraro.common.MailFactory;
import net.pelraro.common.Message;
import net.pelraro.common.MessageHead;
import net.pelraro.common.MimeMessage;
import net.pelraro.common.NormalMessage;
import net.pelraro.smtp.ClientCommand;
import net.sylaria.util.StringTools;

public class SmtpClient {

	private Socket skMail = null;
	private InputStream in = null;
	private OutputStream out = null;
	private String host = null;
	private boolean isNeedAuth = false;
	private String mailFrom = null;
	private String[] recipients = null;
	private int port = 25;
	/**
	 * Counts end-of-stream reads, not milliseconds: readByteByCrlf gives up after this many -1
	 * results while collecting one line.
	 */
	private int responseTime = 6000;
	/**
	 * Starts with '6', so getState maps this reply to 500.
	 */
	private final static byte[] TIME_OUT = "650 server time out".getBytes();
	private boolean debug = false;

	private final static byte SPACE = 32;// ' '
	private final static byte DOT = 46;// '.'
	/**
	 * doSend sets this back to 0 only when the greeting is classified as 220.
	 */
	private int state = 0;// 0:send HELO 1:send MAIL FROM 2:send RCPT 3:send
							// DATA 99:stop
	private int limitCount = 100; // recipients per batch
	private String userName = null;
	private String password = "";
	private boolean isSaveMail = false;
	/**
	 * Passed to MailFactory.getInstance to choose the store used by saveMail.
	 */
	private int mailSaveMethod = 1;
	/**
	 * Raw text of the last reply line, overwritten by every getState call and null after an empty
	 * line.
	 */
	private byte[] errMessage = null;
	private boolean isShowSingleRcptAddress = false;
	private boolean isUseSSL = false;

	public static SmtpClient getInstance(String host, boolean isNeedAuth) {
		return new SmtpClient(host, isNeedAuth);
	}

	/**
	 * A limit of 1 gives each recipient its own connection and DATA, and lets doSend pass that
	 * single address to writeMessageHead.
	 */
	public void setShowSingleRcptAddress() {
		this.limitCount = 1;
		this.isShowSingleRcptAddress = true;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setSaveMail(boolean isSaveMail, int mailSaveMethod) {
		this.isSaveMail = isSaveMail;
		this.mailSaveMethod = mailSaveMethod;
	}

	public void setSaveMail(boolean isSaveMail) {
		this.isSaveMail = isSaveMail;
	}

	public void setLimitNumber(int limitCount) {
		this.limitCount = limitCount;
	}

	public static SmtpClient getInstance(String host) {
		return new SmtpClient(host);
	}

	public void setUserName(String userName) {
		if (userName != null) {
			this.userName = userName.trim();
		}
	}

	public void setPassword(String password) {
		if (password != null) {
			this.password = password;
		}
	}

	private SmtpClient(String host, boolean isNeedAuth) {
		this.host = host;
		this.isNeedAuth = isNeedAuth;
	}

	private SmtpClient(String host) {
		this.host = host;
	}

	public void setServerPort(int port) {
		this.port = port;
	}

	/**
	 * An exception from any batch stops the remaining batches; the batch index tells doSend
	 * whether this is the first batch.
	 */
	public void sendMail(Message msg, String userId) throws Exception {
		// 先设置信封，然后分次发送。
		MessageHead head = msg.getMessageHead();
		ArrayList batchs = setMailEnvelope(head);
		for (int i = 0; i < batchs.size(); i++) {
			this.recipients = (String[]) batchs.get(i);
			doSend(msg, userId, i); // 正式发送邮件
		}
	}

	private void doSend(Message msg, String userId, int sequenceId)
			throws Exception {
		int serverResponse = -1;
		boolean isEnd = false;
		int recpIndex = 0;
		// Changes the port field itself, so later batches and later sends use 995 too.
		if (isUseSSL && port == 25) {
			port = 995;
		}
		skMail = new Socket();
		try {
			skMail = new Socket(host, port);
			in = skMail.getInputStream();
			out = skMail.getOutputStream();
		} catch (Exception ex1) {
			ex1.printStackTrace();
			throw new Exception("连接发送服务器出错");
		}
		try {
		// The greeting is read before any command; if it is not 220, state keeps whatever value it
		// already had.
		serverResponse = getState();
		if (serverResponse == 220) { // server ready, start with HELO
			this.state = 0;
		}

		while (!isEnd) {
			switch (state) {
			case 0:
				out.write(ClientCommand.C_HELO);
				out.write(SPACE);
				out.write(host.getBytes());
				out.write(MailConstant.CRLF);
				// With authentication the HELO reply is read inside authentication, so it is not
				// read here.
				if (isNeedAuth) { // sender must authenticate
					boolean isCheck = authentication();
					if (isCheck) {
						state = 1;
					} else {
						throw new Exception("邮件发送认证失败");
					}
				} else {
					serverResponse = getState();
					if (serverResponse == 250) {
						state = 1;
					} else {
						if (debug && errMessage != null) {
							System.out.println(new StringBuffer("HELO").append(
									"命令失败：").append(
									new String(errMessage, "GBK")).toString());
						}
						throw new Exception(new StringBuffer("服务器响应状态错误")
								.append(getErrMessage()).toString());
					}
				}
				break;
			case 1:
				out.write(ClientCommand.C_MAIL_FROM);
				out.write(SPACE);
				out.write(getFormatMailAddress(this.mailFrom).getBytes("gb2312"));
				out.write(MailConstant.CRLF);
				serverResponse = getState();
				if (serverResponse == 250) {
					state = 2;
				} else if (serverResponse == 472) {
					throw new Exception("发件人地址不能被DNS服务器解析");
				} else {
					if (debug && errMessage != null) {
						System.out.println("Mail From命令失败："
								+ new String(errMessage, "GBK"));
					}
					throw new Exception(new StringBuffer("服务器响应状态错误：").append(
							getErrMessage()).toString());
				}
				break;
			case 2:
				// Every RCPT line is written and its reply read; a reply classified as 500 (any
				// 5xx except 530, or a timeout) aborts at once, otherwise only the last reply
				// decides whether DATA follows.
				for (; recpIndex < recipients.length; recpIndex++) {
					out.write(ClientCommand.C_RCPT_TO);
					out.write(SPACE);
					out.write(getFormatMailAddress(recipients[recpIndex])
							.getBytes("gb2312"));
					out.write(MailConstant.CRLF);
					serverResponse = getState();
					if (serverResponse == 500) {
						throw new Exception("服务器响应超时或收件人太多");
					}
				}
				if (serverResponse == 250) {
					state = 3;
				} else {
					if (debug && errMessage != null) {
						System.out.println("RCPT To命令失败："
								+ new String(errMessage, "GBK"));
					}
					throw new Exception(new StringBuffer("服务器响应状态错误").append(
							getErrMessage()).toString());
				}
				break;
			case 3:
				out.write(ClientCommand.C_DATA);
				out.write(MailConstant.CRLF);
				serverResponse = getState();
				if (serverResponse == 354) {
					// In single-recipient mode the batch holds exactly one address, which is
					// handed to the header writer.
					if (isShowSingleRcptAddress) {
						msg.getMessageHead().writeMessageHead(out,
								this.recipients[0]);
					} else {
						msg.getMessageHead().writeMessageHead(out, null);
					}
					msg.getMessageBody().WriteMessageBody(out);
					// CRLF, a lone dot and CRLF end the DATA section, after which the server sends
					// the final reply.
					out.write(MailConstant.CRLF);
					out.write(DOT);
					out.write(MailConstant.CRLF); // end of mail content
					serverResponse = getState();
					if (serverResponse == 250) {
						state = 99;
					} else {
						if (debug && errMessage != null) {
							System.out.println("Data命令失败："
									+ new String(errMessage));
						}
						throw new Exception(new StringBuffer("服务器响应状态错误").append(
								getErrMessage()).toString());
					}
				} else {
					throw new Exception(new StringBuffer("服务器响应状态错误").append(
							getErrMessage()).toString());
				}
				break;
			case 99:
				// The reply to QUIT is not read; the finally block closes the socket.
				out.write(ClientCommand.C_QUIT);
				out.write(MailConstant.CRLF);
				isEnd = true;
				break;
			default:
			}
		}
		} finally {
			skMail.close();
		}
		// isEnd is true only after QUIT was written, and sequence 0 limits storing to the first
		// batch so a message split into batches is saved once.
		if (isEnd && sequenceId == 0) { // isEnd主要确保邮件确实发送出去
			saveMail(msg, userId); // 此处 one Message only store one time
		}
	}

	private String attachmentSavePath = null;

	public void setAttachmentSavePath(String attachmentSavePath) {
		this.attachmentSavePath = attachmentSavePath;
	}

	/**
	 * Turns the last reply line into error text, decoded as GBK and prefixed with ':'; a fixed
	 * message covers a missing reply.
	 */
	private String getErrMessage() throws Exception {
		if (errMessage == null) {
			return "未知错误，请联系系统管理！";
		} else {
			return new StringBuffer(":").append(new String(errMessage, "GBK"))
					.toString();
		}
	}

	/**
	 * Storage failures are printed, not thrown, so a delivered message still counts as sent; the
	 * copy is marked type 4 with the sender id and gets the current time when its send time is
	 * blank.
	 */
	private void saveMail(Message msg, String userId) {
		I_MailStore ms = null;
		if (!isSaveMail) {
			return;
		}
		try {
			ms = MailFactory.getInstance(mailSaveMethod);
			NormalMessage nMsg = msg.getNormalMessage();
			nMsg.setSenderId(userId);
			nMsg.setType(4);
			ms.setAttachmentSavePath(attachmentSavePath);
			if (StringTools.isBlankStr(nMsg.getSendTime())) {
				nMsg.setSendTime(StringTools.getCurrentDateTime());
			}
			ms.saveMail(nMsg);
			ms.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (ms != null) {
				ms.close();
			}
		}
	}

	/**
	 * 目的：读取返回数据
	 * 
	 * @return one response line without CRLF, null for an empty line
	 */
	private byte[] readByteByCrlf() throws Exception {
		// Reads byte by byte: CR followed by LF ends the line, a CR followed by any other byte
		// drops both, and a lone LF is skipped.
		int readByte = -1;
		int pointer = 0;
		byte[] buf = new byte[1000];
		byte[] target = null;
		int times = 0;
		while (true) {
			readByte = in.read();
			if (readByte == -1) {
				times++;
				// times is not reset when data arrives, so the limit covers all -1 reads for this
				// line.
				if (times >= this.responseTime) { // stop waiting after repeated end-of-stream reads
					return TIME_OUT;
				}
				continue;
			} else if (readByte == 13 || readByte == 10) {
				if (readByte == 13) {
					if (in.read() == 10) {
						if (pointer > 0) {
							target = new byte[pointer];
							System.arraycopy(buf, 0, target, 0, pointer);
							return target;
						} else {
							return null;
						}
					}
				}
			} else {
				buf[pointer++] = (byte) readByte;
			}
		}
	}

	/**
	 * Reads the HELO reply (must be 250), sends the AUTH command, then answers two 334 prompts
	 * with the Base64 user name and password in gb2312 bytes; success needs a final 235.
	 */
	private boolean authentication() throws Exception {
		boolean isCheck = false;
		Base64.Encoder be = Base64.getEncoder();
		int serverResponse = -1;
		serverResponse = getState();
		if (serverResponse != 250) {
			return false;
		}
		out.write(ClientCommand.C_AUTH);
		out.write(MailConstant.CRLF);
		serverResponse = getState();
		// With isUseSSL, a 530 reply to AUTH leads to STARTTLS, and the reply to that is what gets
		// checked for 334.
		if (isUseSSL && serverResponse == 530) {
			out.write(ClientCommand.C_STARTTLS);
			out.write(MailConstant.CRLF);
			serverResponse = getState();
		}
		if (serverResponse == 334) {
			out.write(be.encode(this.userName.getBytes("gb2312")));
			out.write(MailConstant.CRLF);
			serverResponse = getState();
			if (serverResponse == 334) {
				out.write(be.encode(this.password.getBytes("gb2312")));
				out.write(MailConstant.CRLF);
				serverResponse = getState();
				if (serverResponse == 235) {
					isCheck = true;
				}
			}
		}
		return isCheck;
	}

	/**
	 * Looks at the first two or three digits only: "251" gives 250, "221" gives 220, "550" gives
	 * 500, "530" gives 530, a '6' reply gives 500, and 4xx, unmatched codes such as "230", or
	 * lines under four bytes give -1.
	 */
	private int getState() throws Exception {
		byte[] msg = readByteByCrlf();
		this.errMessage = msg;
		if (msg == null || msg.length < 4) {
			return -1;
		}
		if (msg[0] == 50) { // '2'
			if (msg[1] == 50) { // '2'
				return 220;
			} else if (msg[1] == 53) { // '5'
				return 250;
			} else if (msg[1] == 51 && msg[2] == 53) { // '3','5'
				return 235;
			}
		} else if (msg[0] == 51) { // '3'
			if (msg[1] == 53) { // '5'
				return 354;
			} else if (msg[1] == 51) { // '3'
				return 334;
			}
		} else if (msg[0] == 53) { // '5'
			if (msg[1] == 51 && msg[2] == 48) { // '5','3','0'
				return 530;
			} else {
				return 500;
			}
		} else if (msg[0] == 54) { // '6'
			return 500;
		}
		return -1;
	}

	/**
	 * Trims and wraps in angle brackets unless already wrapped, e.g. " a@b " becomes "<a@b>".
	 */
	private String getFormatMailAddress(String address) {
		String _address = address.trim();
		if (_address.startsWith("<") && _address.endsWith(">")) {
			return _address;
		}
		return new StringBuffer("<").append(_address).append(">").toString();
	}

	/**
	 * Checks the user name when authentication is on, then the sender and a non-empty To list, and
	 * appends To before Cc so batches follow that order.
	 */
	private ArrayList setMailEnvelope(MessageHead head) throws Exception {
		ArrayList temp = new ArrayList();
		ArrayList allUsers = new ArrayList();
		ArrayList list1 = null;
		ArrayList list2 = null;
		mailFrom = head.getSender();
		list1 = head.getRecipients();
		list2 = head.getCcs();
		if (isNeedAuth && (this.userName == null || this.userName.trim().equals(""))) {
			throw new Exception("发送认证的用户名不能为空");
		}
		if (mailFrom == null) {
			throw new Exception("发件人不能为空");
		}
		if (list1 == null || list1.size() == 0) {
			throw new Exception("收件人不能为空");
		} else {
			if (list1.size() > 0) {
				for (int x = 0; x < list1.size(); x++) {
					allUsers.add((String) list1.get(x));
				}
			}
			if (list2.size() > 0) {
				for (int x = 0; x < list2.size(); x++) {
					allUsers.add((String) list2.get(x));
				}
			}
			if (allUsers.size() > this.limitCount) {
				// subList stops at the list end: with 5 addresses and a limit of 2 this gives
				// [0,2), [2,4) and [4,5).
				for (int i = 0; i < allUsers.size(); i = i + this.limitCount) {
					int toIndex = i + this.limitCount;
					if (toIndex > allUsers.size()) {
						toIndex = allUsers.size();
					}
					List tempList = allUsers.subList(i, toIndex);
					String[] users = new String[tempList.size()];
					users = (String[]) tempList.toArray(users);
					temp.add(users);
				}
				return temp;
			} else {
				String[] users = new String[allUsers.size()];
				users = (String[]) allUsers.toArray(users);
				temp.add(users);
				return temp;
			}
		}
	}

	/**
	 * Demo that sends a two-recipient MIME message with authentication and debug output.
	 */
	public static void main(String[] args) throws Exception {
		String address = "sender@sender-mail.example";
		MimeMessage mm = new MimeMessage();
		byte[] bts = new byte[8];
		mm.setSender(address, "测试用户");
		mm.addRecipient("user@smtp-host.example");
		mm.addRecipient("recipient@mail.example");
		mm.setSubject("测试发送");
		mm.setContent("新体\r\n新的一行", 1);
		SmtpClient sc = SmtpClient.getInstance("smtp.smtp-host.example", true);
		sc.setDebug(true);
		sc.setUserName("user@smtp-host.example");
		sc.setPassword("<password>");
		sc.sendMail(mm, "user001");
	}

}
