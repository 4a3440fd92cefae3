/*
 * Builds the HTML page for a template-driven list query and returns it inside a MessageObject.
 * Each of the three public query entry points works the same way: it resolves the query template
 * and its list object, fills the table fields, builds a ListObjectPara, and runs the optional
 * before action. It then queries through the UserDataManager singleton, runs the optional after
 * action and renders the result through showQueryResult. Failures are reported as code -1 plus a
 * message rather than thrown. setConnection has to be called first, because the stored connection
 * is handed to the data manager and to the permission checks. listObjectPara, tContext, assisId
 * and isNeedDeleteForm are instance state that the query methods set and the rendering helpers
 * read.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Holds the per-query state for one request. listObjectPara and isNeedDeleteForm are written
 * during a query call and read by the rendering helpers afterwards, so an instance serves one
 * query at a time.
 */
public class QueryDataObject
{
  /**
   * The template given at construction. It supplies the encoding, the field lookups, the template
   * parameters and the row-right template id, even when an overload is passed a different template
   * id.
   */
  private Template template = null;
  private Connection conn = null;
  /**
   * Action URL of every hidden frmQuery form emitted for paging or re-sorting.
   */
  private static final String QUERY_ACTION = "systemquery.jsp";
  private HttpServletRequest myRequest = null;
  private RequestObject _request = null;
  /**
   * Set to true once a column has a URL operation or a checkbox/radio control, and never reset.
   * When true, showQueryResult appends the frmDelByJob form.
   */
  private boolean isNeedDeleteForm = false;
  /**
   * Raw value of the queryCustomPara request parameter, read once in the constructor.
   */
  private String parameter = null;
  /**
   * Numeric id taken from a "$assis:" parameter. When it is non-null, rendering builds the
   * fieldPos script, the parent-form script and a hidden queryCustomPara input.
   */
  private String assisId = null;
  /**
   * Built by each query method before any rendering runs; validFieldPermission, showQueryResult,
   * showStatisticRow and the pagination helpers all dereference it.
   */
  ListObjectPara listObjectPara = null;
  //查询前动作对象
  I_TemplateAction beforeAction;
  //查询后动作对象
  I_TemplateAction afterAction;
  //模板环境变量
  TemplateContext tContext;
  /**
   * 解析辅助查询参数queryCustomPara，取得辅助输入ID
   */
  private void setParameter()
  {
    // Examples: "$assis:12" sets assisId to "12"; "$assis:x" ends with assisId null; a blank value
    // or one without the prefix leaves assisId at its initial null.
    parameter = myRequest.getParameter("queryCustomPara");
    if( StringTools.isBlankStr(parameter) )
      return ;
    if(parameter.startsWith("$assis:"))
    {
      assisId = parameter.substring("$assis:".length());
      if( !StringTools.isInteger(assisId) )
        assisId = null;
    }
  }

  /**
   * Order matters here: myRequest must be assigned before setParameter reads from it.
   */
  public QueryDataObject( Template template, HttpServletRequest request )
  {
    this.template = template;
    myRequest = request;
    tContext = new TemplateContext(request, null, null, null);
    // A template variable "encoding" overrides the configured content encoding; the same fallback
    // is repeated for each QueryListContext below.
    String encoding = this.template.getVariable("encoding");
    if(encoding == null)
      encoding = Configuration.getInstance().getContentEncoding();
    tContext.setEncoding(encoding);
    this._request = new RequestObject(myRequest);
    setParameter();
  }
  public void setConnection( Connection conn )
  {
    // Must be called before any doQuery method; the stored connection is passed to
    // UserDataManager.setConnection and to Tools.isAccessByExpression.
    this.conn = conn;
  }
  private void executeBeforeAction(TableObject[] tables, MessageObject mo)
    throws Exception
  {
    // The tables and listObjectPara are pushed into tContext so the action can see the current
    // field values and query parameters.
    if( tContext != null )
    {
      tContext.setTables(tables);
      tContext.setListObjectPara(listObjectPara);
    }
    if( beforeAction != null )
    {
      // Only a return value of -1 counts as failure; it sets code -1 and a prefixed message built
      // from the action's error text, which may be null. Any other return value leaves mo
      // untouched.
      if( beforeAction.execute(tContext) == -1 )
      {
        mo.setCode(-1);
        mo.setMessage(new StringBuffer("数据查询错误<br>").append(StringTools.ifNull(beforeAction.getErrorMessage())).toString());
      }
    }
  }
  private void executeAfterction(TableObject[] tables, MessageObject mo)
    throws Exception
  {
    // Mirrors executeBeforeAction but runs after the query. The callers do not check the code
    // after this call, so rendering still runs and replaces the message while the code stays -1.
    if( tContext != null )
    {
      tContext.setTables(tables);
      tContext.setListObjectPara(listObjectPara);
    }
    if( afterAction != null )
    {
      if( afterAction.execute(tContext) == -1 )
      {
        mo.setCode(-1);
        mo.setMessage(new StringBuffer("数据查询错误<br>").append(StringTools.ifNull(afterAction.getErrorMessage())).toString());
      }
    }
  }

  /**
    获得传入的隐含控件信息
   */
  private String getAddFormElement()
  {
    String[] arrTemp = (String[] )null;
    StringBuffer buf = new StringBuffer();

    // Emits nothing unless the template's access method is 'q' and it has a non-blank input
    // parameter.
    if( template.getAccessMethod() != 'q' ||
      StringTools.isBlankStr(template.getInputParameter()) )
      return "";
    // The names come from getRowRightReqParas, split on CRLF. For example, "deptId\r\n\r\nyear"
    // skips the blank middle entry and yields two hidden inputs, each echoing the current request
    // value HTML-escaped, or an empty string when the parameter is missing.
    arrTemp = template.getRowRightReqParas().split("\r\n");
    for( int i=0; i<arrTemp.length; i++ )
    {
      if(StringTools.isBlankStr(arrTemp[i]))
        continue;
      buf.append("<input type=\"hidden\" name=\"")
         .append(arrTemp[i]).append("\" id=\"")
         .append(arrTemp[i]).append("\" value=\"")
         .append(StringTools.toHtmlElementValue(StringTools.ifNull(myRequest.getParameter(arrTemp[i]))))
         .append("\">");
    }
    return buf.toString();
  }

