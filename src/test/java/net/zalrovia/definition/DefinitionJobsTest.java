/*
 * logOnAndMakeTable logs the shared admin client on once, creates a business table with a title
 * field and an amount field, builds it, and saves the configuration under a new name so the import
 * actions have SRC to read; removeImportSource deletes that file at the end. The helpers at the
 * bottom create list classes, query lists, template classes and templates through the same .pfm
 * actions and read each id back by its unique name. templateRow, listRow and actions flatten a
 * definition into one string, so a copy or an import can be compared with its source. Tests build
 * their own objects and share only the table, its two field ids and the admin session.
 */
package net.zalrovia.definition;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import net.sylaria.common.ConnectionManager;
import net.sylaria.core.WebTestSupport;
import net.zalrovia.manager.SequenceManager;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlPage;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Query lists, template classes, templates, HTML units, resource files and their
 * import/export, each tried over HTTP through MainServlet as the administrator, on a business
 * table made through the table actions; every name carries a suffix of its own.
 */
public class DefinitionJobsTest {

	/**
	 * The client is logged on in logOnAndMakeTable, and every sa call goes through it.
	 */
	static final WebTestSupport.Client admin = new WebTestSupport.Client();
	/**
	 * Millis mod 1000000000 written in base 36 takes at most six characters, because 36 to the
	 * sixth is over 2 billion. That keeps the names built from it short.
	 */
	static final String U = Long.toString(System.currentTimeMillis() % 1000000000L, 36);
	/**
	 * The table's name is also its alias, which is why field aliases below read TABLE.title and
	 * TABLE.amount.
	 */
	static final String TABLE = "i7t" + U;
	/** An import source: the same database saved as another configuration (SaveConfigAs.pfm). */
	static final String SRC = "configuration.xml_i7" + U;
	/**
	 * All three are set in logOnAndMakeTable. titleId and amountId feed CreateListItemByField and
	 * the link items.
	 */
	static String tableId, titleId, amountId;

	@BeforeClass
	public static void logOnAndMakeTable() throws Exception {
		admin.logonAdmin();
		assertTrue(sa("AddNewTable.pfm", "eglName", TABLE, "cnnName", "表" + U, "describle", "", "alias", TABLE, "tabType", "1").contains("新增业务表成功"));
		tableId = sql("select Id from UserTableDefine_sys where DbTableName=?", TABLE);
		// Each spec is name, label, type and length split on commas; "amount,数量,int,0" gives an
		// int field named amount with length 0.
		for (String f : new String[] { "title,名称,varchar,50", "amount,数量,int,0" }) {
			String[] v = f.split(",");
			sa("AddNewTableField.pfm", "tableId", tableId, "eglFieldName", v[0], "cnFieldName", v[1], "fieldType", v[2], "fieldLength", v[3],
					"precision", "0", "isMayNull", "1", "isSysField", "0", "codeItem", "", "checkStr", "");
		}
		// The build has to come after the fields are added, because the table is created from
		// their definitions.
		assertTrue(sa("BuildTable.pfm", "tableId", tableId).contains("业务表生成成功"));
		titleId = sql("select Id from UserTableField_sys where TableId=? and FieldName='title'", tableId);
		amountId = sql("select Id from UserTableField_sys where TableId=? and FieldName='amount'", tableId);
		// saveExt carries the same "i7" plus U suffix that SRC ends with. The password field is
		// sent as the asterisks the form shows.
		assertTrue(sa("SaveConfigAs.pfm", "fileName", "configuration.xml", "configName", "i7" + U, "saveExt", "i7" + U, "saveEncoding", "GBK",
				"contentEncoding", "GBK", "organizeName", "o", "codePath", "", "webServer", "tomcat", "contentLength", "0", "appSubDir", "engine",
				"dateFormat", "yyyy/MM/dd", "permissionClass", "", "dataBase_Type", "mysql", "connection_Type", "2", "jndi", "", "dataBase_Driver",
				"org.gjt.mm.mysql.Driver", "dataBase_Url", "jdbc:mysql://127.0.0.1:3307/backoffice?useOldAliasMetadataBehavior=true", "dataBase_User", "backoffice",
				"dataBase_Password", "********").contains("成功保存配置文件"));
	}

	@AfterClass
	public static void removeImportSource() {
		// basedir, which defaults to "..", locates the web application. The result of delete is
		// ignored.
		new File(System.getProperty("basedir", ".."), "src/main/webapp/WEB-INF/" + SRC).delete();
	}

	@Test
	public void queryListClassesAreAddedModifiedAndDeleted() throws Exception {
		String id = listClass("qc" + U);
		assertTrue(sa("QueryListClassManage.pfm").contains("qc" + U));
		String hierarchy = sql("select Hierarchy from QueryListClassDefine_sys where Id=?", id);
		// The modify action answers with a link that holds type=update and the id, with the
		// ampersand HTML-escaped.
		assertTrue(sa("ModifyQueryListClass.pfm", "id", id, "name", "qd" + U, "parentId", "0", "hierarchy", hierarchy).contains("type=update&amp;id=" + id));
		assertEquals("qd" + U, sql("select Name from QueryListClassDefine_sys where Id=?", id));
		// Whether the delete succeeded is judged only by the row having gone.
		sa("DelQueryListClass.pfm", "id", id);
		assertNull(sql("select Name from QueryListClassDefine_sys where Id=?", id));
	}

