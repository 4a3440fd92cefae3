package net.zalrovia.eo;

import java.io.Serializable;

import net.sylaria.util.StringTools;

public class CodeDefine implements Serializable{
	
	private static final long serialVersionUID = 1L;

	public CodeDefine() {}
	
	/**
	 * 代码种类ID Sequence
	 */
	private int id = 0 ;
	
	/**
	 * 别名
	 */
	private String alias = "";
	
	/**
	 * 主别名
	 */
	private String mainAlias = null ;
	
	/**
	 * 中文名
	 */
	private String cnName = "";
	
	/**
	 * 代码类型
	 */
	private int codeType = 0 ;
	
	/**
	 * 代码类型定义XML文件的存放地址
	 */
	private String xmlUrl = "";
	
	/**
	 * 代码数据变更的状态
	 */
	private int modiStatus = 0;
	
	/**
	 * 代码所属分类的GUID
	 */
	private String classGuid = null ;
	
	/**
	 * 代码所属分类的类名称
	 */
	private String className = null ;

	/**
	 * @return Returns the codeType.
	 */
	public int getCodeType() {
		return codeType;
	}

	/**
	 * @param codeType The codeType to set.
	 */
	public void setCodeType(int codeType) {
		this.codeType = codeType;
	}
	
	

	/**
	 * @return Returns the id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * @param id The id to set.
	 */
	public void setId(int id) {
		this.id = id;
	}
	
    /**
	 * @return Returns the mainAlias.
	 */
	public String getMainAlias() {
		return StringTools.ifNull(mainAlias);
	}

	/**
	 * @param mainAlias The mainAlias to set.
	 */
	public void setMainAlias(String mainAlias) {
		this.mainAlias = mainAlias;
	}

	/**
	 * @return Returns the alias.
	 */
	public String getAlias() {
		return StringTools.ifNull(alias);
	}

	/**
	 * @param alias The alias to set.
	 */
	public void setAlias(String alias) {
		this.alias = alias;
	}

	/**
	 * @return Returns the cnName.
	 */
	public String getCnName() {
		return StringTools.ifNull(cnName);
	}

	/**
	 * @param cnName The cnName to set.
	 */
	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	/**
	 * @return Returns the xmlUrl.
	 */
	public String getXmlUrl() {
		return xmlUrl;
	}

	/**
	 * @param xmlUrl The xmlUrl to set.
	 */
	public void setXmlUrl(String xmlUrl) {
		this.xmlUrl = xmlUrl;
	}

	/**
	 * @return Returns the modiStatus.
	 */
	public int getModiStatus() {
		return modiStatus;
	}

	/**
	 * @param modiStatus The modiStatus to set.
	 */
	public void setModiStatus(int modiStatus) {
		this.modiStatus = modiStatus;
	}
	
	/**
	 * @param className The className to set.
	 */
	public void setClassName(String className) {
		this.className = className;
	}

	/**
	 * @return Returns the className.
	 */
	public String getClassName() {
		return className;
	}

	/**
	 * @param classGuid The classGuid to set.
	 */
	public void setClassGuid(String classGuid) {
		this.classGuid = classGuid;
	}

	/**
	 * @return Returns the classGuid.
	 */
	public String getClassGuid() {
		return classGuid;
	}

	
	
}
