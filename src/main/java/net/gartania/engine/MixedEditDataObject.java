/*
 * Handles one submission of a mixed-edit template across several tables. The constructor keeps the
 * tables and notes whether any has a blob field; setUploadObject, if used, must run before init so
 * that init reads parameters from the upload request instead of the servlet request. init looks up
 * the template named by "temp_Id", sets each table's add/delete/update action type and fills every
 * field value in place. doPost then hands those filled tables to UserDataManager, which needs the
 * connection from setConnection.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <P>处理混合式编辑模板请求的业务类。</P>
 */
public class MixedEditDataObject implements I_DataOperator,I_EditOperator
{
  /**
   * Shared with init and doPost: init writes field values and action types into these objects, and
   * doPost saves them as they are.
   */
  private TableObject[] itemTables = null;

  private Template template = null;

  /**
   * A shared singleton; doPost sets its connection each time, just before saving.
   */
  private UserDataManager udm = UserDataManager.getInstance();

  /**
   * 该模板使用的数据库连接实例
   */
  private Connection conn = null;

  /**
   * 标识该模板是否存在文件上传相关操作
   */
  private boolean isNeedFileUpload = false;

  /**
   * 文件上传的对象
   */
  private FileUpLoad upload = null;

  /**
   * 请求中的所有能有的参数及文件上传的文件名称
   */
  private UpRequest upRequest = null;

  /**
   * Stops scanning at the first table with a blob field; with null tables the flag stays false.
   */
  public MixedEditDataObject(TableObject[] tables, Template template)
  {
    if (tables != null)
      for (int i = 0; i < tables.length; i++)
        if (tables[i].isHaveBlobField()) {
          isNeedFileUpload = true;
          break;
        }
    this.itemTables = tables;
    this.template = template;
  }

  public void setUploadObject(FileUpLoad upload)
  {
    this.upload = upload;
    // upRequest stays null when no upload is given, so init falls back to wrapping the servlet
    // request.
    if (upload != null)
      this.upRequest = upload.getRequest();
  }

  public void setConnection(Connection conn)
  {
    this.conn = conn;
  }

