/*
 * Persists and queries user-defined table data on Oracle using SQL from the inherited base
 * manager. The work falls into four groups: looking up field types and turning code values into
 * item names as XML, inserting or updating one record, paging list queries with rowNum wrappers,
 * and posting the rows of a variable-length table. Most methods use the inherited conn field, and
 * some take a conn parameter that shadows it. Record writes run in two steps: the main statement
 * executes first, then LOB columns are filled through a SELECT ... FOR UPDATE updatable result set
 * that finds the row by its key values.
 */
package net.gartania.engine.manager.oracle;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.Pagination;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.UnfixedField;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.manager.IntegerSequence;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Oracle-specific subclass of the engine's UserDataManager; conn, generateValueByRule, checkNull,
 * formatXMLString, findStaticFieldName, doFieldStatistic, doFieldCount, setQueryObjectValues and
 * the date helpers used below all come from the parent.
 */
public class UserDataManager
    extends net.gartania.engine.manager.UserDataManager {

  /**
   * Run of spaces appended to the first union branch's fieldAlias literal in getCodeXMLValuesSql;
   * getCodeXMLValues trims fieldAlias when reading, so the padding never reaches the XML tags.
   */
  private static final String PADDING = "                      ";
 
  
  //获得各字段的类型
  protected void getDataType(Connection conn, String[] fieldNames,
                             Hashtable fieldInfo) throws Exception {
    // aliasField collects the requested names in the "alias_fieldname" form that the query
    // computes for each column.
    String sql = "";
    String aliasField = "";
    Statement stmt = null;
    ResultSet rs = null;

    // Names are joined with "','" and dots become underscores, so {"emp.name","emp.age"} gives
    // emp_name','emp_age, which the IN('...') below wraps in its outer quotes.
    if (fieldNames != null) {
      for (int i = 0; i < fieldNames.length; i++) {
        if (i >= 1) {
          aliasField += "','" + fieldNames[i].trim().replace('.', '_');
        }
        else {
          aliasField += fieldNames[i].trim().replace('.', '_');
        }
      }
    }

    try {
      stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                  ResultSet.CONCUR_READ_ONLY);
      // Each table definition is joined with its fields, and alias and fieldname are trimmed and
      // glued with "_" so they can be compared with aliasField.
      sql = "select b.fieldtype, ltrim(rtrim(a.alias)) || '_' || ltrim(rtrim(b.fieldname)) as alias," +
          "b.codeitem from usertabledefine_sys a,usertablefield_sys b " +
          "where a.id = b.tableId and a.alias || '_' || ltrim(rtrim(b.fieldname)) in('"
          + aliasField + "')";
      rs = stmt.executeQuery(sql);
      // Every match is stored in the caller's fieldInfo under the lowercased alias, as a
      // two-element array of the lowercased field type and the code item reference.
      while (rs.next()) {
        String[] tempArr = {
            rs.getString("fieldtype").toLowerCase(), rs.getString("codeitem")};
        fieldInfo.put(rs.getString("alias").toLowerCase(), tempArr);
      }
    }
    catch (Exception ex) {
      // Any failure, including a bad result row, is rewrapped with the driver message appended
      // after a <br> so it can be shown in a page.
      throw new Exception("在getDataType()方法中SQL提交数据库执行有误<br>" +             ex.getMessage());
    }
    finally {
      // Only the result set and statement are closed; the connection stays open for the caller.
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
  }

  /**
   *  获得Code的初始值。  包含代码表的字段的值转化为汉字。
   * @param conn Connection
   * @return String 生成的SQL，如果不需要查找码表也返回""
   * @param fieldInfo Hashtable
   * @param deptCode String 部门编码。
   * @throws Exception
   */
  protected String getCodeXMLValuesSql(Connection conn, Hashtable fieldInfo,
                                       String deptCode) throws Exception {
    // An empty map means no code fields to translate; callers treat "" as "run no lookup".
    if (fieldInfo.size() == 0) {
      return "";
    }

    /**
     * 每行依次为：父表名、子表名、字段别名、码表引用、字段值、父表别名、是否与部门相关
     */
    String[][] strSqlParams = new String[fieldInfo.size()][7];
    String[] arrTemp = null;
    StringBuffer finalSql = new StringBuffer("");
    //是否与部门挂接。
    String deptRelative = "";

    Hashtable allTables = new Hashtable();

    int i = 0, num = 0;
    Enumeration enums = fieldInfo.elements();
    //取出各字段的别名、码表引用和初始值
    while (enums.hasMoreElements()) {
      // Each fieldInfo value is read as at least three strings (field alias, code table reference,
      // raw value), which fill columns 2 to 4 of one row.
      arrTemp = (String[]) enums.nextElement();
      strSqlParams[i][2] = arrTemp[0];
      strSqlParams[i][3] = arrTemp[1];
      strSqlParams[i][4] = arrTemp[2];
      i++;
    }
    //取得所有设定的码表值
    String sql = "select tablename, itemtablename, alias,ISDEPTRELATIVE from ASSISINPUTREGISTER_SYS";
    // Every registered auxiliary input table is loaded, keyed by its alias, as
    // "tablename,itemtablename ,alias,flag"; the space after itemtablename is harmless because "
    // b" follows it in the generated SQL.
    Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                               ResultSet.CONCUR_READ_ONLY);
    ResultSet rs = statement.executeQuery(sql);

    while (rs.next()) {
      allTables.put(rs.getString("alias"),
                    rs.getString("tablename") + "," + rs.getString("itemtablename") + " ," +
                    rs.getString("alias") + "," + rs.getInt("ISDEPTRELATIVE"));
    }

    // The registry result set is closed here because the rest of the method only builds strings.
    ConnectionManager.close(rs);

    // When nothing is registered, an error XML fragment is returned in place of SQL.
    if (allTables.size() == 0) {
      return "<Error>辅助输入中没有登记的数据库表</Error>";
    }

    for (int x = 0; x < strSqlParams.length; x++) {
      // Fields with a blank value produce no union branch.
      if (!StringTools.isBlankStr(strSqlParams[x][4])) {
        // The text before the first dot of the code reference selects the registry entry; for
        // example "dept.code" looks up key "dept". The reference must contain a dot and the key
        // must be registered.
        String tableInfo = (String) allTables.get(strSqlParams[x][3].substring(0,
            strSqlParams[x][3].indexOf(".")));
        // The limit of 4 keeps the department flag as the whole last part even if earlier parts
        // had extra commas.
        String[] tableParts = tableInfo.split(",", 4);
        strSqlParams[x][0] = tableParts[0];
        strSqlParams[x][1] = tableParts[1];
        strSqlParams[x][5] = tableParts[2];
        strSqlParams[x][6] = tableParts[3];

        // The department filter is added only when the registry flag is "1" and a non-blank
        // deptCode is given; quotes in the code are doubled so the literal stays intact.
        if (strSqlParams[x][6].equals("1") && !deptCode.trim().equals("")) {
          deptRelative = " and b.deptcode = '" + deptCode.replaceAll("'", "''") + "' ";
        }
        else {
          deptRelative = "";
        }

        //拼出Sql
        if (finalSql.length() > 0) {
          finalSql.append(" union ");
        }
        // num counts emitted branches, so only the first emitted branch gets the padding, whatever
        // its position in strSqlParams.
        if(num==0){
          //对于第一个字段，填补
          strSqlParams[x][2] += PADDING;
        }
        // Each branch returns the field alias as a literal plus b.itemname, joining the main table
        // a to the item table b on id and matching the reference "registryAlias.a.alias" and the
        // code value; e.g. reference "dept.code" with value "01" selects the item whose
        // b.code='01'.
        finalSql.append("select '" + strSqlParams[x][2] + "' as fieldAlias ,b.itemname from " +
                        strSqlParams[x][0] + " a ," + strSqlParams[x][1] +
                        " b where a.id=b.id and '" +
                        strSqlParams[x][5] + "' || '.' || a.alias = '" + strSqlParams[x][3] +
                        "' and b.code ='" +
                        strSqlParams[x][4].replaceAll("'", "''") + "'" + deptRelative);
        num++;
      }
    }
    sql = finalSql.toString();
    return sql;
  }

  /**
   * 获得Code的初始值。  包含代码表的字段的值转化为汉字。
   * @param conn Connection
   * @return String 字段及其对应的代码表值。
   * @param fieldInfo Hashtable
   * @param deptCode String 部门编码。
   * @throws Exception
   */
  protected String getCodeXMLValues(Connection conn, Hashtable fieldInfo,
                                    String deptCode) throws Exception {
    // SQL is built first; an empty string means there is nothing to translate.
    String sql = this.getCodeXMLValuesSql(conn, fieldInfo, deptCode);
    StringBuffer xmlResult = new StringBuffer();

    // With no SQL no statement is created, and the result is an empty string.
    if (sql.length() > 0) {
      Statement statement = conn.createStatement();
      ResultSet rs = statement.executeQuery(sql);
      while (rs.next()) {
        // Each row becomes <alias>itemname</alias>, with the alias trimmed and the item name
        // escaped by formatXMLString; a row ("sex","Male") yields <sex>Male</sex>.
        xmlResult.append("<" + rs.getString("fieldAlias").trim() + ">" +
                         formatXMLString(rs.getString("itemname")) +
                         "</" + rs.getString("fieldAlias").trim() + ">");
      }
      ConnectionManager.close(rs);
      ConnectionManager.close(statement);
    }
    return xmlResult.toString();
  }

  /**
   * getValueForSql
   * 获取字段在SQL语句中的表示形式
   * @return String 字段值在SQL中的表示
   */
  private String getValueForSql(TableField aField) throws Exception {
    // Used to put key values straight into the WHERE clause of getUpdateLobSql; a LOB key cannot
    // be written as a literal, so it is rejected.
    if (aField.isLongChar()) {
      throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }

    if (aField.getFieldType() == I_DbConstant.TYPE_CHAR) {
      // Character keys are wrapped in single quotes.
      return "'" + aField.getFieldValue() + "'";
    }
    else if (aField.getFieldType() == I_DbConstant.TYPE_INT || aField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
      // Integer and float keys go in as their text.
      return aField.getFieldValue();
    }
    else {
      // Any other type, such as a date, cannot be used to find the LOB row and raises the same
      // error.
      throw new Exception(aField.getFieldName() + "的数据类型不能作为主键字段");
    }
  }

  private String getUpdateLobSql(TableObject theTable, ArrayList list,
                                 Vector sysFields) throws Exception {
    // Builds "select lob1,lob2 from T where key1=v1 and key2=v2 for update" from the collected LOB
    // fields and the system key fields.
    StringBuffer sqlUpdate = new StringBuffer();
    TableField field = null;
    for (int i = 0; i < list.size(); i++) {
      field = (TableField) list.get(i);
      if (i > 0) {
        sqlUpdate.append(",");
      }
      sqlUpdate.append(field.getFieldName());
    }
    sqlUpdate.insert(0, "select ").append(" from ").append(theTable.getTableName());
    sqlUpdate.append(" where ");
    int j = 0;
    for (int i = 0; i < sysFields.size(); i++) {
      field = (TableField) sysFields.get(i);
      // System fields belonging to another table id are skipped, so only this table's keys reach
      // the WHERE clause.
      if (field.getTable_Id() != theTable.getId()) {
        continue;
      }
      // j counts only the conditions kept, so " and " appears between kept conditions and never at
      // the start.
      if (j > 0) {
        sqlUpdate.append(" and ");
      }
      sqlUpdate.append(field.getFieldName()).append("=").append(getValueForSql(field));
      j++;

    }
    // FOR UPDATE locks the row and lets doWithLobField write through an updatable result set; e.g.
    // table T, LOB content, key id=5 gives "select content from T where id=5 for update".
    sqlUpdate.append(" for update");
    return sqlUpdate.toString();
  }

  /**
   * 保存数据
   * @param conn Connection
   * @param theTable TableObject 数据库表对象
   * @param sysFields Vector：引用型传递参数，该向量将保存其相应的系统字段值
   * @throws Exception
   */
  protected void addUserData(Connection conn, TableObject theTable,
                             Vector sysFields) throws Exception {
    // Set only when this call switched auto-commit off, so only then does it commit or roll back;
    // a caller's open transaction is left alone.
    boolean isNewTransaction = false;
    //记录已处理的字段名称
    Hashtable tempTable = new Hashtable();
    // The statement is prepared on the conn parameter, while the transaction calls below use the
    // inherited this.conn field.
    PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
    ArrayList list = new ArrayList();
    try {
      // Tables with LOB columns run the insert and the later LOB writes in one transaction, so a
      // failed LOB write also undoes the insert.
      if (theTable.isHaveBlobField() || theTable.isHaveClobField()) {
        if (this.conn.getAutoCommit() == true) {
          this.conn.setAutoCommit(false);
          isNewTransaction = true;
        }
      }
      //处理数据表中非系统字段
      for (int k = 0; k < theTable.length(); k++) {
        //得到数据
        TableField theField = theTable.get(k);
        //字段值为空且设定了规则时，按规则生成值
        if (theField.isEmptyValue() &&
            !theField.getCheckString().trim().equals("")) {
          //根据字段的设定自己生成规则
          theField.setFieldValue(generateValueByRule(conn, theTable, theField));
        }

        //本程序对各字段只作一次运算
        if (!tempTable.contains(theField.getFieldName())) {
          // LOB fields with status 1 are kept aside; they are not bound here but written after the
          // insert in doWithLobField.
          if(theField.isLobField() && theField.getStatus() == 1){
            list.add(theField);
          }

          //如果用户设定了索引号，则将使用新的直接SQL语句赋值
          if (theField.getUsingIndex() != 0) {
            //标志该字段已被处理
            tempTable.put(theField.getFieldName(), " ");
            //设置预处理语句对象
            switch (theField.getFieldType()) {
            // A field with usingIndex 0 is not a placeholder in the statement and is skipped. Type
            // code 1 is bound with setInt, and an empty value with an INTEGER null.
            case 1:
              if (!theField.isEmptyValue()) {
                ps.setInt(theField.getUsingIndex(), theField.toNumber());
              }
              else {
                //空值的处理
                ps.setNull(theField.getUsingIndex(), java.sql.Types.INTEGER);
              }
              break;
            // Codes 8 and 128 are both parsed by StringTools.stringToTimestamp and bound as
            // timestamps; an empty value is bound as a DATE null.
            case 8:
            case 128:
              if (!theField.isEmptyValue()) {
                ps.setTimestamp(theField.getUsingIndex(),
                                StringTools.
                                stringToTimestamp(theField.getFieldValue()));
              }
              else {
                ps.setNull(theField.getUsingIndex(), java.sql.Types.DATE);
              }
              break;
            // Code 256 is bound as a double through toFloat.
            case 256:
              if (!theField.isEmptyValue()) {
                ps.setDouble(theField.getUsingIndex(), theField.toFloat());
              }
              else {
                ps.setNull(theField.getUsingIndex(), java.sql.Types.FLOAT);
              }
              break;
            // Every other code is bound as a string, or as a VARCHAR null when empty.
            default:
              if (theField.isEmptyValue()) {
                ps.setNull(theField.getUsingIndex(), java.sql.Types.VARCHAR);
              }
              else {
                ps.setString(theField.getUsingIndex(), theField.getFieldValue());
              }
              break;
            }
          }
        }
      }
      //处理系统字段。系统字段
      for (int k = 0; k < theTable.sysLength(); k++) {
        // System fields are always bound, whatever their usingIndex, at the index each one
        // carries.
        TableField theField = theTable.getSysField(k);
        //以下语句处理当字段都不能为空，而且自身又有规则的情况
        if (theField.isEmptyValue() &&
            !theField.getCheckString().trim().equals("")) {
          //根据字段的设定自己生成规则
          String strValue = generateValueByRule(conn, theTable, theField);
          // The generated value is stored back in the field, so sysFields and the LOB row lookup
          // see the real key.
          theField.setFieldValue(strValue);
        }

        if (!theField.isEmptyValue()) {
          // Integer system fields are bound with setInt, float ones with setDouble of toNumber.
          if ( (theField.getFieldType() == I_DbConstant.TYPE_INT) ||
              (theField.getFieldType() == I_DbConstant.TYPE_FLOAT)) {
            if (theField.getFieldType() == I_DbConstant.TYPE_INT) {
              ps.setInt(theField.getUsingIndex(), theField.toNumber());
            }
            else if (theField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
              ps.setDouble(theField.getUsingIndex(), theField.toNumber());
            }

          }
          else {
            // Date system fields go through StringTools.stringToDate and setDate, so only the date
            // part is bound.
            if (theField.isDate()) {
              ps.setDate(theField.getUsingIndex(),
                         StringTools.stringToDate(theField.getFieldValue()));
            }
            else {
              ps.setString(theField.getUsingIndex(), theField.getFieldValue());
            }
          }
        }
        else {
          // An empty system field is allowed only when checkNull accepts it; otherwise the error
          // is raised before execute, so nothing is written.
          if (!this.checkNull(theField)) {
            throw new Exception("表[" + theTable.getBusinessName() + ",别名" +
                                theTable.getAlias() + "]的系统字段[" +
                                theField.getCnFieldName() + "]未能赋值！");
          }
        }
        // Each system field, filled or allowed to be empty, is appended for the caller and for the
        // LOB lookup below.
        if (sysFields != null) {
          sysFields.add(theField);
        }
      }
      // The insert must run before the LOB step, because the FOR UPDATE select has to find the new
      // row.
      ps.execute();
      // The LOB step needs sysFields to build its WHERE clause, so when the caller passes null the
      // LOB values are not written.
      if(list.size()>0 && sysFields != null){
        doWithLobField(theTable, list, sysFields);
      }
      ConnectionManager.close(ps);
      if ( (theTable.isHaveBlobField() || theTable.isHaveClobField()) &&
          isNewTransaction) {
        // Commit happens only after the LOB writes, then auto-commit is restored for the shared
        // connection.
        this.conn.commit();
        this.conn.setAutoCommit(true);
      }
    }
    catch (Exception ex) {
      // Rollback is limited to a transaction this call started, and the original exception is
      // rethrown unchanged.
      if (isNewTransaction) {
        this.conn.rollback();
        this.conn.setAutoCommit(true);
      }
      throw ex;
    }
  }

  /**
   * 处理更新数据。
   * @param conn Connection
   * @param theTable TableObject: 数据库表对象
   * @param sysFields Vector: 保存已赋值的系统字段
   * @throws Exception
   */
  protected void updateUserData(Connection conn, TableObject theTable,
                                Vector sysFields) throws Exception {
    // The statement comes from the table's operation SQL, whose placeholders the usingIndex values
    // below point to.
    PreparedStatement ps = conn.prepareStatement(theTable.getOperationSQL());
    Hashtable tempTable = new Hashtable();
    TableField theField = null;
    // Same transaction rule as addUserData: only a transaction opened here is committed or rolled
    // back here.
    boolean isNewTransaction = false;
    ArrayList list = new ArrayList();
    try {
      if (theTable.isHaveBlobField() || theTable.isHaveClobField()) {
        if (this.conn.getAutoCommit() == true) {
          this.conn.setAutoCommit(false);
          isNewTransaction = true;
        }
      }
      //处理UserData里的字段,用户字段
      for (int k = 0; k < theTable.length(); k++) {
        //得到数据
        theField = theTable.get(k);
        //本程序对各字段只作一次运算
        if (!tempTable.contains(theField.getFieldName())) {
          // LOB fields with status 1 are collected for doWithLobField after the update.
          if(theField.isLobField() && theField.getStatus() == 1){
            list.add(theField);
          }
          tempTable.put(theField.getFieldName(), " ");
          // Fields without a placeholder index are marked and skipped.
          if (theField.getUsingIndex() == 0) {
            continue;
          }
          switch (theField.getFieldType()) {
          // Code 1 is bound as an integer or an INTEGER null.
          case 1:
            if (theField.isEmptyValue()) {
              ps.setNull(theField.getUsingIndex(), java.sql.Types.INTEGER);
            }
            else {
              ps.setInt(theField.getUsingIndex(), theField.toNumber());
            }
            break;
          case 8:
          case 128:
            if (!theField.isEmptyValue()) {
              // Date values are first normalised by formatTheDatetoString, stored back in the
              // field, and then parsed into a timestamp.
              theField.setFieldValue(formatTheDatetoString(theField.
                  getFieldValue()));
              ps.setTimestamp(theField.getUsingIndex(),
                              StringTools.
                              stringToTimestamp(theField.getFieldValue()));
            }
            else {
              ps.setNull(theField.getUsingIndex(), java.sql.Types.DATE);
            }
            break;
          case 256:
            // Code 256 is bound as a double or a FLOAT null.
            if (theField.isEmptyValue()) {
              ps.setNull(theField.getUsingIndex(), java.sql.Types.FLOAT);
            }
            else {
              ps.setDouble(theField.getUsingIndex(), theField.toFloat());
            }

            break;
          default:
            // Other codes are bound with setString directly, without the empty-value check used
            // above.
            ps.setString(theField.getUsingIndex(), theField.getFieldValue());
          }
        }
      }
      //处理系统字段
      for (int k = 0; k < theTable.sysLength(); k++) {
        //得到数据
        theField = theTable.getSysField(k);
        // Only system fields with a value are bound and added to sysFields; empty ones are checked
        // by checkNull and stay out of the vector.
        if (!theField.isEmptyValue()) {
          if ( (theField.getFieldType() == I_DbConstant.TYPE_INT) ||
              (theField.getFieldType() == I_DbConstant.TYPE_FLOAT)) {
            if (theField.getFieldType() == I_DbConstant.TYPE_INT) {
              ps.setInt(theField.getUsingIndex(), theField.toNumber());
            }
            else if (theField.getFieldType() == I_DbConstant.TYPE_FLOAT) {
              ps.setDouble(theField.getUsingIndex(), theField.toNumber());
            }
          }
          else {
            // Non-numeric system fields, dates included, are bound as plain strings here.
            ps.setString(theField.getUsingIndex(), theField.getFieldValue());
          }
          if (sysFields != null) {
            sysFields.add(theField);
          }
        }
        else {
          if (!this.checkNull(theField)) {
            throw new Exception("表[" + theTable.getBusinessName() + ",别名" +
                                theTable.getAlias() + "]的系统字段[" +
                                theField.getCnFieldName() + "]未能赋值！");
          }
        }
      }

      // The update runs first; the LOB step then selects the same row by the system field values
      // collected above.
      ps.execute();
      ConnectionManager.close(ps);
      if(list.size()>0){
        doWithLobField(theTable, list, sysFields);
      }
      // Commit and auto-commit restore happen only after the LOB writes succeed.
      if (isNewTransaction) {
       this.conn.commit();
       this.conn.setAutoCommit(true);
        }
    }
    catch (Exception ex) {
      if (isNewTransaction) {
        this.conn.rollback();
        this.conn.setAutoCommit(true);
      }
      throw ex;
    }
  }

  /**
   * 处理添加或更新记录字段中的 BLOB字段或CLOB字段
   * @param theTable
   * @param list
   * @param sysFields
   */
  private void doWithLobField(TableObject theTable, ArrayList list,
                              Vector sysFields) throws Exception {
    // The configured connection type is passed to the Tools LOB writers, which take it as an
    // argument.
    int oraConnState = Configuration.getInstance().getDataBaseConnType();
    String sql = getUpdateLobSql(theTable, list, sysFields);
    // An updatable, forward-only result set is needed for the saveOracle* calls and updateRow.
    Statement statement = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,
                                               ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = statement.executeQuery(sql);
    // Only the first matching row is written; if the key matches no row, the LOB values are
    // silently not stored.
    if (rs.next()) {
      TableField field = null;
      for (int i = 0; i < list.size(); i++) {
        field = (TableField) list.get(i);
        // BLOB fields take their bytes from getByteValue and CLOB fields their text from
        // getFieldValue; other types in the list are passed over.
        if (field.getFieldType() == I_DbConstant.TYPE_BLOB) {
          Tools.saveOracleBlob(rs, field.getFieldName(), field.getByteValue(), oraConnState);
        }
        else if (field.getFieldType() == I_DbConstant.TYPE_CLOB) {
          Tools.saveOracleClob(rs, field.getFieldName(), field.getFieldValue(), oraConnState);
        }
      }
      // updateRow pushes all LOB changes of the row in one call.
      rs.updateRow();
    }
  }

  /**
   * 转化SQL语句变成统计语句。
   * @param sql String
   * @return String
   */
  protected String parseToCountSql(String sql) {
    StringBuffer sqlBuf = new StringBuffer();
    int pos = -1;
    // pos receives the index of the first " union " (case-insensitive) inside the condition, and
    // the flag tells whether there is one.
    boolean isNotIncUnion = (pos = sql.toLowerCase().indexOf(" union ")) == -1;
    if (isNotIncUnion) {
      //不包含Union的SQL
      sqlBuf.append(sql);
      // Without a union, the select list is cut off and replaced by count(*): "select a,b from t
      // where x" becomes "select count(*) from t where x".
      sqlBuf.delete(0, sqlBuf.indexOf(" from "));
      sqlBuf.insert(0, "select count(*)");
    }
    else {
      int pos0 = sql.toLowerCase().indexOf(" from ");
      // lastIndexOf from the union position back finds the last " from " before it; if that is the
      // first one, the union query has no nested FROM before the union.
      if (sql.toLowerCase().lastIndexOf(" from ", pos) == pos0) {
        //union之前只有一个from
        sqlBuf.append("select count(*) from (").append(sql).append(") x");
      }
      else {
        //union之前有多个from
        sqlBuf.append(sql);
        // Otherwise only the select list before the first " from " is replaced, so the query may
        // return one count row per union branch; makeQuery adds those rows up.
        sqlBuf.delete(0, sqlBuf.indexOf(" from "));
        sqlBuf.insert(0, "select count(*)");
      }
    }
    return sqlBuf.toString();
  }

  protected void doUnionFieldStatistic(ListObjectPara paraObject,
                                       String baseSql) throws Exception {
    ListObject listObject = paraObject.getListObject();
    Statement statement = null;
    ResultSet rs = null;
    for (int i = 0; i < listObject.length(); i++) {
      //循环处理
      if (listObject.get(i).getStatMethod() != 2) {
        continue;
      }
      int type = -1;
      long lgValue = 0;
      BigDecimal bigValue = new BigDecimal(0);
      StringBuffer sqlBuf = new StringBuffer();
      // findStaticFieldName maps the entry's alias to the expression to sum in baseSql.
      String fnName = findStaticFieldName(listObject.get(i).getFieldAlias(), baseSql);
      // The field type is selected as a literal column tp, so each result row carries back how to
      // add up its value: "select 256 as tp, sum(amt) as value from (baseSql) x".
      sqlBuf.append("select ").append(listObject.get(i).getFieldType()).
          append(" as tp, sum(").append(fnName).append(") as value").
          append(" from (").append(baseSql).append(") x");
      // Each entry gets its own statement and query.
      statement = conn.createStatement();

      rs = statement.executeQuery(sqlBuf.toString());
      QueryListContext context = paraObject.getContext();
      while (rs.next()) {
        // The type is taken from the first row and reused for the rest.
        if (type == -1) {
          type = rs.getInt("tp");
        }
        // Type 1 sums are added as longs; type 256 sums as BigDecimal, with null sums skipped.
        if (type == 1) {
          lgValue += rs.getLong("value");
        }
        else if (type == 256 && rs.getBigDecimal("value") != null) {
          bigValue = bigValue.add(rs.getBigDecimal("value"));
        }
      }
      if (type == 1) {
        // The total is stored in the context under "$count_" plus the entry's list position, e.g.
        // entry 3 gives "$count_3"; any other type stores nothing.
        context.put( (new StringBuffer("$count_")).append(i).toString(), new Long(lgValue));
      }
      else if (type == 256) {
        context.put( (new StringBuffer("$count_")).append(i).toString(), bigValue);
      }
    }
  }

  /**
   * 根据查询对象查询数据库，而且返回查询结果。
   * @param paraObject ListObjectPara
   *    包括：
   *    1、页面大小
   *    2、查询Sql
   *    3、排序字段
   *  返回值：
   *    1、总记录数
   *    2、总页数目
   *    3、当前页的查询结果
   *
   * @return ListResult
   * @throws Exception
   */
  public ListResult makeQuery(ListObjectPara paraObject) throws Exception {
    // Fills a ListResult with the paging info, totals and current page rows for a list template.
    ListResult listResult = new ListResult();
    int totalRecords = 0;
    int totalPages = 0;
    int startPos = 0;
    StringBuffer sqlBuf = new StringBuffer(paraObject.getQuerySql());
    Statement statement = conn.createStatement();
    ResultSet rs = null;

    ListObject listObject = paraObject.getListObject();
    // Template id, current page and page size are copied before querying, so they are set even if
    // the query fails.
    listResult.setTemp_Id(listObject.getTemp_Id());

    listResult.setCurrentPage(paraObject.getCurrentPage());
    listResult.setPageSize(listObject.getPageSize());
    try {
      // Statistic method bits: bit value 2 asks for field statistics over the base query, bit
      // value 1 for record counts.
      if ( (listObject.getStatMethod() & 2) == 2) {
        doFieldStatistic(paraObject, sqlBuf.toString());
      }

      //处理分页统计
      if (paraObject.getListStyle() == 1 ||
          (listObject.getStatMethod() & 1) == 1) {
        //数目计算
        rs = statement.executeQuery(parseToCountSql(paraObject.getQuerySql()));
        // All count rows are added up, since parseToCountSql can yield one row per union branch; a
        // row whose value cannot be read is skipped.
        while (rs.next()) {
          try {
            totalRecords += rs.getInt(1);
          }
          catch (Exception ex) {
          }
        }
        // Field counts reuse the total already computed instead of running another count.
        if ( (listObject.getStatMethod() & 1) == 1) {
          doFieldCount(paraObject, totalRecords);
        }
        listResult.setTotalRecord(totalRecords);

        //分页。
        if (listObject.getListStyle() == 1) {
          // When paging is on and no page size is set, 12 is used.
          if (paraObject.getPageSize() == 0) {
            paraObject.setPageSize(12);
          }
          // Ceiling division: 25 records at 12 per page gives 2 with remainder 1, so 3 pages; 0
          // records gives 0 and is then raised to 1.
          if (totalRecords % paraObject.getPageSize() == 0) {
            totalPages = totalRecords / paraObject.getPageSize();
          }
          else {
            totalPages = totalRecords / paraObject.getPageSize() + 1;
          }
          if (totalPages == 0) {
            totalPages = 1;
          }
          listResult.setTotalPage(totalPages);
        }
      }

      //用户定制的排序方式
      if (!paraObject.getOtherSortField().equals("")) {
        // A user-chosen sort wins over the template's order fields; the ordered query is wrapped
        // so rowNum is given out after the ORDER BY, as Oracle assigns rownum before sorting in
        // the same query.
        sqlBuf.append(" order by ").append(paraObject.getOtherSortField());
        sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(") a");
      }
      else if (!paraObject.getOrderFields().equals("")) {
        //按查询要求来。
        sqlBuf.append(" order by ").append(paraObject.getOrderFields());
        sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(") a");
      }
      else {
        // With no ordering, rowNum is inserted right after the leading "select ", assuming the
        // query begins with those seven characters.
        sqlBuf.insert( ("select ").length(), "rowNum as row_Num,");
      }
      // Paging wraps the query once more; page 3 with size 12 and no extra lines keeps rows with
      // row_Num 25 to 36, and getAddResultLine widens the upper bound.
      if (paraObject.getPageSize() > 0) {
        if (paraObject.getCurrentPage() >= 1) {
          startPos = (paraObject.getCurrentPage() - 1) *
              paraObject.getPageSize();
        }
        // A current page below 1 leaves startPos at 0, so the first page is returned.
        if (startPos < 0) {
          startPos = 0;
        }
        sqlBuf.insert(0, "select a.* from (").append(
            ") a where row_Num>").append(startPos).append(" and row_Num<=").
            append(startPos + paraObject.getPageSize() +
                   paraObject.getAddResultLine());
      }
      // When the template asks for it, the final SQL is printed to standard output.
      if (paraObject.isPrintSql()) {
        System.out.println("模板[ID:" + paraObject.getTemp_Id() +
                           "]执行的SQL为:" +
                           sqlBuf.toString());
      }
      rs = statement.executeQuery(sqlBuf.toString());
      // A page size of 0 means no paging; it is raised to MAX_PAGE_SIZE before
      // setQueryObjectValues reads the rows.
      if (paraObject.getPageSize() == 0) { //不分页的
        paraObject.setPageSize(I_DbConstant.MAX_PAGE_SIZE);
      }
      setQueryObjectValues(rs, listResult, paraObject);
    }
    catch (Exception ex) {
      // Any failure is printed with the SQL and replaced by a generic "query error" exception
      // without the original cause.
      ex.printStackTrace();
      System.out.println("模板[ID:" + paraObject.getTemp_Id() +"]查询出错,查询SQL为:" + sqlBuf.toString());
      throw new Exception("查询出错");
    }
    finally {
      // The last result set and the statement are closed on both paths; the connection stays open.
      ConnectionManager.close(rs);
      ConnectionManager.close(statement);
    }

    return listResult;
  }

  /**
   * 判断字段是否为大字段
   * @param fieldType String
   * @return boolean
   */
  protected boolean isClob(String fieldType) {
    // Blank types are not large text.
    if (StringTools.isBlankStr(fieldType)) {
      return false;
    }
    // The text between the first "(" and the last character is taken as the length:
    // "varchar(4000)" gives 4000 and true, "varchar(200)" gives false, and a type without
    // parentheses loses only its last character and fails the integer test.
    String type = fieldType.substring(fieldType.indexOf("(") + 1);
    type = type.substring(0, type.length() - 1);
    if (!StringTools.isInteger(type)) {
      return false;
    }
    if (Integer.parseInt(type, 10) >= 4000) {
      return true;
    }
    else { //该字段不是大字段，作普通String对待
      return false;
    }
  }

  /**
   * 由于Clob长度跟链接状态有关，所以在结果集中的读取须特殊读取方式。
   * @param rs ResultSet
   * @param index int
   * @return String
   */
  protected String getClobValue(ResultSet rs, int index) {
    try {
      // Any read failure is printed and returned as "", the same as an empty value.
      return Tools.readFromClob(rs.getClob(index));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return "";
    }
  }

  /**
   * 由于Clob长度跟链接状态有关，所以在结果集中的读取须特殊读取方式。
   * @param rs ResultSet
   * @param fieldName String
   * @return String
   */
  protected String getClobValue(ResultSet rs, String fieldName) {
    try {
      // Same as the index form but reads the column by name; errors also become "".
      return Tools.readFromClob(rs.getClob(fieldName));
    }
    catch (Exception ex) {
      ex.printStackTrace();
      return "";
    }
  }

  /**
   * 按分页对象查询数据库，设置总记录数和总页数，并返回当前页的结果集。
   * @param pagination Pagination
   * @return ResultSet
   * @throws Exception
   */
  public ResultSet makeQuery(Pagination pagination) throws Exception {
    // Counts the records, sets total records and pages on the Pagination, and returns the open
    // result set of the current page.
    int totalRecords = 0;
    int totalPages = 0;
    int startPos = 0;
    int pos = -1;
    String sqlField = null;
    String sql = pagination.getQuerySql();
    Statement statement = conn.createStatement();
    ResultSet rs = null;
    //剥离Select
    pos = sql.indexOf(" from ");
    sqlField = sql.substring("select ".length(), pos);
    sql = sql.substring(pos, sql.length());
    sql = "select count(*) " + sql;
    try {
      rs = statement.executeQuery(sql);
      // Only one count row is read; if it cannot be read, totalRecords stays 0 and the total
      // record count is left unset.
      if (rs.next()) {
        try {
          totalRecords = rs.getInt(1);
          pagination.setTotalRecord(totalRecords);
        }
        catch (Exception ex) {
        }
      }
      // Ceiling division as in the list query: 30 records at 10 per page gives 3 pages, and 0
      // records gives 1 page.
      if (totalRecords % pagination.getPageSize() == 0) {
        totalPages = totalRecords / pagination.getPageSize();
      }
      else {
        totalPages = totalRecords / pagination.getPageSize() + 1;
      }
      if (totalPages == 0) {
        totalPages = 1;
      }
      pagination.setTotalPage(totalPages);

      sql = pagination.getQuerySql();

      // With order fields, the ordered query is wrapped so rowNum follows the sort; a page size of
      // -1 means no paging and skips the wrapper.
      if (!pagination.getOrderFields().equals("")) {
        sql += " order by " + pagination.getOrderFields();
        if (pagination.getPageSize() != -1) {
          sql = "select a.*,rowNum as row_Num from (" + sql + ") a";
        }
      }
      else {
        if (pagination.getPageSize() != -1) {
          //如果没有设定排序字段，则使用rowNum为排序字段。
          sql = sql.replaceFirst("select ", "select rowNum as row_Num,");
        }
      }

      // Page 2 at 10 per page keeps rows 11 to 20; a current page below 1 starts at the first row.
      if (pagination.getPageSize() != -1) {
        if (pagination.getCurrentPage() >= 1) {
          startPos = (pagination.getCurrentPage() - 1) *
              pagination.getPageSize();
        }
        if (startPos < 0) {
          startPos = 0;
        }
        // The outer select reuses the original select list, so row_Num is not among the returned
        // columns.
        sql = "select " + sqlField + " from (" + sql +
            ") a where row_Num>" + startPos + " and row_Num<=" +
            (startPos + pagination.getPageSize());
      }
      // The result set is returned open; the caller owns it and its statement, which
      // rs.getStatement() reaches.
      rs = statement.executeQuery(sql);
      return rs;
    }
    catch (Exception ex) {
      ex.printStackTrace();
      throw new Exception("查询出错");
    }
  }

  public int delDataByFieldAlias(String fieldAlias, String ids) {
    int state = 0;
    String tableName = null;
    String pkField = null;
    String alias = null;
    String sql = null;
    PreparedStatement ps = null;
    // fieldAlias has the form "tableAlias.pkColumn".
    int pos = fieldAlias.indexOf(".");
    String[] arrDelIds = null;
    // Blank ids return 0 without touching the database; a missing dot or an unknown table alias
    // returns -1.
    if (StringTools.isBlankStr(ids)) {
      return 0;
    }
    if (pos == -1) {
      return -1;
    }
    else {
      alias = fieldAlias.substring(0, pos);
      pkField = fieldAlias.substring(pos + 1);
    }
    tableName = ObjectCache.getInstance().getTableNameByAlias(alias);
    if (tableName == null) {
      return -1;
    }
    // Table and key column names are put into the SQL text, while each id value is bound as the
    // single parameter.
    sql = "delete from " + tableName + " where " + pkField + "=?";

    // ids is comma-separated; an entry starting with a quote loses its first and last character
    // and is bound as a string ("'A01'" gives A01), and every other entry is parsed as an int, so
    // "3,'A01'" deletes two rows.
    arrDelIds = ids.split(",");
    try {
      // All deletes run in one transaction with one commit; any failure rolls back every delete
      // and returns -1.
      ConnectionManager.setAutoCommit(conn, false);
      ps = conn.prepareStatement(sql);
      for (int i = 0; i < arrDelIds.length; i++) {
        if (arrDelIds[i].startsWith("'")) {
          ps.setString(1, arrDelIds[i].substring(1, arrDelIds[i].length() - 1));
        }
        else {
          ps.setInt(1, Integer.parseInt(arrDelIds[i]));
        }
        ps.execute();
      }
      conn.commit();
      ConnectionManager.setAutoCommit(conn, true);
      return state;
    }
    catch (Exception ex) {
      state = -1;
      ex.printStackTrace();
      ConnectionManager.rollback(conn);
    }
    finally {
      ConnectionManager.close(ps);
      // The statement is closed and auto-commit restored whether the deletes succeeded or not.
      ConnectionManager.setAutoCommit(conn, true);
    }
    return state;
  }

  /**
   * 取得下一个序号的SQL语句
   * @param fieldName String
   * @param subfixSql StringBuffer
   * @return String
   */
  public String getNextIdSql(String fieldName, StringBuffer subfixSql) {
    // Prepends the select to the caller's buffer, which must start with the FROM part; Nvl makes
    // an empty table give 1. The buffer itself is changed.
    return subfixSql.insert(0,
                            "select Nvl(max(" + fieldName +
                            "),0)+1 as " + fieldName).toString();
  }

  /**
   * 邮递不固定字段表中的数据
   * @param systemFields UnfixedField[] 系统字段数组,即主关联字段
   * @param sequence UnfixedField 序号字段
   * @param fields UnfixedField[] 不定长字段数组
   * @throws Exception
   */
  public void postUnfixedTableData(UnfixedField[] systemFields,
                                   UnfixedField sequence,
                                   UnfixedField[] fields) throws Exception {
    // When any field is an upload control, the update SQL depends on each row's values and is
    // rebuilt per row below.
    boolean isHaveUpload = isIncludeUnfixUpload(fields);
    PreparedStatement psAdd = null;
    PreparedStatement updateStatement = null;
    ObjectCache cache = ObjectCache.getInstance();
    //由于该SQL是预处理语句。故返回的内容是两组。
    //0下标表示更新数据。1下标表示更新大字段。只有同时不为空，才表示需要进行相关处理。
    String[] addSql = null;
    String[] updateSql = null;
    // The sequence field's alias "tableAlias.field" gives the table through the object cache.
    int pos = sequence.getFieldAlias().indexOf(".");
    String alias = null;
    String tableName = null;
    // The row count comes from the sequence field's values; zero rows means nothing is posted.
    int lines = sequence.valuesLength();
    if (lines == 0) {
      return;
    }
    IntegerSequence intSequence = null;
    if (pos == -1) {
      throw new Exception("非法的字段别名[" + sequence.getFieldAlias() +"]");
    }
    alias = sequence.getFieldAlias().substring(0, pos);
    tableName = cache.getTableNameByAlias(alias);
    if (tableName == null) {
      throw new Exception("未定义表别名[" + alias +"]对应的数据库表");
    }
    // Integer sequence fields draw new ids from the cached IntegerSequence; character ones get a
    // GUID in addUnfixData.
    if (sequence.getFieldType() == I_DbConstant.TYPE_INT) {
      intSequence = cache.getIntegerSequence(tableName, sequence.getFieldName());
    }
    //处理修改，新增记录
    for (int i = 0; i < lines; i++) {
      // A blank sequence value marks a new line to insert; any other value is the key of an
      // existing line to update.
      if (StringTools.isBlankStr(sequence.getValue(i))) {
        //序号为空的行作新增处理
        if (addSql == null) { //新增处理
          addSql = getUnfixedTableAddSql(systemFields, sequence, fields,
                                         tableName);
          psAdd = conn.prepareStatement(addSql[0]);
        }
        // Lines whose fields are all empty are not inserted.
        if (!isUnfixLineAllEmpty(fields, i)){
          addUnfixData(psAdd, systemFields, sequence, fields, intSequence, i);
          // The LOB select runs after the insert and binds the sequence value that addUnfixData
          // just stored on this line.
          if (addSql != null && addSql[1] != null) {
            doWithUnfixTableLobField(addSql[1], systemFields, sequence, fields,
                                     i, true);
          }
        }
      }
      else { //更新
        // Without uploads the update SQL is built once from the first updated line; with uploads
        // it is rebuilt for each line, because empty upload fields are left out.
        if (updateSql == null || isHaveUpload) {
          updateSql = getUnfixedTableUpdateSql(systemFields, sequence, fields,
                                               tableName,
                                               i);
        }
        if (isHaveUpload) {
          // With uploads, a new statement is prepared for each line whose update SQL is not blank;
          // a blank update means the line has only LOB columns to write.
          if (!StringTools.isBlankStr(updateSql[0])) {
            updateStatement = conn.prepareStatement(updateSql[0]);
            updateUnfixData(updateStatement, systemFields, sequence, fields,
                            i, 2);
          }
        }
        else {
          // Without uploads, the one statement is prepared once and reused for every updated line.
          if (updateStatement == null) {
            updateStatement = conn.prepareStatement(updateSql[0]);
          }
          if (updateStatement != null) {
            updateUnfixData(updateStatement, systemFields, sequence, fields, i, 2);
          }
        }
        // When the line has LOB columns, they are first reset and then written from the line's
        // values.
        if (!StringTools.isBlankStr(updateSql[1])) {
            //先清空有内容的大字段
            emptyLobContent(tableName, systemFields, sequence, fields, i);
            //然后处理大字段
          doWithUnfixTableLobField(updateSql[1], systemFields, sequence, fields,
                                   i, false);
        }
      }
    }
  }

  /**
   * 将有内容的大字段设置成初始值
   * @param tableName String
   * @param system UnfixedField[]
   * @param sequence UnfixedField
   * @param fields UnfixedField[]
   * @param lineIndex int
   * @throws Exception
   */
  private void emptyLobContent(String tableName, UnfixedField[] system,
                               UnfixedField sequence, UnfixedField[] fields,
                               int lineIndex) throws Exception {
    StringBuffer sqlBuf = new StringBuffer();
    StringBuffer condition = new StringBuffer();
    for (int i = 0; i < fields.length; i++) {
      // Only LOB columns are considered.
      if (fields[i].getFieldType() != I_DbConstant.TYPE_CLOB &&
          fields[i].getFieldType() != I_DbConstant.TYPE_BLOB) {
        continue;
      }
      // LOB columns with a value on this line are reset to Empty_Blob() or Empty_Clob() before new
      // content is written.
      if (fields[i].getFormControlType() == 11 ?
          !fields[i].isEmptyValue(lineIndex) : !fields[i].isEmptyValue(lineIndex)) {
        if (sqlBuf.length() > 0) {
          sqlBuf.append(",");
        }
        sqlBuf.append(fields[i].getFieldName()).append("=");
        if (fields[i].getFieldType() == I_DbConstant.TYPE_BLOB) {
          sqlBuf.append("Empty_Blob()");
        }
        else if (fields[i].getFieldType() == I_DbConstant.TYPE_CLOB) {
          sqlBuf.append("Empty_Clob()");
        }
      }
    }
    // The statement takes the form "Update T set doc=Empty_Clob() where m=? and seq=?", with the
    // system fields first and the sequence last.
    if (sqlBuf.length() > 0) {
      sqlBuf.insert(0, " set ");
      sqlBuf.insert(0, tableName);
      sqlBuf.insert(0, "Update ");
      if (system != null) {
        for (int i = 0; i < system.length; i++) {
          if (condition.length() > 0) {
            condition.append(" and ");
          }
          condition.append(system[i].getFieldName()).append("=?");
        }
      }
      if (sequence != null) {
        if (condition.length() > 0) {
          condition.append(" and ");
        }
        condition.append(sequence.getFieldName()).append("=?");
      }
      sqlBuf.append(" where ").append(condition);
      PreparedStatement statement = conn.prepareStatement(sqlBuf.toString());
      int fIndex = 0;
      if (system != null) {
        for (int i = 0; i < system.length; i++) {
          setStatementValue(statement, system[i], ++fIndex, 0);
        }
      }
      if (sequence != null) {
        setStatementValue(statement, sequence, ++fIndex, lineIndex);
      }
      // Runs only when at least one LOB column has a value on the line.
      statement.execute();
    }
  }

  /**
   * 处理不固定表单中的大字段内容。
   * @param sql String 大字段处理SQL
   * @param systemFields UnfixedField[]：主关联字段，系统字段。
   * @param sequence UnfixedField    
   * @param fields UnfixedField[]
   * @param j int
   * @throws Exception
   */
  private void doWithUnfixTableLobField(String sql,
                                        UnfixedField[] systemFields,
                                        UnfixedField sequence,
                                        UnfixedField[] fields, int j,
                                        boolean isAdd) throws Exception {
    int oraConnState = Configuration.getInstance().getDataBaseConnType();
    // An updatable result set is required so the LOB writers and updateRow can change the selected
    // row.
    PreparedStatement ps = conn.prepareStatement(sql,
        ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE);
    ResultSet rs = null;
    //参数索引计数
    int fIndex = 0;

    //设置参数
    if (systemFields != null) {
      for (int i = 0; i < systemFields.length; i++) {
        setStatementValue(ps, systemFields[i], ++fIndex, 0);
      }
    }
    // The sequence is bound by type: integer text is parsed, character text is bound as is, and
    // any other type is rejected.
    if (sequence.getFieldType() == I_DbConstant.TYPE_INT) {
      fIndex++;
      ps.setInt(fIndex, Integer.parseInt(sequence.getValue(j)));
    }
    else if (sequence.getFieldType() == I_DbConstant.TYPE_CHAR) {
      fIndex++;
      ps.setString(fIndex, sequence.getValue(j));
    }
    else {
      throw new Exception("序号字段只能是整数或字符型");
    }
    // At most one row is expected; when none matches, nothing is written.
    rs = ps.executeQuery();
    if (rs.next()) {
      // rsIndex walks the selected columns in order, so the fields must be visited in the same
      // order and with the same skips used to build the select list.
      int rsIndex = 1;
      for (int i = 0; i < fields.length; i++) {
        // For updates, empty upload controls are skipped, matching getUnfixedTableUpdateSql, which
        // left them out of the select list.
        if (isAdd == false) {
          //不是新增
          if (fields[i].getFormControlType() == 11 &&
              fields[i].isEmptyValue(j) == true) {
            continue;
          }
        }
        if (fields[i].getFieldType() == I_DbConstant.TYPE_CLOB) {
          Tools.saveOracleClob(rs, rsIndex++,
                               fields[i].getValue(j),
                               oraConnState);
        }
        else if (fields[i].getFieldType() == I_DbConstant.TYPE_BLOB) {
          Tools.saveOracleBlob(rs, rsIndex++,
                               fields[i].getBytesValue(j),
                               oraConnState);
        } else if (fields[i].isExtendField() && fields[i].getRelatedField() != null){
          if (fields[i].getRelatedField().isEmptyValue(j) == false){
            rs.updateString(rsIndex++, fields[i].getValue(j));
          }
        }
      }
      // All column changes of the row are saved in one updateRow.
      rs.updateRow();
    }
  }

  /**
   * getUnfixedTableUpdateSql
   *
   * @param system UnfixedField[]
   * @param sequence UnfixedField
   * @param fields UnfixedField[]
   * @return String[]
   */
  private String[] getUnfixedTableUpdateSql(UnfixedField[] system,
                                            UnfixedField sequence,
                                            UnfixedField[] fields,
                                            String tableName, int lines) throws
      Exception {

    StringBuffer lobUpdateSql = new StringBuffer();
    StringBuffer updateSql = new StringBuffer();
    // Builds, for the line at index lines, a scalar UPDATE and a LOB SELECT ... FOR UPDATE, both
    // keyed by the system fields and the sequence.
    for (int i = 0; i < fields.length; i++) {
      // Upload controls (form control type 11) that are empty on this line are left out of both
      // statements, so their stored content is kept.
      if (fields[i].getFormControlType() == 11 &&
          fields[i].isEmptyValue(lines)) {
        continue;
      }
      // LOB columns, with their related field if any, go to the select list; plain non-extend
      // columns become "col=?" in the update; extend columns that are not LOBs appear in neither.
      if (fields[i].getFieldType() == I_DbConstant.TYPE_BLOB ||
          fields[i].getFieldType() == I_DbConstant.TYPE_CLOB) {
        if (lobUpdateSql.length() > 0) {
          lobUpdateSql.append(",");
        }
        lobUpdateSql.append(fields[i].getFieldName());
        //大字段的关联字段一并取出
        if (fields[i].getRelatedField() != null) {
          if (lobUpdateSql.length() > 0) {
            lobUpdateSql.append(",");
          }
          lobUpdateSql.append(fields[i].getRelatedField().getFieldName());
        }
      }
      else {
        if(!fields[i].isExtendField()){
          if (updateSql.length() > 0) {
            updateSql.append(",");
          }
          updateSql.append(fields[i].getFieldName()).append("=?");
        }
      }
    }
    // The WHERE clause lists the system fields and then the sequence; with no system fields it
    // holds only the sequence.
    if (lobUpdateSql.length() > 0) {
      lobUpdateSql.append(" from ").append(tableName);
      if (system != null) {
        lobUpdateSql.append(" where ");
        for (int i = 0; i < system.length; i++) {
          if (i > 0) {
            lobUpdateSql.append(" and ");
          }
          lobUpdateSql.append(system[i].getFieldName()).append("=?");
        }
      }
      if (lobUpdateSql.indexOf(" where ") != -1) {
        lobUpdateSql.append(" and ");
      }
      else {
       lobUpdateSql.append(" where ");
      }
      lobUpdateSql.append(sequence.getFieldName()).append("=?");
      lobUpdateSql.append(" for update");
    }

    // The update takes the same WHERE order, which updateUnfixData follows when binding after the
    // SET values.
    if (updateSql.length() > 0) {

      if (system != null) {
        updateSql.append(" where ");
        for (int i = 0; i < system.length; i++) {
          if (i > 0) {
            updateSql.append(" and ");
          }
          updateSql.append(system[i].getFieldName()).append("=?");
        }
      }
      if (updateSql.indexOf(" where ") != -1) {
        updateSql.append(" and ");
      }
      else {
        updateSql.append(" where ");
      }
      updateSql.append(sequence.getFieldName()).append("=?");
    }

    // The leading keywords are added last, giving for example {"Update T set a=? where m=? and
    // s=?", "select doc from T where m=? and s=? for update"}; either part is "" when it has no
    // columns.
    if (lobUpdateSql.length() > 0) {
      lobUpdateSql.insert(0, "select ");
    }
    if (updateSql.length() > 0) {
      updateSql.insert(0, "Update ".concat(tableName).concat(" set "));
    }
    return new String[] {
        updateSql.toString(), lobUpdateSql.toString()};
  }

  /**
   * 作单行记录的新增工作
   * @param ps PreparedStatement
   * @param index int 序号
   * @throws Exception
   */
  private void addUnfixData(PreparedStatement ps,
                            UnfixedField[] systemFields,
                            UnfixedField sequence,
                            UnfixedField[] fields,
                            IntegerSequence ints,
                            int index) throws Exception {
    //参数索引计数
    int fIndex = 0;

    //设置参数
    if (systemFields != null) {
      for (int i = 0; i < systemFields.length; i++) {
        setStatementValue(ps, systemFields[i], ++fIndex, 0);
      }
    }

    if (sequence.getFieldType() == I_DbConstant.TYPE_INT) {
      // The new integer id is written back to this line's sequence value, so the LOB select that
      // follows binds the same key.
      int value = ints.getNextId(this);
      sequence.setFieldValue(index, String.valueOf(value));
      fIndex++;
      ps.setInt(fIndex, value);
    }
    else if (sequence.getFieldType() == I_DbConstant.TYPE_CHAR) {
      // Character sequences get a new GUID string, also stored back on the line.
      String value = new GUID().toString();
      sequence.setFieldValue(index, String.valueOf(value));
      fIndex++;
      ps.setString(fIndex, value);
    }
    else {
      throw new Exception("序号字段只能是整数或字符型");
    }

    for (int i = 0; i < fields.length; i++) {
      // Extend fields are not in the insert column list; when setStatementValue binds nothing (LOB
      // columns, which use Empty_Clob()/Empty_Blob() in place of "?"), the index is stepped back.
      if(!fields[i].isExtendField()){
        if (!setStatementValue(ps, fields[i], ++fIndex, index))
          fIndex--;
      }
    }
    ps.execute();
  }

  /**
   * 作单行记录的修改工作
   * @param ps PreparedStatement
   * @param index int 修改数据参数
   * @param type:2：只处理非文件上传字段，3：只处理有内容的文件上传字段，其他：处理全部字段
   * @throws Exception
   */
  private void updateUnfixData(PreparedStatement ps,
                               UnfixedField[] systemFields,
                               UnfixedField sequence,
                               UnfixedField[] fields,
                               int index, int type) throws Exception {
    //参数索引计数
    int fIndex = 0;
    int x = 0;
    // SET parameters are bound first, with the same field filter and order used to build the
    // update statement.
    for (int i = 0; i < fields.length; i++) {
      if(fields[i].isExtendField()){
        continue;
      }
      // postUnfixedTableData passes 2 in both of its calls, so upload controls are left to the LOB
      // path.
      if (type == 2 ? fields[i].getFormControlType() != 11 :
         ( type == 3 ?
          (fields[i].getFormControlType() == 11 &&
           fields[i].isEmptyValue(index) == false) : true)) {
        setStatementValue(ps, fields[i], ++fIndex, index);
        x++;
      }
    }
    // With no SET parameter bound, nothing is executed.
    if (x == 0) {
      return;
    }
    //设置参数
    if (systemFields != null) { //系统字段处理
      for (int i = 0; i < systemFields.length; i++) {
        setStatementValue(ps, systemFields[i], ++fIndex, 0);
      }
    }
    // The sequence value of this line is bound last, after the system fields, matching the WHERE
    // order.
    ++fIndex;
    setStatementValue(ps, sequence, fIndex, index);
    ps.execute();
  }

  /**
   * 生成新增的SQL语句
   * @param system UnfixedField 系统字段
   * @param sequence UnfixedField 序号字段
   * @param fields UnfixedField[] 待修改的字段
   * @return String[] 0:大字段以外的操作语句。 1若为Null，则无大字段处理，否则为大字段操作的SQL。
   */
  private String[] getUnfixedTableAddSql(UnfixedField[] system,
                                         UnfixedField sequence,
                                         UnfixedField[] fields,
                                         String tableName) throws Exception {
    // Builds the insert and the LOB select together so their column lists and key order stay in
    // step.
    StringBuffer sql = new StringBuffer();
    StringBuffer values = new StringBuffer(" values(");
    StringBuffer lobSql = new StringBuffer();
    StringBuffer lobFields = new StringBuffer();

    sql.append("Insert into ").append(tableName).append("(");
    // With system fields the columns start "m1,m2,seq" and the LOB WHERE is "m1=? and m2=? and
    // seq=?"; without them only the sequence is used.
    if (system != null) {
      for (int i = 0; i < system.length; i++) {
        if (i > 0) {
          lobSql.append(" and ");
          sql.append(",");
        }
        lobSql.append(system[i].getFieldName()).append("=?");
        sql.append(system[i].getFieldName());
        values.append("?,");
      }
      sql.append(",").append(sequence.getFieldName());
      values.append("?,");
      if (lobSql.length() > 0) {
        lobSql.append(" and ");
      }
      lobSql.append(sequence.getFieldName()).append("=?");
    }
    else {
      sql.append(sequence.getFieldName());
      values.append("?,");
      if (lobSql.length() > 0) {
        lobSql.append(" and ");
      }
      lobSql.append(sequence.getFieldName()).append("=?");
    }
    // Plain fields join the insert column list; extend fields go only to the LOB select list.
    for (int i = 0; i < fields.length; i++) {
      if(!fields[i].isExtendField()){
        sql.append(",").append(fields[i].getFieldName());
      } else {
        if (lobFields.length() > 0) {
          lobFields.append(",");
        }
        lobFields.append(fields[i].getFieldName());
      }
      // LOB columns get Empty_Clob() or Empty_Blob() literals in VALUES and join the LOB select
      // list, where their content is written after the insert.
      if (fields[i].getFieldType() == I_DbConstant.TYPE_CLOB) {
        values.append("Empty_Clob(),");
        if (lobFields.length() > 0) {
          lobFields.append(",");
        }
        lobFields.append(fields[i].getFieldName());
      }
      else if (fields[i].getFieldType() == I_DbConstant.TYPE_BLOB) {
        values.append("Empty_Blob(),");
        if (lobFields.length() > 0) {
          lobFields.append(",");
        }
        lobFields.append(fields[i].getFieldName());
      }
      else {
        // Only plain non-LOB fields get a "?" placeholder.
        if (!fields[i].isExtendField()){
          values.append("?,");
        }
      }
    }
    // The trailing comma is dropped; with system m, sequence s, int a and CLOB doc the results are
    // "Insert into T(m,s,a,doc) values(?,?,?,Empty_Clob())" and "select doc from T where m=? and
    // s=? for update".
    values.deleteCharAt(values.length() - 1);
    sql.append(")").append(values).append(")");
    if (lobFields.length() > 0) {
      lobFields.insert(0, "select ").append(" from ").append(tableName).append(
          " where ").append(lobSql).append(" for update");
    }
    // The second element is null when there are no LOB or extend columns, which
    // postUnfixedTableData checks before the LOB step.
    return new String[] {
        sql.toString(), lobFields.length() > 0 ? lobFields.toString() : null};
  }

  /**
   * 设置预处理语句的参数值
   * @param ps PreparedStatement 预处理语句对象
   * @param field UnfixedField 不定长字段对象
   * @param fIndex int 参数顺序序号
   * @param lineIndex int 行索引
   * @return boolean 是否设置了参数
   * @throws Exception
   */
  private boolean setStatementValue(PreparedStatement ps, UnfixedField field,
                                    int fIndex, int lineIndex) throws
      Exception {
    boolean isNotEmptyDone = true;
    // A type code of -1 means the field could not be resolved for variable-length editing.
    if (field.getFieldType() == -1) {
      throw new Exception("字段[" + field.getFieldName() + "]在不定长编辑中不存在");
    }
    switch (field.getFieldType()) {
    // Code 1 drops thousands separators before parsing, so "1,234" is bound as 1234.
    case 1:
      if (field.isEmptyValue(lineIndex)) {
        ps.setNull(fIndex, java.sql.Types.INTEGER);
      }
      else {
        ps.setInt(fIndex,
                  Integer.parseInt(field.getValue(lineIndex).replaceAll(",", "")));
      }
      break;
    // Code 2 is bound as a string or a CHAR null.
    case 2:
      if (field.isEmptyValue(lineIndex)) {
        ps.setNull(fIndex, java.sql.Types.CHAR);
      }
      else {
        ps.setString(fIndex, field.getValue(lineIndex));
      }
      break;
    // Code 8 is bound as a date and code 128 as a timestamp, each parsed by the inherited
    // formatTheStringto* helper.
    case 8:
      if (field.isEmptyValue(lineIndex)) {
        ps.setNull(fIndex, java.sql.Types.DATE);
      }
      else {
        ps.setDate(fIndex, formatTheStringtoDate(field.getValue(lineIndex)));
      }
      break;
    case 128:
      if (field.isEmptyValue(lineIndex)) {
        ps.setNull(fIndex, java.sql.Types.TIMESTAMP);
      }
      else {
        ps.setTimestamp(fIndex,
                        formatTheStringtoTimestamp(field.getValue(lineIndex)));
      }
      break;
    // Code 256 also drops commas and is bound as a double.
    case 256:
      if (field.isEmptyValue(lineIndex)) {
        ps.setNull(fIndex, java.sql.Types.DOUBLE);
      }
      else {
        ps.setDouble(fIndex,
                     Double.valueOf(field.getValue(lineIndex).replaceAll(",",
            "")));
      }
      break;
    // Any other code binds nothing and returns false, leaving the caller to adjust its parameter
    // index.
    default:
      //大字段等不在此处处理
      isNotEmptyDone = false;
    }
    return isNotEmptyDone;
  }

  protected String getUniqueRecordSql(UniqueFieldBean bean) {
    // Character fields compare trim(column) so padded stored values still match; the count comes
    // back for one bound value.
    if (bean.getFieldType() == I_DbConstant.TYPE_CHAR) {
      return "Select count(*) from " + bean.getTableName() + " where trim(" +
          bean.getFieldName() + ")=?";
    }
    else {
      return "Select count(*) from " + bean.getTableName() + " where " +
          bean.getFieldName() + "=?";
    }
  }


  public void saveElecStampData(String guid, byte[] fileContent,
                                           String description) throws Exception  {

  }

}
