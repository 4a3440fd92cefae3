/*
 * Holds one user's profile: identity, organisation, roles, user type, admin rights and range,
 * language, and a map of string attributes whose keys are lower-cased. setUserName and setUserId
 * also copy their values into that map under "name" and "loginid", so getAttribute can return
 * them. Role ids are either set directly through setRoleID or derived from the role objects in
 * setRole, the latter only when no ids are present yet. Admin checks test the userType bit flags
 * from I_UserConstant, and SUPER_USER (-1) is treated as holding every right.
 */
package net.sylaria.common;

import java.util.HashMap;

import net.sylaria.util.Configuration;

public class Operator extends A_UserProfile {

	private static final long serialVersionUID = 1L;
	public final static String ATTRIBUTE_EMAIL = "Email";
	/**
	 * 用户名称
	 */
	private String name = "";
	/**
	 * 上次登录时间
	 */
	private long loginTime;
	/**
	 * 登录名称
	 */
	private String loginid = "";
	/**
	 * 用户性别
	 */
	private int sex;
	/**
	 * 用户所在单位
	 */
	private String orgId = "";
	/**
	 * 用户所属的单位
	 */
	private A_Organization organize;
	/**
	 * 是否通过登录验证
	 */
	private boolean isCheck = false;

	/**
	 * 返回给用户端的信息
	 */
	private String message = "";

	/**
	 * 用户所拥有的全部角色
	 */
	private A_Role[] roleSet;

	/**
	 * 用户所拥有的全部角色编号
	 */
	private String[] roleId;

	/**
	 * 用户类型
	 */
	private int userType;

	/**
	 * 用户管理权
	 */
	private int adminRightBit;

	/**
	 * 用户的单位管理范围
	 */
	private String adminRange = "";

	/**
	 * 用户的管理单位层级
	 */
	private String adminHierarchy[];

	/**
	 * 用户户当前的角色
	 */
	private int currentRoleId = -1;

	private String orgName;

	private HashMap attributes = new HashMap();
	
	
	/**
	 * The default language is read from the Configuration singleton each time an Operator is
	 * constructed; setLanguage overrides it for this user.
	 */
	private String language = Configuration.getInstance().getLanguage();

	/**
	 * Keys are lower-cased here and in getAttribute, so "Email" and "email" reach the same entry;
	 * a null name throws NullPointerException at toLowerCase.
	 */
	public void setAttribute(String name, String value) {
		attributes.put(name.toLowerCase(), value);
	}

	public String getAttribute(String name) {
		// A null or blank name returns null instead of throwing, unlike setAttribute.
		if (attributes == null || name == null || name.trim().equals(""))
			return null;
		return (String) attributes.get(name.toLowerCase());
	}

	/**
	 * 返回用户名称
	 * 
	 * @return String
	 */
	public String getUserName() {
		return (this.name == null) ? "" : this.name;
	}

	/**
	 * 设置用户名称
	 * 
	 * @param name
	 *            String
	 */
	public void setUserName(String name) {
		this.name = name;
		attributes.put("name", name);
	}

	/**
	 * 返回真假，如果用户含有该角色，返回真，否则返回假
	 * 
	 * @param roleId
	 *            String
	 * @return boolean
	 */
	public boolean isContainRole(String roleId) {

		// Linear scan of roleId using equals; a null argument never matches, and a null roleId
		// array gives false.
		boolean isContains = false;
		if (this.roleId != null)
			for (int i = 0; i < this.roleId.length; i++) {
				if (this.roleId[i].equals(roleId)) {
					isContains = true;
					break;
				}
			}
		return isContains;
	}

	/**
	 * 返回用户登录帐号
	 * 
	 * @return String
	 */
	public String getUserId() {
		return this.loginid;
	}

	/**
	 * 设置帐号名称
	 * 
	 * @param loginid
	 *            String
	 */
	public void setUserId(String loginid) {
		this.loginid = loginid;
		attributes.put("loginid", this.loginid);
	}

	public A_Role[] getRole() {
		return this.roleSet;
	}

	public void setRole(A_Role[] roles) {
		this.roleSet = roles;
		// Ids are filled from the roles only while roleId is still null, so calling setRole after
		// setRoleID, or calling it a second time, keeps the earlier ids even if the roles differ.
		if (this.roleId == null && this.roleSet != null) {
			this.roleId = new String[this.roleSet.length];
			for (int x = 0; x < this.roleSet.length; x++)
				this.roleId[x] = this.roleSet[x].getIdentifier();
		}
	}

