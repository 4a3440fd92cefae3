/*
 * Describes one database table as field descriptors and turns them into SQL text: a select with
 * values inlined from the system fields, and insert, update and delete statements with ?
 * placeholders whose positions are stored on each field through setUsingIndex. Column lists come
 * from the lowercase-keyed allFields map, while where clauses come from the ordered sysFields
 * list, so a field must be registered through add2 to appear among selected, inserted or updated
 * columns. The state field decides whether an unset system field raises an error or just marks the
 * table UNDO. Generated text is kept in sqlStatement or operateSQL for later reading.
 */
package net.gartania.engine;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.Configuration;

/**
 * Abstract base; instances come from getInstance, which loads a database-specific subclass by
 * reflection, and subclasses supply initTableSQL.
 */
public abstract class TableObject implements Cloneable,Serializable {
  protected ArrayList fields = new ArrayList(); //存储表的所有非系统字段
  protected ArrayList sysFields = new ArrayList(); //存储表的所有系统字段

  /**
   * Keyed by lowercased field name and filled by add2 and the clone methods; Hashtable enumeration
   * order is not insertion order, so column order in generated SQL follows the map, not the order
   * fields were added.
   */
  protected Hashtable allFields= new Hashtable();//存储表的所有字段’作为另外一种结构

  /**
   * Only assigned by the int constructor; nothing shown reads it.
   */
  private int operationType = 1;

  private String businessName; // the tables's business name
  private String alias = ""; // a table can find another table by using the alias name
  private int id;
  private String tableName; // dadabase's table one-on-one with the TableObject
  /**
   * Starts at -1, meaning not yet decided; generateSql sets it to 1 when every system field has a
   * value and to UNDO otherwise, and treats 1 or 2 as the modify/delete modes that require all
   * system values.
   */
  protected int actionType = -1;

  protected String sqlStatement = ""; // this table's generated select statement
  /**
   * 表的操作语句，包含记录的插入，更新，删除
   */
  protected String operateSQL = null;
  /**
   * 表是否包含BLOB字段
   */
  protected boolean isIncludeBLobField = false;
  /**
   * 表是否包含CLOB字段
   */
  protected boolean isIncludeCLobField = false;
  public static final int NEED_SET_VALUE = 9;
  /**
   * While NEED_SET_VALUE, an empty system field makes delete and update generation throw; any
   * other value makes them switch state to UNDO and produce no statement.
   */
  protected int state = NEED_SET_VALUE;
  /**
   * 对表操作本身无效
   */
  public static final int UNDO = 0;

  /**
   * 表示系统字段是无效值，用于删除状态下
   */
  public static final int INVALID_SYSFIELD_VALUE = -1;

  protected TableObject() {}

  public static TableObject getInstance() {
      return TableObject.getInstance(null);
  }
  /**
   * Builds the class name from the package prefix plus the database type, so a type X loads
   * net.gartania.engine.X.TableObject; a null type falls back to A_DbManager.DEFAULT_DATABASE. Any
   * failure, such as an unknown type, prints the trace and returns null, so callers must check the
   * result.
   */
  public static TableObject getInstance(String db_Type) {
      TableObject table = null ;
      String pkName = db_Type;
      try {
        if (pkName == null) {
          pkName = A_DbManager.DEFAULT_DATABASE;
        }
        table = (TableObject) Class.forName("net.gartania.engine." +
                                            pkName +
                                            ".TableObject").newInstance();
      }
      catch (Exception ex) {
          ex.printStackTrace();
      }
      return table;
  }

  public TableObject(int type) {
    operationType = type;
  }

  public int length() {
    return fields.size(); // return the total counts of field in current table
  }

  public int sysLength() {
    return sysFields.size(); // return the total counts of system field in current table
  }

  /**
   * Keeps an owner already set on the field; appends to the ordered sysFields list only, not to
   * allFields.
   */
  public void addSysField(TableField tableField) {
    if (tableField.getTableObject() == null) {
      tableField.setTableObject(this);
    }

    sysFields.add(tableField); // add the one field object to current table
  }

