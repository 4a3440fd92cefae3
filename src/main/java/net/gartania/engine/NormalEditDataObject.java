/*
 * Turns one form submission into insert, update or delete work on the table objects a template
 * uses, and keeps uploaded files on disk in step with it. A caller sets the connection and, for
 * multipart forms, the upload object, then calls init, doPost and doAfterCommit in that order.
 * init reads the action type and copies request values into each table's fields. It also collects
 * the fields whose values must be set again later and counts the tables whose records are invalid.
 * doPost applies those resets and hands the tables to the shared data manager. doAfterCommit then
 * deletes replaced files and saves new ones listed in fileList.
 */
package net.gartania.engine;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

/**
 * <p>Title: 平台引擎</p>
 *         新增、修改、删除数据模板处理类
 */
public class NormalEditDataObject implements I_DataOperator, I_EditOperator{
    //模板字段引用的数据字段对象，用于和数据库打交道
    private TableObject[]  usingTables = null;
    //待处理模板
    private Template template = null;
    //数据管理器对象
    private UserDataManager udm = UserDataManager.getInstance();
    //数据库连接对象
    private Connection conn = null;
    //文件上传对象
    private FileUpLoad upload = null;
    //上传参数对象
    private UpRequest upRequest = null;
    //servlet环境
    private ServletContext context = null;
     //文件需要保存的路径，相对于应用的web目录
    private String filePath= "/engine/attachment";
    //需要处理的文件字段集合
    private ArrayList fileList = null;
    //用于需要判断模板权限的场合
    private PermissionValid permit = null;
    //需要重设值的字段列表
    private ArrayList reSetFields = null;
    //无效表的个数
    private int inValidTableCount =0;

    /**
     * Parsed in init from the "action_Type" parameter. init copies it into every table's action
     * type, but may later set a single table's action type back to 0. That per-table value is what
     * reSetFieldValue and doAfterCommit read, not this field.
     */
    private int action_Type = 0;/*模板提交动作：0表示新增；1表示修改(不会删除原记录)；2表示删除*/

    /**
     * The array and its table objects are not copied here; init and doPost change their fields,
     * states and action types in place.
     */
    public NormalEditDataObject(TableObject[] usingTables, Template template) {
        this.usingTables = usingTables;
        this.template = template;
    }

    /**
     * 设置上传文件对象，允许为 null
     * @param upload
     */
    public void setUploadObject(FileUpLoad upload) {
        // A non-null upload also sets upRequest, and that is what makes init take the multipart
        // path. Passing null leaves upRequest as it was, so a plain request is read with
        // getParameter.
        this.upload = upload;
        if (this.upload != null)
            this.upRequest = upload.getRequest();
    }

