/*
 * Fills a field with a generated serial number when a form is submitted. The template variable
 * serial, in the form [id#]alias.field[,len[,type]], names the target field. post can limit the
 * run to named actions, and format can reshape the result. The field is looked up among the
 * context tables and, only if it is empty, gets a date, month, year or increasing serial from
 * EngineTools. defaultId, len, type and upRequest are set during execute and then read by
 * getFormatSerial and getRequestValue, and they keep their values on this instance between calls.
 * Failures return -1 with errMessage; everything else returns 1.
 */
package net.gartania.template.action;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.EngineTools;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.StringTools;

/**
 * 定制业务动作类：表单提交后分配对应序列号
 * 标记
 * post=1 表单提交序列号 
 * serial 指定变量字段
 * format:序列号(明细)存放格式
 * serial=表别名.字段名
 */
public class SerialNumberAction implements I_TemplateAction{
	/**
	 * Set only on the -1 paths and not cleared at the start of execute.
	 */
	private String errMessage = null;
	private UpRequest upRequest = null;
	private int defaultId = 1;
	private int len = 4;	//序列号长度，默认为4
	private int type = 1;	//序列类型:1为日期；2为月度；3年度；4递增
	
	public int execute(TemplateContext context) throws Exception {
		//浏览方式直接返回
		if(context.getTemplatePara().getEditType() == 2){
			// Edit type 2 returns before any field is read or changed.
			return 1;
		}
		
		int pos = -1;
		String alias = null;
		String fieldName = null;
		Template template = context.getTemplatePara().getTemplate();
		TableObject[] tables = context.getTables();
		TableField tField = null;
		FileUpLoad upload = context.getFileUpload();
		
		// Kept so getRequestValue reads parameters from the upload request when one exists.
		if(upload!=null){
			upRequest = upload.getRequest();
		}
		
		String tempStr = new StringBuffer("模板[ID:").append(context.getTemplate().getTemp_Id()).append("]").toString();
		String post = template.getVariable("post");
		String format = template.getVariable("format");
		
		//post=1 表单提交前调用
		if(post!=null&&post.equals("1")){
			// With post=1, the action runs only when an action name is present and is not $END.
			String t = (String)context.get("__ACTION_NAME__");
			//未指定动作或结束动作时直接返回
			if(t==null||t.equals("$END")){
				return 1;
			}
		}
		if(tables==null){
			errMessage = new StringBuffer(tempStr).append("错误的序列号的调用，数据库表不存在").toString();
			return -1;
		}
		
		String fieldAlias = template.getVariable("serial");
		
		if(fieldAlias==null){
			errMessage = new StringBuffer(tempStr).append("变量中没有定义序列号字段，格式：serial=表别名.字段名").toString();
			return -1;
		}
		
		// The prefix before '#' sets defaultId, either as a literal integer or, with "$name", from
		// the request parameter name. Integer.parseInt throws on a non-numeric value.
		if((pos=fieldAlias.indexOf("#"))!=-1){
			String str = fieldAlias.substring(0,pos);
			if(str.startsWith("$")){
				defaultId = Integer.parseInt(getRequestValue(context.getRequest(),str.substring(1)));
			}else{
				defaultId = Integer.parseInt(str);
			}
			
			fieldAlias = fieldAlias.substring(pos+1);
		}
		
		// pos is taken before the comma split, but the alias.field part comes first, so pos still
		// fits. E.g. "t.no,6,2" gives pos 1, fieldAlias "t.no", len 6, type 2; non-integer parts
		// keep their defaults.
		pos = fieldAlias.indexOf(".");
		
		if(pos==-1){
			errMessage = new StringBuffer(tempStr).append("变量中没有定义序列号字段格式错误，格式：serial=表别名.字段名").toString();
			return -1;
		}
		
		if(fieldAlias.indexOf(",")!=-1){
			String[] temp = fieldAlias.split(",");
			
			
			for(int i=0;i<temp.length;i++){
				switch(i){
					case 0:
						fieldAlias = temp[i];
						break;
					case 1:
						if(StringTools.isInteger(temp[i])){
							this.len = Integer.parseInt(temp[i]);
						}
						break;
					case 2:
						if(StringTools.isInteger(temp[i])){
							this.type = Integer.parseInt(temp[i]);
						}
						break;
				}
			}
		}
		
		alias = fieldAlias.substring(0,pos);
		fieldName = fieldAlias.substring(pos+1);
				
		// Uses the first table whose alias matches; tField stays null if no alias matches or the
		// name is not found.
		for(int i=0;i<tables.length;i++){
			if(tables[i].getAlias().equals(alias)){
				
				tField = tables[i].getFieldByName(fieldName);
				break;
				
			}
		}
		
		if(tField==null){
			errMessage = new StringBuffer(tempStr).append("错误的序列号的调用，字段不存在").toString();
			return -1;
		}
		
		// A field that already has a value keeps it, and no serial is drawn.
		if(tField.getFieldValue()==null||tField.getFieldValue().equals("")){
			
			EngineTools etools = new EngineTools(context);
			etools.setType(EngineTools.CALL_FOR_POST);
			//获得序列号
			String _value = null;
			//默认按照日期序列号
			if(this.type==1){
				_value = etools.dateSerial(context.getConn(),defaultId,len);
			//按照月度递增
			}else if(this.type==2){
				_value = etools.monthSerial(context.getConn(),defaultId,len);
			//按照年度递增
			}else if(this.type==3){
				_value = etools.yearSerial(context.getConn(),defaultId,len);
			//按照序列递增
			}else if(this.type==4){
				_value = etools.getIncreaseSerial(context.getConn(),defaultId,len);
			}
			if(format==null){
				tField.setFieldValue(_value);
			}else{
				tField.setFieldValue(this.getFormatSerial(context, _value, format));
			}
		}
		
		return 1;
	}

	
	/**
	 * 按照格式化串返回序列号
	 * @param context
	 * @param value
	 * @param format
	 * @return
	 */
	private String getFormatSerial(TemplateContext context, String value, String format) throws Exception{
		// Whitespace is removed and the format is split on '+'. {yyyy} takes characters 0 to 4 of
		// the serial and {yy} takes 2 to 4.
		String[] arr = format.replaceAll("\\s","").split("\\+");
		StringBuffer sb = new StringBuffer();
		
		for(int i=0;i<arr.length;i++){
			if(arr[i].equalsIgnoreCase("{yyyy}")){
				sb.append(value.substring(0,4));
			}else if(arr[i].equalsIgnoreCase("{yy}")){
				sb.append(value.substring(2,4));
			}else if(arr[i].equalsIgnoreCase("{mm}")){
				// {mm} is appended only for types 1 and 2, and {dd} only for type 1.
				if(type<=2){
					sb.append(value.substring(4,6));
				}
			}else if(arr[i].equalsIgnoreCase("{dd}")){
				if(type==1){
					sb.append(value.substring(6,8));
				}
			}else if(arr[i].equalsIgnoreCase("{ss}")){
				// For other types, {ss} takes the last len characters, e.g. len 4 on a
				// 12-character serial gives characters 8 to 12.
				if(type==4){
					sb.append(value);
				}else{
					sb.append(value.substring(value.length()-len,value.length()));
				}
			}else if(arr[i].startsWith("$")){
				// "$" tokens are literal text, "#" tokens read a context attribute, and any other
				// token is read as a request parameter; null or empty values add nothing.
				sb.append(arr[i].substring(1));
			}else if(arr[i].startsWith("#")){
				String t = (String)context.get(arr[i].substring(1));
				if(t!=null&&!t.equals("")){
					sb.append(t);
				}
			}else{
				String temp = context.getReqParameter(arr[i]);
				if(temp!=null){
					sb.append(temp);
				}
			}
		}
		
		// An empty result yields null, which execute then stores as the field value.
		return sb.length()>0?sb.toString():null;
	}


	private String getRequestValue(HttpServletRequest request,String fieldName){
		if(upRequest!=null){
			return upRequest.getParameter(fieldName);
		}else{
			return request.getParameter(fieldName);
		}
	}
	
	
	public String getErrorMessage() {
		if(errMessage!=null){
			// Every call with a message also prints it to standard output.
			System.out.println(new StringBuffer("表单运行错误:").append(errMessage).toString());
		}
		return errMessage;
	}
}
