/*
 * Serves the role administration pages: perform lets only a super-admin Operator from the session
 * proceed, then picks one handler by action name and gives it a connection from ConnectionManager,
 * which the finally block closes. Each handler stores its data in request attributes and returns
 * the name of the view to forward to. The add, modify and delete handlers return Message.view with
 * a message and, unless the parent-class check fails, a back_url. The main, add, modify and view
 * pages each build the same JavaScript array of role classes from RoleManager.getAllRoleClass.
 * Every handler calls setConnection on the RoleManager instance before using it.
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

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * A single Action whose getName() value selects one of nine role-handling branches in perform.
 */
public class RoleManagerAction extends Action {

	/**
	 * Returns the view name to forward to, or null when the action name matches none of the
	 * branches. Exceptions thrown inside a branch are caught here, so the finally block still
	 * runs.
	 */
	public String perform(ServletContext application, HttpServletRequest request,
	                      HttpServletResponse response) throws Exception {
		String next = null;
		String actionName = getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		Connection c_conn = null;
		try {
			// A missing user_Info attribute is reported as a login timeout, and a present but
			// non-super-admin user as lacking permission; both go to Message.view. The return
			// still passes through finally, where c_conn is still null.
			if(opt == null || !opt.isSuperAdminUser()){
				if(opt==null)
					request.setAttribute("message","操作超时，请重新登录！");
				else
					request.setAttribute("message","当前用户没有此操作权限！");
				next = "Message.view";
				return next;
			}

			// equalsIgnoreCase makes the dispatch case-insensitive, so rolemanager.pfm also
			// selects this branch.
			if (actionName.equalsIgnoreCase("RoleManager.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getRoleMain(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("ListRole.pfm")) {
				// This branch sets the view name itself and stores the PageObjectBean under
				// roleList, where the other branches take the view name from their handler.
				next = "ListRole.view";
				c_conn = ConnectionManager.getInstance().getConnection();
				String roleClassId = request.getParameter("roleClassId");
				String strPageNum = request.getParameter("pageNumber");
				PageObjectBean pob = getListRoles(c_conn, request, roleClassId, strPageNum);
				request.setAttribute("roleList", pob);
			}
			else if (actionName.equalsIgnoreCase("ShowAddRole.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showAddRole(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("AddNewRole.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addNewRole(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("GetModRole.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showModifyRole(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("ModifyRole.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyRole(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("DeleteRole.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delRole(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("SeeRole.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showRole(c_conn, request);
			}
			else if (actionName.equalsIgnoreCase("GetRoleData.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getRoleData(c_conn, request, opt);
			}

		} catch (Exception ex) {
		} finally {
			// Runs on every path, including the early permission return and unmatched action
			// names, so close can receive a null connection.
			ConnectionManager.close(c_conn);
		}
		return next;

	}
	/**
	 * Fills GetRoleData.view from two JsTreeGenerator strings; the class string is fetched for the
	 * operator with the argument 2. If either string is null, the view is returned with neither
	 * attribute set.
	 */
	private String getRoleData(Connection conn,HttpServletRequest request,Operator op){
		String next = "GetRoleData.view";
		JsTreeGenerator jtg = new JsTreeGenerator();
		String roleClass = jtg.getRoleClassByRight(conn,op,2);

		String roleList = null;
		if(roleClass==null)return next;
		roleList = jtg.getRoles(conn);
		if(roleList==null)return next;
		request.setAttribute("roleClass",roleClass);
		request.setAttribute("roleList",roleList);
		return  next;
	}
	/**
	 * Only a -1 result from deleteRole counts as failure; any other value is reported as success.
	 * On every path, failure included, back_url points to page 1 of the role list for roleClassId.
	 */
	private String delRole(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		String classId = "";
		try {
			classId = request.getParameter("roleClassId");
			String roleId = request.getParameter("roleId");
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);
			if (om.deleteRole(roleId,classId) == -1) {
				request.setAttribute("message", "删除角色失败");
			} else {
				request.setAttribute("message", "删除角色成功");
			}
			request.setAttribute("back_url", new StringBuffer("ListRole.pfm?roleClassId=").append(
					classId).append("&pageNumber=1").toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "删除角色失败");
			request.setAttribute("back_url", new StringBuffer("ListRole.pfm?roleClassId=").append(
					classId).append("&pageNumber=1").toString());
		}
		return next;
	}
	/**
	 *
	 * @param conn the sql connection
	 * @param request the http request
	 * @return forward url
	 */
	private String modifyRole(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		Role role = new Role();
		String classId = "";
		try {
			classId = request.getParameter("roleClassId");
			// A missing or non-numeric roleClassId or roleId makes parseInt throw. The catch block
			// then reports the failure, and back_url carries the raw classId.
			role.setRoleClassId(Integer.parseInt(classId));
			role.setRoleId(Integer.parseInt(request.getParameter("roleId")));
			// The role object carries the new class id, and the old one travels separately to
			// updateRole; showModifyRole puts an attribute of this same name on the request.
			String oldClassId = request.getParameter("oldRoleClassId");
			role.setRoleName(StringTools.ifNull(request.getParameter("roleName")));
			role.setDescription(StringTools.ifNull(request.getParameter("description")));
			role.setSystemMark("1");
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);
			// When the parent class no longer exists, the method returns before back_url is set,
			// unlike the update-failure path below.
			if (!om.isExist(classId)) {
				request.setAttribute("message", "父级角色分类已经不存在，请刷新重新操作！");
				return next;
			} else {
				// Only a -1 result from updateRole counts as failure.
				if (om.updateRole(role, oldClassId) == -1) {
					request.setAttribute("message", "修改角色失败");
				} else {
					request.setAttribute("message", "修改角色成功");
				}
			}
			request.setAttribute("back_url", new StringBuffer("ListRole.pfm?roleClassId=").append(
					classId).append("&pageNumber=1").toString());
		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改角色失败");
			request.setAttribute("back_url", new StringBuffer("ListRole.pfm?roleClassId=").append(
					classId).append("&pageNumber=1").toString());
		}

		return next;
	}

	/**
	 * Builds the same class tree and role attributes as showModifyRole, without the check string,
	 * and forwards to SeeRole.view.
	 */
	private String showRole(Connection conn, HttpServletRequest request) {
		String next = "SeeRole.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		RoleClass rc = new RoleClass();
		Role role = null;
		try {
			String roleClassId = request.getParameter("roleClassId");
			String roleId = request.getParameter("roleId");
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);
			TreeMap tp = om.getAllRoleClass();
			role = om.getRole(roleId);
			// An empty or null class map, or an unknown role, sends the request to Message.view
			// instead of the detail page.
			if(tp == null || tp.size()<=0 || role == null) {
				request.setAttribute("message", "角色数据获取失败");
				next = "Message.view";
				return next;
			}
			Set set = tp.keySet();
			Iterator it = set.iterator();
			// Seeds a root node with id 0 and parent -1. Because the buffer is never empty after
			// this, the length test in the loop always passes, and a comma precedes each class
			// entry.
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append("\"角色分类列表\"");
			bufOrgJsTree.append("]");
			while (it.hasNext()) {
				rc = (RoleClass) tp.get(it.next());
				if (bufOrgJsTree.length() > 0) {
					bufOrgJsTree.append(",");
				}
				bufOrgJsTree.append("[");
				bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").
						toString());
				// A class keeps its parentId only when getHierarchyLen exceeds 3 and its
				// getParentHierarchy is also a key of the map; otherwise it hangs under the root
				// as "0". For example, id 7 named Sales with a hierarchy length of 3 gives
				// [7,"0","Sales"].
				if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
					bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append(
							"\",").toString());
				} else {
					bufOrgJsTree.append("\"0\",");
				}
				bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(rc.getName())).append("\"").
						toString());
				bufOrgJsTree.append("]");
			}
			// Wrapping in outer brackets turns the entries into an array of arrays, for example
			// [[0,-1,"角色分类列表"],[7,"0","Sales"]].
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
			}
			request.setAttribute("orgTree", bufOrgJsTree.toString());
			// The incoming roleClassId is passed on unchanged under the name oldRoleClassId.
			request.setAttribute("oldRoleClassId", roleClassId);
			request.setAttribute("role", role);

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改获取失败");
			next = "Message.view";
		}
		return next;

	}
	/**
	 * Prepares ModifyRole.view: the same tree and role attributes as showRole, plus the check
	 * string of parent ids. modifyRole reads a request parameter named oldRoleClassId.
	 */
	private String showModifyRole(Connection conn, HttpServletRequest request) {
		String next = "ModifyRole.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		RoleClass rc = new RoleClass();
		Role role = null;
		String check = "";
		try {
			String roleClassId = request.getParameter("roleClassId");
			String roleId = request.getParameter("roleId");
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);
			TreeMap tp = om.getAllRoleClass();
			role = om.getRole(roleId);
			if(tp == null || tp.size()<=0 || role == null) {
				request.setAttribute("message", "修改角色数据初始化失败");
				next = "Message.view";
				return next;
			}
			Set set = tp.keySet();
			Iterator it = set.iterator();
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append("\"角色分类列表\"");
			bufOrgJsTree.append("]");
			while (it.hasNext()) {
				rc = (RoleClass) tp.get(it.next());

				// check collects each distinct parentId between commas. Parents 0, 0 and 3 give
				// ",0,", then no change, then ",0,3,". The surrounding commas stop 1 from matching
				// inside ",12,".
				if (check.equals("")) {
					check = new StringBuffer(",").append(rc.getParentId()).append(",").toString();
				} else {
					if (check.indexOf(new StringBuffer(",").append(rc.getParentId()).
							append(",").toString()) == -1) {
						check = new StringBuffer(String.valueOf(check)).append(rc.getParentId()).
								append(",").toString();
					}
				}

				if (bufOrgJsTree.length() > 0) {
					bufOrgJsTree.append(",");
				}
				bufOrgJsTree.append("[");
				bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").
						toString());
				// Same parent rule as in showRole: a short hierarchy, or a parent key missing from
				// the map, puts the class directly under the root.
				if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
					bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append(
							"\",").toString());
				} else {
					bufOrgJsTree.append("\"0\",");
				}
				bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(rc.getName())).append("\"").
						toString());
				bufOrgJsTree.append("]");
			}
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
			}
			request.setAttribute("orgTree", bufOrgJsTree.toString());
			request.setAttribute("oldRoleClassId", roleClassId);
			request.setAttribute("role", role);
			request.setAttribute("check", check);

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "修改角色数据初始化失败");
			next = "Message.view";
		}
		return next;

	}

	/**
	 *
	 * @param conn the sql connection
	 * @param request the http request
	 * @return forward url
	 */
	private String showAddRole(Connection conn, HttpServletRequest request) {
		// Unlike getRoleMain, an empty class map here aborts to Message.view instead of showing a
		// tree with only the root.
		String next = "AddRole.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		RoleClass rc = new RoleClass();
		String check = "";
		try {
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);
			TreeMap tp = om.getAllRoleClass();
			if(tp == null || tp.size()<=0) {
				request.setAttribute("message", "新增角色数据初始化失败");
				next = "Message.view";
				return next;
			}
			Set set = tp.keySet();
			Iterator it = set.iterator();
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
			bufOrgJsTree.append("-1,");
			bufOrgJsTree.append("\"角色分类列表\"");
			bufOrgJsTree.append("]");
			while (it.hasNext()) {
				// The comma and opening bracket are written before the class is fetched; the
				// resulting entry is the same as in the other tree builders.
				if (bufOrgJsTree.length() > 0) {
					bufOrgJsTree.append(",");
				}
				bufOrgJsTree.append("[");
				rc = (RoleClass) tp.get(it.next());

				// Builds the same comma-delimited set of distinct parent ids as showModifyRole,
				// for example ",0,3,".
				if (check.equals("")) {
					check = new StringBuffer(",").append(rc.getParentId()).append(",").toString();
				} else {
					if (check.indexOf(new StringBuffer(",").append(rc.getParentId()).
							append(",").toString()) == -1) {
						check = new StringBuffer(String.valueOf(check)).append(rc.getParentId()).
								append(",").toString();
					}
				}

				bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").
						toString());
				if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
					bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append(
							"\",").toString());
				} else {
					bufOrgJsTree.append("\"0\",");
				}
				bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(rc.getName())).append("\"").
						toString());

				bufOrgJsTree.append("]");
			}
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
			}
			request.setAttribute("orgTree", bufOrgJsTree.toString());
			// roleClassId is copied from the request into an attribute as is, null included.
			String roleClassId = request.getParameter("roleClassId");
			request.setAttribute("roleClassId", roleClassId);
			request.setAttribute("check", check); //用来保存本对象的父级对象key值

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增角色失败");
			next = "Message.view";
		}
		return next;

	}

	/**
	 *
	 * @param conn the sql connection
	 * @param request the http request
	 * @return forward url
	 */
	private String addNewRole(Connection conn, HttpServletRequest request) {
		String next = "Message.view";
		Role role = new Role();
		String classId = "";
		try {
			classId = request.getParameter("roleClassId");
			// A missing or non-numeric roleClassId makes parseInt throw, which leads to the
			// failure message in the catch block.
			role.setRoleClassId(Integer.parseInt(classId));


			role.setRoleName(StringTools.ifNull(request.getParameter("roleName")));
			role.setDescription(StringTools.ifNull(request.getParameter("description")));
			role.setSystemMark("1");
			RoleManager om = RoleManager.getInstance();
			om.setConnection(conn);

			// The class id is checked before insertion; if the parent class is gone, no back_url
			// is set.
			if (!om.isExist(classId)) {
				request.setAttribute("message", "父级角色分类已经不存在，请刷新重新操作！");
				return next;
			} else {
				// Only a -1 result from addRole counts as failure.
				if (om.addRole(role) == -1) {
					request.setAttribute("message", "新增角色失败");
				} else {
					request.setAttribute("message", "新增角色成功");
				}
			}
			// Unlike modify and delete, back_url returns to the add form for the same class rather
			// than to the role list.
			request.setAttribute("back_url", new StringBuffer("ShowAddRole.pfm?roleClassId=").append(
					classId).toString());

		} catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message", "新增角色失败");
			request.setAttribute("back_url", new StringBuffer("ShowAddRole.pfm?roleClassId=").append(
					classId).toString());
		}

		return next;
	}

	/**
	 * The root entry is written before the try block, so a null or empty class map still gives
	 * RoleManage.view with [[0,-1,"角色分类列表"]] and an empty check string.
	 */
	private String getRoleMain(Connection conn, HttpServletRequest request) {
		String next = "RoleManage.view";
		StringBuffer bufOrgJsTree = new StringBuffer();
		bufOrgJsTree.append("[");
		bufOrgJsTree.append("0,");
		bufOrgJsTree.append("-1,");
		bufOrgJsTree.append("\"角色分类列表\"");
		bufOrgJsTree.append("]");
		try {
			RoleManager rm = RoleManager.getInstance();
			rm.setConnection(conn);
			String check = "";
			TreeMap tp = rm.getAllRoleClass();
			if(tp != null && tp.size()>0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufOrgJsTree.length() > 0) {
						bufOrgJsTree.append(",");
					}
					bufOrgJsTree.append("[");
					RoleClass rc = (RoleClass) tp.get(it.next());
					if (check.equals("")) {
						check = new StringBuffer(",").append(rc.getParentId()).append(",").
								toString();
					} else {
						if (check.indexOf(new StringBuffer(",").append(rc.getParentId()).
								append(",").toString()) == -1) {
							check = new StringBuffer(String.valueOf(check)).append(rc.getParentId()).
									append(",").toString();
						}
					}

					bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").
							toString());
					// Same parent rule as the other builders: the parentId is used only for a
					// hierarchy length above 3 whose parent hierarchy key is present in the map.
					if (rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())) {
						bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append(
								"\",").toString());
					} else {
						bufOrgJsTree.append("\"0\",");
					}

					bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(rc.getName())).append("\"").
							toString());
					bufOrgJsTree.append("]");
				}
			}
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0, "[").append("]");
			}
			request.setAttribute("orgTree", bufOrgJsTree.toString());
			request.setAttribute("check", check);
		} catch (Exception ex) {
			// Any exception while reading the classes replaces the tree page with Message.view;
			// the attributes set so far are not cleared.
			request.setAttribute("message", "获取角色分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * A null or non-decimal pageNumber such as "abc" makes parseInt throw and leaves currentPage
	 * at 1. Zero or negative numbers pass unchanged to getRoleByAdmin.
	 */
	private PageObjectBean getListRoles(Connection conn, HttpServletRequest request,
	                                    String roleClassId, String pageNumber) {
		RoleManager rm = RoleManager.getInstance();
		rm.setConnection(conn);
		int currentPage = 1;
		try {
			currentPage = Integer.parseInt(pageNumber, 10);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// roleClassId is exposed to ListRole.view next to the roleList bean that perform stores
		// from this method's result.
		request.setAttribute("roleClassId", roleClassId);
		return rm.getRoleByAdmin(roleClassId, currentPage);

	}


}
