/*
 * Loads resource definitions from the ResourceDefine table: one row by Id, every row, or a row
 * with its descendants. getInstance uses reflection to pick a database-specific subclass by
 * package name, and that subclass supplies the subtree SQL. Both lookups send their SQL through
 * getResource, which reads from the inherited connection and maps each row with
 * getResourceFromResultSet.
 */
package net.gartania.call.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.call.eo.ResourceBean;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public abstract class ResourceManager extends A_DbManager {

	public static ResourceManager getInstance() {
		return getInstance(null);
	}

	/**
	 * A null type falls back to DEFAULT_DATABASE, so "mysql" loads
	 * net.gartania.call.manager.mysql.ResourceManager; any loading or cast failure is printed and
	 * null is returned.
	 */
	public static ResourceManager getInstance(String db_Type) {
		ResourceManager rm = null;
		String pkName = db_Type;
		try {
			if (pkName == null)
				pkName = DEFAULT_DATABASE;
			rm = (ResourceManager) Class.forName(
					"net.gartania.call.manager." + pkName + ".ResourceManager")
					.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rm;
	}

	/**
	 * 返回树形的SQL
	 * 
	 * @param id
	 * @return
	 */
	protected abstract String getListResourceSqsl(int id);

	/**
	 * 按Id获取资源信息
	 * 
	 * @param id
	 * @return
	 */
	public ResourceBean getResourceById(int id) {
		String sql = new StringBuffer("select * from ResourceDefine where Id=")
				.append(id).toString();
		ResourceBean[] rbs = getResource(sql);
		// getResource yields null rather than an empty array when no row matches, so the first
		// element is read only when there is one.
		return (rbs == null) ? null : rbs[0];
	}

	/**
	 * 获取指定资源及其下级资源，id小于等于0时获取全部资源
	 * 
	 * @param id
	 * @return
	 */
	public ResourceBean[] getHierarchyResourceById(int id) {
		String sql = null;
		if (id > 0) {
			sql = getListResourceSqsl(id);
		} else if (id <= 0) {
			sql = "select * from ResourceDefine";
		}
		if (sql != null) {
			return getResource(sql);
		}
		return null;
	}

	/**
	 * Rows read before a failure are kept, so an exception partway through returns a partial array
	 * or null, and the result set and statement are closed either way.
	 */
	private ResourceBean[] getResource(String sql) {
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		ResourceBean[] rbs = null;

		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				ResourceBean rb = getResourceFromResultSet(rs);
				list.add(rb);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}

		if (list.size() > 0) {
			rbs = new ResourceBean[list.size()];
			rbs = (ResourceBean[]) list.toArray(rbs);
		}
		return rbs;
	}

	/**
	 * String columns pass through StringTools.ifNull, while integer columns are read directly with
	 * getInt.
	 */
	protected ResourceBean getResourceFromResultSet(ResultSet rs)
			throws Exception {
		ResourceBean aResource = new ResourceBean();
		aResource.setAccessMethod(rs.getInt("AccessMethod"));
		aResource.setCreator(StringTools.ifNull(rs.getString("Creator")));
		aResource.setCreateTime(StringTools.ifNull(rs.getString("CreateTime")));
		aResource
				.setSystemMark(StringTools.ifNull(rs.getString("Systemmark")));
		aResource
				.setDescription(StringTools.ifNull(rs.getString("Description")));
		aResource.setHierarchy(StringTools.ifNull(rs.getString("Hierarchy")));
		aResource.setId(rs.getInt("Id"));
		aResource.setIsApp(rs.getInt("Isapp"));
		aResource.setParentId(rs.getInt("ParentId"));
		aResource.setName(StringTools.ifNull(rs.getString("Name")));
		aResource.setUrl(StringTools.ifNull(rs.getString("Url")));
		return aResource;
	}
}