	public void setRoleID(String roleIds[]) {
		this.roleId = roleIds;
	}

	public void setRoleID(String roleIds) {
		if (roleIds != null) {
			// Comma-separated input: "3,7" becomes {"3","7"}, but spaces are kept, so "3, 7"
			// yields " 7" as the second id. A null argument leaves the current ids unchanged.
			this.roleId = roleIds.split(",");
		}
	}

	public String[] getRoleID() {
		return this.roleId;
	}

	public int getCurrentRoleId() {
		return currentRoleId;
	}

	public void setCurrentRoleId(int currentRoleId) {
		this.currentRoleId = currentRoleId;
	}

	public String getFullOrgId() {
		return null;
	}

	public A_Organization getOrganization() {
		return this.organize;
	}

	public String getUserOrgId() {
		return orgId;
	}

	public void setUserOrgId(String orgId) {
		this.orgId = orgId;
	}

	/**
	 * 返回用户是否登录成功
	 * 
	 * @return boolean
	 */
	public boolean getIsCheck() {
		return this.isCheck;
	}

	/**
	 * 设置用户是否成功登录
	 * 
	 * @param value
	 *            boolean
	 */
	public void setIsCheck(boolean value) {
		isCheck = value;
	}

	/**
	 * 返回系统发来的消息
	 * 
	 * @return String
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * 设置系统发来的消息
	 * 
	 * @param msg
	 *            String
	 */
	public void setMessage(String msg) {
		message = msg;
	}

	/**
	 * 获取最后一次登陆时间
	 */
	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	/**
	 * 获取用户性别
	 */
	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	/**
	 * 获取用户类型
	 */
	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * 获取用户管理权限
	 */
	public int getAdminRightBit() {
		// A super user gets MAXBIT_VALUE (0x00ffffff) whatever bits are stored; any other user
		// gets adminRightBit as set.
		return (this.isSuperAdminUser()) ? I_UserConstant.MAXBIT_VALUE
				: adminRightBit;
	}

	public void setAdminRightBit(int adminRightBit) {
		this.adminRightBit = adminRightBit;
	}

	/**
	 * 获取用户管理范围
	 */
	public String getAdminRange() {
		return adminRange;
	}

	public void setAdminRange(String adminRange) {
		this.adminRange = adminRange;
	}

	/**
	 * 获取用户管理范围的单位层级
	 */
	public String[] getAdminHierarchy() {
		return adminHierarchy;
	}

	public void setAdminHierarchy(String[] adminHierarchy) {
		this.adminHierarchy = adminHierarchy;
	}

	/**
	 * 获取用户是否是超级用户
	 */
	public boolean isSuperAdminUser() {
		if (userType == I_UserConstant.SUPER_USER)
			return true;
		return false;
	}

	/**
	 * 获取用户是否是管理员用户(支持二级管理)
	 */
	public boolean isAdminUser() {
		// True for a super user or when the ADMIN_USER bit (1) is set; for example userType 3
		// (ADMIN_USER | INNER_USER) counts as an admin, while 2 does not.
		if (!this.isSuperAdminUser()
				&& (this.userType & I_UserConstant.ADMIN_USER) != I_UserConstant.ADMIN_USER)
			return false;
		return true;
	}

	/**
	 * 判断Admin的管理范围是否有效
	 * 
	 * @return
	 */
	public boolean isHaveAdminRange() {
		// A non-super admin with a null or empty adminRange is rejected first, then any user
		// without the ADMIN_USER bit is rejected. A super user's -1 has that bit set, so it passes
		// with any range.
		if (!this.isSuperAdminUser()
				&& (this.userType & I_UserConstant.ADMIN_USER) == I_UserConstant.ADMIN_USER
				&& (this.adminRange == null || this.adminRange.equals("")))
			return false;
		if ((this.userType & I_UserConstant.ADMIN_USER) != I_UserConstant.ADMIN_USER)
			return false;
		return true;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	/**
	 * 设置当前用户的的语种，用于获取其各自的语言描述信息
	 * 
	 * @param language
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
 
	/**
	 * 获取当前用户的语种
	 * 
	 * @return String
	 */
	public String getLanguage() {
		return this.language;
	}

}
