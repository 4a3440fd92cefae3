/*
 * Renders a paged list of database rows as an HTML table in which each cell shows one or more
 * images plus a title, optionally linked. doInitAttribute parses the component attributes once
 * into fields: link mode, layout, the "more" link, alignment and title length. doView then
 * configures a Pagination whose SQL comes from getSelectSql, fetches the rows and hands the cursor
 * to showMultiLine. showMultiLine builds each cell through getListTitleHtml, which combines
 * getImageHtml and getTitleContent. rsd must be set before any cell is built, and paramField
 * (filled by getParamField during init) must be set before getSelectSql runs.
 */
package net.gartania.engine.control;

import java.io.File;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.Pagination;
import net.gartania.engine.SimpleListField;
import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Title: 动态图文信息模块</p>
 * <p>Description: 以列表方式动态显示库内图文信息，包括图片显示以及文字显示，简要介绍文章标题长度控制，链接地址转向</p>
 */
public class PicTextManager extends BaseComponent {

  /**
   * Initial rows per page for lineNumber; listStyle[0] can override it in setPagination.
   */
  private static final int DEFAULT_LINES = 8;
  private static final int DEFAULT_CHAR_SIZE = 30;
  /**
   * The numeric picAlign attribute is used directly as an index into this array, so 0 gives "left"
   * and 4 gives "baseline".
   */
  private static final String[] picAlign={"left","right","top","center","baseline"};
  /**
   * Evaluated once when the class loads; getFileContentUrl uses it to pick the viewer URL for BLOB
   * images.
   */
  private static final boolean isWeblogic = Configuration.getInstance().getWebServer().equals("weblogic");
  /**
   * The three link modes stored in showContnetMethod: no link, a static showPage with parameters,
   * or a URL read from a column.
   */
  private int SHOW_NOT_SETTING=0;
  private int SHOW_FROM_PAGE=1;
  private int SHOW_FROM_FIELD=2;
  /**
   * Created anew on each doView; getOtherScriptCode reads it, so it only works after doView has
   * run.
   */
  private Pagination pagination=null;

  private String tableName;
  private String picFieldList;
  private String pictureAlign;
  private String titleField;
  private String filter;
  private String sortField;
  private String showPage;
  private String parameter;
  private String listParam;
  private String title;
  private String pictureAttr;
  private String titleCss;
  private String scrollParam;
  private String more;
  /**
   * Default text of the "more" link; parts of the more attribute can replace it, turn it into an
   * icon, or combine it with one.
   */
  private String moreText="更多...";
  /**
   * Either empty or a ready-made ' target="..."' fragment taken from the fifth part of the more
   * attribute.
   */
  private String moreTarget="";
  private String cssStyle;
  private String mainStyle;
  private String dataListStyle;

  /**
   * Comma-joined names taken from the <$name$> placeholders in parameter; getSelectSql adds them
   * to the select list so their values can be read per row.
   */
  private String paramField = null;		//链接参数字段
  private int eachColumnNumber = 1;		//每行分割数目
  /**
   * Rows per page; -1 lets the inner row loop of showMultiLine run without a row limit.
   */
  private int lineNumber = DEFAULT_LINES;		//分段分栏列表链接行数定义
  /**
   * Positional parts of ListParam: [0] rows, [1] columns, [2] title width limit, [3] table width,
   * [4] table height, [5] link target.
   */
  private String[] listStyle=null;		//多分栏显示 用列显示行数，每列图片及文字的间隔等
  private String[] fields=null;		//分解后的图片字段
  private String[] callParamFromField=null;   //分解后的页面追加参数字段
  /**
   * Column whose value is used as the whole link URL when showPage has the form <$column$>.
   */
  private String showPageField=null;	//根据字段内容连接对应页面
  int showContnetMethod=SHOW_NOT_SETTING;		//是否是字段内容为链接页面
  /**
   * Metadata of the current result set, set in doView; getValue and getImageHtml read column types
   * from it.
   */
  private ResultSetMetaData rsd=null;
  
  /**
   * -1 turns truncation off; a value above 50 also switches titles to inline text without a link
   * and forces left image alignment.
   */
  int intLimitLineChars = DEFAULT_CHAR_SIZE;		//列表上文字显示的大小
  /**
   * -1 means no explicit alignment; it stays -1 when picAlign is blank or not numeric.
   */
  int pAlign = -1;		    //图像排列对齐方式
  private String showTarget="";
  
  /**
   * Parts separated by ";"; the first part is skipped, and each later part is
   * "label,fieldName,type,operator,default".
   */
  private String queryField=null;		//查询字段设置
  private String pagePara=null;		//分页参数
  
  /**
   * Real path of the application URL with a trailing separator; when the container cannot map it,
   * the value is null and BLOB images get an empty src.
   */
  private String appDir=null;  //应用文件目录

