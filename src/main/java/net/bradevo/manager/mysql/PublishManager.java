/*
 * Supplies MySQL-specific SQL for publishing. Both insert statements compute the next ID as the
 * table's maximum plus one inside the same statement. getToolKitPage runs a count query and then a
 * page query on the connection field conn that it does not declare, and converts each row with
 * getToolkitDefineBean.
 */
package net.bradevo.manager.mysql;

import java.sql.ResultSet;
import java.sql.Statement;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public class PublishManager extends net.bradevo.manager.PublishManager {
	protected String getAddSiteDefineSql(){
		 // IfNull turns the max of an empty table into 0, so the first row gets ID 1; the thirteen
		 // placeholders match the columns after ID, in order.
		 return "insert into WebSiteDefine(ID,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath)"+
		 "select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	}
	protected String getAddToolKitSql() {
		// CONDITION is backquoted because it is a reserved word in MySQL.
		return "insert into PublishToolkitDefine (ID,TOOLKITNAME,SiteId,QUERYURL,`CONDITION`) "
		+ "select IfNull(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
	}
	protected PageObjectBean getToolKitPage(int curPageNum,int curPageSize,int siteId) {
		String sqlCount = null;
		String sql = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		PageObjectBean pob = new PageObjectBean();
		java.util.ArrayList list = new java.util.ArrayList();
		
		// A zero or negative page size falls back to 12 rows.
		if (curPageSize <= 0)
			curPageSize = 12;
		// Example: page 3 with size 12 gives offset 24; a page number below 1 keeps offset 0.
		if (curPageNum >= 1)
			startPos = (curPageNum-1)*curPageSize;
		// Keeps the LIMIT offset from going negative, for instance if the multiplication overflows
		// int.
		if (startPos <0){
			startPos=0;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// MySQL: limit offset,count
		sql = new StringBuffer("select * from PublishToolkitDefine where Id>0 and SiteId =")
		.append(siteId).append(" order by Id limit ").append(startPos).append(",")
		.append(curPageSize).toString();
		sqlCount = new StringBuffer("select count(*) from PublishToolkitDefine where Id>0 and SiteId =")
		.append(siteId).toString();
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount);
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			// Reuses the same Statement; under JDBC this new query closes the count ResultSet.
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				list.add(getToolkitDefineBean(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// An empty page never sets the list object, so callers get only the counts and paging
		// values.
		if (list.size()>0) {
			ToolkitDefineBean[] tks = new ToolkitDefineBean[list.size()];
			tks = (ToolkitDefineBean[])list.toArray(tks);
			pob.setListObject(tks);
		}
		return pob;
	}
}
