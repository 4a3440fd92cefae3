package net.sylaria.core;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sylaria.common.Operator;

/**
 *
 * Action的权限限制：
 * rightBit不为0时，用户对当前资源的权限值必须包含rightBit中的全部权限位，才能执行该Action.
 *
 */
public abstract class Action {

	private String name = "";

	private boolean requireLogon;

	private String logonScreen = null;

	private String resId;

	private int rightBit;

	private boolean transaction;

	private HashMap userRights = null;

	private String currentResId = null;

	public abstract String perform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception;

	/**
	 * Order matters: the logon check runs first, so the permission check below only runs once an
	 * operator is in session under "user_Info".
	 */
	final String doPerform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		String next = null;
		int currentRightBit = 0;
		HttpSession session = request.getSession();
		Operator opt = null;

		if (this.requireLogon || this.rightBit != 0) {
			if (session == null) {
				request.setAttribute("message", "系统超时，请重新登录");
				return getLogonScreen();
			} else {
				opt = (Operator) session.getAttribute("user_Info");
				if (opt == null) {
					request.setAttribute("message", "系统超时，请重新登录");
					return getLogonScreen();
				}
			}
		}
		// The session attribute "User_Right" maps resource ID to an Integer permission value, and
		// currentResId must be set beforehand through setCurrentResId.
		if (this.rightBit != 0) {
			// 已登录用户
			// 是否正确设置当前资源ID
			if (this.currentResId == null) {
				throw new Exception("未设置资源的ID");
			} else {
				if (!isTargetResource(this.currentResId)) {
					throw new Exception("资源ID在该Action设置的操作范围之外");
				}
			}
			// 取得用户权限矩阵
			HashMap userRights = (HashMap) request.getSession().getAttribute(
					"User_Right");
			if (userRights == null)
				throw new Exception("未能取得当前用户对的资源权限集合");

			// 是否有相应的权限
			currentRightBit = ((Integer) userRights.get(this.currentResId))
					.intValue();

			// Every bit of rightBit must be present. For example, rightBit 6 (110) passes for a
			// user value of 7 (111) but fails for 4 (100).
			if ((currentRightBit & this.rightBit) != this.rightBit) {
				request.setAttribute("message", "没有相应的操作权限");
				return "Message.view";
			}
		}
		// 真正开始执行Action
		if (this.transaction) {
			next = perform(application, request, response);
		} else {
			next = perform(application, request, response);
		}

		return next;
	}

	/**
	 * 判断资源ID是否在resId配置的范围内（*表示全部，可为逗号分隔的ID或a-b形式的范围）
	 */
	boolean isTargetResource(String targetResId) {
		boolean isResource = false;
		StringBuffer allResIdList = null;
		int intTemp;
		int startIndex;
		int lastIndex;
		int tempStart = 0;
		int tempEnd = 0;

		if (resId.equals("*")) {
			isResource = true;
		} else {
			if (targetResId == null || targetResId.equals("")) {
				isResource = false;
			} else {
				allResIdList = new StringBuffer(this.resId);
				// 判断是否为id排列
				intTemp = -1;
				// A non-numeric target or a malformed range makes parseInt throw. Scanning then
				// stops, but the exact-match step below still runs.
				try {
				int targetId = Integer.parseInt(targetResId, 10);
					while (resId.indexOf("-", intTemp + 1) > 0) {
						intTemp = allResIdList.indexOf("-", intTemp + 1);
						startIndex = allResIdList.lastIndexOf(",", intTemp);
						if (startIndex != 0)
							startIndex++;
						tempStart = Integer.parseInt(allResIdList.substring(
								startIndex, intTemp), 10);
						lastIndex = allResIdList.indexOf(",", intTemp);
						if (lastIndex < 0)
							lastIndex = allResIdList.length();
						tempEnd = Integer.parseInt(allResIdList.substring(
								intTemp + 1, lastIndex), 10);
						if (tempEnd >= tempStart) {
							if (targetId >= tempStart && targetId <= tempEnd) {
								isResource = true;
								break;
							}
						}
					}
				}catch(Exception ex){ex.printStackTrace();System.out.println(this.getClass()+"存在非法配置");}
				if (!isResource) {
					// Wrapping the list in commas makes ",8," match only the whole ID 8, never 18
					// or 80.
					allResIdList.insert(0, ",").append(",");
					if (allResIdList.indexOf("," + targetResId + ",") >= 0)
						isResource = true;
				}
			}
		}
		return isResource;
	}

	/**
	 * A rightBit of 0 means no restriction, so any user value passes.
	 */
	boolean isHavePermit(int userPermitBit) {
		boolean isPermit = true;
		if (this.rightBit == 0)
			return isPermit;
		if ((userPermitBit & this.rightBit) != this.rightBit)
			isPermit = false;
		return isPermit;
	}

	void setName(String actionName) {
		this.name = actionName;
	}

	protected String getName() {
		return this.name;
	}

	void setRequireLogon(boolean requireLogon) {
		this.requireLogon = requireLogon;
	}

	boolean isRequireLogon() {
		return this.requireLogon;
	}

	String getLogonScreen() {
		return this.logonScreen;
	}

	public void setLogonScreen(String logonScreen) {
		this.logonScreen = logonScreen;
	}

	String getResId() {
		return this.resId;
	}

	void setResId(String resId) {
		this.resId = resId;
	}

	int getRightBit() {
		return this.rightBit;
	}

	void setRightBit(int rightBit) {
		this.rightBit = rightBit;
	}

	boolean isTransaction() {
		return this.transaction;
	}

	void setTransaction(boolean transaction) {
		this.transaction = transaction;
	}

	public void setCurrentResId(String curResId) {
		this.currentResId = curResId;
	}
}
