/*
 * Builds the HTML result page for a query run from a static publishing page. The constructor reads
 * three required integer request parameters: the link column, the item column and the toolkit id.
 * setConnection must be called before any query. Each doQuery entry point loads the list
 * definition for a template, fills its condition fields, runs UserDataManager.makeQuery and
 * renders the rows with showQueryResult. Each row carries a checkbox whose value comes from the
 * link column and a hidden input holding the item column value. A hidden frmQuery form posting to
 * ACTION replays conditions, sort and page, so paging rebuilds this object from the same
 * parameters.
 */
package net.gartania.engine;

import java.sql.Connection;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.gartania.engine.node.context.QueryListContext;
import net.sylaria.common.RequestObject;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>Description: 发布工具箱使用的静态页带数据查询处理类</p>
 */

public class PublishDataQuery {
    /**
     * 复选框名称
     */
    public static final String CHK_QUERYSTRING      = "_queryString";
    /**
     * 通过JS动态指定定义在工具箱中与数据库相对应的字段
     */
    public static final String SYSTEM_FIELDID       = "system_FieldId";
    /**
     * 通过JS动态指定的用于显示在各栏目名称对应的toolkit中的定义栏目字段名称
     */
    public static final String ITEM_FIELDID         = "item_FieldId";

    /**
     * Name shared by every row's hidden input that holds the value of column itemIndex. Because
     * each row repeats the name, the posted values arrive as an array parallel to the checked
     * CHK_QUERYSTRING values.
     */
    public static final String ITEM_FIELDNAME       = "item_FieldName";
    public static final String ALL_QUERY_RESULT     = "all_query_result";

    /**
     * Request parameter read in the constructor. showPagination writes it back as a hidden field,
     * so a paging post constructs the next instance with the same toolkit.
     */
    public static final String TOOLKIT_ID           = "toolkit_id";

    /**
     * Template given at construction. It supplies the fields, access method and input parameters,
     * and setQueryTableValues and setQueryHiddenValues always look fields up here.
     */
    private Template template                              = null;
    /**
     * Null until setConnection is called. Each query hands it to the UserDataManager singleton
     * just before that manager is used.
     */
    private Connection conn                                = null;
    /**
     * Action of the hidden frmQuery form, so paging and re-sorting post back to this page with the
     * hidden fields.
     */
    public static final String ACTION = "publishlist.jsp";

    /**
     * Raw request from the constructor. showQueryResult reads currentPage from it, and
     * getAddFormElement echoes row-limit parameters from it.
     */
    private HttpServletRequest myRequest                   = null;
    /**
     * Wrapper built once from the same request, for the Tools helpers that build table objects and
     * limit conditions.
     */
    private RequestObject _request                         = null;

    /**
     * 定义在工具箱中与数据库相对应的字段分配的索引号
     */
    private int sysIndex                                   = -1;
    /**
     * 定义在工具箱中与具体显示的栏目字段名称分配的索引号
     */
    private int itemIndex                                  = -1;

    /**
     * 当前栏目对应的工具箱ID
     */
    private int toolKitId                                  = -1;

    /**
     * Set by whichever doQuery method ran last. showQueryResult and both pagination writers read
     * its sort field and page size, so rendering is only valid after a query on this instance has
     * built it.
     */
    private ListObjectPara listObjectPara                   = null;

    /**
     * Each of the three parameters must pass StringTools.isInteger. A missing or non-numeric one
     * leaves its field at -1 and makes the constructor throw. For example, system_FieldId=2,
     * item_FieldId=0 and toolkit_id=5 succeed, while dropping item_FieldId throws the second
     * message.
     */
    public PublishDataQuery(Template template, HttpServletRequest request) throws Exception
    {
        this.template = template;
        myRequest = request;
        // Built once here, so later calls to Tools.getTableObject and Tools.getLimitCondition all
        // see this same request.
        _request = new RequestObject(myRequest);
        if (StringTools.isInteger(request.getParameter(PublishDataQuery.SYSTEM_FIELDID)))
        {
            sysIndex = Integer.parseInt(request.getParameter(PublishDataQuery.SYSTEM_FIELDID));
        }
        if (StringTools.isInteger(request.getParameter(PublishDataQuery.ITEM_FIELDID)))
        {
            itemIndex = Integer.parseInt(request.getParameter(PublishDataQuery.ITEM_FIELDID));
        }
        if (StringTools.isInteger(request.getParameter(PublishDataQuery.TOOLKIT_ID)))
        {
            toolKitId = Integer.parseInt(request.getParameter(PublishDataQuery.TOOLKIT_ID));
        }

        // Checked in this order, so the exception names the first missing value: link field, then
        // item field, then toolkit.
        if (sysIndex == -1) throw new Exception("未定义查询字段对应的链接字段");
        if (itemIndex == -1) throw new Exception("未定义查询字段对应的栏目字段");
        if (toolKitId == -1) throw new Exception("未指定查询归属的发布工具箱");
    }

    /**
     * Must be called before any doQuery method. The connection is only stored here and is passed
     * to UserDataManager inside each query.
     */
    public void setConnection(Connection conn)
    {
        this.conn = conn;
    }

