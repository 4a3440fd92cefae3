/*
 * Plain data holder for one contact row. Each field has a getter and setter that store and return
 * the value as given, with no checks, and the int fields are 0 until set.
 */
package net.pelraro.addressbook.eo;

/**
 * 通讯录联系人(表AddressBook的一行)
 */
public class Linkman {
	/**联系人的guid**/
	private String guid;
	/**所属用户id**/
	private String userId;
	/**姓名**/
	private String name;
	/**联系方式**/
	private String contact;
	/**电子邮件**/
	private String email;
	/**办公电话**/
	private String officePhone;
	/**手机**/
	private String mobile;
	/**显示顺序**/
	private int displayOrder;
	/**状态**/
	private int state;

	/**
	 * The class defines no equals or hashCode, so two objects with the same guid are still
	 * distinct in collections.
	 */
	public String getGuid() {
		return guid;
	}

	public void setGuid(String guid) {
		this.guid = guid;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getContact() {
		return contact;
	}

	public void setContact(String contact) {
		this.contact = contact;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getOfficePhone() {
		return officePhone;
	}

	public void setOfficePhone(String officePhone) {
		this.officePhone = officePhone;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getDisplayOrder() {
		return displayOrder;
	}

	/**
	 * Any int is accepted, including negatives; the value is 0 until set.
	 */
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}
