/*
 * Stores and edits a tree of HTML unit classes in the HtmlUnitClassDefine_sys table through the
 * connection conn inherited from A_DbManager. getInstance loads a database-specific subclass by
 * reflection, and that subclass supplies the vendor SQL through the abstract methods. Adding a
 * class or moving it to another parent first builds a hierarchy code with getChildHierarchy, which
 * reads the parent's code and its largest child code and lets StringTools.getHierarchy combine
 * them. Write methods return 0 on success and -1 after printing the failure's stack trace, while
 * some readers throw instead.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;

import net.zalrovia.eo.HtmlUnitClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class HtmlUnitClassManager extends A_DbManager{
	/**
	 * Subclasses supply these statements; only getAddHtmlUnitClassSql is prepared with bound
	 * parameters, and the rest are run as plain SQL text.
	 */
	protected abstract String getAddHtmlUnitClassSql();
	protected abstract String getUpdateHtmlUnitClassSql(String num,String hierarchy);
	protected abstract String getOrderOneHtmlUnitClass(String resHierarchy,String newHierarchy);
	protected abstract String getChildHierarchySql(int id);
	protected abstract String getChildHierarchySql1();
	
	public static HtmlUnitClassManager getInstance(){
		return 	getInstance(null);
	}
	
	/**
	 * 返回特定数据库的实例
	 */
	public static HtmlUnitClassManager getInstance(String db_Type){
		HtmlUnitClassManager hm=null;
		String pkName=db_Type;

		try{
			if(pkName==null){
				pkName=A_DbManager.DEFAULT_DATABASE;
			}
			// The class name is built from the database type, or DEFAULT_DATABASE when none is
			// given; any failure to load or create it is printed and null is returned.
			hm=(HtmlUnitClassManager)Class.forName("net.zalrovia.manager."+pkName+".HtmlUnitClassManager").newInstance();
		
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return hm;
	}
	
	private String getChildHierarchy(int id){
		String sql=null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try {
			// Ids -1 and 0 mean the root, so only the largest top-level code is read and
			// currentNode stays null.
			if(id==-1||id==0){
				sql = getChildHierarchySql1();
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}else{
				sql = getChildHierarchySql(id);
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				// The query's first row must carry the parent's own code; a null code raises an
				// exception, and the catch block turns it into a null result.
				if(rs.next()){
					currentNode = rs.getString(1);
					if(currentNode==null){
						throw new Exception("该HTML单元分类已经不存在");
					}
				}
				// A second row, when present, holds the largest existing child code; without it
				// maxChildNode stays null, so the new node is the first child.
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Callers treat null as "no code could be built" and abort their write.
			return null;
		} finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode, maxChildNode);
	}

	public TreeMap getAllHtmlUnitClass(String type) throws Exception{
		if(type!=null){
			// The keyword check runs on the lower-cased type, but the query itself binds type as a
			// parameter.
			checkKeyword(type.toLowerCase());
		}
		PreparedStatement stmt=null;
		ResultSet rs=null;
		// Keys are hierarchy codes, so iteration follows code order, which places each class after
		// its parent; when codes repeat, the first row read is kept.
		TreeMap htcs=new TreeMap();
		String sql = "select * from HtmlUnitClassDefine_sys";
		HtmlUnitClass tc=null;
		boolean hasType=!StringTools.isBlankStr(type);
		if(hasType){
			sql+=" where Type=?";
		}
		try {
		stmt=conn.prepareStatement(sql);
		if(hasType){
			stmt.setString(1, type);
		}
		rs=stmt.executeQuery();
		while(rs.next()){
			tc=getHtmlUnitClassFromResultSet(rs);
			if(!htcs.containsKey(tc.getHierarchy())){
				htcs.put(tc.getHierarchy(),tc);
			}
		}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return htcs;
	}
	
	public HtmlUnitClass getHtmlUnitClassByKey(int id){
		Statement stmt=null;
		ResultSet rs=null;
		HtmlUnitClass tc=null;
		// Returns null when no row matches or the query fails.
		String sql="select * from HtmlUnitClassDefine_sys where id="+id;
		try {
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs.next()){
				tc=getHtmlUnitClassFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tc;
	}

	/**
	 * @param tc
	 * @return int
	 */
	public int addHtmlUnitClass(HtmlUnitClass tc) {
		PreparedStatement ps=null;
		String hierarchy=null;
		int stateCode=0;
		try {
			if(tc!=null){
				// The hierarchy is derived from the parent, so a missing parent or a query error
				// leaves stateCode at -1 and inserts nothing.
				hierarchy=getChildHierarchy(tc.getParentId());
				if(hierarchy!=null){
					tc.setHierarchy(hierarchy);
					ps=conn.prepareStatement(getAddHtmlUnitClassSql());
					ps.setInt(1,tc.getParentId());
					ps.setString(2, StringTools.ifNull(tc.getType()));
					ps.setString(3, StringTools.ifNull(tc.getName()));
					ps.setString(4, StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				}else{stateCode=-1;}
			}else{stateCode=-1;}
		}catch (Exception ex) {
			ex.printStackTrace();
			stateCode=-1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * @return int
	 */
	public int deleteHtmlUnitClass(String id) {
        int stateCode = 0;
		Statement smt=null;
		try{
			smt=conn.createStatement();
			// The id text is passed through toIdList and placed in an IN clause, so one call can
			// remove several rows.
			smt.execute("delete from HtmlUnitClassDefine_sys where id in ("+toIdList(id)+")");
		}catch (Exception ex) {
			stateCode = -1;
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return stateCode;
	}

	/**
	 * @param aHtmlUnitClass
	 * @return int
	 */
	public int updateHtmlUnitClass(HtmlUnitClass aHtmlUnitClass) {
		String sql="update HtmlUnitClassDefine_sys set Parentid=?,Type=?,Name=?,Hierarchy=? where Id=?";
		PreparedStatement ps=null;
		Statement stmt=null;
        int stateCode = 0;
		// The old code must be captured here, because setHierarchy below overwrites it before the
		// subclass SQL needs it.
		String oldHierarchy=aHtmlUnitClass.getHierarchy();
		try {
			// "0" means the parent is unchanged and the stored code is kept; any other value is
			// the new code under the new parent.
			String flag=isOldParent(aHtmlUnitClass.getParentId(),oldHierarchy);
			if(!"0".equals(flag)){
				aHtmlUnitClass.setHierarchy(flag);
				int len=oldHierarchy.length();
				// The old code's length (as text) and the old code itself are handed to the
				// subclass SQL, and orderOneHtmlUnitClass then receives both the old and new
				// codes.
				String sqlo = getUpdateHtmlUnitClassSql(len+"", oldHierarchy);
				stmt=conn.createStatement();
				stmt.execute(sqlo);
				// Failures inside orderOneHtmlUnitClass are only printed, so the row update below
				// still runs.
				orderOneHtmlUnitClass(oldHierarchy,flag);
			}
			ps=conn.prepareStatement(sql);
			ps.setInt(1,aHtmlUnitClass.getParentId());
			ps.setString(2, aHtmlUnitClass.getType());
			ps.setString(3, aHtmlUnitClass.getName());
			ps.setString(4, StringTools.ifNull(aHtmlUnitClass.getHierarchy()));
			ps.setInt(5, aHtmlUnitClass.getId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
            stateCode = -1;
		} finally {
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	public int importHtmlUnitClass(HtmlUnitClass hcs,int type){
		PreparedStatement ps=null;
		int stateCode=0;
		String sql=null;
		try {
			// 0: insert, 1: update, otherwise skipped
			if(type==0){
				// Both statements list their columns in the same order with Id last, so one set of
				// bindings serves both.
				sql="Insert into HtmlUnitClassDefine_sys(ParentId,Name,Hierarchy,Type,Id) values(?,?,?,?,?)";
			}else if(type==1){
				sql="Update HtmlUnitClassDefine_sys set ParentId=?,Name=?,Hierarchy=?,Type=? where Id=?";
			}else{
				// Unknown types return 1 without running any statement.
				return 1;
			}
			ps=conn.prepareStatement(sql);
			ps.setInt(1, hcs.getParentId());
			ps.setString(2, StringTools.ifNull(hcs.getName()));
			ps.setString(3, StringTools.ifNull(hcs.getHierarchy()));
			ps.setString(4, StringTools.ifNull(hcs.getType()));
			ps.setInt(5,hcs.getId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode=-1;
		} finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	public int getHtmlUnitCountByClass(String id) throws Exception{
		int count=0;
		Statement smt=null;
		ResultSet rs=null;
		try {
			// A failing keyword check is caught below like a query error, so the method then
			// returns 0 instead of throwing.
			checkKeyword(id);
			smt=conn.createStatement();
			rs=smt.executeQuery("select count(*)  as count from HtmlUnit_sys where Class_Id="+id);
			if(rs.next()){
				count=rs.getInt("count");
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return count;
	}
	
	/**
	 * Reads the Class_Id of an HtmlUnit_sys row; a blank id or no matching row gives -1, and
	 * keyword or query errors reach the caller.
	 */
	public int getHtmlUnitClassById(String id) throws Exception {
		int classId=-1;
		if(StringTools.isBlankStr(id)){
			return classId;
		}
		Statement smt=null;
		ResultSet rs=null;
		checkKeyword(id);
		try {
		smt=conn.createStatement();
		rs=smt.executeQuery("select Class_Id from HtmlUnit_sys where Id="+id);
		if(rs.next()){
			classId=rs.getInt("Class_Id");
		}
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return classId;
	}
	
	private String isOldParent(int parentId,String oldHierarchy) {
		Statement stmt=null;
		ResultSet rs=null;
		String parentHierarchy="";
		String result="0";
		String sql="select Hierarchy from HtmlUnitClassDefine_sys where id="+parentId;
		try {
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			if(rs.next()){
				parentHierarchy=rs.getString(1);
				// A child's code is its parent's code plus three characters: old "001002" trimmed
				// to "001" equals parent "001", so the result stays "0"; with any other parent
				// code a new child code is built.
				if(!oldHierarchy.substring(0, oldHierarchy.length()-3).equals(parentHierarchy)){
					result=getChildHierarchy(parentId);
				}
			}else if(oldHierarchy.length()>3){
				result=getChildHierarchy(0);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return result;
	}

	protected HtmlUnitClass getHtmlUnitClassFromResultSet(ResultSet rs)
			throws Exception {
		HtmlUnitClass unit = new HtmlUnitClass();
		unit.setId(rs.getInt("id"));
		unit.setParentId(rs.getInt("parentid"));
		// Text columns pass through StringTools.ifNull so the object never keeps the raw result of
		// getString.
		unit.setType(StringTools.ifNull(rs.getString("Type")));
		unit.setName(StringTools.ifNull(rs.getString("name")));
		unit.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		return unit;
	}

	/**
	 * Errors are printed and swallowed, so callers cannot tell whether this statement succeeded.
	 */
	protected void orderOneHtmlUnitClass(String resHierarchy, String newHierarchy) {
		Statement stmt=null;
		String sql=getOrderOneHtmlUnitClass(resHierarchy, newHierarchy);
		try {
			stmt=conn.createStatement();
			stmt.execute(sql);
		} catch (Exception ex) {
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
	}
	
}
