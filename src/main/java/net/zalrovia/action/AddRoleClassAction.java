/*
 * Serves two request names, and only super admins may use either. "GetAddRoleClass.pfm" builds a
 * JavaScript array tree of all role classes under a fixed root label and shows AddRoleClass.view;
 * any other name creates a role class from the parentId and name parameters. Outcomes are passed
 * to Message.view through request attributes, and the connection lent to the RoleManager singleton
 * is closed in finally.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * 新增角色分类
 **/

public class AddRoleClassAction extends Action {

    /*
     * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String perform(ServletContext application,
                          HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        String next = "Message.view";
        Connection conn = null;
        RoleClass rc = new RoleClass();
        StringBuffer bufOrgJsTree = new StringBuffer();
        Operator op = null;
        HttpSession session = request.getSession();

        try {
            op = (Operator) session.getAttribute("user_Info");
            // Unlike the organization actions, this checks only super-admin status; the admin
            // right bits are not consulted.
            if (op == null || !op.isSuperAdminUser()) {
                if (op == null) {
                    request.setAttribute("message", "操作超时，请重新登录！"); //验证失败
                } else {
                    request.setAttribute("message", "当前用户没有此操作权限！"); //验证失败
                }
                return next;
            }
            // 初始化新增角色分类页面
            if (this.getName().equalsIgnoreCase("GetAddRoleClass.pfm")) {
                conn = ConnectionManager.getInstance().getConnection();
                RoleManager om = RoleManager.getInstance();
                om.setConnection(conn);
                // Keys are checked against hierarchy values below, and the TreeMap yields them in
                // sorted key order.
                TreeMap tp = om.getAllRoleClass();
                if (tp != null) {
                    Set set = tp.keySet();
                    Iterator it = set.iterator();
                    // --角色分类树的根目录
                    bufOrgJsTree.append("[");
                    bufOrgJsTree.append("0,");
                    bufOrgJsTree.append("-1,");
                    bufOrgJsTree.append("\"角色分类列表\"");
                    bufOrgJsTree.append("]");

                    while (it.hasNext()) {
                        // Always true after the root, so each node is preceded by a comma.
                        if (bufOrgJsTree.length() > 0) {
                            bufOrgJsTree.append(",");
                        }
                        bufOrgJsTree.append("[");
                        rc = (RoleClass) tp.get(it.next());
                        bufOrgJsTree.append(new StringBuffer().append(rc.getId()).append(",").toString());
                        // The real parent is used only for hierarchies longer than 3 whose parent
                        // hierarchy is in the map; otherwise the node is attached to root "0",
                        // quoted like other parent ids.
                        if (rc.getHierarchyLen() > 3 &&
                            tp.containsKey(rc.getParentHierarchy())) {
                            bufOrgJsTree.append(new StringBuffer().append("\"").append(rc.getParentId()).append("\",").toString());
                        } else {
                            bufOrgJsTree.append("\"").append(0).append("\",");
                        }
                        bufOrgJsTree.append(new StringBuffer().append("\"").append(StringTools.toJavaScript(rc.getName())).append("\"").toString());
                        bufOrgJsTree.append("]");
                    }
                    if (bufOrgJsTree.length() > 0) {
                        // Produces the outer array, for example [[0,-1,"角色分类列表"],[3,"0","X"]].
                        bufOrgJsTree.insert(0, "[").append("]");
                    }
                    request.setAttribute("orgTree",bufOrgJsTree.toString());
                    next = "AddRoleClass.view";
                } else {
                    // 角色分类初始化失败
                    request.setAttribute("message", "角色分类增加初始化数据失败");
                }
                // back_url is set whether or not the data loaded; on success the page shown is
                // AddRoleClass.view.
                request.setAttribute("back_url", "ManageRoleClass.pfm");
            } else {
                // 新增角色分类表单提交
                String str = request.getParameter("parentId");
                // parentId gets no prior check, so a null or non-numeric value throws
                // NumberFormatException and ends in the catch's failure message; "0" means top
                // level.
                rc.setParentId(Integer.parseInt(str));
                // The name is stored as received, without the null handling the organization form
                // uses.
                rc.setName(request.getParameter("name"));

                // 执行操作
                conn = ConnectionManager.getInstance().getConnection();
                RoleManager om = RoleManager.getInstance();
                om.setConnection(conn);
                // "0" is the virtual root and skips the existence lookup; any other parent must
                // still exist.
                if (!("0".equals(str)) && !om.isExist(str)) {
                    request.setAttribute("message", "选中的父级角色分类已经不存在，请刷新重新操作！");
                } else {
                    // addRoleClass signals failure with -1; otherwise the script reloads the
                    // parent frame with type=add.
                    if (om.addRoleClass(rc) == -1) {
                        request.setAttribute("message", "新增角色分类失败");
                    } else {
                        String code = "parent.location = \"ManageRoleClass.pfm?type=add\";";
                        request.setAttribute("javascript", code);
                    }
                }
                request.setAttribute("back_url", "ManageRoleClass.pfm");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "新增角色分类失败");
            request.setAttribute("back_url", "ManageRoleClass.pfm");
        } finally {
            ConnectionManager.close(conn);
        }
        return next;
    }
}
