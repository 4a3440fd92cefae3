/*
 * Turns a template's component definition text into ComponentData objects, attribute maps and two
 * lists of referenced ids, and can write the text back from what it parsed. parseDefinition splits
 * the text into blocks and looks each component id up in ObjectCache. It parses each attribute
 * line with parseAttribute and hands the map to setReference, which gathers list ids and unit ids
 * by component kind. An instance holds the state of one definition: the id getters,
 * generateComponentDefine and updateComponentAttr all work on what parseDefinition left behind.
 */
package net.gartania.engine.control.io;

import java.io.BufferedReader;
import java.io.StringReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.manager.TemplateManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

/** 本类实现功能的数据请求处理，根据组件描述定义（ComponentDefine），解析出其中需要进行
 * 数据请求类型的组件，包括二维列表、HTML元素。二维列表中记录的是需要进行异步数据请求的
 * listId；HTML元素中记录的是需要进行通用的HTML原生元素回填处理的unitId
 */

public class ComponentParser {
	private final static String DELIMITER=";";
	/**
	 * Components keyed by HTML element; null until a block is accepted, and a repeated element
	 * replaces the earlier entry.
	 */
	private Hashtable components=null;
	private boolean needViewConn=false;
	/**
	 * One Object[2] per accepted block, in definition order: the element name and its attribute
	 * map.
	 */
	private ArrayList compList=null;
	/**
	 * Both id buffers start with the delimiter, so each id is stored as ";id;" and setReference
	 * can test for a duplicate with a single indexOf; adding a, then b, gives ";a;b;".
	 */
	private StringBuffer queryList=new StringBuffer(DELIMITER);
	private StringBuffer htmlUnit=new StringBuffer(DELIMITER);	
	private String defineString=null;
	
	/**
	 * Strips the outer delimiters from the buffer itself and splits, so ";a;b;" yields [a, b];
	 * with no ids the result is one empty string. getHtmlUnitId does the same for unit ids.
	 */
	public String[] getQueryListId(){
		if(queryList.charAt(0)==';'){
			this.queryList.deleteCharAt(0);
		}
		if(queryList.length()>0 && this.queryList.charAt(queryList.length()-1)==';'){
			this.queryList.deleteCharAt(queryList.length()-1);
		}
		return this.queryList.toString().toString().split(";");
	}
	public String[] getHtmlUnitId(){
		if(htmlUnit.charAt(0)==';'){
			this.htmlUnit.deleteCharAt(0);
		}
		if(this.htmlUnit.length()>0 && this.htmlUnit.charAt(htmlUnit.length()-1)==';'){
			this.htmlUnit.deleteCharAt(htmlUnit.length()-1);
		}
		return this.htmlUnit.toString().toString().split(";");
	}
	/**
	 * Blocks are separated by a blank CRLF line; inside a block the lines are the bracketed name,
	 * component id, HTML element, attribute text and optional tag data. The text is stored even
	 * when null or blank.
	 */
	public void parseDefinition(String componentDefine) {
		BufferedReader br = null;
		String[] arrComponent = null;
		ComponentData cd_Temp = null;
		this.defineString=componentDefine;
		if (componentDefine == null || componentDefine.trim().equals(""))
			return;
		arrComponent = componentDefine.split("\r\n\r\n");
		try {
			for (int i = 0; i < arrComponent.length; i++) {
				String name = null;
				String id = null;
				String htmlElement = null;
				String attr = null;
				String tagData=null;
				br = new BufferedReader(new StringReader(
						arrComponent[i].trim()));
				name = br.readLine();
				if(name!=null && name.length()>2){
					name=name.substring(1,name.length()-1);
				}
				id = br.readLine();
				if (id == null)
					id = "";
				htmlElement = br.readLine();
				attr = br.readLine();
				tagData=br.readLine();
				
				if(attr!=null){
					// The marker stands for an embedded CRLF, which could not appear inside a
					// single line.
					attr=attr.replaceAll("--n--e--w--l--i--n--e--","\r\n");
				}
				if(tagData!=null){
					tagData=tagData.replaceAll("--n--e--w--l--i--n--e--","\r\n");
				}
				br.close();
				// Blocks with no element or id, or whose id ObjectCache does not know, are left
				// out of every result.
				if (htmlElement == null || id == null
						|| htmlElement.trim().equals("")
						|| id.trim().equals(""))
					continue;
				//从对象缓存中获取组件定义信息
				cd_Temp = ObjectCache.getInstance().getComponentData(id);
				if(cd_Temp==null || cd_Temp.getId()==null){
					//不存在的组件名称，直接跳过不显示
					continue;
				}
				ComponentData cd = new ComponentData(name, id, htmlElement, attr);
				cd.setClassName(cd_Temp.getClassName());				
				cd.setType(cd_Temp.getType());
				if (components == null)
					components = new Hashtable();
				if (compList == null) {
					compList = new ArrayList();
				}
				if(tagData!=null){
					cd.setTagData(tagData);
				}
				components.put(htmlElement, cd);
				Object[] values = new Object[2];
				values[0] = htmlElement;
				values[1] =parseAttribute(attr);
				setReference((LinkedHashMap)values[1],id);
				compList.add(values);
				//判断是否需要视图数据库连接
				if (cd_Temp.getType() != null
						&& !cd_Temp.getType().trim().equals("")
						&& cd_Temp.getType().trim().length() == 2) {
					char type = cd_Temp.getType().charAt(1);
					if (type == '1'
							|| type == '3') {
						// 判断是否需要连接视图类型
						needViewConn = true;
					}
				}
			}
		} catch (Exception ex) {
			// An exception stops parsing of the remaining blocks but keeps what was gathered so
			// far.
			ex.printStackTrace();
		}
	}

