/*
 * Reads, stores, streams and pages user mail records in an Oracle database through the shared
 * connection `conn`. getMail loads one mail row plus its attachment metadata and then marks it
 * read. showAttachment streams one attachment's bytes to an HTTP response, either from a file
 * under `attachmentSavePath` or from the Content BLOB. saveMail writes a mail and its attachments
 * in one transaction: it inserts empty CLOB/BLOB placeholders, then locks those rows and fills
 * them. searchMail pages the list with a `rownum` window, building each entry with
 * getMailFromResultSet.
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
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Oracle 数据库邮件处理类
 */
public class MailStoreOracle extends MailStoreDataBase {
	/**
	 * 数据库连接方式，保存 Clob/Blob 时使用
	 */
    private static int oraConnState = Configuration.getInstance().getDataBaseConnType();
    public MailStoreOracle() {
    }

	/**
	 * 根据Request对象里提供的信息获取邮件对象信息
	 * @param request HttpServletRequest
	 * @throws Exception
	 * @return NormalMessage
	 */
    public NormalMessage getMail(HttpServletRequest request) throws
        Exception {
        // The request parameters `uid` and `mid` are passed through unchecked; a missing parameter
        // reaches the query as null.
        String userId = request.getParameter("uid");
        String messageId = request.getParameter("mid");
        return getMail(userId, messageId);
    }

    /**
     * 根据用户Id 及邮件guid 获取邮件对象信息
     * @param userId String 用户Id
     * @param guid String 邮件guid
     * @throws Exception
     * @return NormalMessage 邮件信息，如果邮件不存在，则返回null
     */
    public NormalMessage getMail(String userId, String guid) throws
        Exception {
        String sql = null, sqlAttachment = null;
        PreparedStatement ps = null;
        ResultSet rs = null,rsAttachment = null;
        NormalMessage nm = null;
        sql =
            "select * from UserMailStore where SenderId=? and Guid=?";
        sqlAttachment =
            "select * from UserMailAttachment where SenderId=? and MGuid=?";
        try {
        	// 读取邮件信息
            ps = conn.prepareStatement(sql);
            ps.setString(1, userId);
            ps.setString(2, guid);
            rs = ps.executeQuery();
            // Only the first matching row is used; if none matches, `nm` stays null and the method
            // returns null without touching attachments.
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
                // The Content CLOB is read whole into memory, and its ContentType integer is
                // stored alongside it.
                nm.setContent(Tools.readFromClob(rs.getClob("Content")), rs.getInt("ContentType"));
                nm.setReciepent(Tools.readFromClob(rs.getClob("Reciepents")));
                nm.setRecieveAddress(StringTools.ifNull(rs.getString("RecieveAddress")));
                nm.setCc(Tools.readFromClob(rs.getClob("Ccs")));

                // 添加附件列表
                ConnectionManager.close(ps);
                // The mail statement is closed before this one is prepared, so the single `ps`
                // variable never holds two open statements.
                ps = conn.prepareStatement(sqlAttachment);
                ps.setString(1, userId);
                ps.setString(2, guid);
                rsAttachment = ps.executeQuery();
                MailAttachment mt = null; // 邮件附件对象
                // Only attachment metadata is loaded here, never the bytes. Each attachment
                // records the mail's Guid as its message id, matching how saveMail fills MGuid.
                while (rsAttachment.next()) {
                	mt = new MailAttachment();
                	mt.setGuid(rsAttachment.getString("Guid"));
                	mt.setSenderId(userId);
                	mt.setMessageId(guid);
                	mt.setFileName(StringTools.ifNull(rsAttachment.getString("FileName")));
                	mt.setContentType(StringTools.ifNull(rsAttachment.getString("ContentType")));
                	mt.setSize(rsAttachment.getInt("FSize"));

                	// 把附件加入到邮件附件列表中
                	nm.addAttachment(mt);
                }
            }
        }
        catch (Exception ex) {
        	throw ex;
        }
        finally {
            // These statements are closed before markRead runs, so the read-state update does not
            // overlap the open queries.
            ConnectionManager.close(rs);
            ConnectionManager.close(ps);
        }
        // 如果此邮件为未读信息，更新邮件已读

