/*
 * Holds the publishing settings of one column as a serializable JavaBean. These are a view id, how
 * many units go into each release and the page count, plus the style path, item template URL,
 * output file name and a publish flag kept as text. It has no logic: each setter stores its
 * argument unchanged and each getter returns it, so callers may fill and read it in any order.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * <p>Description: 内容管理中栏目管理对应的Bean类</p>
 */
public class ColumnManager implements Serializable{
	/**
	 * Stays 0 until setId is called.
	 */
	private int id = 0 ;
	/**
	 * 每次发布的视图单位数
	 */
	private int recordNumber = 0;
	/**
	 * 视图对应的总页数
	 */
	private int pageNumber = 0;
	/**
	 * 视图ID
	 */
	private int infoView_id;
	/**
	 * 样式路径
	 */
	private String stylePath = "";
	/**
	 * 内容显示模板的URL
	 */
	private String itemTemplateUrl = "";
	/**
	 * 发布后的文件名称
	 */
	private String fileName = "";
	/**
	 * 是否发布
	 */
	private String times = "";
	
	public String getFileName() {
		return fileName;
	}
	public int getInfoView_id() {
		return infoView_id;
	}
	public int getPageNumber() {
		return pageNumber;
	}
	public int getRecordNumber() {
		return recordNumber;
	}
	public String getItemTemplateUrl() {
		return itemTemplateUrl;
	}
	public String getStylePath() {
		return stylePath;
	}
	public String getTimes() {
		return times;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public void setInfoView_id(int infoView_id) {
		this.infoView_id = infoView_id;
	}
	public void setPageNumber(int pageNumber) {
		this.pageNumber = pageNumber;
	}
	
	public void setRecordNumber(int recordNumber) {
		this.recordNumber = recordNumber;
	}
	public void setItemTemplateUrl(String itemTemplateUrl) {
		this.itemTemplateUrl = itemTemplateUrl;
	}
	public void setStylePath(String stylePath) {
		this.stylePath = stylePath;
	}
	/**
	 * The flag is a String, so any text, including null, is kept as given; nothing here checks its
	 * value.
	 */
	public void setTimes(String times) {
		this.times = times;
	}
	
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
}
