/*
 * Serializable record that links a template and one of its fields with a query list and one of its
 * fields. Each side is kept as a numeric id plus a name, next to the record's own id and a
 * sequence id. Every setter stores its value unchanged and every getter returns it, so nothing
 * here keeps an id and its name consistent with each other.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 模板数据定制
 */

public class CustomTempQueryBean implements Serializable {

	private static final long serialVersionUID = 1L;
		
	/**
	 * The int fields default to 0 and the String fields to null, so an id of 0 cannot be told
	 * apart from one that was never assigned.
	 */
	private int id ;
	
	private int seqId ;
	
	/**
	 * The accessor names keep the underscore, as in getTemp_Id, so bean introspection sees the
	 * property as temp_Id.
	 */
	private int temp_Id ;

	private String templateName ;
	
	private int tempField_Id ;

	private String tempFieldName ;

	private int list_Id ;
	
	private String queryListName ;

	private int listField_Id ;

	private String listFieldName ;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}

	public int getTemp_Id() {
		return temp_Id;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public String getTemplateName() {
		return templateName;
	}

	public void setTempField_Id(int tempField_Id) {
		this.tempField_Id = tempField_Id;
	}

	public int getTempField_Id() {
		return tempField_Id;
	}

	public void setTempFieldName(String tempFieldName) {
		this.tempFieldName = tempFieldName;
	}

	public String getTempFieldName() {
		return tempFieldName;
	}

	public void setList_Id(int list_Id) {
		this.list_Id = list_Id;
	}

	public int getList_Id() {
		return list_Id;
	}

	public void setListField_Id(int listField_Id) {
		this.listField_Id = listField_Id;
	}

	public int getListField_Id() {
		return listField_Id;
	}

	public void setListFieldName(String listFieldName) {
		this.listFieldName = listFieldName;
	}

	public String getListFieldName() {
		return listFieldName;
	}

	public void setQueryListName(String queryListName) {
		this.queryListName = queryListName;
	}

	public String getQueryListName() {
		return queryListName;
	}

	public void setSeqId(int seqId) {
		this.seqId = seqId;
	}

	public int getSeqId() {
		return seqId;
	}
}
