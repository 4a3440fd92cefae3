/*
 * Fetches mail from a POP3 INBOX and turns each new message into a NormalMessage stored through an
 * I_MailStore. doPop3 walks the messages in order and skips those the store already records. For
 * each new one it reads the headers and addresses, then walks the MIME tree recursively with
 * parts, which writes attachments as files under path. It then saves the result and, when backups
 * are off, flags the message for deletion on the server. Call setAttachmentSavePath before doPop3,
 * because parts writes files into path.
 */
package net.pelraro.retrieve;

import com.sun.mail.pop3.POP3Folder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.AuthenticationFailedException;
import javax.mail.BodyPart;
import javax.mail.Flags.Flag;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMessage.RecipientType;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;
import javax.mail.internet.ParameterList;
import javax.mail.internet.ParseException;

import net.pelraro.common.I_MailStore;
import net.pelraro.common.MailAttachment;
import net.pelraro.common.MailFactory;
import net.pelraro.common.NormalMessage;
import net.pelraro.content.opt.MailStoreDataBase;
import net.sylaria.util.GUID;
import net.sylaria.util.Tools;

/**
 * 根据pop3协议从邮件服务器获取邮件的主要类，它主要通过javamail提供的包进行对邮件的获取。
 * 同时，针对得到的数据特征，将得到的数据处理成CMS邮件实体，最后调用DataBase类将获得的邮件实体存入数据库 
 */
@SuppressWarnings("restriction")
public class MailRetrieve {

	private String pop3server = null;

	private String username = null;

	private String password = null;
	
	private String userId = null;

	private String recieveAddress = null;

	/**
	 * When true, messages stay on the server and their ids are recorded so later runs skip them;
	 * when false, each handled message is flagged DELETED and expunged when the inbox is closed.
	 */
	private boolean isKeepBackup = true;

	private MailRetrieve(){
		
	}
	
	
	/**
	 * Caps how many messages one doPop3 call saves; skipped duplicates and messages whose parts
	 * fail do not count toward it.
	 */
	private int maxRecieveCount = 20;

	/**
	 * @param pop3server
	 *            POP3 Server
	 * @param username
	 *            Mailbox User
	 * @param password
	 *            Mailbox Password
	 */
	public MailRetrieve(String pop3server, String username, String password, String userId) {
		// userId becomes part of the attachment folder and is the key for the received-id lookups,
		// so it must be set before setAttachmentSavePath builds path.
		this.pop3server = pop3server;
		this.username = username;
		this.password = password;
		this.userId = userId;
	}

	public void setKeepBackup(boolean isKeepBackup) {
		this.isKeepBackup = isKeepBackup;
	}

	public void setRecieveAddress(String recieveAddress) {
		this.recieveAddress = recieveAddress;
	}

	public String getRecieveAddress() {
		return recieveAddress;
	}

	private String attachmentSavePath = null;

	
	/**
	 * 
	 * @param attachmentSavePath
	 *            path to save attachment
	 */
	public void setAttachmentSavePath(String attachmentSavePath) {
		// A null argument is ignored, so any earlier path stays in effect.
		if (attachmentSavePath == null) {
			return;
		}
		this.attachmentSavePath = attachmentSavePath;
		String _path = attachmentSavePath;
		if (!_path.endsWith(File.separator)) {
			_path += File.separator;
		}
		// For example, "/data/att" with userId "u1" gives path "/data/att/u1/" on Unix; the
		// unmodified attachmentSavePath is what gets handed to the mail store.
		_path += userId + File.separator;
		this.path = _path;
	}

