/*
 * Holds one column definition of a configured list: which list and field it belongs to, and how it
 * is labelled, linked, sized and shown. It also carries the role ids that apply to it. Most
 * members are plain get/set pairs with no checks, so values come back exactly as stored. Three
 * methods derive values. getUrlOperation replaces a url holding a <% ... %> marker with a fixed
 * label. getListItemCtrlTypeName maps the formControl code to a display name. setCodeItem keeps
 * the _isCodeItem flag in step with codeItem.
 */
package net.zalrovia.eo;

import java.io.Serializable;

import net.sylaria.util.StringTools;

public class ListItem implements Serializable {
  private static final long serialVersionUID = 1L;

	/**
	 * The three ids start at 0, and the alias, name, url and link target start at an empty string.
	 * columnWidth, roleId, linkRoleId, errMessage, fieldType and codeItem start as null.
	 */
	private int listId=0;
	private int listFieldId=0;
	private int fieldId=0;

	private String fieldAlias="";	
  private String columnWidth;
  private String listItemName="";		
	private String url ="";
	private String linkTarget ="";	
	private int displayOrder = 0;
  private int formControl;
  private int noWrap;
  private int isShowZeroValue;
	private String roleId;	
  private String linkRoleId;
  
  private String errMessage; 
  private String fieldType;
  private boolean systemField;
  
  private String codeItem;
  /**
   * Only setCodeItem writes this flag, so it follows the value last passed there. It starts false
   * while codeItem starts null.
   */
  private boolean _isCodeItem = false;
  
  /**
   * 统计方法
   */
  private int statMethod = 0;
  
  /**
   * 是否必须输入
   */
  private boolean isMustInput = false;
  
  public ListItem() {
  	super();
  }

  public void setFieldAlias(String alias) {
    fieldAlias = alias;
  }

  public String getFieldAlias() {
    return fieldAlias;
  }

  public void setLinkTarget(String linkTarget) {
    this.linkTarget = linkTarget;
  }

  public String getLinkTarget() {
    return linkTarget;
  }    

  public void setUrl(String url) {
    this.url = url;
  }

  public String getUrl() {
    return url;
  }  

	public void setListItemName(String name) {
		listItemName = name;
	}
	
	public String getListItemName() {
		return listItemName;
	}

  public void setDisplayOrder(int order) {
    this.displayOrder = order;
  }
  public int getDisplayOrder() {
    return this.displayOrder;
  }
  
	public void setListId(int id) {
		listId = id;
	}
	public int getListId() {
		return listId;
	}

	public void setFieldId(int id) {
		fieldId = id;
	}
	public int getFieldId() {
		return fieldId;
	}

  public void setListFieldId(int id) {
    this.listFieldId=id;
  }
  public int getListFieldId() {
    return listFieldId;
  }

  public int getFormControl() {
		return formControl;
	}

	public void setFormControl(int formControl) {
		this.formControl = formControl;
	}

	public int getNoWrap() {
		return noWrap;
	}

	public void setNoWrap(int noWrap) {
		this.noWrap = noWrap;
	}


  
  /**
   * 设置字段值为0时是否显示
   */
  public void setShowZeroValue(int value) { isShowZeroValue=value; }

  public int getShowZeroValue() {
    return isShowZeroValue;
  }
  
  public String getErrMessage() {
    return errMessage;
  }
  
  public void setErrMessage(String value) {
    this.errMessage=value;
  }
  
  public String getRoleId() {
		return roleId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
  
  public String getLinkRoleId() {
    return this.linkRoleId;
  }
  
  /**
   * Returns url unchanged when StringTools.isBlankStr reports it blank, or when it lacks either
   * marker. When both "<%" and "%>" occur anywhere in it, a bracketed label is returned instead:
   * the delete label if "<%$del:" is present, otherwise the general label. Example: "<%$del:row%>"
   * gives the delete label, "<%run%>" gives the general label, and "edit.jsp?id=3" comes back as
   * itself.
   */
  public String getUrlOperation() {
    if (StringTools.isBlankStr(url))
      return url;
    if (url.indexOf("<%") != -1 && url.indexOf("%>") != -1) {
      if (url.indexOf("<%$del:") != -1)
        return "[系统定制的删除操作]";
      else
        return "[系统定制的操作]";
    }
    else
      return url;
  }
  public void setLinkRoleId(String roleId) {
    this.linkRoleId=roleId;
  }
  
  public void setColumnWidth(String value) { 
    columnWidth=value; 
  }
  public String getColumnWidth() { return columnWidth; }
  
  /**
   * Maps formControl 1, 2, 3, 4 and 99 to the names radio button, checkbox, text input, hidden
   * form field and run script. Any other code, including the default 0, leaves typeName null, and
   * the check after the switch turns that into "".
   */
  public String getListItemCtrlTypeName(){
    String typeName = null;
    
    switch (formControl) {
      case 1:
        typeName = "单选按钮";
        break;
      case 2:
        typeName = "多选按钮";
        break;
      case 3:
        typeName = "文本输入框";
        break; 
      case 99:
        typeName = "执行脚本";
        break;
      case 4:
        typeName = "隐藏表单";
        break;
    }
    if(typeName==null) typeName = "";
    return typeName;
  }
  
  public void setFieldType(String fType) {
    this.fieldType=fType;
  }
  public String getFieldType() {
    return this.fieldType;
  }
  
  /**
   * 是否为系统字段
   */
  public boolean isSystemField() {
    return systemField;
  }

  public void setSystemField(boolean systemField) {
    this.systemField = systemField;
  }    
  public String getCodeItem() {
    return this.codeItem;
  }
  
  /**
   * 是否设置了码表信息
   */
  public boolean isCodeItem() {
    return _isCodeItem;
  }
  
  /**
   * Sets codeItem and recomputes _isCodeItem from the same value, so isCodeItem reports whether
   * the most recent value passed here was non-blank.
   */
  public void setCodeItem(String value) {
    this.codeItem=value;
    this._isCodeItem=!StringTools.isBlankStr(value);
  }
  
  /**
   * 设置列表字段统计方法
   */
  public void setStatMethod(int value) {
    this.statMethod = value;
  }

  /**
   * 获取列表字段统计方法
   */
  public int getStatMethod() {
    return this.statMethod;
  }
  
  public void setMustInput(boolean isMust) {
    isMustInput = isMust;
  }
  public boolean isMustInput() {
    return isMustInput;
  }
}
