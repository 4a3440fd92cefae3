/*
 * Deletes a role category for a super-admin user. It checks the session operator, validates the id
 * parameter, refuses system role categories, then deletes through RoleManager on a connection from
 * ConnectionManager. Every outcome goes to the same message view, with the result set as request
 * attributes (message, back_url or javascript), and the connection is closed in finally.
 */
package net.zalrovia.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

/**
 * 删除角色分类
 **/

public class DelRoleClassAction extends Action {

    /*
     * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String perform(ServletContext application,
                          HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Every path returns this view, so the result reaches the page only through request
        // attributes.
        String next = "Message.view";
        Connection conn = null;
        Operator op = null;
        HttpSession session = request.getSession();

        try {
            op = (Operator) session.getAttribute("user_Info");
            // A null operator gets the timeout message and a non-super-admin gets the permission
            // message; both return before back_url is set.
            if (op == null || !op.isSuperAdminUser()) {
                if (op == null) {
                    request.setAttribute("message", "操作超时，请重新登录！"); //验证失败
                } else {
                    request.setAttribute("message", "当前用户没有此操作权限！"); //验证失败
                }
                return next;
            }
            String id = request.getParameter("id");
            // A missing or empty id only sets a failure message and then falls through to set
            // back_url.
            if (id == null || "".equals(id)) {
                request.setAttribute("message", "删除角色分类失败(组织Id参数获取不成功)");
            } else {
                RoleManager om = RoleManager.getInstance();
                conn = ConnectionManager.getInstance().getConnection();
                // The connection must be set on the manager before isSystemRoleClass and
                // deleteRoleClass are called.
                om.setConnection(conn);
                if (om.isSystemRoleClass(id)) {
                    request.setAttribute("message", "此角色分类是系统角色分类，不能删除");
                } else {
                    // Only a return of -1 counts as failure; any other value sets a script that
                    // sends the parent frame to ManageRoleClass.pfm.
                    if (om.deleteRoleClass(id) == -1) {
                        request.setAttribute("message", "删除角色分类失败");
                    } else {
                        String code = "parent.location = \"ManageRoleClass.pfm\";";
                        request.setAttribute("javascript", code);
                    }
                }
            }
            request.setAttribute("back_url", "ManageRoleClass.pfm");
        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "删除角色分类失败");
            request.setAttribute("back_url", "ManageRoleClass.pfm");
        } finally {
            // This runs on every path, including the early return, so conn may still be null here.
            ConnectionManager.close(conn);
        }

        return next;
    }
}
