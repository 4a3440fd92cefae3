/*
 * Builds the role class tree for the role management page. perform admits any administrator in the
 * session and loads every RoleClass through RoleManager on one pooled connection. It walks the
 * TreeMap in key order and writes each entry as a four-element array of single-quoted strings into
 * the orgTree attribute. The leaf flag of each node comes from a lookup of the entry's key with
 * 001 appended.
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
 * <b>角色管理Stuts映射类，控制角色管理页面的跳转</b>
 */
public class ManageRoleAction extends Action {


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

         String next = "ManageRole.view";
        Connection conn = null;
        String orgTree = "[";
        RoleClass rc = null;
        RoleClass rcl = null;
        Object ob = null;

        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");

        // Any administrator passes here; super administrator rights are not required.
        if (opt == null || !opt.isAdminUser()) {
            next = "Message.view";
            request.setAttribute("message", "当前用户没有此操作权限");
            return next;
        }

        try {
            conn = ConnectionManager.getInstance().getConnection();

             RoleManager rm = RoleManager.getInstance();
             rm.setConnection(conn);

            // TreeMap iterates keys in ascending String order, and a key sorts before every key it
            // prefixes, so a parent's code is written before the codes that extend it.
            TreeMap tp = rm.getAllRoleClass();

            Set set = tp.keySet();
            Iterator it = set.iterator();

             while (it.hasNext()) {
                ob = it.next();
                rc = (RoleClass) tp.get(ob);

                // 确定是否有子角色
                rcl = (RoleClass) tp.get(new StringBuffer().append((String) ob).
                                         append("001").toString());
                // An entry counts as having children only if its key followed by 001 exists. With
                // keys 001, 001001 and 002, node 001 gets flag 0, while 001001 and 002 get flag 1.
                // Keys are cast to String, so a non-String key throws and ends on the message
                // page.
                if (rcl == null) {
                    // 没有
                    if (orgTree.equals("[")) {
                        // The first entry written, whatever its depth, gets parent '0' instead of
                        // its own parent id, which attaches it to the tree root; later entries use
                        // getParentId.
                        orgTree = new StringBuffer().append(orgTree).append(
                                "['").
                                  append(rc.getId()).append("','").
                                  append('0').append("','").
                                  append(StringTools.toJavaScript(rc.getName())).append("','").
                                  append("1").append(
                                "']").toString();
                    } else {
                        orgTree = new StringBuffer().append(orgTree).append(
                                ",['"). //开头
                                  append(rc.getId()).append("','"). //第一个参数：id
                                  append(rc.getParentId()).append("','"). //第二个参数：父id
                                  append(StringTools.toJavaScript(rc.getName())).append("','"). //第三个参数：显示名
                                  append("1") //第四个参数：是否终节点,1是，0不是
                                  .append("']").toString();
                    }
                } else {
                    // 有子角色
                    //构造用于返回的树格式
                    if (orgTree.equals("[")) {
                        orgTree = new StringBuffer().append(orgTree).append(
                                "['").
                                  append(rc.getId()).append("','").
                                  append('0').append("','").
                                  append(StringTools.toJavaScript(rc.getName())).append("','").
                                  append("0").append(
                                "']").toString();
                    } else {
                        orgTree = new StringBuffer().append(orgTree).append(
                                ",['"). //开头
                                  append(rc.getId()).append("','"). //第一个参数：id
                                  append(rc.getParentId()).append("','"). //第二个参数：父id
                                  append(StringTools.toJavaScript(rc.getName())).append("','"). //第三个参数：显示名
                                  append("0") //第四个参数：是否终节点,1是，0不是
                                  .append("']").toString();
                    }
                }
            }
            // With an empty map, the result is just [].
            orgTree = new StringBuffer().append(orgTree).append("]").toString();
            request.setAttribute("orgTree", orgTree);

        } catch (Exception ex) {
            // A failure to load role classes, including a null map, replaces the tree with the
            // message page.
            ex.printStackTrace();
            request.setAttribute("message", "获取角色分类信息不成功");
            next = "Message.view";
        } finally {
            ConnectionManager.close(conn);
        }

        return next;

    }



}