    /**
     * 设置数据库连接对象
     * @param conn
     */
    public void setConnection(Connection conn) {
        // This connection is given to the data manager in doPost and, in the plain-request
        // checkbox branch, to the permission object when it has none.
        this.conn = conn;
    }
    /**
     * 设置文件保存的路径，如/UploadFiles目录
     * @param _fileSavePath
     */
    private void setFilePath(String _fileSavePath) {
        // Only paths that start with "/" and are made of letter, digit, underscore and hyphen
        // segments are accepted. "/UploadFiles" and "/up/files/" pass, but "up" and "/files/my-x"
        // fail, because a hyphen is allowed only in the first segment. A rejected or empty value
        // keeps the default "/engine/attachment".
        if (_fileSavePath!=null && !_fileSavePath.trim().equals("") &&
            Pattern.matches("\\/[A-Za-z_][A-Za-z_\\-0-9]*(\\/[A-Za-z_][A-Za-z_0-9]*)*(\\/)?",_fileSavePath))
            this.filePath = _fileSavePath;
    }
    /**
    * 接口方法，完成对象获取数据的初始化
    * 从Request或者多路文件请求对象里面取得字段内容和模板参数
    */
    public void init(ServletContext application, HttpServletRequest request,
                     HttpServletResponse response) throws Exception {
        // Kept so getFilePath and doAfterCommit can turn the web-relative filePath into a real
        // directory.
        this.context = application;
        String _fileSavePath = null;
        // A new permission checker is built for each request and is used for every
        // write-permission test made while fields are filled.
        permit = new PermissionValid(request, response);
        // This check runs before any parameter is read, so a missing template fails before table
        // state changes.
        if (this.template == null)
            throw new Exception("模板不存在");
        //如果不是多路的表单
        if (upRequest==null){
            // A missing or non-numeric action_Type makes parseInt throw. That error is replaced by
            // a message exception, so nothing is filled in.
            try {
                action_Type = Integer.parseInt(request.getParameter("action_Type"),10);
            }catch(Exception e){
                throw new Exception("模板提交类型参数错误！");
            }
            // An invalid or absent save path is ignored by setFilePath, which keeps the earlier
            // value.
            _fileSavePath = request.getParameter("_fileSavePath");
            setFilePath(_fileSavePath);
            // On this path values come from the servlet request; the branch below reads the same
            // parameters through the upload request.
            setTableValuesFromRequest(request, template, action_Type);
        }else{
            try {
                // Multipart forms carry action_Type and _fileSavePath inside the upload request,
                // so they are read from there with the same parsing rules.
                action_Type = Integer.parseInt(upRequest.getParameter("action_Type"),10);
            }catch(Exception e){
                throw new Exception("模板提交类型参数错误！");
            }
            _fileSavePath = upRequest.getParameter("_fileSavePath");
            setFilePath(_fileSavePath);
            // Only this path can process file controls, because doWithFileField needs the upload
            // object.
            setTableValuesFromUpload(request, template, action_Type);
        }
        /*
         确保每个数据表对象的state的正确设定
         需要在删除某条数据表记录时，state为0；
         有错误时，该表记录状态state为-1
         只出现该表记录无效时，该表记录状态state为9
        */
        if (usingTables.length ==0 || inValidTableCount<=0 || action_Type == 0)
            return;
        //无效情况只出现在修改、删除
        /*部分有效时，删除则把无效记录状态设为0，否则把无效记录的操作类型设为0*/
        if (inValidTableCount < usingTables.length){
            // Some tables are invalid but not all: a table marked -1 gets state 0 on delete, or
            // its action type set to 0 otherwise. With three tables and one invalid, a delete
            // gives that table state 0 and the other two keep their states.
            for (int y = 0; y < usingTables.length;y++){
                if (usingTables[y].getState() == -1)
                    if (action_Type == 2)
                        usingTables[y].setState(0);
                    else
                        usingTables[y].setActionType(0);
            }
        }else{
           //所有的记录或者都无效，则需设为9
            for (int y = 0; y < usingTables.length;y++){
                // Every table is invalid here, for example two tables whose system fields both
                // arrived empty, so each one marked -1 is moved to state 9.
                if (usingTables[y].getState() == -1)
                    usingTables[y].setState(9);
            }
        }
    }
    /**
    * 把模板中规定的重设值的字段的值再次设值
    */
   private void reSetFieldValue(HttpServletRequest request)throws Exception{
      // Wrapped once so case 2 can read form values by alias on the plain-request path.
      RequestObject _request = new RequestObject(request);
      // The list holds fields whose template field has a modify value type above 0, each with its
      // default value copied in by the setTableValues methods.
      for (int i = 0; i< this.reSetFields.size();i++){
          // Fields of tables whose action type is 0 are skipped. That includes tables that init
          // moved back to 0 after their record was found invalid.
          TableField _field = (TableField)reSetFields.get(i);
          //如果该表执行的不是新增，才重设该表字段值
          if (_field.getTableObject().getActionType()==0)
              continue;
          String value = null;
          // Default value type 1 reads a session value and 2 reads a form value, both looked up by
          // the default value. Type 9 stops the field from being written, and type 10 stores the
          // default value itself. Any other type leaves the field unchanged.
          switch (_field.getDefaultValueType()){
            case 1:
                value = StringTools.getSessionValue(request,_field.getDefaultValue());
                break;
            case 2:
                if (upRequest==null)
                    value = StringTools.getFormValue(_request,_field.getDefaultValue());
                else
                    value = StringTools.getFormValue(upload.getRequest(),_field.getDefaultValue());
                break;
            case 9:
                _field.setStatus(0);
                break;
            case 10:
                _field.setFieldValue(_field.getDefaultValue());
            default:
            }
            // Types 9 and 10 leave value null, so the debug line prints null for them.
            if (Configuration.getInstance().isDebug())
               System.out.println(  "["+_field.getCnFieldName()
                                     + "] reSetValue:" + value);
            // A null or empty value never overwrites what init stored, so a missing session or
            // form entry keeps the submitted value.
            if (value!=null &&!value.equals(""))
                _field.setFieldValue(value);
         }
   }
    /**
    * 接口方法，完成执行对象的初始化
    * 执行对模板数据字段内容进行增加、修改、或者删除数据库表的数据操作，和文件操作
    */
    public void doPost(ServletContext application,
                       HttpServletRequest request, HttpServletResponse response) throws
            Exception {
        int j,n;
        //如果规定某些字段的值需要重设，重设这些字段的值
        if (reSetFields!=null)
            this.reSetFieldValue(request);
        // The data manager receives this vector and may fill it. If it ends up non-empty it is
        // published as the "page_data" request attribute.
        Vector sysFields = new Vector();
        if (Configuration.getInstance().isDebug()) {
            for (j=0;j<usingTables.length;j++){
                 System.out.print("Log:");
                 for (n = 0; n < usingTables[j].length(); n++) {
                     // BLOB fields are left out of the debug log because their value is raw bytes.
                     if (usingTables[j].get(n).getFieldType()!=I_DbConstant.TYPE_BLOB)
                         System.out.println( "第" + (j + 1) + "个表第 " +(n+1)+ "个字段["
                                            + usingTables[j].get(n).getCnFieldName() +"]：" +
                                            usingTables[j].get(n).getFieldName() + "=" +
                                            usingTables[j].get(n).getFieldValue());
                 }
                 // System fields are printed separately because they are stored apart from the
                 // normal field list.
                 for (int k=0;k<usingTables[j].sysLength();k++)
                     System.out.println( "[" + usingTables[j].getBusinessName()+ "]"+"表系统字段:" +
                                        usingTables[j].getSysField(k).getFieldName() + "=" +
                                        usingTables[j].getSysField(k).getFieldValue());
            }
        }
        // The data manager is a shared singleton, so the connection has to be set on it before
        // each delete or save call.
        udm.setConnection(this.conn);
        //如果是删除动作，调用删除数据方法
        if (action_Type == 2){
            // On delete only the table objects are passed; field values were not filled for action
            // type 2.
            udm.deleteUserData(this.usingTables, sysFields);
            if (sysFields.size() > 0){
                request.setAttribute("page_data",sysFields);
            }
        }else{
            // Add and modify both go through saveUserData, which also gets the template.
            udm.saveUserData(this.usingTables,template,sysFields);
            if (sysFields.size() > 0)
            request.setAttribute("page_data",sysFields);
        }
    }