	@Test
	public void queryListsTheirItemsAndItemLinks() throws Exception {
		String cls = listClass("ql" + U);
		assertTrue(sa("GetAddQueryList.pfm", "classId", cls).contains("ql" + U));
		String list = queryList(cls, "list" + U);
		assertTrue(sa("ModifyQueryList.pfm", "id", list, "classId", cls, "ListName", "lst" + U, "memo", "m", "pageSize", "15", "style", "0",
				"sortFields", "", "styleSheet", "", "attachHtml", "").contains("修改成功"));
		assertEquals("15", sql("select PageSize from QueryListDefine_sys where Id=? and ListName='lst" + U + "'", list));
		assertTrue(sa("ListQueryList.pfm", "classId", cls).contains("lst" + U));
		assertTrue(sa("SetQueryList.pfm").contains("ql" + U) && sa("SelectQueryList.pfm").contains("ql" + U));
		// The search answer is a script call of parent.getValue with "class,list", its quotes
		// escaped as &quot;.
		assertTrue(sa("SearchQueryListById.pfm", "number", list).contains("parent.getValue(&quot;" + cls + "," + list + "&quot;)"));
		// The refresh counts as passing as long as its page carries no failure text.
		assertFalse(sa("RefreshQueryList.pfm", "listId", list).contains("操作失败"));

		// One item is made for each field id passed, which gives the list two items.
		sa("CreateListItemByField.pfm", "fieldIds", titleId + "," + amountId, "listId", list, "classId", cls);
		// addItem adds a third item, bound to the amount field.
		assertTrue(addItem(list, "合计", amountId).contains("新增成功"));
		String item = sql("select ListFieldId from ListItemDefine_sys where List_Id=? and ListItemName='合计'", list);
		assertTrue(sa("GetModifyListItem.pfm", "listId", list, "classId", cls, "listFieldId", item).contains("合计"));
		assertTrue(sa("ModifyListItem.pfm", "listId", list, "classId", cls, "listFieldId", item, "listItemName", "总计", "fieldId", amountId,
				"fieldAlias", TABLE + ".amount", "formControl", "0", "url", "", "linkTarget", "_blank", "roleId", "", "linkRoleId", "",
				"statMethod", "1", "displayOrder", "9").contains("成功修改列表项"));
		assertEquals("_blank", sql("select LinkTarget from ListItemDefine_sys where List_Id=? and ListItemName='总计'", list));
		assertTrue(sa("SaveListFieldColumnWidth.pfm", "listId", list, "listFieldId", item, "columnWidth", "80").contains("成功设置"));
		assertEquals("80", sql("select ColumnWidth from ListItemDefine_sys where List_Id=? and ListFieldId=" + item, list));
		// The script refers to a column by the amount field's label given in logOnAndMakeTable,
		// and it must compile on save.
		assertTrue(sa("SaveListFieldExpression.pfm", "listId", list, "listFieldId", item, "scriptContent", "if(value[数量]>0){print(\"多\")}")
				.contains("成功编译保存条件输出脚本定义"));
		assertTrue(sql("select Expression from ListItemExpression_sys where List_Id=?", list).startsWith("if(value[数量]"));
		// The action name is spelled as the server maps it.
		sa("RemoveListFieldEspression.pfm", "listId", list, "listFieldId", item, "classId", cls);
		assertNull(sql("select Expression from ListItemExpression_sys where List_Id=?", list));

		assertTrue(sa("AddListLinkItem.pfm", "listId", list, "classId", cls, "listFieldId", item, "listParamName", "p" + U, "paraType", "1",
				"fieldId", titleId, "fieldAlias", TABLE + ".title").contains("新增成功"));
		String link = sql("select LinkId from ListLinkItem_sys where List_Id=?", list);
		assertTrue(sa("ModifyListLinkItem.pfm", "listId", list, "classId", cls, "listFieldId", item, "linkId", link, "listParamName", "q" + U,
				"paraType", "2", "fieldId", titleId, "fieldAlias", TABLE + ".title").contains("修改成功"));
		assertTrue(sa("ListListLinkItem.pfm", "listId", list, "classId", cls, "listFieldId", item).contains("q" + U));
		assertTrue(sa("DelListLinkItem.pfm", "listId", list, "classId", cls, "listFieldId", item, "linkId", link).contains("删除成功"));
		// Deleting the item added above leaves the two items made from fields: 2 plus 1 minus 1.
		assertTrue(sa("DelListItem.pfm", "listId", list, "classId", cls, "listFieldId", item).contains("删除成功"));
		assertEquals("2", sql("select count(*) from ListItemDefine_sys where List_Id=?", list));

		// The copy action answers with an empty page. The copy takes the list's name with the _复制
		// suffix and carries both items.
		assertEquals("", sa("XCopyQueryList.pfm", "classId", cls, "id", list));
		String copy = sql("select Id from QueryListDefine_sys where Class_Id=? and ListName='lst" + U + "_复制'", cls);
		assertEquals("2", sql("select count(*) from ListItemDefine_sys where List_Id=?", copy));
		assertTrue(sa("DelQueryList.pfm", "classId", cls, "id", copy).contains("删除成功"));
		assertNull(sql("select Id from QueryListDefine_sys where Id=?", copy));
	}

