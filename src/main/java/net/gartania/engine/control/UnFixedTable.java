/*
 * Renders and saves a variable-length table bound to a cached query list, and generates the HTML
 * and JavaScript that go with it. init builds one ControlStyle per list field from the styleDefine
 * attribute, caching the array on the template, and fills any query-condition tables from the
 * request. doView runs the query through UnfixedTableQueryList, and doPost hands the submitted
 * rows to UnfixedTableEdit. The compile hooks emit shared scripts once per page, using the
 * components map as a registry, plus per-table row and sum calculation code. Attributes must be
 * loaded by doInitAttribute before any other method runs.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.control.unit.ControlStyle;
import net.gartania.engine.control.unit.UnfixedTableEdit;
import net.gartania.engine.control.unit.UnfixedTableQueryList;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 不定长表格
 */
public class UnFixedTable  extends BaseComponent implements I_Compile,I_FetchValue{
	
	//默认的受限行数
	private static final int LIMIT_LINES = 1;
	
	/**
	 * Reloaded from ObjectCache on every init call, so it reflects the list definition for listId.
	 */
	private ListObject listObject = null;   //查询列表数据库对应的列表对象
	/**
	 * Set only by doView, and read later by getTailHtml.
	 */
	private UnfixedTableQueryList utq = null;  //查询列表表格
	/**
	 * Built from queryField only when init runs in edit mode; otherwise it keeps whatever an
	 * earlier call left.
	 */
	private TableObject[] tables = null;  //查询条件定义
	private int listId = -1; //表格对应的查询列表编号
	private int unitId = -1;//配置的列表单元编号
	/**
	 * Holds list field ids, not positions; isSystemField and validSetting both iterate it and
	 * expect it to be non-null.
	 */
	private int[] sysFieldList = null; //系统字段ID --必须设置
	private int sequenceField = -1;//序号字段ID
	private String styleDefine = null;//编辑时使用的样式定义 --必须设置
	/**
	 * 是否需要显示表格头
	 */
	private boolean isNeedTitle = false;
	
	/**
	 * 其他排序字段 --可以不设置
	 */
	private String sortField = null;
	
	//是否标准化不定长表格的浮点值
	boolean isFormatFloatValue = false;
	
	/**
	 * 查询字段
	 * --在回填数据时，需要设置此字段
	 */
	private String queryField = null;
	
	/**
	 * Stores the configured limit plus one; doInitAttribute adds the extra row.
	 */
	private int limitCount = LIMIT_LINES; //局限在查看某几条数据
	