  /**
   * 普通查询
   */
  public MessageObject doQueryByNormal(HttpServletRequest request)
  {
    // Normal query: field values come from the request parameters (or session) through
    // setQueryTableValues. Those parameters are also echoed into bufForm, so the paging form
    // resubmits the same conditions.
    int temp_Id = -1;//模板ID
    I_TemplatePara para = null;
    MessageObject mo = new MessageObject();
    Template queryTemplate = this.template;
    TableObject[] itemTables = (TableObject[] )null;//模板字段
    String currentPage = request.getParameter("currentPage");//当前页
    int pageNo = 1;//pageNo,等同currentPage
    ListObject listObject = null;//查询列表对象
    ListResult listResult = null;//查询结果集
    StringBuffer bufForm = new StringBuffer();

    UserDataManager udm = UserDataManager.getInstance();//数据管理者
    String otherSortField = request.getParameter("otherSortField");
    // A missing or blank sort parameter becomes "" so the equals check below and isIncludeMatch
    // never see null.
    if( StringTools.isBlankStr(otherSortField) )
      otherSortField = "";

    temp_Id = queryTemplate.getTemp_Id();
    para = Tools.getTemplatePara(this.template, true);
    para.setTemplateContext(tContext);
    // tContext keeps the first para it was given; later calls only replace para on the local
    // QueryListContext.
    if( tContext.getTemplatePara() == null )
      tContext.setTempPara(para);
    para.setEditType(1);
    try
    {
      listObject = Tools.getListObject(queryTemplate.getTemp_Id());
      if( listObject == null )
      {
        mo.setCode(-1);
        mo.setMessage("该查询模板关联的查询列表对象不存在") ;
        return mo;
      }
      // The tables are built from the request wrapper with mode 3, and their fields are then
      // overwritten from the request in setQueryTableValues.
      itemTables = Tools.getTableObject(this._request, 3);
      setQueryTableValues( request, itemTables, temp_Id, bufForm );
      if( mo.getCode() == -1 )
      {
        return mo;
      }

      // The page number is honoured only for list style 1. For example, "3" gives page 3, "0" or
      // "-2" is clamped to 1, and a non-integer value stays at 1.
      if( StringTools.isInteger(currentPage) && listObject.getListStyle()==1 )
      {
        pageNo = Integer.parseInt(currentPage, 10);
        if(pageNo<1)
          pageNo = 1;
      }
      listObjectPara = listObject.getListObjectPara(itemTables, para);
      listObjectPara.setCurrentPage(pageNo);
      // The list object's own sort field wins; the request's otherSortField is used only when the
      // list object supplies "".
      if( listObjectPara.getOtherSortField().equals("") )
        listObjectPara.setOtherSortField(otherSortField);
      if( !StringTools.isBlankStr(queryTemplate.getInputParameter()) )
        listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, template.getTemp_Id()));
      //在调用ListObject执行查询前，必须将Connection传入UserDataManager
      udm.setConnection(conn);

      // The query context gets a copy of tContext's map (when non-empty) so expressions evaluated
      // during the query can see the values the template context already holds.
      QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
      String encoding = template.getVariable("encoding");
      if(encoding == null)
        encoding = Configuration.getInstance().getContentEncoding();
      context.setEncoding(encoding);
      listObjectPara.setContext(context);
      if( tContext != null && tContext.getContextMap().size()>0 )
        context.putAll(tContext.getContextMap());

      // A before action returning -1 aborts the query and returns that error; nothing is rendered.
      executeBeforeAction(itemTables, mo);
      if( mo.getCode() == -1 )
        return mo;

