/*
 * Renders one query list component as HTML. The constructor turns the incoming request into a form
 * action URL and a set of hidden inputs. doQueryByNormal then runs the query through
 * UserDataManager and checks field permissions. It renders either a built-in table
 * (showQueryResult) or a compiled list unit from ObjectCache (showQueryResultByUnit), depending on
 * unitId. Hidden query and delete forms, a shared iframe and assistant JavaScript are written into
 * tailHtml rather than the returned markup; the caller collects them through getTailHtml.
 * setListObjectPara and setDataManager must be called before doQueryByNormal.
 */
package net.gartania.engine.control.unit;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ListField;
import net.gartania.engine.ListFieldEvent;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectBean;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 数据列表中间控制类
 * </p>
 * <p>
 * Description:它对数据列表进行控制
 * </p>
 */
public class QueryListUnit implements I_QueryListUnit {
  /**
   * Kept from construction. generateDelForm uses its attributes to emit the shared iframe once,
   * showDirectPagination checks its type, and createQueryAssisUnit reads the "assis" parameter
   * from it.
   */
  private I_ValuesObject myRequest = null;

  /**
   * Switched on by validFieldPermission when a field has a URL operation, or by showQueryResult
   * when a title column is a radio or checkbox. Once true, the renderers call generateDelForm
   * before generateQueryForm.
   */
  private boolean isNeedDeleteForm = false;

  private UserDataManager udm = null;

  /**
   * Always taken from listObjectPara in setListObjectPara, so the two stay paired; field index j
   * means the same column in both.
   */
  ListObject listObject = null; // 数据列表对象

  ListObjectPara listObjectPara = null; // 数据列表参数对象

  /**
   * Built once in the constructor as "gettemplate.jsp?" plus the kept query parameters. Used as
   * the action of the frmQuery_ forms and passed to Tools.showPagination.
   */
  private String action = null;

  private String name = null; // 查询列表的名称（对应JS变量）

  /**
   * -1 selects the built-in table in showQueryResult; any other value is looked up in ObjectCache
   * as a DataListHtmlUnit.
   */
  private int unitId = -1; // 对应的数据列表单元的ID

  private DataListComponent component = null; // 数据列表控件

  /**
   * Filled by doQueryByNormal and read only by showQueryResultByUnit; showQueryResult works with
   * its own local ListFieldEvent instead.
   */
  private ListFieldEvent fieldEvent = null;

  /**
   * When above zero, showQueryResultByUnit pads the output with empty loop units up to this many
   * records.
   */
  private int limitRows = 0; // 多区域的应用中限定每个区域显示的记录数目

  /**
   * Grows across calls and is never cleared here, so every generate* call adds another form to
   * what getTailHtml returns.
   */
  private StringBuffer tailHtml = new StringBuffer();

  /**
   * Starts as the configured content encoding and is handed to each QueryListContext built in
   * doQueryByNormal.
   */
  private String encoding = Configuration.getInstance().getContentEncoding();

  /**
   * Fully qualified class name. It is instantiated by reflection on every servlet-backed query,
   * and the class must implement I_TemplateAction.
   */
  private String afterActionClass = null;

  /**
   * 构造函数
   *
   * @param request I_ValuesObject
   */
  public QueryListUnit(I_ValuesObject request, DataListComponent component) {
    this.myRequest = request;
    this.name = component.getComponentName();
    this.component = component;
    // getQueryString may also fill formElements as a side effect. Any posted parameter missing
    // from the URL query string thus later becomes a hidden input in generateQueryForm.
    StringBuffer buf = new StringBuffer("gettemplate.jsp?").append(this.
        getQueryString(request));
    this.action = buf.toString();
  }

  /**
   * 设置编码
   *
   * @param encoding String
   */
  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }

  public void setAfterActionClass(String afterActionClass) {
    this.afterActionClass = afterActionClass;
  }

  public void setUnitId(int unitId) {
    this.unitId = unitId;
  }

  /**
   * Makes sure the assistant JavaScript is appended to tailHtml at most once, however often
   * getTailHtml is called.
   */
  boolean isAppendOtherTail = false;

  public StringBuffer getTailHtml() {
    // qaueryAssis is created lazily when a template variable starting with v_assis is resolved.
    // The script therefore appears only if that happened before this call.
    if (this.qaueryAssis != null && !isAppendOtherTail) {
      tailHtml.append("\r\n").append(this.qaueryAssis.getJsFunction());
      isAppendOtherTail = true;
    }
    return tailHtml;
  }

  public void setLimitRows(int limitRows) {
    this.limitRows = limitRows;
  }

  /**
   * 把查询串的参数提出相应的参数
   *
   * @param request I_ValuesObject
   * @return String
   */
  private String getQueryString(I_ValuesObject request) {
    // A null value object gives an empty query string. A MapObject goes down the map path, and any
    // other value is treated as an HttpServletRequest.
    Object obj = request.getValueObject();
    if (obj == null) {
      return "";
    }
    if (obj instanceof MapObject) {
      return getQueryString1(request);
    }
    return getQueryString0( (HttpServletRequest) obj);
  }

  /**
   * Hidden inputs for parameters that came in the request body rather than the URL query string.
   * Built while the constructor runs and emitted by generateQueryForm.
   */
  private StringBuffer formElements = null;

  @SuppressWarnings("unchecked")
