/*
 * Stores office documents (Word, Excel and similar) as files in per-user directories, with one
 * metadata row each in OfficeControl_sys, and stores electronic stamp images as blobs in
 * ElectronicStamp_sys. Most file-handling entry points first call init(request), which sets
 * basePath and absoluteOfficeFileDir on the instance; the path building that follows depends on
 * those fields. Uploads write the file to disk and then go through updateTable, which inserts a
 * new row or updates an existing one. Downloads look up the row by guid and stream the file bytes,
 * or forward to /engine/message.jsp when the file is missing. Helpers that take a Connection use
 * the caller's connection when one is given, and otherwise open and close their own.
 */
package net.gartania.db;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.db.eo.ElecStamp;
import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.io.ComponentParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.SingleFileUpload;
import net.sylaria.common.upload.UpFiles;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Holds per-request path state in instance fields, so each instance needs init(request) before any
 * path is built from basePath or absoluteOfficeFileDir.
 */
public class OfficeManager {

    /**
     * Key of the global parameter that holds the storage root; when it is missing or empty, init
     * falls back to the web application's /temp/ directory.
     */
    public static final String FILEROOTPATH = "fileRootPath";

    /**
     * Set by init and always ends with File.separator afterwards; template and upload directories
     * are resolved beneath it.
     */
    private String basePath = null;

    /**
     * Relative to basePath; init replaces this default only when the global parameter
     * userTemplatePath is non-null.
     */
    private String userTemplatePath = "模板文件";

    /**
     * Equals basePath + "uploadOfficeFile" + separator; each document sits in a subdirectory named
     * after the uploading user.
     */
    private String absoluteOfficeFileDir = null;

    /**
     * 初始化相关参数
     * @param request HttpServletRequest
     */
    private void init(HttpServletRequest request)
    {
        // Example: fileRootPath "/data" or "/data/" becomes "/data/office/", giving
        // "/data/office/uploadOfficeFile/" as the upload root.
        GlobalParameter parameter = GlobalParameter.getInstance();
        basePath = parameter.getParameter(FILEROOTPATH);
        String _temp = parameter.getParameter("userTemplatePath");
        // The parameter is read a second time, and the default is replaced only when it exists.
        if (_temp != null)
            userTemplatePath = parameter.getParameter("userTemplatePath");
        // The "office" subdirectory is appended only to a configured root, not to the /temp/
        // fallback.
        if (basePath == null || basePath.equals(""))
            basePath = request.getSession().getServletContext().getRealPath(
                    "/temp/");
        else
            basePath += ((basePath.endsWith(File.separator) ? "" :
                    File.separator)) + "office";
        // Ensures a trailing separator on both branches, so later concatenations can append names
        // directly.
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        absoluteOfficeFileDir = basePath + "uploadOfficeFile" + File.separator;
    }

    /**
     * 根据指定条件删除电子文档
     * @param request
     * @return boolean
     */
    public boolean deleteFile(HttpServletRequest request)
    {
        // Passes checkStatus true, so only rows whose FileStatus is '0' can be deleted.
        return deleteFile(request, true);
    }