	private String afterActionClass = null;//作为处理编辑状态下不定长表执行插入行和删除行的事件
	/**
	 * Row formula and sum rules, split on ";;" by addCalcuteJavaScript.
	 */
	private String dataItems = null;//定义本部件中的数据动态计算规则（行计算及汇总）
	public boolean isShowColumnName(){
		return isNeedTitle;
	}
	public TableObject[] getTableObject(){
		return tables;
	}
	public TableObject[] getTemplateTableObject(){
		return this.templateTables;
	}
	/**
	 * Copies tag attributes into fields. Attributes that are missing or non-numeric leave the
	 * defaults in place, -1 for the ids and LIMIT_LINES for the limit.
	 */
	public void doInitAttribute(String attrs) throws Exception{
		String _listId = this.getAttribute("listId");
		String _unitId = this.getAttribute("unitId");
		String _sysFieldList = this.getAttribute("sysFieldList");
		String _sequenceField = this.getAttribute("sequenceField");
		String _limitCount = this.getAttribute("limitCount");
		String floatValue = this.getAttribute("floatValue");
		String _actionClass = this.getAttribute("actionClass");
		dataItems = this.getAttribute("dataItem");
		// Only the text before the first comma is used, so "12,abc" gives listId 12. A value with
		// no comma leaves listId at -1, which init rejects.
		if(_listId != null){
			int pos = _listId.indexOf(",");
			if(pos != -1 && StringTools.isInteger(_listId.substring(0,pos))){
				listId = Integer.parseInt(_listId.substring(0,pos),10);		
			}
		}
		
		if(StringTools.isInteger(_unitId)){
			this.unitId = Integer.parseInt(_unitId,10);
		}
		if(StringTools.isInteger(_sequenceField)){
			this.sequenceField = Integer.parseInt(_sequenceField,10);
		}
		// "3,5" becomes {3,5}; a non-integer entry makes Integer.parseInt throw
		// NumberFormatException.
		if(_sysFieldList != null && !_sysFieldList.equals("")){
			String[] temp = _sysFieldList.split(",");
			this.sysFieldList = new int[temp.length];
			for(int i = 0 ; i < temp.length;i++){
				sysFieldList[i] = Integer.parseInt(temp[i],10);
			}
		}
		this.styleDefine = this.getAttribute("styleDefine");
		// True only when the attribute is exactly "0".
		this.isNeedTitle = StringTools.ifNull(this.getAttribute("isNeedTitle")).equals("0");
		this.sortField = this.getAttribute("sortField");
		//指定查询字段
		this.queryField = this.getAttribute("queryField");
		// "5" gives limitCount 6, which doView passes to setLimitRows.
		if(StringTools.isInteger(_limitCount)){
			this.limitCount = Integer.parseInt(_limitCount,10) + 1;
		}
		if(floatValue != null && floatValue.equals("1")){
			this.isFormatFloatValue = true;
		}
		if(!StringTools.isBlankStr(_actionClass))
			afterActionClass = _actionClass;
	}

	/**
	 * 获取部件内置的查询对象
	 */
	public ListObject getListObject(){
		return listObject;
	}
	
