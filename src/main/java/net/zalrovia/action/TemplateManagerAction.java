/*
 * Serves the template administration pages. perform picks a handler by the request's action name.
 * Each handler reads request parameters and works through TemplateManager, TemplateCopyManager or
 * PermissionWriterManager on a JDBC connection. It stores its results as request attributes and
 * returns the name of the view to render next. Only a session operator flagged as super admin
 * reaches any handler. perform opens the local connection for most branches and closes it in its
 * finally block. Handlers that read another database open and close their own connection, built
 * from a WEB-INF configuration file whose name first passes getConfigFilePath.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.call.manager.PermissionWriterManager;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.impexp.TemplateExpParser;
import net.zalrovia.manager.TemplateCopyManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Dispatches on the name returned by the inherited getName. The handlers below are private, so
 * perform is the only way in from outside.
 */
public class TemplateManagerAction extends Action {

    /**
     * Display label of the synthetic root node, id 0 with parent -1, that every category tree
     * built in this class starts with.
     */
    private String rootOrganizeName = "模板分类列表";

    /**
     * The returned string is usually a view name such as "TemplateManage.view". copyTemplate can
     * return an action URL instead. It is null when no branch matches the action name, and also
     * for ShowQuickDefine. A handler exception is caught below; the generic failure message is
     * written only when no branch has set next yet.
     */
    public String perform(ServletContext application,
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String next = null;
        String actionName = getName();
        HttpSession session = request.getSession();
        // The logged-in operator is kept under the session key "user_Info". A missing operator
        // takes the same no-permission path as a non-admin one.
        Operator opt = (Operator) session.getAttribute("user_Info");
        // Each branch assigns at most one local connection here, so the finally block has a single
        // handle to close, whichever branch ran.
        Connection c_conn = null;
        try {
            // 判断操作者是否具有相关权限
            if (opt != null && opt.isSuperAdminUser()) {
                // Matching ignores case, so "templatemanage.pfm" selects the same branch.
                if (actionName.equalsIgnoreCase("TemplateManage.pfm")) { // 渲染模板列表界面
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getTemplateManageMain(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetAddTemplate.pfm")) { // 准备新增模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showAddTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("AddTemplate.pfm")) { // 新增模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetModifyTemplate.pfm")) { // 准备修改模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showModifyTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("GetTemplate.pfm")) { // 显示模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("XCopyTemplate.pfm")) { // 复制模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = copyTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ImportTemplate.pfm")) { // 导入模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = importTemplate(c_conn, request, application);
                } else if (actionName.equalsIgnoreCase("ShowImportObjects.pfm")) { // 导入列表
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getAllConfigFile(request, application);
                } else if (actionName.equalsIgnoreCase("ShowImpTemplateClass.pfm")) { // 显示导入模板分类
                    // No local connection is opened here; the handler connects to the database
                    // described by the chosen configuration file and closes that connection
                    // itself.
                    next = showImportTemplateClass(request, application);
                } else if (actionName.equalsIgnoreCase("ModifyTemplate.pfm")) { // 修改模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = modifyTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("DelTemplate.pfm")) { // 删除模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delTemplate(c_conn, request);
                } else if (actionName.equalsIgnoreCase("SelectTemplate.pfm")) { // 渲染下级窗口展示模板列表
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // Reuses the category tree builder of the main page. Only a successful result
                    // is swapped for the selection view; "Message.view" from a failure is kept.
                    next = getTemplateManageMain(c_conn, request);
                    if (next.equals("TemplateManage.view")) {
                        next = "SelectTemplate.view";
                    }
                } else if (actionName.equalsIgnoreCase("ListTemplateItem.pfm")) { // 展示某一项模板
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // listTemplate returns null on success and a view name only on error, so each
                    // caller supplies its own success view. This branch and ListTemplate differ
                    // only in that view.
                    next = listTemplate(c_conn, request);
                    if (next == null) {
                        next = "ListTemplateItem.view";
                    }
                } else if (actionName.equalsIgnoreCase("ListImpTemplateItem.pfm")) { // 展示导入项模板
                    // Uses no local connection. listImportTemplate declares Exception, and
                    // anything it lets through is handled by the outer catch.
                    next = listImportTemplate(request, application);
                } else if (actionName.equalsIgnoreCase("ListTemplate.pfm")) { // 列举模板列表
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = listTemplate(c_conn, request);
                    if (next == null) {
                        next = "ListTemplate.view";
                    }
                } else if (actionName.equalsIgnoreCase("ShowQuickDefine.pfm")) { // 准备快速定义列表
                    c_conn = ConnectionManager.getInstance().getConnection();
                    // getTableFieldForSelect returns null, so next stays null for this action.
                    next = getTableFieldForSelect(c_conn, request);
                } else if (actionName.equalsIgnoreCase("SearchTemplateById.pfm")) { // 根据模板ID获取模板类别
                    // next is set before any work. If this branch throws, the outer catch
                    // therefore skips the generic failure message and no "javascript" attribute is
                    // written.
                    next = "Message.view";
                    String idStr = request.getParameter("number"); // 模板ID
                    String fileName = request.getParameter("fileName"); // 配置文件名
                    // Stays -1 when "number" is not an integer, so the script then becomes
                    // parent.getValue("-1,"). Example: number=12 stored in category 5 gives
                    // parent.getValue("5,12").
                    int classId = -1;
                    if (StringTools.isInteger(idStr)) {
                        TemplateManager tm = null;
                        // A blank fileName means the local database. Otherwise the named file
                        // under WEB-INF supplies both the connection settings and the database
                        // type used to pick a TemplateManager.
                        if (StringTools.isBlankStr(fileName)) { // 按本地获取
                            tm = TemplateManager.getInstance();
                            c_conn = ConnectionManager.getInstance()
                                    .getConnection();
                        } else { // 按非本地库获取
                            String path = application.getRealPath("/WEB-INF");
                            // Adds a trailing separator so that path + fileName names an entry
                            // inside the directory rather than a sibling path.
                            if (!path.endsWith(File.separator)) {
                                path += File.separator;
                            }
                            Configuration conf = Configuration
                                    .getConfigFromFile(getConfigFilePath(path, fileName));
                            c_conn = ConnectionManager.getInstance()
                                    .getConnection(conf);
                            tm = TemplateManager
                                    .getInstance(conf.getDb_Type());
                        }
                        // The manager reads through whatever connection was last set on it, so it
                        // must be pointed at this request's connection before every query.
                        tm.setConnection(c_conn);
                        classId = tm.getTemplateClassId(Integer.parseInt(idStr,
                                10));
                    }
                    request
                            .setAttribute(
                                    "javascript",
                                    new StringBuffer(
                                            "parent.getValue(\"").append(
                                            classId).append(",").append(StringTools.isInteger(idStr) ? idStr : "")
                                            .append("\");").toString());
                } else if (actionName.equalsIgnoreCase("AddTemplateAction.pfm")) { // 添加模板action信息
                    // Adds an action entry to a template; the handler replies with a script for
                    // the parent frame instead of a message.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addTemplateAction(c_conn, request);
                } else if (actionName
                        .equalsIgnoreCase("DeleteTemplateAction.pfm")) { // 删除模板action信息
                    // Removes one action entry by template id and entry id.
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = deleteTemplateAction(c_conn, request);
                } else if (actionName
                        .equalsIgnoreCase("DeleteTemplateAction.pfm")) { // 删除模板action信息
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = deleteTemplateAction(c_conn, request);
                } else if (actionName.equalsIgnoreCase("ExportTemplateByXml.pfm")) { // 获取包括引用资源在内的模板XML信息
                    // Comma-separated template ids. The parser collects each template together
                    // with the resources it references, for the export view to render.
                    String tempIds = request.getParameter("tempIds");
                    c_conn = ConnectionManager.getInstance().getConnection();
                    TemplateExpParser tParser = new TemplateExpParser(c_conn);
                    if (tempIds != null && !tempIds.equals("")) {
                        // Non-integer tokens are skipped. Example: "3,x,7" parses resources for 3
                        // and 7, while temp_Ids still holds all three strings, including "x".
                        String[] arrTempIds = tempIds.split(",");
                        for (int i = 0; i < arrTempIds.length; i++) {
                            if (StringTools.isInteger(arrTempIds[i]))
                                tParser.parseResources(Integer
                                        .parseInt(arrTempIds[i]));
                        }
                        request.setAttribute("temp_Ids", arrTempIds);
                    }
                    // Set even when tempIds is empty, so the view always receives a parser,
                    // possibly with nothing parsed.
                    request.setAttribute("tParser", tParser);
                    next = "ExportTemplateByXml.view";
                }
            } else {
                // Non-admin and anonymous users both end here; no handler runs and no connection
                // is opened.
                String message = "当前用户没有此操作权限！";
                request.setAttribute("message", message);
                next = "Message.view";
            }
        } catch (Exception ex) {
            // Keeps any view a branch has already chosen. Only when no view exists yet is the
            // exception text shown after "操作失败".
            if (next == null) {
                next = "Message.view";
                request.setAttribute("message", new StringBuffer("操作失败<br>")
                        .append(ex.getMessage()).toString());
            }
            ex.printStackTrace();
        } finally {
            // Runs on every path, including the no-permission path where c_conn is still null.
            ConnectionManager.close(c_conn);
        }
        return next;
    }