    /**
     * 对输出到HTML属性中的值进行转义
     */
    private static String htmlEncode(String value)
    {
        // A null value is returned as null. The ampersand is replaced first, so the entities added
        // by the later replacements are not escaped a second time: a<"b becomes a&lt;&quot;b.
        if (value == null) return null;
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * <p>方法名称: getAddFormElement</p>
     * @return String 返回表单内的附加输入项
     */
    private String getAddFormElement()
    {
        String[] arrTemp = null;
        StringBuffer buf = new StringBuffer();

        // Only templates whose access method is 'q' and that have a non-blank input parameter
        // produce extra inputs; every other template gets an empty string.
        if (template.getAccessMethod() != 'q' || StringTools.isBlankStr(template.getInputParameter())) return "";

        // Each CRLF-separated line of the row-right parameter list names a request parameter. Its
        // current value is echoed into a hidden input so the next page keeps the same row limit.
        // For example, "deptId\r\n\r\nyear" yields hidden inputs deptId and year, and the blank
        // line is skipped.
        arrTemp = template.getRowRightReqParas().split("\r\n");

        for (int i = 0; i < arrTemp.length; i++)
        {
            if (StringTools.isBlankStr(arrTemp[i])) continue;

            // The name and id are written as given, and the value taken from the current request
            // is HTML-escaped before output.
            buf.append("<input type=\"hidden\" name=\"").append(arrTemp[i]).append("\"")
               .append(" id=\"").append(arrTemp[i]).append("\" value=\"")
               .append(htmlEncode(StringTools.ifNull(myRequest.getParameter(arrTemp[i]))))
               .append("\">");
        }

        return buf.toString();
    }

    /**
     * 验证列表定义的静态发布查询部件链接字段是否有效
     * @param list
     * @param index
     * @throws Exception
     */
    private void validLinkedSysField(ListObject list, int index) throws Exception
    {
        // A null list passes this check; the caller tests for null right after this call and
        // reports it there.
        if (list == null) return;
        // The link column must exist and be non-empty, because each row's checkbox value is read
        // from the cell at this index. For example, with 5 list fields, index 5 throws.
        if (list.length() <= index || list.get(index).length() == 0)
            throw new Exception("静态发布查询部件链接字段定义错误");
    }

    /**
     * <p>方法名称: doQueryByNormal</p>
     * <p>方法说明: 常规查询，提交查询后无隐藏条件查询，查询表格的条件由后面带入，如后台的查询</p>
     * @param request HttpServletRequest
     * @return MessageObject
     */
    public MessageObject doQueryByNormal(HttpServletRequest request)
    {
        int temp_Id = -1;
        I_TemplatePara para = null;
        MessageObject mo = new MessageObject();
        Template queryTemplate = this.template;
        TableObject[] itemTables = null;
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListObject listObject = null;
        ListResult listResult = null;
        StringBuffer bufForm = new StringBuffer();
        UserDataManager udm = UserDataManager.getInstance();

        // A blank sort field becomes "", so isIncludeMatch and the hidden otherSortField input
        // always receive a non-null string.
        String otherSortField = request.getParameter("otherSortField");
        if (StringTools.isBlankStr(otherSortField)) otherSortField = "";

        temp_Id = queryTemplate.getTemp_Id();
        // Parameters come from the constructor's template. Edit type 1 is set here for the list
        // query; setQueryHiddenValues switches to 0 only for its initial-value lookup.
        para = Tools.getTemplatePara(template, false);
        para.setEditType(1);

        try
        {
            // The list definition is looked up by the template id; a template without one yields
            // null, which is reported below.
            listObject = Tools.getListObject(queryTemplate.getTemp_Id());
            validLinkedSysField(listObject, sysIndex);

            if (listObject == null)
            {
                mo.setCode(-1);
                mo.setMessage("该查询模板关联的查询列表对象不存在");
                return mo;
            }

            // The item column must be a valid list column. For example, with 4 list fields,
            // itemIndex 4 throws, and the outer catch turns that into code -1 carrying the
            // exception message.
            if (itemIndex >= listObject.length())
                throw new Exception("在定义的查询列表字段中未找到指定的栏目字段");

            // Condition tables are built from the request with argument 3. setQueryTableValues
            // then fills their values and writes a hidden input for each submitted condition into
            // bufForm, so paging resubmits the same conditions.
            itemTables = Tools.getTableObject(_request, 3);
            setQueryTableValues(request, itemTables, temp_Id, bufForm);

            // currentPage is honoured only for list style 1; every other style queries page 1.
            // Values below 1 are clamped, so "0" gives 1 and "7" gives 7.
            if (StringTools.isInteger(currentPage) && listObject.getListStyle() == 1)
            {
                pageNo = Integer.parseInt(currentPage, 10);
                if (pageNo < 1) pageNo = 1;
            }

            // Built only after the tables are filled, because getListObjectPara receives those
            // filled tables as the query conditions.
            listObjectPara = listObject.getListObjectPara(itemTables, para);
            listObjectPara.setCurrentPage(pageNo);
            listObjectPara.setOtherSortField(otherSortField);

            // A row-limit condition is added only when the template declares input parameters,
            // matching the hidden inputs getAddFormElement writes.
            if (!StringTools.isBlankStr(queryTemplate.getInputParameter()))
                listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, temp_Id));

            // The singleton manager gets this instance's connection immediately before makeQuery
            // uses it.
            udm.setConnection(conn);

            // The context is attached before the query and given the result afterwards, so
            // anything reading the context after makeQuery sees the rows.
            QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
            listObjectPara.setContext(context);
            listResult = udm.makeQuery(listObjectPara);
            context.setListResult(listResult);
            // Storage holds the list definition and the raw result, so callers can use the data as
            // well as the HTML placed in the message.
            Object[] obj = new Object[2];
            obj[0] = listObject;
            obj[1] = listResult;
            mo.setStorage(obj);
            // A rendering failure is only printed. The code is left unchanged, the message is not
            // set from the rendering, and the storage still holds the result.
            try
            {
                mo.setMessage(showQueryResult(listObject, listResult, bufForm, udm).toString());
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mo.setCode(-1);
            mo.setMessage(ex.getMessage());
        }
        return mo;
    }