	@Test
	public void templateClassesAreAddedModifiedAndDeleted() throws Exception {
		String id = templateClass("tc" + U);
		assertTrue(sa("TemplateClassManage.pfm").contains("tc" + U));
		assertTrue(sa("GetModTemplateClass.pfm", "id", id).contains("tc" + U));
		String hierarchy = sql("select Hierarchy from TemplateClassDefine_sys where Id=?", id);
		sa("ModifyTemplateClass.pfm", "id", id, "name", "td" + U, "parentId", "0", "hierarchy", hierarchy);
		assertEquals("td" + U, sql("select Name from TemplateClassDefine_sys where Id=?", id));
		// a top class saved under the top keeps its place in the tree
		assertEquals(hierarchy, sql("select Hierarchy from TemplateClassDefine_sys where Id=?", id));
		sa("DelTemplateClass.pfm", "id", id);
		assertNull(sql("select Name from TemplateClassDefine_sys where Id=?", id));
	}

	@Test
	public void templatesTheirActionsCopyAndDelete() throws Exception {
		// Each template test makes its own class, so the lookups by class find only that test's
		// templates.
		String cls = templateClass("tt" + U);
		assertTrue(sa("GetAddTemplate.pfm", "classId", cls).contains("tt" + U));
		String t = template(cls, "tpl" + U);
		assertTrue(sa("ModifyTemplate.pfm", "id", t, "classId", cls, "templateName", "tpm" + U, "accessMethod", "q", "variableDefine", "v=1",
				"inputParameter", "", "cacheTime", "5", "submitTarget", "", "roleId", "", "appName", "", "isNeedLogin", "1").contains("修改成功"));
		assertEquals("5", sql("select CacheTime from TemplateDefine_sys where Temp_Id=? and TemplateName='tpm" + U + "'", t));
		assertTrue(sa("ListTemplate.pfm", "classId", cls).contains("tpm" + U));
		assertTrue(sa("SearchTemplateById.pfm", "number", t).contains("parent.getValue(&quot;" + cls + "," + t + "&quot;)"));
		// The add action answers with a script that calls parent.addAction; action type 3 is
		// stored with the given class name.
		assertTrue(sa("AddTemplateAction.pfm", "temp_Id", t, "action_Type", "3", "actionClass", "net.i7.Show" + U).contains("parent.addAction("));
		String action = sql("select Id from TemplateActionDefine_sys where Temp_Id=?", t);
		assertTrue(sa("GetModifyTemplate.pfm", "classId", cls, "id", t).contains("net.i7.Show" + U));
		// Deleting the only action leaves no action rows for the template, which the next line
		// checks.
		assertTrue(sa("DeleteTemplateAction.pfm", "temp_Id", t, "id", action).contains("parent.removeAction()"));
		assertNull(sql("select Id from TemplateActionDefine_sys where Temp_Id=?", t));
		// The copy takes the template's name with the _复制 suffix and is found in the same class.
		assertEquals("", sa("XCopyTemplate.pfm", "classId", cls, "id", t));
		String copy = sql("select Temp_Id from TemplateDefine_sys where Class_Id=? and TemplateName='tpm" + U + "_复制'", cls);
		assertTrue(sa("DelTemplate.pfm", "classId", cls, "id", copy).contains("删除成功"));
		assertNull(sql("select Temp_Id from TemplateDefine_sys where Temp_Id=?", copy));
	}

