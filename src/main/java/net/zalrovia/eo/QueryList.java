/*
 * Serializable settings for one query list. They cover its id, class, name, sort fields, display
 * style, page size, style sheet and attached HTML, plus flags for showing the title and the
 * sequence column. Accessors store values as given, with two exceptions: the style sheet and
 * attached HTML setters turn null into an empty string. getStyleName maps the style code to a
 * label.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class QueryList implements Serializable {
  private static final long serialVersionUID = 1L;

  private int id=0;    
  private int classId=0; 
  private String listName="";
  private String sortFields="";
  private int style =0;
  private String memo="";
  private String styleSheet;
  /**
   * pageSize has no initializer, so it reads 0 until setPageSize runs.
   */
  private int pageSize;
  private int isShowTitleName = 0;				//0 ： 不显示  1：显示
  /**
   * seq: 序号
   * 0:不显示,1:显示
   */
  private int showSequence = 1;
  private String attachHtml;
  private int paginationId;
  
  public QueryList() {
  	super();
  }
  
  public void setMemo(String memo) {
  	this.memo = memo;
  }
  public String getMemo() {
  	return this.memo;
  }

	public void setListName(String listName) {
		this.listName = listName;
	}
	public String getListName() {
		return listName;
	}


	public void setSortFields(String sortFields) {
		this.sortFields = sortFields;
	}
	public String getSortFields() {
		return sortFields;
	}

	/**
	 * 设置列表显示类型
	 * @param style =1 分页列表，=2 直接列表
	 */
	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * 获取列表显示类型
	 * @return =1 分页列表，=2 直接列表
	 */
	public int getStyle() {
		return this.style;
	}

  /**
   * 获取列表显示类型名称
   */
  public String getStyleName() {
    // Style 1 gives the paged-list label and 2 the direct-list label. Any other value, including
    // the default 0, gives the unknown label.
    if (this.style==1)
      return "分页列表";
    else if (this.style==2)
      return "直接列表";
    else
      return "未知";
  }
	public void setClassId(int classId) {
		this.classId = classId;
	}
	public int getClassId() {
		return classId;
	}

	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}

  /**
   * Reads null as "". This also covers a new object, since styleSheet starts null and only the
   * setter normalizes it.
   */
  public String getStyleSheet() {
    return styleSheet==null ? "" : styleSheet;
  }
  public void setStyleSheet(String styleSheet) {
    this.styleSheet = styleSheet==null ? "" :styleSheet;
  }

  public int getPageSize() {
    return pageSize;
  }
  public void setPageSize(int i) {
    pageSize = i;
  }

  public int getIsShowTitleName() {
  	return this.isShowTitleName;
  }
  
  public void setIsShowTitleName(int isShowTileName) {
  	this.isShowTitleName = isShowTileName;
  }
  public String getAttachHtml() {
    return attachHtml;
  }
  /**
   * Stores "" for null. The field itself starts null and getAttachHtml returns it raw, so that
   * getter returns null until this setter has run once.
   */
  public void setAttachHtml(String attachHtml) {
    this.attachHtml=(attachHtml==null ? "" : attachHtml);
  }

  public int getShowSequence() {
    return showSequence;
  }
  public void setShowSequence(int i){
    showSequence = i;
  }
  public void setPaginationId(int paginationId){
  	this.paginationId = paginationId;
  }
	public int getPaginationId(){
		return paginationId;
	}
}
