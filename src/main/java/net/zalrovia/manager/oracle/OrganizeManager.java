/*
 * Builds Oracle SQL text for the organization tree and resolves slash-separated full names for
 * organizations. Each row's Hierarchy string is its parent's Hierarchy plus a three-character
 * segment, so a prefix test with substr and length selects ancestors or descendants. Reordering
 * marks rows with a leading '$' through one update, then rewrites each marked prefix through
 * getOrderOneOrganizeSql. getOrganizeFullName runs its query on the inherited conn and closes only
 * its own result set and statement.
 */
package net.zalrovia.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

/**
 * <p>Title: 组织结构管理</p>
 * <p>Description: 组织结构添加、更新、删除等</p>
 */
public class OrganizeManager extends net.zalrovia.manager.OrganizeManager{

	
	/**
	 * 获得指定组织的所有下级组织的查询sql 
	 * @param id int 指定组织ID
	 * @return String  
	 */
	protected String getSearchOrganizeIdSql(int id) {
		// Selects strict descendants only: the length test drops the node itself.
		String sql = new StringBuffer("select a.* from Organization a,Organization b where b.OrganizeId=")
		.append(id)
		.append(" and substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and length(a.Hierarchy) >length(b.Hierarchy)").toString();
		return sql;
	}
	
	/**
	 * 获得添加组织的sql，ID取最大ID加一
	 * @return String
	 */
	protected String getAddOrganizeSql() {
		String sql = null;
		// The new id is the current maximum plus one, or 1 when the table is empty; the ten
		// placeholders bind parentId through description in the column order shown.
		sql =" insert into Organization (OrganizeId ,parentId,name,Hierarchy,type,principal,linkman,contact,address,organLevel,description) "
			+"select NVL(max(OrganizeId),0)+1,?,?,?,?,?,?,?,?,?,? from Organization";
		return sql;
	}
	
	/**
	 * 获取指定组织ID的子组织信息
	 * @param orgId int 指定组织ID
	 * @return String
	 */
	protected String getChildrenSql(int orgId){
		// Unlike getSearchOrganizeIdSql, this keeps the node itself. Ordering by Hierarchy puts
		// each node before its descendants, because a prefix sorts before any longer string that
		// starts with it.
		return new StringBuffer("select a.* from Organization a, Organization b where ")
		.append("substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy and b.OrganizeId=")
		.append(orgId).append(" order by a.Hierarchy").toString();
	}
	
	/**
	 * 获得指定操作员所在组织ID 下称所有的组织
	 * @param op Operator 指定操作员
	 * @return  String 
	 */
	protected String geAdminRangeSql(Operator op){
		// A non-empty admin range is passed through toIdList, and the listed organizations plus
		// all their descendants are returned.
		if(op.getAdminRange() !=null && !op.getAdminRange().equals("")){//管理范围
			return new StringBuffer("select a.* from Organization a, Organization b where ")
			.append("substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy ")
			.append("and b.OrganizeId in(").append(toIdList(op.getAdminRange()))
			.append(") order by a.Hierarchy").toString();
		}
		
		// A super administrator with no admin range sees every organization.
		if(op.isSuperAdminUser()) //全权操作员
			return  "select * from Organization  order by Hierarchy";
			
		return new StringBuffer("select a.* from Organization a, Organization b where ")
			.append("substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy ")
			.append("and b.OrganizeId in(").append(op.getAdminRange())
			.append(") order by a.Hierarchy").toString();
	}
	
	/**
	 * 判断指定组织是否在指定管理员管理范围之内
	 * @param orgId int 指定组织
	 * @param op Operator 指定操作员
	 * @return String 
	 */
	protected String getIsInAdminRangeSql(int orgId, Operator op){
		// Returns a count, so a value above zero means orgId lies under one of the operator's
		// range roots.
		return new StringBuffer("select count(*) from Organization a, Organization b where ")
		.append("substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy ")
		.append("and b.OrganizeId in(").append(toIdList(op.getAdminRange()))
		.append(") and a.OrganizeId=").append(orgId).toString();
	}
	
	
	/**
	 * 获取指定组织下一个子组织的层次值的查询sql
	 * @param orgId int 指定组织ID
	 * @return String 返回获取指定组织下一个子组织层次值的查询sql
	 */
	protected String getChildHierarchySql(int orgId){
		// Returns two rows with a dummy second column: the parent's Hierarchy, and the largest
		// direct child's Hierarchy (exactly three characters longer). For parent "001" with
		// children "001001" and "001002", the second row is "001002"; with no children, max yields
		// null.
		String sql = new StringBuffer("select Hierarchy,0 from Organization where OrganizeId=")
		.append(orgId)
		.append(" union ")
		.append("select max(a.Hierarchy),0 from Organization a,Organization b where b.OrganizeId=")
		.append(orgId).append(" and substr(a.Hierarchy,0,length(b.Hierarchy))=b.Hierarchy ")
		.append("and length(a.Hierarchy)=length(b.Hierarchy)+3").toString();
		return sql;
	}
	
	/**
	 * 获取组织下一个子组织的层次值的查询sql
	 * @return String 获取组织下一个子组织的层次值的查询sql
	 */
	protected String getChildHierarchySql1(){
		// Top-level nodes have a three-character Hierarchy, so this finds the last top-level
		// value.
		String sql = "select max(Hierarchy) from Organization where length(Hierarchy)=3";
		return sql;
	}
	
