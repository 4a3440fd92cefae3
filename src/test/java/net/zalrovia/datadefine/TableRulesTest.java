package net.zalrovia.datadefine;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Random;

import net.sylaria.common.ConnectionManager;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.SequenceManager;
import net.zalrovia.manager.TableManager;

import org.junit.Test;

/** The rules the table jobs rest on: field type to column type, column order, id allocation. */
public class TableRulesTest {

	/** Types map to MariaDB columns; new columns go where the display order puts them; key fields make the primary key. */
	@Test
	public void fieldTypesAndDisplayOrderMakeTheColumns() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6r");
		String id = a.addTable(name);
		try {
			String k = a.addField(id, "k", "INT", "10", "0", "0", "1");
			String s = a.addField(id, "s", "VARCHAR", "255", "0", "1", "0");
			a.addField(id, "t", "VARCHAR", "300", "0", "1", "0");
			a.addField(id, "f", "FLOAT", "7", "2", "1", "0");
			a.addField(id, "d", "FLOAT", "10", "2", "1", "0");
			a.addField(id, "dt", "DATE", "0", "0", "1", "0");
			a.addField(id, "ts", "LONGDATE", "0", "0", "1", "0");
			a.addField(id, "b", "BLOB", "0", "0", "1", "0");
			a.page("BuildTable.pfm", "tableId", id);
			// Worked mapping: VARCHAR 255 stays varchar but 300 becomes text, and FLOAT 7 is
			// float(7,2) while FLOAT 10 is double(10,2). A BLOB field also brings a b_ext
			// varchar(200) column after it.
			assertEquals(asList("k int(10) PRI NO", "s varchar(255) YES", "t text YES", "f float(7,2) YES",
					"d double(10,2) YES", "dt date YES", "ts datetime YES", "b mediumblob YES", "b_ext varchar(200) YES"),
					Admin.columns(name));

			String k2 = a.addField(id, "k2", "INT", "5", "0", "0", "1");
			String n = a.addField(id, "n", "VARCHAR", "9", "0", "1", "0");
			// The ids go in the new display order, so k2 comes before k. Both are key fields, so
			// the primary key takes both.
			a.page("OrderTableField.pfm", "tableId", id, "id", k2 + "," + k + "," + s + "," + n, "order", "");
			assertTrue(a.page("AddFieldToTable.pfm", "tableId", id).contains("修改表结构成功"));
			assertEquals(asList("k2 int(5) PRI NO", "k int(10) PRI NO", "s varchar(255) YES", "n varchar(9) YES"),
					Admin.columns(name).subList(0, 4));
		} finally {
			a.page("DeleteTable.pfm", "tableId", id, "oldTableName", name);
		}
	}

	/** Ids come from an active Form_Sequence row (SequenceManager), else max(Id)+1; all rolled back. */
	@Test
	public void idsComeFromTheSequenceWhileItIsActive() throws Exception {
		Connection c = ConnectionManager.getInstance().getConnection();
		// The result lies between 900000000 and 900999999, which keeps it clear of ids the tables
		// already use.
		int next = 900000000 + new Random().nextInt(1000000);
		try {
			// Autocommit is off so the rollback in finally removes the sequence rows and every
			// definition made here.
			c.setAutoCommit(false);
			c.createStatement().execute("insert into Form_Sequence (TableName, NextId, IsActive) values ('table', "
					+ next + ", 1), ('field', " + next + ", 1)");
			TableManager tm = TableManager.getInstance();
			// The manager works on the same connection, so it sees the uncommitted sequence rows
			// and its inserts fall inside the rollback.
			tm.setConnection(c);
			TableDefine t = new TableDefine();
			t.setEglName(Admin.unique("i6q"));
			assertTrue(tm.addDefineTable(t));
			FieldDefine f = new FieldDefine();
			f.setTableId(next);
			f.setEglFieldName("x");
			f.setFieldType("INT");
			assertTrue(tm.addDefineFeild(f));
			assertEquals(next, tm.searchFieldsByTableId(next)[0].getId());
			// The table took id next, so the maximum table id answers next + 1.
			assertEquals(next, tm.getMaxTableId() - 1);
			// Taking an id advanced the sequence to next + 1.
			assertEquals(next + 1, new SequenceManager(SequenceManager.SEQUENCE_NAME_TABLE, c).getNextSequence());

			c.createStatement().execute("update Form_Sequence set IsActive=0 where TableName='table'");
			// An inactive sequence answers -1.
			assertEquals(-1, new SequenceManager(SequenceManager.SEQUENCE_NAME_TABLE, c).getNextSequence());
			t.setEglName(Admin.unique("i6q"));
			// With the sequence inactive, the id comes from max(Id)+1, which is next + 1. The
			// maximum therefore reads next + 2.
			assertTrue(tm.addDefineTable(t));
			assertEquals(next + 1, tm.getMaxTableId() - 1);
		} finally {
			c.rollback();
			c.setAutoCommit(true);
			ConnectionManager.close(c);
		}
	}
}