  public TableField getSysField(int index) {
    return (TableField) sysFields.get(index); // return the getOperator TableField object
  }

  /**
   * Always takes ownership and appends to the fields list; the field is counted by length and
   * validInput but is not in allFields, so it is listed in generated column lists only if add2 is
   * also called for it.
   */
  public void add(TableField tableField) {
    tableField.setTableObject(this);
    fields.add(tableField); // add the one field object to current table
  }
  public boolean isHaveBlobField() {
    return isIncludeBLobField;
  }
  public boolean isHaveClobField() {
    return isIncludeCLobField;
  }
  /**
   * Stores the field under its lowercased name; a later field with the same name in any case is
   * ignored and the first stays in place. Only a BLOB type sets the BLOB flag here.
   */
  public void add2(TableField tableField) {
      String name = tableField.getFieldName().toLowerCase();
      if (!allFields.containsKey(name)) {
          if (tableField.getFieldType() == I_DbConstant.TYPE_BLOB) {
              isIncludeBLobField = true;
          }
          tableField.setTableObject(this);
          allFields.put(name, tableField);
      }
  }
  /**
   * 根据字段名获取字段描述类
   * @param fieldName
   * @return
   */
  public TableField getFieldByName(String fieldName){
      // Case-insensitive because keys were lowercased when stored; returns null for an unknown
      // name.
      return (TableField)allFields.get(fieldName.toLowerCase());
  }

  public Enumeration getAllFields() {
      return allFields.elements();
  }
  /**
   * Opens a new enumeration on every call, so repeated calls return the same first element of the
   * map rather than advancing; null when the map is empty.
   */
  public TableField nextField(){
      TableField theField= null;
      Enumeration enums = allFields.elements();
      if (enums.hasMoreElements()) {
           theField = (TableField) enums.nextElement();
      }
      return  theField;
  }

  public TableField get(int index) {
    return (TableField) fields.get(index); // return the getOperator TableField object
  }

  /**
   * Walks the fields list only: a mandatory field fails on a null or empty value, and an optional
   * field with a non-empty value fails when its own valid() check fails. Empty optional fields are
   * not checked.
   */
  public boolean validInput() {
    TableField tableField = null;

    for (int i = 0; i < length(); i++) {
      tableField = get(i);

      if (tableField.isIsMustInput()) {
        if ((tableField.getFieldValue() == null) ||
            tableField.getFieldValue().equalsIgnoreCase("")) {
          return false;
        }
      }
      else if (!tableField.getFieldValue().equalsIgnoreCase("")) {
        if (!tableField.valid()) {
          return false;
        }
      }
    }

    return true;
  }

  public String getBusinessName() {
    return businessName; // get this table's business name, such as "User","Group","Project"...
  }

  public void setBusinessName(String businessName) {
    this.businessName = businessName;
  }

  public String getAlias() {
    return alias;
  }

  public void setAlias(String alias) {
    this.alias = alias;
  }

  public int getId() {
    return id;
  }

  public void setTable_Id(int id) {
    this.id = id;

  }

  public String getTableName() {
    return tableName;
  }

  public void setTableName(String tableName) {
    this.tableName = tableName;
  }


