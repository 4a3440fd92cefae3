/*
 * Runs paged queries through the inherited conn and turns each row into a DataLineObject.
 * getInstance loads a database-specific subclass by reflection, from the package named by the db
 * type or DEFAULT_DATABASE. Subclasses supply the row conversion and the paging SQL.
 * getQueryDataLines first runs a count query, then the page query, and fills a PageObjectBean.
 */
package net.gartania.call.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.DataLineObject;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.PageObjectBean;

public abstract class CommonDataProcessManager extends A_DbManager {
	
	public static CommonDataProcessManager getInstance(){
		return getInstance(null);
	}
	
	public static CommonDataProcessManager getInstance(String db_Type){
		CommonDataProcessManager cdpm=null;
		String pkName=db_Type;
		try{
			if(pkName==null) pkName=DEFAULT_DATABASE;
			// If the class cannot be loaded or created, the exception is printed and null is
			// returned.
			cdpm=(CommonDataProcessManager)Class.forName("net.gartania.call.manager."+pkName+".CommonDataProcessManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return cdpm;
	}
	
	/**
	 * 根据ResultSet获取一行数据的DataLineObject
	 * 
	 * @return
	 * @throws Exception
	 */
	protected abstract DataLineObject getDataLineObject(ResultSet rs,int lineIndex)throws Exception;
	 protected abstract String getPaginationSql(String sql,int pageSize,int pageNumber);

	/**
	 * 按照分页查询数据
	 * 
	 * @param sql
	 * @param pageSize
	 * @param pageNumber
	 * @return
	 */
	public PageObjectBean getQueryDataLines(String sql,int pageSize,int pageNumber)throws Exception{
		PageObjectBean pob=new PageObjectBean();
		Statement smt=conn.createStatement();
		ResultSet rs=null;
		try{
		ArrayList list=new ArrayList();
		pob.setPageSize(pageSize);
		pob.setCurrentPage(pageNumber);
		/*
		 * 设定总行数
		 */
		if(pageSize>0){
			// The count query reuses everything after the first " from ", found
			// case-insensitively; for example "select a from T where x=1" becomes "Select count(*)
			// from T where x=1", since pos+6 skips the six characters of " from ".
			int pos=sql.toLowerCase().indexOf(" from ");
			String countSql=new StringBuffer("Select count(*) from ").append(sql.substring(pos+6)).toString();
			rs=smt.executeQuery(countSql);
			if(rs.next()){
				pob.setTotalRecordCount(rs.getInt(1));
			}
			rs.close();
		}
		String newSql=null;
		if(pageSize>0){
			newSql = getPaginationSql(sql, pageSize,pageNumber);
		}else{
			newSql=sql;
		}
		rs=smt.executeQuery(newSql);
		int i=0;
		while(rs.next()){
			// lineIndex counts from 0 within the rows this query returns.
			DataLineObject line=getDataLineObject(rs, i++);
			list.add(line);
		}
		pob.setListObject(list);
		}finally{
			if(rs!=null) rs.close();
			smt.close();
		}
		return pob;
		
	}
	
}