	@Test
	public void exportToXmlAndImportGiveTheSameDefinitions() throws Exception {
		String tc = templateClass("xc" + U), t = template(tc, "xt" + U);
		sa("AddTemplateAction.pfm", "temp_Id", t, "action_Type", "4", "actionClass", "net.i7.After" + U);
		String lc = listClass("xl" + U), list = queryList(lc, "xq" + U);
		sa("CreateListItemByField.pfm", "fieldIds", titleId + "," + amountId, "listId", list, "classId", lc);
		sa("CodeClassAction.pfm", "actionType", "1", "alias", "i7" + U, "className", "xd" + U);
		String guid = sql("select Guid from CodeClassDefine_sys where ClassName=?", "xd" + U);
		// tRow and lRow are captured before anything is imported or deleted. actions() joins the
		// type and the class, so one type-4 action reads "4" followed by its class name.
		String tRow = templateRow(t), lRow = listRow(list), action = "4net.i7.After" + U;
		// The export page lists the template as a checked box under temp_Ids.
		assertTrue(sa("ExportTemplateByXml.pfm", "tempIds", t).contains("name=\"temp_Ids\" value=\"" + t + "\" checked>"));

		// from another database (SRC: the same one) into other classes
		assertTrue(sa("ShowImportObjects.pfm", "type", "0").contains(SRC));
		String tc2 = templateClass("xc2" + U), lc2 = listClass("xl2" + U);
		assertTrue(sa("ListImpTemplateItem.pfm", "fileName", SRC, "classId", tc).contains("xt" + U));
		// Method 0 imports into the empty class tc2, so the only template in that class is the
		// imported one.
		assertTrue(sa("ImportTemplate.pfm", "fileName", SRC, "id", t, "importMethod", "0", "classId", tc2).contains("成功导入指定模板"));
		String t2 = sql("select Temp_Id from TemplateDefine_sys where Class_Id=?", tc2);
		// templateRow leaves out the id and the class, so the imported template must match its
		// source column for column.
		assertEquals(tRow, templateRow(t2));
		assertEquals(action, actions(t2));
		assertTrue(sa("ImportQueryList.pfm", "fileName", SRC, "id", list, "importMethod", "0", "classId", lc2).contains("成功导入指定的查询列表"));
		assertEquals(lRow, listRow(sql("select Id from QueryListDefine_sys where Class_Id=?", lc2)));

		// to XML, delete, and back from the XML file
		String xml = admin.call("/sysadmin/exporttemplate.jsp?temp_Ids=" + t + "&list=" + list, (String[]) null);
		String codeXml = admin.call("/sysadmin/exportcode.jsp?dcList=" + guid, (String[]) null);
		assertTrue(xml.contains("<C>xt" + U + "</C>") && xml.contains("xq" + U) && codeXml.contains("xd" + U));
		// The originals are deleted so that importing the XML has to create them again.
		// CodeClassAction type 3 deletes what type 1 added.
		sa("DelTemplate.pfm", "classId", tc, "id", t);
		sa("DelQueryList.pfm", "classId", lc, "id", list);
		sa("CodeClassAction.pfm", "actionType", "3", "guid", guid);
		assertNull(sql("select Alias from CodeClassDefine_sys where Guid=?", guid));
		// The XML is uploaded as GBK bytes.
		assertTrue(admin.upload("/sysadmin/importtemplate.jsp", "file", "t.xml", xml.getBytes("GBK")).contains("成功导入模板文件"));
		assertTrue(admin.upload("/sysadmin/importtemplate.jsp", "file", "c.xml", codeXml.getBytes("GBK")).contains("成功导入模板文件"));
		// The rows are looked up under their original ids, so importing the file brings back the
		// same template id, list id and code class Guid.
		assertEquals(tRow, templateRow(t));
		assertEquals(action, actions(t));
		assertEquals(lRow, listRow(list));
		assertEquals("i7" + U, sql("select Alias from CodeClassDefine_sys where Guid=?", guid));
	}

	@Test
	public void aSequenceGivesTwoCallersTwoIds() throws Exception {
		final String name = "s" + U;
		// The sequence starts with NextId 5.
		sql("insert into Form_Sequence(TableName,NextId,IsActive) values(?,5,1)", name);
		Connection a = ConnectionManager.getInstance().getConnection();
		final Connection b = ConnectionManager.getInstance().getConnection();
		try {
			// the first caller's transaction is still open when the second asks
			a.setAutoCommit(false);
			// a is not auto-committing, so its call returns 5 while its transaction stays open.
			assertEquals(5, new SequenceManager(name, a).getNextSequence());
			final int[] next = new int[1];
			// The second caller runs on connection b while a is still open. After a commits, it
			// must get 6 rather than another 5. join both waits for the thread and makes next[0]
			// visible to this thread.
			Thread second = new Thread() {
				public void run() {
					next[0] = new SequenceManager(name, b).getNextSequence();
				}
			};
			second.start();
			Thread.sleep(500);
			a.commit();
			second.join();
			assertEquals(6, next[0]);
		} finally {
			a.close();
			b.close();
			sql("delete from Form_Sequence where TableName=?", name);
		}
	}

