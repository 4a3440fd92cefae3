/*
 * Oracle data access for query-list definitions: a category tree in QueryListClassDefine_sys that
 * uses the same three-characters-per-level prefix scheme, list rows in QueryListDefine_sys, their
 * items in ListItemDefine_sys and link items in ListLinkItem_sys. Protected methods return SQL
 * text, and public methods bind QueryList fields to statements on the inherited conn, returning 0
 * on success and -1 when an exception is caught. New ids come from a SequenceManager value when it
 * is positive, otherwise from max plus one. copyQueryList chains inherited copy helpers and
 * deletes the lists it newly numbered if any step fails.
 */
package net.zalrovia.manager.oracle;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * <p>Title: 查询列表管理</p>
 * <p>Description: 数据的添加、更新、删除等处理</p>
 */
public class QueryListManager extends net.zalrovia.manager.QueryListManager{
		
	/**
	 * 获取指定列表分类下一个子分类的层次值的查询sql
	 * @param id int
	 * @return String
	 */
	protected String getChildHierarchySql(int id){ 
		// Returns the category's own hierarchy and the largest direct-child hierarchy, which is
		// three characters longer. The child part is NULL when there are no children.
		String sql = new StringBuffer("select hierarchy,0 from QueryListClassDefine_sys where Id=")
		.append(id)
		.append(" union ")
		.append("select max(a.hierarchy),0 from QueryListClassDefine_sys a,QueryListClassDefine_sys b where ")
		.append("b.id=").append(id)
		.append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy")
		.append(" and length(a.hierarchy) =length(b.hierarchy)+3").toString();
		return sql;
	}
	
	/**
	 * 获得一级列表分类的最大层次值
	 * @return String
	 */
	protected String getChildHierarchySql1(){
		String sql = "select max(hierarchy) from QueryListClassDefine_sys where length(hierarchy)=3";
		return sql;
	}
	
	/**
	 * 获得插入记录的SQL语句
	 * @return String
	 */
	protected String getAddQueryListSql(){
		// Each call asks the "list" sequence for a value. When it is positive, for example 42, the
		// id becomes NVL(max(42),42): an aggregate with no GROUP BY yields one row even on an
		// empty table, and NVL turns that row's NULL into 42. A value of 0 or less falls back to
		// max(Id)+1.
		int seq = new SequenceManager("list",conn).getNextSequence();
		String id = null;
		if(seq>0){
			id = new StringBuffer("NVL(max(").append(seq).append("),").append(seq).append(")").toString();
		}else{
			id = "NVL(max(Id),0)+1";
		}
		return new StringBuffer("insert into QueryListDefine_sys")
    	.append("(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence,SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId) ")
    	.append("select ").append(id).append(",?,?,?,?,?,?,?,?,?,?,? from QueryListDefine_sys").toString();
	}
	
	/**
	 * 获得新列表ID的查询语句
	 * @return String
	 */
	protected String getMaxQueryListIdSql(){
		// With a positive sequence value the select returns that constant as column Id; otherwise
		// it returns max(Id)+1, or 1 on an empty table.
		int seq = new SequenceManager("list",conn).getNextSequence();
		String id = null;
		if(seq>0){
			id = new StringBuffer("max(").append(seq).append(")").toString();
		}else{
			id = "NVL(max(Id),0)+1";
		}
		
		return new StringBuffer("select ").append(id)
		.append(" as Id from QueryListDefine_sys").toString();
	}
	
	/**
	 * 获得插入记录的SQL语句
	 * @param listId String
	 * @return String
	 */
	protected String getAddListItemSql(String listId){
		// ListFieldId is numbered per list, because listId is pasted into the WHERE clause and
		// limits the max; a list with no items gets 1. The first placeholder binds List_Id again,
		// and the twelve after it cover Field_Id through DisplayOrder.
		return new StringBuffer("insert into ListItemDefine_sys")
		.append("(List_Id ,ListFieldId,Field_Id,FieldAlias,ListItemName,FormControl,NoWrap,ShowZeroValue,")
		.append("Url,LinkTarget,RoleId,LinkRoleId,StatMethod,DisplayOrder) ")
		.append("select ?,NVL(max(ListFieldId),0)+1,?,?,?,?,?,?,?,?,?,?,?,? from ListItemDefine_sys ")				
		.append("where List_Id=").append(listId).toString();
	}
	
	/**
	 * 获得插入列表链接项的SQL语句
	 * @param listId String
	 * @param listFieldId String
	 * @return String
	 */
	protected String getAddListLinkItemSql(String listId, String listFieldId){
		// LinkId is numbered separately for each pair of list and item field.
		return new StringBuffer("insert into ListLinkItem_sys")
		.append("(List_Id ,ListFieldId,LinkId,Field_Id,FieldAlias,ListParamName,ParaType) ")
		.append("select ?,?,NVL(max(LinkId),0)+1,?,?,?,? from ListLinkItem_sys ")				
		.append("where List_Id=").append(listId).append(" and ListFieldId=").append(listFieldId).toString();
	}
	