    /**
     * <p>方法名称: doQueryWithHidCondition, 带隐藏条件查询</p>
     * @param request HttpServletRequest
     * @return MessageObject
     */
    public MessageObject doQueryWithHidCondition(HttpServletRequest request)
    {
        // -1 selects the template this instance was built with.
        return doQueryWithHidCondition(request, -1);
    }
    /**
     * <p>方法名称: doQueryWithHidCondition, 带隐藏条件查询</p>
     * @param request HttpServletRequest
     * @param theTemp_Id 模板编号, -1时使用当前模板
     * @return MessageObject
     */
    public MessageObject doQueryWithHidCondition(HttpServletRequest request, int theTemp_Id)
    {
        int temp_Id = -1;
        MessageObject mo = new MessageObject();
        I_TemplatePara para = null;
        Template queryTemplate = null;
        TableObject[] itemTables = null;
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListObject listObject = null;
        ListResult listResult = null;
        StringBuffer bufForm = new StringBuffer();
        UserDataManager udm = UserDataManager.getInstance();
        String otherSortField = request.getParameter("otherSortField");
        if (StringTools.isBlankStr(otherSortField)) otherSortField = "";

        try
        {
            // -1 means this instance's template; any other value loads that template by id. An
            // exception during the lookup leaves queryTemplate null, which is reported as a
            // missing template below.
            if (theTemp_Id == -1)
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
        catch (Exception ex)
        {
        }
        if (queryTemplate == null)
        {
            mo.setCode(-1);
            mo.setMessage("模板不存在");
            return mo;
        }
        // Parameters come from the constructor's template even when another template id was
        // chosen. Its query string therefore drives the hidden-value lookup, while the list
        // definition comes from queryTemplate.
        para = Tools.getTemplatePara(this.template, false);

        try
        {
            listObject = Tools.getListObject(queryTemplate.getTemp_Id());
            // As in the other query methods, a null list passes this check and is reported just
            // below.
            validLinkedSysField(listObject, sysIndex);

            if (listObject == null)
            {
                mo.setCode(-1);
                mo.setMessage("该查询处理子项未定义列表对象");
                return mo;
            }
            if (itemIndex >= listObject.length())
                throw new Exception("在定义的查询列表字段中未找到指定的栏目字段");

            // The connection is set before setQueryHiddenValues, because that method may call
            // makeQueryInitValue on the same manager.
            udm.setConnection(conn);
            itemTables = Tools.getTableObject(_request, 3);

            // Condition values come from the template's initial-value lookup and the session
            // rather than from the submitted form, and every field is echoed into bufForm.
            setQueryHiddenValues(para, request, itemTables, temp_Id, udm, bufForm);

            if (StringTools.isInteger(currentPage) && listObject.getListStyle() == 1)
            {
                pageNo = Integer.parseInt(currentPage, 10);
                if (pageNo < 1) pageNo = 1;
            }

            // Reset to 1 after setQueryHiddenValues, which sets edit type 0 when it runs its
            // initial-value query.
            para.setEditType(1);
            listObjectPara = listObject.getListObjectPara(itemTables, para);
            listObjectPara.setCurrentPage(pageNo);
            listObjectPara.setOtherSortField(otherSortField);

            // Same row-limit rule as doQueryByNormal: a limit condition is added only when
            // queryTemplate has input parameters.
            if (!StringTools.isBlankStr(queryTemplate.getInputParameter()))
                listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, temp_Id));

            QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
            listObjectPara.setContext(context);

            // The context is attached before the query and given the result afterwards, following
            // the same sequence as the other entry points.
            listResult = udm.makeQuery(listObjectPara);
            context.setListResult(listResult);

            Object[] obj = new Object[2];
            obj[0] = listObject;
            obj[1] = listResult;
            mo.setStorage(obj);

            // Here too a rendering failure is only printed, and the stored list definition and
            // result remain available.
            try
            {
                mo.setMessage(showQueryResult(listObject, listResult, bufForm, udm).toString());
            }
            catch (Exception ex1)
            {
                ex1.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mo.setCode(-1);
            mo.setMessage(ex.getMessage());
        }

        return mo;
    }


    /**
     * <p>方法名称: doQueryWithNoField, 查询列表没有查询条件</p>
     * @param request HttpServletRequest
     * @return MessageObject
     */
    public MessageObject doQueryWithNoField(HttpServletRequest request)
    {
        // -1 selects the template this instance was built with.
        return doQueryWithNoField(request, -1);
    }

    /**
     * <p>方法名称: doQueryWithNoField, 查询列表没有查询条件</p>
     * @param request HttpServletRequest
     * @param theTemp_Id 模板编号, -1时使用当前模板
     * @return MessageObject
     */
    public MessageObject doQueryWithNoField(HttpServletRequest request, int theTemp_Id)
    {
        int temp_Id = -1;
        I_TemplatePara para = null;
        MessageObject mo = new MessageObject();
        Template queryTemplate = null;
        String currentPage = request.getParameter("currentPage");
        int pageNo = 1;
        ListObject listObject = null;
        ListResult listResult = null;
        StringBuffer bufForm = new StringBuffer();
        UserDataManager udm = UserDataManager.getInstance();
        String otherSortField = request.getParameter("otherSortField");
        
        if (StringTools.isBlankStr(otherSortField)) otherSortField = "";

        try
        {
            // Template selection is the same as in doQueryWithHidCondition: a lookup exception
            // leaves the template null and produces the missing-template result.
            if (theTemp_Id == -1)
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
        catch (Exception ex)
        {
        }
        if (queryTemplate == null)
        {
            mo.setCode(-1);
            mo.setMessage("模板不存在");
            return mo;
        }

        try
        {
            // This path also writes hidden inputs, but bufForm gets only the constructor
            // parameters that showPagination adds.
            udm.setConnection(conn);

            listObject = Tools.getListObject(queryTemplate.getTemp_Id());
            // A null list passes the link-column check and is caught by the null test that
            // follows.
            validLinkedSysField(listObject, sysIndex);

            if (listObject == null)
            {
                mo.setCode(-1);
                mo.setMessage("该查询处理子项未定义列表对象");
                return mo;
            }

            if (itemIndex >= listObject.length())
                throw new Exception("在定义的查询列表字段中未找到指定的栏目字段");

            // Parameters are built only after the list definition is validated, always from the
            // constructor's template.
            para = Tools.getTemplatePara(this.template, false);
            
            // Same page rule: only list style 1 honours currentPage, and values below 1 become 1.
            if (StringTools.isInteger(currentPage) && listObject.getListStyle() == 1)
            {
                pageNo = Integer.parseInt(currentPage, 10);
                if (pageNo < 1) pageNo = 1;
            }

            para.setEditType(1);
            // Null tables mean no condition fields. The query is limited only by the optional row
            // limit, paging and sort.
            listObjectPara = listObject.getListObjectPara(null, para);
            listObjectPara.setCurrentPage(pageNo);
            listObjectPara.setOtherSortField(otherSortField);

            if (!StringTools.isBlankStr(queryTemplate.getInputParameter()))
                listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, _request, true, temp_Id));

            QueryListContext context = new QueryListContext(listObject, new RequestObject(request), para);
            listObjectPara.setContext(context);
            // The query runs on the connection set at the top of this method, and its result is
            // then attached to the context.
            listResult = udm.makeQuery(listObjectPara);
            context.setListResult(listResult);
            Object[] obj = new Object[2];
            obj[0] = listObject;
            obj[1] = listResult;
            mo.setStorage(obj);
            try
            {
                // Rendering exceptions are only printed, as in the other query methods.
                mo.setMessage(showQueryResult(listObject, listResult, bufForm, udm).toString());
            }
            catch (Exception ex1)
            {
            	ex1.printStackTrace();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            mo.setCode(-1);
            mo.setMessage(ex.getMessage());
        }
        
        return mo;
    }

