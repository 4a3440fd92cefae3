/*
 * Copies a template into TemplateDefine_sys for Oracle in two steps. copyNewTemplate inserts the
 * row with EMPTY_BLOB() in the five large columns, and only if that succeeds does copyNewTemplate1
 * reselect the row with a locking query and write the BLOB contents through an updatable result
 * set. Both return 0 or -1 and share the inherited conn; copyNewTemplate1 turns auto-commit off
 * for its transaction and back on afterwards. getTemplateFromResultSet maps a row back into a
 * Template, and getMaxTemplateIdSql builds the query that yields the new id.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * @function oracle添加新模板方法
 */

public class TemplateCopyManager
    extends net.zalrovia.manager.TemplateCopyManager {
  /**
   * Read once when the class loads and passed unchanged to each Tools.saveOracleBlob call below.
   */
  private static int oraConnState = Configuration.getInstance().
      getDataBaseConnType();

  public TemplateCopyManager() {
  }

  /**
   * 重写网上半序列化部分数据入库方法,以符合oracle CLOB/BLOB格式
   * @param: Template
   * @return 0:成功,-1:失败
   */
  protected int copyNewTemplate(Template template, String copyFrom, int orgTemp_Id) {
    int stateCode = 0;
    PreparedStatement ps = null;
    // Eighteen placeholders are bound: the large columns get EMPTY_BLOB() so the row holds
    // locators that copyNewTemplate1 can later fill.
    String insertSql =
        "Insert Into TemplateDefine_sys (Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule," +
        "ComponentDefine,VariableDefine,InputParameter,AccessCondition,Status,AddDataRetrRule,IsEntrance,SubmitTarget," +
        "Formular,ItemTypePosition,CompileContent,RoleId,RowRight,AppName,IsNeedLogin,BindingMode,ImportSource) "
        +
        "values(?,?,?,?,EMPTY_BLOB(),EMPTY_BLOB(),EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?,EMPTY_BLOB(),?,?,?,?,?,?)";
    try {
	  ps = conn.prepareStatement(insertSql);
      ps.setInt(1, template.getTemp_Id());
      ps.setInt(2, template.getClass_Id());
      ps.setString(3, template.getTemplateName());
      ps.setString(4, template.getAccessMethod());
      ps.setString(5, template.getVariableDefine());
      ps.setString(6, template.getInputParameter());
      ps.setString(7, template.getAccessCondition());
      // Status is stored as 0 no matter what the template holds; this pairs with CompileContent
      // being nulled later, and getTemplateFromResultSet reads CompileContent only when status is
      // nonzero.
      ps.setInt(8, 0);
      ps.setInt(9, template.getIsEntrance());
      ps.setString(10, template.getSubmitTarget());
      ps.setString(11, template.getFormular());
      ps.setInt(12, template.getItemTypePosition());
      ps.setString(13, template.getRoleId());
      ps.setString(14, template.getRowRight());
      ps.setString(15, template.getAppName());
      ps.setInt(16, template.getIsNeedLogin());
      // BindingMode is stored as 1 or 0 and read back with ==1.
      ps.setInt(17, template.isDataBinding() ? 1 : 0);
      ps.setString(18, getImportSource(orgTemp_Id));
      ps.execute();
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(ps);
    }
    // The BLOB step is skipped when the insert failed, so it never looks for a row that was not
    // written.
    if (stateCode != -1) {
      stateCode = copyNewTemplate1(template, orgTemp_Id);
    }
    return stateCode;
  }

  /**
   * 重写网上半序列化部分数据入库方法,以符合oracle CLOB/BLOB格式
   * @param: Template
   * @return 0:成功,-1:失败
   */
  protected int copyNewTemplate1(Template template, int orgTemp_Id) {
	int stateCode = 0;
	Statement smt = null;
	ResultSet rs = null;

    // Temp_Id is an int appended directly; "for update" locks the row so its BLOBs can be written
    // in place.
    String oracleSql =
        new StringBuffer().append(
        "select HtmlContent,DataRetrRule,ComponentDefine,AddDataRetrRule,CompileContent from TemplateDefine_sys where Temp_Id=").
        append(template.getTemp_Id()).append(" for update").toString();
    try {
      // The lock and the BLOB writes must stay in one transaction until the commit below; the
      // finally block turns auto-commit back on even on failure.
      this.conn.setAutoCommit(false);
	  // An updatable result set is needed for the updateNull and updateRow calls on the selected
	  // row.
	  smt = this.conn.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                                ResultSet.CONCUR_UPDATABLE);
	  rs = smt.executeQuery(oracleSql);
	  if (rs.next()) {
        // HtmlContent goes through replaceContent with the source and new ids before it is saved.
        Tools.saveOracleBlob(rs,"HtmlContent",replaceContent(template.getHtmlContent(), orgTemp_Id, template.getTemp_Id()),oraConnState);
        if (template.getDataRetrRule() != null) {
          //					obtain byte array to save varchar length exceed 4K
          Tools.saveOracleBlob(rs,"DataRetrRule",template.getDataRetrRule(),oraConnState);
        }
        else {
          rs.updateNull("DataRetrRule");
        }
        Tools.saveOracleBlob(rs,"ComponentDefine",template.getComponentDefine(),oraConnState);
        if (template.getAddDataRetrRule() != null) {
          //					obtain byte array to save varchar length exceed 4K
          Tools.saveOracleBlob(rs,"AddDataRetrRule",template.getAddDataRetrRule(),oraConnState);
        }
        else {
          rs.updateNull("AddDataRetrRule");
        }
        // The copy keeps no CompileContent, matching Status 0 from the insert.
        rs.updateNull("CompileContent");
        rs.updateRow();
        conn.commit();
      }
      else {
        // the newly inserted row was not found
        stateCode = -1;
      }
    }
    catch (Exception ex) {
      stateCode = -1;
      ex.printStackTrace();
      // Rollback covers only this method's writes; errors from the rollback itself are ignored so
      // -1 is still returned.
      try {
        conn.rollback();
      }
      catch (Exception e) {
      }
    }
    finally {
      ConnectionManager.close(rs);
	  ConnectionManager.close(smt);
      try {
        this.conn.setAutoCommit(true);
      }
      catch (Exception e1) {
      }
    }
    return stateCode;
  }

  /**
   * Most string columns pass through StringTools.ifNull, but AccessCondition does not. HtmlContent
   * and CompileContent are read as bytes, the other BLOBs as text.
   */
  protected Template getTemplateFromResultSet(ResultSet rs) throws Exception {
    Template template = new Template();

   template.setTemp_Id(rs.getInt("Temp_Id"));
   template.setClass_Id(rs.getInt("Class_Id"));
   template.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));

   String accessmethod=StringTools.ifNull(rs.getString("accessmethod"));
   template.setAccessMethod(accessmethod);

   template.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob("HtmlContent")));
   template.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
   template.setComponentDefine(Tools.readFromBlob(rs.getBlob("ComponentDefine")));
   template.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
   template.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
   template.setAccessCondition(rs.getString("AccessCondition"));
   template.setStatus(rs.getInt("Status"));
   template.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));

   template.setIsEntrance(rs.getInt("IsEntrance"));
   template.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
   template.setFormular(StringTools.ifNull(rs.getString("Formular")));
   template.setItemTypePosition(rs.getInt("ItemTypePosition"));
   // With status 0, CompileContent is not read and stays at whatever a new Template holds.
   if (rs.getInt("status") != 0) {
     template.setCompileContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
   }
   template.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
   template.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
   template.setAppName(StringTools.ifNull(rs.getString("appName")));
   template.setIsNeedLogin(rs.getInt("isNeedLogin"));
   template.setDataBinding(rs.getInt("BindingMode")==1);
    return template;
  }

  /**
   * A positive sequence value such as 57 gives "select max(57) as Id from TemplateDefine_sys";
   * otherwise the id is max(Temp_Id)+1, e.g. 41 gives 42, and an empty table gives 1 through NVL.
   */
  protected String getMaxTemplateIdSql() {
    SequenceManager sm = new SequenceManager("template", conn);
    int seq = sm.getNextSequence();
    String id = null;
    if (seq > 0) {
      id = new StringBuffer().append("max(").append(seq).append(")").toString();
    } else {
      id = "NVL(max(Temp_Id),0)+1";
    }

    return new StringBuffer().append("select ").append(id).append(" as Id from TemplateDefine_sys").toString();
  }
}
