/*
 * Handles the admin pages that let organizations and users be granted the right to maintain a
 * given role's members. perform checks that the session operator is an admin with bit 128 of the
 * admin right mask. It then opens one database connection for the matched operation and closes it
 * in finally. Each handler reads roleId and puts JsTree array text or a RoleMaintRight on the
 * request for the named view. getOrgByRightForRole also adds each granted organization's ancestors
 * so the tree stays connected, and saveRightsDefine repeats the maintain-right check before
 * writing.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.RoleMaintRight;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 赋予各个组织机构对指定角色的维护权限 roleId 为角色ID
 * 
 */
public class GrantRoleRightAction extends Action {

    /*
     * (non-Javadoc)
     * 
     * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext,
     * javax.servlet.http.HttpServletRequest,
     * javax.servlet.http.HttpServletResponse)
     */
    public String perform(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        String message = "";
        String forward = null;  
        String operate = getName();
        HttpSession session = request.getSession();
        // The operator comes from the session key user_Info; a missing entry leads to the
        // no-permission message below.
        Operator opt = (Operator) session.getAttribute("user_Info");
        // Stays null when no operation below matches, and a null forward is then returned.
        Connection c_conn = null;

        // The guard requires an admin operator whose admin right mask has bit 0x80 set; 0x80 is
        // 128, so the masked value equals 128 only when that bit is on. Failing operators get
        // Message.view with a message attribute.
        try {
            // 判断管理用户是否非法操作
            if (opt == null
                    || !opt.isAdminUser()
                    || (opt.getAdminRightBit() & 0x80) != 128) {
                // 非系统管理用户
                forward = "Message.view";
                message = "当前用户没有此操作权限";
                request.setAttribute("message", message);
                return forward;
            }

            // This check stands apart from the else-if chain below, but the names all differ, so
            // at most one handler runs and only one connection is opened.
            if (operate.equalsIgnoreCase("GrantRoleMaintMain.pfm")) {
                c_conn = ConnectionManager.getInstance().getConnection();
                forward = this.grantRoleMaintenance(c_conn, request, opt);
            }

            // Each branch opens its connection only once its name matches, so a request for an
            // unknown name opens none.
            if (operate.equalsIgnoreCase("ListRoleMaintenance.pfm")) { // 对于已经授权的角色的粗牲化管理
                c_conn = ConnectionManager.getInstance().getConnection();
                forward = this.listForRightSetting(c_conn, request, opt);
            } else if (operate.equalsIgnoreCase("ListGrantedAdminUser.pfm")) { // 显示已设置的管理者权限成员
                c_conn = ConnectionManager.getInstance().getConnection();
                forward = this.listGrantedAdminUser(c_conn, request, opt);
            } else if (operate.equalsIgnoreCase("ListUnGrantedAdminUser.pfm")) { // 显示可以设置的成员权限
                c_conn = ConnectionManager.getInstance().getConnection();
                forward = this.listUnGrantedAdminUser(c_conn, request, opt);
            } else if (operate.equalsIgnoreCase("SetRoleMaintenanceRights.pfm")) { // 设置存储角色的维护权限，可以一次设置多个权限
                c_conn = ConnectionManager.getInstance().getConnection();
                forward = this.saveRightsDefine(c_conn, request, opt);
            } else if (operate.equalsIgnoreCase("GetRoleMaintenanceRightByXML.pfm")) { // 通过XML获取授权信息
                c_conn = ConnectionManager.getInstance().getConnection();
                forward = this.getMaintenanceRightsDefine(c_conn, request, opt);
            }

        } finally {
            // 关闭开启的数据库连接
            ConnectionManager.close(c_conn);
        }

        return forward;
    }

    /**
     * 授权角色成员维护主界面
     * 
     * @param request
     * @param op
     * @return
     */
    private String grantRoleMaintenance(Connection conn, HttpServletRequest request, Operator op) {
        // Right level 2 is passed to both JsTreeGenerator lookups. A null role class returns the
        // view with neither attribute set; a null role list returns it with only roleClass set.
        String forward = "GrantRoleMaintenance.view";
        JsTreeGenerator jtg = new JsTreeGenerator();
        String roleClass = jtg.getRoleClassByRight(conn, op, 2);
        String roleList = null;

        if (roleClass == null) {
            return forward;
        }
        // 获得有权限展现的类别
        request.setAttribute("roleClass", roleClass);

        roleList = jtg.getRolesByRight(conn, op, 2);

        if (roleList == null) {
            return forward;
        }

        request.setAttribute("roleList", roleList);

        return "GrantRoleMaintenance.view";
    }

