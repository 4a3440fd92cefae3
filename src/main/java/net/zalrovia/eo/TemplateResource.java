/*
 * Holds the pieces of a template in one serializable object: HTML units, verification rule ids per
 * field, report and list ids, the component definition text and its parser, each stored by its
 * setter and returned by its getter. Two static helpers join id arrays into delimited strings.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.gartania.engine.control.io.ComponentParser;

public class TemplateResource implements Serializable {
	private static final long serialVersionUID = -1L;

	/**
	 * The delimiter goes only between elements, so {3,7,9} with "," gives "3,7,9", an empty array
	 * gives "", and a null array throws NullPointerException.
	 */
	public static String join( int[] id ,String deliter ){
		StringBuffer sb = new StringBuffer();
		for( int i =0 ; i < id.length ;i++ ){
			 if( i > 0 )  sb.append(deliter);
			 sb.append(id[i]);
		}
		return sb.toString() ;
	}
	/**
	 * Works like the int version; a null element is appended as the text "null".
	 */
	public static String join( String[] id ,String delimiter ){
		StringBuffer sb = new StringBuffer();
		for( int i =0 ; i < id.length ;i++ ){
			 if( i > 0 )  sb.append( delimiter );
			 sb.append(id[i]);
		}
		return sb.toString() ;		
	}
	
	/**
	 * Every field stays null until its setter is called.
	 */
	private String[] htmlUnit  = null ;
	private String[][] fieldVerifyId = null ; //模板中的字段包含的数据校验规则Id
	private String[] tableId = null; //模板中的报表

	private String[] listId = null ; //模板中的详细信息列表

	private String componentDefine = null; //组件定义内容

	private ComponentParser componentParser = null ; //组件解释器

	public void setHtmlUnit(String[] htmlUnit) {
		this.htmlUnit = htmlUnit;
	}
	public String[] getHtmlUnit() {
		return htmlUnit;
	}
	public void setFieldVerifyId(String[][] fieldVerifyId) {
		this.fieldVerifyId = fieldVerifyId;
	}
	public String[][] getFieldVerifyId(){
		return this.fieldVerifyId ;
	}
	
	public void setTableId(String[] tableId) {
		this.tableId = tableId;
	}
	public String[] getTableId() {
		return tableId;
	}
	
	public void setListId(String[] listId) {
		this.listId = listId;
	}
	public String[] getListId() {
		return listId;
	}
	
	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
	}
	public String getComponentDefine(){
		return this.componentDefine ;
	}
	public void setComponentParser(ComponentParser componentParser){
		this.componentParser = componentParser ;
	}
	public ComponentParser getComponentParser(){
		return this.componentParser ;
	}
}
