/*
 * Keeps a tree of template classes in templateClassDefine_sys, where each row's hierarchy string
 * encodes its place in the tree. getInstance loads a database-specific subclass by reflection, and
 * that subclass supplies the dialect SQL through the abstract getters. Adding a class computes a
 * child hierarchy under its parent before inserting it. Updating one first checks through
 * isOldParent whether the parent changed. If it did, it rewrites the stored hierarchies and
 * reorders them before saving the row itself. Every method reports failure through a -1 state code
 * or a null or empty result rather than by throwing.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.TreeMap;

import net.zalrovia.eo.TemplateClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class TemplateClassManager extends A_DbManager{
	public static TemplateClassManager getInstance(){
		return getInstance(null);
	}
	/**
	 * Builds the class name from the database type, for example "mysql" gives
	 * net.zalrovia.manager.mysql.TemplateClassManager. A null type falls back to DEFAULT_DATABASE.
	 * Any loading or cast failure is printed and null is returned.
	 */
	public static TemplateClassManager getInstance(String db_Type){
		TemplateClassManager tm = null;
		String pkName = db_Type;
		try{
			if(pkName==null) pkName = DEFAULT_DATABASE;
			tm = (TemplateClassManager)Class.forName(new StringBuffer("net.zalrovia.manager.").append(pkName).append(".TemplateClassManager").toString()).newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return tm;
	}
	protected abstract String getAddTemplateClassSql();
	/**
	 * With id 0 or -1 the root query supplies only the largest child node and currentNode stays
	 * null. Otherwise the first row is read as the parent's node and the second as its largest
	 * child. Errors are printed, and the hierarchy is still built from whatever was read.
	 */
	private String getChildHierarchy(int id){
		String sql = null;
        Statement smt = null;
        ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try {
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
				if(rs.next()){
					currentNode = rs.getString(1);
					// A null node for an existing row is raised here and caught below, which
					// leaves maxChildNode null.
					if(currentNode==null)throw new Exception("该模板分类已经不存在");
				}
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode,maxChildNode);
	}
	protected abstract String getChildHierarchySql(int id);
	protected abstract String getChildHierarchySql1();
	/**
	 * Keys the map by hierarchy string, so iteration follows string order, and a prefix such as
	 * "001" sorts before "001002". When two rows share a hierarchy, only the first one read is
	 * kept. On error the partly filled map is returned.
	 */
	public TreeMap getAllTemplateClass(){
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap orgList = new TreeMap();		
		String sql = "select * from templateClassDefine_sys";
		TemplateClass tc = null;
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				tc = getTemplateClassFromResultSet(rs);
				if (!orgList.containsKey(tc.getHierarchy())) {
					orgList.put(tc.getHierarchy(), tc);
				}
			}
			return orgList;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return orgList;
	}
	public TemplateClass getTemplateClassByKey(int id) {
		Statement stmt = null;
		ResultSet rs = null;
		TemplateClass tc = null;
		String sql = new StringBuffer("select * from templateClassDefine_sys where id=").append(id).toString();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				tc = getTemplateClassFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tc;
	}
	/**
	 * Returns 0 without inserting anything when no hierarchy could be built. It returns -1 for a
	 * null argument or an SQL error.
	 */
	public int addTemplateClass(TemplateClass tc) {
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;
		try {
			if (tc != null) {
				hierarchy = getChildHierarchy(tc.getParentId());
				if (hierarchy != null) {
					tc.setHierarchy(hierarchy);
					// The subclass SQL must take parentId, name and hierarchy in that parameter
					// order.
					ps = conn.prepareStatement(getAddTemplateClassSql());
					ps.setInt(1, tc.getParentId());
					ps.setString(2, StringTools.ifNull(tc.getName()));
					ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				}
			} else {
				stateCode = -1;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	public int deleteTemplateClass(String id){
		int stateCode = 0;
		Statement smt = null;
		try{
			// Only numeric ids are allowed into the statement
			StringBuffer ids = new StringBuffer();
			// Accepts a comma-separated list, so "3, 7" becomes "in (3,7)". One unparsable part
			// returns -1 before any delete runs.
			String[] parts = id.split(",");
			for(int i=0;i<parts.length;i++){
				if(i>0) ids.append(",");
				ids.append(Integer.parseInt(parts[i].trim()));
			}
			smt = conn.createStatement();
			smt.execute(new StringBuffer("delete from templateClassDefine_sys where id in (").append(ids).append(")").toString());
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	protected abstract String getUpdateTemplateClassSql(String lengthText,String hierarchy);
	public int updateTemplateClass(TemplateClass aTemplateClass) {
		String sql = "update templateClassDefine_sys set parentid=?, name=?,hierarchy=? where id=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;
		String hierarchy_sql = null;
		// A missing stored row makes oldHierarchy null, which forces the "0" result below and
		// skips the subtree rewrite.
		TemplateClass storedTemplateClass = getTemplateClassByKey(aTemplateClass.getId());
		String oldHierarchy = storedTemplateClass == null ? null : storedTemplateClass.getHierarchy();
		try {
			String newHierarchy = oldHierarchy == null ? "0" : isOldParent(aTemplateClass.getParentId(),oldHierarchy);
			if(!"0".equals(newHierarchy)){
				aTemplateClass.setHierarchy(newHierarchy);
				int len = oldHierarchy.length();
				// The dialect SQL receives the old hierarchy and its length as text. It runs
				// before the row update, and the row update then writes the new hierarchy.
				hierarchy_sql = getUpdateTemplateClassSql(new StringBuffer().append(len).toString(),oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(hierarchy_sql);
				orderOneTemplateClass(oldHierarchy, newHierarchy);
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, aTemplateClass.getParentId());
			ps.setString(2, aTemplateClass.getName());
			ps.setString(3, StringTools.ifNull(aTemplateClass.getHierarchy()));
			ps.setInt(4, aTemplateClass.getId());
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
	public int importTemplateClass(TemplateClass tc, int type) {
		PreparedStatement ps = null;
		int stateCode = 0;
		String sql = null;
		try {
			// Both statements bind Id last, so a single binding sequence serves insert and update
			// alike. Any other type returns 1 and touches nothing.
			switch(type){
			case 0:
				sql = "Insert into TemplateClassDefine_sys(ParentId,Name,Hierarchy,Id) values(?,?,?,?)";
				break;
			case 1:
				sql = "Update TemplateClassDefine_sys set ParentId=?,Name=?,Hierarchy=? where Id=?";
				break;
			default:
				return 1;
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, tc.getParentId());
			ps.setString(2, StringTools.ifNull(tc.getName()));
			ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
			ps.setInt(4, tc.getId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	// Returns the new hierarchy if the parent has changed, otherwise "0"
	private String isOldParent(int parentId,String oldHierarchy){
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String result = "0";
		String sql = new StringBuffer("select hierarchy from templateClassDefine_sys where id=").append(parentId).toString();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				parentHierarchy =  rs.getString(1);
				// Treats the last three characters as the node's own level. For "001002" it
				// compares "001" with the parent's hierarchy, and any difference means a move.
				if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy)){
					result = getChildHierarchy(parentId);
				}
			}else if(oldHierarchy.length()>3){
				result = getChildHierarchy(0);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return result;
	}
	/**
	 * Null name and hierarchy columns pass through StringTools.ifNull before they are stored on
	 * the object.
	 */
	protected TemplateClass getTemplateClassFromResultSet(ResultSet rs) throws Exception{
		TemplateClass aTemplateClass = new TemplateClass();
		aTemplateClass.setId(rs.getInt("id"));
		aTemplateClass.setParentId(rs.getInt("parentid"));
		aTemplateClass.setName(StringTools.ifNull(rs.getString("name")));
		aTemplateClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		return aTemplateClass;
	}
	protected abstract String getOrderOneTemplateClass(String resHierarchy,String newHierarchy);
	/**
	 * Errors here are only printed, so updateTemplateClass still goes on to save the row even if
	 * the reorder fails.
	 */
	protected void orderOneTemplateClass(String resHierarchy,String newHierarchy){
		Statement stmt = null;
		String sql = getOrderOneTemplateClass(resHierarchy,newHierarchy);
		try{
			stmt = conn.createStatement();
			stmt.execute(sql);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
	}
}
