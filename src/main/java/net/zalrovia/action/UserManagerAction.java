/*
 * Dispatches user-administration requests by action name to private handlers that read request
 * parameters, call UserManager and OrganizeManager over one pooled connection, store results as
 * request attributes and return the name of the view to render. perform first turns away any
 * session operator without the needed admin rights, opens a connection only in branches that use
 * one, and closes it in finally whatever the outcome. The add and update handlers limit the
 * requested admin right bits and admin range to what the operator may grant, using
 * compareAdminRange, contains and getOuterRightBit. The list and search handlers page their
 * results, fill in organization full names in one batch, and echo the search fields back as
 * escaped hidden inputs so that later pages keep the filter.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.common.JsTreeGenerator;
import net.zalrovia.common.SystemData;
import net.zalrovia.eo.Organize;
import net.zalrovia.eo.SystemFunction;
import net.zalrovia.eo.User;
import net.zalrovia.manager.OrganizeManager;
import net.zalrovia.manager.UserManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;

public class UserManagerAction extends Action {
	public UserManagerAction() {
	}

	/**
	 * Returns a view name, or null when the action name matches no branch; exceptions are rethrown
	 * unchanged once the connection has been closed.
	 */
	public String perform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String next = null;
		String actionName = this.getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		Connection c_conn = null;
		// Operators that are missing, are not admins, or lack bit value 2 in their admin right
		// mask get the message view; this return comes before the try, so no connection is ever
		// opened for them.
		if (!(opt != null && opt.isAdminUser() && (opt.getAdminRightBit() & 2) == 2)) {
			next = "Message.view";
			request.setAttribute("message", "当前用户没有操作权限");
			return next;
		}
		try {
			if (actionName.equalsIgnoreCase("SystemMain.pfm")) {
				/*起始页面，直接重定向到系统模块管理主页面*/
				next = "SystemMain.view";
			} else if (actionName.equalsIgnoreCase("UserManager.pfm")) {
				/*出现用户管理主页面,包含组织树和用户管理主要功能*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = userManagerMain(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("ListUser.pfm")) {
				/*作为右边列表框中列出组织下所有用户的页面，点击组织树节点时可出现*/
				String orgId = request.getParameter("orgId");
				String pageNumber = request.getParameter("pageNumber");
				next = "ListUser.view";
				// A non-super admin without a hierarchy code cannot have its listing scoped, so
				// the message names the admin range ID that needs a hierarchy code.
				if (!opt.isSuperAdminUser() && opt.getAdminHierarchy() == null) {
					next = "Message.view";
					request
							.setAttribute(
									"message",
									new StringBuffer("系统出错，请正确设置ID为[").append(
											opt.getAdminRange()).append("]组织层次码")
											.toString());
				} else {
					c_conn = ConnectionManager.getInstance().getConnection();
					// The string "0" becomes null before the listing call, and that null is also
					// what goes back to the page as orgId.
					if (orgId != null && orgId.equals("0")) {
						orgId = null;
					}
					PageObjectBean pob = getListUsers(c_conn, request, orgId,
							opt, pageNumber);
					request.setAttribute("orgId", orgId);
					request.setAttribute("userList", pob);
				}
			} else if (actionName.equalsIgnoreCase("ShowUserInfo.pfm")) {
				/*显示用户信息*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showUserInformation(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("ShowAddUser.pfm")) {
				/*显示增加用户页面*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showAddUser(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("AddNewUser.pfm")) {
				/*提交增加用户这页面中的信息, 只能由管理员操作*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addNewUser(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("ShowModifyUser.pfm")) {
				/*显示用户修改信息*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showModifyUser(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("ModifyUser.pfm")) {
				/*提交用户修改信息，只能由管理员操作*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = updateUserInformation(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("DeleteUser.pfm")) {
				/*删除用户*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = deleteUser(c_conn, request, opt);
			} else if (actionName.equalsIgnoreCase("SearchUser.pfm")) {
				// Same hierarchy check as the list branch; it runs before any connection is taken.
				if (!opt.isSuperAdminUser() && opt.getAdminHierarchy() == null) {
					next = "Message.view";
					request
							.setAttribute(
									"message",
									new StringBuffer("系统出错，请正确设置ID为[").append(
											opt.getAdminRange()).append("]组织层次码")
											.toString());
				} else {
					/*查找用户*/
					c_conn = ConnectionManager.getInstance().getConnection();
					next = searUserForList(c_conn, request, opt);
				}
			} else if (actionName.equalsIgnoreCase("EmptyPassword.pfm")) {
				/*清空用户密码, 只能由管理员操作*/
				c_conn = ConnectionManager.getInstance().getConnection();
				next = emptyUserPassWord(c_conn, request, opt);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Receives null when the branch opened no connection, such as SystemMain, an unmatched
			// action name or the hierarchy error paths.
			ConnectionManager.close(c_conn);
		}

		return next;
	}

	/**
	 * 用户管理系统主页面，作为所有操作的开始显示界面
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String userManagerMain(Connection conn, HttpServletRequest request,
			Operator op) {
		String next = "UserManager.view";
		JsTreeGenerator jtg = new JsTreeGenerator();
		// The organization tree is built for this operator and handed to the main view.
		request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
		return next;
	}

	/**
	 * 设置用户所在单位全名
	 * @param conn 数据库连接对象
	 * @param users 用户信息对象
	 */
	private void setUserOrgFullName(Connection conn, User[] users) {
		// Gathers the distinct organization IDs of all users into one comma list, fetches every
		// full name with a single getOrganizeFullName call, then writes each name back onto its
		// user.
		String rootOrganizeName = Configuration.getInstance()
				.getRootOrganizeName();
		String orgFullName = null;
		// The leading comma lets the duplicate test search for ",id," even for the first ID in the
		// list.
		StringBuffer orgIds = new StringBuffer(",");
		OrganizeManager om = null;
		Map orgFullNameMap = null;
		if (users == null)
			return;
		om = OrganizeManager.getInstance();
		om.setConnection(conn);

		// Trace for users in organizations 5, 7, 5: the buffer grows to ",5,7,"; the third user is
		// skipped because ",5," is already present.
		for (int i=0; i < users.length; i++){
			if (orgIds.indexOf(new StringBuffer(",").append(
					users[i].getOrganizeid()).append(",").toString()) < 0)
				orgIds.append(new StringBuffer(String.valueOf(users[i].getOrganizeid())).append(",").toString());
		}
		// Strips the outer commas, so ",5,7," becomes "5,7" and ",5," becomes "5"; an empty user
		// array leaves "," unchanged.
		if (orgIds.length() > 2) {
			orgIds.deleteCharAt(0);
			orgIds.deleteCharAt(orgIds.length() -1);
		}
		orgFullNameMap = om.getOrganizeFullName(orgIds.toString());
		// Names are looked up by the decimal string of the ID; users in organization 0 with no
		// mapped name get the configured root name, and any other user left unmatched keeps its
		// current full name.
		for (int i=0; i < users.length; i++){
			orgFullName = (String)orgFullNameMap.get(
					new StringBuffer(String.valueOf(users[i].getOrganizeid())).toString());
			if (orgFullName != null) {
				users[i].setOrganizeFullName(orgFullName);
			} else if (users[i].getOrganizeid() == 0){
				users[i].setOrganizeFullName(rootOrganizeName);
			}
		}
	}

	/**
	 * 设置用户所在单位全名
	 * @param conn 数据库连接对象
	 * @param aUser 用户信息对象
	 */
	private void setUserOrgFullName(Connection conn, User aUser) {
		OrganizeManager om = null;
		Map orgFullNameMap = null;
		String orgFullName = null;
		// Unlike the array version, users in organization 0 are left without a full name here.
		if (aUser == null || aUser.getOrganizeid() == 0)
			return;
		om = OrganizeManager.getInstance();
		om.setConnection(conn);
		orgFullNameMap = om.getOrganizeFullName(
				new StringBuffer(String.valueOf(aUser.getOrganizeid())).toString());
		orgFullName = (String)orgFullNameMap.get(
				new StringBuffer(String.valueOf(aUser.getOrganizeid())).toString());
		// If the organization has no entry in the map, the user's full name stays as it was.
		if (orgFullName != null) {
			aUser.setOrganizeFullName(orgFullName);
		}
	}

