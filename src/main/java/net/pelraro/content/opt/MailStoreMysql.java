/*
 * Stores and reads mail messages and their attachments in the UserMailStore and UserMailAttachment
 * tables through the inherited connection conn. Saving writes one message row and one row per
 * attachment in a single transaction. Attachment bytes go either into a Content column or, when
 * attachmentSavePath is set, into a file named by the attachment Guid under a per-sender folder,
 * marked SaveType 1. Reading rebuilds a NormalMessage with its attachment metadata, streaming
 * picks the database or file source by SaveType, and searching returns one page of summaries with
 * a total count.
 */
package net.pelraro.content.opt;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.pelraro.common.MailAttachment;
import net.pelraro.common.NormalMessage;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Mail store backed by a MySQL database.
 */
public class MailStoreMysql extends MailStoreDataBase {

	/**
	 * Takes the user id from request parameter "uid" and the message Guid from "mid", then
	 * delegates to the two-argument lookup.
	 */
	public NormalMessage getMail(HttpServletRequest request) throws Exception {
		String userId = request.getParameter("uid");
		String messageId = request.getParameter("mid");
		return this.getMail(userId, messageId);
	}

	/**
	 * Returns null when no UserMailStore row matches both sender id and Guid. Otherwise it fills
	 * the message from that row, then adds metadata for every UserMailAttachment row whose MGuid
	 * equals the Guid. Attachment bytes are not loaded here. Exceptions are rethrown after the
	 * finally block closes resources.
	 */
	public NormalMessage getMail(String userId, String guid) throws Exception {
		String sql = "select * from UserMailStore where SenderId=? and Guid=?";
		String attachmentSql = "select * from UserMailAttachment where SenderId=? and MGuid=?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		ResultSet attachmentRs = null;

		NormalMessage nm = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, userId);
			ps.setString(2, guid);
			rs = ps.executeQuery();
			if (rs.next()) {
				nm = new NormalMessage();
				nm.setGuid(guid);
				nm.setSenderId(userId);
				nm.setMessageId(rs.getString("MessageId"));
				nm.setType(rs.getInt("M_Type"));
				nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
				nm.setSenderAddress(StringTools.ifNull(rs.getString("SenderAddress")));
				nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
				nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
				nm.setContent(StringTools.ifNull(rs.getString("Content")), rs.getInt("ContentType"));
				nm.setReciepent(StringTools.ifNull(rs.getString("Reciepents")));
				nm.setRecieveAddress(StringTools.ifNull(rs.getString("RecieveAddress")));
				nm.setCc(StringTools.ifNull(rs.getString("Ccs")));

				// The message statement is closed before ps is reused for the attachment query,
				// because the finally block only closes whatever ps holds last.
				ConnectionManager.close(ps);
				ps = conn.prepareStatement(attachmentSql);
				ps.setString(1, userId);
				ps.setString(2, guid);
				attachmentRs = ps.executeQuery();
				while (attachmentRs.next()) {
					MailAttachment mt = new MailAttachment();
					mt.setGuid(attachmentRs.getString("Guid"));
					mt.setSenderId(userId);
					// The attachment's message id is set to the parent message Guid, not to its
					// MessageId column.
					mt.setMessageId(guid);
					mt.setFileName(StringTools.ifNull(attachmentRs.getString("FileName")));
					mt.setContentType(StringTools.ifNull(attachmentRs.getString("ContentType")));
					mt.setSize(attachmentRs.getInt("FSize"));
					nm.addAttachment(mt);
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		if (nm != null) {
			// markRead runs only when bit 1 of M_Type is set: type 3 gives 3 & 1 = 1 and calls it,
			// while type 2 gives 0 and skips it.
			if ((nm.getType() & 1) == 1) {
				this.markRead(guid);
			}
		}
		return nm;
	}

	/**
	 * The "mid" parameter is matched against the attachment's own Guid, not a message Guid.
	 */
	public void showAttachment(HttpServletRequest request, HttpServletResponse response) {
		String userId = request.getParameter("uid");
		String messageId = request.getParameter("mid");
		this.showAttachment(response, userId, messageId);
	}

	/**
	 * Writes the bytes of the attachment matching both Guid and sender id to the response, and
	 * writes nothing when no row matches. Exceptions are printed and swallowed, so callers never
	 * see a failure.
	 */
	public void showAttachment(HttpServletResponse response, String userId, String guid) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;

		try {
			checkKeyword(userId);
			checkKeyword(guid);
			sql = "select Guid,ContentType, FileName, Content,SaveType from UserMailAttachment where Guid=? and SenderId=?";

			// The buffer is shared by both copy paths. readLength starts at 0 so each loop is
			// entered, and a loop ends once read returns -1.
			byte[] bt = new byte[100000];
			int readLength = 0;

			ps = conn.prepareStatement(sql);
			ps.setString(1, guid);
			ps.setString(2, userId);
			rs = ps.executeQuery();
			if (rs.next()) {
				String contentType = rs.getString("ContentType");
				String fileName = rs.getString("FileName");
				int saveType = rs.getInt("SaveType");
				// Content-Type and the download header are set only for a non-blank stored content
				// type. A blank file name becomes "temp1" before u2a is applied.
				if (!StringTools.isBlankStr(contentType)) {
					if (fileName == null || fileName.trim().length() == 0) {
						fileName = "temp1";
					}
					fileName = StringTools.u2a(fileName);
					response.setContentType(contentType);
					response.addHeader("Content-Disposition", new StringBuffer("attachment; filename=\"").append(fileName).append("\"").toString());
				}
				ServletOutputStream stream = response.getOutputStream();
				InputStream in = null;
				// save type 0: content kept in the database, otherwise in a file under attachmentSavePath
				if (saveType == 0) {
					Blob blob = rs.getBlob("Content");
					if (blob != null) {
						in = blob.getBinaryStream();
						while (readLength != -1) {
							if ((readLength = in.read(bt)) != -1) {
								stream.write(bt, 0, readLength);
							}
						}
						in.close();
					}
				} else {
					// The path is attachmentSavePath plus a separator if missing, then the sender
					// id folder, then the attachment Guid, as saveMail lays it out: base "/data",
					// user "u1", Guid "g9" gives "/data/u1/g9" where the separator is '/'. A null
					// base closes the stream with no body.
					String path = attachmentSavePath;
					if (path == null) {
						stream.flush();
						stream.close();
						return;
					}
					if (!path.endsWith(File.separator)) {
						path = new StringBuffer(path).append(File.separator).toString();
					}
					path = new StringBuffer(path).append(userId).append(File.separator).toString();
					FileInputStream fio = null;
					try {
						fio = new FileInputStream(new StringBuffer(path).append(guid).toString());
						while (readLength != -1) {
							if ((readLength = fio.read(bt)) != -1) {
								stream.write(bt, 0, readLength);
							}
						}
					} catch (Exception ex) {
						// A missing or unreadable file is only printed; the stream is still
						// flushed and closed below with whatever was written.
						ex.printStackTrace();
					} finally {
						if (fio != null) {
							fio.close();
						}
					}
				}
				stream.flush();
				stream.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}

	}

	/**
	 * Each call creates a fresh Guid for the message row, and a blank MessageId is replaced by
	 * another new GUID. Autocommit is turned off for both inserts. Any exception rolls back and is
	 * rethrown, and autocommit is restored to true either way.
	 */
	public void saveMail(Object mailObject) throws Exception {
		PreparedStatement ps = null;
		NormalMessage nm = (NormalMessage) mailObject;
		String sql = "insert into UserMailStore(Guid,SenderId,MessageId,M_Type,SenderName,SenderAddress,SendTime,Subject,ContentType,RecieveAddress,Content,Reciepents,Ccs,isHaveAttachment) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		String sqlAtta = null;
		String mGuid = new GUID().toString();
		String path = null;
		// With a save path, attachment rows get SaveType 1 and no Content column, and the path is
		// built the same way showAttachment reads it. Without one, bytes are bound as the seventh
		// parameter.
		if (this.attachmentSavePath != null) {
			path = this.attachmentSavePath;
			if (!path.endsWith(File.separator)) {
				path = new StringBuffer(path).append(File.separator).toString();
			}
			path = new StringBuffer(path).append(nm.getSenderId()).append(File.separator).toString();
			sqlAtta = "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,SaveType) values(?,?,?,?,?,?,1)";
		} else {
			sqlAtta = "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,Content) values(?,?,?,?,?,?,?)";
		}
		try {
			int i = 1;
			String messageId = nm.getMessageId();
			if (StringTools.isBlankStr(messageId)) {
				messageId = new GUID().toString();
			}
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			ps.setString(i++, mGuid);
			ps.setString(i++, nm.getSenderId());
			ps.setString(i++, messageId);
			ps.setInt(i++, nm.getType());
			ps.setString(i++, nm.getSenderName());
			ps.setString(i++, nm.getSenderAddress());
			// A SendTime that is not a valid date string is replaced by the current time.
			if (!StringTools.isDate(nm.getSendTime())) {
				ps.setTimestamp(i++, StringTools.getCurrentSqlTime());
			} else {
				ps.setTimestamp(i++, StringTools.stringToTimestamp(nm.getSendTime()));
			}
			ps.setString(i++, nm.getSubject());
			ps.setInt(i++, nm.getContentType());
			ps.setString(i++, nm.getRecieveAddress());
			// Content is stored as GBK-encoded bytes.
			ps.setBytes(i++, nm.getContent().getBytes("GBK"));
			ps.setString(i++, nm.getReciepents());
			ps.setString(i++, nm.getCcs());
			// isHaveAttachment is 1 for any positive attachment count, else 0.
			ps.setInt(i++, nm.getAttachmentCount() == 0 ? 0 : 1);
			ps.execute();

			if (nm.getAttachmentCount() > 0) {
				ConnectionManager.close(ps);
				ps = conn.prepareStatement(sqlAtta);
				for (int x = 0; x < nm.getAttachmentCount(); x++) {
					String fGuid = null;
					MailAttachment ma = nm.getAttachment(x);
					fGuid = ma.getGuid();
					// An attachment without its own Guid gets a new one, which also becomes its
					// file name.
					if (fGuid == null) {
						fGuid = new GUID().toString();
					}
					i = 1;
					ps.setString(i++, fGuid);
					ps.setString(i++, nm.getSenderId());
					ps.setString(i++, mGuid);
					ps.setString(i++, ma.getFileName());
					ps.setString(i++, ma.getContentType());
					ps.setInt(i++, ma.getSize());
					if (this.attachmentSavePath == null) {
						ps.setBytes(i, ma.getContent());
					} else {
						// A file is written only for attachments that arrived without a Guid. One
						// that already carries a Guid gets a row but no new file.
						if (ma.getGuid() == null) {
							Tools.createFolder(path);
							Tools.writerBinaryFile(new StringBuffer(path).append(fGuid).toString(), ma.getContent());
						}
					}
					ps.execute();
				}
			}

			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			conn.rollback();
			throw ex;
		} finally {
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(ps);
		}
	}

	/**
	 * pageSize of zero or less becomes 12. Page 3 of size 12 gives startPos 24 and "limit 24,12".
	 * The condition text is appended straight after the sender placeholder, so it must bring its
	 * own leading space and connective. Errors are printed and swallowed, leaving whatever count
	 * and rows were read.
	 */
	public PageObjectBean searchMail(String userId, int pageNum, int pageSize, String condition) throws Exception {
		NormalMessage[] mails = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;

		PreparedStatement smt = null;
		ResultSet rs = null;
		ArrayList mailList = new ArrayList();
		
		if (pageSize <= 0) {
			pageSize = 12;
		}
		if (pageNum >= 1) {
			startPos = (pageNum - 1) * pageSize;
		}
		// Pages below 1 keep offset 0, and a product that overflows to a negative value is clamped
		// back to 0.
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		sql = new StringBuffer("select Guid,MessageId,Subject,SendTime,isHaveAttachment,SenderName,SenderAddress,M_Type from UserMailStore a where a.SenderId=?")
				.append(condition).append(" order by SendTime desc limit ").append(startPos).append(",").append(pageSize).toString();
		sqlCount = new StringBuffer("select count(*) from UserMailStore a where a.SenderId=?").append(condition).toString();
		try {
			smt = conn.prepareStatement(sqlCount);
			smt.setString(1, userId);
			rs = smt.executeQuery();
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			smt = conn.prepareStatement(sql);
			smt.setString(1, userId);
			rs = smt.executeQuery();
			while (rs.next()) {
				mailList.add(getMailFromResultSet(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// An empty page leaves the list object null rather than an empty array.
		if (mailList.size() > 0) {
			mails = new NormalMessage[mailList.size()];
			mails = (NormalMessage[]) mailList.toArray(mails);
		}
		pob.setListObject(mails);
		return pob;
	}

	/**
	 * Maps only the summary columns that searchMail selects. Content, recipients and attachments
	 * stay unset, and any caller's result set must contain these columns.
	 */
	protected NormalMessage getMailFromResultSet(ResultSet rs) throws Exception {
		NormalMessage nm = new NormalMessage();
		nm.setGuid(rs.getString("Guid"));
		nm.setMessageId(StringTools.ifNull(rs.getString("MessageId")));
		nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
		nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
		nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
		nm.setSenderAddress(StringTools.ifNull(rs.getString("SenderAddress")));
		nm.setHaveAttachment(rs.getInt("isHaveAttachment"));
		nm.setType(rs.getInt("M_Type"));
		return nm;
	}


	/**
	 * The new Id is one more than the table's current maximum, or 1 when the table is empty
	 * because IfNull turns the missing max into 0. The thirteen placeholders begin with UserId.
	 */
	protected String getMailParaAddSql() {
		return "Insert into UserMailParameter_user(Id,UserId,MailAddress,RecieveHost,UserName,Password,SmtpHost,SmtpUsername,SmtpPassword,IsNeedAuth,IsSaveSentMail,LimitNumber,Status,IsKeepBackup) select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from UserMailParameter_user";
	}

}