    /**
     * 生成select语句
     * @throws Exception
     */
    public void generateSql() throws Exception {
        StringBuffer sqlStr = new StringBuffer("");
        boolean isHaveField = false;

        Enumeration tableEnum = allFields.elements();

        TableField theField = null;
        // Local map used only to detect duplicate system field names; it shadows the sysFields
        // list inside this method.
        Hashtable sysFields = new Hashtable();

        // With no fields of either kind the select text is cleared and actionType is left
        // unchanged.
        if ( (sysLength() == 0) && (length() == 0)) {
            sqlStatement = "";
            return;
        }

        sqlStr.append("select ");

        if (sysLength() != 0) {
            for (int i = 0; i < sysLength(); i++) {
                theField = getSysField(i);

                if (sysFields.containsKey(theField.getFieldName())) {
                    throw new Exception("系统定义错误，" + this);
                }

                sysFields.put(theField.getFieldName(), " ");

                // The first system field with a blank value decides the mode: in mode 1 or 2 it is
                // an error, otherwise the table is marked UNDO and the remaining system fields are
                // not checked for duplicates.
                if (getSysField(i).getFieldValue().trim().equals("")) {
                    if ( (actionType == 1) ||
                        (actionType == 2)) {
                        throw new Exception(
                            "系统错误，修改/删除状态的所有系统字段必须赋值！");
                    }
                    else {
                        // 应该是select语句
                        setActionType(UNDO);
                        break;
                    }
                }
            }

            // Still -1 only when every system field had a value, so the table switches to mode 1;
            // an UNDO set above or a mode set by a caller is kept.
            if (actionType == -1) {
                setActionType(1);
            }
        }
        else {
            setActionType(UNDO);
        }

        // Column list comes from allFields, comma separated, in the map's enumeration order.
        while (tableEnum.hasMoreElements()) {
            theField = (TableField) tableEnum.nextElement();

            if (isHaveField) {
                sqlStr.append(",");
            }

            sqlStr.append(theField.getFieldName());
            isHaveField = true;
        }

        sqlStr.append(" from " + getTableName());

        int x = 0;

        // only dealing with then system field in here , and other key field can't using in here
        // finished cond
        // 暂时所有的where条件用 and连接
        for (int i = 0; i < sysLength(); i++) {
            // Only system fields with a non-blank value become conditions, joined by and after the
            // first where. Char and date values are quoted with inner single quotes doubled; other
            // types pass through toNumericLiteral. Example: numeric id = " 7 " and char code =
            // O'Neil give " where id=7 and code='O''Neil'".
            if (!getSysField(i).getFieldValue().trim().equals("")) {
                if (x == 0) {
                    if ( (getSysField(i).getFieldType() == I_DbConstant.TYPE_CHAR) ||
                        (getSysField(i).isDate() == true)) {
                        sqlStr.append(" where " + getSysField(i).getFieldName() +
                                      "=" + "'" +
                                      getSysField(i).getFieldValue().replace("'", "''") + "'");
                    }
                    else {
                        sqlStr.append(" where " + getSysField(i).getFieldName() +
                                      "=" + toNumericLiteral(getSysField(i).getFieldValue()));
                    }
                }
                else {
                    if ( (getSysField(i).getFieldType() == I_DbConstant.TYPE_CHAR) ||
                        (getSysField(i).isDate() == true)) {
                        sqlStr.append(" and " + getSysField(i).getFieldName() +
                                      "=" + "'" +
                                      getSysField(i).getFieldValue().replace("'", "''") + "'");
                    }
                    else {
                        sqlStr.append(" and " + getSysField(i).getFieldName() +
                                      "=" + toNumericLiteral(getSysField(i).getFieldValue()));
                    }
                }

                x++;
            }
        }

        sqlStatement = sqlStr.toString();
    }

