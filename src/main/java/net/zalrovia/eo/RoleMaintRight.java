/*
 * Holds one user's maintenance rights on one role as a bit mask; these values are fixed at
 * construction. The mask combines three rights valued 1, 2 and 4, whose sum 7 is MAX_RIGHTBIT.
 * getRightTypeByHtml turns the mask into an HTML table row with a checkbox for each right the mask
 * unlocks, padded to three cells.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class RoleMaintRight implements Serializable {
  public static final String ADMIN_RIGHT = "分级授权";		//可授权查询，添加用户
  public static final String GRANT_MAINTENANCE_RIGHT = "维护授权";		//可对字段间授权(权重管理)，授权数据管理，
  public static final String MAINTENANCE_RIGHT = "角色成员维护";		//可维护成员
  
  public static final int INT_ADMIN_RIGHT = 1;		//可授权查询，添加用户
  public static final int INT_GRANT_MAINTENANCE_RIGHT = 2;		//可对字段间授权(权重管理)，授权数据管理，
  public static final int INT_MAINTENANCE_RIGHT =4;		//可维护成员
  public static final int MAX_RIGHTBIT = 7;
  
	private String loginid;
	private int roleId;
	private int rightBit;
	private String roleName;
  
  public RoleMaintRight(String loginid,int roleid,String roleName,int rightBit) {
  	super();
  	this.loginid=loginid;
  	this.roleId=roleid;
  	this.rightBit=rightBit;
  	this.roleName=roleName;
  }

	public String getLoginid() {
		return loginid;
	}

	public int getRoleId() {
		return roleId;
	}

	public String getRoleName() {
		return roleName;
	}

	public int getRightBit() {
		return rightBit;
	}

	/**
	 * Returns "" for a null or blank checkBoxName. Bit 1 adds boxes for rights 1 and 2, and bit 2
	 * adds a box for right 4. The inner check stops right 4 from being added twice when both bits
	 * are set. Bit 4 alone, or a mask of 0, produces no cells and returns "". Every box uses
	 * checkBoxName as both its id and its name.
	 */
	public String getRightTypeByHtml(String checkBoxName,String trClass) {
		StringBuffer bufRights=new StringBuffer();
		int rightNum=0;
		if (checkBoxName == null || checkBoxName.trim().equals(""))
			return "";
		if ((rightBit & INT_ADMIN_RIGHT) == INT_ADMIN_RIGHT) {
			bufRights.append(new StringBuffer("<td width=\"25%\"><input type=\"checkbox\" id=\"").append(checkBoxName)
					.append("\" name=\"").append(checkBoxName).append("\" value=\"").append(INT_ADMIN_RIGHT).append("\">").append(ADMIN_RIGHT).append("</td>").toString());
			bufRights.append(new StringBuffer("<td width=\"25%\"><input type=\"checkbox\" id=\"").append(checkBoxName)
					.append("\" name=\"").append(checkBoxName).append("\" value=\"").append(INT_GRANT_MAINTENANCE_RIGHT).append("\">").append(GRANT_MAINTENANCE_RIGHT).append("</td>").toString());
			// rightNum counts the cells so the row can be padded to three. Example: rightBit 3
			// yields boxes 1, 2 and 4 and needs no padding, while rightBit 2 yields only box 4
			// plus two blank cells.
			rightNum=rightNum+2;
			if ((rightBit & INT_GRANT_MAINTENANCE_RIGHT) != INT_GRANT_MAINTENANCE_RIGHT){
				bufRights.append(new StringBuffer("<td width=\"25%\"><input type=\"checkbox\" id=\"").append(checkBoxName)
				.append("\" name=\"").append(checkBoxName).append("\" value=\"").append(INT_MAINTENANCE_RIGHT).append("\">").append(MAINTENANCE_RIGHT).append("</td>").toString());
				rightNum=rightNum+1;
			}
		}
		if ((rightBit & INT_GRANT_MAINTENANCE_RIGHT) == INT_GRANT_MAINTENANCE_RIGHT){
			bufRights.append(new StringBuffer("<td width=\"25%\"><input type=\"checkbox\" id=\"").append(checkBoxName)
			.append("\" name=\"").append(checkBoxName).append("\" value=\"").append(INT_MAINTENANCE_RIGHT).append("\">").append(MAINTENANCE_RIGHT).append("</td>").toString());
			rightNum=rightNum+1;
		}
		if (bufRights.length() > 0) {
			// The table and row opening are inserted in front only once cells exist, so an empty
			// result carries no wrapper. A null trClass is appended as the text "null".
			bufRights.insert(0, new StringBuffer("<table id=\"rightTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\r\n  <tr class=\"").append(trClass).append("\">").toString());
			while(rightNum<3){
				bufRights.append("    <td width=\"25%\">&nbsp;</td>");
				rightNum=rightNum+1;
			}
			bufRights.append("  </tr>");
			bufRights.append("</table>");
		}
		return bufRights.toString();
	}
}
