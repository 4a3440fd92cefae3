/*
 * Maintains a tree of resource rows in ResourceDefine, plus the right-type rows attached to each
 * resource. Each row's hierarchy code extends its parent's code by three characters, and
 * database-specific SQL comes from abstract methods that a subclass implements. getInstance loads
 * that subclass by reflection, and every query runs on the conn field inherited from A_DbManager,
 * with methods opening and closing their own statements. Adding a node first derives its code
 * through getChildHierarchy; moving or reordering nodes rewrites codes through subclass SQL and
 * orderOneResource. Most public methods print exceptions and return -1, null or an empty map
 * instead of throwing.
 */
package net.zalrovia.manager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.Reader;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.ItemExtesion;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 资源管理类
 */
public abstract class ResourceManager extends A_DbManager {

    /**
     * Passing null makes the overload fall back to DEFAULT_DATABASE.
     */
    public static ResourceManager getInstance() {
        return getInstance(null);
    }

    /**
     * 取得资源管理类的实例
     *
     * @param db_Type 所用数据库类型
     * @return 资源管理类的实例
     */
    public static ResourceManager getInstance(String db_Type) {
        // Returns null when loading fails, so callers must check the result before use.
        ResourceManager rm = null;
        String pkName = db_Type;
        try {
            if (pkName == null) pkName = DEFAULT_DATABASE;
            // The database type becomes a package segment, so "oracle" loads
            // net.zalrovia.manager.oracle.ResourceManager, the class main uses directly.
            // newInstance needs a public no-argument constructor, and the cast needs that class to
            // extend this one.
            rm = (ResourceManager) Class.forName("net.zalrovia.manager."
                    + pkName + ".ResourceManager").newInstance();
        }
        catch (Exception ex) {
            // A missing class, a failed constructor or a failed cast all end here and leave rm
            // null.
            ex.printStackTrace();
        }
        return rm;
    }

    /**
     * 取得所有资源的有序哈希表
     *
     * @return 以层级码为键的资源集合
     */
    public TreeMap getAllResource() {
        // Both filters are null, so every ResourceDefine row is read.
        return getResourceById(null, null);
    }

    /**
     * 返回符合条件的Resource哈希表
     *
     * @param id     资源Id
     * @param userId 所有者Id
     * @return 符合条件的Resource集合
     */
    public TreeMap getResourceById(String id, String userId) {
        // Builds one SQL string: the subclass subtree query when id is given, otherwise a plain
        // select. An optional Creator filter is added, and the rows are keyed by hierarchy code.
        Statement stmt = null;
        ResultSet rs = null;
        TreeMap orgList = new TreeMap();
        StringBuffer sqlBuf = new StringBuffer();
        Resource rc = null;
        // Integer.parseInt runs before the try block, so a non-numeric id throws
        // NumberFormatException to the caller instead of returning an empty map.
        if (id != null)
            sqlBuf.append(getSearchResourceByIdSql(Integer.parseInt(id)));
        else
            sqlBuf.append("select * from ResourceDefine a");
        if (userId != null) {
            // Looks for " where " with surrounding spaces in lower case. The filter becomes an
            // extra condition when the subclass SQL already has a where clause, and starts one
            // otherwise.
            sqlBuf.append((sqlBuf.indexOf(" where ") != -1) ? " and" : " where");
            // Single quotes are doubled for the SQL literal, so a creator O'Neil becomes
            // 'O''Neil'.
            sqlBuf.append(" a.Creator='").append(userId.replace("'", "''")).append("'");
        }
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlBuf.toString());
            while (rs.next()) {
                rc = getResourceFromResultSet(rs);
                // TreeMap sorts String keys naturally, so "001" comes before "001001", which comes
                // before "002". Each parent therefore iterates before its descendants. When two
                // rows share a code, the first one read is kept.
                if (!orgList.containsKey(rc.getHierarchy()))
                    orgList.put(rc.getHierarchy(), rc);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return orgList;
    }

