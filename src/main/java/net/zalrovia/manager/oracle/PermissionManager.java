/*
 * Answers permission questions about resources and roles. Each method builds SQL text, runs it on
 * the shared connection conn, and turns the rows into an int, lists of hierarchy strings, maps or
 * XML. Each public method branches on op.isSuperAdminUser(). Super admins query the tables without
 * restriction, while other operators get extra joins plus the range clause that getRangeSql builds
 * for a named organization alias. Every query's Statement and ResultSet are closed through
 * ConnectionManager in finally. Exceptions are printed and swallowed, so a failed query yields 0,
 * null, a partly filled collection or partial XML rather than a propagated SQL error. The two
 * ungranted-entity methods fetch the granted side first and subtract it from a candidate set.
 */
package net.zalrovia.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 权限管理管理数据库的管理类
 */
public class PermissionManager extends net.zalrovia.manager.PermissionManager
{
	/**
	 * Read once when the class loads and written into the encoding attribute of the XML
	 * declaration that both getRightSetting methods return.
	 */
	private static String saveEncoding = Configuration.getInstance()
			.getSaveEncoding();

	/** 角色维护权限位1 */
	private int roleRight1 = 0x01;

	/** 角色维护权限位2 */
	private int roleRight2 = 0x02;

	/** 角色维护权限位3 */
	private int roleRight3 = 0x04;

	/**
	 * 将拼入SQL字符串常量的值中的单引号转义，null 按 "null" 处理
	 *
	 * @param value
	 *            要拼接的值
	 * @return 转义后的字符串
	 */
	private static String quoteEscape(Object value)
	{
		// Doubles every single quote so the value stays inside one SQL string literal, e.g. a'b
		// becomes a''b. String.valueOf turns null into the four letters null, so a null identifier
		// only matches an entity whose identifier is literally that text.
		return String.valueOf(value).replace("'", "''");
	}

	/**
	 * 得到某用户对某资源的权限
	 *
	 * @param op
	 *            Operator
	 * @param resourceId
	 *            int
	 * @return int
	 */
	public int getResourceRight(Operator op, int resourceId)
	{
		// rightBit starts at 0 and only changes when a row is read, so a missing row or a failed
		// query both read as no rights at all.
		Statement smt = null;
		ResultSet rs = null;
		String sql = null;
		int rightBit = 0;
		// The super admin query uses count(*) with no group by, so it always yields exactly one
		// row. The constant is therefore returned whether or not resourceId has any right rows.
		if (op.isSuperAdminUser())
		{ // 总管理员
			sql = new StringBuffer(
					"select 16777215 as rightBit,count(*) from ResourceRightDefine where resourceId=")
					.append(resourceId).toString();
		} else
		{ // 普通用户
			// For other operators the own and inherited bits are ORed in SQL, e.g. RightBit 1 and
			// InheritRightBit 2 give 3. The identifier and entity type come from op, and the
			// system mark is fixed.
			sql = new StringBuffer(
					"select RightBit | InheritRightBit as rightBit from ResourceRightDefine where EntityIdentifier='")
					.append(quoteEscape(op.getIdentifier())).append("' and Entitytype=")
					.append(op.getEntityType()).append(" and resourceId=")
					.append(resourceId).append(" and SystemMark='")
					.append("smartcms").append("'").toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if (rs.next())
			{
				// The alias rightBit is read as RightBit, which works because JDBC matches column
				// labels without regard to case. If several rows match, only the first counts.
				rightBit = rs.getInt("RightBit");
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return rightBit;
	}

	/**
	 * 取得可以对某资源授权的部门层次列表。
	 *
	 * @param op
	 *            当前操作员
	 * @param resourceId
	 *            资源ID
	 * @return ArrayList
	 */
	public ArrayList getUnGrantedOrgForResource(Operator op, int resourceId)
	{
		// orgList stays null if the statement cannot be created or executed, so callers must be
		// ready for a null return.
		ArrayList orgList = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// Super admins get the distinct hierarchy of every organization that has at least one
			// SystemUser.
			sql = "select distinct(a.hierarchy) from Organization a,SystemUser b "
					+ "where b.OrganizeId=a.OrganizeId";
		} else
		{ // 一般管理员，所能授权的部门范围只能是指定管理范围内或下级部门
			// Joining Organization c on the same OrganizeId as a lets the range clause, written
			// against alias c, restrict exactly the organizations being listed.
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId")
					.append(getRangeSql(op, "c")).toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next())
			{
				orgList.add(rs.getString("Hierarchy"));
			}
			return orgList;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}

	/**
	 * 获得对某资源有权限的部门层次列表
	 *
	 * @param op
	 *            当前操作员
	 * @param resourceId
	 *            资源ID
	 * @return ArrayList
	 */
	public ArrayList getGrantedOrgForResource(Operator op, int resourceId)
	{
		Statement smt = null;
		ResultSet rs = null;
		ArrayList orgList = null;
		String sql = null;
		String rangeSql = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// The union combines two sets. The first is organizations granted directly (Entitytype
			// 3), matched by turning organizeId into text with concat so it compares with
			// EntityIdentifier. The second is organizations of users granted by loginId
			// (Entitytype 1), excluding usertype -1. The union drops duplicate rows, so an
			// organization qualifying both ways appears once.
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=")
					.append(3).append(" and c.ResourceId=")
					.append(resourceId).append(" and c.SystemMark='")
					.append("smartcms").append("' and concat(a.organizeId,'') ")
					.append("= c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0 ")
					.append(" union ")
					.append("select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c")
					.append(" where c.EntityIdentifier=b.loginId and c.Entitytype=")
					.append(1)
					.append(" and c.ResourceId=").append(resourceId)
					.append(" and c.SystemMark='")
					.append("smartcms")
					.append("'")
					.append(" and (c.rightbit | c.InheritRightBit)>0")
					.append(" and b.OrganizeId=a.OrganizeId")
					.append(" and b.usertype<>-1")
					.toString();
		} else
		{ // 一般管理员
			// This is the same two-part union, with the range clause on alias a appended to each
			// half. Both direct and user-derived organizations are therefore limited by the
			// operator's range.
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=")
					.append(3).append(" and c.ResourceId=")
					.append(resourceId).append(" and c.SystemMark='")
					.append("smartcms").append("' and concat(a.organizeId,'') ")
					.append("= c.EntityIdentifier and (c.rightbit | c.InheritRightBit)>0")
					.append(getRangeSql(op, "a")).append(" union ")
					.append("select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c")
					.append(" where c.EntityIdentifier=b.loginId and c.Entitytype=")
					.append(1)
					.append(" and c.ResourceId=").append(resourceId)
					.append(" and c.SystemMark='")
					.append("smartcms").append("'")
					.append(getRangeSql(op, "a")).append(" and (c.rightbit | c.InheritRightBit)>0")
					.append(" and b.OrganizeId=a.OrganizeId").append(" and b.usertype<>-1").toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next())
			{
				orgList.add(rs.getString("Hierarchy"));
			}
			return orgList;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}

