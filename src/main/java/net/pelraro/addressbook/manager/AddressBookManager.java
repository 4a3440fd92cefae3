/*
 * Stores one user's address-book contacts, that user's groups and group membership through the
 * connection conn inherited from A_DbManager, and builds paged contact searches, JavaScript array
 * text and merged email lists. The class is abstract: getInstance loads a subclass for one
 * database type by reflection, and that subclass supplies the paging SQL and the composite SQL.
 * Writes that touch several rows turn auto-commit off on conn, then commit or roll back, and turn
 * it back on in finally, so conn is shared state that each of them leaves in auto-commit mode. The
 * paged searches first count matching rows and then fetch one page through a private helper,
 * filling a PageObjectBean. The JavaScript and email methods open their own connection from
 * ConnectionManager rather than using conn, and close it in finally.
 */
package net.pelraro.addressbook.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;

import net.pelraro.addressbook.eo.Linkman;
import net.pelraro.addressbook.eo.UserGroup;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

/**
 * A concrete subclass must implement getSearchLinkmanSql and getCompositeSql, and needs a public
 * no-argument constructor so that getInstance can create it with newInstance.
 */
public abstract class AddressBookManager extends A_DbManager {
	
	/**
	 * 客户端调用这个方法获得一个AddressBookManager的 实现实例
	 * 数据库连接在A_DbManager中实现，在具体的DBMS实现中，只需要实现自己的
	 * 方法就可以。
	 * @return AddressBookManager的实现
	 */
	public static AddressBookManager getInstance() {
		// Passing null makes the overload fall back to DEFAULT_DATABASE.
		return getInstance(null);
	}
	