    /**
     * <p>方法名称: setQueryTableValues, 设置查询时输入框的内容</p>
     * @param request HttpServletRequest
     * @param itemTables TableObject[]
     * @param temp_Id int
     * @param bufForm StringBuffer
     * @throws Exception
     */
    private void setQueryTableValues(HttpServletRequest request, TableObject[] itemTables, int temp_Id,
                                     StringBuffer bufForm) throws Exception
    {
        int i;
        int j;
        int n;
        int k;
        TableField theField = null;
        TemplateField tField = null;
        String[] arrTempValue = null;
        String tempValue = "";
        // Fields are looked up on this instance's template; the temp_Id argument is not used for
        // the lookup.
        Template queryTemplate = this.template;
        Configuration cfg = Configuration.getInstance();
        boolean debug = cfg.isDebug();

        if (queryTemplate == null)
        {
            throw new Exception("模板不存在");
        }

        // Null tables leave nothing to fill, and bufForm stays unchanged.
        if (itemTables == null) return;

        for (i = 0; i < itemTables.length; i++)
        {
            for (j = 0; j < itemTables[i].length(); j++)
            {
                theField = itemTables[i].get(j);

                // Table fields that the template does not define are skipped and keep whatever
                // value they already had.
                tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
                if (tField == null) continue;

                // A non-blank session value wins over the request. No hidden input is written for
                // it, so the next page reads the session again.
                if (tField.isGetValueFromSession())
                {
                    tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
                    if (!StringTools.isBlankStr(tempValue))
                    {
                        theField.setFieldValue(tempValue);
                        continue;
                    }
                }

                // When the plain parameter is absent and, for code items, the _code companion is
                // absent too, the field is cleared to empty. If getParameterValues reports values,
                // the field is left untouched. No hidden input is written in either case.
                tempValue = request.getParameter(theField.getFormCtrlName());
                if (tempValue == null &&
                    (!theField.isCodeItem() ||
                     request.getParameter(theField.getFormCtrlName() + "_code") == null))
                {
                    arrTempValue = request.getParameterValues(theField.getFormCtrlName());
                    if (arrTempValue != null)
                    {
                        continue;
                    }
                    theField.setFieldValue("");
                }
                else
                {
                    // For a code item, the _code parameter replaces the display value. For
                    // example, dept=Sales with dept_code=03 stores 03 and writes a hidden input
                    // named dept_code.
                    if (theField.isCodeItem() &&
                        request.getParameter(theField.getFormCtrlName() + "_code") != null)
                    {
                        tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                    }
                    // An empty submitted value falls back to the field's default, and the default
                    // is also what gets echoed.
                    if (tempValue == null || tempValue.equals(""))
                    {
                        tempValue = theField.getDefaultValue();
                    }
                    theField.setFieldValue(tempValue);
                    // Code items are echoed under the _code name, so on the next post they take
                    // the code branch above again.
                    if (bufForm != null)
                    {
                        bufForm.append("<input type=\"hidden\" name=\"")
                               .append(theField.getFormCtrlName())
                               .append(theField.isCodeItem() ? "_code" : "")
                               .append("\" value=\"")
                               .append(htmlEncode(tempValue))
                               .append("\">");
                    }
                }
            }

            //.........表中系统字段的处理..........................
            for (j = 0; j < itemTables[i].sysLength(); j++)
            {
                // System fields use the same session and request rules. Absent ones are not
                // cleared, though; they keep their existing value and get no hidden input.
                theField = itemTables[i].getSysField(j);

                tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
                if (tField == null) continue;

                if (tField.isGetValueFromSession())
                {
                    tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
                    if (!StringTools.isBlankStr(tempValue))
                    {
                        theField.setFieldValue(tempValue);
                        continue;
                    }
                }

                tempValue = request.getParameter(theField.getFormCtrlName());
                if (tempValue != null || (theField.isCodeItem() &&
                                          request.getParameter(theField.getFormCtrlName() + "_code") != null))
                {
                    if (theField.isCodeItem() &&
                        request.getParameter(theField.getFormCtrlName() + "_code") != null)
                    {
                        tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
                    }
                    if (tempValue == null || tempValue.equals(""))
                    {
                        tempValue = theField.getDefaultValue();
                    }
                    theField.setFieldValue(tempValue);
                    if (bufForm != null)
                    {
                        bufForm.append("<input type=\"hidden\" name=\"")
                               .append(theField.getFormCtrlName())
                               .append(theField.isCodeItem() ? "_code" : "")
                               .append("\" value=\"")
                               .append(htmlEncode(tempValue))
                               .append("\">");
                    }
                }
            }

            // In debug mode, every regular and system field of this table is printed with its
            // value.
            if (debug)
            {
                System.out.print("Log: ");
                for (n = 0; n < itemTables[i].length(); n++)
                {
                    System.out.println("第" + (i + 1) + "表 第 " + (n + 1) +
                                       "个表的字段名称： " + itemTables[i].get(n).getFieldName() +
                                       "=" + itemTables[i].get(n).getFieldValue());
                }
                for (k = 0; k < itemTables[i].sysLength(); k++)
                {
                    System.out.println("itemTable[" + i + "].getSysField(" + k +
                                       ").getFieldName is:" +
                                       itemTables[i].getSysField(k).getFieldName() +
                                       "=" + itemTables[i].getSysField(k).getFieldValue());
                }
            }
        }

    }