    /**
     * 取得指定资源节点的路径名
     *
     * @param resId 资源节点id
     * @return 指定资源节点的路径名
     */
    protected String getResourceHierarchyName(String resId) {
        // Walks from the node up to the root by trimming three characters per level and prepends
        // each name. Codes "001", "001002" and "001002003" named A, B and C give "/A/B/C" for the
        // deepest node.
        String str = "";
        String strTemp = null;
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "";
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(
                    new StringBuffer("select hierarchy from resourcedefine where id=")
                            .append(Integer.parseInt(resId)).toString());
            // If the id has no row, strTemp stays null, the loop is skipped and the empty string
            // is returned.
            if (rs.next())
                strTemp = rs.getString(1);
            // Stops once trimming leaves the empty string. For example, "001002" is looked up,
            // then "001", then "" ends the loop.
            while ((strTemp != null) && !"".equals(strTemp)) {
                sql = new StringBuffer("select name from resourcedefine where hierarchy='")
                        .append(strTemp).append("'").toString();
                // Running a new query on the same Statement closes its previous ResultSet, so only
                // the last rs needs closing in finally.
                rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    // The first name found becomes "/name"; later names are put in front, so the
                    // root ends up first.
                    if (str.equals(""))
                        str = new StringBuffer("/").append(
                                rs.getString("name")).toString();
                    else
                        str = new StringBuffer("/").append(
                                rs.getString("name")).append(str).toString();
                }
                // This relies on every level being exactly three characters. A leftover shorter
                // than three makes substring throw, and the catch returns the path built so far.
                strTemp = strTemp.substring(0, strTemp.length() - 3);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return str;
    }