	private void setReference(LinkedHashMap attrMap,String componentId){
		//各个组件需要进行的请求ID的处理
		Object _temp;
		if(componentId.equals("dList") ){
			_temp=attrMap.get("listid");
			if(_temp!=null && queryList.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				queryList.append(_temp).append(DELIMITER);
			}
			_temp=attrMap.get("unitid");
			if(_temp!=null && htmlUnit.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				htmlUnit.append(_temp).append(DELIMITER);
			}
			_temp=attrMap.get("pagepara");
			if(_temp!=null && htmlUnit.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				htmlUnit.append(_temp).append(DELIMITER);
			}			
		}else if(componentId.equals("imenu")){
			_temp=attrMap.get("unitid");
			if(_temp!=null && htmlUnit.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				htmlUnit.append(_temp).append(DELIMITER);
			}
		}else if(componentId.equals("clist")){
			_temp=attrMap.get("listid");
			if(_temp!=null && queryList.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				queryList.append(_temp).append(DELIMITER);
			}
		}else if(componentId.equals("unFt")){
			_temp=attrMap.get("listid");
			if(_temp!=null && queryList.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				queryList.append(_temp).append(DELIMITER);
			}
			_temp=attrMap.get("unitid");
			if(_temp!=null && htmlUnit.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				htmlUnit.append(_temp).append(DELIMITER);
			}			
		}else if(componentId.equals("wflow")){
			_temp=attrMap.get("unitid");
			if(_temp!=null && htmlUnit.indexOf(new StringBuffer(DELIMITER)
					.append(_temp).append(DELIMITER).toString())==-1){
				htmlUnit.append(_temp).append(DELIMITER);
			}			
		}		
		
	}
	/**组件编辑中按唯一标记替换组件定义中的listId、unitId、pagePara属性值*/
	public void updateComponentAttr(int type,String orgValue,String value){
		//替换模式存在风险因为会命中多个匹配项，所以规则需要严格
		//使用@_@特殊字符标识便于替换，这里不讨论特殊字符标识不够的情况特殊处理
		if(type==0){
			// Type 0 rewrites "listId":"old" to the new value, and type 1 does the same for unitId
			// and pagePara. The match is case sensitive, and replaceAll reads the old value as a
			// regular expression and the new one as a replacement string, so characters such as .
			// or $ act as special characters. defineString must not be null.
			this.defineString=this.defineString.replaceAll(
					new StringBuffer("\"listId\"").append(":").append("\"").append(orgValue)
					.append("\"").toString(), 
					new StringBuffer("\"@_@listId\"").append(":").append("\"").append(value)
					.append("\"").toString());
		}else if(type==1){
			this.defineString=this.defineString.replaceAll(new StringBuffer("\"unitId\"").append(":").append("\"").append(orgValue)
					.append("\"").toString(), 
					new StringBuffer("\"@_@unitId\"").append(":").append("\"").append(value)
					.append("\"").toString());
			this.defineString=this.defineString.replaceAll(new StringBuffer("\"pagePara\"").append(":").append("\"").append(orgValue)
					.append("\"").toString(), 
					new StringBuffer("\"@_@pagePara\"").append(":").append("\"").append(value)
					.append("\"").toString());			
		}
		this.defineString=this.defineString.replaceAll("@_@", "");
	}
	public String getDefineString(){
		return this.defineString;
	}	
	public LinkedHashMap parseAttribute(String attrs){
		LinkedHashMap attrMap=null;
		// Reads text shaped like {"name":"value",...} in four states: open quote, name ending in
		// ":, value start :", and value end ", or "}. Each pattern must match the whole span from
		// the pointer, so no spaces may sit between tokens. For {"listId":"a1"} the name spans 2
		// to 8 and gives listid, and the value spans 11 to 13 and gives a1. Blank names or values
		// are skipped, and null or empty input returns null rather than an empty map.
		Pattern p1=Pattern.compile("[\\{|\\,]\"$");
		Pattern p2=Pattern.compile(".*\":$");
		Pattern p3=Pattern.compile(".*:\"$");
		Pattern p4=Pattern.compile(".*\"[\\,|\\}]$");
		int state=0,pointer=0;
		String attrName=null,value=null;
		if(attrs==null||attrs.equals(""))return null;
		attrMap=new LinkedHashMap();
		for(int i=0;i<attrs.length();i++){
			switch(state){
			case 0:
				Matcher mc1=p1.matcher(attrs.substring(pointer,i+1));
				if(mc1.matches()){
					state=1;
					pointer=i+1;
				}
				break;
			case 1:
				Matcher mc2=p2.matcher(attrs.substring(pointer,i+1));
				if(mc2.matches()){
					state=2;
					attrName=attrs.substring(pointer,i-1).toLowerCase();
					pointer=i;
				}
				break;
			case 2:
				Matcher mc3=p3.matcher(attrs.substring(pointer,i+1));
				if(mc3.matches()){
					state=3;
					pointer=i+1;
				}
				break;
			case 3:
				Matcher mc4=p4.matcher(attrs.substring(pointer,i+1));
				if(mc4.matches()){
					state=0;
					value=filterString(attrs.substring(pointer,i-1));
					if(!StringTools.isBlankStr(attrName) && !StringTools.isBlankStr(value)){
						attrMap.put(attrName, value);
					}
					pointer=i;
				}
				break;
			}			
		}		
		return attrMap;
	}
	/*** 根据解析结果重新生成组件定义*/
	public String generateComponentDefine(){
		// Writes each entry back as "[name]", id, element and a {...} line joined by CRLF, adds
		// tag data on one more line when it is not blank, and separates blocks with a blank line;
		// attribute names come out lower case.
		StringBuffer sb=new StringBuffer();		
		if(this.compList==null || this.compList.size()==0){
			return "";
		}
		for(int i=0;i<compList.size();i++){
			Object[] v=(Object[])compList.get(i);
			LinkedHashMap attr=(LinkedHashMap)v[1];
			ComponentData _dt=(ComponentData)components.get(v[0]);			
			if(i>0){
				//第一项不增加回车换行
				sb.append("\r\n\r\n");
			}
			//[name]
			
			sb.append("[").append(_dt.getName()).append("]").append("\r\n");
			//[id]
			sb.append(_dt.getId()).append("\r\n");
			//[element]
			sb.append(_dt.getHtmlElement()).append("\r\n");
			//[attribute]
			Set set=attr==null?Collections.EMPTY_SET:attr.keySet();
			Iterator it=set.iterator();
			String temp;
			sb.append("{");
			while(it.hasNext()){
				temp=(String)it.next();
				sb.append("\"").append(temp).append("\"").append(":").append("\"")
				.append((String)attr.get(temp)).append("\"").append(",");
			}
			// Removes the comma after the last pair; an empty map leaves the braces as {}.
			if(sb.charAt(sb.length()-1)==','){
				sb.deleteCharAt(sb.length()-1);
			}
			sb.append("}");
			//[tagData]
			if(!StringTools.isBlankStr(_dt.getTagData())){
				//增加TagData
				sb.append("\r\n").append(_dt.getTagData());
			}
		}
		return sb.toString();
	}
	/**
	 * Returns its argument unchanged.
	 */
	private String filterString(String str){
		return str;
	}
	public Hashtable getComponents() {
		return components;
	}

	public boolean isNeedViewConn() {
		return needViewConn;
	}

	public static void test2(int temp_Id){
		// Loads the component definition of the given template id on a connection from
		// ConnectionManager, closes the connection and then parses the text; if loading fails the
		// error is printed and the text stays null, so parseDefinition returns at once.
		String s=null;
		Connection conn=null;
		try{
			TemplateManager tm=TemplateManager.getInstance();
			conn=ConnectionManager.getInstance().getConnection();
			tm.setConnection(conn);
			s=tm.getRelateResources(temp_Id).getComponentDefine();
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			net.sylaria.common.ConnectionManager.close(conn);
		}
		ComponentParser cp=new ComponentParser();
		cp.parseDefinition(s);
	}
	
	public static void main(String[] args) throws Exception {
	}
}
