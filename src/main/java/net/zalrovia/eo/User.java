/*
 * Serializable user account record with login, contact, organization, type, state and expiry
 * fields, plus methods that turn coded fields into display labels, some carrying HTML markup, and
 * one that copies identity and admin fields into a new Operator. The user type is a bit set that
 * two label methods read differently, and the state label also compares the expiry date with the
 * current time.
 */
package net.zalrovia.eo;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import net.sylaria.common.Operator;

public class User implements Serializable {
	private int userid;
	private String loginid = "";
	private String password = "";
	private String name = "";
	private int sex;
	private int organizeid;
	private String organizeFullName = "";
	private String contact = "";
	/**
	 * Bit set read by the label methods: bit 1 is admin, bit 2 ordinary, bit 4 mail.
	 */
	private int userType;
	private String mobile = "";
	private String email = "";
	private String lastlogintime; //最后登录时间
	private String officePhone = ""; //办公电话
	private String expireDate = ""; //过期日期
	private String creator; //创建者
	private String createTime; //创建时间
	private int state;
	private String description = "";
	private int adminRightBit;
	private String adminRange = "";

	/**
	 * @return Returns the userid.
	 */
	public int getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            The userid to set.
	 */
	public void setUserid(int userid) {
		this.userid = userid;
	}

	public String getLoginid() {
		return loginid;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public void setLoginid(String loginid) {
		this.loginid = loginid;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSex() {
		return sex;
	}

	public void setSex(int sex) {
		this.sex = sex;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public int getOrganizeid() {
		return organizeid;
	}

	public void setOrganizeid(int organizeid) {
		this.organizeid = organizeid;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getLastlogintime() {
		return lastlogintime;
	}

	public void setLastlogintime(String lastlogintime) {
		this.lastlogintime = lastlogintime;
	}

	public String getOrganizeFullName() {
		return organizeFullName;
	}

	public void setOrganizeFullName(String organizeFullName) {
		this.organizeFullName = organizeFullName;
	}

	public String getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(String expireDate) {
		this.expireDate = expireDate;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getAdminRightBit() {
		return adminRightBit;
	}

	public void setAdminRightBit(int adminRightBit) {
		this.adminRightBit = adminRightBit;
	}

	public String getAdminRange() {
		return adminRange;
	}

	public void setAdminRange(String adminRange) {
		this.adminRange = adminRange;
	}

	public String getUserTypeName() {
		String typeName = null;
		// Returns one label with admin taking precedence: type 3 gives the admin label, 2
		// ordinary, and 0 or 4 anonymous.
		if ((userType & 1) == 1)
			typeName = "管理用户";
		else if ((userType & 2) == 2)
			typeName = "普通用户";
		else
			typeName = "匿名用户";
		return typeName;
	}
	
	public String getSexName() {
		String typeName = null;
		// Values 0 to 3 map to blank, male, female and unknown; any other value leaves the result
		// null.
		if (sex == 0)
			typeName = "";
		if (sex == 1)
			typeName = "男";
		if (sex == 2)
			typeName = "女";
		if (sex == 3)
			typeName = "未知性别";
		return typeName;
	}

	public String getFullUserTypeName() {
		StringBuffer bfTypeName = new StringBuffer();
		int x = 0;
		// Lists every matching label joined by two non-breaking spaces; the anonymous label
		// appears whenever bit 2 is clear, so type 5 gives anonymous, admin and mail, while type 3
		// gives ordinary and admin.
		if ((userType & 2) == 0) {
			bfTypeName.append("匿名用户");
			x++;
		}
		if ((userType & 2) == 2) {
			if (bfTypeName.length() > 0)
				bfTypeName.append("&nbsp;&nbsp;");
			bfTypeName.append("普通用户");
			x++;
		}
		if ((userType & 1) == 1) {
			if (bfTypeName.length() > 0)
				bfTypeName.append("&nbsp;&nbsp;");
			bfTypeName.append("管理用户");
			x++;
		}
		if ((userType & 4) == 4) {
			if (bfTypeName.length() > 0)
				bfTypeName.append("&nbsp;&nbsp;");
			bfTypeName.append("邮件用户");
		}
		return bfTypeName.toString();
	}

	public String getUserStateName() {
		String typeName = null;
		DateFormat df = new SimpleDateFormat("yyyy/MM/dd");
		// State 0 means disabled whatever the expiry; a nonzero state is then checked against the
		// expiry date, where null or blank means no expiry.
		if (state == 0) {
			typeName = "<font color=\"#F00000\">禁用</font>";
		} else {
			if (expireDate == null || expireDate.trim().equals(""))
				typeName = "正常";
			else {
				try {
					// Dashes become slashes to fit the yyyy/MM/dd pattern; the parsed date is
					// midnight at the start of that day, so the account already counts as expired
					// during its expiry day. Parsing is lenient, so a month of 13 rolls over
					// rather than failing.
					if (df.parse(expireDate.replaceAll("-", "/")).before(
							Calendar.getInstance().getTime()))
						typeName = "<font color=\"#F00000\">帐号过期</font>";
					else
						typeName = "正常";
				} catch (Exception ex) {
					// Any parse failure yields the invalid-state label rather than propagating.
					typeName = "<span title=\"帐号截至日期格式非法\">非法状态</span>";
				}
			}
		}
		return typeName;
	}
	
	public Operator getOperator() {
		// Builds a fresh Operator on each call; the login id, not the numeric userid, becomes its
		// user id, and the organization id goes in as a decimal string. Password, contact and
		// expiry are not copied.
		Operator op = new Operator();
		op.setUserName(name);
		op.setUserId(loginid);
		op.setUserOrgId(String.valueOf(organizeid));
		op.setSex(sex);
		op.setUserType(userType);
		op.setAdminRightBit(adminRightBit);
		op.setAdminRange(adminRange);
		return op;
	}
}