	/**
	 * 添加讨论组
	 * @param group
	 * @throws Exception
	 */
	public void addUserGroup(UserGroup group) throws Exception {
		PreparedStatement ps = null;
		String sql = "Insert into UserGroup (Guid,UserId,GroupName,Description) values(?,?,?,?)";
		int i = 1;
		try {
			ps = conn.prepareStatement(sql);
			// The Guid is generated here, so any Guid already set on group is ignored and the new
			// key is not written back to it.
			ps.setString(i++, new GUID().toString());
			ps.setString(i++, group.getUserId());
			// Name and description go through StringTools.ifNull, but UserId is bound exactly as
			// given.
			ps.setString(i++, StringTools.ifNull(group.getGroupName()));
			ps.setString(i++, StringTools.ifNull(group.getDescription()));
			ps.execute();
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}
	
	/**
	 * 更新讨论组
	 * @param group
	 * @throws Exception
	 */
	public void updateUserGroup(UserGroup group) throws Exception {
		PreparedStatement ps = null;
		// Matching on both Guid and UserId limits the change to the caller's own group; if no row
		// matches, nothing changes and no error is raised.
		String sql = "Update UserGroup set GroupName=?,Description=? where Guid=? and UserId=?";
		int i = 1;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(i++, StringTools.ifNull(group.getGroupName()));
			ps.setString(i++, StringTools.ifNull(group.getDescription()));
			ps.setString(i++, group.getGuid());
			ps.setString(i++, group.getUserId());
			ps.execute();
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}
	
	/**
	 * 删除讨论组
	 * @param guid 讨论组的guid
	 * @param userId 用户id
	 * @throws Exception
	 */
	public void deleteUserGroup(String guid, String userId) throws Exception {
		PreparedStatement ps = null;
		PreparedStatement ps0 = null;
		String sql = "Delete from UserGroupMembers where Guid=? and UserId=?";
		String sql0 = "Delete from UserGroup where Guid=? and UserId=?";
		// A null guid returns without touching the database, and no error is reported.
		if (guid == null) {
			return;
		}
		
		try {
			// Both deletes run in one transaction, with member rows removed before the group row,
			// so a failure in either leaves both tables unchanged.
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			ps0 = conn.prepareStatement(sql0);
			ps.setString(1, guid);
			ps.setString(2, userId);
			
			ps0.setString(1, guid);
			ps0.setString(2, userId);
			ps.execute();
			ps0.execute();
			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(ps0);
			// Auto-commit is restored in every case because conn is shared with the other methods
			// of this manager.
			ConnectionManager.setAutoCommit(conn, true);
		}
	}
	
	/**
	 * 获得讨论组已经存在的联系人
	 * @param groupGuid 讨论组的guid
	 * @return HashMap
	 */
	private HashMap getExistMembers(String groupGuid) {
		// The map is used as a set: each PersonGuid is both key and value. Lookups filter only on
		// the group Guid. On an error the stack trace is printed and whatever was read so far is
		// returned.
		HashMap map = new HashMap();
		PreparedStatement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.prepareStatement("Select PersonGuid from UserGroupMembers where Guid=?");
			smt.setString(1, groupGuid);
			rs = smt.executeQuery();
			while (rs.next()) {
				String guid = rs.getString("PersonGuid");
				map.put(guid, guid);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return map;
	}
	
	/**
	 * 获得当前用户的所有讨论组信息
	 * @param userId 用户
	 * @return UserGroup[]
	 */
	public UserGroup[] getUserGroups(String userId) {
		PreparedStatement smt = null;
		ResultSet rs = null;
		// Groups come back sorted by DisplayOrder. The result is null, not an empty array, when
		// the user has no groups or the query fails.
		ArrayList list = new ArrayList();
		UserGroup[] groups = null;
		try {
			smt = conn.prepareStatement("Select * from UserGroup where UserId=? order by DisplayOrder");
			smt.setString(1, userId);
			rs = smt.executeQuery();
			while (rs.next()) {
				list.add(getUserGroupFromResultSet(rs));
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		if (list.size()> 0) {
			groups = new UserGroup[list.size()];
			groups = (UserGroup[])list.toArray(groups);
		}
		return groups;
	}
	
	/**
	 * 获得讨论组信息
	 * @param guid 讨论组guid
	 * @param userId 用户id
	 * @return UserGroup
	 */
	public UserGroup getUserGroup(String guid, String userId) {
		PreparedStatement smt = null;
		ResultSet rs = null;
		// The result is null when no row matches or the query fails; the exception is only
		// printed.
		UserGroup group = null;
		try {
			smt = conn.prepareStatement("Select * from UserGroup where Guid=? and UserId=?");
			smt.setString(1, guid);
			smt.setString(2, userId);
			rs = smt.executeQuery();
			if (rs.next()) {
				group = getUserGroupFromResultSet(rs);
			}
			
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return group;
	}
	
	/**
	 * 添加讨论组成员
	 * @param groupGuid 讨论组的guid
	 * @param guids
	 * @param userId
	 * @throws Exception
	 */
	public void addUserGroupMembers(String groupGuid, String[] guids, String userId) throws Exception{
		PreparedStatement ps = null;
		String sql = "Insert into UserGroupMembers (Guid,UserId,PersonGuid) values(?,?,?)";
		
		// A null guids array is a no-op.
		if (guids == null) {
			return;
		}
		
		try {
			// Existing members are read once, before the transaction begins. Guids already in the
			// group are skipped, but a guid repeated inside guids is inserted once per occurrence,
			// because the map is not updated in the loop. For example, existing {A} and guids
			// [A,B,B] give two inserts of B.
			HashMap map = getExistMembers(groupGuid);
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for (int i=0; i<guids.length; i++) {
				if (map.get(guids[i]) == null) {
					ps.setString(1, groupGuid);
					ps.setString(2, userId);
					ps.setString(3, guids[i]);
					ps.execute();
				}
			}
			
			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.setAutoCommit(conn, true);
		}
	}
	
	/**
	 * 删除讨论组成员
	 * @param guid 讨论组id
	 * @param guids 组成员guid
	 * @param userId
	 * @throws Exception
	 */
	public void removeUserGroupMembers(String guid, String[] guids, String userId) throws Exception {
		PreparedStatement ps = null;
		String sql = "Delete from UserGroupMembers where Guid=? and PersonGuid=? and UserId=?";
		
		if (guids == null) {
			return;
		}
		
		try {
			// One delete runs per guid inside a single transaction, so if any delete fails, all
			// removals in the call are rolled back.
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for (int i=0; i<guids.length; i++) {
				ps.setString(1, guid);
				ps.setString(2, guids[i]);
				ps.setString(3, userId);
				ps.execute();
			}
			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			throw ex;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.setAutoCommit(conn, true);
		}
	}
	
	/**
	 * 添加联系人
	 * @param linkman
	 * @throws Exception
	 */
	public void addLinkman(Linkman linkman) throws Exception {
		PreparedStatement ps = null;
		String sql = "Insert into AddressBook (Guid,UserId,Name,Contact,Email,OfficePhone,Mobile,DisplayOrder)"
			+ " values(?,?,?,?,?,?,?,?)";
		int i = 1;
		try {
			ps = conn.prepareStatement(sql);
			// A fresh Guid is generated for the contact. State is not in the insert column list,
			// so the new row takes whatever value the table defines for it.
			ps.setString(i++, new GUID().toString());
			ps.setString(i++, linkman.getUserId());
			ps.setString(i++, StringTools.ifNull(linkman.getName()));
			ps.setString(i++, StringTools.ifNull(linkman.getContact()));
			ps.setString(i++, StringTools.ifNull(linkman.getEmail()));
			ps.setString(i++, StringTools.ifNull(linkman.getOfficePhone()));
			ps.setString(i++, StringTools.ifNull(linkman.getMobile()));
			
			ps.setInt(i++, linkman.getDisplayOrder());
			ps.execute();
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(ps);
		}
	}
	
	/**
	 * 获得联系人
	 * @param guid 联系人的guid
	 * @param userId
	 * @return Linkman
	 */
	public Linkman getLinkman(String guid, String userId) {
		// The result is null when no contact matches both guid and userId, or when the query
		// fails.
		Linkman linkman = null;
		String sql = "Select * from AddressBook where Guid=? and UserId=?";
		PreparedStatement smt = null;
		ResultSet rs = null;
		try {
			smt = conn.prepareStatement(sql);
			smt.setString(1, guid);
			smt.setString(2, userId);
			rs = smt.executeQuery();
			if (rs.next()) {
				linkman = getLinkmanFromResultSet(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
		return linkman;
	}
	
	/**
	 * 更新联系人
	 * @param linkman 需要更新的值
	 * @return 0: 成功
	 * 		  -1: 失败
	 */
	public int updateLinkman(Linkman linkman) {
		// The method returns -1 only when an exception is thrown. An update that matches no row
		// still returns 0.
		int state = 0;
		PreparedStatement ps = null;
		String sql = "Update AddressBook set Name=?,Contact=?,Email=?,OfficePhone=?,Mobile=?,State=?"
			+ ",DisplayOrder=? where Guid=? and UserId=?";
		int i = 1;
		try {
			ps = conn.prepareStatement(sql);
			ps.setString(i++, StringTools.ifNull(linkman.getName()));
			ps.setString(i++, StringTools.ifNull(linkman.getContact()));
			ps.setString(i++, StringTools.ifNull(linkman.getEmail()));
			ps.setString(i++, StringTools.ifNull(linkman.getOfficePhone()));
			ps.setString(i++, StringTools.ifNull(linkman.getMobile()));
			ps.setInt(i++, linkman.getState());
			ps.setInt(i++, linkman.getDisplayOrder());
			ps.setString(i++, linkman.getGuid());
			ps.setString(i++, linkman.getUserId());
			ps.execute();
		} catch (Exception ex) {
			ex.printStackTrace();
			state = -1;
		} finally {
			ConnectionManager.close(ps);
		}
		return state;
	}
	
	/**
	 * 删除联系人
	 * @param userId
	 * @param guis guid of linkmans
	 * @return 0: success
	 * 		  -1: failure
	 */
	public int deleteLinkman(String[] guis, String userId) {
		int state = 0;
		PreparedStatement ps = null;
		PreparedStatement ps0 = null;
		String sql = "Delete from UserGroupMembers where PersonGuid=? and UserId=?";
		String sql0 = "Delete from AddressBook where Guid=? and UserId=?";
		
		// A null array counts as success and returns 0.
		if (guis == null) {
			return 0;
		}
		
		try {
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			ps0 = conn.prepareStatement(sql0);
			// For each contact, its group memberships are deleted before the AddressBook row.
			// Every contact in the call shares one transaction, so one failure rolls back all of
			// them and returns -1.
			for (int i=0; i<guis.length; i++) {
				ps.setString(1, guis[i]);
				ps.setString(2, userId);
				ps0.setString(1, guis[i]);
				ps0.setString(2, userId);
				ps.execute();
				ps0.execute();
			}
			ConnectionManager.commit(conn);
		} catch (Exception ex) {
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			state = -1;
		} finally {
			ConnectionManager.close(ps);
			ConnectionManager.close(ps0);
			ConnectionManager.setAutoCommit(conn, true);
		}
		return state;
	}
	
	/**
	 * 获得分页查询联系人的sql语句
	 * @param sql 基本的不考虑分页的sql语句
	 * @param pageNum 当前分页号
	 * @param pageSize 每页的记录数量
	 * @return String
	 */
	protected abstract String getSearchLinkmanSql(String sql, int pageNum, int pageSize);
	
	/**
	 * 分页查询联系人
	 * @param linkman 查询条件
	 * @param pageNum 第i页
	 * @param pageSize 每页的记录数量
	 * @return PageObjectBean
	 * @throws Exception
	 */
	public PageObjectBean searchLinkman(Linkman linkman, int pageNum, int pageSize) throws Exception {
		PageObjectBean pob = new PageObjectBean();
		StringBuffer sqlCount = new StringBuffer();
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		
		// A non-positive page size falls back to 12 rows. The page number is stored on the bean
		// exactly as passed, even when it is below 1.
		if (pageSize <= 0) {
			pageSize = 12;
		}
		if (pageNum >= 1) {
			startPos = (pageNum-1)*pageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		// The WHERE clause is built by concatenation. Single quotes are removed from the name
		// filter, and the stripped name is written back into the caller's linkman object.
		sqlCount.append("where UserId='").append(linkman.getUserId()).append("'");
		if (!StringTools.isBlankStr(linkman.getName())) {
			linkman.setName(linkman.getName().replaceAll("'", ""));
			sqlCount.append(" and Name like '%").append(linkman.getName()).append("%'");
		}
		// The SELECT prefix is inserted in front only after all the conditions have been appended.
		sqlCount.insert(0, "Select count(*) from AddressBook ");
		
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount.toString());
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			
			// searchLinkman1 rebuilds the same WHERE clause for the row query, so the two must
			// stay in step for the total to match the rows. The list is null when the page is
			// empty.
			pob.setListObject(searchLinkman1(linkman, pageNum, pageSize));
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return pob;
	}
	
	/**
	 * 获得讨论组联系人的
	 * @param linkman
	 * @param pageNum
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	public PageObjectBean getGroupLinkmans(Linkman linkman, int pageNum, int pageSize) throws Exception {
		PageObjectBean pob = new PageObjectBean();
		StringBuffer sqlCount = new StringBuffer();
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		
		if (pageSize <= 0) {
			pageSize = 12;
		}
		if (pageNum >= 1) {
			startPos = (pageNum-1)*pageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		// Here linkman.getGuid() holds the group Guid, not a contact Guid. String.valueOf turns
		// null into the text null, and single quotes and backslashes are removed before the value
		// is quoted.
		sqlCount.append("where a.Guid='").append(String.valueOf(linkman.getGuid()).replaceAll("['\\\\]", "")).append("' and b.UserId='")
			.append(linkman.getUserId()).append("'");
		// This join condition limits the count to AddressBook rows that are members of the group.
		sqlCount.append(" and b.Guid=a.PersonGuid");
		if (!StringTools.isBlankStr(linkman.getName())) {
			linkman.setName(linkman.getName().replaceAll("'", ""));
			sqlCount.append(" and b.Name like '%").append(linkman.getName()).append("%'");
		}
		sqlCount.insert(0, "Select count(*) from UserGroupMembers a,AddressBook b ");
		
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount.toString());
			if (rs.next()) {
				pob.setTotalRecordCount(rs.getInt(1));
			}
			
			// The page rows come from getGroupLinkmans1, which builds the same conditions, so the
			// count and the rows agree.
			pob.setListObject(getGroupLinkmans1(linkman, pageNum, pageSize));
			
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		return pob;
	}
	
	/**
	 * 分页查询联系人
	 * @return Linkman[]
	 */
	private Linkman[] searchLinkman1(Linkman linkman, int pageNum, int pageSize) throws Exception {
		Linkman[] users = null;
		StringBuffer sqlBuffer = new StringBuffer();
		
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		
		sqlBuffer.append("where UserId='").append(linkman.getUserId()).append("'");
		if (!StringTools.isBlankStr(linkman.getName())) {
			linkman.setName(linkman.getName().replaceAll("'", ""));
			sqlBuffer.append(" and Name like '%").append(linkman.getName()).append("%'");
		}
		sqlBuffer.insert(0, "Select * from AddressBook ");
		
		try {
			smt = conn.createStatement();
			// The subclass wraps this unpaged SELECT with its own DBMS-specific paging for pageNum
			// and pageSize.
			rs = smt.executeQuery(getSearchLinkmanSql(sqlBuffer.toString(), pageNum, pageSize));
			while (rs.next()) {
				list.add(getLinkmanFromResultSet(rs));
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(smt);
		}
		
		if (list.size() > 0) {
			users = new Linkman[list.size()];
			users = (Linkman[])list.toArray(users);
		}
		
		return users;
	}
	
	/**
	 * 获得讨论组联系人
	 * @param linkman
	 * @param pageNum
	 * @param pageSize
	 * @return
	 * @throws Exception
	 */
	private Linkman[] getGroupLinkmans1(Linkman linkman, int pageNum, int pageSize) throws Exception {
		Linkman[] users = null;
		StringBuffer sqlBuffer = new StringBuffer();
		
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		
		sqlBuffer.append("where a.Guid='").append(String.valueOf(linkman.getGuid()).replaceAll("['\\\\]", "")).append("' and b.UserId='")
			.append(linkman.getUserId()).append("'");
		sqlBuffer.append(" and b.Guid=a.PersonGuid");
		if (!StringTools.isBlankStr(linkman.getName())) {
			linkman.setName(linkman.getName().replaceAll("'", ""));
			sqlBuffer.append(" and b.Name like '%").append(linkman.getName()).append("%'");
		}
		// Only b.* is selected, so every column that getLinkmanFromResultSet reads comes from
		// AddressBook.
		sqlBuffer.insert(0, "Select b.* from UserGroupMembers a,AddressBook b ");
		
		try {
			smt = conn.createStatement();
			rs = smt.executeQuery(getSearchLinkmanSql(sqlBuffer.toString(), pageNum, pageSize));
			while (rs.next()) {
				list.add(getLinkmanFromResultSet(rs));
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			ConnectionManager.close(smt);
		}
		if (list.size() > 0) {
			users = new Linkman[list.size()];
			users = (Linkman[])list.toArray(users);
		}
		return users;
	}
	
	/**
	 * UserId is not read from the row, so groups built here carry no UserId. Description goes
	 * through ifNull, but GroupName is kept as returned.
	 */
	protected UserGroup getUserGroupFromResultSet(ResultSet rs) throws Exception {
		UserGroup group = new UserGroup();
		group.setGuid(rs.getString("Guid"));
		group.setGroupName(rs.getString("GroupName"));
		group.setDescription(StringTools.ifNull(rs.getString("Description")));
		group.setDisplayOrder(rs.getInt("DisplayOrder"));
		return group;
	}
	
	/**
	 * The row must contain every column read here. Name is kept as returned, while the other text
	 * fields go through StringTools.ifNull.
	 */
	protected Linkman getLinkmanFromResultSet(ResultSet rs) throws Exception {
		Linkman user = new Linkman();
		user.setGuid(rs.getString("Guid"));
		user.setUserId(rs.getString("UserId"));
		user.setName(rs.getString("Name"));
		user.setContact(StringTools.ifNull(rs.getString("Contact")));
		user.setEmail(StringTools.ifNull(rs.getString("Email")));
		user.setOfficePhone(StringTools.ifNull(rs.getString("OfficePhone")));
		user.setMobile(StringTools.ifNull(rs.getString("Mobile")));
		user.setState(rs.getInt("State"));
		user.setDisplayOrder(rs.getInt("DisplayOrder"));
		return user;
	}
	
	/**
	 * 客户端调用这个方法获得一个AddressBookManager的 实现实例
	 * 数据库连接在A_DbManager中实现，在具体的DBMS实现中，只需要实现自己的
	 * 方法就可以。
	 * @param db_Type 数据库的类型 (如果为null 使用DEFAULT_DATABASE)，
	 *                对应的实现类为 net.pelraro.addressbook.manager.[db_Type].AddressBookManager
	 * @return AddressBookManager的实现，加载失败时返回null
	 */
	public static AddressBookManager getInstance(String db_Type) {
		AddressBookManager abm = null;
		String pkName = db_Type;
		try {
			if (pkName == null) {
				pkName = DEFAULT_DATABASE;
			}
			// The class name is built from the type. For example, db_Type "abc" loads
			// net.pelraro.addressbook.manager.abc.AddressBookManager. Any failure, such as a
			// missing class or a failed cast, is printed and null is returned.
			abm = (AddressBookManager)Class.forName(new StringBuffer("net.pelraro.addressbook.manager.")
					.append(pkName).append(".AddressBookManager").toString()).newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return abm;
	}
	
	/**
	 * 获得所有组织结构的数据库里JavaScript数组
	 * @param type
	 * @return String
	 */
	public String getDepartmentJsArray(String type) {
		Configuration conf = Configuration.getInstance();
		StringBuffer orgJsArray = new StringBuffer();
		StringBuffer userJsArray = new StringBuffer();
		// This local conn hides the inherited field. It comes from ConnectionManager and is closed
		// in finally, so conn stays untouched.
		Connection conn= null;
		Statement smt = null;
		ResultSet rs = null;
		String sql = "select Organizeid,ParentId,Name from Organization";
		String sql0 = "Select Organizeid,Email,Name from SystemUser";
		int i=1;
		try {
			// The root entry [0,"r",rootName] is always written first, which is why each
			// organization row below begins with a comma.
			orgJsArray.append("[");
			orgJsArray.append(0).append(",\"r\",");
			orgJsArray.append("\"").append(StringTools.toJavaScript(conf.getRootOrganizeName())).append("\"]");
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while (rs.next()) {
				orgJsArray.append(",[");
				orgJsArray.append(rs.getInt("Organizeid")).append(",");
				orgJsArray.append(rs.getInt("ParentId")).append(",");
				orgJsArray.append("\"").append(StringTools.toJavaScript(rs.getString("Name"))).append("\"]");
			}
			// The result reads var roleClass = [[0,"r","Root"],[5,0,"Sales"]]; followed by a line
			// break. If a query fails first, the text built so far is returned without this
			// prefix.
			orgJsArray.insert(0, "var roleClass = [").append("];\r\n");
			
			// The first result set is closed before smt is reused for the user query.
			ConnectionManager.close(rs);
			rs = smt.executeQuery(sql0);
			while (rs.next()) {
				// User entries are [index,Organizeid,"Name","Email"], with the index counting from
				// 1. For example, the second user gives [2,5,"N","e@x"], preceded by a comma.
				if (i > 1) {
					userJsArray.append(",");
				}
				userJsArray.append("[");
				userJsArray.append(i++).append(",");
				userJsArray.append(rs.getInt("Organizeid")).append(",");
				userJsArray.append("\"").append(StringTools.toJavaScript(rs.getString("Name"))).append("\",\"")
					.append(StringTools.toJavaScript(rs.getString("Email"))).append("\"]");
			}
			userJsArray.insert(0, "var roleList = [").append("];\r\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		return orgJsArray.append(userJsArray).toString();
	}
	
	/**
	 * 获得所有的讨论组
	 * @param type
	 * @param userId
	 * @return String
	 */
	public String getGroupJsArray(String type, String userId) {
		
		// roleClass holds one ["groupGuid",0,"GroupName"] per group of the user. roleList holds
		// one [index,"groupGuid","Name","Email"] per membership, so a contact in two groups
		// appears twice.
		StringBuffer orgJsArray = new StringBuffer();
		StringBuffer userJsArray = new StringBuffer();
		Connection conn= null;
		PreparedStatement smt = null;
		PreparedStatement smt0 = null;
		ResultSet rs = null;
		String sql = "Select Guid,GroupName from UserGroup where UserId=?";
		String sql0 = "Select a.Guid,b.Email,b.Name from UserGroupMembers a,AddressBook b"
			+ " where a.UserId=? and a.PersonGuid=b.Guid";
		int i=1;
		try {
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1, userId);
			rs = smt.executeQuery();
			while (rs.next()) {
				if (i > 1) {
					orgJsArray.append(",");
				}
				// In this first loop i only decides where commas go. It is reset at the second
				// query so that roleList indexes start at 1.
				i++;
				orgJsArray.append("[\"");
				// The Guid is written into the string without StringTools.toJavaScript, while
				// GroupName and the member fields below go through it.
				orgJsArray.append(rs.getString("Guid")).append("\",0,");
				orgJsArray.append("\"").append(StringTools.toJavaScript(rs.getString("GroupName"))).append("\"]");
			}
			orgJsArray.insert(0, "var roleClass = [").append("];\r\n");
			
			ConnectionManager.close(rs);
			smt0 = conn.prepareStatement(sql0);
			smt0.setString(1, userId);
			rs = smt0.executeQuery();
			i=1;
			while (rs.next()) {
				if (i > 1) {
					userJsArray.append(",");
				}
				userJsArray.append("[");
				userJsArray.append(i++).append(",\"");
				userJsArray.append(rs.getString("Guid")).append("\",");
				userJsArray.append("\"").append(StringTools.toJavaScript(rs.getString("Name"))).append("\",\"")
					.append(StringTools.toJavaScript(rs.getString("Email"))).append("\"]");
			}
			userJsArray.insert(0, "var roleList = [").append("];\r\n");
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		return orgJsArray.append(userJsArray).toString();
	}
	
	/**
	 * 获得组合sql语句
	 * @param departmentIds
	 * @param groupIds
	 * @return String
	 */
	protected abstract String getCompositeSql(String departmentIds, String groupIds);
	
	/**
	 * 获得组合多个组织和讨论组的所有邮件地址
	 * @param email
	 * @param departmentIds
	 * @param groupIds
	 * @param type
	 * @return String
	 */
	public String getCompositeValues(String email, String departmentIds, String groupIds, String type) {
		Connection conn = null;
		Statement smt = null;
		ResultSet rs = null;
		String sql0 = null;
		String sql1 = null;
		String _email = null;
		// The buffer is kept framed by commas, so a ",addr," lookup matches whole entries only.
		// For example, email "a@x" gives ",a@x,". A row b@x makes it ",a@x,b@x,", and a later a@x
		// row is skipped.
		StringBuffer bufEmail = new StringBuffer(StringTools.ifNull(email));
		bufEmail.insert(0, ",");
		if (!StringTools.isBlankStr(email)) {
			bufEmail.append(",");
		}
		
		// The department query is built only when departmentIds holds nothing but digits, commas
		// and whitespace; otherwise no department emails are added.
		if (!StringTools.isBlankStr(departmentIds) && departmentIds.matches("[0-9,\\s]*")) {
			// A comma is put in front so that an id of 0 in any position matches ",0". For
			// example, "3,0" becomes ",3,0" and selects every SystemUser. An id written with a
			// leading zero, such as "05", matches the same way.
			if ((new StringBuffer(",").append(departmentIds).toString()).indexOf(",0") != -1) {
				sql0 = "select Email from SystemUser";
			} else {
				// An organization c counts as under a selected organization b when b's hierarchy
				// is a prefix of c's, so users of each selected organization and all of its
				// descendants are included.
				sql0 = new StringBuffer("select a.Email from SystemUser a, organization b,organization c")
					.append(" where b.organizeId in(").append(departmentIds)
					.append(") and b.hierarchy = LEFT(c.hierarchy, LENGTH(b.hierarchy))")
					.append(" and a.organizeId=c.organizeId").toString();
			}
		}
		if (!StringTools.isBlankStr(groupIds)) {
			// Group ids are quoted by quoteIdList because they are text Guids, unlike the numeric
			// department ids.
			sql1 = new StringBuffer("Select a.Email from AddressBook a,UserGroupMembers b where a.Guid=b.PersonGuid")
				.append(" and b.Guid in(").append(quoteIdList(groupIds)).append(")").toString();
		}

		try {
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.createStatement();
			// Department emails are added before group emails. Blank addresses, and addresses
			// already in the buffer, are skipped.
			if (sql0 != null) {
				rs = smt.executeQuery(sql0);
				while (rs.next()) {
					_email = rs.getString("Email");
					if (!StringTools.isBlankStr(_email) &&
							bufEmail.indexOf(new StringBuffer(",").append(_email).append(",").toString()) == -1) {
						bufEmail.append(_email).append(",");
					}
				}
				ConnectionManager.close(rs);
			}
			if (sql1 != null) {
				rs = smt.executeQuery(sql1);
				while (rs.next()) {
					_email = rs.getString("Email");
					if (!StringTools.isBlankStr(_email) &&
							bufEmail.indexOf(new StringBuffer(",").append(_email).append(",").toString()) == -1) {
						bufEmail.append(_email).append(",");
					}
				}
				ConnectionManager.close(rs);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(conn);
		}
		// A buffer of length 1 holds only the leading comma, so there is nothing to return.
		if (bufEmail.length() <= 1) {
			return "";
		}
		// The first call removes the leading comma. bufEmail.length() is evaluated after it, so
		// the second call removes the trailing comma. For example, ",a@x,b@x," becomes "a@x,b@x".
		return bufEmail.deleteCharAt(0).deleteCharAt(bufEmail.length()-1).toString();
	}
	
	/**
	 * Each comma-separated id has single quotes and backslashes removed, is trimmed and is wrapped
	 * in single quotes. For example, "g1, g'2" becomes 'g1','g2'. An empty middle part gives '',
	 * while trailing empty parts are dropped by split.
	 */
	private static String quoteIdList(String ids) {
		String[] parts = ids.split(",");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				buf.append(",");
			}
			buf.append("'").append(parts[i].replaceAll("['\\\\]", "").trim()).append("'");
		}
		return buf.toString();
	}
	
}
