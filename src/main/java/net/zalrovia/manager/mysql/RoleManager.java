/*
 * Builds MySQL-style SQL for role and role-class tables and runs two paged admin queries through
 * the conn connection. Role classes form a tree coded in the hierarchy column, three characters
 * per level, so a node and its descendants share a prefix. New ids come from max+1 inside the
 * statement. Each paged query normalises the page size and offset, runs a count and then the
 * limited select on one Statement, and fills a PageObjectBean. Errors are printed and swallowed,
 * and the result list stays null when nothing is found.
 */
package net.zalrovia.manager.mysql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleMember;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;

public class RoleManager extends net.zalrovia.manager.RoleManager{
	/**
	 * 组织机构根节点名称
	 */
	private String rootOrganizeName=Configuration.getInstance().getRootOrganizeName();
	
    /**
     * 获得角色级别的排序SQL
     * @param resHierarchy 原排序码
     * @param newHierarchy 新排序码
     * @return 排序SQL
     */
    protected String getOrderOneRoleClass(String resHierarchy,String newHierarchy){
   	 // Renames a marked subtree: rows starting with "$"+resHierarchy get that prefix swapped for
   	 // newHierarchy, since substring is 1-based and len+2 skips the "$" and the old code. Example:
   	 // res "001", new "002", row "$001005" gives substring from 5 "005", so the row becomes
   	 // "002005". Rows without the "$" mark are left alone, so getUpdateRoleClassSql must run
   	 // first.
   	 return new StringBuffer("update RoleClassDefine set hierarchy=concat('")
			.append(newHierarchy).append("',substring(hierarchy,")
			.append(resHierarchy.length()+2).append("))")
			.append(" where left(hierarchy,").append(resHierarchy.length()+1).append(")='").append("$").append(resHierarchy)
			.append("'").toString();
    }
    
    /**
     * 构造给指定排序码加上排序标记的SQL
     * @param len 排序码长度
     * @param oldHierarchy 原排序码
     * @return 更新SQL
     */
    protected String getUpdateRoleClassSql(String len, String oldHierarchy){
    	// Prepends "$" to each row whose first len characters equal oldHierarchy, marking the node
    	// and its descendants; len is spliced in as text.
    	return new StringBuffer("update RoleClassDefine  set hierarchy=concat('")
			.append("$")
			.append("',hierarchy) ")
			.append("where left(hierarchy,")
			.append(len)
			.append(") in('")
			.append(oldHierarchy)
			.append("')").toString();
	}

    protected String getRoleIdSql(){
    	String sql =null;
    	//取出的ID，一定要加一
        sql="select IFNULL(max(RoleId),0)+1 from RoleDefine";
        return sql;
    }
    
    /**
     * 生成添加角色SQL
     * @return 返回添加角色的SQL
     */
     protected String getAddRoleSql(){
      String sql =null;
      //取出的ID，一定要加一
      sql=" insert into RoleDefine (RoleId ,RoleName,SystemMark,description)"
          +" select IFNULL(max(RoleId),0)+1,?,?,? from RoleDefine";      
      return sql;
     }
     
     /**
      * 返回添加角色分类定义的SQL
      * @return 添加角色分类的SQL
      */
     protected String getAddRoleClassSql(){
      String sql =null;
      //取出的ID，一定要加一
      sql=" insert into RoleClassDefine(Id ,parentId,name,hierarchy,resId)"
          +" select IFNULL(max(Id),0)+1,?,?,?,?  from RoleClassDefine";
      return sql;
     } 
     
	/**
     * 根据节点ID构造SQL语句，
     * 将多个SQL合并一个SQL
     * @param id 节点ID
     * @return 返回创建的SQL语句    
     */
    protected String getChildHierarchySql(int id){
        // Returns up to two rows: the node's own hierarchy, then the largest hierarchy among
        // direct children (same prefix, exactly 3 characters longer). With no children the second
        // row's hierarchy is null.
        String sql=
        	new StringBuffer("select hierarchy,0 from RoleClassDefine where Id=")
			.append(id)
			.append(" union ")
			.append("select max(a.hierarchy),0 from RoleClassDefine a,RoleClassDefine b")
			.append(" where b.id=")
			.append(id)
			.append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy ")
			.append("and length(a.hierarchy) =length(b.hierarchy)+3")
			.toString();
        return sql;
    }
    
