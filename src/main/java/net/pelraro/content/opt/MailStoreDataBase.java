/*
 * Stores mail, mail-account settings and a received-message index in a relational database, using
 * the JDBC connection in the inherited conn field that the instance methods share. The factory
 * methods choose the Oracle or MySQL subclass from the configured database type. getInstance also
 * takes a pooled connection and attaches it, and close releases it. Mail state is a numeric M_Type
 * that markRead, moveMailToDeleted and recoverMail shift by 1 or 8; the last two and deleteMail
 * run as one transaction each. Attachment files sit on disk under a per-user directory, and
 * subclasses supply row mapping and the dialect-specific insert for settings.
 */
package net.pelraro.content.opt;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.pelraro.common.I_MailStore;
import net.pelraro.common.MailAttachment;
import net.pelraro.common.MimeMessage;
import net.pelraro.common.NormalMessage;
import net.pelraro.content.MailParameter;
import net.pelraro.util.Tools;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

/**
 * 邮件服务器本地存储，db实现。
 */
public abstract class MailStoreDataBase extends A_DbManager implements I_MailStore {
    /**
     * Shared configuration; each factory call reads its database type to pick the subclass.
     */
    private static Configuration conf = Configuration.getInstance();
    
    /**
     * 邮件附件的存放路径
     */
    protected String attachmentSavePath = null;

    /**
     * A null path makes deleteMail remove only database rows and leave attachment files on disk.
     */
    public void setAttachmentSavePath(String attachmentSavePath)
    {
        this.attachmentSavePath = attachmentSavePath;
    }

    /**
     * Returns an instance with no connection attached, or null for a database type other than
     * "oracle" or "mysql"; the caller must set a connection before use.
     */
    public static MailStoreDataBase getInstance0() throws Exception {
        MailStoreDataBase mailObj = null;
        if (conf.getDb_Type().equals("oracle")) {
            mailObj = new MailStoreOracle();
        }
        else if (conf.getDb_Type().equals("mysql")) {
            mailObj = new MailStoreMysql();
        }
        return mailObj;
    }
    /**
     * The pooled connection is taken before the type check; for an unrecognised type the result is
     * null and the connection is not attached.
     */
    public static I_MailStore getInstance() throws Exception {
        I_MailStore mailObj = null;
        Connection conn = ConnectionManager.getInstance().getConnection();
        if (conf.getDb_Type().equals("oracle")) {
            mailObj = new MailStoreOracle();
        }
        else if (conf.getDb_Type().equals("mysql")) {
            mailObj = new MailStoreMysql();
        }
        // The connection is attached through the concrete class type, because the I_MailStore
        // return type is not used for it.
        if (mailObj != null) {
            ( (MailStoreDataBase) mailObj).setConnection(conn);
        }
        return mailObj;
    }

