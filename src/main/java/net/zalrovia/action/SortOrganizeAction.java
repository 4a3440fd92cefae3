/*
 * Serves two organization-sorting requests for any admin operator, and both share one pooled
 * connection handed to the organization manager. GetSortOrganize.pfm loads the child organizations
 * of the numeric id parameter for the sorting view. Every other action name saves a new order from
 * a comma-separated list of hierarchy codes, then stores a script that sends the parent frame back
 * to the organization management page for the parent ID. Errors and refusals land on the message
 * view, which is also the default.
 */
package net.zalrovia.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.Organize;
import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

/**
 * 组织排序控制层类
 */
public class SortOrganizeAction extends Action {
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
            HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // Only a successful sorting-list load changes this; the save path always ends on the
        // message view, carrying either a message or the script.
        String next = "Message.view";

        Connection conn = null;

        Organize[] orgs = null;

        Operator op = null;

        HttpSession session = request.getSession();

        try {
            // 判断当前登录用户是否管理用户
            op = (Operator) session.getAttribute("user_Info");
            // Only the admin flag is checked here, with no admin right bit.
            if (op != null && op.isAdminUser()) {

                conn = ConnectionManager.getInstance().getConnection();

                OrganizeManager om = OrganizeManager.getInstance();

                om.setConnection(conn);

                // 获取组织排序信息
                if (getName().equalsIgnoreCase("GetSortOrganize.pfm")) {

                    int id = 0;

                    // 获取组织ID值
                    if ((request.getParameter("id") == null)
                            || "".equals(request.getParameter("id"))) {
                        request.setAttribute("message", "无正确的ID值");
                    } else {
                        // parseInt throws on non-numeric input such as 12a, and the catch then
                        // reports a sorting failure.
                        id = Integer.parseInt(request.getParameter("id"));

                        orgs = om.searchSubOrganizeById(id);

                        // Only a null result triggers the no-items message; an empty array still
                        // goes to the sorting view.
                        if (orgs == null) {
                            request.setAttribute("message", "没有排序项");
                        } else {
                            request.setAttribute("orgs", orgs);
                            next = "SortOrganize.view";
                        }
                    }
                }
                // 更新排序信息
                else {

                    // 获取要排序的组织层次码
                    String hierarchys = request.getParameter("hierarchy");

                    // 获取上级组织的ID
                    String parentId = request.getParameter("parentId");

                    if (hierarchys == null || hierarchys.equals("")) {
                        request.setAttribute("message", "没有排序参数");
                    } else {

                        // For example, a,b,c yields three codes, passed to orderOrganize in that
                        // order.
                        String[] hierarchyArray = hierarchys.split(",");

                        // A return of -1 signals failure, and any other value counts as success.
                        if (om.orderOrganize(hierarchyArray) == -1) {
                            request.setAttribute("message", "组织排序失败");
                        } else {
                            // 只保留ID中的安全字符，防止脚本注入
                            String safeParentId = parentId == null ? null
                                    : parentId.replaceAll("[^0-9A-Za-z_\\-]", "");
                            // JavaScript 代码
                            String code = new StringBuffer(
                                    "parent.location = \"ManageOrganize.pfm?type=sort&id=")
                                    .append(safeParentId).append("\";").toString();
                            // For a parentId of 12 the stored script is parent.location =
                            // "ManageOrganize.pfm?type=sort&id=12"; a null parentId is appended as
                            // the text null.
                            request.setAttribute("javascript", code);
                        }
                    }

                    // Set on every save attempt, including a missing parameter or a failed
                    // reorder.
                    request.setAttribute("back_url", "ManageOrganize.pfm");

                }
            } else {
                if (op == null)
                    request.setAttribute("message", "操作超时，请重新登录！");
                else
                    request.setAttribute("message", "当前用户没有此操作权限！");
            }
        } catch (Exception ex) {
            request.setAttribute("message", "组织排序失败");
            ex.printStackTrace();
        } finally {
            // Runs even when the admin check failed and conn was never opened.
            ConnectionManager.close(conn);
        }

        return next;
    }
}
