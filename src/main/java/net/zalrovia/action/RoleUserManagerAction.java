/*
 * Handles the role-membership screens for administrators: perform checks that the session operator
 * is an admin with bit 0x10 of the admin right mask set, then picks a handler by the action name.
 * The chosen branch opens one pooled connection, and the finally block closes it. Each handler
 * passes that connection to a singleton manager through setConnection, stores results or a message
 * as request attributes, and returns a view name. The list action pages the members of a role, and
 * the add screen renders the organizations in the operator's range as a bracketed array string.
 * The add and delete actions change membership and report the outcome on the shared message view.
 */
package net.zalrovia.action;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

/**
 * 角色用户管理控制层类 实现用户与角色对应的基本功能
 */
public class RoleUserManagerAction extends Action {
    /**
     * 执行当前请求任务
     * 
     * @param application
     *            ServletContext 对象
     * @param request
     *            HttpServletRequest 对象
     * @param response
     *            HttpServletResponse 对象
     * @return String 返回相应的视图对象路径
     * @throws Exception
     */
    public String perform(ServletContext application,
            HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Stays null when the operator passes the check but the action name matches none of the
        // six branches; a handler that throws leaves whatever value was assigned before the
        // failure.
        String next = null; // 用于跳转的资源视图

        // 获得当前请求的动作名称
        String actionName = getName();

        // 获得当前的HttpSession 对象
        HttpSession session = request.getSession();

        // 判断用户登录信息
        Operator opt = (Operator) session.getAttribute("user_Info");

        // Declared outside the try so the finally block can close it whichever branch opened it;
        // it stays null on the message path.
        Connection c_conn = null;

        // Only an operator with the admin flag and bit 0x10 of the admin right mask reaches a
        // handler; for example a mask of 0x13 passes because 0x13 & 0x10 is 16, while 0x0F gives 0
        // and falls to the message view.
        try {
            // 判断当前登录用户是否管理用户
            // 需具有对应的管理权限位才有此操作权限
            if (opt != null && opt.isAdminUser()
                    && (opt.getAdminRightBit() & 0x10) == 16) {

                // Action names are compared case-insensitively, and each branch acquires its own
                // connection, so the permission-failure path never opens one.
                if (actionName.equalsIgnoreCase("RoleUserManager.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getRoleUserMain(c_conn, opt, request);
                }
                else if (actionName.equalsIgnoreCase("ListRoleUser.pfm")) {
                    // The view is fixed before any database work, so a failure while listing still
                    // returns this view, without the userList attribute.
                    next = "ListRoleUser.view";

                    c_conn = ConnectionManager.getInstance().getConnection();

                    // 获得页面参数值
                    String roleId = request.getParameter("roleId");
                    String roleName = request.getParameter("roleName");
                    // Passed on raw; getListRoleUsers falls back to page 1 when it is missing or
                    // not a number.
                    String strPageNum = request.getParameter("pageNumber");

                    // 设置页面参数值
                    request.setAttribute("roleName", roleName);

                    PageObjectBean pob = getListRoleUsers(opt, c_conn, request,
                            roleId, strPageNum);

                    request.setAttribute("roleId", roleId);
                    request.setAttribute("userList", pob);

                }
                else if (actionName.equalsIgnoreCase("ShowAddRoleUser.pfm")) {
                    String roleId = request.getParameter("roleId");
                    request.setAttribute("roleId", roleId);

                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = showAddRoleUser(opt, c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("GetOrgUser.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = getOrgUser(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("AddRoleUser.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = addRoleUser(c_conn, request);
                }
                else if (actionName.equalsIgnoreCase("DeleteRoleUser.pfm")) {
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = delRoleUser(c_conn, request);
                }

            } else {
                // Without a session operator the session is treated as expired; otherwise the
                // operator lacks the admin flag or the 0x10 right bit.
                if (opt == null)
                    request.setAttribute("message", "操作超时，请重新登录！");
                else
                    request.setAttribute("message", "当前用户没有此操作权限！");

                next = "Message.view";
            }
        } catch (Exception ex) {
            // Exceptions are only printed, so the request still returns whatever view was assigned
            // before the failure, or null.
            ex.printStackTrace();
        } finally {
            // Called even when c_conn is null, on the permission path or when no branch matched.
            ConnectionManager.close(c_conn);
        }

        return next;
    }

    /**
     * 获取用户组织信息
     * 
     * @param conn
     *            存储用户与角色关系的数据库连接
     * @param request
     *            HttpServletRequest 对象
     */
    private String getOrgUser(Connection conn, HttpServletRequest request) {
        // Returns the organization-user view unless either ID is missing or empty, in which case
        // the message view is used.
        String next = "ShowOrgUser.view"; // 跳转的资源视图

        try {

            String organizeId = request.getParameter("organizeId");
            String roleId = request.getParameter("roleId");

            OrganizeManager om = OrganizeManager.getInstance();
            User[] users = null;

            om.setConnection(conn);

            // 组织ID与角色ID均有效时获取该组织的用户
            if (organizeId != null && !"".equals(organizeId) && roleId != null
                    && !"".equals(roleId)) {
                // Looks up the users of the given organization for the given role, using the raw
                // request strings for both.
                users = om.getOneOrgUser(organizeId, roleId);

            } else {
                request.setAttribute("message", "组织ID与角色ID获取失败，请重新登录！");
                next = "Message.view";
            }

            // Set on both paths, so the attribute is null when the IDs were invalid.
            request.setAttribute("users", users);

        } catch (Exception ex) {
            ex.printStackTrace();

            request.setAttribute("message", "删除角色用户失败");

        }

        return next;
    }

    /**
     * 删除用户角色信息
     * 
     * @param conn
     *            存储用户与角色关系的数据库连接
     * @param request
     *            HttpServletRequest 对象
     */
    private String delRoleUser(Connection conn, HttpServletRequest request) {
        // Every outcome (success, failure or a missing role ID) is shown on the message view.
        String next = "Message.view"; // 跳转的资源视图

        try {

            String loginId = request.getParameter("loginId"); // 用户登录ID
            String roleId = request.getParameter("roleId"); // 角色ID
            String roleName = request.getParameter("roleName"); // 角色名称

            RoleManager om = RoleManager.getInstance();

            om.setConnection(conn);

            // 判断角色ID是否有效,有效则删除此角色成员
            if (roleId != null && !"".equals(roleId)) {
                // A return of -1 from deleteRoleUser signals failure, and any other value counts
                // as success; loginId is passed even if null or empty.
                if (om.deleteRoleUser(roleId, loginId) == -1) {
                    request.setAttribute("message", "删除角色成员失败");

                } else {
                    request.setAttribute("message", "成功删除角色成员");
                }

                // The back link reopens page 1 of this role's member list; both values are
                // URL-encoded, so a role name such as A&B becomes A%26B instead of splitting the
                // query string.
                request.setAttribute("back_url", new StringBuffer(
                        "ListRoleUser.pfm?roleId=").append(encodeParam(request, roleId)).append(
                        "&roleName=").append(encodeParam(request, roleName)).append("&pageNumber=1")
                        .toString());

            } else {
                request.setAttribute("message", "角色ID获取不成功，请刷新重新登录");
            }

        } catch (Exception ex) {
            ex.printStackTrace();

            request.setAttribute("message", "删除角色成员失败");

        }

        return next;
    }

    /**
     * 按请求字符集对URL参数值进行编码
     */
    private static String encodeParam(HttpServletRequest request, String value)
            throws UnsupportedEncodingException {
        // The request's declared charset is used so the link decodes the same way the form was
        // submitted; UTF-8 is used when none is declared.
        String enc = request.getCharacterEncoding();
        if (enc == null || "".equals(enc)) {
            enc = "UTF-8";
        }
        // String.valueOf turns a null value into the four letters null rather than throwing.
        return URLEncoder.encode(String.valueOf(value), enc);
    }

    /**
     * 显示用户组织信息
     * 
     * @param opt
     *            当前用户信息
     * @param conn
     *            数据库连接
     * @param request
     *            HttpServletRequest 对象
     * @return String 跳转的资源视图
     */
    private String showAddRoleUser(Operator opt, Connection conn,
            HttpServletRequest request) {

        // The root node's label comes from configuration rather than from the organization map.
        String rootOrganizeName = Configuration.getInstance()
                .getRootOrganizeName();

        String next = "AddRoleUser.view";

        StringBuffer bufOrgJsTree = new StringBuffer();

        Organize org = null;

        try {

            OrganizeManager om = OrganizeManager.getInstance();
            om.setConnection(conn);
            // Parents are later checked with containsKey on a parent hierarchy code, so the map's
            // keys are compared with hierarchy codes, and iteration follows their sorted key
            // order.
            TreeMap tp = om.geAdminRangeOrg(opt);

            if (tp != null) {
                Set set = tp.keySet();
                Iterator it = set.iterator();

                // Each node is written as [id,parent,"name",flag]; the root is [0,-1,"name",flag],
                // with flag 0 for a super administrator and -1 otherwise.
                bufOrgJsTree.append("[");

                // 添加根结点对应数据
                bufOrgJsTree.append("0,");
                bufOrgJsTree.append("-1,");
                bufOrgJsTree.append(new StringBuffer("\"").append(
                        rootOrganizeName).append("\",").toString());

                if (opt.isSuperAdminUser()) {
                    bufOrgJsTree.append("0");
                } else {
                    bufOrgJsTree.append("-1");
                }

                bufOrgJsTree.append("]");

                while (it.hasNext()) {

                    // The root node is always in the buffer by now, so this check always passes
                    // and every organization entry is preceded by a comma.
                    if (bufOrgJsTree.length() > 0) {
                        bufOrgJsTree.append(",");
                    }

                    bufOrgJsTree.append("[");

                    // An organization whose hierarchy length is 3 or less, or whose parent
                    // hierarchy code is absent from the map, gets "0" as its parent and hangs
                    // directly under the root; the parent ID is written quoted, while the
                    // organization ID is not.
                    org = (Organize) tp.get(it.next());

                    // 组织ID号
                    bufOrgJsTree.append(new StringBuffer(
                            String.valueOf(org.getOrganizeId())).append(",")
                            .toString());

                    // 上级组织的ID
                    if (org.getHierarchyLen() > 3
                            && tp.containsKey(org.getParentHierarchy())) {
                        bufOrgJsTree.append(new StringBuffer("\"").append(
                                org.getParentId()).append("\",").toString());
                    } else {
                        bufOrgJsTree.append("\"0\",");
                    }

                    // 组织名称
                    bufOrgJsTree.append(new StringBuffer("\"").append(
                            org.getName()).append("\",").toString());

                    // 代表此单位
                    bufOrgJsTree.append("0");

                    bufOrgJsTree.append("]");
                }

                // Wraps the whole list in an outer pair of brackets, giving for example
                // [[0,-1,"Root",0],[5,"0","Sales",0]] for one top-level organization.
                if (bufOrgJsTree.length() > 0) {
                    bufOrgJsTree.insert(0, "[").append("]");
                }

                request.setAttribute("orgTree", bufOrgJsTree.toString());

            } else {
                // A null map sends the user to the message view without an orgTree attribute.
                request.setAttribute("message", "用户组织信息获取失败");
                next = "Message.view";
            }
        } catch (Exception ex) {
            request.setAttribute("message", "组织信息获取失败");
            next = "Message.view";
            ex.printStackTrace();
        }
        return next;
    }

    /**
     * 获取用户管理主功能模块信息
     * 
     * @param request
     *            页面请求对象
     * @param conn
     *            数据库连接
     */
    private void grantRoleTreeByRight(Connection conn,
            HttpServletRequest request, Operator op) {

        // Both trees are requested with the operator and the value 4; a null role-class tree
        // returns before the role list is generated, so neither attribute is set.
        JsTreeGenerator jtg = new JsTreeGenerator();

        // 获取角色分类对应树信息
        String roleClass = jtg.getRoleClassByRight(conn, op, 4);

        // 如果生成的树为空直接返回
        if (roleClass == null)
            return;

        // 设置角色分类对应树信息
        request.setAttribute("roleClass", roleClass);

        String roleList = null;

        // 获取用户对应的角色可授权树信息
        roleList = jtg.getRolesByRight(conn, op, 4);

        // 如果生成的树为空直接返回
        if (roleList == null)
            return;

        // 设置用户对应的角色可授权树信息
        request.setAttribute("roleList", roleList);

    }

    /**
     * 新增用户角色信息
     * 
     * @param conn
     *            数据库连接
     * @param request
     *            HttpServletRequest 对象
     */
    private String addRoleUser(Connection conn, HttpServletRequest request) {
        // Passes roleId and loginId to addUserRole exactly as received; a return of -1 is treated
        // as failure.
        String next = "Message.view"; // 跳转的资源视图

        try {
            String roleId = request.getParameter("roleId"); // 角色ID
            String loginId = request.getParameter("loginId"); // 用户登录ID

            RoleManager om = RoleManager.getInstance();

            om.setConnection(conn);

            // 新增用户角色信息失败
            if (om.addUserRole(roleId, loginId) == -1) {
                request.setAttribute("message", "新增角色成员失败");

            } else {
                request.setAttribute("message", "新增角色成员成功");
            }

            // 刷新页面标志
            request.setAttribute("refresh", "yes");

        } catch (Exception ex) {
            // The refresh flag is also set on the failure path, so the page reloads however the
            // insert ends.
            ex.printStackTrace();

            request.setAttribute("message", "新增角色成员失败");

            // 刷新页面标志
            request.setAttribute("refresh", "yes");
        }

        return next;
    }

    /**
     * 获取用户角色管理主功能模块信息
     * 
     * @param request
     *            页面请求对象
     * @param conn
     *            数据库连接
     */
    private String getRoleUserMain(Connection conn, Operator opt,
            HttpServletRequest request) {
        // Returned even when grantRoleTreeByRight set no attributes because a tree came back null.
        String next = "RoleUserManage.view";
        // 获取用户管理主功能信息
        grantRoleTreeByRight(conn, request, opt);

        return next;
    }

    /**
     * 分段获取用户-角色对应信息
     * 
     * @param op
     *            当前用户对象信息
     * @param conn
     *            数据库连接
     * @param request
     *            页面请求对象
     * @param roleId
     *            角色的ID值
     * @param pageNumber
     *            pageNumber
     */
    private PageObjectBean getListRoleUsers(Operator op, Connection conn,
            HttpServletRequest request, String roleId, String pageNumber) {
        RoleManager rm = RoleManager.getInstance();

        rm.setConnection(conn);

        // Defaults to page 1; a null or non-numeric pageNumber makes parseInt throw, which is
        // printed and leaves the default, so "abc" yields page 1 while "3" yields page 3.
        int currentPage = 1;
        try {
            currentPage = Integer.parseInt(pageNumber, 10);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        request.setAttribute("roleId", roleId);

        // The page object comes straight from the manager with the parsed page number; perform
        // stores it as userList.
        return rm.getRoleUsersByAdmin(op, roleId, currentPage);

    }
}