    /**
     * Fills every condition field from session values, the initial-value map or field defaults,
     * and echoes each regular and system field into bufForm.
     */
    private void setQueryHiddenValues(I_TemplatePara para, HttpServletRequest request,
                                      TableObject[] itemTables, int temp_Id,
                                      UserDataManager udm, StringBuffer bufForm) throws Exception
    {
        int j;
        int n;
        int k;
        int i;
        TableField theField = null;
        TemplateField tField = null;
        String tempValue = "";
        String keyValue = "";
        Hashtable result = null;
        // Read before the edit type changes; the same string is set back when the lookup runs.
        String queryString = para.getQueryString();
        Configuration cfg = Configuration.getInstance();
        boolean debug = cfg.isDebug();

        // Throws when the parameters carry no template, before any field is touched.
        if (!para.isExistTemplate())
        {
            throw new Exception("模板不存在");
        }

        if (itemTables == null) return;
        // With no query string, the map starts empty, so only getInitResultNotFromField can supply
        // values and the rest fall back to defaults.
        result = new Hashtable();
        if (queryString != null && queryString.trim().length() > 0)
        {
            // Edit type 0 is used only for this initial-value lookup; the caller sets 1 again
            // before building the list parameters.
            para.setEditType(0);
            para.setQueryString(queryString);
            result = udm.makeQueryInitValue(para, "");
        }
        // Adds values not derived from form fields into the same map, keyed the same way as the
        // alias lookup below.
        Tools.getInitResultNotFromField(template, _request, result);
        for (i = 0; i < itemTables.length; i++)
        {
            for (j = 0; j < itemTables[i].length(); j++)
            {
                theField = itemTables[i].get(j);

                // A non-blank session value is used without echoing it, as in setQueryTableValues.
                tField = template.getFieldByName(theField.getFormCtrlName());
                if (tField != null && tField.isGetValueFromSession())
                {
                    tempValue = StringTools.getSessionValue(request, tField.getAddFieldAlias());
                    if (!StringTools.isBlankStr(tempValue))
                    {
                        theField.setFieldValue(tempValue);
                        continue;
                    }
                }

                // The key is the field's add-field alias. A missing alias, a missing entry or an
                // empty entry falls back to the default. For example, with alias orgName and map
                // {orgName=A}, the value is A; with no alias, the default is used.
                keyValue = getAddFieldAlias(template, theField.getFormCtrlName());
                if (keyValue == null || keyValue.trim().equals("") ||
                    (((tempValue = (String)result.get(keyValue)) == null) || (tempValue.equals(""))))
                {
                    tempValue = theField.getDefaultValue();
                }
                // Unlike setQueryTableValues, every regular field not taken from the session is
                // echoed, including those set to a default.
                theField.setFieldValue(tempValue);
                if (bufForm != null)
                {
                    bufForm.append("<input type=\"hidden\" name=\"")
                           .append(theField.getFormCtrlName())
                           .append(theField.isCodeItem() ? "_code" : "")
                           .append("\" value=\"")
                           .append(htmlEncode(tempValue))
                           .append("\">");
                }
            }

            //.........表中系统字段的处理..........................
            for (j = 0; j < itemTables[i].sysLength(); j++)
            {
                // System fields skip the session check and use only the alias map or their
                // default.
                theField = itemTables[i].getSysField(j);
                keyValue = getAddFieldAlias(template, theField.getFormCtrlName());

                if (keyValue == null || keyValue.trim().equals("") ||
                            (((tempValue = (String)result.get(keyValue)) == null) || (tempValue.equals(""))))
                {
                    tempValue = theField.getDefaultValue();
                }
                theField.setFieldValue(tempValue);
                if (bufForm != null)
                {
                    bufForm.append("<input type=\"hidden\" name=\"")
                           .append(theField.getFormCtrlName())
                           .append(theField.isCodeItem() ? "_code" : "")
                           .append("\" value=\"")
                           .append(htmlEncode(tempValue))
                           .append("\">");
                }
            }

            // Debug output mirrors setQueryTableValues.
            if (debug)
            {
                System.out.print("Log:");
                for (n = 0; n < itemTables[i].length(); n++)
                {
                    System.out.println("第" + (i + 1) + "表 第 " + (n + 1) +
                                       "个表的字段名称： " + itemTables[i].get(n).getFieldName() +
                                       "=" + itemTables[i].get(n).getFieldValue());
                }
                for (k = 0; k < itemTables[i].sysLength(); k++)
                {
                    System.out.println("itemTable[" + i + "].getSysField(" + k +
                                       ").getFieldName is:" +
                                       itemTables[i].getSysField(k).getFieldName() +
                                       "=" + itemTables[i].getSysField(k).getFieldValue());
                }
            }
        }
    }

