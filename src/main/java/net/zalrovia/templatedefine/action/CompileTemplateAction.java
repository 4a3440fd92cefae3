/*
 * Runs the template compiler for a logged-in super-admin, choosing a handler by the action name.
 * Each handler reads a template ID or list ID from the request and builds table and list metadata
 * with ResourceBuilder. It then does one of three things: compiles straight away through
 * CompileTemplate.generateSystem, forwards to an interactive view where multi-table join relations
 * are set, or returns SQL to the parent frame as a script. Results go back to the view as the
 * request attributes "message", "javascript" and related script data. perform opens one connection
 * per matched action and closes it in its finally block. A successful compile clears the
 * template's ObjectCache entries by bit flags.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.CompileTemplate;
import net.zalrovia.templatedefine.eo.ParserBuilder;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * The isAutoCloseWindow field is instance state shared by every handler. It starts true, and a
 * handler sets it false when compile warnings exist, which stops that handler from attaching the
 * auto-close script.
 */
public class CompileTemplateAction extends Action
{
  //系统编译成功后的提示信息
  private static final String COMPILE_SUCCESS = "模板系统生成成功";
  //编译成功后自动关闭窗口标志
  private boolean isAutoCloseWindow = true;

  /**
   * Does no setup. The action name that perform dispatches on comes from getName(), inherited from
   * Action.
   */
  public CompileTemplateAction()
  {
  }