private String getQueryString0(HttpServletRequest request) {
    Enumeration enums = request.getParameterNames();
    StringBuffer queryStringBuf = new StringBuffer();
    String value;
    String pName;
    // The leading "&" lets every parameter, including the first, be matched as "&name=". For
    // example, "a=1&b=2" becomes "&a=1&b=2". With no query string, StringBuffer appends "null", so
    // no "&name=" matches and every kept parameter goes to formElements.
    String temp = new StringBuffer("&").append(request.getQueryString()).
        toString();

    while (enums.hasMoreElements()) {
      pName = (String) enums.nextElement();
      // Paging and sort values are left out because generateQueryForm writes its own hidden fields
      // with these names; keeping them would post duplicates.
      if (pName.equals("totalPage") || pName.equals("currentPage") ||
          pName.equals("otherSortField")) {
        continue;
      }
      value = request.getParameter(pName);
      // Blank values are dropped, except year, month, day and week, which are kept even when
      // empty.
      if (value.equals("")) {
        if (!pName.equals("year") && !pName.equals("month") &&
            !pName.equals("day") && !pName.equals("week")) {
          continue;
        }
      }
      // 不在查询串中的参数作为隐藏表单元素提交
      if (temp.indexOf(new StringBuffer("&").append(pName).append("=").toString()) == -1) {
        if (formElements == null) {
          formElements = new StringBuffer();
        }
        formElements.append("<input type=\"hidden\" name=\"").append(pName).append(
            "\" value=\"").append(StringTools.toHtmlElementValue(request.
            getParameter(pName))).append("\">\r\n");
        continue;
      }

      // The separator goes only between pairs, so a=1 and b=2 give "a=1&b=2". getParameter returns
      // just the first value of a multi-valued parameter.
      if (queryStringBuf.length() > 0) {
        queryStringBuf.append("&");
      }
      queryStringBuf
          .append(new StringBuffer(pName).append("=").append(StringTools.
                                                             toHtmlElementValue(
                request.getParameter(pName))).toString());
    }
    return queryStringBuf.toString();
  }

  /**
   * getQueryString1
   *
   * @param request I_ValuesObject
   * @return String
   */
  private String getQueryString1(I_ValuesObject request) {
    // Map-backed requests keep only keys that also appear as "&key=" in the request's query
    // string. Unlike the servlet path, nothing goes into formElements, blank values are not
    // filtered, and values are not passed through toHtmlElementValue.
    String pName;
    HashMap maps = (HashMap) request.getValueObject();
    if (maps == null) {
      return "";
    }
    Set enum1 = maps.keySet();
    Iterator iterator = enum1.iterator();
    StringBuffer queryStringBuf = new StringBuffer();
    String temp = new StringBuffer("&").append(request.getQueryString()).
        toString();
    // The order of pairs follows the HashMap key set, so it is not tied to the order in which the
    // parameters arrived.
    while (iterator.hasNext()) {
      pName = (String) iterator.next();
      // 判断是否是参数
      if (temp.indexOf(new StringBuffer("&").append(pName).append("=").toString()) ==
          -1) {
        continue;
      }
      if (queryStringBuf.length() > 0) {
        queryStringBuf.append("&");
      }
      queryStringBuf.append(new StringBuffer(pName).append("=").append(
          request.getParameter(pName)).toString());
    }
    return queryStringBuf.toString();
  }

  /**
   * 设置查询的数据及查询条件
   */
  public void setListObjectPara(ListObjectPara listObjectPara) {
    this.listObjectPara = listObjectPara;
    // listObject is always derived here; doQueryByNormal and every renderer dereference both
    // fields without null checks.
    this.listObject = this.listObjectPara.getListObject();

  }

  /**
   * 数据库管理器
   *
   * @param udm UserDataManager
   */
  public void setDataManager(UserDataManager udm) {
    // doQueryByNormal calls makeQuery and getConnection on this without a check, while
    // validFieldPermission tolerates it being null.
    this.udm = udm;
  }

  /**
   * 读取查询数据
   *
   * @return MessageObject
   */
  public MessageObject doQueryByNormal(I_ValuesObject request) {
    // Reads paging and sort input, builds a QueryListContext, runs the query and stores
    // [listObject, listResult] as the message storage. It then checks field permissions, runs the
    // optional after-action, merges context values and renders. Any failure sets code -1 and the
    // exception message instead of HTML.
    MessageObject mo = new MessageObject();
    String currentPage = request.getParameter("currentPage");
    int pageNo = 1;
    ListResult listResult = null;
    String otherSortField = request.getParameter("otherSortField");
    // A missing or blank otherSortField becomes "", so the equals check below never sees null from
    // the request side.
    if (StringTools.isBlankStr(otherSortField)) {
      otherSortField = "";
    }
    // The requested page is applied only for list style 1. Non-integer input or other styles leave
    // the page already held by listObjectPara. Values below 1 clamp to 1, so "0" or "-3" both give
    // page 1.
    if (StringTools.isInteger(currentPage)) {
      if (listObjectPara.getListStyle() == 1) {
        pageNo = Integer.parseInt(currentPage, 10);
        if (pageNo < 1) {
          pageNo = 1;
        }
        listObjectPara.setCurrentPage(pageNo);
      }
    }
    try {
      // The request's sort is taken only when the parameter object has no sort yet, so an existing
      // sort field wins over the posted one.
      if (listObjectPara.getOtherSortField().equals("")) {
        listObjectPara.setOtherSortField(otherSortField);
      }

      // The context is attached before makeQuery. showStatisticRow and getVariableValue later read
      // its "$count_" entries through listObjectPara.getContext().
      QueryListContext context = new QueryListContext(listObject, request,
          component.getTemplatePara());
      context.setEncoding(this.encoding);
      listObjectPara.setContext(context);

      // 执行查询操作
      listResult = udm.makeQuery(listObjectPara);
      context.setListResult(listResult);
      context.setConnection(udm.getConnection());
      // Storage layout: index 0 holds the list definition and index 1 the query result.
      Object[] obj = new Object[2];
      obj[0] = listObject;
      obj[1] = listResult;
      mo.setStorage(obj);

      // Permissions are computed only for servlet-backed requests and only while fieldEvent is
      // null. validFieldPermission returns null when no radio or checkbox field exists, so in that
      // case it runs again on every call.
      if (this.fieldEvent == null && request.getType() == I_ValuesObject.TYPE_REQUEST) {
        fieldEvent = validFieldPermission( (HttpServletRequest) request.
                                          getValueObject());
      }

      // The template context may be null. For the after-action, a fresh TemplateContext is then
      // built from the servlet request and its session's servlet context, using the udm
      // connection.
      TemplateContext _context = component.getTemplatePara().getContext();

      if (this.afterActionClass != null && request.getType() == I_ValuesObject.TYPE_REQUEST) {
        // Loading or instantiating the class is repeated on every call. Any failure falls to the
        // outer catch, so no HTML is rendered.
        I_TemplateAction _action = (I_TemplateAction) Class.forName(
            this.afterActionClass).newInstance();
        if (_context == null) {
          HttpServletRequest req = (HttpServletRequest) request.getValueObject();
          _context = new TemplateContext(req, null, req.getSession().
                                         getServletContext(), component.getTemplatePara());
          _context.setConn(udm.getConnection());
        }
        _context.setListResult(listResult);
        _context.setListObjectPara(listObjectPara);
        _action.execute(_context);
      }

      // Values that the after-action or template placed in its context map are copied into the
      // QueryListContext, so the renderers can resolve them.
      if (_context != null && _context.getContextMap().size() > 0) {
        context.putAll(_context.getContextMap());
      }

      // Rendering failures are caught separately from query failures. Both end with code -1, but
      // here the storage already holds the query result.
      try {
        if (unitId == -1) {
          mo.setMessage(showQueryResult(request, listResult).toString());
        }
        else {
          mo.setMessage(showQueryResultByUnit(request, listResult).toString());
        }
      }
      catch (Exception ex1) {
        ex1.printStackTrace();
        mo.setCode( -1);
        mo.setMessage(ex1.getMessage());
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
      mo.setCode( -1);
      mo.setMessage(ex.getMessage());
    }
    return mo;
  }

  /**
   * 根据用户的权限来设置单元的状态
   *
   * @param request HttpServletRequest
   * @return ListFieldEvent
   */
  private ListFieldEvent validFieldPermission(HttpServletRequest request) {
    // rightBit starts at 3 for each field; XOR with 2 leaves 1 when the link check fails. A field
    // failing the view check skips the link, form-control, delete-form and setRightBit steps
    // below.
    int[] rightBit = new int[listObject.length()];
    int formControl = 0;

    ListFieldEvent fieldEvent = null;

    Connection conn = null;
    if (this.udm != null) {
      // A null udm gives a null connection to Tools.isAccessByExpression.
      conn = udm.getConnection();
    }

    for (int j = 0; j < listObject.length(); j++) {
      rightBit[j] = 3;
      // 判断整个字段对象是否具有显现权限
      if (listObject.get(j).isViewAccessByRole() &&
          !Tools.isAccessByExpression(listObject.get(j), request, 1, conn)) {
        rightBit[j] = 0;
      }
      else {
        // 判断链接是否具有显现权限
        if (listObject.get(j).isLinkAccessByRole() &&
            !Tools.isAccessByExpression(listObject.get(j), request, 2, conn)) {
          rightBit[j] = rightBit[j] ^2;
        }
        // Radio and checkbox fields (controls 1 and 2 in getFormControlType) are collected into
        // one ListFieldEvent; the renderers append its JavaScript.
        formControl = listObject.get(j).getFormControl();
        if (formControl == 2 || formControl == 1) {
          if (fieldEvent == null) {
            fieldEvent = new ListFieldEvent();
          }
          fieldEvent.add(listObject.get(j));
        }
        // The first field with a URL operation turns on the delete form and names it "frmDel_"
        // plus the component name. For example, "list1" gives "frmDel_list1", which
        // generateDelForm uses as the form name.
        if (!isNeedDeleteForm && listObject.get(j).getUrlOpration() != null) {
          isNeedDeleteForm = true;
          this.listObjectPara.setFormPrefix(new StringBuffer("frmDel_").append(
              this.name).toString());
        }
        listObjectPara.get(j).setRightBit(rightBit[j]);
      }
    }
    if (fieldEvent != null) {
      // The event's id mark is the component name, the same prefix used in the control ids
      // "name_index".
      fieldEvent.setIdMark(this.name);
    }
    return fieldEvent;

  }

  /**
   * 显示数据列表模板项的结果
   *
   * @param request I_ValuesObject
   * @param listResult ListResult
   * @return StringBuffer
   */
  private StringBuffer showQueryResultByUnit(I_ValuesObject request,
                                             ListResult listResult) throws
      Exception {
    // Fills a compiled list unit in three phases: first tokens once, loop tokens per record, then
    // last tokens. Padding and trailing pagination are added as needed. A missing unit, or one
    // with state 0, returns red error markup and a console message instead.
    ObjectCache cache = ObjectCache.getInstance();
    DataListHtmlUnit dh = (DataListHtmlUnit) cache.getHtmlUnit(unitId);
    ArrayList _list = null;

    int pageNo = listObjectPara.getCurrentPage();
    StringBuffer content = new StringBuffer();
    int formControl = 0;
    // Pagination is shown for list style 1, or whenever a pagination style id is configured.
    boolean isShowPagination = listObject.getListStyle() == 1 ||
        listObjectPara.getPaginationId() > 0;
    int x = 0, y = 0;
    int index = 0;

    if (dh == null) {
      content.append("<font color=\"red\">ERROR: 指定的数据列表单元不存在</font>");
      System.out.println(new StringBuffer("表单运行错误：模板[ID:").append(this.
          component.getTemplatePara().getTemplate().getTemp_Id()).append("]查询数据列表部件[").
                         append(this.component.getCnName()).append("]对应的数据列表单元不存在")
                         .toString());
      return content;
    }
    else if (dh.getState() == 0) {
      content.append("<font color=\"red\">ERROR: 数据列表单元[<b>").append(dh
          .getUnitName()).append("</b>]未编译</font>");
      System.out.println(new StringBuffer("表单运行错误：模板[ID:").append(this.
          component.getTemplatePara().getTemplate().getTemp_Id()).append("]查询数据列表部件[").
                         append(this.component.getCnName()).append("]对应的数据列表单元未编译").
                         toString());
      return content;
    }

    // The hidden forms are written only outside multi-area use. The delete form is added to
    // tailHtml before the query form.
    if (!component.isMultiArea()) { // 是否在多区域情况中使用
      if (isNeedDeleteForm) {
        this.generateDelForm(listObject, listObjectPara.getTemp_Id());
      }
      this.generateQueryForm(listResult, pageNo); //生成查询表单
    }

    if (fieldEvent != null) {
      content.append(fieldEvent.getJavaScriptEvent());
    }

    // Token types follow the switch: 0 is literal text, 6 a variable, 100 a pagination
    // placeholder. Header and footer variables resolve with lineNumber 1, so a "v_or?a:b" variable
    // there yields b.
    if (dh.getFirstToken() != null) { // 第一部分
      _list = dh.getFirstToken();
      for ( x = 0; x < _list.size(); x++) {
        NodeUnit nu = (NodeUnit) _list.get(x);
        switch (nu.getType()) {
          case 0: // 普通字符
            content.append(nu.getValue());
            break;
          case 6: // 变量
            content.append(this.getVariableValue(nu.getValue(), listResult, 1));
            break;
          case 100: // 分页
            if (isShowPagination) {
              this.showPagination(listResult, content, pageNo, true);
            }
            break;
          default:
            break;
        }
      }
    }

    // 列表信息
    y = 0;
    // r tracks the position within a group of getNextCount records and starts at 1. skipLine
    // counts records printed without a row number, so later numbers close the gap.
    int r = 1, skipLine = 0;

    // A type 99 token advances i inside the inner loop, so one pass over the loop tokens can
    // consume several records. "break rows" leaves both loops when the result runs out partway
    // through a group.
    rows:
    for ( int i = 0; i < listResult.length(); i++) {
      if (dh.getLoopToken() != null) {
        y = 0;
        ListObjectBean lob = listResult.get(i);
        _list = dh.getLoopToken();
        for ( x = 0; x < _list.size(); x++) {
          NodeUnit nu = (NodeUnit) _list.get(x);
          switch (nu.getType()) {
            case 0: // 普通字符
              content.append(nu.getValue());
              break;
            case 4: // 表单部分
              // getIndex(y) maps the y-th field slot of the token to a column. y restarts at 0 for
              // each new record.
              index = nu.getIndex(y);
              // When the template has more slots than the record has columns, a filler space is
              // written without advancing y.
              if (index >= lob.length()) { // 按照假定字段小于实际字段情况进行补空
                content.append("&nbsp;");
                break;
              }
              // A column without view right still advances y, so the next slot maps to the
              // following column.
              if (!listObjectPara.get(index).isHaveViewRight()) {
                content.append("&nbsp;");
                y++;
                break;
              }
              formControl = lob.get(index).getFormControl();
              if (formControl > 0 && formControl != 99) {
                this.showNextFormControl(lob, formControl, content, index);
                // A hidden input (control 4) decrements x, so the same token runs again with the
                // next y. The hidden field thus takes no visible slot; for example, slot x=5 at
                // y=2 being hidden leaves x at 5 with y=3.
                if (formControl == 4) {
                  x--;
                }
              }
              else {
                content.append(lob.get(index).getLinkInfo());
              }
              y++;
              break;
            case 6: // 变量
              if (nu.getValue().equalsIgnoreCase("v_no")) {
                if (lob.isShowRowIndex()) {
                  // The row number counts across pages. For example, i=4, skipLine 1, pageSize 20
                  // and page 3 give 5-1+40 = 44.
                  content.append(i + 1 - skipLine +
                      listObjectPara.getPageSize() * (pageNo - 1));
                }
                else {
                  content.append("&nbsp;");
                  skipLine++;
                }
              }
              else {
                // Passing the zero-based i means "v_or?a:b" yields a on the first record, b on the
                // second, and so on.
                content.append(this.getVariableValue(nu.getValue(),
                    listResult, i)); // 获取变量值
              }
              break;
            // A record boundary inside the loop tokens: move to the next record and reset the slot
            // counter. r cycles back to 1 on reaching getNextCount; with getNextCount 3 it goes 1,
            // 2, then 1.
            case 99: // 是否新行的标识
              i++;
              if (i >= listResult.length()) {
                r++;
                break rows; // 跳出循环
              }
              y = 0;
              lob = listResult.get(i);
              r ++;
              if (r == dh.getNextCount()) {
                r = 1;
              }
              break;
            case 100:
              content.append(nu.getValue());
              break;
            default:
              break;
          }
        }
      } // end loop
    }

    // 判断是否需要有多余的行
    if (dh.getNextCount() > 1 && r > 1) {
      for (; r <= dh.getNextCount(); r++) {
        content.append(dh.getPureNextUnit(r-1));
      }
    }

    // 在多区域情况下，指定区域应显示的行数目问题
    if (this.limitRows > 0) {
      int p = 0;
      if (dh.getNextCount() > 1) {
        // With grouped records, the padding is counted in groups as ceil(limitRows/n) -
        // ceil(records/n). For example, limitRows 10, n 3 and 5 records give 4 - 2 = 2 empty
        // units.
        int _x = (this.limitRows - 1 + dh.getNextCount()) / dh.getNextCount();
        int _y = (listResult.length() - 1 + dh.getNextCount()) / dh.getNextCount();
        p = _x - _y;
      } else {
         // Without grouping, the padding is limitRows minus the record count; for example, 10 - 7
         // = 3. A zero or negative result adds nothing.
         p = this.limitRows - (listResult == null ? 0 : listResult.length());
      }
      for ( int t = 0; t < p; t++) {
        if (t == 0) {
          content.append("\r\n");
        }
        content.append(dh.getPureLoopUnit()).append("\r\n");
      }
    }

    // 第三部分
    if (dh.getLastToken() != null) {
      _list = dh.getLastToken();
      for ( x = 0; x < _list.size(); x++) {
        NodeUnit nu = (NodeUnit) _list.get(x);
        switch (nu.getType()) {
          case 0: // 普通字符
            content.append(nu.getValue());
            break;
          case 6: // 变量
            content.append(this.getVariableValue(nu.getValue(), listResult, 1));
            break;
          case 100: // 分页
            if (isShowPagination) {
              this.showPagination(listResult, content, pageNo, true);
            }
            break;
          default:
            break;
        }
      }
    }
    // A unit with no pagination placeholder still gets pagination appended at the end when paging
    // is on.
    if (dh.getPaginationCount() == 0 && isShowPagination) {
      this.showPagination(listResult, content, pageNo, true);
    }
    return content;
  }

  /**
   * 在查询控制模式中显示各种表单对象
   *
   * @param lob ListObjectBean
   * @param formControl int
   * @param content StringBuffer
   * @param y int
   */
  private void showNextFormControl(ListObjectBean lob, int formControl,
                                   StringBuffer content, int y) {
    // Writes only the opening input tag, built from getFormControlType plus attributes. For
    // example, name "list1", alias "t.price" and column 2 give id "list1_2" and name "t_price_2".
    if (y >= lob.length()) {
      return;
    }
    content.append(getFormControlType(formControl));
    content.append(" id=\"").append(name).append(new StringBuffer("_").
                                                 append(y).append("\" name=\"").
                                                 append(listObject.get(y).
        getFieldAlias().replace('.',
                                '_')).append("_").
                                append(y).append("\"").
                                toString());
    content.append(
                  " value=\"").append(lob.get(y).getListFieldValue()).
        append("\"");
    content.append(">");
  }

  /**
   * 显示查询结果
   *
   * @param request I_ValuesObject
   * @return StringBuffer
   */
  private StringBuffer showQueryResult(I_ValuesObject request,
                                       ListResult listResult) throws Exception {
    // Builds the default markup: an outer table, an optional title row, then a queryTab table.
    // That table holds a header row with sort handlers and select-all boxes, one row per record,
    // and an optional statistics row. Hidden forms and pagination follow.
    int pageNo = listObjectPara.getCurrentPage();
    StringBuffer content = new StringBuffer();
    int sortMethod = -1;
    int formControl = 0;
    // Each text box (control 3) across all rows gets the next tab index, so the first three get
    // 10, 11 and 12.
    int tabIndex = 10;
    ListFieldEvent fieldEvent = null;
    boolean isShowPagination = listObject.getListStyle() == 1 ||
        listObjectPara.getPaginationId() > 0;
    content.append(
        "<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
    if (listObject.isShowMainTitle()) {
      // 主标题
      content.append("  <tr>\r\n");
      content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">").
          append(listObject.getListName()).append("</td>\r\n");
      content.append("  </tr>\r\n");
    }
    // 表格部分
    content.append("<tr>\r\n");
    content.append("<td>\r\n");

    if (listResult != null) {
      content.append(
          "<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");

      // 是否显示字段的标题项目
      content.append("<tr class=\"rsTitle\">")
          .append(
          (listObject.getShowSequence() == 1 && listObject.isShowColumnTitle()) ?
          "<td class=\"csTitle\" noWrap align=\"center\" width=\"32\">序号</td>" : "");
      content.append("\r\n");
      // Permissions are recomputed here for servlet requests. This sets the right bits that
      // isHaveViewRight reads below.
      if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
        fieldEvent = validFieldPermission( (HttpServletRequest) request.
                                          getValueObject());
      }

      // The loop condition contains isShowColumnTitle, so with titles off no header cells are
      // written, although the rsTitle row is still opened and closed.
      for ( int j = 0; listObject.isShowColumnTitle() && j < listObject.length();
          j++) { // 显示标题
        if (listObjectPara.get(j).isHaveViewRight()) {
          sortMethod = -1;
          formControl = listObject.get(j).getFormControl();
          if (formControl == 4) {
            continue; // 不显示隐藏表单对象
          }
          // A radio or checkbox column forces the delete form and sets sortMethod to -2. That
          // keeps it out of the sort handler and the arrow image.
          if (formControl == 2 || formControl == 1) { // 复选框, 单选框
            this.isNeedDeleteForm = true;
            sortMethod = -2; // 多选标识记录

            content.append("<td").append(
                " class=\"csTitle\"").
                append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
          }
          else {
            content.append("<td").append(
                " class=\"csTitle\"").
                append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
          }
          // Only aliases containing a dot get a reSort handler. When the current sort matches the
          // alias, a sort ending in " desc" sets sortMethod 1 and omits the third argument. Any
          // other matching sort sets 0 and passes 1. An unmatched column gets the handler without
          // a third argument.
          if (listObject.get(j).getFieldAlias().indexOf(".") != -1 &&
              sortMethod != -2) { // 字段可以进行排序
            // 当前排序字段以" desc"结尾表示降序，否则为升序
            if (isIncludeMatch(listObjectPara.getOtherSortField(),
                               listObject.get(j).getFieldAlias())) {
              if (listObjectPara.getOtherSortField().toLowerCase().endsWith(
                  " desc")) {
                sortMethod = 1;
                content.append(" style=\"cursor:pointer\" onclick=\"reSort('frmQuery_").
                    append(name).append("','").append(listObject.get(j).
                    getFieldAlias()).append("')\""); // 降序
              }
              else {
                sortMethod = 0; // 升序
                content.append(" style=\"cursor:pointer\" onclick=\"reSort('frmQuery_").
                    append(name).append("','").append(listObject.get(j).
                    getFieldAlias()).append("', 1)\"");
              }
            }
            else {
              content.append(" style=\"cursor:pointer\" onclick=\"reSort('frmQuery_").
                  append(name).append("','").append(listObject.get(j).
                  getFieldAlias()).append("')\"");
            }
          }
          // doWithCheckBox supplies the ">" that closes the opening td tag, followed by the title
          // text.
          content.append(doWithCheckBox(listObject.get(j), j)); // 如果是checkBox,则进行特别处理
          if (sortMethod >= 0) { // 显示选择符
            // Only a matched sort column gets an image, either simg/sort0.gif or simg/sort1.gif.
            content.append("<img src=\"simg/sort").append(sortMethod).append(
                ".gif\">");
          }
          content.append("</td>");
        }
      }
      content.append("</tr>\r\n");
      // 数据列表的内容
      for ( int i = 0; i < listResult.length(); i++) {
        // (i+1)%2 alternates row classes, starting with rs1, then rs0.
        content.append("<tr").
            append(" class=\"rs" + (i + 1) % 2 + "\">");
        if (listObject.getShowSequence() == 1) {
          // The sequence number counts across pages; for example, pageSize 15 on page 2 starts at
          // 16.
          content.append("<td").
              append(" class=\"cs" + (i + 1) % 2 + "\" noWrap>").append(i + 1 +
              listObjectPara.getPageSize() * (pageNo - 1)).append("</td>");
        }
        // Columns come from the result row. The permission check uses the same index into
        // listObjectPara.
        for ( int j = 0; j < listResult.get(i).length(); j++) {
          if (!listObjectPara.get(j).isHaveViewRight()) {
            continue;
          }
          formControl = listResult.get(i).get(j).getFormControl();
          if (formControl > 0 && formControl != 99) { // 不是对象（99）
            // Hidden inputs (control 4) are written without a td, so they take no table cell.
            if (formControl != 4) {
              content.append("<td").append(
                  " class=\"cs" + (i + 1) % 2 + "\">");
            }
            content.append(getFormControlType(formControl));
            content.append(
                " id=\"").append(name).append("_").append(j).append(
                "\" name=\"");
            content.append(listObject.get(j).getFieldAlias().replace(
                '.', '_')).append("_").append(j).append("\"");
            content.append(" value=\"").append(listResult.get(i).get(j).
                                               getListFieldValue()).append("\"");
			if (formControl == 3) {
			    content.append(" tabIndex=\"").append(tabIndex++).append("\"");
			}
            content.append(">");
            if (formControl != 4) {
              content.append("</td>");
            }
          }
          else {
            // Plain columns (control 0 or 99) show the field's link info, with noWrap added when
            // the field's noWrap is 1.
            content.append("<td").append(
                " class=\"cs" + (i + 1) % 2 + "\"").
                append(listResult.get(i).get(j).getNoWrap()==1?" noWrap":"").
                                                       append(">").
                append(listResult.get(i).get(j).
                       getLinkInfo()).append("</td>");
          }
        }
        content.append("</tr>\r\n");
      } // end for i

      // 数据列表统计的内容 ,如果具有统计方法的行
      if (listObject.getStatMethod() > 0) {
        this.showStatisticRow(content, listResult.length(),
                              listResult.getTotalRecord());
      }
      content.append("</table>\r\n");
    }
    content.append("   </td>\r\n");
    content.append("</tr>\r\n");

    // Outside multi-area use, pagination is placed inside the outer table as its own row, so
    // _showPagination is told not to add a table.
    if (!component.isMultiArea()) {
      if (isNeedDeleteForm) {
        this.generateDelForm(listObject, listObjectPara.getTemp_Id());
      }
      this.generateQueryForm(listResult, pageNo); //生成查询表单
      if (isShowPagination) {
        // 分页按钮的信息
        this.showPagination(listResult, content, pageNo, false);
      }
    }
    content.append("</table>\r\n");
    if (fieldEvent != null) {
      content.append(fieldEvent.getJavaScriptEvent());
    }
    return content;
  }

  /**
   * 显示统计的内容信息
   *
   * @param content StringBuffer
   * @param i int
   * @param totalRecord long
   */
  private void showStatisticRow(StringBuffer content, int i,
                                long totalRecord) {
    // i is the number of data rows, so the totals row continues the row-class alternation; after 3
    // rows it gets rs0.
    String value = null;
    ListObject listObject = listObjectPara.getListObject();
    QueryListContext context = listObjectPara.getContext();
    content.append("<tr").
        append(" class=\"rs" + (i + 1) % 2 + "\">");
    if (listObject.getShowSequence() == 1) {
      content.append("<td").
          append(" class=\"cs" + (i + 1) % 2 + "\" noWrap>合计</td>");
    }
    for ( int j = 0; j < listObject.length(); j++) {
      if (listObjectPara.get(j).isHaveViewRight()) {
        int formControl = listObject.get(j).getFormControl();
        if (formControl == 4) {
          continue; // 不显示隐藏表单对象
        }

        value = null;
        // Method 1 shows the overall record count. Method 2 shows the raw "$count_j" context
        // value, unformatted, unlike getVariableValue. Any other method leaves the cell blank.
        if (listObject.get(j).getStatMethod() == 1) { // 记录总数
          if (!listObjectPara.get(j).isHaveViewRight()) {
            value = "&nbsp;";
          }
          else {
            value = String.valueOf(totalRecord);
          }
        }
        else if (listObject.get(j).getStatMethod() == 2) { // 字段合计值
          Object o = context.get(new StringBuffer("$count_").append(j).toString());
          if (o != null && listObjectPara.get(j).isHaveViewRight()) {
            value = String.valueOf(o);
          }
          else {
            value = "&nbsp;";
          }
        }
        else {
          value = "&nbsp;"; // 不作统计
        }
        content.append("<td").
            append(" class=\"cs" + (i + 1) % 2 + "\" noWrap>").append(value).
            append("</td>");
      }
    }
    content.append("</tr>");
  }

  /**
   * 生成删除表单
   */
  private void generateDelForm(ListObject list, int temp_Id) {
    // The hidden post form targets the frmQueryDelete iframe. It carries the list id, the template
    // id, the name of this list's query form, and empty fieldAlias and ids inputs for scripts to
    // fill.
    StringBuffer delForm = new StringBuffer();
    delForm.append("<form name=\"").append(listObjectPara.getFormPrefix()).
        append("\" target=\"frmQueryDelete\" style=\"display:none\" method=\"post").append(
        "\">\r\n")
        .append("<input type=\"hidden\" name=\"").append("fieldAlias").append(
        "\"><input type=\"hidden\" name=\"list_Id\" value=\"")
        .append(list.getId()).append("\">\r\n");
    delForm.append("<input type=\"hidden\" name=\"temp_Id\" value=\"")
        .append(
        temp_Id).append("\">\r\n");

    delForm.append("<input type=\"hidden\" name=\"").append("deleteFormmName").
        append("\" value=\"");
    delForm.append("frmQuery_").
        append(name).
        append("\"><input type=\"hidden\" name=\"").append("ids");
    delForm.append("\"></form>");
    // The "delForm" request attribute makes sure only the first list on a request emits the
    // iframe; every later delete form reuses it.
    if (myRequest.getAttribute("delForm") == null) {
      delForm.append(
          "\r\n<iframe src=\"blank.htm\" name=\"frmQueryDelete\" style=\"display:none\"></iframe>");
      myRequest.setAttribute("delForm", "delForm");
    }
    tailHtml.append(delForm.toString());
  }

  /**
   * 重置checkBOx的全选处理方式
   *
   * @param field ListField
   * @param index int
   * @return String
   */
  private String doWithCheckBox(ListField field, int index) {
    // The returned text always starts by closing the td tag. For a checkbox column whose title
    // contains "#####", the first occurrence becomes a select-all box. For example, title "#####",
    // name "list1" and index 0 give a 25-wide cell with a box calling selectAll on "list1_0".
    String prefix = ">";
    if (field.getFormControl() == 2 && field.getListItemName().indexOf("#####") != -1) {
      if (field.getListItemName().equals("#####")) {
        prefix = " width=\"25\">";
      }
      return new StringBuffer(prefix).append(field.getListItemName().replaceFirst("#####",
          new StringBuffer(
          "<input type=\"checkbox\" onclick=\"selectAll(document.all['").
          append(name).append("_").append(index).
          append("'], this.checked)\">").toString())).toString();
    }
    return new StringBuffer(prefix).append(field.getListItemName()).toString();
  }

  /**
   * 直接显示分页对象
   *
   * @param listResult ListResult
   */
  private void showDirectPagination(ListResult listResult) {
    // Used for list style 2, which has no paging form. Only servlet requests get a minimal
    // frmQuery_ form, carrying just the sort field. It is written when the built-in table shows
    // titles or a delete form is needed.
    if ((this.unitId == -1 && listObject.isShowColumnTitle()) ||
        isNeedDeleteForm) {
      if (myRequest.getType() == I_ValuesObject.TYPE_REQUEST) { //模板运行模式
        tailHtml.append("<form name=\"frmQuery_").
            append(name).append("\" style=\"display:none\" method=\"post\" action=\"").
            append(action).
            append(
            "\"").
            append(">\r\n");

        tailHtml
            .append("<input type=\"hidden\" name=\"otherSortField\" value=\"")
            .append(
            StringTools.toHtmlElementValue(listObjectPara.getOtherSortField())).append("\">\r\n");
        tailHtml.append("</form>\r\n");
      }
    }
  }

  /**
   * 对指定的内容加入分页信息
   *
   * @param listResult ListResult
   * @param content StringBuffer
   */
  private void showPagination(ListResult listResult, StringBuffer content,
                              int pageNo, boolean addHtmlTable) {
    // A pagination id of zero or less uses the built-in markup. Otherwise the cached style is
    // rendered by Tools.showPagination with this list's form name and action; a missing style, or
    // one with state 0, is shown as a red error.
    if (this.listObjectPara.getPaginationId() <= 0) {
      this._showPagination(listResult, pageNo, content, addHtmlTable);
    }
    else {
      ObjectCache cache = ObjectCache.getInstance();
      PaginationHtmlUnit phu = (PaginationHtmlUnit) cache.getHtmlUnit(this.
          listObjectPara.getPaginationId());
      if (phu == null) {
        content.append("<font color=\"red\">ERROR: 指定的分页样式不存在</font>");
      }
      else if (phu.getState() == 0) {
        content.append("<font color=\"red\">ERROR: 指定的分页样式[<b>").append(phu.
            getUnitName())
            .append("</b>]未编译</font>");
      }
      else {
        content.append(Tools.showPagination(listResult, listObjectPara, phu,
                                            new StringBuffer("frmQuery_").
                                            append(this.name).toString(),
                                            this.action));
      }
    }
  }

  /**
   * 生成表单对象(查询控件)
   *
   * @param listResult ListResult
   */
  private void generateQueryForm(ListResult listResult, int pageNo) {
    // The hidden names totalPage, currentPage and otherSortField match those skipped in
    // getQueryString0. Reposting the form therefore sends each only once, together with the
    // carried formElements.
    if (this.listObjectPara.getListStyle() == 2) {
      this.showDirectPagination(listResult);
    }
    else {
      tailHtml.append("<form name=\"frmQuery_").
          append(name).append(
          "\" style=\"display:none\" method=\"post\" action=\"").append(action).
          append(
          "\"").
          append(">\r\n");
      tailHtml.append(
                     "<input type=\"hidden\" name=\"totalPage\" value=\"").append(
          listResult.
          getTotalPage()).append("\">\r\n");

      tailHtml.append(
                     "<input type=\"hidden\" name=\"currentPage\" value=\"").
          append(pageNo).append("\">\r\n");
      tailHtml.append(
          "<input type=\"hidden\" name=\"otherSortField\" value=\"").append(
          StringTools.toHtmlElementValue(listObjectPara.
          getOtherSortField())).append("\">\r\n");
      if (this.formElements != null) {
        tailHtml.append(this.formElements);
      }
      tailHtml.append("</form>\r\n");
    }
  }

  /**
   * 显示分页内容
   * @param listResult ListResult
   * @param pageNo int
   * @param content StringBuffer
   */
  private void _showPagination(ListResult listResult, int pageNo,
                               StringBuffer content, boolean addHtmlTable) {
    // The "page X of Y" text uses listResult.getCurrentPage(). The links call goPage on frmQuery_
    // plus the name; for example, page 3 of 5 links to pages 1, 2, 4 and 5. The drop-down lists
    // every page and selects pageNo.
    if (addHtmlTable) {
      content.append(
          "<table width=\"100%\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");
    }
    content.append("  <tr>\r\n");
    content.append("    <td>\r\n");
    content.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
    content.append("       <tr class=\"rs2\">\r\n");
    content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
    content.append("           第&nbsp;").append(listResult.getCurrentPage()).

        append("&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(
        listResult.
        getTotalPage()).append("&nbsp;页\r\n");
    content.append("        </td>\r\n");
    content.append("        <td width=\"52\" valign=\"bottom\">");
    // 首页
    if (pageNo <= 1) {
      content.append("首&nbsp;页");
    }
    else {
      content.append("<a href=\"javascript:goPage('frmQuery_").
          append(name).append("',1);\">首&nbsp;页</a>");
    }
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    // 上一页
    if (pageNo <= 1) {
      content.append("上一页");
    }
    else {
      content.append("<a href=\"javascript:goPage('frmQuery_").
          append(name).append("',").append(listResult.getCurrentPage() - 1).
          append(");\">上一页</a>");
    }
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    // 下一页
    if (pageNo >= listResult.getTotalPage()) {
      content.append("下一页");
    }
    else {
      content.append("<a href=\"javascript:goPage('frmQuery_").
          append(name).append("',").append(listResult.getCurrentPage() + 1).
          append(
          ");\">下一页</a>");
    }
    content.append("</td>");

    content.append("<td width=\"52\" valign=\"bottom\">");
    // 末页
    if (pageNo >= listResult.getTotalPage()) {
      content.append("末&nbsp;页");
    }
    else {
      content.append("<a href=\"javascript:goPage('frmQuery_").
          append(name).append("',").append(listResult.getTotalPage()).
          append(
          ");\">末&nbsp;页</a>");
    }
    content.append("</td>");

    content.append("<td valign=\"bottom\">\u81F3<select onchange=\"javascript:goPage('frmQuery_").
        append(name).append("',this.options[this.selectedIndex].value);\">");

    for ( int i = 1; i <= listResult.getTotalPage(); i++) {
      content.append(
          "     <option  value=\"").append(i).append("\"").append(pageNo == i ?
          " selected" : "").append(">").append(i).append("</option>\r\n");
    }
    content.append("</select>页</td>");
    content.append("      </tr>");
    content.append("    </table>");
    content.append("   </td>");
    content.append("  </tr>\r\n");
    if (addHtmlTable) {
      content.append("\r\n</table>");
    }
  }

  /**
   * 控件代码
   *
   * @param type int
   * @return String
   */
  private String getFormControlType(int type) {
    // Returns an unclosed input tag so callers can append id, name, value and ">". Only codes 1 to
    // 4 map to a tag; any other code returns null.
    String typeStr = null;
    switch (type) {
      case 1: // 单选框
        typeStr = "<input class=\"rd\" type=\"radio\"";
        break;
      case 2: // 复选框
        typeStr = "<input class=\"ck\" type=\"checkbox\"";
        break;
      case 3: // 编辑框
        typeStr = "<input type=\"text\" class=\"ip\"";
        break;
      case 4:
        typeStr = "<input type=\"hidden\"";
        break;
      default:
        break;
    }
    return typeStr;
  }

  /**
   * 判断字段是否包含在排序子符中
   *
   * @param str1 String
   * @param str2 String
   * @return boolean
   */
  private boolean isIncludeMatch(String str1, String str2) {
    // Matches when str1 starts with str2 and str2 ends exactly where str1's first space is, or at
    // its end if there is no space. For example, "t.price desc" matches "t.price" (7 = 7) but not
    // "t.pri" (5 ≠ 7); an empty str1 never matches.
    if (str1.equals("")) {
      return false;
    }
    int len = str2.length();
    int index = str1.indexOf(" ");
    if (index == -1) {
      index = str1.length();
    }
    if (str1.startsWith(str2)) {
      if (len == index) {
        return true;
      }
      return false;
    }
    return false;
  }

  /**
   * Makes sure createQueryAssisUnit runs once per instance, even when it finds no assistant.
   */
  private boolean isAssisInit = false;
  private QueryAssisUnit qaueryAssis = null;

  private void createQueryAssisUnit(ListResult result) {
    // The assistant id comes from the constructor's request; when it is blank, qaueryAssis stays
    // null.
    String assisId = myRequest.getParameter("assis");
    if (!StringTools.isBlankStr(assisId)) {
      this.qaueryAssis = QueryAssisUnit.getQueryAssisUnit(listObject, result,
          this.udm, assisId);
      if (this.qaueryAssis != null) {
        this.qaueryAssis.listObjectPara = listObjectPara;
      }
    }
    isAssisInit = true;
  }

  /**
   * 解析数据列表模板单元中的内置变量，如（$V_count_1,$V_or?么:啥）
   *
   * @param name String
   * @param result ListResult
   * @return String
   */
  private String getVariableValue(String name, ListResult result,
                                  int lineNumber) {
    Object o;
    // V_total returns the overall record count from the result.
    if (name.equalsIgnoreCase("V_total")) {
      return String.valueOf(result.getTotalRecord());
    }
    if (name.toLowerCase().startsWith("v_count_")) {
      QueryListContext context = listObjectPara.getContext();
      // The 8 characters of "v_count_" are skipped, so "V_count_3" reads column 3. A non-numeric
      // suffix throws, which doQueryByNormal reports with code -1.
      int index = Integer.parseInt(name.substring(8));
      o = context.get(new StringBuffer("$count_").append(index).toString());
      if (o != null && listObjectPara.get(index).isHaveViewRight()) {
        // The total is formatted with column N's precision and thousands flag; a missing total or
        // no view right gives a blank.
        return StringTools.getFormatFloatValue(String.valueOf(o),
                                               listObjectPara.get(index).
                                               getPrecision(),
                                               listObjectPara.get(index).
                                               isShowByThousand());
      }
      else {
        return "&nbsp;";
      }
    }
    if (name.toLowerCase().startsWith("v_or?")) {
      // 处理行的选择
      int pos1 = name.indexOf("?"), pos2 = name.indexOf(":");
      // "?" must come before ":". An odd lineNumber returns the text after ":", an even one the
      // text between, so "V_or?a:b" gives b for 1 and a for 2.
      if (pos1 != -1 && pos2 != -1 && pos2 >= pos1) {
        int o1 = lineNumber % 2;
        return o1 == 1 ? name.substring(pos2 + 1) : name.substring(pos1 + 1, pos2);
      }
      else {
        return "";
      }
    }
    if (name.toLowerCase().startsWith("v_assis")) { // 处理输入提示功能
      if (!isAssisInit) {
        this.createQueryAssisUnit(result);
      }
      if (this.qaueryAssis == null) {
        return "<font color=\"red\">错误：指定的查询辅助输入映射未定义</font>";
      }
      return this.qaueryAssis.getAssisValueString(lineNumber);
    }
    // Any other name is resolved by the owning component.
    return component.getVariableValue(name);
  }

}