	/**
	 * Returns styles indexed the same way as listObject fields. isShowEdit controls whether query
	 * tables are rebuilt from queryField; compile-time calls pass false with a null request.
	 */
	private ControlStyle[] init(HttpServletRequest request,boolean isShowEdit) throws Exception{
		ResourceBuilder rb = null;;
		if(listId == -1){
			throw new Exception("\u67e5\u8be2\u5217\u8868Id\u4f20\u9012\u9519\u8bef");
		}
		listObject = ObjectCache.getInstance().getListObject1(listId);
		// A null result from createQueryTableByString is logged with the template id and component
		// name, then aborts with TemplateInitException.
		if(isShowEdit && !StringTools.isBlankStr(queryField)){
			rb = new ResourceBuilder();
			tables = rb.createQueryTableByString(queryField);
			if(tables == null)
			{
				System.out.println(new StringBuffer("\u8868\u5355\u8fd0\u884c\u9519\u8bef\uff1a\u6a21\u677f[ID:").append(templatePara.getTemplate().getTemp_Id()).append("]\u5b9a\u4e49\u7684\u4e0d\u5b9a\u957f[")
				.append(this.cnName).append("]\u6761\u4ef6\u89e3\u6790\u9519\u8bef").toString());
				throw new TemplateInitException("\u7cfb\u7edf\u8fd0\u884c\u9519\u8bef\uff0c\u8bf7\u8054\u7cfb\u7cfb\u7edf\u7ba1\u7406\u5458");
			}
		}
		//回填查询表格的值
		if(tables != null){
			
			// Copies request values into the condition tables so the query uses the current
			// filter.
			Tools.setQueryTableValues(new RequestObject(request),templatePara,tables,this);//回填数据
		}
		
		ControlStyle[] styleObject = null;
		// The cache key is the component name plus "_style". Debug mode bypasses both reading and
		// writing, so style edits show up immediately.
		if(!this.isDebug && templatePara != null){
			styleObject = (ControlStyle[])templatePara.getTemplate().getTag(new StringBuffer(String.valueOf(name)).append("_style").toString());
			if(styleObject != null)
				return styleObject;
		}
		
		// styleDefine must be non-null here, or split throws; entries are separated by ";".
		styleObject = new ControlStyle[listObject.length()];
		String[] controlDefine = styleDefine.split(";");
		
		for(int i = 0 ; i < listObject.length();i++){
			ListField field = listObject.get(i);
			int id = field.getListFieldId();
			
			// List entries with no backing field get a placeholder with control type -1 and list
			// field id -1.
			if(field.getField_Id() <= 0){
			    styleObject[i] = new ControlStyle();
			    styleObject[i].setControlType(-1);
			    styleObject[i].setListFieldId(-1);
			} else if(id == this.sequenceField){//序号字段
			    int index = this.findStyleDefine(id,controlDefine);
			    if(index != -1){
			    	styleObject[i] = ControlStyle.createControlStyle(controlDefine[index],id);
			    	styleObject[i].setSequenceField(true);
			    	//如若是代码项，则设置为空代码项
			    	if(styleObject[i].isCodeItem())
			    		styleObject[i].setCodeItem("");
			    }
			    else{
			    	styleObject[i] = ControlStyle.createControlStyle(null,id);
			    }
			}
			else if( this.isSystemField(id) &&  id != this.sequenceField){//系统字段
			    int index = this.findStyleDefine(id,controlDefine);
			    if(index != -1){
			    	styleObject[i] = ControlStyle.createControlStyle(controlDefine[index],id);
			    	styleObject[i].setSystemField(true);
			    }
			    else{
			    	styleObject[i] = ControlStyle.createControlStyle(null,id);
			    	styleObject[i].setSystemField(true);
			    }
			}
			else{
			    int index = this.findStyleDefine(id,controlDefine);
			    if(index != -1){
			    	styleObject[i] = ControlStyle.createControlStyle(controlDefine[index],id);
			    }
			    else{
			    	styleObject[i] = ControlStyle.createControlStyle(null,id);
			    }
			}
		}
		// Later non-debug calls return this array without rebuilding it.
		if(!this.isDebug && templatePara !=null)
			templatePara.getTemplate().setTag(new StringBuffer(String.valueOf(name)).append("_style").toString(),styleObject);
		return styleObject;
	}
	private boolean isSystemField(int listFieldId){
		for(int i = 0 ; i < this.sysFieldList.length;i++){
			// Excludes the sequence field even if it also appears in sysFieldList.
			if(listFieldId == sysFieldList[i] && listFieldId != sequenceField)
				return true;
		}
		return false;
	}
	/**
	 * 查询定义的控制规则
	 */
	private int findStyleDefine(int listFieldId,String[] controlDefine){
		
	    // Matches on an "id," prefix, so for id 1 the entry "12,..." does not match but "1,..."
	    // does; the first match wins.
	    int _index = -1;
	    for(int i = 0 ; i < controlDefine.length;i++){
	        if(controlDefine[i].startsWith(new StringBuffer(String.valueOf(listFieldId)).append(",").toString())){
	            _index = i;
	            break;
	        }
	    }
	    return _index;
	}
	
