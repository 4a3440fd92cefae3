/*
 * Handles administrator requests that define page templates. perform first checks that the session
 * operator is a super admin. It then matches the action name to one private handler and opens a
 * single pooled connection for it, which is closed in finally. Each handler reads temp_Id from the
 * request and rejects a missing or unparseable value. It passes the connection to the shared
 * TemplateDefineManager through setConnection before any manager call, puts its results or
 * messages in request attributes, and returns the name of the view to forward to.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ContentCache;
import net.zalrovia.templatedefine.eo.TemplateData;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateDefineAction extends Action {

  /**
   * Relative path used in two places: under "/sysadmin" for the directory on disk, and after the
   * context path in browser URLs.
   */
  public static final String TEMP_FILE_URL = "/templatedefine/temp";//临时文件路径
  /**
   * The parenthesis is escaped because replaceAll reads this as a regular expression, so it
   * matches the literal text url(/Icon.
   */
  private static final String REG_ICON_URL = "url\\(/Icon";
  /**
   * Script for pop-up result pages: once the body loses focus, the window detaches from its opener
   * and closes itself.
   */
  private static final String AUTO_CLOSE_JAVASCRIPT
    = "window.onload=function(){ document.body.onblur = "
    + "function(){window.opener=null;window.open('','_self');window.close();}}";

  public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String next = null;
    String actionName = getName();
    HttpSession session = request.getSession();
    Operator opt = (Operator) session.getAttribute("user_Info");
    Connection c_conn = null;
    // The permission check runs before any connection is opened, so this early return leaves
    // nothing to release.
    if (opt == null || !opt.isSuperAdminUser()) {
      next = "Message.view";
      request.setAttribute("message", "当前用户没有操作权限");
      return next;
    }
    // At most one branch runs. An action name matching none of them leaves next as null, and
    // perform returns null.
    try {
      if (actionName.equalsIgnoreCase("TemplateDefineMain.pfm")) //显示主界面
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getTemplateDefineData(c_conn, application, request);
      } else if (actionName.equalsIgnoreCase("GetTemplateFieldDefine.pfm")) //读取字段定义
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getTemplateFieldDefine(c_conn, request);
      } else if (actionName.equalsIgnoreCase("SaveTemplateContent.pfm")) //保存模板内容
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = saveTemplateContent(c_conn, application, request);
      } else if (actionName.equalsIgnoreCase("SaveTemplateDefine.pfm")) //保存模板定义
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = saveTemplateDefine(c_conn, request);
      } else if (actionName.equalsIgnoreCase("RemoveTemplateDefine.pfm")) //移除模板定制
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = removeTemplateDefine(c_conn, request, application);
      } else if (actionName.equalsIgnoreCase("SetTemplateQueryList.pfm")) //设置模板查询列表
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = setTemplateQuery(c_conn, request);
      } else if (actionName.equalsIgnoreCase("GetTemplateFieldForSort.pfm")) //显示用于排序的模板字段
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getTemplateFieldForSort(c_conn, request);
      }else if(actionName.equalsIgnoreCase("SelectTemplateField.pfm")) //显示用于选择的模板字段
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = getTemplateFields(c_conn,request);
      }else if(actionName.equalsIgnoreCase("SortTemplateField.pfm")) //排序模板字段
      {
        c_conn = ConnectionManager.getInstance().getConnection();
        next = sortTemplateField(c_conn,request);
      }

    } catch (Exception ex) {
      // The exception is rethrown unchanged, so the try exists only so the finally block can close
      // the connection.
      throw ex;
    } finally {
      // Runs on success and on exception alike, so a handler never has to close the connection
      // itself.
      ConnectionManager.close(c_conn);
    }
    return next;
  }