    // 删除模板
    private String delTemplate(Connection conn, HttpServletRequest request) {
        // id may list several templates separated by commas and is passed whole to deleteTemplate,
        // where 0 means success. This handler always returns the message view, with a back link to
        // the category's template list.
        String next = "Message.view";
        String classId = "";
        String id = "";
        String[] arrId = null;
        try {
            id = request.getParameter("id");
            classId = request.getParameter("classId");
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            if (id != null && !"".equals(id)) {
                // Cache entries are dropped only after deleteTemplate reports success, so a failed
                // delete leaves cached copies in place.
                if (tm.deleteTemplate(id) == 0) {
                    arrId = id.split(",");
                    for (int i = 0; i < arrId.length; i++) {
                        // Type 3 sets both bits, clearing the template and the data-object caches
                        // for each id. Each token must parse as an Integer; otherwise the catch
                        // below replaces the message with "删除失败".
                        clearCache(new Integer(arrId[i]), 3);
                    }
                    request.setAttribute("message", "删除成功");
                } else {
                    request.setAttribute("message", "删除失败");
                }
            }
            // A missing classId appends as the text "null", giving
            // "ListTemplate.pfm?classId=null".
            request.setAttribute("back_url", new StringBuffer(
                    "ListTemplate.pfm?classId=").append(classId).toString());
        } catch (Exception ex) {
            request.setAttribute("message", "删除失败");
            ex.printStackTrace();
            request.setAttribute("back_url", new StringBuffer(
                    "ListTemplate.pfm?classId=").append(classId).toString());
        }
        return next;
    }

    // 取得模板Action下拉选项
    private String getActionType(String templateType) {
        StringBuffer sb = new StringBuffer();
        // Only the first letter of the access method matters, and an empty string would throw
        // here. Example: "v..." yields options 3 and 4; any other letter yields options 1 to 4, in
        // that order, labelled by TemplateActionBean.getActionName.
        if (templateType.charAt(0) != 'v') {
            sb.append("<option value=\"").append(1)
                    .append("\">").append(
                            TemplateActionBean
                                    .getActionName(1))
                    .append("</option>");
            sb.append("<option value=\"").append(
                    2).append("\">").append(
                    TemplateActionBean
                            .getActionName(2))
                    .append("</option>");
        }
        sb.append("<option value=\"").append(3)
                .append("\">").append(
                        TemplateActionBean
                                .getActionName(3))
                .append("</option>");
        sb.append("<option value=\"").append(4)
                .append("\">").append(
                        TemplateActionBean
                                .getActionName(4))
                .append("</option>");
        return sb.toString();
    }

