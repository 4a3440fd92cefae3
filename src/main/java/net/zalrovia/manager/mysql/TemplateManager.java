/*
 * Supplies MySQL-dialect SQL and JDBC work for template classes, templates and HTML units as a
 * subclass of net.zalrovia.manager.TemplateManager, using the inherited connection conn. Some
 * protected methods only return SQL text for a caller to run; the others bind values to a
 * PreparedStatement on conn, run it and close it in a finally block. Template-class nesting is
 * kept in the hierarchy string, which grows by three characters per level, so prefix and length
 * tests on it find parents and children. New ids come from SequenceManager when it returns a
 * positive value, and otherwise from the table's current maximum id plus one.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateManager
    extends net.zalrovia.manager.TemplateManager {
  /**
   * 取得模板类层次号的组装sql语句
   * @param id 模版类id值
   * @return String 获取模版类层次号的sql语句
   */
  protected String getChildHierarchySql(int id){
    // The first branch returns the node's own hierarchy; the second returns the greatest hierarchy
    // among its direct children, which are rows that start with the node's hierarchy and are
    // exactly three characters longer. For example, node "001" with children "001002" and "001005"
    // yields "001" and "001005".
    String sql=new StringBuffer().
      append("select hierarchy, 0 from templateClassDefine_sys where Id=").
      append(id).append(" union ").
      append("select max(a.hierarchy), 0 from templateClassDefine_sys a,").
      append("templateClassDefine_sys b where b.id=").append(id).
      append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and ").
      append("length(a.hierarchy)=length(b.hierarchy)+3").toString();

    return sql;
  }
   protected String getChildHierarchySql1(){
      // Top-level classes have three-character hierarchies, so this finds the largest root-level
      // code.
      String sql="select max(hierarchy) from TemplateClassDefine_sys where length(hierarchy)=3";
      return sql;
  }

  /**
   * 取得对模版类层次进行变换的sql语句
   * @param len 模版类层次长度
   * @param oldHierarchy 旧的模版类层次
   * @return String 对模版类层次进行变换的sql语句
   */
  protected String getUpdateTemplateClassSql(String len,String oldHierarchy){
    // Prefixes '$' to every row whose first len characters equal oldHierarchy, marking that
    // subtree so getOrderOneTemplateClass can find and rename it afterwards.
    return new StringBuffer("update templateClassDefine_sys ").
      append(" set hierarchy=concat('$',hierarchy) where left(hierarchy,").
      append(len).
      append(") in('").
      append(oldHierarchy).
      append("')").toString();
  }
  /**
   * 取得添加模版类的sql语句
   * @return String 添加模版类的sql语句
  */
   protected String getAddTemplateClassSql() {
     // A positive sequence is wrapped in max() so the INSERT ... SELECT produces one row, because
     // an aggregate without GROUP BY returns a single row. Otherwise the id is the current maximum
     // plus one, or 1 when max(Id) is null.
     int seq = new SequenceManager("tclass", this.conn).getNextSequence();
     String id = null;
     if (seq > 0)
       id = new StringBuffer().append("max(").append(seq).append(")").toString();
     else
       id = "IFNULL(max(Id),0)+1";
     String sql = new StringBuffer().append(" insert into TemplateClassDefine_sys(Id ,parentId,name,hierarchy) select ").
      append(id).append(",?,?,? from templateClassDefine_sys").toString();

       return sql;
   }
  /**
   * 取得模版类的层次排序sql语句
   * @param resHierarchy 顺序处理起始节点的原来的层次
   * @param newHierarchy 顺序处理起始节点的层次中在后缀部分需要添加的字符
   * @return String 模版类层次排序sql语句
   */
  protected String getOrderOneTemplateClass(String resHierarchy,String newHierarchy){
    // Matches only rows marked with '$' by getUpdateTemplateClassSql, so that statement must run
    // first. It replaces "$"+resHierarchy with newHierarchy and keeps the rest; substring is
    // 1-based. For example, with resHierarchy "001" and newHierarchy "004", row "$001002" matches
    // left(...,4)="$001", and substring(...,5)="002" gives "004002".
    return new StringBuffer().
        append("update templateClassDefine_sys set hierarchy=concat('").
        append(newHierarchy).
        append("',substring(hierarchy,").
        append(resHierarchy.length() + 2).
        append(")) where left(hierarchy,").
        append(resHierarchy.length() + 1).
        append(")='").
        append("$").
        append(resHierarchy).append("'").toString();
  }
  /**
   * 增加一个新的模板的sql语句
   * @return String 增加模板的sql语句
   */
  protected String getAddTemplateSql(){
    int seq=new SequenceManager("template",conn).getNextSequence();
    String id=null;
    if(seq>0)
      id=new StringBuffer().append("max(").append(seq).append(")").toString();
    else
      id="IFNULL(max(Temp_Id),0)+1";
    // The fourteen placeholders follow the column order from Class_Id through BindingMode. Temp_Id
    // comes from the computed id expression, built the same way as in getAddTemplateClassSql.
    return new StringBuffer().
        append("Insert into TemplateDefine_sys").
        append("(Temp_Id ,Class_Id,TemplateName,AccessMethod,VariableDefine,").
        append("InputParameter,CacheTime,AccessCondition,").
        append("Status,isEntrance,SubmitTarget,RoleId,appName,isNeedLogin,BindingMode) select ").
        append(id).
        append(",?,?,?,?,?,?,?,?,?,?,?,?,?,?  from TemplateDefine_sys").
        toString();
  }
  /**
   * 取得模板下一个action编号的sql语句
   * @param temp_Id 模板id
   * @return String 获取下一个action编号的sql语句
   */
  protected String getNextTemplateActionSql(int temp_Id) {
    // Action ids are numbered per template. A template with no actions gets 1, and one whose
    // highest action id is 4 gets 5.
    return new StringBuffer().
        append("select IFNULL(max(Id),0)+1 from TemplateActionDefine_sys where Temp_Id=").
        append(temp_Id).toString();
  }
  /**
   * 取得模板的构件定义
   * @throws java.lang.Exception
   * @param rs 结果集
   * @return String 返回模板构件的定义
   */
  protected String getComponentDefine(ResultSet rs) throws java.lang.Exception{
    return rs.getString("ComponentDefine");
  }

  /**
   * 从结果集中读取出一个HtmlUnit定义。<p>
   * 该结果集中包含如下字段： Id,UnitName,Class_Id,Type,Content,<p>
   * Description,State
   *
   * @param rs 结果集
   * @throws Exception
   * @return HtmlUnit
   */
  protected HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws
      java.lang.Exception {
    // Reads the seven columns selected by getHtmlUnitSql. IndexArea and TokenNumber stay unset.
    // Text columns pass through StringTools.ifNull.
    HtmlUnit hu = new HtmlUnit();
    hu.setId(rs.getInt("Id"));
    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
    hu.setClassId(rs.getInt("Class_Id"));
    hu.setType(rs.getInt("Type"));
    hu.setContent(StringTools.ifNull(rs.getString("Content")));
    hu.setDescription(StringTools.ifNull(rs.getString("Description")));
    hu.setState(rs.getInt("State"));

    return hu;
  }

  /**
   * 导入一个新的HtmlUnit
   *
   * @param unit 构件定义
   * @param classId 构件类Id，小于等于0时使用构件自身的类Id
   * @param isKeepId 是否保留构件原有Id
   * @throws Exception
   */
  protected void importNewHtmlUnit(HtmlUnit unit, int classId,
                                   boolean isKeepId) throws java.lang.Exception {
    String sql = null;
    // The id expression is only used when isKeepId is false. With isKeepId the unit's own id is
    // bound instead.
    int seq = new SequenceManager("htmlunit", conn).getNextSequence();
    String id = null;
    if (seq > 0)
      id = new StringBuffer().append("max(").append(seq).append(")").toString();
    else
      id = "IFNULL(max(Id),0)+1";
    if (isKeepId) {
      sql =
          "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource) values(?,?,?,?,?,?,?,?,?,?)";
    }
    else {
      sql = new StringBuffer().
          append("Insert into HtmlUnit_sys(Id,Class_Id,UnitName,").
          append("Type,Content,IndexArea,TokenNumber,Description,State,ImportSource) select ").
          append(id).append(",?,?,?,?,?,?,?,?,? from HtmlUnit_sys").toString();
    }
    PreparedStatement ps = null;
    // The parameter index starts at 1 and shifts by one when the kept id takes the first
    // placeholder. ImportSource lands at 10 with isKeepId and at 9 without.
    int i = 1;
    try {
    ps = conn.prepareStatement(sql);
    if (isKeepId) {
      ps.setInt(i++, unit.getId());
    }
    // A classId of zero or less keeps the unit's own class; a positive one moves the unit into
    // that class.
    if (classId <= 0) {
      ps.setInt(i++, unit.getClassId());
    }
    else {
      ps.setInt(i++, classId);
    }
    ps.setString(i++, unit.getUnitName());
    ps.setInt(i++, unit.getType());
    ps.setString(i++, unit.getContent());
    ps.setString(i++, unit.getIndexArea());
    ps.setInt(i++, unit.getTokenNumber());
    ps.setString(i++, unit.getDescription());
    ps.setInt(i++, unit.getState());
    // The import source is derived by getImportSource from the unit's original id, not from the id
    // it receives here.
    ps.setString(i, getImportSource(unit.getId()));
    ps.execute();
    }
    finally {
      ConnectionManager.close(ps);
    }
  }
  /**
   * 从结果集中读取出一个HtmlUnit定义。<p>
   * 该结果集中包含如下字段： Id,Class_Id,UnitName,Type,Content,<p>
   * IndexArea,TokenNumber,Description,State
   *
   * @param rs 结果集
   * @throws Exception
   * @return HtmlUnit
   */
  protected HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws
      java.lang.Exception {
    // Unlike getHtmlUnitFromResultSet, also reads IndexArea and TokenNumber, so the result set
    // must contain all nine columns.
    HtmlUnit hu = new HtmlUnit();
    hu.setId(rs.getInt("Id"));
    hu.setClassId(rs.getInt("Class_Id"));
    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
    hu.setType(rs.getInt("Type"));
    hu.setContent(StringTools.ifNull(rs.getString("Content")));
    hu.setIndexArea(StringTools.ifNull(rs.getString("IndexArea")));
    hu.setTokenNumber(rs.getInt("TokenNumber"));
    hu.setDescription(StringTools.ifNull(rs.getString("Description")));
    hu.setState(rs.getInt("State"));

    return hu;
  }

  /**
   * 获取交互构件SQL语句
   *
   * @param startPos 搜索的开始记录
   * @param pageSize 每次搜索的记录数目
   * @param name 用户定制的构件名称，为空表不需要根据名称搜索
   * @param classId 用户选择的构件类Id
   * @param type 用户选择的构件类型
   * @param id 用户定制的构件Id
   * @return
   */
  protected String getHtmlUnitSql(int startPos, int pageSize, String name,
                                  int classId, int type, int id) {
    StringBuffer sb = new StringBuffer();
    sb.append(
        "select Id,UnitName,Class_Id,Type,Content,Description,State from ").
        append("HtmlUnit_sys");
    // A classId of -1 means no class was chosen, so the rows are filtered by type, compared as a
    // quoted string. One of the two WHERE clauses is always added, so later conditions can start
    // with "and".
    if (classId != -1) {
      sb.append(" where Class_Id=").append(classId);
    }
    else {
      sb.append(" where Type='").append(type).append("'");
    }
    // An explicit id other than -1 takes priority, and the name filter is then ignored. A blank
    // name adds no name condition.
    if (id != -1) {
      sb.append(" and Id=").append(id);
    }
    else if (!StringTools.isBlankStr(name)) {
      // 转义反斜杠和单引号，防止名称拼接进SQL语句
      String escapedName = name.replace("\\", "\\\\").replace("'", "''");
      sb.append(" and UnitName like'%").append(escapedName).append("%'");
    }
    // MySQL "limit offset,count": startPos 20 and pageSize 10 return the 21st to 30th rows in id
    // order.
    sb.append(" order by Id limit ").append(startPos).append(",").append(
        pageSize);

    return sb.toString();
  }

  /**
   * 增加HtmlUnit构件
   */
  public int addHtmlUnit(HtmlUnit unit) {
    // Returns 0 on success and -1 when any exception occurs; the exception is printed, not
    // rethrown. IndexArea and TokenNumber are not written.
    int stateCode = 0;
    int seq = new SequenceManager("htmlunit", conn).getNextSequence();
    String id = null;
    if (seq > 0)
      id = new StringBuffer().append("max(").append(seq).append(")").toString();
    else
      id = "IFNULL(max(Id),0)+1";

    // Uses the same id choice as the other inserts: max(seq) when the sequence is positive,
    // otherwise the table maximum plus one.
    String sql = new StringBuffer().
        append("Insert into HtmlUnit_sys").
        append("(Id,UnitName,Class_Id,Type,Content,Description,State) select ").
        append(id)
        .append(",?,?,?,?,?,? from HtmlUnit_sys")
        .toString();
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setString(1, unit.getUnitName());
      ps.setInt(2, unit.getClassId());
      ps.setInt(3, unit.getType());
      ps.setString(4, unit.getContent());
      ps.setString(5, unit.getDescription());
      ps.setInt(6, unit.getState());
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
   * 修改HtmlUnit构件
   */
  public int modifyHtmlUnit(HtmlUnit unit) {
    // Returns 0 on success and -1 on any exception. The id is bound last, as the seventh
    // parameter, to match the WHERE clause.
    int stateCode = 0;
    String sql =
        "update HtmlUnit_sys set UnitName=?,Class_Id=?,Type=?,Content=?,Description=?,State=? where Id=?";
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      ps.setString(1, unit.getUnitName());
      ps.setInt(2, unit.getClassId());
      ps.setInt(3, unit.getType());
      ps.setString(4, unit.getContent());
      ps.setString(5, unit.getDescription());
      ps.setInt(6, unit.getState());
      ps.setInt(7, unit.getId());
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
   * Reads the named column as a Blob and converts it to a String with Tools.readFromBlob.
   */
  protected String getStringFromBlob(ResultSet rs, String fieldName) throws Exception {
    return Tools.readFromBlob(rs.getBlob(fieldName));
  }
  /**
   * Reads the named column directly as a string.
   */
  protected String getStringFromText(ResultSet rs, String fieldName) throws Exception {
    return rs.getString(fieldName);
  }

  protected void doImportTemplate(Template template, boolean isModify) throws Exception {
    String sql = null;
    // Both statements list the columns in the same order and end with Temp_Id, so one binding
    // sequence serves update and insert. The insert supplies the template's own Temp_Id instead of
    // generating one.
    if (isModify) {
      sql =
          "Update TemplateDefine_sys set Class_Id=?,TemplateName=?,AccessMethod=?,HtmlContent=?,DataRetrRule=?," +
          "ComponentDefine=?,VariableDefine=?,InputParameter=?,CacheTime=?,AccessCondition=?,Status=?,AddDataRetrRule=?,IsEntrance=?," +
          "SubmitTarget=?,Formular=?,ItemTypePosition=?,CompileContent=?,RoleId=?,RowRight=?,AppName=?,IsNeedLogin=?,BindingMode=?" +
          " where Temp_Id=?";
    }
    else {
      sql =
          "Insert into TemplateDefine_sys (Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,CacheTime,"
          +
          "AccessCondition,Status,AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,BindingMode,Temp_Id" +
          ") values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    }
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      int i = 1;
      ps.setInt(i++, template.getClass_Id());
      ps.setString(i++, template.getTemplateName());
      ps.setString(i++, template.getAccessMethod());
      // HtmlContent and CompileContent are bound as raw bytes. The other text fields pass through
      // StringTools.ifNull first.
      ps.setBytes(i++, template.getHtmlContent());
      ps.setString(i++, StringTools.ifNull(template.getDataRetrRule()));
      ps.setString(i++, StringTools.ifNull(template.getComponentDefine()));
      ps.setString(i++, StringTools.ifNull(template.getVariableDefine()));
      ps.setString(i++, StringTools.ifNull(template.getInputParameter()));
      ps.setInt(i++, template.getCacheTime());
      ps.setString(i++, StringTools.ifNull(template.getAccessCondition()));
      ps.setInt(i++, template.getStatus());
      ps.setString(i++, StringTools.ifNull(template.getAddDataRetrRule()));
      ps.setInt(i++, template.getIsEntrance());
      ps.setString(i++, StringTools.ifNull(template.getSubmitTarget()));
      ps.setString(i++, StringTools.ifNull(template.getFormular()));
      ps.setInt(i++, template.getItemTypePosition());
      ps.setBytes(i++, template.getCompileContent());
      ps.setString(i++, StringTools.ifNull(template.getRoleId()));
      ps.setString(i++, StringTools.ifNull(template.getRowRight()));
      ps.setString(i++, StringTools.ifNull(template.getAppName()));
      ps.setInt(i++, template.getIsNeedLogin());
      // BindingMode is stored as 1 when the template uses data binding and 0 otherwise.
      ps.setInt(i++,template.isDataBinding()?1:0);
      ps.setInt(i, template.getTemp_Id());
      ps.execute();
    }
    catch (Exception ex) {
      // Any failure reaches the caller; the finally block still closes the statement.
      throw ex;
    }
    finally {
      ConnectionManager.close(ps);
    }

  }

  /**
    * 向产品源导入一个HTML构件,包括产品源构件定义更新和构件引用定义更新
    *
    */
   public int importHtmlUnit(HtmlUnit unit, int type) {

     int stateCode = 0;
     String sql = null;
     PreparedStatement ps = null;
     try {
       // Type 0 inserts and type 1 updates. Any other type returns 1 and runs no SQL. Both
       // statements end with Id, so the same nine bindings fit either one.
       if (type == 0)
         sql =
             "Insert into HtmlUnit_sys(Class_Id ,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,Id) values(?,?,?,?,?,?,?,?,?)";
       else if (type == 1)
         sql =
             "Update HtmlUnit_sys set Class_Id=? ,UnitName=?,Type=?,Content=?,IndexArea=?,TokenNumber=?,Description=?,State=? " +
             "where Id=?";
       else {
         return 1;
       }
       ps = conn.prepareStatement(sql);

       ps.setInt(1, unit.getClassId());
       ps.setString(2, unit.getUnitName());
       // Type is bound as the decimal string of the unit's integer type.
       ps.setString(3, new StringBuffer().append(unit.getType()).toString());
       ps.setString(4, unit.getContent());
       ps.setString(5, unit.getIndexArea());
       ps.setInt(6, unit.getTokenNumber());
       ps.setString(7, StringTools.ifNull(unit.getDescription()));
       ps.setInt(8, unit.getState());
       ps.setInt(9,unit.getId());
       ps.execute();
     }
     catch (Exception ex) {
       // A failure returns -1 after printing the exception; success returns 0.
       stateCode = -1;
       ex.printStackTrace();
     }
     finally {
       ConnectionManager.close(ps);
     }
     return stateCode;
   }
}