	private String path = null;
	private static DateFormat dateFormate = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	/**
	 * 
	 * @return 获得的邮件数
	 * @throws Exception
	 */
	public int doPop3() throws Exception {
		// getDefaultInstance returns the JVM-wide default Session, so it is built from the system
		// properties only on its first use.
		Properties prop = System.getProperties();
		Session session = Session.getDefaultInstance(prop);
		POP3Folder inbox = null;
		int count = 0;
		try {
			
			Store store = session.getStore("pop3");

			store.connect(pop3server, username, password);
			if (store.isConnected()) {
				inbox = (POP3Folder) store.getFolder("INBOX");
				if (!inbox.exists()) {
				} else {
					inbox.open(Folder.READ_WRITE);
					int nCount = inbox.getMessageCount();
					// The store is created only when the inbox holds messages; the casts below
					// expect factory type 1 to return a MailStoreDataBase.
					if (nCount > 0 && mfs == null) {
						mfs = MailFactory.getInstance(1);
					}
					// POP3 message numbers run from 1 to nCount inclusive.
					for (int i = 1; i <= nCount; i++) {
						// With the default cap of 20, the loop returns after the twentieth save;
						// close(true) expunges flagged messages, and the rest wait for the next
						// call.
						if (count >= maxRecieveCount) {
							inbox.close(true);
							store.close();
							return count;
						}
						MimeMessage msg = (MimeMessage) inbox.getMessage(i);
						String uniqueId = getUniqueId(msg);
						// An already-received message is only deleted here (when backups are off)
						// and is never saved twice.
						if(((MailStoreDataBase)mfs).isReceivedMail(userId, uniqueId)){
							if(!isKeepBackup){
								msg.setFlag(Flag.DELETED, true);
							}
							continue;
						}
						NormalMessage dbMsg = new NormalMessage();
						dbMsg.setMessageId(msg.getMessageID());
						String subject = msg.getHeader("Subject", null);
						// The header is taken raw and its charset label rewritten before decoding;
						// a missing Subject gets a fixed placeholder instead.
						String _subject = replaceGB2312ToGBK(subject);
						if (_subject != null) {
							subject = MimeUtility.decodeText(_subject);
						} else {
							subject = "无主题";
						}
						dbMsg.setSubject(subject);
						String sendTime = "无";
						if (msg.getSentDate() != null) {
							sendTime = dateFormate.format(msg.getSentDate());
						}
						dbMsg.setSendTime(sendTime);

						// A failure reading the sender is only logged, and the message is still
						// saved without sender fields.
						try {
							dumpAddresses(msg.getFrom(), dbMsg, "发件人：");
						} catch (Exception exFrom) {
							exFrom.printStackTrace();
						}

						dbMsg.setReciepent(dumpAllAddresses(msg
								.getRecipients(RecipientType.TO)));
						dbMsg.setCc(dumpAllAddresses(msg
								.getRecipients(RecipientType.CC)));
						// A message whose body or attachments fail is neither saved, counted,
						// flagged nor recorded, so the next run tries it again.
						try {
							parts(msg, dbMsg);
						} catch (Exception exPart) {
							// 正文或附件读取失败：不保存，邮件保留在服务器上
							exPart.printStackTrace();
							continue;
						}
						dbMsg.setType(1);
						dbMsg.setSenderId(userId);
						dbMsg.setRecieveAddress(recieveAddress);
						// On a save failure, close(true) still expunges the messages flagged
						// earlier in this run; the current one was not flagged, so it stays on the
						// server before the exception is rethrown.
						try {
							saveMailToDataBase(dbMsg);
						} catch (Exception exSave) {
							// 保存失败：已保存的邮件照常从服务器删除，当前邮件保留
							inbox.close(true);
							store.close();
							throw exSave;
						}
						// Deletion is flagged only after a successful save, so a message is not
						// removed from the server unless it has been stored.
						if (!isKeepBackup) {
							msg.setFlag(Flag.DELETED, true);
						}
						count++;
						// Ids are recorded only when backups are kept, because deleted messages
						// will not be listed again.
						if(isKeepBackup){
							((MailStoreDataBase)mfs).addMessageId(userId, uniqueId);
						}
					}
				}
				inbox.close(true);
			}
			store.close();
		} catch (UnknownHostException uhe) {
			throw new Exception("指定的主机不存在");
		} catch (AuthenticationFailedException afe) {
			afe.printStackTrace();
			throw new Exception("认证失败，用户名或密码错误");
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally{
			// The store is closed on every exit path, including the early return at the receive
			// cap and the rethrown errors.
			if(mfs!=null){
				mfs.close();
			}
		}
		return count;
	}

	/**
	 * 优先使用messageId作为唯一标识，缺失时以发送时间和发件人地址组成
	 * @param msg
	 * @return
	 * @throws Exception
	 */
	private String getUniqueId(MimeMessage msg) throws Exception{
		String uniqueId = msg.getMessageID();
		if(uniqueId != null){
			return uniqueId;
		}
		// Without a Message-ID, the key is the sent time in yyyy-MM-dd HH:mm:ss, an underscore,
		// and the bare address taken from between "<" and the last character of the From text.
		String s1 = dateFormate.format(msg.getSentDate());
		Address address = msg.getFrom()[0];
		String _address = null;
		// Encoded-word addresses are decoded after the charset rewrite; otherwise the string's
		// ISO-8859-1 bytes are re-read in the platform default charset.
		if (address.toString().trim().startsWith("=?")) {
			_address = MimeUtility.decodeText(replaceGB2312ToGBK(address.toString()));
		} else {
			_address = new String(address.toString().getBytes("ISO8859_1"));
		}
		int pos = _address.indexOf("<");
		if (pos != -1) {
			_address = _address.substring(pos + 1, _address.length() - 1);
		}
		uniqueId = s1 + "_" + _address;
		return uniqueId;
	}

	
	private I_MailStore mfs = null;

	/**
	 * The store is created on demand and given the unmodified attachment path before every save.
	 */
	private void saveMailToDataBase(NormalMessage msg) throws Exception {
		try {
			if (mfs == null) {
				mfs = MailFactory.getInstance(1);
			}
			mfs.setAttachmentSavePath(attachmentSavePath);
			mfs.saveMail(msg);
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
	}

	/**
	 * Each address sets the sender fields in turn, so the stored values are those of the last
	 * address in the array.
	 */
	private void dumpAddresses(Address[] addresses, NormalMessage dbMsg,
			String type) throws UnsupportedEncodingException, IOException {
		if ((addresses == null) || dbMsg == null) {
			return;
		}
		String _address = null;
		int pos = -1;
		for (int i = 0; i < addresses.length; i++) {
			if (addresses[i].toString().trim().startsWith("=?")) {
				_address = MimeUtility.decodeText(replaceGB2312ToGBK(addresses[i].toString()));
			} else {
				_address = new String(addresses[i].toString().getBytes(
						"ISO8859_1"));
			}
			pos = _address.indexOf("<");
			if (pos == -1) {
				dbMsg.setSenderAddress(_address);
			} else {
				dbMsg.setSenderAddress(_address.substring(pos + 1, _address
						.length() - 1));
				// The display name is the text before "<" with double quotes removed and trimmed;
				// an address with no "<" sets only the address.
				dbMsg.setSenderName(_address.substring(0, pos).replaceAll("\"",
						"").trim());
			}
		}
	}

	/**
	 * Returns the decoded addresses joined by commas, or an empty string when there are none.
	 */
	private String dumpAllAddresses(Address[] addresses)
			throws UnsupportedEncodingException, IOException {
		if (addresses == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < addresses.length; i++) {
			if (i > 0) {
				sb.append(",");
			}
			sb.append(MimeUtility.decodeText(replaceGB2312ToGBK(addresses[i].toString())));
		}
		return sb.toString();
	}

	/**
	 * Multipart content is walked recursively in part order; InputStream content is a binary part,
	 * and String content is text that becomes either an attachment or the message body.
	 */
	private void parts(Part part, NormalMessage dbMsg) throws MessagingException, IOException, Exception {
		if (part == null) {
			return;
		}
		Object content = part.getContent();
		if (content instanceof Multipart) {
			MimeMultipart mmp = (MimeMultipart) content;
			for (int index = 0; index < mmp.getCount(); index++) {
				parts(mmp.getBodyPart(index), dbMsg);
			}
		}else if (content instanceof InputStream){
			MimeBodyPart mbp = (MimeBodyPart) part;
			String contentType = mbp.getContentType();
			String name = getFileName(contentType);
			String disposition = null;
			try {
				disposition = mbp.getDisposition();
			} catch (Exception ex) {
				disposition = null;
			}
			
			// Any disposition, inline or attachment, makes the part a saved file named by a fresh
			// GUID.
			if (disposition != null) {
				GUID guid = new GUID();
				String fileName = guid.toString();
				Tools.createFolder(path);
				FileOutputStream fos = new FileOutputStream(path + fileName);
				InputStream is = (InputStream) content;
				int readLength = 0;
				int totalSize = 0;
				// The stream is copied in 10000-byte chunks, and totalSize sums the bytes actually
				// read to give the recorded size.
				byte[] bt = new byte[10000];
				while ((readLength = is.read(bt)) != -1) {
					totalSize += readLength;
					fos.write(bt, 0, readLength);
				}
				fos.flush();
				fos.close();
				MailAttachment mta = new MailAttachment();
				mta.setGuid(fileName);
				mta.setContentType(getBastContentType(contentType));
				mta.setSaveType(1);
				mta.setFileName(name);
				mta.setSenderId(userId);
				mta.setSize(totalSize);
				dbMsg.addAttachment(mta);
			}
		}else if (content instanceof String) {
			String fileName = "";
			// A text attachment is decoded from its raw stream using its transfer encoding and
			// charset, then written as a text file; its size is the number of characters, not
			// bytes.
			if (part.getDisposition() != null
					&& part.getDisposition().equalsIgnoreCase(
							Part.ATTACHMENT)) {
				GUID guid = new GUID();
				fileName = guid.toString();
				String name = getFileName(part.getContentType());
				Tools.createFolder(path);
				MimeBodyPart mbp = (MimeBodyPart) part;
				String contentType = mbp.getContentType();
				String language = getCharset(contentType);
				String encoding = mbp.getEncoding();
				if (mbp.getRawInputStream() != null && encoding != null) {
					StringBuffer sContent = new StringBuffer();
					InputStream is = MimeUtility.decode(
							mbp.getRawInputStream(), encoding);
					InputStreamReader reader = new InputStreamReader(is,
							language);
					int charsRead = 0;
					char[] ac = new char[200];
					while ((charsRead = reader.read(ac, 0, 200)) != -1)
						sContent.append(new String(ac, 0, charsRead));
					Tools
							.writerTextFile(path + fileName, sContent.toString());
					
					MailAttachment mta = new MailAttachment();
					mta.setGuid(fileName);
					mta.setContentType(getBastContentType(contentType));
					mta.setSaveType(1);
					mta.setFileName(name);
					mta.setSenderId(userId);
					mta.setSize(sContent.length());
					dbMsg.addAttachment(mta);
				}
			}else if (part instanceof BodyPart){
				MimeBodyPart mbp = (MimeBodyPart) part;
				String contentType = mbp.getContentType();
				String language = getCharset(contentType);
				String encoding = mbp.getEncoding();
				if (mbp.getRawInputStream() != null && encoding != null) {
					StringBuffer sContent = new StringBuffer();
					InputStream is = MimeUtility.decode(
							mbp.getRawInputStream(), encoding);
					InputStreamReader reader = new InputStreamReader(is,
							language);
					int charsRead = 0;
					char[] ac = new char[200];
					while ((charsRead = reader.read(ac, 0, 200)) != -1)
						sContent.append(new String(ac, 0, charsRead));
					String s = sContent.toString();
					// 1: 纯文本, 2: html
					int cType = 1;
					if (contentType.toLowerCase().indexOf("html") != -1) {
						cType = 2;
					}
					if (cType != 2
							&& s.toLowerCase().indexOf("<html") != -1) {
						cType = 2;
					}
					dbMsg.setContent(sContent.toString(), cType);
				}
			}else{
				// Reached when the part is not a BodyPart, such as a message whose whole body is
				// one text part, so getContent's string is used as is.
				String s = (String) content;
				int cType = 1;
				if (part.getContentType().toLowerCase().indexOf("html") != -1) {
					cType = 2;
				}
				if (cType != 2
						&& s.toLowerCase().indexOf("<html") != -1) {
					cType = 2;
				}
				dbMsg.setContent(s, cType);
			}
		}
	}

	
	/**
	 * Prints each parameter name of the content type to standard output.
	 */
	private void test(ContentType ct) {
		ParameterList ll = ct.getParameterList();
		Enumeration es = ll.getNames();
		while (es.hasMoreElements()) {
			System.out.println(es.nextElement());
		}
	}

	/**
	 * Returns the base type, so "text/plain; charset=gbk" gives "text/plain"; an unparsable header
	 * gives "".
	 */
	private String getBastContentType(String contentType) {
		try {
			ContentType ct = new ContentType(contentType);
			return ct.getBaseType();
		} catch (ParseException e) {
			e.printStackTrace();
			return "";
		}
	}

	
	/**
	 * Takes the name parameter, or the placeholder when it is absent or the header cannot be
	 * parsed, then decodes any encoded-word form.
	 */
	private String getFileName(String contentType) {
		String name = null;
		try {
			ContentType ct = new ContentType(contentType);
			name = ct.getParameter("name");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (name == null) {
			name = "无主题";
		}
		try{
			name = MimeUtility.decodeText(replaceGB2312ToGBK(name));
		}catch(UnsupportedEncodingException ex){
			ex.printStackTrace();
		}
		return name;
	}

	
	/**
	 * Falls back to MimeUtility's default Java charset when no charset parameter is present, and
	 * reads gb2312 as gbk.
	 */
	private static String getCharset(String contentType) {
		String language = null;
		try {
			ContentType ct = new ContentType(contentType);
			language = ct.getParameter("charset");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		if (language == null) {
			language = MimeUtility.getDefaultJavaCharset();
		}
		if(language.equalsIgnoreCase("gb2312")){
			language = "gbk";
		}
		return language;
	}
	
	/**
	 * For example "=?GB2312?B?...?=" becomes "=?gbk?B?...?="; the check lowercases the text and
	 * the regex matches any letter case, so the decoder sees the gbk name.
	 */
	private static String replaceGB2312ToGBK(String source){
		if(source == null){
			return null;
		}
		if(source.toLowerCase().indexOf("?gb2312?") != -1){
			source = source.replaceAll("\\?[gG][bB]2312\\?", "?gbk?");
		}
		return source;
	}
	
	public static void main(String[] args) throws Exception {

	}

}
