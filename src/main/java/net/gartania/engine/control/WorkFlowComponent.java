/*
 * Binds a form template to a workflow engine and renders and submits that workflow's actions.
 * doInitAttribute reads the component's attributes, then initWorkFlow loads the I_WorkFlow
 * implementation by class name and attaches it to a new instance, keyed by a workflow id, or to an
 * existing instance. The ids come from configured request parameters on first entry, or from
 * hidden fields this component writes into the form on a post. At compile time getCompileTopHtml,
 * getFormElements and getCompileTailHtml emit those hidden fields and the submitWorkFlow script.
 * At run time doView draws the transition buttons and doPost sends recipients and the chosen
 * transition to i_wf; both return early if i_wf was never created, so attribute initialization
 * must run first.
 */
package net.gartania.engine.control;

import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_WorkFlow;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.WorkFlowContext;
import net.gartania.engine.node.el.Node;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * Acts both as a compile-time generator of hidden fields and script, and as a runtime bridge
 * between template data and the I_WorkFlow instance held in i_wf.
 */
public class WorkFlowComponent extends BaseComponent implements I_Compile,I_DbConstant{
  /**
   * The four names below are suffixes joined to the component name with "_" to form hidden field
   * names; a component named "wf1" posts "wf1_Wf_Id", "wf1_Ins_Id", "wf1_Transition_Name" and
   * "wf1_Recipients".
   */
  private static final String  WFID_NAME = "Wf_Id";
  private static final String  INSTANCEID_NAME= "Ins_Id";
  private static final String  TRANSITION_NAME = "Transition_Name";
  private static final String  RECIPIENTS = "Recipients";
  public static final String   DESCRIPTION = "description";
  /**
   * 工作流接口实现类的类名称
   */
  protected String  interfaceClass = null;
  /**
   * 用于存储工作流实例Id的关联字段标记的字符串
   */
  protected String  instanceField = null;
  /**
   * 系统中HtmlUnit单元的Id,加载后本工作流的操作按钮由该HTML单元处理,
   * 默认值为-1，生成为系统默认的工作流操作按钮
   */
  protected int unitId = -1;
  /**
   * 选用户存在的URL
   */
  protected String selectUserUrl = null;
  /**
   * 指定选用户弹出窗口的大小，键值为width和height，由逗号分隔，如:600,400
   */
  protected String selectWin = null;
  /**
   * 要处理的工作流Id,请求中未指定工作流Id和实例Id时使用该值做为工作流Id来处理流程
   */
  protected String  wfId = null;
  /**
   * 在工作流开始接口调用时，从request请求中获取工作流Id的参数名称
   */
  protected String workFlowIdParaName = null;
  /**
   * 描述本流程实例的字段域
   */
  protected String description = null;
  /**
   * 设定保存按钮的名称,如果空缺,表示无该按钮
   */
  protected String saveButton = null;
  /**
   * 在工作流开始接口调用时，从request请求中获取工作流实例Id的参数名称
   */
  protected String instanceIdParaName = null;

  /**
   * 管理工作流事务的接口实现实例
   */
  protected I_WorkFlow i_wf = null;

  /**
   * Set only when a file upload wrapper exists; getRequestValue then reads every posted value
   * through it instead of the servlet request.
   */
  private UpRequest upRequest = null;
  /**
   *<B>初始化本组件的属性,为加载存储本组件的各种属性进行实例数据的初始化</B>
   * @param attrs 以字符串形式存储的存储本组件的各种属性
   * @throws Exception 转换失败时抛出
   */
  protected void doInitAttribute(String attrs) throws Exception
  {
    // Kept as text and parsed below only when it is an integer, so a missing or non-numeric
    // attribute leaves unitId at -1 and the default buttons are drawn.
    String strUnitId = getAttribute("unitId");
    interfaceClass = getAttribute("interfaceClass");
    instanceField = getAttribute("instanceField");
    description = getAttribute("description");
    workFlowIdParaName =getAttribute("workFlowId");
    instanceIdParaName = getAttribute("instanceId");
    selectUserUrl =getAttribute("selectUserUrl");
    selectWin = getAttribute("selectWin");
    if(this.fileUpload != null)
      upRequest = fileUpload.getRequest();
    // An empty string marks "no window size", which getCompileTailHtml checks with isBlankStr.
    if(selectWin==null)
      selectWin="";
    this.wfId = getAttribute("wfId");
    saveButton = getAttribute("saveButton");
    // For example "12" gives 12, while "abc" or null keeps -1.
    if(StringTools.isInteger(strUnitId))
        unitId = Integer.parseInt(strUnitId);
    //将该模板绑定到工作流事务当中
    if(templatePara != null)
    {
      // initWorkFlow needs the live request from the context, so a template compiled without one
      // cannot be bound.
      if(templatePara.getContext()==null)
        throw new Exception("表单环境上下文为空，请将模板设置为非绑定模式后重新编译");
      HttpServletRequest request = templatePara.getContext().getRequest();
      ServletContext application=templatePara.getContext().getServletContext();
      initWorkFlow(request, application);
    }
  }