        if ( nm != null && ( nm.getType() & 1 ) == 1) {
        	// 更新此信息为已读
        	markRead(guid);
        }
        // By this point, a mail whose M_Type has its lowest bit set (for example 3, binary 11) has
        // been passed to markRead. The returned object still carries the type value it was read
        // with.
        return nm;
    }

	/**
	 * 显示附件
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public void showAttachment(HttpServletRequest request,HttpServletResponse response){
        // `mid` here is the attachment's own Guid, not the mail's.
        String userId = request.getParameter("uid");
        String guid = request.getParameter("mid");

        showAttachment(response,userId,guid);
    }

	/**
	 * 显示附件
	 * <p><b>
	 * 1、如果附件存于磁盘上(即SaveType不为0),则从磁盘读取数据<br>
	 * 2、如果附件存储于数据库中，从数据中读取<br>
	 * </b></p>
	 * @param response HttpServletResponse
	 * @param userId String 用户Id
	 * @param guid String 附件Guid
	 */
	public void showAttachment(HttpServletResponse response,String userId,String guid) {
        try{
            PreparedStatement ps = null;
            ResultSet rs = null;
            String sql =
                "select ContentType,FileName,Content,SaveType from UserMailAttachment where Guid=? and SenderId=?";
            try {
                // The same 100000-byte buffer is reused for both the disk branch and the BLOB
                // branch; each read writes only the `readLength` bytes it actually filled.
                byte[] buffer = new byte[100000];
                int readLength = 0;
                ps = conn.prepareStatement(sql);
                ps.setString(1, guid);
                ps.setString(2, userId);
                rs = ps.executeQuery();
                // If no row matches both the attachment Guid and the owner, nothing is written and
                // the response is left untouched.
                if (rs.next()) {

                    InputStream is = null;
                    String contentType = rs.getString("ContentType"); // 该附件的MIME类型
                    String fileName = rs.getString("FileName"); // 该附件的文件名
                    int saveType = rs.getInt("SaveType"); // 附件的存放类型
                    // 根据的到的附件类型写HttpServletResponse 头信息
                    if (!StringTools.isBlankStr(contentType)) {
                        if (fileName == null || fileName.trim().length() == 0) {
                            fileName = "temp1";
                        }
                        fileName = StringTools.u2a(fileName);
                        response.setContentType(contentType);
                        response.addHeader("Content-Disposition",
                                           new StringBuffer("attachment; filename=\"").append(
                                               fileName).append("\"").toString());
                    }
                    // The output stream is obtained after the headers, because headers added once
                    // the body has started are not sent.
                    ServletOutputStream os = response.getOutputStream();

                    // 如果附件不是存于数据库中，（即SaveType不为0），则从磁盘读取数据
                    if (saveType != 0) { // 附件存储于磁盘上
                    	// With no configured save path, a disk-stored attachment produces an empty
                    	// body: the stream is flushed and closed, then the method returns.
                    	String path = attachmentSavePath;
                    	if (path == null) {
                    		// 如果没有设置附件存储路径，结束本次输出
                    		os.flush();
                            os.close();
                    		return;
                    	}
                        // 如果路径不以分隔符结束，补齐目录分隔符
                        if (!path.endsWith(File.separator)) {
                            path = new StringBuffer(path).append(File.separator).toString();
                        }
                        // 在指定目录下加入用户目录
                        path = new StringBuffer(path).append(userId).append(File.separator).toString();
                        // 读取附件，输出到客户端
                        FileInputStream fis = new FileInputStream(new StringBuffer(
        			            path).append(guid).toString());
                        // Reads until end of file (-1), writing each chunk as it arrives, so the
                        // file is never held whole in memory.
                        while (readLength != -1) {
                            readLength = fis.read(buffer);
                            if (readLength != -1) {
                                os.write(buffer, 0, readLength);
                            }
                        }
                        fis.close();
                    }else{
	                    // A SaveType of 0 means the bytes live in the Content BLOB; a null BLOB
	                    // yields an empty body.
	                    Blob blob = rs.getBlob("Content");
	                    if (blob != null) {
	                        is = blob.getBinaryStream();
	
	                        while (readLength != -1) {
	                            readLength = is.read(buffer);
	                            if (readLength != -1) {
	                                os.write(buffer, 0, readLength);
	                            }
	                        }
	                        is.close();
	                    }
                    }
                    os.flush();
                    os.close();
                }
            }
            catch (Exception ex) {
                // Exceptions are printed rather than rethrown, so a caller cannot tell a failed
                // download from an empty one.
                ex.printStackTrace();
            }
            finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(ps);
            }
        }catch(Throwable ex){
            throw ex;
        }
    }

	/**
	 * 保存邮件对象。如果有附件，则同时保存该邮件的附件对象
	 * @param mailObject Object 被保存的邮件对象
	 * @throws Exception
	 */
    public void saveMail(Object mailObject) throws Exception {
        PreparedStatement ps = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        // Only a NormalMessage is accepted; any other type fails here with a ClassCastException
        // before any SQL runs.
        NormalMessage nm = (NormalMessage) mailObject;
        String sql =
            "insert into UserMailStore(Guid,SenderId,MessageId,M_Type,SenderName,SenderAddress,SendTime,Subject,ContentType,RecieveAddress,Content,Reciepents,Ccs,isHaveAttachment) " +
            "values(?,?,?,?,?,?,?,?,?,?,empty_Clob(),empty_Clob(),empty_Clob(),?)";
        String sqlAttachmentSave = null;
        String sqlUpdate = null;
        // A fresh GUID becomes the row's Guid, the key that getMail and the attachments' MGuid
        // use. It is separate from MessageId.
        String mGuid = new GUID().toString();
        String path = null;
        // The storage mode is fixed per call: with a save path, attachment rows get SaveType 1 and
        // files on disk; without one, they get an empty BLOB that is filled in afterwards.
        if (attachmentSavePath != null) {
        	path = attachmentSavePath;
            if (!path.endsWith(File.separator)) {
                path = new StringBuffer(path).append(File.separator).toString();
            }
            path = new StringBuffer(path).append(nm.getSenderId()).append(File.separator).toString();
            sqlAttachmentSave =
                "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,SaveType) values(?,?,?,?,?,?,1)";
        }
        else {
            sqlAttachmentSave =
                "insert into UserMailAttachment(Guid,SenderId,MGuid,FileName,ContentType,FSize,Content) values(?,?,?,?,?,?,empty_BLOB())";
        }
        try {
            int index = 1;
            // A blank MessageId is replaced by a new GUID so the column is always filled.
            String guid = nm.getMessageId();
            if (StringTools.isBlankStr(guid)) {
            	guid = new GUID().toString();
            }
            // Auto-commit is turned off so the mail row, its CLOBs and all attachments commit or
            // roll back together.
            ConnectionManager.setAutoCommit(conn,false);
            ps = conn.prepareStatement(sql);
            ps.setString(index++, mGuid); // guid
            ps.setString(index++, nm.getSenderId()); // senderId
            ps.setString(index++, guid); // messageId
            ps.setInt(index++, nm.getType()); // type
            ps.setString(index++, nm.getSenderName()); // senderName
            ps.setString(index++, nm.getSenderAddress()); // senderAddress
            ps.setTimestamp(index++, StringTools.getCurrentSqlTime()); // sendTime
            ps.setString(index++, nm.getSubject()); // subject
            ps.setInt(index++, nm.getContentType()); // contentType
            ps.setString(index++, nm.getRecieveAddress()); // recieve address
            // isHaveAttachment is stored as 0 or 1, whatever the attachment count is.
            ps.setInt(index++, nm.getAttachmentCount() == 0 ? 0 : 1); // isHaveAttachment
            ps.execute();
            // The CLOBs were inserted as empty_Clob(). Selecting the row FOR UPDATE with an
            // updatable cursor locks it so Tools.saveOracleClob can write the real text, using the
            // connection mode read from Configuration.
            sqlUpdate =
                "select Content,Reciepents,Ccs from UserMailStore where SenderId=? and Guid=? for update";
            statement = conn.prepareStatement(sqlUpdate, ResultSet.TYPE_FORWARD_ONLY,
                                   ResultSet.CONCUR_UPDATABLE);
            statement.setString(1, nm.getSenderId());
            statement.setString(2, mGuid);
            rs = statement.executeQuery();
            if (rs.next()) {
                Tools.saveOracleClob(rs, "Content", nm.getContent(), oraConnState);
                Tools.saveOracleClob(rs, "Reciepents", nm.getReciepents(), oraConnState);
                Tools.saveOracleClob(rs, "Ccs", nm.getCcs(), oraConnState);
            }
            // The mail statement is closed and `ps` is reused for every attachment insert, with
            // the index reset to 1 for each row.
            if (nm.getAttachmentCount() > 0) {
                ConnectionManager.close(ps);
                ps = conn.prepareStatement(sqlAttachmentSave);
                MailAttachment ma = null;
                for (int ii = 0; ii < nm.getAttachmentCount(); ++ii) {
                	String attaGuid = null;
                	ma = nm.getAttachment(ii);
                	attaGuid = ma.getGuid();
                	// An attachment without a Guid gets a new one. The same value names the BLOB
                	// row and, in disk mode, the file.
                	if (attaGuid == null) {
                		attaGuid = new GUID().toString();
                	}
                    index = 1;
                    ps.setString(index++, attaGuid); // guid
                    ps.setString(index++, nm.getSenderId()); // senderId
                    ps.setString(index++, mGuid); // messageId
                    ps.setString(index++, ma.getFileName()); // FileName
                    ps.setString(index++, ma.getContentType()); // contentType
                    ps.setInt(index++, ma.getSize()); // size
                    ps.execute();
                    // In BLOB mode, each attachment row is locked right after its insert, and its
                    // content is written before updateRow pushes the change.
                    if (attachmentSavePath == null) {
                        // 锁定刚插入的附件记录，写入附件内容
                        sqlUpdate =
                            "select Content from UserMailAttachment where SenderId=? and Mguid=? and Guid=? for update";
                        statement = conn.prepareStatement(sqlUpdate, ResultSet.TYPE_FORWARD_ONLY,
                                               ResultSet.CONCUR_UPDATABLE);
                        statement.setString(1, nm.getSenderId());
                        statement.setString(2, mGuid);
                        statement.setString(3, attaGuid);
                        rs = statement.executeQuery();
                        if (rs.next()) {
                            Tools.saveOracleBlob(rs, "Content", ma.getContent(), oraConnState);
                            rs.updateRow();
                        }
                    }
                    else {
                    	// In disk mode, a file is written only for attachments that arrived
                    	// without a Guid; those that already carry one get just their database
                    	// row.
                    	if (ma.getGuid() == null) {
	                        Tools.createFolder(path);
	                        Tools.writerBinaryFile(new StringBuffer(path).append(attaGuid).toString(), ma.getContent());
                    	}
                    }
                }
            }
            // Commits only after every insert and LOB write has succeeded.
            ConnectionManager.commit(conn);
        }
        catch (Exception ex) {
            // Any failure rolls back the whole mail and rethrows. Files already written to disk
            // are not removed by the rollback.
            ConnectionManager.rollback(conn);
        	throw ex;
        }finally{
            // Auto-commit is restored even on failure, so later users of `conn` are not left
            // inside an open transaction.
            ConnectionManager.setAutoCommit(conn,true);
            ConnectionManager.close(ps);
        }
    }

    /**
     * 邮件列表
     * @param userId 用户Id
     * @param pageNum 页码
     * @param pageSize 每页长度
     * @param condition 查询条件
     * @throws Exception
     * @return PageObjectBean 返回邮件列表，如果没有内容，列表对象为空。
     */
    public PageObjectBean searchMail(String userId,int pageNum,int pageSize,String condition)throws Exception{
        NormalMessage[] mails = null; //邮件数据
        PageObjectBean pob = new PageObjectBean();
        String sql=null;
        String sqlRecCount=null;
        int startPos = 0;   //起始位置
        PreparedStatement statement = null;
        ResultSet rs = null;
        ArrayList mailList = new ArrayList(); //邮件列表
        // A pageSize of zero or less falls back to 12. A pageNum below 1 leaves startPos at 0,
        // which is the first page.
        if (pageSize <= 0) {
            pageSize = 12;
        }
        if (pageNum >= 1) {
            startPos = (pageNum - 1) * pageSize;
        }
        if (startPos < 0) {
            startPos = 0;
        }
        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);

        // 获取收件箱首页的SQL
        sql =
            new StringBuffer(
            "select Guid,MessageId,Subject,SendTime,isHaveAttachment,SenderName,SenderAddress,M_Type from UserMailStore a where a.SenderId=?")
            .append(condition).append(" order by SendTime desc")
            .toString();

        // 获取记录总数
        sqlRecCount=
            new StringBuffer("select count(*) from UserMailStore a where a.SenderId=?")
            .append(condition).toString();

        // Wraps the query to number rows with rownum and keep a window. For example, page 3 with
        // size 12 gives startPos 24 and keeps row_Num 25 through 36. `condition` is appended
        // verbatim after the SenderId filter in both queries.
        sql=new StringBuffer("select a.* from (").append(sql.replaceFirst("select ","select rownum as row_Num,")).append(") a where row_Num>").append(startPos).append(" and row_Num<=").append(startPos+pageSize).toString();
        try{
            statement= conn.prepareStatement(sqlRecCount);
            statement.setString(1, userId);
            rs=statement.executeQuery();
            // The total is set only if the count query returns a row; otherwise the bean keeps its
            // default.
            if(rs.next()){
                pob.setTotalRecordCount(rs.getInt(1));
            }
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);

            // Both statements bind only the userId, so `condition` must carry no placeholders of
            // its own.
            statement= conn.prepareStatement(sql);
            statement.setString(1, userId);
            rs=statement.executeQuery();
            while(rs.next()){
                mailList.add(this.getMailFromResultSet(rs));
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(statement);
        }
        // With no rows, or after a printed exception, the list object stays null rather than an
        // empty array.
        if(mailList.size()>0){
            mails=new NormalMessage[mailList.size()];
            mails=(NormalMessage[])mailList.toArray(mails);
        }
        pob.setListObject(mails);
        return pob;
    }

	/**
	 * 从ResultSet中获取的NormalMessage 对象
	 * <p><b>
	 * 注意：本方法从ResultSet 当前的记录集中创建邮件实例，但是没有做移动记录指针。
	 * </b></p>
	 * @param rs ResultSet
	 * @throws Exception
	 * @return NormalMessage NormalMessage 邮件实例
	 */
    protected NormalMessage getMailFromResultSet(ResultSet rs)throws Exception{
        // Reads only the current row and never advances the cursor; the columns match searchMail's
        // select list.
        NormalMessage nm = new NormalMessage();
        nm.setGuid(rs.getString("Guid"));
        nm.setMessageId(StringTools.ifNull(rs.getString("MessageId")));
        nm.setSubject(StringTools.ifNull(rs.getString("Subject")));
        nm.setSenderName(StringTools.ifNull(rs.getString("SenderName")));
        nm.setSenderAddress(StringTools.ifNull(rs.getString("SenderAddress")));
        nm.setSendTime(StringTools.dateToString(rs, "SendTime"));
        // isHaveAttachment is stored as the 0/1 value that saveMail writes.
        nm.setHaveAttachment(rs.getInt("isHaveAttachment"));
        nm.setType(rs.getInt("M_Type"));
        return nm;
    }

    /**
     * 取得邮件参数添加语句
     * @return String
     */
    protected String getMailParaAddSql(){
        // The new Id is the table's largest Id plus one (1 for an empty table). The thirteen
        // placeholders bind UserId through IsKeepBackup in column order.
        return "Insert into UserMailParameter_user(Id,UserId,MailAddress,RecieveHost,UserName,Password,SmtpHost,SmtpUsername,SmtpPassword,IsNeedAuth,IsSaveSentMail,LimitNumber,Status,IsKeepBackup) select Nvl(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from UserMailParameter_user";
    }
}