    /*
     * 设置已经授权的角色权限 以便维护
     */
    private String listForRightSetting(Connection conn, HttpServletRequest request, Operator op) {
        String forward = null;
        PermissionManager pm = null;
        RoleMaintRight rmr = null;
        // A missing or non-numeric roleId becomes -1 and is rejected below; a literal -1 is
        // rejected the same way.
        int roleId = -1;
        int right1 = 1;
        int right2 = 2;

        try {
            roleId = Integer.parseInt(request.getParameter("roleId")); // 角色ID
        } catch (Exception e) {
            roleId = -1;
        }

        if (roleId == -1) {
            request.setAttribute("message", "非法的角色ID");
            return "Message.view";
        }

        pm = PermissionManager.getInstance();
        pm.setConnection(conn);

        rmr = pm.getRoleMaintRight(op, roleId);

        // The operator may maintain the role only when its right bits include 1 or 2; for example
        // a rightBit of 4 fails both tests and is refused, while 3 passes. A null record is
        // refused too. Super admins get the possibly-deleted message, other operators the
        // no-permission one.
        if (rmr == null || ((rmr.getRightBit() & right1) != right1 && (rmr.getRightBit() & right2) != right2)) {
            if (op.isSuperAdminUser()) {
                request.setAttribute("message", "该角色可能已经被删除");
            } else {
                request.setAttribute("message", "没有权限维护该角色的成员");
            }
            return "Message.view";
        }

        // The record that passed the check goes to the view for editing.
        request.setAttribute("rmr", rmr);

        return "ListRoleForMaintenance.view";
    }

    /**
     * 显示已设置的管理者权限成员
     * 
     * @param conn
     * @param request
     * @param op
     * @return
     */
    private String listGrantedAdminUser(Connection conn, HttpServletRequest request, Operator op) {
        int roleId = -1;

        try {
            roleId = Integer.parseInt(request.getParameter("roleId")); // 角色ID
        } catch (Exception e) {
            roleId = -1;
        }

        if (roleId == -1) {
            request.setAttribute("message", "非法的角色ID");
            return "Message.view";
        }

        // Both values are JsTree array text or null, so the view must handle either attribute
        // being null.
        request.setAttribute("orgList", this.getGrantedOrgByRight(conn, roleId, op));
        request.setAttribute("userList", this.getGrantedUsersByRight(conn, roleId, op));
        return "ListGrantedAdminUser.view";
    }

    /**
     * 显示可以设置的成员权限
     * 
     * @param conn
     * @param request
     * @param op
     * @return
     */
    private String listUnGrantedAdminUser(Connection conn, HttpServletRequest request,
            Operator op) {
        int roleId = -1;

        try {
            roleId = Integer.parseInt(request.getParameter("roleId")); // 角色ID
        } catch (Exception e) {
            roleId = -1;
        }

        if (roleId == -1) {
            request.setAttribute("message", "非法的角色ID");
            return "Message.view";
        }

        // Same layout as the granted listing, but built from the ungranted lookups.
        request.setAttribute("orgList", this.getUnGrantedOrgByRight(conn, roleId, op));
        request.setAttribute("userList", this.getUnGrantedUsersByRight(conn, roleId, op));
        return "ListUnGrantedAdminUser.view";
    }