    /**
     * 从http请求中值，取出值并写到对象的字段中
     * @param request
     * @param updateTemplate
     * @param action_Type int 提交对象动作： 0为新增、1为修改、2为删除
     */
    private void setTableValuesFromRequest(HttpServletRequest request, Template updateTemplate, int action_Type) throws Exception{
      // tempValue is shared across fields and steps, so the BLOB check and form fallback read
      // whatever the last step left in it.
      int i,j,m;
      java.lang.String tempValue = "";
      java.lang.String[] arrTempValue = null;
      TemplateField tField = null;
      TableField theField = null;
      RequestObject _request = new RequestObject(request);
      //循环表
      for (i = 0; i < usingTables.length; i++) {
          //设置该表的当前操作类型
          usingTables[i].setActionType(action_Type);
          //如果不是删除动作，则有必要去对字段赋值
          if (action_Type != 2){
              //循环当前表的字段
              for (j = 0; j < usingTables[i].length(); j++) {
                //获取字段实例， 及对应的模板界面显示字段实例
                theField = usingTables[i].get(j);
                // Table fields are matched to template fields by form control name. A field with
                // no matching template field is left untouched.
                tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
                //如果具有一个表单字段，则赋值操作
                if (tField != null) {
                  //默认需要重设该字段的值
                  if (tField.getModifyValueType()>0){
                    // Created lazily, so a null list tells doPost that no reset is needed.
                    if (reSetFields==null)
                        reSetFields = new ArrayList();
                    theField.setDefaultValue(tField.getDefaultValue());
                    reSetFields.add(theField);
                  }
                  //测试字段是否从会话中获取数据料
                  if (tField.isGetValueFromSession() && (action_Type == 0)){
                    // Only on add, a non-empty session value wins. The continue skips the request
                    // value, the permission check, the BLOB conversion and the form fallback for
                    // that field.
                    tempValue = StringTools.getSessionValue(request,tField.getAddFieldAlias());
                    if (tempValue != null && tempValue.length() > 0){
                        theField.setFieldValue(tempValue);
                        continue;
                    }
                  }
                  //普通的赋值方式
                  if ((tempValue = request.getParameter(theField.getFormCtrlName()))!=null){
                    //如果是字典项目，取得保存编码类型字典项的编码
                    if (theField.isCodeItem() &&
                        request.getParameter(theField.getFormCtrlName()+"_code") != null) {
                      //如果做了code解码的操作
                      tempValue = request.getParameter(theField.getFormCtrlName()+"_code");
                    }
                    //测试其对应模板中字段属性是否验证权限
                    if (tField.getWritePermission()!=null){
                       //权限不对，则此字段放弃写回数据库
                       if (!permit.isValidAccess(tField.getWritePermission())){
                         // Status 0 keeps a field the user may not write out of the save, while
                         // the rest of the table still goes ahead.
                         theField.setStatus(0);
                         continue;
                       }
                    }
                    theField.setFieldValue(tempValue);
                  }else if ((arrTempValue = request.getParameterValues(theField.getFormCtrlName()))!=null){
                    //在request中值不止有一个的情况，常见于复选框多个可以同时选择的情况
                    tempValue = "";
                    // The values are joined with commas in request order, so ["a","b","c"] becomes
                    // "a,b,c" and a single ["a"] stays "a".
                    for (m = 0; m < arrTempValue.length; m++) {
                      if (tempValue.length()>0)
                          tempValue += ",";
                      tempValue += arrTempValue[m];
                    }
                    //测试其对应模板中字段属性是否验证权限
                    if (tField.getWritePermission()!=null){
                       //权限不对，则此字段放弃写回数据库
                       if (!permit.isValidAccess(tField.getWritePermission())){
                           theField.setStatus(0);
                           continue;
                       }
                    }
                    theField.setFieldValue(tempValue);
                  }else {
                    //如果为复选框，则特殊处理
                    if (tField.getFormCtrlType().equals("checkbox")){
                      //如果权限对象的数据库连接未设置，则设置
                      if (permit.getConnection() == null)
                          permit.setConnection(this.conn);
                      //测试其对应模板中字段属性是否验证权限
                      if (tField.getWritePermission()!=null){
                         //权限不对，则此字段放弃写回数据库
                         if (!permit.isValidAccess(tField.getWritePermission())){
                           theField.setStatus(0);
                           continue;
                         }
                      }
                      // The empty value falls through to the BLOB check, whose length test skips
                      // conversion, and then to the form fallback.
                      theField.setFieldValue("");
                    }else{
                      //对于不存在的有效对象，不写回数据库
                      theField.setStatus(0);
                      continue;
                    }
                  }
                  //如果字段为BLOB字段, 且用户输入了内容
                  if (theField.getFieldType()==I_DbConstant.TYPE_BLOB && tempValue.length()>0)
                      theField.setFieldValue(tempValue.getBytes(request.getCharacterEncoding() != null ? request.getCharacterEncoding() : Configuration.getInstance().getContentEncoding()));
                  //如果字段实例的字段值为空，同时模板字段要求从表单中获取值
                  if (theField.isEmptyValue() && tField.isGetValueFromForm()){
                    // A non-empty BLOB value has already been turned into bytes using the request
                    // encoding, or the configured encoding if the request has none. Only a field
                    // that is still empty, when the template allows it, then takes a form value
                    // looked up by alias.
                    tempValue = StringTools.getFormValue(_request,tField.getAddFieldAlias());
                    if (tempValue != null && !tempValue.equals(""))
                        theField.setFieldValue(tempValue);
                  }
                }
              }
          }
          //再循环当前表的系统字段
          for (j = 0; j < usingTables[i].sysLength(); j++) {
            // System fields are filled even on delete, because they identify the record. They get
            // no permission or checkbox handling.
            theField = usingTables[i].getSysField(j);
            tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
            if (tField != null){
              //默认需要重设该字段的值
              if (tField.getModifyValueType()>0){
                if (reSetFields==null)
                    reSetFields = new ArrayList();
                theField.setDefaultValue(tField.getDefaultValue());
                reSetFields.add(theField);
              }
              //测试字段是否从会话中获取数据料
              if (tField.isGetValueFromSession() && (action_Type == 0)){
                tempValue = StringTools.getSessionValue(request,tField.getAddFieldAlias());
                if (tempValue != null && !tempValue.equals("")){
                    theField.setFieldValue(tempValue);
                    continue;
                }
              }
              //普通的赋值方式
              if ((tempValue = request.getParameter(theField.getFormCtrlName()))!=null){
                //如果是字典项目，取得保存编码类型字典项的编码
                if (theField.isCodeItem() && request.getParameter(theField.getFormCtrlName()+"_code") != null) {
                  //如果做了code解码的操作
                  tempValue = request.getParameter(theField.getFormCtrlName()+"_code");
                }
                // The "_code" parameter replaces the plain value for code items, the same way as
                // for normal fields.
                theField.setFieldValue(tempValue);
              }
              //如果字段实例的字段值为空，同时模板字段要求从表单中获取值
              if (theField.isEmptyValue() && tField.isGetValueFromForm()){
                tempValue = StringTools.getFormValue(_request,tField.getAddFieldAlias());
                if (tempValue != null && !tempValue.equals(""))
                    theField.setFieldValue(tempValue);
              }
              //如果为修改或删除，系统字段值为空时，整张表记录标记为无效
              if (theField.isEmptyValue() && action_Type != 0 && theField.getTableObject().getState()!=-1){
                 // On modify or delete, an empty system field marks its table -1 once. The state
                 // check means a table with two empty system fields adds only 1 to
                 // inValidTableCount.
                 theField.getTableObject().setState(-1);
                 inValidTableCount ++;
              }
            }
          }
      }
    }
    /**
     * 从多路请求中取得对象的赋值数据内容
     * @param myRequest
     * @param updateTemplate
     * @param action_Type
     */
    private void setTableValuesFromUpload(HttpServletRequest myRequest, Template updateTemplate, int action_Type) throws Exception {
      int i, j,m;
      java.lang.String tempValue = "";
      java.lang.String[] arrTempValue = null;
      TemplateField tField = null;
      //取得上传所需的request
      UpRequest request = this.upload.getRequest();
      // BLOB text on the multipart path is encoded with the template's "encoding" variable,
      // falling back to the configured content encoding.
      String encoding = template.getVariable("encoding");
      if (encoding==null)
          encoding = Configuration.getInstance().getContentEncoding();
      for (i = 0; i < usingTables.length; i++) {
          //某些字段是动态添加到表对象中的，如文件的类型和名称字段
          ArrayList additionalFields = new ArrayList();
          usingTables[i].setActionType(action_Type);
          //只要不是删除类型，必须进行赋值操作
          if (action_Type != 2){
            //对正常字段的赋值
            for (j = 0; j < usingTables[i].length(); j++) {
              //获取模板使用的字段
              TableField theField = usingTables[i].get(j);
              //取得模板中对应字段的字段实例，取得其属性
              tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
              if (tField != null){
                //测试该对象是否为文件操作对象,如果不是文件操作的处理方式
                if (tField.getFormCtrlType().equalsIgnoreCase("file")){
                    // File controls go to doWithFileField instead of the reset, session,
                    // permission and checkbox steps used for other controls.
                    doWithFileField(theField,tField,additionalFields,action_Type,i);
                }else{
                  //默认需要重设该字段的值
                  if (tField.getModifyValueType()>0){
                    if (reSetFields==null)
                        reSetFields = new ArrayList();
                    theField.setDefaultValue(tField.getDefaultValue());
                    reSetFields.add(theField);
                  }
                  //测试字段是否从会话中获取数据料
                  if (tField.isGetValueFromSession() && (action_Type == 0)){
                    tempValue = StringTools.getSessionValue(myRequest,tField.getAddFieldAlias());
                    // As on the plain path, a non-empty session value on add wins and skips the
                    // rest of the field handling.
                    if (tempValue.length() > 0){
                        theField.setFieldValue(tempValue);
                        continue;
                     }
                   }
                  //普通的赋值方式
                  if ((tempValue = request.getParameter(theField.getFormCtrlName()))!=null){
                    //如果是字典项目，取得保存编码类型字典项的编码
                    if (theField.isCodeItem() && request.getParameter(theField.getFormCtrlName()+"_code") != null) {
                      //如果做了code解码的操作
                      tempValue = request.getParameter(theField.getFormCtrlName()+"_code");
                    }
                    //测试其对应模板中字段属性是否验证权限
                    if (tField.getWritePermission()!=null){
                       //权限不对，则此字段放弃写回数据库
                       if (!permit.isValidAccess(tField.getWritePermission())){
                           // A field the user may not write is excluded with status 0 and the next
                           // field is processed.
                           theField.setStatus(0);
                           continue;
                       }
                    }
                    theField.setFieldValue(tempValue);
                  }else if ((arrTempValue = request.getParameterValues(theField.getFormCtrlName()))!=null){
                     //在request中值不止有一个的情况，常见于复选框多个可以同时选择的情况
                     tempValue = "";
                     // Several values are joined with commas, as in the plain-request method.
                     for (m = 0; m < arrTempValue.length; m++) {
                       if (tempValue.length()>0)
                           tempValue += ",";
                       tempValue += arrTempValue[m];
                     }
                     //测试其对应模板中字段属性是否验证权限
                     if (tField.getWritePermission()!=null){
                        //权限不对，则此字段放弃写回数据库
                        if (!permit.isValidAccess(tField.getWritePermission())){
                          // Same permission rule as the single-value branch: the joined value is
                          // dropped if write access fails.
                          theField.setStatus(0);
                          continue;
                        }
                     }
                     theField.setFieldValue(tempValue);
                  }else{
                    //如果为复选框
                    if (tField.getFormCtrlType().equals("checkbox")){
                        //测试其对应模板中字段属性是否验证权限
                        if (tField.getWritePermission()!=null){
                           //权限不对，则此字段放弃写回数据库
                           if (!permit.isValidAccess(tField.getWritePermission())){
                              // An unchecked checkbox is checked for write permission first; if
                              // allowed, it is stored as an empty string.
                              theField.setStatus(0);
                              continue;
                           }
                        }
                        theField.setFieldValue("");
                    }else {
                        //对于不存在的有效对象，不写回数据库
                        theField.setStatus(0);
                        continue;
                    }
                  }
                  //如果字段为BLOB字段, 且用户输入了内容
                  if (theField.getFieldType()==I_DbConstant.TYPE_BLOB && tempValue.length()>0)
                      theField.setFieldValue(tempValue.getBytes(encoding));
                  //如果字段实例的字段值为空，同时模板字段要求从表单中获取值
                  if (theField.isEmptyValue() && tField.isGetValueFromForm()){
                    // This fallback reads the upload request directly, not a RequestObject
                    // wrapper.
                    tempValue = StringTools.getFormValue(request,tField.getAddFieldAlias());
                    if (tempValue != null && !tempValue.equals(""))
                        theField.setFieldValue(tempValue);
                  }
                }
              }
            }
          }
          //再循环当前表的系统字段
          for (j = 0; j < usingTables[i].sysLength(); j++) {
            // System fields follow the plain-request rules and are read here even on delete.
            TableField theField = usingTables[i].getSysField(j);
            tField = updateTemplate.getFieldByName(theField.getFormCtrlName());
            if (tField != null){
              //默认需要重设该字段的值
              if (tField.getModifyValueType()>0){
                if (reSetFields==null)
                    reSetFields = new ArrayList();
                theField.setDefaultValue(tField.getDefaultValue());
                reSetFields.add(theField);
              }
              //测试字段是否从会话中获取数据料
              if (tField.isGetValueFromSession() && (action_Type == 0)){
                tempValue = StringTools.getSessionValue(myRequest,tField.getAddFieldAlias());
                if (tempValue.length() > 0){
                    theField.setFieldValue(tempValue);
                    continue;
                }
              }
              //普通的赋值方式
              if ((tempValue = request.getParameter(theField.getFormCtrlName()))!=null){
                //如果是字典项目，取得保存编码类型字典项的编码
                if (theField.isCodeItem() && request.getParameter(theField.getFormCtrlName()+"_code") != null) {
                  //如果做了code解码的操作
                  tempValue = request.getParameter(theField.getFormCtrlName()+"_code");
                }
                theField.setFieldValue(tempValue);
              }
              if (theField.isEmptyValue() && tField.isGetValueFromForm()){
                tempValue = StringTools.getFormValue(request,tField.getAddFieldAlias());
                if (tempValue != null && !tempValue.equals(""))
                    theField.setFieldValue(tempValue);
              }
              //如果为修改或删除，且该表记录未被认为无效，系统字段值为空时整张表记录标记为无效
              if (theField.isEmptyValue() && action_Type != 0 && theField.getTableObject().getState()!=-1){
                 // An empty system field on modify or delete marks the table invalid once, for
                 // init to settle after filling.
                 theField.getTableObject().setState(-1);
                 inValidTableCount ++;
              }
            }
          }
          //把动态添加的字段加入当前表
          if (additionalFields.size() > 0){
             // Each companion field is added to the table by both add and add2, after the normal
             // and system fields have been processed.
             for (m=0;m<additionalFields.size();m++){
               usingTables[i].add((TableField)additionalFields.get(m));
               usingTables[i].add2((TableField)additionalFields.get(m));
             }
          }
      }
   }