    /**
     * guids is expected to be non-null and non-empty, since the delete loop and getAttachmentIds
     * index it directly.
     */
    public void deleteMail(String userId, String[] guids) throws Exception {
        checkKeyword(userId);
        for (int i = 0; guids != null && i < guids.length; i++) {
            checkKeyword(guids[i]);
        }
        String sqlMail = "delete from UserMailStore where SenderId=? and Guid=?";
        String sqlAtta = "delete from UserMailAttachment where SenderId=? and MGuid=?";
        PreparedStatement ps = null;
        PreparedStatement ps1 = null;
        try {
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sqlMail);
            ps1 = conn.prepareStatement(sqlAtta);
            //得到附件的id号
            String ids = getAttachmentIds(userId, guids);
            // Both prepared statements are reused, with their two parameters reset for each guid
            // before executing.
            for (int i = 0; i < guids.length; i++) {
                ps.setString(1, userId);
                ps.setString(2, guids[i]);

                ps1.setString(1, userId);
                ps1.setString(2, guids[i]);
                ps.execute();
                ps1.execute();
            }
            //删除附件的物理文件
            if(!ids.equals(""))
                deleteAttachmentFiles(userId,ids);
            ConnectionManager.commit(conn);

        }
        catch (Exception ex) {
            // Rolls back the mail and attachment rows for every guid in the call, then rethrows
            // the original exception.
            ConnectionManager.rollback(conn);
            throw ex;
        }
        finally {
            // Auto-commit is restored even after a failure, so later calls on the shared
            // connection, such as markRead, run in the default commit mode.
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(ps);
            ConnectionManager.close(ps1);
        }
    }

    /**
     * Builds one SELECT per guid joined with UNION, so duplicate attachment Guids appear once.
     * Only attachments with SaveType=1 are listed. For two matches the result is "g1,g2"; with no
     * match it is the empty string, which deleteMail uses to skip file removal.
     */
    private String getAttachmentIds(String userId, String[] guids) throws
            Exception {
        StringBuffer sb = new StringBuffer();
        StringBuffer sql = new StringBuffer();
        Statement smt = conn.createStatement();
        try {
        for (int i = 0; i < guids.length; i++)
        {
            if (i > 0)
                sql.append(" union ");
            sql.append("Select Guid from UserMailAttachment where SenderId='")
                    .append(userId).append("' and MGuid='");
            sql.append(guids[i]).append("' and SaveType=1");
        }
        ResultSet rs = smt.executeQuery(sql.toString());
        while (rs.next())
        {
            if (sb.length() > 0) sb.append(",");
            sb.append(rs.getString("Guid"));
        }
        return sb.toString();
        }
        finally {
            // Closing the statement also closes the result set created from it.
            ConnectionManager.close(smt);
        }
    }

    /**
     * Each file path is save path + separator + userId + separator + attachment guid. For example,
     * "/data/att", user "u1" and id "g1" give "/data/att/u1/g1". The result of File.delete is not
     * checked.
     */
    private void deleteAttachmentFiles(String userId, String guids) {
        String[] arr = guids.split(",");
        String path = attachmentSavePath;
        if(path==null)  return;

        if (!path.endsWith(File.separator)) { //如果末尾没有这个分隔符则加上
            path = new StringBuffer(path).append(File.separator).toString();
        }
        path = new StringBuffer(path).append(userId).append(
                File.separator).
                toString(); //加上用户Id,拼成完整的路径
        for (int i = 0; i < arr.length; i++) {
            File fs = new File(new StringBuffer(path).append(arr[i]).toString());
            if (fs.exists())
                fs.delete();
        }
    }

    /**
     * Adds 8 to M_Type, which recoverMail subtracts again; for example, 4 becomes 12 and returns
     * to 4. The shift is not guarded, so calling it twice adds 16.
     */
    public void moveMailToDeleted(String userId, String[] guids) throws
            Exception {
        checkKeyword(userId);
        for (int i = 0; guids != null && i < guids.length; i++) {
            checkKeyword(guids[i]);
        }
        String sqlMail = "Update UserMailStore set M_Type=M_Type+8 where SenderId=? and Guid=?";
        PreparedStatement ps = null;
        try {
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sqlMail);

            for (int i = 0; i < guids.length; i++)
            {
                ps.setString(1, userId);
                ps.setString(2, guids[i]);
                ps.execute();
            }
            ConnectionManager.commit(conn);

        }
        catch (Exception ex)
        {
            ConnectionManager.rollback(conn);
            throw ex;
        }
        finally
        {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(ps);
        }
    }


    /**
     * Adds 1 to M_Type by Guid alone, with no SenderId filter. It runs in the connection's current
     * commit mode, and errors are printed, not thrown. A repeated call adds 1 again.
     */
    protected void markRead(String guid) {
        String sqlMail = "Update UserMailStore set M_Type=M_Type+1 where Guid=?";
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(sqlMail);
            ps.setString(1, guid);
            ps.execute();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(ps);
        }

    }

    /**
     * Reverses moveMailToDeleted by subtracting 8 from M_Type for each guid, all in one
     * transaction.
     */
    public void recoverMail(String userId, String[] guids) throws Exception {
        checkKeyword(userId);
        for (int i = 0; guids != null && i < guids.length; i++) {
            checkKeyword(guids[i]);
        }
        String sqlMail = "Update UserMailStore set M_Type=M_Type-8 where SenderId=? and Guid=?";
        PreparedStatement ps = null;
        try {
            ConnectionManager.setAutoCommit(conn, false);
            ps = conn.prepareStatement(sqlMail);
            for (int i = 0; i < guids.length; i++) {
                ps.setString(1, userId);
                ps.setString(2, guids[i]);
                ps.execute();
            }
            ConnectionManager.commit(conn);
        }
        catch (Exception ex) {
            ConnectionManager.rollback(conn);
            throw ex;
        }
        finally {
            ConnectionManager.setAutoCommit(conn, true);
            ConnectionManager.close(ps);
        }
    }

    private static Connection testSetConnection() throws Exception {
        Class.forName("oracle.jdbc.driver.OracleDriver");
        return DriverManager.
                getConnection("jdbc:oracle:thin:@203.0.113.10:1521:orcl",
                              "DB_USER", "DB_PASSWORD");
    }

    /**
     * Subclasses map one mail row to a NormalMessage for their database.
     */
    protected abstract NormalMessage getMailFromResultSet(ResultSet rs) throws
            Exception;

    /**
     * Releases the connection through ConnectionManager; the instance's statements need it, so
     * none should be used afterwards.
     */
    public void close()
    {
        if (conn != null) {
            ConnectionManager.close(conn);
        }
    }

    /**
     * Must return an insert whose 13 placeholders are in the order saveMailParametr binds them:
     * UserId, MailAddress, RecieveHost, UserName, Password, SmtpHost, SmtpUsername, SmtpPassword,
     * IsNeedAuth, IsSaveSentMail, LimitNumber, Status, IsKeepBackup.
     */
    protected abstract String getMailParaAddSql();

    /**
     * An id above zero updates the existing row; otherwise a new row is inserted. On update, a
     * password that is null or equal to "******" is left out of both the SQL and the bindings, so
     * the placeholder count still matches. With both passwords masked the update has 12
     * parameters; with both supplied it has 14.
     */
    public void saveMailParametr(MailParameter para) throws Exception
    {

        StringBuffer sql = new StringBuffer();
        PreparedStatement ps = null;
        boolean isAdd = false;
        // Running placeholder index, advanced by every bind so optional columns shift the later
        // positions.
        int i = 1;
        if (para.getId() > 0) {
            sql.append("Update UserMailParameter_user set MailAddress=?,RecieveHost=?,UserName=?,");
            if (para.getPassword() != null && !para.getPassword().equals("******"))
                sql.append("Password=?,");
            sql.append("SmtpHost=?,SmtpUsername=?,");
            if (para.getSmtpPassword() != null &&
                !para.getSmtpPassword().equals("******")) {
                sql.append("SmtpPassword=?,");
            }
            sql.append("IsNeedAuth=?,IsSaveSentMail=?,LimitNumber=?," +
                       "Status=?,IsKeepBackup=?" +
                       " where Id=? and UserId=?");
        }
        else
        {
            sql.append(getMailParaAddSql());
            isAdd = true;
        }
        ps = conn.prepareStatement(sql.toString());
        if (isAdd)
        {
            ps.setString(i++, para.getUserId());

        }
        ps.setString(i++, para.getMailAddress());
        ps.setString(i++, para.getRecieveHost());
        ps.setString(i++, para.getUsername());
        // On insert the password is always bound, because the insert SQL always has its
        // placeholder.
        if (isAdd || (para.getPassword() != null &&
                      !para.getPassword().equals("******")))
        {
            // Passwords are stored through Tools.stringEncode, and getMailParaFromResultSet
            // reverses this with stringDecode.
            ps.setString(i++, new Tools().stringEncode(para.getPassword()));
        }
        ps.setString(i++, para.getSmtpHost());
        ps.setString(i++, para.getSmtpUsername());
        if (isAdd || (para.getSmtpPassword() != null &&
                      !para.getSmtpPassword().equals("******")))
        {
            ps.setString(i++,
                         new Tools().stringEncode(para.getSmtpPassword()));
        }
        ps.setInt(i++, para.isNeedAuth() ? 1 : 0);
        ps.setInt(i++, para.isSaveSentMail() ? 1 : 0);
        ps.setInt(i++,para.getLimitCount());
        ps.setInt(i++,para.getStatus());
        ps.setInt(i++,para.isKeepBackup()?1:0);
        // Id and UserId are bound last to match the where clause, so an update only touches a row
        // owned by that user.
        if (!isAdd) {
            ps.setInt(i++, para.getId());
            ps.setString(i++, para.getUserId());
        }
        ps.execute();
    }

    /**
     * Removes the row only when both the numeric id and the user id match.
     */
    public void deleteMailParameter(int id, String userId) throws Exception
    {
        checkKeyword(userId);
        String sql = new StringBuffer(
                "delete from UserMailParameter_user where Id=").
                append(id).
                append(" and UserId='").append(userId).append("'")
                .toString();
        Statement smt = null;

        smt = conn.createStatement();
        smt.execute(sql);
    }

    /**
     * Returns an empty MailParameter, not null, when no row matches or the query fails. The lookup
     * is by id only, with no user filter.
     */
    public MailParameter getMailParameter(int id)
    {
        String sql = new StringBuffer("Select * from UserMailParameter_user where Id=").
                append(id).toString();
        Statement smt = null;
        ResultSet rs = null;
        MailParameter para = new MailParameter();
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
             para=getMailParaFromResultSet(rs);
            }
        }catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(smt);
        }
        return para;
    }

    /**
     * Prepared lazily on first use and reused for later calls on the same connection.
     */
    protected PreparedStatement psMessageId=null;
    /**
     * The stored key is userId + "_" + messageId; for example, "u1" and "m9" give "u1_m9".
     * String.valueOf turns a null userId into "null". Insert failures are printed and swallowed.
     */
    public void addMessageId(String userId,String messageId) {
        try {
            if(psMessageId==null)
            {
                psMessageId = conn.prepareStatement("Insert into UserMailRecieveIndex(MessageId) values(?)");
            }
            psMessageId.setString(1, new StringBuffer(String.valueOf(userId)).append("_").
                                  append(messageId).toString());
            psMessageId.execute();
        }catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    protected PreparedStatement psMessageId0=null;
    /**
     * Uses the same key format as addMessageId and returns true when a row exists. A failed query
     * also returns false, so an error is treated as not yet received.
     */
    public boolean isReceivedMail(String userId,String messageId)
    {
        try {
            if (psMessageId0 == null) {
                psMessageId0 = conn.prepareStatement("Select MessageId from UserMailRecieveIndex where MessageId=?");
            }
            psMessageId0.setString(1, new StringBuffer(String.valueOf(userId)).append("_").
                                  append(messageId).toString());
            ResultSet rs=psMessageId0.executeQuery();
            return rs.next();
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Lists only rows whose M_Type equals exactly 4. A mail that has been marked read (5) or moved
     * to deleted (12) no longer matches.
     */
    public PageObjectBean searchMail(String userId,int pageNum,int pageSize) throws Exception {
        return searchMail(userId, pageNum, pageSize, " and a.M_Type=4");
    }

    /**
     * Returns null, not an empty array, when the user has no rows or the query fails.
     */
    public MailParameter[] getMailParameter(String userId) {
        Statement smt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        MailParameter paras[] = null;
        try {
            checkKeyword(userId);
            String sql = null;
            sql = new StringBuffer(
                    "Select * from UserMailParameter_user where UserId='").
                    append(userId).
                    append("'").toString();

            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                MailParameter para = getMailParaFromResultSet(rs);
                list.add(para);
            }
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(smt);

        }
        if (list.size() > 0) {
            paras = new MailParameter[list.size()];
            paras = (MailParameter[]) list.toArray(paras);
        }
        return paras;
    }

    /**
     * Null string columns are replaced through StringTools.ifNull. Flag columns count as true only
     * when they equal 1; any other value is false.
     */
    protected MailParameter getMailParaFromResultSet(ResultSet rs) throws
            Exception
    {
        MailParameter para = new MailParameter();
        para.setId(rs.getInt("Id"));
        para.setUserId(StringTools.ifNull(rs.getString("UserId")));
        para.setMailAddress(StringTools.ifNull(rs.getString("MailAddress")));
        para.setRecieveHost(StringTools.ifNull(rs.getString("RecieveHost")));
        para.setUsername(StringTools.ifNull(rs.getString("UserName")));
        para.setPassword(new Tools().stringDecode(StringTools.ifNull(rs.getString(
                "Password"))));
        para.setSmtpHost(StringTools.ifNull(rs.getString("SmtpHost")));
        para.setSmtpUsername(StringTools.ifNull(rs.getString("SmtpUsername")));
        para.setSmtpPassword(new Tools().stringDecode(StringTools.ifNull(rs.
                getString("SmtpPassword"))));
        para.setNeedAuth(rs.getInt("IsNeedAuth") == 1);
        para.setSaveSentMail(rs.getInt("IsSaveSentMail") == 1);
        para.setKeepBackup(rs.getInt("IsKeepBackup")==1);
        para.setLimitCount(rs.getInt("LimitNumber"));
        para.setStatus(rs.getInt("Status"));
        return para;
    }

    /**
     * Works without an instance, using its own pooled connection rather than conn. Builds one
     * UNION branch per non-empty id and binds the ids in the same order. Returns without changes
     * when every id is empty or fileIds is null.
     */
    public static void addForwardFile(MimeMessage msg, String[] fileIds,String userId) throws Exception {
       StringBuffer sql=new StringBuffer();
       ArrayList ids=new ArrayList();
       if(fileIds!=null) {
           for(int i=0;i<fileIds.length;i++){
               if(!fileIds[i].equals("")){
                   if(sql.length()>0 )
                       sql.append(" union ");
                   sql.append("Select * from usermailattachment where guid=?");
                   ids.add(fileIds[i]);
               }
           }
       }
       if(sql.length()==0)
           return;
       //获得文传路径

       Connection conn=null;
       // A configured fileRootPath gets a "mail" subdirectory; for example, "/srv/files" becomes
       // "/srv/files/mail/". Otherwise mailsavepath is used as given, with a trailing separator
       // added.
       String mailPath=GlobalParameter.getInstance().getParameter("fileRootPath");
       if(mailPath==null){
            mailPath=GlobalParameter.getInstance().getParameter("mailsavepath");
            if (!mailPath.endsWith(File.separator)) { //如果末尾没有这个分隔符则加上
                mailPath = new StringBuffer(mailPath).append(File.separator).toString();
            }
       }
       else{
           if (!mailPath.endsWith(File.separator)) { //如果末尾没有这个分隔符则加上
               mailPath = new StringBuffer(mailPath).append(File.separator).toString();
           }
           mailPath=new StringBuffer(mailPath).append("mail").append(File.separator).toString();
       }

       if(mailPath==null)
           throw new Exception("没有配置邮件的的存储目录");

       try{
           conn=ConnectionManager.getInstance().getConnection();
           PreparedStatement ps=conn.prepareStatement(sql.toString());
           for(int i=0;i<ids.size();i++)
               ps.setString(i+1,(String)ids.get(i));
           ResultSet rs=ps.executeQuery();
           while(rs.next()){
               String guid=rs.getString("Guid");
               String fileName=rs.getString("fileName");
               String contentType=rs.getString("ContentType");

               // Reads the file at mail path + userId + separator + attachment guid. This is the
               // same per-user layout deleteAttachmentFiles removes from, and files that read as
               // null are skipped.
               byte[] content=net.sylaria.util.Tools.getBinaryFile(new StringBuffer(mailPath).append(
                       userId).append(File.separator).append(guid).toString());
               if(content==null)
                   continue;
               msg.addAttachment(content,fileName,contentType);

           }
       }
       catch(Exception ex){
           ex.printStackTrace();
           throw ex;
       }
       finally{
           // The connection this method took is released whether the query succeeds or fails.
           ConnectionManager.close(conn);
       }
    }


    /**
     * Runs testgetMail against the configured database through getInstance.
     */
    public static void main(String []args) throws Exception{
        testgetMail();
    }
    private static void searchMail1() throws Exception
    {
        I_MailStore testMail = MailStoreDataBase.getInstance();
        PageObjectBean pb = testMail.searchMail("sendder", 1, 15);
        // Assumes the page's list object is a NormalMessage array and prints each subject with its
        // send time.
        NormalMessage[] mms = (NormalMessage[]) pb.getListObject();
        for (int x = 0; x < mms.length; x++) {
            System.out.println(mms[x].getSubject() + "      " +
                               mms[x].getSendTime());
        }

    }

    private static void testgetMail() throws Exception
    {
        I_MailStore testMail = MailStoreDataBase.getInstance();
        testMail.getMail("sendder", "B41403AB0000010B9D91783800000001");
    }

    private static void deleteMail() throws Exception{

        I_MailStore testMail=MailStoreDataBase.getInstance();
        testMail.deleteMail("sendder",new String[]{"B41403AB0000010B995B830C00000001","B41403AB0000010B995BAADF00000001"});
    }
    /**
     * Builds a message with two three-byte attachments of different content types and passes it to
     * saveMail.
     */
    private static void testSaveMail() throws Exception {
        I_MailStore testMail = MailStoreDataBase.getInstance();

        NormalMessage mm = new NormalMessage();
        mm.setSenderId("sendder");
        mm.setContent("gggggg", 1);
        mm.setSenderAddress("test@mail.example");
        mm.setReciepent("test@mail.example");
        mm.setCc("testcc@mail.example");
        mm.setSubject("测试的发送主题");
        mm.setSenderName("测试用户");
        MailAttachment mt = new MailAttachment();
        mt.setFileName("我的附件1");
        mt.setContent(new byte[] {'3', '4', '5'});
        mt.setSize(3);
        mt.setContentType("text/plain");
        mm.addAttachment(mt);
        MailAttachment mt1 = new MailAttachment();
        mt1.setFileName("我的附件2");
        mt1.setContent(new byte[] {'A', 'B', 'C'});
        mt1.setContentType("text/html");
        mt1.setSize(3);
        mm.addAttachment(mt1);
        testMail.saveMail(mm);
    }
}
