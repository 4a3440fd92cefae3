/*
 * Builds the role class tree for the role class management page, which only super administrators
 * may open. It loads every RoleClass through RoleManager on one pooled connection. Into the
 * orgTree attribute it writes a fixed root node, then one node per role class, in the organization
 * tree's layout but with three elements per node. The check attribute lists each distinct parent
 * id, comma-delimited.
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
 * <b>只控制角色分类管理页面的跳转</b>
 */
public class ManageRoleClassAction extends Action {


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

        String next = "ManageRoleClass.view";

        Connection conn = null;
        RoleClass rc = null;

         StringBuffer bufOrgJsTree = new StringBuffer();

        HttpSession session = request.getSession();
        Operator opt = (Operator) session.getAttribute("user_Info");

        // Only a super administrator passes; a missing session operator gets the same
        // no-permission message.
        if (opt == null || !opt.isSuperAdminUser()) {
            next = "Message.view";
            request.setAttribute("message", "当前用户没有此操作权限！");
            return next;
        }

        try {
            conn = ConnectionManager.getInstance().getConnection();

             RoleManager rm = RoleManager.getInstance();
             rm.setConnection(conn);
             String check = "";//用于检查根节点

            TreeMap tp = rm.getAllRoleClass();

            Set set = tp.keySet();
            Iterator it = set.iterator();

            // The root node has id 0, parent -1 and a fixed label with no leaf flag, so every node
            // in this tree has three elements.
            bufOrgJsTree.append("[");
            //首先写入最顶层的节点
            bufOrgJsTree.append("0,");
            bufOrgJsTree.append("-1,");
            bufOrgJsTree.append("\"角色分类列表\"");
            bufOrgJsTree.append("]");

            while (it.hasNext()) {
                // The root is already in the buffer, so a comma precedes every role class.
                if (bufOrgJsTree.length() > 0) {
                    bufOrgJsTree.append(",");
                }
                bufOrgJsTree.append("[");
                rc = (RoleClass) tp.get(it.next());
                // Parent ids 3, 3 and 8 give check ",3,8,"; the surrounding commas keep 3 from
                // matching inside 13.
                if (check.equals("")) {
                    check = "," + rc.getParentId() + ",";
                } else {
                    if (check.indexOf("," + rc.getParentId() + ",") == -1) {
                        check = check + rc.getParentId() + ",";
                    }
                }

                bufOrgJsTree.append(rc.getId() + ","); //org_id
                //父id
                if (rc.getHierarchyLen() > 3
                    && tp.containsKey(rc.getParentHierarchy())) {
                    // A role class keeps its parent id only when its hierarchy is longer than 3
                    // and its parent's hierarchy key is in the map; otherwise it appears under the
                    // root as "0".
                    bufOrgJsTree.append("\"" + rc.getParentId() + "\",");
                } else {
                    bufOrgJsTree.append("\"0\",");
                }
                bufOrgJsTree.append("\"" + StringTools.toJavaScript(rc.getName()) + "\""); //显示名
                 bufOrgJsTree.append("]");
            }

            // The extra brackets wrap the root and all nodes into one array, for example
            // [[0,-1,"<label>"],[4,"0","A"]].
            if (bufOrgJsTree.length() > 0) {
                //构造json格式的节点数组
                bufOrgJsTree.insert(0, "[").append("]");
            }

            request.setAttribute("orgTree", bufOrgJsTree.toString());
            //用于检查根节点          
            request.setAttribute("check", check);
        } catch (Exception ex) {
            // Any failure while loading or building the tree replaces the page with the message
            // view.
            ex.printStackTrace();
            request.setAttribute("message", "获取角色分类信息不成功");
            next = "Message.view";
        } finally {
            ConnectionManager.close(conn);
        }

        return next;
    }



}
