/*
 * Builds JavaScript array literals, as strings, that describe tree nodes for a jstree control:
 * organizations in an operator's admin range, role classes (all of them or those tied to a right
 * bit) and roles. Each method sets the given connection on a manager singleton, fetches a map or
 * list, and appends one bracketed entry per node to a StringBuffer, joined by commas and wrapped
 * in an outer pair of brackets. A node's parent id is written only when its parent is also among
 * the returned nodes; otherwise the node hangs under id 0. The role-class methods set each emitted
 * RoleClass's state to 1 so it is written at most once per walk.
 */
package net.zalrovia.common;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.zalrovia.manager.RoleManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 
 * 
 * <pre>
 *  ClassName:JsTreeGenerator
 * </pre>
 */
public class JsTreeGenerator {

	/**
	 * get user organizes to show in jstree control;
	 * 
	 * 
	 * @param conn
	 *            db Connection
	 * @param op
	 *            Operator
	 * @return String
	 */
	public String getOrganizeTree(Connection conn, Operator op) {
		String rootOrganizeName = Configuration.getInstance()
				.getRootOrganizeName();
		OrganizeManager om = OrganizeManager.getInstance();
		StringBuffer bufOrgJsTree = new StringBuffer();
		Iterator orgIt = null;
		Organize org = null;

		Map orgMap = null;

		// The connection goes on the shared manager first because the query call itself takes only
		// the operator.
		om.setConnection(conn);
		orgMap = om.geAdminRangeOrg(op);
		orgIt = orgMap.keySet().iterator();
		// The root entry is written as [0,-1,"name"] before the loop, so the buffer is never
		// empty: every organization entry gets a leading comma and the final wrap always happens.
		bufOrgJsTree.append("[");
		// root organize
		bufOrgJsTree.append("0,");// organizeId
		bufOrgJsTree.append("-1,");// parentID
		bufOrgJsTree.append(new StringBuffer("\"").append(rootOrganizeName)
				.append("\"").toString());
		bufOrgJsTree.append("]");
		while (orgIt.hasNext()) {
			if (bufOrgJsTree.length() > 0) {
				bufOrgJsTree.append(",");
			}
			bufOrgJsTree.append("[");
			// Entries come out in the map's key iteration order, so a child may appear before its
			// parent.
			org = (Organize) orgMap.get(orgIt.next());
			bufOrgJsTree
					.append(new StringBuffer(String.valueOf(org
							.getOrganizeId())).append(",").toString());
			// Example: an organization whose hierarchy is three characters or shorter, or whose
			// parent hierarchy key is not in the map, gets parent "0"; one whose parent key is
			// present gets its real parent id.
			if (org.getHierarchyLen() > 3
					&& orgMap.containsKey(org.getParentHierarchy())) {
				bufOrgJsTree.append(new StringBuffer("\"").append(
						org.getParentId()).append("\",").toString());
			} else {
				// 为上级机构存在于权限范围之外，这里设置其父节点为根节点
				bufOrgJsTree.append("\"0\",");// parentId
			}
			bufOrgJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(org.getName()))
					.append("\"").toString());
			bufOrgJsTree.append("]");
		}

		if (bufOrgJsTree.length() > 0) {
			bufOrgJsTree.insert(0, "[").append("]");
		}

		// Example result: [[0,-1,"Root"],[12,"0","Sales"],[15,"12","East"]].
		return bufOrgJsTree.toString();
	}

	/**
	 * get role class which have the appoint right in the float range;
	 * 
	 * @param conn
	 *            Connection
	 * @param op
	 *            Operator
	 * @param rightBit
	 *            int
	 * @return String
	 */
	public String getRoleClassByRight(Connection conn, Operator op, int rightBit) {
		ArrayList roleClassList = null;
		StringBuffer bufRoleClassJsTree = new StringBuffer();
		PermissionManager pm = PermissionManager.getInstance();

		Map allRolesMap = null;
		RoleManager rm = null;
		RoleClass roleCls = null;

		pm.setConnection(conn);
		// Elements are hierarchy strings used as keys into allRolesMap; an empty list returns null
		// rather than an empty array.
		roleClassList = pm.getRoleClassByRight(op, rightBit);
		if (roleClassList.size() == 0) {
			return null;
		}
		rm = RoleManager.getInstance();
		rm.setConnection(conn);
		allRolesMap = rm.getAllRoleClass();

		for (int i = 0; i < roleClassList.size(); i++) {
			String tempHierarchy = (String) roleClassList.get(i);
			int nextLength = -1;

			// Walks from the listed class up through its ancestors, dropping three trailing
			// characters per level, so that every ancestor needed to place the node in the tree is
			// emitted too.
			while (!tempHierarchy.equals("")) {

				roleCls = (RoleClass) allRolesMap.get(tempHierarchy);
				// A class already marked with state 1 was written earlier. Its ancestors were also
				// reached then, unless that walk hit a missing key.
				if (roleCls == null || roleCls.getState() == 1) {
					break;
				}
				if (bufRoleClassJsTree.length() > 0) {
					bufRoleClassJsTree.append(",");
				}
				bufRoleClassJsTree.append("[");
				bufRoleClassJsTree.append(new StringBuffer(String
						.valueOf(roleCls.getId())).append(",").toString());
				if (roleCls.getHierarchyLen() > 3
						&& allRolesMap.containsKey(roleCls.getParentHierarchy())) {
					bufRoleClassJsTree.append(new StringBuffer("\"").append(
							roleCls.getParentId()).append("\",").toString());
				} else {
					// 上级角色类别不在列表中时，这里设置其父节点为根节点
					bufRoleClassJsTree.append("\"0\",");// parentId
				}
				bufRoleClassJsTree.append(new StringBuffer("\"").append(
						StringTools.toJavaScript(roleCls.getName())).append("\",").toString());
				// nextLength is still -1 only on the first pass, so the listed class itself gets
				// false and ancestors added to reach it get true. A class first reached as an
				// ancestor keeps true even if it is listed later.
				bufRoleClassJsTree.append(nextLength == -1 ? "false" : "true");
				bufRoleClassJsTree.append("]");
				roleCls.setState(1);
				// Trace: "001002003" is written, nextLength 6 gives "001002", written, nextLength
				// 3 gives "001", written, nextLength 0 stops the walk.
				nextLength = tempHierarchy.length() - 3;
				if (nextLength < 3)
					break;
				tempHierarchy = tempHierarchy.substring(0, tempHierarchy
						.length()
						- 3);
			}
		}
		if (bufRoleClassJsTree.length() > 0) {
			bufRoleClassJsTree.insert(0, "[").append("]");
		}
		// Returns null when every walk broke before writing anything, for example when no listed
		// hierarchy is a key of the map.
		return bufRoleClassJsTree.length() > 0 ? bufRoleClassJsTree.toString()
				: null;

	}

	/**
	 * get the roleClass list;
	 * 
	 * @param conn
	 *            Connection
	 * @return String
	 */
	public String getRoleClass(Connection conn) {
		ArrayList roleClassList = null;
		StringBuffer bufRoleClassJsTree = new StringBuffer();

		Map allRolesMap = null;
		RoleManager rm = null;
		RoleClass roleCls = null;
		ArrayList hierarchyList = new ArrayList();

		rm = RoleManager.getInstance();
		rm.setConnection(conn);
		// Same walk as getRoleClassByRight, but it starts from every hierarchy that RoleManager
		// returns instead of those filtered by a right bit.
		roleClassList = rm.getRoleClass();
		if (roleClassList.size() == 0) {
			return null;
		}
		allRolesMap = rm.getAllRoleClass();

		for (int i = 0; i < roleClassList.size(); i++) {
			String tempHierarchy = (String) roleClassList.get(i);
			int nextLength = -1;

			while (!tempHierarchy.equals("")) {

				roleCls = (RoleClass) allRolesMap.get(tempHierarchy);
				if (roleCls == null || roleCls.getState() == 1) {
					break;
				}
				if (bufRoleClassJsTree.length() > 0) {
					bufRoleClassJsTree.append(",");
				}
				bufRoleClassJsTree.append("[");
				bufRoleClassJsTree.append(new StringBuffer(String
						.valueOf(roleCls.getId())).append(",").toString());
				if (roleCls.getHierarchyLen() > 3
						&& allRolesMap.containsKey(roleCls.getParentHierarchy())) {
					bufRoleClassJsTree.append(new StringBuffer("\"").append(
							roleCls.getParentId()).append("\",").toString());
				} else {
					// 上级角色类别不在列表中时，这里设置其父节点为根节点
					bufRoleClassJsTree.append("\"0\",");// parentId
				}
				bufRoleClassJsTree.append(new StringBuffer("\"").append(
						StringTools.toJavaScript(roleCls.getName())).append("\",").toString());
				// False marks a class from the list itself, and true marks an ancestor reached
				// through the walk.
				bufRoleClassJsTree.append(nextLength == -1 ? "false" : "true");
				bufRoleClassJsTree.append("]");
				roleCls.setState(1);

				// Stops once fewer than three characters would remain, so the shortest key tried
				// is three characters long.
				nextLength = tempHierarchy.length() - 3;
				if (nextLength < 3)
					break;
				tempHierarchy = tempHierarchy.substring(0, tempHierarchy
						.length()
						- 3);

			}

		}
		if (bufRoleClassJsTree.length() > 0) {
			bufRoleClassJsTree.insert(0, "[").append("]");
		}
		return bufRoleClassJsTree.length() > 0 ? bufRoleClassJsTree.toString()
				: null;
	}

	/**
	 * get the roles which have the appointed right bit;
	 * 
	 * @param conn
	 *            Connection
	 * @param op
	 *            Operator
	 * @param rightBit
	 * @return String
	 */
	public String getRolesByRight(Connection conn, Operator op, int rightBit) {
		Iterator roleIt = null;
		Map rolesMap = null;
		Role role = null;
		StringBuffer bufRoleJsTree = new StringBuffer();

		PermissionManager pm = PermissionManager.getInstance();

		pm.setConnection(conn);
		// Each value is a Role; the map's key iteration order decides the entry order, and an
		// empty map yields null.
		rolesMap = pm.getRolesByRight(op, rightBit);
		roleIt = rolesMap.keySet().iterator();
		while (roleIt.hasNext()) {
			if (bufRoleJsTree.length() > 0) {
				bufRoleJsTree.append(",");
			}
			bufRoleJsTree.append("[");
			role = (Role) rolesMap.get(roleIt.next());
			// An entry is ['roleId',"roleClassId","roleName"], with the role id in single quotes
			// and the other two fields in double quotes. The class id lets the tree place each
			// role under its role class.
			bufRoleJsTree.append(new StringBuffer("'").append(role.getRoleID())
					.append("',").toString());// RoleID
			bufRoleJsTree
					.append(new StringBuffer("\"").append(
							role.getRoleClassId()).append("\",").toString());
			bufRoleJsTree.append(new StringBuffer("\"").append(
					role.getRoleName()).append("\"").toString());
			bufRoleJsTree.append("]");
		}
		if (bufRoleJsTree.length() > 0) {
			bufRoleJsTree.insert(0, "[").append("]");
		}
		return bufRoleJsTree.length() > 0 ? bufRoleJsTree.toString() : null;
	}

	/**
	 * get the list of all roles;
	 * 
	 * @param conn
	 *            Connection
	 * @return String
	 */
	public String getRoles(Connection conn) {
		Iterator roleIt = null;
		Map rolesMap = null;
		Role role = null;
		StringBuffer bufRoleJsTree = new StringBuffer();

		RoleManager rm = RoleManager.getInstance();
		rm.setConnection(conn);
		// Produces the same entry format as getRolesByRight, but for every role RoleManager
		// returns, with no right filter.
		rolesMap = rm.getAllRoles();
		roleIt = rolesMap.keySet().iterator();
		while (roleIt.hasNext()) {
			if (bufRoleJsTree.length() > 0) {
				bufRoleJsTree.append(",");
			}
			bufRoleJsTree.append("[");
			role = (Role) rolesMap.get(roleIt.next());
			bufRoleJsTree.append(new StringBuffer("'").append(role.getRoleID())
					.append("',").toString());// RoleID
			bufRoleJsTree
					.append(new StringBuffer("\"").append(
							role.getRoleClassId()).append("\",").toString());
			bufRoleJsTree.append(new StringBuffer("\"").append(
					role.getRoleName()).append("\"").toString());
			bufRoleJsTree.append("]");
		}
		if (bufRoleJsTree.length() > 0) {
			bufRoleJsTree.insert(0, "[").append("]");
		}
		return bufRoleJsTree.length() > 0 ? bufRoleJsTree.toString() : null;
	}
}
