/*
 * Stores attachments in a per-database table and keeps an opinion dictionary through static
 * helpers. getInstance uses reflection to load a database-specific subclass, which supplies the
 * insert SQL and the blob write. Attachments are rows keyed by Id, TableId and SeqId in
 * storageTable, and their file name is the last "/" segment of Url. Uploads arrive as
 * "smartcms_"-prefixed files; addAttachment inserts the rows, can copy content into a blob, and
 * then renames or deletes those files. The attachment methods use the inherited conn, while the
 * opinion methods open their own pooled connection.
 */
package net.gartania.engine.manager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.engine.eo.Attachment;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * 使用说明:
 * 必须的Attachment_User表:
 * create table Attachment_User(ID int,Tableid int, seqid int , FileName Nvarchar(255), Url Nvarchar(255), 
 *ContentType Nvarchar(50) ,FSize int, Redact Nvarchar(1024), SubmitTime datetime, Content Image)
 * 
 * 1. setTableName():  设置自定义的附件表
 * 2. getAttachmentCount(): 获取附件总数
 * 3. getAttachment(): 获取附件
 * 4. addAttachment(): 新增附件, 默认存储为文件, 采用重载的addAttachment(atta, path, method)方法来控制存储方式
 * 5. deleteAttachment(): 删除附件
 * 6. AddFileMethod可为ADD_METHOD_FILE、ADD_METHOD_BOLB或ADD_METHOD_ALL, 决定附件存储方式
 * 7. deleteAttachment(), 第三个参数为需要删除的附件seqId,多个附件seqId用逗号隔开, 为空表示删除所有附件
 * @see net.gartania.engine.eo.Attachment
 */

public abstract class AppDataManager extends A_DbManager {

    /**
     * 附件保存方式(附件上传方式)-文件
     */
    protected final static int ADD_METHOD_FILE = 0x01;

    /**
     * 附件保存方式(附件上传方式)--数据库
     */
    protected final static int ADD_METHOD_BOLB = 0x02;

    /**
     * 附件保存方式(附件上传方式)--文件+数据库
     */
    protected final static int ADD_METHOD_ALL = ADD_METHOD_FILE
            | ADD_METHOD_BOLB;

    /**
     * 附件保存方式
     */
    private int add_Method = ADD_METHOD_FILE;

    /**
     * 附件存放表
     */
    protected String storageTable = "Attachment_User";

    /**
     * 返回本数据库的附件管理类
     * 
     * @return AppDataManager
     */
    public static AppDataManager getInstance() {
        return getInstance(null);
    }

