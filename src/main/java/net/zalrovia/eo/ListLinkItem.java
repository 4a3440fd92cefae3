/*
 * Serializable record tying a list field to a link. listId and listFieldId place the field in a
 * list, linkId and fieldId name the link and field, and listParamName with paraType describe the
 * parameter it supplies. Every member is a plain get/set pair with no checks. The ids and paraType
 * start at 0, and the alias and parameter name start at an empty string.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class ListLinkItem implements Serializable {
	private int listId=0;
	private int listFieldId=0; 		
	private int linkId=0;														
	private int fieldId=0;													
	private String fieldAlias="";
  private int paraType;
	private String listParamName=""; 

	
	public ListLinkItem() {
		super();
	}

	public void setListParamName(String paraName) {
		listParamName = paraName;
	}

	public String getListParamName() {
		return listParamName;
	}

  public void setFieldAlias(String alias) {
    fieldAlias = alias;
  }
  public String getFieldAlias() {
    return this.fieldAlias;
  }
  
  public void setListFieldId(int id) {
    this.listFieldId=id;
  }
  public int getListFieldId() {
    return this.listFieldId;
  }  
	
	public void setListId(int id) {
		listId = id;
	}
	public int getListId() {
		return listId;
	}

	public void setLinkId(int id) {
		linkId = id;
	}
	public int getLinkId() {
		return linkId;
	}

	public void setFieldId(int id) {
		fieldId = id;
	}
	public int getFieldId() {
		return fieldId;
	}
	
  public int getParaType() {
		return paraType;
	}

	public void setParaType(int paraType) {
		this.paraType = paraType;
	}
}
