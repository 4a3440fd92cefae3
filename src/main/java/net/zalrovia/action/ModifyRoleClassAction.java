/*
 * Handles both steps of editing a role class, for a session user who is a super admin. For the
 * request named GetModRoleClass.pfm it loads the class by id and builds a JavaScript array of
 * every role class outside that class's own subtree, so the view can offer them as new parents.
 * For any other name it saves the submitted fields, but only when the chosen parent is 0 or still
 * exists. Results reach the views through request attributes, and the connection is closed in the
 * finally block, early returns included.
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
 * 实现修改角色类别
 */
public class ModifyRoleClassAction extends Action {

	/* (non-Javadoc)
	 * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String perform (ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
		String forward = "Message.view";
		Connection conn = null;
		StringBuffer bufOrgJsTree = new StringBuffer();
		TreeMap role = null;
		RoleClass rc = new RoleClass();
		RoleClass tempRc = new RoleClass();
		Operator op = null;
		HttpSession session = request.getSession();
		
		try {
			op = (Operator)session.getAttribute("user_Info");
			// Only a super admin gets past this check; otherwise the else branch picks its message
			// by whether any user is in the session.
			if(op != null && op.isSuperAdminUser()){
				conn = ConnectionManager.getInstance().getConnection();
				RoleManager roleManager = RoleManager.getInstance();
				// RoleManager is a shared instance, so the connection is set on it before each
				// use.
				roleManager.setConnection(conn);
	
				if(getName().equalsIgnoreCase("GetModRoleClass.pfm")){
					int id = 0;
					// A missing or empty id ends here with a message; a non-numeric id makes
					// parseInt throw, and that is reported by the catch block.
					if(request.getParameter("id") == null || "".equals(request.getParameter("id"))){
						request.setAttribute("message", "无正确的ID值");
						request.setAttribute("back_url", "ManageRoleClass.pfm");
						return forward;
					}else{
						id = Integer.parseInt(request.getParameter("id"));
					}
					tempRc = roleManager.getRoleClassByKey(id);		//得到当前角色的信息
					// The attribute is set before the null check, so the view receives null when
					// no class matches.
					request.setAttribute("rc", tempRc);
					if(tempRc == null){
						request.setAttribute("message", "对象不存在");
						return forward;
					}
					
					role = roleManager.getAllRoleClass();			//得到全部角色的信息
					if(role == null){
						return forward;
					}
					
					Set set = role.keySet();
					Iterator it = set.iterator();
					
					// The root node [0,-1,"角色分类列表"] is written first, so the buffer is never empty
					// afterwards and every later node is preceded by a comma.
					bufOrgJsTree.append("[");
					bufOrgJsTree.append("0,");
					bufOrgJsTree.append("-1,");
					bufOrgJsTree.append("\"角色分类列表\"");
					bufOrgJsTree.append("]");
					
					while (it.hasNext()){
						rc = (RoleClass) role.get(it.next());
						
						// Prefix matching on the hierarchy string drops the edited class and all
						// its descendants. For example, with hierarchy "001", both "001" and
						// "001002" are skipped and "002" is kept, so a class is never offered as
						// its own parent.
						if(!rc.getHierarchy().startsWith(tempRc.getHierarchy())){
							if(bufOrgJsTree.length()>0){
								bufOrgJsTree.append(",");
							}
							bufOrgJsTree.append("[");
							bufOrgJsTree.append(rc.getId()+",");
							
							// A node keeps its parent id only when its hierarchy is longer than 3
							// and the map of all classes holds its parent hierarchy as a key.
							// Otherwise it hangs under root "0".
							if((rc.getHierarchyLen() > 3) && role.containsKey(rc.getParentHierarchy())){
								bufOrgJsTree.append("\""+rc.getParentId()+"\",");
							}else{
								bufOrgJsTree.append("\"0\",");
							}
							bufOrgJsTree.append("\""+StringTools.toJavaScript(rc.getName())+"\"");
							bufOrgJsTree.append("]");
						}
					}
					
					if(bufOrgJsTree.length()>0){
						// This gives a nested literal such as [[0,-1,"角色分类列表"],[7,"0","name"]].
						bufOrgJsTree.insert(0, "[").append("]");
					}
					request.setAttribute("orgTree", bufOrgJsTree.toString());
					forward = "ModifyRoleClass.view";
				}else{
					String strParentId = request.getParameter("parentId");
					String strId = request.getParameter("id");
					// A missing or non-numeric parentId or id throws here and is reported as a
					// failed change.
					rc.setParentId(Integer.parseInt(strParentId));
					rc.setName(request.getParameter("name"));
					rc.setHierarchy(request.getParameter("hierarchy"));
					rc.setId(Integer.parseInt(strId));
					// A parent of "0" means top level. Any other parent is checked again so that a
					// form built before the parent was deleted is refused.
					if ("0".equals(strParentId) || roleManager.isExist(strParentId)){
						int ret = roleManager.updateRoleClass(rc);
						
						// Any return value other than -1 counts as success, and the parent frame
						// reloads the manage page with this id.
						if(ret == -1){
							request.setAttribute("message", "角色分类修改失败");
						}else{
							String js = "parent.location = \"ManageRoleClass.pfm?type=update&id="+strId+"\";";
							request.setAttribute("javascript",js);
						}
					}else{
						request.setAttribute("message", "选中的父级角色分类已经不存在，请刷新重新操作！");
					}
					
					request.setAttribute("back_url", "ManageRoleClass.pfm");
				}
			}else{
				if(op == null){
					request.setAttribute("message", "操作超时，请重新登录！");
				}else{
					request.setAttribute("message", "当前用户没有此操作权限！");
				}
			}
			
		} catch (Exception e) {
			request.setAttribute("message", "角色分类修改失败");
			e.printStackTrace();
			request.setAttribute("back_url", "ManageRoleClass.pfm");
		} finally {
			ConnectionManager.close(conn);
		}

		return forward;
	}

}
