/*
 * Maintains definitions of user tables and their fields in usertabledefine_sys and
 * usertablefield_sys, and keeps physical database tables in step with them. getInstance loads a
 * per-database subclass by reflection. That subclass supplies the dialect work: length reading,
 * insert SQL, table building, column adding, physical name lookup and paging. Most methods use the
 * inherited connection conn, close their own statements and result sets, print errors, and signal
 * failure with false, null or -1. Synchronisation runs synchronizeTable to build missing tables,
 * then synchronizeTableField to add missing columns to the rest; the allTableNames and tempFields
 * caches persist on an instance.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 数据表管理器Bean
 */
public abstract class TableManager extends A_DbManager {

    /**
     * 表明字段是否必须录入
     */
    public static final int TYPE_NOTMUSTINPUT = 0; //非必须录入

    /**
     * Value 1 marks a field that must be entered; 0 above marks one that need not be.
     */
    public static final int TYPE_MUSTINPUT = 1; //必须录入

    /**
     * Delegates with a null type, which selects DEFAULT_DATABASE.
     */
    public static TableManager getInstance() {
        return getInstance(null);
    }

    /**
     * Builds the class name net.zalrovia.manager.<type>.TableManager, so type "abc" loads
     * net.zalrovia.manager.abc.TableManager, and a null type uses DEFAULT_DATABASE. newInstance
     * needs a public no-arg constructor. Any failure to load or instantiate is printed and null is
     * returned, so callers must check the result before use.
     */
    public static TableManager getInstance(String db_Type) {
        TableManager tm = null;
        String pkName = db_Type;
        try {
            if(pkName == null){
                pkName = DEFAULT_DATABASE;
            }
            tm = (TableManager) Class.forName("net.zalrovia.manager."+pkName+".TableManager").newInstance();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tm;
    }

    /**
     * Turns each column of a physical table into a FieldDefine holding name, type name, length and
     * nullability. The connection passed in is closed in finally, so the caller cannot use it
     * again after this call. On an error the stack trace is printed and the columns read so far
     * are returned, possibly none.
     */
    public ArrayList getDsFieldsByTable(Connection conn, String tbName) {
        // The always-false condition 1=2 returns no rows, but the result metadata still describes
        // every column, so the table's data is never fetched.
        String sql = new StringBuffer("select * from ").append(tbName).append(" where 1=2").toString();
        Statement stmt = null;
        ResultSet rs = null;
        ResultSetMetaData rsmd = null;
        ArrayList al = new ArrayList();
        FieldDefine fd = null;
        try {
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            rsmd = rs.getMetaData();
            for (int i = 1; i <= rsmd.getColumnCount(); i++) {
                fd = new FieldDefine();
                fd.setEglFieldName(rsmd.getColumnName(i));

                fd.setFieldType(rsmd.getColumnTypeName(i));
                //CLOB型长度设为4000，BLOB型长度设为0
                if (rsmd.getColumnType(i) != Types.CLOB && rsmd.getColumnType(i) != Types.BLOB) {
                    fd.setFieldLength(getFieldLength(rsmd, i));
                } else {
                    if (rsmd.getColumnType(i) == Types.CLOB) {
                        fd.setFieldLength(4000);
                    } else if (rsmd.getColumnType(i) == Types.BLOB) {
                        fd.setFieldLength(0);
                    }
                }
                // isNullable gives 0 for no nulls, 1 for nullable and 2 for unknown; the value is
                // stored unchanged.
                fd.setIsMayNull(rsmd.isNullable(i));
                al.add(fd);
            }
            return al;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
            ConnectionManager.close(conn);
        }
        return al;
    }

    /**
     * 不同数据库的字段长度定义方法
     * @param rsmd ResultSetMetaData
     * @param columnIndex int 字段索引地址
     * @return int
     * @throws Exception
     */
    abstract protected int getFieldLength(ResultSetMetaData rsmd, int columnIndex) throws Exception;

    /**
     * Returns true when usertablefield_sys already holds a row with this field name under the
     * given table id. Only the statement and result set are closed; the shared connection stays
     * open for later calls. Errors are printed and give false, the same as "not found".
     */
    public boolean isExistField(String fieldName, int tableId) {
        boolean bo = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = new StringBuffer("select * from usertablefield_sys where fieldName=?")
                .append(" and tableId=").append(tableId).toString();
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, fieldName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bo = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return bo;
    }

    /**
     * Same check as the two-argument form, but the row with id fieldId is excluded so an edited
     * field may keep its own name. If field 7 alone is named "age", checking "age" for table 3
     * with fieldId 7 returns false.
     */
    public boolean isExistField(String fieldName, int tableId, int fieldId) {
        boolean bo = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = new StringBuffer("select * from usertablefield_sys where Id<>").append(fieldId)
                .append(" and fieldName=?").append(" and tableId=").append(tableId).toString();
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, fieldName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bo = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return bo;
    }

    /**
     * 判断是否存在此表名
     */
    public boolean isExistTable(String tableName) {
        // Looks only at usertabledefine_sys, not at the physical database, so a definition without
        // a built table still counts. Errors give false.
        boolean bo = false;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = "select * from usertabledefine_sys where dbTableName=?";
        try {
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, tableName);
            rs = stmt.executeQuery();
            if (rs.next()) {
                bo = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return bo;
    }

    /**
     * 在成功录入几张表定义信息之后，就可以根据这些表定义信息在数据库中建表
     * 之后再根据这些建成的表去建表单系统分类树
     * @return String 出错时返回错误信息，成功时为null
     */
    abstract public String buildTable(int tableId) throws SQLException;

    /**
     * 各个数据库中新增字段定义信息的SQL语句
     * @return String
     */
    abstract protected String getAddDefineFeildSql();

    /**
     * 新增字段定义信息
     * @param field FieldDefine
     * @return boolean
     * @throws SQLException
     */
    public boolean addDefineFeild(FieldDefine field) throws SQLException {
        // Binds eleven parameters in a fixed order, so the subclass SQL from getAddDefineFeildSql
        // must place them in the same order. The order is name, cnFieldName, table id, type, check
        // string, system-field flag, add rule, length, nullability, code item, display order. No
        // id or state is bound here. Only SQLException is caught and turned into false; the
        // statement is closed either way.
        PreparedStatement pstmt = null;
        String sql = "";
        boolean bl = true;
        try {
            sql = getAddDefineFeildSql();

            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, field.getEglFieldName());
            pstmt.setString(2, field.getCnFieldName());
            pstmt.setInt(3, field.getTableId());

            pstmt.setString(4, field.getFieldType());
            pstmt.setString(5, field.getCheckStr());
            pstmt.setString(6, field.getIsSysField());

            //附加规则此处不生成，置为空；如需要生成，可继承该基类的方法，完成所需要的逻辑
            pstmt.setString(7, "");

            pstmt.setInt(8, field.getFieldLength());
            pstmt.setInt(9, field.getIsMayNull());

            pstmt.setString(10, field.getCodeItem());
            pstmt.setInt(11, field.getDisplayOrder());

            pstmt.execute();
        } catch (SQLException ex) {
            ex.printStackTrace();
            bl = false;
        } finally {
            ConnectionManager.close(pstmt);
        }

        return bl;
    }

    /**
     * Writes a list of fields through one prepared statement. Type 0 inserts with the id as the
     * first parameter, and type 1 updates with the id last in the where clause. Any other type
     * returns false before the database is touched. Rows executed before a failure are not undone
     * here; the method just returns false.
     */
    public boolean importDefineFeild(ArrayList fields, int type) throws Exception {
        PreparedStatement pstmt = null;
        boolean bl = true;
        String sql = null;
        if (type == 0) {
            sql = "Insert into usertablefield_sys (id,fieldName,cnFieldName,tableId,fieldType,checkString,isSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder,State) values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        } else if (type == 1) {
            sql = "Update usertablefield_sys set fieldName=?,cnFieldName=?,tableId=?,fieldType=?,checkString=?,isSystemField=?,addRule=?,fieldLength=?,isMayNull=?,codeItem=?,displayOrder=?,State=? where Id=?";
        } else {
            return false;
        }

        int i = 1;

        try {
            pstmt = conn.prepareStatement(sql);
            for (int x = 0; x < fields.size(); x++) {
                // The index restarts at 1 for every field, and the optional leading id shifts
                // every later position. An insert binds name at 2 and state at 13; an update binds
                // name at 1, state at 12 and id at 13.
                i = 1;
                FieldDefine field = (FieldDefine) fields.get(x);
                if (type == 0) {
                    pstmt.setInt(i++, field.getId());
                }
                pstmt.setString(i++, field.getEglFieldName());
                pstmt.setString(i++, field.getCnFieldName());
                pstmt.setInt(i++, field.getTableId());

                pstmt.setString(i++, field.getFieldType());
                pstmt.setString(i++, field.getCheckStr());
                pstmt.setString(i++, field.getIsSysField());

                pstmt.setString(i++, field.getAddRule());

                pstmt.setInt(i++, field.getFieldLength());
                pstmt.setInt(i++, field.getIsMayNull());

                pstmt.setString(i++, field.getCodeItem());
                pstmt.setInt(i++, field.getDisplayOrder());
                pstmt.setInt(i++, field.getState());
                if (type == 1) {
                    pstmt.setInt(i++, field.getId());
                }
                pstmt.execute();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            bl = false;
        } finally {
            ConnectionManager.close(pstmt);
        }
        return bl;
    }

    /**
     * Deletes one usertablefield_sys row per map key; keys must be numeric strings and the values
     * are not read. A non-numeric key throws NumberFormatException after the earlier keys have
     * already been deleted.
     */
    public void deleteDefineFields(HashMap fields) throws Exception {
        String sql = "Delete from Usertablefield_sys where Id=?";
        PreparedStatement pstmt = conn.prepareStatement(sql);
        Iterator its = fields.keySet().iterator();
        while (its.hasNext()) {
            String id = (String) its.next();
            pstmt.setInt(1, Integer.parseInt(id));
            pstmt.execute();
        }
    }

    /**
     * Updates only name, cnFieldName, type, length, check string, system flag, nullability and
     * code item by id. Table id, add rule, display order and state keep their stored values. Any
     * exception yields false.
     */
    public boolean updateDefineField(FieldDefine field) throws Exception {
        PreparedStatement pstmt = null;
        String sql = "";
        boolean bo = true;
        try {
            sql = "update usertablefield_sys set FIELDNAME=?,CNFIELDNAME=?,FIELDTYPE=?,FieldLength=?,"
                    + "CHECKSTRING=?,ISSYSTEMFIELD=?,isMayNull=?,CODEITEM=? where ID=?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, field.getEglFieldName());
            pstmt.setString(2, field.getCnFieldName());
            pstmt.setString(3, field.getFieldType());

            pstmt.setInt(4, field.getFieldLength());
            pstmt.setString(5, field.getCheckStr());
            pstmt.setString(6, field.getIsSysField());
            pstmt.setInt(7, field.getIsMayNull());
            pstmt.setString(8, field.getCodeItem());
            pstmt.setInt(9, field.getId());
            pstmt.execute();
        } catch (Exception ex) {
            ex.printStackTrace();
            bo = false;
        } finally {
            ConnectionManager.close(pstmt);
        }
        return bo;
    }

    /**
     * Deletes by id and returns false only if execution throws, without printing. An id with no
     * row still returns true, because execute raises no error when nothing is deleted.
     */
    public boolean delDefineField(int id) throws Exception {
        Statement stmt = null;
        String sql = "";
        boolean bo = true;
        try {
            sql = new StringBuffer("delete from usertablefield_sys where Id=").append(id).toString();
            stmt = conn.createStatement();

            stmt.execute(sql);
        } catch (Exception ex) {
            bo = false;
        } finally {
            ConnectionManager.close(stmt);
        }
        return bo;
    }

    public FieldDefine[] searchFieldsByTableId(int tableId) throws Exception {
        // State -1 is the marker for "no state filter".
        return searchFieldsByTableId(tableId, -1);
    }

    /**
     * Loads a table's fields ordered by displayOrder with ties broken by id. State -1 selects
     * every state; any other value adds a State= filter. Returns null, not an empty array, when
     * nothing matches or on error, so callers must null-check. Flag 1 keeps fieldType exactly as
     * stored.
     */
    public FieldDefine[] searchFieldsByTableId(int tableId, int state) throws Exception {
        FieldDefine[] fds = null;
        Vector vec = new Vector();
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String sql = "";
        try {
            if (state == -1) {
                sql = new StringBuffer("select * from usertablefield_sys where tableId=")
                        .append(tableId).append(" order by displayOrder,Id").toString();
            } else {
                sql = new StringBuffer("select * from usertablefield_sys where tableId=")
                        .append(tableId).append(" and State=").append(state).append(" order by displayOrder,Id").toString();
            }
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                vec.add(getFieldDefineFromResultSet(rs, 1));
            }
            // The array is created only for a non-empty result, which is why an empty table yields
            // null.
            if (vec.size() > 0) {
                fds = new FieldDefine[vec.size()];
                fds = (FieldDefine[]) vec.toArray(fds);
            }
            return fds;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }
        return fds;
    }

    /**
     * Renumbers display order from array position, starting at 1. Ids {"12"," 5","9"} give field
     * 12 order 1, field 5 order 2 and field 9 order 3, because each id is trimmed before parsing.
     * All updates go in one batch. A non-numeric id throws before executeBatch, so nothing is
     * updated and -1 is returned; success returns 0.
     */
    public int orderTableField(String[] idStr, String[] orderStr) throws Exception {
        Statement stmt = null;
        int stateCode = 0;
        try {
            stmt = conn.createStatement();
            for (int i = 0; i < idStr.length; i++) {

                String sql = new StringBuffer("update usertablefield_sys set displayOrder=")
                        .append(i + 1).append(" where id=").append(Integer.parseInt(idStr[i].trim())).toString();
                stmt.addBatch(sql);
            }
            stmt.executeBatch();

        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

    /**
     * Uses flag 0 so the stored type string is split into base type and precision. Returns null
     * when the id has no row or on error.
     */
    public FieldDefine getFieldsById(int id) throws Exception {
        FieldDefine fd = null;
        ResultSet rs = null;
        PreparedStatement pstmt = null;
        String sql = "";
        try {
            sql = new StringBuffer("select * from usertablefield_sys where Id=").append(id).toString();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                fd = getFieldDefineFromResultSet(rs, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }
        return fd;
    }

    /**
     * 获得各个数据库的表名集合，要求在获取到的集合中便于比较其中的表名是否大小写一致。
     * 为了保证大小写的一致性，建议使用监督数据库的USER_TABLES,USER_VIEWS为妥
     * 即在数据库登录用户所对应的表名集合中对比参考。
     *
     * @return HashMap
     */
    abstract public HashMap getDataSourceTableNames();

    /**
     * 各个数据库中新增表定义信息的SQL语句
     * @return String
     */
    abstract protected String getAddDefineTableSql(int tableId);

    /**
     *从各个数据库中获得该用户所拥有的所有表、视图信息
     * 得到所有的用户表，由于不同数据库的命名规则不一样，所以将其做为一个抽象方法
     * 由各具体表明管理器来实现
     *
     * @return ArrayList
     */
    abstract protected ArrayList getDataSourceTables(Connection conn,String flag, String regExp);
    
    /**
     * 获得数据源中的表、视图信息
     * @return ArrayList
     */
    public ArrayList getdsTables(Connection conn,String flag, String regExp) {
        // Public entry point that passes straight through to the subclass implementation.
        return getDataSourceTables(conn, flag, regExp);
    }

    /**
     * 新增用户表定义信息
     * @param table TableDefine
     * @return boolean
     * @throws Exception
     */
    public boolean addDefineTable(TableDefine table) throws Exception {
        // The subclass SQL is built for the table id and takes seven parameters in this order: db
        // table name, old table name as SQL NULL of type CHAR, business name, SQL statement as
        // empty text, memo, alias and table type. Only SQLException becomes false.
        PreparedStatement pstmt = null;
        String sql = "";
        boolean bo = true;
        try {
            sql=getAddDefineTableSql(table.getId());
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, table.getEglName());
            pstmt.setNull(2, Types.CHAR);
            pstmt.setString(3, table.getCnnName());
            pstmt.setString(4, "");
            pstmt.setString(5, table.getDescrible());
            pstmt.setString(6, table.getAlias());
            pstmt.setInt(7, table.getTabType());
            pstmt.execute();
        } catch (SQLException ex) {
            bo = false;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(pstmt);
        }
        return bo;
    }

    /**
     * 获取表定义信息
     * @param pageNum int
     * @return PageObjectBean
     */
    public PageObjectBean getTableDefine(int pageNum, String[] param) {
        // Page 0 becomes page 1 and the page size is fixed at 12; every other page number,
        // negatives included, goes to the subclass unchanged.
        int curPageNum = pageNum;
        int curPageSize = 12;
        if (curPageNum == 0) {
            curPageNum = 1;
        }

        return getTableDefine(curPageNum, curPageSize, param);
    }

    /**
     * 获取所有用户表的基本信息
     * @return TreeMap
     * @throws Exception
     */
    public TreeMap getAllTables() throws Exception{
        // Maps each table id to "businessName(alias)" with keys in ascending order. A null
        // business name becomes "null" through String.valueOf, and a null alias is also appended
        // as "null", so table 4 named Staff with no alias gives "Staff(null)". Errors are printed
        // and leave the entries read so far.
        TreeMap map = new TreeMap();
        String sql = "";
        String[] tableTypes = {"TABLE"};
        ResultSet rs = null;
        Statement stmt = null;
        try {
            stmt = conn.createStatement();
            sql = "select id,dbtablename,businessname,alias from usertabledefine_sys";
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
               map.put(new Integer(rs.getInt("id")),new StringBuffer(String.valueOf(rs.getString("businessname"))).append("(").append(rs.getString("alias")).append(")").toString());

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return map;
    }
    
    /**
     * 获取表定义信息
     * @param pageNum 当前页
     * @param pageSize 当前页记录数
     * @return PageObjectBean
     */
    abstract public PageObjectBean getTableDefine(int pageNum, int pageSize, String[] param);

    /**
     * 获得所有已存在的表字段的定义信息，如果是EGL已定义的字段，但不是数据库物理存在
     * 的字段，该字段的基本信息需要从数据库对应表的数据字典视图获得（注意由于多数据库所建
     * 的表定义时保存的表名为大写，因此在获得数据字典信息时要注意大小写形式和获得数据字典的名称）
     * @param tableId int
     * @return HashMap
     */
    abstract public HashMap getExistTableFields(int tableId);

    /**
     * 编辑表定义信息
     * @param table TableDefine
     * @return boolean
     * @throws Exception
     */
    public boolean updateDefineTable(TableDefine table) throws Exception {
        // Binds seven parameters with the id last. The SQL statement column is reset to empty text
        // and oldTableName is not touched. Any exception yields false.
        PreparedStatement pstmt = null;
        String sql = "";
        boolean bo = true;
        try {
            sql = "UPDATE usertabledefine_sys set DBTABLENAME=?,BUSINESSNAME=?,SQLSTATEMENT=?";
            sql += ",MEMO=?,ALIAS=?,TabType=? where ID=?";
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, table.getEglName());
            pstmt.setString(2, table.getCnnName());
            pstmt.setString(3, "");
            pstmt.setString(4, table.getDescrible());
            pstmt.setString(5, table.getAlias());
            pstmt.setInt(6, table.getTabType());
            pstmt.setInt(7, table.getId());
            pstmt.execute();
        } catch (Exception ex) {
            bo = false;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(pstmt);
        }
        return bo;
    }

    /**
     * 删除用户定义表
     * @param tableId String
     * @param eglName String
     * @throws Exception
     */
    abstract public void delDefineTable(String tableId, String eglName) throws Exception;

    /**
     * Returns null when the id has no row or on SQLException. Other exceptions from
     * getTableDefineFromResultSet, including any raised while loading the physical table names,
     * propagate to the caller.
     */
    public TableDefine getTableDefineById(int id) throws Exception {
        PreparedStatement pstmt = null;
        String sql = "";
        ResultSet rs = null;
        TableDefine td = null;
        try {
            sql = new StringBuffer("select * from userTableDefine_sys where Id=").append(id).toString();
            pstmt = conn.prepareStatement(sql);
            rs = pstmt.executeQuery();
            if (rs.next()) {
                td = getTableDefineFromResultSet(rs);
            }
        } catch (SQLException ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(pstmt);
        }
        return td;
    }

    /**
     * 导入表的定义信息
     * 导入格式为表名、字段信息
     *
     * @param tbName 表名
     * @param fields 表的所有字段（字段名,字段类型,字段长度,字段说明）
     * @return String
     */
    public String impTableFields(String tbName, String fields, String cnTabName, String tabAlias,String isMayNull) {
        // Registers an externally described table and its fields. fields holds ';'-separated
        // entries of the form "name,type,length,comment", and isMayNull holds one ','-separated 0
        // or 1 per entry. Returns null on success, otherwise the exception message. If a new table
        // row was created before the failure, it is removed through delDefineTable.
        int tbId = 0;
        String message = null;
        try {
            tbId = getTableIdByTbName(tbName.trim());
            // A name that is already registered sets tbId to -1 before throwing, so the cleanup
            // below cannot delete the existing table that owns that name.
            if (tbId != 0) {
                tbId = -1;
                throw new Exception("\u5df2\u7ecf\u5b58\u5728\u76f8\u540c\u540d\u79f0\u7684\u6570\u636e\u5e93\u8868");
            }
            if (tbName == null || "".equals(tbName)) {
            } else {
                TableDefine table = new TableDefine();
                table.setAlias(tabAlias);
                table.setEglName(tbName.trim());
                table.setOldTableName(tbName.trim());
                // With no business name given, a default is built from a fixed prefix followed by
                // the table name in parentheses.
                if (!StringTools.isBlankStr(cnTabName)) {
                    table.setCnnName(cnTabName);
                } else {
                    table.setCnnName(new StringBuffer("\u5bfc\u5165\u8868(").append(tbName).append(")").toString());
                }
                if (addDefineTable(table)) {
                    //获得新增表的ID，再逐个新增字段定义
                    tbId = getTableIdByTbName(tbName.trim());
                    String[] strArr = fields.split(";");
                    String[] arrMayNull = isMayNull.split(",");
                    // One FieldDefine is reused for every entry; each setter overwrites the
                    // previous entry's value, and members not set in the loop keep their initial
                    // values for every field.
                    FieldDefine field = new FieldDefine();
                    for (int i = 0; i < strArr.length; i++) {
                        field.setEglFieldName(strArr[i].split(",")[0].trim());
                        
                        // For the entry "age,NUMBER,3,years" the length is 3, getReverseFieldType
                        // gives INT(3) and the comment is years. An empty length such as
                        // "age,NUMBER,,years" gives 1 through getFieldSize.
                        field.setFieldLength(getFieldSize(strArr[i].split(",")[2].trim()));
                        //转换成本系统统一类型
                        field.setFieldType(getReverseFieldType(strArr[i].split(",")[1].trim(), getFieldSize(strArr[i].split(",")[2].trim())));
                        // The -1 limit keeps trailing empty parts, so "age,NUMBER,3," still has an
                        // index 3 holding an empty comment; a plain split would drop it and fail.
                        field.setCnFieldName(strArr[i].split(",", -1)[3].trim());//注释
                        field.setTableId(tbId);

                        // The i-th flag belongs to the i-th field entry. Fewer flags than entries
                        // throws ArrayIndexOutOfBoundsException, which goes to the catch and
                        // triggers the cleanup.
                        int isCanNull = Integer.parseInt(arrMayNull[i],10);//字段是否允许为空
                        field.setIsMayNull(isCanNull);

                        if (!addDefineFeild(field)) {
                            throw new Exception("Failed to add field definition: " + field.getEglFieldName());
                        }
                    }
                }
            }
        } catch (Exception ex) {
            message = ex.getMessage();
            try{
                // Only a positive id means this call created the table row. tbId is 0 when
                // addDefineTable failed and -1 for a duplicate name.
                if(tbId > 0)
                delDefineTable(new StringBuffer().append(tbId).toString(),null);
            }catch (Exception e) {
                e.printStackTrace();
            }
            ex.printStackTrace();
        }
        return message;
    }
     /**
     * 根据导入字段类型获取当数据库本身对应类型
     * @param type String
     * @param size int
     * @return String
     */
    abstract protected String getFieldType(String type, int size);

    /**
     * 为与数据库无关保持一致性将各个数据库的字段类型反转为目的型
     * @param type String
     * @param size int
     * @return String
     */
    private String getReverseFieldType(String type, int size) {
        // Maps an imported type to the system's common form using the size parsed separately. Any
        // type containing CHAR becomes VARCHAR(size); LONG, INT or NUMBER become INT(size); DOUBLE
        // or FLOAT become FLOAT(size,2); CLOB becomes VARCHAR(4000). Everything else is returned
        // unchanged. The non-CHAR checks are exact matches ignoring case, so "char(10)" with size
        // 10 gives VARCHAR(10) while "NUMBER(5)" stays as is.
        String str = type;
        if (type.toUpperCase().indexOf("CHAR")!=-1) {
            int outbrackets = type.indexOf("(");
            int size2 = type.indexOf(")");
            str = new StringBuffer("VARCHAR(").append(size).append(")").toString();
        } else if (type.toUpperCase().equals("LONG") || type.toUpperCase().equals("INT") || type.toUpperCase().equals("NUMBER")) {
            str = new StringBuffer("INT(").append(size).append(")").toString();
        } else if (type.toUpperCase().equals("DOUBLE") || type.toUpperCase().equals("FLOAT")) {
            str = new StringBuffer("FLOAT(").append(size).append(",2)").toString();
        } else if (type.toUpperCase().equals("CLOB")) {
            str = "VARCHAR(4000)";
        }
        return str;
    }
    //获得字段长度
    private int getFieldSize(String str) {
        // Returns 1 for null or empty text, otherwise parses base 10. Text such as "10a" throws
        // NumberFormatException.
        int size = 1;
        if (!(str == null) && !("".equals(str))) {
            size = Integer.parseInt(str, 10);
        }
        return size;
    }
       //获得表的ID
    private int getTableIdByTbName(String tbName) throws Exception {
        // Returns the highest id registered under this exact name. It returns 0 when none exists
        // or on SQLException, and callers such as impTableFields read 0 as "not registered".
        PreparedStatement pstmt = null;
        String sql = "";
        ResultSet rs = null;
        int id = 0;
        try {
            sql = "select Id from userTableDefine_sys where DbTableName=? order by id desc";

            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, tbName);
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
    /**
     * Lazily filled map of physical table names that getDataSourceTableNames returns. Once set,
     * nothing in this class resets it, so tables built later on the same instance are not seen
     * through it.
     */
    private HashMap allTableNames = null;
    /**
     * 根据ResultSet结果集生成TableDefine对象
     * @param rs ResultSet
     * @return TableDefine
     * @throws Exception
     */
    protected TableDefine getTableDefineFromResultSet(ResultSet rs) throws
            Exception {

        // The names are fetched on the first row built by this instance, not for every row.
        if (allTableNames == null) {
            allTableNames = getDataSourceTableNames();
        }

        TableDefine aTableDefine = new TableDefine();
        aTableDefine.setSqlStatement(StringTools.ifNull(rs.getString("sqlStatement")));
        aTableDefine.setAlias(StringTools.ifNull(rs.getString("alias")));
        aTableDefine.setOldTableName(StringTools.ifNull(rs.getString("oldTableName")));
        aTableDefine.setCnnName(StringTools.ifNull(rs.getString("businessName")));
        aTableDefine.setDescrible(StringTools.ifNull(rs.getString("memo")));
        aTableDefine.setEglName(StringTools.ifNull(rs.getString("dbTableName")));
        aTableDefine.setTabType(rs.getInt("TabType"));
        aTableDefine.setId(rs.getInt("id"));

        // The lookup lowercases the name, so existTable is set only if the subclass map uses
        // lower-case keys; otherwise existTable keeps its default.
        if (allTableNames.get(aTableDefine.getEglName().toLowerCase()) != null) {
            aTableDefine.setExistTable(true);
        }

        return aTableDefine;

    }

    /**
     * 根据ResultSet结果集生成FieldDefine对象
     * @param rs ResultSet
     * @param flag int 为0时从字段类型中解析长度和精度
     * @return FieldDefine
     * @throws Exception
     */
    protected FieldDefine getFieldDefineFromResultSet(ResultSet rs, int flag) throws Exception {
        // Copies one usertablefield_sys row into a FieldDefine. Null text columns become empty
        // through ifNull, except checkString and isSystemField, which are copied as they are.
        FieldDefine aFieldDefine = new FieldDefine();
        aFieldDefine.setId(rs.getInt("id"));
        aFieldDefine.setCnFieldName(StringTools.ifNull(rs.getString("cnFieldName")));
        aFieldDefine.setEglFieldName(StringTools.ifNull(rs.getString("fieldName")));
        aFieldDefine.setTableId(rs.getInt("tableId"));
        aFieldDefine.setAddRule(StringTools.ifNull(rs.getString("addRule")));
        // Flag 0 parses the type. "DECIMAL(10,2)" gives precision 2 from after the last comma,
        // length 10 from after the last '(', and base type DECIMAL; "VARCHAR(20)" gives length 20.
        // A type not ending in ')' is kept whole.
        if (flag == 0) {
            String type = StringTools.ifNull(rs.getString("fieldType"));

            if (!"".equals(type)) {
                if (type.endsWith(")")) {
                    int i = type.lastIndexOf(",");
                    if (i != -1) {
                        aFieldDefine.setPrecision(Integer.parseInt(type.substring(i + 1, type.length() - 1), 10));
                        aFieldDefine.setFieldLength(Integer.parseInt(type.substring(type.lastIndexOf("(") + 1, i), 10));
                    } else {
                        aFieldDefine.setFieldLength(Integer.parseInt(type.substring(type.lastIndexOf("(") + 1, type.lastIndexOf(")")), 10));
                    }
                    aFieldDefine.setFieldType(filterType(type.substring(0, type.lastIndexOf("("))));
                } else {
                    aFieldDefine.setFieldType(type);
                }
            }
        } else {
            aFieldDefine.setFieldType(StringTools.ifNull(rs.getString("fieldType")));
        }
        aFieldDefine.setCodeItem(StringTools.ifNull(rs.getString("codeItem")));
        aFieldDefine.setCheckStr(rs.getString("checkString"));
        // This overwrites any length parsed from the type with the stored fieldLength column, so
        // flag 0 changes only the type and precision of the result.
        aFieldDefine.setFieldLength(rs.getInt("fieldLength"));
        aFieldDefine.setIsSysField(rs.getString("isSystemField"));
        // Only 0 and 1 are kept; any other stored value, such as 2, is treated as 1.
        if (rs.getInt("ISMayNULL") == 0 || rs.getInt("ISMayNULL") == 1) {
            aFieldDefine.setIsMayNull(rs.getInt("ISMayNULL"));
        } else {
            aFieldDefine.setIsMayNull(1);
        }
        //对应表定义的状态
        aFieldDefine.setState(rs.getInt("State"));
        aFieldDefine.setDisplayOrder(rs.getInt("DisplayOrder"));
        return aFieldDefine;
    }

    /**
     * Names starting with char or varchar in any case, such as "Char" or "VARCHAR2", collapse to
     * VARCHAR. Other names, like "nchar", are returned unchanged.
     */
    private String filterType(String type) {
        if (type.toLowerCase().startsWith("char") || type.toLowerCase().startsWith("varchar")) {
            return "VARCHAR";
        }
        return type;
    }

    /**
     * @param tableId int
     * @return String
     * @throws Exception
     */
    protected String getAllPrimaryKeyFields(int tableId) throws Exception {
        // Joins the names of fields marked IsSystemField=1, in display order, into a comma list
        // such as "ID,CODE". Blank names are skipped and the trailing comma is removed afterwards.
        // A table with no such fields gives an empty string, and errors are rethrown after
        // closing.
        ResultSet rs = null;
        Statement smt = null;
        String sql = null;
        StringBuffer primaryKey = new StringBuffer();
        try {
            smt = conn.createStatement();
            sql = new StringBuffer("select FieldName from UserTableField_sys where tableId = ")
                    .append(tableId).append(" and IsSystemField=1 order by DisplayOrder,Id").toString();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                String filedName = rs.getString("FieldName");
                if (!StringTools.isBlankStr(filedName)) {
                    primaryKey.append(new StringBuffer(filedName).append(",").toString());
                }
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        if(primaryKey.length() > 0 && primaryKey.charAt(primaryKey.length()-1)==','){
            primaryKey.deleteCharAt(primaryKey.length()-1);
        }
        return primaryKey.toString();
    }

    /**
     * 包括主键与所有字段，注意在数据显示前,主键字段必须显示排在首位
     * @param tableId String
     * @return ArrayList
     */
    public ArrayList getColumns(String tableId) {
        // Builds one descriptor per field in display order. System fields give
        // "cn(((name)))*,id,*,code,type". Required non-system fields with id of 0 or more give
        // "cn(((name)))+,id,,code,type". All others give "cn(((name))),id,,code,type". tableId
        // must parse as an integer after trimming; errors are printed and the list read so far is
        // returned.
        ArrayList list = new ArrayList();
        String[] tableTypes = {"TABLE"};
        ResultSet rs = null;
        Statement smt = null;
        String sql = null;
        int type = 0;
        try {
            smt = conn.createStatement();
            sql = new StringBuffer("select id,fieldName,cnFieldName,codeItem,isSystemField,isMayNull,fieldType from userTableField_sys where tableId = ")
                    .append(Integer.parseInt(tableId.trim())).append(" order by displayOrder,id").toString();
            rs = smt.executeQuery(sql);

            while (rs.next()) {
                //isMayNull 与字段类型的整型值按位组合
                type = rs.getInt("isMayNull");
                String filedType = rs.getString("fieldType");
                if(!StringTools.isBlankStr(filedType)){
                    // type ORs the isMayNull value with the integer from Tools.getFieldType. If
                    // that returned 4, a nullable field would give 5 and a required one 4. A blank
                    // stored type leaves only the nullability value.
                    type = type | getFieldTypeIntValue(filedType);
                }
                // Required and optional fields are told apart by the isMayNull column directly,
                // not by the combined type.
                if (rs.getInt("isSystemField") == 1) {
                    list.add(
                            new StringBuffer(String.valueOf(rs.getString("cnFieldName")))
                            .append("(((").append(rs.getString("fieldName"))
                            .append(")))*,").append(rs.getInt("id")).append(",*,")
                            .append(StringTools.ifNull(rs.getString("codeItem"))).append(",")
                            .append(type)
                            .toString()
                            );
                } else if (rs.getInt("isMayNull") == 0 && rs.getInt("id") >= 0) {
                    list.add(new StringBuffer(String.valueOf(rs.getString("cnFieldName"))).append("(((").append(rs.getString("fieldName")).append(")))+,").
                             append(rs.getInt("id")).append(",").append(",").append(StringTools.ifNull(rs.getString("codeItem"))).append(",")
                             .append(type)
                             .toString());
                } else {
                    list.add(new StringBuffer(String.valueOf(rs.getString("cnFieldName"))).append("(((").append(rs.getString("fieldName")).append("))),").
                             append(rs.getInt("id")).append(",").append(",").append(StringTools.ifNull(rs.getString("codeItem"))).append(",")
                             .append(type)
                            .toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return list;
    }

    /**
     * 此处添加得到字段类型的整型值,与布尔运算进行关联显示
     * @param type String
     * @return int
     */
    private int getFieldTypeIntValue(String type) {
        return Tools.getFieldType(type);
    }

    /**
     * @param tableId int
     * @return String
     * @throws Exception
     */
    public String addFieldToTable(int tableId) throws Exception{
        // Passes the table's State=0 fields to the subclass, then syncs the range between the
        // table's smallest and largest field ids. Messages from both steps are concatenated.
        // Exceptions from either step propagate.
        FieldDefine[] fds = searchFieldsByTableId(tableId,0);
        String msg = addFieldToTable(fds,tableId);
        //同步字段定义到关联数据库
        int fieldId = -1;
        int fieldId1 = -1;
        StringBuffer sqlBuf = new StringBuffer();
        sqlBuf.append("Select min(Id),'a1' as t from UserTableField_sys ")
        .append("where TableId=").append(tableId);
        sqlBuf.append(" union ");
        sqlBuf.append("Select max(Id),'a2' as t from UserTableField_sys ")
        .append("where TableId=").append(tableId);
        // The constant tags 'a1' and 'a2' keep the min and max rows apart even when both ids are
        // equal, and rows are matched by tag, not by position. With no fields, min is NULL, getInt
        // gives 0 and the id stays -1.
        ResultSet rs = conn.createStatement().executeQuery(sqlBuf.toString());
        while (rs.next()) {
            if (rs.getString("t").equals("a1") && rs.getInt(1) > 0) {
                fieldId = rs.getInt(1);
            }
            if (rs.getString("t").equals("a2") && rs.getInt(1) > 0) {
                fieldId1 = rs.getInt(1);
            }
        }
        if (fieldId != -1) {
            // The lower bound is exclusive, so passing min-1 includes the smallest field. Ids 20
            // to 25 give the range (19, 25].
            String msg1 = synchronizeTableField(fieldId - 1, fieldId1, new HashMap());
            if (msg1 != null) {
                if (msg == null) {
                    msg = msg1;
                } else {
                    msg = new StringBuffer(msg).append(msg1).toString();
                }
            }
        }
        return msg;
    }

    /**
     * @param fds FieldDefine[]
     * @param tableId int
     * @return String
     * @throws Exception
     */
    abstract protected String addFieldToTable(FieldDefine[] fds,int tableId) throws Exception;

    /**
     * @return TreeMap
     */
    public TreeMap getTables(){
        // Maps each table id to {businessName, alias} in ascending id order; callers read the
        // array by index.
        TreeMap map = new TreeMap();
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.createStatement();
            sql = "select Id,BusinessName,Alias from UserTableDefine_sys";
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                map.put(new Integer(rs.getInt("Id")),new String[]{rs.getString("BusinessName"),rs.getString("Alias")});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return map;
    }

    /**
     * 需要得到表的全部信息
     * @return TreeMap
     */
    public TreeMap getFullTables(){
        // Maps each table id to {businessName, dbTableName, alias}; the array order is fixed and
        // callers depend on it by index.
        TreeMap map = new TreeMap();
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.createStatement();
            sql = "select Id,BusinessName,DbTableName,Alias from UserTableDefine_sys";
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                map.put(new Integer(rs.getInt("Id")),new String[]{rs.getString("BusinessName"),
                        rs.getString("DbTableName"),
                        rs.getString("Alias")});
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return map;
    }

    /**
     * 得到表字段状态，以便前台显示一些信息：
     * -1执行失败，0默认，1同时存在State为1和State为0的字段，99非真实定义表
     * @param tableId int
     * @return int
     */
    public int getTableFieldState(int tableId) {
        // Returns 99 for any TabType other than 0 and -1 on error. For a real table it returns 1
        // only when both State=1 and State=0 fields exist, otherwise 0. With 3 fields at State 1
        // and 2 at State 0 the result is 1. An id with no definition row leaves tabType 0 and is
        // counted as a real table.
        int state = 0;
        String sql = null;
        String sqlTabType = null;
        Statement smt = null;
        ResultSet rs = null;
        boolean state1 = false;//State=1
        boolean state2 = false;//State=0
        int tabType = 0;//真实定义表_0，高级表设计_1
        try {
            smt = conn.createStatement();
            sqlTabType = new StringBuffer("select TabType From UserTableDefine_sys where Id=").append(tableId).toString();
            rs = smt.executeQuery(sqlTabType);
            if(rs.next()){
                tabType = rs.getInt("TabType");
            }
            // The first result set is closed before smt is reused for the second query.
            ConnectionManager.close(rs);
            if(tabType == 0){//真实表
                sql = new StringBuffer("select count(*) as num, 1 as type from UserTableField_sys where TableId=")
                        .append(tableId).append(" and State=1 ")
                        .append("union select count(*) as num, 2 as type from UserTableField_sys where TableId=")
                        .append(tableId).append(" and State=0")
                        .toString();
                rs = smt.executeQuery(sql);
                // The first row read sets the State=1 flag and the second sets the State=0 flag; a
                // count of 0 leaves its flag false.
                if(rs.next() && rs.getInt("num") >0)
                    state1=true;
                if(rs.next() && rs.getInt("num") >0)
                    state2=true;
                if(state1&&state2){
                    state=1;
                }
            }else{//高级表设计
                state = 99;
            }

        } catch (Exception ex) {
            state =-1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return state;
    }
    
    /**
     * 字段复制功能
     * @param fieldIds String
     * @param tableId int
     * @return int
     */
    public int copyTableField(String fieldIds,int tableId) {
        // Copies the listed fields to tableId inside one transaction. Every copy goes through
        // addDefineFeild, which reports failure as false; the code turns that into an exception,
        // so all copies roll back and -1 is returned. A field copied into its own table gets the
        // "copy_" prefix, so name becomes copy_name. Autocommit is turned back on in finally.
        int state = 0;
        String sql = null;
        Statement smt = null;
        ResultSet rs = null;        
        try{
            sql = new StringBuffer("select * from UserTableField_sys where Id in(").append(toIdList(fieldIds))
                .append(")").toString();
            ConnectionManager.setAutoCommit(conn, false);
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while (rs.next()) {
                FieldDefine fd = getFieldDefineFromResultSet(rs, 1);
                //复制到同一张表时字段改名
                if(fd.getTableId() == tableId){
                    fd.setEglFieldName(new StringBuffer("copy_").append(fd.getEglFieldName()).toString());
                }
                //更新数据库对应表
                fd.setTableId(tableId);
                if (!addDefineFeild(fd)) {
                    throw new Exception("\u590d\u5236\u6570\u636e\u5e93\u5b57\u6bb5\u5931\u8d25!");
                }
            }
            ConnectionManager.commit(conn);
        } catch (Exception ex) {
            ex.printStackTrace();
            state = -1;
            ConnectionManager.rollback(conn);
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
        }
        
        return state;
    }
    
    /**
     * 得到下一个可用的表ID
     * @return int
     */
    public int getMaxTableId(){
        // Returns the current maximum id plus 1. It returns 1 when the table is empty, since a
        // NULL maximum reads as 0, and also when the query fails. The id is computed only, not
        // written.
        Statement smt = null;
        ResultSet rs = null;
        int maxId = 0;        
        try{
            smt = conn.createStatement();
            rs = smt.executeQuery("Select max(Id) as Id from UserTableDefine_sys");
            if(rs.next()){
                maxId = rs.getInt("Id");
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
        return maxId<=0? 1:maxId+1;
    }
    
    /**
     * 从其它的定义库中导入表定义信息
     *
     * @param ids 传入参数的形式为："id,id,..."
     * @param _tbm 数据表定义管理器
     * @param isKeepId 是否与原定义库中的ID一致 false不一致 true一致
     * @return String
     */
    public String importTableFromOtherDefine(String ids, TableManager _tbm, boolean isKeepId) throws Exception {
        // Copies table and field definitions from the manager _tbm into this one. ids is a comma
        // list such as "3,8". With isKeepId the source ids are reused; otherwise each table takes
        // getMaxTableId at insert time. On failure the returned message holds the error, and the
        // ids gathered in tabIds are passed to delDefineTable.
        String message = null;
        String[] temp = ids.split(",");
        StringBuffer tabIds = new StringBuffer();
        int maxTabId = 0;
        String sql = "Insert into UsertableDefine_sys(id,dbTableName,oldTableName,businessName,sqlStatement,memo,alias,tabType) values(?,?,?,?,?,?,?,?)";
        PreparedStatement pstmt = null;
        try {
            pstmt = conn.prepareStatement(sql);
            for (int i = 0; i < temp.length; i++) {
                //1.表
                TableDefine table = _tbm.getTableDefineById(Integer.parseInt(temp[i]));
                if (isKeepId) {
                    maxTabId = table.getId();
                } else {
                    // Each call runs after the previous insert has executed, so successive
                    // imported tables receive increasing ids such as 10 and then 11.
                    maxTabId = getMaxTableId();
                }
                table.setId(maxTabId);
                pstmt.setInt(1, table.getId());
                pstmt.setString(2, table.getEglName());
                pstmt.setNull(3, Types.CHAR);
                pstmt.setString(4, table.getCnnName());
                pstmt.setString(5, "");
                pstmt.setString(6, table.getDescrible());
                pstmt.setString(7, table.getAlias());
                pstmt.setInt(8, table.getTabType());
                pstmt.execute();

                //2.字段
                FieldDefine[] fields = _tbm.searchFieldsByTableId(Integer.parseInt(temp[i]));
                if (fields != null) {
                    for (int j = 0; j < fields.length; j++) {
                        // Fields are re-pointed at the new table id before being written; their
                        // own ids are kept only when isKeepId is true inside importFields.
                        fields[j].setTableId(maxTabId);
                        if (!isKeepId) {
                            importFields(fields[j],isKeepId);
                        } else {
                            importFields(fields[j],isKeepId);
                        }
                    }
                }
                // A new table id is recorded only after its fields are written and only when ids
                // are not kept, so tables inserted under their source ids are never deleted by the
                // cleanup.
                if (!isKeepId) {
                    tabIds.append(maxTabId).append(",");
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            message = new StringBuffer("\u5bfc\u5165\u6570\u636e\u5e93\u8868\u5b9a\u4e49\u4fe1\u606f\u5931\u8d25<br>").append(ex.getMessage()).toString();
            //删除因为出错而产生的新增表信息
            if (tabIds.length() > 0) {
                String[] tempIds = tabIds.deleteCharAt(tabIds.length() - 1).toString().split(",");
                for (int i = 0; i < tempIds.length; i++) {
                    try {
                        delDefineTable(tempIds[i], null);
                    } catch (Exception ex1) {
                        ex1.printStackTrace();
                    }
                }
            }
        }
        return message;
    }

    /**
     * 导入数据库字段定义信息
     *
     * @param field FieldDefine
     * @param isKeepId boolean
     * @throws Exception
     */
    public void importFields(FieldDefine field, boolean isKeepId) throws Exception {
        // With isKeepId the fixed twelve-column insert puts the field's own id first. Otherwise
        // the subclass insert takes no id, and every later parameter moves down one place. The add
        // rule is always bound empty and state is not written. Exceptions propagate to the caller.
        PreparedStatement pstmt = null;
        String sql = null;
        int i = 1;
        if (isKeepId) {
            sql = "Insert into usertablefield_sys (Id,FieldName,CnFieldName,TableId,FieldType,CheckString,IsSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder) values(?,?,?,?,?,?,?,?,?,?,?,?)";
        } else {
            sql = getAddDefineFeildSql();
        }
        pstmt = conn.prepareStatement(sql);
        if (isKeepId) {
            pstmt.setInt(i++, field.getId());
        }
        pstmt.setString(i++, field.getEglFieldName());
        pstmt.setString(i++, field.getCnFieldName());
        pstmt.setInt(i++, field.getTableId());

        pstmt.setString(i++, field.getFieldType());
        pstmt.setString(i++, field.getCheckStr());
        pstmt.setString(i++, field.getIsSysField());

        //附加规则此处不生成，置为空；如需要生成，可继承该基类的方法，完成所需要的逻辑
        pstmt.setString(i++, "");

        pstmt.setInt(i++, field.getFieldLength());
        pstmt.setInt(i++, field.getIsMayNull());

        pstmt.setString(i++, field.getCodeItem());
        pstmt.setInt(i++, field.getDisplayOrder());
        pstmt.execute();
    }

    /**
     * 导入数据库表定义信息
     *
     * @param table TableDefine
     * @param type int
     */
    public boolean importTable(TableDefine table, int type) throws Exception {
        // Both statements bind the same eight values in the same order with the id last. Type 0
        // inserts the id into the Id column; every other type uses it in the where clause. Null
        // oldTableName and sqlStatement become empty text. Only SQLException yields false.
        PreparedStatement pstmt = null;
        boolean bo = true;
        try {
            String sql = null;
            if (type == 0) {
                sql = "Insert into UserTableDefine_sys (DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType,Id) values(?,?,?,?,?,?,?,?)";
            } else {
                sql = "Update UserTableDefine_sys set DbTableName=?,OldTableName=?,BusinessName=?,SqlStatement=?,Memo=?,Alias=?,TabType=? where Id=?";
            }
            pstmt = conn.prepareStatement(sql);
            pstmt.setString(1, table.getEglName());
            pstmt.setString(2, StringTools.ifNull(table.getOldTableName()));
            pstmt.setString(3, table.getCnnName());
            pstmt.setString(4, StringTools.ifNull(table.getSqlStatement()));
            pstmt.setString(5, table.getDescrible());
            pstmt.setString(6, table.getAlias());
            pstmt.setInt(7, table.getTabType());
            pstmt.setInt(8, table.getId());
            pstmt.execute();
        } catch (SQLException ex) {
            bo = false;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(pstmt);
        }
        return bo;
    }
    
    /**
     * 判断以_ext结尾的字段是否不属于任何Blob字段的拓展
     * @param fds FieldDefine[]
     * @param fd FieldDefine
     * @return boolean 是Blob字段的拓展或不以_ext结尾时返回false
     */
    protected boolean isBlobExtField(FieldDefine[] fds,FieldDefine fd){
        // Take fields photo of type blob and photo_ext: photo_ext gives false. note_ext with no
        // blob named note gives true. A name not ending in _ext gives false. Names and the blob
        // type are compared ignoring case.
        if (fd.getEglFieldName().toLowerCase().endsWith("_ext")) {
            for (int i = 0; i < fds.length; i++) {
                if (fds[i].getFieldType().equalsIgnoreCase("blob") &&
                    new StringBuffer(String.valueOf(fds[i].getEglFieldName())).append("_ext").toString().
                    equalsIgnoreCase(fd.getEglFieldName())) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    /**
     * 获取指定表所有对应字段的表字段ID map
     * 物理表同步时，如果表有没有字段定义信息，将无法与业务数据关联，所以使用此方法保存
     * 同步表之前所有对应的字段ID，同步后重新更新
     * @param tableId int[] 传入的表ID
     * @return HashMap
     * @throws Exception
     */
    public HashMap getExistFieldIdByTable(int[] tableId) throws Exception{
        // Joins one select per table id with union and records every field id as a String key with
        // value "1". String keys are the key form deleteDefineFields parses. Errors are rethrown
        // after the statement is closed.
        HashMap values = new HashMap();
        StringBuffer sql = new StringBuffer();
        for (int i = 0; i < tableId.length; i++){
            if(sql.length()>0){
                sql.append(" union ");
            }
            sql.append("select Id from UsertableField_sys where TableId=").append(tableId[i]);
        }
        Statement smt = null;
        try {
            smt = conn.createStatement();
            ResultSet rs = smt.executeQuery(sql.toString());
            while (rs.next()) {
                values.put(String.valueOf(rs.getInt("Id")), "1");
            }
        } catch (Exception ex) {
            throw ex;
        } finally {
            ConnectionManager.close(smt);
        }
        return values;
    }
    
    /**
     * 重建相关联的字段ID
     * 如果删除再新增的情况，所以要将最新的字段编号重新更新
     * @return int
     */
    public int updateFieldIdReference(int tableId){
        // Rewrites stored field ids in four template and list tables by matching the text
        // "alias.fieldName" to each field's current id. Alias emp and field name match rows whose
        // alias text is emp.name. All updates run as one batch in a transaction; failure rolls
        // back and returns -1. A table with no fields returns 0 with no changes.
        int state = 0;
        Statement smt = null;
        try {
            TableDefine table = getTableDefineById(tableId);
            FieldDefine[] fields = searchFieldsByTableId(tableId);
            if(fields == null || fields.length == 0){
                return state; 
            }
            ConnectionManager.setAutoCommit(conn, false);            
            smt = conn.createStatement();
            for(int i = 0; i < fields.length; i++){
                // String.valueOf turns a null alias into the text "null", so such a table matches
                // only alias texts beginning with "null.".
                String fieldAlias = new StringBuffer(String.valueOf(table.getAlias()))
                .append(".")
                .append(fields[i].getEglFieldName())
                .toString();
                //表格显示中对应ID相关更新
                smt.addBatch(new StringBuffer("Update TemplateFieldDefine_sys set Field_Id=")
                .append(fields[i].getId())
                .append(" where FieldAlias='")
                .append(fieldAlias)
                .append("'")
                .toString());
                //表格定义中对应ID相关更新，主要为附加字段ID
                smt.addBatch(new StringBuffer("Update TemplateFieldDefine_sys set Add_Field_Id=")
                .append(fields[i].getId())
                .append(" where Add_FieldAlias='")
                .append(fieldAlias)
                .append("'")
                .toString());
                //表格显示字段，作为表关联的显示字段，更新对应的ID
                smt.addBatch(new StringBuffer("Update ListItemDefine_sys set Field_Id=")
                .append(fields[i].getId())
                .append(" where FieldAlias='")
                .append(fieldAlias)
                .append("'")
                .toString());
                //表格关联明细显示字段，更新对应ID
                smt.addBatch(new StringBuffer("Update ListLinkItem_sys set Field_Id=")
                .append(fields[i].getId())
                .append(" where FieldAlias='")
                .append(fieldAlias)
                .append("'")
                .toString());
            }
            smt.executeBatch();
            ConnectionManager.commit(conn);
        }catch (Exception ex) {
            state = -1;
            ConnectionManager.rollback(conn);
            ex.printStackTrace();        
        } finally {
            ConnectionManager.setAutoCommit(conn, true);
        }
        return state;
    }
    
    /**
     * 获取用户自建表字段最大ID
     * @return int
     * @throws Exception
     */
    public int getMaxTableFieldId() throws Exception{
        // Returns the largest id among State=1 fields. With no such field, max is NULL and getInt
        // gives 0, so the -1 remains only if no row comes back at all.
        int maxId = -1;//需要注意有表中没有字段情况
        ResultSet rs = conn.createStatement().executeQuery("Select max(Id) from Usertablefield_sys where State=1");
        if (rs.next()) {
            maxId = rs.getInt(1);
        }
        return maxId;
    }
    
    /**
     * 根据ID范围（tableId,tableId1]进行数据库物理表同步，物理表不存在时建表
     * @param tableId int 范围下限（不含）
     * @param tableId1 int 范围上限（含）
     * @return HashMap key为新建表的ID
     * @throws Exception
     */
    public HashMap synchronizeTable(int tableId,int tableId1) throws Exception{
        // Walks table definitions with ids in (tableId, tableId1] in ascending order, so (5, 8]
        // covers ids 6, 7 and 8. Each table whose lower-cased name is missing from the cached
        // physical names is passed to buildTable. A table is added to the result under its id
        // string even when buildTable returns an error, which is only printed.
        HashMap tables = new HashMap();
        String sql = new StringBuffer("Select * from UsertableDefine_sys where Id>")
        .append(tableId).append(" and Id<=").append(tableId1).append(" Order by Id")
        .toString();//表ID为从小到大正序
        ResultSet rs = conn.createStatement().executeQuery(sql);
        while (rs.next()) {
            if (allTableNames == null) {
                allTableNames = getDataSourceTableNames();
            }
            TableDefine table = getTableDefineFromResultSet(rs);
            // allTableNames is not updated after buildTable, so a later call on this instance will
            // try to build the same table again.
            if (!allTableNames.containsKey(table.getEglName().toLowerCase())) {
                String msg = buildTable(table.getId());
                if (msg != null) {
                    System.out.println(
                        new StringBuffer("\u81ea\u52a8\u540c\u6b65\u8868\u9519\u8bef\uff1a").append(msg).toString());
                }
                tables.put(String.valueOf(table.getId()), table);
            }
        }
        return tables;
    }

    //获取同步表需要对比的字段，即物理表中尚不存在的字段
    private ArrayList getSynchronizeTableField(int fieldId,int fieldId1,HashMap tables) throws Exception{
        // Selects State=1 fields with ids in (fieldId, fieldId1], ordered so that each table's
        // fields are contiguous. Fields of tables listed in tables are skipped. A field is kept
        // only if its lower-cased name is absent from the physical table and the physical column
        // map is non-empty.
        String sql = new StringBuffer("Select * from usertablefield_sys where Id>")
        .append(fieldId).append(" and Id<=").append(fieldId1)
        .append(" and State=1 Order by TableId,displayOrder,Id").toString();
        int tableId = -1; //记录当前字段的表ID
        int tempTableId = -1; //临时记录字段的表ID
        ArrayList list = new ArrayList();
        ResultSet rs = conn.createStatement().executeQuery(sql);
        while (rs.next()) {
            //如果是已新建表的字段，忽略
            tempTableId = rs.getInt("tableId");
            if (tables != null && tables.
                containsKey(String.valueOf(tempTableId))) {
                continue;
            }
            FieldDefine field = getFieldDefineFromResultSet(rs, 1);
            //切换表时重新获取物理表已有字段
            if(tempFields == null || tableId != tempTableId){
                tempFields = getExistTableFields(field.getTableId());
                tableId = tempTableId;
            }
            //字段名不区分大小写；已存在的字段或物理表没有字段时忽略
            if (tempFields.containsKey(field.getEglFieldName().toLowerCase()) ||
                    tempFields.size() <= 0) {
                continue;
            }
            list.add(field);
        }
        return list;
    }

    /**
     * Physical columns of the table currently being synchronised, keyed by lower-case name as
     * getExistTableFields returns them. It is shared across calls and visible to subclasses.
     */
    protected HashMap tempFields = null;

    /**
     * 根据ID范围（fieldId,fieldId1]进行数据库物理字段同步
     *
     * @param fieldId int 范围下限（不含）
     * @param fieldId1 int 范围上限（含）
     * @param tables HashMap key为已新建表的ID，这些表的字段同步时将被忽略
     * @return String 如果同步错误，返回错误
     * @throws Exception
     */
    public String synchronizeTableField(int fieldId, int fieldId1,
                                        HashMap tables) throws Exception {
        // Splits the table-ordered field list into one batch per table and passes each batch to
        // addFieldToTable. Fields for tables 3, 3 and 4 give two fields added to 3, then one added
        // to 4. Errors from earlier batches are printed only; the returned message is the last
        // batch's, and null means success or nothing to add.
        int tableId = -1;
        ArrayList list = this.getSynchronizeTableField(fieldId, fieldId1,
                                                       tables);
        if (list.size() > 0) {
            ArrayList temp = null;
            for (int i = 0; i < list.size(); i++) {
                FieldDefine field = (FieldDefine) list.get(i);
                // A change of table id closes the previous run. The run is flushed before starting
                // a new list, so each batch holds fields of exactly one table.
                if (tableId != field.getTableId()) {
                    if (temp != null && temp.size() > 0) {
                        FieldDefine[] fds = new FieldDefine[temp.size()];
                        fds = (FieldDefine[]) temp.toArray(fds);
                        String msg = addFieldToTable(fds, tableId);
                        if (msg != null) {
                            System.out.println(
                                new StringBuffer("\u81ea\u52a8\u540c\u6b65\u8868\u9519\u8bef\uff1a").append(msg).
                                toString());
                        }
                    }
                    temp = new ArrayList(); //这里必须指向一个新内存地址
                    tableId = field.getTableId();
                }
                temp.add(field);
            }
            // The last run has no following table change to flush it, so it is sent here after the
            // loop.
            if (temp != null && temp.size() > 0) {
                FieldDefine[] fds = new FieldDefine[temp.size()];
                fds = (FieldDefine[]) temp.toArray(fds);
                String msg = addFieldToTable(fds, tableId);
                if (msg != null) {
                    System.out.println(
                        new StringBuffer("\u81ea\u52a8\u540c\u6b65\u8868\u9519\u8bef\uff1a").append(msg).
                        toString());
                    return msg;
                }
            }
        } else {
            return null;
        }
        return null;
    }
}