    /**
     * Renders the outer table: an optional title row, then a header row with sort links, then one
     * row per result record. Pagination follows from showPagination, then the selectAll script and
     * the list's attached HTML. It reads listObjectPara, so it must run after a query on this
     * instance.
     */
    private StringBuffer showQueryResult(ListObject listObject, ListResult listResult,
                                         StringBuffer bufForm, UserDataManager udm) throws Exception
    {
        // The page number is recomputed with the same rule the query used, so sequence numbers and
        // pagination match the page that was queried.
        String currentPage = myRequest.getParameter("currentPage");
        int fieldTdColumn = 0;
        int pageNo = 1;
        StringBuffer content = new StringBuffer();
        int sortMethod = -1;
        String selectedRow = "";
        boolean isIncludeForm = false;
        boolean isNeedSelectedRow = false;
        int formControl = 0;
        int tabIndex = 10;
        StringBuffer scriptBuf = null;

        if (StringTools.isInteger(currentPage) && listObject.getListStyle() == 1)
        {
            pageNo = Integer.parseInt(currentPage, 10);
            if (pageNo < 1) pageNo = 1;
        }

        content.append("<table id=\"tabOuter\" width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\">\r\n");

        if (listObject.isShowMainTitle())
        {
            content.append("  <tr>\r\n");
            content.append("    <td align=\"center\" height=\"25\" class=\"queryTitle\">").append(listObject.getListName()).append("</td>\r\n");
            content.append("  </tr>\r\n");
        }
        content.append("<tr>\r\n");
        content.append("<td>\r\n");

        // A null result produces no record table; the outer table, pagination, script and attached
        // HTML are still written.
        if (listResult != null)
        {
            //..........start 内部的查询结果表格数据则显示........................
            content.append("<table id=\"queryTab\" class=\"queryTab\" width=\"100%\" cellpadding=\"4\" cellspacing=\"1\" border=\"0\">\r\n");
            // The first header cell sits above the row checkboxes and holds a select-all checkbox
            // only when column titles are shown.
            content.append("<tr class=\"rsTitle\"><td noWrap align=\"center\" width=\"32\">");

            if (listObject.isShowColumnTitle()) content.append("<input type=\"checkbox\" title=\"全选\"").append(" onclick=\"selectAll(document.all['").append(PublishDataQuery.CHK_QUERYSTRING).append("'], this.checked)\">");

            content.append("</td>\r\n");

            // The header loop runs only when column titles are shown. The form and selected-row
            // flags are therefore detected only in that case.
            for (int j = 0; listObject.isShowColumnTitle() && j < listObject.length(); j++)
            {
                sortMethod = -1;
                formControl = listObject.get(j).getFormControl();

                // Form control 99 marks columns that need the enclosing frmSubmit form and
                // clickable row selection.
                if (!isIncludeForm && formControl > 0 && formControl == 99)
                    isIncludeForm = true;

                if (!isNeedSelectedRow && formControl == 99) isNeedSelectedRow = true;

                // Hidden controls (4) get no header cell, matching the rows, where hidden inputs
                // are not wrapped in cells.
                if (formControl == 4) continue;

                // Radio (1) and checkbox (2) columns set sortMethod to -2, which suppresses the
                // sort link and the sort image.
                if (formControl == 2 || formControl == 1)
                {
                    sortMethod = -2;
                    content.append("<td").append(listObject.get(j).getWidthAttribute()).append(" noWrap align=\"center\"");
                }
                else
                {
                    content.append("<td").append(listObject.get(j).getWidthAttribute())
                          .append(" noWrap align=\"center\"");
                }
                // Only aliases containing a dot get a sort link. If the current sort is on this
                // column, descending shows sort1 and calls reSort without a direction, while
                // ascending shows sort0 and passes 1. For example, "t.name desc" on alias t.name
                // gives sort1.gif and reSort('t.name').
                if (listObject.get(j).getFieldAlias().indexOf(".") != -1 && sortMethod != -2)
                {
                    if (isIncludeMatch(listObjectPara.getOtherSortField(), listObject.get(j).getFieldAlias()))
                    {
                        if (listObjectPara.getOtherSortField().toLowerCase().endsWith(" desc"))
                        {
                            sortMethod = 1;
                            content.append(" style=\"cursor:pointer\" onclick=\"reSort('")
                                   .append(listObject.get(j).getFieldAlias())
                                   .append("')\"");
                        }
                        else
                        {
                            sortMethod = 0;
                            content.append(" style=\"cursor:pointer\" onclick=\"reSort('")
                                   .append(listObject.get(j).getFieldAlias())
                                   .append("', 1)\"");
                        }
                    }
                    else
                    {
                        content.append(" style=\"cursor:pointer\" onclick=\"reSort('")
                               .append(listObject.get(j).getFieldAlias())
                               .append("')\"");
                    }
                }
                // doWithCheckBox closes the td opening tag and writes the header text.
                content.append(doWithCheckBox(listObject.get(j), j));
                // The image is drawn only when sortMethod was set to 0 or 1 above, so unsorted and
                // form-control columns get none.
                if (sortMethod >= 0)
                {
                    content.append("<img src=\"simg/sort")
                           .append(sortMethod)
                           .append(".gif\">");
                }
                content.append("</td>");
            }
            content.append("</tr>\r\n");

            //............内部的查询结果行记录显示......................................
            if (listObject.length() > 10 || isNeedSelectedRow) selectedRow = " style=\"cursor:default\" onclick=\"setSelectedRow(this)\"";

            if (isIncludeForm)
                content.append("<form method=\"post\" name=\"frmSubmit\">");

            for (int i = 0; i < listResult.length(); i++)
            {
                // The class alternates by position: row 0 gets rs1 and row 1 gets rs0.
                content.append("<tr")
                       .append(selectedRow)
                       .append(" class=\"rs")
                       .append((i + 1) % 2)
                       .append("\">");
                // The checkbox value is the query string of the row's link cell at sysIndex, and
                // the hidden item value is the cell at itemIndex. Every row repeats both names, so
                // they post as parallel arrays.
                content.append("<td noWrap width=20><input type=\"checkbox\" name=\"").append(PublishDataQuery.CHK_QUERYSTRING).append("\"")
                       .append(" id=\"").append(PublishDataQuery.CHK_QUERYSTRING).append("\"")
                       .append(" value=\"").append(listResult.get(i).get(sysIndex).getQueryString()).append("\">")
                       .append("<input type=\"hidden\" name=\"").append(PublishDataQuery.ITEM_FIELDNAME).append("\"")
                       .append(" id=\"").append(PublishDataQuery.ITEM_FIELDNAME).append("\"")
                       .append(" value=\"").append(listResult.get(i).get(itemIndex).getListFieldValue()).append("\">");
                // Sequence numbers continue across pages: i + 1 + pageSize × (pageNo − 1). For
                // example, on page 3 with pageSize 20, the first row shows 41.
                if (listObject.getShowSequence() == 1)
                {
                    content.append(i + 1 + listObjectPara.getPageSize() * (pageNo - 1));
                    fieldTdColumn++;
                }
                content.append("</td>");
                // Cell j of a row pairs with listObject.get(j), so result columns must follow the
                // list field order.
                for (int j = 0; j < listResult.get(i).length(); j++)
                {
                    formControl = listResult.get(i).get(j).getFormControl();
                    // Non-control columns (0 or less, or 99) render the cell's link output, with
                    // noWrap when the cell asks for it.
                    if (formControl <= 0 || formControl == 99)
                    {
                        //.........非表单控件.................................................
                        if (scriptBuf != null && i == 0 && scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName()) == -1)
                        {
                            if (scriptBuf.length() > 0) scriptBuf.append(",");
                            scriptBuf
                                .append("\"")
                                .append(listObject.get(j).getFieldAlias())
                                .append("\":\"")
                                .append(fieldTdColumn++)
                                .append("\"");
                        }

                        content.append("<td")
                               .append((listResult.get(i).get(j).getNoWrap() == 1) ? " noWrap" : "")
                               .append(">")
                               .append(listResult.get(i).get(j).getLinkInfo(false))
                               .append("</td>");
                    }
                    else
                    {
                        //............表单控件......................................................
                        if (formControl != 4)
                        {
                            fieldTdColumn++;
                            content.append("<td>");
                        }

                        content.append(getFormControlType(formControl));
                        // The id q_id_j repeats across rows, so the header select-all in
                        // doWithCheckBox reaches the whole column. The name replaces dots with
                        // underscores and appends j: alias t.price in column 2 gives t_price_2.
                        content.append(new StringBuffer()
                                        .append(" id=\"q_id_")
                                        .append(j)
                                        .append("\"")
                                        .append(" name=\"")
                                        .append(listObject.get(j).getFieldAlias().replace('.', '_'))
                                        .append("_")
                                        .append(j)
                                        .append("\"")
                                        .append(" value=\"")
                                        .append(listResult.get(i).get(j).getListFieldValue())
                                        .append("\"")
                                        .toString());
                        // Text inputs get increasing tab indexes starting at 10, continuing across
                        // rows, so tabbing runs row by row.
                        if (formControl == 3)
                        {
                            content.append(new StringBuffer().append(" tabIndex=\"").append(tabIndex++).append("\"").toString());
                        }
                        content.append(">");
                        if (formControl != 4)
                            content.append("</td>");
                        if (scriptBuf != null && i == 0 && scriptBuf.indexOf(listResult.get(i).get(j).getListFieldName()) == -1)
                        {
                            if (scriptBuf.length() > 0) scriptBuf.append(",");
                            scriptBuf
                            .append("\"")
                            .append(listObject.get(j).getFieldAlias())
                            .append("\":\"")
                            .append("q_id_").append(j)
                            .append("\"");
                        }
                    }
                }
                content.append("</tr>\r\n");
            }
            if (isIncludeForm)
                content.append("</form>");
            content.append("</table>\r\n");
        }
        //............ end ......................................................
        content.append("   </td>\r\n");
        content.append("</tr>\r\n");
        //..............自动分页显示...................................................................
        showPagination(listObject, listResult, content, bufForm, pageNo);

