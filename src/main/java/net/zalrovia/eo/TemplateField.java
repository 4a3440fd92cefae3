/*
 * Serializable bean describing one field placed on a template form: its ids, display name, form
 * control type and name, aliases, validation rule, display order and print setting. Most string
 * setters replace null with an empty string. Some setters also derive flags: the control type and
 * fill method can switch off compiling of the validation rule, the assistant alias can mark a
 * system alias, and the code-item number sets a boolean. A second group of methods gathers HTML
 * fragments around and inside the field's control.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class TemplateField implements Serializable{
	private static final long serialVersionUID = -1L;
	
	private int temp_Id;			//模板ID
	private int id; 				//字段id
	private int field_Id; 			//字段id
	private int addField_Id; 		//附加字段ID
	private String disChinaName; 	//字段中文名称
	private String formCtrltype; 	//表单控制类型
	private String formCtrlName; 	//表单控制名称
	private String fieldAlias; 		//字段别名
	private char useMethod; 		//填写方式
	private String operator; 		//校验规则
	private int isMustInput; 		//是否必填
	private int isParameter; 		//是否参数
	private int codeItem; 			//是否编码项(0 - 非编码项, 1 - 编码项)
	private boolean isCodeItem;		//是否编码项(true - 是编码项, false - 不是编码项)
	private String fieldType;  		//字段类型
	private String assisAlias;  	//辅助别名
	private String addFieldAlias; 	//增值别名
	private String displayStyle;  	//显示类型
	private String example; 		//填写示例
	private String roleId;  		//角色ID
	private int displayOrder; 		//显示顺序
	private String printCell; 		//打印设置
	private boolean isSystemAlias = false;//是否应用系统级别的保留关键字
	/**
	 * Starts true and is only ever cleared by setFormCtrlType or setUseMethod; only
	 * setNeedCompileValid can restore it, so calling that last overrides what those setters
	 * decided.
	 */
	private boolean isNeedCompileValid = true;// 用来标明是否需要编译校验规则(true - 需要用编译程序处理, false - 不需要编译处理)
	
	private String eventString = null;//JS事件
	private int    insertEvent = 0;//是否插入JS事件

	public int getTemp_Id() {
		return temp_Id;
	}
	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	
	public int  getField_Id() {
		return field_Id;
	}
	public void setField_Id(int field_Id) {
		this.field_Id = field_Id;
	}
	
	public int getAddField_Id() {
		return addField_Id;
	}
	public void setAddField_Id(int add_Field_Id) {
		this.addField_Id = add_Field_Id;
	}
	
	public String getDisChinaName() {
		return disChinaName;
	}
	public void setDisChinaName(String disChinaName) {
		// Like most string setters here this stores an empty string for null, so the getter
		// returns null only if the setter never ran.
		this.disChinaName = disChinaName==null?"":disChinaName;
	}
	
	public String getFormCtrlType() {
		return formCtrltype;
	}
	public void setFormCtrlType(String formCtrltype) {
		this.formCtrltype = formCtrltype==null?"":formCtrltype;
		// A suffix match, so a type such as input_hidden also turns compiling off; a later call
		// with another type does not turn it back on.
		if( this.formCtrltype.endsWith("hidden") || this.formCtrltype.endsWith("file") )
			this.isNeedCompileValid = false;
	}
	
	public String getFormCtrlName() {
		return formCtrlName;
	}
	private String validCtrlName = null ;
	public void setValidCtrlName(String validCtrlName){
		this.validCtrlName = validCtrlName ;
	}
	public String getValidCtrlName(){
		// Falls back to the form control name while no separate validation name is set; passing
		// null to setValidCtrlName restores this fallback.
		return validCtrlName==null? this.formCtrlName : this.validCtrlName ;
	}
	public void setFormCtrlName(String formCtrlName) {
		this.formCtrlName = formCtrlName==null?"":formCtrlName;
	}
	
	public String getFieldAlias() {
		return fieldAlias;
	}
	public void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias==null?"":fieldAlias;
	}
	
	public char getUseMethod() {
		return useMethod;
	}
	public void setUseMethod(char useMethod) {
		this.useMethod = useMethod;
		// The character '1' is compared, not the number 1.
		if( this.useMethod == '1' )
			this.isNeedCompileValid = false;
	}
	
	public String getOperator() {
		return operator;
	}
	public void setOperator(String operator) {
		this.operator = operator==null?"":operator;		
	}
	
	public int getIsMustInput() {
		return isMustInput;
	}
	public void setIsMustInput(int isMustInput) {
		this.isMustInput = isMustInput;
	}
	
	public int getIsParameter() {
		return isParameter;
	}
	public void setIsParameter(int isParameter) {
		this.isParameter = isParameter;
	}
	
	public int getCodeItem() {
		return codeItem;
	}
	public void setIsCodeItem(int codeItem) {
		this.codeItem = codeItem;
		// Only the value 1 sets the flag; 2, for example, leaves isCodeItem false while
		// getCodeItem still returns 2.
		this.isCodeItem = (this.codeItem==1)?true:false ;
	}

	public String getAssisAlias() {
		return assisAlias;
	}
	public void setAssisAlias(String assisAlias){
		this.assisAlias = assisAlias==null?"":assisAlias; //别名
		// The alias must both start with $sys and contain a dot, e.g. $sys.user; the flag is never
		// reset, so a later ordinary alias leaves it true.
		if( this.assisAlias.indexOf(".") != -1 && this.assisAlias.startsWith("$sys"))
			this.isSystemAlias = true ;
	}
	public boolean isSystemCode(){
		return this.isSystemAlias ;
	}
	public String getDisplayStyle() {
		return displayStyle;
	}
	public void setDisplayStyle(String displayStyle) {
		this.displayStyle = displayStyle==null?"":displayStyle;
	}
	
	
	public String getExample() {
		return example;
	}
	public void setExample(String example) {
		this.example = example==null?"":example;
	}
	
	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId==null?"":roleId;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}
	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	public void setAddFieldAlias(String addFieldAlias){
		this.addFieldAlias = addFieldAlias == null? "" : addFieldAlias  ;
	}
	public String getAddFieldAlias(){
		return this.addFieldAlias ;
	}
	public boolean isCodeItem() {
		return isCodeItem;
	}
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType==null ? "" : fieldType ;
	}
	public String getFieldType() {
		return this.fieldType ;
	}
	public String getPrintCell() {
		return printCell;
	}
	public void setPrintCell(String printCell) {
		this.printCell = printCell==null ? "" : printCell ;
	}
	public void setNeedCompileValid(boolean isNeedCompileValid) {
		this.isNeedCompileValid = isNeedCompileValid;
	}
	public boolean isNeedCompileValid() {
		return isNeedCompileValid;
	}
	
	public void setEventString(String eventString) {
		this.eventString = eventString;
	}
	public String getEventString(){
		// The setter keeps null as given, so the empty-string substitution happens here.
		return this.eventString==null? "":this.eventString;
	}
	public void setInsertEvent(int insertEvent) {
		this.insertEvent = insertEvent;
	}
	public int getInsertEvent() {
		return insertEvent;
	}
	
	//-------------------------------处理组件问题--------------------
	
	private String prefixHtml = "" ; 
	public void addPrefixHtml(String prefixHtml){
		// Null and empty fragments are ignored; others append in call order, so adding a then b
		// yields ab. The prefix starts as an empty string, unlike the suffix.
		if( prefixHtml == null || "".equals(prefixHtml) )
			return ;
		if( this.prefixHtml == null ){
			this.prefixHtml  = prefixHtml;
		}else{
			this.prefixHtml += prefixHtml ;	
		}
	}
	
	public String getPrefixHtml(){
		return this.prefixHtml ;
	}
	
	/**
	 * Starts null, so getSuffixHtml returns null until a non-empty fragment has been added.
	 */
	private String suffixHtml = null ;
	public void addSuffixHtml(String suffixHtml){
		if( suffixHtml == null || "".equals(suffixHtml) )
			return ;
		if( this.suffixHtml == null ){
			this.suffixHtml  = suffixHtml ;
		}else{
			this.suffixHtml += suffixHtml;
		}
	}
	
	public String getSuffixHtml(){
		return suffixHtml ;
	}
	
	private String middleHtml = null ; 
	/**
	 * Prepends rather than appends: inserting a then b gives ba.
	 */
	public void insertMiddleHtml(String html){
		if( this.middleHtml == null ){
			this.middleHtml = html;
		}else{
			this.middleHtml = html + this.middleHtml ;
		}
	}
	
	/**
	 * Replaces everything gathered by insertMiddleHtml, null included.
	 */
	public void setMiddleHtml(String middleHtml){
		this.middleHtml = middleHtml ;
	}
	
	public String getMiddleHtml(){
		return this.middleHtml ;
	}
	
}
