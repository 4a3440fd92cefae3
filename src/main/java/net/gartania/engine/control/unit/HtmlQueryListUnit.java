/*
 * Runs a list query for one request and renders one page of its results as HTML. doQueryByNormal
 * stores the page number and extra sort field in the shared ListObjectPara, queries through the
 * UserDataManager, and then renders in one of two ways. When unitId is -1 it builds a fixed table
 * (showQueryResult); otherwise it fills a cached DataListHtmlUnit template's token lists
 * (showQueryResultByUnit). Either path may append pagination, which is a built-in bar or a cached
 * PaginationHtmlUnit template, with links of the form indexFileName + "_" + page + ".htm".
 * setListObjectPara and setDataManager must be called first, because doQueryByNormal uses
 * listObjectPara, listObject and udm without null checks.
 */
package net.gartania.engine.control.unit;

import java.util.ArrayList;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldEvent;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class HtmlQueryListUnit implements I_QueryListUnit{
  /**
   * 查询结果总页数的属性关键字
   */
  public final static String TOTAL_PAGE_SIZE = "total_page_size";
  /**
   * Runs the query in doQueryByNormal; it is set only through setDataManager.
   */
  private UserDataManager udm = null;
  /**
   * Column definitions taken from listObjectPara in setListObjectPara; column j is paired with
   * field j of each result row.
   */
  ListObject listObject = null;
  ListObjectPara listObjectPara = null;
  /**
   * The component name, used as the prefix of form-control ids and as the target of the select-all
   * checkbox.
   */
  private String name = null;
  /**
   * 输出绑定选择字段的查询列表单元ID
   */
  private int unitId = -1;
  private DataListComponent component = null;
  /**
   * 输出的最少记录数
   */
  private int limitRows = 0;

  private StringBuffer tailHtml = new StringBuffer();
  private String encoding = Configuration.getInstance().getContentEncoding();
  /**
   * Base file name for every pagination link; it is escaped in the constructor because it is
   * written into href attributes.
   */
  private String indexFileName = null;
  /**
   * Passed to getStaticHtmlUrl when each cell is rendered.
   */
  private String indexItemId = null;

  /**
   * Reads both link parameters once from the request; component is dereferenced at once, so it
   * must not be null.
   */
  public HtmlQueryListUnit(I_ValuesObject request,DataListComponent component) {
    name = component.getComponentName();
    this.component = component;
    indexFileName = StringTools.toHtmlElementValue(request.getParameter("indexFileName"));
    // Only a missing parameter falls back to "f"; an empty string is kept as given.
    if(request.getParameter("indexItemId") != null)
      indexItemId = request.getParameter("indexItemId");
    else
      indexItemId = "f";
  }

  public void setEncoding(String encoding){
    this.encoding = encoding;
  }

  public void setUnitId(int unitId){
    this.unitId = unitId;
  }

  public StringBuffer getTailHtml(){
    return this.tailHtml;
  }

  public void setLimitRows(int limitRows){
    this.limitRows = limitRows;
  }

  /**
   * listObject is derived here, so passing null throws, and the two fields stay in step only when
   * this setter is used.
   */
  public void setListObjectPara(ListObjectPara listObjectPara){
    this.listObjectPara = listObjectPara;
    this.listObject = this.listObjectPara.getListObject();
  }

  public void setDataManager(UserDataManager udm){
    this.udm = udm;
  }

  /**
   * Returns a MessageObject whose storage holds {listObject, listResult} and whose message is the
   * rendered HTML; a failed query sets code -1 and the exception message instead.
   */
  public MessageObject doQueryByNormal(I_ValuesObject request){
    MessageObject mo = new MessageObject();
    String currentPage = request.getParameter("currentPage");
    int pageNo = 1;
    ListResult listResult = null;
    String otherSortField = request.getParameter("otherSortField");
    // Blank values are normalised to "" so the para never receives null.
    if(StringTools.isBlankStr(otherSortField))
      otherSortField = "";


    // This parse runs before the try block, so a non-numeric value such as "abc" throws
    // NumberFormatException to the caller rather than returning code -1.
    if(currentPage != null && !currentPage.equals("")){
      pageNo = Integer.parseInt(currentPage,10);
    }
    //设置当前页
    listObjectPara.setCurrentPage(pageNo);
    try{
      //传递其它排序字段
      listObjectPara.setOtherSortField(otherSortField);
      // The context is attached to the para before makeQuery runs and gets the result only
      // afterwards, so the query sees a context without a result.
      QueryListContext context = new QueryListContext(listObject,request,component.getTemplatePara());
      listObjectPara.setContext(context);
      //执行查询
      listResult = udm.makeQuery(listObjectPara);
      //设置返回的总页数
      request.setAttribute(TOTAL_PAGE_SIZE,new Integer(listResult.getTotalPage()));
      //将查询的结果集放入查询上下文
      context.setListResult(listResult);

      // Index 0 is the list definition and index 1 the result; readers of getStorage depend on
      // this order.
      Object[] obj = new Object[2];
      obj[0] = listObject;
      obj[1] = listResult;
      mo.setStorage(obj);
      //输出查询结果列表单元
      try{
        // Rendering errors are caught separately: the stack trace is printed, storage stays set,
        // and no message is assigned here.
        if(unitId == -1)
          mo.setMessage(showQueryResult(request,listResult).toString());
        else
          mo.setMessage(showQueryResultByUnit(request,listResult).toString());
      }catch(Exception ees){
        ees.printStackTrace();
      }
    }catch(Exception ex){
      ex.printStackTrace();
      mo.setCode(-1);
      mo.setMessage(ex.getMessage());
    }
    return mo;
  }


  /**
   * 输出查询结果
   * @param request I_ValuesObject
   * @param listResult ListResult
   * @return StringBuffer
   */
  private StringBuffer showQueryResultByUnit(I_ValuesObject request,ListResult listResult)
      throws Exception{
    // The template is looked up by unitId on each call rather than held by this object.
    ObjectCache cache = ObjectCache.getInstance();
    DataListHtmlUnit dh = (DataListHtmlUnit)cache.getHtmlUnit(unitId);
    String currentPage = request.getParameter("currentPage");
    ArrayList _list = null;
    int pageNo = 1;

    StringBuffer content = new StringBuffer();
    int formControl = 0;

    // A missing unit, or one in state 0 (not compiled), yields red error markup instead of an
    // exception.
    if(dh == null){
      content.append("<font color=\"red\">ERROR: 查询数据列表设置的数据列表单元不存在</font>");
      return content;
    }else if(dh.getState() == 0){
      content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh.getUnitName())
              .append("</b>]未编译</font>");
      return content;
    }
    // The page number counts only when list style is 1 (paged); otherwise it stays 1 so row
    // numbers start at 1. Values below 1 are clamped.
    if(StringTools.isInteger(currentPage) && listObjectPara.getListStyle() == 1){
      pageNo = Integer.parseInt(currentPage,10);

      if (pageNo < 1)
        pageNo = 1;

    }

    // Header tokens: type 0 is literal text and type 6 is a component variable; other types are
    // skipped.
    if(dh.getFirstToken() != null){
      _list = dh.getFirstToken();
      for(int x = 0; x < _list.size(); x++) {
        NodeUnit nu = (NodeUnit)_list.get(x);
        if(nu.getType() == 0){
          content.append(nu.getValue());
        }else if(nu.getType() == 6){
          content.append(getVariableValue(nu.getValue()));
        }
      }
    }

    // y is the cursor into the current row's fields; each type-4 token takes the next field, and y
    // is reset for every row.
    int y = 0; //记录字段循环的次数，它必须在i循环中才能发挥正常作用
    for(int i = 0; i < listResult.length(); i++){
      if(dh.getLoopToken() != null){
        y = 0;
        ListObjectBean lob = listResult.get(i);
        _list = dh.getLoopToken();
        for(int x = 0; x < _list.size(); x++) {
          NodeUnit nu = (NodeUnit)_list.get(x);
          switch(nu.getType()){
            case 0:
              content.append(nu.getValue());
              break;
            case 6:
              // v_no prints the absolute row number, e.g. pageSize 20, pageNo 3, i 0 gives 1 + 20
              // * 2 = 41.
              if(nu.getValue().equalsIgnoreCase("v_no"))
                content.append(i + 1 + listObjectPara.getPageSize()
                               * (pageNo - 1));
              else
                content.append(getVariableValue(nu.getValue()));
              break;
            case 4:
              // Once the row runs out of fields, each further field token prints a non-breaking
              // space; continue skips y++.
              if (y >= lob.length()) {
                content.append("&nbsp;");
                continue;
              }
              formControl = lob.get(y).getFormControl();
              // Codes 0 and 99 render the plain cell value; the other positive codes render an
              // input element.
              if (formControl > 0 && formControl != 99) {
                showNextFormControl(lob, formControl, content, y);
                // For a hidden field the same token is run again with y advanced, so hidden inputs
                // take no template slot. With fields [hidden id, name] and one field token, the
                // hidden input and the name both go into that slot.
                if (formControl == 4) {
                  x--; //隐藏FormControl的引用频率单独处理
                }

              }
              else {
                content.append(lob.get(y).getStaticHtmlUrl(indexItemId));
              }
              y++;
              break;
            case 100:
              content.append(nu.getValue());
              break;
            default:
              break;
          }
        }
      }
    }

    // Pads to a minimum row count, e.g. limitRows 10 and 4 rows give 6 bare loop units, with a
    // line break before the first; nothing is added when the rows already reach the limit.
    if(limitRows > 0){
      int p = limitRows - (listResult == null ? 0 : listResult.length());
      for(int t = 0; t < p;t++){
       if(t == 0)
         content.append("\r\n");
        content.append(dh.getPureLoopUnit()).append("\r\n");
      }
    }
    // Footer tokens are handled like the header tokens.
    if(dh.getLastToken() != null){
      _list = dh.getLastToken();
      for(int x = 0; x < _list.size(); x++) {
        NodeUnit nu = (NodeUnit)_list.get(x);
        if(nu.getType() == 0){
          content.append(nu.getValue());
        }else if(nu.getType() == 6){
          content.append(getVariableValue(nu.getValue()));
        }
      }
    }

    //输出分页
    if(!component.isMultiArea())
      showPagination(listResult,content,pageNo);
    // Pagination is left out for multi-area components.
    return content;
  }

  /**
   * Writes an input tag for field y. With name "list", alias "t.id" and y 2, it writes id="list_2"
   * name="t_id_2"; the dot is replaced so the name has no dots.
   */
  private void showNextFormControl(ListObjectBean lob,int formControl,StringBuffer content, int y){
    if (y >= lob.length())
      return;
    //设置表单元素
    content.append(getFormControlType(formControl));
    content.append(" id=\"").append(name).append(new StringBuffer("_").append(y)
                                                 .append( "\" name=\"")
                                                 .append(listObject.get(y).
                                                         getFieldAlias()
        .replace('.', '_')).append("_").append(y)
                                                 .append("\"")
                   .append(" value=\"")
                   .append(lob.get(y).getListFieldValue())
                   .append("\"").toString());
    content.append(">");

  }

  /**
   * Builds an outer table (tabOuter) with an optional title row and an inner queryTab of header
   * and data rows, then any pagination row, then closes the outer table.
   */
  private StringBuffer showQueryResult(I_ValuesObject request,ListResult listResult) throws Exception{
    String currentPage = request.getParameter("currentPage");
    int pageNo = 1;
    StringBuffer content = new StringBuffer();
    int formControl = 0;
    // Text inputs get tab indexes that start at 10 and keep counting across all rows of the page.
    int tabIndex = 10;
    ListFieldEvent fieldEvent = null;

    // Same page rule as in the template path: only a paged list style uses the request's page.
    if(StringTools.isInteger(currentPage) && this.listObjectPara.getListStyle() == 1){
      pageNo = Integer.parseInt(currentPage,10);
      if (pageNo < 1)
        pageNo = 1;
    }

    content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" " +
                   "cellpadding=\"0\" cellspacing=\"0\">\r\n");
    if(listObject.isShowMainTitle()){
      content.append("  <tr>\r\n");
      content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">")
          .append(listObject.getListName()).append("</td>\r\n");
      content.append("  </tr>\r\n");
    }

    content.append("<tr>\r\n");
    content.append("<td>\r\n");

    if(listResult != null){
      content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
      //输出表的标题栏
      content.append("<tr class=\"rsTitle\">")
          .append((listObject.getShowSequence() == 1 && listObject.isShowColumnTitle())?"<td noWrap align=\"center\" width=\"32\">序号</td>":"");
      content.append("\r\n");
      // With column titles off, no header cells are written, though the header row element is
      // still output.
      for(int j = 0; listObject.isShowColumnTitle() && j < listObject.length();
          j++) {

        formControl = listObject.get(j).getFormControl();
        // Hidden columns get no header cell, matching the body, where hidden inputs are written
        // outside any td.
        if(formControl == 4) //HIDDEN
          continue;
        if(formControl == 2 || formControl == 1){ //设置多选框或单选框
          content.append("<td").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
        }else{
          content.append("<td").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
        }
        content.append(doWithCheckBox(listObject.get(j),j));
        content.append("</td>");
      }
      content.append("</tr>\r\n");

      //输出查询结果行
      for(int i = 0; i < listResult.length(); i++){
        // Rows alternate classes rs1 and rs0, starting with rs1.
        content.append("<tr").append(" class=\"rs").append((i + 1) % 2).append("\">");


        //输出序号
        if(listObject.getShowSequence() == 1 )
          content.append("<td noWrap>").append(i + 1 +
                                               listObjectPara.
                                               getPageSize()
                                               * (pageNo - 1)).append(
              "</td>");
        // Field j's alias comes from listObject.get(j), so row fields must line up with the column
        // definitions.
        for(int j = 0; j < listResult.get(i).length(); j++) {
          formControl = listResult.get(i).get(j).getFormControl();
          /**
           * 设置表单元素
           */
          if(formControl > 0 && formControl != 99){

            // Hidden inputs are written without a td so they do not take up a column.
            if (formControl != 4)
              content.append("<td>");

            content.append(getFormControlType(formControl));
            content.append(" id=\"").append(name).append("_").append(j).append("\" name=\"");
            content.append(listObject.get(j).getFieldAlias().replace('.','_')).append("_").append(j).append("\"");

            content.append(" value=\"")
                .append(listResult.get(i).get(j).getListFieldValue())
                .append("\"");

            // Only text inputs (code 3) take a tab index.
            if(formControl == 3)
              content.append(" tabIndex=\"").append(tabIndex++).append("\"");

            content.append(">");

            if (formControl != 4)
              content.append("</td>");

          }else{
            // A noWrap value of 1 on the field adds the noWrap attribute.
            content.append("<td").append(listResult.get(i).get(j).getNoWrap() == 1?" noWrap":"").append(">")
                .append(listResult.get(i).get(j).getStaticHtmlUrl(indexItemId))
                .append("</td>");
          }
        }
        content.append("</tr>\r\n");
      }
      content.append("</table>\r\n");
    }

    content.append("   </td>\r\n");
    content.append("</tr>\r\n");


    //输出分页
    if(!component.isMultiArea()){
      // _showPagination writes its own tr, so it must run before the outer table is closed below.
      showPagination(listResult,content,pageNo);
    }
    content.append("</table>\r\n");
    if(fieldEvent != null)
      content.append(fieldEvent.getJavaScriptEvent());
    return content;
  }

  /**
   * 处理字符串包含"#####"时将其替换成全选CheckBox
   * @param field ListField
   * @param index int
   * @return String
   */
  private String doWithCheckBox(ListField field,int index){
    String prefix = ">";
    // A checkbox column whose title contains "#####" has its first occurrence replaced by a
    // select-all checkbox aimed at name_index, the same id the body checkboxes use. With name
    // "list", index 0 and title "#####", the result is " width=\"25\">" followed by the checkbox.
    // The pattern is a regex, but "#" is literal in it.
    if(field.getFormControl() == 2 && field.getListItemName().indexOf("#####") != -1){
      if(field.getListItemName().equals("#####"))
        prefix = " width=\"25\">";

      return new StringBuffer(prefix).append(field.getListItemName().replaceFirst("#####",
      new StringBuffer("<input type=\"checkbox\"").append(" onclick=\"selectAll(document.all['")
                                                              .append(name).append("_").append(index)
                                                              .append("'], this.checked)\">").toString()))
          .  toString();
    }

    return new StringBuffer(prefix).append(field.getListItemName()).toString();
  }

  /**
   * Pagination appears only for list style 1. A pagination id of 0 or below uses the built-in bar;
   * otherwise the cached template is used, with error markup if it is missing or not compiled.
   */
  private void showPagination(ListResult listResult,StringBuffer content,int pageNo){
    if (listObjectPara.getListStyle() == 1) {
      if(listObjectPara.getPaginationId() <= 0)
        _showPagination(listResult,pageNo,content);
      else{
        ObjectCache cache = ObjectCache.getInstance();
        PaginationHtmlUnit phu = (PaginationHtmlUnit)cache.getHtmlUnit(listObjectPara.getPaginationId());
        if(phu == null){
          content.append("<font color=\"red\">ERROR: 定制的分页样式不存在</font>");
        }else if(phu.getState() == 0){
          content.append("<font color=\"red\">ERROR: 定制的分页样式[<b>").append(phu.getUnitName()).append(
              "</b>]未编译</font>");
        }else{
          content.append(showPagination(listResult,listObjectPara,phu));
        }
      }
    }

  }

  /**
   * Walks the template tokens: type 0 is literal text, and any other type is a name matched
   * case-insensitively. Unknown names print nothing. Each link name opens an anchor and its "$"
   * form closes it under the same condition, so the tags balance. pageNo comes from the para, set
   * in doQueryByNormal, while the currentpage token prints the result's page.
   */
  public String showPagination(ListResult listResult,
                               ListObjectPara para,
                               PaginationHtmlUnit pagination){
    StringBuffer content = new StringBuffer();
    ArrayList token = null;
    int pageNo = para.getCurrentPage();
    token = pagination.getToken();
    for(int i = 0;i < token.size();i++){
      NodeUnit node = (NodeUnit)token.get(i);

      if(node.getType() == 0){
        content.append(node.getValue());
      }else{
        String tokeName = node.getValue();
        if(tokeName.equalsIgnoreCase("totalrecord")){
          content.append(listResult.getTotalRecord());
        }else if(tokeName.equalsIgnoreCase("currentpage")){
          content.append(listResult.getCurrentPage());
        }else if(tokeName.equalsIgnoreCase("totalpage")){
          content.append(listResult.getTotalPage());
        }else if(tokeName.equalsIgnoreCase("first")){
          // With pageNo 3, 5 total pages and indexFileName "news", the links are news_1.htm,
          // news_2.htm, news_4.htm and news_5.htm for first, previous, next and last.
          if(pageNo != 1)
            content.append(new StringBuffer("<a href=\"").append(indexFileName)
                           .append("_1.htm\">").toString());
        }else if(tokeName.equalsIgnoreCase("first$")){
          if(pageNo != 1)
            content.append("</a>");
        }else if(tokeName.equalsIgnoreCase("previous")){
          if(pageNo > 1)
            content.append("<a href=\"").append(indexFileName).append("_").append(pageNo - 1).append( ".htm\">");
        }else if(tokeName.equalsIgnoreCase("previous$")){
          if(pageNo > 1)
            content.append("</a>");
        }else if(tokeName.equalsIgnoreCase("next")){
          if(pageNo < listResult.getTotalPage())
            content.append("<a href=\"").append(indexFileName).append("_")
                .append( pageNo + 1).append( ".htm\">");
        }else if(tokeName.equalsIgnoreCase("next$")){
          if(pageNo < listResult.getTotalPage())
            content.append("</a>");
        }else if(tokeName.equalsIgnoreCase("last")){
          if(pageNo < listResult.getTotalPage())
            content.append("<a href=\"").append(indexFileName).append("_")
                .append( listResult.getTotalPage()).append( ".htm\">");
        }else if(tokeName.equalsIgnoreCase("last$")){
          if(pageNo < listResult.getTotalPage())
            content.append("</a>");
        }
      }
    }
    return content.toString();
  }

  /**
   * 以分页的方式输出数据
   * @param listResult ListResult
   * @param pageNo int
   * @param content StringBuffer
   */
  private void _showPagination(ListResult listResult,int pageNo,StringBuffer content){
    //输出分页
    content.append("  <tr>\r\n");
    content.append("    <td>\r\n");
    content.append(
      "     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
    content.append("       <tr class=\"rs2\">\r\n");
    content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
    // The label shows the result's current page, while the link states below use the pageNo
    // argument taken from the request.
    content.append("           第&nbsp;").append(listResult.getCurrentPage()).append(
        "&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(listResult.getTotalPage()).
        append(
        "&nbsp;页\r\n");
    content.append("        </td>\r\n");
    content.append("        <td width=\"52\" valign=\"bottom\">");

    // On page 1 or below, "first" and "previous" are plain text instead of links.
    if(pageNo <= 1)
      content.append("首&nbsp;页");
    else{
      content.append("<a href=\"").append(this.indexFileName).append("_1").append(".htm\">")
          .append( "首&nbsp;页</a>");
    }
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    if(pageNo <= 1)
      content.append("上一页");
    else{
      content.append("<a href=\"").append(this.indexFileName).append("_")
          .append( pageNo - 1).append( ".htm\">")
          .append( "上一页</a>");
    }
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    // At or beyond the last page, "next" and "last" are plain text; an empty result with 0 total
    // pages and pageNo 1 makes all four labels plain.
    if(pageNo >= listResult.getTotalPage())
      content.append("下一页");
    else{
      content.append("<a href=\"").append(this.indexFileName).append("_")
          .append( pageNo + 1).append( ".htm\">")
          .append( "下一页</a>");
    }
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    if(pageNo >= listResult.getTotalPage())
      content.append("末&nbsp;页");
    else{
      content.append("<a href=\"").append(this.indexFileName).append("_")
          .append( listResult.getTotalPage()).append( ".htm\">")
          .append("末&nbsp;页</a>");
    }
    content.append("</td>");

    content.append("      </tr>");
    content.append("    </table>");
    content.append("   </td>");
    content.append("  </tr>\r\n");

  }

  /**
   * Returns an input tag left open for the caller to add attributes and the closing ">"; any code
   * other than 1 to 4 returns null.
   */
  private String getFormControlType(int type){
    String typeStr = null;
    switch(type){
      case 1:
        typeStr = "<input class=\"rd\" type=\"radio\"";
        break;
      case 2:
        typeStr = "<input class=\"ck\" type=\"checkbox\"";
        break;
      case 3:
        typeStr = "<input type=\"text\" class=\"ip\"";
        break;
      case 4:
        typeStr = "<input type=\"hidden\"";
        break;
    }
    return typeStr;
  }

  /**
   * Resolves type-6 template tokens through the component.
   */
  private String getVariableValue(String name){
    return this.component.getVariableValue(name);
  }
}
