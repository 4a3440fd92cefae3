package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import net.zalrovia.eo.SystemFunction;
import net.zalrovia.eo.User;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.A_Role;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.common.Role;
import net.sylaria.util.StringTools;

/**
 * User manager abstract class.it's the abstract class of all user management model for different database. it implements some
 * common method,such as, addUser,showUserInfo,sysLogin etc.; but leave some method to be overrided by sub class,such as, getUserByAdmin,
 * generateSqlCondition
 * Most method has not declare throwing exception explicit,errors are printed to the standard error stream.
 */
public abstract class UserManager extends A_DbManager{
	
	private static final String ANONYMOUS = "anonymous";
	
	private static final String DEFAULT_PASSWORD = "000000";	

	protected UserManager() {
		
	}

	/**
	 * get User manager instance for current database configuration.
	 * @return UserManager class instance.<br>
	 */
	public static UserManager getInstance() {
		return getInstance(null);
	}

	/**
	 * get User manager instance for specified database configuration.
	 * @param db_Type	configuration entry name for database. If it's null,
	 * it will use current default setting.<br>
	 * @return UserManager class instance.If exception occurs during initializing 
	 * instance,then return null.<br>
	 */
	public static UserManager getInstance(String db_Type) {
		UserManager um = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			um = (UserManager) Class.forName(new StringBuffer(
					"net.zalrovia.manager.").append(pkName).append(
					".UserManager").toString()).newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();

		}
		return um;

	}
	/**
	 * return adding user sql statement. It is implemented by sub-class.
	 * @return Sql statement for adding user.<br>	 
	 */	
	protected abstract String addUserSql();
	
	/**
	 * add an user. add the supplied user to database by user information supplied by
	 * reference user instance.
	 * @param aUser	the user will be added to. <br>
	 * @return <br>
	 * <blockquote>
	 * int=0,			adding user successfully. <br>
	 * int=-2,		 	duplicate loginID when adding,<br>
	 * int=-1, 			occurs exception in adding user to database. <br>
	 * </blockquote>	 
	 */
	public int addUser(User aUser) {
		int i = 1;
		int stateCode = 0;
		ResultSet rs = null;
		PreparedStatement ps = null;
		
		try {
			ps = conn.prepareStatement(
					"select count(*) from SystemUser where LoginId=?");
			ps.setString(1, aUser.getLoginid());
			rs = ps.executeQuery();
			if (rs.next() && rs.getInt(1) > 0) {
				stateCode = -2;
			}
			ConnectionManager.close(rs);
			if (stateCode == 0) {
				ps = conn.prepareStatement(addUserSql());
				ps.setString(i++, aUser.getLoginid());
				if (aUser.getPassword() != null
						&& !aUser.getPassword().equals("")) {
					ps.setString(i++, StringTools.encoder(aUser.getPassword(),
							aUser.getLoginid()));
				} else {
					ps.setString(i++, StringTools.encoder(DEFAULT_PASSWORD,
							aUser.getLoginid()));
				}
				ps.setString(i++, aUser.getName());
				ps.setInt(i++, aUser.getSex());
				ps.setInt(i++, aUser.getOrganizeid());
				ps.setString(i++, StringTools.ifNull(aUser
						.getOrganizeFullName()));
				ps.setString(i++, StringTools.ifNull(aUser.getContact()));
				ps.setInt(i++, aUser.getUserType());
				ps.setString(i++, StringTools.ifNull(aUser.getEmail()));
				ps.setString(i++, StringTools.ifNull(aUser.getOfficePhone()));
				ps.setString(i++, StringTools.ifNull(aUser.getMobile()));
				if (aUser.getExpireDate() != null
						&& !(aUser.getExpireDate().equals(""))) {
					setDateFieldValue(ps, i++, aUser.getExpireDate());
				} else {
					ps.setNull(i++, Types.DATE);
				}
				if (aUser.getCreator() != null
						&& !(aUser.getCreator().trim().equals(""))) {
					ps.setString(i++, aUser.getCreator());
				} else {
					ps.setString(i++, ANONYMOUS);
				}
				ps.setInt(i++, aUser.getAdminRightBit());
				ps.setString(i++, StringTools.ifNull(aUser.getAdminRange()));
				ps.setString(i, StringTools.ifNull(aUser.getDescription()));
				ps.execute();

			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * update user information.update specified user information identified by its userId.
	 * if you need to ensure loginID consistency when updating, 
	 * please check in before calling this function.<br>
	 * @param aUser	update item for user information. Note:loginID is not updated.<br>
	 * @return <br>
	 * <blockquote>
	 * int=0,				update successfully.
	 * int=-1,			occurs exception in updating, 
	 * </blockquote>	
	 */
	public int updateUser(User aUser) {
		int stateCode = 0;
		String sql = new StringBuffer(
				"update systemuser set Name=?, Sex=?, Organizeid=?, contact=?, userType=?, email=?, officePhone=?, mobile=?, expireDate=?, state=?, AdminRightBit=?,AdminRange=?, description=? where userId=")
				.append(aUser.getUserid()).toString();
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, aUser.getName());
			ps.setInt(2, aUser.getSex());
			ps.setInt(3, aUser.getOrganizeid());
			ps.setString(4, StringTools.ifNull(aUser.getContact()));
			ps.setInt(5, aUser.getUserType());
			ps.setString(6, StringTools.ifNull(aUser.getEmail()));
			ps.setString(7, StringTools.ifNull(aUser.getOfficePhone()));
			ps.setString(8, StringTools.ifNull(aUser.getMobile()));
			if (aUser.getExpireDate() != null
					&& !(aUser.getExpireDate().equals(""))) {
				setDateFieldValue(ps, 9, aUser.getExpireDate());
			} else {
				ps.setNull(9, Types.DATE);
			}
			ps.setInt(10, aUser.getState());
			ps.setInt(11, aUser.getAdminRightBit());
			ps.setString(12, StringTools.ifNull(aUser.getAdminRange()));
			ps.setString(13, StringTools.ifNull(aUser.getDescription()));
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		}
		ConnectionManager.close(ps);
		return stateCode;
	}
	/**
	 * set the date field of prepare statement to be supplied date. It is implemented by sub-class.
	 * @param ps	prepared statement instance will be set to.<br>
	 * @param paramIndex	the index of field in prepared statement instance.<br>
	 * @param strValue	date represented by string.<br>
	 * @throws Exception	Invalid format or type error.<br>	
	 */
	public abstract void setDateFieldValue(PreparedStatement ps, int paramIndex, String strValue) throws
			Exception;
	/**
	 * set the specified user to administrator for some entity,such as,sub-organization,
	 * role etc.On existence of administration right, it will override automatic.<br>
	 * @param loginId	administered user loginID.<br>
	 * @param adminRightBit	administration right for specified user, for detail, please
	 * refer to A_Role abstract class.<br>
	 * @param AdminRange	administration range.<br>
	 * @param userType	current user type for specified user. <br>
	 */
	public void setToAdminUser(String loginId, int adminRightBit,
			String AdminRange, int userType) {
		String sql = "update systemuser set adminRightBit=?, AdminRange=?, userType=? where loginID=?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, adminRightBit);
			ps.setString(2, StringTools.ifNull(AdminRange));
			// bit 1 of the user type marks an administrator
			ps.setInt(3, userType | 1);
			ps.setString(4, loginId);
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ConnectionManager.close(ps);
	}
	/**
	 * revoke administration right for specified user. the function is reverse function of setToAdminUser.<br>
	 * @param loginId	administered user loginID.<br>
	 * @param adminRightBit	administration right for specified user, for detail, please
	 * refer to A_Role abstract class.<br>
	 * @param AdminRange	administration range.<br>
	 * @param userType	current user type for specified user. <br>
	 */	
	public void revokeAdminUser(String loginId, int adminRightBit,
			String AdminRange, int userType) {
		String sql = "update systemuser set adminRightBit=?, AdminRange=?, userType=? where loginID=?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setInt(1, 0);
			ps.setNull(2, Types.VARCHAR);
			// clears the administrator bit
			ps.setInt(3, userType & 0xffffffe);
			ps.setString(4, loginId);
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ConnectionManager.close(ps);
	}
	/**
	 * set the specified user to inner user,he can be led by user administrator for some entity,
	 * such as,sub-organization,role etc.On existence of inner user, it will override automatic.<br>
	 * @param loginId	inner user loginID.<br>
	 * @param op	current login operator. he will become to creator for inner user.<br>	
	 * @param orgId	 organization Id for selected user. when user was transformed from global user, he will
	 *lead into sub-organization of administer.<br>
	 * @param userType	current user type for specified user. <br>
	 */
	public void setToInnerUser(String loginId, Operator op, int orgId,
			int userType) {
		String sql = "update systemuser set creator=?, userType=?,organizeId=? where loginID=?";
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, op.getUserId());
			// bit 2 of the user type marks an inner user
			ps.setInt(2, userType | 2);
			ps.setInt(3, orgId);
			ps.setString(4, loginId);
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ConnectionManager.close(ps);
	}
	/**
	 * prepare statement to determine if current login operator can administrate the specified user.
	 * @param op	current login operator.<br>
	 * @param adminUser	specified user will be checked.<br>
	 * @return sql statement.<br>
	 */
	protected abstract String getCanAdminSql(Operator op, String adminUser);
	/**
	 * determine if current login operator can administrate the specified user.
	 * @param op	current login operator.<br>
	 * @param adminUser	specified user will be checked.<br>
	 * @return true	current login operator can administrate the speified user. <br>			    
	 *         false current login operator can not administrate the speified user. <br>
	 */
	public boolean isCanAdmin(Operator op, String adminUser) {
		boolean canAdmin = false;
		Statement smt = null;
		ResultSet rs = null;
		if (op.isAdminUser()) {
			return true;
		}
		if (!op.isHaveAdminRange()) {
			return false;
		}
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(getCanAdminSql(op, adminUser));
			if (rs.next() && rs.getInt(1) > 0) {
				canAdmin = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return canAdmin;
	}
	/**
	 * show user information according to userID.<br>
	 * @param userId	user ID.<br>
	 * @return User instance representing specified user. null value represents no the user. <br>
	 */	
	public User showUserInfo(int userId) {
		String sql = new StringBuffer("select * from systemuser where userId=")
				.append(userId).toString();
		return showUser1(sql);
	}
	/**
	 * show user information according to loginID.<br>
	 * @param loginId	login ID.<br>
	 * @return User instance representing specified user. null value represents no the user. <br>
	 */	
	public User showUserInfo(String loginId) {
		PreparedStatement ps = null;
		ResultSet rs = null;
		User aUser = null;
		try {
			ps = conn.prepareStatement("select * from systemuser where loginId=?");
			ps.setString(1, loginId);
			rs = ps.executeQuery();
			if (rs.next()) {
				aUser = getUserInfoFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return aUser;
	}

	/*
	 * split a comma separated id list into single ids, removing enclosing quotes.<br>
	 */
	private static String[] splitIds(String ids) {
		String[] parts = ids.split(",");
		for (int i = 0; i < parts.length; i++) {
			String id = parts[i].trim();
			if (id.length() >= 2 && id.startsWith("'") && id.endsWith("'")) {
				id = id.substring(1, id.length() - 1).replaceAll("''", "'");
			}
			parts[i] = id;
		}
		return parts;
	}

	/*
	 * build a list of parameter markers for an in clause.<br>
	 */
	private static String placeholders(int count) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < count; i++) {
			sb.append(i > 0 ? ",?" : "?");
		}
		return sb.toString();
	}

	/*
	 * bind the ids to the parameters of the statement.<br>
	 */
	private static void bindIds(PreparedStatement ps, String[] ids) throws Exception {
		for (int i = 0; i < ids.length; i++) {
			ps.setString(i + 1, ids[i]);
		}
	}
	
	/*
	 * get the user info from query record.<br>
	 * @param sql	sql statement to query userinfo.<br>
	 */
	private User showUser1(String sql) {
		Statement smt = null;
		ResultSet rs = null;
		User aUser = null;
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next()) {
				aUser = getUserInfoFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return aUser;
	}
	/**
	 * create user instance according to field item of ResultSet instance.<br>
	 * @param rs	ResultSet instance of executing query sql for user information.<br>
	 * @return User instance.<br>
	 * @throws Exception throw exception when happen error during accessing ResultSet field value.<br> 
	 */	
	protected User getUserInfoFromResultSet(ResultSet rs) throws Exception {
		User aUser = new User();
		aUser.setUserid(rs.getInt("UserId"));
		aUser.setLoginid(StringTools.ifNull(rs.getString("loginId")));
		aUser.setName(StringTools.ifNull(rs.getString("name")));
		aUser.setSex(rs.getInt("sex"));
		aUser.setOrganizeid(rs.getInt("Organizeid"));
		aUser.setContact(StringTools.ifNull(rs.getString("contact")));
		aUser.setUserType(rs.getInt("UserType"));
		aUser.setEmail(StringTools.ifNull(rs.getString("email")));
		aUser.setOfficePhone(rs.getString("OfficePhone"));
		aUser.setMobile(StringTools.ifNull(rs.getString("mobile")));
		aUser.setExpireDate(StringTools.dateToString(rs
				.getDate("ExpireDate"), false));
		aUser.setLastlogintime(StringTools.dateToString(rs
				.getTimestamp("Lastlogintime")));
		aUser.setCreator(StringTools.ifNull(rs.getString("creator")));
		aUser.setCreateTime(StringTools.dateToString(rs.getDate("createTime")));
		aUser.setState(rs.getInt("state"));
		aUser.setAdminRightBit(rs.getInt("AdminRightBit"));
		aUser.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
		aUser.setDescription(StringTools
				.ifNull(rs.getString("description")));
		return aUser;
	}
	/**
	 * get user information on specified organization for administrator, 12 users per page.<br>
	 * @param op	operator instance.<br>
	 * @param orgId	organization string.<br>
	 * @param pageNum	specified page for return. 0 is treated as 1.<br>
	 * @return PageObjectBean instance of user information.<br>
	 */	
	public PageObjectBean getUserByAdmin(Operator op, String orgId,
			int pageNum) {
		int curPageNum = pageNum;
		int curPageSize = 12;
		if (curPageNum == 0) {
			curPageNum = 1;
		}
		return getUserByAdmin(op, orgId, curPageNum, curPageSize);
	}
	/**
	 * get the first page of user information on specified organization for administrator, 12 users per page.
	 * @param op	operator instance.<br>
	 * @param orgId	organization string.
	 * @return PageObjectBean instance of user information.<br>
	 */	
	public PageObjectBean getUserByAdmin(Operator op, String orgId) {
		int curPageNum = 1;
		int curPageSize = 12;
		return getUserByAdmin(op, orgId, curPageNum, curPageSize);
	}
	/**
	 * get user information on specified organization for administrator.It is implemented by sub-class.
	 * @param op	operator instance.<br>
	 * @param orgId	organization string.
	 * @param pageNum	specified page for return.<br>
	 * @param pageSize	page Size.<br>
	 * @return PageObjectBean instance of user information.<br>
	 */	
	public abstract PageObjectBean getUserByAdmin(Operator op, String orgId,
			int pageNum, int pageSize);
	/**
	 * get user information on specified organization for administrator, filtered by search fields.
	 * @param searchFields	field and its value on specified query column.<br>
	 * @param op	operator instance.<br>
	 * @param orgId	organization string.<br>
	 * @param pageNum	specified page for return.<br>
	 * @param pageSize	page Size.<br>
	 * @return PageObjectBean instance of user information.<br>
	 */	
	public PageObjectBean getUserByAdmin(Map searchFields, Operator op, String orgId,
			int pageNum, int pageSize) {
		return getUserByAdmin(op, orgId, pageNum, pageSize,
				generateSqlCondition(searchFields));
	}
	
	/**
	 * get user information on specified organization for administrator with an extra sql condition.
	 * It is implemented by sub-class.
	 */
	protected abstract PageObjectBean getUserByAdmin(Operator op, String orgId,int pageNum, int pageSize, String sqlCondition);
	/**
	 * get sql statement for specified query column. It is implemented by sub-class.
	 * @param searchFields field and its value on specified query column.<br>
	 * @return sql statement for specified query column.
	 */	
	protected abstract String generateSqlCondition(Map searchFields);
	/**
	 * get all user information on specified organization for administrator.
	 * @param orgId	organization Id.<br>	
	 * @return array of User objects. null value represents no user or a negative orgId. <br>
	 */	
	public User[] getUserByOrg(int orgId) {
		User[] users = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList userList = new ArrayList();
		if (orgId < 0) {
			return null;
		}

		sql = new StringBuffer("select * from systemuser where Organizeid =")
				.append(orgId).append(" order by displayOrder,Organizeid")
				.toString();

		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				userList.add(getUserInfoFromResultSet(rs));
			}
			if (userList.size() > 0) {
				users = new User[userList.size()];
				users = (User[]) userList.toArray(users);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

		}
		return users;
	}
	/**
	 * delete user according to userIds.When deleting user,all related information about user will be deleted at the same time.
	 * @param userIds	the String represents user ids. the format is id1,id2,...<br>	
	 * @return <br>
	 * <blockquote>
	 * int=0,			delete successfully. <br>
	 * int=-2,			parameter error. userIds is null or empty.<br>
	 * int=-1,			error in deleting, <br>
	 * </blockquote>
	 */	
	public int deleteUser(String userIds) {
		int stateCode = 0;
		if (userIds == null || userIds.equals("")) {
			return -2;
		}
		String[] ids = splitIds(userIds);
		String inList = placeholders(ids.length);
		String[] sqls = new String[] {
				new StringBuffer("delete from systemuser where LoginId in (")
						.append(inList).append(")").toString(),
				new StringBuffer("delete from UserRoleDefine where LoginId in (")
						.append(inList).append(")").toString(),
				// entity type 1 denotes a user
				new StringBuffer(
						"delete from ResourceRightDefine where EntityIdentifier in (")
						.append(inList).append(") and Entitytype=").append(1)
						.toString(),
				new StringBuffer(
						"delete from RoleMaintRightDefine where EntityIdentifier in (")
						.append(inList).append(") and Entitytype=").append(1)
						.toString(),
				new StringBuffer(
						"delete from UserMailParameter_user where UserId in (")
						.append(inList).append(")").toString() };
		PreparedStatement ps = null;
		try {
			ConnectionManager.setAutoCommit(conn, false);
			for (int i = 0; i < sqls.length; i++) {
				ps = conn.prepareStatement(sqls[i]);
				bindIds(ps, ids);
				ps.executeUpdate();
				ConnectionManager.close(ps);
				ps = null;
			}
			ConnectionManager.commit(conn);
			ConnectionManager.setAutoCommit(conn, true);

		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			ConnectionManager.setAutoCommit(conn, true);
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * set the specified user password to default password("000000").
	 * @param userId	user Id. <br>	
	 * @return <br>
	 * <blockquote>
	 * int=0,			reset user password successfully. <br>
	 * int=-1,			error in operation, <br>
	 * </blockquote>
	 */		
	public int emptyPassWord(String userId) {
		String sql = "update systemUser set PassWord=? where userID=?";
		return doEmptyPassWord(sql, userId);
	}
	/*
	 * execute the password reset statement with the encoded default password.<br>
	 * @param sql	sql statement to reset user password.<br>
	 * @param userId	user Id.<br>
	 */	
	private int doEmptyPassWord(String sql, String userId) {
		PreparedStatement ps = null;
		int stateCode = 0;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(1, StringTools.encoder(DEFAULT_PASSWORD, showUserInfo(Integer.parseInt(userId)).getLoginid()));
			ps.setString(2, userId);
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		}
		ConnectionManager.close(ps);
		return stateCode;
	}
	/**
	 * login of an administrator into the web management system.
	 * @param loginId	login ID.<br>	
	 * @param passWord	login password.<br>
	 * @return Operator instance. it is not checked when the login is invalid.<br>
	 */	
	public Operator sysLogin(String loginId, String passWord) {
		Operator op = new Operator();
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = null;
		ArrayList roleList = null;
		boolean isValidLogin = true;
		Date temp_Date = null;
		int userType = 0;
		try {
			sql = "select * from systemuser where LoginId=?";
			ps = conn.prepareStatement(sql);
			ps.setString(1, loginId);
			rs = ps.executeQuery();
			if (rs.next()) {
				if (rs.getString("passWord").equals(
						StringTools.encoder(passWord, loginId))) {
					userType = rs.getInt("userType");
					if ((userType & 1) != 1) {
						isValidLogin = false;
						op.setMessage("该用户不是系统管理用户");
					}
					if (isValidLogin && rs.getInt("state") == 0) {
						isValidLogin = false;
						op.setMessage("该帐号已经禁用");
					}
					if (isValidLogin) {
						if ((temp_Date = rs.getDate("expireDate")) != null) {
							Date dt = Calendar.getInstance().getTime();
							if (dt.after(temp_Date)) {
								isValidLogin = false;
								op.setMessage("该帐号已经过期");
							}
						}
					}
					if (isValidLogin) {
						op.setLoginTime(System.currentTimeMillis());// 生成一个系统登录时间
						op.setIsCheck(true);
						op.setUserId(rs.getString("LoginId"));
						op.setAttribute("currentuser", op.getUserId());
						op.setUserName(rs.getString("Name"));
						op.setAttribute("username", op.getUserName());
						op.setSex(rs.getInt("sex"));
						op.setUserOrgId(rs.getString("Organizeid"));
						op.setUserType(rs.getInt("UserType"));
						op.setAdminRightBit(rs.getInt("AdminRightbit"));
						op.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
						op.setAttribute("Email", StringTools.ifNull(rs.getString("Email")));
						op.setAttribute("OfficePhone", StringTools.ifNull(rs.getString("OfficePhone")));
						op.setAttribute("Mobile", StringTools.ifNull(rs.getString("Mobile")));	
						ConnectionManager.close(rs);
						ConnectionManager.close(ps);
						ps = conn
								.prepareStatement("select a.* from roleDefine a,userRoleDefine b where a.RoleId=b.RoleID and b.LoginId=?");
						ps.setString(1, op.getUserId());
						rs = ps.executeQuery();
						roleList = new ArrayList();
						while (rs.next()) {
							roleList.add(new Role(new StringBuffer(String
									.valueOf(rs.getInt("RoleId"))).toString(),
									StringTools.ifNull(rs.getString("RoleName")),
									StringTools.ifNull(rs.getString("SystemMark"))));
						}
						if (roleList.size() > 0) {
							A_Role[] roles = new A_Role[roleList.size()];
							roles = (A_Role[]) roleList.toArray(roles);
							op.setRole(roles);
						}
						ConnectionManager.close(rs);
						ConnectionManager.close(ps);
						ps = conn
								.prepareStatement(new StringBuffer(
										"update SystemUser set LastLoginTime=")
										.append(this
												.getDateBySqlFn())
										.append(" where LoginId=?").toString());
						ps.setString(1, loginId);
						ps.execute();
						op.setMessage("成功登录");
					}
				} else {
					op.setMessage("密码错误");
				}
			} else {
				op.setMessage("该用户不存在");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			op.setMessage("登录认证时，数据库访问失败");
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		return op;
	}
	/**
	 * get sql for current date sql function. It is implemented by sub-class.
	 * @return sql expression of the current date.<br>
	 */
	protected abstract String getDateBySqlFn();
	/**
	 * sort user.sortInfo is composed of several lines separated by "\r\n".each line is composed of 
	 * two numbers.The format is [displayOrder],[userId] such as 4,12<br>
	 * @param sortInfo	user sort information.<br>
	 */
	public void sortUser(String sortInfo) {
		PreparedStatement ps = null;
		String[] sortLists = sortInfo.split("\r\n");
		try {
			ps = conn
					.prepareStatement("update SystemUser set DisplayOrder=? where userId=?");
			for (int i = 0; i < sortLists.length; i++) {
				ps.setInt(1, Integer.parseInt(sortLists[i].substring(0,
						sortLists[i].indexOf(",")), 10));
				ps.setInt(2, Integer.parseInt(sortLists[i].substring(sortLists[i]
						.indexOf(",") + 1), 10));
				ps.execute();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
		ConnectionManager.close(ps);
	}
	/**
	 * get selected user information.userIds is comma seperated user login IDs.<br>
	 * @param userIds	String represents user login ids. the format is id1,id2,...<br>
	 * @return array of User objects. null value represents no user. <br>
	 */
	public User[] getUserByIds(String userIds) {
		User[] users = null;
		String sql = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList userList = new ArrayList();
		try {
			String[] ids = splitIds(userIds);
			sql = new StringBuffer(
					"select * from SystemUser where LoginId in(").append(
					placeholders(ids.length)).append(")").toString();
			ps = conn.prepareStatement(sql);
			bindIds(ps, ids);
			rs = ps.executeQuery();
			while (rs.next()) {
				userList.add(getUserInfoFromResultSet(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);

		}
		if (userList.size() > 0) {
			users = new User[userList.size()];
			users = (User[]) userList.toArray(users);
		}
		return users;
	}
	/**
	 * get system function.type represent sorting type.
	 * @param type	sorting type.>= 0 represent specified type,=-1 represent all function.<br>
	 * @return array of SystemFunction object. null value represents no function. <br>
	 */	
	public SystemFunction[] getSystemFunction(int type) {
		SystemFunction[] functions = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList functionList = null;
		if (type == -1) {
			sql = "select * from SysItemDefine order by DisplayOrder";
		} else {
			sql = new StringBuffer(
					"select * from SysItemDefine where type=").append(type)
					.append(" order by DisplayOrder").toString();
		}
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			functionList = new ArrayList();
			while (rs.next()) {
				functionList.add(new SystemFunction(rs.getString("Name"), rs
						.getInt("resId"), rs.getInt("bitValue"), rs
						.getInt("type"), rs.getString("Icon1"), rs
						.getString("Icon2"), rs.getString("Description")));
			}
			if (functionList.size() > 0) {
				functions = new SystemFunction[functionList.size()];
				functions = (SystemFunction[]) functionList.toArray(functions);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);

		}
		return functions;
	}
	/**
	 * just for test purpose
	 * @param agrs 
	 */	
	public static void main(String[] agrs) throws Exception{
		UserManager um = UserManager.getInstance();
		um.setConnection(ConnectionManager.getInstance().getConnection());
		Operator op = um.sysLogin("11", "000000");
		System.out.print(op.getMessage());
	}
}