	/**
	 * 非编辑状态输出内容
	 */
	public String doView(ServletContext application, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		// Runs the query for display and returns the generated HTML, or throws when the query
		// reports code -1.
		StringBuffer content = new StringBuffer();
		MessageObject mo = null;
		ComponentData cd = templatePara.getTemplate().getComponent(name);
		String baseSqlStatement = null;
		UserDataManager udm = null;
		// Passing true lets queryField rebuild the condition tables before the query.
		ControlStyle[] style = this.init(request,true);
		
		if(cd != null){
			// The component's tag data serves as the base SQL for the list query.
			baseSqlStatement = cd.getTagData();
			udm = UserDataManager.getInstance();
			udm.setConnection(conn);
			utq = new UnfixedTableQueryList(request,this,style);
			if(this.afterActionClass !=null)
				utq.setAfterActionClass(afterActionClass);
			if(this.unitId != -1)
				utq.setUnitId(unitId);
			if(this.sequenceField != -1)
				utq.setSequenceId(sequenceField);
			utq.setDataManager(udm);
			utq.setLimitRows(limitCount);//查询返回的行数受限
			ListObjectPara listObjectPara = listObject.getListObjectPara(
			        tables,
					baseSqlStatement,
					true,
					true
				);
			listObjectPara.setFormatFloat(isFormatFloatValue);
			if(!StringTools.isBlankStr(sortField))
				listObjectPara.setOtherSortField(sortField);
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
			// Page size is set to the maximum, so the row limit comes only from setLimitRows.
			listObjectPara.setPageSize(I_DbConstant.MAX_PAGE_SIZE);
			utq.setListObjectPara(listObjectPara);
			// Without a request, the component's parameterValues map supplies the query values.
			I_ValuesObject _request = null;
			if(request != null)
				_request = new RequestObject(request);
			else
				_request = new MapObject(this.parameterValues);
			mo = utq.doQueryByNormal(_request);
			if(mo.getCode() == -1)
				throw new Exception(mo.getMessage());
			else{
				content.append(mo.getMessage());
			}
		}
		else{
			// Thrown when the template has no component data under this name.
			throw new Exception("\u6570\u636e\u63d0\u53d6\u89c4\u5219\u4e0d\u5b58\u5728");
		}
		return content.toString();
	}
	
	/**
	 * Builds styles with edit mode on, then passes rows and connection to UnfixedTableEdit for
	 * saving.
	 */
	public void doPost(ServletContext application, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
		UserDataManager udm = null;
		ControlStyle[] style = this.init(request,true);
		UnfixedTableEdit ute = new UnfixedTableEdit(request,style,this,conn);
		udm = UserDataManager.getInstance();
		udm.setConnection(conn);
		ute.submitData(udm,this);
		
	}
	public Template getTemplate(){
		return templatePara.getTemplate();
	}
	public String getTailHtml(){
		// Depends on doView having created utq on this instance.
		return this.utq.getImmediateScript();
	}
	public String getComponentName(){
		return name;
	}
	/**
	 * 获取环境变量值
	 * 【适用于编辑时提取环境变量值】
	 */
	public String getVariableValue(String varibleName){
		// Any exception from the context lookup is swallowed. Missing variables and null values
		// both yield the empty string.
		TemplateContext context = this.templatePara.getContext();
		if(context != null){
			Object o = null ;
				try {
					o = context.get(varibleName);
				} catch (Exception e) {
				}
			
			if( o != null)
				return String.valueOf(o);
		}
		return "";
	}
	public String getValidJavaScript(HashMap components) throws Exception{
		// Emits a call to a page function named valid_ plus the component name, which returns
		// false from the enclosing validator when it fails.
		return new StringBuffer("    if(!valid_").append(this.name).append("()) return false;\r\n")
		.toString();
	}
	private boolean isInit = false;
	private int formEncodingType = 0;
	public int getFormEncodingType(){
		return formEncodingType;
	}
	public void setFormEncodingType(int formEncodingType){
		this.formEncodingType = formEncodingType;
	}
	
	
	public String getCompileTopHtml(HashMap components) throws Exception{
		ControlStyle[] style = null;
		// isInit makes init run only once per instance, so later calls pass a null style array to
		// CompileMediator.
		if(!this.isInit){
			style = this.init(null,false);
			this.isInit = true;
		}
		return CompileMediator.getUnfixCompileTopHtml(components,style,this);
	}
	public String getCompileAlertMessage(){
		return null;
	}
	public FileUpLoad getFileUpload(){
		return fileUpload;
	}
	public String getFormElements(HashMap components) throws Exception{
		return "";
	}
	
