package net.gartania.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.call.manager.PermissionWriterManager;
import net.gartania.call.manager.ResourceManager;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.external.ResourceFactory;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.MapObject;

import org.junit.Test;

/** The call library (paged queries, permission writes, resources) and the resource node factory, on MariaDB. */
public class CallLibraryTest {

	/**
	 * The suffix is nanoTime modulo 10^9 in base 36, at most six characters.
	 */
	static final String SFX = Long.toString(System.nanoTime() % 1000000000L, 36);

	static String one(Connection conn, String sql) throws Exception {
		// Only text starting with lowercase "select" is queried; anything else is executed and
		// answers null. A query answers the first column of its first row, or null when there is
		// no row.
		if (!sql.startsWith("select")) {
			conn.createStatement().execute(sql);
			return null;
		}
		ResultSet rs = conn.createStatement().executeQuery(sql);
		return rs.next() ? rs.getString(1) : null;
	}

	/** A resource tree top > (one > one-one, two), one of them with a published file name. */
	@Test
	public void resourceTreeFromTheFactoryTheManagerAndPagedQueries() throws Exception {
		// Ids fall between 1.5e9 and 1.6e9, so top+3 stays below Integer.MAX_VALUE.
		int top = 1500000000 + (int) (Math.random() * 1e8);
		// Hierarchy takes three digits per level under the prefix h: h, h001, h001001, h002.
		String h = "~" + SFX.substring(SFX.length() - 2);
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			one(conn, "insert into ResourceDefine (Id,ParentId,Name,Hierarchy,Url) values (" + top + ",0,'top','" + h + "','/top.htm'),("
					+ (top + 1) + "," + top + ",'one','" + h + "001','/one.htm'),(" + (top + 2) + "," + top + ",'two','" + h
					+ "002','/two.htm'),(" + (top + 3) + "," + (top + 1) + ",'one-one','" + h + "001001','/oo.htm')");
			one(conn, "insert into ResourceDefine_ext (Id,FileName) values (" + (top + 2) + ",'two.html')");
			for (int method = 0; method <= 1; method++) {
				ResourceFactory factory = new ResourceFactory();
				factory.setConnection(conn);
				// Method 0 gives a node its Url, and method 1 its ResourceDefine_ext FileName. So
				// only "two" differs between the two loops.
				ItemNode node = factory.getTopNode("" + top, new MapObject(new HashMap()), method, -1);
				assertEquals("top 2 one 1 one-one two " + (method == 0 ? "/two.htm" : "two.html"), node.getName() + " " + node.length() + " "
						+ node.get(0).getName() + " " + node.get(0).length() + " " + node.get(0).get(0).getName() + " "
						+ node.get(1).getName() + " " + node.get(1).getUrl());
			}
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			// This counts top and its three descendants.
			assertEquals(4, rm.getHierarchyResourceById(top).length);
			assertEquals(h + "001", rm.getResourceById(top + 1).getHierarchy());
			assertNull(rm.getResourceById(-top));
			String sql = "select Name,Id from ResourceDefine where Hierarchy like '" + h + "%' order by Hierarchy";
			// Ordered by Hierarchy, the rows are top, one, one-one, two. With page size 3, page 2
			// holds only the fourth row, "two".
			List page = (List) CommonDataProcess.getQueryResultBySql(sql, 3, 2, conn).getListObject();
			assertEquals(1, page.size());
			assertEquals("two", ((net.gartania.call.eo.DataLineObject) page.get(0)).get(0).getString());
			assertEquals(4, CommonDataProcess.getQueryResultBySql(sql, 3, 2).getTotalRecordCount());
			// Page size -1 returns all four rows.
			assertEquals(4, ((List) CommonDataProcess.getQueryResultBySql(sql, -1, 1).getListObject()).size());
		} finally {
			one(conn, "delete from ResourceDefine_ext where Id=" + (top + 2));
			one(conn, "delete from ResourceDefine where Id between " + top + " and " + (top + 3));
			ConnectionManager.close(conn);
		}
	}

	@Test
	public void permissionMappingsAndExpressionsAreWritten() throws Exception {
		// The negative id, from -1 to about -1e9, stays apart from real rows.
		int id = -1 - (int) (Math.random() * 1e9);
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			PermissionWriterManager pwm = PermissionWriterManager.getInstance();
			pwm.setConnection(conn);
			RightMappingBean bean = new RightMappingBean();
			bean.setGuid("g" + SFX);
			bean.setItemId("item" + SFX);
			bean.setRightBit(4);
			bean.setMappingType(RightMappingBean.MAPPINGTYPE_TEMPLATE);
			bean.setMappingKey("" + id);
			pwm.addResourceRightMapping(bean);
			// The update finds the mapping by guid and changes its right bit from 4 to 8.
			bean.setRightBit(8);
			pwm.updateResourceRightMapping(bean);
			ArrayList list = pwm.getRightMappingBykey("" + id, null, RightMappingBean.MAPPINGTYPE_TEMPLATE);
			assertEquals("item" + SFX + ",8", ((RightMappingBean) list.get(0)).getItemId() + "," + ((RightMappingBean) list.get(0)).getRightBit());
			// The mapping was written as a template mapping, so a lookup by OTHERS finds nothing.
			assertNull(pwm.getRightMappingByItemId("item" + SFX, RightMappingBean.MAPPINGTYPE_OTHERS));
			pwm.deleteResourceRightMapping("g" + SFX);
			assertNull(pwm.getRightMappingByItemId("item" + SFX));

			one(conn, "insert into TemplateDefine_sys (Temp_Id,TemplateName) values (" + id + ",'p" + SFX + "')");
			one(conn, "insert into ListItemDefine_sys (List_Id,ListFieldId) values (" + id + ",1)");
			PermissionWriter writer = new PermissionWriter();
			writer.setConnection(conn);
			writer.writeTemplatePermission(id, "$role1");
			// The third argument picks the column: 0 writes RoleId, 1 writes LinkRoleId.
			writer.writeListFieldPermission(id, 1, 0, "$role2");
			writer.writeListFieldPermission(id, 1, 1, "$role3");
			assertEquals("$role1", one(conn, "select RoleId from TemplateDefine_sys where Temp_Id=" + id));
			assertEquals("$role2,$role3", one(conn, "select concat(RoleId,',',LinkRoleId) from ListItemDefine_sys where List_Id=" + id));
		} finally {
			one(conn, "delete from TemplateDefine_sys where Temp_Id=" + id);
			one(conn, "delete from ListItemDefine_sys where List_Id=" + id);
			ConnectionManager.close(conn);
		}
	}
}