  /**
   * 分析实际操作类型，调用相应的操作函数。
   * @param request ServletRequest
   * @return String
   * @throws Exception
   */
  public String perform(ServletContext application, HttpServletRequest request,
                        HttpServletResponse response) throws Exception
  {
    String next = null;
    String actionName = getName();
    HttpSession session = request.getSession();
    // The operator is read from the session attribute "user_Info". A session without a login gives
    // null here.
    Operator opt = (Operator) session.getAttribute("user_Info");
    //获取数据库连接    
    Connection c_conn = null;
    try
    {
      // Only a super-admin may run any of these actions. Anyone else gets Message.view with a
      // no-permission message, and this return happens before any connection is opened.
      if (opt == null || (!opt.isSuperAdminUser()))
      {
        next = "Message.view";
        request.setAttribute("message", "当前用户没有操作权限");
        return next;
      }
      // Action names are compared ignoring case. A name that matches no branch opens no
      // connection, leaves next null, and perform returns null.
      if (actionName.equalsIgnoreCase("GenerateSystem.pfm"))
        //执行系统生成代码
      {
        // The connection is opened only after a branch matches, so the finally block always closes
        // the connection that belongs to this request.
        c_conn = ConnectionManager.getInstance().getConnection();
        next = doGenerateSystemMain(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("ShowForEditInterface.pfm"))
        //系统编辑交互输入页面封装。
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getEditCompileInterface(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("ShowForAddInterface.pfm"))
        //系统新增交互输入页面封装
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getAddCompileInterface(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("ShowForQueryInterface.pfm"))
        //系统查询交互输入页面封装
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getQueryCompileInterface(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("CompileViewTemplate.pfm"))
        //参数返回编译
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = compileViewTemplate(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("CompileEditTemplate.pfm"))
        //编辑编译
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = compileEditTemplate(c_conn, request);
      }
      else if (actionName.equalsIgnoreCase("CompileQueryTemplate.pfm"))
        //查询编译
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = compileQueryTemplate(c_conn, request);
      }
      else if(actionName.equalsIgnoreCase("CompileEdit_MixedTemplate.pfm"))
        //编辑混合模板编译
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = compileEdit_MixedTemplate(c_conn, request);
      }
      else if(actionName.equalsIgnoreCase("CompileComponentSQL.pfm"))
        //生成查询部件SQL语句
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = generateSqlForComponent(c_conn, request);
      }
      else if(actionName.equalsIgnoreCase("GetComponentRelationSQL.pfm"))
      //生成查询部件联合条件SQL语句
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getRelationSqlForComponent(c_conn, request);
      }

      
      // In debug mode the application content cache is cleared after any dispatched action,
      // whether the handler succeeded or not, and also when no action matched.
      if (Configuration.getInstance().isDebug())
      {
        ContentCache.removeCache(application);
      }

    }

    finally
    {
      //释放数据库连接
      ConnectionManager.close(c_conn);
    }

    // Returns the view name set by the handler, which is "Message.view" on every error path.
    return next;
  }

  /**
   * 生成查询部件的SQL语句
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String generateSqlForComponent(Connection conn,
                                         HttpServletRequest request)
  {
    // The default outcome is Message.view. Errors and generated SQL are returned as JavaScript
    // that calls parent.setError or parent.setSql, so the result is run inside a frame whose
    // parent defines those functions.
    String next = "Message.view";
    ResourceBuilder rb = new ResourceBuilder();
    TemplateDefineManager tdm = null;
    String tableArr = "";
    String tableName = "";
    String relationHtml = null;
    String[] tableAliases = null;
    String strListId = request.getParameter("listId");
    String fieldDefine=request.getParameter("queryField");
    String oldSql=request.getParameter("oldSql");
    // The Boolean(String) constructor gives true only for "true" in any case. A missing parameter
    // gives false.
    boolean isIncludeCode=new Boolean(request.getParameter("isIncludeCode")).booleanValue();
    ListObject theList = null;
    String sql = null;
    
    TableObject[] viewTable;
    
    // The list ID must be an integer. Any other text is escaped with toJavaScriptInHtml before it
    // is placed in the error script.
    if(StringTools.isInteger(strListId)==false)
    {
      request.setAttribute("javascript","parent.setError(\"非法的查询列表ID["+StringTools.toJavaScriptInHtml(strListId)+"]！\")");
      return next;
    }
    //创建查询列信息
    theList = rb.createListObject1(conn,Integer.parseInt(strListId),true);
    // A list with no columns cannot produce a SELECT, so the method stops here and reports the
    // problem to the parent frame.
    if (theList.length() == 0)
    {
      request.setAttribute("javascript", "parent.setError(\"该部件对应查询列表没有定义任何列表字段！\")");
      return next;
    }
    //creating search table info
    TableObject[] updateTable;
    try{
      // Parses the query-condition definition into table objects. A null result is an error only
      // when the definition is non-blank. A null or blank definition leaves updateTable null and
      // processing continues.
      updateTable=rb.createQueryTableByString(fieldDefine);
      
      if(fieldDefine!=null&&fieldDefine.trim().equals("")==false&&updateTable==null)
      {
        request.setAttribute("javascript", "parent.setError(\"该部件对应查询列表条件解析错误！\")");
        return next;
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      request.setAttribute("javascript","parent.setError(\"查询列表SQL语句失败！\\\r\\\n"+ex.getMessage()+"\")");
      return next;
    }
    
    // The aliases combine the tables used by the list columns with those in the condition tables.
    // viewTable holds one table object per alias.
    tableAliases = theList.getAllTableAlias(updateTable);
    // Exactly one table, or a null viewTable, builds the SQL directly. Any other count, including
    // zero, goes to the relation page. Example: a list over two tables gives length 2 and
    // ListComponentSQLMain.view, while a list over a single table calls parent.setSql.
    viewTable = rb.createTableObjectByAlias(tableAliases, conn);
    //判断是否为多表操作
    if (viewTable != null && viewTable.length != 1)
    {
      //创建包含所有表信息
      tableAliases = theList.getAllTableAlias(updateTable);
      viewTable = rb.createTableObjectByAlias(tableAliases, conn);
      /**********************设置相关属性***********************/
      //创建表脚本
      tableName = CompileTemplate.getTableScriptValue(viewTable);
      //待处理新增字段获取脚本
      try{
        // Builds the field script that the relation page uses as its "tableArr" array. A failure
        // is reported through parent.setError and ends the request.
        tableArr = CompileTemplate.getFieldScriptValue(conn, viewTable,"tableArr");
      }
      catch(Exception ex)
      {
        request.setAttribute("javascript","parent.setError(\"查询列表SQL语句生成失败\\\r\\\n"+ex.getMessage()+"\")");
        ex.printStackTrace();
        return next;
      }
     
      //多表存在查询条件时要考虑其存在的联合规则
      if (oldSql != null&&(!oldSql.trim().equals("")))
      {
        // When the page sends back SQL it already holds, that SQL is turned back into join-rule
        // HTML so the earlier relations are shown again. With no old SQL, relationHtml stays null
        // and isOuterJoin is not set.
        tdm = TemplateDefineManager.getInstance();
        tdm.setConnection(conn);
        relationHtml = tdm.getDataRetrRuleHtml(oldSql);
        if(relationHtml!=null)
        {
          // A leading "*" marks an outer join and is removed before display. For example, "*abc"
          // gives isOuterJoin true and relationHtml "abc", while "abc" gives false and stays
          // unchanged.
          if(relationHtml.startsWith("*"))
          {
            request.setAttribute("isOuterJoin",new Boolean(true));
            relationHtml=relationHtml.substring(1);
          }
          else
          {
            request.setAttribute("isOuterJoin",new Boolean(false));
          }
        }
      }
      
      //设置参数
      request.setAttribute("tableName",tableName);
      request.setAttribute("tableArr",tableArr);
      request.setAttribute("relationHtml",relationHtml);
      // True only for more than one table. The zero-table case that also reaches this branch is
      // sent as false.
      request.setAttribute("viewTable",new Boolean(viewTable!=null&&viewTable.length>1));
      request.setAttribute("listId",strListId);
      
      next = "ListComponentSQLMain.view";
    }
    else
    {
      try
      {
        // Single-table SQL uses an empty join string and join method 0, the value that
        // getRelationSqlForComponent uses for a non-outer join.
        sql=theList.makeQuerySql("",tableAliases, conn,0,true,isIncludeCode);
        // Each double quote in the SQL gets a backslash so the SQL fits inside the JavaScript
        // string literal. For example, a"b becomes a\"b.
        request.setAttribute("javascript","parent.setSql(\""+sql.replaceAll("\"", "\\\\\"")+"\")");
      }
      catch(Exception ex)
      {
        request.setAttribute("javascript","parent.setError(\"查询列表SQL语句生成失败\\\r\\\n"+ex.getMessage()+"\")");
        ex.printStackTrace();
        return next;
      }
    }

    return next;
  }

  /**
   * 生成查询部件相应表联合条件的SQL语句
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String getRelationSqlForComponent(Connection conn,
                                            HttpServletRequest request)
  {
    // Builds the SQL for a list component from the join relations the user set on the relation
    // page, and returns it to the parent frame as parent.setSql.
    String next="Message.view";
    int listId=-1;
    String joinString=request.getParameter("theRelations");
    String fieldDefine=request.getParameter("queryField");
    ListObject theList=null;
    TableObject[] updateTable=null;
    String sql=null;
    boolean isIncludeCode=new Boolean(request.getParameter("isIncludeCode")).booleanValue();
    ResourceBuilder rb;
    // A value of "true" in any case selects join method 1. Anything else, including a missing
    // value, selects 0.
    boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
    int joinMethod=isOuterJoin?1:0;
    String[] tableAliases;
    try
    {
      // A missing or non-numeric listId is ignored here and leaves -1. An explicit "-1" is
      // rejected in the same way as bad input.
      listId=Integer.parseInt(request.getParameter("listId"),10);
    }
    catch(Exception e)
    {
    }
    
    if(listId==-1)
    {
      request.setAttribute("javascript","parent.setError(\"非法的查询列表ID！\")");
      return next;
    }
    
    rb=new ResourceBuilder();
    //创建查询表对象
    //creating search table info
    try
    {
      // The same query-condition definition that generateSqlForComponent parsed is parsed again,
      // so the aliases match the tables shown on the relation page.
      updateTable=rb.createQueryTableByString(fieldDefine);
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
      request.setAttribute("javascript","parent.setError(\"生成SQL语句失败！\\\r\\\n"+ex.getMessage()+"\")");
      return next;
    }
    
    //生成联合条件SQL语句
    theList=rb.createListObject1(conn,listId,true);
    tableAliases = theList.getAllTableAlias(updateTable);
    try
    {
      // The relation text from "theRelations" drives the joins. The fifth argument is false here,
      // whereas the single-table path in generateSqlForComponent passes true.
      sql=theList.makeQuerySql(joinString,tableAliases,conn,joinMethod,false,isIncludeCode);
      // Quotes are escaped in the same way as the single-table path so the SQL stays one
      // JavaScript string.
      request.setAttribute("javascript","parent.setSql(\""+sql.replaceAll("\"","\\\\\"")+"\")");
    }
    catch(Exception ex)
    {
      request.setAttribute("javascript", "parent.setError(\"SQL生成失败\\\r\\\n"+ex.getMessage()+"\")");
      ex.printStackTrace();
      return next;
    }

    return next;
  }

  /**
   * 进行相关系统编译
   * @param conn Connection
   * @param request ServletRequest
   * @return String
   */
  private String doGenerateSystemMain(Connection conn,
                                      HttpServletRequest request)
  {
    // Every early return leaves next as Message.view with an explanatory "message", and skips the
    // auto-close script at the end.
    String next = "Message.view";
    int temp_Id = -1;
    String strTemp = null;
    CompileTemplate ctl = null;
    //获取模板ID号
    try
    {
      // A missing or non-numeric temp_Id leaves -1, and the check below reports it as an illegal
      // template ID.
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "编译错误：非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    ParserBuilder pb = new ParserBuilder();
    ResourceBuilder rb = new ResourceBuilder();
    //步骤一、创建模板解析实例对象。
    A_TemplateParser parser = pb.getTemplateParser(conn, temp_Id);
    if (parser == null)
    {
      request.setAttribute("message", "编译错误：创建编译分析实例失败");
      return next;
    }
    //判断是否为数据绑定
    if (parser.isDataBinding() && parser.getFieldPermission() != null &&
        parser.getFieldPermission().size() > 0)
    {
      // A data-binding template is rejected when it has any field permission entries. One with an
      // empty or null permission list goes on.
      request.setAttribute("message", "编译错误：数据绑定模式模板不支持表单权限，请修改表单属性");
      return next;
    }

    //步骤二、分析方式。
    request.setAttribute("temp_Id", new Integer(temp_Id));
    // The access method character selects the branch: 'q' query list, 'e' edit, 'v' parameter
    // query, 'm' mixed edit. Any other character matches no branch and falls through to the
    // auto-close check with next still Message.view.
    if (parser.getAccessMethod() == 'q')
      //查询列表情况
    {
      /////////////////////////////定义多表所将处理关系(begin)///////////
      String[] tableAliases = null;
      ListObject theList = null;

      //创建查询列信息
      theList = rb.createListObject(conn, temp_Id, true);
      // A query template must have a query list, and that list must have at least one column.
      if (theList == null)
      {
        request.setAttribute("message", "编译错误：该查询模板没有对应查询列表！");
        return next;
      }

      if (theList.length() == 0)
      {
        request.setAttribute("message", "编译错误：该模板对应查询列表没有定义任何列表字段！");
        return next;
      }
      //创建新增部件和查询条件信息
      TableObject[] addTable = rb.createAddTableObject(conn, temp_Id);
      // The condition tables come from the stored template here, not from a request parameter as
      // in the list-component path. Together with the list they give the full set of aliases.
      TableObject[] updateTable = rb.createQueryTableObject(conn, temp_Id);
      //创建包含所有表信息
      tableAliases = theList.getAllTableAlias(updateTable);
      TableObject[] viewTable = rb.createTableObjectByAlias(tableAliases, conn);
                                                            
      //假定多表时需要交互配置关联关系
      if ( (addTable != null && addTable.length != 1) ||
          (viewTable != null && viewTable.length != 1))
      {
        // An add-table or view-table count other than one, zero included, sends the user to the
        // query relation page. The two flags tell that page which relation sections to show.
        request.setAttribute("addTable", new Boolean(addTable != null && addTable.length > 1));
        request.setAttribute("viewTable", new Boolean(viewTable != null && viewTable.length > 1));
        next = "CompileQueryTemplate.view";
      }
      else
        //单表指定列表，则直接生成相关文件
      {
        try
        {
          // Loading the template runs the first error analysis. An empty error message means it
          // may proceed.
          ctl = new CompileTemplate(conn, temp_Id);
          //步骤三、进行初次错误分析，返回编译错误，提供编译信息
          if (!(strTemp = ctl.getErrorMessage()).equals(""))
          {
            request.setAttribute("message", strTemp);
            return next;
          }
          // Query generation needs the list and the aliases computed above so the generated SQL
          // covers every table involved.
          ctl.generateSystem(theList, tableAliases);

          // Any warning text turns off the auto-close script so the user can read it.
          String compileMessage = ctl.getCompileAlertMessage();
          if (!compileMessage.equals(""))
          {
            compileMessage = "<br>编译警告:" + compileMessage;
            isAutoCloseWindow = false;
          }
          // After success, flag 7 (1|2|4) clears the template, data-object and list-object caches
          // for this template ID.
          request.setAttribute("message", COMPILE_SUCCESS + compileMessage);
          //清理部件相关缓存
          clearCache(new Integer(temp_Id), 7);
        }
        catch (Exception ex)
        {
          // The exception text is added after the failure notice. The early return skips the
          // auto-close script.
          request.setAttribute("message","模板系统生成失败<br>"+ex.getMessage());
          ex.printStackTrace();
          return next;
        }

      }

    }
    else if (parser.getAccessMethod() == 'e')
      //编辑情况
    {
      //创建新增表和可编辑表信息
      TableObject[] addTable = rb.createAddTableObject(conn, temp_Id, false);
      // The edit branch builds add and view tables. It also loads the template tables with their
      // system fields so validSysField can reject a table that has fields but no system fields
      // before anything is routed or compiled.
      TableObject[] viewTable = rb.createViewTableObject(conn, temp_Id);
      //用于关联域检测
      TableObject[] validTable=rb.createTableObject(conn,temp_Id,true);
      //是否存在错误，存在错误则提示


      if(!validSysField(validTable,request)) return next;

      //多表需要交互配置关联关系
      if ( (addTable != null && addTable.length != 1) ||
          (viewTable != null && viewTable.length != 1))
      {
        // The edit relation page is used when the add-table or view-table count is anything but
        // one.
        request.setAttribute("addTable",new Boolean(addTable != null && addTable.length > 1));
        request.setAttribute("viewTable",new Boolean(viewTable != null && viewTable.length > 1));
        next = "CompileEditTemplate.view";
      }
      else
        //单表指定列表，直接生成相关文件
      {
        try
        {
          // A single-table edit compiles directly and needs no list or aliases.
          ctl = new CompileTemplate(conn, temp_Id);
          //步骤三、进行初次错误分析，返回编译错误，提供编译信息
          if (!(strTemp = ctl.getErrorMessage()).equals(""))
          {
            request.setAttribute("message", strTemp);
            return next;
          }
          ctl.generateSystem();
        }
        catch (Exception ex)
        {
          // On failure the message holds only the exception text, with no prefix.
          request.setAttribute("message", ex.getMessage());
          ex.printStackTrace();
          return next;
        }
        String compileMessage = ctl.getCompileAlertMessage();
        if (!compileMessage.equals(""))
        {
          compileMessage = "<br>编译警告:" + compileMessage;
          isAutoCloseWindow = false;
        }
        // After success the message always has a line break after the success text. The cache
        // clear that follows uses flag 3 (1|2), which removes the template and data-object entries
        // but leaves the list cache.
        request.setAttribute("message",
                             COMPILE_SUCCESS + "<br>" + compileMessage);
        //清理部件相关缓存
        clearCache(new Integer(temp_Id), 3);
      }
    }
    else if (parser.getAccessMethod() == 'v')
      //参数查询情况
    {
      //创建可编辑表信息
      TableObject[] viewTable = rb.createViewTableObject(conn, temp_Id);
      //表对象存在多个，需要配置联合条件
      if (viewTable != null && viewTable.length != 1)
      {
        // More or fewer than one view table builds the relation-page data right here, without a
        // separate ShowFor action.
        String tableArr = "";
        String tableName = "";
        String relationHtml = null;
        // A CompileTemplate built without a template ID is used here only to produce scripts and
        // join HTML.
        ctl = new CompileTemplate(conn);
        //可编辑表生成脚本
        tableName = CompileTemplate.getTableScriptValue(viewTable);
        //获取联合条件规则
        relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
        // The "*" prefix rule is the same as in the other relation builders: it sets isOuterJoin
        // and is removed from the HTML.
        if(relationHtml.startsWith("*"))
        {
          request.setAttribute("isOuterJoin",new Boolean(true));
          relationHtml=relationHtml.substring(1);
        }
        else
        {
          request.setAttribute("isOuterJoin",new Boolean(false));
        }
        try
        {
          // If the field script fails, the message includes the exception text and the relation
          // page is not shown.
          tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
        }
        catch (Exception ex)
        {
          ex.printStackTrace();
          request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
          return next;
        }

        //设置参数
        request.setAttribute("tableName", tableName);
        request.setAttribute("tableArr", tableArr);
        request.setAttribute("relationHtml", relationHtml);
        // The parameter-query relation page is used when there is not exactly one view table.
        next = "CompileViewTemplate.view";
      }
      else
        //只包括一个表，直接进行编译
      {
        try
        {
          // A single-table parameter query compiles directly. The cache clear after success uses
          // flag 1, which removes only the template entry.
          ctl = new CompileTemplate(conn, temp_Id);
          //步骤三、进行初次错误分析，返回编译错误，提供编译信息
          if (!(strTemp = ctl.getErrorMessage()).equals(""))
          {
            request.setAttribute("message", strTemp);
            return next;
          }
          ctl.generateSystem();

          String compileMessage = ctl.getCompileAlertMessage();
          if (!compileMessage.equals(""))
          {
            compileMessage = "<br>编译警告:" + compileMessage;
            isAutoCloseWindow = false;
          }
          request.setAttribute("message",
                               COMPILE_SUCCESS + "<br>" + compileMessage);
          //清理部件相关缓存
          clearCache(new Integer(temp_Id), 1);
        }

        catch (Exception ex)
        {
          request.setAttribute("message", ex.getMessage());
          ex.printStackTrace();
          return next;
        }
      }
    }
    else if (parser.getAccessMethod() == 'm')
    {
      // The mixed-edit branch never compiles here. It always forwards to the mixed page with a
      // JavaScript table list and the form action script.
      TableObject[] addTable=rb.createAddTableObject(conn,temp_Id);
      TableObject[] updateTable=rb.createTableObject(conn,temp_Id,true);
      StringBuffer strTableInfo=new StringBuffer("");

      //是否配置模板字段
      if(updateTable==null)
      {
        // With no template tables there is nothing to describe, so the branch stops.
        request.setAttribute("message","没有定义模板字段！");
        return next;
      }
      //系统字段是否合法
      if(!validSysField(updateTable,request)) return next;

      // Builds one entry per table in the form [businessName, tableName, flag]. The flag is "0"
      // for a table with no fields and no system fields, and "1" otherwise.
      for(int i=0;i<updateTable.length;i++)
      {
        if(strTableInfo.length()>0) strTableInfo.append(",");
        if(updateTable[i].length()<=0&&updateTable[i].sysLength()<=0)
        {
          strTableInfo.append("[\""+updateTable[i].getBusinessName()+"\",\""+updateTable[i].getTableName()+"\",\"0\"]");
        }
        else
        {
          if(updateTable[i].sysLength()==0)
          {
            request.setAttribute("message","“"+updateTable[i].getBusinessName()+"”表未定义系统字段！");
            return next;
          }
          strTableInfo.append("[\""+updateTable[i].getBusinessName()+"\",\""+updateTable[i].getTableName()+"\",\"1\"]");
        }
      }

      if(strTableInfo.length()>0)
      {
        // Wraps the entries only when there is at least one, so an empty table list becomes an
        // empty string. Example: tables Order/ORD (3 fields, 2 system) and Note/NT (none) give
        // [["Order","ORD","1"],["Note","NT","0"]].
        strTableInfo.insert(0,"[");
        strTableInfo.append("]");
      }

      // The access condition is turned into form-filling statements by getTableActionScript.
      request.setAttribute("actionScript",getTableActionScript(parser.getAccessCondition()));
      request.setAttribute("strTableInfo",strTableInfo);
      // addTable is true only when more than one add table exists.
      request.setAttribute("addTable", new Boolean(addTable != null && addTable.length > 1));
      next = "CompileEdit_MixedTemplate.view";
    }

    // The auto-close script is also attached when a branch forwards to a relation page, as long as
    // no warning has cleared the flag. It closes the window when the body loses focus.
    if (isAutoCloseWindow)
    {
      //程序显示信息时一般不能自动关闭窗口
      request.setAttribute("javascript",
                           "window.onload=function(){ document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
    }
    return next;
  }

  /**
   * 判断模板的系统字段是否合法
   * @param tables TableObject[]
   * @param request HttpServletRequest  错误信息
   * @return boolean 是否合法
   */
  private boolean validSysField(TableObject[] tables,HttpServletRequest request)
  {
    // A null array counts as valid. A table with zero fields and zero system fields also passes.
    // Only the first table that has fields but no system fields is reported.
    if(tables!=null)
    {
      for(int i=0;i<tables.length;i++)
      {
        if(tables[i].sysLength()==0&&tables[i].length()>0)
        {
          request.setAttribute("message","系统定义错误，表["+tables[i].getBusinessName()+"]未定义系统字段");
          return false;
        }
      }

      return true;
    }
    else return true;
  }

  /**
   * 获取表单对应的脚本语句
   * @param actionDefine String
   * @return String
   */
  private String getTableActionScript(String actionDefine)
  {
    // Splits the definition on CRLF. For each line, the text before the last comma is the element
    // name and the whole line is the value. For example, "status,2" sets element "status" to
    // "status,2".
    StringBuffer actions=new StringBuffer();
    String[] arrActions=null;
    int pos=-1;
    if(actionDefine!=null&&actionDefine.trim().length()>0)
    {
      arrActions=actionDefine.split("\r\n");
      for(int i=0;i<arrActions.length;i++)
      {
        pos=arrActions[i].lastIndexOf(",");
        // Lines without a comma produce nothing. The statements use a variable obj, which the page
        // that includes this script must define.
        if(pos!=-1) actions.append("    if(obj.document.all[\""+arrActions[i].substring(0,pos)+"\"] != null) obj.document.all[\""+arrActions[i].substring(0,pos)+"\"].value = \""+arrActions[i]+"\";\r\n");
      }
    }

    // A null or blank definition gives an empty string.
    return actions.toString();
  }

  /**
   * 编辑交互编译对应的HTML界面生成函数
   * @param conn Connection
   * @param request ServletRequest
   * @return String
   */
  private String getEditCompileInterface(Connection conn,
                                         HttpServletRequest request)
  {
    // Rebuilds the edit relation page for an existing template from its view tables and its stored
    // DataRetrRule join rules.
    String next = "Message.view";
    int temp_Id = -1;
    String tableArr = "";
    String tableName = "";
    String relationHtml = "";
    CompileTemplate ctl = null;
    TableObject[] viewTable = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    ResourceBuilder rb = new ResourceBuilder();
    try
    {
      //创建影响表信息
      viewTable = rb.createViewTableObject(conn, temp_Id);
      //创建模板脚本
      ctl = new CompileTemplate(conn);
      tableName = CompileTemplate.getTableScriptValue(viewTable);
      tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
      //多表存在查询条件时要考虑其存在的联合规则
      relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
      if(relationHtml.startsWith("*"))
      {
        request.setAttribute("isOuterJoin",new Boolean(true));
        relationHtml=relationHtml.substring(1);
      }
      else
      {
        request.setAttribute("isOuterJoin",new Boolean(false));
      }

      request.setAttribute("tableName", tableName);
      request.setAttribute("tableArr", tableArr);
      request.setAttribute("relationHtml", relationHtml);
    }
    catch (Exception ex)
    {
      // Any failure while building scripts or rules ends on Message.view with the exception text.
      ex.printStackTrace();
      request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
      return next;
    }
    next = "ShowForEditInterface.view";
    return next;
  }

  /**
   * 查询交互编辑编译的HTML界面生成界面
   * @param conn Connection
   * @param request ServletRequest
   * @return String
   */
  private String getQueryCompileInterface(Connection conn,
                                          HttpServletRequest request)
  {
    // Rebuilds the query relation page from the template's list and stored conditions.
    String next = "Message.view";
    int temp_Id = -1;
    String tableArr = "";
    String tableName = "";
    String relationHtml = null;
    String[] tableAliases=null;
    CompileTemplate ctl = null;
    TableObject[] updateTable = null;
    TableObject[] viewTable = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    //创建影响表信息
    ResourceBuilder rb = new ResourceBuilder();
    try
    {
      ctl = new CompileTemplate(conn);
      // The condition tables and the list are combined into aliases in the same way as the query
      // branch of doGenerateSystemMain, so the page shows the same table set that was counted
      // there.
      updateTable = rb.createQueryTableObject(conn, temp_Id);
      
      ListObject theList=rb.createListObject(conn,temp_Id,true);
      // A template without a query list cannot show relations.
      if(theList==null)
      {
        request.setAttribute("message", "对应的查询列表定义不存在");
        return next;
      }
      
      tableAliases=theList.getAllTableAlias(updateTable);
      viewTable = rb.createTableObjectByAlias(tableAliases, conn);
      //创建模板脚本
      tableName = CompileTemplate.getTableScriptValue(viewTable);
      tableArr = ctl.getFieldScriptValue(viewTable, "tableArr");
      //多表存在查询条件时要考虑其存在的联合规则
      relationHtml = ctl.getSqlJoinHtml(temp_Id, "DataRetrRule");
      if(relationHtml.startsWith("*"))
      {
        request.setAttribute("isOuterJoin",new Boolean(true));
        relationHtml=relationHtml.substring(1);
      }
      else
      {
        request.setAttribute("isOuterJoin",new Boolean(false));
      }
      request.setAttribute("tableName", tableName);
      request.setAttribute("tableArr", tableArr);
      request.setAttribute("relationHtml", relationHtml);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
      return next;
    }
    next = "ShowForQueryInterface.view";
    return next;
  }

  /**
   * 便利模板对应的HTML界面生成界面
   * @param conn Connection
   * @param request ServletRequest
   * @return String
   */
  private String getAddCompileInterface(Connection conn,
                                        HttpServletRequest request)
  {
    // Builds the add-table relation page.
    String next = "Message.view";
    int temp_Id = -1;
    String tableArr = "";
    String tableName = "";
    String relationHtml = "";
    CompileTemplate ctl = null;
    TableObject[] addTable = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    //创建新增表信息
    ResourceBuilder rb = new ResourceBuilder();
    try
    {
      addTable = rb.createAddTableObject(conn, temp_Id);
      //创建模板脚本
      ctl = new CompileTemplate(conn);
      // Only the presence of "isMixed" counts, not its value. With it set, join rules come from
      // getSqlJoinHtml(temp_Id) and only when add tables exist. Otherwise relationHtml stays ""
      // and isOuterJoin is left unset.
      if(request.getParameter("isMixed")!=null)
      {
        if(addTable.length>0)
        {
          //多表存在查询条件时要考虑其存在的联合规则
          relationHtml = ctl.getSqlJoinHtml(temp_Id);
          if(relationHtml.startsWith("*"))
          {
            request.setAttribute("isOuterJoin",new Boolean(true));
            relationHtml=relationHtml.substring(1);
          }
          else
          {
            request.setAttribute("isOuterJoin",new Boolean(false));
          }
        }  
      }
      else
      {
        // Without isMixed, the add-specific data-retrieval rule HTML is used and isOuterJoin is
        // never set.
        relationHtml = ctl.getAddDataRetrRuleHtml(temp_Id);
      }
      // Table and field scripts are built from the add tables in both cases.
      tableName = CompileTemplate.getTableScriptValue(addTable);
      tableArr = ctl.getFieldScriptValue(addTable, "tableArr");

      request.setAttribute("tableName", tableName);
      request.setAttribute("tableArr", tableArr);
      request.setAttribute("relationHtml", relationHtml);
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      request.setAttribute("message", "返回字段错误！<br>" + ex.getMessage());
      return next;
    }
    next = "ShowForAddInterface.view";
    return next;
  }

  /**
   * 修改编辑模板对应界面
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String compileEditTemplate(Connection conn,
                                     HttpServletRequest request)
  {
    // Compiles an edit template with the relations submitted from the edit relation page.
    String next = "Message.view";
    String strTemp = "";
    int temp_Id = -1;
    // Each relation string is passed on only when the request carries it, so a missing parameter
    // leaves CompileTemplate's own value in place.
    String joinString = request.getParameter("theRelations");
    String addJoinString = request.getParameter("theAddRelations");
    boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
    CompileTemplate ctl = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    try
    {
      ctl = new CompileTemplate(conn, temp_Id);
      if(joinString!=null) ctl.setJoinString(joinString);
      if(addJoinString!=null) ctl.setAddJoinString(addJoinString);
      // The outer-join choice is set before the error check, so the check sees it.
      ctl.setOuterJion(isOuterJoin);
      if (!(strTemp = ctl.getErrorMessage()).equals(""))
      {
        request.setAttribute("message", strTemp);
        return next;
      }
      ctl.generateSystem();
    }
    catch (Exception ex)
    {
      // A generation failure shows only the exception text and prints no stack trace.
      request.setAttribute("message", ex.getMessage());
      return next;
    }
    String compileMessage = ctl.getCompileAlertMessage();
    // Warnings get the "编译警告" prefix and turn off auto-close before the script check below.
    if (!compileMessage.equals(""))
    {
      compileMessage = "<br>编译警告:" + compileMessage;
      isAutoCloseWindow = false;
    }
    request.setAttribute("message",
                         COMPILE_SUCCESS + "<br>" + compileMessage);
    if (isAutoCloseWindow)
    {
      //程序显示信息时一般不能自动关闭窗口
      request.setAttribute("javascript",
                           "window.onload = function(){ document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
    }
    //清理部件相关缓存
    clearCache(new Integer(temp_Id), 3);
    // The cache clear just before this return uses flag 3, which removes the template and
    // data-object entries.
    return next;
  }

  /**
   * 处理用户的查询
   * @param conn Connection
   * @param request ServletRequest
   * @return String
   */
  private String compileQueryTemplate(Connection conn,
                                      HttpServletRequest request)
  {
    // Compiles a query template with the submitted relations, after rebuilding the list and
    // aliases from stored data.
    String next = "Message.view";
    String strTemp = "";
    int temp_Id = -1;
    
    //生成绑定部门条件
    String deptCode="----SQL_REPLACE_DEPTCODE----";

    boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();

    String joinString = request.getParameter("theRelations");
    String addJoinString = request.getParameter("theAddRelations");
    CompileTemplate ctl = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    ResourceBuilder rb = new ResourceBuilder();
    //创建影响表信息
    TableObject[] updateTable = rb.createQueryTableObject(conn, temp_Id);
    //创建查询列信息
    ListObject theList = rb.createListObject(conn, temp_Id, true);
    // Aliases are recomputed from the stored conditions and list in the same way as when the query
    // relation page was built.
    String[] tableAliases = theList.getAllTableAlias(updateTable);
    try
    {
      ctl = new CompileTemplate(conn, temp_Id);
      // Relations are applied only when present, and the outer-join flag is set before the error
      // check.
      if(joinString!=null) ctl.setJoinString(joinString);
      if(addJoinString!=null) ctl.setAddJoinString(addJoinString);

      ctl.setOuterJion(isOuterJoin);
      
      if (!(strTemp = ctl.getErrorMessage()).equals(""))
      {
        request.setAttribute("message", strTemp);
        return next;
      }
     
      // The fixed marker held in deptCode is set on the list as its department code before the SQL
      // is generated.
      theList.setDeptCode(deptCode);
      
      ctl.generateSystem(theList, tableAliases);
    }
    catch (Exception ex)
    {
      // A failure shows only the exception text.
      request.setAttribute("message", ex.getMessage());
      return next;
    }
    // The alert message is appended without a prefix, and this path never changes
    // isAutoCloseWindow.
    request.setAttribute("message",
                         COMPILE_SUCCESS + "<br>" +
                         ctl.getCompileAlertMessage());
    //清理部件相关缓存
    clearCache(new Integer(temp_Id), 7);
    // The cache clear just before this uses flag 7, which clears the template, data-object and
    // list caches.
    if (isAutoCloseWindow)
    {
      //程序显示信息时一般不能自动关闭窗口
      request.setAttribute("javascript",
                           "window.onload = function (){ document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
    }
    return next;
  }

  /**
   * 处理用户的参数查询
   * @param conn Connection
   * @param request ServletRequest
   * @return String
   */
  private String compileViewTemplate(Connection conn,
                                     HttpServletRequest request)
  {
    // Compiles a parameter-query template with the join relations submitted from its relation
    // page.
    String next = "Message.view";
    String strTemp = "";
    int temp_Id = -1;
    String joinString = request.getParameter("theRelations");
    boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
    CompileTemplate ctl = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    try
    {
      ctl = new CompileTemplate(conn, temp_Id);
      // The outer-join flag is set before the error check, but the join string is applied only
      // after the check passes.
      ctl.setOuterJion(isOuterJoin);
      if (!(strTemp = ctl.getErrorMessage()).equals(""))
      {
        request.setAttribute("message", strTemp);
        return next;
      }
      if(joinString!=null) ctl.setJoinString(joinString);

      ctl.generateSystem();
    }
    catch (Exception ex)
    {
      request.setAttribute("message", ex.getMessage());
      return next;
    }
    // Warning handling matches the other compile handlers: a prefix is added and auto-close is
    // turned off.
    String compileMessage = ctl.getCompileAlertMessage();
    if (!compileMessage.equals(""))
    {
      compileMessage = "<br>编译警告:" + compileMessage;
      isAutoCloseWindow = false;
    }
    // The cache clear that follows uses flag 1, which removes only the template entry.
    request.setAttribute("message",
                         COMPILE_SUCCESS + "<br>" + compileMessage);
    //清理部件相关缓存
    clearCache(new Integer(temp_Id), 1);
    if (isAutoCloseWindow)
    {
      //程序显示信息时一般不能自动关闭窗口
      request.setAttribute("javascript",
                           "window.onload=function(){ document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
    }
    return next;
  }

  /**
   * 处理编辑混合模板的编译
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String compileEdit_MixedTemplate(Connection conn,
                                           HttpServletRequest request)
  {
    // Compiles a mixed edit template, applying relations and the form action values posted from
    // the mixed page.
    String next = "Message.view";
    String strTemp = "";
    int temp_Id = -1;
    String joinString = request.getParameter("theRelations");
    String addJoinString = request.getParameter("theAddRelations");
    String tableActions=request.getParameter("tableActionValue");
    boolean isOuterJoin = Boolean.valueOf(request.getParameter("isOuterJoin")).booleanValue();
    CompileTemplate ctl = null;
    //获取模板ID号
    try
    {
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
    }
    catch (Exception e)
    {
    }
    if (temp_Id == -1)
    {
      request.setAttribute("message", "非法的模板ID号");
      return next;
    }
    /**************************************获取解析相关对象***************************************************/
    try
    {
      ctl = new CompileTemplate(conn, temp_Id);
      //设置联合条件
      ctl.setAddOuterJion(isOuterJoin);
      if (!(strTemp = ctl.getErrorMessage()).equals(""))
      {
        request.setAttribute("message", strTemp);
        return next;
      }
      // Join strings and table actions are applied after the error check passes, and each only
      // when its parameter is present.
      if(joinString!=null) ctl.setJoinString(joinString);
      if(addJoinString!=null) ctl.setAddJoinString(addJoinString);
      // tableActionValue is passed as it arrives, with no parsing here.
      if(tableActions!=null) ctl.setTableActions(tableActions);
      
      ctl.generateSystem();
    }
    catch (Exception ex)
    {
      ex.printStackTrace();
      request.setAttribute("message", ex.getMessage());
      return next;
    }
    // The cache clear after the message uses flag 3 (template and data object), the same as the
    // edit handlers.
    String compileMessage = ctl.getCompileAlertMessage();
    if (!compileMessage.equals(""))
    {
      compileMessage = "<br>编译警告:" + compileMessage;
      isAutoCloseWindow = false;
    }
    request.setAttribute("message",
                         COMPILE_SUCCESS + "<br>" + compileMessage);
    //清理部件相关缓存
    clearCache(new Integer(temp_Id), 3);
    if (isAutoCloseWindow)
    {
      //程序显示信息时一般不能自动关闭窗口
      request.setAttribute("javascript",
                           "window.onload = function(){ document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
    }
    return next;
  }

  /**
   * 清理部件相关缓存
   * @param obj Object
   * @param type int 位标志：1 模板，2 数据对象，4 列表对象
   */
  private void clearCache(Object obj, int type)
  {
    // Each bit removes one cache keyed by the template ID object: 1 template, 2 data object, 4
    // list object. Example: 7 clears all three, 3 clears the first two and 1 clears the template
    // only.
    ObjectCache objCache = ObjectCache.getInstance();
    if ( (type & 1) == 1)
    {
      objCache.removeTemplate(obj);
    }

    if ( (type & 2) == 2)
    {
      objCache.removeDataObject(obj);
    }

    if ( (type & 4) == 4)
    {
      objCache.removeListObject(obj);
    }

  }
}