    /**
     * 获得已对指定角色授权的组织机构列表
     * 
     * @param conn
     * @param roleId
     *            角色ID
     * @param op
     *            用户权限信息
     * @return 组织机构JsTree数据
     * 
     */
    private String getGrantedOrgByRight(Connection conn, int roleId, Operator op) {
        StringBuffer bufOrgJsTree = new StringBuffer();
        Organize org = null;
        Map mapAdminOrg = null;
        ArrayList orgList = null;
        OrganizeManager om = OrganizeManager.getInstance();
        PermissionManager pm = PermissionManager.getInstance();

        om.setConnection(conn);
        // Organizations within the operator's admin range, keyed by hierarchy code; without them
        // nothing can be shown.
        mapAdminOrg = om.geAdminRangeOrg(op);

        if (mapAdminOrg == null) {
            return null;
        }

        pm.setConnection(conn);
        // Hierarchy codes of organizations already granted on this role, handed to the shared tree
        // builder.
        orgList = pm.getGrantedOrgForRole(op, roleId);

        return this.getOrgByRightForRole(mapAdminOrg, orgList);
    }

    /**
     * 获得未对指定角色授权的组织机构列表
     * 
     * @param conn
     * @param roleId
     *            角色ID
     * @param op
     *            用户权限信息
     * @return 组织机构JsTree数据
     * 
     */
    private String getUnGrantedOrgByRight(Connection conn, int roleId, Operator op) {
        StringBuffer bufOrgJsTree = new StringBuffer();
        Organize org = null;
        Map mapAdminOrg = null;
        ArrayList orgList = null;

        OrganizeManager om = OrganizeManager.getInstance();
        PermissionManager pm = PermissionManager.getInstance();

        om.setConnection(conn);
        mapAdminOrg = om.geAdminRangeOrg(op);

        if (mapAdminOrg == null) {
            return null;
        }

        pm.setConnection(conn);
        // Same path as getGrantedOrgByRight, but with organizations not yet granted.
        orgList = pm.getUnGrantedOrgForRole(op, roleId);

        return this.getOrgByRightForRole(mapAdminOrg, orgList);
    }

    /**
     * 获得已对指定角色授权的组织机构成员列表
     * 
     * @param conn
     * @param roleId
     *            角色ID
     * @param op
     *            用户权限信息
     * @return 组织机构成员JsTree数据
     * 
     */
    private String getGrantedUsersByRight(Connection conn, int roleId, Operator op) {
        StringBuffer bufUserJsTree = new StringBuffer();
        User aUser = null;
        ArrayList userList = null;

        PermissionManager pm = PermissionManager.getInstance();

        pm.setConnection(conn);
        // Each user becomes a four-item array: numeric user id, then quoted organization id,
        // JavaScript-escaped name and login id.
        userList = pm.getGrantedUserForRole(op, roleId);

        for (int i = 0; i < userList.size(); i++) {
            aUser = (User) userList.get(i);
            // A comma goes before every entry but the first.
            if (bufUserJsTree.length() > 0) {
                bufUserJsTree.append(",");
            }
            bufUserJsTree.append("[");
            bufUserJsTree.append(aUser.getUserid() + ",");

            bufUserJsTree.append("\"" + aUser.getOrganizeid() + "\",");

            bufUserJsTree.append("\"" + StringTools.toJavaScript(aUser.getName()) + "\",");

            bufUserJsTree.append("\"" + aUser.getLoginid() + "\"");

            bufUserJsTree.append("]");
        }

        if (bufUserJsTree.length() > 0) {
            // Outer brackets are added only when there is an entry, so an empty list gives null
            // rather than []; two users give [[7,"3","A","a"],[8,"3","B","b"]].
            bufUserJsTree.insert(0, "[").append("]");
        }

        return bufUserJsTree.length() > 0 ? bufUserJsTree.toString() : null;
    }

    /**
     * 获得未对指定角色授权的组织机构成员列表
     * 
     * @param conn
     * @param roleId
     *            角色ID
     * @param op
     *            用户权限信息
     * @return 组织机构成员JsTree数据
     * 
     */
    private String getUnGrantedUsersByRight(Connection conn, int roleId, Operator op) {
        StringBuffer bufUserJsTree = new StringBuffer();
        User aUser = null;
        Map mapUserList = null;
        PermissionManager pm = PermissionManager.getInstance();

        pm.setConnection(conn);
        // The ungranted users come back as a map; only its values are written, in the order the
        // key set iterates.
        mapUserList = pm.getUnGrantedUserForRole(op, roleId);

        Iterator itUser = mapUserList.keySet().iterator();

        while (itUser.hasNext()) {
            aUser = (User) mapUserList.get(itUser.next());

            if (bufUserJsTree.length() > 0) {
                bufUserJsTree.append(",");
            }
            bufUserJsTree.append("[");
            bufUserJsTree.append(aUser.getUserid() + ",");
            bufUserJsTree.append("\"" + aUser.getOrganizeid() + "\",");
            bufUserJsTree.append("\"" + StringTools.toJavaScript(aUser.getName()) + "\",");
            bufUserJsTree.append("\"" + aUser.getLoginid() + "\"");

            bufUserJsTree.append("]");
        }

        if (bufUserJsTree.length() > 0) {
            bufUserJsTree.insert(0, "[").append("]");
        }

        return bufUserJsTree.length() > 0 ? bufUserJsTree.toString() : null;
    }