   /**
    * 处理文件上传操作类型的字段信息
    * @param theField TableField 该字段实例
    * @param tField TemplateField 该字段实例对应的模板字段实例
    * @param additionalFields ArrayList 需要动态添加的字段实例
    * @param action_Type int 类型
    * @param tableIndex int 对应第几个表
    */
    private void doWithFileField(TableField theField,TemplateField tField, ArrayList additionalFields, int action_Type,int tableIndex) throws Exception{
         TableField tempField;
         UpFile aFile;
         String temp,denyExt;
         byte[] empty = null;
         UpRequest request = this.upload.getRequest();
         // On delete, only text fields that hold a file path are queued, so doAfterCommit can
         // remove the stored file. BLOB fields need nothing, because the row itself is deleted.
         if (tField.getFormCtrlType().toLowerCase().equals("file")){
            //删除操作，文件名不用处理，后面会被处理删除
            if (action_Type == 2){
              //如果字段保存的是文件路径
              if (theField.getFieldType()==I_DbConstant.TYPE_CHAR){
                  if (fileList == null)
                      fileList = new ArrayList();
                  fileList.add(theField);
              }
              return;
            }
            //文件类的字段，其字段的类型必须为blob或者text，否则报错
            else if (theField.getFieldType()!=I_DbConstant.TYPE_BLOB && theField.getFieldType() != I_DbConstant.TYPE_CHAR)
              throw new Exception("模板定义错误，模板字段"+tField.getDisChinaName()+"为文件上载类型，必须对应BLOB类型字段或文本类型字段");
            // The uploaded file is found by the field's form control name. A missing or
            // zero-length upload is handled as "no file content" below.
            aFile = this.upload.getFiles().getUpFile(theField.getFormCtrlName());
            //如果有文件内容
            if (aFile != null && aFile.getBytes()!=null && aFile.getBytes().length != 0){
              // For a BLOB the bytes go into the field, and a type 2 companion named field name
              // plus "_ext" holds the content type, CRLF and the file name. A field "photo" gets a
              // "photo_ext" value such as "image/png\r\nx.png".
              if (theField.getFieldType() == I_DbConstant.TYPE_BLOB){
                  theField.setStatus(1);
                  theField.setFieldValue(aFile.getBytes());
                  tempField = new TableField();
                  tempField.setFieldValue(aFile.getContentType() + "\r\n" + aFile.getFileName());
                  tempField.setFieldType(2);
                  tempField.setTable_Id(usingTables[tableIndex].getId());
                  tempField.setFieldName(theField.getFieldName()+ "_" + "ext");
                  additionalFields.add(tempField);
              }else if (theField.getFieldType() == I_DbConstant.TYPE_CHAR){
                  if (fileList == null)
                      fileList = new ArrayList();
                  //首先判断该上传文件类型是否在禁止名单里面，如果是，则不允许上传，直接报错返回
                  denyExt = GlobalParameter.getInstance().getParameter("deniedExtensionsFile");
                  //文件扩展名，统一采用小写字母作比较
                  String ext = aFile.getFileExtName().toLowerCase();
                  // The lower-cased extension is looked for as "|ext|" in the configured list.
                  // With "|exe|bat|", an upload "A.EXE" is refused, while a file with no extension
                  // is never refused.
                  if (denyExt != null && !ext.equals("") && denyExt.indexOf("|"+ext+"|")!=-1)
                      throw new TemplateMessageException("不允许上传"+ aFile.getFileExtName()+"类型文件");
                  // The stored value is the web path plus a unique file name, with one slash
                  // between them: "/engine/attachment" and "a.pdf" give
                  // "/engine/attachment/a.pdf". The directory is created if needed, and the file
                  // itself is written only in doAfterCommit.
                  theField.setFieldValue(filePath + (filePath.endsWith("/")?"":"/")
                        + getUniqueFileName(aFile, getFilePath(filePath)));
                  fileList.add(theField);
              }
            }else{
              /*如果无文件内容*/
              //如果为新增动作，直接把字段状态设置为0，系统不保存
              if (action_Type == 0)
                  theField.setStatus(0);
              else if (action_Type == 1){
                  //如果为修改动作
                  temp = request.getParameter(theField.getFormCtrlName()+"_status");
                  //请求中带有该字段的状态参数时，需要把字段数据置空
                  if (temp !=null){
                    // On modify with no upload, a "<control>_status" parameter means clear: a BLOB
                    // becomes null and its companion empty, while a path field becomes empty and
                    // is queued so the old file can be removed. Without that parameter the field
                    // is excluded, so the stored file stays.
                    theField.setStatus(1);
                    if (theField.getFieldType()==I_DbConstant.TYPE_BLOB){
                      theField.setFieldValue(empty);
                      tempField = new TableField();
                      tempField.setFieldValue("");
                      tempField.setFieldType(2);
                      tempField.setTable_Id(usingTables[tableIndex].getId());
                      tempField.setFieldName(theField.getFieldName()+ "_" + "ext");
                      additionalFields.add(tempField);
                    }else if (theField.getFieldType() == I_DbConstant.TYPE_CHAR){
                      theField.setFieldValue("");
                      if (fileList == null)
                          fileList = new ArrayList();
                      fileList.add(theField);
                    }
                  }else
                     //否则该字段不写回数据库
                     theField.setStatus(0);
                }
            }
         }
   }
    /**
     * 取得文件保存目录的实际路径，目录不存在则创建
     * @param dir
     * @return
     */
    private String getFilePath(String dir){
        // The dir argument is not read; the path comes from the current filePath field, and the
        // directory tree is created on first use.
        String path = context.getRealPath(filePath);
        File file = new File(path);
        if (!file.exists())
            file.mkdirs();
        return path;
    }
    /**
     * 根据字段所在的目录和上传的字段实例取得的文件实例，获得合适名字
     * @param aFile
     * @param path
     * @return
     */
    private String getUniqueFileName(UpFile aFile, String path) {
      // A free name is returned as it is. A taken name gets a counter starting at 0 before the
      // extension, so if "report.pdf" exists it tries "report(0).pdf", then "report(1).pdf", and
      // so on.
      File file = new File(path, aFile.getFileName());
      String fileName = null;
      int pos = -1, i = 0;
      if (file.exists())
      {
          if ((pos = aFile.getFileName().lastIndexOf("."))!=-1)
              fileName = aFile.getFileName().substring(0,pos);
          else
             fileName = aFile.getFileName();
          // The loop stops at the first name not on disk.
          while (true)
          {
              String _fileName = fileName + "(" + i + ")" +"."+
                        StringTools.ifNull(aFile.getFileExtName());
              file = new File(path, _fileName);
              if (!file.exists())
              {
                  // The upload is renamed as well, so the later save writes exactly the name
                  // recorded in the field.
                  aFile.changeFileName(_fileName);
                  return _fileName;
              }
              i++;
          }
      }
      return aFile.getFileName();
  }
    /**
    * 接口方法，提交事务处理完后的处理操作
    * 对于文件字段，系统需要物理删除实际文件
    */
    public void doAfterCommit(){
        String temp ;
        // No file field was queued in init, so there is nothing to delete or save.
        if (fileList == null)
            return;
        UpRequest request = this.upload.getRequest();
        // Files are changed only after the transaction commits. If the save directory cannot be
        // resolved to a real path, nothing is touched.
        String path = context.getRealPath(filePath);
        if (path == null)
            return;
        //循环文件字段
        for (int i = 0; i < fileList.size(); i++) {
          try {
            TableField tField = (TableField)fileList.get(i);
            UpFile aFile = upload.getFiles().getUpFile(tField.getFormCtrlName());
            // The table's own action type is read here, and init may have set it to 0 for an
            // invalid record.
            int actionType = tField.getTableObject().getActionType();
            //物理删除修改前的文件
            if ((actionType == 1 ||
                 actionType == 2 ) &&
                    (temp = request.getParameter(tField.getFullNameBy_()+ "_"+"code")) != null )
                    {
                        // The old file path is read from "<full name>_code" and deleted only if
                        // its canonical parent is exactly the save directory. A path that resolves
                        // elsewhere, including through "..", is left alone.
                        File file = new File(this.context.getRealPath(temp));
                        if (file.exists() && new File(path).getCanonicalFile().equals(file.getCanonicalFile().getParentFile()))
                            file.delete();
                    }
            //删除任务的，只需删除文件
            if (actionType == 2 || aFile==null || aFile.getBytes().length<=0)
                continue;
            // Delete actions and fields with no uploaded bytes stop after the old-file step.
            // Otherwise the upload is written into the save directory under the name chosen by
            // getUniqueFileName.
            aFile.save(path);
         }catch(Exception ex){
            // A failure on one file is printed and the loop goes on, so the other files are still
            // handled and the committed data is not affected.
            ex.printStackTrace();
         }
      }
    }
}