    /*
     * 准备修改模板 修改，查询界面准备数据
     */
    private String showModifyTemplate(Connection conn,
            HttpServletRequest request) {
        // Both id and classId must be integers. This handler gathers the template, its field
        // count, the category tree, its action entries and any right binding for the edit view.
        String next = "ModifyTemplate.view";
        String classId = request.getParameter("classId");
        StringBuffer bufTemplateJsTree = new StringBuffer();
        String check = "";
        String id = request.getParameter("id");
        if (StringTools.isInteger(id) && StringTools.isInteger(classId)) {
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            int _id = Integer.parseInt(id);
            Template template = tm.getTemplateByKey(_id);
            // The field count is queried before the template's existence is checked; it is only
            // stored when the template is found.
            int fieldCount = tm.getTempFieldCount(_id); // 获取此模板对应字段个数
            TemplateClass tc = null;
            if (template != null) {
                request.setAttribute("template", template);
                request.setAttribute("classId", classId);
                request.setAttribute("id", id);
                request.setAttribute("fCount", new Integer(fieldCount));

                // 下拉选项动作属性
                request.setAttribute("actionType",
                        getActionType(template.getAccessMethod()));

                // Category map. containsKey is called with the parent id as a string below, so
                // keys are expected to be category ids in string form.
                TreeMap tp = tm.getAllTemplateClass();

                // 在模板分类树中加入根节点
                bufTemplateJsTree.append("[");
                // Root node in the form [id,parentId,"name"]: [0,-1,"模板分类列表"]. Real categories
                // whose parent is not in the map are attached to it.
                bufTemplateJsTree.append("0,");
                bufTemplateJsTree.append("-1,");
                bufTemplateJsTree.append(new StringBuffer("\"").append(
                        rootOrganizeName).append("\"").toString());
                bufTemplateJsTree.append("]");

                if (tp != null) {
                    Set set = tp.keySet();
                    Iterator it = set.iterator();
                    while (it.hasNext()) {
                        // The root node was appended above, so the length is always non-zero here
                        // and every category entry is preceded by a comma.
                        if (bufTemplateJsTree.length() > 0) {
                            bufTemplateJsTree.append(",");
                        }
                        bufTemplateJsTree.append("[");
                        tc = (TemplateClass) tp.get(it.next());
                        // check accumulates each distinct parent id between commas. Example:
                        // parents 0, 3, 0, 5 give ",0," then ",0,3," then no change then
                        // ",0,3,5,". The surrounding commas stop ",3," from matching inside
                        // ",13,".
                        if (check.equals("")) {
                            check = new StringBuffer(",").append(
                                    tc.getParentId()).append(",").toString();
                        } else {
                            if (check
                                    .indexOf(new StringBuffer(",").append(
                                            tc.getParentId()).append(",")
                                            .toString()) == -1) {
                                check += new StringBuffer().append(tc.getParentId())
                                        .append(",").toString();
                            }
                        }
                        // The category id is written unquoted, while the parent id and name below
                        // are quoted.
                        bufTemplateJsTree.append(new StringBuffer().append(
                                tc.getId()).append(",").toString());
                        // A parent id that is not itself a category becomes "0", the root.
                        // Example: id 7 with parent 3 present gives [7,"3","A"]; id 8 with parent
                        // 99 absent gives [8,"0","B"].
                        if (tp.containsKey(new StringBuffer()
                                .append(tc.getParentId()).toString())) {
                            bufTemplateJsTree.append(new StringBuffer("\"")
                                    .append(tc.getParentId()).append("\",")
                                    .toString());
                        } else {
                            bufTemplateJsTree.append("\"0\",");
                        }
                        bufTemplateJsTree.append(new StringBuffer("\"").append(
                                tc.getName()).append("\"").toString());
                        bufTemplateJsTree.append("]");
                    }
                } else {
                    // When the map is missing the view switches to the message page, but the
                    // root-only tree and the other attributes below are still stored.
                    request.setAttribute("message", "获取模板分类信息不成功");
                    next = "Message.view";
                }
                if (bufTemplateJsTree.length() > 0) {
                    // Wraps all nodes in an outer array, for example
                    // [[0,-1,"模板分类列表"],[7,"3","A"]].
                    bufTemplateJsTree.insert(0, "[").append("]");
                }
                request.setAttribute("orgTree", bufTemplateJsTree.toString());
                request.setAttribute("check", check);
                // Action entries already attached to this template, listed on the edit page next
                // to the drop-down built by getActionType.
                request.setAttribute("actions", tm
                        .getTemplateActionBean(Integer.parseInt(id)));

                // Adds "viewBean" only when item right binding is enabled and a mapping exists;
                // the view must cope with its absence.
                getItemRightMapping(id, conn, request);

            } else {
                request.setAttribute("message", "获取模板不成功");
                request.setAttribute("back_url", new StringBuffer(
                        "ListTemplate.pfm?classId=").append(classId).toString());
                next = "Message.view";
            }
        } else {
            request.setAttribute("message", "获取模板ID参数不成功");
            next = "Message.view";
        }
        return next;
    }

