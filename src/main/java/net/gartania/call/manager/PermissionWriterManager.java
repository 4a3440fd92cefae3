/*
 * Stores and reads permission mappings in RightMappingDefine_sys, and writes role expressions into
 * the list-field and template definition tables, all through the inherited conn. getInstance picks
 * a database-specific subclass by reflection, and returns null if loading fails. The read methods
 * return null rather than an empty list when no row matches. Each method closes its statement in a
 * finally block, so the connection stays reusable after a failure.
 */
package net.gartania.call.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import net.gartania.call.eo.RightMappingBean;
import net.sylaria.common.A_DbManager;

public abstract class PermissionWriterManager extends A_DbManager {
	
	public static PermissionWriterManager getInstance(){
		return getInstance(null);
	}
	
	public static PermissionWriterManager getInstance(String db_Type){
		PermissionWriterManager pwm=null;
		String pkName=db_Type;
		try{
			if(pkName==null) pkName=DEFAULT_DATABASE;
			// The same reflective lookup as the other managers: a printed exception leaves pwm
			// null.
			pwm=(PermissionWriterManager)Class.forName("net.gartania.call.manager."+pkName+".PermissionWriterManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return pwm;
	}
	
	
	/**
	 * 添加资源与权限的关联关系
	 * 
	 * @param bean
	 * @throws Exception
	 */
	public void addResourceRightMapping(RightMappingBean bean) throws Exception {
		String sql = "Insert into RightMappingDefine_sys (Guid,ItemId,RightBit,MappingType,MappingKey,MappingKey1) values(?,?,?,?,?,?)";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			// The bind order must follow the column order in the insert text, with Guid first and
			// MappingKey1 sixth.
			int i = 1;
			ps.setString(i++, bean.getGuid());
			ps.setString(i++, bean.getItemId());
			ps.setInt(i++, bean.getRightBit());
			ps.setInt(i++, bean.getMappingType());
			ps.setString(i++, bean.getMappingKey());
			ps.setString(i, bean.getMappingKey1());
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * 根据关联的Itemid获取所有的关联关系
	 * 
	 * @param itemId
	 * @return ArrayList RightMapping
	 * @throws Exception
	 */
	public ArrayList getRightMappingByItemId(String itemId) throws Exception {
		// Passing -1 adds no MappingType condition, so every mapping for the item is returned.
		return getRightMappingByItemId(itemId, -1);
	}

	/**
	 * 根据关联的Itemid及MappingType获取所有的关联关系
	 * 
	 * @param itemId
	 * @return ArrayList RightMapping
	 * @throws Exception
	 */
	public ArrayList getRightMappingByItemId(String itemId, int exclusiveType)
			throws Exception {
		ArrayList list = null;
		StringBuffer sb = new StringBuffer(
				"Select * from RightMappingDefine_sys");
		sb.append(" where ItemId=?");
		if (exclusiveType != -1) {
			// The type is appended as a literal rather than bound, so itemId stays the only
			// parameter; any value other than -1 adds an equality test on MappingType.
			sb.append(" and MappingType=").append(exclusiveType);
		}
		PreparedStatement ps = conn.prepareStatement(sb.toString());
		ResultSet rs = null;
		try {
			ps.setString(1, itemId);
			rs = ps.executeQuery();
			while (rs.next()) {
				// The list is created only on the first row, so a query with no matches returns
				// null.
				if (list == null)
					list = new ArrayList();
				RightMappingBean bean = new RightMappingBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setItemId(rs.getString("ItemId"));
				bean.setRightBit(rs.getInt("RightBit"));
				bean.setMappingType(rs.getInt("MappingType"));
				bean.setMappingKey(rs.getString("MappingKey"));
				bean.setMappingKey1(rs.getString("MappingKey1"));
				list.add(bean);
			}
		} finally {
			if (rs != null)
				rs.close();
			ps.close();
		}
		return list;
	}

	/**
	 * 按提供数据获取关联关系 说明：
	 * 为null的键值以及为-1的mappingType不作为查询条件
	 * 
	 * @param key1
	 * @param key2
	 * @param mappingType
	 * @return
	 * @throws Exception
	 */
	public ArrayList getRightMappingBykey(String key1, String key2,
			int mappingType) throws Exception {
		StringBuffer sqlBuf = new StringBuffer();
		ArrayList list = null;
		// The where clause joins the given conditions with " and " in a fixed order; for example,
		// key1 "a", key2 null and type 2 give "MappingKey=? and MappingType=2" with one bound
		// parameter.
		if (key1 != null) {
			sqlBuf.append("MappingKey=?");
		}
		if (key2 != null) {
			if (key1 != null)
				sqlBuf.append(" and ");
			sqlBuf.append("MappingKey1=?");
		}
		if (mappingType != -1) {
			if (key1 != null || key2 != null)
				sqlBuf.append(" and ");
			sqlBuf.append("MappingType=").append(mappingType);
		}
		sqlBuf.insert(0, "Select * from RightMappingDefine_sys where ");
		PreparedStatement ps = conn.prepareStatement(sqlBuf.toString());
		ResultSet rs = null;
		try {
			// i advances only for keys that were appended, so parameter positions match the
			// placeholders built above.
			int i = 1;
			if (key1 != null)
				ps.setString(i++, key1);
			if (key2 != null)
				ps.setString(i++, key2);
			rs = ps.executeQuery();
			while (rs.next()) {
				if (list == null)
					list = new ArrayList();
				RightMappingBean bean = new RightMappingBean();
				bean.setGuid(rs.getString("Guid"));
				bean.setItemId(rs.getString("ItemId"));
				bean.setRightBit(rs.getInt("RightBit"));
				bean.setMappingType(rs.getInt("MappingType"));
				bean.setMappingKey(rs.getString("MappingKey"));
				bean.setMappingKey1(rs.getString("MappingKey1"));
				list.add(bean);
			}
		} finally {
			if (rs != null)
				rs.close();
			ps.close();
		}
		return list;
	}

	/**
	 * 更新指定Guid的关联记录
	 * 
	 * @param bean
	 * @throws Exception
	 */
	public void updateResourceRightMapping(RightMappingBean bean)
			throws Exception {
		// Guid is the last placeholder because it sits in the where clause, after the five set
		// columns.
		String sql = "Update RightMappingDefine_sys set ItemId=?,RightBit=?,MappingType=?,MappingKey=?,MappingKey1=? where Guid=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			int i = 1;
			ps.setString(i++, bean.getItemId());
			ps.setInt(i++, bean.getRightBit());
			ps.setInt(i++, bean.getMappingType());
			ps.setString(i++, bean.getMappingKey());
			ps.setString(i++, bean.getMappingKey1());
			// i is 6 here, which binds the Guid to the where condition.
			ps.setString(i, bean.getGuid());
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * 删除指定Guid的关联记录
	 * 
	 * @param guid
	 */
	public void deleteResourceRightMapping(String guid) throws Exception {
		String sql = "Delete From RightMappingDefine_sys where Guid=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, guid);
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * 保存列表头的权限设置
	 * 
	 * @param listId
	 * @param listField
	 * @param type
	 *            (1角色关联列，0,列表头)
	 * @param expression
	 * @throws Exception
	 */
	public void saveListFieldPermission(int listId, int listField, int type,
			String expression) throws Exception {
		// A type of 1 writes LinkRoleId, and any other value writes RoleId; only the column name
		// is chosen in code, while every value is bound.
		String sql = new StringBuffer("Update ListItemDefine_sys set ").append(
				(type == 1) ? "LinkRoleId" : "RoleId").append(
				"=? where List_Id=? and ListFieldId=?").toString();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			// The expression is stored as given; listId and listField pick the row.
			ps.setString(1, expression);
			ps.setInt(2, listId);
			ps.setInt(3, listField);
			ps.execute();
		} finally {
			ps.close();
		}
	}

	/**
	 * 保存模板的权限设置
	 * 
	 * @param tempId
	 * @param expression
	 */
	public void saveTemplatePermission(int tempId, String expression)
			throws Exception {
		// Only the RoleId column of the template row with this Temp_Id is overwritten.
		String sql = "Update TemplateDefine_sys set RoleId=? where Temp_Id=?";
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			ps.setString(1, expression);
			ps.setInt(2, tempId);
			ps.execute();
		} finally {
			ps.close();
		}
	}
}
