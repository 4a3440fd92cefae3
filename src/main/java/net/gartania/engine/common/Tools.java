/*
 * Static helpers for a template engine, with one shared field: objectClass, filled lazily by
 * getTemplateAction. They fetch template, list and table definitions from the ObjectCache
 * singleton. They turn a template's input-parameter lines into condition text joined by "@@", and
 * getValueFromTemplatePara parses name=value pairs with that same separator. They fill table field
 * values from session, form, fetched variables or template parameters, and render pagination
 * markup from a token list. They also create action objects by reflection and fill them from
 * request parameters, and check request parameters against keyword and angle-bracket rules.
 */
package net.gartania.engine.common;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.engine.CommonTemplatePara;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.DataListComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.NodeUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class Tools {
	
	/**
	 * 取指定的字段值
	 * @param fieldAlis
	 * @param para
	 * @return
	 * @throws Exception
	 */
	private static String getValueFromTemplatePara(String fieldAlis,I_TemplatePara para) throws Exception{

			// Finds fieldAlis followed by "=" case-insensitively; the value runs to the next "@@"
			// or to the end, and one pair of enclosing single quotes is removed. For example
			// "a.id=5@@b.name='x'" with "b.name" yields "x". If "@@" follows the "=" directly, the
			// result is null.
			String queryString=para.getQueryString();
			int pos,pos1;
			pos=queryString.toLowerCase().indexOf(fieldAlis.toLowerCase()+"=");
			pos1=-1;
			String value=null;
			if (pos!=-1) {
				
						// Step past the alias and its "=", so pos points at the first character of
						// the value.
						pos=pos+fieldAlis.length()+1;
						pos1=queryString.indexOf("@@",pos);
						if (pos1==-1) {
							value=queryString.substring(pos);		
						} else if (pos1>pos){
							value=queryString.substring(pos,pos1);	
						}
						
						if (value!=null && value.startsWith("'") && value.endsWith("'")) {
							value=value.substring(1,value.length()-1);
						}
						return value;
						
				} else  {
					// The alias is not in the query string, so the template fields are searched
					// instead, matching the alias case-sensitively.
					Template temp=null;
					temp=para.getTemplate();
					if (temp!=null) {
						
						for (int i=0;i<temp.length();i++) {
								if (temp.get(i).getFieldAlias().equals(fieldAlis)) {
									
									TemplateContext context=para.getContext();
									if (context!=null) {
											// Bound values are kept in the context under "F_" plus
											// the field's form control name.
											return String.valueOf(context.get("F_"+temp.get(i).getFormCtrlName()));
									} else {
										throw new Exception("\u7cfb\u7edf\u9519\u8bef\uff0c\u8bf7\u5c06\u6a21\u677f[ID:"+para.getTemplate().getTemp_Id()+"]\u8bbe\u7f6e\u4e3a\u975e\u7ed1\u5b9a\u6a21\u5f0f\u540e\u91cd\u65b0\u7f16\u8bd1");
									}
									
								}
						}
					}
					
					// Reached when the template is null or has no field with this alias.
					throw new Exception("\u6a21\u677f\u53c2\u6570\u548c\u5b57\u6bb5\u4e2d\u672a\u5305\u542b"+fieldAlis);
			} 
		

	}

	
	/**
	* 填充属性为非表单值字段的值
	* @param template
	* @param request
	* @param result
	*/
	
	public static void getInitResultNotFromField(Template template,I_ValuesObject request,Hashtable result){

		// Records each addFieldAlias in virtualTable as it is met, so only the first field
		// carrying a given alias is processed.
		TemplateField theField=null;
		HttpSession session=null;
		Hashtable virtualTable=new Hashtable();
		Object obj=request.getValueObject();
		
		// getSession(false) never creates a session, so session stays null for a request without
		// one, or for a source other than an HTTP request.
		if (request.getType()==I_ValuesObject.TYPE_REQUEST) 
		session=((HttpServletRequest)obj).getSession(false);

		for (int i=0;i<template.length();i++) {
			theField=template.get(i);
			String fieldAlias=theField.getFieldAlias().trim();
			String addFieldAlias=theField.getAddFieldAlias().trim();
			
			if (!virtualTable.containsKey(addFieldAlias)) {
				
				virtualTable.put(addFieldAlias,"");
				
				int pos=addFieldAlias.indexOf(".");
				// Only dotted aliases on fields with AddField_Id 0 and non-empty form control name
				// and field alias are filled; the text before the first dot, lowercased, picks the
				// source.
				if (pos!=-1 && theField.getAddField_Id()==0 && !theField.getFormCtrlName().equals("") &&
					 !addFieldAlias.equals("") && !fieldAlias.equals("")	) {
					String dataFromType=addFieldAlias.substring(0,pos).toLowerCase();
					if (dataFromType.equals("form")) {
						String theValue=StringTools.getFormValue(request, addFieldAlias);
						// Null values are skipped because Hashtable rejects null values.
						if (theValue!=null) result.put(addFieldAlias,theValue);
					} else if (dataFromType.equals("session")) {
						
						if (session!=null) {
							String theValue=null;
							// Session values are read only once a "user_Info" attribute is
							// present.
							Operator user=(Operator)session.getAttribute("user_Info");
							if (user!=null) {
								theValue=StringTools.getSessionValue((HttpServletRequest)obj,addFieldAlias);
								if (theValue!=null) result.put(addFieldAlias,theValue);
							}
						}
					}
				}

			}
		}
	}
	


	
	public static Template getTemplate(int temp_Id){
		ObjectCache objCache=ObjectCache.getInstance();
		return objCache.getTemplate(new Integer(temp_Id));
	}
	
	public static ListObject getListObject(int temp_Id){
		ObjectCache objCache=ObjectCache.getInstance();
		return objCache.getListObject(temp_Id);
	}
	
	public static ListObject getQueryListById(int listId){
		ObjectCache objCache=ObjectCache.getInstance();
		return objCache.getListObject1(listId);
	}
	
	public static TableObject[] getTableObject(int temp_Id,int type){
		ObjectCache objCache=ObjectCache.getInstance();
		return objCache.getTableObject(temp_Id,type);
	}

	/**
	 * Splits fieldAlias at its first dot into table alias and field name: "t1.name" looks for
	 * table alias "t1" and then field "name". Only the first table with that alias is searched.
	 * The result is null when there are no tables, no alias, no dot or no match.
	 */
	public static TableField findTableField(TableObject[] tables,String fieldAlias){

		if (tables==null || fieldAlias==null || fieldAlias.indexOf(".")==-1) {return null;}

		TableField field=null;
		int pos=fieldAlias.indexOf(".");
		String alias=fieldAlias.substring(0,pos);
		String fieldName=fieldAlias.substring(pos+1);
		for (int i=0;i<tables.length;i++) {
			if (tables[i].getAlias().equals(alias)) {
				field=tables[i].getFieldByName(fieldName);
				break;
			}
		}
		return field;
	}
	
	public static TableObject[] getTableObject(I_ValuesObject request,int type){
		
		int temp_Id=-1;
		
		try {
			// A missing or non-numeric temp_Id makes parseInt throw, and the lookup then goes
			// ahead with -1.
			temp_Id=Integer.parseInt(request.getParameter("temp_Id"),10);
		} catch(Exception ex) {

		}
		return getTableObject(temp_Id,type);
	}
	
	public static Template getTemplate(HttpServletRequest request){
		
		int temp_Id=-1;
		
		try{
			// Same fallback to -1 as above when temp_Id is missing or not a number.
			temp_Id=Integer.parseInt(request.getParameter("temp_Id"),10);
		}catch(Exception ex) {}
		return getTemplate(temp_Id);
	}

	/**
	 * Each CRLF-separated line of the template's input parameter goes through getExpression, and
	 * the non-null results are joined with "@@". The result is null if the input parameter is
	 * blank or no line yields an expression. getExpression exceptions propagate, so one bad line
	 * aborts the whole condition.
	 */
	public static String getLimitCondition(Template template,I_ValuesObject request,boolean isNeedFullValue,int temp_Id) throws Exception{
			
			String[] temp=null;
			StringBuffer exp=null;
			String theExp;
		
			if (!StringTools.isBlankStr(template.getInputParameter())) {
				temp=template.getInputParameter().split("\r\n");
				
				for (int i=0;i<temp.length;i++) {

					theExp=getExpression(request,temp[i],isNeedFullValue,temp_Id);
					if (theExp!=null) {
						if (exp==null) {
							exp=new StringBuffer();
						}
						if (exp.length()>0) {
							exp.append("@@");
						}
						
						exp.append(theExp);
					}
					
				}
			}
			return (exp==null)?null:exp.toString();
	}

	public static I_TemplatePara getTemplatePara(Template template) {
		
		return getTemplatePara(template,false);
	}

	public static I_TemplatePara getTemplatePara(Template template,boolean isPost) {
		
		// The post flag matters later in setQueryTableValues, where a post parameter uses dotted
		// default values as they stand.
		CommonTemplatePara para=new CommonTemplatePara(template);
		para.setPost(isPost);
		return para;
	}

	/**
	 * Parses one condition line. With "$", the value is quoted as text and fieldStr is everything
	 * before the "$", so "t.owner=$session.uid" becomes "t.owner='u7'" when the session gives
	 * "u7". Without "$", fieldStr runs through the first "=" and the value must be numeric:
	 * "t.dept=session.did" becomes "t.dept=12". The source is chosen by "session." or "form."
	 * appearing anywhere in the line.
	 */
	private static String getExpression(I_ValuesObject request,String value,boolean isNeedFullValue,int temp_Id) throws Exception{

		int pos=0;
		boolean debug=Configuration.getInstance().isDebug();
		String parseExpression=null;
		boolean isCharacter=false;
		String fieldStr=null;
		String valueStr=null;

		//赋值运算符表达式 field$value
		if (value.indexOf("$")!=-1) {
			isCharacter=true;
			pos=value.indexOf("$");
			fieldStr=value.substring(0,pos);
			valueStr=value.substring(pos+1);
		} else {
			pos=value.indexOf("=");
			fieldStr=value.substring(0,pos+1);

		}


		if (value.indexOf("session.")!=-1) {
	
			pos=value.indexOf("session.");
			if (valueStr==null) valueStr=value.substring(pos);
			
			// Session lookup happens only for HTTP requests; for other sources valueStr keeps the
			// unresolved text.
			if (request.getType()==I_ValuesObject.TYPE_REQUEST) {
				valueStr=StringTools.getSessionValue((HttpServletRequest)request.getValueObject(),valueStr);
			}
			
			// When isNeedFullValue is set, a blank session value aborts the condition rather than
			// dropping it.
			if (isNeedFullValue && StringTools.isBlankStr(valueStr)) {
	
					throw new Exception("\u672a\u80fd\u4ece\u4f1a\u8bdd["+value.substring(pos)+"]\u83b7\u5f97\u884c\u6743\u9650\u503c");
		
			} else {
		
				if (isCharacter) {
					if (valueStr!=null) {			
						parseExpression=fieldStr+"'"+valueStr+"'";
					}
				} else  {
					// The numeric check runs before the null check, so a numeric expression
					// depends on StringTools.isNumeric's answer for the resolved value.
					if (!StringTools.isNumeric(valueStr)) {
						throw new Exception("\u6a21\u677f[ID\u53f7:"+temp_Id+"],["+value+"]\u6761\u4ef6\u8868\u8fbe\u5f0f\u503c\u7c7b\u578b\u975e\u6570\u503c");
					} else {
						if (valueStr!=null) {
							parseExpression=fieldStr+valueStr;
						}
					}
				}

				// In debug mode each session lookup is logged with the part of the line starting
				// at "session.".
				if (debug) {
					
					if (valueStr==null) {
						System.out.println("Log:["+value.substring(pos)+"]\u8fd4\u56de\u503c\u4e3a\u7a7a");	
					} else {
						System.out.println("Log:["+value.substring(pos)+"]\u8fd4\u56de\u503c\u4e3a\uff1a"+valueStr);
					}
				}

			}

		} else if (value.indexOf("form.")!=-1) {
		
				pos=value.indexOf("form.");
				if (valueStr==null) valueStr=value.substring(pos);	
				if (isCharacter) { //字符型
					
					valueStr=StringTools.getFormValue(request,valueStr);
					
					if (isNeedFullValue && StringTools.isBlankStr(valueStr)) {
							throw new Exception("\u672a\u80fd\u4ece["+value.substring(pos)+"]\u83b7\u5f97\u884c\u6743\u9650\u503c");
					} else {
						
						//检测Form条件语句是否存在注入语句
						if (valueStr!=null && (valueStr.indexOf(";")!=-1 || valueStr.indexOf("'")!=-1)) {
								throw new TemplateMessageException("\u53c2\u6570\u4e2d\u5305\u542b'\u548c;\u7b49\u7279\u6b8a\u5b57\u7b26");
						}
								
						if (valueStr!=null) {						
							parseExpression=fieldStr+"'"+valueStr+"'";
						}
					}
				
				} else {

					valueStr=StringTools.getFormValue(request,valueStr);

					// Numeric form values are checked for type before the blank check.
					if (!StringTools.isNumeric(valueStr)) {
						throw new Exception("["+value+"]\u6761\u4ef6\u8868\u8fbe\u5f0f\u503c\u7c7b\u578b\u975e\u6570\u503c");	
					}
				
					if (isNeedFullValue && StringTools.isBlankStr(valueStr)) {
						throw new Exception("\u672a\u80fd\u4ece["+value.substring(pos)+"]\u83b7\u5f97\u884c\u6743\u9650\u503c");
					} else {
						if (valueStr!=null) {
							parseExpression=fieldStr+valueStr;
						}
					}
				}
		} else {
			
			// Neither prefix is present: a "$" line quotes its literal value, so "t.st=$A" becomes
			// "t.st='A'", and any other line is returned unchanged.
			if (isCharacter) { //字符型
						parseExpression=fieldStr+"'"+valueStr+"'";
			} else {
		
			  	parseExpression=value;
			}
		}

		return parseExpression;
	}



	/**
	 * Rebuilds a "name=value&name=value" string in the container's parameter order. Only the first
	 * value of each name is used, and values are appended as returned without encoding. With isAll
	 * false, temp_Id, querystring and edittype are left out.
	 */
	public static String getQueryString(HttpServletRequest request,boolean isAll){
		Enumeration enums=request.getParameterNames();
		StringBuffer queryStringBuf=new StringBuffer();
		String pName;
		while (enums.hasMoreElements()){
			pName=(String)enums.nextElement();
			if (isAll==false && (pName.equals("temp_Id") || pName.equals("querystring") || pName.equals("edittype"))) {
				continue;
			}
			if (queryStringBuf.length()>0) {
				queryStringBuf.append("&");
			}
			queryStringBuf.append(pName+"="+request.getParameter(pName));
		}

		return queryStringBuf.toString();
	}	

	public static String getQueryString(HttpServletRequest request){
		
		return getQueryString(request,true);
	}

	

	
	//HTML页面分页设置
	public static String showPagination(ListResult listResult,ListObjectPara para,PaginationHtmlUnit pagination,String formName,String action){

		return showPagination(listResult,para,pagination,formName,action,null);
	}
	
	/**
	 * Walks the pagination template's tokens: type 0 nodes are copied as literal text, and the
	 * others are placeholder names matched case-insensitively. Unknown placeholder names produce
	 * nothing. The current page comes from para, and the totals come from listResult.
	 */
	public static String showPagination(ListResult listResult,ListObjectPara para,PaginationHtmlUnit pagination,String formName,String action,String elements){

		StringBuffer content=new StringBuffer();
		ArrayList token=null;
		NodeUnit node;
		String tokeName;
		int pageNo=para.getCurrentPage();

		token=pagination.getToken();
		for (int i=0;i<token.size();i++) {
			node=(NodeUnit)token.get(i);
			if (node.getType()==0) {
				content.append(node.getValue());
			}
			else {
				tokeName=node.getValue();
				
				if (tokeName.equalsIgnoreCase("totalrecord")) {
					content.append(listResult.getTotalRecord());
				} else if (tokeName.equalsIgnoreCase("currentpage")) {
					content.append(listResult.getCurrentPage());
				} else if (tokeName.equalsIgnoreCase("totalpage")) {
					content.append(listResult.getTotalPage());
				} else if (tokeName.equalsIgnoreCase("first")) {
						
						if (pageNo!=1) {
							content.append("<a href=\"javascript:goPage('").append(formName).append("',1);\">");
						}
				} else if (tokeName.equalsIgnoreCase("first$")) {
						if (pageNo!=1) {
							content.append("</a>");
						}					
				} else if (tokeName.equalsIgnoreCase("previous")) {

						if (pageNo>1) {
							content.append("<a href=\"javascript:goPage('").append(formName).append("',").append(pageNo-1).append(");\">");
						}		
						
				} else if (tokeName.equalsIgnoreCase("previous$")) {
						if (pageNo>1) {
			    				content.append("</a>");
						}	
						
				} else if (tokeName.equalsIgnoreCase("next")) {
						if (pageNo<listResult.getTotalPage()) {
							content.append("<a href=\"javascript:goPage('").append(formName).append("',").append(pageNo+1).append(");\">");
						}

				} else if (tokeName.equalsIgnoreCase("next$")) {
						if (pageNo<listResult.getTotalPage()) {
							content.append("</a>");
						}
				} else if (tokeName.equalsIgnoreCase("last")) {
						if (pageNo<listResult.getTotalPage()) {
							content.append("<a href=\"javascript:goPage('").append(formName).append("',").append(listResult.getTotalPage()).append(");\">");
						}
				} else if (tokeName.equalsIgnoreCase("last$")) {
						if (pageNo<listResult.getTotalPage()) {
							content.append("</a>");
						}
				} else if (tokeName.equalsIgnoreCase("formname")) {
					content.append(formName);
				}
				
			}
		}
		return content.toString();
	}
	
	

	
	//通过类型检测用户权限
	public static boolean isAccessByExpression(ListField listElement,HttpServletRequest request,int type,Connection conn){
		// getSession() creates a session if none exists, but without a "user_Info" operator the
		// answer is false.
		Operator opt=null;
		String roleIds=null;
		opt=(Operator)request.getSession().getAttribute("user_Info");
		
		if (opt!=null) {
			// Type 1 checks the element's role ids and type 2 its link role ids; any other type is
			// denied.
			if (type==1) {
				roleIds=listElement.getRoleId();
			} else if (type==2) {
				roleIds=listElement.getLinkRoleId();
			} else {
				return false;
			}
			// An empty role list means no restriction; otherwise PermissionValid decides using the
			// given connection.
			if (roleIds==null || roleIds.trim().equals("")) {
				return true;
			} else {
				PermissionValid valid=new PermissionValid(request,null);
				valid.setConnection(conn);
				if (valid.isValidAccess(roleIds)) {
					return true;
				}
				else{
					return false;
				}
			}
		}
		return false;
	}
		
	public static Object getRequestObject(HttpServletRequest request,String attrName){	
		return request.getAttribute(attrName);
	}		
	
	public static void setRequestObject(HttpServletRequest request,String attrName,Object object){
		request.setAttribute(attrName,object);		
	}
	

    
	/**
	 * Sets a value on every field of every table from its default value. The first test that
	 * matches decides, in this order: operator "in", "session.", "form.", "FORM.", "$" with a
	 * fetchValue, a dotted non-numeric value, then a literal. Because "in" is tested first, an
	 * "in" field keeps its default unresolved. Other fields need a non-null default value, since
	 * startsWith is called on it.
	 */
	public static void setQueryTableValues(I_ValuesObject request,I_TemplatePara para,TableObject[] itemTables,I_FetchValue fetchValue) throws Exception{

		TableField theField=null;
		String defaultValue=null;

		if (itemTables!=null) {
			for (int i=0;i<itemTables.length;i++) {
				for (int j=0;j<itemTables[i].length();j++) {
					
						theField=itemTables[i].get(j);
						defaultValue=theField.getDefaultValue();
					
						if (theField.getOperator().equals("in")) {
							theField.setFieldValue(defaultValue);
						} else if (defaultValue.startsWith("session.")) {
							if (request.getType()==I_ValuesObject.TYPE_REQUEST) {
								Object obj=request.getValueObject();
								theField.setFieldValue(StringTools.getSessionValue((HttpServletRequest)obj,defaultValue));	
							} else {
								// A session default with a source other than an HTTP request ends
								// the whole method, leaving this field and all later fields unset.
								return ;
							}
						} else if (defaultValue.startsWith("form.")) {						
							theField.setFieldValue(StringTools.getFormValue(request,defaultValue));
						} else if (defaultValue.startsWith("FORM.")) {
							// The value passed to getFormValue is the default minus its first
							// character.
							defaultValue=defaultValue.substring(1);
	
							String _v=StringTools.getFormValue(request,defaultValue);

							// For a DataListComponent, an empty form value is replaced: numeric
							// and int fields get -999999999, char fields get
							// StringTools.generateBoundary(), and other types keep the empty
							// value.
							if ((_v==null ||  _v.equals("")) && fetchValue instanceof DataListComponent) {

								if (theField.getFieldType()==I_DbConstant.TYPE_NUMERIC || theField.getFieldType()==I_DbConstant.TYPE_INT) {
									_v="-999999999";
								} else if (theField.getFieldType()==I_DbConstant.TYPE_CHAR){
									_v=StringTools.generateBoundary();
								}
							}

							theField.setFieldValue(_v);
						} else if (defaultValue.startsWith("$") && fetchValue!=null) {							
							theField.setFieldValue(fetchValue.getVariableValue(defaultValue.substring(1)));
						} else if (defaultValue.indexOf(".")!=-1 && !StringTools.isNumeric(defaultValue)) {
	
							// In post mode the dotted default is stored verbatim; otherwise it is
							// resolved through the template parameters, which may throw.
							if (para.isPost()) {
								theField.setFieldValue(defaultValue);
							} else {
								String tp=getValueFromTemplatePara(defaultValue,para);
	
								if ((tp==null || tp.equals("")) && fetchValue instanceof DataListComponent) {
			
									if (theField.getFieldType()==I_DbConstant.TYPE_NUMERIC || theField.getFieldType()==I_DbConstant.TYPE_INT) {
										tp="-999999999";
									} else if (theField.getFieldType()==I_DbConstant.TYPE_CHAR){
										tp=StringTools.generateBoundary();
									}
								}
	
								theField.setFieldValue(tp);
							}
						} else if (defaultValue.indexOf(".")==-1 || StringTools.isNumeric(defaultValue)) {
							theField.setFieldValue(StringTools.ifNull(defaultValue));
					    } 
				}
			}
	  

		}
	}
	
	/**
	 * Creates className through its no-argument constructor. For action types 1 and 4 with a
	 * request, each bean property that has a setter is filled from the parameter "_" plus the
	 * property name. For example, "_pageSize=20" calls setPageSize(20) for an int setter. Values
	 * StringTools rejects for the setter's type are skipped, and so are parameter types outside
	 * String and the primitives.
	 */
	public static I_TemplateAction getTemplateAction(HttpServletRequest request,String className,int actionType) throws Exception{
		
			
			I_TemplateAction action=(I_TemplateAction)Class.forName(className).newInstance();

			if (request!=null && (actionType==1 || actionType==4) ){
				//读取页面通过Parameter参数传递的输入参数，默认以"_"开头
				Class c=action.getClass();
				Class c1=objectClass;
	
				if (c1==null) {
					try {
						c1=Class.forName("java.lang.Object");
					}	catch(ClassNotFoundException x) {
						throw new NoClassDefFoundError(x.getMessage());
					}
					objectClass=c1;
				}
	
				// Using Object as the stop class keeps Object's own "class" property out of the
				// descriptors.
				BeanInfo bean=Introspector.getBeanInfo(c,c1);
				PropertyDescriptor[] props=bean.getPropertyDescriptors();
				for (int i=0;i<props.length;i++) {
					Method method=props[i].getWriteMethod();
					String value=null;
					if (method!=null && (value=request.getParameter("_"+props[i].getName()))!=null) {
						Class[] paras=method.getParameterTypes();
						if (paras!=null) {
							// Property setters take one argument, so the first parameter type
							// decides the conversion.
							String name=paras[0].getName();
							Object o=null;
							if (name.equals("java.lang.String")) {
								o=value;
							}  else if (name.equals("int")) {
								if (StringTools.isInteger(value))	o=new Integer(value);
							}  else if (name.equals("long")) {
								if (StringTools.isInteger(value)) o=new Long(value);
							}  else if (name.equals("short")) {
								if (StringTools.isInteger(value)) o=new Short(value);
							}  else if (name.equals("float")) {
								if (StringTools.isNumeric(value)) o=new Float(value);
							}  else if (name.equals("double")) {
								if (StringTools.isNumeric(value)) o=new Double(value);
							}  else if (name.equals("byte")) {
								if (StringTools.isInteger(value))	o=new Byte(value);
							}  else if (name.equals("char")) {
								if (value.length()==1) o=new Character(value.charAt(0));
							}  else if (name.equals("boolean")) {
								// new Boolean(value) is true only for "true" in any letter case;
								// every other text sets false.
								o=new Boolean(value);
							}				
					
							if (o!=null) method.invoke(action,new Object[]{o});
						}
					}
				}
			}
	
		return action;
	}
	

	//禁止出现的关键字，防止SQL注入 
	private static final  String[] forbidKeyword={"select ","drop ","<",">","insert ","delete ","create "," or "};
	/**
	 * (?s) lets "." cross line breaks, and the surrounding ".*" are needed because Pattern.matches
	 * must match the whole value, so any value containing "<" or ">" matches.
	 */
	private final static String HTMLTAG="(?s)(.*\\<.*)|(.*\\>.*)";
	/**
	 * Holds Object's Class once getTemplateAction has loaded it; later calls reuse it.
	 */
	static Class objectClass;
	
	/**
	 * Each entry is searched as a substring of the lowercased value, so spacing in the entries
	 * matters: "select " needs a following space and " or " needs spaces on both sides. The first
	 * entry found logs the value and throws. Null or empty input passes.
	 */
	public static void checkKeyword(String para) throws Exception{
		if (para==null || para.equals("")) return;
	
		for (int i=0;i<forbidKeyword.length;i++) {
			if (para.toLowerCase().indexOf(forbidKeyword[i])!=-1) {
				// A hit on "<" does not throw and also skips the ">" entry; a value with ">" but
				// no "<" still throws.
				if (i==2 && forbidKeyword[i+1].equals(">")) {
					i++;
				} else {
					System.out.println("\u8868\u5355\u5b89\u5168\u95ee\u9898\uff1a\u975e\u6cd5\u7684\u53c2\u6570\u8c03\u7528,"+para);
					throw new TemplateInitException("\u975e\u6cd5\u7684\u53c2\u6570\u8c03\u7528");
				}
			}
		}
	
	}

	/**
	 * Each parameter's first value passes through the keyword check and then the angle-bracket
	 * pattern; the first failure ends the scan with an exception.
	 */
	public static void checkSQLAndHtmlAttack(HttpServletRequest request) throws Exception{
		Enumeration enums=request.getParameterNames();
		while (enums.hasMoreElements()) {
			String name=(String)enums.nextElement();
			String value=request.getParameter(name);
			checkKeyword(value);
			if (Pattern.matches(HTMLTAG,value)) {
				throw new TemplateInitException("\u53c2\u6570\u8bbf\u95ee\u5b89\u5168\u6027\u9650\u5236");
			}
		}
	}


	/**
	 * Applies only the angle-bracket pattern to each parameter's first value, logging the value
	 * before throwing.
	 */
	public static void checkParameter(HttpServletRequest request) throws TemplateMessageException{
		Enumeration enums=request.getParameterNames();
		while (enums.hasMoreElements()) {
			String name=(String)enums.nextElement();
			String value=request.getParameter(name);
			if (Pattern.matches(HTMLTAG,value)) {
				System.out.println("\u8868\u5355\u8fd0\u884c\u8b66\u544a\uff0c\u5305\u542b\u4e0d\u5b89\u5168\u53c2\u6570\uff1a"+value);
				throw new TemplateMessageException("\u53c2\u6570\u8bbf\u95ee\u5b89\u5168\u6027\u9650\u5236");
			}
		}

	}
	
	public static void checkUrlQueryString(HttpServletRequest request) throws TemplateMessageException{
		// The method name is compared case-sensitively, so anything other than exactly "POST" has
		// all its parameters checked.
		if (!request.getMethod().equals("POST")) {
			//非POST方式提交时检测全部参数
			Enumeration enums=request.getParameterNames();
			while (enums.hasMoreElements()) {
				String name=(String)enums.nextElement();
				String value=request.getParameter(name);
				if (Pattern.matches(HTMLTAG,value)) {
					System.out.println("\u8868\u5355\u8fd0\u884c\u8b66\u544a\uff0c\u5305\u542b\u4e0d\u5b89\u5168\u53c2\u6570\uff1a"+value);
					throw new TemplateMessageException("\u53c2\u6570\u8bbf\u95ee\u5b89\u5168\u6027\u9650\u5236");
				}
			}
		} else {
			//POST方式提交时检测URL内容
			String qStr=request.getQueryString();
			if (qStr==null || qStr.equals("")) return ;
			// For POST only the URL query string is checked, split on "&" into raw name=value
			// pieces; body parameters are not examined here.
			String[] temp=qStr.split("&");
			for (int i=0;i<temp.length;i++) {
				if (Pattern.matches(HTMLTAG,temp[i])) {
					System.out.println("\u8868\u5355\u8fd0\u884c\u8b66\u544a\uff0c\u5305\u542b\u4e0d\u5b89\u5168\u53c2\u6570\uff1a"+temp[i]);
					throw new TemplateMessageException("\u53c2\u6570\u8bbf\u95ee\u5b89\u5168\u6027\u9650\u5236");
				}
			}
		}
	}
	
	
	//测试Header
	private static void testPrintHeaders(HttpServletRequest request){ 
		// Prints each header as "name:value" to standard output, using the first value of
		// multi-valued headers.
		Enumeration hds=request.getHeaderNames();
		while (hds.hasMoreElements()) {
			String n=(String)hds.nextElement();
			System.out.println(n+":"+request.getHeader(n));
		}					
	}
	
	//只允许与本系统参照一致页面的提交内容
	public static boolean validPostUrl(HttpServletRequest request){
		String referer=request.getHeader("referer");
		if (referer==null) {
			return false;
		}
		
		String url="://"+request.getServerName()+
				((("http".equalsIgnoreCase(request.getScheme()) && request.getServerPort()==80) ||
				  ("https".equalsIgnoreCase(request.getScheme()) && request.getServerPort()==443))?"":(":"+request.getServerPort()))+
				request.getContextPath()+(request.getContextPath().endsWith("/")?"":"/");
		
		int schemeEnd=referer.indexOf("://");
		if (schemeEnd!=-1 && referer.startsWith(url,schemeEnd)) {
			return true;
		} else {
			return false;
		}

	}
		

	public static void saveFormData(TemplateContext context) throws Exception{
		TableObject[] tables=context.getTables();
		Connection conn=context.getConn();
		UserDataManager um=UserDataManager.getInstance();
		// The manager is a shared instance, so its connection must be set before saveUserData; an
		// empty Vector is passed as the third argument.
		um.setConnection(conn);
	    um.saveUserData(tables,context.getTemplate(),new Vector());
	}
	
}
