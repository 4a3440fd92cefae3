/*
 * Plain data holder for one user group row, with setters that store values unchanged and an int
 * display order that is 0 until set.
 */
package net.pelraro.addressbook.eo;

/**
 * 通讯录用户组(表UserGroup的一行)
 */
public class UserGroup {
	/**组的guid**/
	private String guid;
	/**所属用户id**/
	private String userId;
	/**组名称**/
	private String groupName;
	/**描述**/
	private String description;
	/**显示顺序**/
	private int displayOrder;

	/**
	 * No equals or hashCode is defined, so object identity, not guid, decides equality.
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

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
}
