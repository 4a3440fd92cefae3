/*
 * Serves the administration screens that maintain the items (columns) of a query list: listing,
 * adding, editing, deleting, reordering, bulk-adding from table fields, column widths and per-item
 * output scripts. perform admits only a super-admin operator from the session, picks a handler by
 * action name, obtains a connection from ConnectionManager for that handler and closes it
 * afterwards. Handlers read request parameters and call QueryListManager, TableManager or
 * PermissionWriterManager, each fetched with getInstance and then given the connection through
 * setConnection. Results go to the named view as request attributes, most often a message plus a
 * back_url on Message.view. Only modifyListItem switches auto-commit off, so the item update and
 * its permission mappings commit or roll back together.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.call.manager.PermissionWriterManager;
import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.node.ListFieldParser;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Title: ListItemManagerAction.java </p>
 * <p>Description:维护列表项 </p>
 */
public class ListItemManagerAction extends Action {

    public ListItemManagerAction()
    {
    }

    /**
     * Checks the session operator, then compares the action name case-insensitively against each
     * supported action; the result is the name of the view to forward to. An action name that
     * matches no branch leaves next null. Each branch opens its own connection, and the finally
     * block closes c_conn whether or not the handler failed, so handlers must not close it
     * themselves. Exceptions are printed and swallowed, so the value returned is whatever next
     * held at that moment: the preset view for inline branches, null for branches that take next
     * only from a helper's return.
     */
    public String perform(ServletContext application,
                          HttpServletRequest request,
                          HttpServletResponse response) throws Exception
    {
        String next = null;
        String actionName = getName();
        HttpSession session = request.getSession();
        // The operator stored under "user_Info" in the session; a missing one is treated the same
        // as a user who is not a super admin, so sessions without it only ever reach Message.view.
        Operator opt = (Operator)session.getAttribute("user_Info");
        Connection c_conn = null;

        try
        {
            if(opt==null||!opt.isSuperAdminUser())
            {
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message",message);
                next = "Message.view";
            }
            else
            {
                //显示添加查询列表定义的查询列表项
                if (actionName.equalsIgnoreCase("GetAddListItem.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showAddListItem(c_conn,request);
                }
                //添加查询列表项
                else
                if (actionName.equalsIgnoreCase("AddListItem.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addListItem(c_conn,request);
                }
                //显示修改查询列表项
                else
                if (actionName.equalsIgnoreCase("GetModifyListItem.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showModifyListItem(c_conn,request);
                }
                //修改查询列表项
                else
                if (actionName.equalsIgnoreCase("ModifyListItem.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyListItem(c_conn,request);
                }
                //删除查询列表项
                else
                if (actionName.equalsIgnoreCase("DelListItem.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delListItem(c_conn,request);
                }
                //列出查询列表的所有查询列表项
                else
                if (actionName.equalsIgnoreCase("ListListItem.pfm"))
                {
                    // next is set before the connection is requested so that, if anything below
                    // throws, perform still returns this view rather than null.
                    next = "ListListItem.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String listId = request.getParameter("listId");
                    String classId = request.getParameter("classId");
                    // Unlike the sort and field-selection branches, this one also requires
                    // classId, and rejects empty strings as well as absent parameters.
                    if(listId==null||"".equals(listId)||classId==null||"".equals(classId)){
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message",message);
                        next = "Message.view";
                    }else{
                        // getListRight also stores the per-field expression map as request
                        // attribute "maps", so the view receives it although only lis is set here;
                        // a null lis is passed on unchecked in this branch.
                        ListItem lis[] = getListRight(c_conn,request,listId);
                        request.setAttribute("lis",lis);
                        request.setAttribute("listId",listId);
                        request.setAttribute("classId",classId);
                    }
                }
                else
                if (actionName.equalsIgnoreCase("GetSortListItem.pfm"))
                {
                    next = "SortListItem.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String listId = request.getParameter("listId");
                    String classId = request.getParameter("classId");
                    if(listId==null||"".equals(listId)){
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message",message);
                        next = "Message.view";
                    }
                    else{
                        ListItem lis[] = getListRight(c_conn,request,listId);
                        // getListRight returns null when the field search fails or finds nothing;
                        // that becomes an error page linking back to the item list. For listId 12
                        // and classId 3 the back_url is "ListListItem.pfm?listId=12&classId=3"; a
                        // missing classId is appended as the text "null" by StringBuffer.append.
                        if(lis==null){
                            request.setAttribute("message","排序列表获取不成功，请重新操作");
                            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
                            next = "Message.view";
                        }else{
                           request.setAttribute("lis",lis);
                           request.setAttribute("listId",listId);
                           request.setAttribute("classId",classId);
                        }
                    }
                }
                else
                if (actionName.equalsIgnoreCase("SelectQueryListField.pfm"))
                {
                    next = "SelectQueryListField.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // This branch reads the id from the parameter "list_Id", spelled with an
                    // underscore, while the attribute it sets for the view is still "listId".
                    String listId = request.getParameter("list_Id");
                    String classId = request.getParameter("classId");
                    if(listId==null||"".equals(listId)){
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message",message);
                        next = "Message.view";
                    }
                    else{
                        ListItem lis[] = getListRight(c_conn,request,listId);
                        if(lis==null){
                            request.setAttribute("message","排序列表获取不成功，请重新操作");
                            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
                            next = "Message.view";
                        }else{
                           request.setAttribute("lis",lis);
                           request.setAttribute("listId",listId);
                           request.setAttribute("classId",classId);
                        }
                    }
                }
                else
                if (actionName.equalsIgnoreCase("SortListItem.pfm"))
                {
                    // sortListItem always returns Message.view, reporting the outcome through
                    // message and back_url.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = sortListItem(c_conn,request);
                }
                else
                //将选择的字段类型添加到查询列表中
                if (actionName.equalsIgnoreCase("CreateListItemByField.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = createListItemByField(c_conn,request);
                }
                else
                //进入设置查询列表表头宽度
                if (actionName.equalsIgnoreCase("ShowSetListFieldColumnWidth.pfm"))
                {
                    next = "ShowSetListFieldColumnWidth.view";
                    c_conn = ConnectionManager.getInstance().getConnection();
                    String listId = request.getParameter("listId");
                    if(listId==null||"".equals(listId)){
                        String message = "查询列表ID获取不正常，请重新登录操作！";
                        request.setAttribute("message",message);
                        next = "Message.view";
                    }
                    else{
                        // Only listId is required for the width screen; classId is neither checked
                        // nor passed on, and lis may be null here.
                        ListItem lis[] = getListRight(c_conn,request,listId);
                        request.setAttribute("lis",lis);
                        request.setAttribute("listId",listId);
                    }
                }
                else
                //保存列表字段宽度
                if (actionName.equalsIgnoreCase("SaveListFieldColumnWidth.pfm"))
                {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = saveListFieldColumnWidth(c_conn,request);
                }
                else
                if (actionName.equalsIgnoreCase("SaveListFieldExpression.pfm")){
                    // The script is compiled against the list before it is stored; see
                    // compileFieldExpression.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = compileFieldExpression(c_conn,request);
                }else if(actionName.equalsIgnoreCase("RemoveListFieldEspression.pfm")){
                    c_conn =ConnectionManager.getInstance().getConnection();
                    next = removeListFieldExpression(c_conn,request);
                }

            }
        }

        catch (Exception ex){
            ex.printStackTrace();
        }
        finally{
            // c_conn is still null here when access was denied or no action matched, since no
            // connection was requested in those cases.
            ConnectionManager.close(c_conn);
        }
        return next ;
    }

    /**
     * 删除查询列表项
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String delListItem(Connection conn, HttpServletRequest request)
    {
        String next = "Message.view" ;
        String listId = "";
        String classId = "";
        String listFieldId = "";
        try{
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            listFieldId = request.getParameter("listFieldId");
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            if(listId!=null&&!"".equals(listId)&&listFieldId!=null&&!"".equals(listFieldId)){
                if(qlm.deleteListItem(listId,listFieldId)==0)
                    request.setAttribute("message","删除成功");
                else
                    request.setAttribute("message","删除失败");
            }
            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
        }catch(Exception ex){
            request.setAttribute("message","删除失败");
            ex.printStackTrace();
            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
        }
        return next;
    }

    /**
     * 显示修改查询列表项
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String showModifyListItem(Connection conn, HttpServletRequest request)
    {
        String next = "ModifyListItem.view" ;
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        String listFieldId = request.getParameter("listFieldId");
        if(listId!=null&&listFieldId!=null&&!"".equals(listId)&&!"".equals(listFieldId)){
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            ListItem listItem = qlm.getListItemByKey(listId,listFieldId);

            // The whole list is loaded as well because the reference links below must offer every
            // item of the list, not only the one being edited; this call also sets the "maps"
            // attribute.
            ListItem[] lis=getListRight(conn,request,listId);
            StringBuffer items =new StringBuffer();
            //取出列表分析的条件输出脚本定义
            String expression = qlm.getListFieldExpression(listId,listFieldId);
            request.setAttribute("expression",expression);
            //去除重复的字段别名,自动加上标题别名
            HashMap addFieldAliaskey = new HashMap();
            for (int i = 0; i < lis.length; i++) {
                String fieldAlias = lis[i].getFieldAlias();
                if (addFieldAliaskey.containsKey(fieldAlias)) {
                    String itemName = lis[i].getListItemName().replaceAll("&nbsp;", "");
                    if (!itemName.equals("")) {
                        lis[i].setFieldAlias(lis[i].getListItemName());
                        ListItem l = (ListItem) addFieldAliaskey.get(fieldAlias);
                        l.setFieldAlias(l.getListItemName());
                    }
                }
                addFieldAliaskey.put(fieldAlias, lis[i]);
            }
            //识别clob字段
            if(listItem!=null&&listItem.getFieldId()!=0){
                try{
                    TableManager tm =TableManager.getInstance();
                    tm.setConnection(conn);
                    FieldDefine fd= tm.getFieldsById(listItem.getFieldId());
                    if(fd!=null)
                        request.setAttribute("fieldType",new Integer(Tools.getFieldType(fd.getFieldType())));
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            // Builds one line of links per item. Dots in the alias become underscores, so "t.name"
            // is passed as "t_name" to parent.doValue, doField, doUrl and doTextValue; the visible
            // title falls back to the bracketed alias, such as "[t_name]", when it is empty after
            // removing "&nbsp;". Double quotes are written into the output as backslash-quote.
            for (int i = 0; i < lis.length; i++) {
                String itemName = lis[i].getListItemName().replaceAll("&nbsp;", "");
                String fieldAlias = lis[i].getFieldAlias().replace('.','_');
                if (itemName.equals(""))
                    itemName = new StringBuffer().append("[").append(lis[i].getFieldAlias().replace('.','_')).append("]").toString();
                items.append("<a title=取值 style=cursor:pointer onclick=\\\"parent.doValue('").append(fieldAlias).append("')\\\">").append(itemName).append("</a>&nbsp;&nbsp;").
                        append("<a style=cursor:pointer onclick=\\\"parent.doField('").append(fieldAlias).append("')\\\">引用>></a>");
                //可操作链接
                if (!StringTools.isBlankStr(lis[i].getUrl())) {
                    items.append("&nbsp;&nbsp;").
                            append("<a style=cursor:pointer onclick=\\\"parent.doUrl('").
                            append(fieldAlias).append("')\\\">链接</a>");
                }
                //大字段可取纯文本值
                if (Tools.isClob(lis[i].getFieldType())) {
                    items.append("&nbsp;&nbsp;").
                            append("<a title=转化html成文本 style=cursor:pointer onclick=\\\"parent.doTextValue('").
                            append(fieldAlias).append("')\\\">纯文本</a>");
                }
                items.append("<br>");
            }
            // Here "lis" holds a String of HTML, whereas the other actions store a ListItem array
            // under the same attribute name.
            request.setAttribute("lis",items.toString());

            //如果启用了权限绑定，则读取权限关联关系配置
            if(Tools.isEnableItemRightBind()){
                try{
                        PermissionWriterManager pwm= PermissionWriterManager.getInstance();
                        pwm.setConnection(conn);
                        // -1 is passed as the third key; each returned mapping is routed by its
                        // mapping type, and when several share a type the later one overwrites the
                        // attribute.
                        ArrayList list=pwm.getRightMappingBykey(listId, listFieldId, -1);
                        for(int i=0;list!=null&&i<list.size();i++){
                            RightMappingBean temp=(RightMappingBean)list.get(i);
                            if(temp.getMappingType()==RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW)
                                request.setAttribute("viewBean",temp);
                            else if(temp.getMappingType()==RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK)
                                request.setAttribute("linkBean",temp);
                        }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            }
            if(listItem!=null){
                request.setAttribute("listId",listId);
                request.setAttribute("listItem",listItem);
                request.setAttribute("classId",classId);
            }else{
                request.setAttribute("message","获取查询列表不成功");
                request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
                next = "Message.view";
            }
        }else{
            request.setAttribute("message","获取查询列表ID参数不成功");
            next = "Message.view";
        }
        return next ;
    }

    /**
     * 判断脚本是否合法
     * @param _str String
     * @return boolean
     */
    private static boolean validRightExp(String _str){
        String pattern0="[A-Za-z][A-Za-z0-9]*\\.[A-Za-z][A-Za-z0-9_]+";
        int pos=-1;
        String str="";
        pos=_str.indexOf("=");
        if(pos==-1)
            return false;
        str=_str.substring(pos+1);
        //等号后的值以"$"开头即为合法
        if(str.charAt(0)=='$')
            return true;
        if(str.indexOf(".")!=-1){
            return Pattern.matches(pattern0,str);
        }else{
            if(StringTools.isInteger(str))
                return true;
            else
                return false;
        }
    }
    /**
     * 合法操作代码
     * @param url String
     * @return boolean
     */
    private static boolean validUrlOperation(String url){
        String pattern="[A-Za-z][A-Za-z0-9]*\\.[A-Za-z][A-Za-z0-9_]*\\=.+";
        String[] strValue = url.split("%>");
        for (int i = 0; i < strValue.length; i++) {
            strValue[i] = strValue[i].trim();
            //每段操作代码须以"<%$del:"开头
            if (strValue[i].length() < 7 || !strValue[i].substring(0, 7).equals("<%$del:"))
                return false;
            strValue[i] = strValue[i].substring(7);
            if (strValue[i].indexOf(";") != -1) {
                // split(";") drops a trailing empty element, so "a.b=1;" checks only "a.b=1",
                // while an empty element between two semicolons fails the pattern.
                String[] arrTemp = strValue[i].split(";");
                for (int x = 0; x < arrTemp.length; x++) {
                    if (!Pattern.matches(pattern, arrTemp[x]))
                        return false;
                    if (!validRightExp(arrTemp[x]))
                        return false;
                }
            }
            else{
                if (!Pattern.matches(pattern, strValue[i])) {
                    // A lone "$" is the only remainder accepted without the name.name=value form.
                    if(!strValue[i].equals("$"))
                            return false;
                }
                else{
                    if (!validRightExp(strValue[i]))
                        return false;
                }
            }
        }
        return true;
    }
    /**
     * 修改查询列表项
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String modifyListItem(Connection conn, HttpServletRequest request)
    {
        String next = "Message.view" ;
        ListItem listItem = new ListItem();
        String listId="";
        String classId = "";
        String listFieldId = "";

        try{
            listFieldId = request.getParameter("listFieldId");
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            ConnectionManager.setAutoCommit(conn,false);
            if(listFieldId!=null){

                // listId, fieldId, formControl, statMethod and displayOrder are parsed
                // unconditionally and must be present and numeric; noWrap and showZeroValue are
                // set only when supplied, otherwise keeping the values of a fresh ListItem.
                listItem.setListId(Integer.parseInt(request.getParameter("listId"),10));
                listItem.setListFieldId(Integer.parseInt(listFieldId,10));
                listItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
                listItem.setFieldAlias(StringTools.ifNull(request.getParameter("fieldAlias")));
                listItem.setListItemName(StringTools.ifNull(request.getParameter("listItemName")));
                listItem.setFormControl(Integer.parseInt(request.getParameter("formControl"),10));
                //是否换行
                if(!StringTools.isBlankStr(request.getParameter("noWrap")))
                    listItem.setNoWrap(Integer.parseInt(request.getParameter("noWrap"),10));
                //0值是否显示
                if(!StringTools.isBlankStr(request.getParameter("showZeroValue")))
                    listItem.setShowZeroValue(Integer.parseInt(request.getParameter("showZeroValue"),10));
                listItem.setUrl(StringTools.ifNull(request.getParameter("url")));
                //只有<%...%>才应用这个定义(分号多个操作分割)
                if(listItem.getUrl().indexOf("<%")!=-1&&listItem.getUrl().indexOf("%>")!=-1){
                    if(!validUrlOperation(listItem.getUrl())){
                         request.setAttribute("message","操作定制格式非法");
                         request.setAttribute("back_url",new StringBuffer().append("GetModifyListItem.pfm?listId=").append(listId).append("&classId=").append(classId).append("&listFieldId=").append(listFieldId).toString());
                         return next;
                    }
                }
                listItem.setLinkTarget(StringTools.ifNull(request.getParameter("linkTarget")));
                listItem.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
                listItem.setLinkRoleId(StringTools.ifNull(request.getParameter("linkRoleId")));
                listItem.setStatMethod(Integer.parseInt(request.getParameter("statMethod")));
                listItem.setDisplayOrder(Integer.parseInt(request.getParameter("displayOrder"),10));

                QueryListManager qlm = QueryListManager.getInstance();
                qlm.setConnection(conn);
                if(qlm.updateListItem(listItem)==-1){
                    ConnectionManager.rollback(conn);
                    request.setAttribute("message","修改列表项失败");
                    request.setAttribute("back_url",new StringBuffer().append("GetModifyListItem.pfm?listId=").append(listId).append("&classId=").append(classId).append("&listFieldId=").append(listFieldId).toString());
                                    }
                else{
                    // 保存字段权限
                    mappingFieldRight(request,conn,listId,listFieldId);
                    ConnectionManager.commit(conn);
                    request.setAttribute("message","成功修改列表项");
                    request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
                }
            }else{
                // Without listFieldId nothing is written and no back_url is set.
                request.setAttribute("message","查询列表ID获取失败，请重新登录");
            }

        }catch(Exception ex){
            ConnectionManager.rollback(conn);
            request.setAttribute("message","修改列表项失败<br>"+ex.getMessage());
            ex.printStackTrace();
            request.setAttribute("back_url",new StringBuffer().append("GetModifyListItem.pfm?listId=").append(listId).append("&classId=").append(classId).append("&listFieldId=").append(listFieldId).toString());
        }
        return next;
    }
    /**
     * 字段权限关联
     *
     * @param request
     *            HttpServletRequest
     * @param conn
     *            Connection
     * @param listId
     *            String
     * @param listFieldId
     *            String
     * @throws Exception
     */
    private void mappingFieldRight(HttpServletRequest request, Connection conn,String listId, String listFieldId) throws Exception
    {
        String guidView = request.getParameter("guidView");
        String guidLink = request.getParameter("guidLink");
        //查看权限配置
        if (guidView != null)
        {
            String viewKey = request.getParameter("viewKey");
            String oriViewKey = request.getParameter("oriViewKey");
            int posInt =-1;
            PermissionWriterManager pwm = null;
            //按着没有关联,或者改了关联才操作
            if(!StringTools.isBlankStr(viewKey)&&(guidView.equals("")||!oriViewKey.equals(viewKey))){
                pwm = PermissionWriterManager.getInstance();
                pwm.setConnection(conn);
                // The key is split at its first comma; everything after that comma must parse as
                // an int.
                posInt = viewKey.indexOf(",");
                RightMappingBean bean = new RightMappingBean();
                bean.setItemId(viewKey.substring(0,posInt));
                bean.setRightBit(Integer.parseInt(viewKey.substring(posInt+1)));
                bean.setMappingType(RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW);
                bean.setMappingKey(listId);
                bean.setMappingKey1(listFieldId);
                if(guidView.equals("")){
                    bean.setGuid(new GUID().toString());
                    pwm.addResourceRightMapping(bean);
                }else{
                    if(!oriViewKey.equals(viewKey)){
                        bean.setGuid(guidView);
                        pwm.updateResourceRightMapping(bean);
                    }
                }
            }
            //如果原来有关联,则执行去除关联的操作
            if(!guidView.equals("")&&viewKey.equals("")&&!oriViewKey.equals("")){
                  pwm = PermissionWriterManager.getInstance();
                  pwm.setConnection(conn);
                  //移去字段的查看权限
                  pwm.deleteResourceRightMapping(guidView);
            }

        }
        //链接权限配置
        if (guidLink != null)
        {
            //添加关联
            String linkKey = request.getParameter("linkKey");
            String oriLinkKey = request.getParameter("oriLinkKey");
            int posInt =-1;
            PermissionWriterManager pwm = null;
            //按着没有关联,或者改了关联才操作
            if(!StringTools.isBlankStr(linkKey)&&(guidLink.equals("")||!oriLinkKey.equals(linkKey))){
                pwm = PermissionWriterManager.getInstance();
                pwm.setConnection(conn);
                posInt = linkKey.indexOf(",");
                RightMappingBean bean = new RightMappingBean();
                bean.setItemId(linkKey.substring(0,posInt));
                bean.setRightBit(Integer.parseInt(linkKey.substring(posInt+1)));
                bean.setMappingType(RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK);
                bean.setMappingKey(listId);
                bean.setMappingKey1(listFieldId);
                if(guidLink.equals("")){
                    bean.setGuid(new GUID().toString());
                    pwm.addResourceRightMapping(bean);
                }else{
                    if(!oriLinkKey.equals(linkKey)){
                        bean.setGuid(guidLink);
                        pwm.updateResourceRightMapping(bean);
                    }
                }
            }
            //如果原来有关联,则执行去除关联的操作
            if(!guidLink.equals("")&&linkKey.equals("")&&!oriLinkKey.equals("")){
                  pwm = PermissionWriterManager.getInstance();
                  pwm.setConnection(conn);
                  //移去字段的链接权限
                  pwm.deleteResourceRightMapping(guidLink);
            }
        }
    }



    /**
     * 显示增加查询列表项
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String showAddListItem(Connection conn, HttpServletRequest request)
    {

        String next = "AddListItem.view" ;
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        if(listId!=null&&!"".equals(listId)){
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            request.setAttribute("listId",listId);
            request.setAttribute("classId",classId);
        }else{
            request.setAttribute("message","获取查询列表ID参数不成功");
            next = "Message.view";
        }
        return next ;
    }

    /**
     * 增加查询列表项
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String addListItem(Connection conn, HttpServletRequest request)
    {
        String next = "Message.view" ;
        ListItem listItem = new ListItem();
        String listId="";
        String classId = "";
        try{
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            if(listId!=null){
                    listItem.setListId(Integer.parseInt(request.getParameter("listId"),10));
                    listItem.setFieldId(Integer.parseInt(request.getParameter("fieldId")));
                    listItem.setFieldAlias(StringTools.ifNull(request.getParameter("fieldAlias")));
                    listItem.setListItemName(StringTools.ifNull(request.getParameter("listItemName")));
                    listItem.setFormControl(Integer.parseInt(request.getParameter("formControl"),10));
                    //是否换行
                    if(!StringTools.isBlankStr(request.getParameter("noWrap")))
                        listItem.setNoWrap(Integer.parseInt(request.getParameter("noWrap"),10));
                   listItem.setUrl(StringTools.ifNull(request.getParameter("url")));
                   //0值是否显示
                   if(!StringTools.isBlankStr(request.getParameter("showZeroValue")))
                    listItem.setShowZeroValue(Integer.parseInt(request.getParameter("showZeroValue"),10));
                   listItem.setLinkTarget(StringTools.ifNull(request.getParameter("linkTarget")));
                   listItem.setRoleId(StringTools.ifNull(request.getParameter("roleId")));
                   listItem.setLinkRoleId(StringTools.ifNull(request.getParameter("linkRoleId")));
                   listItem.setStatMethod(Integer.parseInt(request.getParameter("statMethod")));

                   // New items always get display order 999 rather than a submitted value; the
                   // sort action later passes an explicit order of item ids.
                   listItem.setDisplayOrder(999);

                   QueryListManager qlm = QueryListManager.getInstance();
                   qlm.setConnection(conn);
                   if(qlm.addListItem(listItem)==-1)
                       request.setAttribute("message","新增失败");
                   else
                       request.setAttribute("message","新增成功");
                   request.setAttribute("back_url",new StringBuffer().append("GetAddListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
           }else{
               request.setAttribute("message","查询列表ID获取失败，请重新登录");
           }

       }catch(Exception ex){
            request.setAttribute("message","新增失败");
            ex.printStackTrace();
            request.setAttribute("back_url",new StringBuffer().append("GetAddListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
       }
       return next;
    }

    /**
     * 组织排序
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String sortListItem(Connection conn, HttpServletRequest request)
    {
        String next = "Message.view" ;
        String listId = "";
        String classId = "";
        try{

            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            String listFieldId = request.getParameter("listFieldId");
            if(listId!=null&&!listId.equals("")&&listFieldId!=null&&!listFieldId.equals("")){
                String[] str = listFieldId.split(",");
                if(qlm.sortListItem(listId,str)==-1)
                   request.setAttribute("message","查询项排序失败");
                else
                   request.setAttribute("message","查询项排序成功");
            }else{
                request.setAttribute("message","没有排序参数");
            }
            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
       }catch(Exception ex){
            request.setAttribute("message","组织排序失败");
            ex.printStackTrace();
            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
       }
       return next;
    }


    /**
    * 将选择的字段类型添加到查询列表中
    * @param conn Connection
    * @param request HttpServletRequest
    * @return String
    */
    private String createListItemByField(Connection conn, HttpServletRequest request)
    {
        String next = "AddListItemByField.view" ;
        String ids = request.getParameter("fieldIds");
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        try{
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            qlm.addListItemByField(ids,listId);
            request.setAttribute("listId",listId);
            request.setAttribute("classId",classId);
        }catch(Exception ex){
            next = "Message.view";
            request.setAttribute("message","添加查询列表字段失败");
            ex.printStackTrace();
            request.setAttribute("back_url",new StringBuffer().append("ListListItem.pfm?listId=").append(listId).append("&classId=").append(classId).toString());
        }
        return next;
    }

    /**
     * 获取查询列表项
     * @param conn Connection
     * @param request HttpServletRequest
     * @param listId String
     * @return ListItem[]
     */
    private ListItem[] getListRight(Connection conn,HttpServletRequest request,String listId){
        ListItem[] lis =null;
        try{

            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            lis = qlm.searchOneQueryListFields(listId);
            HashMap validMap = new HashMap();
            if(lis!=null){
                for(int i=0;i<lis.length;i++){
                    String titleName = lis[i].getListItemName();
                    if(validMap.containsKey(titleName)){
                        ListItem ll = (ListItem)validMap.get(titleName);
                        ll.setErrMessage("标题名称重复");
                        lis[i].setErrMessage("标题名称重复");
                    }
                    validMap.put(titleName,lis[i]);
                }
            }
            Map m=qlm.getListFieldExpression(Integer.parseInt(listId));
            request.setAttribute("maps",m);
      }catch(Exception ex){
          ex.printStackTrace();
      }
      return lis;
    }
    /**
     * 删除编译保存条件输出脚本定义
     * @param conn Connection
     * @param request HttpServletRequest
     */
    private String removeListFieldExpression(Connection conn,HttpServletRequest request){
        String next = "Message.view";
        String message = null;
        String listId = request.getParameter("listId");
        String listFieldId=request.getParameter("listFieldId");
        String classId = request.getParameter("classId");
        QueryListManager qlm = QueryListManager.getInstance();
        qlm.setConnection(conn);
        if(qlm.removeListFieldExpression(listId,listFieldId)==-1){
             message="移除条件输出脚本定义错误";
        }
        if (message == null)
            message = "成功移除保存条件输出脚本定义";
        request.setAttribute("message", message);
        request.setAttribute("back_url", new StringBuffer().
                             append("GetModifyListItem.pfm?listId=").append(listId).
                             append("&listFieldId=").append(listFieldId).
                             append("&classId=").
                             append(classId).toString());
        return next;
        }

    /**
     * 编译保存列表分析条件输出脚本定义
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String compileFieldExpression(Connection conn,HttpServletRequest request){
        String next = "Message.view";
        String message = null;
        String scriptContent = request.getParameter("scriptContent").toString();
        String listId = request.getParameter("listId");
        String listFieldId=request.getParameter("listFieldId");
        if(scriptContent.equals(""))
            message="条件输出脚本定义不能为空";
        else {
            ListObject list =new ResourceBuilder().createListObject1(conn,Integer.parseInt(listId),true);
            try{
                 new ListFieldParser().parse(scriptContent,list,listFieldId);
            }catch(Exception ex){
                 ex.printStackTrace();
                 message=new StringBuffer().append("编译条件输出脚本定义错误!<br>").append(ex.getMessage()).toString();
             }
             //编译成功存储数据
             if(message==null){
                 QueryListManager qlm = QueryListManager.getInstance();
                 qlm.setConnection(conn);
                 if(qlm.saveListFieldExpression(listId,listFieldId,scriptContent)==-1){
                     message="保存条件输出脚本定义错误";
                 }

             }
       }
        if (message == null)
            message = "成功编译保存条件输出脚本定义";
        request.setAttribute("message", message);

        return next;
    }

    /**
     * 保存列表字段宽度
     * @param conn Connection
     * @param request HttpServletRequest
     * @return String
     */
    private String saveListFieldColumnWidth(Connection conn,HttpServletRequest request){
         String next = "Message.view";
         QueryListManager qlm = null;
         String strColumnWidth = request.getParameter("columnWidth");
         String strListFieldId = request.getParameter("listFieldId");
         String strListId = request.getParameter("listId");
         String[] arrListFieldId = null;
         String[] arrColumnWidth = null;
         int stateCode = 0;
         try
         {
             if(StringTools.isBlankStr(strListFieldId) || StringTools.isBlankStr(strListId))
             {
                 request.setAttribute("javascript","alert(\"数据提交格式错误\"); parent.doActionByCode(-1)");
                 return next;
             }
             arrListFieldId = strListFieldId.split(",");
             // A non-blank id string can still split to zero elements, as "," does because
             // String.split drops trailing empty strings; arrColumnWidth then stays null and is
             // passed on as null.
             if(arrListFieldId.length > 0)
             {
                 arrColumnWidth = strColumnWidth.split(",",arrListFieldId.length);
             }
             qlm = QueryListManager.getInstance();
             qlm.setConnection(conn);
             // listId is parsed as a decimal int; a non-numeric value throws into the catch and
             // yields stateCode -1, as does a null columnWidth.
             stateCode = qlm.saveListFieldColumnWidth(arrListFieldId,arrColumnWidth,Integer.parseInt(strListId,10));
         }
         catch(Exception ex)
         {
             ex.printStackTrace();
             stateCode = -1;
         }

         if(stateCode == 0)
             request.setAttribute("javascript","alert(\"成功设置\"); parent.doActionByCode(0)");
         else
             request.setAttribute("javascript","alert(\"数据保存失败\"); parent.doActionByCode(-1)");
         return next;
    }
}