    /**
     * 获取到当前配置数据库对应的操作器实例
     * 
     * @param db_Type 数据库类型, 如MySql, 如果为空就调用配置的默认数据库类型对应的操作器
     * @return AppDataManager
     */
    public static AppDataManager getInstance(String db_Type) {
        // Uses the same reflection scheme as AddRuleManager. For example, "MySql" loads
        // net.gartania.engine.manager.MySql.AppDataManager; any failure is printed and null is
        // returned.
        AppDataManager adm = null;
        String pkName = db_Type;
        try {
            // 确定本机数据库类型
            if (pkName == null) {
                pkName = A_DbManager.DEFAULT_DATABASE;
            }
            // 建立对应的操作器
            adm = (AppDataManager) Class.forName(
                                    new StringBuffer().append(
                                            "net.gartania.engine.manager.").append(
                                            pkName).append(".AppDataManager").toString())
                                    .newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return adm;
    }

    /**
     * 设置表名
     * 
     * @param storageTab void
     */
    public void setTableName(String storageTab) {
        // A blank name is ignored, so the previous table stays in use.
        if (!StringTools.isBlankStr(storageTab)) {
            storageTable = storageTab;
        }
    }

    /**
     * 删除一个或多个附件, 同时删除附件目录中对应的文件
     * 
     * @param id 附件id
     * @param tableId 表id
     * @param seqIds 多个用 , 分隔, 空表示全部删除
     * @param fileDir 文件目录
     * @throws Exception
     */
    public void deleteAttachment(int id, int tableId, String seqIds,
            String fileDir) throws Exception {
        Attachment[] atts = null;
        Statement smt = null;
        String newPath = fileDir;
        File file = null;
        int pos = -1;
        // The base condition deletes every attachment of the Id/TableId pair; a non-blank seqIds
        // narrows it below.
        String sql = new StringBuffer("delete from ").append(this.storageTable).append(
                " where Id=").append(id).append(" and TableId=").append(tableId).toString();

        if (!StringTools.isBlankStr(seqIds)) {
            // A list containing a comma uses an IN clause, and a single value uses equality; both
            // go through toIdList.
            if (seqIds.indexOf(",") != -1) {
                sql = new StringBuffer(sql).append(" and SeqId in(").append(toIdList(seqIds)).append(
                        ")").toString();
            } else {
                sql = new StringBuffer(sql).append(" and SeqId=").append(toIdList(seqIds)).toString();
            }
        }
        // The rows are read before the delete so their Url values can still locate the files. If
        // nothing matches, the method returns without running the delete.
        atts = getAttachment(id, tableId, seqIds);
        if (atts == null) {
            return;
        }
        try {
            smt = conn.createStatement();
            smt.execute(sql);
            // Adds a trailing separator so the file name can be appended directly, for example
            // "/data/att" plus "/" plus "a.doc".
            if (!newPath.endsWith(File.separator))
                newPath = new StringBuffer(newPath).append(File.separator).toString();
            // 删除本地文件
            for (int i = 0; i < atts.length; i++) {
                // The file name is the Url part after the last "/", for example "files/a.doc"
                // gives "a.doc". A Url without "/" is skipped and its file is left in place.
                pos = atts[i].getUrl().lastIndexOf("/");
                if (pos == -1) {
                    continue;
                }
                file = new File(new StringBuffer(newPath).append(atts[i].getUrl().substring(
                        pos + 1)).toString());
                // Missing files are ignored; these are the final names without the "smartcms_"
                // prefix.
                if (file.exists()) {
                    file.delete();
                }
            }

        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
    }

    /**
     * 由于不同数据库对大的二进制文本存取方式存的差异, 此方法排除此差异对对附件存取的影响 得到一个新增附件的SQL语句
     * 预编译语句的各参数具体到设置时的参数位置见addAttachment(Attachment[],String, int)
     * 
     * @return String 返回SQL语句
     */
    protected abstract String getAddAttachmentSql();

    /**
     * 取到当前结果中的blob字段的二进制流对象 注意在使用完成后一定要自己关闭这个返回的结果集
     * 
     * @param id 附件id
     * @param tId 表id
     * @param seqId 附件内编号ID
     * @return ResultSet
     */
    public ResultSet getBlobContent(String id, String tId, String seqId) {
        Statement smt = null;
        ResultSet rs = null;
        // The statement is left open because closing it would also close the returned result set;
        // the caller must close both.
        String sql = new StringBuffer("select FileName, ContentType,Content from ").append(
                storageTable).append(" where Id=?").append(
                " and TableId=?").append(" and SeqId=?").toString();

        try {
            PreparedStatement ps = conn.prepareStatement(sql);
            smt = ps;
            // The ids are trimmed and parsed as ints. Null or non-numeric input throws inside the
            // try, the error is printed, and null is returned.
            ps.setInt(1, Integer.parseInt(id.trim()));
            ps.setInt(2, Integer.parseInt(tId.trim()));
            ps.setInt(3, Integer.parseInt(seqId.trim()));
            rs = ps.executeQuery();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rs;

    }

    /**
     * 获取多个附件.调用getAttachment (id, tableId, null);
     * 
     * @param id 附件id
     * @param tableId 表id
     * @throws Exception Attachment[]
     */
    public Attachment[] getAttachment(int id, int tableId) throws Exception {
        // With no SeqId filter, all attachments of the pair are returned.
        return getAttachment(id, tableId, null);
    }

    /**
     * 获取多个附件
     * 
     * @param id 附件id
     * @param tableId 表id
     * @param seqIds 多个用 , 分隔
     * @throws Exception Attachment[]
     */
    public Attachment[] getAttachment(int id, int tableId, String seqIds)
            throws Exception {
        ArrayList fileList = new ArrayList();
        Statement smt = null;
        ResultSet rs = null;
        String sql = new StringBuffer("select * from ").append(this.storageTable).append(
                " where Id=").append(id).append(" and TableId=").append(tableId).toString();

        Attachment[] atta = null;

        // Uses the same SeqId filter rules as deleteAttachment.
        if (!StringTools.isBlankStr(seqIds)) {
            if (seqIds.indexOf(",") != -1) {
                sql = new StringBuffer(sql).append(" and SeqId in(").append(toIdList(seqIds)).append(
                        ")").toString();
            } else {
                sql = new StringBuffer(sql).append(" and SeqId=").append(toIdList(seqIds)).toString();
            }
        }
        // Ordering by SeqId makes the array follow the order of the attachments.
        sql = new StringBuffer(sql).append(" order by SeqId").toString();

        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                Attachment attachement = new Attachment();
                attachement.setId(rs.getInt("Id"));
                attachement.setTableId(rs.getInt("tableId"));
                attachement.setSeqId(rs.getInt("SeqId"));
                attachement.setFileName(rs.getString("FileName"));
                attachement.setUrl(rs.getString("Url"));
                attachement.setContentType(rs.getString("ContentType"));
                attachement.setSize(rs.getInt("FSize"));
                attachement.setRedact(rs.getString("Redact"));
                attachement.setSubmitTime(StringTools.dateToString(rs.getDate(
                        "SubmitTime")));
                fileList.add(attachement);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }

        // When no row matches, null is returned rather than an empty array; deleteAttachment
        // relies on this null check.
        if (fileList.size() > 0) {
            atta = new Attachment[fileList.size()];
            atta = (Attachment[]) fileList.toArray(atta);
        }
        return atta;
    }

    /**
     * 返回附件数量
     * 
     * @param id 附件id
     * @param tableId 表id
     * @throws Exception
     */
    public int getAttachmentCount(int id, int tableId) throws Exception {
        int count = 0;
        Statement smt = null;
        ResultSet rs = null;
        // Counts every SeqId of the Id/TableId pair; seqIds cannot narrow the count.
        String sql = new StringBuffer("select count(*) from ").append(this.storageTable).append(
                " where Id=").append(id).append(" and TableId=").append(tableId).toString();
        Attachment[] atta = null;
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            if (rs.next()) {
                count = rs.getInt(1);
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return count;
    }

    /**
     * 附件内容存到Bolb字段中, 由于不同数据库对二进制字段的存取方式不同, 由子类实现
     * 
     * @param atta 附件
     * @param fileDir 服务器上的文件目录
     */
    protected abstract void addFileContentToBlob(Attachment[] atta,
            String fileDir) throws Exception;

    /**
     * 新增一个(很多)附件. 调用方式addAttachment(atta, fileDir, addMethod)
     * 
     * @param atta 附件
     * @param fileDir 路径
     * @throws Exception void
     */
    public void addAttachment(Attachment[] atta, String fileDir)
            throws Exception {
        // A mode of 0 keeps the instance's current add_Method.
        addAttachment(atta, fileDir, 0);
    }

    /**
     * 新增一个(很多)附件
     * 
     * @param atta 这使用要设置的附件
     * @param fileDir 服务器上的文件目录
     * @param addMethod 附件上传方式 { ADD_METHOD_FILE, ADD_METHOD_BOLB, ADD_METHOD_ALL }, 不大于0时沿用当前方式
     * @throws Exception void
     */
    public void addAttachment(Attachment[] atta, String fileDir, int addMethod)
            throws Exception {
        PreparedStatement ps = null;
        String sql = null;
        String newPath = fileDir;
        boolean isNeedTrans = false;

        // The directory is checked before the null test, so a missing directory throws even when
        // there are no attachments.
        if (!new File(fileDir).exists()) {
            throw new Exception(new StringBuffer("文件目录[").append(fileDir).append(
                    "]不存在").toString());
        }
        if (atta == null) {
            return;
        }
        if (!newPath.endsWith(File.separator))
            newPath = new StringBuffer(newPath).append(File.separator).toString();

        // A positive mode replaces the stored mode for this call and all later ones on the same
        // instance.
        if (addMethod > 0) {
            add_Method = addMethod;
        }

        // 存入数据库或多条附件时, 若连接为自动提交则转入事务
        if (((add_Method & ADD_METHOD_BOLB) == ADD_METHOD_BOLB)
                || (atta.length > 1)) {
            if (conn.getAutoCommit()) {
                isNeedTrans = true;
            }
        }

        try {
            if (isNeedTrans) {
                ConnectionManager.setAutoCommit(conn, false);
            }
            // The subclass SQL takes nine parameters in this order. Parameters 8 and 9 repeat Id
            // and TableId, and SeqId is not bound here.
            sql = this.getAddAttachmentSql();
            ps = conn.prepareStatement(sql);
            for (int i = 0; i < atta.length; i++) {
                // An attachment with a blank name or Url, or whose "smartcms_" upload file is
                // missing, gets no row. addFileContentToBlob still receives the whole array.
                if (StringTools.isBlankStr(atta[i].getFileName())
                        || StringTools.isBlankStr(atta[i].getUrl())
                        || !this.isFileExist(atta[i], fileDir)) {
                    continue;
                }
                ps.setInt(1, atta[i].getId());
                ps.setInt(2, atta[i].getTableId());
                ps.setString(3, atta[i].getFileName());
                ps.setString(4, atta[i].getUrl());
                ps.setString(5, atta[i].getContentType());
                ps.setInt(6, atta[i].getSize());
                ps.setString(7, atta[i].getRedact());

                ps.setInt(8, atta[i].getId());
                ps.setInt(9, atta[i].getTableId());

                ps.execute();
            }
            // The blob step runs after all the inserts, inside the same transaction when this
            // method opened one.
            if ((add_Method & ADD_METHOD_BOLB) == ADD_METHOD_BOLB) {
                // 附件内容存到Bolb字段中
                this.addFileContentToBlob(atta, fileDir);
            }
            // 上传的临时文件: 按文件方式保存时改名, 否则删除
            for (int i = 0; i < atta.length; i++) {
                int pos = -1;
                String fileName = null;
                if (StringTools.isBlankStr(atta[i].getUrl())) {
                    continue;
                }
                pos = atta[i].getUrl().lastIndexOf("/");
                if (pos == -1) {
                    continue;
                }
                fileName = atta[i].getUrl().substring(pos + 1);
                // The upload file is "smartcms_" plus the Url's last segment. For example, Url
                // "x/a.doc" looks for "smartcms_a.doc", which becomes "a.doc" in FILE or ALL mode
                // and is deleted in BLOB-only mode.
                File oriFile = new File(new StringBuffer(newPath).append(
                        "smartcms").append("_").append(fileName).toString());
                if (oriFile.exists()) {
                    if ((add_Method & ADD_METHOD_FILE) == ADD_METHOD_FILE) {
                        File newFile = new File(new StringBuffer(newPath).append(
                                fileName).toString());
                        oriFile.renameTo(newFile);
                    } else {
                        oriFile.delete();
                    }
                }
            }

            if (isNeedTrans) {
                ConnectionManager.commit(conn);
            }

        } catch (Exception ex) {
            // Rolls back only a transaction this method started; otherwise the exception goes to
            // the caller, who decides.
            if (isNeedTrans) {
                ConnectionManager.rollback(conn);
            }
            throw ex;
        } finally {
            ConnectionManager.close(ps);
            // Auto-commit is restored in finally, so the connection returns to its prior mode on
            // both success and failure.
            if (isNeedTrans) {
                ConnectionManager.setAutoCommit(conn, true);
            }
        }
    }

    /**
     * 测试指定的文件是否存在
     * 
     * @param atta
     * @return
     * @throws Exception boolean
     */
    private boolean isFileExist(Attachment atta, String fileDir)
            throws Exception {
        String newPath = fileDir;
        int pos = -1;

        // Checks the "smartcms_" upload file, not the final name, so after addAttachment renames a
        // file this returns false for it.
        if (!new File(fileDir).exists()) {
            throw new Exception(new StringBuffer("文件目录[").append(fileDir).append(
                    "]不存在").toString());
        }
        if (atta == null) {
            return false;
        }
        if (!newPath.endsWith(File.separator))
            newPath = new StringBuffer(newPath).append(File.separator).toString();

        pos = atta.getUrl().lastIndexOf("/");

        if (pos == -1) {
            return false;
        }
        String fileName = atta.getUrl().substring(pos + 1);
        // For example, Url "x/a.doc" checks "<dir>/smartcms_a.doc".
        File file = new File(new StringBuffer(newPath).append("smartcms").append(
                "_").append(fileName).toString());
        return file.exists();

    }

    /**
     * 获取附件文件流. 文件不存在时返回null
     * 
     * @param atta
     * @param fileDir
     * @return
     * @throws Exception InputStream
     */
    protected InputStream getContent(Attachment atta, String fileDir)
            throws Exception {
        // Reads the "smartcms_" upload file. It returns null for a null attachment, a Url without
        // "/" or a missing file; the caller must close the stream.
        InputStream is = null;
        String newPath = fileDir;
        int pos = -1;

        if (!new File(fileDir).exists()) {
            throw new Exception(new StringBuffer("文件目录[").append(fileDir).append(
                    "]不存在").toString());
        }
        if (atta == null) {
            return null;
        }
        if (!newPath.endsWith(File.separator))
            newPath = new StringBuffer(newPath).append(File.separator).toString();

        pos = atta.getUrl().lastIndexOf("/");

        if (pos == -1) {
            return null;
        }
        String fileName = atta.getUrl().substring(pos + 1);

        if (!isFileExist(atta, fileDir)) {
            return null;
        }
        is = new FileInputStream(new StringBuffer(newPath).append("smartcms").append(
                "_").append(fileName).toString());
        return is;
    }

    /**
     * 取到指定的意见以前留下的意见集
     * @param operator 操作员
     * @return ArrayList 意见集, 操作员为空时返回空集
     */
    public static ArrayList getOpinionDic(Operator operator) {
        // With no process id, only entries stored under process 0 are returned.
        return getOpinionDic(operator, null);
    }

    /**
     * 取到指定的意见以前留下的意见集
     * @param operator 操作员
     * @param processId 环节ID
     * @return ArrayList 意见集, 操作员为空时返回空集
     */
    public static ArrayList getOpinionDic(Operator operator, String processId) {
        // Being static, this opens its own pooled connection instead of using conn, and closes it
        // in finally.
        ArrayList list = new ArrayList();
        Connection _conn = null;
        ResultSet rs = null;
        StringBuffer sql = null;
        if (operator == null) {
            return list;
        }
        try {
            _conn = ConnectionManager.getInstance().getConnection();
            sql = new StringBuffer();
            // Collects entries shared by all users (UserId null) and the operator's own entries
            // for process 0; the union drops duplicate rows.
            sql.append(
                    "select * from OpinionDic_sys where UserId is Null and ProcessId=0");// 全业务系统的
            sql.append(
                    new StringBuffer(" union select * from OpinionDic_sys where UserId='").append(
                            operator.getUserId()).append("' and ProcessId=0").toString());

            // Only an integer process id adds that process's shared entries and the operator's own
            // entries; null or non-numeric values are ignored.
            if (StringTools.isInteger(processId)) {
                sql.append(
                        " union select * from OpinionDic_sys where UserId is Null and ProcessId=").append(
                        processId);
                sql.append(
                        new StringBuffer(
                                " union select * from OpinionDic_sys where UserId='").append(
                                operator.getUserId()).append("' and ProcessId=").toString()).append(
                        processId);

            }

            rs = _conn.createStatement().executeQuery(sql.toString());
            while (rs.next()) {
                // Each element is String[3]: the Guid, given only for the operator's own entries
                // and null for shared ones, then the content, then the process id as a string.
                list.add(new String[] {
                        (rs.getString("UserId") == null ? null
                                : rs.getString("Guid")), rs.getString("Content"),
                        new StringBuffer(String.valueOf(rs.getInt("ProcessId"))).toString() });
            }
            return list;
        } catch (Exception ex) {
            // The error is printed and the entries read so far are returned, so the list may be
            // partial.
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(_conn);
        }

        return list;
    }

    /**
     * 通过字典编号删除指定的意见词条
     * @param operator 操作员
     * @param guid 字典词条唯一编号
     */
    public static void deleteOpinionDic(Operator operator, String guid) {
        Connection _conn = null;

        try {
            _conn = ConnectionManager.getInstance().getConnection();
            // Matching on both guid and the operator's UserId means a user can delete only their
            // own entries; shared rows with a null UserId never match.
            PreparedStatement ps = _conn.prepareStatement(
                    "delete from OpinionDic_sys where guid=? and UserId=?");
            ps.setString(1, guid);
            ps.setString(2, operator.getUserId());
            ps.execute();
            return;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(_conn);
        }
    }

    /**
     * 新增意见词条
     * 
     * @param operator 操作员
     * @param content 意见内容
     */
    public static void addOpinionDic(Operator operator, String content) {
        // Without a process id or flag, the entry is stored under process 0.
        addOpinionDic(operator, content, null, null);
    }

    /**
     * 新增意见词条
     * 
     * @param operator 操作员
     * @param content 意见内容
     * @param processId 环节ID
     * @param lc 为"1"时按环节保存, 否则不分环节
     */
    public static void addOpinionDic(Operator operator, String content,
            String processId, String lc) {
        Connection _conn = null;
        PreparedStatement ps = null;
        // A null operator adds nothing.
        if (operator == null) {
            return;
        }

        try {
            _conn = ConnectionManager.getInstance().getConnection();
            ps = _conn.prepareStatement(
                    "Insert into OpinionDic_sys (Guid,Content,UserId, ProcessId) values(?,?,?,?)");
            ps.setString(1, new GUID().toString());
            ps.setString(2, content);
            ps.setString(3, operator.getUserId());
            // For example, lc "1" with processId "12" stores 12, while lc "1" with "abc", or any
            // other lc, stores 0.
            if ("1".equals(lc) && StringTools.isInteger(processId)) {
                ps.setInt(4, Integer.parseInt(processId));
            } else {
                ps.setInt(4, 0);
            }
            ps.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(_conn);
        }
    }

}