	/**
	 * 获得插入记录的SQL语句
	 * @return String
	 */
	protected String getAddQueryListClassSql(){
		// Draws from the "lclass" sequence; a value of 0 or less falls back to max(Id)+1.
		int seq = new SequenceManager("lclass",conn).getNextSequence();
		String id = null;
		if(seq>0){
			id = new StringBuffer("max(").append(seq).append(")").toString();
		}else{
			id = "NVL(max(Id),0)+1";
		}
		String sql = new StringBuffer(" insert into QueryListClassDefine_sys(Id ,parentId,name,hierarchy) ")
		.append("select ").append(id).append(",?,?,? from QueryListClassDefine_sys").toString();
		return sql;
	}
	
	/**
	 * 在层次值之前加$ 符号
	 * @param len String
	 * @param oldHierarchy String
	 * @return String
	 */
	protected String getUpdateQueryListClassSql(String len, String oldHierarchy){
		// Marks the category subtree with a leading '$', the first step of reordering.
		return new StringBuffer("update QueryListClassDefine_sys  set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,")
		.append(len).append(") in('").append(oldHierarchy).append("')").toString();
	}
	
	/**
	 * 更新结构
	 * @param resHierarchy String
	 * @param newHierarchy String
	 * @return String
	 */
	protected String getOrderOneQueryListClass(String resHierarchy, String newHierarchy){
		// Replaces the marked prefix with newHierarchy. For example, '$001002'+'004' becomes
		// newHierarchy+'004'.
		return new StringBuffer("update QueryListClassDefine_sys set hierarchy=concat('").append(newHierarchy)
		.append("',substr(hierarchy,").append(resHierarchy.length()+2).append("))")
		.append(" where substr(hierarchy,0,").append(resHierarchy.length()+1).append(")='")
		.append("$").append(resHierarchy).append("'").toString();
	}
	
	/**
	 * 从结果集中取出数据
	 * @param rs ResultSet
	 * @throws Exception
	 * @return QueryList
	 */
	protected QueryList getQueryListFromResultSet(ResultSet rs) throws Exception{
		QueryList aQueryList = new QueryList();
		aQueryList.setId(rs.getInt("id"));
		aQueryList.setClassId(rs.getInt("Class_Id"));
		aQueryList.setListName(StringTools.ifNull(rs.getString("ListName")));	
		aQueryList.setStyle(rs.getInt("Style"));
		// StyleSheet and AttachHtml are BLOB columns read as text through Tools.readFromBlob.
		aQueryList.setStyleSheet(Tools.readFromBlob(rs.getBlob("StyleSheet")));
		// PageSize is set only when positive, so 0 or a NULL column leaves the QueryList default
		// in place.
		if(rs.getInt("PageSize")>0){
			aQueryList.setPageSize(rs.getInt("PageSize"));
		}
		aQueryList.setIsShowTitleName(rs.getInt("IsShowTitleName"));
		aQueryList.setShowSequence(rs.getInt("IsShowSequence"));
		aQueryList.setAttachHtml(Tools.readFromBlob(rs.getBlob("AttachHtml")));
		aQueryList.setSortFields(StringTools.ifNull(rs.getString("SortFields")));
		aQueryList.setMemo(StringTools.ifNull(rs.getString("Memo")));
		aQueryList.setPaginationId(rs.getInt("PaginationId"));
		return aQueryList;
	}
	
