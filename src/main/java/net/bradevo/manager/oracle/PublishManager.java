/*
 * Supplies Oracle-specific SQL and paging for the publish manager base class. Each insert derives
 * the new Id as the table's current max Id plus one (1 on an empty table, through NVL) and takes
 * every other column as a bind parameter. getToolKitPage runs a count query and then a page query
 * on the inherited conn, returning both results in one PageObjectBean.
 */
package net.bradevo.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;

import net.bradevo.eo.ToolkitDefineBean;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public class PublishManager extends net.bradevo.manager.PublishManager {
	 protected String getAddSiteDefineSql(){
		 return "insert into WebSiteDefine(ID,FTPNAME,FTPADDRESS,FTPTYPE,FTPPATH,FTPUSER,FTPPWD,TIMEISSUE,AUTOISSUE,HOUREGAP,MINUTEGAP,HomePageTemplate,HomePageFileName,HomePageImagePath)"+
		 		"select NVL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,? from WebSiteDefine";
	 }
	 protected String getAddToolKitSql() {
			return "insert into PublishToolkitDefine (ID,TOOLKITNAME,SiteId,QUERYURL,CONDITION) "
			+ "select NVL(max(Id),0)+1,?,?,?,? from PublishToolkitDefine";
		}
	protected PageObjectBean getToolKitPage(int curPageNum,int curPageSize,int siteId) {
		String sqlCount = null;
		String sql = null;
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		PageObjectBean pob = new PageObjectBean();
		java.util.ArrayList list = new java.util.ArrayList();
		
		// A non-positive page size falls back to 12, and page numbers below 1 keep startPos at 0.
		// For example, page 3 of size 12 gives startPos 24, which selects row_Num 25 through 36.
		if (curPageSize <= 0)
			curPageSize = 12;
		if (curPageNum >= 1)
			startPos = (curPageNum-1)*curPageSize;
		if (startPos <0){
			startPos=0;
		}
		pob.setCurrentPage(curPageNum);
		pob.setPageSize(curPageSize);
		// Rows are sorted by Id descending before rowNum is assigned, so page 1 holds the highest
		// Ids. The outer order by then re-sorts each page ascending.
		sql = new StringBuffer("select a.* from (select a.*,rowNum as row_Num from (select b.* from PublishToolkitDefine b where Id>0 and SiteId =").append(siteId).append(" order by Id desc) a) a where  row_Num>").append(startPos).append(" and row_Num<=")
		.append(startPos+curPageSize).append(" order by Id").toString();
		sqlCount = new StringBuffer("select count(*) from PublishToolkitDefine where Id>0 and SiteId =")
		.append(siteId).toString();
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount);
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				list.add(getToolkitDefineBean(rs));
			}
		} catch (Exception ex) {
			// On failure the bean keeps whatever count or rows were set before the error.
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// The list object is set only when rows were read, so an empty page leaves it unset.
		if (list.size()>0) {
			ToolkitDefineBean[] tks = new ToolkitDefineBean[list.size()];
			tks = (ToolkitDefineBean[])list.toArray(tks);
			pob.setListObject(tks);
		}
		return pob;
	}
	/**
	 * startRow is 1-based and inclusive. For example, startRow 1 with pageSize 10 gives Num 1
	 * through 10, in no set order.
	 */
	protected String getFieldVerify(int startRow,int pageSize) {
		return new StringBuffer("select * from (select a.*,RowNum as Num from FieldVerify a) where Num>=").append(startRow).append(" and Num<")
		.append(startRow + pageSize).toString();
	}
	protected String getAddFieldVerifySql() {
		return "insert into FieldVerify (ID,Name,AlertMessage,ExpressionType,FieldType,Expression,Type) select NVL(max(Id),0)+1,?,?,?,?,?,? from FieldVerify";
	}
}
