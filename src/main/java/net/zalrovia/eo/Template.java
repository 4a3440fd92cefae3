/*
 * Serializable record of one page template. It holds the template's id, folder, name and access
 * method, its raw and compiled content, and its data retrieval and add rules. It also holds
 * component, variable and parameter definitions, an access condition, a formula, a role, a row
 * right and the owning application. Flags cover entry, login, caching and data binding. Every
 * member is a plain get/set pair with no checks.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
*	模板编号、模板名称、模板方法、模板内容、数据获取规则、组件定义、变量定义、输入参数、访问条件
*	、addDataRetrRule、isEntrance、submitTarget、formular、itemTypePosition、compileContent
*/

public class Template implements Serializable {
   	/**
   	 * String fields start as "" and int fields as 0, so a new template returns empty text rather
   	 * than null from most getters. rowRight is the only string that starts null.
   	 */
   	private int temp_Id=0;					//模板编号
		private int class_Id=0;					//模板卷宗编号
		private String templateName="";				//模板名称
		private String accessMethod="";					//模板方法
		/**
		 * Both content arrays start null. Their setters keep the caller's array reference, not a
		 * copy, so later writes to that array show through getHtmlContent and getCompileContent.
		 */
		private byte[] htmlContent=null;						//模板内容
		private String dataRetrRule="";				//数据获取规则
		private String componentDefine="";					//组件定义
		private String variableDefine="";					//变量定义
		private String inputParameter="";					//输入参数
		private String accessCondition="";					//访问条件
		private int status=0 ;					//状态
		private String addDataRetrRule="";				//添加数据获取规则
		private int isEntrance=0;						//是否是入口模板
		private String submitTarget="";					//默认提交路径
		private String formular="";						//计算公式
		private int itemTypePosition=0;				//项目参数位置( 0添加,2修改,4提交,6输出 )	
		private byte[] compileContent=null;					//编译后模板内容
		private String roleId="";						//模板的角色类别
    private String rowRight;
    private String appName="";							//所属的应用
    /**
     * The login flag is an int starting at 0, while data binding is a boolean starting true. A new
     * template therefore binds data unless setDataBinding(false) is called.
     */
    private int isNeedLogin = 0;						//是否需要登录
    /**
     * Starts at 0; the setter accepts any int, including negative values.
     */
    private int cacheTime = 0;
    private boolean isDataBinding = true;						//是否需要数据绑定

    public void setCacheTime(int cacheTime) {
		this.cacheTime = cacheTime;
	}
	public int getCacheTime() {
		return cacheTime;
	}
	public void setTemplateName( String templateName ){
   		this.templateName = templateName;
   	}
   	public String getTemplateName(){
   		return templateName;
   }   
   public void setAccessMethod( String accessMethod ){
   		this.accessMethod = accessMethod;
   	}
   	public String getAccessMethod(){
   		return accessMethod;
   }
	public void setDataRetrRule( String dataRetrRule  ){
		this.dataRetrRule = dataRetrRule;
	}
	public String getDataRetrRule(){
   		return dataRetrRule;
   }
   public void setComponentDefine( String componentDefine ){
   		this.componentDefine = componentDefine;
   	}
   	public String getComponentDefine(){
   		return componentDefine;
   }
   	public void setVariableDefine( String variableDefine ){
   		this.variableDefine = variableDefine;
   	}
   	public String getVariableDefine(){
   		return variableDefine;
   	}
	  public void setInputParameter( String inputParameter ){
   		this.inputParameter = inputParameter;
   	}
   	public String getInputParameter(){
   		return inputParameter;
   }
   public void setAccessCondition( String accessCondition ){
   		this.accessCondition = accessCondition;
   	}
   	public String getAccessCondition(){
   		return accessCondition;
   }
	public void setAddDataRetrRule( String addDataRetrRule ){
   		this.addDataRetrRule = addDataRetrRule;
   	}
   	public String getAddDataRetrRule(){
   		return addDataRetrRule;
   }
   	public void setSubmitTarget( String submitTarget ){
   		this.submitTarget = submitTarget;
   	}
   	public String getSubmitTarget(){
   		return submitTarget;
   }
   	public void setFormular( String formular ){
   		this.formular = formular;
   	}
   	public String getFormular(){
   		return formular;
   }
   
   public void setRoleId( String roleId ){
   		this.roleId = roleId;
   	}
   	public String getRoleId(){
   		return roleId;
   }
   public void setAppName(String appName ){
    this.appName=appName;
   }
   public String getAppName() {
    return appName;
   } 
   public void setHtmlContent( byte[] content ){
   	this.htmlContent = content;
   }
   public byte[] getHtmlContent(){
	   return htmlContent;
   }
   public void setCompileContent( byte[] content ){
   	this.compileContent = content;
   }
   public byte[] getCompileContent(){
	   return compileContent;
   }
   public void setIsNeedLogin(int isNeedLogin ){
    this.isNeedLogin=isNeedLogin;
   }
   public int getIsNeedLogin() {
    return this.isNeedLogin;
   } 
   public void setTemp_Id( int temp_Id ){
   	this.temp_Id = temp_Id;
   }
   public int getTemp_Id(){
	   return temp_Id;
   }
   /**
    * Stored exactly as given; the setter does not limit the value to the position codes 0, 2, 4
    * and 6 listed on the field.
    */
   public void setItemTypePosition( int itemTypePosition ){
   		this.itemTypePosition = itemTypePosition;
   	}
   	public int getItemTypePosition(){
   		return itemTypePosition;
   }
     	public void setIsEntrance( int isEntrance ){
   		this.isEntrance = isEntrance;
   	}
   	public int getIsEntrance(){
   		return isEntrance;
   }
   public void setStatus(int status){
	   this.status = status;
   }
   public int getStatus(){
	   return status;
   }
   public void setClass_Id(int class_Id){
	   this.class_Id = class_Id;
   }
   public int getClass_Id(){
	   return class_Id;
   }
   
   public String getRowRight() {
		return rowRight;
	}

	public void setRowRight(String rowRight) {
		this.rowRight = rowRight;
	}
	public void setDataBinding(boolean isDataBinding){
		this.isDataBinding = isDataBinding;
	}
	public boolean isDataBinding(){
		return isDataBinding;
	}
	
}