    /**
     * 按已获得授权对组织机构进行过滤操作 1、从当前用户的权限范围内获得所有管理员组织机构 2、采用一对多的级结构化处理方式 3、将已经获得授权的组织机构加上已选择标识
     * 
     * @param mapAdminOrg
     *            管理员可访问的组织机构
     * @param orgList
     *            已获得授权的组织机构
     * @return
     */
    private String getOrgByRightForRole(Map mapAdminOrg, ArrayList orgList) {
        StringBuffer bufOrgJsTree = new StringBuffer();
        // The configured root organization name labels the synthetic root node.
        String rootOrganizeName = Configuration.getInstance()
                .getRootOrganizeName();
        Organize org = null;

        // A null map or list yields null, not an empty tree.
        if (mapAdminOrg == null || orgList == null) {
            return null;
        }

        // Node 0 with parent -1 is always written first, so the result is never null past this
        // point; organizations whose parent lies outside the range hang under this node.
        bufOrgJsTree.append("[");
        bufOrgJsTree.append("0,");
        bufOrgJsTree.append("-1,");
        bufOrgJsTree.append("\"" + rootOrganizeName + "\"");
        bufOrgJsTree.append("]");

        for (int i = 0; i < orgList.size(); i++) {
            // Hierarchy codes use three characters per level, so the walk strips three characters
            // at a time to reach each ancestor.
            String tempHierarchy = (String) orgList.get(i);
            int nextLength = -1;

            // 每层层次码长度为3，逐级向上处理父机构
            while (!tempHierarchy.equals("")) {
                org = (Organize) mapAdminOrg.get(tempHierarchy);

                // State 1 is set below once a node is written, so an organization shared by two
                // granted paths appears once and the walk stops at the first ancestor already
                // written.
                if (org == null || org.getState() == 1) {
                    // 不在权限范围内或已处理过
                    break;
                }

                if (bufOrgJsTree.length() > 0) {
                    bufOrgJsTree.append(",");
                }
                bufOrgJsTree.append("[");
                bufOrgJsTree.append(org.getOrganizeId() + ",");

                // The parent id is used only when the code has more than one level and the parent
                // code is in the admin range; otherwise the node attaches to root 0.
                if (org.getHierarchyLen() > 3
                        && mapAdminOrg.containsKey(org.getParentHierarchy())) {
                    bufOrgJsTree.append("\"" + org.getParentId() + "\",");
                } else {
                    bufOrgJsTree.append("\"0\"," + "");
                }

                bufOrgJsTree.append("\"" + StringTools.toJavaScript(org.getName()) + "\",");
                // The last field is false for the granted organization itself, where nextLength is
                // still -1, and true for each ancestor added on the way up.
                bufOrgJsTree.append(nextLength == -1 ? "false" : "true");
                bufOrgJsTree.append("]");

                org.setState(1);

                // For code 001002003 the node is written with false, nextLength is 6 and the code
                // becomes 001002; that node is written with true, nextLength is 3 and the code
                // becomes 001; after writing it nextLength is 0, below 3, so the loop ends.
                nextLength = tempHierarchy.length() - 3;

                if (nextLength < 3) {
                    // 层次不包含根节点
                    break;
                }

                tempHierarchy = tempHierarchy.substring(0, tempHierarchy.length()
                        - 3);
            }
        }

        // The root node guarantees content, so this wrap always runs.
        if (bufOrgJsTree.length() > 0) {
            bufOrgJsTree.insert(0, "[").append("]");
        }

        return bufOrgJsTree.length() > 0 ? bufOrgJsTree.toString() : null;
    }