	/**
	 * 更新子部门的结构值为原来的结果前加一个"$"，使用oracle中的concat函数
	 * @param len String 指定len
	 * @param oldHierarchy String 组织层次值
	 * @return String
	 */
	protected String getUpdateOrganizationSql(String len, String oldHierarchy){
		// len is inserted unquoted as the prefix length, and oldHierarchy is wrapped in quotes as
		// the single value to match.
		return new StringBuffer("update Organization  set Hierarchy=concat('$',Hierarchy) where substr(Hierarchy,0,")
		.append(len).append(") in('").append(oldHierarchy).append("')").toString();
	}
	
	/**
	 * 去除结构值的第一“$”符号，只更新最高组织的子孙组织。
	 * 使用oracle中的concat函数
	 * @param resHierarchy String 层次值
	 * @param newHierarchy String 更新后的层次值
	 * @return String
	 */
	protected String getOrderOneOrganizeSql(String resHierarchy, String newHierarchy){
		// For resHierarchy "001002" and newHierarchy "001005", rows starting with "$001002" (7
		// chars) keep their text from position 8 after the new prefix, so "$001002003" becomes
		// "001005003". A rewritten row loses its '$' and cannot match a later rewrite.
		return new StringBuffer("update Organization set Hierarchy=concat('").append(newHierarchy)
		.append("',substr(Hierarchy,").append(resHierarchy.length()+2).append("))")
		.append(" where substr(Hierarchy,0," ).append(resHierarchy.length()+1).append(")='")
		.append("$").append(resHierarchy).append("'").toString();
	}
	
	
	/**
	 * 更新调整顺序后的子部门的结构值为原来的结果前加一个"$"，使用oracle中的concat函数
	 * @param len String 指定len
	 * @param strHierarchy String  层次值
	 * @return String
	 */
	protected String getOrderOrganizeUpdateSql(String len, String strHierarchy){
		// strHierarchy goes into in(...) as is, so the caller must pass already quoted,
		// comma-separated values.
		return new StringBuffer("update Organization  set Hierarchy=concat('$',Hierarchy) where substr(Hierarchy,0,")
		.append(len).append(") in(").append(strHierarchy).append(")").toString();
	}
	
	/**
	 * 通过组织ID，取出该组织的全称（包括父组织）。例如，/XXXX/XXX/XXXX
	 * @param orgIds String 组织ID，用逗号分隔，id1,id2,..
	 * @return Map 组织ID与其全称的对应，orgIds为空时返回null
	 */
	public Map getOrganizeFullName(String orgIds) {
		Statement smt = null;
		ResultSet rs = null;
		String sql = null;
		Map allName = new HashMap();
		Map allFullName = new HashMap(100);
		String[] arrTempOrgId = null;
		int tempId = 0;
		
		if(orgIds == null || orgIds.equals("")){
			return null;
		}
		
		// The substr condition keeps every row whose Hierarchy is a prefix of a requested
		// organization's, so all ancestors and the organizations themselves are loaded in one
		// query.
		sql = new StringBuffer("SELECT a.OrganizeId, a.parentId,a.name FROM organization a, organization b")
    	.append(" WHERE b.OrganizeId IN (").append(orgIds).append(") AND LENGTH(a.Hierarchy)<= LENGTH(a.Hierarchy)")
    	.append(" AND substr(a.Hierarchy,0,Length(a.Hierarchy))= substr(b.Hierarchy,0,Length(a.Hierarchy)) ORDER BY a.Hierarchy").toString();
    	
    	try{
            smt = conn.createStatement();
            rs = smt.executeQuery(sql);
            while(rs.next()){
            	tempId = rs.getInt("OrganizeId");
            	// Keys are id strings so they match the split input directly; an ancestor shared
            	// by several requested ids is stored once.
            	if(!allName.containsKey(new StringBuffer().append(tempId).toString())){
            		allName.put(new StringBuffer().append(tempId).toString(),
            				new SimpleOrganize(tempId, rs.getInt("parentId"), rs.getString("name")));
            	}
            }
            
            if(allName.size() >0 ){
                // Split on commas without trimming, so an id with surrounding spaces finds no
                // entry and is left out of the result.
                arrTempOrgId = orgIds.split(",");
                for(int i=0; i< arrTempOrgId.length; i++){
                	SimpleOrganize so = (SimpleOrganize)allName.get(arrTempOrgId[i]);
                	if(so != null){
                		StringBuffer tempName = new StringBuffer(new StringBuffer().append("/").append(so.getName()).toString());
                		
                		// Climbs parent links until parentId 0 or an unloaded parent, prepending
                		// each name: org 7 "Sales" under 3 "East" under root gives "/East/Sales".
                		while(so.getParentId() != 0){
                			so = (SimpleOrganize) allName.get(new StringBuffer().append(so.getParentId()).toString());
                			if(so != null){
                				tempName.insert(0,new StringBuffer().append("/").append(so.getName()).toString());
                			}else{
                				break;
                			}
                		}
                		allFullName.put(arrTempOrgId[i], tempName.toString());
                	}
                }
            }
    	}catch(Exception ex){
			// Failures are only printed, so the caller may receive an empty or partial map.
			ex.printStackTrace();
    	}finally{
           ConnectionManager.close(rs);
           ConnectionManager.close(smt);
    	}
    	return allFullName;
	}

	/**
	 * Lightweight row holder used only to walk parent links while building full names.
	 */
	class SimpleOrganize{
		int organizeId;
		int parentId;
		String name;
		
		SimpleOrganize(int id, int pId, String name){
			organizeId = id;
			parentId = pId; 
			this.name = name;
		}
		
		int getOrganizeId(){
			return organizeId;
		}

		int getParentId(){
			return parentId;
		}
		
		String getName(){
			return name;
		}
	}
}