    /**
     * 校验数值型字段值并返回其文本
     * @param value 字段值
     * @return
     * @throws Exception
     */
    private static String toNumericLiteral(String value) throws Exception {
        // Trims the value and parses it with BigDecimal purely as a check, returning the trimmed
        // text as written: " 12.5 " becomes "12.5", "1E3" passes unchanged, and "abc" raises an
        // Exception naming the value.
        String text = value.trim();
        try {
            new BigDecimal(text);
        }
        catch (NumberFormatException ex) {
            throw new Exception("字段值[" + text + "]不是有效的数值");
        }
        return text;
    }
/**
 * 生成删除表的sql语句
 *
 * @return String
 * @throws Exception
 */
public String getDelStatement() throws Exception {
    StringBuffer sqlBuffer = new StringBuffer();
    int x = 0;
    int index = 0;
    //没有系统字段
    if (sysLength() == 0) {
        return "";
    }

    for (int i = 0; i < sysLength(); i++) {
        // Every system field is required; the first empty one either throws while state is
        // NEED_SET_VALUE or marks the table UNDO and returns an empty string without touching
        // operateSQL.
        if (getSysField(i).isEmptyValue()) {
            if (state == NEED_SET_VALUE) {
                throw new Exception("表[" + getBusinessName() + "]的系统字段[" +
                                    getSysField(i).getCnFieldName() + "]未能赋值");
            }

            state = UNDO; //表示无效
            return "";
        }

        // only dealing with then system field in here , and other key field can't using in here
        // finished cond
        // 暂时所有的where条件用 and连接
        if (x == 0) {
            // Placeholders are numbered 1, 2 and so on in sysFields order, each index stored on
            // its field for parameter binding; system fields a and b give "delete from T where a=?
            // and b=?".
            sqlBuffer.append(" where " + getSysField(i).getFieldName() + "=?");
            getSysField(i).setUsingIndex( ++index);
        }else {

            sqlBuffer.append(" and " + getSysField(i).getFieldName() + "=?" );
            getSysField(i).setUsingIndex(++index);
        }

        x++;
    }
    if (sqlBuffer.length() > 0) {
        // The where clause is built first, so the delete prefix is inserted in front of it.
        sqlBuffer.insert(0, "delete from " + getTableName()); 
    }
    this.operateSQL = sqlBuffer.toString();
    return sqlBuffer.toString();
}
  public String getSqlStatement() {
    return sqlStatement;
  }

  public int getActionType() {
    return this.actionType;
  }

  public void setActionType(int actionType) {
    this.actionType = actionType;
  }

  public String getOperationSQL() {
      return operateSQL;
  }

  public abstract void initTableSQL() throws Exception;