	@Test
	public void htmlUnitsAndTheirClasses() throws Exception {
		// The add page for type 1 classes must show "Data list".
		assertTrue(sa("GetAddHtmlUnitClass.pfm", "type", "1").contains("Data list"));
		sa("AddHtmlUnitClass.pfm", "type", "1", "name", "hc" + U, "parentId", "1");
		String cls = sql("select Id from HtmlUnitClassDefine_sys where Name=?", "hc" + U);
		assertTrue(sa("GetModHtmlUnitClass.pfm", "id", cls, "type", "1").contains("hc" + U));
		// The class's current Hierarchy is read from its row and sent back with the modify.
		sa("ModifyHtmlUnitClass.pfm", "id", cls, "type", "1", "name", "hd" + U, "parentId", "1",
				"hierarchy", sql("select Hierarchy from HtmlUnitClassDefine_sys where Id=?", cls));
		assertEquals("hd" + U, sql("select Name from HtmlUnitClassDefine_sys where Id=?", cls));
		// The content loops over rows between the Do While and Loop markers and shows F_1 in each
		// row.
		String content = "<table><%Do While%><tr><td><%F_1%></td></tr><%Loop%></table>";
		assertTrue(sa("AddHtmlUnit.pfm", "type", "1", "classId", cls, "unitName", "hu" + U, "unitContent", content, "description", "d").contains("成功新增HTML单元"));
		String unit = sql("select Id from HtmlUnit_sys where UnitName=?", "hu" + U);
		assertTrue(sa("ListHtmlUnit.pfm", "type", "1", "classId", cls).contains("ShowHtmlUnit.pfm?id=" + unit + "&amp;type=1"));
		assertTrue(sa("ShowHtmlUnit.pfm", "id", unit, "type", "1").contains("hu" + U));
		// The modify swaps F_1 for F_2. The compile after it must index the saved content, so
		// IndexArea holds F_2 and State becomes 1.
		assertTrue(sa("ModifyHtmlUnit.pfm", "id", unit, "type", "1", "classId", cls, "unitName", "hv" + U, "unitContent", content.replace("F_1", "F_2"),
				"description", "d2").contains("成功保存数据"));
		assertTrue(sa("CompileHtmlUnit.pfm", "id", unit).contains("成功编译HTML单元"));
		assertEquals("1", sql("select State from HtmlUnit_sys where Id=? and IndexArea like '%F_2%'", unit));
		assertTrue(sa("CompileItemHtmlUnit.pfm", "id", unit, "unitContent", "<b>x</b>").contains("成功编译HTML单元"));
		// SRC is a configuration of this same database, so its import lists already show the
		// renamed class.
		assertTrue(sa("SelectImpHtmlUnitClass.pfm", "fileName", SRC, "type", "1").contains("hd" + U));
		assertTrue(sa("ListImpHtmlUnitItem.pfm", "fileName", SRC, "type", "1", "classId", cls).contains("ImportHtmlUnit.pfm"));
		sa("AddHtmlUnitClass.pfm", "type", "1", "name", "he" + U, "parentId", "1");
		String cls2 = sql("select Id from HtmlUnitClassDefine_sys where Name=?", "he" + U);
		assertTrue(sa("ImportHtmlUnit.pfm", "fileName", SRC, "type", "1", "id", unit, "importMethod", "0", "classId", cls2)
				.contains("HTML单元导入成功"));
		// Each class holds just one unit, so the query returns that unit's columns concatenated
		// and the import can be compared with its source.
		String unitRow = "select concat(UnitName,Type,Content,Description,State) from HtmlUnit_sys where Class_Id=?";
		assertEquals(sql(unitRow, cls), sql(unitRow, cls2));
		assertTrue(sa("DeleteHtmlUnit.pfm", "id", unit, "type", "1", "classId", cls).contains("成功删除数据"));
		// The class delete answers with a page that carries delUnit=y.
		assertTrue(sa("DelHtmlUnitClass.pfm", "id", cls).contains("delUnit=y"));
		assertNull(sql("select Id from HtmlUnitClassDefine_sys where Id=?", cls));
	}

	@Test
	public void designerPickersAnswerWithWhatWasMade() throws Exception {
		// The resource pickers below read the application folder, so it must exist first.
		appFolder();
		templateClass("pc" + U);
		String list = queryList(listClass("pl" + U), "pq" + U);
		sa("CreateListItemByField.pfm", "fieldIds", titleId + "," + amountId, "listId", list, "classId", "0");
		assertTrue(sa("TemplatePreview.pfm").contains("TemplatePreview.pfm"));
		assertTrue(sa("AssisSelectTable.pfm").contains(TABLE));
		// A field picker row reads the table label and name, the field name, the field label, the
		// field id and the alias.
		assertTrue(sa("AssisSelectField.pfm").contains("<td>表" + U + "(" + TABLE + ")</td><td>title</td><td>名称</td><td>" + titleId + "</td><td>" + TABLE + ".title</td>"));
		assertTrue(sa("AssisSelectTemplate.pfm").contains("pc" + U));
		assertTrue(sa("AssisSelectResMain.pfm").contains("目录列表"));
		assertTrue(sa("AssisListResFile.pfm", "selectedDir", "").contains("subDir"));
		assertTrue(sa("AssisSelectItem.pfm").contains("资源列表"));
		assertTrue(sa("AssisFormatListField.pfm", "listId", list).contains("yyyy-MM-dd"));
		// Each of these four pages, given the list and sequence id 1, must list the amount field's
		// alias.
		for (String a : new String[] { "AssisFormatListField.pfm", "AssisDataItemsList.pfm", "AssisDataUnfItemsList.pfm", "UnfixTableFieldList.pfm" })
			assertTrue(a, sa(a, "listId", list, "sequenceId", "1").contains(TABLE + ".amount"));
		// For fieldDataType 128, the format picker must offer a date-time pattern.
		assertTrue(sa("AssisFormatTemplateField.pfm", "fieldDataType", "128").contains("yyyy-MM-dd HH:mm:ss"));
	}

