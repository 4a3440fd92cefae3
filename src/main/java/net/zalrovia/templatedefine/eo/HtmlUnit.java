/*
 * Holds one HTML unit record as a serializable bean and, through static helpers, turns HTML unit
 * classes into JavaScript array text for a tree. createJsArray and getHtmlUnitTypeJs both open a
 * pooled connection and give it to the HtmlUnitClassManager instance. They load a TreeMap of
 * classes for a type and pass it to createJSTree, which appends one node per entry into the
 * caller's StringBuffer. Both close the connection in finally.
 */
package net.zalrovia.templatedefine.eo;

import java.io.Serializable;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class HtmlUnit implements Serializable {
	
	private static final long serialVersionUID = -1L;

	private int id;

	private int classId;

	private String unitName;

	private int type;

	private String content;

	private String indexArea;

	private String description;
	
	private int TokenNumber;
			
	private int state;
			
	public HtmlUnit(){}
		
	public void setId(int id){
		this.id=id;
	}
		
	public int getId(){
		return this.id;
	}
		
	public void setClassId(int classId){
		this.classId=classId;
	}
		
	public int getClassId(){
		return this.classId;
	}
		
	public void setUnitName(String unitName){
		this.unitName=unitName;
	}
		
	public String getUnitName(){
		return this.unitName;
	}
		
	public void setType(int type){
		this.type=type;
	}
		
	public int getType(){
		return this.type;
	}
		
	public void setContent(String content){
		this.content=content;
	}
		
	public String getContent(){
		return this.content;
	}
		
	public void setIndexArea(String indexArea){
		this.indexArea=indexArea;
	}
		
	public String getIndexArea(){
		return this.indexArea;
	}
			
	public void setState(int state){
	    this.state=state;
	}
	    
	public int getState(){
	    return this.state;
	}
	
	public void setDescription(String description){
	    this.description=description;
	}
	    
	public String getDescription(){
	    return this.description;
	}
	
	
	/**
	 * Codes "1" to "5" each get a fixed label. Null or any other code, even " 1", falls through to
	 * the error label, so the result is never null.
	 */
	public static String getHtmlUnitTypeName(String type) {
		String typeName = null;
		if (type != null) {
			if (type.equals("1"))
				typeName = "数据列表单元";
			else if (type.equals("2"))
				typeName = "分页样式";
			else if (type.equals("3"))
				typeName = "不定长数据编辑";
			else if (type.equals("4"))
				typeName = "栏目列表单元";
			else if (type.equals("5"))
				typeName = "工作流操作样式";
		}
		if (typeName == null)
			typeName = "错误的类型参数";
		return typeName;
	}

	public static String createJsArray(String type) {
		StringBuffer sb = new StringBuffer();
		HtmlUnitClassManager hucm;
		Connection conn = null;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			hucm = HtmlUnitClassManager.getInstance();
			hucm.setConnection(conn);
			TreeMap tp = hucm.getAllHtmlUnitClass(type);
			// A non-blank type makes the first entry a root whose parent is written as -1.
			createJSTree(sb, tp, !StringTools.isBlankStr(type));
			// An empty map leaves the buffer empty, so the result is "" rather than "[]". Any
			// exception returns the text null instead.
			if (sb.length() > 0)
				sb.insert(0, "[").append("]");
			return sb.toString();
		} catch (Exception ex) {
			ex.printStackTrace();
			return "null";
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * Appends each entry, in key order, as [id,"parent","name","type"]. An entry keeps its parent
	 * id when its hierarchy length exceeds 3 and the map has a key equal to its parent hierarchy.
	 * Otherwise the first entry gets -1 if isCreateRoot is set. Names with hierarchy length 3 or
	 * less are bracketed. Example: first entry id 5, parent 2, length 3, name A, type 1,
	 * isCreateRoot true gives [5,"-1","[A]","1"].
	 */
	public static void createJSTree(StringBuffer sb, TreeMap tp,
			boolean isCreateRoot) {
		HtmlUnitClass uClass = null;
		int x = 0;
		if (tp != null && tp.size() > 0) {
			Set set = tp.keySet();
			Iterator it = set.iterator();
			while (it.hasNext()) {
				// The separator tests the buffer, not x, so a prefix already written by the caller
				// is followed by a comma too.
				if (sb.length() > 0)
					sb.append(",");

				sb.append("[");
				uClass = (HtmlUnitClass) tp.get(it.next());
				sb.append(new StringBuffer(String.valueOf(uClass.getId()))
						.append(",").toString());

				if (uClass.getHierarchyLen() > 3
						&& tp.containsKey(uClass.getParentHierarchy()))
					sb.append(new StringBuffer("\"").append(uClass.getParentId())
							.append("\",").toString());
				else
					sb
							.append(new StringBuffer("\"").append(
									isCreateRoot && x == 0 ? -1 : uClass
											.getParentId()).append("\",")
									.toString());

				if (uClass.getHierarchyLen() <= 3)
					sb.append(new StringBuffer("\"[").append(
							uClass.getName()).append("]\"").toString());
				else
					sb.append(new StringBuffer("\"").append(
							uClass.getName()).append("\"").toString());

				sb.append(new StringBuffer(",\"").append(uClass.getType())
						.append("\"").toString());
				sb.append("]");
				x++;
			}
		}
	}

	/**
	 * Starts with a fixed root node [0,-1,label] and appends the classes after it. On failure only
	 * the root remains. The buffer is never empty here, so the outer brackets are always added.
	 */
	public static String getHtmlUnitTypeJs(String type) {
		StringBuffer sb = new StringBuffer();
		HtmlUnitClassManager hucm;
		Connection conn = null;
		sb.append("[");
		sb.append("0,");
		sb.append("-1,");
		sb.append("\"HTML单元分类\"");
		sb.append("]");
		try {
			hucm = HtmlUnitClassManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			hucm.setConnection(conn);
			TreeMap tp = hucm.getAllHtmlUnitClass(type);
			createJSTree(sb, tp, !StringTools.isBlankStr(type));
		} catch (Exception ex) {
			ex.printStackTrace();

		} finally {
			ConnectionManager.close(conn);
		}
		if (sb.length() > 0)
			sb.insert(0, "[").append("]");
		return sb.toString();
	}
	
	public void setTokenNumber(int tokenNumber) {
		TokenNumber = tokenNumber;
	}

	public int getTokenNumber() {
		return TokenNumber;
	}
	
}