  /**
   * 该表生成的插入sql语句支持批量插入
   * @throws Exception
   */
  protected void getInsertSQLStatement() throws Exception {
      StringBuffer sqlStr = new StringBuffer("");
      boolean isHaveField = false;

      Enumeration tableEnum = allFields.elements();
      TableField theField = null;
      Hashtable sysFields = new Hashtable();
      int index = 0;

      // With no fields of either kind nothing is built and operateSQL keeps its previous value.
      if ( (sysLength() == 0) && (length() == 0)) {
          return;
      }
      sqlStr.append("insert into " + getTableName() + " (");
      // System fields with status 0 are skipped and a repeated name among the rest is a definition
      // error; this loop only checks names and adds no columns.
      for (int i = 0; i < sysLength(); i++) {
          theField = getSysField(i);
          if (theField.getStatus() == 0){
              continue;
          }

          if (sysFields.containsKey(theField.getFieldName())) {
              throw new Exception("系统定义错误，表[" + businessName + "]的系统字段[" +
                                  theField.getCnFieldName() + "]定义重复");
          }

          sysFields.put(theField.getFieldName(), " ");
      }
      // Every active entry of allFields, system or not, becomes a column and takes the next using
      // index from 1 upward, matching its ? position in the values list.
      while (tableEnum.hasMoreElements()) {
          theField = (TableField) tableEnum.nextElement();
          if (theField.getStatus() == 0){
              continue;
          }
          if (isHaveField) {
              sqlStr.append(",");
          }

          sqlStr.append(theField.getFieldName());
          index++;
          theField.setUsingIndex(index);
          isHaveField = true;
      }
      // A values clause is written only when the column count exceeds the number of system fields;
      // 2 system fields plus 3 other active fields give 5 columns and "values(?,?,?,?,?)", while
      // only the 2 system fields would mark the table UNDO and store an empty statement.
      if ((index -sysLength())>0) {
          sqlStr.append(") values(");
          // Counts down from index so that a comma precedes every placeholder except the first.
          for (int x = index; x > 0; x--) {
              if (x < index) {
                  sqlStr.append(",");
              }

              sqlStr.append("?");
          }

          sqlStr.append(")");
      }else {
          state = TableObject.UNDO;
          sqlStr = new StringBuffer();
      }
      operateSQL = sqlStr.toString();
  }
  protected void getUpdateSQLStatement() throws Exception {
      StringBuffer sqlStr = new StringBuffer("");

      boolean isHaveField = false;

      Enumeration tableEnum = allFields.elements();
      TableField theField = null;
      Hashtable sysFields = new Hashtable();
      int index = 0;

      if ( (sysLength() == 0) && (length() == 0)) {
          return;
      }
      sqlStr.append("update " + getTableName() + " set ");


      // Active system fields are checked for duplicate names and must each have a non-blank value;
      // an empty one throws while state is NEED_SET_VALUE, otherwise marks UNDO and returns before
      // operateSQL is set.
      for (int i = 0; i < sysLength(); i++) {
          // system 字段一定要设置条件
          theField = getSysField(i);
          if (theField.getStatus() == 0){
              continue;
          }

          if (sysFields.containsKey(theField.getFieldName())) {
              throw new Exception("系统定义错误，");
          }

          sysFields.put(theField.getFieldName(), " ");
          if ( (getSysField(i).getFieldValue().trim().equals(""))) {
              // update 状态，这些字段必须不能为空值
              if (state == NEED_SET_VALUE) {
                  throw new Exception("表[" + getBusinessName() + "]的系统字段[" +
                                      getSysField(i).getCnFieldName() + "]未能赋值");
              }
              state = UNDO;
              return;
          }


      }
      while (tableEnum.hasMoreElements()) {
          theField = (TableField) tableEnum.nextElement();
          // Only active non-system fields from allFields go into the set list, numbered from 1
          // upward in enumeration order.
          if (theField.getStatus() == 0||theField.isSystemField()){
              continue;
          }
          if (isHaveField) {
              sqlStr.append(",");
          }
          sqlStr.append(theField.getFieldName()+"=?");
          index++;
          theField.setUsingIndex(index);
          if (!isHaveField) {
              isHaveField = true;
          }
      }
      // Nothing to change: the table is marked UNDO, a log line is printed in debug mode, and
      // operateSQL keeps its previous value.
      if (index == 0) {
          if (Configuration.getInstance().isDebug()) {
              System.out.println("Log: 表["+getBusinessName()+"]没有任何修改字段");
          }
          state = UNDO;
          return;
      }

      int x = 0;
      // Conditions use system fields with a non-empty value regardless of status, and their
      // indexes continue after the set list; set fields a, b and system field id give "update T
      // set a=?,b=? where id=?" with indexes 1, 2, 3.
      for (int i = 0; i < sysLength(); i++) {
          //系统字段中有非空值
          if (( !getSysField(i).isEmptyValue())) {
              if (x == 0) {
                  sqlStr.append(" where " + getSysField(i).getFieldName()+"=?");
                  getSysField(i).setUsingIndex(++index);
              }
              else {
                  sqlStr.append(" and " + getSysField(i).getFieldName()+"=?");
                  getSysField(i).setUsingIndex(++index);
              }
              x++;
          }
      }

      operateSQL = sqlStr.toString();
  }
    /**
     * 克隆表结构
     * @return
     */
    public Object clone() {
        // Makes a new instance of the default database type and copies table metadata and field
        // definitions; copyAttribute copies no values, and state, actionType and generated SQL
        // start fresh. Any exception, including a null instance from getInstance, makes it return
        // null.
        TableObject table = null;
        try {
            table = TableObject.getInstance();
            table.setAlias(alias);
            table.setBusinessName(businessName);
            table.setTable_Id(id);
            table.setTableName(tableName);
            table.isIncludeBLobField = this.isIncludeBLobField;
            table.isIncludeCLobField = this.isIncludeCLobField;
            table.allFields = new Hashtable();
            if (fields.size() > 0) {
                for (int x = 0; x < length(); x++) {
                    TableField _field = new TableField();
                    copyAttribute(this.get(x), _field);
                    table.fields.add(_field);
                    // The copy's map is rebuilt from both lists rather than from the source map,
                    // so a system field sharing a regular field's name replaces it in the map.
                    table.allFields.put(_field.getFieldName().toLowerCase(), _field);
                    _field.setTableObject(table);
                }
            }
            if (this.sysFields.size() > 0) {
                for (int x = 0; x < this.sysLength(); x++) {
                    TableField _field = new TableField();
                    copyAttribute(getSysField(x), _field);
                    table.sysFields.add(_field);
                    table.allFields.put(_field.getFieldName().toLowerCase(), _field);
                    _field.setTableObject(table);
                    // Each copied system field keeps a link to its source field through
                    // setReferField.
                    _field.setReferField(getSysField(x));
                }
            }
            return table;
        }
        catch (Exception ex) {

            return null;
        }

    }