    /**
     * Finds the row by the request's guid, removes its file from disk, then deletes the row.
     * Returns true when no row matches, and false only when an exception occurs.
     */
    public boolean deleteFile(HttpServletRequest request,boolean checkStatus)
    {
        String guid = request.getParameter("guid");
        String sqlStr = "select DocumentFileName,UserId from OfficeControl_sys where guid=?";
        String officeFileNameDel = "";
        File officeFileDel = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            if(checkStatus){
                // Appended before prepareStatement, so the guid placeholder stays the only
                // parameter.
                sqlStr+=" and FileStatus='0'";
            }
            conn = ConnectionManager.getInstance().getConnection();
            PreparedStatement ps = conn.prepareStatement(sqlStr);
            ps.setString(1, guid);
            rs = ps.executeQuery();
            if (rs.next())
            {
                officeFileNameDel = rs.getString("DocumentFileName");
                String userId = rs.getString("UserId");
                // init is called only once a row is found, because the disk path is needed only
                // then.
                init(request);
                if (officeFileNameDel != null &&
                    !officeFileNameDel.equals(""))
                {
                    // Uses the row's UserId as the subdirectory, the same one saveOfficeFile wrote
                    // into.
                    officeFileDel = new File(absoluteOfficeFileDir + File.separator + userId +
                                             File.separator + officeFileNameDel);
                    if (officeFileDel.exists())
                    {
                        // The result of delete is not checked; the row delete below runs whether
                        // the file existed, was removed, or had no stored name.
                        officeFileDel.delete();

                    }
                }
                PreparedStatement delPs = conn.prepareStatement("Delete from OfficeControl_sys where guid=?");
                delPs.setString(1, guid);
                delPs.execute();

            }
        }
        catch (Exception e)
        {
            // Any failure in the query, the file step or the delete returns false; the finally
            // block still closes the connection.
            e.printStackTrace();
            return false;
        }
        finally
        {
            ConnectionManager.close(conn);
        }
        return true;
    }


    /**
     * Shared static monitor that serializes writes of the cached _instanceField_ tag on shared
     * Template objects.
     */
    private static String LOCKED = "lock";

    /**
     * 获取附带表信息
     * @param tagId String
     * @return String
     */
    private String getTagString(String tagId) {
        // tagId is converted with new Integer, so a non-numeric or null tagId throws before the
        // lookup. The result has the form "guid,<column>,<table>". Example: instance field alias
        // "wf.instId", where alias "wf" maps to table T, gives "guid,instId,T".
        Template template = ObjectCache.getInstance().getTemplate(new Integer(tagId));
        if (template == null) {
            return null;
        }
        // A cached value skips the component scan; otherwise the scan below computes the value and
        // may store it.
        String wfInstanceField = (String) template.getTag("_instanceField_");
        String fieldAlias;
        int pos;
        if (wfInstanceField == null) {
            ComponentData cData = null;
            // Linear scan that stops at the first component whose id is "wflow"; without one,
            // wfInstanceField stays null and the method returns null.
            for (Enumeration enums = template.getComponentIds();
                             enums.hasMoreElements(); ) {
                String id = (String) enums.nextElement();
                ComponentData cData1 = template.getComponent(id);
                if (cData1.getId().equals("wflow")) {
                    cData = cData1;
                    break;
                }
            }
            if (cData != null) {
                ComponentParser cp = new ComponentParser();
                Map attributes = cp.parseAttribute(cData.getAttr());
                wfInstanceField = (String) attributes.get("instancefield");
                // The value is cached on the template only outside debug mode, so in debug mode
                // every call parses the component attributes again.
                if(!Configuration.getInstance().isDebug())
                {
                    synchronized (LOCKED)
                    {
                        template.setTag("_instanceField_", wfInstanceField);
                    }
                }
            }
        }

        if (wfInstanceField != null) {
            TemplateField field = template.getFieldByName(wfInstanceField);
            fieldAlias = field.getFieldAlias();
            // The alias is expected as prefix.column; the part before the first dot is resolved to
            // a table name, and the part after it becomes the column.
            pos = fieldAlias.indexOf(".");
            String tableName =
                    ObjectCache.getInstance().getTableNameByAlias(fieldAlias.
                            substring(0, pos));
            return "guid," + fieldAlias.substring(pos + 1) + "," + tableName;
        }
        // Null when the template has no workflow instance field; updateTable then stores null in
        // the tagId column.
        return null;
    }

    /**
     * 更新电子文档表
     * @param conn Connection
     * @param guid String
     * @param pGuid String
     * @param title String
     * @param fileName String
     * @param fileType String
     * @param size int
     * @param userName String
     * @param tagId String
     */
    private void updateTable(Connection conn, String guid, String pGuid,
                             String title, String fileName, String fileType,
                             int size, String userName, String tagId) {
        // Uses the caller's connection when given, else opens its own. An empty guid leads to an
        // insert with a fresh GUID; otherwise only size, and possibly title, are updated.
        Connection _conn = conn;
        try {
            int i = 1;
            if (conn == null) {
                _conn = ConnectionManager.getInstance().getConnection();
            }
            String sql = null;
            if (guid == null || guid.equals("")) {
                // The generated guid is local, so callers cannot learn the new row's key from this
                // method.
                guid = new GUID().toString();
                sql = "Insert into OfficeControl_sys(Guid,PGuid,DocumentTitle,DocumentType,DocumentFileName,DocumentFileSize,UserId,tagId,SubmitTime) values(?,?,?,?,?,?,?,?,?)";
                PreparedStatement ps = _conn.prepareStatement(sql);
                ps.setString(i++, guid);
                ps.setString(i++, pGuid);
                ps.setString(i++, title);
                ps.setString(i++, fileType);
                ps.setString(i++, fileName);
                ps.setInt(i++, size);
                ps.setString(i++, userName);
                // The tagId column receives the derived "guid,column,table" string, not the raw
                // template id.
                ps.setString(i++, getTagString(tagId));
                // i is 9 here, the last placeholder, so it is not incremented.
                ps.setTimestamp(i, new Timestamp(new Date().getTime()));
                ps.execute();
            }
            else {
                sql = null;
                boolean isUpdateTitle = false;
                // The title is kept unchanged when the client sends an empty value or one of the
                // two fixed default titles.
                if (title != null && !title.equals("") &&
                    !title.equals("新电子表") && !title.equals("新文档")) {
                    sql = "Update OfficeControl_sys set DocumentTitle=?,DocumentFileSize=? where guid=?";
                    isUpdateTitle = true;
                }
                else
                    sql = "Update OfficeControl_sys set DocumentFileSize=? where guid=?";
                PreparedStatement ps = _conn.prepareStatement(sql);
                if (isUpdateTitle)
                    ps.setString(i++, title);
                ps.setInt(i++, size);
                ps.setString(i, guid);
                ps.execute();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Wrapped so the checked exception reaches saveOfficeFile, which logs and rethrows it.
            throw new RuntimeException(ex);
        }
        finally {
            // Closes only a connection this method opened itself; a caller's connection is left
            // open.
            if (conn == null)
                ConnectionManager.close(_conn);
        }
    }

    /**
     * 根据GUID获取与电子文档有关的信息
     * @param conn Connection
     * @param guid String
     * @return String[]
     */
    private String[] getFileValuesByGuid(Connection conn, String guid) {
        // Returns {DocumentFileName, UserId} for the row, or null when no row matches or the query
        // fails; it never closes the caller's connection.
        try {
            String sql =
                    "Select DocumentFileName,UserId from OfficeControl_sys where guid=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, guid);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                return new String[] {
                        rs.getString("DocumentFileName"),
                        rs.getString("UserId")};
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * 保存上传的电子文档
     * @param request HttpServletRequest
     * @param application ServletContext
     * @return String
     * @throws Exception
     */
    public String saveOfficeFile(HttpServletRequest request,
                                  ServletContext application) throws
            Exception {
        // Must run before any path below is built from absoluteOfficeFileDir.
        init(request);

        // 1. initialization
        FileUpLoad upload = new FileUpLoad(request, "utf-8");
        // Query and form values are read from this parsed multipart request, not from the raw
        // servlet request.
        UpRequest _request = upload.getRequest();
        UpFiles files = upload.getFiles();

        // 2. get the filename of the uploaded file
        // getFileName() returns a string which is the filename of the uploaded file, the filename is the filename on client side(ie. Y:\myPics\dog.JPG)
        if (files.length() == 0) {
            // An empty string signals that no file was uploaded.
            return "";
        }
        // Only the first uploaded file is used; pos is the last dot in the client-side file name,
        // or -1 when there is none.
        String _fileName = files.getUpFile(0).getFileName();
        int pos = _fileName.lastIndexOf(".");
        // The form field fileName carries the document title, and fileType carries
        // "Word.Document", "Excel.Sheet" or another type.
        String oriFileName = _request.getParameter("fileName");
        String fileName = null;
        String fileType = _request.getParameter("fileType");
        // Without a session operator, userName stays "", so a new file lands directly in
        // absoluteOfficeFileDir.
        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        String userName = "";
        if (op != null)
            userName = op.getUserName();
        int size = files.getUpFile(0).getBytes().length;

        // guid and tid come from the query string, not the form body.
        String guid = _request.getQueryString("guid");
        String tagId = _request.getQueryString("tid");
        String[] temp = null;

        Connection conn = null;
        try {
            conn = ConnectionManager.getInstance().getConnection();
            // Runs even for a null guid; SQL equality with NULL never matches, so temp is null for
            // new documents.
            temp = getFileValuesByGuid(conn, guid);
            // An existing record keeps its stored disk name, so re-saving overwrites the same
            // file.
            if (guid != null && temp != null)
                fileName = temp[0];
            if (fileName == null)
                fileName = getUniqueImageName();
            if (pos != -1) {
                // The extension is added only for new documents: the client extension if it is an
                // office type, else one derived from fileType, else none. Example: "plan.DOCX"
                // keeps ".DOCX", and "data.bin" with fileType "Excel.Sheet" gets ".xls".
                if (guid == null || guid.equals(""))
                    fileName += isOfficeExtension(_fileName.substring(pos)) ? _fileName.substring(pos) :
                            "Excel.Sheet".equals(fileType) ? ".xls" : "Word.Document".equals(fileType) ? ".doc" : "";
                if (oriFileName == null || oriFileName.equals(""))
                    oriFileName = _fileName.substring(0, pos);
            }
            else {
                // With no dot in the client name, the title falls back to the disk name, and .doc
                // or .xls is appended unless it is already present.
                if (oriFileName == null || oriFileName.equals(""))
                    oriFileName = fileName;
                if (fileType.equals("Word.Document")) {
                    fileName += fileName.toLowerCase().endsWith(".doc") ? "" :
                            ".doc";
                }
                else if (fileType.equals("Excel.Sheet"))
                    fileName += fileName.toLowerCase().endsWith(".xls") ? "" :
                            ".xls";
            }

             // The user directory is created only for new records; existing ones reuse the stored
             // UserId as subdirectory, so a re-save by another user writes into the original
             // owner's folder.
             if (temp == null)
             {
                File fileDir = new File(absoluteOfficeFileDir + userName +
                                 File.separator);
                fileDir.mkdirs();
            }
             else
                 userName = temp[1];

             // Writes the first file's bytes into the chosen user directory under the computed
             // disk name.
             files.getUpFile(0).
                     saveAs(absoluteOfficeFileDir + userName +
                            File.separator, fileName);
             // pguid is stored as PGuid and links the document to a parent record.
             String pGuid = _request.getQueryString("pguid");

             // Shares this method's connection, so updateTable leaves closing it to the finally
             // block here.
             updateTable(conn, guid, pGuid, oriFileName, fileName, fileType,
                         size, userName, tagId);
         }
         catch (Exception ex)
         {
             ex.printStackTrace();
             // Logged, then rethrown to the caller; the connection is still closed in finally.
             throw ex;
         }
         finally
         {
             ConnectionManager.close(conn);
         }
         return "成功保存文档";
    }

    /**
     * 上传的电子文档
     * @param request HttpServletRequest
     * @return String
     * @throws Exception
     */
    public String uploadFile(HttpServletRequest request) throws Exception
    {
        // Reads user_Info from the session without a null check, so it expects a logged-in
        // operator.
        init(request);
        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        File fileDir = new File(absoluteOfficeFileDir + op.getUserName() +
                                File.separator);
        // The per-user directory must exist before SingleFileUpload writes into it.
        fileDir.mkdirs();
        SingleFileUpload upload = new SingleFileUpload(absoluteOfficeFileDir +
                op.getUserName() + File.separator);
        // Query values such as pguid and tid can be read from the upload object only after
        // doUpload has parsed the request.
        upload.doUpload(request);
        String fileName = upload.getFileName();
        String pGuid = upload.getQueryString("pguid");
        String tagId = upload.getQueryString("tid");

        try
        {
            // The raw content type is replaced by "Excel.Sheet" or "Word.Document" when the MIME
            // type or extension matches; otherwise the raw MIME string is stored, and showFile
            // later sends it as-is.
            String fileType = upload.getContentType();
            if (fileType.indexOf("ms-excel") != -1 ||
                fileName.toLowerCase().endsWith(".xlsx") ||
                fileName.toLowerCase().endsWith(".xls"))
                fileType = "Excel.Sheet";
            else if (fileName.toLowerCase().endsWith(".doc") ||
                    fileName.toLowerCase().endsWith(".docx"))
                fileType = "Word.Document";
            // guid is null, so every upload inserts a new row, with the client file name used as
            // both title and disk name.
            updateTable(null, null, pGuid, fileName, fileName, fileType,
                        (int) upload.getFileSize(), op.getUserName(), tagId);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            // The error message is returned escaped for JavaScript; a null return means success.
            return StringTools.toJavaScript(ex.getMessage());
        }
        return null;

    }

    /**
     * 判断扩展名是否为电子文档类型
     * @param ext String
     * @return boolean
     */
    private static boolean isOfficeExtension(String ext)
    {
        // ext includes the leading dot and is compared case-insensitively, for example ".XLSX"
        // matches.
        String e = ext.toLowerCase();
        return e.equals(".doc") || e.equals(".docx") || e.equals(".xls") ||
               e.equals(".xlsx") || e.equals(".ppt") || e.equals(".pptx");
    }

    /**
     * 功能：取当前时间
     * @return String
     */
    private static String getUniqueImageName()
    {
            // Builds a 14-digit yyyyMMddHHmmss string from the current local time.
            Calendar calendar = Calendar.getInstance();

            String _year = "";
            String _month = "";
            String _day = "";
            String _hour = "";
            String _min = "";
            String _sec = "";
            int year = 0;
            int month = 0;
            int day = 0;
            int hour = 0;
            int min = 0;
            int sec = 0;
            year = calendar.get(Calendar.YEAR);
            _year = new StringBuffer().append(year).toString();
            // Calendar.MONTH is zero-based, hence the +1.
            month = calendar.get(Calendar.MONTH);
            month += 1;
            // Each component below 10 gets a leading zero, e.g. month 3 becomes "03", so every
            // result has the same length.
            if (month < 10)
                _month = new StringBuffer("0").append(month).toString();
            else
                _month = new StringBuffer().append(month).toString();
            day = calendar.get(Calendar.DATE);
            if (day < 10)
                _day = new StringBuffer("0").append(day).toString();
            else
                _day = new StringBuffer().append(day).toString();
            hour = calendar.get(Calendar.HOUR_OF_DAY);
            if (hour < 10)
                _hour = new StringBuffer("0").append(hour).toString();
            else
                _hour = new StringBuffer().append(hour).toString();
            min = calendar.get(Calendar.MINUTE);
            if (min < 10)
                _min = new StringBuffer("0").append(min).toString();
            else
                _min = new StringBuffer().append(min).toString();
            sec = calendar.get(Calendar.SECOND);
            if (sec < 10)
                _sec = new StringBuffer("0").append(sec).toString();
            else
                _sec = new StringBuffer().append(sec).toString();

           return new StringBuffer().append(_year).append(_month).append(
                        _day).append(_hour).append(_min).append(_sec).toString();
    }

    /**
     * 获取模板文件目录下的文件列表
     * @param request HttpServletRequest
     * @param subDir String 可选参数,为基础路径下的子路径
     * @return String[]
     */
    public String[] listTemplateFiles(HttpServletRequest request, String subDir)
    {
        // Lists the names under basePath + userTemplatePath. subDir is used only when
        // userTemplatePath is null, and File.list returns null when that path is not a readable
        // directory.
        init(request);
        if ((subDir == null) && (userTemplatePath == null))
            return new String[] {"模板文件对应的目录不存在"};
        if (userTemplatePath == null)
            userTemplatePath = subDir;
        String filePath = basePath + userTemplatePath;
        File dirs = new File(filePath);
        return dirs.list();

    }

    /**
     * 获取模板文件目录下的文件列表
     * @param request HttpServletRequest
     * @return String[]
     */
    public String[] listTemplateFiles(HttpServletRequest request)
    {
        // Passes null for subDir, so the configured or default template path is listed.
        return listTemplateFiles(request, null);
    }

    /**
     * 下载模板文件
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void loadTemplateFile(HttpServletRequest request,
                                  HttpServletResponse response)
    {
        // The file name comes from parameter f. A blank name, or one without a .doc, .docx, .xls
        // or .xlsx ending, is replaced with newWordTemplate.doc from the templateFile directory.
        init(request);
        String filePath = "";

        String fileName = request.getParameter("f");

        if (fileName == null ||
            fileName.trim().equals("") || (!(fileName.toLowerCase().endsWith(".doc") ||
            fileName.toLowerCase().endsWith(".docx")) &&
                                           !(fileName.toLowerCase().
                                             endsWith(".xls") ||
                                             fileName.toLowerCase().
                                             endsWith(".xlsx")))) {
            fileName = "newWordTemplate.doc";
            filePath = new StringBuffer().append(basePath).append("templateFile").append(File.separator).toString();
        }
        else {
            // getName keeps only the last path element of f, so the lookup stays in the template
            // directory.
            fileName = new File(fileName).getName();
            if (userTemplatePath==null)
                userTemplatePath="templateFile";
            filePath = basePath + userTemplatePath +
                       File.separator;
        }
        try {
            // Copies in 10000-byte chunks until read returns -1.
            byte[] bt = new byte[10000];
            int readLength = 0;
            File file = new File(filePath + fileName);
            // A missing file forwards to the message page with an error message attribute instead
            // of sending bytes.
            if (!file.exists()) {
                response.setContentType("text/html");
                request.setAttribute("message", "打开文件错误，指定文件不存在");
                try {
                    request.getRequestDispatcher("/engine/message.jsp").
                            forward(request, response);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return;
            }
            ServletOutputStream stream = response.getOutputStream();
            InputStream in2 = new FileInputStream(filePath + fileName);
            // The loop re-checks readLength, so the final -1 ends it without writing.
            while (readLength != -1) {
                if ( (readLength = in2.read(bt)) != -1)
                    stream.write(bt, 0, readLength);
            }
            in2.close();
            stream.close();
        }
        catch (Exception e) {

        }
    }

    /**
     * 展现电子文档
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showFile(HttpServletRequest request,
                              HttpServletResponse response)
    {
        // An empty guid selects a blank template by fileType (excel, word, ppt; anything else
        // becomes word). Otherwise the DB row gives the type, owner directory and disk name.
        init(request);
        String filePath = "";
        boolean isNewFile = true;
        String filetype = "";
        String guid = "";
        String fileName="";
        Connection conn=null;
        PreparedStatement stmt=null;
        ResultSet rs=null;
        String userId="";

        guid = (request.getParameter("guid") == null) ? "" : request.getParameter("guid").trim();
        if (guid.equals(""))
            isNewFile = true;
        else
            isNewFile = false;

        if (isNewFile) {

            filetype = (request.getParameter("fileType") == null) ?
                                 "" : request.getParameter("fileType").trim();
            // Matching is case-insensitive, so "Excel" and "EXCEL" both select the Excel template.
            if (filetype.equalsIgnoreCase("excel")) {
                fileName = new StringBuffer().append("newExcelTemplate").append(".xls").toString();
            }
            else if(filetype.equalsIgnoreCase("word")){
                fileName = new StringBuffer().append("newWordTemplate").append(".doc").toString();
            }
            else if(filetype.equalsIgnoreCase("ppt")){
                fileName = new StringBuffer().append("newPptTemplate").append(".ppt").toString();
            }
            else
            {
                filetype="word";
                fileName = new StringBuffer().append("newWordTemplate").append(".doc").toString();
            }

            filePath = new StringBuffer().append(basePath).append("templateFile").append(File.separator).toString();

        }
        else {  //若为已经存在的文件，则需根据GUID查询数据库
            //先从DB取出正确的路径、文档名等等

            try
            {
                conn=ConnectionManager.getInstance().getConnection();
             // Opened scrollable and updatable, though this method only reads the first row.
             stmt=conn.prepareStatement("select * from OfficeControl_sys where guid=?",
                     ResultSet.TYPE_SCROLL_INSENSITIVE,ResultSet.CONCUR_UPDATABLE);
             stmt.setString(1, guid);
             rs = stmt.executeQuery();
            if(rs.next())
            {
                filetype=rs.getString("DocumentType");
                userId=rs.getString("UserId");
               // Known type names map to MIME types; any other stored value, such as a raw MIME
               // string from uploadFile, is sent unchanged as the content type.
               if(filetype.equalsIgnoreCase("Word.Document"))
               {
                   response.setContentType("application/msword");
                   filetype = "word";
               }
               else if(filetype.equalsIgnoreCase("Excel.Sheet"))
               {
                   response.setContentType("application/vnd.ms-excel");
                   filetype = "excel";
               }
               else
               {
                   response.setContentType(filetype); //文件类型---doc ,xls照抄

               }
               // The same per-user path that saveOfficeFile and deleteFile use.
               filePath=new StringBuffer().append(absoluteOfficeFileDir).append(userId).append(File.separator).toString();
               fileName= rs.getString("DocumentFileName");
                   // The file name is converted with StringTools.u2a before going into the header.
                   response.addHeader("Content-Disposition",
                            "filename=\"" + StringTools.u2a(fileName) + "\"");
            }

            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
            	ConnectionManager.close(conn);
            }


        }
        // When no row matched, filePath and fileName stay empty; File("") does not exist, so the
        // message page is shown.
        try {
            byte[] bt = new byte[10000];
            int readLength = 0;
            File file = new File(filePath + fileName);
            // Resets the content type to text/html, since it may already have been set from the
            // row.
            if (!file.exists()) {
                response.setContentType("text/html");
                request.setAttribute("message", "打开文件错误，指定文件不存在");
                try {
                    request.getRequestDispatcher("/engine/message.jsp").
                            forward(request, response);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }

                return;
            }
            ServletOutputStream stream = response.getOutputStream();
            InputStream in2 = new FileInputStream(filePath + fileName);
            while (readLength != -1) {
                if ( (readLength = in2.read(bt)) != -1) {
                    stream.write(bt, 0, readLength);
                }
            }
            in2.close();
            stream.close();
        }
        catch (Exception e) {

        }
    }

    /**
     * 异常信息列表
     */
    private static String[] STAMP_MESSAGE = new String[] {"印章文件为空",
                                             "系统超时，请重新登录访问",
                                             "当前用户不能添加印章", "指定的印章不存在",
                                             "只能是印章拥有者才能修改密码",
                                             "成功保存电子印章"};

    /**
     * 保存印章文件
     * @param request HttpServletRequest
     * @param application ServletContext
     * @return String
     * @throws Exception
     */
    public String saveStampFile(HttpServletRequest request,
                                 ServletContext application) throws Exception
    {
        // Returns a code string instead of a message. A null guid adds a stamp and needs a super
        // admin; a given guid updates one and needs the current user to be its owner.
        init(request);

        // 1. initialization
        FileUpLoad upload = new FileUpLoad(request, "gbk");
        UpRequest _request = upload.getRequest();
        UpFiles files = upload.getFiles();

        if (files.length() == 0)
            return "0";

        Operator op = (Operator) request.getSession().getAttribute("user_Info");
        String guid = _request.getQueryString("guid");
        if (op == null)
            return "1";
        if (guid == null) {
            if (!op.isSuperAdminUser())
                return "2";
        }
        else {
            // Loads the stamp with a connection of its own, separate from the one opened later for
            // the write.
            ElecStamp es = getElecStamp(guid, null);
            if (es == null)
                return "3";
            // Ownership compares the stamp's Owner column with the operator's user id.
            if (!es.getOwner().equals(op.getUserId()))
                return "4";
        }
        String owner = _request.getQueryString("owner");
        String elecStampName = _request.getQueryString("name");
        String creator = "";
        if (op != null)
            creator = op.getUserId();

        Connection conn = null;
        try {
            ElecStamp es = new ElecStamp();
            es.setGuid(guid);
            es.setOwner(owner);
            es.setStampName(elecStampName);
            es.setCreator(creator);
            // The whole first uploaded file is stored as the stamp content.
            es.setFileContent(files.getUpFile(0).getBytes());
            conn = ConnectionManager.getInstance().getConnection();
            ElecStampManager esm = ElecStampManager.getInstance();
            // The manager is a shared instance, and this call hands it the connection used for the
            // add or update.
            esm.setConnection(conn);
            if (guid == null)
                esm.addElecStamp(es);
            else
                esm.updateElecStamp(es);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        }
        finally {
            ConnectionManager.close(conn);
        }
        return "5";
    }

    /**
     * 获取电子图章信息对象
     * @param guid String
     * @param conn Connection
     * @return ElecStamp
     */
    public ElecStamp getElecStamp(String guid, Connection conn)
    {
        // Reads the full row, including the blob as a byte array; returns null when no row matches
        // or the query fails, and closes only a connection it opened itself.
        Connection _conn = conn;
        ElecStamp es =null;
        try
        {
            if (conn == null)
                _conn = ConnectionManager.getInstance().getConnection();
            String sql = "Select * from ElectronicStamp_sys where guid=?";
            PreparedStatement ps = _conn.prepareStatement(sql);
            ps.setString(1, guid);
            ResultSet rs = ps.executeQuery();
            if (rs.next())
            {
                es = new ElecStamp();
                es.setGuid(rs.getString("Guid"));
                es.setStampName(rs.getString("StampName"));
                es.setCreator(rs.getString("Creator"));
                es.setOwner(rs.getString("Owner"));
                es.setSubmitTime(rs.getTimestamp("SubmitTime"));
                es.setFileContent(Tools.readBytesFromBlob(rs.getBlob("FileContent")));
             }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (conn == null)
                ConnectionManager.close(_conn);
        }
        return es;
    }

    /**
     * 删除印章
     * @param request HttpServletRequest
     * @return int
     */
    public int removeElecStamp(HttpServletRequest request)
    {
        // Only a super admin may delete, otherwise the result is 1. The result is 0 in every other
        // case, even when no row matched or the delete threw.
        Connection conn = null;
        Operator op =
                (Operator) request.getSession().getAttribute("user_Info");
        if (!op.isSuperAdminUser())
            return 1;
        try
        {
            conn = ConnectionManager.getInstance().getConnection();
            String sql = "Delete from ElectronicStamp_sys where guid=?";
            PreparedStatement ps = conn.prepareStatement(sql);
            ps.setString(1, request.getParameter("guid"));
            ps.execute();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            ConnectionManager.close(conn);
        }
        return 0;
    }

    /**
     * 分页查询电子印章
     * @param owner String
     * @param pageNum int
     * @param pageSize int
     * @return PageObjectBean
     */
    public PageObjectBean searchElecStamp(String owner, int pageNum,
                                           int pageSize) {
        // Delegates paging to ElecStampManager on a fresh connection; returns null on failure, and
        // the connection is closed in finally either way.
        Connection conn = null;
        try {
            ElecStampManager esm = ElecStampManager.getInstance();
            conn = ConnectionManager.getInstance().getConnection();
            esm.setConnection(conn);
            return esm.searchElecStamp(owner, pageNum, pageSize);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            ConnectionManager.close(conn);
        }
    }

    /**
     * 根据用户Id获取该用户的可用印章列表
     * @param owner String
     * @return ArrayList
     */
    public ArrayList getElecStampByOwner(String owner)
    {
        // Passes null, so the overload below opens and closes its own connection.
        return getElecStampByOwner(owner, null);
    }

    /**
     * 根据用户Id获取该用户的可用印章列表
     * @param owner String
     * @param conn Connection
     * @return ArrayList
     */
    public ArrayList getElecStampByOwner(String owner, Connection conn)
    {
        // Each list element is {Guid, StampName}, for the owner's stamps with Status=1 only; the
        // list is empty when none match or the query fails.
        Connection _conn = conn;
        ArrayList list = new ArrayList();
        try
        {
            if (conn == null)
                _conn = ConnectionManager.getInstance().getConnection();
            PreparedStatement ps = _conn.prepareStatement("Select Guid,StampName from ElectronicStamp_sys where Owner=? and Status=1");
            ps.setString(1, owner);
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                list.add(new String[] {rs.getString("Guid"),
                         rs.getString("StampName")});
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally
        {
            if (conn == null)
                ConnectionManager.close(_conn);
        }
        return list;
    }

    /**
     * 显示选择某个的印章文件
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     */
    public void showStampFile(HttpServletRequest request,
                              HttpServletResponse response)
    {
        // Passes its own connection to getElecStamp, which therefore leaves it open for this
        // method's finally block to close.
        Connection conn = null;
        try {
            conn = ConnectionManager.getInstance().getConnection();
            ElecStamp es = getElecStamp(request.getParameter("guid"), conn);
            if (es != null) {
                ServletOutputStream stream = response.getOutputStream();
                // Writes the raw stamp bytes without setting a content type.
                stream.write(es.getFileContent());
                stream.close();
            }
            else {
                // A missing stamp forwards to the same message page that the document download
                // methods use.
                response.setContentType("text/html");
                request.setAttribute("message", "打开文件错误，指定文件不存在");
                try {
                    request.getRequestDispatcher("/engine/message.jsp").
                            forward(request, response);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
         }
         catch (Exception e) {
         }
         finally {
             ConnectionManager.close(conn);
         }
     }
}
