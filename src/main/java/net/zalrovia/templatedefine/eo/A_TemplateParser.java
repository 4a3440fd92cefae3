/*
 * Holds one form template: its HTML split into header, body and bottom, its field and component
 * definitions, and the settings for rendering it. From these it builds page fragments for
 * subclasses: validation and include scripts, a data-island tag, image-field scripts and a
 * setStatus script for field formulas. dowWithTemplateField rewrites each form control carrying a
 * dataFld attribute into server-side markup with <% %> value and permission expressions. It then
 * turns permit blocks into if blocks. Fields (via add) and any fieldPermission entries must be in
 * place before the rewrite runs. dynamicHeader, compileVaraibales and alertMessage are shared
 * across calls on the same instance.
 */
package net.zalrovia.templatedefine.eo;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.Configuration;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

public abstract class A_TemplateParser implements Serializable{
	/**
	 * Read once when the class loads and appended to the include-script file names in
	 * getDynamicHeader, e.g. "sinc/validInput" + _language + ".js".
	 */
	private static String _language = Configuration.getInstance().getLanguage();
	protected static final String FIXED_ELEMENT_TEXTAREA = "textarea";
	protected static final String FIXED_ELEMENT_SELECT = "select";
	protected static final String FIXED_ELEMENT_SPAN = "span";
	protected static final String INPUT_ELEMENT = "input";
	protected static final String PERMIT_TAG = "permit";
	/**
	 * String codes stored in editType; getDynamicHeader and appendHtmlAttribute test them with
	 * equals.
	 */
	public static final String EDIT_TYPE_ADD = "0";
	public static final String EDIT_TYPE_UPDATE = "1";
	public static final String EDIT_TYPE_DELETE = "2";
	/*
	 * 传递数据的绑定字符串
	 */
	public static final String BINDSTRING = "@#@@#@";
	/*
	 * 文件字段绑定JS的jsp
	 */
	public static final String INIT_IMG_JSP_URL = "getimagejs.jsp";
	/**
	 * 是否是单个库操作
	 */
	protected boolean single = true;
	/**
	 *验证输入合法性函数名称
	 */
	protected static final String VALID_FUNCTION_NAME = "validInput";
	/**
	 * 页面生成functionScript
	 */
	protected StringBuffer functionScript = new StringBuffer();
	/**
	 * 表单模板ID
	 */
	protected int temp_Id;
	/**
	 * 表单模板名称
	 */
	protected String templateName = "";
	/**
	 * 模板字段定义信息
	 */
	protected Vector fields = new Vector();
	/**
	 * 模板文件字段定义信息
	 */
	protected Vector bolbFields = new Vector();
	/**
	 * Non-file fields keyed by form control name, filled by add; getFieldByName looks here before
	 * the file fields, and a repeated name keeps only the last field.
	 */
	protected Hashtable itemFields = new Hashtable();
	/**
	 * 获取界面中所定义的组件
	 */
	protected Hashtable components = new Hashtable();
	/**
	 * HTML模板体(原始页面中除HTML头尾外的部分)
	 */
	protected String htmlBody = "";
	/**
	 * 模板数据获取规则
	 */
	protected String dataRetrRule = "";
	/**
	 * 模板增加记录时的数据获取规则
	 */
	protected String addDataRetrRule = "";
	/**
	 * HTML头 应该保证和<BODY>标记相连
	 */
	protected String htmlHeader = "";
	/**
	 * HTML尾 应该保证和</BODY>相连
	 */
	protected String htmlBottom = "";
	/**
	 * 模板访问方法
	 */
	protected char accessMethod = ' ';
	/**
	 * 模板访问权限定义(使用if语句定义)
	 */
	protected String accessCondition = "";
	/**
	 * 数据处理时传递的查询字串
	 */
	protected String queryString = "";
	/**
	 * 数据类型0-添加，1-编辑，2-删除
	 */
	protected String editType = EDIT_TYPE_ADD;
	/**
	 * 是否上传文件，通过控件方式
	 */
	protected boolean isUpload = false;
	/**
	 * 是否是起始节点
	 */
	protected boolean isEntrance = false;
	/**
	 * 完成解析的页面内容
	 */
	protected String parserHtmlContent = null;
	/**
	 * 模板生成动态HEADER
	 */
	protected DynamicHeader dynamicHeader = null;
	/**
	 * 提交表单或页面对象(form的target)
	 */
	protected String submitTarget ;
	/**
	 * 模板定义的计算公式
	 */
	protected String formular = "";
	/**
	 * Raw component text parsed by setComponentDefine; when non-blank, getOtherValidFunction also
	 * emits the other_ValidForSetting check.
	 */
	private String componentDefine ;
	protected String inputParameter ;
	private String appName ;
	private String roleId ;
	private boolean isNeedLogin ;
	private String variableDefine ;
	/**
	 * Counts non-file fields whose add alias is non-blank; in add mode getDynamicHeader emits the
	 * getresultforadd.jsp data island only when this is above zero.
	 */
	private int addFieldCount = 0;
	/*
	 * 表单字段控件权限值
	 */
	HashMap fieldPermission = null;
	/*
	 * 是否启用数据绑定
	 */
	protected boolean isDataBinding = Configuration.getInstance().isDataBind();
	/*
	 * 模板编译时使用到的变量
	 */
	protected HashMap compileVaraibales = new HashMap();
	
	/**
	 * Set by compileComponent and returned by getComplieComponent; null until compileComponent
	 * runs.
	 */
	protected ComplieComponent cm = null;
	private String enterAction = null; 

	protected A_TemplateParser() {
		super();
	}
	/**
	 * Values collected while compiling this template, such as "tempId" from setTemp_Id and the
	 * "_pageprint_" marker from getDynamicHeader.
	 */
	public HashMap getCompileVaraibales ()
	{
		return this.compileVaraibales;
	}
	public String getParserHtmlContent(){
		return parserHtmlContent;
	}
	public void setSingle(boolean single){
		this.single = single;
	}
	/**
	 * Stores the three parts as given; unlike setHtmlHeader and setHtmlBottom, a null part is not
	 * replaced by "".
	 */
	protected A_TemplateParser(String htmlHeader, String htmlBody, String htmlBottom){
		this.htmlHeader = htmlHeader;
		this.htmlBody = htmlBody;
		this.htmlBottom = htmlBottom;
	}
	/*
	 * 将模板转换为可执行代码
	 */
	public abstract String generateHTML(String contextPath ) throws Exception;
	
	/**
	 * Builds the ComplieComponent with this parser as its source, so fields and components should
	 * be loaded first.
	 */
	protected void compileComponent() throws Exception{
		 cm = new ComplieComponent(this);
		
	}
	/*
	 * 获取定义字段数量
	 */
	public int length(){
		return fields.size();
	}
	public String getHtmlBody() {
		return htmlBody;
	}