    /**
     * 克隆指定的表字段及所有系统字段
     * @param fieldName 字段名称
     * @param isCopyValue 是否复制字段值
     * @return
     */
    public Object cloneOneAndSystemField(String fieldName,boolean isCopyValue) {
        TableObject table = null;
        try {
            table = TableObject.getInstance();
            table.setAlias(alias);
            table.setBusinessName(businessName);
            table.setTable_Id(id);
            table.setTableName(tableName);
            table.isIncludeBLobField = this.isIncludeBLobField;
            table.isIncludeCLobField = this.isIncludeCLobField;
            table.allFields = new Hashtable();
            if (fields.size() > 0) {
                for (int x = 0; x < length(); x++) {
                   // Matching is exact and case-sensitive, unlike getFieldByName; if no regular
                   // field matches, the copy holds only the system fields.
                   if (this.get(x).getFieldName().equals(fieldName)){
                       TableField _field = new TableField();
                       copyAttribute(this.get(x), _field);
                       table.fields.add(_field);
                       table.allFields.put(_field.getFieldName().toLowerCase(), _field);
                       _field.setTableObject(table);
                       // Values are copied only on request; otherwise the new fields carry
                       // definitions only.
                       if (isCopyValue){
                           _field.setFieldValue(this.get(x).getFieldValue());
                       }
                   }
                }
            }
            if (this.sysFields.size() > 0) {
                for (int x = 0; x < this.sysLength(); x++) {
                    TableField _field = new TableField();
                    this.copyAttribute(getSysField(x), _field);
                    table.sysFields.add(_field);
                    table.allFields.put(_field.getFieldName().toLowerCase(), _field);
                    _field.setTableObject(table);
                    if (isCopyValue) {
                        _field.setFieldValue(getSysField(x).getFieldValue());
                    }
                    _field.setReferField(getSysField(x));
                }
            }
            return table;
        }
        catch (Exception ex) {

            return null;
        }

    }
    /**
     * 复制字段的属性
     * @param sField 原字段对象
     * @param tfield 目标对象
     */
    private void copyAttribute(TableField sField,TableField tfield){
      // Copies a field's definition but not its value or owning table, which callers set
      // themselves; the system flag is converted from boolean to the 1/0 form the setter takes.
      tfield.setFieldName(sField.getFieldName());
      tfield.setFieldType(sField.getFieldType());
      tfield.setFormCtrlName(sField.getFormCtrlName());
      tfield.setIsSystemField(sField.isSystemField()?1:0);
      tfield.setIsMustInput(sField.isIsMustInput());
      tfield.setAddRule(sField.getAddRule());
      tfield.setFieldLength(sField.getFieldLength());
      tfield.setCheckString(sField.getCheckString());
      tfield.setTable_Id(sField.getTable_Id());
      tfield.setCnFieldName(sField.getCnFieldName(),sField.displayName);
      tfield.setOperator(sField.getOperator());
      tfield.setCodeAlias(sField.getCodeAlias());
      tfield.setDefaultValue(sField.getDefaultValue());
    }

    /**
     * Lets callers set state back, for example to NEED_SET_VALUE, after a builder has switched it
     * to UNDO.
     */
    public void setState(int state) {
    this.state = state;
  }

  public int getState() {
    return state;
  }
}
