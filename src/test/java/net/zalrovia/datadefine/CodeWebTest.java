package net.zalrovia.datadefine;

import static java.util.Arrays.asList;
import static net.sylaria.core.WebTestSupport.rows;
import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Code tables over HTTP (CodeManagerAction) on the seeded register "common". */
public class CodeWebTest {

	@Test
	public void makeACodeClassWithItemsReorderModifyExportAndDelete() throws Exception {
		Admin a = new Admin();
		String cls = Admin.unique("i6c"), cls2 = Admin.unique("i6d"), alias = Admin.unique("i6a");
		// actionType 1 adds a class, 2 renames it and 3 deletes it.
		a.page("CodeClassAction.pfm", "actionType", "1", "alias", "common", "className", cls);
		a.page("CodeClassAction.pfm", "actionType", "1", "alias", "common", "className", cls2);
		String guid = sql("select Guid from CodeClassDefine_sys where ClassName=?", cls);
		String guid2 = sql("select Guid from CodeClassDefine_sys where ClassName=?", cls2);
		String id = null;
		// basedir falls back to "..". BuildXml writes the code file here, and the finally deletes
		// it.
		File xml = new File(System.getProperty("basedir", ".."), "src/main/webapp/engine/assistance/common." + alias + ".xml");
		try {
			// The order is the class guids, comma-separated; cls must then list before cls2.
			a.page("SortCodeClass.pfm", "order", guid + "," + guid2);
			String order = a.page("ListCodeClassOrder.pfm", "alias", "common");
			assertTrue(order.indexOf(cls) < order.indexOf(cls2));
			a.page("CodeClassAction.pfm", "actionType", "2", "guid", guid2, "className", cls2 + "x");
			assertTrue(a.page("CodeManage.pfm").contains(cls2 + "x"));

			assertTrue(a.page("AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", "Colour",
					"codeAlias", alias, "classGuid", guid).contains("成功添加代码"));
			id = sql("select Id from CommonCodeDefine_sys where MainAlias='common' and Alias=?", alias);
			a.page("ModifyMainCode.pfm", "id", id, "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName",
					"Colours", "codeAlias", alias, "classGuid", guid);
			assertTrue(a.page("ShowMainCode.pfm", "tableName", "CommonCodeDefine_sys", "id", id, "alias", "common")
					.contains("name=\"codeName\" value=\"Colours\""));
			String picker = a.page("SelectCode.pfm");
			assertTrue(picker.contains("mAlias=common") && !picker.contains("mAlias=0")); // the root row has no link
			assertTrue(a.page("ListCodeMainItem.pfm", "tableName", "CommonCodeDefine_sys", "mAlias", "common")
					.contains("<td>" + alias + "</td>"));
			// Items 01 to 03 are added, 03 becomes 04 Navy and 02 is deleted. AddNewCode without a
			// code gets code "1", which ModifyCode then renames to Mine. Sorted as strings: 01,
			// 04, 1.
			for (String[] item : new String[][] { { "01", "Red" }, { "02", "Green" }, { "03", "Blue" } })
				a.page("CodeMaintain.pfm", "tableName", "CommonCodeItem_sys", "id", id, "option", "add", "code", item[0],
						"itemName", item[1]);
			a.page("CodeMaintain.pfm", "tableName", "CommonCodeItem_sys", "id", id, "option", "update", "oldCode", "03",
					"code", "04", "itemName", "Navy");
			a.page("CodeMaintain.pfm", "tableName", "CommonCodeItem_sys", "id", id, "option", "del", "codes", "02");
			a.page("AddNewCode.pfm", "tableName", "CommonCodeItem_sys", "id", id, "itemName", "Own");
			a.page("ModifyCode.pfm", "tableName", "CommonCodeItem_sys", "id", id, "code", "1", "itemName", "Mine");
			assertTrue(a.page("GetModCode.pfm", "tableName", "CommonCodeItem_sys", "id", id, "code", "1").contains("Mine"));
			assertEquals(asList("01 Red", "04 Navy", "1 Mine"),
					rows("select Code, ItemName from CommonCodeItem_sys where Id=? order by Code", id));
			assertTrue(a.page("DeleteCode.pfm", "tableName", "CommonCodeItem_sys", "id", id, "code", "1").contains("删除代码成功"));
			assertTrue(a.page("ListCommonCodeMain.pfm", "tableName", "CommonCodeItem_sys", "id", id, "alias", "common")
					.contains("<td>01</td><td>Red</td><td>"));

			// The answer links the export with the comma URL-encoded as %2C.
			assertTrue(a.page("ExportCodeByXml.pfm", "codeIds", id, "_alias", "common").contains("codes=common%2C" + id));
			assertTrue(a.page("GetCommonCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common").contains("common." + alias));
			assertTrue(a.page("BuildXml.pfm", "aliases", "common." + alias).contains("成功产生代码文件"));
			// The code file is written in GBK.
			String text = new String(Files.readAllBytes(xml.toPath()), "GBK");
			assertTrue(text, text.contains("<Element code =\"01\" itemType=\"1\">Red</Element><Element code =\"04\" itemType=\"1\">Navy</Element>"));
			// XmlUrl is stored relative to the engine directory.
			assertEquals("assistance/common." + alias + ".xml", sql("select XmlUrl from CommonCodeDefine_sys where Id=?", id));
		} finally {
			xml.delete();
			// id stays null if AddMainCode never took effect; there is then no code to delete.
			if (id != null)
				a.page("DeleteMainCode.pfm", "id", id, "alias", "common");
			a.page("CodeClassAction.pfm", "actionType", "3", "guid", guid);
			a.page("CodeClassAction.pfm", "actionType", "3", "guid", guid2);
		}
		assertEquals("0", sql("select count(*) from CommonCodeItem_sys where Id=?", id));
		assertEquals("0", sql("select count(*) from CodeClassDefine_sys where Guid in (?, ?)", guid, guid2));
	}
}
