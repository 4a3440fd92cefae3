/*
 * Oracle-specific layer over the base template manager. It builds template, template-class and
 * action SQL with Oracle functions such as NVL, substr, concat, rownum and empty_blob, and it
 * reads and writes HtmlUnit_sys rows. New ids come from SequenceManager when it returns a positive
 * number; otherwise the SQL computes the table's highest id plus one. BLOB columns are written in
 * two steps: insert empty_blob() placeholders, then reselect the row through an updatable,
 * scroll-sensitive statement and fill it with Tools.saveOracleBlob. All methods share the
 * inherited conn field.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/** * <p>Description: 该类处理模板操作 <p>使用了oracle数据库特性. */
public class TemplateManager
    extends net.zalrovia.manager.TemplateManager {
  /**
   * Read once, when the class loads, from Configuration. It is then passed to every
   * Tools.saveOracleBlob call.
   */
  private static int oraConnState = Configuration.getInstance().
      getDataBaseConnType();

  /**
   * Returns a union of two rows: the class's own hierarchy, and the largest hierarchy among its
   * direct children. A direct child starts with the parent's code and is exactly 3 characters
   * longer. For a parent "001", "001004" counts as a child but "001004002" does not.
   */
  protected String getChildHierarchySql(int id) {
      String sql = new StringBuffer().append(
          "select hierarchy, 0 from templateClassDefine_sys where Id=").append(
          id).append(" union ").
          append(
              "select max(a.hierarchy), 0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id=").
          append(id).append(
              " and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3").
          toString();
    return sql;
  }

  protected String getChildHierarchySql1() {
    // Top-level classes are those whose hierarchy code is 3 characters long.
    String sql = "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
    return sql;
  }

  protected String getAddTemplateClassSql() {
    String id = null;

    SequenceManager sm = new SequenceManager("tclass", conn);
    int seq = sm.getNextSequence();
    // A positive sequence value becomes the expression "max(57)", so the insert-select yields one
    // aggregated row instead of one row per existing class. Otherwise NVL(max(Id),0)+1 gives the
    // highest Id plus one, or 1 when the max is null.
    if (seq > 0) {
      id = new StringBuffer().append("max(").append(seq).append(")").
          toString();
    }
    else {
      id = "NVL(max(Id),0)+1";
    }

    // The caller binds the three placeholders in order: parentId, name, hierarchy.
    String sql = new StringBuffer().append(
        " insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select ").
        append(id).append(",?,?,?  from templateClassDefine_sys").toString();
    return sql;
  }

  protected String getNextTemplateActionSql(int temp_Id) {
    // Action ids are numbered per template, starting at 1 when the template has no actions yet.
    String sql = new StringBuffer().append(
        "select NVL(max(Id),0)+1 from TemplateActionDefine_sys where Temp_Id=").
        append(temp_Id).toString();
    return sql;
  }

  /**
   * Prefixes '$' to every class whose first len characters equal oldHierarchy, so the subtree is
   * marked for renumbering. With len "3" and "001", both "001" and "001002" gain the mark. A
   * non-numeric len throws NumberFormatException from parseInt.
   */
  protected String getUpdateTemplateClassSql(String len, String oldHierarchy) {
    return new StringBuffer().append(
        "update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,").
        append(Integer.parseInt(len.trim())).append(") in('").append(quoteLiteral(oldHierarchy)).append("')").
        toString();
  }

  /**
   * Doubles single quotes so the value can sit inside a SQL string literal; a null input gives
   * null back.
   */
  private static String quoteLiteral(String value) {
    return value == null ? null : value.replace("'", "''");
  }

  /**
   * Matches rows that carry the '$' mark added by getUpdateTemplateClassSql and swaps the marked
   * prefix for newHierarchy. With resHierarchy "001" and newHierarchy "004", the row "$001002"
   * matches substr(h,0,4)='$001' and becomes concat('004', substr(h,5)) = "004002".
   */
  protected String getOrderOneTemplateClass(String resHierarchy,
                                            String newHierarchy) {
    return new StringBuffer().append(
        "update templateClassDefine_sys set hierarchy=concat('").append(
        quoteLiteral(newHierarchy)).append("',substr(hierarchy,").append(resHierarchy.length() + 2).
        append("))").append(" where substr(hierarchy,0,").append(resHierarchy.length() + 1).
        append(")='").append("$").append(quoteLiteral(resHierarchy)).append("'").toString();
  }

  /**
   * Allocates the id the same way as template classes, using the "template" sequence and Temp_Id.
   * The caller binds the 14 placeholders in column order, from Class_Id to BindingMode.
   */
  protected String getAddTemplateSql() {
    String id = null;
    SequenceManager sm = new SequenceManager("template", conn);
    int seq = sm.getNextSequence();
    if (seq > 0) {
      id = new StringBuffer().append("max(").append(seq).append(")").
          toString();
    }
    else {
      id = "NVL(max(Temp_Id),0)+1";
    }

    return new StringBuffer().append(
        "insert into TemplateDefine_sys(Temp_Id,Class_Id,TemplateName,AccessMethod,VariableDefine,InputParameter,CacheTime,AccessCondition,Status,isEntrance,SubmitTarget,RoleId,appName,isNeedLogin,BindingMode) select ").
        append(id).append(
        ",?,?,?,?,?,?,?,?,?,?,?,?,?,?  from TemplateDefine_sys").toString();
  }

  protected String getComponentDefine(ResultSet rs) throws Exception {
    return Tools.readFromBlob(rs.getBlob("ComponentDefine"));
  }

  /**
   * Does not commit or roll back itself, so the surrounding transaction is left to the caller.
   * With isKeepId the original id is reused; otherwise a new one is allocated as in addHtmlUnit.
   */
  protected void importNewHtmlUnit(HtmlUnit importHtmlUnit, int classId,
                                   boolean isKeepId) throws Exception {
    String sql = "Insert into HtmlUnit_sys(Id,Class_Id,UnitName,Type,Content,IndexArea,TokenNumber,Description,State,ImportSource) values(?,?,?,?,empty_blob(),empty_blob(),?,?,?,?)";
    ResultSet rs = null;
    int id = -1;
    PreparedStatement ps = null;
    Statement smt = null;
    int i = 1;
    try {
    if (isKeepId) //保持HtmlUnit原id号
    {
      id = importHtmlUnit.getId();
    }
    else { //获得HtmlUnit最大id号
      String uid = null;
      SequenceManager sm0 = new SequenceManager("htmlunit", conn);
      int seq = sm0.getNextSequence();
      if (seq > 0) {
        uid = new StringBuffer().append("max(").append(seq).append(")").
            toString();
      } else {
        uid = "Nvl(max(Id),0)+1";
      }

      String sqlMaxId = new StringBuffer().append("select ").append(uid).
          append(" as Id from HtmlUnit_sys").toString();
      // In the "max(seq)" form the query just returns seq. If no row comes back, id stays -1 and
      // the exception below aborts the import.
      ps = conn.prepareStatement(sqlMaxId);
      rs = ps.executeQuery();
      if (rs.next()) {
        id = rs.getInt("Id");
      }
      if (id == -1) {
        throw new Exception("返回最大ID出错");
      }
    }
    // Closes the id query's handles before ps and rs are reused, so the finally block only has to
    // close the insert's handles.
    ConnectionManager.close(rs);
    ConnectionManager.close(ps);
    ps = conn.prepareStatement(sql);
    ps.setInt(i++, id);
    // A classId of zero or less keeps the class id carried by the imported unit.
    if (classId <= 0) { //classId未设置(小于等于0),还是采用导入的原classId
      ps.setInt(i++, importHtmlUnit.getClassId());
    }
    else {
      ps.setInt(i++, classId);
    }
    ps.setString(i++, importHtmlUnit.getUnitName());
    ps.setInt(i++, importHtmlUnit.getType());
    ps.setInt(i++, importHtmlUnit.getTokenNumber());
    ps.setString(i++, importHtmlUnit.getDescription());
    ps.setInt(i++, importHtmlUnit.getState());
    // By this point i is 8, which is the last placeholder, ImportSource. It is derived from the
    // unit's original id even when a new id was assigned.
    ps.setString(i, getImportSource(importHtmlUnit.getId()));
    ps.execute();
    // The insert left empty_blob() locators in place. An updatable, scroll-sensitive result set
    // lets saveOracleBlob write both BLOBs through the reselected row.
    smt = conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                               ResultSet.CONCUR_UPDATABLE);
    rs = smt.executeQuery(new StringBuffer().append(
        "select Content,IndexArea from HtmlUnit_sys where Id=").append(id).
                          toString());
    // If the row is not found, the BLOBs stay empty and no error is raised.
    if (rs.next()) {
      Tools.saveOracleBlob(rs, "Content", importHtmlUnit.getContent(),
                           oraConnState);
      Tools.saveOracleBlob(rs, "IndexArea", importHtmlUnit.getIndexArea(),
                           oraConnState);
    }
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
      ConnectionManager.close(ps);
    }
  }

  /**
   * Maps exactly the columns selected by getHtmlUnitSql. It leaves IndexArea and TokenNumber
   * unset.
   */
  protected HtmlUnit getHtmlUnitFromResultSet(ResultSet rs) throws Exception {
    HtmlUnit hu = new HtmlUnit();

    hu.setId(rs.getInt("Id"));
    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
    hu.setClassId(rs.getInt("Class_Id"));
    hu.setType(rs.getInt("Type"));
    hu.setContent(Tools.readFromBlob(rs.getBlob("Content")));
    hu.setDescription(StringTools.ifNull(rs.getString("Description")));
    hu.setState(rs.getInt("State"));

    return hu;
  }

  /**
   * Full mapping, so the result set must also carry IndexArea and TokenNumber.
   */
  protected HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs) throws Exception {
    HtmlUnit hu = new HtmlUnit();

    hu.setId(rs.getInt("Id"));
    hu.setClassId(rs.getInt("Class_Id"));
    hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
    hu.setType(rs.getInt("Type"));
    hu.setContent(Tools.readFromBlob(rs.getBlob("Content")));
    hu.setIndexArea(Tools.readFromBlob(rs.getBlob("IndexArea")));
    hu.setTokenNumber(rs.getInt("TokenNumber"));
    hu.setDescription(StringTools.ifNull(rs.getString("Description")));
    hu.setState(rs.getInt("State"));

    return hu;
  }

  /**
   * Paging uses rownum over an Id-ordered subquery and keeps rows numbered from startPos+1 through
   * startPos+pageSize. For example, startPos 20 and pageSize 10 return rows 21 to 30. A classId of
   * -1 switches the filter to type, and an id of -1 switches it to a name search.
   */
  protected String getHtmlUnitSql(int startPos, int pageSize, String name,
                                  int classId, int type, int id) {
    StringBuffer sb = new StringBuffer();
    sb.append(
        "select * from (select rownum as row_Num,x.* from (select a.Id,a.UnitName,a.Class_Id,a.Type,a.Content,a.Description,a.State from HtmlUnit_sys a");
    if (classId != -1) {
      sb.append(" where a.Class_Id=").append(classId);
    }
    else {
      sb.append(" where a.Type='").append(type).append("'");
    }

    if (id != -1) {
      sb.append(" and a.Id=").append(id);
    }
    else {
      if (!StringTools.isBlankStr(name)) {
        // Quotes in the name are doubled for the LIKE literal, and a blank name adds no name
        // filter.
        sb.append(" and a.UnitName like'%").append(name.replace("'", "''")).append("%'");
      }
    }
    sb.append(" order by a.Id) x ) x where row_Num>").append(startPos).append(
        " and row_Num<=").append(startPos + pageSize);
    return sb.toString();
  }

  /**
   * Returns 0 on success. Any exception rolls back the insert and the BLOB write together and
   * returns -1.
   */
  public int addHtmlUnit(HtmlUnit unit) {
    int stateCode = 0;

    String uid = null;
    SequenceManager sm = new SequenceManager("htmlunit", conn);
    int seq = sm.getNextSequence();
    if (seq > 0) {
      uid = new StringBuffer().append("max(").append(seq).append(")").
          toString();
    }
    else {
      uid = "Nvl(max(Id),0)+1";
    }

    String sql = "Insert into HtmlUnit_sys(Id,UnitName,Class_Id,Type,Content,Description,State) values(?,?,?,?,empty_blob(),?,?)";
    String sqlMaxId = new StringBuffer().append("select ").append(uid).append(
        " as Id from HtmlUnit_sys").toString();
    ResultSet rs = null;
    int id = -1;
    PreparedStatement ps = null;
    Statement smt = null;
    try {
      // Auto-commit is turned off so that the id query, the insert and the BLOB write commit as
      // one unit. The finally block turns it back on.
      ConnectionManager.setAutoCommit(this.conn, false);
      ps = this.conn.prepareStatement(sqlMaxId);
      rs = ps.executeQuery();
      if (rs.next()) {
        id = rs.getInt("Id");
      }
      if (id == -1) {
        throw new Exception("返回最大ID出错");
      }
      ConnectionManager.close(rs);
      ConnectionManager.close(ps);
      ps = this.conn.prepareStatement(sql);
      ps.setInt(1, id);
      ps.setString(2, unit.getUnitName());
      ps.setInt(3, unit.getClassId());
      ps.setInt(4, unit.getType());
      ps.setString(5, unit.getDescription());
      ps.setInt(6, unit.getState());
      ps.execute();
      smt = this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                      ResultSet.CONCUR_UPDATABLE);
      rs = smt.executeQuery(new StringBuffer().append(
          "select Content from HtmlUnit_sys where Id=").append(id).toString());
      if (rs.next()) {
        Tools.saveOracleBlob(rs, "Content", unit.getContent(), oraConnState);
      }
      // Commits only after the Content BLOB has been written.
      ConnectionManager.commit(this.conn);
    }
    catch (Exception ex) {
      ConnectionManager.rollback(this.conn);
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
      ConnectionManager.close(ps);
      ConnectionManager.setAutoCommit(this.conn, true);
    }
    return stateCode;
  }

  /**
   * Returns 0 on success, or -1 after a rollback. When no row has the unit's id, nothing changes
   * and the result is still 0.
   */
  public int modifyHtmlUnit(HtmlUnit unit) {
    int stateCode = 0;

    String sql = new StringBuffer().append("select UnitName,Type,Class_Id,Content,Description,State from HtmlUnit_sys where Id=").
        append(unit.getId()).append(" for update").toString();
    String sql0 = new StringBuffer().append(
        "update HtmlUnit_sys set Content=empty_blob() where Id=").append(unit.
        getId()).toString();
    Statement smt = null;
    ResultSet rs = null;
    try {
      ConnectionManager.setAutoCommit(this.conn, false);
      smt = this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                      ResultSet.CONCUR_UPDATABLE);
      // Resets Content to empty_blob() first, so the row selected next has a fresh locator to
      // write into.
      smt.execute(sql0);
      // "for update" locks the row, and the updatable result set then writes every column back
      // through updateRow.
      rs = smt.executeQuery(sql);
      if (rs.next()) {
        rs.updateString("UnitName", unit.getUnitName());
        rs.updateInt("Class_Id", unit.getClassId());
        rs.updateInt("Type", unit.getType());
        Tools.saveOracleBlob(rs, "Content", unit.getContent(), oraConnState);
        rs.updateString("Description", unit.getDescription());
        rs.updateInt("State", unit.getState());
        rs.updateRow();
      }
      ConnectionManager.commit(this.conn);
    }
    catch (Exception ex) {
      ConnectionManager.rollback(this.conn);
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
      ConnectionManager.setAutoCommit(this.conn, true);
    }
    return stateCode;
  }

  /**
   * Decodes the BLOB with the save encoding from Configuration.
   */
  protected String getStringFromBlob(ResultSet rs, String fieldName) throws
      Exception {
    return Tools.readFromBlob(rs.getBlob(fieldName),
                              Configuration.getInstance().getSaveEncoding());
  }

  /**
   * Uses the same BLOB decoding as getStringFromBlob, so text fields are also read from BLOB
   * columns.
   */
  protected String getStringFromText(ResultSet rs, String fieldName) throws
      Exception {
    return Tools.readFromBlob(rs.getBlob(fieldName),
                              Configuration.getInstance().getSaveEncoding());
  }

  protected void doImportTemplate(Template t, boolean keepId) throws Exception {
  }

  public int importHtmlUnit(HtmlUnit importHtmlUnit,int connectType)
  {
    return 0;
  }
}
