package net.zalrovia.datadefine;

import static java.util.Arrays.asList;
import static net.sylaria.core.WebTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.zalrovia.common.SynchronizeTableField;

import org.junit.Test;

/** With SynTableField=true MainServlet.init synchronises the tables defined since its last run. */
public class SynchronizeTableFieldTest {

	/**
	 * The second synchronise must rebuild the dropped table and the dropped column from their
	 * definitions. Both were made after the first run, so both lie above the ids it recorded.
	 */
	@Test
	public void tablesAndFieldsDefinedSinceTheLastRunAreBuiltBack() throws Exception {
		Admin a = new Admin();
		String old = Admin.unique("i6o"), neu = Admin.unique("i6n");
		String oldId = a.addTable(old), neuId = null;
		File webInf = Files.createTempDirectory("syn").toFile();
		try {
			a.addField(oldId, "k", "INT", "10", "0", "0", "1");
			a.page("BuildTable.pfm", "tableId", oldId);
			SynchronizeTableField syn = new SynchronizeTableField(webInf.getPath());
			syn.doWithFiles(true);
			syn.doSynchronize(); // the first run records the highest table and field ids

			a.addField(oldId, "x", "VARCHAR", "10", "0", "1", "0");
			a.page("AddFieldToTable.pfm", "tableId", oldId);
			neuId = a.addTable(neu);
			a.addField(neuId, "k", "INT", "10", "0", "0", "1");
			a.addField(neuId, "v", "VARCHAR", "20", "0", "1", "0");
			a.page("BuildTable.pfm", "tableId", neuId);
			// Drop what the definitions describe, so only the synchronise can bring it back.
			rows("drop table " + neu);
			rows("alter table " + old + " drop column x");

			syn.doSynchronize();
			assertEquals(asList("k int(10) PRI NO", "x varchar(10) YES"), Admin.columns(old));
			assertEquals(asList("k int(10) PRI NO", "v varchar(20) YES"), Admin.columns(neu));
			// With files on, synchronising leaves exactly one file under syctable.
			assertTrue(new File(webInf, "syctable").list().length == 1);
			// Turning files off removes the syctable directory as well.
			syn.doWithFiles(false);
			assertTrue(!new File(webInf, "syctable").exists());
		} finally {
			a.page("DeleteTable.pfm", "tableId", oldId, "oldTableName", old);
			if (neuId != null)
				a.page("DeleteTable.pfm", "tableId", neuId, "oldTableName", neu);
			// File.delete removes only an empty directory, so this relies on syctable being gone.
			webInf.delete();
		}
	}
}
