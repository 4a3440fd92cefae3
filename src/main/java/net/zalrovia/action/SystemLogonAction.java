/*
 * Handles a logon request. It reads the userid and pwd parameters and clears earlier login
 * attributes from the session. It then looks up the operator through UserManager on a pooled
 * connection. When the operator has an admin range, OrganizeManager attaches its organization
 * hierarchy over that same connection. The connection is closed before the result is inspected.
 * Success stores the operator in a new session, and failure returns a view with a message.
 */
package net.zalrovia.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

/**
 * 系统登录控制层类 验证用户信息
 */
public class SystemLogonAction extends Action {

    /**
     * Prints each cookie as name:value to standard output, and does nothing when the request has
     * no cookies.
     */
    private static void showCookies(HttpServletRequest request) {
        Cookie[] cks = request.getCookies();

        if (cks != null) {
            for (int i = 0; i < cks.length; i++) {
                System.out.println(new StringBuffer(String.valueOf(cks[i].getName())).append(":")
                        .append(cks[i].getValue()).toString());
            }
        }

    }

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
    public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Generic failure text that stays in effect when the logon throws, since op is then null
        // and no operator message replaces it.
        String message = "登录失败";

        String next = "SystemMain.view"; // 用于跳转的资源视图

        // 获取用户登录ID
        String userName = request.getParameter("userid");

        // 获取用户登录密码
        String passWord = request.getParameter("pwd");

        Connection conn = null;

        Operator op = null; // 管理员用户

        // Stays false unless a non-null operator reports a passed check, so every exception path
        // ends in the failure branch.
        boolean isCheck = false; // 用户登录信息判断标志

        // 获得当前的HttpSession 对象
        HttpSession session = request.getSession();

        // 清除用户登陆信息
        if (session != null) {
            session.removeAttribute("user_Info");
            session.removeAttribute("tableMap");
            session.removeAttribute("tableArray");
        }

        // A user id containing a comma is rejected before any database access, going to the
        // default view with this message.
        if (userName != null && userName.indexOf(",") >= 0) {
            message = "用户名中含有[']非法字符";

            request.setAttribute("message", message);
            return "Default.view";
        }

        try {

            conn = ConnectionManager.getInstance().getConnection();

            // 系统用户管理实例
            UserManager um = UserManager.getInstance();

            OrganizeManager om = null;

            // Both managers share this one connection, so it must stay open until the hierarchy
            // lookup finishes.
            um.setConnection(conn);

            // 登录系统 获得登录管理用户信息
            op = um.sysLogin(userName, passWord);

            // 如果管理范围不为空
            if (op.getAdminRange() != null && !op.getAdminRange().equals("")) {
                om = OrganizeManager.getInstance();
                om.setConnection(conn);

                op.setAdminHierarchy(om.getOrgHierarchy(op.getAdminRange()));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            op = null;
        } finally {
            // The connection is closed on success and failure alike, and op is read only after
            // that.
            ConnectionManager.close(conn);

            if (op != null) {
                isCheck = op.getIsCheck();
                if (!isCheck) {
                    message = op.getMessage();
                }
            }
        }

        // 登录失败 跳转到错误视图
        if (!isCheck) {
            request.setAttribute("message", message);

            // Any relogin parameter, whatever its value, sends the failure to the relogin view
            // instead of the default one.
            if (request.getParameter("relogin") != null) {
                return "Relogin.view";
            }

            next = "Default.view";
        } else {
            // The operator is stored in a newly created session rather than in the one whose
            // attributes were cleared above.
            session.invalidate();
            session = request.getSession(true);
            session.setAttribute("user_Info", op);
        }

        return next;
    }
}
