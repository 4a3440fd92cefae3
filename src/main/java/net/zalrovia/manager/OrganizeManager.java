/*
 * Data access for an organization tree whose rows carry a hierarchy code, where each level adds
 * three characters to the parent's code. getInstance reflectively loads a database-specific
 * subclass that supplies the vendor SQL through the abstract hooks. The connection inherited from
 * A_DbManager must be set, as main does with setConnection, before any query method runs. Adding,
 * moving and reordering nodes all derive codes through getChildHierarchy and rewrite subtrees
 * through orderOneOrganize. Public methods catch every exception, print it and report failure as
 * -1, false or null.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.Organize;
import net.zalrovia.eo.User;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

public abstract class OrganizeManager extends A_DbManager {


	/**
	 * 获得一个默认数据库类型的OrganizeManager
	 */
	public static OrganizeManager getInstance(){
		// Passing null makes the overload fall back to A_DbManager.DEFAULT_DATABASE.
		return OrganizeManager.getInstance(null);
	}
	
	//检查组织下是否存在用户.
	public boolean isExistUser(String organizeId){
		
		String sql = new StringBuffer().append("select * from SystemUser where OrganizeId=").append(organizeId).toString();
		
		Statement stmt = null;
		ResultSet rs = null;
		
		try {
			
			if(organizeId != null){
				// The lowercased id goes through checkKeyword before the query runs; if that call
				// throws, the catch below returns false.
				checkKeyword(organizeId.toLowerCase());
			}
			
			stmt = conn
					.createStatement();
			rs = stmt.executeQuery(sql);
			
			// One matching user row is enough, so only the first row is read.
			if(rs.next()){
				return true;
			}else{
				return false;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}
	
//	检查在继续操作前的节点是否存在.
	public boolean isExist(String organizeId){
		
		String sql = "select * from organization where OrganizeId=?";
		
		PreparedStatement stmt = null;
		ResultSet rs = null;
		
		try {
			stmt = conn
					.prepareStatement(sql);
			stmt.setString(1, organizeId);
			rs = stmt.executeQuery();
			
			// Any row with this id means the node exists; a query error also reads as false.
			if(rs.next()) return true;
			else return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
	}
	
	/**
	 * 根据传入的数据库类型打开OrganizeManager
	 * @param db_Type 数据库类型
	 */
	public static OrganizeManager getInstance(String db_Type){
	 OrganizeManager om =null;
	 String pkName=db_Type;
	 try{
	 	if(pkName==null){
	 		pkName=A_DbManager.DEFAULT_DATABASE;
	 	}
		 	// The class name is built as net.zalrovia.manager.<type>.OrganizeManager, so a
		 	// database type maps to a subpackage holding the concrete subclass. If loading or
		 	// instantiation fails, the method returns null, and callers get a NullPointerException
		 	// on first use.
		 	om=(OrganizeManager) Class.forName(new StringBuffer().append("net.zalrovia.manager.").
				append(pkName).append(".OrganizeManager").toString()).newInstance();
	 }catch(Exception ex){
	 	ex.printStackTrace();
	 }
	 return om;
	}
	
	//计算新子节点的Hierarchy，出错时返回null
	private String getChildHierarchy(int orgId){
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		int errorCode = 0;
		try{
			// Both -1 and 0 mean the root, where the subclass query yields only the largest
			// existing top-level code and currentNode stays null.
			if(orgId == -1 || orgId == 0){
				sql = getChildHierarchySql1();
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}else{
				sql = getChildHierarchySql(orgId);
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				// For a real parent the query is read as two rows: the first holds the parent's
				// own code, the second the largest existing child code. If the second row is
				// missing, maxChildNode stays null.
				if(rs.next()){
					currentNode = rs.getString(1);
					// A null parent code aborts the computation, and the catch turns it into a
					// null result.
					if(currentNode == null){
						throw(new Exception("该组织已经不存在"));
					}
				}
				
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			errorCode = -1;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Any error gives null instead of a code, and addOrganize and updateOrganize check for
		// that null before writing.
		return errorCode == 0 ? StringTools.getHierarchy(currentNode,maxChildNode):null;
	}
	
	protected abstract String getChildHierarchySql(int orgId);
	protected abstract String getChildHierarchySql1();
	
	
	/**
	 * Returns 0 on success and -1 when no code could be computed or the insert failed. The
	 * computed code is written into the caller's Organize before the insert, so any hierarchy it
	 * already held is replaced.
	 */
	public int addOrganize(Organize org) {
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;
		try{
			hierarchy = getChildHierarchy(org.getParentId());
			if(hierarchy != null){
				org.setHierarchy(hierarchy);
				ps = conn.prepareStatement(getAddOrganizeSql());
				// The ten parameters must follow the placeholder order of the subclass's
				// getAddOrganizeSql. Null text fields go through StringTools.ifNull first.
				ps.setInt(1,org.getParentId());
				ps.setString(2,StringTools.ifNull(org.getName()));
				ps.setString(3,StringTools.ifNull(org.getHierarchy()));
				ps.setInt(4,org.getType());
				ps.setString(5,StringTools.ifNull(org.getPrincipal()));
				ps.setString(6,StringTools.ifNull(org.getLinkman()));
				ps.setString(7,StringTools.ifNull(org.getContact()));
				ps.setString(8,StringTools.ifNull(org.getAddress()));
				ps.setString(9,StringTools.ifNull(org.getOrganLevel()));
				ps.setString(10,StringTools.ifNull(org.getDescription()));
				ps.execute();
			}else{
				stateCode = -1;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	
	protected abstract String getAddOrganizeSql();
	
	protected abstract String getUpdateOrganizationSql(String length, String hierarchy);
	
	public abstract Map getOrganizeFullName(String organizeId);
	
	public int updateOrganize(Organize org) {
		String sql = "update Organization set parentId=?,name=?,hierarchy=?,type=?,principal=?,linkman=?,contact=?,address=?,organLevel=?,description=? where OrganizeId=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;
		// The old code is captured before setHierarchy replaces it, because both the sibling
		// renumbering and the subtree move below need the old value.
		String oldHierarchy = org.getHierarchy();
		try {
			//如果父节点已经变化，重编Hierarchy
			String flag = isOldParent(org.getParentId(), oldHierarchy);
			// isOldParent returns "0" when the parent is unchanged, a new code when it changed,
			// and null when that new code could not be computed.
			if(flag == null){
				throw(new Exception("无法计算新的Hierarchy"));
			}
			if(!"0".equals(flag)){
				String sqlo;
				//重排原父节点Hierarchy
				org.setHierarchy(flag);
				// The old code's length marks its level, and the subclass SQL uses it with the old
				// code to renumber the siblings left behind.
				int len = oldHierarchy.length();
				sqlo = getUpdateOrganizationSql(new StringBuffer().append(len).toString(), oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(sqlo);
				//重排自身Hierarchy
				orderOneOrganize(oldHierarchy,flag);
			}
			// The row update always runs, whether or not the parent changed. When it did not
			// change, it writes back the hierarchy already held in org.
			ps = conn.prepareStatement(sql);
			ps.setInt(1,org.getParentId());
			ps.setString(2,StringTools.ifNull(org.getName()));
			ps.setString(3,org.getHierarchy());
			ps.setInt(4,org.getType());
			ps.setString(5,StringTools.ifNull(org.getPrincipal()));
			ps.setString(6,StringTools.ifNull(org.getLinkman()));
			ps.setString(7,StringTools.ifNull(org.getContact()));
			ps.setString(8,StringTools.ifNull(org.getAddress()));
			ps.setString(9,StringTools.ifNull(org.getOrganLevel()));
			ps.setString(10,StringTools.ifNull(org.getDescription()));
			ps.setInt(11,org.getOrganizeId());
			ps.execute();
		}catch (Exception ex) {
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	//判断父节点是否变化，变化时返回新的Hierarchy，否则返回"0"
	private String isOldParent(int parentId, String oldHierarchy){
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy ="";
		String str = "0";
		// parentId is appended as an int, so the statement is built directly from the number.
		String sql = new StringBuffer().append("select hierarchy from Organization where OrganizeId=").append(parentId).toString();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				parentHierarchy = rs.getString(1);
				// The parent part of a code is everything but its last three characters. For
				// example, old code 001002 yields 001. If the parent's code is 001, nothing
				// changed and "0" is returned. If it is 004, a fresh child code under 004 is
				// computed.
				if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy)){
					str = getChildHierarchy(parentId);
				}
			}else if(oldHierarchy.length()>3){
				str = getChildHierarchy(0);
			}
		}catch(Exception ex){
			// An exception here, such as a null or shorter-than-three old code, leaves str at "0",
			// so the caller treats the parent as unchanged.
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return str;
	}
	
	public int deleteOrganize(int orgId) {
		Statement smt = null;
		int stateCode = 0;
		try{
			smt = conn.createStatement();
			
			//delete the users under this organization
			smt.execute(new StringBuffer().append("delete from SystemUser where Organizeid=").append(orgId).toString());
			smt.execute(new StringBuffer().append("delete from Organization where OrganizeId=").append(orgId).toString());
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		} finally {
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	
	public Organize[] searchSubOrganizeById(int id) {
		
		Statement stmt = null;
		ResultSet rs = null;
		Organize[] orgs = null;
		String sql = new StringBuffer().append("select * from Organization where parentId=").append(id).append(" order by hierarchy").toString();
		Vector vec = new Vector(50);
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			// Only direct children are matched by parentId, and ordering by hierarchy returns
			// siblings in their current order.
			while(rs.next()){	
				vec.add(getOrgInfoFromResultSet(rs));
			}
			// When nothing matches, the result stays null rather than an empty array. The other
			// array-returning searches here behave the same way.
			if (vec.size() > 0) {
				orgs = new Organize[vec.size()];
				orgs = (Organize[]) vec.toArray(orgs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return orgs;
	}
	
	//获得UPDATE SQL语句
	protected abstract String getOrderOrganizeUpdateSql(String length, String hierarchy);
	
	//排序同级兄弟节点
	public int orderOrganize(String org[]){
		int statCode = 0;
		Statement stmt = null;
		String sql = "";
		String pStr = "";
		String currentOrder = "";
		try {
			if (org != null) {
				int len = org[0].length();
				// For a top-level sibling set of three-character codes, the prefix stays empty.
				if(len>3) pStr = org[0].substring(0,len-3);
				
				String strHierarchy = StringTools.getStringArr(org);
				//批量排序子节点
				sql = getOrderOrganizeUpdateSql(new StringBuffer().append(len).toString(),strHierarchy);
				stmt = conn.createStatement();
				stmt.execute(sql);
				//按数组顺序依次重排子节点
				for(int i=0;i<org.length;i++){
					// Each position's segment is derived from the previous one and the one-based
					// position. Sibling org[i] is then moved to parent prefix plus that segment,
					// so array order becomes the new order.
					currentOrder = StringTools.getNextOrder(currentOrder,i+1);
					orderOneOrganize(org[i],new StringBuffer(pStr).append(currentOrder).toString());
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			statCode = -1;
		} finally {
			ConnectionManager.close(stmt);
		}
		return statCode;
	}
	
	protected abstract String getOrderOneOrganizeSql(String resHierarchy, String newHierarchy);
	
	/**
	 * Rewrites a node's code, and by the subclass SQL its descendants, from resHierarchy to
	 * newHierarchy. Errors are printed but not returned, so callers cannot tell whether the move
	 * happened.
	 */
	protected void orderOneOrganize(String resHierarchy, String newHierarchy){
		Statement stmt = null;
		String sql = getOrderOneOrganizeSql(resHierarchy,newHierarchy);
		try{
			stmt = conn.createStatement();
			stmt.execute(sql);
		}catch (Exception ex) {
			ex.printStackTrace();
		} finally{
			ConnectionManager.close(stmt);
		}
	}
	
	private static String escapeQuote(String value){
		// Doubles each single quote so the value can sit inside a quoted SQL literal. For example,
		// O'Neil becomes O''Neil.
		return value == null ? null : value.replaceAll("'", "''");
	}
	
	/**
	 * Builds a comma-separated list of quoted login ids holding the role, such as 'a','b'. It
	 * returns an empty string when the role has no users or the query fails.
	 */
	private String getRoleUserStr(String roleId){
		String loginId = "";
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "select loginId from userroledefine where roleid=?";
		try{
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, roleId);
			rs = stmt.executeQuery();
			while(rs.next()){
				if("".equals(loginId)){
					loginId = new StringBuffer().append("'").append(escapeQuote(rs.getString("loginId"))).append("'").toString();
				}else{
					loginId = new StringBuffer().append(loginId).append(",'").append(escapeQuote(rs.getString("loginId"))).append("'").toString();
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return loginId;
	}
	
	public User[] getOneOrgUser(String orgId,String roleId) {
		User[] users = null;
		User user = null;
		Vector vec = new Vector(50);
		PreparedStatement stmt = null;
		ResultSet rs = null;
		String sql = "";
		String loginId = "";
		try {
			loginId = getRoleUserStr(roleId);
			// An empty list drops the exclusion clause, since "not in()" with nothing inside is
			// not valid SQL.
			if("".equals(loginId)){
				sql = "select loginId,Name,userType from systemuser where  Organizeid=?";
			}else{
				sql = new StringBuffer().append("select loginId,Name,userType from systemuser where  Organizeid=?").append(" and loginId not in(").append(
					loginId).append(")").toString();
			}
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, orgId);
			rs = stmt.executeQuery();
			while (rs.next()) {
				user = new User();
				user.setLoginid(rs.getString("loginId"));
				user.setName(rs.getString("Name"));
				// userType -1 is labelled as an anonymous user, and every other value as an
				// ordinary user.
				if(rs.getInt("userType") == -1){
					user.setDescription("匿名用户");
				}else{
					user.setDescription("普通用户");
				}
				vec.add(user);
			}
			if (vec.size() > 0) {
				users = new User[vec.size()];
				users = (User[]) vec.toArray(users);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return users;
	}
	
	/**
	 * The search criteria live entirely in the subclass SQL for this id. Each row is mapped by
	 * getOrgInfoFromResultSet.
	 */
	public Organize[] searchOrganizeId(int id){
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "";
		Organize[] orgs = null;
		Vector vec = new Vector(50);
		try {
			sql = getSearchOrganizeIdSql(id);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				vec.add(getOrgInfoFromResultSet(rs));
			}
			if (vec.size() > 0) {
				orgs = new Organize[vec.size()];
				orgs = (Organize[]) vec.toArray(orgs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return orgs;
	}
	
	
	protected abstract String getSearchOrganizeIdSql(int id);
	
	/**
	 * Returns null both when no row has this id and when the query fails.
	 */
	public Organize getOrganize(int orgId) {
		Organize org = null;
		Statement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(new StringBuffer().append(
					"select * from Organization where OrganizeId=").append(
					orgId).toString());
			if (rs.next()) {
				org = getOrgInfoFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return org;
	}
	
	public TreeMap geAdminRangeOrg(Operator op) {
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		TreeMap orgList = new TreeMap();
		
		if(op != null ){
			// userType -1 has every bit set, so it is excluded before the low-bit test. Otherwise
			// -1 would pass the (type & 1) == 1 check.
			if(op.getUserType() != -1 && (op.getUserType() & 01) == 1){
				if(op.getAdminRange() == null || op.getAdminRange().equals("")){
					// An operator of this kind with an empty admin range and no range flag gets
					// null rather than an empty map.
					if (op != null && !op.isHaveAdminRange()){
						return null;
					}
				}
			}
		}
		
		try {
			if(op != null){
				smt = conn.createStatement();
				rs = smt.executeQuery(geAdminRangeSql(op)); 
				while(rs.next()){
					Organize org = getOrgInfoFromResultSet(rs);
					// Keys are hierarchy codes, so the TreeMap orders a parent before its
					// descendants. For example, 001 sorts before 001002. Only the first row seen
					// for a code is kept.
					if(!orgList.containsKey(org.getHierarchy())){
						orgList.put(org.getHierarchy(), org);
					}
				}
				return orgList;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Reached with an empty map when op is null, or when the query failed.
		return orgList;
	}
	
	public Map geAdminRangeOrg1(Operator op) {
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		Map orgList = new HashMap();
		
		if(op != null){
			// Unlike geAdminRangeOrg, any operator without an admin range gets null here, whatever
			// its user type.
			if(!op.isHaveAdminRange()){
				return null;
			}
		}
	
		try {
			if(op != null){
				smt = conn.createStatement();
				rs = smt.executeQuery(geAdminRangeSql(op));
				while(rs.next()){
					Organize org = getOrgInfoFromResultSet(rs);
					if(!orgList.containsKey(org.getHierarchy())){
						// The map is keyed by the organization id in decimal text, for example
						// "42", and has no ordering.
						orgList.put(new StringBuffer().append(org.getOrganizeId()).toString(), org);
					}
				}
				return orgList;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}
	
	public String[] getOrgHierarchy(String orgIds){
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = null;
		String[] orgHierarchy = null;
		
		// A null or empty id list returns null without touching the database.
		if(orgIds == null || orgIds.equals("")) return null;
		
		list = new ArrayList();
		try {
			// The id string is passed through toIdList to form the contents of the IN clause.
			sql = new StringBuffer().append("select hierarchy from Organization where OrganizeId in(").append(toIdList(orgIds)).append(")").toString();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				list.add(rs.getString("hierarchy"));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// The result is null when no hierarchy was found or the query failed, never an empty
		// array.
		if(list.size() > 0){
			orgHierarchy = new String[list.size()];
			orgHierarchy = (String[]) list.toArray(orgHierarchy);
		}
		return orgHierarchy;
	}
	
	protected abstract String geAdminRangeSql(Operator op);
	
	/**
	 * The organization counts as in range when the subclass query returns at least one row. Errors
	 * count as out of range.
	 */
	public boolean isInAdminRange(int orgId, Operator op){
		boolean isInRange = false;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(getIsInAdminRangeSql(orgId, op));
			if(rs.next()) isInRange = true;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return isInRange;
	}
	
	protected abstract String getIsInAdminRangeSql(int orgId, Operator op);
	
	public Organize[] getChildren(int orgId, Operator op) {
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		Organize[] orgs = null;
		ArrayList orgList = new ArrayList();
		
		// The range check runs first, so an organization outside the operator's range yields null
		// without listing anything.
		boolean isInRange = isInAdminRange(orgId, op);
		if(!isInRange) return null;
		
		try {
			// Id 0 stands for the root and lists every organization in hierarchy order. Other ids
			// use the subclass SQL.
			if(orgId == 0){
				sql = "select * from Organization order by Hierarchy";
			}else{
				sql = getChildrenSql(orgId);
			}
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				orgList.add(getOrgInfoFromResultSet(rs));
			}
			if(orgList.size()>0){
				orgs = new Organize[orgList.size()];
				orgs = (Organize[])orgList.toArray(orgs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgs;
	}
	
	protected abstract String getChildrenSql(int orgId);
	
	/**
	 * Shared row mapper for the search methods. It needs every listed column to be present, which
	 * is why the callers select all columns. Text columns pass through StringTools.ifNull.
	 */
	protected Organize getOrgInfoFromResultSet(ResultSet rs) throws Exception{
		Organize org = new Organize();
		org.setOrganizeId(rs.getInt("OrganizeId"));
		org.setParentId(rs.getInt("ParentId"));
		org.setName(StringTools.ifNull(rs.getString("Name")));
		org.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
		org.setType(rs.getInt("Type"));
		org.setPrincipal(StringTools.ifNull(rs.getString("Principal")));
		org.setLinkman(StringTools.ifNull(rs.getString("LinkMan")));
		org.setContact(StringTools.ifNull(rs.getString("Contact")));
		org.setAddress(StringTools.ifNull(rs.getString("Address")));
		org.setOrganLevel(StringTools.ifNull(rs.getString("OrganLevel")));
		org.setDescription(StringTools.ifNull(rs.getString("Description")));
		return org;
	}
	
	
	/**
	 * Manual test that inserts one sample organization under parent 11 on the default database.
	 * The hierarchy set here is overwritten by addOrganize with a computed code.
	 */
	public static void main(String []agrs) throws Exception{
		OrganizeManager um = OrganizeManager.getInstance();
		// The connection has to be set before any call, since every query method uses the
		// inherited conn.
		um.setConnection(ConnectionManager.getInstance().getConnection());
		Organize org = new Organize();
		org.setAddress("111");
		org.setParentId(11);
		org.setName("name");
		org.setHierarchy("hierarchy");
		org.setType(1);
		org.setPrincipal("principal");
		org.setLinkman("linkman");
		org.setContact("contact");
		org.setAddress("address");
		org.setOrganLevel("organLevel");
		org.setDescription("description");

		um.addOrganize(org);
	}
		
}