  public void init(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception
  {
    String tempValue = "";
    String[] arrTempValue = null;
    int temp_Id = 0;
    String actionType = "";
    int intActionType = 0;
    TemplateField tField = null;
    TableField theField = null;
    Template updateTemplate = null;
    I_ValuesObject _request = null;

    if (upRequest != null)
      _request = upRequest;
    else
      _request = new RequestObject(request);

    try {
      // A missing or non-numeric "temp_Id" ends up as the same generic error, because parseInt
      // throws on both.
      temp_Id = Integer.parseInt(_request.getParameter("temp_Id"), 10);
    }
    catch (Exception e) {
      throw new Exception("模板ID错误！");
    }

    // The template used for field mapping comes from the request's id, not the template given to
    // the constructor.
    updateTemplate = ObjectCache.getInstance().getTemplate(new Integer(temp_Id));

    if (updateTemplate == null) throw new Exception("模板不存在");

    /*
     * 设置各个表对本地ctrl提交数据的处理方式;
     */
    for (int i = 0; i < this.itemTables.length; i++) {
      // For a table named "T1" this reads "action_T1_user"; leaving it out is allowed only for a
      // table without system fields.
      actionType = _request.getParameter("action_" + this.itemTables[i].getTableName() + "_user");
      if (actionType == null) {
        if (itemTables[i].sysLength() > 0) {
          throw new Exception("<html>系统错误，该模板为混合编辑类型，但“" + itemTables[i].getBusinessName() +
                              "”没有指定增/删/改操作类型！</html>");
        }

      }
      else {
        // Only 0, 1 and 2 are accepted; a non-numeric value throws from parseInt before the range
        // check.
        intActionType = Integer.parseInt(actionType, 10);

        if (intActionType > 2 || intActionType < 0) {
          throw new Exception("系统错误，“" + itemTables[i].getBusinessName() +
                              "”操作类型定义错误!");
        }
        itemTables[i].setActionType(intActionType);
      }

    }

    /*
     * 获得所有表字段提交的值
     */
    for (int i = 0; i < this.itemTables.length; i++) {

      for (int j = 0; j < itemTables[i].length(); j++) {
        theField = itemTables[i].get(j);
        tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
        // A field with no matching template field keeps whatever value it already had.
        if (tField == null) continue; //no such field

        // A non-empty session value wins and the request is not read for this field.
        if (tField.isGetValueFromSession()) {
          tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());

          if (tempValue != null && tempValue.length() > 0) {
            theField.setFieldValue(tempValue);
            continue;
          }
        }

        tempValue = _request.getParameter(theField.getFormCtrlName());

        if (tempValue != null) {
          // For code items, a companion "<name>_code" parameter, when present, replaces the
          // submitted value.
          if (theField.isCodeItem() && _request.getParameter(theField.getFormCtrlName() + "_code") != null) {
            tempValue = _request.getParameter(theField.getFormCtrlName() + "_code");
          }
          theField.setFieldValue(tempValue);
        }
        else if ((arrTempValue = request.getParameterValues(theField.getFormCtrlName())) != null) {
          tempValue = "";

          for (int m = 0; m < arrTempValue.length; m++) {
            if (tempValue.length() > 0) tempValue += ",";
            tempValue += arrTempValue[m];
          }
          theField.setFieldValue(tempValue);
        }

        // The form alias is a last fallback, used only while the field is still empty.
        if (theField.isEmptyValue() && tField.isGetValueFromForm()) {
          tempValue = StringTools.getFormValue(_request, tField.getAddFieldAlias());

          if (tempValue != null && !tempValue.equals("")) {
            theField.setFieldValue(tempValue);
          }
        }
      }

      // System fields follow the same session, request and form order, but multiple values are not
      // joined.
      for (int j = 0; j < this.itemTables[i].sysLength(); j++) {
        theField = itemTables[i].getSysField(j);

        tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
        if (tField == null) continue; //no such field

        if (tField.isGetValueFromSession()) {
          tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());

          if (tempValue != null && tempValue.length() > 0) {
            theField.setFieldValue(tempValue);
            continue;
          }
        }

        tempValue = _request.getParameter(theField.getFormCtrlName());

        if (tempValue != null) {
          if (theField.isCodeItem() && _request.getParameter(theField.getFormCtrlName() + "_code") != null) {
            tempValue = _request.getParameter(theField.getFormCtrlName() + "_code");
          }

          theField.setFieldValue(tempValue);
        }

        if (theField.isEmptyValue() && tField.isGetValueFromForm()) {
          tempValue = StringTools.getFormValue(_request, tField.getAddFieldAlias());

          if (tempValue != null && !tempValue.equals("")) {
            theField.setFieldValue(tempValue);
          }
        }

      }

      // In debug mode, prints every ordinary and system field value of this table after it is
      // filled.
      if (Configuration.getInstance().isDebug())
      {

        System.out.print("Log:");
        for (int n = 0; n < this.itemTables[i].length(); n++) {
          System.out.println("第" + (i + 1) + "表 第 " + (n + 1) +
                             "个表的字段名称： " +
                             itemTables[i].get(n).getFieldName() + "=" +
                             itemTables[i].get(n).getFieldValue());

        }
        for (int k = 0; k < this.itemTables[i].sysLength(); k++) {
          System.out.println("itemTable[" + i + "].getSysField(" + k +
                             ").getFieldName is:" +
                             itemTables[i].getSysField(k).getFieldName() +
                             "=" +
                             itemTables[i].getSysField(k).getFieldValue());

        }
      }

    }
  }

  public void doPost(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception
  {
    // saveUserData fills this vector; it is published as "page_data" only when it is non-empty.
    Vector sysFields = new Vector();
    udm.setConnection(conn);
    udm.saveUserData(itemTables, template, sysFields);
   
    if (sysFields.size() > 0)
      request.setAttribute("page_data", sysFields);
  }
  
  /**
   * Nothing runs after commit for this template type.
   */
  public void doAfterCommit() {
    
  }
  
}
