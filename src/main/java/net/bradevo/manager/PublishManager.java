/*
 * Reads and writes the publishing configuration through JDBC on the inherited conn connection:
 * column extension rows in RESOURCEDEFINE_ext, publishing sites with FTP and schedule settings in
 * WebSiteDefine, and publishing toolkits in PublishToolkitDefine. getInstance loads a subclass for
 * each database type by reflection, and that subclass supplies the two insert statements and the
 * paged toolkit query. Every method opens and closes its own statements and result sets but leaves
 * the connection open. Failures are printed, not thrown, and come back as return code 0, an id of
 * -1, a null, or an empty or partly filled bean, so callers must check those values.
 */
package net.bradevo.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.bradevo.eo.ColumnManager;
import net.bradevo.eo.ToolkitDefineBean;
import net.bradevo.eo.WebSiteDefineBean;
import net.zalrovia.eo.ItemExtesion;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public abstract class PublishManager extends A_DbManager {
    int number = 0;

    /**
     * Passes null, so the subclass named by the inherited DEFAULT_DATABASE is loaded.
     */
    public static PublishManager getInstance() {
        return PublishManager.getInstance(null);
    }

    public static PublishManager getInstance(String db_Type) {
        PublishManager pm = null;
        if (db_Type == null)
            db_Type = DEFAULT_DATABASE;
        try {
            // Builds the class name from the type, so a type "x" loads
            // net.bradevo.manager.x.PublishManager through its no-argument constructor. A missing
            // class, a failed constructor or a failed cast is printed and null is returned, so
            // callers must check for null.
            pm = (PublishManager) Class.forName("net.bradevo.manager." + db_Type + "." + "PublishManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return pm;
    }

    /**
     * Must hold thirteen placeholders in the order addSiteDefine binds them, from FtpName through
     * HomePageImagePath. No ID is bound, so the statement or the database must supply it.
     */
    protected abstract String getAddSiteDefineSql();

    /**
     * Must hold four placeholders in the order addToolKit binds them: name, site id, query URL and
     * condition.
     */
    protected abstract String getAddToolKitSql();

    /**
     * The two-argument getToolKitPage calls this with a fixed page size of 12.
     */
    protected abstract PageObjectBean getToolKitPage(int curPage, int pageSize, int siteId);

    /************************************************************
     * 功能： 新增主信息中的栏目信息
     * **********************************************************
     */
    public int addRecords(ColumnManager coma) {

        String strSql = "";
        PreparedStatement stm = null;
        try {
            // Unlike the site and toolkit inserts, this one binds the ID the caller supplies, so
            // the caller chooses the key.
            strSql = "insert into RESOURCEDEFINE_ext(INFOVIEW_ID,STYLEPATH,ItemTemplateUrl,FILENAME,RECORDNUMBER,PAGENUMBER,TIMES,ID) values(?,?,?,?,?,?,?,?)";
            stm = conn.prepareStatement(strSql);
            stm.setInt(1, coma.getInfoView_id());
            stm.setString(2, coma.getStylePath());
            stm.setString(3, coma.getItemTemplateUrl());
            stm.setString(4, coma.getFileName());
            stm.setInt(5, coma.getRecordNumber());
            stm.setInt(6, coma.getPageNumber());
            stm.setString(7, coma.getTimes());
            stm.setInt(8, coma.getId());
            stm.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(stm);
        }
        // Returns 1 once executeUpdate returns, whatever row count it reports; any exception gives
        // 0.
        return 1;
    }

    /************************************************************
     * 功能： 读取普通栏目的内容
     * **********************************************************
     */
    public ColumnManager getColumnValue(int id) {
        // The id is an int joined into the SQL text, so only a number can reach the query.
        String strSql = "select * from RESOURCEDEFINE_ext where RESOURCEDEFINE_ext.id =" + id;
        ResultSet rs = null;
        Statement stmt = null;
        // The bean is built before the query, so a missing row returns an empty bean, never null.
        ColumnManager coma = new ColumnManager();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(strSql);
            if (rs.next()) {
                // Number columns are read as strings and parsed. A SQL NULL makes parseInt throw,
                // and the generic handler then returns the bean filled only up to the failing
                // column.
                coma.setId(Integer.parseInt(rs.getString("ID")));
                coma.setInfoView_id(Integer.parseInt(rs.getString("INFOVIEW_ID")));
                coma.setStylePath(rs.getString("STYLEPATH"));
                coma.setItemTemplateUrl(rs.getString("ItemTemplateUrl"));
                coma.setFileName(rs.getString("FILENAME"));
                coma.setRecordNumber(Integer.parseInt(rs.getString("RECORDNUMBER")));
                coma.setPageNumber(Integer.parseInt(rs.getString("PAGENUMBER")));
                coma.setTimes(rs.getString("TIMES"));
            }
            // The same result set is closed again in the finally block, which also covers the path
            // where an exception is thrown.
            rs.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return coma;
    }

    /************************************************************
     * 功能： 修改栏目信息
     * **********************************************************
     */
    public int modifyColumn(ColumnManager coma) {
        String strSql = "";
        PreparedStatement stmt = null;
        try {
            // Overwrites every column of the row whose ID matches coma.getId().
            strSql = "update RESOURCEDEFINE_ext set INFOVIEW_ID=?, STYLEPATH=?,ItemTemplateUrl=?,FILENAME=?,RECORDNUMBER=?,PAGENUMBER=?,TIMES=? where ID=?";
            stmt = conn.prepareStatement(strSql);
            stmt.setInt(1, coma.getInfoView_id());
            stmt.setString(2, coma.getStylePath());
            stmt.setString(3, coma.getItemTemplateUrl());
            stmt.setString(4, coma.getFileName());
            stmt.setInt(5, coma.getRecordNumber());
            stmt.setInt(6, coma.getPageNumber());
            stmt.setString(7, coma.getTimes());
            stmt.setInt(8, coma.getId());
            stmt.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(stmt);
        }
        // Success returns 2, not the 1 that addRecords returns, and 0 means failure. An ID that
        // matches no row still returns 2.
        return 2;
    }

    /************************************************************
     * 功能： 得到发布网站的路径
     * **********************************************************
     */

    public WebSiteDefineBean getWebSiteDefine(int toolKitId) {
        // The join finds the site through the toolkit's SiteId, so one toolkit id resolves to its
        // site's FTP settings.
        String sql = "select a.* from WebSiteDefine a,PublishToolKitdefine b where a.id=b.SiteId and b.Id =" + toolKitId;
        return _getWebSite(sql);
    }

    public WebSiteDefineBean getWebSite(int id) {
        String sql = "select * from WebSiteDefine where id =" + id;
        return _getWebSite(sql);
    }

    /**
     * Maps only the first row of whatever SQL it is given. Both callers build complete SQL, so no
     * parameters are bound here.
     */
    private WebSiteDefineBean _getWebSite(String sql) {
        ResultSet rs = null;
        PreparedStatement pstm = null;
        WebSiteDefineBean wsdBean = new WebSiteDefineBean();
        try {
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            if (rs.next()) {
                // Id is read with getInt, but the schedule columns below are parsed from strings.
                // A NULL in those columns throws NumberFormatException, and the bean then keeps
                // its real id with the later fields unset.
                wsdBean.setId(rs.getInt("Id"));
                wsdBean.setFtpName(rs.getString("FTPNAME"));
                wsdBean.setFtpAddress(rs.getString("FTPADDRESS"));
                wsdBean.setFtpType(rs.getString("FTPTYPE"));
                wsdBean.setFtpPath(rs.getString("FTPPATH"));
                wsdBean.setFtpUser(rs.getString("FTPUSER"));
                wsdBean.setFtpPWD(rs.getString("FTPPWD"));
                wsdBean.setTimeIssue(Integer.parseInt(rs.getString("TIMEISSUE")));
                wsdBean.setAutoIssue(Integer.parseInt(rs.getString("AUTOISSUE")));
                wsdBean.setHoureGap(Integer.parseInt(rs.getString("HOUREGAP")));
                wsdBean.setMinuteGap(Integer.parseInt(rs.getString("MINUTEGAP")));
                wsdBean.setHomePageTemplate(rs.getString("HomePageTemplate"));
                wsdBean.setHomePageFileName(rs.getString("HomePageFileName"));
                wsdBean.setHomePageImagePath(rs.getString("HomePageImagePath"));
            }
        } catch (SQLException sqle) {
            // Only a SQLException marks the bean with id -1. Other exceptions return the bean
            // without that marker, and no row at all returns an empty bean.
            wsdBean.setId(-1);
            sqle.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return wsdBean;
    }

    /************************************************************
     * 功能： 发布网站的路径清单
     * **********************************************************
     */
    public ArrayList getSiteDefineValue() {
        ResultSet rs = null;
        // Ordered by Id, so the list follows id order.
        String sql = "select * from WebSiteDefine order by Id";
        PreparedStatement pstm = null;
        ArrayList list = new ArrayList();
        try {
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            while (rs.next()) {
                WebSiteDefineBean wsdBean = new WebSiteDefineBean();
                // A parse failure on any row stops the loop. The list then holds the beans read up
                // to that row and is still returned.
                wsdBean.setId(Integer.parseInt(rs.getString("ID")));
                wsdBean.setFtpName(rs.getString("FTPNAME"));
                wsdBean.setFtpAddress(rs.getString("FTPADDRESS"));
                wsdBean.setFtpType(rs.getString("FTPTYPE"));
                wsdBean.setFtpPath(rs.getString("FTPPATH"));
                wsdBean.setFtpUser(rs.getString("FTPUSER"));
                wsdBean.setFtpPWD(rs.getString("FTPPWD"));
                wsdBean.setTimeIssue(Integer.parseInt(rs.getString("TIMEISSUE")));
                wsdBean.setAutoIssue(Integer.parseInt(rs.getString("AUTOISSUE")));
                wsdBean.setHoureGap(Integer.parseInt(rs.getString("HOUREGAP")));
                wsdBean.setMinuteGap(Integer.parseInt(rs.getString("MINUTEGAP")));
                wsdBean.setHomePageTemplate(rs.getString("HomePageTemplate"));
                wsdBean.setHomePageFileName(rs.getString("HomePageFileName"));
                wsdBean.setHomePageImagePath(rs.getString("HomePageImagePath"));
                list.add(wsdBean);
            }
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return list;
    }

    /************************************************************
     * 功能： 发布网站的名称清单
     * **********************************************************
     */
    public TreeMap getAllSiteName() {
        ResultSet rs = null;
        String sql = "select Id, FtpName from WebSiteDefine order by Id";
        PreparedStatement pstm = null;
        // The TreeMap is keyed by Integer id, so iteration is in ascending numeric order. Each
        // bean holds only the id and the FTP name.
        TreeMap tm = new TreeMap();
        try {
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            while (rs.next()) {
                WebSiteDefineBean wsdBean = new WebSiteDefineBean();
                wsdBean.setId(Integer.parseInt(rs.getString("Id")));
                wsdBean.setFtpName(rs.getString("FtpName"));
                // A repeated Id would replace the earlier entry. With the ordered query, the later
                // row would win.
                tm.put(new Integer(rs.getString("Id")), wsdBean);
            }
            rs.close();
        } catch (SQLException sqle) {
            sqle.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return tm;
    }

    /************************************************************
     * 功能： 发布网站的路径中增加新的内容
     * **********************************************************
     */
    public int addSiteDefine(WebSiteDefineBean wsdBean) {
        // The SQL comes from the subclass, and the bindings below must match its placeholder
        // order. Returns 1 on success and 0 on any exception.
        String sql = getAddSiteDefineSql();
        PreparedStatement pstm = null;
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, wsdBean.getFtpName());
            pstm.setString(2, wsdBean.getFtpAddress());
            pstm.setString(3, wsdBean.getFtpType());
            pstm.setString(4, wsdBean.getFtpPath());
            pstm.setString(5, wsdBean.getFtpUser());
            pstm.setString(6, wsdBean.getFtpPWD());
            pstm.setInt(7, wsdBean.getTimeIssue());
            pstm.setInt(8, wsdBean.getAutoIssue());
            pstm.setInt(9, wsdBean.getHoureGap());
            pstm.setInt(10, wsdBean.getMinuteGap());
            pstm.setString(11, wsdBean.getHomePageTemplate());
            pstm.setString(12, wsdBean.getHomePageFileName());
            pstm.setString(13, wsdBean.getHomePageImagePath());
            pstm.executeUpdate();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(pstm);
        }
        return 1;
    }

    /************************************************************
     * 功能： 修改发布网站的内容
     * **********************************************************
     */
    public int modifySiteDefine(WebSiteDefineBean wsdBean) {
        String sql = "";
        PreparedStatement pstm = null;
        try {
            // Fourteen placeholders: the thirteen site fields in the same order as addSiteDefine,
            // then ID last as the key.
            sql =
                    "update WebSiteDefine set FTPNAME=?,FTPADDRESS=?, FTPTYPE = ?, FTPPATH = ?,FTPUSER = ?,FTPPWD = ?,TIMEISSUE = ?,AUTOISSUE = ?,HOUREGAP = ? ,MINUTEGAP =? ,HomePageTemplate = ?,HomePageFileName = ?,HomePageImagePath = ? where ID = ?";
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, wsdBean.getFtpName());
            pstm.setString(2, wsdBean.getFtpAddress());
            pstm.setString(3, wsdBean.getFtpType());
            pstm.setString(4, wsdBean.getFtpPath());
            pstm.setString(5, wsdBean.getFtpUser());
            pstm.setString(6, wsdBean.getFtpPWD());
            pstm.setInt(7, wsdBean.getTimeIssue());
            pstm.setInt(8, wsdBean.getAutoIssue());
            pstm.setInt(9, wsdBean.getHoureGap());
            pstm.setInt(10, wsdBean.getMinuteGap());
            pstm.setString(11, wsdBean.getHomePageTemplate());
            pstm.setString(12, wsdBean.getHomePageFileName());
            pstm.setString(13, wsdBean.getHomePageImagePath());
            pstm.setInt(14, wsdBean.getId());
            // Returns 1 after execute even when no row has that ID; 0 only when an exception is
            // thrown.
            pstm.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(pstm);
        }
        return 1;
    }

    /************************************************************
     * 功能： 删除发布网站路径
     * **********************************************************
     */
    public int delSite(String id) {
        String sql = "";
        PreparedStatement pstm = null;
        try {
            // The argument is a comma-separated id list. For example, "3, 7,12" becomes [3,7,12],
            // and the SQL becomes "in (?,?,?)" with each id bound as an int. A non-numeric entry
            // or a null argument throws before any SQL runs and returns 0.
            int[] ids = parseIdList(id);
            sql = "delete from WebSiteDefine where ID in (" + placeholders(ids.length) + ") ";
            pstm = conn.prepareStatement(sql);
            for (int i = 0; i < ids.length; i++) {
                pstm.setInt(i + 1, ids[i]);
            }
            pstm.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(pstm);
        }
        return 1;
    }

    /************************************************************
     * 功能： 得到分页的信息
     * **********************************************************
     */
    public PageObjectBean getToolKitPage(int pageNum, int siteId) {
        // A page number of 0 is treated as page 1, and other values are passed through unchanged.
        // The page size is fixed at 12.
        int curPageNum = pageNum;
        int curPageSize = 12;
        if (curPageNum == 0)
            curPageNum = 1;
        return getToolKitPage(curPageNum, curPageSize, siteId);
    }

    /************************************************************
     * 功能： 从rs中得到一个ToolkitDefineBean
     * **********************************************************
     */
    public ToolkitDefineBean getToolkitDefineBean(ResultSet rs) {
        // Reads the row the cursor is on, so the caller must have called rs.next() first. Errors
        // are printed and the bean is returned filled up to the failing column.
        ToolkitDefineBean tdBean = new ToolkitDefineBean();
        try {
            tdBean.setId(Integer.parseInt(rs.getString("ID")));
            tdBean.setToolKitName(rs.getString("TOOLKITNAME"));
            // SiteId uses getInt, which by JDBC rules gives 0 for SQL NULL. ID is parsed from a
            // string and throws on NULL.
            tdBean.setSiteId(rs.getInt("SiteId"));
            tdBean.setQueryURL(rs.getString("QUERYURL"));
            tdBean.setCondition(rs.getString("CONDITION"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tdBean;
    }

    /************************************************************
     * 功能： 获取数据库中所有的模板名称
     * **********************************************************
     */

    public ToolkitDefineBean[] getAllToolKit() {
        PreparedStatement pstmt = null;
        String sql = "";
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        ToolkitDefineBean t;
        ToolkitDefineBean[] tdb = null;

        try {
            sql = "select * from PublishToolkitDefine";
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                // getToolkitDefineBean catches its own errors, so a bad row is still added as a
                // partial bean. Only a SQLException from the query or the cursor stops the loop.
                t = getToolkitDefineBean(rs);
                list.add(t);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }
        // An empty table or a failed query returns null, not an empty array, so callers must check
        // for null before using the length.
        if (list.size() > 0) {
            tdb = new ToolkitDefineBean[list.size()];
            tdb = (ToolkitDefineBean[]) list.toArray(tdb);
        }

        return tdb;
    }

    /************************************************************
     * 功能： 新增模板信息
     * **********************************************************
     */

    public int addToolKit(ToolkitDefineBean tdBean) {
        String sql = getAddToolKitSql();
        PreparedStatement pstm = null;
        try {
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, tdBean.getToolKitName());
            pstm.setInt(2, tdBean.getSiteId());
            pstm.setString(3, tdBean.getQueryURL());
            pstm.setString(4, tdBean.getCondition());
            pstm.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(pstm);
        }
        return 1;
    }

    /************************************************************
     * 功能： 判断模板名称是否存在
     * **********************************************************
     */

    public int isToolKitName(String tkName) {
        PreparedStatement pstmt = null;
        String sql = "";
        ResultSet rs = null;
        int id = 0;

        try {
            // Returns the highest Id with that exact name because of the descending order. 0 means
            // no match or a query error, so an id of 0 cannot be told apart from "absent".
            sql = "select Id from PublishToolkitDefine where toolKitName=? order by id desc";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, tkName);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                id = rs.getInt(1);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }

        return id;
    }

    /*********************************************************************
     * 功能： 得到单个模板信息
     * 输入: int id - 模板ID
     * 输出: ToolkitDefineBean - 模板信息
     * **********************************************************
     */
    public ToolkitDefineBean getToolKit(int id) {
        // Returns null when no row matches, a bean with id -1 on a SQLException, and otherwise the
        // mapped bean.
        String sql = "select * from PublishToolkitDefine where id =" + id;
        ResultSet rs = null;
        PreparedStatement pstm = null;
        ToolkitDefineBean tdBean = null;

        try {
            pstm = conn.prepareStatement(sql);
            rs = pstm.executeQuery();
            if (rs.next()) {
                tdBean = getToolkitDefineBean(rs);
            }
        } catch (SQLException sqle) {
            // tdBean is still null when the prepare, execute or next call failed. This guard makes
            // sure a bean exists to carry the -1 marker.
            if (tdBean == null)
                tdBean = new ToolkitDefineBean();
            tdBean.setId(-1);
            sqle.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstm);
        }
        return tdBean;
    }

    /*************************************************************************
     * 功能： 修改模板信息
     * 输入: ToolkitDefineBean tdBean - 模板信息bean
     * 输出: int - 结果
     * **********************************************************
     * */
    public int modifyToolKit(ToolkitDefineBean tdBean) {
        String sql = "";
        PreparedStatement pstm = null;

        try {
            // Updates the row whose ID is tdBean.getId(). Returns 1 after execute even if no row
            // matched, and 0 on any exception.
            sql = "update PublishToolkitDefine set TOOLKITNAME=?,SiteId=?,QUERYURL=?, PublishToolkitDefine.CONDITION = ? where ID = ?";
            pstm = conn.prepareStatement(sql);
            pstm.setString(1, tdBean.getToolKitName());
            pstm.setInt(2, tdBean.getSiteId());
            pstm.setString(3, tdBean.getQueryURL());
            pstm.setString(4, tdBean.getCondition());
            pstm.setInt(5, tdBean.getId());
            pstm.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(pstm);
        }
        return 1;
    }

    /************************************************************
     * 功能： 删除模板
     * **********************************************************
     */
    public int delToolKit(String id) {
        String sql = "";
        PreparedStatement pstm = null;
        try {
            // Same id-list handling as delSite. For example, "5,9" deletes the toolkits with Id 5
            // and 9 in one statement.
            int[] ids = parseIdList(id);
            sql = "delete from PublishToolkitDefine where Id in (" + placeholders(ids.length) + ") ";
            pstm = conn.prepareStatement(sql);
            for (int i = 0; i < ids.length; i++) {
                pstm.setInt(i + 1, ids[i]);
            }
            pstm.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        } finally {
            ConnectionManager.close(pstm);
        }
        return 1;
    }

    /**
     * Splits on commas and trims each part. Java's split drops trailing empty parts, so "1,2,"
     * gives [1,2]. An empty inner part, as in "1,,2", or an empty string makes parseInt throw
     * NumberFormatException.
     */
    private static int[] parseIdList(String idList) {
        String[] parts = idList.split(",");
        int[] ids = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            ids[i] = Integer.parseInt(parts[i].trim());
        }
        return ids;
    }

    /**
     * Produces one "?" for each id, joined by commas. For example, 3 gives "?,?,?" and 0 gives "".
     */
    private static String placeholders(int count) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                sb.append(',');
            sb.append('?');
        }
        return sb.toString();
    }

    /***************************************************************
     * 更新文章最后上传时间
     * @param itemDefine_ext
     *             HashMap
     * **************************************************************/
    public void updateItemLastUploadTime(HashMap itemDefine_ext) {
        PreparedStatement pstm = null;
        try {
            // One prepared statement is reused and run once for each map entry. The map key is
            // only used for the lookup, and the row updated is the one matching ext.getId().
            pstm = conn.prepareStatement("Update ResourceDefine_ext set LastIssueTime=? where Id=?");
            Set ids = itemDefine_ext.keySet();
            Iterator its = ids.iterator();

            while (its.hasNext()) {
                // Keys must be Strings and values must be ItemExtesion, or the cast throws. That
                // stops the loop, leaving entries already executed updated and the rest skipped.
                String id = (String) its.next();
                ItemExtesion ext = (ItemExtesion) itemDefine_ext.get(id);
                // The last issue time is copied into a Timestamp through its millisecond value. A
                // null time throws NullPointerException, which ends the loop and is only printed,
                // because the method returns nothing.
                pstm.setTimestamp(1, new Timestamp(ext.getLastIssueTime().getTime()));
                pstm.setInt(2, ext.getId());
                pstm.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(pstm);
        }

    }
}
