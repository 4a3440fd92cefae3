/*
 * Handles two request names in one action: "GetAddOrganize.pfm" builds a JavaScript array tree of
 * the organizations the operator may manage and shows AddOrganize.view, and any other name treats
 * the request as a form submission that creates an organization under parentId. Both paths require
 * a session operator who is an admin with bit 4 set in the admin right bits. Errors and outcomes
 * go into request attributes such as "message", "javascript" and "back_url" for Message.view. The
 * connection is taken from ConnectionManager, handed to the OrganizeManager singleton and closed
 * in finally.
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
 * 新增组织资料
 **/

public class AddOrganizeAction extends Action {

    /*
     * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext,
     *      javax.servlet.http.HttpServletRequest,
     *      javax.servlet.http.HttpServletResponse)
     */
    public String perform(ServletContext application,
                          HttpServletRequest request, HttpServletResponse response)
            throws Exception {
        // This stays the view for every early return and for the submission path; only a
        // successful tree build switches it.
        String next = "Message.view";
        String rootOrganizeName = Configuration.getInstance().
                getRootOrganizeName();
        Connection conn = null;
        Organize org = new Organize();
        Operator op = null;
        StringBuffer bufOrgJsTree = new StringBuffer();
        HttpSession session = request.getSession();

        try {
            op = (Operator) session.getAttribute("user_Info");
            // Bit test with mask 4: rights 5 (binary 101) pass, while rights 3 (binary 011) fail.
            // A null operator gets the timeout message instead of the permission message.
            if (op == null || !op.isAdminUser() ||
                (op.getAdminRightBit() & 4) != 4) {
                if (op == null) {
                    request.setAttribute("message", "操作超时，请重新登录！"); //验证失败
                } else {
                    request.setAttribute("message", "当前用户没有此操作权限！"); //验证失败
                }
                return next;
            }
            // 初始化新增组织页面
            if (this.getName().equalsIgnoreCase("GetAddOrganize.pfm")) {
                conn = ConnectionManager.getInstance().getConnection();
                OrganizeManager om = OrganizeManager.getInstance();
                om.setConnection(conn);
                // The map is looked up with hierarchy values at the parent check below, and a
                // TreeMap iterates in sorted key order, so nodes are emitted in that order.
                TreeMap tp = om.geAdminRangeOrg(op);
                if (tp != null) {
                    Set set = tp.keySet();
                    Iterator it = set.iterator();
                    // --组织树的根目录
                    bufOrgJsTree.append("[");
                    bufOrgJsTree.append("0,");
                    bufOrgJsTree.append("-1,");
                    bufOrgJsTree.append(new StringBuffer().
                                        append("\"").append(rootOrganizeName).
                                        append("\"").toString());
                    bufOrgJsTree.append("]");

                    while (it.hasNext()) {
                        // This is always true once the root is appended, so every node is preceded
                        // by a comma.
                        if (bufOrgJsTree.length() > 0) {
                            bufOrgJsTree.append(",");
                        }
                        bufOrgJsTree.append("[");
                        org = (Organize) tp.get(it.next());
                        bufOrgJsTree.append(new StringBuffer().append(org.
                                getOrganizeId()).append(",").toString());
                        // A node gets its real parent only when its hierarchy is longer than 3 and
                        // the parent's hierarchy is in the operator's map. Otherwise it hangs
                        // under root "0", for example a top-level organization of length 3, or one
                        // whose parent lies outside the operator's range.
                        if (org.getHierarchyLen() > 3 &&
                            tp.containsKey(org.getParentHierarchy())) {
                            bufOrgJsTree.append(new StringBuffer().
                                                append("\"").append(org.
                                    getParentId()).
                                                append("\",").toString());
                        } else {
                            bufOrgJsTree.append("\"0\",");
                        }
                        bufOrgJsTree.append(new StringBuffer().
                                            append("\"").append(StringTools.toJavaScript(org.getName())).
                                            append("\"").toString());
                        bufOrgJsTree.append("]");
                    }
                    if (bufOrgJsTree.length() > 0) {
                        // This wraps the nodes into one outer array, for example
                        // [[0,-1,"Root"],[5,"0","A"],[7,"5","B"]].
                        bufOrgJsTree.insert(0, "[").append("]");
                    }
                    request.setAttribute("orgTree", bufOrgJsTree.toString());
                    next = "AddOrganize.view";
                } else {
                    // 组织初始化失败
                    request.setAttribute("message", "组织初始化失败");
                    return next;
                }
            } else {
                // 新增组织表单提交
                String str = request.getParameter("parentId");
                // An empty or "0" parentId means top level, which only a super admin may choose.
                // An empty value still passes for a super admin, then parseInt fails at the
                // setParentId call and the catch reports "新增组织失败".
                if (str == null ||
                    (("".equals(str) || "0".equals(str)) && !op.isSuperAdminUser())) {
                    request.setAttribute("message", "没有选择父级组织");
                    return next;
                }

                org.setAddress(StringTools.ifNull(request.getParameter(
                        "address")));
                org.setContact(StringTools.ifNull(request.getParameter(
                        "contact")));
                org.setDescription(StringTools.ifNull(request.getParameter(
                        "description")));
                org.setLinkman(StringTools.ifNull(request.getParameter(
                        "linkman")));
                org.setName(StringTools.ifNull(request.getParameter("name")));
                // A non-numeric parentId throws NumberFormatException here, which the catch below
                // turns into the failure message.
                org.setParentId(Integer.parseInt(str));
                org.setPrincipal(StringTools.ifNull(request.getParameter(
                        "principal")));

                // 执行操作
                conn = ConnectionManager.getInstance().getConnection();
                OrganizeManager om = OrganizeManager.getInstance();
                om.setConnection(conn);
                // Only a non-super admin is limited to parents within their admin range. The check
                // compares ids as strings through isInRange, while super admins skip it.
                if (!op.isSuperAdminUser() && !isInRange(om.geAdminRangeOrg(op), str)) {
                    request.setAttribute("message", "当前用户没有此操作权限！");
                } else if (!("0".equals(str)) && !om.isExist(str)) {
                    request.setAttribute("message", "选中的父级组织已经不存在，请刷新重新操作！");
                } else {
                    // addOrganize signals failure with -1.
                    if (om.addOrganize(org) == -1) {
                        request.setAttribute("message", "新增组织失败");
                    } else {
                        // On success the view stays Message.view, and this script reloads the
                        // parent frame with type=add.
                        String code = "parent.location = \"ManageOrganize.pfm?type=add\";";
                        request.setAttribute("javascript", code);
                    }
                }
                request.setAttribute("back_url", "ManageOrganize.pfm");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            request.setAttribute("message", "新增组织失败");
            request.setAttribute("back_url", "ManageOrganize.pfm");
        } finally {
            ConnectionManager.close(conn);
        }
        return next;
    }

    /**
     * Scans every organization in the map and compares its id, as text, with the parameter. The
     * match is exact, so "05" does not match id 5, and a null map gives false.
     */
    private static boolean isInRange(TreeMap tp, String id) {
        if (tp == null) {
            return false;
        }
        Iterator it = tp.values().iterator();
        while (it.hasNext()) {
            if (String.valueOf(((Organize) it.next()).getOrganizeId()).equals(id)) {
                return true;
            }
        }
        return false;
    }
}