	@Test
	public void resourceFilesUnderTheApplicationFolder() throws Exception {
		File app = appFolder();
		// The directory is made under the top, renamed, and then checked on disk: the new name
		// exists and the old one is gone.
		assertTrue(sa("CreateDirectory.pfm", "selectedDir", "", "subDir", "d" + U).contains("d" + U));
		assertTrue(sa("RenameDirectory.pfm", "selectedDir", "d" + U, "newSubDir", "e" + U).contains("isRename"));
		assertTrue(new File(app, "e" + U).isDirectory() && !new File(app, "d" + U).exists());
		// the directory tree links a subdirectory to its files by the path of names
		assertTrue(sa("CreateDirectory.pfm", "selectedDir", "e" + U, "subDir", "f" + U).contains("ListResourceFile.pfm?selectedDir=e" + U + "%2Ff" + U));
		// The file is uploaded straight into the renamed directory.
		admin.upload("/sysadmin/AddResourceFile.pfm", "file1", "a.txt", "hello".getBytes(), "subDir", "e" + U);
		assertTrue(new File(app, "e" + U + "/a.txt").isFile());
		// A separate HtmlUnit browser logs itself on, follows a real link, and is closed by
		// try-with-resources.
		try (WebClient web = new WebClient()) {
			// the file's row in the list opens it at its address in the application folder
			WebTestSupport.logonAdmin(web);
			HtmlPage list = web.getPage(WebTestSupport.url("/sysadmin/ListResourceFile.pfm?selectedDir=e" + U));
			// The XPath takes the open link in the row whose cell reads a.txt; clicking it must
			// return the file's content.
			assertEquals("hello", ((HtmlAnchor) list.getFirstByXPath("//tr[td='a.txt']//a[.='打开']")).click().getWebResponse().getContentAsString());
		}
		assertTrue(sa("RenameResFile.pfm", "selectedDir", "e" + U, "selectedFile", "a.txt", "newFileName", "b.txt").contains("b.txt"));
		// After the delete, the answer no longer lists b.txt and the file is gone from disk.
		assertFalse(sa("DeleteResourceFile.pfm", "selectedDir", "e" + U, "selectedFile", "b.txt").contains("b.txt"));
		assertFalse(new File(app, "e" + U + "/b.txt").exists());
		assertTrue(sa("ListResFileMain.pfm").contains("e" + U));
		// The directory is deleted together with the subdirectory f made in it above.
		assertFalse(sa("DeleteDirectory.pfm", "selectedDir", "e" + U).contains("e" + U));
		assertFalse(new File(app, "e" + U).exists());
	}

	@Test
	public void systemResourceRegistry() throws Exception {
		assertTrue(sa("SysResMainSubmit.pfm", "actionType", "add", "cnName", "r" + U, "className", "rc" + U, "url", "/engine/r.jsp").contains("r" + U));
		String id = sql("select Inc_Id from IncludeUrlDefine_sys where UrlName=?", "r" + U);
		// 没有类别的资源列在根下, 也不让其它资源从列表中消失
		sa("SysResMainSubmit.pfm", "actionType", "add", "cnName", "rb" + U, "className", "", "url", "/engine/b.jsp");
		// The page is fetched before the rb row is deleted, so the row is cleaned up even if the
		// assertion then fails.
		String page = sa("SysResDefineMain.pfm");
		sql("delete from IncludeUrlDefine_sys where UrlName=?", "rb" + U);
		assertTrue(page, page.contains("rc" + U) && page.contains("rb" + U));
		assertTrue(sa("SysResMaintain.pfm", "id", id).contains("/engine/r.jsp"));
		sa("SysResMainSubmit.pfm", "actionType", "update", "id", id, "cnName", "s" + U, "className", "rc" + U, "url", "/engine/s.jsp");
		assertEquals("/engine/s.jsp", sql("select Url from IncludeUrlDefine_sys where Inc_Id=? and UrlName='s" + U + "'", id));
		// The delete sends the other fields empty, and the answer no longer lists the class.
		assertFalse(sa("SysResMainSubmit.pfm", "actionType", "delete", "id", id, "cnName", "", "className", "", "url", "").contains("rc" + U));
		assertNull(sql("select Url from IncludeUrlDefine_sys where Inc_Id=?", id));
	}

	@Test
	public void anEmptyNameOnAnAddGetsTheCodesMessage() throws Exception {
		appFolder();
		// An empty directory name must come back with the refusal message.
		assertTrue(sa("CreateDirectory.pfm", "selectedDir", "", "subDir", "").contains("非法的目录名"));
	}