	public String getEditType(){
		return editType;
	}
	protected void setHtmlBody(String htmlBody) {
		this.htmlBody = htmlBody;
	}
	/**
	 * Components are keyed by their HTML element; one with a null or empty element is dropped, and
	 * a repeated element replaces the earlier entry.
	 */
	private void addComponent(ComponentData component){
		if(component.getHtmlElement()!=null&&!component.getHtmlElement().equals(""))
			components.put(component.getHtmlElement(),component);
	}
	public int getComponentSize(){
		return components.size();
	}
	public Enumeration getComponentNames(){
		return components.keys();
	}
	public ComponentData getComponent(String name){
		return (ComponentData)components.get(name);
	}
	private String htmlContent = null ;
	public String getOriginalHTML(){
		return htmlContent;
	}
	/**
	 * Splits the page case-insensitively at the first "<body" and the last "</body>". The body
	 * keeps both markers, and x2+7 steps past the seven characters of "</body>". Example:
	 * "<html><body>x</body></html>" gives x1=6 and x2=13, so header "<html>", body
	 * "<body>x</body>" and bottom "</html>". Blank input returns before anything is stored. A
	 * missing marker prints a message after htmlContent is stored but leaves header, body and
	 * bottom unchanged.
	 */
	public void setHtmlContent(String htmlContent)
	{
		int x1 = -1;
		int x2 = -1;
		if(htmlContent==null||htmlContent.trim().equals("")) return ;
		this.htmlContent = htmlContent;
		x1 = htmlContent.toLowerCase().indexOf("<body");
		if(x1<0)
		{
			System.out.println("模板中缺少HTML的<body标记");
			return;
		}
		x2 = htmlContent.toLowerCase().lastIndexOf("</body>");
		if(x2<0)
		{
			System.out.println("模板中缺少HTML的</body>"+"标记");
			return;
		}
		this.setHtmlHeader(htmlContent.substring(0,x1));
		this.setHtmlBody(htmlContent.substring(x1,x2+7));
		this.setHtmlBottom(htmlContent.substring(x2+7));
	}
	/**
	 * Appends the setStatus formula script after the template's own bottom, so it lands after
	 * </body>.
	 */
	public String getHtmlBottom(String contextPath) {
		
		return htmlBottom + generateItemFormular();
	}
	protected void setHtmlBottom(String htmlBottom) {
		if(htmlBottom==null)
			this.htmlBottom = "";
		else
			this.htmlBottom = htmlBottom;
	}
	public String getDataRetrRule() {
		return dataRetrRule;
	}
	public void setDataRetrRule(String dataRetrRule) {
		this.dataRetrRule = dataRetrRule;
	}
	/**
	 * File-type fields go only to bolbFields, so length(), get and itemFields cover non-file
	 * fields alone. A file field with use method '2' turns isUpload on, and nothing here turns it
	 * back off.
	 */
	public void add(TemplateField aField){
		if(aField.getFormCtrlType().equals("file")){
			bolbFields.add(aField) ;
			if(!this.isUpload&&aField.getUseMethod() == '2')
				this.isUpload = true ;
			return ;
		}
		if(aField.getAddFieldAlias()!=null&&aField.getAddFieldAlias().trim().length()>0)
			addFieldCount ++;
		itemFields.put(aField.getFormCtrlName(), aField);
		fields.add(aField);
		return ;
	}
	public int fileLength(){
		return bolbFields.size();
	}
	public TemplateField getFileField(int index){
		return (TemplateField) bolbFields.get(index);
	}
	/**
	 * Linear scan of the file fields returning the first one whose control name matches, or null.
	 */
	public TemplateField getFileFieldByName(String formCtrlName){
		for(int i=0;i<bolbFields.size();i++)
			if(((TemplateField)bolbFields.get(i)).getFormCtrlName().equals(formCtrlName)) 
				return (TemplateField)bolbFields.get(i);
		return null;
	}
	public TemplateField get(int index) {
		return (TemplateField) fields.get(index);
	}
	/**
	 * Regular fields take precedence over file fields with the same control name.
	 */
	public TemplateField getFieldByName(String formCtrlName) {
		TemplateField _t = (TemplateField)itemFields.get(formCtrlName);
		if(_t!=null) return _t;
		return this.getFileFieldByName(formCtrlName);
	}
	public int getTemp_Id() {
		return temp_Id;
	}
	public void setTemp_Id(int temp_Id) {
		this.temp_Id = temp_Id;
		// Also records the id in compileVaraibales as "tempId", so the map stays in step with the
		// field.
		compileVaraibales.put("tempId",new Integer(this.temp_Id));
	}
	public String getTemplateName() {
		return templateName;
	}
	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}
	public char getAccessMethod() {
		return accessMethod;
	}
	public void setAccessMethod(String accessMethod) {
		// Only the first character is kept; an empty string throws StringIndexOutOfBoundsException
		// and null throws NullPointerException.
		this.accessMethod = accessMethod.charAt(0);

	}
	/*
	 * 获取Html的头
	 */
	public String getHtmlHeader(String contextPath) {
		return  htmlHeader;
	}
	protected void setHtmlHeader(String htmlHeader) {
		if(htmlHeader==null)
			this.htmlHeader = "";
		else
			this.htmlHeader = htmlHeader;
	}
	public String getAccessCondition() {
		return accessCondition;
	}
	/*
	 * 设置数据类型0-添加，1-编辑，2-删除
	 */
	public abstract void setEditType(int editType);
	/*
	 * 设置数据的参数信息
	 */
	public void setQueryString(String queryString){
		this.queryString = queryString ;
	}
	public void setAccessCondition(String accessCondition) {
		this.accessCondition = accessCondition == null ? "" : accessCondition;
	}
	public String getFormular() {
		return formular;
	}
	public void setFormular(String formular) {
		this.formular = formular == null ? "" : formular;
	}
	/**
	 * 获取explorer页面需要显示的中间部分数据
	 */
	protected abstract String getMiddleHtml();
	/**
	 * Builds the script block placed around the middle HTML. When there are fields and data
	 * binding is on, an XML data island named bind_<temp_Id> is prepared. Update mode points it at
	 * getresult.jsp; add mode points it at getresultforadd.jsp only if some field has an add
	 * alias. Example: temp_Id 12 and queryString "a=1" in update mode give
	 * src="getresult.jsp?temp_Id=12&querystring=a=1".
	 */
	protected String getDynamicHeader(String contextPath){
		String systemRequireScript = "";
		String validInputScript = "";
		String strQueryString = "";
		String getResultXmlUrl = "";
		if(queryString!=null&&!queryString.equals(""))
			strQueryString = "&querystring="+queryString;
		if(length()>0&&isDataBinding){
			if(editType.equals(EDIT_TYPE_UPDATE)){
				getResultXmlUrl = "<xml id =\""+"bind_"+temp_Id+"\" src=\""+"getresult.jsp?temp_Id="+temp_Id+strQueryString+"\"></xml>\r\n";
			}
			else if(editType.equals(EDIT_TYPE_ADD)&&this.addFieldCount>0){
				getResultXmlUrl = "<xml id =\""+"bind_"+temp_Id+"\" src=\""+"getresultforadd.jsp?temp_Id="+temp_Id+strQueryString+"\"></xml>\r\n";				
			}
		}
		// View mode returns before dynamicHeader is created, so the page gets neither scripts nor
		// the data island.
		if(accessMethod == 'v') //查看数据时候不输出脚本
		{
			return getMiddleHtml();
		}
		// Created once and reused by getValidScript, so the contextPath of whichever call comes
		// first is the one it keeps.
		if(dynamicHeader==null)
			dynamicHeader = new DynamicHeader(temp_Id, contextPath,this);
		if(this.single)
		{
			
			// Wraps the field checks from DynamicHeader in a validInput(mv_) function. The
			// function then calls a page-level other_Valid if one is defined, and any exception it
			// throws is alerted and counted as a failure. Only single mode emits this function.
			validInputScript = dynamicHeader.getInputValidScript();
			validInputScript = 						
			"<script language=\"javascript\">\r\n" +
			"<!--\r\n"+ 
			dynamicHeader.getUserDefineFunction()+
			"function " +VALID_FUNCTION_NAME+ "(" + "mv_"+ ")" + "\r\n"+
			"{\r\n"+
			validInputScript + 
			"    try\r\n    {\r\n        if(typeof(other_Valid) == \"function\" && !other_Valid()) return false;\r\n    }\r\n    catch(e){alert(\"other_Valid error:\" + e);return false}\r\n" +
			getOtherValidFunction()+
			"    return true;\r\n"+
			"}\r\n"+
			"//-->\r\n"+
			"</script>\r\n" ;
		}
		// Single mode adds the language-specific input-assistance and validation includes plus any
		// user includes from DynamicHeader.
		if(this.single)
			  systemRequireScript += 
			  		"<script language=\"javascript\" src=\"sinc/inputassistance"+ _language + ".js\"></script>\r\n"+
			  		"<script language=\"JavaScript\" src=\"sinc/validInput"+_language+".js\"></script>\r\n"+
			  		dynamicHeader.getUserIncludeScript();
		//页面包含打印函数时引入打印js
		if(this.single&&htmlBody.indexOf("_doPrint()")!=-1&&!compileVaraibales.containsKey("_pageprint_"))
		{
			systemRequireScript+="<script language=\"javascript\" src=\"sinc/pageprint.js\"></script>\r\n";
			compileVaraibales.put("_pageprint_", "_pageprint_");
		}
		// Single mode returns includes, middle HTML, validation, data island and assist data in
		// that order; otherwise only the data island and assist data are returned.
		return this.single ? systemRequireScript+getMiddleHtml()+validInputScript +getResultXmlUrl + dynamicHeader.getAssisInputData() :
							getResultXmlUrl+dynamicHeader.getAssisInputData();
	}
	/**
	 * Adds a guarded call to other_ValidForSetting only when componentDefine is non-blank,
	 * matching the component settings that setComponentDefine loaded.
	 */
	protected String getOtherValidFunction()
	{
		if(!StringTools.isBlankStr(componentDefine))
			return "    try\r\n    {\r\n        if(typeof(other_ValidForSetting) == \"function\" && !other_ValidForSetting()) return false;\r\n    }\r\n    catch(e){alert(\"other_ValidForSetting error:\" + e);return false;}\r\n";
		else
			return "";
	}
	/*
	 * 获取是否通过校验的标志
	 */
	public String getValidScript(String contextPath) {
		if(dynamicHeader==null)
			dynamicHeader = new DynamicHeader(temp_Id, contextPath,this);
		return dynamicHeader.getInputValidScript();
	}
	/*
	 * 设置增加记录时的数据获取规则
	 */
	public void setAddDataRetrRule(String addDataRetrRule) {
		if(addDataRetrRule==null) this.addDataRetrRule = "";
		else this.addDataRetrRule = addDataRetrRule;
	}
	/**
	 * Only 1 sets the flag; any other value leaves the current value as it is rather than clearing
	 * it.
	 */
	public void setIsEntrance(int intEntrance){
		if(intEntrance == 1)
			isEntrance = true;
	}
	public boolean isEntrance(){
		return isEntrance;
	}
	/*
	 * 提交表单或所在页面的对象
	 */
	public String getSubmitTarget(){
		return submitTarget;
	}
	public void setSubmitTarget(String submitTarget){
		this.submitTarget = submitTarget == null ? "":submitTarget;
	}
	
	protected String generateImage(String contextPath){
	
		String chgImgScript = "";
		String initImgScriptUrl ="";
		String formCtrlName = "";
		String strOperateScript = "<SCRIPT LANGUAGE=\"JavaScript\" src=\"sinc/picButtonScript.js\">\r\n</SCRIPT>";	
		//查找图片字段
		for(int i=0; i<this.fileLength();i++){
			formCtrlName=this.getFileField(i).getFormCtrlName();
			// The escaped quotes (\") are there because this markup ends up inside a JavaScript
			// double-quoted string in the generated outerHTML assignment.
			String picButton = "<a title=\\\"前进\\\" style=\\\"cursor:pointer\\\" onclick=\\\"picForward('"+formCtrlName+"')\\\">→</a>&nbsp;&nbsp;"+
							   "<a title=\\\"后退\\\" style=\\\"cursor:pointer\\\" onclick=\\\"picBackward('"+formCtrlName+"')\\\">←</a>";
			
			// The tag is split as "<SCR"+"IPT" so that the written text holds no literal script
			// tag, which would otherwise close the inline block that document.write sits in. The
			// loader URL passes the query string, the field alias and the control name as imageid.
			initImgScriptUrl ="\"<SCR\"+\"IPT LANGUAGE=\\\"JavaScript\\\" src=\\\""+INIT_IMG_JSP_URL+"?querystring="+this.queryString+"&fieldalias="+this.getFileField(i).getFieldAlias()+"&imageid="+formCtrlName+"\\\">\\r\\n</SCR\"+\"IPT>\"";
			// At run time, only a control whose fType is "image" is swapped for a table holding an
			// img with the same id and forward/back links. Double quotes are stripped from the
			// display style because it sits inside a double-quoted string.
			chgImgScript += "if(document.all[\"" + formCtrlName + "\"].fType == \"image\")\r\n{\r\n";
			chgImgScript += "    document.all[\""+formCtrlName+"\"].outerHTML = \"<table cellpadding=0 cellspacing=0 id=\\\"tab_"+formCtrlName+"\\\"><tr><td align=\\\"center\\\"><img src=\\\"\\\" id=\\\""+formCtrlName+"\\\""+this.getFileField(i).getDisplayStyle().replaceAll("\"", "")+"><br>"+picButton+"</td></tr></table>\";\r\n" ;
			chgImgScript += "    document.write("+initImgScriptUrl+");\r\n}\r\n";
		}
		
		if(chgImgScript.length()>0){		
			chgImgScript = "\r\n" + strOperateScript + 
							"\r\n<Script language=\"JavaScript\">\r\n"+
							"<!--\r\n" +
							chgImgScript +
							"//-->\r\n"+
							"</Script>\r\n";
		}
		
		return chgImgScript;
	}
	/*
	 * 处理上传文件,由子类实现
	 */
	protected abstract void doWithUpLoad(StringBuffer content);
	/*
	 * 生成字段级计算公式的相关脚本
	 */
	protected String generateItemFormular() {
		TemplateField theField = null;
		String[] arrFormular = null ;
		StringBuffer formularBuf = new StringBuffer();
		String fdElement = "";
		String fdFormular = "";
		String interpretation = "";
		int pos = 0;
		if(getFormular().trim().equals(""))
			return "";
		//处理计算公式，将编号的元素替换成实际对象
		formular = formular.replaceAll("\r","");
		arrFormular = getFormular().split("\n");
		for(int i=0;i<arrFormular.length;i++){
			pos = arrFormular[i].indexOf("=");
			if(pos==-1) continue;
			fdElement = arrFormular[i].substring(0,pos).trim();
			if(fdElement.startsWith("FD[")&&fdElement.endsWith("]")){
				fdElement = fdElement.substring(3,fdElement.length()-1);
			}
			else continue;
			//如果不是标准类型的字段,则跳过
			theField = getFieldByName(fdElement);
			if(theField==null) continue;
			if(!(theField.getFormCtrlType().equals("hidden") || theField.getFormCtrlType().equals("text") || theField.getFormCtrlType().equals("textarea")))
				continue;
			// 当非代码项同时类型为复选框或单选框不予处理
			if(!theField.isCodeItem()&&theField.getFormCtrlType().equals("checkbox")) continue;
			if(!theField.isCodeItem()&&theField.getFormCtrlType().equals("radio")) continue;
			fdFormular = arrFormular[i].substring(pos+1);
			// Type 0 resolves each reference to its displayed value. Example:
			// "FD[total]=FD[a]+FD[b]" with text fields gives
			// "toFloat(document.all['a'].value)+toFloat(document.all['b'].value)".
			interpretation = getRightFormular(fdFormular,0);
			if(interpretation.equals("")) continue;
			// A control with an empty type is driven through innerText; the current text is saved
			// before the expression is set and written back after dataFld is cleared.
			if(theField.getFormCtrlType().equals("")){
				//如果是统计字段,在页面下方增加执行设置
				if(formularBuf.length()>0) formularBuf.append("\r\n");
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("\"].setExpression(\"innerText\",\"");
				formularBuf.append(interpretation);
				formularBuf.append("\");\r\n");
				formularBuf.append("    strTempValue = document.all[\"");
		        formularBuf.append(fdElement);
		        formularBuf.append("\"].innerText;\r\n");
		        
		        formularBuf.append("    document.all[\"");
		        formularBuf.append(fdElement);
		        formularBuf.append("\"].dataFld = \"\");\r\n");
		        
		        //清除统计字段的数据绑定,避免值无法变化
		        formularBuf.append("    document.all[\"");
		        formularBuf.append(fdElement);
		        formularBuf.append("\"].innerText = strTempValue;");
		        
			}
			else{
				if(formularBuf.length()>0) formularBuf.append("\r\n");
				
                // The current value is saved first and written back after dataFld is cleared, so
                // removing the binding does not lose the value already shown.
                formularBuf.append("    strTempValue = document.all[\"");
               formularBuf.append(fdElement);
                formularBuf.append("\"].value;\r\n");
                
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("\"].setExpression(\"value\",\"");
				formularBuf.append(interpretation);
				formularBuf.append("\");\r\n");
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("\"].dataFld = \"\";\r\n");
				
				//清除统计字段的数据绑定,避免值无法变化
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("\"].value = strTempValue;\r\n");
			    
			}
			//表字典的代码值也应该加入公式的处理
			//需要保证下拉框不会加入此公式
			if(theField.isCodeItem()&&theField.getUseMethod()!='1'&&!theField.getFormCtrlType().equals("select"))
			{
				interpretation = getRightFormular(fdFormular,1);
				if(interpretation.equals("")) continue;
				if(formularBuf.length()>0) formularBuf.append("\r\n");
		         formularBuf.append("    strTempValue = document.all[\"");
		        formularBuf.append(fdElement);
		         formularBuf.append("_code\"].value;\r\n");
		        
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("_code\"].setExpression(\"value\",\"");
				formularBuf.append(interpretation);
				formularBuf.append("\");\r\n");
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("_code\"].dataFld = \"\";\r\n");
				formularBuf.append("    document.all[\"");
				formularBuf.append(fdElement);
				formularBuf.append("_code\"].value = strTempValue;");
			}
		}
		// The wrapper is added only when at least one line produced script, so a template without
		// usable formulas gets "".
		if(formularBuf.length()>0){
			formularBuf.insert(0,"\r\n<Script language=\"JavaScript\">\r\n<!--\r\nfunction setStatus()\r\n{\r\n    var strTempValue = \"\"\r\n");
			formularBuf.append("\r\n}\r\n");
			formularBuf.append("//-->\r\n</Script>");
		}
		return formularBuf.toString();
	}
	/*
	 * 获取计算公式相应元素的正确编码
	 * type 0:取完整数据，1：取代码项
	 */
	protected String getRightFormular(String fdFormular,int type){
		int pos1 = 0;
		int pos2 = 0;
		StringBuffer buf1 = new StringBuffer(fdFormular);
		String fdElement = "";
		boolean isValidFormular = false;
		String jsElement = "";
		boolean isCalculate = false ;
		if(fdFormular.indexOf("+")!=-1
			||fdFormular.indexOf("-")!=-1
			||fdFormular.indexOf("*")!=-1
			||fdFormular.indexOf("/")!=-1)
			isCalculate = true ;
		while(pos1!=-1){
			// The search restarts from index 0 each time; this works because the accessors that
			// replace each reference contain no "FD[" of their own.
			pos1=buf1.indexOf("FD[");
			if(pos1==-1) break;
			pos2=buf1.indexOf("]",pos1);
			if(pos2==-1){
				break;
			}
			fdElement = buf1.substring(pos1+3,pos2);
			if(isCalculate)
				jsElement = getElementValueByScript(fdElement,type,"MATH");
			else
				jsElement = getElementValueByScript(fdElement,type,"");
			if(jsElement.equals("")) return "";
			isValidFormular = true ;
			buf1.replace(pos1,pos2+1,jsElement);
			
		}
		return isValidFormular ? buf1.toString().trim() : "";
	}
	/*
	 * 计算公式是否合法
	 */
	protected boolean validFormular(String fdFormular){
		return true;
	}
	/*
	 * 返回字段对应的JS值
	 */
	protected String getElementValueByScript(String fdElement,int type,String method ){
		TemplateField theField = null;
		String elementValue = "";
		theField = getFieldByName(fdElement);
		//如果为代码且不是代码项则不处理
		if(theField==null || (!theField.isCodeItem()&&type==1) )
			return "";
		if(type==0){
			if(theField.getFormCtrlType().equals("")){
				if(method.equals("MATH"))
					elementValue= "toFloat(document.all['"+fdElement+"'].innerText)";
				else
					elementValue= "document.all['"+fdElement+"'].innerText";
			}
			else{
				if(theField.getFormCtrlType().equals("select")){
					if(method.equals("MATH"))
						elementValue = "toFloat(getSelectText(document.all['"+fdElement+"']))";
					else
						elementValue = "getSelectText(document.all['"+fdElement+"'])";
				}
				else {
					if(method.equals("MATH"))
						elementValue = "toFloat(document.all['"+fdElement+"'].value)";
					else
						elementValue = "document.all['"+fdElement+"'].value";
				}
			}
		}
		else{
			if(theField.getFormCtrlType().equals("select"))
				elementValue = "getSelectValue(document.all['"+fdElement+"'])";
			else
				elementValue = "document.all['"+fdElement+"_code'].value";
		}
		return elementValue;
	}
	/*
	 * 增加代码项的非法判断
	 */
	protected String generateItemCheckFormular(){
		return "";
	}
	/**
	 * Object.clone copies fields shallowly, so a clone shares the field vectors, maps and buffers
	 * with this instance. If the runtime class does not implement Cloneable, the exception is
	 * swallowed and null is returned.
	 */
	public Object clone(){
		try{
			
			return  super.clone();
		}
		catch(java.lang.CloneNotSupportedException e)
		{
		}
		return null;
	}
	public String getComponentDefine() {
		return componentDefine;
	}
	/**
	 * Blocks are separated by a blank line ("\r\n\r\n"). Each block holds up to four lines: name,
	 * id, HTML element and attributes. The name loses its first and last characters when longer
	 * than two, so a five-character line keeps its middle three. A missing id becomes "", and the
	 * newline placeholder in the attribute line is replaced. Components are added on top of any
	 * loaded earlier. Because the try block wraps the whole loop, an exception stops processing of
	 * the remaining blocks.
	 */
	public void setComponentDefine(String componentDefine) {
		this.componentDefine = componentDefine;
		BufferedReader br = null;
		String[] arrComponent = null ;
		String name = null;
		String id = null;
		String htmlElement =null;
		String attr = null;
		if(componentDefine!=null&&!componentDefine.trim().equals(""))
		{
			arrComponent = componentDefine.split("\r\n\r\n");
			try{
				for(int i=0;i<arrComponent.length;i++)
				{
					br = new BufferedReader(new StringReader(arrComponent[i]));
					name = br.readLine(); 
					if(name!=null&&name.length()>2) 
						name = name.substring(1,name.length()-1);
					id = br.readLine();
					if(id == null) id = "" ;
					htmlElement = br.readLine();
					attr = br.readLine();
					if(attr!=null)
						attr = attr.replaceAll("--n--e--w--l--i--n--e--","\\r\\n");
					ComponentData com = new ComponentData(name,id,htmlElement,attr);
					addComponent(com);
				}
			}catch(Exception ex){
				ex.printStackTrace();
			}
			
		}
	}
	public String getInputParameter() {
		return inputParameter;
	}
	public void setInputParameter(String inputParameter) {
		this.inputParameter = inputParameter == null ? "" :inputParameter ;
	}
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getRoleId() {
		return roleId;
	}
	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}
	public boolean isNeedLogin() {
		return isNeedLogin;
	}
	/**
	 * 1 sets true; any other value sets false.
	 */
	public void setIsNeedLogin(int intNeedLogin) {
		isNeedLogin = intNeedLogin == 1 ? true : false;
	}
	public String getVariableDefine() {
		return variableDefine;
	}
	public void setVariableDefine(String variableDefine) {
		this.variableDefine = variableDefine;
	}
	public ComplieComponent getComplieComponent ()
	{
		return this.cm;
	}
	/**
	 * 查找字段控件的结束位置
	 * 
	 * @param content
	 *            要起查找作用的内容，HTML模板体
	 * @param fieldCtrlName
	 *            字段控件名称
	 * @param pos1
	 *            字段定义out outerHTML的开始位置
	 * @return 结束位置数组[开始，结束]，若不存在结束返回-1
	 */
	protected int[] getFieldEndPosition(StringBuffer content, String fieldCtrlName,
			int pos1) {
		int[] pos = { -1, -1};
		// 是否属于字符串中
		int pos0 = pos1;
		boolean isQuote = false;
		if (pos1 == -1) return pos;
		pos1 = pos1 + fieldCtrlName.length() + 1;
		pos0 -= 1;
		char ch1 = content.charAt(pos0);
		pos1 -= 1;
		char ch2 = content.charAt(pos1);
		boolean isFind = false;
		if (ch2 != '\''&&ch2 != '"'&&ch2 != ' '&&ch2 !='>')
			return pos;
		if ((ch1 == '\'' || ch1 == '"') && ch1 != ch2)
			return pos;
		// The "name" keyword is matched case-insensitively, with optional spaces around '=' and an
		// optional opening quote.
		String _regx = new StringBuffer("(n|N)(a|A)(m|M)(e|E)\\s*=\\s*(\"|\')?")
				.append(fieldCtrlName).toString();
		if (ch1 == '\'' || ch1 == '"') pos0 -= 1;
		// The loop stops at i > 0, so a '<' at index 0 is never reached. Quote tracking here and
		// below counts double quotes only.
		for (int i = pos0; i > 0; i--) {
			ch2 = content.charAt(i);
			if (ch2 == '"') {
				if (isQuote)
					isQuote = false;
				else isQuote = true;
			}
			if (!isFind)
				if (Pattern.matches(_regx, content.substring(i, pos1))){
					isFind = true;
					pos[1] = i;
				}
			if (isFind && !isQuote) {
				if (ch2 == '<') {
					pos[0] = i;
					break;
				}
			}
		}
		if (pos[0] == -1 || pos[1] == -1)
			return pos;
		// Reused for the forward scan, which starts after any closing quote and stops at the first
		// '>' outside double quotes.
		pos[1] = -1;
		isQuote = false;
		ch2 = content.charAt(pos1);
		if (ch2 == '\'' || ch2 == '"') pos1 += 1;
		for (int i = pos1; i < content.length(); i++) {
			ch2 = content.charAt(i);
			if (ch2 == '"') {
				if (isQuote)
					isQuote = false;
				else
					isQuote = true;
			}
			if (!isQuote) {
				if(ch2 == '>'){
					pos[1] = i;
					return pos;
				}
			}
		}
		return pos;
	}
	/**
	 * Accumulates <br>-separated warnings across every compile on this instance; nothing shown
	 * here clears it.
	 */
	StringBuffer alertMessage = new StringBuffer(); //记录编译模板时所产生的信息，主要记录编译过程中发现的异常信息
	/**
	 * 对表单HTML元素进行替换处理
	 * @param content
	 * @throws Exception 
	 */
	protected void dowWithTemplateField(StringBuffer content) throws Exception{
		int customPosition = 0 ,startPos,endPos;		
		String[] values	;
		String tagName ;
		SimpleHtmlParser shp = new SimpleHtmlParser();		
		Matcher dataFld = Pattern.compile("data[Ff]ld").matcher(content); //dataFld或datafld中最前的一个
		while(dataFld.find(customPosition) && (customPosition = dataFld.start()) >1){
			if((content.charAt(customPosition-1)!=' '&&content.charAt(customPosition-1)!='\t'&&content.charAt(customPosition-1)!='\n'&&content.charAt(customPosition-1)!='\r') ||
			   (content.charAt(customPosition+7)!='='&&content.charAt(customPosition+7)!=' '&&content.charAt(customPosition+7)!='\n'&&content.charAt(customPosition+7)!='\r'))
				break;
			values = getTagName(content,customPosition);
			if(values == null){
				customPosition += 7;
				continue;
			}
			tagName = null;
			// Only these three tags are matched up to their closing tag, so their inner content is
			// replaced too; other tags, such as input, are replaced only up to their own '>'.
			if(values[0].equalsIgnoreCase(FIXED_ELEMENT_TEXTAREA)|| //textarea
			   values[0].equalsIgnoreCase(FIXED_ELEMENT_SELECT)|| //select
			   values[0].equalsIgnoreCase(FIXED_ELEMENT_SPAN))		//span	
				tagName = values[0];
			startPos = Integer.parseInt(values[1]);
			endPos = getEndPosition(content,customPosition,tagName)[0];
			try{
				ArrayList list = shp.getElementByTag(content.substring(startPos,endPos),values[0],tagName!=null);
				if(list.size()>0&&endPos>startPos)
				{
					I_HtmlNode node = (I_HtmlNode)list.get(0);						
					String customHtml = getCustomHtml(node,values[0]);
					if(customHtml!=null){							
						// Scanning resumes right after the inserted text, so markup that
						// getCustomHtml produced is not scanned again; when nothing is replaced,
						// it skips past the seven letters of "dataFld".
						content.replace(startPos,endPos,customHtml);
						customPosition = startPos + customHtml.length();
					}
					else
						customPosition += 7;
				}
				else
					customPosition += 7;
			}
			catch(Exception ex){
				// A failure on one control, for example a missing closing tag that leaves endPos
				// at -1, is logged as a warning and the scan moves on.
				customPosition += 7;
				alertMessage.append(ex.getMessage()).append("<br>");
				ex.printStackTrace();
			}
		}
		doWithPermission(content);
	}
	/**
	 * 编译过程中产生的警告信息
	 * @return
	 */
	public StringBuffer getCompileAlertMessage(){
		return this.alertMessage;
	}
	//处理控件权限
	protected void doWithPermission(StringBuffer content)throws Exception{
		int customPosition = 0 ,startPos;		
		int[] endPos;
		String[] values	;
		String tagName ;
		SimpleHtmlParser shp = new SimpleHtmlParser();		
		while((customPosition = content.indexOf("exp",customPosition))>1){
			if((content.charAt(customPosition-1)!=' '&&content.charAt(customPosition-1)!='\n'&&content.charAt(customPosition-1)!='\r') ||
			   (content.charAt(customPosition+3)!='='&&content.charAt(customPosition+3)!=' ')){
				customPosition += 4;
				continue;
			}
			values = getTagName(content,customPosition);
			if(values == null){
				customPosition += 4;
				continue;
			}
			tagName = null;
			if(values[0].equalsIgnoreCase(PERMIT_TAG))//权限定义
			{
				tagName = values[0];
				startPos = Integer.parseInt(values[1]);
				endPos = getEndPosition(content,customPosition,tagName);
				ArrayList list = shp.getElementByTag(content.substring(startPos,endPos[1]+1),values[0],tagName==null);
				if(list.size()>0&&endPos[1]>startPos)
				{
					I_HtmlNode node = (I_HtmlNode)list.get(0);		
					String ifStr = new StringBuffer("<%if(per_smartform_permit.isValidAccess(")
					.append("\""+node.getAttribute("exp")+"\")")
					.append("){%>").append(content.substring(endPos[1]+1,endPos[0]-9))//去掉"</permit>"
					.append("<%}%>").toString();
					content.replace(startPos,endPos[0],ifStr);						
					customPosition = startPos + ifStr.length();
				}
				else
					customPosition = endPos[0];
			}
			else
				customPosition += 4;
		}
	}
	/**
	 * 根据HTML标记类型获取界面控件的类型
	 * @param tagName
	 * @param type
	 * @return
	 */
	private static String getFormCtrlType(String tagName,String type){
		String _type = type != null ? type.toLowerCase():"" ;
		if(tagName.equals("span")) return "UNKNOWN"; 
		if(tagName.equalsIgnoreCase("input"))
		{
			if(StringTools.isBlankStr(_type)) return "text";
			if(_type.equals("text")) return "text";
			if(_type.equals("hidden")) return "hidden";
			if(_type.equals("password")) return "password";
			if(_type.equals("file")) return "file"; 
			if(_type.equals("checkbox")) return "checkbox"; 
			if(_type.equals("radio")) return "radio"; 
		}
		else 
			if(tagName.equalsIgnoreCase("textarea")) return "textarea";
			else
				if(tagName.equalsIgnoreCase("select")) return "select";
		return "UNKNOWN"; 
	}
	/**
	 * 追加原始的HTML属性
	 * @param htmlContent
	 * @param node
	 * @param tagName
	 */
	private void appendHtmlAttribute(StringBuffer htmlContent,I_HtmlNode node,String tagName){
		appendHtmlAttribute(htmlContent,node,tagName,null);
	}
	/**
	 * 根据编辑类型处理一些特殊HTML元素属性
	 * @param htmlContent
	 * @param node
	 * @param tagName
	 * @param field
	 */
	private void appendHtmlAttribute(StringBuffer htmlContent,I_HtmlNode node,String tagName,TemplateField field){
		Iterator it  = node.getAttributeNames();		
		String key ;
		String value ;
		htmlContent.append("<").append(tagName);
		while(it.hasNext()){
			key = (String)it.next();
			value = node.getAttribute(key);
			if(key.equalsIgnoreCase("dataFld")||key.equalsIgnoreCase("dataSrc")||key.equalsIgnoreCase("mIndex")||
					key.equalsIgnoreCase("value")||key.equalsIgnoreCase("permit")||(field!=null&&editType.equals(EDIT_TYPE_UPDATE)&&
					(key.equalsIgnoreCase("checked")||key.equalsIgnoreCase("selected"))))
				continue;
			if(value.startsWith("$")&&value.substring(1).equals(key))
				htmlContent.append(" ").append(key);
			else
				htmlContent.append(" ").append(key).append("=\"").append(value).append("\"");
		}
	}
	/**
	 * 根据编辑类型判断控件值是否需要回填
	 * @param field
	 * @return
	 */
	protected abstract boolean isRetriveElementValue(TemplateField field) ;	
	/**
	 * Returns null, leaving the original HTML in place, when the control has no name or no field
	 * matches. A name ending in "_code" is matched to its base field, which must be a code item.
	 * Output uses <%F_name%> value placeholders. When the field has a PermissionBean, each control
	 * is wrapped in its read condition and disabled unless write is permitted; in view mode the
	 * disabled check is omitted.
	 */
	private String getCustomHtml(I_HtmlNode node,String tagName) throws Exception{		
		StringBuffer htmlContent = new StringBuffer();
		String formCtrlName = node.getAttribute("name");
		if(node.getAttribute("name")==null) return null;
		String typeAttr = node.getAttribute("type");
		String formCtrlValue = node.getAttribute("value");
		PermissionBean pb = null;
		if(fieldPermission!=null)
			pb = (PermissionBean)fieldPermission.get(formCtrlName);
		String formCtrlType = getFormCtrlType(tagName.toLowerCase(),typeAttr);
		TemplateField field = getFieldByName(formCtrlName);
		if(field==null)
		{
			//如果以_code结尾，看对应字段是否为代码项
			if(formCtrlName.endsWith("_code")){
				field = getFieldByName(formCtrlName.substring(0,formCtrlName.length()-5));
				if(field ==null || !field.isCodeItem()) return null;
			}
			if(field == null)
			{
				alertMessage.append("表单元素[").append(formCtrlName).append("]HTML存在字段绑定标记，但没有对应定义的字段<br>");
				return null;
			}
		}
		//输出字段控件的前置HTML
		if(!StringTools.isBlankStr(field.getPrefixHtml())){
			htmlContent.append(field.getPrefixHtml());
		}
		//处理未知类型的控件(如span)
		if(formCtrlType.equals("UNKNOWN"))
		{
			// The original tag is dropped; only the value placeholder is emitted, and nothing at
			// all when the value is not retrieved (prefix and suffix HTML aside).
			if(isRetriveElementValue(field))
				if(pb!=null){
					htmlContent.append("<%"+pb.getReadIfStatement()+"{%>");
					htmlContent.append("<%F_"+formCtrlName+"%>");
					htmlContent.append("<%}%>");
				}
				else
					htmlContent.append("<%F_"+formCtrlName+"%>");
		}
		else
		//处理文件框
		if(formCtrlType.equals("file")){
			if(pb!=null){
				htmlContent.append("<%"+pb.getReadIfStatement()+"{%>");
				// Use method '2' renders the file input itself, while '1' renders only the stored
				// value placeholder.
				if(field.getUseMethod() == '2'){
					appendHtmlAttribute(htmlContent,node,tagName);
					if(accessMethod!='v')
						htmlContent.append("<%"+pb.getNotWriteIfStatement()+"{print(\" disabled\")}%>");
					htmlContent.append(">");
				}
				if(isRetriveElementValue(field)&&field.getUseMethod() == '1')
					htmlContent.append("<%F_"+formCtrlName+"%>");
				htmlContent.append("<%}%>");
			}
			else{
				if(field.getUseMethod() == '2'){
					appendHtmlAttribute(htmlContent,node,tagName);
					htmlContent.append(">");
				}
				if(isRetriveElementValue(field)&&field.getUseMethod() == '1')
					htmlContent.append("<%F_"+formCtrlName+"%>");	
			}
				
		}
		else			
		//处理文本框
		if(formCtrlType.equalsIgnoreCase("text")
||			formCtrlType.equalsIgnoreCase("hidden")
||			formCtrlType.equalsIgnoreCase("password")){
			if(pb!=null){
				htmlContent.append("<%"+pb.getReadIfStatement()+"{%>");
				appendHtmlAttribute(htmlContent,node,tagName);
				if(isRetriveElementValue(field)){
					// In edit access with add type, the value appears only when write is
					// permitted. In update type, a field with an add alias shows R_ when writable
					// and F_ when only readable. In every other case the F_ placeholder is used.
					if(accessMethod =='e'&&editType==EDIT_TYPE_ADD)
					{
						htmlContent.append("<%"+pb.getWriteIfStatement()+"{%>");
						htmlContent.append(" value=\"<%F_"+formCtrlName+"%>\"<%}%>");
					}
					else
						if(accessMethod =='e'&&editType==EDIT_TYPE_UPDATE
						&&!field.getAddFieldAlias().equals(""))
						{
							htmlContent.append("<%"+pb.getWriteIfStatement()+"{%>");
							htmlContent.append(" value=\"<%=R_"+formCtrlName+"%>\"<%}");
							htmlContent.append("else "+pb.getReadIfStatement()+"{%>");
							htmlContent.append(" value=\"<%=F_"+formCtrlName+"%>\"<%}%>");							
						}
						else
							htmlContent.append(" value=\"<%F_"+formCtrlName+"%>\"");
			}
			else if(!StringTools.isBlankStr(formCtrlValue))
				htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
			
				if(accessMethod != 'v')
					htmlContent.append("<%"+pb.getNotWriteIfStatement()+"{print(\" disabled\")}%>");
				// Only text controls carry the field's event string. With insertEvent 1 the tag is
				// closed first, so the string follows the tag; otherwise it goes inside the tag
				// before '>'. Clearing it afterwards means a later control bound to the same field
				// gets no events.
				if(formCtrlType.equalsIgnoreCase("text"))
				{
					if(field.getInsertEvent() == 1){//处于内部
						htmlContent.append(">");
					}
					htmlContent.append(field.getEventString());
					field.setEventString("");
				}
				if(field.getInsertEvent() != 1)
					htmlContent.append(">");
				htmlContent.append("<%}%>");
			}
			else{
				appendHtmlAttribute(htmlContent,node,tagName);
				if(isRetriveElementValue(field))
					htmlContent.append(" value=\"<%F_"+formCtrlName+"%>\"");
				else
				if(!StringTools.isBlankStr(formCtrlValue))
					htmlContent.append(" value=\"").append(formCtrlValue).append("\"");
				if(formCtrlType.equalsIgnoreCase("text"))
				{
					if(field.getInsertEvent() == 1)//处于内部
						htmlContent.append(">");
					htmlContent.append(field.getEventString());
					field.setEventString("");
				}
				if(field.getInsertEvent() != 1)
					htmlContent.append(">");
			}
		}
		else
		//处理文本区域
		if(formCtrlType.equalsIgnoreCase("textarea")){
			if(pb!=null){
				htmlContent.append("<%"+pb.getReadIfStatement()+"{%>");
				appendHtmlAttribute(htmlContent,node,tagName);
				if(accessMethod != 'v')
					htmlContent.append("<%"+pb.getNotWriteIfStatement()+"{print(\" disabled\")}%>");
				if(field.getInsertEvent() == 1)//处于内部
					htmlContent.append(">");
				htmlContent.append(field.getEventString());
				field.setEventString("");
				if(field.getInsertEvent() != 1)
					htmlContent.append(">");
				// The body is the value placeholder when values are retrieved, otherwise the
				// template's own inner HTML; the closing tag is always added.
				if(isRetriveElementValue(field))
				{
					if(accessMethod =='e'&&editType==EDIT_TYPE_ADD)					
					{
						htmlContent.append("<%"+pb.getWriteIfStatement()+"{%>");
						htmlContent.append("<%F_"+formCtrlName+"%><%}%>");
					}
					else
						if(accessMethod =='e'&&editType==EDIT_TYPE_UPDATE
						&&!field.getAddFieldAlias().equals(""))
						{
							htmlContent.append("<%"+pb.getWriteIfStatement()+"{%>");
							htmlContent.append("<%=R_"+formCtrlName+"%><%}");
							htmlContent.append("else "+pb.getReadIfStatement()+"{%>");
							htmlContent.append("<%=F_"+formCtrlName+"%><%}%>");
						}
						else
							htmlContent.append("<%F_"+formCtrlName+"%>");
				}
				else{
					String innerHtml = node.getInnerHTML();
					if(innerHtml!=null)
						htmlContent.append(innerHtml);
				}
				htmlContent.append("</").append(tagName).append(">");
				htmlContent.append("<%}%>");
			}
			else {
				appendHtmlAttribute(htmlContent,node,tagName);
				if(field.getInsertEvent() == 1)//处于内部
					htmlContent.append(">");
				htmlContent.append(field.getEventString());
				field.setEventString("");
				if(field.getInsertEvent() != 1)
					htmlContent.append(">");
				if(isRetriveElementValue(field))
					htmlContent.append("<%F_"+formCtrlName+"%>");
				else{
					String innerHtml = node.getInnerHTML();
					if(innerHtml!=null)
						htmlContent.append(innerHtml);
				}
				htmlContent.append("</").append(tagName).append(">");
			}
		}
		else
		//处理单选框和复选框
		if(formCtrlType.equalsIgnoreCase("radio")
||			formCtrlType.equalsIgnoreCase("checkbox")){
			if(pb!=null){
				htmlContent.append("<%"+pb.getReadIfStatement()+"{%>");
				appendHtmlAttribute(htmlContent,node,tagName,field);
				if(!StringTools.isBlankStr(formCtrlValue))
					htmlContent.append(" value=\"").append(formCtrlValue).append("\""); //回填
				// Checked is decided at render time. Char-typed fields compare as a quoted string,
				// e.g. value "A" gives <%if(F_sex=="A"){print(" checked")}%>. Numeric values
				// compare unquoted through doWithConstantValue, and any other value gets no
				// comparison.
				if(field!=null&&isRetriveElementValue(field)){
					if(field.getFieldType().toLowerCase().indexOf("char")!=-1) {
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==\"").append(formCtrlValue).append("\"){print(\" checked\")}%>");
					}
					else if(StringTools.isNumeric(formCtrlValue)){
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==").append(doWithConstantValue(formCtrlValue,field)).append("){print(\" checked\")}%>");
					}
				}
				if(accessMethod != 'v')
					htmlContent.append("<%"+pb.getNotWriteIfStatement()+"{print(\" disabled\")}%>");
				htmlContent.append(">");
				htmlContent.append("<%}%>");
			}
			else{
				appendHtmlAttribute(htmlContent,node,tagName,field);
				if(!StringTools.isBlankStr(formCtrlValue))
					htmlContent.append(" value=\"").append(formCtrlValue).append("\""); //回填
				if(field!=null&&isRetriveElementValue(field)){
					if(field.getFieldType().toLowerCase().indexOf("char")!=-1) {
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==\"").append(formCtrlValue).append("\"){print(\" checked\")}%>");
					}
					else if(StringTools.isNumeric(formCtrlValue)){
						htmlContent.append("<%if(").append("F_").append(formCtrlName).append("==").append(doWithConstantValue(formCtrlValue,field)).append("){print(\" checked\")}%>");
					}
				}
				htmlContent.append(">");
			}
		}
		else //处理下拉框
			if(formCtrlType.equalsIgnoreCase("select")){
				if(pb!=null){
					htmlContent.append("<%"+pb.getReadIfStatement()+"{%>");	
					appendHtmlAttribute(htmlContent,node,tagName);
					if(accessMethod != 'v')
						htmlContent.append("<%"+pb.getNotWriteIfStatement()+"{print(\" disabled\")}%>");
					htmlContent.append(">");
					String innerHtml = node.getInnerHTML();
					if(innerHtml!=null)
						htmlContent.append(parseSelectOptions(innerHtml,formCtrlName));
					// An isCodeItem="1" attribute marks the field as a code item on the shared
					// field object, which also affects later formula generation for it.
					if("1".equals(node.getAttribute("isCodeItem")))
						field.setIsCodeItem(1);
					htmlContent.append(doViewSelection(field,innerHtml == null));
					htmlContent.append("</").append(tagName).append(">");				
					htmlContent.append("<%}%>");
				}else{
					appendHtmlAttribute(htmlContent,node,tagName);
					htmlContent.append(">");
					String innerHtml = node.getInnerHTML();
					if(innerHtml!=null)
						htmlContent.append(parseSelectOptions(innerHtml,formCtrlName));
					if("1".equals(node.getAttribute("isCodeItem")))
						field.setIsCodeItem(1);
					htmlContent.append(doViewSelection(field,innerHtml == null)); //下拉框中绑定字典项的，进行处理
					htmlContent.append("</").append(tagName).append(">");
				}
		}
		//输出字段控件的后置HTML
		if(!StringTools.isBlankStr(field.getSuffixHtml())){
			htmlContent.append(field.getSuffixHtml());
		}
		return htmlContent.toString();
	}
	//处理绑定到字典项的下拉框
	protected String doViewSelection(TemplateField field,boolean isInsertHTML)
	{
		if((field!=null&&field.getMiddleHtml()!=null))
		{
			if(isInsertHTML)
				field.insertMiddleHtml("<option value=\"\">&nbsp;&nbsp;</option>");
			return field.getMiddleHtml();
		}
		else
			return "";
	}
	/*
	 * 将下拉框内容明细文本转换为HTML文本
	 */
	private String parseSelectOptions(String options,String name){
		String _options = options.replaceAll("\\<(o|O)(p|P)(t|T)(i|I)(o|O)(n|N)","<option");
		_options = _options.replaceAll("(o|O)(p|P)(t|T)(i|I)(o|O)(n|N)\\>","option>");
		SimpleHtmlParser shp = new SimpleHtmlParser();
		StringBuffer sb = new StringBuffer();
		try{
			ArrayList list = shp.getElementByTag(_options,"option",true);
			TemplateField field = getFieldByName(name);
			if(list.size()>0){
				for(int i=0;i<list.size();i++){
					I_HtmlNode node = (I_HtmlNode)list.get(i);
					String formCtrlValue = node.getAttribute("value");
					sb.append("\r\n");
					appendHtmlAttribute(sb,node,"option",field);
					if(!StringTools.isBlankStr(formCtrlValue))
						sb.append(" value=\"").append(formCtrlValue).append("\""); //回填
					if(field!=null&&isRetriveElementValue(field)&&!StringTools.isBlankStr(formCtrlValue)){
						if(field.getFieldType().toLowerCase().indexOf("char")!=-1) {
							sb.append("<%if(").append("F_").append(name).append("==\"").append(formCtrlValue).append("\"){print(\" selected\")}%>");
						}
						else if(StringTools.isNumeric(formCtrlValue)){
							sb.append("<%if(").append("F_").append(name).append("==").append(doWithConstantValue(formCtrlValue,field)).append("){print(\" selected\")}%>");
						}
					}
					sb.append(">");
					String innerHtml = node.getInnerHTML();
					if(innerHtml!=null)
						sb.append(innerHtml);
					sb.append("</option>");
				}
			}
			return sb.toString();
		}catch(Exception ex){
			ex.printStackTrace();
			return options;
		}
	}

	/**
	 * 对常量进行处理，默认不处理，子类重写
	 * @param value
	 * @return
	 */
	
	protected String doWithConstantValue(String value,TemplateField field){
		return value;
	}
	/*  
	 * 查找结束标记的
	 * tagName 需要匹配的结束标记
	 */
	protected static int[] getEndPosition(StringBuffer content,int position,String tagName) throws Exception{
		boolean isQuote = false;
		int posEnd = -1;
		char ch = ' ';
		int i = position + 1;
		int[] _p = new int[2];
		for(;i<content.length();i++){
			ch = content.charAt(i);
			switch(ch){
				case '"': isQuote = !isQuote;
						  break;
				case '>' : if(!isQuote) posEnd = i;
						  break;
			}
			if(posEnd>0){
				_p[0] = posEnd;
				break;
			}
		}
		if(tagName==null&&posEnd>0){ _p[0] = posEnd+1; return _p; }
		if(tagName!=null){
			final int LTAG_BEGIN = 0 ;
			final int RTAG_BEGIN = 1 ;
			final int RTAG_TN = 2;
			final int RTAG_END = 3;
			int state = LTAG_BEGIN;
			posEnd = -1;
			for(;i<content.length();i++){
				ch = content.charAt(i);
				if(ch == '"'){ isQuote = !isQuote; continue;}
				if(!isQuote)
					switch(state){
						case LTAG_BEGIN:
							if(ch=='<'){
								state = RTAG_BEGIN;
							}
							break;
						// The '/' must follow '<' immediately, so "< /span>" is not taken as a
						// closing tag.
						case RTAG_BEGIN:
							if(ch=='/'){
								state = RTAG_TN;
								posEnd = i+1;
							}
							else{
								posEnd = -1;
								state = LTAG_BEGIN;
							}
							break;
						case RTAG_TN:
							if(ch=='>'){
								if(content.substring(posEnd,i).equalsIgnoreCase(tagName)){
									state = RTAG_END;
									posEnd = i+1;
								}
								else{
									posEnd = -1;
									state = LTAG_BEGIN;
								}
							}
							break;
					}					
				if(state == RTAG_END)
					break;
			}
		}
		_p[1] = _p[0];
		_p[0] = posEnd;
		return _p;
	}
	/**
	 * 查找HTML标记
	 * @param content
	 * @param position
	 * @return
	 */
	private static String[] getTagName(StringBuffer content,int position){
		boolean isQuote = false;
		int posEnd = position;
		char ch = ' ';
		for(int i=position-1;i>=0;i--){
			ch = content.charAt(i);
			switch(ch){
				case '"': isQuote = !isQuote;
						  break;
				case ' ' : if(!isQuote) posEnd = i;
						  break;
				case '<' : if(!isQuote) return new String[]{content.substring(i+1,posEnd),String.valueOf(i)};
						  break;
			}
		}
		return null;
	}
	/**
	 * 是否启用数据绑定
	 * @param isDataBinding
	 */
	public void setDataBinding(boolean isDataBinding) {
		this.isDataBinding = isDataBinding;
	}
	/**
	 * 是否启用数据绑定
	 * @return
	 */
	public boolean isDataBinding() {
		return isDataBinding;
	}
	public String getEnterAction() {
		return enterAction;
	}
	public HashMap getFieldPermission() {
		return fieldPermission;
	}
	
	/**
	 * Creates the permission map only once; getFieldPermission returns null until this runs, so
	 * entries can be added only after this call.
	 */
	public void initNewFieldPermission(){
		if(this.fieldPermission==null) fieldPermission = new HashMap();
	}
}