/**********************************************************************************
 * 以下为四个基本功能函数，在主function函数中只需选择相应的调用即可，其余为辅助函数
 * 分别为用户信息的查看，修改，添加
 **********************************************************************************/
	/**
	 * 查看用户信息
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String showUserInformation(Connection conn,
			HttpServletRequest request, Operator op) {
		// Method 0 selects the read-only information view.
		return getUserInformation(conn, request, op, 0);
	}

	/**
	 * 保存新增用户到数据库
	 * @param conn 数据库连接对象
	 * @param request 客户端Servlet请求对象
	 * @param op 操作员对象
	 * @return
	 */
	private String addNewUser(Connection conn, HttpServletRequest request,
			Operator op) {
		UserManager um = null;
		// Nonzero status codes from UserManager select the message text; -2 marks a duplicate
		// login ID.
		int stateCode = 0;
		String next = "Message.view";
		String userName = request.getParameter("userName");
		String expireDate = request.getParameter("expireDate");
		String loginId = request.getParameter("loginId");
		String passWord = request.getParameter("passWord");
		String sex = request.getParameter("sex");
		String userTypeValue = request.getParameter("userTypeValue");
		String orgId = request.getParameter("orgId");
		String mailAddress = request.getParameter("mailAddress");
		String contact = request.getParameter("contact");
		String officePhone = request.getParameter("officePhone");
		String mobilePhone = request.getParameter("mobilePhone");
		String description = request.getParameter("description");

		int adminBit = 0;
		String adminRange = "";
		// userTypeValue, sex and orgId are parsed without a catch, so a missing or non-numeric
		// value throws NumberFormatException out of perform.
		int intUserType = Integer.parseInt(userTypeValue, 10);
		// Admin bits and range are read only when the operator's user type is -1, or when the
		// operator holds right bit 1 and the new user's type has bit 1 set; otherwise the user is
		// stored with mask 0 and an empty range.
		if (op != null
				&& (op.getUserType() == -1 || ((op
						.getAdminRightBit() & 1) == 1 && (intUserType & 1) == 1))) {
			try {
				// A missing or non-numeric adminBit leaves the mask at 0.
				adminBit = Integer.parseInt(request.getParameter("adminBit"),
						10);
			} catch (Exception ex) {
			}
			adminRange = request.getParameter("adminRange");
			// A non-super admin can grant only bits it holds itself: a requested mask of 7 with an
			// operator mask of 5 gives 7 & 5 = 5.
			if (!op.isSuperAdminUser()) {
				adminBit = adminBit & op.getAdminRightBit();
			}

		}
		User aUser = new User();
		aUser.setName(userName);
		aUser.setExpireDate(expireDate);
		aUser.setLoginid(loginId);
		aUser.setPassword(passWord);
		aUser.setSex(Integer.parseInt(sex, 10));
		aUser.setUserType(intUserType);
		aUser.setOrganizeid(Integer.parseInt(orgId, 10));
		aUser.setEmail(mailAddress);
		aUser.setContact(contact);
		aUser.setOfficePhone(officePhone);
		aUser.setMobile(mobilePhone);
		aUser.setDescription(description);
		aUser.setAdminRightBit(adminBit);
		aUser.setAdminRange(adminRange);
		aUser.setCreator(op.getUserId());
		// For an admin-type user created by a non-super admin, the requested range is replaced by
		// the operator's own range when compareAdminRange returns -1, 2 or 3.
		if (!op.isSuperAdminUser() && (intUserType & 1) == 1) {
			int relative = compareAdminRange(conn, op, aUser);
			if (relative == -1 || relative == 2 || relative == 3)
				aUser.setAdminRange(String.valueOf(op.getAdminRange()));
		}

		um = UserManager.getInstance();
		um.setConnection(conn);
		stateCode = um.addUser(aUser);
		// Codes 0 and -1 go to the message view with a link back to the add form; any other code
		// not handled here returns the message view with no message set.
		if (stateCode == 0) {
			request.setAttribute("message", "成功添加用户！");
			request.setAttribute("back_url", "ShowAddUser.pfm");
		} else if (stateCode == -1) {
			request.setAttribute("message", "新增用户失败！");
			request.setAttribute("back_url", "ShowAddUser.pfm");
		} else if (stateCode == -2) {
			// On a duplicate login the add form is shown again, with the entered user data and the
			// organization tree, so the user can be corrected.
			JsTreeGenerator jtg = new JsTreeGenerator();
			next = "ShowAddUser.view";
			request.setAttribute("message", new StringBuffer("已经存在相同的登录帐号'")
					.append(aUser.getLoginid()).append("'！").toString());
			request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
			request.setAttribute("userInfo", aUser);
		}

		return next;
	}

	/**
	 * 修改并保存用户信息
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String updateUserInformation(Connection conn,
			HttpServletRequest request, Operator op) {
		UserManager um = null;
		User oldUser = null;
		int stateCode = 0;
		int userId = -1;
		int adminBit = 0;
		String next = null;
		String adminRange = "";
		String userName = request.getParameter("userName");
		String loginid = request.getParameter("loginid");
		String expireDate = request.getParameter("expireDate");
		request.getParameter("userState");
		String sex = request.getParameter("sex");
		String userTypeValue = request.getParameter("userTypeValue");
		String orgId = request.getParameter("orgId");
		String mailAddress = request.getParameter("mailAddress");
		String contact = request.getParameter("contact");
		String officePhone = request.getParameter("officePhone");
		String mobilePhone = request.getParameter("mobilePhone");
		String description = request.getParameter("description");
		int intUserType = Integer.parseInt(userTypeValue, 10);
		// userState is parsed without a catch, so a missing value throws NumberFormatException.
		int intUserState = Integer.parseInt(request.getParameter("userState"),
				10);
		JsTreeGenerator jtg = new JsTreeGenerator();
		try {
			// userId stays -1 when the parameter is missing or unparseable, and -1 is the signal
			// for the invalid-ID message.
			userId = Integer.parseInt(request.getParameter("userId"),10);
		} catch (Exception ex) {
		}
		if (userId == -1) {
			next = "Message.view";
			request.setAttribute("message", "非法的用户ID");
			return next;
		}
		um = UserManager.getInstance();
		um.setConnection(conn);
		// Unlike getUserInformation, this check applies to super admins as well.
		if (!um.isCanAdmin(op, new StringBuffer(String.valueOf(userId)).toString())) {
			next = "Message.view";
			request.setAttribute("message", "对该用户没有管理权限");
			return next;
		}
		oldUser = um.showUserInfo(userId);
		if (oldUser == null) {
			next = "Message.view";
			request.setAttribute("message", "该用户不存在");
			return next;
		}

		// Operators that are super admins or hold right bit 1 may change admin rights, but only
		// when the submitted type has bit 1; a submitted non-admin type leaves the mask at 0 and
		// the range empty.
		if (op != null
				&& (op.isSuperAdminUser() || (op.getAdminRightBit() & 1) == 1)) {
			if ((intUserType & 1) == 1) {

				try {
					if (request.getParameter("adminBit") != null)
						adminBit = Integer.parseInt(request
								.getParameter("adminBit"), 10);
				} catch (Exception ex) {
				}
				if (!op.isSuperAdminUser())
					adminBit = adminBit & op.getAdminRightBit();
				// Adds back the old bits that this operator cannot revoke. With system functions
				// on bits 1, 2 and 4, an operator mask of 3, an old mask of 6 and a requested 3: 3
				// & 3 = 3, getOuterRightBit returns 4, and the result is 3 | 4 = 7.
				adminBit = adminBit | getOuterRightBit(op, oldUser.getAdminRightBit());
				if (request.getParameter("adminRange") != null)
					adminRange = request.getParameter("adminRange");
				// A temporary user that carries only the fields compareAdminRange reads, so the
				// requested range can be checked before it is saved.
				User newUser = new User();
				newUser.setUserType(intUserType);
				newUser.setOrganizeid(Integer.parseInt(orgId, 10));
				newUser.setAdminRightBit(adminBit);
				newUser.setAdminRange(adminRange);
				int newRelative = compareAdminRange(conn, op, newUser);
				// A requested range that returns -1, 2 or 3 is replaced by the operator's own
				// range.
				if (newRelative == -1 || newRelative == 2 || newRelative == 3)
					adminRange = String.valueOf(op.getAdminRange());
				// This check runs second, so when the stored range compares as -1 or 3 the old
				// range replaces whatever the previous step chose.
				int relative = compareAdminRange(conn, op, oldUser);
				if (relative == -1 || relative == 3)
					adminRange = oldUser.getAdminRange();
			}
		} else { //只修改基本信息，不能修改管理权限范围和权限
			// Without admin rights the stored mask and range are kept, and the admin type bit
			// cannot be dropped: a submitted type 2 for a stored type 3 becomes 2 | 1 = 3.
			adminBit = oldUser.getAdminRightBit();
			adminRange = oldUser.getAdminRange();
			if ((oldUser.getUserType() & 1) == 1)
				intUserType = intUserType | 1;
		}

		User aUser = new User();
		aUser.setName(userName);
		aUser.setLoginid(loginid);
		aUser.setExpireDate(expireDate);
		aUser.setUserid(userId);
		aUser.setSex(Integer.parseInt(sex, 10));
		aUser.setState(intUserState);
		aUser.setOrganizeid(Integer.parseInt(orgId, 10));
		aUser.setEmail(mailAddress);
		aUser.setContact(contact);
		aUser.setOfficePhone(officePhone);
		aUser.setMobile(mobilePhone);
		aUser.setDescription(description);
		aUser.setUserType(intUserType);
		aUser.setAdminRightBit(adminBit);
		aUser.setAdminRange(adminRange);
		// Last login time is copied from the stored record so the update does not replace it with
		// the new object's value.
		aUser.setLastlogintime(oldUser.getLastlogintime());

		stateCode = um.updateUser(aUser);
		// Whatever the status, the modify view is shown again with the submitted data, the tree
		// and the search condition echoed back as form0.
		if (stateCode == 0) {
			request.setAttribute("message", "成功修改用户信息！");
		} else if (stateCode == -1) {
			request.setAttribute("message", "修改用户信息失败！");
		}

		request.setAttribute("userInfo", aUser);
		request.setAttribute("form0", request.getParameter("searchCondition"));
		request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
		next = "ShowModifyUser.view";

		return next;
	}

	/**
	 * 得到用户列表
	 * @param conn
	 * @param request
	 * @param orgId
	 * @param op
	 * @return
	 */
	private PageObjectBean getListUsers(Connection conn,
			HttpServletRequest request, String orgId, Operator op, String pageNumber) {
		UserManager um = UserManager.getInstance();
		um.setConnection(conn);
		PageObjectBean pob = null;
		// Defaults to page 1 when pageNumber is missing or unparseable.
		int currentPage = 1;
		try {
			currentPage = Integer.parseInt(pageNumber, 10);
		} catch (Exception ex) {
		}
		pob = um.getUserByAdmin(op, orgId, currentPage);
		// The page's list object is cast to User[] so the batch full-name lookup can fill it in
		// place.
		setUserOrgFullName(conn, (User[])pob.getListObject());
		return pob;
	}

	/**
	 * 显示添加用户
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String showAddUser(Connection conn, HttpServletRequest request,
			Operator op) {
		String next = "ShowAddUser.view";
		JsTreeGenerator jtg = new JsTreeGenerator();
		request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
		// Keeps orgId, page number and filter fields so the form can lead back to the same
		// listing.
		storeSearchCondition(request);
		return next;
	}

	/**
	 * 显示用户修改信息
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String showModifyUser(Connection conn, HttpServletRequest request,
			Operator op) {
		// Method 1 selects the edit form with the organization tree.
		return getUserInformation(conn, request, op, 1);
	}
/****************************************************************************
 * 辅助函数，设置属性, 读取配置，或读取数据库信息。与用户接口无直接联系
 ****************************************************************************/
	/**
	 * 显示用户信息内容的标准函数
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String getUserInformation(Connection conn,
			HttpServletRequest request, Operator op, int method) {
		String next = null;
		int userId = -1;
		User aUser = null;
		try {
			// A missing or non-numeric id leaves -1, which produces the invalid-ID message.
			userId = Integer.parseInt(request.getParameter("id"), 10);
		} catch (Exception ex) {
		}
		if (userId == -1) {
			next = "Message.view";
			request.setAttribute("message", "非法的用户ID");
			return next;
		}
		UserManager um = UserManager.getInstance();
		um.setConnection(conn);
		// Super admins skip the isCanAdmin check here.
		if (!op.isSuperAdminUser()
				&& !um.isCanAdmin(op, new StringBuffer(String.valueOf(userId))
						.toString())) {
			next = "Message.view";
			request.setAttribute("message", "对该用户没有管理权限");
			return next;
		}
		aUser = um.showUserInfo(userId);
		if (aUser == null) {
			next = "Message.view";
			request.setAttribute("message", "该用户不存在");
			return next;
		}
		request.setAttribute("userInfo", aUser);
		// Any method other than 0 or 1 returns null, after userInfo has already been set.
		if (method == 0) {
			setUserOrgFullName(conn, aUser);
			next = "ShowUserInformation.view";
		} else if (method == 1) {
			JsTreeGenerator jtg = new JsTreeGenerator();
			storeSearchCondition(request);
			request.setAttribute("organize", jtg.getOrganizeTree(conn, op));
			next = "ShowModifyUser.view";
		}
		return next;
	}

	/**
	 * 设置用户所在单位全名
	 * @param conn 数据库连接对象
	 * @param aUser 用户信息对象
	 */
	private void setUserOrgFulllName(Connection conn, User aUser){
		OrganizeManager om = OrganizeManager.getInstance();
		Map map = null;
		String orgName = null;
		if (aUser.getOrganizeid() == 0)
			return;
		om.setConnection(conn);
		map = om.getOrganizeFullName(
				new StringBuffer(String.valueOf(aUser.getOrganizeid())).toString());
		if (map != null)
			orgName = (String)map.get(
					new StringBuffer(String.valueOf(aUser.getOrganizeid())).toString());
		if (orgName != null)
			orgName = "";
		aUser.setOrganizeFullName(orgName);
	}

	/**
	 * 查询用户, 基于多项条件
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String searUserForList(Connection conn,
			HttpServletRequest request, Operator op) {
		String orgId = request.getParameter("orgId");
		String pageNumber = request.getParameter("pageNumber");
		UserManager um = UserManager.getInstance();
		int currentPage = 1;
		// Hidden fields and the query map are built from the same five parameters, so the next
		// page can post the same filter again.
		String fields = formHiddenControls(request);
		// userTypeValue and userState go through Integer.valueOf, so a non-numeric value throws
		// out of perform.
		Map fieldMaps = setFieldMapValue(request);
		try {
			currentPage = Integer.parseInt(pageNumber, 10);
		} catch (Exception ex) 
		{
		}
		um.setConnection(conn);
		// 分页查询
		PageObjectBean pob =um.getUserByAdmin(fieldMaps, op, orgId, currentPage, 0);
		setUserOrgFullName(conn, (User[])pob.getListObject());
		request.setAttribute("fields", fields);
		request.setAttribute("orgId", orgId);
		request.setAttribute("userList", pob);
		return "ListUser.view";
	}

	/**
	 * 删除用户
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String deleteUser(Connection conn, HttpServletRequest request,
			Operator op) {
		// The id parameter is passed whole to both the range check and deleteUser, and may hold
		// several IDs.
		String userIds = request.getParameter("id");
		String next = "Message.view";
		String errMessage = null;
		UserManager um = null;
		int stateCode = 0;
		if (userIds == null || userIds.equals("")) {
			request.setAttribute("message", "非法的用户ID");
			request.setAttribute("back_url", "ListUser.pfm");
			return next;
		}
		um = UserManager.getInstance();
		um.setConnection(conn);

		// Super admins skip the range check; errMessage then stays null and the deletion goes
		// ahead.
		if (!op.isSuperAdminUser()) {
			errMessage = validUsersInAdminRange(um, op, userIds);
		}
		// A non-empty message from the range check blocks the whole deletion, not only the users
		// outside the range.
		if (errMessage != null && !errMessage.equals("")) {
			request.setAttribute("message", errMessage);
			request.setAttribute("back_url", "ListUser.pfm");
		} else {
			stateCode = um.deleteUser(userIds);
			if (stateCode == 0) {
				request.setAttribute("message", "成功删除用户");
			} else if (stateCode == -1) {
				request.setAttribute("message", "删除用户失败");
			}
			request.setAttribute("back_url", "ListUser.pfm");
		}
		return next;
	}

	/**
	 * 管理员将用户密码清空
	 * @param conn
	 * @param request
	 * @param op
	 * @return
	 */
	private String emptyUserPassWord(Connection conn,
			HttpServletRequest request, Operator op) {
		String next = "Message.view";
		next = "Message.view";
		int userId = -1;
		User aUser = null;
		int stateCode = 0;
		try {
			userId = Integer.parseInt(request.getParameter("id"), 10);
		} catch (Exception ex) {
		}
		if (userId == -1) {
			request.setAttribute("message", "非法的用户ID");
			return next;
		}
		UserManager um = UserManager.getInstance();
		um.setConnection(conn);
		// The permission check applies to every operator, super admins included.
		if (!um.isCanAdmin(op, new StringBuffer(String.valueOf(userId))
				.toString())) {
			request.setAttribute("message", "对该用户没有管理权限");
			return next;
		}
		stateCode = um.emptyPassWord(new StringBuffer(String.valueOf(userId))
				.toString());
		// Code 0 means success and -1 an SQL failure; any other code leaves the message unset.
		if (stateCode == 0) {
			request.setAttribute("message", "成功清空该用户密码");
		} else if (stateCode == -1) {
			request.setAttribute("message", "清空密码失败，SQL执行错误");
		}
		return next;
	}

	/**
	 * 得到对用户最多能具有管理权限
	 * @param op1 登陆操作员
	 * @param oriRightbit 原有权限位
	 * @return
	 */
	private int getOuterRightBit(Operator op1, int oriRightbit) {
		// Starts from the old mask and strips each system function bit that both the operator and
		// the old mask hold; the remainder is the set of bits this operator cannot revoke.
		// Example: old 6 and operator 3 over bits 1, 2, 4 leave 4.
		int intRightBit = oriRightbit;
		int operatorRightBit = op1.getAdminRightBit();
		SystemFunction[] funs = SystemData.getSystemFunction();
		int eachBit = 0;
		for (int f = 0; f < funs.length; f++) {
			eachBit = funs[f].getBitValue();
			if (((operatorRightBit & eachBit) == eachBit)
					&& ((intRightBit & eachBit) == eachBit)) {
				// 如果当前操作员有此权限,并且原有权限也具有，才可以撤销
				intRightBit = intRightBit - eachBit;
			}
		}
		// Clamps the result at 0.
		if (intRightBit < 0)
			intRightBit = 0;
		return intRightBit;
	}

	/**
	 * 管理范围比较
	 * @param conn 数据库连接对象
	 * @param op 操作员对象
	 * @param user 所管理的用户
	 * @return; return 0 : 两管理范围相等; 1: op管理范围在user之内; 2: op管理范围与user不在同一组织中, 即无交集; 3: op管理范围包含user,但不相等; -1: 错误
	 */
	private int compareAdminRange(Connection conn, Operator op, User user) {
		int intResult = -1;
		Map range1 = null, range2 = null;
		OrganizeManager om = null;
		// The user's range is read through its Operator view so it can be passed to
		// geAdminRangeOrg like the operator's.
		Operator optUser = user.getOperator();

		// Only a user holding right bit 1 is compared, and only by a non-super admin; every other
		// case returns 1.
		if ((user.getAdminRightBit() & 1) == 1
				&& !op.isSuperAdminUser()) {
			// A blank range returns 1 without any database lookup.
			if (user.getAdminRange().trim().equals("")) {
				//无范围限制,表示op管理的范围在user之内
				return 1;
			} else {
				om = OrganizeManager.getInstance();
				om.setConnection(conn);
				range1 = om.geAdminRangeOrg(op);
				range2 = om.geAdminRangeOrg(optUser);

				// Trace: operator orgs {A,B} and user {A} give 1; operator {A} and user {C} give
				// 2; operator {A} and user {A,B} give 3 from this call.
				int relative = contains(range1, range2); // get if range1 contains range2 
				intResult = relative;
				// When the operator's range neither equals nor contains the user's, a user range
				// that contains the operator's gives -1. In the {A} versus {A,B} case,
				// contains({A,B},{A}) is 1, so the result is -1.
				if (relative != 1 && relative != 0){
					
					if (contains(range2, range1) == 1) //get if range2 contains range1
						intResult = -1;
				}
				return intResult;
			}
		}
		//原有用户没有管理权限
		return 1;
	}

	/**
	 * 根据查询页面中的字段赋值查询条件对象
	 * @param request
	 * @return
	 */
	private Map setFieldMapValue(HttpServletRequest request) {
		String userName = request.getParameter("userName");
		String loginId = request.getParameter("loginId");
		String userTypeValue = request.getParameter("userTypeValue");
		String userState = request.getParameter("userState");
		String isAnonymouse = request.getParameter("isAnonymouse");
		// Only non-empty parameters become criteria; a user type of "-1" adds no type filter, and
		// numeric fields are stored as Integer.
		Map fieldsMap = new HashMap();
		if (userName != null && !userName.equals(""))
			fieldsMap.put("userName", userName);
		if (loginId != null && !loginId.equals(""))
			fieldsMap.put("loginId", loginId);
		if (userTypeValue != null && !userTypeValue.equals("")
				&& !userTypeValue.equals("-1"))
			fieldsMap.put("userTypeValue", Integer.valueOf(userTypeValue));
		if (userState != null && !userState.equals(""))
			fieldsMap.put("userState", Integer.valueOf(userState));
		if (isAnonymouse != null && !isAnonymouse.equals(""))
			fieldsMap.put("isAnonymouse", isAnonymouse);
		return fieldsMap;
	}

	/**
	 * 根据查询页面中的字段形成查询条件的hidden控件
	 * @param request
	 * @return
	 */
	private String formHiddenControls(HttpServletRequest request) {
		StringBuffer bfFormControls = new StringBuffer();
		String userName = request.getParameter("userName");
		String loginId = request.getParameter("loginId");
		String userTypeValue = request.getParameter("userTypeValue");
		String userState = request.getParameter("userState");
		String isAnonymouse = request.getParameter("isAnonymouse");
		// Each value is escaped before it goes into the value attribute, so quotes in user input
		// cannot end the attribute.
		if (userName != null && !userName.equals(""))
			bfFormControls.append(new StringBuffer("<input type=\"hidden\" name=\"userName\" value=\"").append(escapeHtml(userName)).append("\">").toString());

		if (loginId != null && !loginId.equals(""))
			bfFormControls.append(new StringBuffer("<input type=\"hidden\" name=\"loginId\" value=\"").append(escapeHtml(loginId)).append("\">").toString());

		if (userTypeValue != null && !userTypeValue.equals("")
				&& !userTypeValue.equals("-1"))
			bfFormControls.append(new StringBuffer("<input type=\"hidden\" name=\"userTypeValue\" value=\"").append(escapeHtml(userTypeValue)).append("\">").toString());

		if (userState != null && !userState.equals(""))
			bfFormControls.append(new StringBuffer("<input type=\"hidden\" name=\"userState\" value=\"").append(escapeHtml(userState)).append("\">").toString());

		if (isAnonymouse != null && !isAnonymouse.equals(""))
			bfFormControls.append(new StringBuffer("<input type=\"hidden\" name=\"isAnonymouse\" value=\"").append(escapeHtml(isAnonymouse)).append("\">").toString());

		return bfFormControls.toString();
	}

	/**
	 * 转义HTML属性值中的特殊字符
	 * @param value
	 * @return
	 */
	private static String escapeHtml(String value) {
		// Replaces the five HTML-special characters with entities, for example a"b becomes
		// a&quot;b; value must not be null, and the callers check that first.
		StringBuffer buf = new StringBuffer(value.length());
		for (int i = 0; i < value.length(); i++) {
			char ch = value.charAt(i);
			switch (ch) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			default: buf.append(ch);
			}
		}
		return buf.toString();
	}

	/**
	 * 测试range1是否包含range2
	 * @param a
	 * @param b
	 * @return 0: range1等于range2; 1: range1包含range2, 但不等于range2; 2: range1与range2不相关, 3: range2包含range1,但不等于range2; 
	 */
	private int contains(Map a, Map b) {
		// Only b's keys are iterated; a's extra keys show up only through the size test.
		Set s2 = b.keySet();
		Iterator it2 = s2.iterator();
		int eachInt = 0, relative = 0; //relative: 0: a等于b; 1: a包含b, 但不等于b, 2: a与b不相关, 3: b包含a,但不等于a

		// An empty b counts as contained and returns 1.
		if (b.size() == 0)
			return 1;
		// ORs 1 for each of b's keys found in a and 2 for each one missing: all found gives 1,
		// none found gives 2, and a mix gives 3.
		for (; it2.hasNext();) {

			if (a.containsKey((String)it2.next()))
				eachInt = 1;
			else
				eachInt = 2;
			relative = relative | eachInt;
		}
		// All keys found with equal sizes means the key sets match, so 0 is returned.
		if (relative == 1 && a.size() == b.size())
			return 0;
		else
			return relative;
	}

	/**
	 * 验证所选删除用户是否在管理范围之内
	 * @param um
	 * @param op
	 * @param userIds
	 * @return 依次返回不合理的用户，以", "分割。如果所有被选用户都在管理范围之内，那么返回空串
	 */
	private String validUsersInAdminRange(UserManager um, Operator op,
			String userIds) {
		StringBuffer bufMessage = new StringBuffer();
		OrganizeManager om = OrganizeManager.getInstance();
		Organize org = null;
		User[] users = null;
		Map orgMap = null;
		// The organization manager shares the user manager's connection, so both read through the
		// connection perform opened.
		om.setConnection(um.getConnection());
		users = um.getUserByIds(userIds);
		if (users == null) {
			bufMessage.append("所选用户不存在");
			return bufMessage.toString();
		}
		// The map is keyed by organization ID strings, which the loop tests each user against.
		orgMap = om.geAdminRangeOrg1(op); //查询当前管理员管理范围所有org ids
		for (int i = 0; i < users.length; i++) {
			if (!orgMap.containsKey(
					new StringBuffer(String.valueOf(users[i].getOrganizeid())).toString())) {
				// Builds "name[login], name2[login2]" for the users outside the range, and only
				// then wraps it in prefix and suffix text.
				if (bufMessage.length() > 0)
					bufMessage.append(", ");
				bufMessage.append(new StringBuffer(String.valueOf(users[i].getName())).append("[").append(users[i].getLoginid()).append("]").toString());
			}
		}

		// An empty return means every selected user is in range, and deleteUser treats it as a
		// pass.
		if (bufMessage.length() > 0) {
			bufMessage.insert(0, "用户 ").append("不在管理范围之内");
		}
		return bufMessage.toString();
	}


	private void storeSearchCondition(HttpServletRequest request){
		// Copies the listing state into request attributes so the add and edit forms can return to
		// the same page and filter.
		String orgId = request.getParameter("orgId");
		String pageNumber = request.getParameter("pageNumber");
		String fields = formHiddenControls(request);
		request.setAttribute("pageNumber", pageNumber);
		request.setAttribute("fields", fields);
		request.setAttribute("orgId", orgId);
	}
}