    /**
     * 保存权限定义信息
     * 
     * @param request
     * @param op
     * @return
     */
    private String saveRightsDefine(Connection conn, HttpServletRequest request, Operator op) {
        String rightInfo = request.getParameter("adminRightDefine");
        String roleId = request.getParameter("roleId");
        // state and action are parsed as base-10 integers before any other check.
        int state = Integer.parseInt(request.getParameter("state"), 10);
        int action = Integer.parseInt(request.getParameter("action"), 10);

        String next = "Message.view";
        String message = null;
        String backUrl = null;
        int stateCode = 0;

        // A missing definition sends the user back to the add page for the same role.
        if (rightInfo == null) {
            request.setAttribute("message", "定义信息为空，可能是数据提交错误");
            request.setAttribute("back_url", "ShowAddRoleMaintenance.view?roleId=" + roleId);
            return next;
        }

        PermissionManager pm = PermissionManager.getInstance();
        pm.setConnection(conn);

        int roleIdValue = -1;
        try {
            roleIdValue = Integer.parseInt(roleId); // 角色ID
        } catch (Exception e) {
            roleIdValue = -1;
        }
        // The same maintain-right test as listForRightSetting guards the write, so a direct
        // request for a role the operator cannot maintain writes nothing.
        RoleMaintRight rmr = roleIdValue == -1 ? null : pm.getRoleMaintRight(op, roleIdValue);
        if (rmr == null || ((rmr.getRightBit() & 1) != 1 && (rmr.getRightBit() & 2) != 2)) {
            request.setAttribute("message", "没有权限维护该角色的成员");
            return next;
        }

        // setRolePermission receives the raw definition text; -1 means failure and any other value
        // is treated as success.
        stateCode = pm.setRolePermission(rightInfo);

        if (stateCode == -1) {
            // Action 1 is add, 2 modify and 3 remove, each with its own failure text and return
            // page; any other action leaves message and back_url null.
            if (action == 1) {
                message = "添加角色成员维护权限失败";
                backUrl = "ShowAddRoleMaintenance.view?roleId=" + roleId;
            } else if (action == 2) {
                message = "修改角色成员维护权限失败";
                backUrl = "ListRoleMaintenance.pfm?roleId=" + roleId;
            } else if (action == 3) {
                message = "移除角色成员维护权限失败";
                backUrl = "ListRoleMaintenance.pfm?roleId=" + roleId;
            }

            request.setAttribute("message", message);
            request.setAttribute("back_url", backUrl);

            return next;
        } else {
            // After a successful add, state 1 reopens the add page for further entries; any other
            // state shows a success message with refresh set to yes. Modify and remove return to
            // ListRoleMaintenance.pfm, which runs listForRightSetting again.
            if (action == 1) { // 新增
                if (state == 1) { // 不关闭
                    next = "ShowAddRoleMaintenance.view?roleId=" + roleId;
                } else {
                    // 关闭窗口，刷新上级页面
                    request.setAttribute("message", "成功添加角色成员维护权限");
                    request.setAttribute("refresh", "yes");
                    return next;
                }
            } else {
                next = "ListRoleMaintenance.pfm?roleId=" + roleId;
            }
        }

        return next;
    }

    /**
     * 通过XML定义各个指定角色权限信息 参数 roleId 权限对应的角色ID
     * 
     * @param request
     * @param op
     * @return
     */
    public String getMaintenanceRightsDefine(Connection conn, HttpServletRequest request,
            Operator op) {
        String next = "ShowRolemMaintenanceByXml.view";
        PermissionManager pm = null;

        int roleId = -1;

        try {
            roleId = Integer.parseInt(request.getParameter("roleId")); // 角色ID
        } catch (Exception e) {
            roleId = -1;
        }

        if (roleId == -1) {
            request.setAttribute("message", "非法的角色ID");
            return "Message.view";
        }

        pm = PermissionManager.getInstance();
        pm.setConnection(conn);

        // The rights defined for the role are put on the request as adminRight for the XML view.
        request.setAttribute("adminRight", pm.getRightSettingForRole(op, roleId));

        return next;
    }
}