  /**
   * The instance id as received, before any new instance is created; blank or null means this
   * request started a new instance.
   */
  private String originalInsId = null;

  /**
   * Returns the id captured by initWorkFlow, not the id of a newly created instance.
   */
  public String getOriginalInsId() {
    return originalInsId;
  }

  /**
   * Set by initWorkFlow when no instance id was supplied; doPost reads it to decide how recipients
   * are set.
   */
  private boolean isNewInstance=false;

  /**
   * 初始化工作流当前事务实例
   * @param request HttpServletRequest
   * @param application ServletContext
   * @throws Exception
   */
  private void initWorkFlow(HttpServletRequest request,
                            ServletContext application)throws Exception
  {
    // This hidden field is only present when the form written by getFormElements is posted back,
    // so its presence, even with an empty value, marks a post.
    String wf_Id = getRequestValue(request,name+"_"+WFID_NAME);
    String instance_Id = null;
    boolean isPost = (wf_Id!=null);
    if(StringTools.isBlankStr(instanceField))
      throw new Exception("未设置存储工作流实例Id的业务表字段");
    if(StringTools.isBlankStr(interfaceClass))
      throw new Exception("没有设置工作流接口的实现类");
    // Restricts the class name to dotted Java identifiers before Class.forName; "a.b.Impl" passes,
    // while "a..b" or "a.b;" is rejected.
    if(!Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", interfaceClass))
      throw new Exception("工作流接口的实现类["+interfaceClass+"]格式非法");
    if(!isPost)
    {
      // On first entry the ids come from the configurable parameter names; the configured wfId is
      // used only when both parameters are blank.
      wf_Id = request.getParameter(workFlowIdParaName);
      instance_Id = request.getParameter(instanceIdParaName);
      //表单当前绑定的工作流设置
      if(StringTools.isBlankStr(wf_Id) && StringTools.isBlankStr(instance_Id) &&
         !StringTools.isBlankStr(wfId))
        wf_Id = wfId;
    }
    else
      instance_Id = getRequestValue(request,name+"_"+INSTANCEID_NAME);
    // Captured before init so the incoming id stays available even after a new instance gets its
    // own id.
    this.originalInsId = instance_Id;
    //创建实例
    try
    {
     // Any failure from here to the end of the try, including description lookup, is reported as
     // an initialization failure of the class.
     i_wf = (I_WorkFlow)Class.forName(interfaceClass).newInstance();
     // The description is resolved only on a post, when the form values exist.
     if(isPost && !StringTools.isBlankStr(description))
     {
      String _description = null;
      //说明流程实例的描述值只对应单个
      if(description.indexOf("+")==-1)
      {
	 String temp = null;
	 // For example "$Leave request" gives the text "Leave request".
	 if(description.startsWith("$"))
	   // html静态字符串,以$开头表示
	   temp = description.substring(1);
	 else if (description.startsWith("#")) {
	   temp = (String) templatePara.getContext().get(description.substring(1));
	 }
         else
         {
           temp = getRequestValue(request,description);
           // Only a null value triggers the fallback here; an empty parameter is kept as the
           // description.
           if (temp == null) {
             // 说明获取数据失败，则表明是绑定字段
             TemplateField _Field = templatePara.getTemplate().getFieldByName(description);
             if (_Field != null) {
               // The field alias has the form "Alias.field" and is resolved against the template's
               // tables.
               temp = getTableFieldValue(_Field.getFieldAlias());
             }
           }
         }
         _description = temp;
	 i_wf.setDescription(temp);
      }
      else
      {
        // 描述值为组合时
	_description = getComposeDescription(request);
        i_wf.setDescription(_description);
      }
      // Exposed to the rest of the request under "description", null when nothing resolved.
      request.setAttribute("description",_description);
     }
    }catch(Exception ex)
    {
      ex.printStackTrace();
      // The stack trace is printed and the original cause replaced by a generic message naming the
      // class.
      throw new Exception("工作流接口实现类["+interfaceClass+"]初始化失败");
    }

    // The component's connection is lent to the context when it has none, so i_wf.init can work
    // with the database.
    TemplateContext context = templatePara.getContext();
    if(context.getConn()==null)
        context.setConn(conn);
    // A blank instance id means a new instance is started from the workflow id.
    if(StringTools.isBlankStr(instance_Id))
    {
      isNewInstance = true;
      if(isPost)
      {
        String tansitionName=getRequestValue(request,
                                             name+"_"+TRANSITION_NAME);
        // "$END" is the default written into the transition hidden field, so a new instance posted
        // without a chosen transition returns here, before init and before the instance field is
        // set.
        if(tansitionName!=null && tansitionName.equals("$END"))
            return ;
      }
      // The boolean tells init whether the id is a workflow id (true) or an instance id (false).
      i_wf.init(context,this,wf_Id,true,isPost);
    }
    else
      i_wf.init(context,this,instance_Id,false,isPost);
    // On a post the instance id from the engine is written into the bound business field, so it is
    // saved with the form data.
    if(isPost)
    // 如果为提交表单
      setInstanceFieldValue(i_wf.getInstanceId());
    else {
      // On display these values feed the hidden fields' expressions; "P__Wf_Id" is also read by
      // getDefaultActionHtml to build the user selection URL.
      context.put(name+"_"+WFID_NAME,i_wf.getWorkFlowId());
      context.put("P__Wf_Id",i_wf.getWorkFlowId());
      if(!isNewInstance)
        context.put(name+"_"+INSTANCEID_NAME,instance_Id);
    }
    //不管是保存还是新建,都取本工作流的Ins_Id值作为当前任务实例Id
    if(instance_Id != null && !instance_Id.trim().equals(""))
      context.put("_TASK_INSTANCE_ID_", instance_Id);
  }

  /**
   * 将由多个值拼接在一起的描述信息进行解析获得最终的描述信息
   * @param request HttpServletRequest
   * @return String
   */
  private String getComposeDescription(HttpServletRequest request)throws Exception{
      // Splits on a literal "+"; "$No. +#user" gives "No. " followed by the context value of
      // "user".
      String[] arr = description.split("\\+");
      StringBuffer sb = new StringBuffer();
      for(int i=0;i<arr.length;i++)
      {
	// Parts are resolved like the single-source case, except that an empty request value also
	// falls back to the template field, and missing values are simply skipped.
	if(arr[i].startsWith("$"))
	  sb.append(arr[i].substring(1));
	else if(arr[i].startsWith("#")){
           // 说明为表单页面已设置过的变量
          String t =(String)templatePara.getContext().get(arr[i].substring(1));
	  if(t!=null && !t.equals(""))
            sb.append(t);
	}else
        {
          String temp = getRequestValue(request, arr[i]);
          if (temp == null || temp.equals("")) {
            TemplateField _Field = templatePara.getTemplate().
                getFieldByName(arr[i]);
            if (_Field != null)
              temp = getTableFieldValue(_Field.getFieldAlias());
          }
          if (temp != null)
            sb.append(temp);
        }
      }
    // Null rather than an empty string when no part produced text.
    return sb.length()>0?sb.toString():null;
  }

  /**
   * Makes the database load of fields without a value run at most once per component, even if that
   * load fails.
   */
  private boolean isLoadNoPermissionField=false;
  /**
   * 获取指定字段对象在当前模板中对应的值
   * @param field TableField
   * @return String
   */
  public String getTableFieldValue(TableField field)
  {
    // Fields with status 1 carry their own value; for any other status the value comes from the
    // map filled by loadFieldValueFromDb.
    if(field==null)
      return null;
    if(field.getStatus()==1)
      return field.getFieldValue();
    if(!isLoadNoPermissionField)
    {
      // The first miss loads every template table, then later misses only read the map.
      for(int x=0;x<templateTables.length;x++)
        loadFieldValueFromDb(templateTables[x]);
      isLoadNoPermissionField = true;
    }
    if(noPermissionFieldValues!=null)
      return (String)noPermissionFieldValues.get(field.getFullAliasName());
    return null;
  }

  /**
   * 获取指定字段域的全名(Alias.fieldName)在当前模板中对应的值
   * @param fieldAlias String 字段的全名,如T1.F1
   * @return String
   */
  public String getTableFieldValue(String fieldAlias)
  {
    // Accepts "T1.F1": the part before the dot is matched against table aliases ignoring case, so
    // "t1.F1" finds table "T1"; without a dot the result is null.
    int pos = fieldAlias.indexOf(".");
    if(pos==-1)
      return null;
    TableField field = null;
    for(int x=0;x<templateTables.length;x++)
    {
      // Only the first table with a matching alias is searched.
      if(templateTables[x].getAlias().equalsIgnoreCase(fieldAlias.substring(0,pos)))
      {
        field = templateTables[x].getFieldByName(fieldAlias.substring(pos+1));
        break;
      }
    }
    if(field==null)
      return null;
    if(field.getStatus()==1)
       return field.getFieldValue();
     if(!isLoadNoPermissionField)
     {
       for(int x=0;x<templateTables.length;x++)
         loadFieldValueFromDb(templateTables[x]);
       isLoadNoPermissionField = true;
     }
    if(noPermissionFieldValues!=null)
      return (String)noPermissionFieldValues.get(field.getFullAliasName());
    return null;
  }

  /**
   * 获取指定控件的值
   * @param name String 控件的名称
   * @return String
   */
  public String getFormCtrlValue(String name)
  {
    // A request parameter wins; only when it is null is the value of the bound template field
    // used.
    String value = getTemplatePara().getContext().getReqParameter(name);
    if(value==null)
    {
      // 说明request中未找到,查找当前模板中对应的字段的值
      TemplateField filed = templatePara.getTemplate().getFieldByName(name);
      if(filed==null)
        return null;
      value = getTableFieldValue(filed.getFieldAlias());
    }
    return value;
  }
  /**
   * Maps "alias.fieldName" to values read from the database, shared across all tables and also
   * published into the template context.
   */
  private HashMap noPermissionFieldValues = null;

    /**
     * Builds "Select f1,f2 from TABLE where s1=? and s2=?" from the fields without status 1 and
     * the system fields that hold a value, then stores the first row's values.
     */
    private void loadFieldValueFromDb(TableObject table) {
        StringBuffer sqlBuf = new StringBuffer();
        int x = 0;
        for (int i = 0; i < table.length(); i++) {
            if (table.get(i).getStatus() == 1) {
                continue;
            }
            if (x > 0) {
                sqlBuf.append(",");
            }
            sqlBuf.append(table.get(i).getFieldName());
            x++;
        }
        // When every field has status 1 there is nothing to read and no query runs.
        if (sqlBuf.length() == 0) { //无字段需要读取
            return;
        }
        sqlBuf.insert(0, "Select ");
        x = 0;
        sqlBuf.append(" from ").append(table.getTableName());
        // 条件值以参数绑定:字符及日期类型按字符串绑定,其余按数值绑定
        List<String> paramValues = new ArrayList<String>();
        List<Boolean> paramIsString = new ArrayList<Boolean>();
        for (int i = 0; i < table.sysLength(); i++) {
            // System fields with blank values are left out of the condition.
            if (table.getSysField(i).getFieldValue().trim().equals("")) {
                continue;
            }
            if (x == 0) { // 第一个关联为where
                sqlBuf.append(" where ");
            }
            else {
                sqlBuf.append(" and ");
            }
            sqlBuf.append(table.getSysField(i).getFieldName()).append("=?");
            paramValues.add(table.getSysField(i).getFieldValue());
            // Char and date values are bound as strings and all others as BigDecimal, so a
            // non-numeric value throws, is printed below, and leaves this table's values unloaded.
            paramIsString.add(Boolean.valueOf(table.getSysField(i).getFieldType() == I_DbConstant.TYPE_CHAR
                || table.getSysField(i).isDate()));
            x++;
        }
        PreparedStatement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.prepareStatement(sqlBuf.toString());
            for (int i = 0; i < paramValues.size(); i++) {
                if (paramIsString.get(i).booleanValue()) {
                    smt.setString(i + 1, paramValues.get(i));
                }
                else {
                    smt.setBigDecimal(i + 1, new BigDecimal(paramValues.get(i).trim()));
                }
            }
            rs = smt.executeQuery();
            // Only the first matching row is read.
            if (rs.next()) {
                for (int i = 0; i < table.length(); i++) {
                    if (table.get(i).getStatus() == 1) {
                        continue;
                    }
                    if (noPermissionFieldValues == null) {
                        noPermissionFieldValues = new HashMap();
                    }
                    // Keys are built as table alias plus "." plus field name, and values are
                    // converted by getValue according to the field type.
                    noPermissionFieldValues.put(table.getAlias() + "." +
                                                                 table.get(i).
                                                                 getFieldName(),
                                                                 getValue(table.
                        get(i).getFieldName(), rs, table.get(i).getFieldType()));
                }
            }
            if (noPermissionFieldValues != null) {
                // Republished after each table, so the context sees every value loaded so far.
                templatePara.getContext().put("noPermissionFieldValues", noPermissionFieldValues);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            // The result set and the statement are closed in separate blocks, so a failed close of
            // one still closes the other.
            try {
                if (rs != null) {
                    rs.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (smt != null) {
                    smt.close();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

  /**
  * 获得指定字段的字段属性值
  * @param fieldName String 字段名称
  * @param rs ResultSet 记录指针
  * @param type int 字段的类型
  * @return Object
  */
    private Object getValue(String fieldName, ResultSet rs, int type) throws
        Exception{
        // Converts by engine type code: 1 and 256 become decimal strings, 2 a string passed
        // through ifNull, 8 and 128 a date string, 32 and 64 the large object content or "" when
        // null; any other code throws.
        switch (type) {
        case 1:
            // An SQL NULL reads as 0 through getInt, so it comes back as "0".
            return String.valueOf(rs.getInt(fieldName));
        case 2:
            return StringTools.ifNull(rs.getString(fieldName));
        case 8:
        case 128:
            return (StringTools.dateToString(rs.getDate(fieldName), false));
        case 32:
            Clob clob = rs.getClob(fieldName);
            if (clob != null) {
                return Tools.readFromClob(clob);
            }
            return "";
        case 64:
            Blob blob = rs.getBlob(fieldName);
            if (blob != null) {
                return Tools.readFromBlob(blob);
            }
            return "";
        case 256:
            return String.valueOf(rs.getDouble(fieldName));
        }
        throw new Exception("不支持字段[" + fieldName + "]的类型");
    }

  /**
   * The upload wrapper takes precedence whenever it exists.
   */
  public String getRequestValue(HttpServletRequest request,String fieldName){
    if(upRequest != null)
      return upRequest.getParameter(fieldName);
    else
      return request.getParameter(fieldName);
  }

  /**
   *<B>获取本构件生成的显示到网页所需要的HTML脚本</B>
   * @param application 用于存储系统全局数据的对象
   * @param request  HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception 获取失败时抛出
   * @return String
   */
  public String doView(ServletContext application,
                     HttpServletRequest request,
                     HttpServletResponse response) throws
      Exception
  {
    // A context-relative URL such as "/sel.jsp?node=" becomes "/app/sel.jsp?node=" under context
    // path "/app".
    if(selectUserUrl != null && selectUserUrl.startsWith("/"))
      selectUserUrl = request.getContextPath() + selectUserUrl;
    // No workflow was bound, so no buttons are drawn.
    if(i_wf == null)
      return "";
    if(unitId != -1)
      return getCustomActionHtml(request);
    else
      return getDefaultActionHtml(request);
  }

  /**
   * 生成系统默认的流程操作菜单
   * @param request HttpServletRequest
   * @return String
   * @throws Exception
   */
  private String getDefaultActionHtml(HttpServletRequest request) throws
      Exception
  {
    // Draws one table cell per transition inside a single-row table; each cell calls the generated
    // submitWorkFlow or opens a window.
    StringBuffer sb = new StringBuffer();
    boolean isAddSaveButton=false;
    int tranCount = 0;
    I_WorkFlow.Transition[] trans = i_wf.getTransitions();
    //首个流向不是结束流向且设置了保存按钮时,添加保存按钮
    if(trans!=null&&trans.length>0&&!trans[0].getNextNodeId().equals("-1")&&saveButton!=null&&!saveButton.equals(""))
    {
      isAddSaveButton = true;
      int length = trans!=null?trans.length:0;
      I_WorkFlow.Transition[] trans1 = new I_WorkFlow.Transition[length+1];
      if(length>0)
        System.arraycopy(trans,0,trans1,1,length);
      // The save entry has only a name and is told apart by its position, index 0.
      trans1[0] = new I_WorkFlow.Transition();
      trans1[0].setName(saveButton);
      trans = trans1;
    }
    tranCount = trans!=null?trans.length:0;

    for(int i=0;i<tranCount;i++)
    {
      sb.append("<td class=\"wfc\" onclick=\"");
      // The empty transition name makes the generated commit submit without a confirmation prompt.
      if(isAddSaveButton && i==0) //即当前为保存按钮
        sb.append("submitWorkFlow(null,'").append("','").
            append(name).append("',true)");
      else
      if(trans[i].isTaskNode())
        sb.append("submitWorkFlow('").//任务节点
            append(selectUserUrl).
            append(trans[i].getNextNodeId()).
            append("&").
            append(this.workFlowIdParaName).
            append("=").
            append(this.templatePara.getContext().get("P__Wf_Id")).
            append("','").
            append(trans[i].getName()).
            append("','").
            append(name).
            append("',true)");
      else
       if(trans[i].getNextNodeId().equals("-1"))
         sb.append("window.open('").
         append(templatePara.getContext().getRequest().getContextPath()).
         append(trans[i].getNextNodeName()).
         append("','_blank','").
         append("width=100px,height=100px')");
       else
        sb.append("submitWorkFlow(null,'").//其他节点
            append(trans[i].getName()).
            append("','").
            append(name).
            append("',true)");
     sb.append("\">").
         append(trans[i].getName());
     sb.append("</td>");
    }
    sb.insert(0,"<table border=\"0\" cellpadding=\"0\" cellspacing=\"0\"><tr>").
        append("</tr></table>");
    return sb.toString();
  }

  /**
   * 以自定义的HTML单元生成流程操作菜单
   * @param request HttpServletRequest
   * @return String
   * @throws Exception
   */
  private String getCustomActionHtml(HttpServletRequest request) throws
      Exception
  {
    // Renders the buttons through a cached HTML unit, which must exist and must not be in state 0.
    StringWriter writer = new StringWriter();
    ObjectCache cache = ObjectCache.getInstance();
    ItemHtmlUnit dh =(ItemHtmlUnit)cache.getHtmlUnit(unitId);
    WorkFlowContext context = null;
    if(dh == null)
      throw new Exception("指定的工作流操作样式HTML单元不存在");
    if(dh.getState()==0)
       // 未编译状态,须重新编译
      throw new Exception("工作流操作样式HTML单元["+dh.getUnitName()+"]未编译");
    String para = null;
    // When the instance field is bound, its context value "F_" plus the field name is passed on as
    // "&mk=alias=value"; a field "T1.INS_ID" with value 123 gives "&mk=T1.INS_ID=123".
    TemplateField tField = templatePara.getTemplate().
                           getFieldByName(this.instanceField);
    if (tField != null) {
      Object fieldValue = templatePara.getContext().get("F_"+
          this.instanceField);
      if (fieldValue != null)
        para = String.valueOf(fieldValue);
      if (para != null && !para.equals(""))
        para = "&mk=" + tField.getFieldAlias() +
          "=" + para;
    }
    //生成
    context = new WorkFlowContext(i_wf, this, name, para);

    // The unit's context gets the user selection URL and the save button name so it can draw the
    // same kinds of actions.
    context.setOperationUrl(selectUserUrl,saveButton);
    Node node = dh.getSimpleNode();
    // The template's own "encoding" variable wins over the global content encoding.
    String encoding =templatePara.getTemplate().getVariable("encoding");
    if(encoding==null)
      encoding = Configuration.getInstance().getContentEncoding();
    context.setEncoding(encoding);
    node.render(context,writer,encoding);
    return writer.toString();
  }

  /**
   *<B>获取处理当前工作流的流程Id的参数名称</B>
   * @return String
   */
  public String getworkFlowIdPara(){return this.workFlowIdParaName;}

  /**
   * 设置指定字段在模板中对应的值
   * @param instanceId String
   */
  private void setInstanceFieldValue(String instanceId) throws Exception{
    // Resolves the template field to its table field; if either is missing it throws, which fails
    // initWorkFlow on a post.
    TemplateField tField = templatePara.getTemplate().getFieldByName(instanceField);
    TableField field = null;
    if(tField != null)
      field = net.gartania.engine.common.Tools.findTableField(templateTables,tField.getFieldAlias());
    if(field==null)
      throw new Exception("指定存储实例Id的字段在当前模板中没有定义");
    field.setFieldValue(instanceId);
  }

  /**
   * 重设工作流实例Id,用于解决无法在同一模板中处理同一模板中的多个任务或流程
   */
  public void resetInstanceId()
  {
    // Clears the stored instance id in the database so the same template can start another task or
    // flow; every failure is only printed.
    try
    {
      TemplateField tField = templatePara.getTemplate().getFieldByName(instanceField);
      if(tField==null)
        return;
      String fieldAlias = tField.getFieldAlias();
      // The field alias must contain a dot; without one substring throws and the catch below only
      // prints it.
      String tAlias = fieldAlias.substring(0,fieldAlias.indexOf("."));
      TableObject table = null;

      for(int i=0;i<this.templateTables.length;i++)
      {
        if(tAlias.equals(templateTables[i].getAlias()))
        {
          // Only the table whose alias matches is used, through cloneOneAndSystemField for the
          // instance field's name.
          table = (TableObject)this.templateTables[i].cloneOneAndSystemField(fieldAlias.substring(fieldAlias.indexOf(".")+1),true);
          break;
        }
      }
      if(table != null){
        for(int i=0;i<table.length();i++)
        {
          TableField field = table.get(i);
          // The instance field is set to null and every other field in the table gets status 0.
          if(field.getFullAliasName().equals(tField.getFieldAlias()))
          {
            String v = null;
            field.setFieldValue(v);
          }
          else
            field.setStatus(0);

      }
      // The table is handed to UserDataManager on this component's connection with action type 1.
      table.setActionType(1);
      UserDataManager udm = UserDataManager.getInstance();
      udm.setConnection(conn);
      udm.saveUserData(new TableObject[]{table},
                       templatePara.getTemplate(),
                       null);
      }
    }catch(Exception ex){ex.printStackTrace();}

  }
  /**
   *<B>当本构件所属的模板提交时的处理方法</B>
   * @param application 用于存储系统全局数据的对象
   * @param request  HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception 失败时抛出
   */
  public void doPost(ServletContext application,
                     HttpServletRequest request,
                     HttpServletResponse response) throws
      Exception {
    // Nothing to do when no workflow was bound.
    if(i_wf==null)
      return;
    String insId = getRequestValue(request,name+"_"+INSTANCEID_NAME);
    String tansitionName = getRequestValue(request,name+"_"+TRANSITION_NAME);
    String users = getRequestValue(request,name+"_"+RECIPIENTS);
    // An existing instance gets its id from the hidden field and the recipients chosen in the
    // form.
    if(!isNewInstance)
    {
        i_wf.setInstanceId(insId);
        i_wf.setRecipients(users);
    }
    else
    {
      // A new instance posted without a transition name is assigned to the logged-in user from the
      // session attribute "user_Info"; user "u1" gives "[*]\r\nu1".
      if(StringTools.isBlankStr(tansitionName))
      {
        HttpSession session = request.getSession();
        if(session!=null)
        {
          Operator op = (Operator)session.getAttribute("user_Info");
          if(op!=null)
          {
            i_wf.setRecipients(new StringBuffer("[*]\r\n").append(op.getUserId()).toString());
          }
        }
      }else
        i_wf.setRecipients(users);
    }
    //没有设置后续流程,以默认的流程的处理结束当前的任务流
    if(tansitionName!=null && tansitionName.equals("$END"))
        return ;
    i_wf.transition(tansitionName);
    // 当前事务结束后,如果操作绑定了留言事务,获取并处理
    MessageComponent _message = (MessageComponent) templatePara.getContext().
        get("__MessageComponent__");
    if (_message != null) {
      _message.callPost(application,request,response);
      templatePara.getContext().remove("__MessageComponent__");
    }
  }

  /**
   * Tells the compiler not to show its own save button; no validation script is added.
   */
  public String getValidJavaScript(HashMap variable) throws Exception
  {
    variable.put("isNotShowSaveButton",new Boolean(true));
    return "";
  }

  private int formEncodingType=0;
  public int getFormEncodingType() {return formEncodingType;}
  public void setFormEncodingType(int formEncodingType) {this.formEncodingType = formEncodingType;  }

  /**
   * 编译前处理
   * @param variable HashMap
   * @throws Exception
   * @return String
   */
  public String getCompileTopHtml(HashMap variable) throws Exception{
   // The marker key makes a second workflow component on the same template fail compilation.
   if(variable.containsKey("_workflow_"))
     throw new Exception("当前模板绑定多于一个的工作流部件");
   variable.put("_workflow_","_workflow_");
   // 指定模板进入时的处理类
   variable.put("template_eneter_action","net.gartania.engine.control.action.WorkflowRelateAction");
   // Fails compilation when the instance field named in the attributes is not bound in the
   // template.
   if(!CompileMediator.isExitTemplateField(instanceField,variable))
     throw new Exception("工作流实例关联的表单字段["+instanceField+"]不存在，请检查名称或字段的绑定标记");
   return "";
  }

  /**
   * 工作流部件的表单元素区域封装
   * @param variable HashMap
   * @throws Exception
   * @return String
   */
  public String getFormElements(HashMap variable) throws Exception
  {
    // Writes four hidden inputs: workflow id and instance id carry page expressions named after
    // the fields, the transition defaults to "$END", and recipients start empty.
    StringBuffer sb = new StringBuffer();
    sb.append("<input type=\"hidden\" name=\"").append(name).append("_").
        append(WFID_NAME).
        append("\" id=\"").
        append(name).append("_").
        append(WFID_NAME).
        append("\" value=\"<%=").
        append(name).append("_").
        append(WFID_NAME).append("%>\">\r\n");
    sb.append("<input type=\"hidden\" name=\"").append(name).append("_").
        append(INSTANCEID_NAME).
        append("\" id=\"").
        append(name).append("_").
        append(INSTANCEID_NAME).
        append("\" value=\"<%=").
        append(name).append("_").
        append(INSTANCEID_NAME).
        append("%>\">\r\n");
    sb.append("<input type=\"hidden\" name=\"").append(name).append("_").
        append(TRANSITION_NAME).
        append("\" id=\"").
        append(name).append("_").
        append(TRANSITION_NAME).
        append("\" value=\"").append("$END").append("\">\r\n");
    sb.append("<input type=\"hidden\" name=\"").append(name).append("_").
        append(RECIPIENTS).
        append("\" id=\"").
        append(name).append("_").
        append(RECIPIENTS).
        append("\">\r\n");
    return sb.toString();
  }
  /**
   * 编译生成本构件对应的工作流处理脚本
   * @param variable HashMap
   * @throws Exception
   * @return String
   */
  public String getCompileTailHtml(HashMap variable)throws Exception
  {
    // Returns nothing when the compile variables already hold "__workflow_win__".
    if(variable.containsKey("__workflow_win__"))
      return "";
    StringBuffer sb = new StringBuffer();
    String para=null;
    String winPara=null;
    // "600,400" gives the dialog options
    // ",self,\"dialogTop:100px;dialogLeft:200px;dialogWidth:600px;dialogHeight:400px;help:no;status:no;\""
    // and window options ",width=600,height=400".
    if(StringTools.isBlankStr(selectWin))
    {
      para = "";
      winPara="";
    }else{
      para = selectWin;
      int pos = para.indexOf(",");
      if(pos!=-1)
      {
        para = new StringBuffer(",self,").
               append("\"dialogTop:100px;dialogLeft:200px;dialogWidth:").append(para.substring(0,pos)).
               append("px;dialogHeight:").append(para.substring(pos+1)).
               append("px;help:no;status:no;\"").toString();
        winPara = new StringBuffer(",width=").append(selectWin.substring(0,pos)).
                  append(",height=").append(selectWin.substring(pos+1)).toString();

      }
    }
    // The script object built by FN__selectObjects keeps the transition, component id and commit
    // flag; commit stores recipients and submits frm_Edit_ plus the template id after an optional
    // confirmation, and commit1 always submits without one.
    sb.append("function _getTransName(){return ").append("__transName_Id").append(";}\r\n");
    sb.append("function FN_").append("_selectObjects").append("(transName, comId, isCommit)\r\n{\r\n");
    sb.append("    this.transName = transName;\r\n");
    sb.append("    this.comId = comId;\r\n");
    sb.append("    this.isCommit = isCommit;\r\n\r\n");
    sb.append("    this.commit = function(users)\r\n    {\r\n");
    sb.append("        if(users == null) return;\r\n");
    sb.append("        document.getElementById(comId + \"").append("_").append(RECIPIENTS).append("\").value = users;\r\n");
    // The confirmation is skipped for an empty name, which is the save button, and for "$END".
    sb.append("        if(isCommit && (transName == \"\" || transName == \"").append("$END").append("\"").
        append("  || confirm(\"确认\" + transName + \"吗?\")))\r\n");
    sb.append("        {\r\n");
    sb.append("            document.getElementById(comId + \"").append("_").append(TRANSITION_NAME).
              append("\").value = this.transName;\r\n");
    sb.append("            try{__forbidReSubmit();__changeElementValues();}catch(e){;}\r\n");
    // A page expression that inserts further submit script before the form is submitted.
    sb.append("<%=").append("_submit_javascript_").append("%>");
    sb.append("            document.").append("frm_Edit_").append(CompileMediator.getTemplateId(variable)).
        append(".submit();\r\n        }\r\n    }\r\n");
    sb.append("\r\n");
    sb.append("    this.getTransName = function()\r\n");
    sb.append("    {\r\n");
    sb.append("        return this.transName;\r\n");
    sb.append("    }\r\n");
    sb.append("    this.commit1 = function(users)\r\n");
    sb.append("    {\r\n");
    sb.append("        document.getElementById(comId + \"").append("_").append(RECIPIENTS).append("\").value = users;\r\n");
    sb.append("        document.getElementById(comId + \"").append("_").append(TRANSITION_NAME).append("\").value = this.transName;\r\n");
    sb.append("        try{__forbidReSubmit();__changeElementValues();}catch(e){;}\r\n");
    sb.append("        document.").append("frm_Edit_").append(CompileMediator.getTemplateId(variable)).
        append(".submit();\r\n    }\r\n}\r\n\r\n");
    //初始化全局变量
    sb.append("var ").append("__transName_Id").
        append(" = null;\r\n");
    sb.append("var ").append("__selectObjects_Id").append(" = null;\r\n");
    //submitWorkFlow(url,transName,comId,isCommit)工作流提交函数
    sb.append("function submitWorkFlow(url, transName, comId, isCommit)\r\n{\r\n");
    //初始化当前流程的变迁需要变量的值
    sb.append("    ").append("__transName_Id").append(" = transName;").append("\r\n");
    sb.append("    if(isCommit && !validInput((transName==\"").append("$END").append("\")?1:null)) return false;\r\n");
    sb.append("    ").append("__selectObjects_Id").
        append(" = new FN_").append("_selectObjects").
        append("(transName, comId, isCommit);\r\n");
    sb.append("    if(url != null && validInput())\r\n    {\r\n");
    // A modal dialog returns the chosen users straight to commit; otherwise a plain window is
    // opened with the configured size.
    sb.append("        if(window.showModalDialog)\r\n        {\r\n");
    sb.append("            var users = window.showModalDialog(url").append(para).append(");\r\n");
    sb.append("            ").append("__selectObjects_Id").
        append(".commit(users);\r\n");
    sb.append("        }else{window.open(url,\"_blank\",\"top=100,left=200").append(winPara).
        append(",toolbar=no,status=no,location=no\");}\r\n");
    sb.append("    }else{").append("__selectObjects_Id").
        append(".commit(\"\");}\r\n");
    // The finished script is wrapped in one script block.
    sb.insert(0,"\r\n<script language=\"javascript\">\r\n<!--\r\n");
    sb.append("}\r\n").append("//-->").
        append("\r\n</script>\r\n");
    return sb.toString();
  }
  /**
   * This component adds no compile alert.
   */
  public String getCompileAlertMessage(){return null;};
}