    // 修改模板时取出字段权限绑定信息
    private void getItemRightMapping(String temp_Id, Connection conn,
            HttpServletRequest request) {
        // When binding is disabled nothing is queried. Only the first mapping returned is used.
        // Any error is printed and swallowed, so the edit page still renders without "viewBean".
        if (Tools.isEnableItemRightBind()) { // 配置了权限绑定
            try {
                PermissionWriterManager pwm = PermissionWriterManager
                        .getInstance();
                pwm.setConnection(conn);
                ArrayList list = pwm.getRightMappingBykey(temp_Id, null,
                        RightMappingBean.MAPPINGTYPE_TEMPLATE);
                if (list != null && list.size() > 0) {
                    RightMappingBean temp = (RightMappingBean) list.get(0);
                    request.setAttribute("viewBean", temp);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /*
     * 查询模板 查看模板属性，准备数据
     */
    private String showTemplate(Connection conn, HttpServletRequest request) {
        // id and classId must be non-empty. Non-numeric values make parseInt throw out to perform,
        // whose catch shows the failure message.
        String next = "Template.view";
        String classId = request.getParameter("classId");
        String id = request.getParameter("id");
        if (classId == null || id == null || "".equals(id)
                || "".equals(classId)) {
            request.setAttribute("message", "获取模板ID参数不成功");
            next = "Message.view";
        } else {
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            int _id = Integer.parseInt(id);
            Template template = tm.getTemplateByKey(_id);
            TemplateClass tc = null;
            if (template != null) {
                request.setAttribute("template", template);
                request.setAttribute("classId", classId);
                request.setAttribute("id", id);
                // Reads the category named by the request's classId, not the template's own class
                // id, to show its name.
                tc = tm.getTemplateClassByKey(Integer.parseInt(classId, 10));
                request.setAttribute("className", tc.getName());
            } else {
                request.setAttribute("message", "获取模板不成功");
                request.setAttribute("back_url", new StringBuffer(
                        "ListTemplate.pfm?classId=").append(classId).toString());
                next = "Message.view";
            }
        }
        return next;
    }

    /*
     * 修改模板 用于接收查询模板/修改模板修改后的属性，并写库
     */
    private String modifyTemplate(Connection conn, HttpServletRequest request) {
        // Rebuilds the whole Template from the form. id and classId must be integers, and status
        // is reset to 0. The update, the right binding and the cache clearing run in one
        // transaction that is committed or rolled back here.
        String next = "Message.view";
        Template template = new Template();
        String classId = "";
        String id = "";
        try {
            classId = request.getParameter("classId");
            id = request.getParameter("id");
            if (classId != null && id != null) {
                template.setTemp_Id(Integer.parseInt(id, 10));
                template.setClass_Id(Integer.parseInt(classId, 10));
                template.setTemplateName(StringTools.ifNull(request
                        .getParameter("templateName")));
                template.setAccessMethod(StringTools.ifNull(request
                        .getParameter("accessMethod")));
                template.setVariableDefine(StringTools.ifNull(request
                        .getParameter("variableDefine")));
                template.setInputParameter(StringTools.ifNull(request
                        .getParameter("inputParameter")));
                // cacheTime is set only when it parses as an integer. Otherwise the setter is not
                // called and the value the Template object starts with is kept.
                if (StringTools.isInteger(request.getParameter("cacheTime"))) { // 设置缓存周期
                    template.setCacheTime(Integer.parseInt(request
                            .getParameter("cacheTime"), 10));
                }
                template.setStatus(0);
                template.setSubmitTarget(StringTools.ifNull(request
                        .getParameter("submitTarget")));
                template.setRoleId(StringTools.ifNull(request
                        .getParameter("roleId")));
                template.setAppName(StringTools.ifNull(request
                        .getParameter("appName")));
                // isNeedLogin is required. A missing or non-numeric value throws to the catch
                // below, which rolls back and reports "修改失败".
                template.setIsNeedLogin(Integer.parseInt(request
                        .getParameter("isNeedLogin"), 10));
                // The form sends bindMode only in binding mode. When it is present the setter is
                // not called, so the Template keeps its constructor value.
                if (request.getParameter("bindMode") == null) { // 非绑定模式
                    template.setDataBinding(false);
                }
                TemplateManager tm = TemplateManager.getInstance();
                // Auto-commit is turned off before any write, so updateTemplate and
                // mappingFieldRight either both persist at the commit or are both undone by a
                // rollback.
                ConnectionManager.setAutoCommit(conn, false);
                tm.setConnection(conn);
                // -1 from updateTemplate means failure. In that case no right binding is written
                // and the cache is left untouched.
                if (tm.updateTemplate(template) == -1) {
                    ConnectionManager.rollback(conn);
                    request.setAttribute("message", "修改失败");
                } else {
                    // Runs on the same connection before the commit. If it throws, the catch rolls
                    // back the template update as well.
                    mappingFieldRight(request, conn, id);
                    // Bit 1 only: the cached template is dropped, while the data-object cache
                    // entry for this id stays.
                    clearCache(new Integer(id), 1); // 清除内存中的模板
                    request.setAttribute("message", "修改成功");
                    ConnectionManager.commit(conn);
                }
                // The back link carries tId as well as classId, so the list request receives the
                // edited template's id.
                request.setAttribute("back_url", new StringBuffer(
                        "ListTemplate.pfm?classId=").append(classId).append(
                        "&tId=").append(id).toString());
            } else {
                request.setAttribute("message", "模板分类ID获取失败，请重新登录");
            }
        } catch (Exception ex) {
            ConnectionManager.rollback(conn);
            request.setAttribute("message", "修改失败");
            ex.printStackTrace();
            request.setAttribute("back_url", new StringBuffer(
                    "ListTemplate.pfm?classId=").append(classId).append("&tId=")
                    .append(id).toString());
        }
        return next;
    }

    // 字段权限绑定
    private void mappingFieldRight(HttpServletRequest request,
            Connection conn, String tempId) throws Exception {
        // guidView is the GUID of an existing binding, or "" when there is none. A null guidView
        // means the form carried no binding fields, and nothing is written.
        String guidView = request.getParameter("guidView"); // 绑定时的guid
        // 按当前模式进行权限绑定
        if (guidView != null) {
            // viewKey has the form "itemId,rightBit", for example "ab12,4", and oriViewKey is the
            // value the form was loaded with. A change between the two means the binding was
            // edited.
            String viewKey = request.getParameter("viewKey");
            String oriViewKey = request.getParameter("oriViewKey");
            int posInt = -1;
            PermissionWriterManager pwm = null;
            // Adds a binding when none exists yet and viewKey is set. Updates it when a GUID
            // exists and the key changed; an unchanged key causes no write.
            if (!StringTools.isBlankStr(viewKey)
                    && (guidView.equals("") || !oriViewKey.equals(viewKey))) { // 添加或更新绑定
                pwm = PermissionWriterManager.getInstance();
                pwm.setConnection(conn);
                posInt = viewKey.indexOf(",");
                RightMappingBean bean = new RightMappingBean();
                // Splits at the first comma: "ab12,4" gives itemId "ab12" and rightBit 4. A key
                // with no comma makes substring throw, and the caller rolls back.
                bean.setItemId(viewKey.substring(0, posInt));
                bean.setRightBit(Integer.parseInt(viewKey.substring(posInt + 1)));
                bean.setMappingType(RightMappingBean.MAPPINGTYPE_TEMPLATE);
                bean.setMappingKey(tempId);
                if (guidView.equals("")) { // 添加
                    // A new GUID identifies the new mapping; updates and deletes later find it by
                    // the guidView the form sends back.
                    bean.setGuid((new GUID()).toString());
                    pwm.addResourceRightMapping(bean);
                } else if (!oriViewKey.equals(viewKey)) {
                    bean.setGuid(guidView);
                    pwm.updateResourceRightMapping(bean);
                }
            }

            // Deletes the binding when one existed (guidView set and oriViewKey non-empty) and the
            // user cleared viewKey to empty.
            if (!guidView.equals("") && viewKey.equals("")
                    && !oriViewKey.equals("")) { // 由相关权限绑定变成无权限绑定
                pwm = PermissionWriterManager.getInstance();
                pwm.setConnection(conn);
                pwm.deleteResourceRightMapping(guidView);
            }
        }
    }

    /*
     * 准备新增模板 新增模板界面，准备分类数据
     */
    private String showAddTemplate(Connection conn, HttpServletRequest request) {
        // Only classId is required, and it is not checked to be numeric here. The tree uses the
        // same node encoding and check string as showModifyTemplate.
        String next = "AddTemplate.view";
        String classId = request.getParameter("classId");
        StringBuffer bufTemplateJsTree = new StringBuffer();
        TemplateClass tc = null;
        String check = "";
        if (classId == null || "".equals(classId)) {
            request.setAttribute("message", "获取模板分类ID参数不成功");
            next = "Message.view";
        } else {
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            // Unlike getTemplateManageMain, an empty but non-null map is not an error here; it
            // simply yields a tree holding only the root node.
            TreeMap tp = tm.getAllTemplateClass();

            // 在模板分类树中加入根节点
            bufTemplateJsTree.append("[");
            bufTemplateJsTree.append("0,");
            bufTemplateJsTree.append("-1,");
            bufTemplateJsTree.append(new StringBuffer("\"").append(
                    rootOrganizeName).append("\"").toString());
            bufTemplateJsTree.append("]");

            if (tp != null) {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    if (bufTemplateJsTree.length() > 0) {
                        bufTemplateJsTree.append(",");
                    }
                    bufTemplateJsTree.append("[");
                    tc = (TemplateClass) tp.get(it.next());

                    if (check.equals("")) {
                        check = new StringBuffer(",").append(tc.getParentId())
                                .append(",").toString();
                    } else {
                        if (check.indexOf(new StringBuffer(",").append(
                                tc.getParentId()).append(",").toString()) == -1) {
                            check += new StringBuffer().append(tc.getParentId())
                                    .append(",").toString();
                        }
                    }
                    bufTemplateJsTree.append(new StringBuffer().append(tc.getId()).append(",").toString());
                    if (tp.containsKey(new StringBuffer().append(tc.getParentId())
                            .toString())) {
                        bufTemplateJsTree.append(new StringBuffer("\"").append(
                                tc.getParentId()).append("\",").toString());
                    } else {
                        bufTemplateJsTree.append("\"0\",");
                    }
                    bufTemplateJsTree.append(new StringBuffer("\"").append(
                            tc.getName()).append("\"").toString());
                    bufTemplateJsTree.append("]");
                }
            } else {
                request.setAttribute("message", "获取模板分类信息不成功");
                next = "Message.view";
            }
            // The root node was always appended, so this wrap always runs.
            if (bufTemplateJsTree.length() > 0) {
                bufTemplateJsTree.insert(0, "[").append("]");
            }
            request.setAttribute("orgTree", bufTemplateJsTree.toString());
            request.setAttribute("classId", classId);
            request.setAttribute("check", check);
        }
        return next;
    }

    /*
     * 新增模板 根据新增模板界面接收的数据新增模板
     */
    private String addTemplate(Connection conn, HttpServletRequest request) {
        // Mirrors modifyTemplate without an id, a transaction or cache clearing, since a new
        // template has nothing cached. -1 from addTemplate means failure. Parse errors on
        // isNeedLogin or classId fall into the catch.
        String next = "Message.view";
        Template template = new Template();
        String classId = "";
        try {
            classId = request.getParameter("classId");
            if (classId != null) {
                template.setClass_Id(Integer.parseInt(classId, 10));
                template.setTemplateName(StringTools.ifNull(request
                        .getParameter("templateName")));
                template.setAccessMethod(StringTools.ifNull(request
                        .getParameter("accessMethod")));
                template.setVariableDefine(StringTools.ifNull(request
                        .getParameter("variableDefine")));
                template.setInputParameter(StringTools.ifNull(request
                        .getParameter("inputParameter")));
                if (StringTools.isInteger(request.getParameter("cacheTime"))) { // 设置缓存周期
                    template.setCacheTime(Integer.parseInt(request
                            .getParameter("cacheTime"), 10));
                }
                template.setStatus(0);
                template.setSubmitTarget(StringTools.ifNull(request
                        .getParameter("submitTarget")));
                template.setRoleId(StringTools.ifNull(request
                        .getParameter("roleId")));
                template.setAppName(StringTools.ifNull(request
                        .getParameter("appName")));
                template.setIsNeedLogin(Integer.parseInt(request
                        .getParameter("isNeedLogin"), 10));
                // The same bindMode rule as in modifyTemplate: data binding is switched off only
                // when the parameter is absent.
                if (request.getParameter("bindMode") == null) { // 非绑定模式
                    template.setDataBinding(false);
                }
                TemplateManager tm = TemplateManager.getInstance();
                tm.setConnection(conn);
                if (tm.addTemplate(template) == -1) {
                    request.setAttribute("message", "新增失败");
                } else {
                    request.setAttribute("message", "新增成功");
                }
                // Set only on the normal path. Without classId the user gets just the message,
                // with no back link.
                request.setAttribute("back_url", new StringBuffer(
                        "ListTemplate.pfm?classId=").append(classId).toString());
            } else {
                request.setAttribute("message", "模板分类ID获取失败，请重新登录");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "新增失败");
            ex.printStackTrace();
            request.setAttribute("back_url", new StringBuffer(
                    "ListTemplate.pfm?classId=").append(classId).toString());
        }
        return next;
    }

    private Template[] getListRight(Connection conn, HttpServletRequest request,
            String classId, String templateType) {
        // Returns null on any exception, including a non-numeric classId, so the list view may
        // receive a null "qls". templateType arrives already narrowed by the caller to a known
        // type letter or null.
        Template[] qls = null;
        try {
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            int _id = Integer.parseInt(classId);
            qls = tm.getOneClassTemplates(_id, templateType);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return qls;
    }

    /*
     * 渲染模板列表界面
     */
    private String getTemplateManageMain(Connection conn,
            HttpServletRequest request) {
        // Builds the category tree for the main page. When the "id" parameter is an integer it
        // also stores that template's category as "classId", so the page can open at it.
        String next = "TemplateManage.view";
        StringBuffer bufQlcJsTree = new StringBuffer();
        String tempId = request.getParameter("id"); // 模板ID
        try {
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            TreeMap tp = tm.getAllTemplateClass();
            String check = "";

            bufQlcJsTree.append("[");
            bufQlcJsTree.append("0,");
            bufQlcJsTree.append("-1,");
            bufQlcJsTree.append(new StringBuffer("\"").append(
                    rootOrganizeName).append("\"").toString());
            bufQlcJsTree.append("]");

            // An empty map is skipped like a null one, leaving a tree that holds only the root
            // node.
            if (tp != null && tp.size() > 0) // 存在分类信息才进入遍历
            {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    if (bufQlcJsTree.length() > 0) {
                        bufQlcJsTree.append(",");
                    }
                    bufQlcJsTree.append("[");
                    TemplateClass tc = (TemplateClass) tp
                            .get(it.next());

                    if (check.equals("")) {
                        check = new StringBuffer(",").append(tc.getParentId())
                                .append(",").toString();
                    } else {
                        if (check.indexOf(new StringBuffer(",").append(
                                tc.getParentId()).append(",").toString()) == -1) {
                            check += new StringBuffer().append(tc.getParentId())
                                    .append(",").toString();
                        }
                    }
                    bufQlcJsTree.append(new StringBuffer().append(tc.getId()).append(",").toString());
                    if (tp.containsKey(new StringBuffer().append(tc.getParentId())
                            .toString())) {
                        bufQlcJsTree.append(new StringBuffer("\"").append(
                                tc.getParentId()).append("\",").toString());
                    } else {
                        bufQlcJsTree.append("\"0\",");
                    }
                    bufQlcJsTree.append(new StringBuffer("\"").append(
                            tc.getName()).append("\"").toString());
                    bufQlcJsTree.append("]");
                }
            }
            if (bufQlcJsTree.length() > 0) {
                bufQlcJsTree.insert(0, "[").append("]");
            }
            request.setAttribute("orgTree", bufQlcJsTree.toString());
            request.setAttribute("check", check);
            if (StringTools.isInteger(tempId)) {
                // -1 means the template's category was not found; classId is then left unset
                // rather than stored as "-1".
                int _classId = tm.getTemplateClassId(Integer.parseInt(tempId));
                if (_classId != -1) {
                    request.setAttribute("classId", String.valueOf(_classId));
                }
            }
        } catch (Exception ex) {
            // Any failure, including a failed category lookup, replaces the view with the message
            // page, even if the tree was already stored.
            request.setAttribute("message", "获取模板分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }

    // type按位取值：1清除模板缓存，2清除数据对象缓存
    private void clearCache(Object obj, int type) {
        // type is a bit mask. Example: 3 clears both caches, 1 clears only the template cache, 2
        // clears only the data-object cache, and 0 does nothing.
        ObjectCache objCache = ObjectCache.getInstance();
        if ((type & 1) == 1) {
            objCache.removeTemplate(obj);
        }
        if ((type & 2) == 2) {
            objCache.removeDataObject(obj);
        }
    }

    /**
     * 列出某一模板分类下的模板
     */
    private String listTemplate(Connection conn, HttpServletRequest request)
            throws Exception {
        // Returns null on success so each caller chooses its view; the message view is returned
        // only when no category can be resolved.
        String next = null;
        String classId = request.getParameter("classId");
        // Only a missing classId triggers the lookup; an empty "classId=" skips it and falls
        // through to the error message below.
        if (classId == null) { // 需要根据模板id查询模板分类id
            String id = request.getParameter("id");
            if (StringTools.isInteger(id)) {
                TemplateManager tm = TemplateManager.getInstance();
                int _classId = -1;
                tm.setConnection(conn);
                _classId = tm.getTemplateClassId(Integer.parseInt(id));
                if (_classId != -1) {
                    classId = String.valueOf(_classId);
                    // The generated script asks the parent frame to select the resolved category.
                    // Its own try/catch keeps a page without setSelected from raising a script
                    // error.
                    request.setAttribute("script", new StringBuffer(
                            "try{    parent.setSelected(").append(classId)
                            .append(");}catch(e){;}").toString());
                }
            }
        }
        if (classId != null && !"".equals(classId)) {
            // Maps type letters to their display labels. The same map filters the "type" parameter
            // and is passed to the view for labelling.
            HashMap hm = new HashMap();
            hm.put("e", "编辑");
            hm.put("q", "查询");
            hm.put("v", "显示");
            hm.put("f", "框架");
            hm.put("m", "混编");
            hm.put("s", "统计");
            hm.put("r", "执行");
            String templateType = request.getParameter("type");
            if (templateType != null) {
                // An unknown letter is dropped to null rather than rejected. Example: type=q is
                // kept, while type=x lists without a type filter value.
                if (hm.get(templateType) == null)
                    templateType = null;
            }
            Template[] qls = getListRight(conn, request, classId, templateType);
            request.setAttribute("qls", qls);
            request.setAttribute("classId", classId);
            request.setAttribute("hm", hm);
        } else {
            String message = "模板分类ID获取不正常，请重新登录操作！";
            request.setAttribute("message", message);
            next = "Message.view";
        }
        return next;
    }

    /**
     * 复制模板
     */
    private String copyTemplate(Connection conn, HttpServletRequest request) {
        // On success next is an action URL ("ListTemplate.pfm?classId=..."), not a view. On an
        // exception the transaction is rolled back and null is returned with no message attribute.
        String next = null;
        String classId = request.getParameter("classId");
        String ids = request.getParameter("id");
        if (StringTools.isBlankStr(classId) || StringTools.isBlankStr(ids)) { // 参数无效
            request.setAttribute("message", "参数传入错误");
            next = "Message.view";
        } else { // 参数有效
            try {
                ConnectionManager.setAutoCommit(conn, false);
                TemplateCopyManager tcm = TemplateCopyManager.getInstance();
                tcm.setConnection(conn);
                Template[] temps = tcm.getTemplateByIds(ids);
                // Copies within the local database into category classId. The same manager acts as
                // both target and source, and false means new ids are assigned instead of keeping
                // the originals.
                int stateCode = tcm.copyTemplate(ids,
                        Integer.parseInt(classId), temps, tcm, false);
                if (stateCode == -1) {
                    ConnectionManager.rollback(conn);
                    request.setAttribute("message", "复制模板失败");
                    next = "Message.view";
                    request.setAttribute("back_url", new StringBuffer(
                            "ListTemplate.pfm?classId=").append(classId)
                            .toString());
                } else {
                    ConnectionManager.commit(conn);
                    next = new StringBuffer("ListTemplate.pfm?classId=").append(
                            classId).toString();
                }
            } catch (Exception ex) {
                ConnectionManager.rollback(conn);
                ex.printStackTrace();
            }
        }
        return next;
    }

    /**
     * 导入模板
     */
    private String importTemplate(Connection conn, HttpServletRequest request,
            ServletContext application) {
        // Copies templates from the database described by a configuration file into the local one.
        // The local connection holds the transaction, while the source connection is opened and
        // closed here.
        String next = "Message.view";
        String fileName = request.getParameter("fileName");
        String ids = request.getParameter("id");
        int method = 0;
        int classId = -1;
        Configuration conf = null;
        Connection _conn = null;
        if (StringTools.isBlankStr(ids)) {
            request.setAttribute("message", "参数传入错误");
            return next;
        } else {
            TemplateCopyManager _tcm;
            TemplateManager _tm;
            if (StringTools.isInteger(request.getParameter("importMethod")))
                method = Integer.parseInt(request.getParameter("importMethod"));
            boolean isKeepId = (method & 0x01) == 0x01;
            // Example: importMethod=5 sets both bits. When templates are found, the 0x04 request
            // throws the "暂未实现" exception below.
            boolean isImpRelateResource = (method & 0x04) == 0x04; // 模板导入是否同步导入相关资源
            String path = application.getRealPath("/WEB-INF");
            if (!path.endsWith(File.separator)) {
                path += File.separator;
            }
            if (!StringTools.isBlankStr(request.getParameter("classId")))
                classId = Integer.parseInt(request.getParameter("classId"));

            try {
                ConnectionManager.setAutoCommit(conn, false);
                // getConfigFilePath throws an IOException for a name that resolves outside
                // WEB-INF. The catch then reports the failure without opening any connection.
                conf = Configuration.getConfigFromFile(getConfigFilePath(path, fileName));
                _conn = ConnectionManager.getInstance().getConnection(conf);
                // These managers are built for the source database's type and read from the source
                // connection; the ones below use the local connection.
                _tcm = TemplateCopyManager.getInstance(conf.getDb_Type()); // 源数据库模板管理器
                _tm = TemplateManager.getInstance(conf.getDb_Type());
                _tm.setConnection(_conn);
                _tcm.setConnection(_conn);

                TemplateCopyManager tcm = TemplateCopyManager.getInstance(); // 导入操作模板管理器
                // 导入数据源
                tcm.setImportSource((new MD5()).getMD5ofStr(new StringBuffer(
                        String.valueOf(conf.getDB_Url())).append(conf.getDb_User()).toString()));
                tcm.setConnection(conn);
                TemplateManager tm = TemplateManager.getInstance();
                tm.setConnection(conn);

                Template[] temps = _tcm.getTemplateByIds(ids);
                // With no templates found, 0x04 is not acted on, and the copy below runs with a
                // null array.
                if (temps != null && isImpRelateResource) {
                    throw new Exception("模板导入相关资源模式暂未实现");
                } else { // 单独导入模板
                    int stateCode = 0;
                    // Keeping ids first deletes local templates carrying those ids, so the copy
                    // cannot collide with them. The copy runs only if that delete returns 0.
                    if (isKeepId) // 保留原ID时先删除本地同ID模板
                        stateCode = tm.deleteTemplate(ids);
                    if (stateCode == 0)
                        stateCode = tcm.copyTemplate(ids, classId, temps, _tcm,
                                isKeepId);
                    // -1 from either step rolls back the whole import, including a delete that
                    // already ran.
                    if (stateCode == -1) {
                        ConnectionManager.rollback(conn);
                        request.setAttribute("message", "模板导入失败");
                    } else {
                        ConnectionManager.commit(conn);
                        request.setAttribute("message", "成功导入指定模板");
                    }
                    request.setAttribute("back_url", new StringBuffer(
                            "ListTemplate.pfm?classId=").append(classId)
                            .toString());
                }
            } catch (Exception ex) {
                ConnectionManager.rollback(conn);
                ex.printStackTrace();
                request.setAttribute("message", new StringBuffer(
                        "模板导入失败<br>").append(ex.getMessage()).toString());
                request.setAttribute("back_url", new StringBuffer(
                        "ListTemplate.pfm?classId=").append(classId).toString());
            } finally {
                // Auto-commit is restored on the local connection before perform closes it. The
                // source connection is closed here on every path.
                ConnectionManager.setAutoCommit(conn, true);
                ConnectionManager.close(_conn);
            }
            return next;
        }
    }

    // 未实现，始终返回null
    private String getTableFieldForSelect(Connection conn,
            HttpServletRequest request) {
        return null;
    }

    private String addTemplateAction(Connection conn, HttpServletRequest request) {
        // temp_Id, action_Type and actionClass are all required. A missing or non-numeric value
        // throws to the catch, and the message view then carries no script.
        String next = "Message.view";
        try {
            TemplateActionBean actionBean = new TemplateActionBean();
            actionBean.setTemp_Id(Integer.parseInt(request
                    .getParameter("temp_Id")));
            actionBean.setActionType(Integer.parseInt(request
                    .getParameter("action_Type")));
            actionBean.setActionClass(request.getParameter("actionClass").trim());
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            // A template may hold only one entry per action type; a duplicate gets an alert and
            // nothing is written.
            if (tm.isExistAction(actionBean)) {
                request.setAttribute("javascript",
                        "alert(\"当前模板已经存在该类型Action\")");
                return next;
            }
            tm.addTemplateAction(actionBean);
            // The bean's id is read after addTemplateAction and handed to the parent frame's
            // addAction.
            request.setAttribute("javascript", new StringBuffer(
                    "parent.addAction(").append(actionBean.getId()).append(")")
                    .toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return next;
    }

    private String deleteTemplateAction(Connection conn,
            HttpServletRequest request) {
        // temp_Id is passed as a string and id as an int. A non-numeric id throws before the
        // delete and produces the alert script.
        String next = "Message.view";
        try {
            TemplateManager tm = TemplateManager.getInstance();
            tm.setConnection(conn);
            tm.deleteTemplateAction(request.getParameter("temp_Id"), Integer
                    .parseInt(request.getParameter("id")));
            request.setAttribute("javascript", "parent.removeAction()");
        } catch (Exception ex) {
            request.setAttribute("javascript", "alert(\"移除模板失败\")");
            ex.printStackTrace();
        }
        return next;
    }

    /**
     * 获取配置文件
     */
    private String getAllConfigFile(HttpServletRequest request,
            ServletContext application) {
        // Lists the extra configuration files under WEB-INF, each as a pair of display name and
        // file name. The "type" parameter chooses the texts, form action and view for the kind of
        // object to import.
        String next = "ShowImpTemplate.view";
        ArrayList configFiles = new ArrayList(); // 存储配置列表信息
        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator))
            path += File.separator;
        File file = new File(path);
        String type = request.getParameter("type");
        String unitType = request.getParameter("unitType");
        if (file.exists()) {
            String fileNames[] = file.list();
            int j = 1;
            for (int i = 0; i < fileNames.length; i++) {
                // Takes files whose names start with "configuration.xml" but are not exactly that
                // name, ignoring case. Example: "configuration.xml.test" is listed,
                // "configuration.xml" is skipped, and "Configuration.xml.b" is skipped because
                // startsWith is case-sensitive.
                if (fileNames[i].equalsIgnoreCase("configuration.xml")
                        || !fileNames[i].startsWith("configuration.xml"))
                    continue;
                String name = getConfigName(path + fileNames[i]);
                if (name == null || name.equals("")) { // 配置文件中没有名称
                    // Unnamed configurations are numbered in listing order, giving "无名称1", "无名称2"
                    // and so on. File.list does not guarantee any order.
                    name = new StringBuffer("无名称").append(j++).toString();
                }
                configFiles.add(new String[] { name, fileNames[i] });
            }
        }
        // A missing type or "0" means templates. An unrecognised value sets no title or form
        // action and keeps the default view.
        if (type == null || type.equals("0")) {
            request.setAttribute("title", "模板数据导入");
            request.setAttribute("className", "模板分类");
            request.setAttribute("itemName", "模板选择");
            request.setAttribute("list", configFiles);
            request.setAttribute("formAction", "ShowImpTemplateClass.pfm");
        } else if (type.equals("1")) { // 自定义查询列表
            request.setAttribute("title", "查询列表导入");
            request.setAttribute("className", "查询列表分类");
            request.setAttribute("itemName", "查询列表选择");
            request.setAttribute("list", configFiles);
            request.setAttribute("formAction", "ShowImpQueryListClass.pfm");
        } else if (type.equals("2")) { // 模板表设计
            request.setAttribute("list", configFiles);
            request.setAttribute("formAction", "ListImpTable.pfm");
            next = "SelectImpTable.view";
        } else if (type.equals("3")) { // HTML单元
            // String.valueOf turns a null type name into the text "null" instead of throwing.
            request.setAttribute("title", new StringBuffer(String.valueOf(HtmlUnit
                    .getHtmlUnitTypeName(unitType))).append("导入").toString());
            request.setAttribute("className", "HTML单元分类");
            request.setAttribute("itemName", "HTML单元选择");
            request.setAttribute("list", configFiles);
            request.setAttribute("formAction", new StringBuffer(
                    "SelectImpHtmlUnitClass.pfm?type=").append(unitType)
                    .toString());
            request
                    .setAttribute(
                            "searchButton",
                            "<input type=\"button\" name=\"btn_search\" id=\"btn_search\" value=\"检 索\" class=\"tabbutton\" onclick=\"showSearchWindow();\" disabled>");
        } else if (type.equals("4")) { // 模板字段验证
            request.setAttribute("list", configFiles);
            request.setAttribute("formAction", "ListImpFieldVerify.pfm");
            next = "SelectImpFieldVerify.view";
        }
        return next;
    }

    /**
     * 获取配置文件中配置名称
     */
    private String getConfigName(String fileName) {
        // Returns the root element's "name" attribute. DOM returns an empty string when the
        // attribute is absent. Any read or parse error returns null, and the caller treats both
        // results as unnamed.
        FileInputStream file = null;
        try {
            file = new FileInputStream(fileName);
            InputSource xmlInp = new InputSource(file);
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
                    .newInstance();
            // 禁止解析外部实体
            try {
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            } catch (Exception ex) { // 解析器不支持时沿用默认设置
            }
            // Leaves entity references unexpanded in the parsed tree.
            docBuilderFactory.setExpandEntityReferences(false);
            DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
            Document doc = parser.parse(xmlInp);
            Element root = doc.getDocumentElement();
            return root.getAttribute("name");
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        } finally {
            if (file != null) {
                try {
                    // The stream is closed on every path. A failure while closing is ignored, so
                    // it cannot replace the returned name.
                    file.close();
                } catch (Exception ex) { // Ignore ex
                }
            }
        }
    }

    /**
     * 取得配置目录下的配置文件路径
     */
    private String getConfigFilePath(String path, String fileName)
            throws IOException {
        // Compares canonical paths, so "." and ".." segments and links are resolved first.
        // Example: fileName "../web.xml" resolves outside WEB-INF and is rejected with an
        // IOException.
        String basePath = new File(path).getCanonicalPath();
        // The trailing separator stops a sibling directory whose name merely begins with the same
        // text from passing the prefix test.
        if (!basePath.endsWith(File.separator))
            basePath += File.separator;
        String target = new File(path + fileName).getCanonicalPath();
        if (!target.startsWith(basePath)) {
            throw new IOException("配置文件路径无效");
        }
        // Returns the joined path as given, not the canonical form. A null fileName becomes the
        // text "null" and names an entry inside the directory.
        return path + fileName;
    }

    /**
     * 使用其它配置获取模板分类列表
     */
    private String showImportTemplateClass(HttpServletRequest request,
            ServletContext application) {
        // Builds the same category tree as getTemplateManageMain, but from the database in the
        // chosen configuration file. fileName is passed on to the view so the import request can
        // name the same source.
        String next = "ShowImpTemplateClass.view";
        StringBuffer bufQlcJsTree = new StringBuffer();
        String fileName = request.getParameter("fileName");
        Configuration conf = null;
        Connection _conn = null;
        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator))
            path += File.separator;
        try {
            // A bad or rejected file name fails here, before any connection exists, so the catch
            // reports it as "数据库连接失败".
            conf = Configuration.getConfigFromFile(getConfigFilePath(path, fileName));
            _conn = ConnectionManager.getInstance().getConnection(conf);
            TemplateManager tm = TemplateManager.getInstance(conf.getDb_Type());
            tm.setConnection(_conn);
            TreeMap tp = tm.getAllTemplateClass();
            String check = "";

            bufQlcJsTree.append("[");
            bufQlcJsTree.append("0,");
            bufQlcJsTree.append("-1,");
            bufQlcJsTree.append(new StringBuffer("\"").append(
                    rootOrganizeName).append("\"").toString());
            bufQlcJsTree.append("]");

            if (tp != null && tp.size() > 0) // 存在分类信息才进入遍历
            {
                Set set = tp.keySet();
                Iterator it = set.iterator();
                while (it.hasNext()) {
                    if (bufQlcJsTree.length() > 0) {
                        bufQlcJsTree.append(",");
                    }
                    bufQlcJsTree.append("[");
                    TemplateClass tc = (TemplateClass) tp
                            .get(it.next());
                    if (check.equals("")) {
                        check = new StringBuffer(",").append(tc.getParentId())
                                .append(",").toString();
                    } else {
                        if (check.indexOf(new StringBuffer(",").append(
                                tc.getParentId()).append(",").toString()) == -1) {
                            check += new StringBuffer().append(tc.getParentId())
                                    .append(",").toString();
                        }
                    }
                    bufQlcJsTree.append(new StringBuffer().append(tc.getId()).append(",").toString());
                    if (tp.containsKey(new StringBuffer().append(tc.getParentId())
                            .toString())) {
                        bufQlcJsTree.append(new StringBuffer("\"").append(
                                tc.getParentId()).append("\",").toString());
                    } else {
                        bufQlcJsTree.append("\"0\",");
                    }
                    bufQlcJsTree.append(new StringBuffer("\"").append(
                            tc.getName()).append("\"").toString());
                    bufQlcJsTree.append("]");
                }
            }
            if (bufQlcJsTree.length() > 0) {
                bufQlcJsTree.insert(0, "[").append("]");
            }
            request.setAttribute("orgTree", bufQlcJsTree.toString());
            request.setAttribute("check", check);
            // The import pages send this file name back, and importTemplate resolves it again
            // through getConfigFilePath.
            request.setAttribute("fileName", fileName); // 加入配置文件名（导入时需用到）
        } catch (Exception ex) {
            // A null _conn means the failure came before or during connecting. Anything later is
            // reported as a failure to read the categories.
            if (_conn == null)
                request.setAttribute("message", "数据库连接失败");
            else
                request.setAttribute("message", "获取模板分类信息不成功");
            next = "Message.view";
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(_conn);
        }
        return next;
    }

    /**
     * 获取外部数据库模板列表
     */
    private String listImportTemplate(HttpServletRequest request,
            ServletContext application) throws Exception {
        // Lists one category's templates from a database described by a configuration file. Unlike
        // listTemplate it cannot derive the category from a template id, and it returns a view
        // name instead of null.
        String next = "ListImpTemplateItem.view";
        String fileName = request.getParameter("fileName");
        String classId = request.getParameter("classId");
        Configuration conf = null;
        Connection _conn = null;
        String path = application.getRealPath("/WEB-INF");
        if (!path.endsWith(File.separator))
            path += File.separator;
        if (classId != null && !"".equals(classId)) {
            HashMap hm = new HashMap();
            hm.put("e", "编辑");
            hm.put("q", "查询");
            hm.put("v", "显示");
            hm.put("f", "框架");
            hm.put("m", "混编");
            hm.put("s", "统计");
            hm.put("r", "执行");
            // Same type filter as listTemplate: an unknown letter becomes null.
            String templateType = request.getParameter("type");
            if (templateType != null) {
                if (hm.get(templateType) == null)
                    templateType = null;
            }
            try {
                // Failures from the path check, the configuration, the connection or a non-numeric
                // classId are all caught below. The error text is shown after "读取模板失败", and the
                // source connection is closed in finally.
                conf = Configuration.getConfigFromFile(getConfigFilePath(path, fileName));
                _conn = ConnectionManager.getInstance().getConnection(conf);

                Template[] qls = null;
                TemplateManager tm = TemplateManager
                        .getInstance(conf.getDb_Type());
                tm.setConnection(_conn);
                qls = tm.getOneClassTemplates(Integer.parseInt(classId),
                        templateType);

                request.setAttribute("qls", qls);
                request.setAttribute("classId", classId);
                request.setAttribute("hm", hm);
            } catch (Exception ex) {
                request.setAttribute("message", new StringBuffer("读取模板失败<br>")
                        .append(ex.getMessage()).toString());
                next = "Message.view";
            } finally {
                ConnectionManager.close(_conn);
            }
        } else {
            String message = "模板分类ID获取不正常，请重新登录操作！";
            request.setAttribute("message", message);
            next = "Message.view";
        }
        return next;
    }

}