  protected void doInitAttribute(String attrs) throws Exception{
    tableName = getAttribute("tableName");//表名称
    picFieldList = getAttribute("picFieldList");//图像字段（逗号分隔）
    pictureAlign = getAttribute("picAlign");//图片排列
    titleField = getAttribute("titleField");//标题字段
    filter = getAttribute("filter");//查询条件
    sortField = getAttribute("sortField");//排序字段
    showPage = getAttribute("showPage");//链接页面
    parameter = getAttribute("parameter");//链接页面带的参数
    listParam = getAttribute("ListParam");//多栏显示参数等
    title = getAttribute("title");//设置区域标题
    scrollParam = getAttribute("scrollParam");//滚动参数
    more = getAttribute("more");//设置更多链接
    // The more attribute is "url;icon;iconSide;text;target". For example,
    // "list.jsp;more.gif;1;More;_blank" leaves more="list.jsp", moreText="More" followed by the
    // icon on the right, and moreTarget=' target="_blank"'.
    if(!StringTools.isBlankStr(more)){
      String[]tempMore=more.split(";");
      more=tempMore[0];
      // A text part of "#" empties moreText, so the next block shows the icon alone.
      if(tempMore.length>3&&!StringTools.isBlankStr(tempMore[3])){
        if(!tempMore[3].equals("#"))
          moreText=tempMore[3];
        else moreText="";
      }
      // The icon is combined only when the icon part is non-blank; an empty moreText at this point
      // means an icon-only link.
      if(tempMore.length>1&&!StringTools.isBlankStr(tempMore[1])){
        if(moreText.equals(""))moreText=new StringBuffer("<img src=\"").append(tempMore[1]).append("\" border=\"0\">").toString();
        else{
          boolean isIconLeft=true;
          // An iconSide of "1" puts the icon after the text; any other value keeps it before the
          // text.
          if(tempMore.length>2&&tempMore[2].equals("1"))isIconLeft=false;
          if(isIconLeft)
            moreText=new StringBuffer("<img src=\"").append(tempMore[1]).append("\" border=\"0\">&nbsp;")
                    .append(moreText).toString();
            else moreText=new StringBuffer(moreText).append("<img src=\"").append(tempMore[1]).append("\" border=\"0\">").toString();
        }
      }
      if(tempMore.length>4&&!StringTools.isBlankStr(tempMore[4]))
        moreTarget=new StringBuffer(" target=\"").append(tempMore[4]).append("\"").toString();
    }
    cssStyle = getAttribute("cssStyle");//样式
    mainStyle = getAttribute("mainStyle");//主title样式
    pictureAttr = getAttribute("pictureAttr");//图片样式
    titleCss = getAttribute("titleCss");//title标题样式
    dataListStyle = getAttribute("listStyle");//列表数据的样式
    queryField = getAttribute("queryField");//查询字段设置
    pagePara = getAttribute("pagePara");//分页参数
    
    // dataListStyle now holds a ready attribute fragment (a class or style), which later code
    // appends directly inside tags.
    if(!StringTools.isBlankStr(dataListStyle)) dataListStyle = getDataListCssStyle();
    if(!StringTools.isBlankStr(listParam))listStyle=listParam.split(",");

    // Each name becomes one image per cell in getImageHtml, while the raw string is also used as
    // the start of the select list.
    fields = picFieldList.split(",");

    // A showPage such as "<$URL$>" takes each row's link from column URL; any other non-blank
    // value is used as a static page plus parameters.
    if(!StringTools.isBlankStr(showPage)){   //设置连接页面
      int temp_int1 = -1;
      int temp_int2 = -1;
      temp_int1 = showPage.indexOf("<$");
      temp_int2 = showPage.indexOf("$>");
      if(temp_int1 != -1 && temp_int2 != -1 && temp_int2 > temp_int1 ){
        showPageField = showPage.substring(temp_int1+2,temp_int2);
        showContnetMethod=SHOW_FROM_FIELD;
      }
      else showContnetMethod=SHOW_FROM_PAGE;
      // Placeholders in parameter are collected only in static-page mode, because the column mode
      // takes the whole URL from one field.
      if(showContnetMethod==SHOW_FROM_PAGE)
        callParamFromField=getParamField();    //设置动态页面参数
    }

    if(listStyle!=null){
      // The check accepts "-1" to disable truncation, but it also accepts "30%"; parseInt then
      // throws and the default width is kept.
      if(listStyle.length >= 3 && isInteger(listStyle[2],-1)){
        try{
          intLimitLineChars = Integer.parseInt(listStyle[2],10);
        }catch(Exception e){}
      }
      // listStyle[5] becomes the target attribute of row links.
      if(listStyle.length >= 6 && !StringTools.isBlankStr(listStyle[5]))
        showTarget=new StringBuffer(" target=\"").append(listStyle[5]).append("\"").toString();
    }

    // A non-numeric value is caught and pAlign stays -1.
    if(!StringTools.isBlankStr(pictureAlign)){
      try{
        pAlign = Integer.parseInt(pictureAlign,10);
      }catch(Exception e){}
    }
  }