    /**
     * 取得指定父资源节点的子资源哈希关联码
     *
     * @param resId 父资源节点Id
     * @return 指定父资源节点的子资源哈希关联码
     */
    private String getChildHierarchy(int resId) {
        // Collects two inputs for StringTools.getHierarchy: the parent's own code and the largest
        // existing child code. Both stay null when the query fails.
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        String currentNode = null;
        String maxChildNode = null;
        try {
            // A parent id of 0 or -1 means the new node is top level, so there is no parent code
            // and only the largest top-level code is read.
            if ((resId == -1) || (resId == 0)) {
                sql = getChildHierarchySql1();
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                if (rs.next()) maxChildNode = rs.getString(1);
            } else {
                // The subclass query is read positionally: row one holds the parent's code and row
                // two the current largest child code.
                sql = getChildHierarchySql(resId);
                smt = conn.createStatement();
                rs = smt.executeQuery(sql);
                if (rs.next()) {
                    currentNode = rs.getString(1);
                    // A parent row whose code is null ends the read here. The exception is printed
                    // and getHierarchy receives nulls for both values.
                    if (currentNode == null)
                        throw new Exception("该资源已经不存在");
                }
                // With no second row, maxChildNode stays null, which is the case for a parent that
                // has no children yet.
                if (rs.next()) maxChildNode = rs.getString(1);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return StringTools.getHierarchy(currentNode, maxChildNode);
    }

    /**
     * Must return rows in the order getChildHierarchy reads them: first the parent's hierarchy,
     * then the largest child hierarchy, each in column one.
     */
    protected abstract String getChildHierarchySql(int resId);

    /**
     * Must contain exactly the eleven placeholders that addResource(Resource) binds, from parentId
     * through Description; no id is bound.
     */
    protected abstract String getAddResourceSql();

    /**
     * Column one of the first row is taken as the largest existing top-level code.
     */
    protected abstract String getChildHierarchySql1();

    /**
     * Column one of the first row is read as an int by getId.
     */
    protected abstract String getSqlOfId();

    /**
     * @return 返回资源id
     */
    public int getId() {
        // Returns 0 when the query yields no row or fails.
        Statement stmt = null;
        ResultSet rs = null;
        int id = 0;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getSqlOfId());
            if (rs.next()) id = rs.getInt(1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return id;
    }

    /**
     * The import path used by main binds the caller's explicit id. It fixes Creator to "import"
     * and SystemMark to "app", and returns 0 on success or -1 on any exception.
     */
    public int addResource(int id, int parentId, String name, String url) {
        PreparedStatement ps = null;
        String hierarchy = null;
        int stateCode = 0;
        String sql = "Insert into ResourceDefine "
                + "(Id,parentId,name,hierarchy,url,Creator,CreateTime,SystemMark) values(?,?,?,?,?,?,?,?)";
        try {
            // The code is derived before the insert, so the parent row must already exist in the
            // table, or parentId must be 0 or -1 for a top-level node.
            hierarchy = getChildHierarchy(parentId);
            ps = conn.prepareStatement(sql);
            ps.setInt(1, id);
            ps.setInt(2, parentId);
            ps.setString(3, name);
            ps.setString(4, hierarchy);
            ps.setString(5, url);
            ps.setString(6, "import");
            ps.setTimestamp(7, StringTools.getCurrentSqlTime());
            ps.setString(8, "app");
            ps.execute();
        }
        catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 新增Resource记录,并为不同类型的资源提供待定权限
     *
     * @param res 资源节点
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    public int addResource(Resource res) {
        // Derives the node's code from its parent, inserts it through subclass SQL and, for system
        // mark "1", copies the general right types to it.
        PreparedStatement ps = null;
        String hierarchy = null;
        int stateCode = 0;
        int id = 0;
        try {
            hierarchy = getChildHierarchy(res.getParentId());
            if (res != null) {
                // This value is used only as the resource id for the copied right rows at
                // addGeneralResourceRight; the insert itself binds no id.
                id = getId();
                // The computed code is written back into res, so the caller sees the stored
                // hierarchy afterwards.
                res.setHierarchy(hierarchy);
                ps = conn.prepareStatement(getAddResourceSql());
                ps.setInt(1, res.getParentId());
                ps.setString(2, res.getName());
                ps.setString(3, StringTools.ifNull(res.getHierarchy()));
                ps.setString(4, StringTools.ifNull(res.getUrl()));
                ps.setString(5, StringTools.ifNull(res.getResourceIcon()));
                ps.setInt(6, res.getAccessMethod());
                ps.setString(7, StringTools.ifNull(res.getCreator()));
                ps.setTimestamp(8, StringTools.getCurrentSqlTime());
                ps.setString(9, StringTools.ifNull(res.getSystemMark()));
                ps.setInt(10, res.getIsApp());
                ps.setString(11, StringTools.ifNull(res.getDescription()));
                ps.execute();
                // Only the exact string "1" triggers the default rights; null or any other mark
                // skips them.
                if ((res.getSystemMark() != null)
                        && (res.getSystemMark().equals("1"))) {
                    addGeneralResourceRight(id); // 为不同类型的资源提供着待定权限
                }
            } else {
                stateCode = -1;
            }
        }
        catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 为不同类型的资源提供待定权限
     *
     * @param resId 资源Id,因为待定权限类型由generalrighttypedefine提供，所以不由手动设置权限
     */
    private void addGeneralResourceRight(int resId) {
        // Copies every generalrighttypedefine row into resrighttypedefine for one resource.
        // SequenceId is taken from the general row's id, and SystemMark and CreatMethod are both
        // '0'.
        String sqlQuery = "select id,rightname,rightbit,rightclass "
                + "from generalrighttypedefine";
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sqlQuery);
            // Inserts are queued on the same Statement while rs is still being read and are sent
            // together after the loop.
            stmt.clearBatch();
            while (rs.next()) {
                stmt.addBatch(new StringBuffer(
                        "insert into resrighttypedefine(ResourceId,SystemMark,"
                                + "SequenceId,RightName,RightBit,CreatMethod,RightClass) "
                                + "values('").append(resId).append("','0','").append(
                        rs.getInt("id")).append("','").append(
                        rs.getString("rightname")).append("','").append(
                        rs.getInt("rightbit")).append("','0','").append(
                        rs.getInt("rightclass")).append("')").toString());
            }
            // If reading the source rows fails, the catch is reached before this call and none of
            // the queued inserts are sent.
            stmt.executeBatch();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
    }

    /**
     * Receives the old code's length as a decimal string together with the old code;
     * updateResource runs it before any codes are rewritten.
     */
    protected abstract String getUpdateResourceSql(
            String length, String oldHierarchy);

    /**
     * Returns "0" when the node keeps its parent, otherwise a fresh child code under the new
     * parent.
     */
    private String isOldParent(int parentId, String oldHierarchy) {
        Statement stmt = null;
        ResultSet rs = null;
        String parentHierarchy = "";
        String str = "0";
        // parentId is an int, so concatenating it cannot change the query shape.
        String sql = new StringBuffer("select hierarchy from resourcedefine where id=")
                .append(parentId).toString();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                parentHierarchy = rs.getString(1);
                // Compares the old code minus its last level with the parent's code. Old "001002"
                // under a parent with code "001" matches and keeps "0"; under a parent with code
                // "004" a new code under "004" is derived.
                if (!oldHierarchy.substring(0, oldHierarchy.length() - 3)
                        .equals(parentHierarchy))
                    str = getChildHierarchy(parentId);
            } else if (oldHierarchy.length() > 3)
                str = getChildHierarchy(0);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return str;
    }

    /**
     * 更新资源
     *
     * @param res 资源节点
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    public int updateResource(Resource res) {
        // When the parent changed, it first runs the subclass update and the code rewrite, then
        // updates the row itself with the new code set in res.
        PreparedStatement ps = null;
        Statement stmt = null;
        int stateCode = 0;
        String sql = "update resourcedefine set parentId=?, name=?,hierarchy=?,url=?,"
                + "ResourceIcon=?,AccessMethod=?,SystemMark=?,isApp=?,Description=? "
                + "where Id=? ";
        try {
            if (res != null) {
                String oldHierarchy = res.getHierarchy();
                String flag = isOldParent(res.getParentId(), oldHierarchy);
                // "0" from isOldParent means the node stays where it is, so no codes are rewritten
                // and res keeps the hierarchy the caller supplied.
                if (!"0".equals(flag)) {
                    res.setHierarchy(flag);
                    int len = oldHierarchy.length();
                    String sqlo = getUpdateResourceSql(new StringBuffer().append(len)
                            .toString(), oldHierarchy);
                    stmt = conn.createStatement();
                    stmt.execute(sqlo);
                    // Rewrites codes from the old value to the new one through subclass SQL.
                    // Errors inside are printed there and do not change stateCode.
                    orderOneResource(oldHierarchy, flag);
                }
                ps = conn.prepareStatement(sql);
                ps.setInt(1, res.getParentId());
                ps.setString(2, res.getName());
                ps.setString(3, StringTools.ifNull(res.getHierarchy()));
                ps.setString(4, StringTools.ifNull(res.getUrl()));
                ps.setString(5, StringTools.ifNull(res.getResourceIcon()));
                ps.setInt(6, res.getAccessMethod());
                ps.setString(7, StringTools.ifNull(res.getSystemMark()));
                ps.setInt(8, res.getIsApp());
                ps.setString(9, StringTools.ifNull(res.getDescription()));
                // The row is matched by id, so the update applies even though its hierarchy was
                // rewritten just above.
                ps.setInt(10, res.getId());
                ps.execute();
            } else
                stateCode = -1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 删除资源权限定义
     *
     * @param resId 资源节点Id
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    private int deleteResourceRightDefine(int resId) {
        // Clears resourcerightdefine rows for the resource, a different table from the
        // resrighttypedefine rows cleared by deleteResourceRightType.
        int stateCode = 0;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute(new StringBuffer("delete from resourcerightdefine where resourceId=")
                    .append(resId).toString());
        }
        catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

    /**
     * 删除指定资源节点记录
     *
     * @param resId 指定资源节点Id
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    public int deleteResource(int resId) {
        // Deletes only the row with this id after its right rows; rows whose parentId is resId are
        // not touched here.
        int stateCode = 0;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            // Both right deletions must report 0 before the resource row is removed; otherwise the
            // row stays and -1 is returned.
            if ((deleteResourceRightType(resId) == 0)    //先删除资源权限
                    && (deleteResourceRightDefine(resId) == 0))   //删除资源权限定义
                stmt.execute(new StringBuffer("delete from ResourceDefine where id=")
                        .append(resId).toString()); //删除资源本身
            else
                stateCode = -1;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

    /**
     * 构造指定Id的Resource对象
     *
     * @param id 资源节点Id
     * @return 指定Id的Resource对象
     */
    public Resource getResource(String id) {
        // Returns null when no row matches, and also when id is not numeric, because parseInt runs
        // inside the try.
        Resource aResource = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select * from ResourceDefine where id=?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, Integer.parseInt(id));
            rs = stmt.executeQuery();
            if (rs.next()) aResource = getResourceFromResultSet(rs);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return aResource;
    }

    /**
     * 搜索指定Id节点的子节点，并构造Resource对象集合。
     *
     * @param id 父节点
     * @return 指定Id节点的子节点对象集合
     */
    public Resource[] searchSubResourceById(int id) {
        // Reads direct children only, by parentId, sorted by hierarchy code so the siblings come
        // back in display order.
        Statement stmt = null;
        ResultSet rs = null;
        Resource[] ress = null;
        String sql = new StringBuffer("select * from ResourceDefine where parentId=")
                .append(id).append(" order by hierarchy").toString();
        Vector vec = new Vector();
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                vec.add(getResourceFromResultSet(rs));
            }
            // No children gives null rather than an empty array, so callers must check for null.
            if (vec.size() > 0) {
                ress = new Resource[vec.size()];
                ress = (Resource[]) vec.toArray(ress);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return ress;
    }

    /**
     * 搜索指定Id节点的子孙节点，并构造Resource对象集合。
     *
     * @param id 上溯的父节点
     * @return 指指定Id节点的子孙节点的对象集合。
     */
    public Resource[] searchResourceById(int id) {
        // Relies on the subclass SQL for what counts as a descendant; like the direct-child
        // search, it returns null when nothing matches.
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "";
        Resource[] ress = null;
        Vector vec = new Vector();
        try {
            sql = getSearchResourceByIdSql(id);
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                vec.add(getResourceFromResultSet(rs));
            }
            if (vec.size() > 0) {
                ress = new Resource[vec.size()];
                ress = (Resource[]) vec.toArray(ress);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return ress;
    }

    /**
     * Its result is also extended by getResourceById, which adds " and" or " where" depending on
     * whether it already contains " where ".
     */
    protected abstract String getSearchResourceByIdSql(int id);

    /**
     * Receives the length of the codes being reordered and the joined code list built by
     * StringTools.getStringArr; it runs before the per-node rewrites.
     */
    protected abstract String getOrderResourceUpdateSql(
            String length, String hierarchy);

    /**
     * 更改资源顺序
     *
     * @param res 更改后的资源Id顺序
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    public int orderResource(String[] res) {
        // Treats the array as hierarchy codes of siblings in their new order and gives each one a
        // new code under the shared parent prefix.
        int statCode = 0;
        Statement stmt = null;
        String sql = "";
        String pStr = "";
        String currentOrder = "";
        try {
            if (res != null) {
                // The first code's length sets both the level and the prefix. {"001003","001001"}
                // gives len 6 and prefix "001"; a three-character code gives an empty prefix,
                // which means top level.
                int len = res[0].length();
                if (len > 3) pStr = res[0].substring(0, len - 3);
                String strHierarchy = StringTools.getStringArr(res);
                sql = getOrderResourceUpdateSql(new StringBuffer().append(len)
                        .toString(), strHierarchy);
                stmt = conn.createStatement();
                stmt.execute(sql);
                for (int i = 0; i < res.length; i++) {
                    // currentOrder is advanced by StringTools.getNextOrder for the 1-based
                    // position, and each new code is the prefix followed by that value.
                    currentOrder = StringTools.getNextOrder(currentOrder, i + 1);
                    // Failures in orderOneResource are printed inside it and leave statCode at 0.
                    orderOneResource(res[i],
                            new StringBuffer(String.valueOf(pStr)).append(currentOrder).toString());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            statCode = -1;
        }
        finally {
            ConnectionManager.close(stmt);
        }
        return statCode;
    }

    /**
     * Receives the node's current code and its replacement; used by both updateResource and
     * orderResource.
     */
    protected abstract String getOrderOneResourceSql(
            String resHierarchy, String newHierarchy);

    protected void orderOneResource(String resHierarchy,
                                    String newHierarchy) {
        Statement stmt = null;
        // The SQL is built outside the try, so an exception from the subclass method reaches the
        // caller.
        String sql = getOrderOneResourceSql(resHierarchy, newHierarchy);
        try {
            stmt = conn.createStatement();
            stmt.execute(sql);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
        }
    }

    /**
     * 从所给的ResultSet构造Resource对象
     *
     * @param rs ResultSet
     * @return rs的Resource对象
     * @throws java.lang.Exception 执行过程中的异常
     */
    protected Resource getResourceFromResultSet(ResultSet rs) throws
            Exception {
        // Maps ResourceDefine columns by name; string columns pass through StringTools.ifNull, and
        // a missing column throws to the caller's catch.
        Resource aResource = new Resource();
        aResource.setAccessMethod(rs.getInt("accessmethod"));
        aResource.setCreator(StringTools.ifNull(rs.getString("creator")));
        aResource.setCreateTime(StringTools.ifNull(rs.getString("createTime")));
        aResource.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
        aResource.setDescription(StringTools.ifNull(rs.getString("description")));
        aResource.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
        aResource.setId(rs.getInt("id"));
        aResource.setIsApp(rs.getInt("isapp"));
        aResource.setParentId(rs.getInt("parentId"));
        aResource.setName(StringTools.ifNull(rs.getString("name")));
        aResource.setUrl(StringTools.ifNull(rs.getString("url")));
        aResource.setResourceIcon(
                StringTools.ifNull(rs.getString("ResourceIcon")));
        return aResource;
    }

    /**
     * @param resRightType 资源权限定义
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    public int addResRightType(ResourceRightType resRightType) {
        // Inserts a new right type whose sequence id and bit are computed from existing rows, with
        // creatMethod fixed to 0. A failed getRightBit leaves both values 0.
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = "insert into ResRightTypeDefine "
                + "(resourceId,systemMark,sequenceId,rightName,rightBit,creatMethod,rightClass) "
                + "values(?,?,?,?,?,?,?)";
        try {
            if (resRightType != null) {
                int[] iBit = getRightBit(resRightType.getResourceId());
                ps = conn.prepareStatement(sql);
                ps.setInt(1, resRightType.getResourceId());
                ps.setString(2, StringTools.ifNull(resRightType.getSystemMark()));
                ps.setInt(3, iBit[0]);
                ps.setString(4, StringTools.ifNull(resRightType.getRightName()));
                ps.setInt(5, iBit[1]);
                ps.setInt(6, 0);
                ps.setInt(7, resRightType.getRightClass());
                ps.execute();
            } else {
                stateCode = -1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }
        finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 删除指定资源节点的资源权限
     *
     * @param resId 指定资源节点Id
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    private int deleteResourceRightType(int resId) {
        int stateCode = 0;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute(new StringBuffer("delete from resrighttypedefine where resourceId=")
                    .append(resId).toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }
        finally {
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

    /**
     * Index 0 must yield the new sequence id and index 1 the bit that getRightBit doubles.
     */
    protected abstract String[] getRightBitSql(int resId);

    /**
     * 删除指定资源节点针对ResourceRightType的排序权限
     *
     * @param resId      资源节点ID
     * @param sequenceId ResourceRightType的排序权限ID
     */
    public void deleteRightType(int resId, int sequenceId) {
        // The "in(...)" list holds a single sequence id, so at most the matching right rows for
        // that resource are removed. Errors are only printed.
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            stmt.execute(new StringBuffer("delete from resrighttypedefine where resourceId=")
                    .append(resId).append(" and sequenceId in(")
                    .append(sequenceId).append(")").toString());
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
        }
    }

    private int[] getRightBit(int resId) {
        // Slot 0 is the sequence id and slot 1 is the right bit; both stay 0 when their query
        // returns no row.
        int[] iBit = new int[2];
        Statement stmt = null;
        ResultSet rs = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(getRightBitSql(resId)[0]);
            if (rs.next()) {
                iBit[0] = rs.getInt(1);
            }
            rs = stmt.executeQuery(getRightBitSql(resId)[1]);
            if (rs.next()) {
                // A stored 0 gives bit 1, and any other value is doubled, so 4 gives 8. At
                // 1073741824, doubling overflows int to -2147483648.
                if (rs.getInt(1) == 0) iBit[1] = 1;
                else iBit[1] = rs.getInt(1) * 2;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return iBit;
    }

    /**
     * @param resRightType 更改的资源权限定义
     * @return 操作状态   0:表示成功 -1:表示未成功
     */
    public int updateResRightType(ResourceRightType resRightType) {
        // The row is matched by resourceId and sequenceId, and only rightName and rightClass are
        // written.
        PreparedStatement ps = null;
        int stateCode = 0;
        String sql = "update ResRightTypeDefine "
                + "set rightName=?,rightClass=? where resourceId=? and sequenceId=?";
        //sql,权限名称和级别可以更改，资源编号和排序号通过不可以更改
        try {
            if (resRightType != null) {
                ps = conn.prepareStatement(sql);
                ps.setString(1, StringTools.ifNull(resRightType.getRightName()));
                ps.setInt(2, resRightType.getRightClass());
                ps.setInt(3, resRightType.getResourceId());
                ps.setInt(4, resRightType.getSequenceId());
                ps.execute();
            } else {
                stateCode = -1;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        }
        finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 在Vecter中加入默认权限
     *
     * @param vec   资源权限定义集合
     * @param resId 当前资源Id
     */
    private static void addReserveRight(Vector vec, String resId) {
        // Adds three fixed entries that are never stored: bits 1, 2 and 4, with classes 1, 1 and
        // 2, all with sequence id 0 and creatMethod 1. A non-numeric resId throws
        // NumberFormatException.
        int intResId = Integer.parseInt(resId);
        ResourceRightType recRightType = new ResourceRightType();
        recRightType.setCreatMethod(1);
        recRightType.setResourceId(intResId);
        recRightType.setRightName("分级授权");
        recRightType.setSystemMark("smartcms");
        recRightType.setRightBit(1);
        recRightType.setRightClass(1);
        recRightType.setSequenceId(0);
        vec.add(recRightType);

        ResourceRightType recRightType1 = new ResourceRightType();
        recRightType1.setCreatMethod(1);
        recRightType1.setResourceId(intResId);
        recRightType1.setRightName("资源授权");
        recRightType1.setSystemMark("smartcms");
        recRightType1.setRightBit(2);
        recRightType1.setRightClass(1);
        recRightType1.setSequenceId(0);
        vec.add(recRightType1);

        ResourceRightType recRightType2 = new ResourceRightType();
        recRightType2.setCreatMethod(1);
        recRightType2.setResourceId(intResId);
        recRightType2.setRightName("访问");
        recRightType2.setSystemMark("smartcms");
        recRightType2.setRightBit(4);
        recRightType2.setRightClass(2);
        recRightType2.setSequenceId(0);
        vec.add(recRightType2);
    }

    /**
     * @param resId 资源Id
     * @return 一给定资源的资源权限定义资源集合
     */
    public ResourceRightType[] searchResourceRightType(String resId) {
        // Excludes the three fixed entries.
        return searchResourceRightType(resId, false);
    }

    /**
     * @param resId        资源Id
     * @param showReserve 是否在将默认权限加入到集合中?
     * @return 返回 一给定资源的资源权限定义资源集合
     */
    public ResourceRightType[] searchResourceRightType(String resId,
                                                       boolean showReserve) {
        // Returns stored right types for a resource, optionally preceded by the fixed entries, or
        // null when the result would be empty.
        ResourceRightType[] rightTypes = null;
        ResourceRightType rRType = null;
        Vector vec = new Vector();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select * from ResRightTypeDefine where resourceId =?";
        // Called outside the try, so a non-numeric resId propagates from here when showReserve is
        // true. Adding these entries first puts them ahead of the stored rows.
        if (showReserve) addReserveRight(vec, resId);
        try {
            // The node's path, such as "/A/B", replaces each stored row's systemMark below; the
            // fixed entries keep their own mark.
            String hierarchyName = getResourceHierarchyName(resId);
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, Integer.parseInt(resId));
            rs = stmt.executeQuery();
            while (rs.next()) {
                rRType = getResRightTypeFromResultSet(rs);
                rRType.setSystemMark(hierarchyName);
                vec.add(rRType);
            }
            if (vec.size() > 0) {
                rightTypes = new ResourceRightType[vec.size()];
                rightTypes = (ResourceRightType[]) vec.toArray(rightTypes);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return rightTypes;
    }

    /**
     * @param resId      资源ID
     * @param sequenceId 指定的排序权限ID
     * @return 指向给定的资源权限定义
     */
    public ResourceRightType getResourceRightType(String resId, String sequenceId) {
        // Both ids are parsed inside the try, so non-numeric input yields null, as does a missing
        // row.
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ResourceRightType rightType = null;
        String sql = "select * from ResRightTypeDefine where resourceId=? and sequenceId=?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setInt(1, Integer.parseInt(resId));
            stmt.setInt(2, Integer.parseInt(sequenceId));
            rs = stmt.executeQuery();
            if (rs.next()) {
                rightType = getResRightTypeFromResultSet(rs);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return rightType;
    }

    /**
     * Reads the extension row keyed by the resource id and maps its template, path and paging
     * columns onto ItemExtesion; it returns null when no row matches.
     */
    public ItemExtesion getItemExtesion(String itemId) {
        ItemExtesion ie = null;
        String sql = "select * from ResourceDefine_ext where Id=?";
        PreparedStatement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.prepareStatement(sql);
            smt.setInt(1, Integer.parseInt(itemId));
            rs = smt.executeQuery();
            if (rs.next()) {
                ie = new ItemExtesion();
                ie.setId(rs.getInt("Id"));
                ie.setViewTemplateId(rs.getInt("InfoView_Id"));
                ie.setItemHomePage(rs.getString("ItemTemplateURL"));
                ie.setImagesPath(rs.getString("StylePath"));
                ie.setItemFileName(rs.getString("Filename"));
                ie.setPageSize(rs.getInt("RecordNumber"));
                ie.setPageCount(rs.getInt("PageNumber"));
                ie.setLastIssueTime(rs.getTimestamp("LastIssueTime"));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(smt);
        }
        return ie;
    }

    /**
     * 从ResultSet中获得ResourceRightType对象
     *
     * @param rs ResultSet
     * @return rs的ResourceRightType对象
     * @throws java.lang.Exception 执行过程中的异常
     */
    protected ResourceRightType getResRightTypeFromResultSet(ResultSet rs)
            throws Exception {
        // Maps ResRightTypeDefine columns by name; the string columns pass through
        // StringTools.ifNull.
        ResourceRightType recRightType = new ResourceRightType();
        recRightType.setCreatMethod(rs.getInt("creatmethod"));
        recRightType.setResourceId(rs.getInt("resourceid"));
        recRightType.setRightName(StringTools.ifNull(rs.getString("rightname")));
        recRightType.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
        recRightType.setRightBit(rs.getInt("rightbit"));
        recRightType.setRightClass(rs.getInt("rightclass"));
        recRightType.setSequenceId(rs.getInt("sequenceid"));
        return recRightType;
    }

    /**
     * Imports resources from a text file, one "id,parentId,name,url" line per node, through the
     * explicit-id addResource overload.
     */
    public static void main(String[] args) throws Exception {
        Reader f = new FileReader("c:\\1.txt");
        BufferedReader reader = new BufferedReader(f);
        Class.forName("oracle.jdbc.driver.OracleDriver");
        Connection conn = DriverManager.getConnection(
                "jdbc:oracle:thin:@10.99.1.148:1521:kxpt", "app_user", "<password>");
        net.zalrovia.manager.oracle.ResourceManager rm = new net.zalrovia.manager.oracle.ResourceManager();
        rm.setConnection(conn);
        // Turning auto-commit off makes every insert wait for the single commit at the end. Each
        // addResource call still sees earlier uncommitted parents on the same connection.
        conn.setAutoCommit(false);
        String temp = null;
        String[] arr = null;
        int id = 0;
        int pId = 0;
        while ((temp = reader.readLine()) != null) {
            // A limit of 4 keeps any further commas inside the url. For example, "12,
            // 3,News,/n?a=1,b" gives id 12, parent 3, name "News" and url "/n?a=1,b".
            arr = temp.split(",", 4);
            id = Integer.parseInt(arr[0].trim());
            pId = Integer.parseInt(arr[1].trim());
            // The -1 status is ignored, so a failed row is skipped and the loop continues. Parents
            // must appear before their children, because each child's code is derived from its
            // parent's row.
            rm.addResource(id, pId, arr[2], arr[3]);
        }
        conn.commit();
    }
}