      listResult = udm.makeQuery(listObjectPara);
      if( tContext != null )
        tContext.setListResult(listResult);
      context.setListResult(listResult);
      // Callers can read the raw result from storage: index 0 is the ListObject and index 1 is the
      // ListResult.
      Object[] obj = new Object[2];
      obj[0] = listObject;
      obj[1] = listResult;
      mo.setStorage(obj);
      executeAfterction(itemTables, mo);
      // A rendering failure is only printed; mo keeps its code and any earlier message, so the
      // caller gets no HTML.
      try
      {
        mo.setMessage(showQueryResult(request, listObject, listResult, bufForm, udm).toString());
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }
    }
    catch( Exception ex )
    {
      ex.printStackTrace();
      // Any exception while preparing or running the query becomes code -1 with the exception's
      // message.
      mo.setCode(-1);
      mo.setMessage(ex.getMessage());
    }
    return mo;
  }

  private ListFieldEvent validFieldPermission(ListObject listObject, HttpServletRequest request)
  {
    // Assigns each column a right bit that starts at 3. A failed view check sets 0 and skips the
    // rest of that column, so setRightBit is not called for it. A failed link check flips bit 2: 3
    // ^ 2 = 1. Checkbox and radio columns are collected into a lazily created ListFieldEvent,
    // which stays null when there are none. Indices of listObject and listObjectPara are assumed
    // to line up.
    int[] rightBit = new int[listObject.length()];
    int formControl = 0;
    ListFieldEvent fieldEvent = null;

    for( int j=0; j<listObject.length(); j++ )
    {
      rightBit[j] = 3;
      if( listObject.get(j).isViewAccessByRole() &&
          !Tools.isAccessByExpression(listObject.get(j), request, 1, conn) )
      {
        rightBit[j] = 0;
      }
      else
      {
        if( listObject.get(j).isLinkAccessByRole() )
        {
          if( !Tools.isAccessByExpression( listObject.get(j), request,
            2, conn) )
            rightBit[j] ^= 2;
        }

        formControl = listObject.get(j).getFormControl();
        if( formControl==2 ||
          formControl==1 )
        {
          if( fieldEvent == null )
            fieldEvent = new ListFieldEvent();
          fieldEvent.add(listObject.get(j));
        }

        // The first column with a URL operation switches the list's form prefix to "frmDelByJob",
        // which is the name of the form generateDelForm emits.
        if( !isNeedDeleteForm && listObject.get(j).getUrlOpration() != null )
        {
          isNeedDeleteForm = true;
          listObjectPara.setFormPrefix("frmDelByJob");
        }
        listObjectPara.get(j).setRightBit(rightBit[j]);
      }
    }
    return fieldEvent;
  }

  /**
   * 显示隐藏列查询
   */
  public MessageObject doQueryWithHidCondition(HttpServletRequest request)
  {
    // -1 means "use the constructor's template".
    return doQueryWithHidCondition(request, -1);
  }
  /**
   * 显示隐藏列查询
   */
  public MessageObject doQueryWithHidCondition(HttpServletRequest request, int theTemp_Id)
  {
    // Conditions come from initial values rather than from the request. setQueryHiddenValues fills
    // each field from the template's initial-value query, the session or the field default, and
    // records the values as hidden inputs for paging.
    int temp_Id = -1;//模板ID
    MessageObject mo = new MessageObject();
    I_TemplatePara para = null;
    Template queryTemplate = null;
    TableObject[] itemTables = (TableObject[] )null;//模板字段
    String currentPage = request.getParameter("currentPage");//当前页
    int pageNo = 1;//pageNo,等同currentPage
    ListObject listObject = null;//查询列表对象
    ListResult listResult = null;//查询结果集
    StringBuffer bufForm = new StringBuffer();
    UserDataManager udm = UserDataManager.getInstance();//数据管理者
    String otherSortField = request.getParameter("otherSortField");
    if( StringTools.isBlankStr(otherSortField) )
      otherSortField = "";

    try
    {
      // A non -1 id loads that template for its list object and input parameter. Para, field
      // lookups, encoding and the row-right template id still come from this.template.
      if( theTemp_Id == -1 )
      {
        queryTemplate = this.template;
        temp_Id = queryTemplate.getTemp_Id();
      }
      else
      {
        temp_Id = theTemp_Id;
        queryTemplate = Tools.getTemplate(temp_Id);
      }
    }
    catch( Exception ex ) {}

    if( queryTemplate == null )
    {
      mo.setCode(-1);
      mo.setMessage("模板不存在");
      return mo;
    }

    para = Tools.getTemplatePara(this.template, true);
    para.setTemplateContext(tContext);
    if( tContext.getTemplatePara() == null )
      tContext.setTempPara(para);
    try
    {
      listObject = Tools.getListObject(queryTemplate.getTemp_Id());
      if( listObject == null )
      {
        mo.setCode(-1);
        mo.setMessage("该查询处理子项未定义列表对象") ;
        return mo;
      }

      // The connection is set before setQueryHiddenValues because that method may run
      // makeQueryInitValue through the same manager.
      udm.setConnection(conn);
      itemTables = Tools.getTableObject(this._request, 3);
      setQueryHiddenValues( para, request, itemTables, temp_Id, udm, bufForm);
      if( mo.getCode() == -1 )
      {
        return mo;
      }
      if( StringTools.isInteger(currentPage) && listObject.getListStyle()==1 )
      {
        pageNo = Integer.parseInt(currentPage, 10);
        if(pageNo<1)
          pageNo = 1;
      }
      // Edit type is reset to 1 here because setQueryHiddenValues switches para to 0 for its
      // initial-value query.
      para.setEditType(1);
      listObjectPara = listObject.getListObjectPara(itemTables, para);
      listObjectPara.setCurrentPage(pageNo);
      // Unlike the normal query, the request's sort field always replaces whatever the list object
      // supplied, including "".
      listObjectPara.setOtherSortField(otherSortField);
      if( !StringTools.isBlankStr(queryTemplate.getInputParameter()) )
        listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, template.getTemp_Id()));

      QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
      String encoding = template.getVariable("encoding");
      if(encoding == null)
        encoding = Configuration.getInstance().getContentEncoding();
      context.setEncoding(encoding);
      listObjectPara.setContext(context);
      if( tContext != null && tContext.getContextMap().size()>0 )
        context.putAll(tContext.getContextMap());

      executeBeforeAction(itemTables, mo);
      if( mo.getCode() == -1 )
        return mo;

      listResult = udm.makeQuery(listObjectPara);
      if( tContext != null )
      {
        tContext.setListResult(listResult);
      }
      context.setListResult(listResult);
      Object[] obj = new Object[2];
      obj[0] = listObject;
      obj[1] = listResult;
      mo.setStorage(obj);
      executeAfterction(itemTables, mo);
      // A second copy runs after the after action so that context values added there reach the
      // rendering step.
      if( tContext != null )
        context.putAll(tContext.getContextMap());
      try
      {
        mo.setMessage(showQueryResult(request, listObject, listResult, bufForm, udm).toString());
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }

    }
    catch( Exception ex )
    {
      ex.printStackTrace();
      mo.setCode(-1);
      mo.setMessage(ex.getMessage());
    }
    return mo;
  }

  /**
   * 不影响查询条件的查询
   */
  public MessageObject doQueryWithNoField(HttpServletRequest request)
  {
    // -1 means "use the constructor's template".
    return doQueryWithNoField(request, -1);
  }
  /**
   * 不影响查询条件的查询
   */
  public MessageObject doQueryWithNoField(HttpServletRequest request, int theTemp_Id)
  {
    // Runs the list query with no table fields (null tables), so only the list object's own
    // definition, sort, paging and row-right limit shape the query; bufForm stays empty apart from
    // what rendering adds.
    int temp_Id = -1;//模板ID
    I_TemplatePara para = null;
    MessageObject mo = new MessageObject();
    Template queryTemplate = null;
    String currentPage = request.getParameter("currentPage");//当前页
    int pageNo = 1;//pageNo,等同currentPage
    ListObject listObject = null;//查询列表对象
    ListResult listResult = null;//查询结果集
    StringBuffer bufForm = new StringBuffer();
    UserDataManager udm = UserDataManager.getInstance();//数据管理者
    String otherSortField = request.getParameter("otherSortField");
    if( StringTools.isBlankStr(otherSortField) )
      otherSortField = "";

    try
    {
      if( theTemp_Id == -1 )
      {
        queryTemplate = this.template;
        temp_Id = queryTemplate.getTemp_Id();
      }
      else
      {
        temp_Id = theTemp_Id;
        queryTemplate = Tools.getTemplate(temp_Id);
      }
    }
    catch( Exception ex ) {}

    if( queryTemplate == null )
    {
      mo.setCode(-1);
      mo.setMessage("模板不存在");
      return mo;
    }

    try
    {
      udm.setConnection(conn);
      listObject = Tools.getListObject(queryTemplate.getTemp_Id());
      if( listObject == null )
      {
        mo.setCode(-1);
        mo.setMessage("该查询处理子项未定义列表对象") ;
        return mo;
      }

      // The template parameters come from this.template even when theTemp_Id selected another
      // template.
      para = Tools.getTemplatePara(this.template, true);
      para.setTemplateContext(tContext);
      if( tContext.getTemplatePara() == null )
        tContext.setTempPara(para);

      if( mo.getCode() == -1 )
      {
        return mo;
      }

      if( StringTools.isInteger(currentPage) && listObject.getListStyle()==1 )
      {
        pageNo = Integer.parseInt(currentPage, 10);
        if(pageNo<1)
          pageNo = 1;
      }
      para.setEditType(1);

      // Null tables mean no field conditions are passed to the list object.
      listObjectPara = listObject.getListObjectPara(null, para);
      listObjectPara.setCurrentPage(pageNo);
      listObjectPara.setOtherSortField(otherSortField);
      if( !StringTools.isBlankStr(queryTemplate.getInputParameter()))
        listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, template.getTemp_Id()));
      QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
      String encoding = template.getVariable("encoding");
      if(encoding == null)
        encoding = Configuration.getInstance().getContentEncoding();
      context.setEncoding(encoding);
      listObjectPara.setContext(context);
      if( tContext != null && tContext.getContextMap().size()>0 )
        context.putAll(tContext.getContextMap());

      // Here the code returned by the before action is not checked, so the query runs even if the
      // action set -1.
      executeBeforeAction(null, mo);

      listResult = udm.makeQuery(listObjectPara);
      if( tContext != null )
        tContext.setListResult(listResult);
      context.setListResult(listResult);
      Object[] obj = new Object[2];
      obj[0] = listObject;
      obj[1] = listResult;
      mo.setStorage(obj);
      executeAfterction(null, mo);
      if( tContext != null )
        context.putAll(tContext.getContextMap());
      try
      {
        mo.setMessage(showQueryResult(request, listObject, listResult, bufForm, udm).toString());
      }
      catch( Exception ex )
      {
        ex.printStackTrace();
      }

    }
    catch( Exception ex )
    {
      ex.printStackTrace();
      mo.setCode(-1);
      mo.setMessage(ex.getMessage());
    }
    return mo;
  }

  /**
   * 设置模板字段的值
   */
  private void setQueryTableValues(HttpServletRequest request, TableObject[] itemTables, int temp_Id, StringBuffer bufForm)
    throws Exception
  {
    // For every table, regular fields and then system fields are filled. A session value is used
    // first when the template field asks for it and the value is non-blank. After that comes the
    // "<name>_code" parameter for code items, then the "<name>" parameter. Fields with no matching
    // template field are skipped.
    TableField theField = null;
    TemplateField tField = null;
    String[] arrTempValue = (String[] )null;
    String tempValue = "";

    Template queryTemplate = this.template;
    // Raises an exception rather than setting mo, so the caller's catch turns this into code -1.
    if(queryTemplate == null) throw new Exception("模板不存在");

    if( null == itemTables )
    {
      return;
    }
    for( int i=0; i<itemTables.length; i++ )
    {
      for( int j=0; j<itemTables[i].length(); j++ )
      {
        theField = itemTables[i].get(j);
        tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
        if(tField==null) continue;
        if( tField.isGetValueFromSession()  )
        {
        	tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
        	if( !StringTools.isBlankStr(tempValue) )
    		{ 
              theField.setFieldValue(tempValue);
              // Session-sourced values skip the hidden input, so they are not resubmitted by the
              // paging form and are re-read from the session each time.
              continue;
        	}
        }
        if( (tempValue = request.getParameter(theField.getFormCtrlName())) != null ||
            ( theField.isCodeItem() &&
              (request.getParameter(new StringBuffer(String.valueOf(theField.getFormCtrlName())).append("_code").toString())) != null) )
        {
          // For a code item the _code parameter wins. For example, name="Beijing" and
          // name_code="110" set the value to "110" and emit a hidden input named "name_code" with
          // value "110".
          if( theField.isCodeItem() &&
              (request.getParameter(new StringBuffer(String.valueOf(theField.getFormCtrlName())).append("_code").toString())) != null )
          {
            tempValue = request.getParameter(new StringBuffer(String.valueOf(theField.getFormCtrlName())).append("_code").toString());
          }
          theField.setFieldValue(tempValue);
          if( bufForm != null )
          {
            bufForm.append("<input type=\"hidden\" name=\"").append(theField.getFormCtrlName())
                   .append(theField.isCodeItem()?"_code":"").append("\" value=\"")
                   .append(StringTools.toHtmlElementValue(tempValue)).append("\">");
          }
        }
        else
        {
          // With no value under either name, the field is cleared to an empty string unless
          // getParameterValues returns values for the plain name.
          if( (arrTempValue = request.getParameterValues(theField.getFormCtrlName()))!=null )
            continue;
          theField.setFieldValue("");
        }
      }

      for( int j=0; j<itemTables[i].sysLength(); j++ )
      {
        theField = itemTables[i].getSysField(j);
        tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
        if(tField==null) continue;
        if( tField.isGetValueFromSession() &&
			!StringTools.isBlankStr(tempValue=StringTools.getSessionValue(request, tField.getAddFieldAlias()))  )
        {
          theField.setFieldValue(tempValue);
          continue;
        }

        // Unlike regular fields, a system field with no matching parameter keeps its existing
        // value; there is no else branch that clears it.
        if( (tempValue = request.getParameter(theField.getFormCtrlName())) != null ||
            ( theField.isCodeItem() &&
              (request.getParameter(new StringBuffer(String.valueOf(theField.getFormCtrlName())).append("_code").toString())) != null) )
        {
          if( theField.isCodeItem() &&
              (request.getParameter(new StringBuffer(String.valueOf(theField.getFormCtrlName())).append("_code").toString())) !=null )
          {
            tempValue = request.getParameter(new StringBuffer(String.valueOf(theField.getFormCtrlName())).append("_code").toString());
          }
          theField.setFieldValue(tempValue);
          if( bufForm != null )
          {
            bufForm.append("<input type=\"hidden\" name=\"").append(theField.getFormCtrlName())
                   .append(theField.isCodeItem()?"_code":"").append("\" value=\"")
                   .append(StringTools.toHtmlElementValue(tempValue)).append("\">");
          }
        }
      }

      // In debug mode every field's name=value pair is printed to standard output, one table at a
      // time.
      if( Configuration.getInstance().isDebug() )
      {
        System.out.print("Log: ");
        for( int n = 0; n < itemTables[i].length(); n++ )
        {
          System.out.println(new StringBuffer("第").append(i + 1).append("表 第 ").append(n + 1).append(
              "个表的字段名称： ").append(itemTables[i].get(n).getFieldName()).append("=").
              append(itemTables[i].get(n).getFieldValue()));
        }

        for( int k = 0; k < itemTables[i].sysLength(); k++ )
        {
          System.out.println(new StringBuffer("itemTable[").append(i).append("].getSysField(").append(k).
              append(").getFieldName is:").append(
              itemTables[i].getSysField(k).getFieldName()).append("=").append(itemTables[i].
              getSysField(k).getFieldValue()));
        }
      }
    }
  }
  /**
   * 初始化模板字段的值
   */
  private void setQueryHiddenValues(I_TemplatePara para, HttpServletRequest request, TableObject[] itemTables, int temp_Id, UserDataManager udm, StringBuffer bufForm)
    throws Exception
  {
    TableField theField = null;
    TemplateField tField = null;
    String tempValue = "";
    String keyValue = "";
    Hashtable result = null;

    // Requires para to report an existing template, otherwise it throws. The initial values come
    // from makeQueryInitValue (only when the query string is non-blank) and are then extended by
    // getInitResultNotFromField. The result is keyed by each template field's add-field alias.
    String queryString = para.getQueryString();
    if( !para.isExistTemplate() )
      throw new Exception("模板不存在");

    if( null == itemTables )
    {
      return;
    }
    result = new Hashtable();
    if( queryString != null && queryString.trim().length()>0 )
    {
      // The initial-value query runs with edit type 0; the caller sets it back to 1 afterwards.
      para.setEditType(0);
      para.setQueryString(queryString);
      result = udm.makeQueryInitValue(para, "");
    }

    Tools.getInitResultNotFromField(this.template, _request, result);

    for( int i = 0; i < itemTables.length; i++ )
    {
      for( int j=0; j<itemTables[i].length(); j++ )
      {
        theField = itemTables[i].get(j);
        tField = template.getFieldByName(theField.getFormCtrlName());
        // A non-blank session value wins for regular fields and, as in setQueryTableValues, emits
        // no hidden input.
        if( tField != null && tField.isGetValueFromSession() &&
            !StringTools.isBlankStr(tempValue=StringTools.getSessionValue(request, tField.getAddFieldAlias()))  )
        {
          theField.setFieldValue(tempValue);
        }else{
          keyValue = getAddFieldAlias(this.template, theField.getFormCtrlName());
          // A blank alias, a missing key or an empty value falls back to the field default. For
          // example, alias "t.dept" mapped to "" uses the default. The cast means a non-String
          // entry throws ClassCastException, which the caller reports as code -1.
          if( (keyValue == null || keyValue.trim().equals("")) ||
              ((tempValue = (String)result.get(keyValue)) == null || tempValue.equals("")) ){
            tempValue = theField.getDefaultValue();
          }

		  theField.setFieldValue(tempValue);
          if( bufForm != null ){
            bufForm.append("<input type=\"hidden\" name=\"").append(theField.getFormCtrlName())
                   .append(theField.isCodeItem()?"_code":"").append("\" value=\"")
                   .append(StringTools.toHtmlElementValue(tempValue)).append("\">");
          }
        }
      }

      // System fields take no session value; they use only the initial-value map or their default,
      // and every one is echoed as a hidden input.
      for( int j=0; j<itemTables[i].sysLength(); j++ )
      {
        theField = itemTables[i].getSysField(j);
        keyValue = getAddFieldAlias(this.template, theField.getFormCtrlName());
        if( (keyValue == null || keyValue.trim().equals("")) ||
            ((tempValue = (String)result.get(keyValue)) == null || tempValue.equals("")) ){
          tempValue = theField.getDefaultValue();
        }
		theField.setFieldValue(tempValue);

		if( bufForm != null ){
           bufForm.append("<input type=\"hidden\" name=\"").append(theField.getFormCtrlName())
                  .append(theField.isCodeItem()?"_code":"").append("\" value=\"")
                  .append(StringTools.toHtmlElementValue(tempValue)).append("\">");
        }
      }

      // Debug-only dump of the filled values, matching the one in setQueryTableValues.
      if( Configuration.getInstance().isDebug() )
      {
        System.out.print("Log:");
        for( int n = 0; n < itemTables[i].length(); n++ )
        {
          System.out.println(new StringBuffer("第").append(i + 1).append("表 第 ").append(n + 1).append("个表的字段名称： ").
                append(itemTables[i].get(n).getFieldName()).append("=").
                append(itemTables[i].get(n).getFieldValue()));
        }

        for( int k = 0; k < itemTables[i].sysLength(); k++ )
        {
          System.out.println(new StringBuffer("itemTable[").append(i).append("].getSysField(").append(k).
              append(").getFieldName is:").append(itemTables[i].getSysField(k).getFieldName()).
              append("=").append(itemTables[i].getSysField(k).getFieldValue()));
        }

      }
    }
  }
  private String getTitle( String title )
    throws Exception
  {
    // A title beginning with "$" is replaced by the context value "$_query_dynamic_title", which
    // may be null. A null title makes startsWith throw.
    if( title.startsWith("$") && tContext != null )
      return (String )tContext.get("$_query_dynamic_title");
    return title;
  }
  /**
   * 显示查询结果
   */
  private StringBuffer showQueryResult(HttpServletRequest request, ListObject listObject,
    ListResult listResult, StringBuffer bufForm, UserDataManager udm)
    throws Exception
  {
    // Returns the whole outer table. It contains the title row, the result grid with header, rows
    // and optional statistics, the pagination rows and forms, the field-event or fieldPos script,
    // the optional delete form and the list's attached HTML. The pagination rows are appended
    // inside the outer table before it is closed.
    String currentPage = request.getParameter("currentPage");
    int fieldTdColumn = 0;//td列数，用于语法自动生成时的序号
    int pageNo = 1;//pageNo,等同currentPage
    StringBuffer content = new StringBuffer();
    int sortMethod = -1;//-1：不可排序，0：正向排序，1：反向排序
    String selectedRow = "";//行选中事件属性
    boolean isIncludeForm = false;
    boolean isNeedSelectedRow = false;
    int formControl = 0;
    // The tab order of text inputs starts at 10 and increases across all rows, not per row.
    int tabIndex = 10;
    ListFieldEvent fieldEvent = null;
    StringBuffer scriptBuf = null;//当指明辅助查询时需要该缓冲区
    // The field-position script is built only in assist mode.
    if( assisId != null )
      scriptBuf = new StringBuffer();
    if( StringTools.isInteger(currentPage) && listObject.getListStyle()==1 )
    {
      pageNo = Integer.parseInt(currentPage, 10);
      if(pageNo < 1)
        pageNo = 1;
    }
    content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
    if( listObject.isShowMainTitle() )
    {
      content.append("  <tr>\r\n");
      content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">").append(getTitle(listObject.getListName())).append("</td>\r\n");
      content.append("  </tr>\r\n");
    }

    content.append("<tr>\r\n");
    content.append("<td>\r\n");
    // When the result is null, only the outer shell, title and pagination are emitted.
    if( listResult != null )
    {
      content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
      // The sequence header appears only when both the sequence and the column titles are shown,
      // while body rows add a sequence cell whenever the sequence is shown.
      content.append("<tr class=\"rsTitle\">").
              append(listObject.getShowSequence()==1 &&
                     listObject.isShowColumnTitle()?
                "<td class=\"csTitle\" noWrap align=\"center\" width=\"32\">序号</td>":"");

      content.append("\r\n");
      // Sets each column's right bit on listObjectPara before the loops below read view rights
      // from the same entries.
      fieldEvent = validFieldPermission(listObject, request);

      // When column titles are hidden the whole loop is skipped, so isIncludeForm and
      // isNeedSelectedRow stay false and no frmSubmit form or row-click handler is emitted.
      for( int j = 0; listObject.isShowColumnTitle() && j < listObject.length(); j++ )
      {
        if( listObjectPara.get(j).isHaveViewRight() )
        {
          sortMethod = -1;
          formControl = listObject.get(j).getFormControl();
          // Control 99 marks a column that needs the enclosing frmSubmit form and selectable rows.
          if( !isIncludeForm&&formControl>0&&formControl==99 )
              isIncludeForm = true;
          if( !isNeedSelectedRow && formControl==99 )
              isNeedSelectedRow = true;
          //隐藏控件不显示标题
          if( formControl == 4 )
            continue;
          else if( formControl==2 ||
                   formControl==1 )
          {
            // Checkbox and radio columns are marked unsortable with -2 and force the delete form.
            isNeedDeleteForm = true;
            sortMethod = -2;
          }

          content.append("<td").
          append(" class=\"csTitle\"").
          append(listObject.get(j).getWidthAttribute()).
          append(" noWrap align=\"center\"");

          // Only aliases containing a dot and not using checkbox/radio get a sort click. For
          // example, with sort "t.name desc" on alias "t.name", sortMethod is 1 and the click
          // calls reSort('t.name'). Without " desc" it is 0 and the click calls reSort('t.name',
          // 1).
          if( ( listObject.get(j).getFieldAlias().indexOf(".")!=-1 &&
                sortMethod != -2 ) )
          {
              if( isIncludeMatch(listObjectPara.getOtherSortField(), listObject.get(j).getFieldAlias()) )
              {
                if( listObjectPara.getOtherSortField().toLowerCase().endsWith(" desc") )
                {
                  sortMethod = 1;
                  content.append(" style=\"cursor:pointer\" onclick=\"reSort('").
                      append(listObject.get(j).getFieldAlias()).append("')\"");
                }
                else
                {
                  sortMethod = 0;
                  content.append(" style=\"cursor:pointer\" onclick=\"reSort('").
                      append(listObject.get(j).getFieldAlias()).append("', 1)\"");
                }
              }
              else//非所排列字段
              {
                content.append(" style=\"cursor:pointer\" onclick=\"reSort('").
                    append(listObject.get(j).getFieldAlias()).append("')\"");
              }
          }

          //终止当前标签，并开始取当前字段的title
          content.append(doWithCheckBox(listObject.get(j), j));
          // Shows simg/sort0.gif or simg/sort1.gif only on the column currently sorted.
          if( sortMethod >= 0 )
          { //存在排序时的图片显示
            content.append("<img src=\"simg/sort").append(sortMethod).append(".gif\">");
          }
          content.append("</td>");
        }
      }

      content.append("</tr>\r\n");
      // listObject.length() counts columns, so rows become clickable when there are more than 10
      // columns or any control-99 column.
      if(listObject.length()>10||isNeedSelectedRow)
        selectedRow = " style=\"cursor:default\" onclick=\"setSelectedRow(this)\"";
      if( isIncludeForm )
        content.append("<form method=\"post\" name=\"frmSubmit\">");
      for( int i = 0; i < listResult.length(); i++ )
      {
        // Row classes alternate by (i + 1) % 2: the first row gets rs1, the second rs0, and so on.
        content.append("<tr").append(selectedRow).append(" class=\"rs").append((i + 1) % 2).append("\">");
        if( listObject.getShowSequence() == 1 )
        {
          // The sequence continues across pages. For example, with page size 20 on page 3 the
          // first row shows 0 + 1 + 20 * 2 = 41.
          content.append("<td").append(" class=\"cs").append((i + 1) % 2).
              append("\" noWrap>").append(i + 1 + listObjectPara.getPageSize() * (pageNo - 1)).append("</td>");
          //td定位字段所在列
          fieldTdColumn++;
        }
        // Cells are indexed like listObject and listObjectPara columns, and columns without view
        // right are dropped to match the header.
        for( int j = 0; j < listResult.get(i).length(); j++ )
        {
          if(!listObjectPara.get(j).isHaveViewRight()) continue;

          formControl = listResult.get(i).get(j).getFormControl();
          if( formControl>0&&formControl!=99 )
          { //有表单元素
              // Hidden controls (4) get no td wrapper, so they neither occupy a column nor advance
              // fieldTdColumn.
              if( formControl!= 4 )
              {
                fieldTdColumn ++;
                content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\">");
              }
              content.append(getFormControlType(formControl));
              // Column index j keeps names unique per column. For example, alias "t.id" in column
              // 2 gives id "q_id_2" and name "t_id_2", and every row repeats those names.
              content.append(new StringBuffer(" id=\"q_id_").append(j).append("\" name=\"")
                    .append(listObject.get(j).getFieldAlias().replace('.', '_'))
                    .append("_").append(j).append("\"").
                    append(" value=\"")
                    .append(listResult.get(i).get(j).getListFieldValue()).append("\"").toString());
              if( formControl == 3 )
              {
                content.append(new StringBuffer(" tabIndex=\"").append(tabIndex++).append("\"").toString());
              }
              content.append(">");
              if(formControl != 4)
                content.append("</td>");
              if( scriptBuf != null )
              {
                // Only row 0 adds entries. A form column maps its alias to its element id
                // "q_id_j"; an entry is skipped when the cell's list field name already appears
                // anywhere in the buffer.
                if( i==0&&scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName()) == -1 ) //第1行时
                {
                  if( scriptBuf.length()>0 )
                    scriptBuf.append(",");
                  scriptBuf.append("\"").append(listObject.get(j).getFieldAlias())
                         .append("\":\"").append("q_id_").append(j).append("\"");
                }
              }
          }
          else
          {
              if( scriptBuf != null )
              {
                if( i==0&&scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName()) == -1 ) //第1行时
                {
                  // A plain column maps its alias to its td position. For example, with the
                  // sequence shown, the first plain column gets "1" because the sequence cell
                  // already advanced fieldTdColumn.
                  if( scriptBuf.length()>0 )
                    scriptBuf.append(",");
                  scriptBuf.append("\"").append(listObject.get(j).getFieldAlias())
                           .append("\":\"").append(fieldTdColumn++).append("\"");
                }
              }
              content.append("<td").append(" class=\"cs").append((i + 1) % 2).append("\"").
                       append(listResult.get(i).get(j).getNoWrap() == 1 ? " noWrap" : "").append(">").
                       append(listResult.get(i).get(j).getLinkInfo()).append("</td>");
          }
        }
        content.append("</tr>\r\n");
      }

      // 显示统计数据
      if( listObject.getStatMethod()>0 )
        showStatisticRow(content, listResult.length(), listResult.getTotalRecord());

      if( isIncludeForm )
        content.append("</form>");

      content.append("</table>\r\n");
    }
    content.append("   </td>\r\n");
    content.append("</tr>\r\n");
    if( scriptBuf != null )
    {
      // Wraps the entries into a script literal such as var fieldPos = {"t.name":"1"}; followed by
      // doSetParentFormValue.
      scriptBuf.insert(0, "var fieldPos = {").append("};\r\n");
      if( assisId != null )
        scriptBuf.append(getSetParentFormValueScript(assisId, udm));
    }
    // Carries queryCustomPara into the paging form so the next page stays in assist mode.
    if( assisId != null )
      bufForm.append("<input type=\"hidden\" name=\"").append("queryCustomPara").
         append("\" value=\"").append(myRequest.getParameter("queryCustomPara")).append("\">");
    showPagination(listObject, listResult, content, bufForm, pageNo);
    content.append("</table>\r\n");

    // With field events, the fieldPos script travels inside the event script; otherwise it gets
    // its own script block.
    if( fieldEvent != null )
    {
      if( scriptBuf != null )
        fieldEvent.setOtherScript(scriptBuf.toString());
      content.append(fieldEvent.getJavaScriptEvent());
    }
    else if( scriptBuf != null )
      content.append(new StringBuffer("\r\n<script language=\"JavaScript\">\r\n<!--\r\n").
                                         append(scriptBuf.toString()).append("//-->\r\n</script>\r\n").toString());

    if( isNeedDeleteForm )
    {
      content.append(generateDelForm(listObject));
    }

    content.append(listObject.getAttachHtml());
    return content;
  }


  /**
   * 显示统计数据
   */
  private void showStatisticRow(StringBuffer content, int rowCount, long totalRecord)
  {
    // The statistics row continues the alternating row classes. For example, after 5 rows it uses
    // rs0 because (5 + 1) % 2 = 0.
    ListObject listObject = listObjectPara.getListObject();
    QueryListContext context = listObjectPara.getContext();

    content.append("<tr class=\"rs").append((rowCount + 1) % 2).append("\">");
    if( listObject.getShowSequence()==1 )
      content.append("<td").append(" class=\"cs").append((rowCount + 1) % 2).
                  append("\" noWrap>合计</td>");

    for( int j = 0; j < listObject.length(); j++ )
    {
      if( listObjectPara.get(j).isHaveViewRight() )
      {
        int formControl = listObject.get(j).getFormControl();
        if( formControl==4 )//隐藏控件
          continue;

        String value = null;
        // Method 1 shows the total record count. Method 2 shows the context value
        // "$count_<column>", for example "$count_3", or &nbsp; when that value is absent. Any
        // other method shows &nbsp;.
        if( listObject.get(j).getStatMethod()==1 )
          value = new StringBuffer().append(totalRecord).toString();
        else if( listObject.get(j).getStatMethod()==2 )
        {
          Object o = context.get(new StringBuffer("$count_").append(j).toString());
          if( o == null )
            value = "&nbsp;";
          else
            value = String.valueOf(o);
        }
        else
          value = "&nbsp;";
        content.append("<td").append(" class=\"cs").append((rowCount + 1) % 2).
                append("\" noWrap>").append(value).append("</td>");
      }
    }
    content.append("</tr>");
  }

  private String doWithCheckBox(ListField field, int index)
  {
    // Closes the opening td tag and appends the column title. In a checkbox column, the first
    // "#####" in the title becomes a select-all checkbox bound to q_id_<index>, and a title of
    // exactly "#####" also fixes the width at 25.
    String prefix = ">";

    if( field.getFormControl()==2 &&
        field.getListItemName().indexOf("#####")!=-1 )
    {
      if( field.getListItemName().equals("#####") )
        prefix = " width=\"25\">";
      return new StringBuffer(prefix).append(field.getListItemName().replaceFirst("#####",
             new StringBuffer("<input type=\"checkbox\" ").
             append("onclick=\"selectAll(document.all['q_id_")
             .append(index).append("'], this.checked)\">").toString())).toString();
    }
    return new StringBuffer(prefix).append(field.getListItemName()).toString();
  }

  /**
   * 自动生成JobDelete表单
   */
  private String generateDelForm(ListObject list)
  {
    // Hidden form whose name matches the "frmDelByJob" prefix set in validFieldPermission. It
    // posts into the hidden frmQueryDelete iframe, carrying the list's temp_Id plus empty
    // fieldAlias and ids fields for client script to fill.
    return new StringBuffer("\r\n<form name=\"")
          .append("frmDelByJob")
          .append("\" target=\"frmQueryDelete\" style=\"display:none\" method=\"post\">")
          .append("\r\n<input type=\"hidden\" name=\"").append("fieldAlias")
          .append("\"><input type=\"hidden\" name=\"").append("temp_Id")
          .append("\" value=\"").append(list.getTemp_Id()).append("\">")
          .append("<input type=\"hidden\" name=\"").append("ids")
          .append("\"></form>")
          .append("\r\n<iframe src=\"blank.htm\" name=\"frmQueryDelete\" style=\"display:none\"></iframe>").toString();
  }
  private void showDirectPagination(ListObject listObject, ListResult listResult, StringBuffer content,
      StringBuffer bufForm, int pageNo)
  {
    // Used for list style 2. It emits only the hidden frmQuery form with the conditions, temp_Id
    // and sort field, with no currentPage input and no navigation bar.
    content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"")
        .append(QUERY_ACTION).append("\"").append(">\r\n");
    content.append(bufForm.toString())
        .append(getAddFormElement());
    content.append("<input type=\"hidden\" name=\"").append("temp_Id")
        .append("\" value=\"").append(listObject.getTemp_Id()).append("\">\r\n");
    content.append("<input type=\"hidden\" name=\"otherSortField\" value=\"")
        .append(StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
    content.append("</form>\r\n");
  }
  private void showPagination( ListObject listObject, ListResult listResult, StringBuffer content,
      StringBuffer bufForm, int pageNo )
  {
    // Paging UI appears only for list style 1 with link button style 0, or for list style 2. Style
    // 1 with another button style renders no form at all.
    if( listObject.getListStyle() == 1 &&
        listObject.getLinkButtonStyle() == 0 )
    {
      if(listObject.getPaginationId()<=0)
        _showPagination(listObject, listResult, content, bufForm, pageNo);
      else
      {
        ObjectCache cache = ObjectCache.getInstance();
        // A custom pagination unit comes from the object cache. A missing unit or one in state 0
        // produces an inline error instead of paging.
        PaginationHtmlUnit phu = (PaginationHtmlUnit)cache.getHtmlUnit(listObject.getPaginationId());
        content.append("  <tr>\r\n");
        content.append("    <td>\r\n");
        if( phu == null )
          content.append("<font color=\"red\">ERROR: 定制的分页样式不存在</font>");
        else if( phu.getState() == 0 )
          content.append("<font color=\"red\">ERROR: 定制的分页样式[<b>").append(phu.getUnitName()).append("</b>]未编译</font>");
        else
        {
          // Adds the request-echo inputs and temp_Id to bufForm itself, since the custom unit
          // receives only bufForm's text as its hidden fields.
          bufForm.append(getAddFormElement()).append("<input type=\"hidden\" name=\"").
            append("temp_Id").append("\" value=\"").
            append(listObject.getTemp_Id()).append("\">\r\n");
          content.append(Tools.showPagination(listResult, listObjectPara, phu, "frmQuery", QUERY_ACTION, bufForm.toString()));
        }
        content.append("    </td>\r\n");
        content.append("  </tr>\r\n");
      }
    }
    else if( listObject.getListStyle() == 2 )
    {
      showDirectPagination(listObject, listResult, content, bufForm, pageNo);
    }
  }
  /**
   * 默认分页定义，内部方法
   */
  private void _showPagination(ListObject listObject, ListResult listResult, StringBuffer content,
      StringBuffer bufForm, int pageNo)
  {
    content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"")
        .append(QUERY_ACTION).append("\"").append(">\r\n");
    // The hidden form carries totalPage, the echoed conditions, temp_Id, currentPage and the sort
    // field, so client paging functions can resubmit the same query.
    content.append("<input type=\"hidden\" name=\"totalPage\" value=\"").append(listResult.getTotalPage()).append("\">\r\n");
    content.append(bufForm.toString())
        .append(getAddFormElement());
    content.append("<input type=\"hidden\" name=\"").append("temp_Id")
        .append("\" value=\"").append(listObject.getTemp_Id()).append("\">\r\n");
    content.append("<input type=\"hidden\" name=\"currentPage\" value=\"").append(pageNo).append("\">\r\n");
    content.append("<input type=\"hidden\" name=\"otherSortField\" value=\"")
        .append(StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
    content.append("</form>\r\n");
    content.append("  <tr>\r\n");
    content.append("    <td>\r\n");
    content.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
    content.append("       <tr class=\"rs2\">\r\n");
    content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
    content.append("           第&nbsp;").append(listResult.getCurrentPage())
        .append("&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(listResult.getTotalPage())
        .append("&nbsp;页\r\n");
    content.append("        </td>\r\n");

    content.append("        <td width=\"52\" valign=\"bottom\">");
    // The requested pageNo decides which links are enabled, while the link arguments use the
    // result's current page. With a total page count of 0, "next" and "last" are disabled, since 1
    // >= 0, and the select list is empty.
    if( pageNo<=1 )
      content.append("首&nbsp;页");
    else
      content.append("<a href=\"javascript:calculateGoPage(1);\">首&nbsp;页</a>");
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    if( pageNo<=1 )
      content.append("上一页");
    else
      content.append("<a href=\"javascript:calculatePrevPage(").append(listResult.getCurrentPage())
          .append(");\">上一页</a>");
      content.append("</td>");
      content.append("<td width=\"52\" valign=\"bottom\">");
    if( pageNo>=listResult.getTotalPage() )
      content.append("下一页");
    else
      content.append("<a href=\"javascript:calculateNextPage(").append(listResult.getCurrentPage())
          .append(");\">下一页</a>");
      content.append("</td>");
      content.append("<td width=\"52\" valign=\"bottom\">");
    if( pageNo>=listResult.getTotalPage() )
      content.append("末&nbsp;页");
    else
      content.append("<a href=\"javascript:calculateGoPage(").append(listResult.getTotalPage())
          .append(");\">末&nbsp;页</a>");
    content.append("</td>");

    content.append("<td valign=\"bottom\">至<select onchange=\"javascript:calculateGoPage(this.options[this.selectedIndex].value);\">");
    // One option per page from 1 to the total page count, with the requested page preselected.
    for( int i = 1; i <= listResult.getTotalPage(); i++ )
    {
      content.append("     <option  value=\"").append(i).append("\"")
          .append( (pageNo == i ? " selected" : "")).append(">").append(i).append("</option>\r\n");
    }
    content.append("</select>页</td>");
    content.append("      </tr>");
    content.append("    </table>");
    content.append("   </td>");
    content.append("  </tr>\r\n");
  }

  private String getAddFieldAlias(Template theTemplate, String formCtrlName)
  {
    // Returns null both when no template field matches and when its alias is blank, so callers
    // treat the two cases alike.
    TemplateField tField = theTemplate.getFieldByName(formCtrlName);
    if(tField == null) return null;
    if(tField.getAddFieldAlias() == null || tField.getAddFieldAlias().trim().length()==0) return null;
    return tField.getAddFieldAlias();
  }
  private String getFormControlType(int type)
  {
    String typeStr = null;
    // Maps control codes to input tags: 3 is a text field with tab index, 2 a checkbox, 1 a radio
    // button and 4 a hidden input. Any other code gives null, which append writes as the text
    // "null".
    switch( type )
    {
      case 3:
        typeStr = "<input type=\"text\" class=\"ip\"";
        break;
      case 2:
        typeStr = "<input class=\"ck\" type=\"checkbox\"";
        break;
      case 1:
        typeStr = "<input class=\"rd\" type=\"radio\"";
        break;
      case 4:
        typeStr = "<input type=\"hidden\"";
        break;
    }
    return typeStr;
  }
  private boolean isIncludeMatch(String sortField, String fieldAlias)
  {
    int len, index;

    // True only when the sort field starts with the alias and the alias ends exactly at the first
    // space or at the end. For example, "t.name desc" against "t.name" is true (6 == 6); "t.name2"
    // against "t.name" is false (7 != 6); "" is false.
    if( sortField.equals("") ) return false;
    len = fieldAlias.length();
    index = sortField.indexOf(" ");
    if( index == -1 )
      index = sortField.length();
    if( sortField.startsWith(fieldAlias) )
    {
      if( len == index )
        return true;
      else
        return false;
    }
    return false;
  }

  private String getSetParentFormValueScript( String id, UserDataManager udm )
  {
    // Builds the client function doSetParentFormValue from the assist mappings for the id. The
    // first two strings of each array become an entry such as ["a","b"] in _ref; an empty list
    // makes the function only show an alert.
    ArrayList list = udm.getQueryAssisInput(id);
    StringBuffer script = new StringBuffer();
    script.append("\r\nfunction doSetParentFormValue(radioObj)\r\n{\r\n");
    if( list.size()>0 )
    {
      int i;
      String[] temp;

      script.append("    var _ref = [");
      for( i=0; i<list.size(); i++ )
      {
        temp = (String[] )list.get(i);
        if( i>0 ) script.append(",");
        script.append("[\"").append(temp[0]).append("\",\"").append(temp[1]).append("\"]");
      }
      script.append("]\r\n");
      script.append("    setParentFormValue(radioObj, _ref)\r\n}\r\n");
    }
    else
    {
      script.append("    alert(\"").append("未定义辅助输入映射项").append("\");\r\n}\r\n");
    }
    return script.toString();
  }
}