	/**
	 * 取得指定部门下尚未对某资源授权的部门及用户
	 *
	 * @param op
	 *            当前操作员
	 * @param resourceId
	 *            资源ID
	 * @param orgId
	 *            部门ID
	 * @return Map
	 */
	public Map getUnGrantedEntityForResource(Operator op, int resourceId,
			int orgId)
	{
		Map restEntity = null;
		Map grantedEntity = null;

		Statement smt = null;
		ResultSet rs = null;
		String sql = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// Candidates are organization orgId itself as type 3 and its users as type 1, except
			// usertype -1. The constant in the type column is what lets the loop below tell
			// organization rows from user rows.
			sql = new StringBuffer(
					"select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,")
					.append(3).append(
							" as type from Organization a where a.OrganizeId=")
					.append(orgId)
					.append(" union ")
					.append("select b.name,b.loginId,b.organizeId,")
					.append(1).append(
							" as type from SystemUser b")
					.append(" where b.OrganizeId=").append(orgId)
					.append(" and b.usertype<>-1")
					.toString();
		} else
		{ // 一般管理员
			// The user half joins Organization a only so getRangeSql on alias a can restrict it.
			// If orgId lies outside the range, neither half returns a row.
			sql = new StringBuffer(
					"select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,")
					.append(3).append(
							" as type from Organization a where a.OrganizeId=")
					.append(orgId).append(getRangeSql(op, "a"))
					.append(" union ")
					.append("select b.name,b.loginId,b.organizeId,")
					.append(1).append(
							" as type from Organization a,SystemUser b")
					.append(" where a.OrganizeId=").append(orgId)
					.append(getRangeSql(op, "a"))
					.append(" and b.OrganizeId=a.OrganizeId")
					.append(" and b.usertype<>-1").toString();
		}
		// The granted map is fetched before this method opens its own statement, and its keys
		// follow the same scheme, so the containsKey tests below compare like with like.
		grantedEntity = getGrantedEntityForResource(op, resourceId, orgId);
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			restEntity = new HashMap();
			while (rs.next())
			{
				// Organization rows are looked up and stored under o plus the identifier, e.g.
				// organization 12 becomes key o12. This keeps it apart from a user whose loginId
				// is 12.
				if (rs.getInt("type") == 3)
				{
					if (!grantedEntity.containsKey(new StringBuffer("o")
							.append(rs.getString("EntityIdentifier"))
							.toString()))
					{
						// Each entry holds identifier, organizeId, name and type as strings, in
						// the same order getGrantedEntityForResource uses.
						String[] temp =
						{
								rs.getString("EntityIdentifier"),
								new StringBuffer().append(
										rs.getInt("organizeId")).toString(),
								rs.getString("name"),
								new StringBuffer()
										.append(rs.getInt("type"))
										.toString() };
						restEntity.put(new StringBuffer("o").append(temp[0])
								.toString(), temp);
					}
				} else
				{
					// User rows are keyed by loginId without a prefix, and a user already in the
					// granted map is skipped.
					if (!grantedEntity.containsKey(rs.getString(
							"EntityIdentifier")))
					{

						String[] temp =
						{
								rs.getString("EntityIdentifier"),
								new StringBuffer().append(
										rs.getInt("organizeId")).toString(),
								rs.getString("name"),
								new StringBuffer()
										.append(rs.getInt("type"))
										.toString() };

						restEntity.put(temp[0], temp);
					}
				}
			}
			return restEntity;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return restEntity;
	}

	/**
	 * 返回指定部门下已对某资源授权的部门及用户
	 *
	 * @param op
	 *            当前操作员
	 * @param resourceId
	 *            资源ID
	 * @param orgId
	 *            部门ID
	 * @return Map
	 */
	public Map getGrantedEntityForResource(Operator op, int resourceId,
			int orgId)
	{
		Statement smt = null;
		ResultSet rs = null;
		HashMap mapEntity = null;
		String sql = null;
		String rangeSql = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// Lists organization orgId if it holds a nonzero own or inherited right on resourceId
			// (type 3). It also lists the users of orgId who hold such a right (type 1), excluding
			// usertype -1.
			sql = new StringBuffer(
					"select a.name,c.EntityIdentifier,a.organizeId,")
					.append(3).append(
							" as type from Organization a,ResourceRightDefine c where c.Entitytype=")
					.append(3)
					.append(" and c.ResourceId=").append(resourceId)
					.append(" and c.SystemMark='")
					.append("smartcms").append("'")
					.append(" and concat(a.organizeId,'')")
					.append(" = c.EntityIdentifier")
					.append(" and (c.rightbit | c.InheritRightBit)>0")
					.append(" and a.OrganizeId=").append(orgId)
					.append(" union ")
					.append("select b.name,b.loginId,b.organizeId,")
					.append(1).append(
							" as type from SystemUser b,ResourceRightDefine c")
					.append(" where c.EntityIdentifier=b.loginId and c.Entitytype=")
					.append(1)
					.append(" and b.OrganizeId=").append(orgId)
					.append(" and c.ResourceId=").append(resourceId)
					.append(" and c.SystemMark='")
					.append("smartcms")
					.append("'")
					.append(" and (c.rightbit | c.InheritRightBit)>0")
					.append(" and b.usertype<>-1")
					.toString();
		} else
		{ // 一般管理员
			// For other operators the range clause on alias a is added to both halves. The user
			// half joins Organization a on orgId just to apply that clause.
			sql = new StringBuffer(
					"select a.name,c.EntityIdentifier,a.organizeId,")
					.append(3).append(
							" as type from Organization a,ResourceRightDefine c where c.Entitytype=")
					.append(3)
					.append(" and c.ResourceId=").append(resourceId)
					.append(" and c.SystemMark='")
					.append("smartcms").append("'")
					.append(" and concat(a.organizeId,'')").append(
							" = c.EntityIdentifier").append(
							" and (c.rightbit | c.InheritRightBit)>0").append(
							" and a.OrganizeId=").append(orgId).append(getRangeSql(op, "a"))
					.append(" union ").append(
							"select b.name,b.loginId,b.organizeId,").append(
							1)
					.append(" as type from Organization a,SystemUser b,ResourceRightDefine c")
					.append(" where c.EntityIdentifier=b.loginId and c.Entitytype=")
					.append(1).append(
							" and a.OrganizeId=").append(orgId).append(
							getRangeSql(op, "a")).append(" and c.ResourceId=")
					.append(resourceId).append(" and c.SystemMark='").append(
							"smartcms").append("'").append(
							" and (c.rightbit | c.InheritRightBit)>0").append(
							" and b.OrganizeId=a.OrganizeId").append(
							" and b.usertype<>-1").toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			mapEntity = new HashMap();
			while (rs.next())
			{
				String[] temp =
				{
						rs.getString("EntityIdentifier"),
						new StringBuffer().append(rs.getInt("organizeId"))
								.toString(), rs.getString("name"),
						new StringBuffer().append(rs.getInt("type")).toString() };
				// Type 3 rows go under o plus the identifier and user rows under the bare loginId,
				// which is the key scheme getUnGrantedEntityForResource depends on. A later row
				// with the same key replaces the earlier one.
				if (rs.getInt("type") == 3)
				{
					mapEntity.put(new StringBuffer("o").append(temp[0])
							.toString(), temp);
				} else
				{
					mapEntity.put(temp[0], temp);
				}
			}
			return mapEntity;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return mapEntity;
	}

	/**
	 * 根据指定的管理员，返回对应的资源项目列表
	 *
	 * @param op
	 *            操作员
	 * @return 资源项目列表
	 */
	public Map getAdminResourceByRight(Operator op)
	{
		Statement smt = null;
		ResultSet rs = null;
		TreeMap mapRes = null;
		String sql = null;
		StringBuffer sqlBuf = null;
		if (!op.isSuperAdminUser())
		{
			// Each pair is read as identifier at index 0 and entity type at index 1. With no
			// pairs, a non-super operator gets null rather than an empty map.
			String[][] attrPairs = op.getAttrPairs();
			if (attrPairs == null || attrPairs.length == 0)
			{
				return null;
			}
			sqlBuf = new StringBuffer();
			// Builds an OR chain of identifier and type tests, e.g. pairs (u1,1) and (g5,3) give
			// b.EntityIdentifier='u1' and b.ENTITYTYPE=1 or b.EntityIdentifier='g5' and
			// b.ENTITYTYPE=3. SQL binds and tighter than or, so each pair's two tests stay
			// together.
			for (int i = 0; i < attrPairs.length; i++)
			{
				if (sqlBuf.length() > 0)
					sqlBuf.append(" or ");
				sqlBuf
						.append(new StringBuffer(
								"b.EntityIdentifier='")
								.append(quoteEscape(attrPairs[i][0])).append(
										"' and b.ENTITYTYPE=").append(
										attrPairs[i][1]).toString());
			}
			// Wrapping the chain in and ( ... ) keeps its or from escaping into the rest of the
			// where clause.
			sqlBuf.insert(0, "and (").append(")");
		}
		if (!op.isSuperAdminUser())
		{
			// A resource qualifies when the combined own and inherited bits include bit 1 or bit
			// 2, e.g. a combined value of 2 passes while 4 does not.
			sql = new StringBuffer(
					"select a.Id,a.name,a.hierarchy,a.parentId from ResourceDefine a,ResourceRightDefine b")
					.append(" where b.SystemMark='")
					.append("smartcms").append("'")
					.append(sqlBuf.toString())
					.append(" and (((b.rightBit | b.InheritRightBit) & ")
					.append(1).append(")=")
					.append(1).append(
							" or ((b.rightBit | b.InheritRightBit) & ").append(
							2).append(")=")
					.append(2).append(
							") and a.Id=b.ResourceId").toString();
		} else
		{
			// Super admins get every resource, already ordered by hierarchy.
			sql = "select Id,name,hierarchy,parentId from ResourceDefine order by hierarchy";
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			// The TreeMap is keyed by the hierarchy string, so results iterate in string order. A
			// resource matched through several pairs is stored only once, from the first row seen.
			mapRes = new TreeMap();
			while (rs.next())
			{
				if (!mapRes.containsKey(rs.getString("Hierarchy")))
				{
					Resource res = new Resource();
					res.setId(rs.getInt("Id"));
					res.setParentId(rs.getInt("parentId"));
					res.setName(rs.getString("Name"));
					res.setHierarchy(rs.getString("Hierarchy"));
					mapRes.put(res.getHierarchy(), res);
				}
			}
			return mapRes;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return mapRes;
	}

	/**
	 * 返回某角色下所有的用户
	 *
	 * @param op
	 *            操作员
	 * @param roleId
	 *            角色ID
	 * @return 角色用户登录名列表
	 */
	private ArrayList getGrantedUserIdsForRole(Operator op, int roleId)
	{
		Statement smt = null;
		ResultSet rs = null;
		ArrayList userList = null;
		String sql = null;
		// Collects the loginIds of users (Entitytype 1) that have a maintenance row for roleId
		// under the fixed system mark. getUnGrantedUserForRole removes these from its candidates.
		if (op.isSuperAdminUser())
		{ // 系统超级管理员，可以操作一切合法的人
			sql = new StringBuffer(
					"select EntityIdentifier from RoleMaintRightDefine ")
					.append(" where Entitytype=")
					.append(1).append(" and roleId=")
					.append(roleId).append(" and SystemMark='").append(
							"smartcms").append("'").toString();
		} else
		{ // 一般管理还们，所能管理的人力资源只能是指定管理范围内或下级部门的人
			// Other operators see only users whose organization, joined as alias c, passes the
			// range clause. distinct removes repeats produced by the join.
			sql = new StringBuffer(
					"select distinct(a.EntityIdentifier) from RoleMaintRightDefine a,SystemUser b, Organization c")
					.append(" where a.Entitytype=").append(
							1).append(" and a.roleId=")
					.append(roleId).append(" and a.SystemMark='").append(
							"smartcms").append("'").append(
							" and a.EntityIdentifier=b.loginId").append(
							" and b.organizeId=c.organizeId").append(
							getRangeSql(op, "c")).toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			userList = new ArrayList();
			while (rs.next())
			{
				userList.add(rs.getString("EntityIdentifier"));
			}
			return userList;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return userList;
	}

	/**
	 * 取得可以授权指定角色进行管理某个用户的部门范围
	 *
	 * @param op
	 *            当前操作员
	 * @param roleId
	 *            角色ID
	 * @return ArrayList
	 */
	public ArrayList getUnGrantedOrgForRole(Operator op, int roleId)
	{
		ArrayList orgList = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// (b.userType & 1)=1 keeps users with bit 1 set. The extra userType<>-1 test is needed
			// because -1 in two's complement also has bit 1 set.
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId and (b.userType & ")
					.append(1).append(")=").append(
							1).append(" and b.userType<>-1")
					.toString();
		} else
		{ // 一般管理员，所能授权的部门范围只能是指定管理范围内或下级部门
			// Alias c is the same organization as a, so the range clause restricts the listed
			// hierarchies directly.
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId")
					.append(getRangeSql(op, "c")).append(
							" and (b.userType & ").append(1)
					.append(")=").append(1).append(
							" and b.userType<>-1").toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next())
			{
				orgList.add(rs.getString("Hierarchy"));
			}
			return orgList;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}

	/**
	 * 取得可以授权指定角色进行管理的用户列表
	 *
	 * @param op
	 *            当前操作员
	 * @param roleId
	 *            要被授权的角色ID
	 * @return 以登录名为键的用户 Map
	 */
	public Map getUnGrantedUserForRole(Operator op, int roleId)
	{
		Statement smt = null;
		ResultSet rs = null;
		Map mapUserList = null;
		String sql = null;
		if (op.isSuperAdminUser())
		{ // 系统超级管理员，可以操作一切合法的人
			// Candidates are all users with user-type bit 1 set, excluding -1, for the same two's
			// complement reason as in getUnGrantedOrgForRole.
			sql = "select UserId,LoginId,Name,Organizeid from SystemUser where (userType & 1)=1 and userType<>-1";
		} else
		{ // 一般管理还们，所能管理的人力资源只能是指定管理范围内或下级部门的人
			sql = new StringBuffer(
					"select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,Organization b")
					.append(" where (a.userType & ").append(1)
					.append(")=").append(1).append(
							" and a.userType<>-1").append(
							" and a.OrganizeId=b.OrganizeId").append(
							getRangeSql(op, "b")).toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			// Users are keyed by loginId, so a duplicate loginId keeps the last row read.
			mapUserList = new HashMap();
			while (rs.next())
			{
				User aUser = new User();
				aUser.setUserid(rs.getInt("UserId"));
				aUser.setLoginid(rs.getString("LoginId"));
				aUser.setOrganizeid(rs.getInt("Organizeid"));
				aUser.setName(rs.getString("Name"));
				mapUserList.put(aUser.getLoginid(), aUser);
			}
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// 再除去在原来已经存在的人
		ArrayList exitUsers = getGrantedUserIdsForRole(op, roleId);
		// The granted loginIds are fetched only after this statement is closed in finally.
		// Removing each one leaves the users that can still be added to the role.
		for (int i = 0; i < exitUsers.size(); i++)
		{
			mapUserList.remove((String) exitUsers.get(i));
		}
		return mapUserList;
	}

	/**
	 * 获得对某角色有权限的部门层次列表
	 *
	 * @param op
	 *            当前操作员
	 * @param roleId
	 *            角色ID
	 * @return ArrayList
	 */
	public ArrayList getGrantedOrgForRole(Operator op, int roleId)
	{
		Statement smt = null;
		ResultSet rs = null;
		ArrayList orgList = null;
		String sql = null;
		String rangeSql = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// Only c.rightbit is tested here, not the inherited bits, and the hierarchies come
			// back sorted.
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c")
					.append(" where c.EntityIdentifier=b.loginId and c.Entitytype=")
					.append(1)
					.append(" and c.roleId=").append(roleId)
					.append(" and c.SystemMark='")
					.append("smartcms")
					.append("'")
					.append(" and c.rightbit>0")
					.append(" and b.OrganizeId=a.OrganizeId")
					.append(" and (b.userType & ").append(1).append(")=").append(1)
					.append(" and b.usertype<>-1")
					.append(" order by a.hierarchy")
					.toString();
		} else
		{ // 一般管理员
			// The range clause binds to a second Organization alias d, joined to a on OrganizeId,
			// so it restricts the same organizations.
			rangeSql = getRangeSql(op, "d");
			sql = new StringBuffer(
					"select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c,Organization d")
					.append(" where c.EntityIdentifier=b.loginId and c.Entitytype=")
					.append(1)
					.append(" and c.roleId=").append(roleId)
					.append(" and c.SystemMark='")
					.append("smartcms")
					.append("'")
					.append(" and c.rightbit>0")
					.append(" and b.OrganizeId=a.OrganizeId")
					.append(" and (b.userType & ").append(1).append(")=").append(1)
					.append(rangeSql)
					.append(" and a.OrganizeId=d.OrganizeId")
					.append(" and b.usertype<>-1")
					.append(" order by a.hierarchy")
					.toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			orgList = new ArrayList();
			while (rs.next())
			{
				orgList.add(rs.getString("Hierarchy"));
			}
			return orgList;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return orgList;
	}

	/**
	 * 获得对某角色有权限的用户列表
	 *
	 * @param op
	 *            当前操作员
	 * @param roleId
	 *            角色ID
	 * @return ArrayList
	 */
	public ArrayList getGrantedUserForRole(Operator op, int roleId)
	{
		Statement smt = null;
		ResultSet rs = null;
		ArrayList userList = null;
		String sql = null;
		String rangeSql = null;
		if (op.isSuperAdminUser())
		{ // 总管理员
			// Returns User objects in query order for users with a nonzero right on roleId and
			// user-type bit 1, excluding -1. Unlike getUnGrantedUserForRole, the result is a list,
			// so repeated users are not merged.
			sql = new StringBuffer(
					"select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b")
					.append(" where b.EntityIdentifier=a.loginId and b.Entitytype=")
					.append(1)
					.append(" and b.roleId=").append(roleId)
					.append(" and b.SystemMark='")
					.append("smartcms")
					.append("'")
					.append(" and b.rightbit>0")
					.append(" and (a.userType & ").append(1).append(")=").append(1)
					.append(" and a.userType<>-1")
					.toString();
		} else
		{ // 一般管理员
			// The range clause on alias c, joined to the user's OrganizeId, limits the list to
			// users inside the operator's range.
			rangeSql = getRangeSql(op, "c");
			sql = new StringBuffer(
					"select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b, organization c")
					.append(" where b.EntityIdentifier=a.loginId and b.Entitytype=")
					.append(1)
					.append(" and b.roleId=").append(roleId)
					.append(" and b.SystemMark='")
					.append("smartcms")
					.append("'")
					.append(rangeSql)
					.append(" and a.OrganizeId=c.OrganizeId")
					.append(" and b.rightbit>0")
					.append(" and (a.userType & ").append(1).append(")=").append(1)
					.append(" and a.userType<>-1")
					.toString();
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			userList = new ArrayList();
			while (rs.next())
			{
				User aUser = new User();
				aUser.setUserid(rs.getInt("UserId"));
				aUser.setLoginid(rs.getString("LoginId"));
				aUser.setOrganizeid(rs.getInt("Organizeid"));
				aUser.setName(rs.getString("Name"));
				userList.add(aUser);
			}
			return userList;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return userList;
	}

	/**
	 * 根据指定的管理员，返回对应的角色分类层次列表
	 *
	 * @param op
	 *            操作员
	 * @param rightBit
	 *            操作权限
	 * @param systemMark
	 *            系统标记
	 * @return 角色分类列表
	 */
	public ArrayList getRoleClassByRight(Operator op, int rightBit,
			String systemMark)
	{
		StringBuffer sqlBuf = new StringBuffer();
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = null;
		int nextRightBit = rightBit;
		if (op.isSuperAdminUser())
		{
			// Super admins get every class hierarchy in order, and rightBit and systemMark play no
			// part on this path.
			sqlBuf
					.append("SELECT DISTINCT(a.hierarchy) FROM RoleClassDefine a ORDER BY hierarchy");
		} else
		{
			// 得到管理类查询信息
			String sql = new StringBuffer(
					"select DISTINCT(a.hierarchy) from RoleClassDefine a,Role_RoleClassDefine b, ")
					.append(
							"RoleMaintRightDefine c where c.EntityIdentifier='")
					.append(quoteEscape(op.getIdentifier())).append("' and c.Entitytype=")
					.append(op.getEntityType()).append(
							" and c.systemMark='" + quoteEscape(systemMark) + "'").append(
							" and c.RoleId=b.RoleId").append(
							" and b.ClassId=a.id")
					.toString();
			// The base query reaches class hierarchies through Role_RoleClassDefine from every
			// role the operator holds maintenance rows for under systemMark. The bit filter chosen
			// below is appended after it.
			sqlBuf.append(sql);
			// rightBit 4 (roleRight3) accepts rows with bit 2 or bit 4, and rightBit 2 accepts bit
			// 1 or bit 2. Any other value needs all of its bits, e.g. rightBit 1 needs bit 1 and
			// rightBit 3 needs both bit 1 and bit 2.
			if (rightBit == roleRight3)
			{
				sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(
						roleRight2).append(")=").append(roleRight2).append(
						" or (c.rightbit & ").append(roleRight3).append(")=")
						.append(roleRight3).append(")").toString());
			} else if (rightBit == roleRight2)
			{
				sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(
						roleRight1).append(")=").append(roleRight1).append(
						" or (c.rightbit & ").append(roleRight2).append(")=")
						.append(roleRight2).append(")").toString());
			} else
			{
				sqlBuf.append(new StringBuffer(" and (c.rightbit & ").append(
						rightBit).append(")=").append(rightBit).toString());
			}
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());
			list = new ArrayList();
			while (rs.next())
			{
				list.add(rs.getString("Hierarchy"));
			}
			return list;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return list;
	}

	/**
	 * 返回指定管理范围内的角色列表
	 *
	 * @param op
	 *            操作员
	 * @param rightBit
	 *            操作权限
	 * @param systemMark
	 *            系统标记
	 * @return 角色列表
	 */
	public Map getRolesByRight(Operator op, int rightBit, String systemMark)
	{
		StringBuffer sqlBuf = new StringBuffer();
		Statement smt = null;
		ResultSet rs = null;
		TreeMap mapRole = null;
		if (op.isSuperAdminUser())
		{
			// Super admins get every role joined to its class links, regardless of rightBit and
			// systemMark.
			sqlBuf
					.append("select a.*,b.ClassId from RoleDefine a,Role_RoleClassDefine b where a.RoleId=b.RoleId");
		} else
		{
			String sql = new StringBuffer(
					"select a.*,b.ClassId from RoleDefine a, Role_RoleClassDefine b, RoleMaintRightDefine c")
					.append(
							" where c.EntityIdentifier='" + quoteEscape(op.getIdentifier())
									+ "'").append(" and c.Entitytype=").append(
							op.getEntityType()).append(
							" and c.systemMark='" + quoteEscape(systemMark) + "'").append(
							" and a.RoleId=b.RoleId").append(
							" and a.RoleId=c.RoleId").toString();
			sqlBuf.append(sql);
			// Uses the same bit rules as getRoleClassByRight, so both methods agree on which roles
			// an operator may maintain for a given rightBit.
			if (rightBit == roleRight3)
			{
				sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(
						roleRight2).append(")=").append(roleRight2).append(
						" or (c.rightbit & ").append(roleRight3).append(")=")
						.append(roleRight3).append(")").toString());
			} else if (rightBit == roleRight2)
			{
				sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(
						roleRight1).append(")=").append(roleRight1).append(
						" or (c.rightbit & ").append(roleRight2).append(")=")
						.append(roleRight2).append(")").toString());
			} else
			{
				sqlBuf.append(new StringBuffer(" and (c.rightbit & ").append(
						rightBit).append(")=").append(rightBit).toString());
			}
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());
			// Keyed by role id in ascending order. When a role is linked to several classes or
			// matched by several right rows, the last row read decides its ClassId.
			mapRole = new TreeMap();
			while (rs.next())
			{
				Role role = new Role();
				role.setRoleId(rs.getInt("RoleId"));
				role.setRoleClassId(rs.getInt("ClassId"));
				role.setRoleName(rs.getString("RoleName"));
				role.setSystemMark(rs.getString("SystemMark"));
				role.setDescription(rs.getString("description"));
				mapRole.put(new Integer(role.getRoleId()), role);
			}
			return mapRole;
		} catch (Exception ex)
		{
			ex.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return mapRole;
	}

	/**
	 * 返回权限模板的XML库
	 *
	 * @param op
	 *            操作员
	 * @param roleId
	 *            角色ID
	 * @return 权限模板XML
	 */
	public String getRightSettingForRole(Operator op, int roleId)
	{
		StringBuffer sqlBuf = new StringBuffer();
		// The XML declaration and root start tag are written before the query runs, so an empty or
		// failed query still yields a root element.
		StringBuffer result = new StringBuffer(new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"").append(saveEncoding)
				.append("\" ?><AdminRights>").toString());
		Statement smt = null;
		ResultSet rs = null;
		// 得到管理层查询信息
		if (op.isSuperAdminUser())
		{
			// Super admins read every right row for roleId under the fixed system mark. Other
			// operators read only rows of op's entity type whose identifier is the loginId of a
			// user inside the range clause on alias c.
			sqlBuf.append(new StringBuffer(
					"select * from rolemaintrightdefine where roleId=").append(
					roleId).append(" and systemMark='").append(
					"smartcms").append("'").toString());
		} else
		{
			// 得到查询信息
			sqlBuf
					.append(
							new StringBuffer(
									"select * from rolemaintrightdefine a,SystemUser b,organization c where a.EntityIdentifier=b.loginId and a.roleId=")
									.append(roleId).append(
											" and a.Entitytype=").append(
											op.getEntityType()).append(
											" and a.systemMark='").append(
											"smartcms").append(
											"'").append(
											" and b.organizeId=c.organizeId")
									.append(getRangeSql(op, "c")).toString());
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());

			// Each row becomes one Right element, with the column values appended as they are and
			// the children in a fixed order.
			while (rs.next())
			{
				result.append("<Right>");
				result.append(new StringBuffer("<roleid>").append(
						rs.getInt("roleid")).append("</roleid>").toString());
				result.append(new StringBuffer("<systemmark>").append(
						StringTools.ifNull(rs.getString("systemmark"))).append(
						"</systemmark>").toString());
				result.append(new StringBuffer("<entityidentifier>").append(
						rs.getString("entityidentifier")).append(
						"</entityidentifier>").toString());
				result.append(new StringBuffer("<entitytype>").append(
						rs.getInt("entitytype")).append("</entitytype>")
						.toString());
				result.append(new StringBuffer("<rightbit>").append(
						rs.getInt("rightbit")).append("</rightbit>").toString());
				result.append(new StringBuffer("<inheritRightBit>").append(
						rs.getInt("inheritRightBit")).append(
						"</inheritRightBit>").toString());
				result.append("</Right>");
			}
		} catch (Exception ex1)
		{
			ex1.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// The closing root tag is appended after finally, so a failure partway through still
		// returns the rows already written inside a closed AdminRights element.
		return result.append("</AdminRights>").toString();
	}

	/**
	 * 返回权限模板的XML库
	 *
	 * @param op
	 *            操作员
	 * @param resourseId
	 *            资源ID
	 * @return 权限模板XML
	 */
	public String getRightSettingForResource(Operator op, int resourseId)
	{
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer result = new StringBuffer(new StringBuffer(
				"<?xml version=\"1.0\" encoding=\"").append(saveEncoding)
				.append("\" ?><AdminRights>").toString());
		Statement smt = null;
		ResultSet rs = null;
		// 得到管理层查询信息
		if (op.isSuperAdminUser())
		{
			// Super admins get every right row for the resource under the fixed system mark, with
			// all columns selected.
			sqlBuf.append(new StringBuffer(
					"select * from ResourceRightDefine where ResourceId=")
					.append(resourseId).append(" and systemMark='").append(
							"smartcms").append("'").toString());
		} else
		{
			// 得到查询信息
			sqlBuf
					.append(
							new StringBuffer(
									"select a.resourceId,a.systemmark,a.entityidentifier,a.entitytype,a.rightbit,a.inheritRightBit from ResourceRightDefine a,SystemUser b,organization c where a.ResourceId=")
									.append(resourseId).append(
											" and a.Entitytype=").append(
											op.getEntityType()).append(
											" and a.systemMark='").append(
											"smartcms").append(
											"'").append(
											" and a.entityidentifier=b.LoginId and b.organizeId=c.organizeId")
									.append(getRangeSql(op, "c")).toString());
			// The union adds organization-level rows (Entitytype 3) whose identifier matches an
			// organization in range. The user half names its columns explicitly so both halves
			// return the same six columns.
			sqlBuf
					.append(
							" union select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit")
					.append(
							new StringBuffer(
									" from ResourceRightDefine a,organization b where a.ResourceId=")
									.append(resourseId).append(
											" and a.Entitytype=")
									.append(3).append(
											" and a.entityidentifier=b.organizeId and a.systemMark='")
									.append("smartcms").append(
											"'").append(getRangeSql(op, "b"))
									.toString());
		}
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlBuf.toString());
			while (rs.next())
			{
				// Uses the same element layout as getRightSettingForRole, but writes resourceId
				// where that method writes roleid.
				result.append("<Right>");
				result
						.append(new StringBuffer("<resourceId>").append(
								rs.getInt("resourceId")).append("</resourceId>")
								.toString());
				result.append(new StringBuffer("<systemmark>").append(
						StringTools.ifNull(rs.getString("systemmark")))
						.append("</systemmark>").toString());
				result.append(new StringBuffer("<entityidentifier>").append(
						rs.getString("entityidentifier")).append(
						"</entityidentifier>").toString());
				result.append(new StringBuffer("<entitytype>").append(
						rs.getInt("entitytype")).append("</entitytype>")
						.toString());
				result.append(new StringBuffer("<rightbit>").append(
						rs.getInt("rightbit")).append("</rightbit>").toString());
				result.append(new StringBuffer("<inheritRightBit>").append(
						rs.getInt("inheritRightBit")).append(
						"</inheritRightBit>").toString());
				result.append("</Right>");
			}
		} catch (Exception ex1)
		{
			ex1.printStackTrace();
		} finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// As in getRightSettingForRole, the root is closed after cleanup, so callers always
		// receive a complete AdminRights element.
		return result.append("</AdminRights>").toString();
	}
}