	@Test
	public void copyKeepsTheDefinitionAndSortingOrdersTheItems() throws Exception {
		String cls = templateClass("cc" + U), t = template(cls, "ct" + U);
		sa("XCopyTemplate.pfm", "classId", cls, "id", t);
		String copy = sql("select Temp_Id from TemplateDefine_sys where TemplateName=?", "ct" + U + "_复制");
		// The copy must equal the original in every compared column, the name apart, which gains
		// the copy suffix.
		assertEquals(templateRow(t).replace("ct" + U, "ct" + U + "_复制"), templateRow(copy));
		String list = queryList(listClass("cl" + U), "cq" + U);
		sa("CreateListItemByField.pfm", "fieldIds", titleId + "," + amountId, "listId", list, "classId", "0");
		String first = sql("select ListFieldId from ListItemDefine_sys where List_Id=? and Field_Id=" + titleId, list);
		String second = sql("select ListFieldId from ListItemDefine_sys where List_Id=? and Field_Id=" + amountId, list);
		// Sorting takes the item ids in their new order, so sending second before first puts
		// amount ahead of title.
		assertTrue(sa("SortListItem.pfm", "listId", list, "classId", "0", "listFieldId", second + "," + first).contains("查询项排序成功"));
		String page = sa("ListListItem.pfm", "listId", list, "classId", "0");
		// The order is checked by where each alias first appears in the listed page.
		assertTrue(page.indexOf(TABLE + ".amount") < page.indexOf(TABLE + ".title"));
		sa("XCopyQueryList.pfm", "classId", "0", "id", list);
		String listCopy = sql("select Id from QueryListDefine_sys where ListName=?", "cq" + U + "_复制");
		// group_concat in DisplayOrder order must give the same alias sequence for the copy as for
		// the sorted original.
		assertEquals(sql("select group_concat(FieldAlias order by DisplayOrder) from ListItemDefine_sys where List_Id=?", list),
				sql("select group_concat(FieldAlias order by DisplayOrder) from ListItemDefine_sys where List_Id=?", listCopy));
	}

	@Test
	public void refusalsAndErrorPaths() throws Exception {
		String lc = listClass("rl" + U), list = queryList(lc, "rq" + U);
		// A class that still holds a list or a template is not deleted.
		assertTrue(sa("DelQueryListClass.pfm", "id", lc).contains("请先移除该分类下的查询列表"));
		String tc = templateClass("rt" + U), t = template(tc, "rtt" + U);
		assertTrue(sa("DelTemplateClass.pfm", "id", tc).contains("请先移除该分类下的模板"));
		sa("AddTemplateAction.pfm", "temp_Id", t, "action_Type", "1", "actionClass", "a.B");
		// A template takes one action per type, so a second type-1 action is refused.
		assertTrue(sa("AddTemplateAction.pfm", "temp_Id", t, "action_Type", "1", "actionClass", "a.C").contains("当前模板已经存在该类型Action"));
		sa("CreateListItemByField.pfm", "fieldIds", titleId, "listId", list, "classId", lc);
		String item = sql("select ListFieldId from ListItemDefine_sys where List_Id=?", list);
		// An empty script is refused, and so is one that names a column the list does not have.
		assertTrue(sa("SaveListFieldExpression.pfm", "listId", list, "listFieldId", item, "scriptContent", "").contains("条件输出脚本定义不能为空"));
		assertTrue(sa("SaveListFieldExpression.pfm", "listId", list, "listFieldId", item, "scriptContent", "print(value[无此列])").contains("编译条件输出脚本定义错误"));
		// A url holding the tag markers is refused as an invalid format.
		assertTrue(sa("ModifyListItem.pfm", "listId", list, "classId", lc, "listFieldId", item, "listItemName", "x", "fieldId", titleId, "fieldAlias", "a",
				"formControl", "0", "url", "<%bad%>", "statMethod", "0", "displayOrder", "1").contains("操作定制格式非法"));
		// The top HTML unit class, id 1, cannot be modified.
		assertTrue(sa("ModifyHtmlUnitClass.pfm", "id", "1", "type", "1", "name", "x", "parentId", "0", "hierarchy", "001").contains("不能修改顶级HTML单元分类"));
		appFolder();
		// sinc is refused as a system directory, a name with ../ is refused, and gettemplate.jsp
		// is kept as a reserved file.
		assertTrue(sa("CreateDirectory.pfm", "selectedDir", "", "subDir", "sinc").contains("[sinc]为系统目录"));
		assertTrue(sa("RenameResFile.pfm", "selectedDir", "", "selectedFile", "x", "newFileName", "../x").contains("非法的文件名"));
		assertTrue(sa("DeleteResourceFile.pfm", "selectedDir", "", "selectedFile", "gettemplate.jsp").contains("不能删除系统保留文件"));
		// A fresh client that has not logged on gets a page holding userid instead of the add
		// being carried out.
		assertTrue(new WebTestSupport.Client().call("/sysadmin/AddTemplate.pfm", "classId", tc, "templateName", "x").contains("userid"));
	}

