package net.zalrovia.datadefine;

import static java.util.Arrays.asList;
import static net.sylaria.core.WebTestSupport.rows;
import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Business tables over HTTP: TableManagerAction, TableFieldManagerAction and ImportTableAction. */
public class TableWebTest {

	/** Define, build, alter, order, copy and delete fields, list, delete the table. */
	@Test
	public void defineBuildAlterAndDeleteATable() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6t");
		String id = a.addTable(name);
		try {
			String k = a.addField(id, "k", "INT", "10", "0", "0", "1");
			String nm = a.addField(id, "nm", "VARCHAR", "20", "0", "1", "0");
			assertTrue(a.page("BuildTable.pfm", "tableId", id).contains("业务表生成成功"));
			assertEquals(asList("k int(10) PRI NO", "nm varchar(20) YES"), Admin.columns(name));

			String qty = a.addField(id, "qty", "INT", "5", "0", "1", "0");
			// A field added after the build lists with state 1.
			assertTrue(a.page("ListTableField.pfm", "tableId", id).contains(">state</th><td>1</td>"));
			// AddFieldToTable appends the column after k and nm, which is index 2.
			assertTrue(a.page("AddFieldToTable.pfm", "tableId", id).contains("修改表结构成功"));
			assertEquals("qty int(5) YES", Admin.columns(name).get(2));

			assertTrue(a.page("GetModTableField.pfm", "id", qty, "tableId", id).contains("qty"));
			a.page("ModifyTableField.pfm", "id", qty, "tableId", id, "cnFieldName", "q", "eglFieldName", "qty2",
					"fieldType", "INT", "fieldLength", "8", "precision", "0", "isMayNull", "1", "isSysField", "0",
					"codeItem", "", "checkStr", "");
			// The definition keeps the type with its length, as in "INT(8)".
			assertEquals("qty2 INT(8)", sql("select concat(FieldName, ' ', FieldType) from UserTableField_sys where Id=?", qty));
			assertTrue(a.page("GetOrderTableField.pfm", "tableId", id).contains("qty2"));
			// The ids in the given order set the DisplayOrder, here qty2, nm, k.
			assertTrue(a.page("OrderTableField.pfm", "tableId", id, "id", qty + "," + nm + "," + k, "order", "")
					.contains("字段排序成功"));
			assertEquals(asList("qty2", "nm", "k"),
					rows("select FieldName from UserTableField_sys where TableId=? order by DisplayOrder", id));

			// A copy lands in the same table under the name copy_ plus the original name.
			a.page("CopyFieldToTable.pfm", "tableId", id, "fieldIds", nm);
			String copy = sql("select Id from UserTableField_sys where TableId=? and FieldName='copy_nm'", id);
			assertNotNull(copy);
			assertTrue(a.page("DeleteTableField.pfm", "tableId", id, "id", copy).contains("删除业务表字段成功"));
			// Once the copy is deleted, k, nm and qty2 remain.
			assertEquals("3", sql("select count(*) from UserTableField_sys where TableId=?", id));

			assertTrue(a.page("ListTable.pfm", "enName", name).contains("ListTableField.pfm?tableId=" + id));
			assertTrue(a.page("GetModTable.pfm", "tableId", id).contains("name=\"eglName\" value=\"" + name + "\""));
			a.page("ModifyTable.pfm", "tableId", id, "eglName", name, "cnnName", "renamed", "describle", "d",
					"alias", name, "tabType", "0");
			assertEquals("renamed d", sql("select concat(BusinessName, ' ', Memo) from UserTableDefine_sys where Id=?", id));
			assertFalse(a.page("GetTableFieldData.pfm").contains("class=\"message\""));
			// A redirect answers with an empty body.
			assertEquals("", a.page("RefreshDefineInSession.pfm?pageNumber=1", (String[]) null)); // a redirect
		} finally {
			a.page("DeleteTable.pfm", "tableId", id, "oldTableName", name);
		}
		// These run only when the try block finished. They check that DeleteTable dropped the
		// table and removed its definition and field rows.
		assertTrue(Admin.columns(name).isEmpty());
		assertNull(sql("select Id from UserTableDefine_sys where Id=?", id));
		assertEquals("0", sql("select count(*) from UserTableField_sys where TableId=?", id));
	}

	/** Import a table of the data source "local" (datasource.xml), then copy its definition (ImportTableDefine). */
	@Test
	public void importATableOfTheLocalDataSource() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6s");
		rows("create table " + name + " (code varchar(20) not null, price double, primary key(code))");
		String id = null, copy = null;
		try {
			a.page("ListDataSource.pfm");
			assertTrue(a.page("ListSourceTable.pfm", "dbName", "local").contains(name));
			// The textarea lists name, type, length and comment for each column, separated by ";",
			// with an empty comment here.
			assertTrue(a.page("ListSourceTableField.pfm", "tbName", name).contains(">code,VARCHAR,20,;price,DOUBLE,22,</textarea>"));
			// The isMayNull values pair with the fields by position.
			assertTrue(a.page("ImportSourceTable.pfm", "tbName", name, "fields", "code,VARCHAR,20,Code;price,DOUBLE,22,Price",
					"cnTabName", "Imported", "tabAlias", name, "isMayNull", "0,1").contains("导入成功"));
			id = sql("select Id from UserTableDefine_sys where DbTableName=?", name);
			// An imported DOUBLE is defined as FLOAT(22,2).
			assertEquals(asList("code VARCHAR(20) 0", "price FLOAT(22,2) 1"), rows(
					"select FieldName, FieldType, IsMayNull from UserTableField_sys where TableId=? order by Id", id));

			assertTrue(a.page("ListImpTable.pfm", "fileName", "configuration.xml", "enName", name)
					.contains("<td>" + id + "</td><td>Imported</td>"));
			// importMethod 0 adds a second definition of the same database table, which is told
			// apart by its other Id.
			assertTrue(a.page("ImportTableDefine.pfm", "fileName", "configuration.xml", "ids", id, "importMethod", "0")
					.contains("成功导入数据库表定义"));
			copy = sql("select Id from UserTableDefine_sys where DbTableName=? and Id<>?", name, id);
			assertEquals(asList("code VARCHAR(20) 0", "price FLOAT(22,2) 1"), rows(
					"select FieldName, FieldType, IsMayNull from UserTableField_sys where TableId=? order by Id", copy));
		} finally {
			// The copy is deleted without a table name because both definitions describe one
			// database table. The drop below removes what is left.
			if (copy != null)
				a.page("DeleteTable.pfm", "tableId", copy, "oldTableName", "");
			if (id != null)
				a.page("DeleteTable.pfm", "tableId", id, "oldTableName", name);
			rows("drop table if exists " + name);
		}
	}

	/** A column without a comment imports; a failed import removes its definition rows, never the source table. */
	@Test
	public void aFailedImportKeepsTheSourceTable() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i14s");
		rows("create table " + name + " (a int, b varchar(10))");
		rows("insert into " + name + " values (1, 'x')");
		String id = null;
		try {
			// A non-numeric isMayNull value makes the import fail.
			assertTrue(a.page("ImportSourceTable.pfm", "tbName", name, "fields", "a,INT,11,;b,VARCHAR,10,", "cnTabName", "", "tabAlias", name,
					"isMayNull", "1,x").contains("导入失败"));
			// The failed import leaves the source table's rows alone and keeps no definition row.
			assertEquals(asList("1 x"), rows("select * from " + name));
			assertNull(sql("select Id from UserTableDefine_sys where DbTableName=?", name));
			// Empty comments, as in "a,INT,11,", import.
			assertTrue(a.page("ImportSourceTable.pfm", "tbName", name, "fields", "a,INT,11,;b,VARCHAR,10,", "cnTabName", "", "tabAlias", name,
					"isMayNull", "1,1").contains("导入成功"));
			id = sql("select Id from UserTableDefine_sys where DbTableName=?", name);
			assertEquals(asList("a INT(11)", "b VARCHAR(10)"), rows("select FieldName, FieldType from UserTableField_sys where TableId=? order by Id", id));
		} finally {
			if (id != null)
				a.page("DeleteTable.pfm", "tableId", id, "oldTableName", "");
			rows("drop table if exists " + name);
		}
	}

	/** A table name already used, or empty, brings the code's message back. */
	@Test
	public void aUsedOrEmptyTableNameIsRefused() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6u");
		String id = a.addTable(name);
		try {
			assertTrue(a.page("AddNewTable.pfm", "eglName", name, "cnnName", "x", "describle", "", "alias", "x",
					"tabType", "0").contains("表名已经存在，新增业务表失败"));
			assertEquals("1", sql("select count(*) from UserTableDefine_sys where DbTableName=?", name));
			// Importing is refused when a definition already holds that table name.
			assertTrue(a.page("ImportSourceTable.pfm", "tbName", name, "fields", "k,INT,10,k", "cnTabName", "x",
					"tabAlias", "x", "isMayNull", "0").contains("已经存在相同名称的数据库表"));
			// An empty table or data source name answers with a parameter error.
			assertTrue(a.page("ListSourceTableField.pfm", "tbName", "").contains("参数传递错误"));
			assertTrue(a.page("ListSourceTable.pfm", "dbName", "").contains("参数传递错误"));
		} finally {
			a.page("DeleteTable.pfm", "tableId", id, "oldTableName", "");
		}
	}
}
