/*
 * Lets an administrator see and change which organizations and entities hold rights on a resource.
 * perform reads the Operator from the session and rejects anyone who is not an admin with bit 64
 * set in the admin right bits. Otherwise it picks a handler by action name and opens a pooled
 * connection, which it closes afterwards. The handlers share one pattern: parse resId from the
 * request, turning a parse failure into -1 and an error message view. They then store JavaScript
 * array literals for tree widgets, or rights objects, as request attributes and return a view name
 * or a follow-up action URL.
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
import net.zalrovia.eo.EntityResourceRight;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.PermissionManager;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_UserConstant;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class GrantResourceRightAction extends Action {

	/**
	 * Bit masks tested against the value from getResourceRight; in the handlers a set right1 bit
	 * means full rights and right2 alone means only resource tree management.
	 */
	private int right1 = 1;

	private int right2 = 2;
	
	private int right3 = 4;


	public GrantResourceRightAction() {
	}

	/**
	 * Dispatches on getName(); if no action name matches, no connection is opened and null is
	 * returned as the forward.
	 */
	public String perform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String actionName = getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String forward = null;
		Connection c_conn = null;
		try {
			// All three conditions are checked before any handler runs, so each handler may assume
			// an admin operator with bit 64 (value 64, i.e. 1<<6) in getAdminRightBit().
			if ((opt == null) || (!opt.isAdminUser())
					|| ((opt.getAdminRightBit() & 64) != 64)) {
				forward = "Message.view";
				request.setAttribute("message", "当前用户没有此操作权限");
			} else {
				if (actionName.equalsIgnoreCase("GrantResourceRight.pfm")) {
					// The connection is fetched inside each branch so that only a matched action
					// opens one.
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.showGrantResourceRight(c_conn, request, opt);
				} else if (actionName.equalsIgnoreCase("GrantResRightByResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.listGrantResourceRight(c_conn, request, opt);
				} else if (actionName.equalsIgnoreCase("ListGrantedOrgByResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.listGrantedOrgByResource(c_conn, request, opt);
				} else if (actionName.equalsIgnoreCase("ListUnGrantedEntityByOrg.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.listUnGrantedEntityByOrg(c_conn, request, opt);
				} else if (actionName.equalsIgnoreCase("ListGrantedEntityByOrg.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.listGrantedEntityByOrg(c_conn, request, opt);
				} else if (actionName.equalsIgnoreCase("GetGrantResourceRightsDefine.pfm")){
					c_conn=ConnectionManager.getInstance()
							.getConnection();
					forward=this.getGrantResourceRightsDefine(c_conn,request,opt);
				} else if (actionName.equalsIgnoreCase("ShowAddResRightByResource.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.listUnGrantedOrg(c_conn, request, opt);
				} else if (actionName.equalsIgnoreCase("setEntityResourceRights.pfm")) {
					c_conn = ConnectionManager.getInstance().getConnection();
					forward = this.saveResourceRights(c_conn, request, opt);
				}
			}
		} finally {
			// Runs even when a handler throws, so the pooled connection is released on every path.
			ConnectionManager.close(c_conn);
		}
		return forward;
	}

	/**
	 * 显示授权资源权限页面
	 * 
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String showGrantResourceRight(Connection conn,
			HttpServletRequest request, Operator op) {

		// Builds a JavaScript array of rows [id,"parentId","name"] for the resources the operator
		// may administer, plus the organization tree from JsTreeGenerator.
		String forward = "ShowGrantResourceRight.view";
		PermissionManager pm = null;
		JsTreeGenerator jtg = new JsTreeGenerator();
		Resource res = null;
		StringBuffer bufResJsTree = new StringBuffer();
		Map mapRes = null;
		Iterator resIt = null;

		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		mapRes = pm.getAdminResourceByRight(op);

		// Key order follows the Map that PermissionManager returns; a tree widget that links rows
		// by parent id should not need parents to come first.
		resIt = mapRes.keySet().iterator();
		while (resIt.hasNext()) {
			if (bufResJsTree.length() > 0) {
				bufResJsTree.append(",");
			}
			bufResJsTree.append("[");
			res = (Resource) mapRes.get(resIt.next());
			bufResJsTree.append(new StringBuffer().append(res.getId()).append(
					",").toString());
			// Hierarchy codes grow 3 characters per level: "001002" (length 6) whose parent "001"
			// is in the map gets its parent id, while "001" itself, or a node whose parent is
			// outside the map, is attached to root "0".
			if ((res.getHierarchyLen() > 3)
					&& (mapRes.containsKey(res.getParentHierarchy()))) {
				bufResJsTree.append(new StringBuffer("\"").append(
						res.getParentId()).append("\",").toString());
			} else {
				bufResJsTree.append("\"0\",");
			}
			bufResJsTree.append(new StringBuffer("\"")
					.append(StringTools.toJavaScript(res.getName())).append("\"").toString());
			bufResJsTree.append("]");
		}
		// Outer brackets are added only when at least one row exists; with no resources the
		// attribute is set to null instead of "[]".
		if (bufResJsTree.length() > 0) {
			bufResJsTree.insert(0, "[").append("]");
		}

		request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
		request.setAttribute("resource",
				(bufResJsTree.length() > 0) ? bufResJsTree.toString() : null);
		return forward;
	}

	/**
	 * 列出当前资源授权的数据项的管理权限
	 * 
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String listGrantResourceRight(Connection conn,
			HttpServletRequest request, Operator op) {

		String forward = "ListGrantEntityForResource.view";
		int resId = -1;
		int rightbit = 0;
		ResourceManager rm = null;
		PermissionManager pm = null;
		ResourceRightType[] rtt = null;
		try {
			// Any parse failure, including a missing parameter, leaves resId at -1; a literal "-1"
			// is rejected the same way.
			resId = Integer.parseInt(request.getParameter("resId"));
		} catch (Exception ex) {
		}
		if (resId == -1) {
			request.setAttribute("message", "非法的资源ID");
			return "Message.view";
		}
		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		rightbit = pm.getResourceRight(op, resId);
		// A super admin gets bits 1 and 2 forced on, so the check below always passes and rightbit
		// becomes MAXBIT_VALUE.
		if (op.isSuperAdminUser()) {
			rightbit = rightbit | this.right1 | this.right2;
		}

		// Reduces the bits passed to EntityResourceRight: with bit 1 set it becomes MAXBIT_VALUE;
		// with only bit 2, e.g. 6 (2|4), subtracting 2 clears bit 2 and leaves 4; a value with
		// neither bit is refused.
		if ((rightbit > 0)
				&& ((rightbit & this.right1) == this.right1 || (rightbit & this.right2) == this.right2)) {
			if ((rightbit & this.right1) != this.right1) {
				if ((rightbit & this.right2) == this.right2) {
					// 只有资源树管理权限
					rightbit = rightbit - this.right2;

				}
			} else {
				// 拥有全部权限
				rightbit = I_UserConstant.MAXBIT_VALUE;
			}
		} else {
			request.setAttribute("message", "没有资源授权的管理权限");
			return "Message.view";
		}

		rm = ResourceManager.getInstance();
		rm.setConnection(conn);
		// Right types are looked up by the resource id as a decimal string.
		rtt = rm
				.searchResourceRightType(new StringBuffer().append(resId)
						.toString(), true);

		request.setAttribute("rightTypes", new EntityResourceRight(rtt,
				rightbit));

		return forward;
	}

	/**
	 * 得到当前资源授权的组织权限
	 * 
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String listGrantedOrgByResource(Connection conn,
			HttpServletRequest request, Operator op) {

		String forward = "ListGrantedOrgByResource.view";
		int resId = -1;
		PermissionManager pm = null;
		Map mapOrg = null;
		OrganizeManager om = null;
		ArrayList orgGranted = null;

		try {
			resId = Integer.parseInt(request.getParameter("resId"));
		} catch (Exception ex) {
		}

		if (resId == -1) {
			request.setAttribute("message", "非法的资源ID");
			return "Message.view";
		}

		om = OrganizeManager.getInstance();
		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		om.setConnection(conn);
		// The returned map is keyed by hierarchy code, which getOrgByRightForResource relies on
		// when it walks up ancestor codes.
		mapOrg = om.geAdminRangeOrg(op);
		orgGranted = pm.getGrantedOrgForResource(op, resId);

		request.setAttribute("organize", this.getOrgByRightForResource(mapOrg,
				orgGranted, op));

		return forward;
	}

	/**
	 * 得到当前资源为列出未授权实体的实体信息
	 * 
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String listUnGrantedEntityByOrg(Connection conn,
			HttpServletRequest request, Operator op) {
		
		// The root organization name becomes the label of the fixed root row of the tree.
		String rootOrganizeName=
			net.sylaria.util.Configuration.getInstance().getRootOrganizeName();
		String forward = "ListUnGrantedEntityByOrg.view";
		int resId = -1;
		int orgId = -1;
		PermissionManager pm = null;
		Map mapEntity = null;
		StringBuffer bufEntityJsTree = new StringBuffer();
		Iterator entityIt = null;
		String[] arrTemp;
		
		// Both ids share one try, so a bad resId skips parsing orgId; the resId check below
		// reports that case first.
		try {
			resId = Integer.parseInt(request.getParameter("resId"));
			orgId = Integer.parseInt(request.getParameter("orgId"));
		} catch (Exception ex) {
		}

		if (resId == -1) {
			request.setAttribute("message", "非法的资源ID");
			return "Message.view";
		}

		if (orgId == -1) {
			request.setAttribute("message", "非法的组织ID");
			return "Message.view";
		}

		
		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		mapEntity = pm.getUnGrantedEntityForResource(op, resId, orgId);

		entityIt = mapEntity.keySet().iterator();
		
		// A fixed root row [0,-1,"root name",0] is always written first, so the buffer is never
		// empty below.
		bufEntityJsTree.append("[");
		bufEntityJsTree.append("0,");
		bufEntityJsTree.append("-1,");
		bufEntityJsTree.append(
				new StringBuffer("\"").append(
						rootOrganizeName)
						.append("\",").toString());
		bufEntityJsTree.append("0");
		bufEntityJsTree.append("]");
		
		while (entityIt.hasNext()) {
			// Always true after the root row, so every entity row is comma-separated from the one
			// before.
			if (bufEntityJsTree.length() > 0) {
				bufEntityJsTree.append(",");
			}
			bufEntityJsTree.append("[");
			// Each value is a String array of id, parent id, name and type, in that order.
			arrTemp = (String[]) mapEntity
					.get(entityIt.next());
			// 编号
			bufEntityJsTree.append(
					new StringBuffer("\"").append(arrTemp[0]).append("\",")
							.toString());
			// 父ID
			if ((arrTemp[3].equals("1"))
					&& (mapEntity.containsKey("o"
							+ arrTemp[1]))) {
				bufEntityJsTree.append(
						new StringBuffer("\"").append(arrTemp[1]).append("\",")
								.toString());
			} else {
				bufEntityJsTree.append("\"0\",");
			}
			// 姓名
			bufEntityJsTree.append(
					new StringBuffer("\"").append(arrTemp[2]).append("\",")
							.toString());
			// 类型
			bufEntityJsTree.append(arrTemp[3]);
			bufEntityJsTree.append("]");
		}
		// Always true here because of the root row, so the result is always a wrapped array, even
		// with no entities.
		if (bufEntityJsTree.length() > 0) {
			bufEntityJsTree.insert(0, "[").append("]");
		}
		
		
		request.setAttribute("entity", bufEntityJsTree
				.toString());

		return forward;
	}

	/**
	 * 得到当前资源为列出当前授权实体的实体信息
	 * 
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String listGrantedEntityByOrg(Connection conn,
			HttpServletRequest request, Operator op) {

		// Same tree layout as listUnGrantedEntityByOrg, but filled from the entities already
		// granted on the resource within the organization.
		String forward = "ListGrantedEntityByOrg.view";
		int resId = -1;
		int orgId = -1;
		PermissionManager pm = null;
		Map mapEntity = null;
		StringBuffer bufEntityJsTree = new StringBuffer();
		Iterator entityIt = null;
		String[] arrTemp;
		String rootOrganizeName=
			net.sylaria.util.Configuration.getInstance().getRootOrganizeName();
		try {
			resId = Integer.parseInt(request.getParameter("resId"));
			orgId = Integer.parseInt(request.getParameter("orgId"));
		} catch (Exception ex) {
		}

		if (resId == -1) {
			request.setAttribute("message", "非法的资源ID");
			return "Message.view";
		}

		if (orgId == -1) {
			request.setAttribute("message", "非法的组织ID");
			return "Message.view";
		}

		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		mapEntity = pm.getGrantedEntityForResource(op, resId, orgId);

		entityIt = mapEntity.keySet().iterator();

		bufEntityJsTree.append("[");
		bufEntityJsTree.append("0,");
		bufEntityJsTree.append("-1,");
		bufEntityJsTree.append(
				new StringBuffer("\"").append(
						rootOrganizeName)
						.append("\",").toString());
		bufEntityJsTree.append("0");
		bufEntityJsTree.append("]");
		
		while (entityIt.hasNext()) {
			if (bufEntityJsTree.length() > 0) {
				bufEntityJsTree.append(",");
			}
			bufEntityJsTree.append("[");
			arrTemp = (String[]) mapEntity
					.get(entityIt.next());
			// 编号
			bufEntityJsTree.append(
					new StringBuffer("\"").append(arrTemp[0]).append("\",")
							.toString());
			// 父ID
			if ((arrTemp[3].equals("1"))
					&& (mapEntity.containsKey("o"
							+ arrTemp[1]))) {
				bufEntityJsTree.append(
						new StringBuffer("\"").append(arrTemp[1]).append("\",")
								.toString());
			} else {
				bufEntityJsTree.append("\"0\",");
			}
			// 姓名
			bufEntityJsTree.append(
					new StringBuffer("\"").append(arrTemp[2]).append("\",")
							.toString());
			// 类型
			bufEntityJsTree.append(arrTemp[3]);
			bufEntityJsTree.append("]");
		}
		if (bufEntityJsTree.length() > 0) {
			bufEntityJsTree.insert(0, "[").append("]");
		}		
		
		
		request.setAttribute("entity", bufEntityJsTree
				.toString());

		return forward;
	}

	/**
	 * 当前资源那些组织可以对它授权
	 * 
	 * @param mapAdminOrg
	 * @param orgList
	 * @return
	 */
	private String getOrgByRightForResource(Map mapAdminOrg, ArrayList orgList,
			Operator opt) {

		// Builds rows [id,"parentId","name",selected,0] for each listed organization and every
		// ancestor found in the admin map, each emitted at most once.
		StringBuffer bufOrgJsTree = new StringBuffer();
		String rootOrganizeName=
			net.sylaria.util.Configuration.getInstance().getRootOrganizeName();
		Organize org = null;
		// Either input missing yields null, which callers store directly as the request attribute.
		if ((mapAdminOrg == null) || (orgList == null)) {
			return null;
		}

		bufOrgJsTree.append("[");
		bufOrgJsTree.append("0,");
		bufOrgJsTree.append("-1,");
		bufOrgJsTree.append(
				new StringBuffer("\"").append(rootOrganizeName).append("\",")
						.toString());
		// The root row is never selected; its last field is 0 for a super admin and -1 for others.
		bufOrgJsTree.append("false,");
		if (opt.isSuperAdminUser()) {
			bufOrgJsTree.append("0");
		} else {
			bufOrgJsTree.append("-1");
		}
		bufOrgJsTree.append("]");
		
		// Each entry is a hierarchy code; the inner loop climbs from it toward the top by dropping
		// 3 characters per step.
		for (int i = 0; i < orgList.size(); i++) {
			String tempHierarchy = (String) orgList.get(i);
			// 顶级管理员处理（可能不属于管理范围）
			int nextLength = -1;
			while (!tempHierarchy.equals("")) {

				org = (Organize) mapAdminOrg.get(tempHierarchy);

				// 没有或者已经被处理的组织直接退出
				if ((org == null) || (org != null && org.getState() == 1)) {
					break;
				}

				// 编号
				if (bufOrgJsTree.length() > 0) {
					bufOrgJsTree.append(",");
				}
				bufOrgJsTree.append("[");
				bufOrgJsTree.append(new StringBuffer().append(
						org.getOrganizeId()).append(",").toString());
				// 父ID
				if ((org.getHierarchyLen() > 3)
						&& (mapAdminOrg.containsKey(org.getParentHierarchy()))) {
					bufOrgJsTree.append(new StringBuffer("\"").append(
							org.getParentId()).append("\",").toString());
				} else {
					bufOrgJsTree.append("\"0\",");
				}

				// 姓名
				bufOrgJsTree.append(new StringBuffer("\"").append(
						StringTools.toJavaScript(org.getName())).append("\",").toString());

				// 是否选择
				bufOrgJsTree.append((orgList.contains(tempHierarchy)) ? "true"
						: "false");

				bufOrgJsTree.append(",0");
				bufOrgJsTree.append("]");

				// 已经处理设置状态
				org.setState(1);

				// For "001002003": emit it, step to "001002", emit, step to "001", emit; then
				// nextLength is 0, below 3, so the loop ends.
				nextLength = tempHierarchy.length() - 3;
				if (nextLength < 3)
					break;
				tempHierarchy = tempHierarchy.substring(0, tempHierarchy
						.length()
						- 3);
			}
		}
		if (bufOrgJsTree.length() > 0) {
			bufOrgJsTree.insert(0, "[").append("]");
		}
		return (bufOrgJsTree.length() > 0) ? bufOrgJsTree.toString() : null;
	}
	
	
	/**
	 * Returns the operator's right settings for the resource as the adminRight attribute; it adds
	 * no rights check beyond the admin check in perform.
	 */
	public String getGrantResourceRightsDefine(Connection conn,HttpServletRequest request,Operator opt){
		String forward = "ShowResourceRightsByXml.view";
		PermissionManager pm = null;
		int resId=-1;
		try{
		 resId=Integer.parseInt(request.getParameter("resId"));
		}catch(Exception ex){}
		if(resId==-1){
			request.setAttribute("message","非法的资源ID");
			return "Message.view";
		}
		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		request.setAttribute("adminRight",pm.getRightSettingForResource(opt,resId));
		return forward;
	}
	
	
	/**
	 * 
	 * 获取未授权实体信息
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String listUnGrantedOrg(Connection conn,
			HttpServletRequest request, Operator op){

		// Applies the same bit reduction as listGrantResourceRight but without forcing bits for a
		// super admin, then adds the tree of organizations not yet granted on the resource.
		int resId = -1;
		int rightbit = 0;
		ResourceRightType[] rtt = null;
		ResourceManager rm = null;
		PermissionManager pm = null;

		try {
			resId = Integer.parseInt(request.getParameter("resId"));
		} catch (Exception ex) {
		}
		if (resId == -1) {
			request.setAttribute("message", "非法的资源ID");
			return "Message.view";
		}
		
		pm = PermissionManager.getInstance();
		pm.setConnection(conn);
		rightbit = pm.getResourceRight(op, resId);
		
		if ((rightbit > 0)
				&& ((rightbit & this.right1) == this.right1 || (rightbit & this.right2) == this.right2)) {
			if ((rightbit & this.right1) != this.right1) {
				if ((rightbit & this.right2) == this.right2) {
					// 只有资源树管理权限
					rightbit = rightbit - this.right2;

				}
			} else {
				// 拥有全部权限
				rightbit = I_UserConstant.MAXBIT_VALUE;
			}
		} else {
			request.setAttribute("message", "没有资源授权的管理权限");
			return "Message.view";
		}

		rm = ResourceManager.getInstance();
		rm.setConnection(conn);
		rtt = rm
				.searchResourceRightType(new StringBuffer().append(resId)
						.toString(), true);

		request.setAttribute("rightTypes", new EntityResourceRight(rtt,
				rightbit));
		
		request.setAttribute("orgList",this.getUnGrantedOrgByRight(conn,resId,op));
		return "ShowAddResRightByResource.view";
	}
	
	
	
	/**
	 * Loads the admin-range organizations and the ungranted ones and renders them with
	 * getOrgByRightForResource; a null ungranted list there also yields null.
	 */
	private String getUnGrantedOrgByRight(Connection conn,int resId,Operator op)
	{
		StringBuffer bufOrgJsTree = new StringBuffer();
		Organize org = null;
		Map mapAdminOrg = null;
		ArrayList orgList = null;
		OrganizeManager om = OrganizeManager.getInstance();
		PermissionManager pm = PermissionManager.getInstance();
		om.setConnection(conn);
		mapAdminOrg = om.geAdminRangeOrg(op);
		if ((mapAdminOrg == null))
		{
			return null;
		}
		pm.setConnection(conn);
		orgList = pm.getUnGrantedOrgForResource(op, resId);
		return getOrgByRightForResource(mapAdminOrg, orgList,op);
	}	
	
	
	/**
	 * 保存设置的资源权限信息
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	public String saveResourceRights(Connection conn,
			HttpServletRequest request, Operator op) {
		
		String rightInfo=request.getParameter("adminRightDefine");
		int resId = -1;
		// state and action are parsed outside any try, so a missing or non-numeric value throws
		// NumberFormatException out of perform.
		int state=Integer.parseInt(request.getParameter("state"),10);
		int action=Integer.parseInt(request.getParameter("action"),10);
		String forward="Message.view";
		String message = null;
		String backUrl=null;
		int stateCode=0;
		try {
			resId = Integer.parseInt(request.getParameter("resId"));
		} catch (Exception ex) {
		}
		if (resId == -1) {
			request.setAttribute("message", "非法的资源ID");
			return "Message.view";
		}
        // Without a definition the user is sent to the message view with a link back to the add
        // page.
        if(rightInfo==null){
        	request.setAttribute("message","定义信息为空，可能是数据提交错误");
        	request.setAttribute("back_url","ShowAddResRightByResource.pfm?resId="+resId);
			return forward;
        }
		PermissionManager pm=PermissionManager.getInstance();
		pm.setConnection(conn);
		int rightbit = pm.getResourceRight(op, resId);
		// The write proceeds when either bit 1 or bit 2 is set; unlike listGrantResourceRight, no
		// bits are added for a super admin here.
		if ((rightbit & this.right1) != this.right1 && (rightbit & this.right2) != this.right2) {
			request.setAttribute("message", "没有资源授权的管理权限");
			return "Message.view";
		}
		// The whole definition string is handed to PermissionManager; a return of -1 is treated as
		// failure and any other value as success.
		stateCode=pm.setResourcePermission(rightInfo);
        if(stateCode==-1){
            // Action 1 is add, 2 modify and 3 remove; any other action code leaves message and
            // backUrl null on failure.
            if(action==1){
            	message="添加实体资源权限失败";
            	backUrl="ShowAddResRightByResource.pfm?resId="+resId;
            }else if(action==2){
            	message="修改实体资源权限失败";
            	backUrl="GrantResRightByResource.pfm?resId="+resId;
            }else if(action==3){
            	message="移除实体资源权限失败";
            	backUrl="GrantResRightByResource.pfm?resId="+resId;
            }
        	request.setAttribute("message",message);
        	request.setAttribute("back_url",backUrl);	
        }else{
        	// After a successful single add with state 1, the forward is the add page again
        	// (resId=12 gives ShowAddResRightByResource.pfm?resId=12&method=post); any other state
        	// shows a success message with refresh.
        	if(action==1){
        		//单个添加
        		if(state==1){
        			forward="ShowAddResRightByResource.pfm?resId="+resId+"&method=post";
        		}else{
        			request.setAttribute("message","成功添加实体资源权限");
        			request.setAttribute("refresh","yes");
        		}
        	}else{
        		//批量导入或者添加
        		forward="GrantResRightByResource.pfm?resId="+resId;
        	}
        }
		return forward;	
	}

}
