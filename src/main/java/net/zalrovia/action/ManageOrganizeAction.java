/*
 * Builds the organization tree for the organization management page from the organizations within
 * the current administrator's range. perform checks the session operator and loads a TreeMap of
 * Organize entries through OrganizeManager on one pooled connection. It writes those entries as a
 * nested JavaScript array literal into the orgTree attribute. The check attribute collects each
 * distinct parent id seen, as a comma-delimited string.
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

import net.zalrovia.eo.Organize;
import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <b>组织管理Stuts映射类</b>
 * <p>根据当前用户的管理组织范围返回页面组织Tree数据</p>
 */
public class ManageOrganizeAction extends Action {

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

        String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
        String next = "ManageOrganize.view";
        Connection conn = null;
        Operator op = null;
        HttpSession session = request.getSession();
        StringBuffer bufOrgJsTree = new StringBuffer();
        Organize org = null;
        try {
            op = (Operator) session.getAttribute("user_Info");

            // Access needs an administrator whose admin right bits include the value 4: bits 5
            // (binary 101) pass, while bits 3 (binary 011) fail. A missing session operator gets a
            // separate timeout message.
            if (op == null || !op.isAdminUser()
                    || (op.getAdminRightBit() & 4) != 4) {
                next = "Message.view";
                if (op == null) {
                    request.setAttribute("message", "操作超时，请重新登录！");
                } else {
                    request.setAttribute("message", "当前用户没有此操作权限！");
                }
                return next;

            }

            conn = ConnectionManager.getInstance().getConnection();
            OrganizeManager om = OrganizeManager.getInstance();
            om.setConnection(conn);

            String check = "";//用于检查根节点

            TreeMap tp = om.geAdminRangeOrg(op);
            Set set = tp.keySet();
            Iterator it = set.iterator(); 
            // The root node always comes first, with id 0, parent -1 and the configured root name.
            bufOrgJsTree.append("[");
            //首先写入最顶层的节点
            bufOrgJsTree.append("0,");
            bufOrgJsTree.append("-1,");           
            bufOrgJsTree.append("\"" + rootOrganizeName +"\",");
            //如果是超级管理员，则节点设置为0，才允许确定
            if (op.isSuperAdminUser()) {
                bufOrgJsTree.append("0");
            } else {
                bufOrgJsTree.append("-1");
            }
            bufOrgJsTree.append("]");
            
            while (it.hasNext()) {
                // The root has already been written, so this test is always true and a comma
                // precedes each organization.
                if (bufOrgJsTree.length() > 0) {
                    bufOrgJsTree.append(",");                    
                }
                bufOrgJsTree.append("[");
                org = (Organize) tp.get(it.next());

                // check gathers each distinct parent id between commas: parents 5, 5 and 9 give
                // ",5,9,". The surrounding commas stop 5 from matching inside 15.
                if (check.equals("")) {
                    check = "," + org.getParentId() + ",";
                } else {
                    if (check.indexOf("," + org.getParentId() + ",") == -1) {
                        check = check + org.getParentId() + ",";
                    }
                }

                //构造用于返回的树格式
                bufOrgJsTree.append(org.getOrganizeId() + ","); //org_id
                //父id
                if (org.getHierarchyLen() > 3
                    && tp.containsKey(org.getParentHierarchy())) {
                    // The real parent id is used only when the organization is below the top level
                    // (hierarchy longer than 3) and its parent's hierarchy key is also in the
                    // range. Otherwise the node hangs under the root as "0", so organizations
                    // whose parent lies outside the range appear at the top level.
                    bufOrgJsTree.append("\"" + org.getParentId() + "\",");
                } else {
                    bufOrgJsTree.append("\"0\",");
                }
                // Names pass through StringTools.toJavaScript before being quoted; organization
                // ids are written unquoted, while parent ids are quoted.
                bufOrgJsTree.append("\"" + StringTools.toJavaScript(org.getName()) + "\","); //显示名
                bufOrgJsTree.append("0"); //是否终节点
                bufOrgJsTree.append("]");
            }
            // The extra brackets turn the comma-joined nodes into one array, for example
            // [[0,-1,"Root",-1],[12,"0","A",0]].
            if (bufOrgJsTree.length() > 0) {
                bufOrgJsTree.insert(0, "[").append("]");//构造json格式的节点数组
            }
            request.setAttribute("orgTree", bufOrgJsTree.toString());
            request.setAttribute("check", check);//用于检查根节点
        } catch (Exception ex) {
            // Any failure, including a null map from the manager, replaces the tree with the
            // message page.
            ex.printStackTrace();
            request.setAttribute("message", "获取组织信息不成功");
            next = "Message.view";
        } finally {
            ConnectionManager.close(conn);
        }

        return next;
    }
}