/**
 * 读取模板相关数据
 * @param conn Connection
 * @param context ServletContext
 * @param request HttpServletRequest
 * @return String
 */
  private String getTemplateDefineData(Connection conn, ServletContext context,HttpServletRequest request)
  {
    String next = "GetTemplateDefineData.view";
    String strFullUrl = null;
    int temp_Id = -1;
    String absolutePath = null;
    try{
      // parseInt throws on a null or non-numeric parameter, and the empty catch leaves temp_Id at
      // -1. An explicit "-1" is therefore rejected in the same way.
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
    }
    catch(Exception e){;}
    if(temp_Id == -1){
      next = "Message.view";
      request.setAttribute("message","非法的模板ID号");
      return next;
    }
    TemplateDefineManager tdm = TemplateDefineManager.getInstance();
    TemplateData td = null;
    // Makes sure the temporary file directory exists before the manager writes into it. mkdir
    // creates only the last level, so the /sysadmin/templatedefine parent must already exist.
    absolutePath = context.getRealPath("/sysadmin"+TEMP_FILE_URL);
    File flie = new File(absolutePath);
    if(!flie.exists())
      flie.mkdir();
    tdm.setConnection(conn);
    // Passes the disk location of the temporary directory, derived from the request URI by
    // getFileFullPath, together with the context path.
    td = tdm.makeTemplateData(temp_Id,context.getRealPath(getFileFullPath(request)),request.getContextPath());
    // When the manager produced no temporary file name, the template URL is stored as null rather
    // than as a bare directory URL.
    if(td.getTempFileName() != null)
      strFullUrl = new StringBuffer(getFullUrl(request,1)).append(td.getTempFileName()).toString();
    else
      strFullUrl = null;
    td.setTempFileUrl(strFullUrl);
    request.setAttribute("permitFunction",Tools.getPermitFunction(request,2));
    request.setAttribute("templateDefine",td);
    return next;
  }
  /**
   * 获取临时文件目录在本项目中的路径
   * @return String
   */
  private String getFileFullPath(HttpServletRequest request)
  {
    // Builds the temporary directory path relative to the web root. Example: context "/app" and
    // URI "/app/x/sysadmin/TemplateDefineMain.pfm" give contextPath "/app/", index1 0 and index2
    // 6. substring(4,6) is "/x", so the result is "/x/sysadmin/templatedefine/temp".
    String contextPath = request.getContextPath();
    String url = null;
    String uri = request.getRequestURI();
    // A root deployment has an empty context path and always uses the fixed path.
    if(contextPath.equals(""))
      url = new StringBuffer("/sysadmin").append(TEMP_FILE_URL).toString();
    else{
      if(!contextPath.endsWith("/"))
        contextPath = new StringBuffer(contextPath).append("/").toString();
      if(!contextPath.startsWith("/"))
        contextPath = new StringBuffer("/").append(contextPath).toString();
      int index1 = uri.indexOf(contextPath);
      // The search starts after index1, and the URI must contain "/sysadmin" past the context
      // path. Otherwise index2 is -1 and substring throws.
      int index2 = uri.indexOf("/sysadmin",index1+1);
    url = new StringBuffer(uri.substring(index1+contextPath.length()-1,index2)).append("/sysadmin").append(TEMP_FILE_URL).toString();
    }
    return url;
  }
  /**
   * 获得访问地址的完整URL
   * @param request HttpServletRequest
   * @return String
   */
  private String getFullUrl(HttpServletRequest request,int type)
  {
    // Builds the browser URL of the temporary directory. Port 80 is omitted whatever the scheme
    // is. Type 0 leaves out the context path.
    if(type == 0)
      return new StringBuffer(request.getScheme()).append("://").
        append(request.getServerName()).
        append(request.getServerPort() == 80 ? "" : new StringBuffer(":").append(request.getServerPort()).toString()).append(TEMP_FILE_URL.substring(1)).append("/").toString();
    return new StringBuffer(request.getScheme()).append("://").
      append(request.getServerName()).
      append(request.getServerPort() == 80 ? "" : new StringBuffer(":").append(request.getServerPort()).toString()).
      append((type == 1 ? new StringBuffer(request.getContextPath()).append(request.getContextPath().endsWith("/")?"":"/").toString():"")).append(TEMP_FILE_URL.substring(1)).append("/").   toString();

  }
  /**
   * 根据字段定义，读取模板的定义XML格式
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String getTemplateFieldDefine(Connection conn,HttpServletRequest request)
  {
    String next = "GetTempFieldDefineByXml.view";
    int temp_Id = -1;
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
    }
    catch(Exception e){;}
    if(temp_Id == -1){
      next = "Message.view";
      request.setAttribute("message","非法的模板ID号");
      return next;
    }
    TemplateDefineManager tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    // The manager's field setting for the template is placed in the fieldDefine attribute for the
    // XML view.
    request.setAttribute("fieldDefine",tdm.readTemplateFieldSetting(temp_Id));
    return next;
  }

  /**
   * 验证模板内容
   * @param content String
   * @return String
   */
  private String validContent(String content)
  {
    // Checks form placement without parsing: lowercasing makes the match case-insensitive. The
    // first " datafld" is compared with the first "<form", and the last " datafld" with the first
    // "</form". Example: "<input datafld=a><form>…</form>" puts firstBindPos at 6, before form1 at
    // 17, so the "before <form" warning is added.
    StringBuffer smsg = new StringBuffer();
    String s = content.toLowerCase();
    int form1 = s.indexOf("<form");
    int form2 = s.indexOf("</form");
    int firstBindPos = s.indexOf(" datafld");
    int lastBindPos = s.lastIndexOf(" datafld");
    if(form1 != -1 && firstBindPos != -1){
      if(firstBindPos < form1){
        if(smsg.length() > 0)
          smsg.append("<br>");
        smsg.append("部分表单元素在&lt;form之前");
      }
    }
    if(form2 != -1 && lastBindPos != -1){
      if(lastBindPos > form2){
        if(smsg.length() > 0)
          smsg.append("<br>");
        smsg.append("部分表单元素在&lt;/form&gt;之后");
      }
    }
    // The heading is prefixed only when at least one warning exists. A valid template returns an
    // empty string, which adds nothing when appended to a message.
    if(smsg.length() > 0)
      smsg.insert(0,"<br>模板内容错误：");
    return smsg.toString();
  }

  /**
   * 保存模板内容
   * @param conn Connection
   * @param context ServletContext
   * @param request HttpServletRequest
   * @return String
   */
  private String saveTemplateContent(Connection conn,ServletContext context,HttpServletRequest request)
  {
    String next = "Message.view";
    String templateContent = null,permission = null,validMsg = null;
    int  temp_Id = -1;
    TemplateDefineManager tdm = null;
    int bodyStartPos = -1,bodyEndPos = -1;
    String refresh = request.getParameter("refresh");
    // Icon references in the content are normalised to a placeholder. The relative form
    // "url(/Icon" and the absolute form under the context path are both replaced. For context
    // "/app", iconUrl2 becomes "/app/sysadmin/templatedefine/images/icon"; for an empty context it
    // becomes "/sysadmin/templatedefine/images/icon".
    String iconUrl1 = "url(/Icon";
    String iconUrl2 = request.getContextPath();
    if(!iconUrl2.startsWith("/"))
      iconUrl2 = new StringBuffer("/").append(iconUrl2).toString();
    if(!iconUrl2.endsWith("/"))
      iconUrl2 = new StringBuffer(iconUrl2).append("/").toString();
    iconUrl2 = new StringBuffer(iconUrl2).append("sysadmin/templatedefine/images/icon").toString();
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
    }
    catch(Exception e){;}
    if(temp_Id == -1){
      request.setAttribute("message","非法的模板ID号");
      return next;
    }
    templateContent = request.getParameter("templateContent");
    // Validation is advisory: its warnings are appended to the outcome message, but the save still
    // goes ahead.
    validMsg = validContent(templateContent);
    permission = request.getParameter("permission");
    bodyStartPos = templateContent.toLowerCase().indexOf("<body");
    bodyEndPos = templateContent.toLowerCase().lastIndexOf("</body");
    // Saving requires both a <body and a </body tag, with the last </body at or after the first
    // <body. Otherwise only an error message is set.
    if(bodyStartPos != -1 && bodyEndPos != -1  && bodyEndPos >= bodyStartPos){
      if(templateContent.indexOf(iconUrl1) != -1)
        templateContent = templateContent.replaceAll(REG_ICON_URL,"url(----REPLACE_ICON_IMAGE_URL----");
      if(templateContent.indexOf(iconUrl2) != -1)
        templateContent = templateContent.replaceAll(iconUrl2,"----REPLACE_ICON_IMAGE_URL----");
      try{
        // The field permissions and the template content are saved in one transaction, so a
        // failure in either rolls both back.
        ConnectionManager.setAutoCommit(conn,false);
        tdm = TemplateDefineManager.getInstance();
        tdm.setConnection(conn);
        tdm.saveFieldPermission(temp_Id,permission);
        tdm.savePageTemplate(temp_Id,templateContent);
        ConnectionManager.commit(conn);
        // The template file is regenerated only when a non-blank refresh parameter was sent, and
        // only after the commit.
        if(!StringTools.isBlankStr(refresh)){
          String fileName = tdm.reMakeTemplateFile(temp_Id,context.getRealPath(getFileFullPath(request)),request.getContextPath());
          // Tells the opening window to load the new file by its full URL. The try/catch ignores
          // an opener that has no refreshTempFile function, and the auto-close script follows.
          request.setAttribute("javascript",
            new StringBuffer("try\r\n  {\r\n  if(window.opener != null)window.opener.refreshTempFile(\"").append(getFullUrl(request,1)).append(fileName).append("\");\r\n}\r\n").append("catch(e)\r\n  {;}\r\n").append(AUTO_CLOSE_JAVASCRIPT).
            toString());
        }
        request.setAttribute("message",new StringBuffer("成功保存数据").append(validMsg)
          .toString());
      }
      catch(Exception ex){
        ConnectionManager.rollback(conn);
        ex.printStackTrace();
        request.setAttribute("message",new StringBuffer("保存数据失败<br>").append(ex.getMessage()).toString());
      }
      finally{
        // Autocommit is restored on every path because perform closes this same connection
        // afterwards.
        ConnectionManager.setAutoCommit(conn,true);
      }
    }
    else
      request.setAttribute("message",new StringBuffer("模板内容&lt;body&gt;或&lt;/body&gt;HTML设置不正确").append(validMsg).toString());
    return next;
  }

  /**
   * 保存模板定义
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String saveTemplateDefine(Connection conn,HttpServletRequest request)
  {
    // Reports problems in errorMsg rather than in message. Only a state code of -1 counts as
    // failure, and the closing script is set whether or not the save failed.
    String next = "SaveTemplateDefine.view";
    String fieldDefine = null,componentValues = null;
    int temp_Id = -1;
    TemplateDefineManager tdm  = null;
    int stateCode = 0;
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
    }
    catch(Exception e){;}
    if(temp_Id == -1){
      request.setAttribute("errorMsg","非法的模板ID号");
      return next;
    }
    fieldDefine = request.getParameter("fieldDefine");
    componentValues = request.getParameter("componentValues");
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    stateCode = tdm.saveTemplateSetting(temp_Id,fieldDefine,componentValues);
    if(stateCode == -1)
      request.setAttribute("errorMsg","保存模板定制失败");
    request.setAttribute("javascript",
      "function window.onload = function(){ document.body.onblur = function(){window.opener=null;window.open('','_self');window.close();}}");
    return next;
  }

  /**
   * 移除模板定制
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String removeTemplateDefine(Connection conn,HttpServletRequest request,ServletContext application)
  {
    String next = "Message.view";
    int temp_Id = -1;
    TemplateDefineManager tdm  = null;
    int stateCode = 0;
    int classId = -1;
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
      // classId is parsed only if temp_Id parsed. Either one left unparsed stays -1 in the
      // back_url.
      classId = Integer.parseInt(request.getParameter("classId"),10);
    }
    catch(Exception e){;}
    // back_url is set before validation, so the message page links back to the main screen on
    // error too.
    request.setAttribute("back_url",new StringBuffer("TemplateDefineMain.pfm?classId=").append(classId).append("&temp_Id=").append(temp_Id).toString());
    if(temp_Id == -1){
      request.setAttribute("message","非法的模板ID号");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    stateCode = tdm.removeTemplateDefine(temp_Id);
    if(stateCode == -1)
      request.setAttribute("message","删除模板定制失败");
    else{
      // The application content cache is cleared only after a successful removal.
      ContentCache.removeCache(application);
      request.setAttribute("message","成功移除模板定制");
    }
    return next;
  }

  /**
   *设置模板查询列表
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String setTemplateQuery(Connection conn,HttpServletRequest request)
  {
    String next = "Message.view";
    int temp_Id = -1;
    int list_Id = -1;
    TemplateDefineManager tdm = null;
    int stateCode = 0;
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
      list_Id = Integer.parseInt(request.getParameter("list_Id"),10);
    }
    catch(Exception e){;}
    // Both IDs must have parsed. A state code of 0 means success and closes the window; any other
    // code shows an error with a link back to SetQueryList.
    if(temp_Id != -1 && list_Id != -1){
      tdm = TemplateDefineManager.getInstance();
      tdm.setConnection(conn);
      stateCode = tdm.setListSubItem(temp_Id,list_Id);
      if(stateCode == 0){
        request.setAttribute("javascript",
          new StringBuffer("  window.opener=null;window.open('','_self');window.close();;").toString());
      }
      else{
        request.setAttribute("back_url",new StringBuffer("SetQueryList.pfm?temp_Id=").append(temp_Id).toString());
        request.setAttribute("message","设置查询列表失败");
      }
      return next;
    }
    request.setAttribute("message","非法的数据");
    return next;
  }

  /**
   * 获得供排序的模板字段列表
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String getTemplateFieldForSort(Connection conn,HttpServletRequest request)
  {
    String next = "Message.view";
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
    }
    catch(Exception e){;}
    if(temp_Id == -1){
      request.setAttribute("message","非法的模板ID号");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    request.setAttribute("fields",tdm.getFieldsForSort(temp_Id));
    // temp_Id is stored as a String so the view can use it directly.
    request.setAttribute("temp_Id",new StringBuffer("").append(temp_Id).toString());
    return "GetTemplateFieldForSort.view";
  }

  /**
   * Reuses the sort-field loading and swaps in the selection view only when it succeeded. An
   * invalid ID keeps Message.view and its error message.
   */
  private String getTemplateFields(Connection conn,HttpServletRequest request)
  {
    String next = getTemplateFieldForSort(conn,request);
    if(!next.equalsIgnoreCase("Message.view"))
      next = "SelectTemplateField.view";
    return next;
  }

  /**
   *排序模板字段
   * @param conn Connection
   * @param request HttpServletRequest
   * @return String
   */
  private String sortTemplateField(Connection conn,HttpServletRequest request)
  {
    String next = "Message.view";
    int temp_Id = -1;
    TemplateDefineManager tdm = null;
    String sortFields = request.getParameter("sortFields");
    int stateCode = 0;
    String idStr[] = null;
    String script = null;
    try{
      temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
    }
    catch(Exception e){;}
    if(temp_Id == -1){
      request.setAttribute("message","非法的模板ID");
      return next;
    }
    // A null or whitespace-only list is rejected before the manager is touched.
    if(sortFields == null || sortFields.trim().length() == 0){
      request.setAttribute("message","没有排序字段");
      return next;
    }
    tdm = TemplateDefineManager.getInstance();
    tdm.setConnection(conn);
    // The IDs are passed on as strings, in the order given. "3,1,2" gives ["3","1","2"], and split
    // drops trailing empty entries, so "3,1," gives ["3","1"].
    idStr = sortFields.split(",");
    stateCode = tdm.sortTemplateField(idStr,temp_Id);
    // Any non-zero state code is a failure. On success, the opener is refreshed before this window
    // closes.
    if(stateCode != 0)
      request.setAttribute("message","模板字段排序失败");
    else{
      script = "  if(window.opener != null) window.opener.refresh();\r\n" +
               "  window.opener=null;window.open('','_self');window.close();";
      request.setAttribute("javascript",script);
    }
    return next;
  }
}