	/**
	 * Requires sysFieldList and sequenceField to be set, and every id in them to match a list
	 * field flagged as a system field.
	 */
	private void validSetting() throws Exception{
		if(this.sysFieldList == null)
			throw new Exception(new StringBuffer("\u90e8\u4ef6[").append(this.cnName).append("]\u5b9a\u4e49\u9519\u8bef,\u6ca1\u6709\u8bbe\u7f6e\u7cfb\u7edf\u5b57\u6bb5").toString());
		if(this.sequenceField == -1)
			throw new Exception(new StringBuffer("\u90e8\u4ef6[").append(this.cnName).append("]\u5b9a\u4e49\u9519\u8bef,\u6ca1\u6709\u8bbe\u7f6e\u5e8f\u53f7\u5b57\u6bb5").toString());
		//判断是否设置了查询列表中不存在的系统字段和序号字段
		for(int i = 0 ; i < this.sysFieldList.length;i++){
			ListField field = this.findListField(this.sysFieldList[i]);
			if(field == null)
				throw new Exception(new StringBuffer("\u90e8\u4ef6[").append(this.cnName).append("]\u5b9a\u4e49\u9519\u8bef,\u6307\u5b9a\u7684\u7cfb\u7edf\u5b57\u6bb5\u5728\u67e5\u8be2\u5217\u8868\u4e2d\u4e0d\u5b58\u5728").toString());
		}
		ListField field = this.findListField(this.sequenceField);
		if(field == null)
			throw new Exception(new StringBuffer("\u90e8\u4ef6[").append(this.cnName).append("]\u5b9a\u4e49\u9519\u8bef,\u6307\u5b9a\u7684\u5e8f\u53f7\u5b57\u6bb5\u5728\u67e5\u8be2\u5217\u8868\u4e2d\u4e0d\u5b58\u5728").toString());
	}
	private ListField findListField(int index){
		for(int i = 0 ; i < listObject.length();i++){
			// A field with a matching id that is not flagged as a system field is not found.
			if(this.listObject.get(i).getListFieldId() == index && listObject.get(i).isSystemField() ){
				return listObject.get(i);
			}
		}
		return null;
	}
	/**
	 * Validates the configuration first, so an invalid setup fails at compile time.
	 */
	public String getCompileTailHtml(HashMap components) throws Exception{
		this.validSetting();
		StringBuffer sb = new StringBuffer();
		// The shared components map ensures that the input-assist div and unfixedtable.js appear
		// once per page, even with several tables.
		if(!components.containsKey("InputAssistance")){
			sb.append("<div id=\"textInputAssistance\" style=\"display:none;position:absolute;")
			.append("background:#E0E0E0;\"><iframe id=\"textinput\" name=\"textinput\" src=\"framecontent.htm\"")
			.append(" frameborder=\"0\"></iframe></div>");
			components.put("InputAssistance","InputAssistance");
		}
		//输出JS代码
		if(!components.containsKey("unfixtable_bottom_html")){
			sb.append("\r\n<script language=\"javascript\" src=\"sinc/unfixedtable.js\"></script>");
			components.put("unfixtable_bottom_html","unfixtable_bottom_html");
		}
		//加载计算代码
		addCalcuteJavaScript(components,sb);
		return sb.toString();
	}
	/**
	 * 增加行计算JS代码
	 */
	private void addCalcuteJavaScript(HashMap components,StringBuffer sb){
		// Returns without output when dataItems is null or blank.
		if(this.dataItems == null || this.dataItems.trim().equals(""))
			return ;
		//1、补充FD替换规则
		String replaceStr = new StringBuffer("FD[").append(this.name).append("_").toString();
		// Scopes field references to this table; with name "t1", "FD[3]" becomes "FD[t1_3]".
		String _dataItems = dataItems.replaceAll("FD\\[",replaceStr);
		// Part 0 is "formula,precision,function"; the optional part 1 holds sum rules.
		String[] _cals = _dataItems.split(";;");//按数据项目，分解计算规则
		
		//输出基础JS
		if(!components.containsKey("datalist_bottom_html")){
			sb.append("\r\n<script language=\"javascript\" src=\"sinc/listitems.js\"></script>");
			components.put("datalist_bottom_html","datalist_bottom_html");
		}
			
		
			//输出本对象所需规则
			String[] mytemp = _cals[0].split(",");
			//行计算公式
			String formula = mytemp[0];
			//计算结果精度
			String precision = "null";
			//计算前触发函数
			String fireEventName = "null";
			//生成当前对象名称
			String objName = new StringBuffer("line_").append(this.name).toString();
			//精度
			if(mytemp.length > 1 && !mytemp[1].equals("")){
				// Given "F,2,fn", precision is 2 and fireEventName is fn. Empty or missing parts
				// stay as the literal "null", which is written unquoted for precision and quoted
				// for the function name.
				precision = mytemp[1];
			}
			//触发事件
			if(mytemp.length > 2 && !mytemp[2].equals("")){
				fireEventName = mytemp[2];
			}
			 
			// Defines a global LineFormula object and an init function named after the component.
			sb.append("\r\n<script language=\"javascript\">\r\n");
			//生成基本JS
			sb.append("var cal_").append(objName).append(" = null;");
			sb.append("\r\nfunction ").append(this.name).append("_").append("init()\r\n");
			sb.append("{\r\n");
			sb.append("    cal_").append(objName).append(" = new LineFormula(\"");
			sb.append(formula).append("\"");
			
			sb.append(",").append(precision).append(",\"").append(fireEventName).append("\");\r\n");
			sb.append("    cal_").append(objName).append(".name = \"script_").append(name).append("\";\r\n");
			sb.append("    cal_").append(objName).append(".init();\r\n");
			
			//生成汇总处理代码
			if(_cals.length > 1 && _cals[1] != null && !_cals[1].trim().equals("")){
				// Sum rules separated by "#" come before an optional ";" default precision.
				// "a,b#c,d,3;2" gives sum_0 a/b with precision 2 and sum_1 c/d with precision 3.
				String[] temp0 = _cals[1].split(";");
				
				String[] temp = temp0[0].split("#");
				for(int i = 0 ; i < temp.length;i++){
					String[] _data = temp[i].split(",");
					String subObjName = new StringBuffer("sum_").append(this.name).append("_").append(i).toString();
					String _precision1 = null;
					// A third item is used only if it is an integer; otherwise the default
					// applies, or "null" if there is none.
					if(_data.length > 2 && StringTools.isInteger(_data[2])){
						_precision1 = _data[2];
					}
					else{
						_precision1 = temp0.length > 1 ? temp0[1] : "null" ;
					}
					sb.append("    var ").append(subObjName).append(" = new sumFormula(\"").append(this.name).append("_")
						.append(_data[0]).append("\",\"").append(_data[1]).append("\",").append(_precision1).append(");\r\n");
					sb.append("    cal_").append(objName).append(".addSum(").append(subObjName).append(")\r\n");
				}
			}
			// Recalculates every row and sum each time init runs.
			sb.append("    cal_").append(objName).append(".calculateAll();\r\n");
			sb.append("}");
			
			//输出OnInsertRow事件,支持增行的JS处理
			sb.append("\r\n\r\nfunction ").append(this.name).append("_OnInsertRow()\r\n");
			sb.append("{\r\n");
			sb.append("    ").append(this.name).append("_init();\r\n");
			sb.append("    try{").append(this.name).append("_OnInsertRow_1();}catch(e){}\r\n");
			sb.append("}\r\n");
			
			sb.append("\r\nfunction ").append(this.name).append("_OnDeleteRow()\r\n");
			sb.append("{\r\n");
			sb.append("    ").append(this.name).append("_init();\r\n");
			sb.append("    try{").append(this.name).append("_OnDeleteRow_1();}catch(e){}\r\n");
			sb.append("}\r\n");
			// Runs init once when the script loads.
			sb.append(this.name).append("_init();");
			sb.append("\r\n</script>\r\n");
			
		 
		 
		return;
	}

}