	@Test
	public void aListOverTwoTablesIsRefused() throws Exception {
		// The second table is only defined and never built; a list drawing on both tables is still
		// refused by the field list.
		sa("AddNewTable.pfm", "eglName", TABLE + "b", "cnnName", "b" + U, "describle", "", "alias", TABLE + "b", "tabType", "1");
		String other = sql("select Id from UserTableDefine_sys where DbTableName=?", TABLE + "b");
		sa("AddNewTableField.pfm", "tableId", other, "eglFieldName", "n", "cnFieldName", "n", "fieldType", "int", "fieldLength", "0",
				"precision", "0", "isMayNull", "1", "isSysField", "0", "codeItem", "", "checkStr", "");
		String lc = listClass("tl" + U), list = queryList(lc, "tq" + U);
		sa("CreateListItemByField.pfm", "fieldIds", titleId + "," + sql("select Id from UserTableField_sys where TableId=?", other), "listId", list, "classId", lc);
		assertTrue(sa("UnfixTableFieldList.pfm", "listId", list, "sequenceId", "1").contains("当前查询列表引用数据库表不能多于一个"));
	}

	// ---- helpers: each makes its object through the admin actions and answers its id

	static String listClass(String name) throws Exception {
		// The add answers with a link back to the manage page with type=add. The id is then read
		// by the name, which U keeps unique.
		assertTrue(sa("AddQueryListClass.pfm", "name", name, "parentId", "0").contains("QueryListClassManage.pfm?type=add"));
		return sql("select Id from QueryListClassDefine_sys where Name=?", name);
	}

	static String queryList(String cls, String name) throws Exception {
		// New lists get a page size of 20, which ModifyQueryList later changes to 15.
		assertTrue(sa("AddQueryList.pfm", "classId", cls, "ListName", name, "memo", "m", "pageSize", "20", "style", "0", "sortFields", "",
				"styleSheet", "", "attachHtml", "", "isShowSequence", "1", "isShowTitleName", "1").contains("新增成功"));
		return sql("select Id from QueryListDefine_sys where ListName=?", name);
	}

	static String addItem(String list, String name, String fieldId) throws Exception {
		// Whatever fieldId is passed, the alias is always TABLE.amount and the class "0". The page
		// is returned to the caller to check.
		return sa("AddListItem.pfm", "listId", list, "classId", "0", "listItemName", name, "fieldId", fieldId, "fieldAlias", TABLE + ".amount",
				"formControl", "0", "url", "", "linkTarget", "", "roleId", "", "linkRoleId", "", "noWrap", "1", "showZeroValue", "1", "statMethod", "1");
	}

	static String templateClass(String name) throws Exception {
		assertTrue(sa("AddTemplateClass.pfm", "name", name, "parentId", "0").contains("TemplateClassManage.pfm?type=add"));
		return sql("select Id from TemplateClassDefine_sys where Name=?", name);
	}

	static String template(String cls, String name) throws Exception {
		// The variable definition carries U, so it differs between runs, and bindMode is 1.
		assertTrue(sa("AddTemplate.pfm", "classId", cls, "templateName", name, "accessMethod", "q", "variableDefine", "v=" + U, "inputParameter", "",
				"cacheTime", "0", "submitTarget", "", "roleId", "", "appName", "", "isNeedLogin", "0", "bindMode", "1").contains("新增成功"));
		return sql("select Temp_Id from TemplateDefine_sys where TemplateName=?", name);
	}

	/** The definition columns of a template, without its id and class. */
	static String templateRow(String id) throws Exception {
		// concat_ws joins the compared columns with '|' into one string per template.
		return sql("select concat_ws('|',TemplateName,AccessMethod,VariableDefine,IsNeedLogin,BindingMode) from TemplateDefine_sys where Temp_Id=?", id);
	}

	static String actions(String id) throws Exception {
		// Each action contributes its type followed by its class, and the actions are joined with
		// commas.
		return sql("select group_concat(concat(Action_Type,Class)) from TemplateActionDefine_sys where Temp_Id=?", id);
	}

	/** The definition columns of a query list and its items, without its id and class. */
	static String listRow(String id) throws Exception {
		// The items are joined in ListFieldId order, so a copy or import must also keep the order
		// of its items.
		return sql("select concat_ws('|',ListName,PageSize,Memo,(select group_concat(concat(Field_Id,FieldAlias,ListItemName,DisplayOrder)"
				+ " order by ListFieldId) from ListItemDefine_sys i where i.List_Id=l.Id)) from QueryListDefine_sys l where Id=?", id);
	}

	/** The application folder (AppSubDir) under the web root, where the engine's pages live. */
	static File appFolder() {
		// The folder is found with the same basedir default that removeImportSource uses, and
		// mkdirs makes it if missing.
		File app = new File(System.getProperty("basedir", "..") + "/src/main/webapp/engine");
		app.mkdirs();
		return app;
	}

	static String sa(String action, String... params) throws Exception {
		// Every action is posted under /sysadmin/ with the params as name/value pairs, and the
		// page text is returned.
		return admin.call("/sysadmin/" + action, params);
	}

}
