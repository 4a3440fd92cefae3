/*
 * Copies a template definition into the TemplateDefine_sys table for MySQL, reads a template back
 * from a result set, and builds the query that picks the next template id. copyNewTemplate binds
 * each field in a fixed order that must match the caller's SQL, and relies on the inherited
 * connection and the inherited helpers replaceContent and getImportSource. The copy is stored with
 * status 0 and no compiled content.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.zalrovia.eo.Template;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 模板拷贝管理类
 */
public class TemplateCopyManager
    extends net.zalrovia.manager.TemplateCopyManager {

  /**
   * 新建一个模板
   * @param template 模板定义
   * @param sql 插入模板的sql语句
   * @param orgTemp_Id 原模板Id
   * @return 状态码，0表示成功，-1表示失败
   */
  protected int copyNewTemplate(Template template, String sql, int orgTemp_Id) {
    int stateCode = 0;
    PreparedStatement ps = null;
    try {
      // The sql string must hold 23 placeholders in exactly the order bound below, since each bind
      // takes the next index from i.
      ps = conn.prepareStatement(sql);
      int i = 1;
      ps.setInt(i++, template.getTemp_Id());
      ps.setInt(i++, template.getClass_Id());
      ps.setString(i++, template.getTemplateName());
      ps.setString(i++, template.getAccessMethod());
      // The HTML bytes are passed through replaceContent with the source and new ids before
      // storage, so the copy does not keep the source template's id in its content.
      ps.setBytes(i++,
                  replaceContent(template.getHtmlContent(), orgTemp_Id,
                                 template.getTemp_Id()));
      ps.setString(i++, template.getDataRetrRule());
      ps.setString(i++, template.getComponentDefine());
      ps.setString(i++, template.getVariableDefine());
      ps.setString(i++, template.getInputParameter());
      ps.setString(i++, template.getAccessCondition());
      ps.setInt(i++, 0); //状态始终设置为0
      ps.setString(i++, template.getAddDataRetrRule());
      ps.setInt(i++, template.getIsEntrance());
      ps.setString(i++, template.getSubmitTarget());
      ps.setString(i++, template.getFormular());
      ps.setInt(i++, template.getItemTypePosition());
      // Compiled content is left null, which fits the status of 0 set above;
      // getTemplateFromResultSet reads CompileContent only when status is nonzero.
      ps.setNull(i++, java.sql.Types.BLOB);
      ps.setString(i++, template.getRoleId());
      ps.setString(i++, template.getRowRight());
      ps.setString(i++, template.getAppName());
      ps.setInt(i++, template.getIsNeedLogin());
      ps.setInt(i++,template.isDataBinding()?1:0);
      // This is the 23rd and last parameter, so i is not incremented.
      ps.setString(i, getImportSource(orgTemp_Id));
      ps.execute();
    }
    catch (Exception ex) {
      // Any failure, from preparing, binding or executing, gives -1 instead of an exception; the
      // statement is still closed in finally.
      stateCode = -1;
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(ps);
    }
    return stateCode;
  }

  /**
      * 从结果集读取出一个模板定义
      * @param rs 结果集
      * @throws Exception
      * @return 模板定义
      */
     protected Template getTemplateFromResultSet(ResultSet rs) throws Exception {
     Template template = new Template();
       template.setTemp_Id(rs.getInt("Temp_Id"));
       template.setClass_Id(rs.getInt("Class_Id"));
       template.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
       String accessmethod = StringTools.ifNull(rs.getString("accessmethod"));
       template.setAccessMethod(accessmethod);
       template.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob(
               "HtmlContent")));
       template.setDataRetrRule(StringTools.ifNull(rs.getString("DataRetrRule")));
       template.setComponentDefine(StringTools.ifNull(rs.getString("ComponentDefine")));
     template.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
       template.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
       // Unlike most text columns, AccessCondition is not wrapped in ifNull, so it can stay null.
       template.setAccessCondition(rs.getString("AccessCondition"));
       template.setStatus(rs.getInt("Status"));
       template.setAddDataRetrRule(StringTools.ifNull(rs.getString(
               "AddDataRetrRule")));
       template.setIsEntrance(rs.getInt("IsEntrance"));
       template.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
       template.setFormular(StringTools.ifNull(rs.getString("Formular")));
       template.setItemTypePosition(rs.getInt("ItemTypePosition"));
       if (rs.getInt("status") != 0) {
         template.setCompileContent(Tools.readBytesFromBlob(rs.
                 getBlob("CompileContent")));
       }
       template.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
       template.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
       template.setAppName(StringTools.ifNull(rs.getString("appName")));
       template.setIsNeedLogin(rs.getInt("isNeedLogin"));
     // Only a stored 1 gives true, matching the 1 or 0 written by copyNewTemplate.
     template.setDataBinding(rs.getInt("BindingMode")==1);
       return template;
     }
  /**
   * 获取取得最大的模版ID值的sql语句
   * @return String 返回取得最大模版ID值sql语句
   */
  protected String getMaxTemplateIdSql(){
    // A positive sequence such as 42 gives "select max(42) as Id from TemplateDefine_sys".
    // Otherwise the query takes the highest Temp_Id plus one; on an empty table IfNull turns the
    // null max into 0, so the id is 1.
    int seq=new SequenceManager("template",conn).getNextSequence();
    String id=null;
    if(seq>0)
      id=new StringBuffer().append("max(").append(seq).append(")").toString();
    else
      id="IfNull(max(Temp_Id), 0)+1";

    return new StringBuffer("select ").
        append(id).
        append(" as Id from TemplateDefine_sys").
        toString();
  }
}
