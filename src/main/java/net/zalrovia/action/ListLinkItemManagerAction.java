/*
 * Handles the administration pages for the link parameters of one query list field: showing the
 * add and modify forms, saving new and changed entries, deleting them, listing them, and listing
 * parameter fields. perform requires a super administrator in the session, picks a branch from the
 * action name, opens one pooled connection for that branch and closes it in finally. Each helper
 * reads the listId, classId and listFieldId request parameters and hands the connection to the
 * shared QueryListManager instance right before calling it. Each helper returns the view name to
 * forward to. Data and messages reach the pages as request attributes, and back_url tells the
 * message page where to return.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * <b>查询列表链接参数保存处理Stuts映射类</b>
 * 该类处理查询列表链接参数，解析链接参数内容并保存。
 */
public class ListLinkItemManagerAction extends Action {

    /**
     * Process the specified HTTP request and return the name of the view
     * to forward to.
     *
     * @param application The <code>ServletContext</code> instance of current web application
     * @param request     The HTTP request we are processing
     * @param response    The HTTP response we are creating
     *
     * @exception Exception if the request cannot be processed
     */
    public String perform(ServletContext application,
                          HttpServletRequest request,
                          HttpServletResponse response)
            throws Exception {

        // next starts null so the catch below can tell whether a branch had already chosen a view
        // before failing.
        String next = null;

        // The action name selects the branch below and is compared case-insensitively; a name that
        // matches no branch leaves next null, and null is returned.
        String actionName = getName();
        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");

        Connection c_conn = null;

        try {
            // A missing session operator is treated the same as one without super administrator
            // rights.
            if (opt == null || !opt.isSuperAdminUser()) {
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message", message);
                next = "Message.view";
            } else if (actionName.equalsIgnoreCase("GetAddListLinkItem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showAddListLinkItem(c_conn, request);
            } else if (actionName.equalsIgnoreCase("AddListLinkItem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = addListLinkItem(c_conn, request);
            } else if (actionName.equalsIgnoreCase("GetModifyListLinkItem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = showModifyListLinkItem(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ModifyListLinkItem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = modifyListLinkItem(c_conn, request);
            } else if (actionName.equalsIgnoreCase("DelListLinkItem.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = delListLinkItem(c_conn, request);
            } else if (actionName.equalsIgnoreCase("ListListLinkItem.pfm")) {
                // The view is chosen before the connection is opened, so an exception from here on
                // keeps this view rather than the message page, because the catch only replaces a
                // null next.
                next = "ListListLinkItem.view";
                c_conn = ConnectionManager.getInstance().getConnection();

                String listId = request.getParameter("listId");
                String classId = request.getParameter("classId");
                String listFieldId = request.getParameter("listFieldId");

                // All three ids must be present and non-empty, although classId is not used in the
                // lookup and is only echoed to the page.
                if (listId == null || "".equals(listId) || classId == null ||
                        "".equals(classId) || listFieldId == null ||
                        "".equals(listFieldId)) {
                    String message = "查询列表ID获取不正常，请重新登录操作！";
                    request.setAttribute("message", message);
                    next = "Message.view";
                } else {
                    // getListRight returns null if either id is not a number or the query fails,
                    // and that null is still stored as lis.
                    ListLinkItem[] lis = getListRight(c_conn, request, listId,
                            listFieldId);

                    request.setAttribute("lis", lis);
                    request.setAttribute("listId", listId);
                    request.setAttribute("classId", classId);
                    request.setAttribute("listFieldId", listFieldId);
                }
            } else if (actionName.equalsIgnoreCase("ListParameterField.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                next = getListParameterField(c_conn, request);
            }
        } catch (Exception ex) {
            // Only a failure before any view was chosen goes to the message page, with the
            // exception message appended to the prefix; for example, a non-numeric id in
            // showModifyListLinkItem throws a NumberFormatException that ends up here.
            if (next == null) {
                next = "Message.view";
                request.setAttribute("message",
                        (new StringBuffer("操作失败<br>")).append(ex.
                        getMessage()).toString());
            }
            ex.printStackTrace();
        } finally {
            // Reached for every path, including the permission-denied and unmatched-name cases,
            // where c_conn is still null.
            ConnectionManager.close(c_conn);
        }

        return (next);
    }


    /**
     * 删除查询列表链接参数
     *
     * @param conn    数据库链接对象
     * @param request 请求对象
     * @return 该操作结果
     */
    private String delListLinkItem(Connection conn, HttpServletRequest request) {
        // Always forwards to the message page; the outcomes differ only in the message and
        // back_url attributes.
        String next = "Message.view";
        String listId = "";
        String classId = "";
        String listFieldId = "";
        String linkId = "";

        try {
            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            listFieldId = request.getParameter("listFieldId");
            linkId = request.getParameter("linkId");

            QueryListManager qlm = QueryListManager.getInstance();

            qlm.setConnection(conn);

            // listId, listFieldId and linkId must all be non-empty. When one is missing, no delete
            // runs and no message is set, but back_url is still built below. classId is not
            // required and may appear as null in the URL.
            if (listId != null && !"".equals(listId) && listFieldId != null &&
                    !"".equals(listFieldId) && linkId != null &&
                    !"".equals(linkId)) {

                // A result of 0 counts as success and any other value as failure, whereas add and
                // modify treat only -1 as failure.
                if (qlm.deleteListLinkItem(listId, listFieldId, linkId) == 0) {
                    request.setAttribute("message", "删除成功");
                } else {
                    request.setAttribute("message", "删除失败");
                }
            }

            // back_url leads back to the link list of the same field; for example, listId=3,
            // classId=2 and listFieldId=7 give
            // ListListLinkItem.pfm?listId=3&classId=2&listFieldId=7.
            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" +
                    listId + "&classId=" +
                    classId + "&listFieldId=" +
                    listFieldId);

        } catch (Exception ex) {
            // The ids read before the exception are reused for the same back_url, so the message
            // page can still return to the list.
            request.setAttribute("message", "删除失败");
            ex.printStackTrace();
            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" +
                    listId + "&classId=" +
                    classId + "&listFieldId=" +
                    listFieldId);
        }

        return next;
    }

    /**
     * 显示修改查询列表链接参
     * 
     * @param conn     数据库链接对象
     * @param request  请求对象
     * @return 该操作结果
     */
    private String showModifyListLinkItem(Connection conn,
                                          HttpServletRequest request) {

        String next = "ModifyListLinkItem.view";
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        String listFieldId = request.getParameter("listFieldId");
        String linkId = request.getParameter("linkId");

        // Missing or empty ids end here with a message but no back_url; classId is not checked.
        if (listId == null || listFieldId == null || linkId == null ||
                "".equals(listId) || "".equals(listFieldId) || "".equals(linkId)) {

            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
            return (next);
        }

        QueryListManager qlm = QueryListManager.getInstance();

        qlm.setConnection(conn);

        // The three ids are parsed without a local catch, so a non-numeric value propagates to
        // perform, whose catch shows the generic failure message.
        ListLinkItem linkItem = qlm.getListLinkItemByKey(Integer.parseInt(
                listId), Integer.parseInt(listFieldId), Integer.parseInt(linkId));

        if (linkItem != null) {
            // A positive fieldId is looked up in the table definitions. If getFieldsById returns
            // null, a warning message is set, but the modify form is still shown so the reference
            // can be reset.
            if (linkItem.getFieldId() > 0) { //判断字段的值的有效性
                TableManager tm = TableManager.getInstance();
                tm.setConnection(conn);
                try {
                    if (tm.getFieldsById(linkItem.getFieldId()) == null) {
                        request.setAttribute("message",
                                "当前链接参数引用的字段错误，请重新设置保存");
                    }
                } catch (Exception ex) {
                    // Errors from the field lookup are printed and ignored, so the form is shown
                    // without the warning.
                    ex.printStackTrace();
                }
            }
            request.setAttribute("linkItem", linkItem);
            // classId is not part of the lookup key and is passed to the form only alongside the
            // item.
            request.setAttribute("classId", classId);
        } else {
            // When no entry matches the three-part key, the message page gets a back_url to the
            // list instead of the form.
            request.setAttribute("message", "获取查询列表项链接不成功");
            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" +
                    listId + "&classId=" +
                    classId + "&listFieldId=" +
                    listFieldId);
            next = "Message.view";
        }

        return next;
    }

    /**
     * 修改查询列表链接参数
     *
     * @param conn 数据库链接对象
     * @param request 请求对象
     * @return 该操作结果
     */
    private String modifyListLinkItem(Connection conn, HttpServletRequest request) {

        // The result is always the message page, and success, failure and back_url are passed as
        // attributes.
        String next = "Message.view";
        ListLinkItem listLinkItem = new ListLinkItem();
        String listId = "";
        String classId = "";
        String listFieldId = "";
        String linkId = "";

        try {
            listFieldId = request.getParameter("listFieldId");

            listId = request.getParameter("listId");
            classId = request.getParameter("classId");
            linkId = request.getParameter("linkId");

            // Only listFieldId is tested for null. A null or non-numeric listId, linkId, fieldId
            // or paraType makes Integer.parseInt throw NumberFormatException, which the catch
            // turns into the failure message.
            if (listFieldId != null) {
                listLinkItem.setListId(Integer.parseInt(request.getParameter(
                        "listId"), 10));
                listLinkItem.setListFieldId(Integer.parseInt(listFieldId, 10));
                listLinkItem.setLinkId(Integer.parseInt(linkId, 10));
                listLinkItem.setFieldId(Integer.parseInt(request.getParameter(
                        "fieldId")));
                // The two text fields go through StringTools.ifNull, while the numeric fields
                // above are parsed directly.
                listLinkItem.setFieldAlias(StringTools.ifNull(request.
                        getParameter("fieldAlias")));
                listLinkItem.setListParamName(StringTools.ifNull(request.
                        getParameter("listParamName")));
                listLinkItem.setParaType(Integer.parseInt(request.
                        getParameter("paraType")));

                QueryListManager qlm = QueryListManager.getInstance();

                qlm.setConnection(conn);

                // Only -1 from updateListLinkItem counts as failure, and any other return value is
                // reported as success.
                if (qlm.updateListLinkItem(listLinkItem) == -1) {
                    request.setAttribute("message", "修改失败");
                } else {
                    request.setAttribute("message", "修改成功");
                }

                request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" +
                        listId + "&classId=" +
                        classId + "&listFieldId=" +
                        listFieldId);
            } else {
                // Without listFieldId, no back_url is set, so the message page has no link back to
                // the list.
                request.setAttribute("message", "查询列表ID获取失败，请重新登录");
            }

        } catch (Exception ex) {
            request.setAttribute("message", "修改失败");
            ex.printStackTrace();
            request.setAttribute("back_url", "ListListLinkItem.pfm?listId=" +
                    listId + "&classId=" +
                    classId + "&listFieldId=" +
                    listFieldId);
        }

        return next;
    }

    /**
     * 显示用户添加查询列表链接参数
     * 
     * @param conn 数据库链接对象
     * @param request 请求对象
     * @return 该操作结果
     */
    private String showAddListLinkItem(Connection conn,
                                       HttpServletRequest request) {
        String next = "AddListLinkItem.view";
        String listId = request.getParameter("listId");
        String classId = request.getParameter("classId");
        String listFieldId = request.getParameter("listFieldId");

        // Only listId and listFieldId must be non-empty; classId may be null.
        if (listId == null || "".equals(listId) || listFieldId == null ||
                "".equals(listFieldId)) {
            request.setAttribute("message", "获取查询列表ID参数不成功");
            next = "Message.view";
            return (next);
        }

        QueryListManager qlm = QueryListManager.getInstance();

        qlm.setConnection(conn);

        // The ids are stored as the unparsed strings from the request for the add form to use.
        request.setAttribute("listId", listId);
        request.setAttribute("classId", classId);
        request.setAttribute("listFieldId", listFieldId);

        return next;
    }

    /**
     * 添加查询列表链接参数
     *
     * @param conn 数据库链接对象
     * @param request 请求对象
     * @return 该操作结果
     */
    private String addListLinkItem(Connection conn, HttpServletRequest request) {

        String next = "Message.view";
        ListLinkItem listLinkItem = new ListLinkItem();
        String listId = "";
        String classId = "";
        String listFieldId = "";

        try {
            listId = request.getParameter("listId");
            listFieldId = request.getParameter("listFieldId");
            classId = request.getParameter("classId");

            // listId and listFieldId are only checked for null; an empty value still reaches
            // parseInt and throws. fieldId and paraType are parsed without a check, so a missing
            // one also lands in the catch. No linkId is read for a new entry.
            if (listFieldId != null && listId != null) {
                listLinkItem.setListId(Integer.parseInt(request.getParameter(
                        "listId"), 10));
                listLinkItem.setListFieldId(Integer.parseInt(listFieldId, 10));
                listLinkItem.setFieldId(Integer.parseInt(request.getParameter(
                        "fieldId")));
                listLinkItem.setFieldAlias(StringTools.ifNull(request.
                        getParameter("fieldAlias")));
                listLinkItem.setListParamName(StringTools.ifNull(request.
                        getParameter("listParamName")));
                listLinkItem.setParaType(Integer.parseInt(request.
                        getParameter("paraType")));

                QueryListManager qlm = QueryListManager.getInstance();

                qlm.setConnection(conn);

                // As with modify, only -1 is treated as failure.
                if (qlm.addListLinkItem(listLinkItem) == -1) {
                    request.setAttribute("message", "新增失败");
                } else {
                    request.setAttribute("message", "新增成功");
                }

                // After an add, whether it succeeds or fails, back_url returns to the add form
                // rather than the list, with the same three ids.
                request.setAttribute("back_url", "GetAddListLinkItem.pfm?listId=" +
                                     listId +
                                     "&classId=" +
                                     classId +
                                     "&listFieldId=" +
                                     listFieldId);

            } else {
                request.setAttribute("message", "查询列表ID获取失败，请重新登录");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "新增失败");
            ex.printStackTrace();
            request.setAttribute("back_url", "GetAddListLinkItem.pfm?listId=" +
                                 listId +
                                 "&classId=" +
                                 classId +
                                 "&listFieldId=" +
                                 listFieldId);
        }

        return next;
    }

    /**
     * Lists the parameter fields of one list field and always forwards to ListParameterField.view.
     * It reads the lowercase parameters listid and listfieldid, unlike the other handlers, and
     * passes them to the manager as strings without a null check. If the query throws, the error
     * is printed and the view is shown without the para attribute.
     */
    private String getListParameterField(Connection conn,
                                         HttpServletRequest request) {

        String next = "ListParameterField.view";

        String listId = request.getParameter("listid");
        String listFieldId = request.getParameter("listfieldid");

        ArrayList list = null;
        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);

            list = qlm.getListParameterField(listId, listFieldId);
            request.setAttribute("para", list);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return next;
    }

    /**
     * 返回一个查询列表项链接
     * @param conn 数据库链接对象
     * @param request 请求对象
     * @return 查询列表项链接列表
     */
    private ListLinkItem[] getListRight(Connection conn,
                                        HttpServletRequest request,
                                        String listId,
                                        String listFieldId) {
        // Stays null when parsing or the query fails, so the caller receives null rather than an
        // empty array.
        ListLinkItem[] lis = null;

        try {
            QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            // Both ids are parsed as decimal ints; a value such as 7a throws
            // NumberFormatException, which is caught below.
            lis = qlm.searchOneListLinkItems(Integer.parseInt(listId),
                                             Integer.parseInt(
                    listFieldId));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return lis;
    }


}
