/*
 * Serializable settings for one column. They cover its id, browse template id, image path, home
 * page template, static file name, page count, page size and last generation time. Each value goes
 * through plain accessors with no checks.
 */
package net.zalrovia.eo;

import java.io.Serializable;
import java.util.Date;

public class ItemExtesion implements Serializable {
	
	private static final long serialVersionUID = -1 ;
	
	/**
	 * 栏目ID
	 */
	private int id ;
	
	/**
	 * 浏览模板ID
	 */
	private int viewTemplateId ;
	
	/**
	 * 本栏目下的图片存放路径
	 */
	private String imagesPath ;
	
	/**
	 * 栏目的首页模板
	 */
	private String itemHomePageTemplate ;
	
	/**
	 * 本栏目的生成静态文件名称
	 */
	private String itemFileName ;
	
	/**
	 * 本栏目生成的文件一共有几页
	 */
	
	private int pageCount ;
	
	/**
	 * 页面大小
	 */
	private int pageSize ;
	
	/**
	 * 上次生成文件的时间
	 */
	private Date LastIssueTime ;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setViewTemplateId(int viewTemplateId) {
		this.viewTemplateId = viewTemplateId;
	}

	public int getViewTemplateId() {
		return viewTemplateId;
	}

	public void setImagesPath(String imagesPath) {
		this.imagesPath = imagesPath;
	}

	public String getImagesPath() {
		return imagesPath;
	}

	/**
	 * The accessors are named itemHomePage although the field is itemHomePageTemplate, so bean
	 * tools see a property called itemHomePage.
	 */
	public void setItemHomePage(String itemHomePage) {
		this.itemHomePageTemplate = itemHomePage;
	}

	public String getItemHomePage() {
		return itemHomePageTemplate;
	}

	public void setItemFileName(String itemFileName) {
		this.itemFileName = itemFileName;
	}

	public String getItemFileName() {
		return itemFileName;
	}

	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}

	public int getPageCount() {
		return pageCount;
	}

	/**
	 * pageSize and pageCount are set independently, and nothing here derives one from the other.
	 */
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getPageSize() {
		return pageSize;
	}

	/**
	 * The same Date object is stored and returned, so a caller who changes it also changes this
	 * bean's value.
	 */
	public void setLastIssueTime(Date lastIssueTime) {
		LastIssueTime = lastIssueTime;
	}

	public Date getLastIssueTime() {
		return LastIssueTime;
	}
}
