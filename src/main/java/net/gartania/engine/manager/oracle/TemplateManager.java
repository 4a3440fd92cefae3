/*
 * Loads template, list and HTML-unit definitions from the *_sys tables with Oracle SQL over the
 * inherited conn, reading large text columns through the Tools Blob and Clob helpers.
 * makeTemplate, _makeListObject (reached through makeListObject and makeListObject1) and
 * getHtmlUnit each read the first row of one query into a new object. They close the result set
 * and statement in finally and print and swallow exceptions, while getTemplateFieldPermission lets
 * them propagate. The remaining protected methods return SQL text or map a column type name to a
 * code.
 */
package net.gartania.engine.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.ListObject;
import net.gartania.engine.Template;
import net.gartania.engine.control.unit.ItemHtmlUnit;
import net.gartania.engine.node.DataListHtmlUnit;
import net.gartania.engine.node.I_HtmlUnit;
import net.gartania.engine.node.PaginationHtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateManager extends net.gartania.engine.manager.TemplateManager{
	
	
	
    
	/* (non-Javadoc)
	 * @see net.gartania.engine.manager.TemplateManager#makeTemplate(int)
	 */
	public Template makeTemplate(int temp_Id){
		// Returns null when no row matches or when any step throws, including charAt on an empty
		// or null AccessMethod. CompileContent is loaded only when status is not 0.
		Template template=null;
		String sql=null;
		Statement smt=null;
		ResultSet rs=null;
		char accessmethod=' ';
		try{
			smt=conn.createStatement();
			sql= new StringBuffer("select Temp_Id,TemplateName,AccessMethod,CompileContent," ).append("DataRetrRule,ComponentDefine,VariableDefine," )
				.append("CacheTime,InputParameter,AccessCondition,AddDataRetrRule," )
				.append("isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin, ItemTypePosition, status" ).append(" from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString();
			rs=smt.executeQuery(sql);
			if(rs.next()){
				template=new Template();
				accessmethod=rs.getString("accessmethod").charAt(0);
				template.setAccessMethod(accessmethod);
				if(rs.getInt("status")!=0){
				  template.setBinaryContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
				}
				template.setTemplateName(rs.getString("TemplateName"));
				template.setTemp_Id(rs.getInt("Temp_Id"));
				// DataRetrRule, AddDataRetrRule and ComponentDefine are read as Blobs, while
				// InputParameter and VariableDefine are read as strings.
				template.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
				template.setAddDataRetrRule(Tools.readFromBlob(rs.getBlob("AddDataRetrRule")));
				template.setComponentDefine(Tools.readFromBlob(rs.getBlob("ComponentDefine")));
				template.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
				template.setCacheTime(rs.getInt("CacheTime"));
				template.setVariables(StringTools.ifNull(rs.getString("VariableDefine")));
				template.setSubmitTarget(rs.getString("SubmitTarget"));
				template.setAppName(rs.getString("appName"));
				template.setRoleId(rs.getString("RoleId"));
				template.setIsNeedLogin(rs.getInt("isNeedLogin"));
				template.setPosition(rs.getInt("ItemTypePosition"));
			}			
		}catch(Exception ex){
			template=null;
			ex.printStackTrace();
			
		}
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return template;
				
	}
	
	
	/**
	 * Needs at least four entries and otherwise returns null. For arr={"T","I","P","Name"} and str
	 * "P.x" it yields select '\''P.'\''|| Alias as AssisAlias ,ID,'I' as itemtable,Name from T
	 * where 'P.' || Alias='P.x'.
	 */
	protected String getSqlOfArr(String[] arr,String str){
		if(arr!=null && arr.length>3 ){
	  	return new StringBuffer("select  '").append(arr[2]).append(".'|| Alias as AssisAlias ," )
	  		.append("ID,'").append(arr[1]).append("' as itemtable,").append(arr[3]).append(" from ")
	  	.append(arr[0]).append(" where '").append(arr[2]).append(".' || Alias='" ).append(quoteLiteral(str)).append("'").toString();

		}
		return null;
	}
	
	/**
	 * Only single quotes are doubled, so O'Neil becomes O''Neil. A null value is returned as is.
	 */
	private static String quoteLiteral(String value){
		if(value==null) return value;
		return value.replace("'", "''");
	}

	
	/**
	 * The (+) makes b the optional side of an outer join, so list items without a
	 * userTableField_sys row are kept with null b columns. Rows sort by displayorder, then by
	 * ListFieldId.
	 */
	protected String getListFieldSql(int listId){
		return new StringBuffer("select a.*,b.codeitem,b.FieldType,b.IsSystemField from ListItemDefine_sys a,userTableField_sys b" )
		.append(" where a.field_id=b.id(+) and a.List_Id=").append(listId)
		.append(" order by a.displayorder,a.ListFieldId").toString();
	}
	
	protected String getListFieldLinkSql(int listId,int listFieldId){
		return new StringBuffer("select a.*, b.FieldType from ListLinkItem_sys a, userTableField_sys b" )
			.append(" where a.field_id=b.id(+) and a.List_Id=").append(listId).append(" and a.ListFieldId=").append(listFieldId).toString();
	}
	
	/**
	 * Temp_Id is fixed at -1 because the list is read without a template link.
	 */
	public ListObject makeListObject1(int listId) throws Exception{
		String sql=new StringBuffer("select a.*,-1 as Temp_Id from QueryListDefine_sys a where a.Id=").append(listId).toString();
		return _makeListObject(sql);
	}
	
	public ListObject makeListObject(int temp_Id)throws Exception{
		String sql=new StringBuffer("select a.*,b.Temp_Id from QueryListDefine_sys a,ListTemplate_sys b").
		append(" where a.ID=b.ListID and b.Temp_Id=").append(temp_Id).toString();
		return _makeListObject(sql);
    }
	
	/**
	 * Fills a ListObject from the first row, or returns null when there is none. A failure after
	 * creation returns the partly filled object, since the catch does not reset it.
	 */
	private ListObject _makeListObject(String sql)throws Exception{
		ListObject listObject=null;
		Statement statement=null;
		ResultSet rs=null;
		int pageSize=0;
		int isShowTitleName=0;
		try{
			statement=conn.createStatement();
			rs=statement.executeQuery(sql);
			if(rs.next()){
				 listObject=ListObject.getInstance();
				 listObject.setId(rs.getInt("Id"));
				 listObject.setTemp_Id(rs.getInt("Temp_ID"));
				 listObject.setListName(rs.getString("ListName"));
				 listObject.setListStyle(rs.getInt("Style"),rs.getInt("PaginationId"));
					 
					 // AttachHtml and StyleSheet come from Blob columns.
					 listObject.setAttachHtml(Tools.readFromBlob(rs.getBlob("AttachHtml")));
					 listObject.setStyleSheet(Tools.readFromBlob(rs.getBlob("StyleSheet")));
					 listObject.setOrderFields(StringTools.ifNull(rs.getString("SortFields")));
					 
					 listObject.setMemo(StringTools.ifNull(rs.getString("Memo")));
					 pageSize=rs.getInt("PageSize");
					 // getInt gives 0 for NULL, so only a non-NULL positive PageSize or
					 // IsShowTitleName replaces the ListObject default.
					 if(!rs.wasNull() && pageSize>0){
						 listObject.setPageSize(pageSize);
					 }
					 
					 isShowTitleName=rs.getInt("IsShowTitleName");
					 if(!rs.wasNull() && isShowTitleName>0){
						 listObject.setIsShowTitleName(isShowTitleName);
					 }
					 listObject.setShowSequence(rs.getInt("IsShowSequence"));					 
				}
		}catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(statement);
		}
		return listObject;
	}
	
	/**
	 * Checks in order and keeps the first match, with -1 if none matches. isClob runs before
	 * isCharacter, so a type that passes both maps to 32.
	 */
	protected int getFieldType(String fieldType){
		int _fieldType=-1;
		if(Tools.isClob(fieldType)){
			_fieldType=32;
		}
		else if(Tools.isCharacter(fieldType)){
			_fieldType=2;
		}
		else if(Tools.isNumber(fieldType)){
			_fieldType=1;
		}
		else if(Tools.isBlob(fieldType)){
			_fieldType=64;
		}
		else if(Tools.isLongDate(fieldType)){
			_fieldType=128;
		}
		else if(Tools.isDate(fieldType)){
			_fieldType=8;
		}
		else if(Tools.isFloat(fieldType)){
			_fieldType=256;
		}
		return _fieldType;
	}
	
	/**
	 * Type 1 and 3 give a DataListHtmlUnit, 2 a PaginationHtmlUnit, and 4 and 5 an ItemHtmlUnit.
	 * Other types, a missing row or an exception give null. Only State 1 reads content, here from
	 * Blob columns through Tools.readFromBlob.
	 */
	public I_HtmlUnit getHtmlUnit(int id){
		I_HtmlUnit hu=null;
		Statement smt=null;
		ResultSet rs=null;
		String sql=new StringBuffer("Select Type,UnitName, Content,IndexArea,State from HtmlUnit_sys where Id=").
		append(id).toString();
		int type=-1;
		int state=0;
		try{
		smt=conn.createStatement();
		rs=smt.executeQuery(sql);
		if(rs.next()){
			type=rs.getInt("type");
			state=rs.getInt("State");
			switch(type){
			case 1:
			case 3:
				hu=new DataListHtmlUnit();
				hu.setId(id);
				hu.setType(type);
				hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
				if(state==1){
					hu.setContent(Tools.readFromBlob(rs.getBlob("Content")),Tools.readFromBlob(rs.getBlob("IndexArea")),state);
				}
				else{
					hu.setContent(null,null,state);
				}
				break;
			case 2:
				hu=new PaginationHtmlUnit();
				hu.setId(id);
				hu.setType(type);
				hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
				if(state==1){
					hu.setContent(null,Tools.readFromBlob(rs.getBlob("IndexArea")),state);
				}
				else{
					hu.setContent(null,null,state);
				}
				break;
			case 4:
			case 5:
				hu=new ItemHtmlUnit();
				hu.setId(id);
				hu.setType(type);
				hu.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
				if(state==1){
					hu.setContent(Tools.readFromBlob(rs.getBlob("Content")),null,state);
				}
				else{
					hu.setContent(null,null,state);
				}
				break;
			// Unknown types leave hu null.
			default:
					
			}//switch(type)
		}
		} catch (Exception ex) {ex.printStackTrace(); }
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return hu;
	}
	
	 /**
     * Oracle 中文本字段按 Clob 读取
     * */
	protected String getStringFromClobField(ResultSet rs,String fieldName)throws Exception{
    	return Tools.readFromClob(rs.getClob(fieldName));
    }
	
	/**
	 * Reads Permission as a Clob and returns null when no row exists. SQL errors reach the caller.
	 */
	public String getTemplateFieldPermission(int temp_Id)throws Exception{		
		Statement smt=null;
		ResultSet rs=null;
		String permission=null;
		
		try{
		smt=conn.createStatement();
		rs=smt.executeQuery(new StringBuffer("Select Permission from TemplateCompile_sys where Temp_Id=").
				append(temp_Id).toString());
		if(rs.next()){
			permission=Tools.readFromClob(rs.getClob("Permission"));
			
		}
		}
		finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return permission;		
	}

}