        content.append("</table>\r\n");
        content.append("\r\n<script language=\"JavaScript\">\r\n<!--");
        // selectAll handles both a single checkbox, which has no length, and a collection of
        // checkboxes.
        content.append("\r\nfunction selectAll(checkbox, checked)\r\n{\r\n    if(checkbox==null) return;\r\n    var checkCount=checkbox.length;\r\n    if(checkbox!=null && checkCount==null)\r\n    {\r\n        checkbox.checked = checked;\r\n    }\r\n    else\r\n    {\r\n        for(i=0; i<checkCount; i++) checkbox[i].checked = checked;\r\n    }\r\n}");
        content.append("//-->\r\n</script>\r\n");
        content.append(listObject.getAttachHtml());
        return content;
    }

    /**
     * Writes the rest of a header cell, starting with the ">" that closes the td tag. For a
     * checkbox column whose title contains #####, the first occurrence becomes a select-all box
     * targeting q_id_index, and a title of exactly ##### also gets width 25. For example, "Pick
     * #####" in column 3 becomes Pick followed by a checkbox calling
     * selectAll(document.all['q_id_3'], ...).
     */
    private String doWithCheckBox(ListField field, int index)
    {
        String prefix = ">";

        if ( field.getFormControl() == 2 &&
             field.getListItemName().indexOf("#####") != -1)
        {
            if (field.getListItemName().equals("#####"))
            {
                prefix = " width=\"25\">";
            }
            return new StringBuffer().append(prefix)
                .append(field.getListItemName()
                        .replaceFirst("#####",
                                      new StringBuffer()
                                      .append("<input type=\"checkbox\" onclick=\"selectAll(document.all['")
                                      .append("q_id_")
                                      .append(index)
                                      .append("'], this.checked)\">")
                                      .toString()))
                .toString();
        }
        return new StringBuffer().append(prefix).append(field.getListItemName()).toString();
    }

    /**
     * <p>方法名称: showDirectPagination, 直接分页显示</p>
     * @param listObject ListObject
     * @param listResult ListResult
     * @param content StringBuffer
     * @param bufForm StringBuffer
     * @param pageNo int
     */
    private void showDirectPagination(ListObject listObject, ListResult listResult, StringBuffer content,
                                      StringBuffer bufForm, int pageNo)
    {
        // The direct-paging form for list style 2 carries the conditions, template id and sort but
        // no page number.
        content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"").append(PublishDataQuery.ACTION).append("\"").append(">\r\n");
        content.append(bufForm.toString())
               .append(getAddFormElement());
        content.append("<input type=\"hidden\" name=\"temp_Id\" value=\"")
              .append(listObject.getTemp_Id())
              .append("\">\r\n");
        content.append("<input type=\"hidden\" name=\"").append("otherSortField").append("\" value=\"")
               .append(htmlEncode(listObjectPara.getOtherSortField())).append("\">\r\n");
        content.append("</form>\r\n");
    }

    /**
     * The three constructor parameters go into bufForm first, so every pagination form carries
     * them back. Only list style 1 with link button style 0 gets a navigation bar, either built in
     * when paginationId ≤ 0 or custom from the cache. Style 2 gets only the direct form, and any
     * other combination writes no form.
     */
    private void showPagination(ListObject listObject, ListResult listResult, StringBuffer content,
                                StringBuffer bufForm, int pageNo)
    {
        bufForm.append("<input type=\"hidden\" name=\"").append(PublishDataQuery.SYSTEM_FIELDID)
               .append("\" value=\"").append(sysIndex)
               .append("\">\r\n");
        bufForm.append("<input type=\"hidden\" name=\"").append(PublishDataQuery.ITEM_FIELDID)
               .append("\" value=\"").append(itemIndex)
               .append("\">");
        bufForm.append("<input type=\"hidden\" name=\"").append(PublishDataQuery.TOOLKIT_ID)
               .append("\" value=\"").append(this.toolKitId)
               .append("\">");

        if (listObject.getListStyle() == 1 && listObject.getLinkButtonStyle() == 0)
        {
            if (listObject.getPaginationId() <= 0)
            {
                _showPagination(listObject, listResult, content, bufForm, pageNo);
            }
            else
            {
                ObjectCache cache = ObjectCache.getInstance();
                PaginationHtmlUnit phu = (PaginationHtmlUnit)cache.getHtmlUnit(listObject.getPaginationId());
                content.append("  <tr>\r\n");
                content.append("    <td>\r\n");
                // A missing custom unit or one with state 0 shows an inline error instead of
                // navigation.
                if (phu == null)
                {
                    content.append("<font color=\"red\">ERROR: 定制的分页样式不存在</font>");
                }
                else if (phu.getState() == 0)
                {
                    content.append("<font color=\"red\">ERROR: 定制的分页样式[<b>").append(phu.getUnitName()).append("</b>]未编译</font>");
                }
                else
                {
                    // The custom renderer receives the hidden fields as one string, so the
                    // row-limit inputs and template id are appended to bufForm before it is
                    // converted.
                    bufForm.append(getAddFormElement())
                           .append("<input type=\"hidden\" name=\"temp_Id\" value=\"")
                           .append(listObject.getTemp_Id())
                           .append("\">\r\n");
                    content.append(Tools.showPagination(listResult, listObjectPara, phu,
                                                        "frmQuery", PublishDataQuery.ACTION, bufForm.toString()));
                }
                content.append("    </td>\r\n");
                content.append("  </tr>\r\n");
            }
        }
        else if (listObject.getListStyle() == 2)
        {
            //.........直接分页...........................................................................
            showDirectPagination(listObject, listResult, content, bufForm, pageNo);
        }
    }

    private void _showPagination(ListObject listObject, ListResult listResult, StringBuffer content,
                                StringBuffer bufForm, int pageNo)
    {
        // Hidden form replayed by the navigation links. It carries the total page count,
        // conditions, row-limit inputs, template id, current page and sort.
        content.append("<form name=\"frmQuery\" style=\"display:none\" method=\"post\" action=\"").append(PublishDataQuery.ACTION).append("\"").append(">\r\n");
        content.append("<input type=\"hidden\" name=\"totalPage\" value=\"")
               .append(listResult.getTotalPage())
               .append("\">\r\n");
        content.append(bufForm.toString())
               .append(getAddFormElement());
        content.append("<input type=\"hidden\" name=\"temp_Id\" value=\"")
              .append(listObject.getTemp_Id())
              .append("\">\r\n");
        content.append("<input type=\"hidden\" name=\"").append("currentPage").append("\" value=\"").append(pageNo).append("\">\r\n");
        content.append("<input type=\"hidden\" name=\"").append("otherSortField").append("\" value=\"")
               .append(htmlEncode(listObjectPara.getOtherSortField())).append("\">\r\n");
        content.append("</form>\r\n");
        content.append("  <tr>\r\n");
        content.append("    <td>\r\n");
        content.append("     <table width=\"100%\" height=\"20\" border=\"0\" cellpadding=\"1\" cellspacing=\"1\">\r\n");
        content.append("       <tr class=\"rs2\">\r\n");
        content.append("        <td height=\"20\" valign=\"bottom\">\r\n");
        // Shows the current page reported by the result and the total page count.
        content.append("           第&nbsp;").append(listResult.getCurrentPage()).append("&nbsp;页&nbsp;/&nbsp;共&nbsp;").append(listResult.getTotalPage()).append("&nbsp;页\r\n");
        content.append("        </td>\r\n");
        content.append("        <td width=\"52\" valign=\"bottom\">");
        // First and previous are plain text on page 1. Next and last are plain text once pageNo
        // reaches the total. For example, with 5 pages on page 5, only first and previous are
        // links; with 0 pages, all four are plain text and the selector is empty.
        if (pageNo <= 1)
            content.append("首&nbsp;页");
        else
            content.append("<a href=\"javascript:calculateGoPage(1);\">首&nbsp;页</a>");
        content.append("</td>");
        content.append("<td width=\"52\" valign=\"bottom\">");
        if (pageNo <= 1)
            content.append("上一页");
        else content.append("<a href=\"javascript:calculatePrevPage(").append(listResult.getCurrentPage()).append(");\">上一页</a>");
        content.append("</td>");
        content.append("<td width=\"52\" valign=\"bottom\">");
        if (pageNo >= listResult.getTotalPage())
            content.append("下一页");
        else
            content.append("<a href=\"javascript:calculateNextPage(").append(listResult.getCurrentPage()).append(");\">下一页</a>");
        content.append("</td>");
        content.append("<td width=\"52\" valign=\"bottom\">");
        if (pageNo >= listResult.getTotalPage())
            content.append("末&nbsp;页");
        else
            content.append("<a href=\"javascript:calculateGoPage(").append(listResult.getTotalPage()).append(");\">末&nbsp;页</a>");
        content.append("</td>");
        content.append("<td valign=\"bottom\">至<select onchange=\"javascript:calculateGoPage(this.options[this.selectedIndex].value);\">");
        // One option per page from 1 to the total, with the current page selected.
        for (int i = 1; i <= listResult.getTotalPage(); i++)
        {
            content.append("     <option  value=\"")
                   .append(i)
                   .append("\"")
                   .append((pageNo == i) ? " selected" : "")
                   .append(">")
                   .append(i)
                   .append("</option>\r\n");
        }
        content.append("</select>页</td>");
        content.append("      </tr>");
        content.append("    </table>");
        content.append("   </td>");
        content.append("  </tr>\r\n");
    }

    /**
     * <p>方法名称: getAddFieldAlias</p>
     * <p>方法说明: 根据表单控件名称来获得定制附加字段的别名</p>
     * @param theTemplate 模板对象
     * @param formCtrlName 控件名称
     * @return 对应的定制附加字段的别名
     */
    private String getAddFieldAlias(Template theTemplate, String formCtrlName)
    {
        // Returns null when the template lacks the field or its alias is blank; a non-blank alias
        // is returned untrimmed.
        TemplateField tField = theTemplate.getFieldByName(formCtrlName);
        if (tField == null) return null;
        if (tField.getAddFieldAlias() == null || tField.getAddFieldAlias().trim().length() == 0)
        {
            return null;
        }
        else return tField.getAddFieldAlias();
    }

    /**
     * <p>方法名称: isIncludeMatch</p>
     * <p>方法说明: 判断是否查询排序条件情况</p>
     * @param sortField 查询后的排序条件
     * @param alias 字段别名
     * @return 排序条件是否按该字段排序
     */
    private boolean isIncludeMatch(String sortField, String alias)
    {
        // An empty sort field never matches. Otherwise, the sort field must start with the alias,
        // and the alias must end exactly at the first space or at the end of the string. For
        // example, "t.name desc" matches t.name (6 = 6) but not t.nam (5 ≠ 6).
        if (sortField.equals(""))
        {
            return false;
        }
        int len = alias.length();
        int index = sortField.indexOf(" ");
        if (index == -1)
        {
            index = sortField.length();
        }
        if (sortField.startsWith(alias))
        {
            if (len == index) return true;
            return false;
        }
        return false;
    }

    /**
     * <p>方法名称: getFormControlType</p>
     * <p>方法说明: 取得界面控件类型</p>
     * @param type 控件类型定义
     * @return String 返回界面控件类型HTML片段
     */
    private String getFormControlType(int type)
    {
        // Maps 1 to radio, 2 to checkbox, 3 to text and 4 to hidden. The tag is left open so the
        // caller can append id, name, value and tabIndex before closing it.
        String typeStr = null;
        switch (type)
        {
            case 1: typeStr = "<input class=\"rd\" type=\"radio\""; break;
            case 2: typeStr = "<input class=\"ck\" type=\"checkbox\""; break;
            case 3: typeStr = "<input type=\"text\" class=\"ip\""; break;
            case 4: typeStr = "<input type=\"hidden\""; break;
        }
        return typeStr;
    }

    /**
     * <p>方法名称: getTemplateFields</p>
     * <p>方法说明: 根据模板编号获取所有的查询条件图示字段</p>
     * @param temp_Id 模板编号
     * @param form0 目标表单对象
     * @param form1 源表单对象
     * @return 返回对象的第1个元素为表单控件HTML, 第2个为将源表单的控件值赋给
     *            目标表单中相对应的控件的脚本
     */
    public static String[] getTemplateFields(int temp_Id, String form0, String form1)
    {
        // Only fields with use method '3' are included. Each one gets a hidden input, named with
        // _code for code items, and a script line copying the value from form1 to form0 under the
        // plain control name. For example, form0 frmQuery, form1 document.frmSrc and field year
        // give " document.frmQuery.year.value = document.frmSrc.year.value;".
        StringBuffer elements = new StringBuffer();
        StringBuffer scriptBuf = new StringBuffer();

        Template _template = Tools.getTemplate(temp_Id);
        TemplateField theField = null;

        for (int i = 0; i < _template.length(); i++)
        {
            theField = _template.get(i);
            if (theField.getUseMethod() == '3')
            {
                elements.append("<input type=\"hidden\" name=\"")
                        .append(theField.getFormCtrlName())
                        .append(theField.isCodeItem() ? "_code" : "")
                        .append("\">");
                scriptBuf.append(" document.")
                        .append(form0).append(".")
                        .append(theField.getFormCtrlName()).append(".value = ")
                        .append(form1).append(".")
                        .append(theField.getFormCtrlName()).append(".value;\r\n");
            }
        }

        // Element 0 holds the hidden inputs and element 1 holds the copy script; both are empty
        // when no field qualifies.
        return new String[]{elements.toString(), scriptBuf.toString()};
    }
}
