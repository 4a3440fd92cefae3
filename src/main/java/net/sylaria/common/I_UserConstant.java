/*
 * User-related constants: gender codes, user type flags, account states, admin rights and string
 * keys. ADMIN_USER, INNER_USER and MAIL_USER are separate bits (1, 2, 4), while SUPER_USER is -1,
 * whose two's-complement form has every bit set.
 */
package net.sylaria.common;

public interface I_UserConstant {

	/**
	 * 0x00ffffff has the low 24 bits set; Operator returns it as the admin right mask for a super
	 * user.
	 */
	public static final int MAXBIT_VALUE = 0x00ffffff;

	public static final int MALE = 1;

	public static final int FEMALE = 2;

	public static final int UNKNOWN = 3;
	// 超级管理员
	public static final int SUPER_USER = -1;

	// 永久匿名用户
	public static final int ANONYMOUS = 0;
	// 管理者
	public static final int ADMIN_USER = 0x0001;

	// 公务员
	public static final int INNER_USER = 0x0002;

	// 外部用户
	public static final int MAIL_USER = 0x0004;

	// 正常状态
	public static final int STATE_NORMAL = 1;

	public static final int STATE_FORBID = 0;

	public static final String USER_RESOURCE_RIGHT = "User_Right";

	public static final String USER_INFO = "user_Info";

	public static final String RESOURCE_ID = "ResourceId";

	public static final String MESSAGE_INFO = "message";

	public static final int SET_ADMIN_RIGHT = 1;

}