    protected String getChildHierarchySql1(){
    	// Largest top-level code, or null when no top-level class exists.
    	String sql="select max(hierarchy) from RoleClassDefine where length(hierarchy)=3";
    	return sql;
    } 
	
	/**
	 * Lists roles of one class, highest roleid first; each Role's description holds the class name
	 * resolved from the hierarchy, not the role's own text.
	 */
	public PageObjectBean getRoleByAdmin(
		 String roleClassId,
		 int curPageNum,
		 int curPageSize){
	   Role [] roles =(Role [])null;
	   Role role=null;
	   PageObjectBean pob=new PageObjectBean();
	   String sql =null;
	   String sqlCount =null;
	   int startPos=0;
	   Statement smt=null;
	   ResultSet rs=null;
	   ArrayList roleList=new ArrayList();
	   String hierarchy="";
	   String hierSql="";
	   
	   // A page size of zero or less becomes 12; a page number below 1 gives offset 0. Example:
	   // page 3 with size 12 starts at row 24.
	   if(curPageSize<=0)
		  curPageSize=12;
	   
	   if(curPageNum>=1)
		  startPos=(curPageNum-1)*curPageSize; 
	   
	   if(startPos<0)	  
		  startPos=0;
	     
	   pob.setCurrentPage(curPageNum);
	   pob.setPageSize(curPageSize);
	   	   
	  // A blank class id skips all queries, so the list object stays null; a non-numeric id throws
	  // inside the try and ends the same way.
	  if(roleClassId!=null&&!roleClassId.trim().equals("")){
		try{
		   int classId=Integer.parseInt(roleClassId.trim());
		   // 取得角色分类的排序码
		   hierSql=new StringBuffer("select hierarchy from roleclassdefine where id=")
		         .append(classId)
		         .toString();
		   
		   smt=conn.createStatement();
		   rs=smt.executeQuery(hierSql);
		   // When no class row matches, sql and sqlCount stay null, the next executeQuery throws,
		   // and the catch leaves the list empty.
		   if(rs.next()){
			 hierarchy=rs.getString(1);
			 // 取得分类名称
			 hierarchy=getRoleClassName(hierarchy);
			 
			  sql=new StringBuffer(" select b.* from role_roleclassdefine a,roledefine b ")
						.append("where b.roleid=a.roleid and a.classid=")
						.append(classId)
						.append(" order by b.roleid desc")
						.append(" limit ")
						.append(startPos)
						.append(",")
						.append(curPageSize)
						.toString();
			   
			  
			   sqlCount=new StringBuffer("select count(*) from role_roleclassdefine a,roledefine b ")
						.append("where b.roleid=a.roleid and a.classid=")
						.append(classId)
						.toString();
			   
		   }
		   // Re-executing the same Statement closes the previous ResultSet under JDBC, so the
		   // hierarchy row must be fully read first.
		   rs=smt.executeQuery(sqlCount);
		   if(rs.next())
			   pob.setTotalRecordCount(rs.getInt(1));
		   
		   rs=smt.executeQuery(sql);
		   while(rs.next()){
			   role=new Role();
			   role.setRoleId(rs.getInt("roleid"));
			   role.setRoleName(rs.getString("rolename"));
			   role.setRoleClassId(classId);
			   role.setDescription(hierarchy);
			   roleList.add(role);
		   }
		}catch(Exception ex){
		   ex.printStackTrace();
		}finally{
		   ConnectionManager.close(rs);
		   ConnectionManager.close(smt);
		}
		
		if(roleList.size()>0){
		   roles=new Role[roleList.size()];
		   roles=(Role[])roleList.toArray(roles);
		}
	  }
		
		pob.setListObject(roles);
		return pob;
	}
    
