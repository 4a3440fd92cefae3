/*
 * Reads the form, table, list and assisted-input definitions stored in the *_sys metadata tables
 * and turns each row into engine objects such as TemplateField, TableObject, TableField and
 * ListField for the automatic form pages. getInstance picks a database-specific subclass by
 * reflection. The subclass supplies the abstract parts: mapping type names to type codes, the list
 * SQL, the union SQL for assisted input, reading CLOB columns and building whole templates. All
 * queries run on the inherited `conn`, which this class never opens or closes. Most builders run
 * one query, copy each row into a new object and return an array that is null, not empty, when no
 * row matches.
 */
package net.gartania.engine.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ListObject;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.eo.FieldVerify;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.node.I_HtmlUnit;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>
 * Title: 把数据库中保存的各种元数据读出来，组成类对象，提供给自动表单使用
 * </p>
 */

public abstract class TemplateManager extends A_DbManager
{
  /**
   * Protected so that instances come only from getInstance or from subclasses.
   */
  protected TemplateManager()
  {
  }

  /**
   * Passing null makes getInstance fall back to the default database package.
   */
  public static TemplateManager getInstance()
  {
    return getInstance(null);
  }

  /**
   * The class name is built as net.gartania.engine.manager.<pkName>.TemplateManager, so db_Type
   * "xyz" loads net.gartania.engine.manager.xyz.TemplateManager. That class needs a public no-arg
   * constructor. Any failure is printed and null is returned, including a missing class or a class
   * that is not a TemplateManager. Callers must therefore check for null.
   */
  public static TemplateManager getInstance(String db_Type)
  {
    TemplateManager tm = null;
    String pkName = db_Type;
    try
    {
      if (pkName == null)
      {
        // DEFAULT_DATABASE is inherited from A_DbManager and is only used when the caller gave no
        // type.
        pkName = DEFAULT_DATABASE;
      }
      tm = (TemplateManager) Class.forName(
          new StringBuffer("net.gartania.engine.manager.").append(
              pkName).append(".TemplateManager").toString()).newInstance();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    return tm;
  }

  /**
   * 构造Template 对象
   * @param tempId int
   * @return Template
   */
  public abstract  Template makeTemplate(int tempId);
  
  /**
   * 构造TemplateField
   * @param temp_Id int模板id
   * @return TemplateField[] 模板所有字段数据
   */
  public TemplateField[] makeTempFields(int temp_Id)
  {
    // Collects every field definition of one template. It returns null when the template has no
    // rows, or when any row fails while being read.
    TemplateField[] fields = null;
    TemplateField aField = null;
    String sql = null;
    ArrayList list = new ArrayList();
    Statement smt = null;
    ResultSet rs = null;

    try
    {
      smt = conn.createStatement();
      // The order is DisplayOrder first, then id for ties, so the array order is the order in
      // which the form shows its fields.
      sql = new StringBuffer("select * from TemplateFieldDefine_sys where Temp_Id = ").append(temp_Id).append(" order by DisplayOrder,id").toString();
      rs = smt.executeQuery(sql);
      while (rs.next())
      {
        aField = new TemplateField();
        aField.setTemp_Id(rs.getInt("Temp_Id"));
        aField.setField_Id(rs.getInt("Field_Id"));
        aField.setFieldAlias(rs.getString("FieldAlias"));
        // Only the first character of UseMethod is kept. A null or empty value throws here. The
        // catch below then returns null, because `fields` is only filled after the loop has
        // finished.
        aField.setUseMethod(rs.getString("UseMethod").charAt(0));
        aField.setDisChinaName(rs.getString("DisChinaName"));
        aField.setFormCtrlType(rs.getString("FormCtrltype"));
        aField.setFormCtrlName(rs.getString("FormCtrlName"));
        aField.setDisplayStyle(rs.getString("DisplayStyle"));
        aField.setAssisAlias(rs.getString("AssisAlias"));
        aField.setIsMustInput(rs.getInt("IsMustInput"));
        aField.setExample(rs.getString("Example"));
        aField.setRoleId(rs.getString("RoleId"));
        aField.setAddField_Id(rs.getInt("Add_Field_Id"));
        aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
        aField.setIsCodeItem(rs.getInt("IsCodeItem"));
        // The IsParameter column, not a column named IsSystemField, decides the system-field flag;
        // only the value 1 sets it.
        aField.setSystemField(rs.getInt("IsParameter")==1);
        list.add(aField);
      }
      if (list.size() > 0)
      {
        fields = new TemplateField[list.size()];
        fields = (TemplateField[]) list.toArray(fields);
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally{
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return fields;
  }

  /**
   * 获取模板定义中指定的角色于模板属性之间的关系
   * @param tempId int
   * @throws Exception
   * @return String
   */
  public abstract String getTemplateFieldPermission(int tempId)throws Exception;

  /**
   * 该方法用于获取数据库表单操作java类ID
   * @param template Template
   * @throws Exception
   * @return String[]
   */
  public String[] getTemplateActionClass(Template template)throws Exception
  {
    // Rows come in descending Action_Type order, so the first positive row has the largest type.
    // That row sets the array length. For example, types 3, 2 and 1 give an array of length 3, and
    // the class of type 3 lands at index 2.
    String sql= new StringBuffer( "Select Action_Type, Class From TemplateActionDefine_sys where Temp_Id=").append(template.getTemp_Id()).append(" Order by Action_Type Desc").toString();

    Statement smt = null;
    ResultSet rs = null;
    String[] javaClass = null;
    int type;
    try
    {
    smt = conn.createStatement();
    rs = smt.executeQuery(sql);
    while(rs.next())
    {
      type = rs.getInt("Action_Type");
      // Types of zero or below never enter the array. Type -1 is stored on the template as its
      // enter action, and every other non-positive type is ignored.
      if (type<=0)
      {
        if (type==-1)
        {
          template.setEnterAction(rs.getString("Class"));
        }
      }
      else
      {
        if(javaClass==null)
        {
          javaClass = new String[type];
        }
        // Any positive type missing between 1 and the largest one leaves a null slot. The method
        // returns null when there are no positive types. SQL errors reach the caller, unlike in
        // makeTempFields.
        javaClass[type-1] = rs.getString("Class");
      }
    }
    return javaClass;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }

  /**
   * 由表单字段得到数据库字段
   * @param field TemplateField
   * @return TableField
   */
  public TableField getTableFieldByTemplateField(TemplateField field)
  {

    // Looks up the database column that a template field points to through its Field_Id. It
    // returns null when there is no such row or when an error is printed.
    TableField tField = null;
    ResultSet rs = null;
    Statement smt = null;

    try
    {
      smt = conn.createStatement();
      rs = smt.executeQuery(new StringBuffer("Select * from UserTableField_sys where ID=").append(field.getField_Id()).toString());
      if(rs.next()){
        tField = new TableField();
        tField.setFieldName(rs.getString("fieldName"));
        tField.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
        // The form control name comes from the template field, not from the column definition,
        // because the column table has no such value.
        tField.setFormCtrlName(field.getFormCtrlName());
        tField.setIsSystemField(rs.getInt("IsSystemField"));
        tField.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
        tField.setFieldLength(rs.getInt("FIELDLENGTH"));
        tField.setCheckString(StringTools.ifNull(rs.getString("CHECKSTRING")));
        tField.setTable_Id(rs.getInt("tableId"));

        tField.setCnFieldName(StringTools.ifNull(rs.getString(
            "CNFIELDNAME")));
        tField.setCodeAlias(StringTools.ifNull(rs.getString(
            "CodeItem")));
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(smt);
    }
    return tField;
  }
  
  /**
   * `fieldName` must have the form alias.column. For example, "emp.name" gives the table alias
   * "emp" and the column "name". A value without a dot makes substring(0, -1) throw before any
   * query runs.
   */
  public TableObject[] makeSimpleTableObject(String fieldName) throws Exception
  {
    TableObject[] tables = new TableObject[1];
    int tableId = -1;
    String sqlTab = "SELECT a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a where a.alias=?";
    String tableAlias = fieldName.substring(0,fieldName.indexOf("."));
    String _fieldName = fieldName.substring(fieldName.indexOf(".")+1);
    String sqlFields= null;
    ResultSet rs = null;
    PreparedStatement statement = null;
    PreparedStatement fieldStatement = null;
    try
    {
      statement = conn.prepareStatement(sqlTab);
      statement.setString(1, tableAlias);
      rs = statement.executeQuery();
      if (rs.next()){
        tableId = rs.getInt("id");
        tables[0] = TableObject.getInstance();
        tables[0] = TableObject.getInstance();
        tables[0].setAlias(StringTools.ifNull(rs.getString("ALIAS")));
        tables[0].setBusinessName(StringTools.ifNull(rs.getString("BUSINESSNAME")));
        tables[0].setTable_Id(rs.getInt("ID"));
        tables[0].setTableName(StringTools.ifNull(rs.getString("DBTABLENAME")));
        
        // Loads all system columns of the table plus the one named column. The resulting
        // TableObject therefore carries just enough to address a record and that single field.
        sqlFields= "select * from usertablefield_sys where tableId=? and (IsSystemField=1 or FieldName=?)";
        fieldStatement = conn.prepareStatement(sqlFields);
        fieldStatement.setInt(1, tableId);
        fieldStatement.setString(2, _fieldName);
        // The table lookup result is closed before `rs` is reused for the field query, so the
        // finally block only has to close the second result set.
        ConnectionManager.close(rs);
        rs = fieldStatement.executeQuery();
        while(rs.next()){
          TableField field = new TableField();
          field.setFieldName(rs.getString("fieldName"));
          field.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
          field.setIsSystemField(rs.getInt("IsSystemField"));
          field.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
          field.setFieldLength(rs.getInt("FIELDLENGTH"));
          field.setCheckString(StringTools.ifNull(rs.getString("CHECKSTRING")));
          field.setTable_Id(rs.getInt("tableId"));
          field.setCnFieldName(StringTools.ifNull(rs.getString("CNFIELDNAME")));
          field.setCodeAlias(StringTools.ifNull(rs.getString("CODEITEM")));
          // System columns go to the system list and the others to the normal list. Every column
          // is also added through add2, whatever its kind.
          if(field.isSystemField()){
            tables[0].addSysField(field);
          }else{
            tables[0].add(field);
          }
          tables[0].add2(field);
        }
        return tables;
      }
      // Reached only when no table has the given alias. The message means that the given database
      // table does not exist.
      throw new Exception("指定的数据库表不存在");
    }
    catch(Exception ex)
    {
      // Rethrown unchanged so that the finally block still closes both statements. The caller sees
      // the original exception.
      throw ex;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(fieldStatement);
      ConnectionManager.close(statement);
    }
    
  }

  /**
   * 得到指定模板定义的表单所关联的数据库表
   * @param temp_Id int
   * @param type int
   * @throws Exception
   * @return TableObject[]
   */
  public TableObject[] makeTableObject(int temp_Id,int type) throws Exception
  {
    // Lists the distinct tables that a template's fields refer to. Only id, alias, business name
    // and table name are filled in; columns are loaded separately through makeTableField. It
    // returns null when none are found.
    TableObject[] itemTableObjects = null;
    TableObject itemTableObject = null;
    String sql = null;
    Vector vt = new Vector();

    Statement smt = null;
    ResultSet rs = null;

    try
    {
    smt = conn.createStatement();
    //返回用多表关联批量操作字段
    if (type == 0||type==11)
    {
      // For types 0 and 11 the join goes through Add_Field_Id instead of Field_Id, so the tables
      // reached by the additional field link are returned.
      sql = new StringBuffer("SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c WHERE a.id = b.tableId AND b.id = c.Add_Field_Id AND c.Temp_Id = ").append(temp_Id).append(" AND c.Add_Field_Id > 0 AND c.Id > 0").toString();
    }
    else if (type == 4)
    {
      // Type 4 joins through Field_Id like the default, but leaves out fields whose UseMethod is
      // '1'.
      sql = new StringBuffer("SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c WHERE a.id = b.tableId AND b.id = c.Field_Id AND c.Temp_Id = ").append(temp_Id).append(" AND c.Field_Id > 0 AND c.Id>0 and c.UseMethod<>'1'").toString();
    }
    else
    {
      sql = new StringBuffer("SELECT distinct a.id,a.dbTableName,a.businessName,a.alias FROM usertabledefine_sys a, usertablefield_sys b, TemplateFieldDefine_sys c WHERE a.id = b.tableId AND b.id = c.Field_Id AND c.Temp_Id = ").append(temp_Id).append(" AND c.Field_Id > 0 AND c.Id>0").toString();
    }
    // DISTINCT in every variant means a table with many linked fields appears once.
    rs = smt.executeQuery(sql);
    while(rs.next())
    {
      itemTableObject = TableObject.getInstance();

      itemTableObject.setAlias(StringTools.ifNull(rs.getString("ALIAS")));
      itemTableObject.setBusinessName(StringTools.ifNull(rs.getString("BUSINESSNAME")));
      itemTableObject.setTable_Id(rs.getInt("ID"));
      itemTableObject.setTableName(StringTools.ifNull(rs.getString("DBTABLENAME")));

      vt.add(itemTableObject);
    }
    if(vt.size()>0)
    {
      itemTableObjects = new TableObject[vt.size()];
      itemTableObjects = (TableObject[]) vt.toArray(itemTableObjects);
    }
    return itemTableObjects;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }

  public TableField[] makeTableField(int temp_Id,TableObject table) throws Exception
  {
    // Uses type 2, which selects the fields whose UseMethod is '2' or '3' and joins them through
    // Field_Id.
    return makeTableField(temp_Id,table,2);
  }

  /**
   * Maps the stored type name of a column to the numeric type code that the engine objects use. It
   * is implemented per database.
   */
  protected abstract int getFieldType(String fieldType);
  
  /**
   * 得到指定表单引用到的指定数据库表的字段数据
   * @param temp_Id int
   * @param table TableObject
   * @param type int
   * @throws Exception
   * @return TableField[]
   */
  public TableField[] makeTableField(int temp_Id,TableObject table,int type) throws Exception
  {
    // The type picks the join and the filter. Types 0 and 11 join through Add_Field_Id. Types 1
    // and 10 join through field_id with no UseMethod filter. Types 2, 3 and 4 keep UseMethod '2'
    // or '3', and type 3 also selects the add_field columns. Types 0, 1 and 3 also drop file
    // controls.
    int table_Id = table.getId();
    TableField[] itemTableFields = null;
    TableField itemTableField = null;
    String sql = null;
    Vector vt = new Vector();

    if (type == 0)
    {
      //多表关联查询并成批修改的字段
      sql = new StringBuffer("select a.*, b.ismustinput,b.operator,b.formctrlname,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = ").append(temp_Id).append(" and a.id= b.Add_Field_Id and (b.formctrltype<>'file' or b.formctrltype is null) and a.tableId=").append(table_Id).append(" and a.id>0").toString();
    }
    else if (type == 11)
    {
      //多表关联查询并成批修改的字段
      sql = new StringBuffer("select a.*, b.ismustinput,b.operator,b.formctrlname,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = ").append(temp_Id).append(" and a.id= b.Add_Field_Id and a.tableId=").append(table_Id).append(" and a.id>0").toString();
    }
    else if (type == 1)
    {
      //查询
      sql = new StringBuffer("select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = ").append(temp_Id).append(" and (b.formctrltype<>'file' or b.formctrltype is null) and a.id= b.field_id and a.tableId=").append(table_Id).append(" and a.id>0").toString();
    }
     else if(type == 10)
     {//多表关联的查询
         sql = new StringBuffer("select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = ").append(temp_Id).append(" and a.id= b.field_id and a.tableId=").append(table_Id).append(" and a.id>0").toString();
     }
    else if (type == 3)
    {
      //批量修改的字段
      sql = new StringBuffer("select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias,b.add_fieldalias,b.add_field_id  from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = ").append(temp_Id).append(" and a.id= b.field_id and a.tableId=").append(table_Id).append(" and (b.usemethod='2' or b.usemethod='3') and (b.formctrltype<>'file' or b.formctrltype is null) and a.id>0").toString();
    }
    else if (type == 2||type==4)
    {
      //单记录修改的字段
      sql = new StringBuffer("select a.*, b.ismustinput,b.operator,b.FormCtrlName,b.disChinaName,b.FormCtrltype,b.FieldAlias from usertablefield_sys a, TemplateFieldDefine_sys b where b.Temp_Id = ").append(temp_Id).append(" and a.id= b.field_id and a.tableId=").append(table_Id).append(" and (b.usemethod='2' or b.usemethod='3') and a.id>0").toString();
    }
    String tempValue = "";
    // The statement is created outside the try, so a failure here has nothing to close yet.
    Statement statement = conn.createStatement();
    ResultSet rs = null;
    try
    {
    rs = statement.executeQuery(sql);
    StringBuffer alertMessage = new StringBuffer();
    while(rs.next())
    {
      itemTableField = new TableField();
      itemTableField.setFieldName(rs.getString("fieldName"));
      itemTableField.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
      itemTableField.setFormCtrlName(StringTools.ifNull(rs.getString(
          "FORMCTRLNAME")));
      itemTableField.setIsSystemField(rs.getInt("IsSystemField"));
      itemTableField.setAddRule(StringTools.ifNull(rs.getString("ADDRULE")));
      itemTableField.setFieldLength(rs.getInt("FIELDLENGTH"));
      itemTableField.setCheckString(StringTools.ifNull(rs.getString(
          "CHECKSTRING")));
      itemTableField.setTable_Id(rs.getInt("tableId"));
      // Passes both the column's dictionary name and the form's display name, so TableField can
      // choose between them.
      itemTableField.setCnFieldName(StringTools.ifNull(rs.getString(
          "CNFIELDNAME")),rs.getString("disChinaName"));
      itemTableField.setOperator(StringTools.ifNull(rs.getString("OPERATOR")));
      itemTableField.setCodeAlias(StringTools.ifNull(rs.getString(
          "CodeItem")));


      //取表单定义中该数据库字段的默认值
      if(type==3 && (rs.getInt("add_field_id") == 0 || rs.wasNull())){
        tempValue = StringTools.ifNull(rs.getString("add_fieldalias"));
        // A non-empty alias becomes the default only if it contains neither "session" nor "form".
        // Text that mentions either word is left without a default.
        if(!tempValue.equals("") && tempValue.indexOf("session")==-1 && tempValue.indexOf("form")==-1)
        {
          itemTableField.setDefaultValue(tempValue);
        }
      }

      // A required flag of 1 is applied unless the field is a non-system hidden control. In that
      // case the flag keeps whatever value the new TableField started with.
      if (rs.getInt("IsMustInput") == 1)
      {
        if (!itemTableField.isSystemField()&&"hidden".equals(rs.getString("FormCtrltype")))
        {
          ;//不改
        }
        else
        {
          itemTableField.setIsMustInput(true);
        }
      }
      else
      {
        itemTableField.setIsMustInput(false);
      }
      vt.add(itemTableField);

      //BEGIN ------提供表单数据库关联错误指出
      String fieldAlias = rs.getString("FieldAlias");
      // The expected alias is the table alias, a dot and the column name. For example, alias "emp"
      // and column "NAME" give "emp.NAME", which matches a stored "emp.name" because the
      // comparison ignores case. A null table alias becomes "null".
      String trueFieldAlias = new StringBuffer(String.valueOf(table.getAlias())).append(".").append(itemTableField.getFieldName()).toString();

      // Each mismatch adds one warning naming the form field's display name, so several bad links
      // are reported together.
      if(!(type==0||type==11) && !trueFieldAlias.equalsIgnoreCase(fieldAlias)){//无法处理类型0和11的字段，因为该两种方式的字段是在AddFieldAlias定义的，为方便排除在外
        if(alertMessage.length()>0)alertMessage.append(",");
        alertMessage.append("表单字段[").append(rs.getString("disChinaName")).append("]实际关联的数据库字段错误");
      }
      //END
    }
    if (vt.size()>0)
    {
      itemTableFields = new TableField[vt.size()];
      itemTableFields = (TableField[]) vt.toArray(itemTableFields);
    }
    // The warnings get a prefix with the template id and are printed to standard output once.
    // Nothing is thrown, and the fields that were read are still returned.
    if(alertMessage.length()>0){
      alertMessage.insert(0, new StringBuffer("表单运行错误警告：模板[ID:").append(temp_Id).append("]").toString());
      System.out.println(alertMessage.toString());
    }
    return itemTableFields;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(statement);
    }
  }

  /**
   * 通过模板-表单字段定义的AddFieldAlias定义而 得到所关联到的数据库表
   * @param aliases 多个TemplateField的AddFieldAlias定义所关联到的字段所对应的表定义，格式:'abc','bcd','dd'
   * @return TableObject[]
   */
  public TableObject[] makeTableObjectbyAlias(String aliases)
  {
    // Finds table definitions by alias. `aliases` is pasted into the IN clause as it is, so it
    // must already be a quoted, comma-separated list like 'abc','bcd'.
    TableObject[] tables = null;
    TableObject theTable = null;
    ArrayList list = new ArrayList();
    Statement smt = null;
    ResultSet rs = null;
    String sql = null;

    // A null or empty list returns null without touching the database.
    if (aliases == null || aliases.equals(""))
    {
      return tables;
    }

    try
    {
      smt = conn.createStatement();
      sql = new StringBuffer("select id,dbTableName,businessName,alias from userTableDefine_sys where alias in(").append(aliases).append(") and id>0").toString();
      rs = smt.executeQuery(sql);
      while(rs.next())
      {
        theTable = TableObject.getInstance();
        theTable.setAlias(StringTools.ifNull(rs.getString("alias")));
        theTable.setBusinessName(StringTools.ifNull(rs.getString("businessName")));
        theTable.setTable_Id(rs.getInt("id"));
        theTable.setTableName(StringTools.ifNull(rs.getString("dbTableName")));
        list.add(theTable);
        // The array is rebuilt after each row, so after the loop it holds every row read. It stays
        // null when nothing matched or the query failed.
        if (list.size() > 0)
        {
          tables = new TableObject[list.size()];
          tables = (TableObject[]) list.toArray(tables);
        }
      }
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return tables;
  }

  /**
   * 从ListDefine_sys表中得到某个列表的相关信息，为其它查询提供基础数据
   * @param listId int
   * @throws Exception
   * @return ListObject
   */
  public abstract ListObject makeListObject(int  listId) throws Exception;
  
  public abstract ListObject makeListObject1(int  listId) throws Exception;
  
  /**
   * 从ListFieldDefine_sys表中得到一个列表定义的所有字段
   * @param listId int
   * @throws Exception
   * @return ListField[]
   */
  public ListField[] makeListField(int listId) throws Exception
  {
    ListField[] listFields = null;
    ListField listField = null;
    ArrayList list = new ArrayList();
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;

    // The SQL comes from the subclass and must return every column read below, including
    // IsSystemField and CodeItem.
    sql = getListFieldSql(listId);
    try
    {
    smt = conn.createStatement();
    rs = smt.executeQuery(sql);
    while(rs.next())
    {
      listField = new ListField();
      listField.setField_Id(rs.getInt("Field_Id"));
      listField.setLinkTarget(rs.getString("LinkTarget"));
      listField.setFieldAlias(rs.getString("FieldAlias"));
      listField.setColumnWidth(StringTools.ifNull(rs.getString("ColumnWidth")));
      listField.setFieldType(getFieldType(StringTools.ifNull(rs.getString("FieldType"))));
      listField.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
      listField.setListItemName(rs.getString("ListItemName"));
      listField.setFormControl(rs.getInt("FormControl"));
      listField.setNoWrap(rs.getInt("NoWrap"));
      listField.SetShowZeroValue(rs.getInt("ShowZeroValue"));
      listField.setUrl(rs.getString("Url"));
      listField.setList_Id(rs.getInt("List_Id"));
      listField.setListFieldId(rs.getInt("ListFieldId"));
      listField.setRoleId(rs.getString("RoleId"));
      listField.setLinkRoleId(rs.getString("LinkRoleId"));
      listField.setStatMethod(rs.getInt("StatMethod"));
      listField.setCodeAlias(rs.getString("CodeItem"));

          // Only the value 1 sets the system flag; any other value leaves the ListField default.
          if(rs.getInt("IsSystemField")==1){
            listField.setSystemField(true);
          }
      list.add(listField);
    }
    if (list.size() > 0)
    {
      listFields = new ListField[list.size()];
      listFields = (ListField[]) list.toArray(listFields);
    }
    // Null when the list has no fields; SQL errors reach the caller.
    return listFields;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }
  
  protected abstract String getListFieldSql(int listId);

  /**
   * 从列表定义所关联到的列表参数定义主调子列表相应的参数定义
   * @param listId int
   * @param listFieldId int
   * @throws Exception
   * @return ListLinkObject[]
   */
  public ListLinkObject[] makeListLinkObject(int listId,int listFieldId) throws Exception
  {
    ListLinkObject[] listLinkObjects = null;
    ListLinkObject listLinkObject = null;
    Vector vt= new Vector();
    Statement smt = null;
    ResultSet rs = null;
    String sql = null;

    // As in makeListField, the subclass builds the SQL and must provide the columns read in the
    // loop.
    sql = getListFieldLinkSql(listId,listFieldId);
    try
    {
    smt = conn.createStatement();
    rs = smt.executeQuery(sql);
    while(rs.next())
    {

      listLinkObject = new ListLinkObject();

      listLinkObject.setField_Id(rs.getInt("Field_Id"));
      listLinkObject.setList_Id(rs.getInt("List_Id"));
      listLinkObject.setListFieldId(rs.getInt("ListFieldId"));
      listLinkObject.setLinkId(rs.getInt("LinkId"));
      listLinkObject.setFieldAlias(rs.getString("FieldAlias"));
      listLinkObject.setFieldType(getFieldType(StringTools.ifNull(rs.getString("fieldType"))));
      listLinkObject.setListParamName(rs.getString("ListParamName"));
      listLinkObject.setParaType(rs.getInt("ParaType"));

      vt.add(listLinkObject);
    }
    if(vt.size()>0)
    {
      listLinkObjects = new ListLinkObject[vt.size()];
      listLinkObjects = (ListLinkObject[])vt.toArray(listLinkObjects);
    }
    return listLinkObjects;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }
  
  /**
   * Builds the query for the parameters that one list field passes on to a linked list. It is
   * implemented per database.
   */
  protected abstract String getListFieldLinkSql(int listId,int listFieldId);

  /**
   * 从AssisInputRegister_sys表中查询辅助输入的定义信息
   * @param assisAlias String[]
   * @return Hashtable
   */
  public Hashtable getInfoByAssisAlias(String assisAlias[])
  {
    // Works in two passes. First every registered assisted-input source is loaded into a map keyed
    // by alias. Then one union query is built for the requested aliases, and its rows are
    // collected.
    Hashtable allTables = new Hashtable();
    Hashtable assisAliasInfo = new Hashtable();
    String sql = "select Tablename, ItemTableName, Alias,ISDEPTRELATIVE from AssisInputRegister_sys";
    StringBuffer sqlBuf = new StringBuffer();
    Statement stmt = null;
    ResultSet rs = null;
    String[] tempArr ;
    String[] tempStrArr;
    String tempParam;
    String str = "";
    try
    {
      stmt = conn.createStatement(ResultSet.TYPE_FORWARD_ONLY,ResultSet.CONCUR_READ_ONLY);
      rs = stmt.executeQuery(sql);
      while(rs.next())
      {
        // The value string is "tablename,itemtablename ,alias,flag". After splitting at the
        // commas, the second element keeps a trailing space and the last one is the ISDEPTRELATIVE
        // number.
        allTables.put(rs.getString("alias"), new StringBuffer(String.valueOf(rs.getString("tablename"))).append(",").append(rs.getString("itemtablename")).append(" ,").append(rs.getString("alias")).append(",").append(rs.getInt("ISDEPTRELATIVE")).toString());
      }
      for(int i=0; i<assisAlias.length; i++)
      {
        // Each requested entry must contain a dot, and the text before it is the registered alias.
        // An unknown alias gives a null here and the split throws. The error is printed and an
        // empty map is returned.
        tempParam = (String)allTables.get(assisAlias[i].substring(0, assisAlias[i].indexOf(".")));
        tempArr = tempParam.split(",");
        // The subclass turns one registry entry into a select. A null result skips that alias, and
        // the non-null parts are joined with UNION.
        str = getSqlOfArr(tempArr, assisAlias[i]);
        if(str!=null){
          if(sqlBuf.length()>0)sqlBuf.append(" union ");
          sqlBuf.append(str);
        }
      }
      if(sqlBuf.length()!=0)
      {
        // Running a second query on the same Statement closes the registry result set under JDBC
        // rules.
        rs = stmt.executeQuery(sqlBuf.toString());
        while(rs.next())
        {
          // Column 1 becomes the key and columns 2 to 4 the stored array. A repeated key keeps the
          // last row.
          tempStrArr = new String[3];
          tempStrArr[0] =rs.getString(2);
          tempStrArr[1] =rs.getString(3);
          tempStrArr[2] =rs.getString(4);
          assisAliasInfo.put(rs.getString(1), tempStrArr);
        }
      }
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(stmt);
    }
    return assisAliasInfo;
  }
  
  /**
   * Builds the select for one assisted-input alias from its split registry entry, or returns null
   * to leave it out of the union.
   */
  protected abstract String getSqlOfArr(String tempArr[],String alias);

  /**
   * 获取模板辅助输入隐藏域映射关系
   * @param temp_Id int
   * @throws Exception
   * @return Hashtable
   */
  public Hashtable makeAddFieldReflect(int temp_Id) throws Exception {
    // Maps each hidden field's FieldAlias to its Add_FieldAlias for one template. If a FieldAlias
    // repeats, the last row wins. The query excludes nulls, which Hashtable would reject. Errors
    // are printed and the map built so far is returned.
    Hashtable fdReflect = new Hashtable();
    ResultSet rs = null;
    Statement smt = null;

    try {
      smt = conn.createStatement();
      String sql = new StringBuffer(
          "select Add_FieldAlias,FieldAlias from TemplateFieldDefine_sys t where Temp_Id=")
          .append(temp_Id).append(
              " and FormCtrlType='hidden' and Add_FieldAlias is not null and field_id>0 and FieldAlias is not null")
          .toString();
      rs = smt.executeQuery(sql);
      while (rs.next()) {
        fdReflect.put(rs.getString("FieldAlias"),
                      rs.getString("Add_FieldAlias"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return fdReflect;
  }

  /**
   * 通过字段id,得到字段的类型
   * @param fieldId int
   * @throws Exception
   * @return String
   */
  public String getFieldTypeById(int fieldId) throws Exception
  {
    // Returns the raw stored type name without passing it through getFieldType. It returns null
    // when the id is unknown or an error was printed.
    ResultSet rs = null;
    Statement smt = null;
    try
    {
      smt = conn.createStatement();
      String sql = new StringBuffer("select FieldType from UserTableField_sys where Id=").append(fieldId).toString();
      rs = smt.executeQuery(sql);
      if(rs.next())return rs.getString("FieldType");
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return null;
  }
  
  /**
   * 从原始的查询字符串获取新查询的字符串
   * @param field TemplateField
   * @param queryString String
   * @throws Exception
   * @return String
   */
  public String getNewQueryString(TemplateField field,String queryString) throws Exception
  {
    // Rewrites a query string into conditions on the system columns of the record it selects. For
    // example, the result can be "emp.ID=5@@emp.VER=2". It uses the template's DataRetrRule1 SQL
    // and the table behind the given field.
    StringBuffer sqlBuf = new StringBuffer();
    StringBuffer newQueryString =new StringBuffer() ;
    String sql = field.getTemplate().getDataRetrRule1();
    String sql1 = null;
    Statement smt = null;
    ResultSet rs = null;
    // A blank retrieval rule returns "", while a blank query string returns null. The rule is
    // checked first.
    if(StringTools.isBlankStr(sql)) return "";
    // The table alias is the part of the field alias before its first dot.
    String alias = field.getFieldAlias().substring(0,field.getFieldAlias().indexOf("."));

    String fieldList = null;
    int i=0;
    if(StringTools.isBlankStr(queryString)) return null;
      //=======实际关联上的系统字段
     sql1 = new StringBuffer("select b.FieldName as FieldName from UserTableField_sys a, UserTableField_sys b where a.Id=").append(field.getField_Id()).append(" and a.TableId=b.TableId and b.IsSystemField=1").toString();
     try
     {
     smt = conn.createStatement();
     rs = smt.executeQuery(sql1);
     while(rs.next()){
       fieldList =new StringBuffer(String.valueOf(alias)).append(".").append(rs.getString("FieldName")).toString();
       if(i>0) sqlBuf.append(",");

       // Each system column adds two select items: its name as a quoted literal, then its value.
       // For alias emp and columns ID and VER this gives 'emp.ID' as f_0, emp.ID,'emp.VER' as f_1,
       // emp.VER. The counter i ends as the number of columns.
       sqlBuf.append(new StringBuffer("'").append(fieldList).append("' as f_").append(i++).append(", ").append(fieldList).toString());
     }
     if(sqlBuf.length()>0){

       // Only the exact lowercase text " where " counts as an existing where clause. The rule is
       // cut from " from " onward, and the query string is then added with " and " or " where ".
       // Every "@@" in it becomes " and ".
       int j = sql.indexOf(" where ");
       if( j!=-1){
         j = sql.indexOf(" from ");
         sqlBuf.insert(0, "select ").append(sql.substring(j)).append(" and ").append(queryString.replaceAll("@@", " and "));

       }else{
         j = sql.indexOf(" from ");
         sqlBuf.insert(0, "select ").append(sql.substring(j)).append(" where ").append(queryString.replaceAll("@@", " and "));
       }

     }
     if(sqlBuf.length()>0){
        rs = smt.executeQuery(sqlBuf.toString());
        // Only the first matching row is used. The result is "" when the table has no system
        // columns or the query finds nothing.
        if(rs.next()){
          ResultSetMetaData rsd = rs.getMetaData();
          for (int y=1;y<=i ;y++ ){
            if(y>1) newQueryString.append("@@");
            // For system column y, column 2y-1 holds the literal name and column 2y holds the
            // value. For example, y = 2 reads columns 3 and 4.
            newQueryString.append(new StringBuffer(String.valueOf(rs.getString(y*2-1))).append("=").append(getValue(rsd, rs,y*2)).toString());
          }
        }
     }
    return newQueryString.toString();
     }
     finally
     {
       ConnectionManager.close(rs);
       ConnectionManager.close(smt);
     }
  }

  /**
   * Formats one column value as SQL literal text, based on the JDBC type the driver reports.
   */
  private String  getValue(ResultSetMetaData rsd,ResultSet rs,int index) throws Exception{

    int type = rsd.getColumnType(index);
    switch(type){
      case Types.CHAR:
      case Types.VARCHAR:
        // Character values are wrapped in single quotes without escaping. A SQL NULL becomes the
        // text 'null'.
        return new StringBuffer("'").append(rs.getString(index)).append("'").toString();
      case Types.NUMERIC:
      case Types.INTEGER:
        // NUMERIC is read as a long, so a value like 2.7 becomes 2, and SQL NULL becomes 0.
        return new StringBuffer().append(rs.getLong(index)).toString();
      case Types.DOUBLE:
        return new StringBuffer().append(rs.getDouble(index)).toString();
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:
          // The date is formatted by StringTools with the flag false. Any type not listed returns
          // "", which leaves an empty right-hand side after "=".
          return  StringTools.dateToString(rs.getDate(index),false);
      default:
        return "";

    }
  }

  /**
   * 得到列表输出字段Expression
   * @param list_Id int 列表定义ID
   * @throws Exception
   * @return Map
   */
  public Map getListFieldExpression(int list_Id)throws Exception{
    // Keys are Integer list-field ids. A repeated id keeps the last expression, and HashMap allows
    // a null expression.
    Map m = new HashMap();
    ResultSet rs=null;
    Statement smt =null;

    try
    {
    smt = conn.createStatement();
    String sql = new StringBuffer("select ListFieldId, Expression from ListItemExpression_sys where list_Id =").append(list_Id).toString();
    rs = smt.executeQuery(sql);
    while(rs.next()){
      m.put(new Integer(rs.getInt("ListFieldId")),rs.getString("Expression"));
    }
    return m;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }

  /**
   * Loads one HTML unit definition by id, implemented per database.
   */
  public abstract I_HtmlUnit getHtmlUnit(int htmlUnitId);
  
  /**
   * Reads a CLOB column as a String. It is used for the verification expression below, since plain
   * getString may not work for CLOB columns on every database.
   */
  protected abstract String getStringFromClobField(ResultSet rs, String columnName) throws Exception;


/**
 * 获取系统定义字段验证模板
 * @return ArrayList
 */
  public ArrayList getFieldVerifyDefine() throws Exception
  {
    // Loads every field verification rule, with no filter or order. SQL errors reach the caller.
    ArrayList list = new ArrayList();
    String sql ="Select * from FieldVerifyDefine_sys";
    Statement smt = null;
    ResultSet rs =null;
    smt= conn.createStatement();
    rs = smt.executeQuery(sql);

    while(rs.next())
    {
      FieldVerify fvb = new FieldVerify();
      fvb.setId(rs.getInt("Id"));
      fvb.setRuleType(rs.getInt("RuleType"));
      fvb.setSystemRule(rs.getInt("IsSystemRule")==1);
      fvb.setErrorAlertMsg(rs.getString("ErrorAlertMsg"));
      fvb.setApplyFieldType(rs.getInt("ApplyFieldType"));
      fvb.setExpression(StringTools.ifNull(this.getStringFromClobField(rs, "Expression")));
      fvb.setGrammar(StringTools.ifNull(rs.getString("Grammar")));
      list.add(fvb);
    }
    return list;
  }
  
  /**
   * 通过模板id和字段id,得到表名表字段对应的值
   * @param tempId
   * @param fieldId
   * @return UniqueFieldBean
   */
  public UniqueFieldBean getUniqueFieldBean(int tempId,int fieldId) throws Exception
  {
    // `fieldId` is the Id of the TemplateFieldDefine_sys row, not a UserTableField_sys id. The
    // join goes from that row through Field_Id to the column and its table.
    UniqueFieldBean uField = null;
    String sql = new StringBuffer("Select c.DbTableName,b.FieldName,b.FieldType from ")
    .append("TemplateFieldDefine_sys a,usertablefield_sys b,usertabledefine_sys c ")
    .append("where a.Temp_Id=").append(tempId)
    .append(" and a.Id=").append(fieldId)
    .append(" and a.Field_Id=b.Id and b.TableId=c.Id").toString();
    Statement smt = conn.createStatement();
    ResultSet rs = null;
    try
    {
    rs = smt.executeQuery(sql);
    if(rs.next())
    {
      uField = new UniqueFieldBean();
      uField.setTableName(rs.getString("DbTableName"));
      uField.setFieldName(rs.getString("FieldName"));
      // The stored type name is mapped through the subclass before the long-character check below
      // compares it. The method returns null when the template row is not found.
      uField.setFieldType(getFieldType(rs.getString("FieldType")));
      
      //字段类型16按类型2处理
      if(uField.getFieldType()==I_DbConstant.TYPE_LONGCHAR)
      {
        uField.setFieldType(2);
      }
      
    }
    return uField;
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
  }
  
  public static void main(String[] args) throws Exception {
  }


}
