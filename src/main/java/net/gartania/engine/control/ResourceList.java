/*
 * Renders an HTML table of one resource and its direct children from the resourcedefine table.
 * setAttribute fills the parameter name, style and link target, and setConnection supplies the
 * connection, both before doView is called. doView reads the resource id from the request and
 * hands it to tableTypeList, which runs one query and builds the rows.
 */
package net.gartania.engine.control;

import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/**
 * 1. 资源列表类
 * 2. 用于生成指定资源及其下级的资源列表，指定的资源本身显示在列表首行。
 */
public abstract class ResourceList implements I_Component {
  private String name = null;
  /**
   * Name of the request parameter whose value is the resource id; doView reads it.
   */
  private String varaible = "";
  private String style = "";
  private String target = "";
  private Connection conn = null; //以指定的Connection对象来查询栏目表

  public void setName(String name){
    this.name = name;
  }
  /**
   * 属性值的形式为{variable:'', style:'', target:''}
   * @throws java.lang.Exception
   */
  public void setAttribute(String attrs) throws Exception {
    // Strips the first and last characters (the braces), then splits on commas. Position, not the
    // key text, picks the field.
    String temp = attrs.substring(1, attrs.length() - 1);
    String[] arrTempValues = temp.split(",");
    int startPos = 0;
    String value = null;

    for(int i = 0; i < arrTempValues.length; i++){
      startPos = arrTempValues[i].indexOf(":");
      // Takes from two characters past the colon to one before the end, which drops the quotes:
      // "variable:'rid'" has its colon at 8, giving substring(10, 13) = "rid".
      value = arrTempValues[i].substring(startPos + 2, arrTempValues[i].length() - 1);
      switch(i){
       case 0:
        varaible = value;
        break;
       case 1:
        style = value;
        break;
       case 2:
        target = value;
        break;
      }
    }
  }
  /**
   * 输出HTML
   * @param application 关于Web应用程序的信息
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
    int id = -1;

    try{
      // A missing or non-numeric parameter throws, and the exception is caught here, so id stays
      // -1.
      id = Integer.parseInt(request.getParameter(varaible), 10);
    }catch(Exception ex){ex.printStackTrace(); }

    // An id of -1, whether parsed or left as the default, yields empty output.
    if(id == -1) return "";

    return tableTypeList(request, id);
  }
  /**
   * 采用Table表格来输出资源列表
   * @param request HttpServletRequest
   * @param id int
   * @return String
   */
  private String tableTypeList(HttpServletRequest request, int id) throws Exception {
    StringBuffer out = new StringBuffer();
    String urTarget = null;
    Statement smt = null;
    ResultSet rs = null;
    int stateCode = -1;
    String sql = null;
    int i = 1;
    String url = null;
    String queryString = request.getParameter("querystring");

    if(queryString != null){
      // Re-encodes the incoming "querystring" parameter as a "queryString=" pair, which is
      // appended to every link.
      queryString = new StringBuffer("queryString=").append(URLEncoder.encode(queryString, "UTF-8")).toString();
    } else {
      queryString = "";
    }

    // Sortflag 0 marks the resource itself and 1 its children, so the ordering puts the resource
    // first and then the children by hierarchy.
    sql = new StringBuffer("select id, name, url, 0 as sortflag, hierarchy from resourcedefine where id =").append(id).append(" union ")
              .append("select id, name, url, 1 as sortflag, hierarchy from resourcedefine where parentId =").append(id).append(" order by sortflag, hierarchy").toString();

    if(!StringTools.isEmptyString(target)){
      urTarget = new StringBuffer(" target=\"").append(target).append("\"").toString();
    } else {
      urTarget = "";
    }

    try{
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);

      while(rs.next()){
        // Only a first row matching the requested id is the centred, unnumbered heading. If the
        // resource row is absent, numbering starts at the first child.
        if((i == 1) && (rs.getInt("id") == id)){
          out.append("<tr><td height=\"25\" align=\"center\">");
        } else {
          out.append("<tr><td>");
          // Zero-pads the counter to two digits: i=3 gives "03 ", and i=12 gives "12 ".
          out.append(new StringBuffer(String.valueOf(i > 9 ? new StringBuffer(String.valueOf(i)).toString() : new StringBuffer("0").append(i).toString())).append(" ").toString());
          i++;
        }

        // Adds "&" if the url already has a query, otherwise "?". Rows with a blank url show their
        // name without a link.
        if(((url = StringTools.ifNull(rs.getString("url"))) != null) && (!url.trim().equals(""))){
          out.append(
            new StringBuffer("<a href=\"")
                .append(url).append(url.indexOf("?") != -1 ? "&" : "?").append(queryString).append("\"").append(urTarget)
                .append(">").append(StringTools.ifNull(rs.getString("name"))).append("</a>").toString()
                );
        } else {
          out.append(StringTools.ifNull(rs.getString("name")));
        }

        out.append("</td></tr>\r\n");
      }
    }catch(Exception ex){ex.printStackTrace();
    } finally {
      ConnectionManager.close(smt);
      ConnectionManager.close(rs);
    }

    // The table wrapper is added only when at least one row was written. No rows, or a failed
    // query, returns "".
    if(out.length() > 0){
      out.insert(0, "<table class=\"resTab\" cellpadding=\"1\" cellspacing=\"4\">\r\n");
      out.append("</table>\r\n");
    }

    return out.toString();
  }
  /**
   * 处理提交的数据
   * @param application 关于Web应用程序的信息
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   */
  public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
  }

  public void setConnection(Connection conn) {
    this.conn = conn;
  }

  public String getValidScriptCode() {
    return "";
  }

  public String getOtherScriptCode() {
    return "";
  }

  public String getTailHtml() {
    return "";
  }

  public String getTopHtml() {
    return "";
  }
}