	/**
	 * 插入记录
	 * @param queryList 插入数据
	 * @return int
	 */
	public int addQueryList(QueryList queryList){
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		
		try{
			// A null argument does nothing and returns 0.
			if(queryList==null){
			}else{
				// The statement is built on each call, so each insert asks the sequence for a new
				// value.
				sql = getAddQueryListSql();
				ps = conn.prepareStatement(sql);
				ps.setInt(1, queryList.getClassId());
				ps.setString(2,StringTools.ifNull(queryList.getListName()));
				ps.setInt(3, queryList.getPageSize());
				ps.setInt(4, queryList.getIsShowTitleName());
				ps.setInt(5, queryList.getShowSequence());
				ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
				ps.setInt(7, queryList.getStyle());
				// The two HTML fields are stored as gb2312 bytes without an ifNull guard, so a
				// null field throws here and the method returns -1.
				ps.setBytes(8, queryList.getAttachHtml().getBytes("gb2312"));
				ps.setBytes(9, queryList.getStyleSheet().getBytes("gb2312"));				
				ps.setString(10,StringTools.ifNull(queryList.getMemo()));
				ps.setInt(11, queryList.getPaginationId());
				ps.execute();
			}
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	/**
	 * 复制列表定义到另一个类中
	 * @param ids String
	 * @param classId int
	 * @param qlm QueryListManager
	 * @param isKeepId boolean
	 * @return int
	 */
	public int copyQueryList(String ids, int classId, net.zalrovia.manager.QueryListManager qlm, boolean isKeepId){
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		QueryList[] queryList =null;
		int newListId = 0;
		StringBuffer addedIds = new StringBuffer();
		
		try{
			// Definitions are read through qlm, which may be this manager or another one.
			queryList = qlm.getQueryListByIds(ids);
			if(queryList ==null || queryList.length<=0){
			}else{
				sql = "Insert into QueryListDefine_sys"
		    	+"(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence,SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId,ImportSource) "
		    	+"values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
		    	ps = conn.prepareStatement(sql);
		    	for(int i=0; i<queryList.length; i++){
		    		// With isKeepId the source id is reused and never recorded. Only freshly
		    		// assigned ids go into addedIds, so only those lists are deleted on failure.
		    		if(isKeepId){
		    			newListId = queryList[i].getId();
		    		}else {
		    			newListId = getMaxQueryListId();
		    			if(addedIds.length()>0)
		    				addedIds.append(",");
		    			addedIds.append(newListId);
		    		}
		    		
		    		// A classId of -1 keeps each list in its own category.
		    		if(classId !=-1)
		    			queryList[i].setClassId(classId);
		    		
		    		ps.setInt(1, newListId);
					ps.setInt(2, queryList[i].getClassId());
					ps.setString(3,new StringBuffer().append(StringTools.ifNull(queryList[i].getListName()))
							.append((this==qlm) ? "_复制" : "").toString());
					ps.setInt(4, queryList[i].getPageSize());
					ps.setInt(5, queryList[i].getIsShowTitleName());
					ps.setInt(6, queryList[i].getShowSequence());
					ps.setString(7, StringTools.ifNull(queryList[i].getSortFields()));
					ps.setInt(8, queryList[i].getStyle());
					ps.setBytes(9, queryList[i].getAttachHtml().getBytes("gb2312"));
					ps.setBytes(10, queryList[i].getStyleSheet().getBytes("gb2312"));				
					ps.setString(11,StringTools.ifNull(queryList[i].getMemo()));
					ps.setInt(12, queryList[i].getPaginationId());
					ps.setString(13,getImportSource(queryList[i].getId()));
					ps.execute();	
					if(stateCode == -1){
						break;
					}
					
					// Items, then link items, then field expressions are copied from the source id
					// to newListId, and the first -1 ends the loop.
					stateCode = copyListItem(queryList[i].getId(), newListId, qlm);
					if(stateCode == -1){
						break;
					}
					
					stateCode = copyListLinkItem(queryList[i].getId(), newListId, qlm);
					if(stateCode == -1){
						break;
					}
					
					stateCode = copyListFieldExpression(queryList[i].getId(), newListId, qlm);
				}
			}
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
			
		// On failure, every newly numbered list is removed in one call, for example
		// deleteQueryList("7,8"). A failed delete is only printed, and -1 is still returned.
		if(stateCode ==-1 && addedIds.length()>0){
			try{
				deleteQueryList(addedIds.toString());
			}catch(Exception ex){
				ex.printStackTrace();
			}
		}
		return stateCode;
	}
	
	/**
	 * 更新数据
	 * @param queryList QueryList
	 * @return int
	 */
	public int updateQueryList(QueryList queryList){
		int stateCode = 0;
		PreparedStatement ps = null;
		// 更新数据的Sql语句
		String sql = "update QueryListDefine_sys set Class_Id=?,ListName=?,PageSize=?,IsShowTitleName=?,isShowSequence=?,SortFields=?,Style=?,StyleSheet=?,AttachHtml=?,Memo=?,PaginationId=? "
		+"where id=?";
		try{
			if(queryList==null){
			}else{
				ps = conn.prepareStatement(sql);
				ps.setInt(1, queryList.getClassId());
				ps.setString(2, StringTools.ifNull(queryList.getListName()));
				ps.setInt(3, queryList.getPageSize());
				ps.setInt(4, queryList.getIsShowTitleName());
				ps.setInt(5, queryList.getShowSequence());
				ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
				ps.setInt(7, queryList.getStyle());
				// StyleSheet binds before AttachHtml here, matching this statement's column order.
				// Both pass through StringTools.ifNull before encoding.
				ps.setBytes(8, StringTools.ifNull(queryList.getStyleSheet()).getBytes("gb2312"));
				ps.setBytes(9, StringTools.ifNull(queryList.getAttachHtml()).getBytes("gb2312"));
				ps.setString(10, StringTools.ifNull(queryList.getMemo()));
				ps.setInt(11, queryList.getPaginationId());
				ps.setInt(12, queryList.getId());
				
				ps.execute();
			}
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	/**
	 * 为列表添加项目的sql,供添加方法 viewAdmin 调用
	 * @param ids String 字段id，以逗号分隔
	 * @param listId String 列表ID
	 * @return String[] 返回列表添加项目的sql
	 */
	protected String[] getListItemByFieldSql(String ids, String listId){
		int i=0;
		String[] arrIds = ids.split(",");
		String[] sql = new String[arrIds.length];
		int listFieldId = 0;
		Statement smt = null;
		ResultSet rs = null;
		
		try {
			smt = conn.createStatement();
			// Reads the next free ListFieldId once. Each generated insert then uses listFieldId+i
			// and DisplayOrder 100+i, so with a current max of 4 and ids "11,12" the items get 5
			// and 6, ordered 100 and 101. If this query fails, numbering starts from 0.
			rs  = smt.executeQuery(new StringBuffer("select Nvl(max(ListFieldId),0)+1 as maxId from ListItemDefine_sys where List_Id=").append(listId).toString());
			if(rs.next()){
				listFieldId = rs.getInt("maxId");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		for(i=0; i<arrIds.length; i++){
			// Each insert copies one field definition joined to its table, building FieldAlias as
			// the table Alias, '.', and FieldName with Oracle's || operator. An unknown field id
			// inserts no row.
			sql[i] =new StringBuffer("Insert into ListItemDefine_sys")
			.append(" (List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) ")
			.append("SELECT ").append(listId).append(",").append(listFieldId+i)
			.append(",a.id,b.Alias || '.' || a.FieldName,")
			.append("a.CnFieldName, ").append(100+i)
			.append(" FROM usertablefield_sys a, usertabledefine_sys b")
			.append(" WHERE a.tableId = b.id and a.id=").append(arrIds[i]).toString();
		}
		
		return sql;
	}
	
	/**
	 * 获得列表字段的sql，供在列表查询面面列出列表的项目
	 * @param listId String
	 * @return String
	 */
	protected String getListItemSql(String listId){
		// The (+) is Oracle's outer-join mark, so items with no matching UserTableField_sys row
		// are still returned with null field columns. Items are ordered by displayOrder, then
		// ListFieldId.
		return new StringBuffer("SELECT a.*, b.FieldName,b.Id AS RealFieldId,b.FieldType,b.IsSystemField,b.CodeItem,b.IsMayNull FROM ListItemDefine_sys a ,UserTableField_sys b ")
		.append("WHERE a.List_Id=").append(listId).append(" and a.Field_Id=b.Id(+) order by a.displayOrder,a.ListFieldId").toString();
	}
	
	/**
	 * 获得参数列表的sql,供在列表底部输入参数使用
	 * @param listId String
	 * @param listFieldId String
	 * @return String
	 */
	protected String getListParameterFieldSql(String listId,String listFieldId){
		// The same outer join keeps link parameters that have no matching field row.
		return new StringBuffer("select b.CnFieldName, a.FieldAlias, b.FieldType from ListLinkItem_sys a ,UserTableField_sys b where a.Field_Id=b.Id(+) and ")
		.append("a.List_Id=").append(listId).append(" and a.ListFieldId=").append(listFieldId).toString();
	}
	
	/**
	 * 获得字段类型值
	 * @param fieldType String
	 * @return int
	 */
	public int getFieldType(String fieldType){
		int type = -1;
		// A null type, or one that no check recognizes, returns -1.
		if(fieldType == null) return type;
		
		// The checks run in this order and the first match decides. The codes are the distinct
		// powers of two from 2 to 256.
		if(Tools.isClob(fieldType)){
			type =32;
		}else if(Tools.isCharacter(fieldType)){
			type =2;
		}else if(Tools.isNumber(fieldType)){
			type =4;
		}else if(Tools.isBlob(fieldType)){
			type =64;
		}else if(Tools.isLongDate(fieldType)){
			type =128;
		}else if(Tools.isDate(fieldType)){
			type =8;
		}else if(Tools.isFloat(fieldType)){
			type =256;
		}
		return type;
	}
	
	/**
	 * 该方法取消，不做任何处理
	 * @param list QueryList
	 * @param isModify boolean
	 */
	public void doImportQueryList(QueryList list, boolean isModify){
		
	}
	
	/**
	 * 该方法取消，不做任何处理
	 * @param expressions ArrayList
	 * @param method int
	 * @throws Exception
	 */
	public void importFieldExpression(ArrayList expressions,int method) throws Exception{
		
	}
}
