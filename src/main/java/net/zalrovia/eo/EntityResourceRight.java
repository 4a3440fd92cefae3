/*
 * Filters a set of right types against a bit mask and renders the ones that pass as HTML
 * checkboxes, three per table row. getRightTypeByHtml relies on getOfferedRightTypes for the
 * filtering, and both read the array and mask given to the constructor.
 */
package net.zalrovia.eo;

import java.io.Serializable;
import java.util.ArrayList;

public class EntityResourceRight implements Serializable {
	
	/**
	 * 管理权限
	 */
	public static final int INT_ADMIN_RIGHT = 1;
	
	/**
	 * 授权权限
	 */
	public static final int INT_GRANT_RESOURCE_RIGHT = 2;
	
	/**
	 * 授权访问
	 */
	public static final int INT_GRANT_RESOURCE_ACCESS = 4;
	
	ResourceRightType[] rightTypes = null;
	
	int rightBit = 0;
	
	/**
	 * Sets the number of checkbox cells per row and how many blank cells may pad the last row.
	 */
	private static int EACH_LINE_NUMBER = 3;
	
	public EntityResourceRight(ResourceRightType[] rightTypes,int rightBit){
		this.rightTypes = rightTypes;
		this.rightBit = rightBit;
	}
	
	/**
	 * 可授予的权限类型(即 getRightTypeByHtml 列出的各项)
	 */
	public ResourceRightType[] getOfferedRightTypes(){
		ArrayList list = new ArrayList();
		for (int i = 0; rightTypes != null && i < rightTypes.length; i++) {
			// A type passes only if every bit it sets is in rightBit. With rightBit 5, a type with
			// bit 4 passes, but bits 2 or 6 fail, since 5 & 6 is 4.
			if ((rightBit & rightTypes[i].getRightBit()) == rightTypes[i].getRightBit()) list.add(rightTypes[i]);
		}
		return (ResourceRightType[]) list.toArray(new ResourceRightType[list.size()]);
	}
	
	public String getRightTypeByHtml(String checkBoxName,String trClass){
		StringBuffer bufRights = new StringBuffer();
		int j = 0,k = 0;
		// checkBoxName为空或没有权限类型时返回空串
		if (checkBoxName == null||checkBoxName.trim().equals("") || rightTypes == null) {
			return "";
		}
		ResourceRightType[] offered = getOfferedRightTypes();
		for (int i = 0; i < offered.length; i++) {
			// k counts the cells written so far, so a new row opens before cells 0, 3, 6 and so
			// on, and the previous row is closed first.
			if (k%EACH_LINE_NUMBER == 0){
				if (k > 0){
					bufRights.append("</tr>");
				}
				bufRights.append("<tr class=\"").append(trClass).append("\">");
			}
			bufRights.append("<td width=\"25%\"><input type=\"checkbox\" id=\"").append(checkBoxName).append("\" name=\"").append(checkBoxName).append("\" value=\"")
				.append(offered[i].getRightBit()).append("\">").append(offered[i].getRightName())
				.append("</td>");
			j ++;
			k ++;
			if (j >= EACH_LINE_NUMBER){
				j = 0;
			}
		}
		// If no type is offered, the result is an empty string rather than an empty table.
		if (bufRights.length() > 0){
			bufRights.insert(0,"<table id=\"rightTable\" border=\"0\" cellpadding=\"0\" cellspacing=\"0\" width=\"100%\">\r\n");
			// j is the number of cells in the unfinished last row. With 4 offered types j ends at
			// 1, so two blank cells are added.
			if (j != 0){
				for (;j < EACH_LINE_NUMBER;j ++){
					bufRights.append("    <td width=\"25%\">&nbsp;</td>");
				}
			}
			bufRights.append("  </tr>");
			bufRights.append("</table>");
		}
		return bufRights.toString();
	}

}
