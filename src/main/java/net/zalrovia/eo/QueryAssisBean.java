/*
 * Serializable record for a query helper list, holding its number, name, description and a tempId,
 * each through a plain get/set pair.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class QueryAssisBean implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int id;																			//助手列表编号
	private String assisName;															//助手列表名称
	private String description;														//助手列表说明
	/**
	 * Starts at -1 rather than 0 like id, so a tempId that was never set differs from one set to
	 * 0.
	 */
	private int tempId = -1;

	public QueryAssisBean() {
		super();
	}

	public void setId(int id) {
		this.id = id;
	}
	public int getId() {
		return id;
	}

	public void setAssisName(String assisName) {
		this.assisName = assisName;
	}
	public String getAssisName() {
		return assisName;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	public String getDescription() {
		return description;
	}
	
	public void setTempId(int tempId){
		this.tempId = tempId;
	}
	public int getTempId() {
		return this.tempId;
	}
}