	/**
	 * Lists members of one role. A super admin gets an outer join, so users with no organisation
	 * row still appear; others get an inner join narrowed by getRangeSql on alias c. op must not
	 * be null.
	 */
	public PageObjectBean getRoleUsersByAdmin(Operator op,String roleId,
			int curPageNum,int curPageSize){
		RoleMember[] rms =null;
		RoleMember roleMem=null;
		PageObjectBean pob=new PageObjectBean();
		String sql =null;
		String sqlCount =null;
		int startPos=0;
		Statement smt=null;
		ResultSet rs=null;
		ArrayList roleList=new ArrayList();
		String hierarchy="";

		if(curPageSize<=0)
			curPageSize=12;
		  
		if(curPageNum>=1)
			startPos=(curPageNum-1)*curPageSize;
		
		if(startPos<0)	  
			startPos=0;
		
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		
		if(roleId!=null&&!roleId.trim().equals("")){
		try{	
			int roleNum=Integer.parseInt(roleId.trim());
			// Both branches build matching count and page queries so the total agrees with the
			// rows shown.
			if(op.isSuperAdminUser()){
			   sql=new StringBuffer(" select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid ")
			   .append("from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId where b.LoginId=a.LoginId and a.roleId=")
			   .append(roleNum)
			   .append(" order by b.LoginId desc")
			   .append(" limit ")
			   .append(startPos)
			   .append(",")
			   .append(curPageSize)
			   .toString();
			   sqlCount=new StringBuffer("select count(*) from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId")
					    .append(" where b.LoginId=a.LoginId and a.roleId=")
					    .append(roleNum)
					    .toString();
			} else {
			   	sql=new StringBuffer(" select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid ")
			    .append("from userroledefine a,systemuser b,organization c where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId=")
			    .append(roleNum)
			    .append(getRangeSql(op,"c"))
			    .append(" order by b.LoginId desc")
			    .append(" limit ")
			    .append(startPos)
			    .append(",")
			    .append(curPageSize)
			    .toString();
			   sqlCount=new StringBuffer("select count(*) from userroledefine a,systemuser b,organization c")
						.append(" where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId=")
						.append(roleNum)
						.append(getRangeSql(op,"c"))
						.toString();
			}
			smt=conn.createStatement();  
		    rs=smt.executeQuery(sqlCount);
		    if(rs.next())
			    pob.setTotalRecordCount(rs.getInt(1));
		    rs=smt.executeQuery(sql);
		    while(rs.next()){
		    	// A null hierarchy becomes "" and a non-empty one is turned into names. An empty
		    	// one with Organizeid 0 becomes the root name, and getInt returns 0 for SQL NULL
		    	// too. Any other case stays empty.
		    	hierarchy=rs.getString("hierarchy");
		    	if (hierarchy==null) hierarchy="";
				if (hierarchy!=null&&!"".equals(hierarchy))
					hierarchy=this.getOrganizeHierarchyName(hierarchy);	
				else if (rs.getInt("Organizeid")==0){
					hierarchy=rootOrganizeName;	
				}
				roleMem= new RoleMember();
		    	roleMem.setUserId(rs.getInt("userId"));
		    	roleMem.setRoleId(rs.getInt("roleid"));
		    	roleMem.setLoginId(rs.getString("LoginId"));
		    	roleMem.setUserName(rs.getString("Name"));
		    	roleMem.setHierarchyName(hierarchy);
		    	roleList.add(roleMem);
		    }	
		}catch(Exception ex){
		    ex.printStackTrace();
		}finally{
		   ConnectionManager.close(rs);
		   ConnectionManager.close(smt);
		}
				
		// The array is built only when rows exist, so an empty result gives a null list object.
		if(roleList.size()>0){
		   rms=new RoleMember[roleList.size()];
		   rms=(RoleMember[])roleList.toArray(rms);
		}
		}
		
		pob.setListObject(rms);
		return pob;
	}

}
