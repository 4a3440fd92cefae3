/*
 * Handles editing of one organization by an administrator holding admin right bit 4. The
 * GetModOrganize.pfm action loads the organization and renders its form with a JavaScript parent
 * tree built from the organizations in the operator's admin range. Any other action name is
 * treated as the form submission: it checks that both the organization and its chosen parent are
 * in that range and that the parent still exists, then updates it. A connection is opened only
 * after the rights check and is closed in finally.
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
 * 修改组织
 */

public class ModifyOrganizeAction extends Action {

	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		// Label of the synthetic root entry (id 0, parent -1) at the head of the tree.
		String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();
				
		String next = "Message.view";
		Connection conn = null;
		Organize org = new Organize();
		Organize tempOrg = new Organize();
		Operator op = null;

		HttpSession session = request.getSession();
		StringBuffer bufOrgJsTree = new StringBuffer();

		try {
			op = (Operator) session.getAttribute("user_Info");
			// 需要组织管理权限位 (4)
			if (op == null || !op.isAdminUser() || (op.getAdminRightBit() & 4) != 4) {
				if(op == null){
					request.setAttribute("message", "操作超时，请重新登录！");
				}
				else{
					request.setAttribute("message", "当前用户没有此操作权限！");
				}
				return "Message.view";
			}
			conn = ConnectionManager.getInstance().getConnection();
			OrganizeManager om = OrganizeManager.getInstance();
			om.setConnection(conn);
			
			if (this.getName().equalsIgnoreCase("GetModOrganize.pfm")) {
				int id = 0;
				if (request.getParameter("id") == null || "".equals(request.getParameter("id"))){
					request.setAttribute("message", "无正确的ID值");
					request.setAttribute("back_url", "ManageOrganize.pfm");
				}
				else {
					id = Integer.parseInt(request.getParameter("id"));
					tempOrg = om.getOrganize(id);
					request.setAttribute("org", tempOrg);
					// A null result is reported as the top-level organization, which cannot be
					// edited; the org attribute has already been set to null.
					if (tempOrg == null) {
						request.setAttribute("message", "不能修改顶层组织信息");
						return "Message.view";
					}
						

					// If the range map is null, no orgTree is set, but the form view is still
					// chosen.
					TreeMap tp = om.geAdminRangeOrg(op);
					if (tp != null) {

						Set set = tp.keySet();
						Iterator it = set.iterator();
						
						bufOrgJsTree.append("[");
						bufOrgJsTree.append("0,");// Organize ID
						bufOrgJsTree.append("-1,");// Parent ID
						bufOrgJsTree.append(new StringBuffer("\"").append(rootOrganizeName).append("\"").toString());// Name
						bufOrgJsTree.append("]");
						
						while (it.hasNext()) {

							org = (Organize) tp.get(it.next());
							
							// Skips the edited organization and every organization whose hierarchy
							// begins with its hierarchy, so none of them appear in the tree.
							if(org.getHierarchy().startsWith(tempOrg.getHierarchy()))
								continue;

							if (bufOrgJsTree.length() > 0) {
								bufOrgJsTree.append(",");
							}

							bufOrgJsTree.append("[");
							bufOrgJsTree.append(new StringBuffer().append(org.getOrganizeId()).append(",").toString());// Organize
																														// ID

							if (org.getHierarchyLen() > 3 && tp.containsKey(org.getParentHierarchy())) {
								// Reached only when the hierarchy is longer than 3 and the range
								// map holds the parent's hierarchy as a key; otherwise the entry
								// is attached to the root as "0".
								bufOrgJsTree.append(new StringBuffer("\"").append(org.getParentId()).append("\",").toString());// Parent
																															// ID

							} else {
								bufOrgJsTree.append("\"0\",");
							}

							bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(org.getName())).append("\"").toString());// Name
							bufOrgJsTree.append("]");

						}// end while
						
						if (bufOrgJsTree.length() > 0) {
							bufOrgJsTree.insert(0, "[").append("]");
						}
						request.setAttribute("orgTree", bufOrgJsTree.toString());
						
					}
					next = "ModifyOrganize.view";
				}
				
				return next;
				
			}
			
			// Every other action name is the form submission; parentId and organizeId must be
			// numeric, or parseInt throws and the failure message is shown.
			String parentIdStr = request.getParameter("parentId");
			org.setParentId(Integer.parseInt(parentIdStr));
			String orgId = request.getParameter("organizeId");
			org.setOrganizeId(Integer.parseInt(orgId));
			org.setHierarchy(request.getParameter("hierarchy"));
			org.setAddress(request.getParameter("address"));
			org.setContact(request.getParameter("contact"));
			org.setDescription(request.getParameter("description"));
			org.setLinkman(request.getParameter("linkman"));
			org.setName(request.getParameter("name"));
			org.setParentId(Integer.parseInt(request.getParameter("parentId")));
			org.setPrincipal(request.getParameter("principal"));
			
			TreeMap range = om.geAdminRangeOrg(op);
			// Both the organization and its new parent must be in the operator's admin range; a
			// parent of "0", the root, is exempt from the parent check.
			if (!inRange(range, org.getOrganizeId()) || (!"0".equals(parentIdStr) && !inRange(range, org.getParentId()))) {
				request.setAttribute("message", "当前用户没有此操作权限！");
				request.setAttribute("back_url", "ManageOrganize.pfm");
				return "Message.view";
			}
			
			// The root parent "0" skips the existence lookup; any other parent must still exist,
			// otherwise the user is told to refresh.
			if(("0".equals(parentIdStr)) || (om.isExist(parentIdStr))){
				// updateOrganize returns -1 on failure; otherwise a script sends the parent frame
				// to the list with type=update and the id.
				if (om.updateOrganize(org) == -1) {
					request.setAttribute("message", "组织修改失败");
				} 
				else {
					String code = new StringBuffer("parent.location = \"ManageOrganize.pfm?type=update&id=").append(orgId).append("\";").toString();
					request.setAttribute("javascript", code);
				}
				request.setAttribute("back_url", "ManageOrganize.pfm");
				
			}
			else{
				//选中的父级组织已经不存在
				request.setAttribute("message", "选中的父级组织已经不存在，请刷新重新操作！");
				request.setAttribute("back_url", "ManageOrganize.pfm");
			}
				
		} 
		catch (Exception ex) {
			request.setAttribute("message", "组织修改失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ManageOrganize.pfm");

		}
		finally{
			ConnectionManager.close(conn);
		}

		return next;
	}

	/**
	 * Scans every value comparing organization ids, so each call costs one pass over the range; a
	 * null map means nothing is in range.
	 */
	private static boolean inRange(TreeMap tp, int id) {
		if (tp == null) {
			return false;
		}
		Iterator it = tp.values().iterator();
		while (it.hasNext()) {
			Organize o = (Organize) it.next();
			if (o.getOrganizeId() == id) {
				return true;
			}
		}
		return false;
	}

}
