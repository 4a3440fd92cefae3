/*
 * Keeps a catalog of user-defined tables and their fields in UserTableDefine_sys and
 * UserTableField_sys, and turns those definitions into real Oracle tables. It builds insert SQL
 * for catalog rows, pages through definitions with ROWNUM, reads Oracle's tab view to find
 * existing tables and columns, and issues CREATE, ALTER and DROP statements. Methods work on the
 * inherited connection conn, except getDataSourceTables, which uses the connection it is given and
 * closes it. buildTable and addFieldToTable switch auto-commit off, commit on success and roll
 * back on failure, and report errors as a returned message string instead of throwing.
 */
package net.zalrovia.manager.oracle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.DataSourceConfiguration;
import net.sylaria.util.StringTools;

/**
 * Oracle variant of the base TableManager: it overrides the SQL-building and type-mapping hooks
 * and relies on inherited members such as conn, getTableDefineById and searchFieldsByTableId.
 */
public class TableManager
    extends net.zalrovia.manager.TableManager {
    public TableManager() {
    }

    /**
     * Builds an INSERT ... SELECT that computes the new Id inside the statement; a non-zero oid is
     * used as given, e.g. oid 7 gives "max(7)". The constant sits inside max so that the select is
     * an aggregate and yields a single row, however many rows the catalog holds.
     */
    protected String getAddDefineTableSql(int oid) {
        String sql = null;
        String id = null;
        if (oid != 0) {
            id = id = new StringBuffer("max(").append(oid).append(")").
                toString();
        }
        else {
            // A positive value from the "table" sequence becomes the Id. Otherwise the decode
            // expression below is used: it yields 1 when the largest Id is negative, and max(Id)+1
            // otherwise. For example, a largest Id of 41 gives 42, and an empty catalog gives NVL
            // 0 + 1 = 1.
            int seq = (new SequenceManager("table", this.conn)).
                getNextSequence();
                if(seq>0){
                  id= new StringBuffer("max(").append(String.valueOf(seq)).
                          append(")").
                          toString();
                }
                else{
                    id =
                        "decode((sign(NVL(max(Id),0))),-1,1,NVL(max(Id),0)+1)";
                }
        }
            // Callers must bind the seven placeholders in this order: DbTableName, OldTableName,
            // BusinessName, SqlStatement, Memo, Alias, TabType.
            sql =
                new StringBuffer(" insert into UserTableDefine_sys (Id ,DbTableName,OldTableName,BusinessName,SqlStatement,Memo,Alias,TabType) select ").
                append(id).
                append(",?,?,?,?,?,?,? from UserTableDefine_sys").toString();
        return sql;
    }

    /**
     * Same Id scheme as getAddDefineTableSql, drawn from the "field" sequence. The eleven
     * placeholders are bound in the column order listed, from FieldName to DisplayOrder.
     */
    protected String getAddDefineFeildSql() {
        String sql = null;
        int seq = (new SequenceManager("field", this.conn)).getNextSequence();
        String id = null;
        if(seq>0){
          id= new StringBuffer("max(").append(String.valueOf(seq)).append(")").
                  toString();
        }
        else{
            id =
              "decode((sign(NVL(max(Id),0))),-1,1,NVL(max(Id),0)+1)";
        }
        sql =
            new StringBuffer(" insert into UserTableField_sys ").
            append(
            "(Id,FieldName,CnFieldName,TableId,FieldType,CheckString,IsSystemField,AddRule,FieldLength,IsMayNull,CodeItem,DisplayOrder)").
            append(" select ").append(id).
            append(",?,?,?,?,?,?,?,?,?,?,? from usertablefield_sys").toString();
        return sql;
    }

    /**
     * Maps a generic type name to an Oracle column type. For a CHAR type, the size in parentheses
     * is only checked when "(" is at index 7 or later, as in "VARCHAR(5000)", which returns CLOB.
     * Otherwise the result is VARCHAR2 with the length argument, not the parsed size:
     * "VARCHAR(50)" with length 80 gives VARCHAR2(80), and "CHAR(10)" skips the check. LONG, INT
     * and NUMBER become INT(length), DOUBLE and FLOAT become FLOAT(length,2), and anything else is
     * returned unchanged.
     */
    protected String getFieldType(String type, int length) {
         if (type.toUpperCase().indexOf("CHAR") != -1) {
             int pos1 = type.indexOf("(");
             int pos2 = type.indexOf(")");
             if(pos2>pos1&&pos1>=7){
                 String temp = type.substring(pos1+1,pos2);
                   // parseInt throws NumberFormatException if the text between the parentheses is
                   // not a decimal integer.
                   if(Integer.parseInt(temp,10)>4000){
                         return "CLOB";
                   }
                   else{
                       return  new StringBuffer("VARCHAR2(").append(length).append(")").toString();
                   }
              }
            else return  new StringBuffer("VARCHAR2(").append(length).append(")").toString();
        } else if (type.toUpperCase().equals("LONG") ||
                   type.toUpperCase().equals("INT") ||
                   type.toUpperCase().equals("NUMBER")) {
            return new StringBuffer("INT(").append(length).append(")").toString();
        } else if (type.toUpperCase().equals("DOUBLE") ||
                   type.toUpperCase().equals("FLOAT")) {
            return new StringBuffer("FLOAT(").append(length).append(",2)").
                toString();
        } else
            return type;
    }

    /**
     * 根据条件返回数据表格定义信息列表
     * @param curPageNum int 请求页码
     * @param curPageSize int 每页记录数
     * @param param String[] 过滤条件
     * @return PageObjectBean 表格定义信息列表
     */
    public PageObjectBean getTableDefine(int curPageNum, int curPageSize,
                                         String[] param) {
        TableDefine[] tables = null;
        PageObjectBean pageObject = new PageObjectBean();
        StringBuffer sqlBuf = new StringBuffer(
            "select b.* from UserTableDefine_sys b where Id>0");
        StringBuffer condition = new StringBuffer();
        String sqlCount = null;
        int startPos = 0;
        Statement stmt = null;
        ResultSet rs = null;
        ArrayList tableList = new ArrayList();
        // A page size of zero or less falls back to 12 rows.
        if(curPageSize <= 0){
             curPageSize = 12;
        }
         // The offset is (page-1)*size, e.g. page 3 of 12 skips 24 rows. A page number below 1
         // starts at the first row.
         if(curPageNum>=1){
            startPos = (curPageNum -1) * curPageSize;
    }
    if( startPos < 0 )startPos = 0;
        pageObject.setCurrentPage(curPageNum);
    pageObject.setPageSize(curPageSize);

        // 过滤值中的单引号需转义
        if (param != null) {
            // When param is non-null it must hold at least three entries. Entry 0 matches the
            // alias exactly, ignoring case, and entries 1 and 2 are substring matches on the
            // business name and the table name. A blank entry adds no filter.
            if (!StringTools.isBlankStr(param[0])) {
                condition.append(" and Lower(alias)='").append(param[0].toLowerCase().replace("'", "''")).
                    append("'");
            }
            if (!StringTools.isBlankStr(param[1])) {
                condition.append(" and Lower(BusinessName) like '%").append(param[1].
                                 toLowerCase().replace("'", "''")).append("%'");

            }
            if (!StringTools.isBlankStr(param[2])) {
                condition.append(" and Lower(DbTableName) like '%").append(param[2].
                                 toLowerCase().replace("'", "''")).append("%'");
            }
        }

        sqlBuf.append(condition);
        // Wraps the filtered query in ROWNUM paging. The innermost select orders by Id descending,
        // the middle one numbers those rows, and the outer one keeps rows startPos+1 through
        // startPos+size. For page 3 of 12 that is row_Num>24 and row_Num<=36. The nesting is
        // needed because ROWNUM is assigned before ORDER BY within a single select.
        sqlBuf.insert(0,"select a.* from (select a.*,rowNum as row_Num from (").
                            append(" order by Id desc) a) a where row_Num>").
                            append(startPos).append(" and row_Num<=").append(startPos+curPageSize);

        // The count reuses the same filter without paging, so the total covers every matching row
        // and not just the current page.
        sqlCount = new StringBuffer("select count(*) from userTableDefine_sys where Id>0").append(condition.toString()).
            toString();

        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(sqlCount);
            if (rs.next())
                pageObject.setTotalRecordCount(rs.getInt(1));

            // Running the second query on the same Statement closes the count ResultSet under JDBC
            // rules. The finally block therefore only has the last one to close.
            rs = stmt.executeQuery(sqlBuf.toString());
            while (rs.next()) {
                tableList.add(super.getTableDefineFromResultSet(rs));
            }
        } catch (Exception ex) {
            // Errors are printed and swallowed, so the caller may get a total count with an empty
            // page.
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        // When no rows come back, tables stays null, so the page's list object is null rather than
        // an empty array.
        if (tableList.size() > 0) {
            tables = new TableDefine[tableList.size()];
            tables = (TableDefine[]) tableList.toArray(tables);
        }
        pageObject.setListObject(tables);
        return pageObject;
    }

    /**
     * 返回已存在的数据表指定的字段
     * @param tableId int　表的系统id
     * @return HashMap　存在的字段
     */
    public HashMap getExistTableFields(int tableId) {
        // Returns each column of the table's physical counterpart as a lowercase name mapped to
        // itself. The map is empty if the Id is unknown, the table does not exist yet, or any
        // query fails.
        HashMap fields = new HashMap();
        Statement stmt = null;
        ResultSet rs = null;
        String sql = null;
        String tableName = null;

        ResultSetMetaData meta = null;
        try {
            sql = new StringBuffer("Select DbTableName from UserTableDefine_sys where Id=").
                append(tableId).
                toString();
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(sql);
            if (rs.next()) {
                tableName =rs.getString("DbTableName");

                // Checks Oracle's tab view for the uppercased name before querying the table, so a
                // definition that has not been built yet yields no columns instead of an error.
                sql = new StringBuffer(
                    "select * from tab where tname like '"+tableName.toUpperCase()+"'").toString();
                rs = stmt.executeQuery(sql);
                if(rs.next()){
                    // Only the metadata of this query is read, so it works on an empty table.
                    // Rownum=1 limits the rows fetched.
                    sql = new StringBuffer("Select * from ").append(tableName).append(" where Rownum=1").toString();
                    rs = stmt.executeQuery(sql);
                    meta = rs.getMetaData();
                    for (int i = 0; i < meta.getColumnCount(); i++) {
                        // Names are lowercased, so lookups with containsKey only hit when the
                        // caller also uses lowercase names.
                        String fieldName =meta.getColumnName(i+1).toLowerCase();
                        fields.put(fieldName,fieldName);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return fields;
    }

    public HashMap getDataSourceTableNames(){
        // Lists every entry of tab that DataSourceConfiguration does not mark as a system table.
        // Each entry is keyed by lowercase name with the stored name as its value, so names
        // differing only in case share one key and the later one wins.
        HashMap names = new HashMap();
        Statement stmt = null;
        ResultSet rs = null;
        String sql = "select * from tab";
        DataSourceConfiguration config = new DataSourceConfiguration();
        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(sql);
            while (rs.next()) {
                String tableName = rs.getString("tname");
                if(config.isSystemTable(tableName)) continue;
                names.put(tableName.toLowerCase(), tableName);
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        finally {
        ConnectionManager.close(rs);
        ConnectionManager.close(stmt);
        }
        return names;
    }

   /**
    * 从数据源取的全部数据表
    * @param conn Connection
    * @param flag String
    * @param regExp String
    * @return ArrayList
    */
  protected ArrayList getDataSourceTables(Connection conn,String flag,String regExp) {
      ArrayList tables = new ArrayList();
      Statement stmt = null;
      ResultSet rs = null;
      String sql = "select * from tab order by tname";
      Pattern pattern =null;
      Matcher match=null;
      String newRegExp = null;
      DataSourceConfiguration config = new DataSourceConfiguration();
      // A pattern not anchored with ^ or $ is padded with .*, so it acts as a search anywhere in
      // the name. "ORD" becomes ".*ORD.*" and matches SALES_ORDERS, while "^ORD" becomes "^ORD.*"
      // and does not. Matching is case-sensitive against the stored table name.
      if(!StringTools.isBlankStr(regExp)){
          newRegExp = regExp.toString();
          if(!newRegExp.startsWith("^")) newRegExp = new StringBuffer(".*").append(newRegExp).toString();
          if(!newRegExp.endsWith("$")) newRegExp = new StringBuffer(newRegExp).append(".*").toString();
          pattern = Pattern.compile(newRegExp);
      }
       try {
           if("0".equals(flag)){
               sql = new StringBuffer(sql).append(" where tabtype='TABLE'").toString();
           }
           else if("1".equals(flag)){
               sql = new StringBuffer(sql).append(" where tabtype='VIEW'").toString();
           }
           stmt = conn.createStatement();
           rs = stmt.executeQuery(sql);
           while (rs.next()) {
               String tableName = rs.getString("tname");
               if(config.isSystemTable(tableName)) continue;
               if(pattern!=null){
                   match = pattern.matcher(tableName);
                   if(!match.matches()) continue;
               }
              // The tab type is converted with getTabType, so any type other than table or view is
              // recorded as -1.
              tables.add(new ImportTable(tableName, getTabType(rs.getString("tabType"))));
           }
       }
       catch(Exception ex){
           ex.printStackTrace();
       }finally{
           ConnectionManager.close(rs);
           ConnectionManager.close(stmt);
           // The connection passed in is closed here, so the caller must not use it after this
           // call.
           ConnectionManager.close(conn);
       }
       return tables;
   }

   /**
    * Compares case-insensitively: "TABLE" gives 0, "VIEW" gives 1, and anything else gives -1. A
    * null type throws NullPointerException.
    */
   private int getTabType(String type){
       if(type.toLowerCase().equals("table")) return 0;
       else  if(type.toLowerCase().equals("view")) return 1;
       else return -1;
   }

   /**
    * Creates the physical table for a definition. It drops the previously built table if one is
    * recorded and still exists, creates the new one, records the new name as OldTableName and
    * marks the fields as built. It returns null on success, or when the definition or its fields
    * are missing. On failure it returns the error text plus the CREATE statement, joined with an
    * HTML line break.
    */
   public String buildTable(int tableId) throws SQLException{
       StringBuffer createSql = new StringBuffer();
       String dropSql = "drop table ";
       String notNull = " not null ";
       String tableName = "";
       String alterSql = "";
       TableDefine tableDefine = null;
       FieldDefine[] fields = null;
       Statement stmt = null;
       StringBuffer primaryKeyfields = new StringBuffer();
       StringBuffer blobExt =new StringBuffer();
       try {
           tableDefine = this.getTableDefineById(tableId);
           if (tableDefine != null) {
               fields = this.searchFieldsByTableId(tableId);
               if (fields != null) {
                   for (int i = 0; i < fields.length; i++) {
                       // Fields for which isBlobExtField returns true get no column of their own
                       // in this loop.
                       if(isBlobExtField(fields,fields[i])) continue;
                       // "longdate" is stored as an Oracle Date. A blob field also gets a
                       // companion column, e.g. field photo adds "photo_ext varchar2(200)", which
                       // is appended after all regular columns.
                       if (fields[i].getFieldType().toLowerCase().equals("longdate")) {
                           fields[i].setFieldType("Date");
                       }else if(fields[i].getFieldType().toLowerCase().equals("blob")){
                           fields[i].setFieldType("BLOB");
                            if(blobExt.length()>0) blobExt.append(",");
                           blobExt.append(fields[i].getEglFieldName()).append("_ext varchar2(200)");
                       }
                       if (createSql.length() > 0) createSql.append(",");
                       createSql.append(fields[i].getEglFieldName()).append(" ").
                           append(this.getFieldType(fields[i].getFieldType()));
                       // Every field whose IsSysField is "1" joins a composite primary key, in
                       // field order.
                       if (fields[i].getIsSysField().equals("1")) {
                           if (primaryKeyfields.length() > 0)
                               primaryKeyfields.append(",");
                           primaryKeyfields.append(fields[i].getEglFieldName());
                       }
                       // An IsMayNull of 0 makes the column NOT NULL.
                       if (fields[i].getIsMayNull() == 0) {
                           createSql.append(notNull);
                       }
                   }
                   tableName = tableDefine.getEglName();
                   // The two inserts at position 0 put the table name first and then "create table
                   // " before it. For example, a non-null system field id INT(10) and a field note
                   // VARCHAR(50) on table orders give "create table orders(id Number(10) not null
                   // ,note VARCHAR2(50), primary key(id))".
                   createSql.insert(0,new StringBuffer(String.valueOf(tableName)).append("(").toString());
                   createSql.insert(0,"create table ");
                   // A drop is attempted only when an old physical name is recorded; the check
                   // before executing it also requires that name to exist as a TABLE in tab.
                   if (!StringTools.isBlankStr(tableDefine.getOldTableName())) {
                       dropSql = new StringBuffer(dropSql).append(tableDefine.
                           getOldTableName()).toString();
                   } else {
                       dropSql = null;
                   }
                   if (blobExt.length() > 0) {
                       createSql.append(",");
                       createSql.append(blobExt);
                   }
                   if (primaryKeyfields.length() > 0) {
                       primaryKeyfields.insert(0,", primary key(").append(")");
                   }
                   createSql.append(primaryKeyfields);
                   createSql.append(")");
                   conn.setAutoCommit(false);
                   stmt = this.conn.createStatement();
                   if (dropSql != null&&this.isExistOldTable(tableDefine.getOldTableName())) {
                       stmt.execute(dropSql);
                   }
                   stmt.execute(createSql.toString());
                   // Storing the current name as OldTableName lets a later rebuild find and drop
                   // this table.
                   alterSql = new StringBuffer(
                       "update UsertableDefine_sys set OldTableName='").append(
                       tableDefine.getEglName()).append("' where Id=").append(
                       tableId).toString();
                   stmt.execute(alterSql);
                   // State=1 marks the table's fields as built; rows already at 1 are left alone.
                   alterSql = new StringBuffer(
                       "update UserTableField_sys set State=1 where TableId=").
                       append(tableId).
                       append(" and State<>1").toString();

                   stmt.execute(alterSql);
                   this.conn.commit();
               }
           }
       }
      catch(Exception ex){
          ex.printStackTrace();
          // The rollback can itself throw SQLException, which escapes through the method's throws
          // clause.
          conn.rollback();
          // String.valueOf turns a null exception message into "null" instead of failing.
          return  new StringBuffer(String.valueOf(ex.getMessage())).append("<br> 失败操作语句：").append(createSql.toString()).
                               toString();
      }
      finally{
          ConnectionManager.close(stmt);
      }
      return null;
   }

    /**
     * Adds to an existing table the defined columns that the table does not yet have, using one
     * ALTER TABLE ... ADD(...). If a new system field is among them, the primary key is rebuilt.
     * It returns null on success, or an error message built the same way as in buildTable.
     */
    protected String addFieldToTable(FieldDefine[] fields,int tableId) throws Exception {
        HashMap existFields = null;
        StringBuffer modifySql = new StringBuffer();
        String notNull = " not null ";
        String tableName = "";
        Statement stmt = null;
        StringBuffer blobExt =new StringBuffer();
        boolean isAddNewPk = false;
        TableDefine tableDefine = null;
        try{
            tableDefine = this.getTableDefineById(tableId);
         }
         catch(Exception ex){
             // A failure while loading the definition is returned as its message, and nothing is
             // altered.
             return ex.getMessage();
         }
         if (fields != null) {
             for (int i = 0; i < fields.length; i++) {
                 existFields = this.getExistTableFields(tableId);
                 tempFields = existFields;
                 if(isBlobExtField(fields,fields[i])) continue;
                 // Columns already present are skipped, so repeating the call with the same fields
                 // adds nothing. The lookup uses the field name as given, against the lowercased
                 // column names.
                 if(existFields.containsKey(fields[i].getEglFieldName())) continue;
                 if (fields[i].getFieldType().toLowerCase().equals("longdate")) {
                     fields[i].setFieldType("Date");
                 }else if(fields[i].getFieldType().toLowerCase().equals("blob")){
                       fields[i].setFieldType("Blob");
                       if(blobExt.length()>0) blobExt.append(",");
                      blobExt.append(fields[i].getEglFieldName()).append("_ext varchar2(200)");
                 }
                 if(modifySql.length()>0) modifySql.append(",");
                 modifySql.append(fields[i].getEglFieldName()).append(" ").append(this.getFieldType(fields[i].getFieldType()));
                 if(fields[i].getIsSysField().equals("1")){
                     isAddNewPk=true;
                 }
                 if(fields[i].getIsMayNull()==0) modifySql.append(notNull);
             }
             tableName = tableDefine.getEglName();
           if(modifySql.length()>0){
              // With a varchar note and a blob photo the result is "alter table orders add(note
              // VARCHAR2(50),photo Blob,photo_ext varchar2(200))". The blob companion columns
              // always come last.
              modifySql.insert(0,new StringBuffer("alter table ").append(tableName).append(" add(").toString());
              if(blobExt.length()>0) {
                  modifySql.append(",");
                  modifySql.append(blobExt);
              }
             modifySql.append(")");
           }
           try {
             conn.setAutoCommit(false);
             stmt = this.conn.createStatement();
             if (modifySql.length() > 0) stmt.execute(modifySql.toString());
             if (isAddNewPk) {
                 isAddNewPk = true;
                 // The existing primary key is dropped and re-added over the key list from
                 // getAllPrimaryKeyFields, but only when that list is non-empty.
                 String pkFields = this.getAllPrimaryKeyFields(tableId);
                 if (pkFields.length() > 0) {
                       stmt.execute(new StringBuffer("alter table ").append(
                            tableName).
                                    append(" drop primary key").toString());
                       stmt.execute(new StringBuffer("alter table ").append(
                                            tableName).append(" add primary key(").append(pkFields).
                                    append(")").toString());
                 }
             }
             // This update runs even when no column was added, and it sets State=1 for every field
             // of the table.
             stmt.execute(new StringBuffer(
                 "update UserTableField_sys set State=1 where TableId=").
                 append(tableId).
                 toString());
             conn.commit();
           }
           catch(Exception ex){
               conn.rollback();
               ex.printStackTrace();
               return new StringBuffer(String.valueOf(ex.getMessage())).append("<br>失败操作语句：").
                   append(modifySql.toString()).toString();
           }
           finally{
             ConnectionManager.close(stmt);
           }
         }
         return null;
    }

    /**
     * Checks, ignoring case, whether a TABLE with this name appears in tab. It returns false when
     * none does or when the query fails.
     */
    private boolean isExistOldTable(String tableName){
        boolean exist = false;
        Statement stmt = null;
        ResultSet rs= null;
        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(new StringBuffer(
                "select count(*) from tab where lower(TName)='").append(tableName.
                toLowerCase()).append("' and upper(tabtype)='TABLE'").
                                   toString());
            if(rs.next()){
                if(rs.getInt(1)>0) exist = true;
            }
        }catch(Exception ex){
            ex.printStackTrace();
        }
        finally{
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return exist;
    }

    /**
     * Translates a stored type into Oracle DDL by case-sensitive text checks. A VARCHAR size of
     * 4000 or more becomes CLOB, so "VARCHAR(4000)" gives CLOB here, whereas the two-argument
     * overload only switches above 4000. FLOAT(10,2) becomes Number(10,2), INT(10) becomes
     * Number(10), and other types, including lowercase ones, pass through unchanged.
     */
    private String getFieldType(String type){
        String temp = null;
        int pos1 = 0;
        int pos2 = 0;
        if(type.indexOf("VARCHAR")>=0){
            pos1 = type.indexOf("(");
            pos2 = type.indexOf(")");
            if(pos2>pos1&&pos1>=7){
                temp = type.substring(pos1+1,pos2);
                if(Integer.parseInt(temp,10)>= 4000)
                  return "CLOB";
            }
            if (!type.toUpperCase().startsWith("VARCHAR2"))
              return type.replaceFirst("\\(", "2\\(");
            return type;
        }
        else if (type.indexOf("FLOAT") >= 0) {
            return type.replaceFirst("FLOAT", "Number");
        }else if (type.indexOf("INT") >= 0) {
            return type.replaceFirst("INT", "Number");
        }
        return type;
    }

    /**
     * 删除用户定义表
     * @param tableId String 待删除的表ID
     * @param oldTableName String 旧表名
     * @throws Exception
     */
    public void delDefineTable(String tableId,
                               String oldTableName) throws
        Exception {
        Statement stmt = null;
        String sql = "";
        String tablesql = null;
        String fieldsql = "";
        String selectSql = "";
        if(!StringTools.isBlankStr(oldTableName)){
              // The physical name is uppercased and double-quoted, with any embedded quote
              // doubled. This matches a table that was created with an unquoted name, which Oracle
              // stores in uppercase.
              tablesql = new StringBuffer("drop table \"").append(oldTableName.toUpperCase().replaceAll("\"", "\"\"")).append("\"").toString();
        }
        fieldsql = "delete from Usertablefield_sys where TableId=?";
        sql = "delete from Usertabledefine_sys where Id=?";
        stmt = this.conn.createStatement();
        // The drop runs first, so if it fails the exception propagates and both catalog rows are
        // kept.
        if(tablesql!=null) stmt.execute(tablesql);
        // Field rows are deleted before the definition row, both with the Id bound as a parameter.
        PreparedStatement pstmt = conn.prepareStatement(fieldsql);
        pstmt.setString(1, tableId);
        pstmt.execute();
        ConnectionManager.close(pstmt);
        pstmt = conn.prepareStatement(sql);
        pstmt.setString(1, tableId);
        pstmt.execute();
        ConnectionManager.close(pstmt);
    }

    /**
     * Reports the column length as the precision the JDBC driver gives for the 1-based column
     * index.
     */
    protected int getFieldLength(ResultSetMetaData rsmd, int index)
                                  throws Exception {
        return rsmd.getPrecision(index);
    }
}