  /***
   * 生成动态页面内容获取字段
   * @return String[]
   */
  private String[] getParamField(){
    // Scans parameter for <$name$> pairs. For example, "id=<$ID$>&t=<$TYPE$>" returns
    // {"ID","TYPE"} and sets paramField to "ID,TYPE"; an opening marker without a closing one
    // stops the scan.
    StringBuffer fields = new StringBuffer();

    // A blank parameter leaves paramField null, so getSelectSql adds no parameter columns.
    if(StringTools.isBlankStr(parameter)){ return null;}
    int t1 = -1;
    int t2 = -1;

    t1 = parameter.indexOf("<$");
    while(t1 >= 0){
      t2 = parameter.indexOf("$>",t1);
      if(t2!=-1){
        if(fields.length() > 0) fields.append("\r\n");
        fields.append(parameter.substring(t1+2,t2));
      }
      else break;    //没有结束标记
      t1 = parameter.indexOf("<$",t2);
    }
    // Side effect: getSelectSql depends on this joined list.
    paramField = fields.toString().replaceAll("\r\n",",");

    return fields.length() > 0 ? fields.toString().split("\r\n") : null;
  }

  /***
   *  表单提交后续处理
   * @param application ServletContext
   * @param request HttpServletRequest
   * @param response HttpServletResponse
   * @throws Exception
   */
  public void doPost(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{

  }

  /**
   * 取表单组件界面html
   *
   * @return String
   */
  public String doView(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception {
    // Builds the whole HTML for one render and rebuilds the pagination each time, so it picks up
    // the current request's page and query values.
    StringBuffer   content =null;
    ResultSet rsList=null;
    ServletContext _application=null;
    I_ValuesObject  _request=null;
    // Without a servlet request, values come from the inherited parameterValues map, and the
    // servlet context comes from that map.
    if(request!=null){
      _request=new RequestObject(request);
      _application=application;
    }else{
      _request=new MapObject(parameterValues);
      _application=((MapObject)_request).getServletContext();
    }

    // Both checks run at render time rather than at init, so a missing attribute only fails when
    // the component is shown.
    if (StringTools.isBlankStr(tableName)){
      throw new Exception("没有设置数据库表");
    }
    if(StringTools.isBlankStr(picFieldList))
      throw new Exception("没有设置图片字段");
    
    appDir = _application.getRealPath(Configuration.getInstance().getAppUrl());
    // The trailing separator lets getImageSrc append "temp" directly.
    if(appDir != null && !appDir.endsWith(File.separator)) appDir = new StringBuffer(appDir).append(File.separator).toString();

    content =new StringBuffer();
    //***分页功能***
    pagination=Pagination.getInstance(_request);
    setPagination(_request,response,pagination);
    rsList=pagination.getResultSet(conn);
    // Must be set before showMultiLine, because cell rendering reads column types from it.
    rsd=rsList.getMetaData();
    // next() places the cursor on the first row; showMultiLine renders the current row before
    // advancing.
    if (rsList.next()) {
      content.append(showMultiLine(_request,rsList));
    }else{
      // An empty result produces a message and pager only when both queryField and pagePara are
      // set; otherwise the content stays empty.
      if(!StringTools.isBlankStr(queryField)&&!StringTools.isBlankStr(pagePara))
        content.append("<div class=\"noRecord\">没有符合条件的记录").append(new StringBuffer(pagination.getPageListHtml(_request,null)).append("</div>").toString());
    }
    // The marquee wraps the content even when it is empty; getMarquee supplies only the opening
    // tag.
    if(!StringTools.isBlankStr(scrollParam))
      content.insert(0,getMarquee()).append("</Marquee>");
    return content.toString();
  }

  private void setPagination(I_ValuesObject request,HttpServletResponse response,Pagination pagination){
    String []arrTemp=(String [])null;
    String []fieldAttr=null;
    SimpleListField []fields=null;
    int pageSize=1;
    int intCurrentPage=1;

    // The page defaults to 1 when currentPage is missing or not an integer.
    String currentPage=request.getParameter("currentPage");
    if(StringTools.isInteger(currentPage))
      intCurrentPage=Integer.parseInt(currentPage,10);

    // lineNumber and eachColumnNumber are instance fields, so values set here persist and
    // showMultiLine uses them for layout.
    if(listStyle!=null&&!StringTools.isBlankStr(listStyle[0])&&isInteger(listStyle[0],-1))
      lineNumber=Integer.parseInt(listStyle[0],10); //设置显示条数
    if(listStyle!=null&&listStyle.length>1&&!StringTools.isBlankStr(listStyle[1])
       &&isInteger(listStyle[1]))
      eachColumnNumber=Integer.parseInt(listStyle[1],10); //设置列数
    // Rows fetched per page equal rows times columns; for example, 4 rows and 2 columns give 8
    // records.
    pageSize=lineNumber*eachColumnNumber;

    pagination.setComponentName(name);
    pagination.setPageListPara(pagePara);

    if(!StringTools.isBlankStr(queryField)){
      arrTemp=queryField.split(";");
      // The leading part of queryField is skipped, so n ";"-separated entries after it yield n
      // search fields.
      fields=new SimpleListField[arrTemp.length-1];
      for(int j=1;j<arrTemp.length;j++){
        // Indexes 0 to 4 are all read, so each entry needs five comma-separated parts even when
        // the default is empty; the limit of 5 keeps any commas in the default value.
        fieldAttr=arrTemp[j].split(",",5);
        fields[j-1]=SimpleListField.getInstance();
        fields[j-1].setFieldCnName(fieldAttr[0]);
        fields[j-1].setFieldName(fieldAttr[1]);
        if(StringTools.isInteger(fieldAttr[2]))
          fields[j-1].setFieldType(Integer.parseInt(fieldAttr[2],10));
        fields[j-1].setOperator(fieldAttr[3]);
        if(!StringTools.isBlankStr(fieldAttr[4]))
          fields[j-1].setDefaultValue(fieldAttr[4]);
        // The field's current value is read from the request parameter of the same name, so
        // submitted search values carry through paging.
        if(!StringTools.isBlankStr(fieldAttr[1]))
          fields[j-1].setFieldValue(request.getParameter(fieldAttr[1]));
      }
      pagination.setQueryField(fields);
    }
    pagination.setPageParameter(1,intCurrentPage,pageSize);
    // Requires paramField and showPageField to be set already, so the columns needed for links are
    // selected.
    pagination.setBaseSql(getSelectSql());
    if(!StringTools.isBlankStr(sortField)) pagination.setOrderFields(sortField);
  }
  
  private String getMoreString(){
    return more!=null?more:"";
  }

  /**
   * 取css样式字符串
   * @return String
   */
  private String getCssStyle() {
    // A value containing "style...=" is inserted as written; otherwise it is treated as a class
    // name. For example, "red" gives ' class="red"' and 'style="color:red"' is kept as given.
    if (StringTools.isBlankStr(cssStyle)) return "";

    if (Pattern.matches("^.*style.*=.+$", cssStyle.toLowerCase())) {
      return new StringBuffer(" ").append(cssStyle).toString();
    } else {
      return new StringBuffer(" class=\"").append(cssStyle).append("\"").toString();
    }
  }

  private String getMainCssStyle(){
    if (StringTools.isBlankStr(mainStyle)) return "";

    if (Pattern.matches("^.*style.*=.+$", mainStyle.toLowerCase())) {
      return new StringBuffer(" ").append(mainStyle).toString();
    } else {
      return new StringBuffer(" class=\"").append(mainStyle).append("\"").toString();
    }
  }

  /**
   * Called once from doInitAttribute, which stores the resulting fragment back into dataListStyle.
   */
  private String getDataListCssStyle(){
    if (StringTools.isBlankStr(dataListStyle)) return "";

    if (Pattern.matches("^.*style.*=.+$",dataListStyle.toLowerCase())) {
      return new StringBuffer(" ").append(dataListStyle).toString();
    } else {
      return new StringBuffer(" class=\"").append(dataListStyle).append("\"").toString();
    }
  }

  /**
   * Converts a column to text according to its JDBC type from rsd; SQL NULL yields null for text
   * and CLOB columns but "0" for INTEGER, since getInt returns 0. Any type not listed throws.
   */
  private String getValue(int index,ResultSet rs)throws Exception{
    int type=rsd.getColumnType(index);

    switch(type){
      case Types.CHAR:
      case Types.LONGVARCHAR:
      case Types.VARCHAR: return rs.getString(index);
      case Types.DATE:
      case Types.TIME:
      case Types.TIMESTAMP:  return StringTools.dateToString(rs.getDate(index),false);
      case Types.CLOB:
                           Clob clob=rs.getClob(index);
                           if(clob!=null)
                            return Tools.readFromClob(clob);
                           else return null;
      case Types.DOUBLE:  return new StringBuffer().append(rs.getDouble(index)).toString();
      case Types.NUMERIC: return new StringBuffer().append(rs.getLong(index)).toString();
      case Types.INTEGER: return new StringBuffer().append(rs.getInt(index)).toString();
      default: throw new Exception("定义的列表字段在限制范围之外");
    }
  }

  /**
   * Lays out cells from the current row onward, eachColumnNumber per table row. The outer loop
   * keeps starting new row groups until the cursor is exhausted, so every fetched row gets
   * rendered. For example, with 5 rows, 2 columns and 4 lines: rows hold cells 1-2, 3-4, then 5
   * plus one empty padding cell, and colSpan becomes 2.
   */
  private StringBuffer showMultiLine(I_ValuesObject request,ResultSet rs)throws Exception{
    StringBuffer content=new StringBuffer();
    int columns=0;
    int x=0;
    int y=0;
    boolean isEnd=false;
    int colSpan=0;

    while(!isEnd){
      for(x=0;(lineNumber==-1||x<lineNumber)&&!isEnd;x++){
        content.append("<tr>");
        for(y=0;y<eachColumnNumber;y++){   //列循环
          content.append(new StringBuffer("<td").append(getCommomCssStyle(titleCss)).
                         append(">").toString());
          content.append(getListTitleHtml(rs));

          content.append("</td>");
          // Advances after each cell; the caller has already positioned the cursor on the first
          // row.
          if(!rs.next()){
            isEnd=true;
            break;
          }
        }

        if(isEnd){
          // Padding runs only when more than one line is allowed; with a single line the last row
          // is left short and colSpan matches its cell count.
          if(y<eachColumnNumber-1&&(lineNumber>1||lineNumber==-1)){
            for(;y<eachColumnNumber-1;y++)
              content.append("<td></td>");
          }
          // y is the index of the last filled or padded cell, so y+1 is the width that header and
          // footer rows span.
          colSpan=y+1;
        }

        content.append("</tr>\n");
      }
    }
    if(colSpan==0) colSpan=eachColumnNumber;

    // With both more and title set, a header row holds the title on the left and the more link on
    // the right; with more alone, the link is added as a final right-aligned row; with title
    // alone, a header row holds only the title.
    if(content.length()>0&&!StringTools.isBlankStr(more)){
      if(!StringTools.isBlankStr(title))
        content.insert(0,new StringBuffer("<tr><td").append(getMainCssStyle()).
                       append(colSpan>1?new StringBuffer(" colspan=\"").append(colSpan).append("\"").toString():"").append("><table cellpadding=\"0\"").
                       append(" cellspacing=\"0\"><tr><td noWrap width=\"60%\" class=\"title\">").
                       append(getTitleHtml()).append("</td><td noWrap valign=\"bottom\" "+
                       "align=\"right\">").append("<a href=\"").append(getMoreString()).append("\"").append(moreTarget).
                       append(" class=\"more\">").append(moreText).append("</a></td></tr></table>").
                       append("</td></tr>\n").toString());
      else content.append(new StringBuffer("<tr><td align=\"right\"").
                          append(colSpan>1?new StringBuffer(" colspan=\"").append(colSpan).append("\"").toString():"").
                          append("><a href=\"").append(getMoreString()).append("\"").append(moreTarget).append(" class=\"more\">").
                          append(moreText).append("</a>&nbsp</td></tr>\n").toString());
    }else if(content.length()>0&&!StringTools.isBlankStr(title))
      content.insert(0,new StringBuffer("<tr><td").append(getMainCssStyle()).
                     append(colSpan>1?new StringBuffer(" colspan=\"").append(colSpan).append("\"").toString():"").
                     append(">").append(getTitleHtml()).append("</td></tr>\n").toString());
    // The pager row is added only when search fields are configured.
    if(content.length()>0&&!StringTools.isBlankStr(queryField))
      content.append(new StringBuffer("<tr><td").append(colSpan>1?new StringBuffer(" colspan=\"").append(colSpan).append("\"").
                     toString():"").append(">").append(pagination.getPageListHtml(request,null)).
                     append("</td></tr>\n").toString());
    // Width and height come from listStyle[3] and [4] as attributes, followed by the cssStyle
    // fragment.
    content.insert(0,new StringBuffer("<table cellpadding=\"0\" cellspacing=\"0\"").append(getListAreaHtml(1)).append(getCssStyle()).append(">\n").toString()).
            append("</table>");
    
    return content;
  }
 
  public String getOtherScriptCode() {
    // Relies on pagination, which only doView creates.
    if(!StringTools.isBlankStr(pagePara)) return pagination.getScript();
    else return "";
  }

  /**
   * Cuts text to intLimitLineChars width units, then passes it through StringTools.toHtmlString.
   * With limit 5, "abcdefg" becomes "abcde..."; "abcde" reaches exactly 5 units at its last
   * character, m is advanced past the end, and the text is kept whole without "...".
   */
  private String limitCharsNumber(String chars){
    int count=0;
    int m=0;
    int len=0;
    String content=null;

    if(chars==null) return null;

    // When even two units per character stays under the limit, no cut can be needed, so the scan
    // is skipped.
    if(intLimitLineChars==-1||chars.length()*2<intLimitLineChars) return StringTools.toHtmlString(chars);

    len=chars.length();

    while(m<len){  //限制长度
      count+=isChinese(chars.substring(m,m+1))?2:1;
      if(count<intLimitLineChars) m++;
      else {
        // The cut position m still includes the character that reached the limit, so
        // substring(0,m+1) keeps it.
        if(count>intLimitLineChars) count--;
        break;
      }
    }
    if(m==len-1) m++;
    content=m<len?new StringBuffer(chars.substring(0,m+1)).append("...").toString():chars;

    return StringTools.toHtmlString(content);
  }

  /**
   * 取区域css样式表
   * @param listMethod int listMethod=0 以css样式返回
   *                       listMethod=1 以属性返回
   * @return String
   */
  private String getListAreaHtml(int listMethod){
    // Only mode 1 (HTML attributes) is used here. For example, listStyle[3]="200" gives '
    // width="200"', and a missing or invalid part contributes nothing.
    String width=null;
    String height=null;

    if(listStyle!=null&&listStyle.length>=4&&isInteger(listStyle[3],0)){
      if(listMethod==0) width=new StringBuffer("width:").append(listStyle[3]).append("px;").toString();
      else if(listMethod==1) width=new StringBuffer(" width=\"").append(listStyle[3]).append("\"").toString();
    }
    if(listStyle!=null&&listStyle.length>=5&&isInteger(listStyle[4],0)){
      if(listMethod==0) height=new StringBuffer("height:").append(listStyle[4]).append("px;").toString();
      else if(listMethod==1) height=new StringBuffer(" height=\"").append(listStyle[4]).append("\"").toString();
    }

    if(width==null) width="";
    if(height==null) height="";
    if(listMethod==0){
      if(!StringTools.isBlankStr(new StringBuffer(width).append(height).toString()))
        return new StringBuffer(" style=\"").append(new StringBuffer(width).append(height)).append("\"").toString();
    }
    else if(listMethod==1){
      if(!StringTools.isBlankStr(new StringBuffer(width).append(height).toString()))
        return new StringBuffer(width).append(height).toString();
    }

    return "";
  }

  /**
   * 取title标题html
   *
   * @return String
   */
  private String getTitleHtml(){
    // A title that names a gif/jpg/png/bmp file and contains no <img tag is shown as an image; for
    // example, "news.gif" becomes <img src="news.gif" border="0">. Any other title is inserted as
    // raw HTML.
    if( !StringTools.isBlankStr(title) ){
      if( Pattern.matches(".+\\.((gif)|(jpg)|(png)|(bmp)).*",title.toLowerCase())
         && !Pattern.matches(".*<img.*",title.toLowerCase())){
            return new StringBuffer("<img src=\"").append(title).append("\" border=\"0\">").toString();
      }else return title;
    }
    return "";
  }

  /***
   * 取得列表项html（图片及标题）
   * @param rs ResultSet
   * @throws Exception
   * @return String
   */
  private String getListTitleHtml(ResultSet rs)throws Exception{
    int index=0;
    String url=null;
    String titleStr=null;
    String imageStr=null;
    String align=null;

    // In SHOW_NOT_SETTING mode url stays null, so neither the image nor the title gets a link.
    if(showContnetMethod>SHOW_NOT_SETTING){
      if(showContnetMethod==SHOW_FROM_FIELD){
        index=rs.findColumn(showPageField);
        url=getValue(index,rs);
        titleStr=getTitleContent(rs,url);
      }else{
        // Each <$name$> in the parameter template is replaced by the row value, with null becoming
        // empty. For example, showPage "detail.jsp", parameter "id=<$ID$>" and ID 7 give
        // "detail.jsp?id=7"; a showPage that already has "?" gets "&" instead.
        url=StringTools.ifNull(parameter);
        if(callParamFromField!=null){
          for(int j=0;j<callParamFromField.length;j++){
            index=rs.findColumn(callParamFromField[j]);
            url=url.replaceFirst(new StringBuffer("<\\$").append(callParamFromField[j]).append("\\$>").toString(),
                StringTools.ifNull(getValue(index,rs)));
          }
        }
        url=new StringBuffer(showPage).append(url.length()>0?(new StringBuffer((showPage.indexOf("?")!=-1)?"&":"?").append(url).toString()):"").toString();
        titleStr=getTitleContent(rs,url);
      }
    }else{
      url=null;
      titleStr=getTitleContent(rs,url);
    }
    // An explicit picAlign wins; otherwise a width limit above 50 selects left alignment so text
    // can flow beside the image, and any other case adds no align attribute.
    if(pAlign>=0)
      align=picAlign[pAlign];
    else{
      if(intLimitLineChars>50) align="left";
    }

    imageStr=getImageHtml(rs,align,url).toString();
    return new StringBuffer(imageStr).append(titleStr).toString();
  }

  /**
   * Returns one of four shapes. With a width limit above 50, it gives inline text, optionally in a
   * span, without a link even when url is set. Otherwise it gives a <br> followed by a link when
   * url exists, or by plain or span-wrapped text. A blank titleField yields "".
   */
  private String getTitleContent(ResultSet rs,String url)throws Exception{
    int index=0;

    if(StringTools.isBlankStr(titleField)) return "";

    index=rs.findColumn(titleField);
    if(intLimitLineChars>50)
      return StringTools.isBlankStr(dataListStyle)?
             limitCharsNumber(StringTools.ifNull(getValue(index,rs))):
             new StringBuffer("<span").append(dataListStyle).append(">").
             append(limitCharsNumber(StringTools.ifNull(getValue(index,rs)))).append("</span>").toString();
    else if(url!=null)
            return new StringBuffer("<br><a href=\"").append(toAttributeValue(url)).append("\"").append(showTarget).append(dataListStyle).append(">").
                   append(limitCharsNumber(StringTools.ifNull(getValue(index,rs)))).append("</a>").toString();
      else if(StringTools.isBlankStr(dataListStyle))
              return new StringBuffer("<br>").append(limitCharsNumber(StringTools.ifNull(getValue(index,rs)))).toString();
      else return new StringBuffer("<br><span").append(dataListStyle).append(">").
                  append(limitCharsNumber(StringTools.ifNull(getValue(index,rs)))).append("</span>").toString();
  }

  /**
   * Character columns hold an image path and are used as src; BLOB or LONGVARBINARY data is
   * written to a temp file by getImageSrc. The image is wrapped in the link only when there is no
   * title, since the title carries the link otherwise. Any other column type throws.
   */
  private StringBuffer getImageHtml(ResultSet rs,String align,String url) throws Exception{
    int index=0;
    int type=0;
    StringBuffer imgHtml=new StringBuffer();

    for(int x=0;x<fields.length;x++){
      index=rs.findColumn(fields[x]);
      type=rsd.getColumnType(index);
      if(type==Types.CHAR||type==Types.VARCHAR){
        if(StringTools.isBlankStr(titleField)&&url!=null)
        imgHtml.append(new StringBuffer("<a href=\"").append(toAttributeValue(url)).append("\"").append(showTarget).
                       append("><img").append(getCommomCssStyle(pictureAttr)).
                       append(" src=\"").append(toAttributeValue(StringTools.ifNull(rs.getString(index)))).append("\" border=\"0\"").
                       append(align==null?"":new StringBuffer("align=\"").append(align).append("\"").toString()).
                       append("></a>").toString());
         else
          imgHtml.append(new StringBuffer("<img").append(getCommomCssStyle(pictureAttr)).
                         append(" src=\"").append(toAttributeValue(StringTools.ifNull(rs.getString(index)))).append("\" border=\"0\"").
                         append(align==null?"":new StringBuffer("align=\"").append(align).append("\"").toString()).
                         append(">").toString());
      }else if(type==Types.BLOB||type==Types.LONGVARBINARY)
               if(StringTools.isBlankStr(titleField)&&url!=null)
                imgHtml.append(new StringBuffer("<a href=\"").append(toAttributeValue(url)).append("\"").append(showTarget).
                               append("><img").append(getCommomCssStyle(pictureAttr)).
                               append(" src=\"").append(getImageSrc(rs,index)).append("\" border=\"0\"").
                               append(align==null?"":new StringBuffer("align=\"").append(align).append("\"").toString()).
                               append("></a>").toString());
               else  imgHtml.append(new StringBuffer("<img").append(getCommomCssStyle(pictureAttr)).
                         append(" src=\"").append(getImageSrc(rs,index)).append("\" border=\"0\"").
                         append(align==null?"":new StringBuffer("align=\"").append(align).append("\"").toString()).
                         append(">").toString());
             else throw new Exception("图片字段只能是字符型及BLOB类型");
    }
    return imgHtml;
  }

  /**
   * Each call writes the BLOB to a new GUID-named file under appDir/temp and returns the viewer
   * URL with fn set to that GUID. It returns "" when appDir is null or the save reports failure.
   */
  private String getImageSrc(ResultSet rs,int index)throws Exception{
    String dir=null;
    String fileName=null;

    if(appDir==null) return "";
    
    dir=new StringBuffer(appDir).append("temp").toString();

    File tempDir=new File(dir);
    // Creates the temp directory on first use, so later saves have a target.
    if(!tempDir.exists()||!tempDir.isDirectory()){
      tempDir=new File(appDir);
      File newFile=new File(tempDir,"temp");
      newFile.mkdir();
    }
    fileName=new GUID().toString();

    if(Tools.saveBlobToFile(rs.getBlob(index),new StringBuffer(appDir).append("temp\\_").append(fileName).toString()))
      return new StringBuffer(getFileContentUrl()).append("?fn=").append(fileName).toString();
    else return "";
  }

  /**
   * Escapes the five characters that matter inside a double-quoted HTML attribute; for example,
   * a&b"c becomes a&amp;b&quot;c. null passes through as null.
   */
  private String toAttributeValue(String value){
    if(value==null) return null;
    StringBuffer buf=new StringBuffer(value.length());
    for(int i=0;i<value.length();i++){
      char c=value.charAt(i);
      switch(c){
        case '&': buf.append("&amp;"); break;
        case '<': buf.append("&lt;"); break;
        case '>': buf.append("&gt;"); break;
        case '"': buf.append("&quot;"); break;
        case '\'': buf.append("&#39;"); break;
        default: buf.append(c);
      }
    }
    return buf.toString();
  }

  private String getFileContentUrl(){
    if(isWeblogic)
      return "showfilecontent.show";
      else return "showfilecontent.jsp";
  }

  /**
   * The select list is picFieldList followed by the title, parameter and link columns when each is
   * set. For example: "select PIC,TITLE,ID from NEWS where filter". Ordering is left to
   * pagination.setOrderFields.
   */
  private String getSelectSql(){
    StringBuffer sqlBuf=new StringBuffer();
    sqlBuf.append(new StringBuffer("select ").append(picFieldList).
                                              append(StringTools.isBlankStr(titleField)?"":new StringBuffer(",").append(titleField).toString()).
                                              append(StringTools.isBlankStr(paramField)?"":new StringBuffer(",").append(paramField).toString()).
                                              append(StringTools.isBlankStr(showPageField)?"":new StringBuffer(",").append(showPageField).toString()).
                                              append(" from ").append(tableName).toString());
    if(!StringTools.isBlankStr(filter))
    sqlBuf.append(new StringBuffer(" where ").append(filter).toString());
    return sqlBuf.toString();
  }

  /***
   * 根据滚动参数生成Marquee起始标签
   * @return String
   */
  private String getMarquee(){
    // scrollParam is positional: direction, scrollDelay, width, height, border width, border
    // color, text color and background color; blank parts are skipped. For example, "up,100,,200"
    // gives direction, scrollDelay and height only. Hovering the mouse stops the scrolling.
    String[] scroll=null;
    StringBuffer marQuee=new StringBuffer("<Marquee onmouseover=\"this.stop()\" onmouseout=\"this.start()\"");
    StringBuffer style=new StringBuffer();

    if(!StringTools.isBlankStr(scrollParam)){
      scroll=scrollParam.split(",");
      for(int m=0;m<scroll.length;m++){
        switch(m){
          case 0: if(!StringTools.isBlankStr(scroll[m]))
                    marQuee.append(new StringBuffer(" direction=\"").append(scroll[m]).append("\"").toString());
                  break;
          case 1: if(!StringTools.isBlankStr(scroll[m]))
                    marQuee.append(new StringBuffer(" scrollDelay=\"").append(scroll[m]).append("\"").toString());
                  break;
          case 2: if(!StringTools.isBlankStr(scroll[m])&&isInteger(scroll[m],0))
                    marQuee.append(new StringBuffer(" width=\"").append(scroll[m]).append("\"").toString());
                  break;
          case 3: if(!StringTools.isBlankStr(scroll[m])&&isInteger(scroll[m],0))
                    marQuee.append(new StringBuffer(" height=\"").append(scroll[m]).append("\"").toString());
                  break;
          case 4: if(!StringTools.isBlankStr(scroll[m])&&isInteger(scroll[m]))
                    style.append(new StringBuffer("border-width:").append(scroll[m]).append("px;border-style:solid;").toString());
                  break;
          case 5: if(!StringTools.isBlankStr(scroll[m]))
                    style.append(new StringBuffer("border-color:").append(scroll[m]).append(";").toString());
                  break;
          case 6: if(!StringTools.isBlankStr(scroll[m]))
                    style.append(new StringBuffer("color:").append(scroll[m]).append(";").toString());
                  break;
          case 7: if(!StringTools.isBlankStr(scroll[m]))
                    style.append(new StringBuffer(" background-color:").append(scroll[m]).append(";").toString());
                  break;
        }
      }
      // All border and color parts are gathered into a single style attribute.
      if(style.length()>0) style.insert(0," style=\"").append("\"");
    }

    return marQuee.append(style).append(">").toString();
  }

  /**
   * 判断是否汉字
   * @param str 需判断的字符串
   * @return boolean
   */
  private boolean isChinese(String str){
    return Pattern.matches("[^\0-\u00ff]",str);
  }

  /***
   *  判断是否是整数
   * @return boolean
   */
  private boolean isInteger(String strNumber){
    // Accepts only unsigned digits, with no sign or percent.
    return Pattern.matches("^\\d+$",strNumber);
  }

  /***
   * 判断整数（可带%）
   * @param strNumber String
   * @param method int :-1 判断包括负数
   *                          其他 不包括负数
   * @return boolean
   */
  private boolean isInteger(String strNumber,int method){
    // Mode -1 also accepts a leading minus. Both modes accept trailing percent signs, so "50%"
    // passes even though Integer.parseInt rejects it.
    return (method==-1)?Pattern.matches("^-?\\d+\\%*$",strNumber):Pattern.matches("^\\d+\\%*$",strNumber);
  }
}
