/*
 * Drives the engine's JSP pages end to end over HTTP. Class setup defines a business table through
 * the admin actions, builds it, and adds a template class and a query-list class. Each test then
 * defines and compiles its own templates and inserts rows with sql(). It calls the pages through a
 * fresh WebTestSupport.Client or an HtmlUnit browser and checks both the answers and the database.
 * All tests share the one table and tell their rows apart by name prefixes carrying SFX. A
 * template is made by AddTemplate, SaveTemplateDefine and SaveTemplateContent in that order, then
 * compiled with GenerateSystem.
 */
package net.gartania.engine.pages;

import static net.sylaria.core.WebTestSupport.sql;
import static net.sylaria.core.WebTestSupport.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import com.lowagie.text.Document;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfWriter;
import com.lowagie.text.pdf.TextField;
import com.lowagie.text.pdf.PRStream;
import net.sylaria.core.WebTestSupport;

import org.htmlunit.CollectingAlertHandler;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlTextArea;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's pages (/engine/*.jsp) over HTTP, on a business table and templates that the test
 * defines and compiles through the admin actions.
 */
public class EnginePagesTest {

	/**
	 * The current milliseconds modulo 10^8, written in base 36, give a suffix of at most six
	 * characters (36^6 exceeds 10^8). It keeps table, template and row names of different runs
	 * apart.
	 */
	static final String SFX = Long.toString(System.currentTimeMillis() % 100000000L, 36);
	/**
	 * The shared admin client; defineTable logs it on, and the admin actions of this class then go
	 * through it.
	 */
	public static WebTestSupport.Client admin = new WebTestSupport.Client();
	static String tab = "t8" + SFX;
	/**
	 * Field ids read back from UserTableField_sys. They are set once in defineTable and passed to
	 * line() when templates are built.
	 */
	static int tableId, classId, listClassId, idF, nameF, numF, photoF, codeF, priceF, dayF, kindF;

	@BeforeClass
	public static void defineTable() throws Exception {
		// The logon must come first, because every later admin action needs the admin session.
		admin.logonAdmin();
		tableId = newTable(tab);
		// Id is a system field (sys "1") with the addone rule, and Code carries the guid rule. The
		// add-rules test sees these fill max(Id)+1 and a 32 to 36 character hex key.
		idF = field(tableId, "Id", "int", "0", "1", "addone");
		nameF = field(tableId, "Name", "varchar", "50", "0", "");
		numF = field(tableId, "Num", "int", "0", "0", "");
		photoF = field(tableId, "Photo", "blob", "0", "0", "");
		codeF = field(tableId, "Code", "varchar", "50", "0", "guid");
		priceF = field(tableId, "Price", "float", "10", "0", "");
		dayF = field(tableId, "Day", "date", "0", "0", "");
		kindF = field(tableId, "Kind", "varchar", "50", "0", "");
		// The table must be built before any template refers to its fields.
		classId = buildWithClass(tableId, tab);
		admin.call("/sysadmin/AddQueryListClass.pfm", "name", "l" + tab, "parentId", "0");
		// max(Id) takes the newest list class with that name if more than one exists.
		listClassId = Integer.parseInt(sql("select max(Id) from QueryListClassDefine_sys where Name='l" + tab + "'"));
	}

	/** Builds the table, refreshes the engine's alias cache and adds the template class c<table>; answers the class id. */
	public static int buildWithClass(int tableId, String tab) throws Exception {
		// The build must report its success text before the definitions are refreshed and the
		// class is added. Templates compiled later resolve this table's fields.
		assertTrue(admin.call("/sysadmin/BuildTable.pfm", "tableId", "" + tableId).contains("业务表生成成功"));
		admin.call("/sysadmin/RefreshDefineInSession.pfm", (String[]) null);
		admin.call("/sysadmin/AddTemplateClass.pfm", "name", "c" + tab, "parentId", "0");
		// The newest class with the name is taken, as for the list class.
		return Integer.parseInt(sql("select max(Id) from TemplateClassDefine_sys where Name='c" + tab + "'"));
	}

	/** A business table whose alias is its name. */
	public static int newTable(String name) throws Exception {
		// The name serves as English name, Chinese name and alias, so fields are addressed as
		// <name>.<field>.
		admin.call("/sysadmin/AddNewTable.pfm", "eglName", name, "cnnName", name, "describle", "", "alias", name, "tabType", "1");
		return Integer.parseInt(sql("select Id from UserTableDefine_sys where DbTableName='" + name + "'"));
	}

	public static int field(int tableId, String name, String type, String len, String sys, String rule) throws Exception {
		// A system field is sent as not nullable, and every other field as nullable.
		admin.call("/sysadmin/AddNewTableField.pfm", "tableId", "" + tableId, "cnFieldName", name, "eglFieldName", name,
				"fieldType", type, "fieldLength", len, "precision", "0", "isMayNull", "1".equals(sys) ? "0" : "1",
				"isSysField", sys, "codeItem", "", "checkStr", rule);
		return Integer.parseInt(sql("select Id from UserTableField_sys where TableId=" + tableId + " and FieldName='" + name + "'"));
	}

	/** One template field line of SaveTemplateDefine: field, field id, control name, type, operator, use method. */
	static String line(String field, int fieldId, String ctrl, String type, String op, char use) {
		// Uses the shared table's alias, with no add-page source.
		return line(tab + "." + field, fieldId, ctrl, type, op, use, "", 0);
	}

	/** The same with the full field alias and the add page's value source (add alias, its field id). */
	public static String line(String alias, int fieldId, String ctrl, String type, String op, char use, String add, int addId) {
		// Empty slots stay as empty columns, and tests patch fixed spots by string replace.
		// Example: line("Name", 5, "fName", "text", "", '2') on table t8x gives
		// 0,t8x.Name,fName,5,fName,text,,,2,,0,0,,,0,0, plus CRLF. In that text ",,0,0,," occurs
		// once and the ending ",0,CRLF" can be rewritten.
		return "0," + alias + "," + ctrl + "," + fieldId + "," + ctrl + "," + type + "," + op + ",," + use + ",,0,0,," + add
				+ "," + addId + ",0,\r\n";
	}

	/** Defines a template (AddTemplate, SaveTemplateDefine, SaveTemplateContent) and answers its id; method "eb": edit, binding mode. */
	static int template(String method, String lines, String body) throws Exception {
		// "NONE" stands for a template without components.
		return template(method, lines, body, "NONE");
	}

	/** The same with components: blocks of [name], id, mark, attributes separated by blank lines. */
	static int template(String method, String lines, String body, String components) throws Exception {
		return template(classId, method, "", lines, body, components);
	}

	/** 同上，建在给定的模板分类中，带变量定义。 */
	public static int template(int classId, String method, String variables, String lines, String body, String components) throws Exception {
		// The random part lets one test define several templates with the same method.
		String name = "tp" + method + SFX + Math.round(Math.random() * 1e6);
		// accessMethod gets only the method's first letter. A method ending in b also sends
		// bindMode=true; otherwise a "-" parameter is sent in its place.
		admin.call("/sysadmin/AddTemplate.pfm", "classId", "" + classId, "templateName", name, "accessMethod", method.substring(0, 1),
				"variableDefine", variables, "inputParameter", "", "cacheTime", "0", "submitTarget", "", "roleId", "",
				"appName", "", "isNeedLogin", "0", method.endsWith("b") ? "bindMode" : "-", "true");
		int id = Integer.parseInt(sql("select Temp_Id from TemplateDefine_sys where TemplateName='" + name + "'"));
		// Field lines go only under [add]; the [update] and [delete] sections stay empty.
		admin.call("/sysadmin/SaveTemplateDefine.pfm", "temp_Id", "" + id, "fieldDefine",
				"[add]\r\n" + lines + "[update]\r\n[delete]\r\n", "componentValues", components);
		// The body is wrapped in a page whose title is the template name.
		admin.call("/sysadmin/SaveTemplateContent.pfm", "temp_Id", "" + id, "templateContent",
				"<html><head><title>" + name + "</title></head><body>" + body + "</body></html>", "permission", "");
		return id;
	}

	static String editForm() {
		// The dataFld attributes mark the inputs that the template fields fId, fName and fNum
		// fill.
		return "<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\">"
				+ "<input name=\"fNum\" dataFld=\"x\"></form>";
	}

	static int editTemplate() throws Exception {
		// Id is hidden and Name and Num are text, all with use method 2. The success text is
		// asserted, so a failed compile stops the calling test here.
		int id = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2')
				+ line("Num", numF, "fNum", "text", "", '2'), editForm());
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + id).contains("模板系统生成成功"));
		return id;
	}

	/** A query list of Id, Name, Num, a delete link and a check box (two rows a page) bound to a new query template with a Name filter. */
	static int queryTemplate() throws Exception {
		String name = "ql" + SFX + Math.round(Math.random() * 1e6);
		// pageSize 2 with sorting on Id is what spreads five rows over three pages in
		// queryListPagesAndFilters.
		admin.call("/sysadmin/AddQueryList.pfm", "classId", "" + listClassId, "ListName", name, "memo", "", "pageSize", "2",
				"paginationId", "0", "sortFields", tab + ".Id", "style", "1", "styleSheet", "", "attachHtml", "",
				"isShowSequence", "0", "isShowTitleName", "1");
		String list = sql("select Id from QueryListDefine_sys where ListName='" + name + "'");
		// Items 0 to 2 show Id, Name and Num. Item 3 (Del) is a link whose url is the delete mark,
		// and item 4 is a check box (formControl 2). Both of these are bound to Id.
		int[] ids = { idF, nameF, numF, idF, idF };
		String[] names = { "Id", "Name", "Num", "Id", "Id" }, titles = { "Id", "Name", "Num", "Del", "#####" };
		for (int i = 0; i < 5; i++)
			admin.call("/sysadmin/AddListItem.pfm", "listId", list, "classId", "" + listClassId, "listItemName", titles[i],
					"fieldId", "" + ids[i], "fieldAlias", tab + "." + names[i], "formControl", i == 4 ? "2" : "0",
					"url", i == 3 ? "<%$del:$%>" : "", "linkTarget", "", "roleId", "", "linkRoleId", "", "noWrap", "0",
					"showZeroValue", "1", "statMethod", "0");
		admin.call("/sysadmin/AddListLinkItem.pfm", "listId", list, "classId", "" + listClassId, "listFieldId", "4",
				"listParamName", "Id", "paraType", "0", "fieldId", "" + idF, "fieldAlias", tab + ".Id");
		// The query template has one Name field with operator like and use method 3 on control
		// qName. SetTemplateQueryList must attach the list before the compile.
		int t = template("q", line("Name", nameF, "qName", "text", "like", '3'), "<form><input name=\"qName\" dataFld=\"x\"></form>");
		admin.call("/sysadmin/SetTemplateQueryList.pfm", "temp_Id", "" + t, "list_Id", list);
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
		return t;
	}

	static void insert(String name, int num) throws Exception {
		// The next Id is max(Id)+1, or 1 on an empty table. The name is pasted between single
		// quotes, so names passed here must not contain one.
		sql("insert into " + tab + " (Id,Name,Num) select ifnull(max(Id),0)+1,'" + name + "'," + num + " from " + tab);
	}

	@Test
	public void editTemplateAddsAndModifiesRecords() throws Exception {
		int t = editTemplate();
		WebTestSupport.Client user = new WebTestSupport.Client();
		// A fresh client that never logged on shows that the compiled page opens without a login
		// (isNeedLogin 0).
		String form = user.call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null);
		assertTrue(form, form.contains("action=\"postdata.jsp\"") && form.contains("name=\"action_Type\" value=\"0\""));
		// Two adds with an empty fId; each answer must carry the submit success text.
		for (String n : new String[] { "one" + SFX, "two" + SFX })
			assertTrue(user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "0", "fId", "", "fName", n,
					"fNum", "5").contains("成功提交数据"));
		String id = sql("select Id from " + tab + " where Name='one" + SFX + "'");
		// edittype=1 with querystring <alias>.Id=<id> opens the record for change, with its name
		// filled in.
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id, (String[]) null)
				.contains("value=\"one" + SFX + "\""));
		// action_Type 1 updates the record named by fId.
		user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "1", "fId", id, "fName", "uno" + SFX, "fNum", "6");
		assertEquals("uno" + SFX + ",6", sql("select concat(Name,',',Num) from " + tab + " where Id=" + id));
		// The other row keeps Num 5, so the update touched only one record.
		assertEquals("5", sql("select Num from " + tab + " where Name='two" + SFX + "'"));
	}

	@Test
	public void queryListPagesAndFilters() throws Exception {
		int t = queryTemplate();
		// Inserts g1 to g5 with Num 1 to 5; the like filter on the bare prefix matches all five.
		for (int i = 1; i <= 5; i++)
			insert("g" + SFX + i, i);
		WebTestSupport.Client user = new WebTestSupport.Client();
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null).contains("action=\"systemquery.jsp\""));
		// At two rows a page sorted by Id, page 1 holds g1 and g2, and the footer reports 3 pages
		// (5 rows / 2, rounded up).
		String page1 = user.call("/engine/systemquery.jsp", "temp_Id", "" + t, "qName", "g" + SFX);
		assertTrue(page1, page1.contains(">g" + SFX + "1<") && page1.contains(">g" + SFX + "2<") && !page1.contains(">g" + SFX + "3<")
				&& page1.contains("共&nbsp;3&nbsp;页"));
		// Page 3 holds only the fifth row.
		String page3 = user.call("/engine/systemquery.jsp", "temp_Id", "" + t, "qName", "g" + SFX, "currentPage", "3");
		assertTrue(page3, page3.contains(">g" + SFX + "5<") && !page3.contains(">g" + SFX + "1<"));
		// The longer value matches a single row, so the list fits on one page.
		String one = user.call("/engine/systemquery.jsp", "temp_Id", "" + t, "qName", "g" + SFX + "4");
		assertTrue(one, one.contains(">g" + SFX + "4<") && !one.contains(">g" + SFX + "1<") && one.contains("共&nbsp;1&nbsp;页"));
	}

	@Test
	public void viewTemplateShowsOneRecord() throws Exception {
		// Use method 1 only shows values. The two spans fill in between the brackets, so the page
		// must read [v<SFX>|42].
		int t = template("v", line("Name", nameF, "vName", "", "", '1') + line("Num", numF, "vNum", "", "", '1'),
				"[<span name=\"vName\" dataFld=\"x\"></span>|<span name=\"vNum\" dataFld=\"x\"></span>]");
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
		insert("v" + SFX, 42);
		String id = sql("select Id from " + tab + " where Name='v" + SFX + "'");
		String page = new WebTestSupport.Client().call("/engine/gettemplate.jsp?temp_Id=" + t + "&querystring=" + tab + ".Id=" + id,
				(String[]) null);
		assertTrue(page, page.contains("[v" + SFX + "|42]"));
	}

	@Test
	public void deletesOneLineAndSeveralRecords() throws Exception {
		int t = queryTemplate();
		for (int i = 1; i <= 3; i++)
			insert("d" + SFX + i, i);
		// Ids in insertion order; the first is deleted alone and the other two together.
		List ids = rows("select Id from " + tab + " where Name like 'd" + SFX + "%' order by Id");
		WebTestSupport.Client user = new WebTestSupport.Client();
		String list = user.call("/engine/systemquery.jsp", "temp_Id", "" + t, "qName", "d" + SFX);
		// The list renders a deleteLine call for the first row's Id, with its quotes encoded as
		// &#39;, and del_ check boxes.
		assertTrue(list, list.contains("deleteLine(3,&#39;frmDelByJob&#39;,&#39;" + ids.get(0) + "&#39;") && list.contains("del_"));
		// The delete pages are called with the list page as referer, as a browser coming from the
		// list would send.
		user.referer = "/engine/systemquery.jsp";
		// fieldAlias 3 and 4 match the positions of the Del link item and the check box item in
		// the query list.
		user.call("/engine/deletelinedata.jsp", "temp_Id", "" + t, "fieldAlias", "3", "ids", (String) ids.get(0));
		assertEquals(2, rows("select Id from " + tab + " where Name like 'd" + SFX + "%'").size());
		// deletebyquery takes a comma-separated id list and removes the remaining two rows.
		user.call("/engine/deletebyquery.jsp", "temp_Id", "" + t, "fieldAlias", "4", "ids", ids.get(1) + "," + ids.get(2));
		assertEquals(0, rows("select Id from " + tab + " where Name like 'd" + SFX + "%'").size());
	}

	@Test
	public void mixedTemplateSavesMainRecordAndDetailRows() throws Exception {
		// A detail table whose MainId holds the main record's Id.
		String det = "t8d" + SFX;
		int dt = newTable(det);
		int dId = field(dt, "Id", "int", "0", "1", "addone"), dMain = field(dt, "MainId", "int", "0", "0", "");
		int dItem = field(dt, "Item", "varchar", "50", "0", "");
		admin.call("/sysadmin/BuildTable.pfm", "tableId", "" + dt);
		admin.call("/sysadmin/RefreshDefineInSession.pfm", (String[]) null);
		// The detail's MainId takes its add-page value from tab.Id, which is how a new detail row
		// receives the main record's key.
		int t = template("m", line(tab + ".Id", idF, "mId", "hidden", "", '2', tab + ".Id", idF)
				+ line(tab + ".Name", nameF, "mName", "text", "", '2', tab + ".Name", nameF)
				+ line(det + ".Id", dId, "dId", "hidden", "", '2', "", 0)
				+ line(det + ".MainId", dMain, "dMain", "hidden", "", '2', tab + ".Id", idF)
				+ line(det + ".Item", dItem, "dItem", "text", "", '2', "", 0),
				"<form><input type=\"hidden\" name=\"mId\" dataFld=\"x\"><input name=\"mName\" dataFld=\"x\">"
						+ "<input type=\"hidden\" name=\"dId\" dataFld=\"x\"><input type=\"hidden\" name=\"dMain\" dataFld=\"x\">"
						+ "<input name=\"dItem\" dataFld=\"x\"></form>");
		// For a mixed template, GenerateSystem answers the table-information form (strTableInfo)
		// rather than the success text. CompileEdit_MixedTemplate then finishes the compile, with
		// tab on action 1 and the detail table on action 0.
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("strTableInfo"));
		assertTrue(admin.call("/sysadmin/CompileEdit_MixedTemplate.pfm", "temp_Id", "" + t, "isOuterJoin", "false",
				"tableActionValue", tab + ",1\r\n" + det + ",0").contains("模板系统生成成功"));
		insert("m" + SFX, 1);
		String id = sql("select Id from " + tab + " where Name='m" + SFX + "'");
		WebTestSupport.Client user = new WebTestSupport.Client();
		String form = user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&querystring=" + tab + ".Id=" + id, (String[]) null);
		// The form opens with the main record's name, MainId filled with its Id, and the detail
		// action field at 0.
		assertTrue(form, form.contains("name=\"mName\" value=\"m" + SFX + "\"") && form.contains("name=\"dMain\" value=\"" + id + "\"")
				&& form.contains("name=\"action_" + det + "_user\" value=\"0\""));
		// Each post updates the main record (action 1) and adds one detail row (action 0). Two
		// posts therefore rename the main record and leave items i1 and i2.
		for (String item : new String[] { "i1", "i2" })
			assertTrue(user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "0", "mId", id, "mName", "n" + SFX,
					"dId", "", "dMain", id, "dItem", item, "action_" + tab + "_user", "1", "action_" + det + "_user", "0")
					.contains("成功提交数据"));
		assertEquals("n" + SFX, sql("select Name from " + tab + " where Id=" + id));
		assertEquals("[i1, i2]", rows("select Item from " + det + " where MainId=" + id + " order by Id").toString());
	}

	@Test
	public void uploadsShowsAndRemovesAttachments() throws Exception {
		WebTestSupport.Client user = new WebTestSupport.Client();
		// One attach component: attachments are related through tab.Id, stored by method 1 and
		// kept in Attachment_User under this table's id.
		int t = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2'),
				"<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\"></form>"
						+ "<button name=\"att\"><%C_att%></button>", "[att]\r\nattach\r\natt\r\n{\"relation\":\"" + tab
						+ ".Id\",\"method\":\"1\",\"attachUrl\":\"/engine/\",\"saveMethod\":\"1\",\"tableId\":\"" + tableId
						+ "\",\"attachmentTable\":\"Attachment_User\"}");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t);
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null).contains("action=\"uploadfile.jsp\""));
		// The upload answer holds a script line list = "..." naming the stored files; it is posted
		// later as txt_att.
		String up = user.upload("/engine/uploadfile.jsp", "file_0_att", "a.txt", "hello".getBytes(), "upFileURLdefine", "/engine/",
				"clallwin", "parent", "componentName", "att", "remainCount", "5");
		// The offset 8 skips the text list = and its opening quote. The value ends at the next
		// quote, and its escaped \r\n pairs become real line breaks.
		String list = up.substring(up.indexOf("list = \"") + 8);
		list = list.substring(0, list.indexOf('"')).replace("\\r\\n", "\r\n");
		user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "0", "fId", "", "fName", "a" + SFX, "txt_att", list);
		String id = sql("select Id from " + tab + " where Name='a" + SFX + "'");
		// The attachment row saved with the record carries the SeqId that the show pages take.
		String seq = sql("select SeqId from Attachment_User where Id=" + id + " and TableId=" + tableId);
		String q = "?id=" + id + "&tid=" + tableId + "&seq=" + seq;
		// The JSP page and the .show mapping must both answer the uploaded bytes.
		assertEquals("hello", user.call("/engine/showblobfield.jsp" + q, (String[]) null));
		assertEquals("hello", user.call("/showblofield.show" + q, (String[]) null));
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id, (String[]) null)
				.contains(">a.txt</option>"));
		// Saving with an empty txt_att and the old SeqId in oriSeqIds_att removes the attachment
		// row.
		user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "1", "fId", id, "fName", "a" + SFX, "txt_att", "",
				"oriSeqIds_att", seq);
		assertNull(sql("select SeqId from Attachment_User where Id=" + id + " and TableId=" + tableId));
		// an upload not yet saved is removed from the upload folder
		up = user.upload("/engine/uploadfile.jsp", "file_0_att", "b.txt", "bye".getBytes(), "upFileURLdefine", "/engine/",
				"clallwin", "parent", "componentName", "att");
		// The stored name begins after the /engine/ that follows list = (8 characters on) and ends
		// with .txt before the comma.
		String name = up.substring(up.indexOf("/engine/", up.indexOf("list = ")) + 8, up.indexOf(".txt,") + 4);
		File webapp = new File(System.getProperty("basedir", ".."), "src/main/webapp/engine");
		// An unsaved upload sits in the webapp's engine folder under a smartcms_ prefix until
		// removeuploadfile deletes it.
		assertTrue(new File(webapp, "smartcms_" + name).exists());
		user.call("/engine/removeuploadfile.jsp", "upFileURLdefine", "/engine/", "fileName", name, "componentName", "att");
		assertFalse(new File(webapp, "smartcms_" + name).exists());
		// a file field saved into a blob column and shown back; the office documents of the record's Code (a data list unit of title and size)
		admin.call("/sysadmin/AddHtmlUnit.pfm", "type", "1", "classId", "1", "unitName", "hu" + SFX, "unitContent",
				"<table><%Do While%><tr><td><%F_1%></td><td><%F_2%></td></tr><%Loop%></table>", "description", "");
		String unit = sql("select Id from HtmlUnit_sys where UnitName='hu" + SFX + "'");
		admin.call("/sysadmin/CompileHtmlUnit.pfm", "id", unit);
		// Photo is a file field saved into the blob column. Code is hidden and serves as the
		// office component's mguid, and listView 1;2 shows the unit's two columns.
		int t2 = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2')
				+ line("Photo", photoF, "fPhoto", "file", "", '2') + line("Code", codeF, "fCode", "hidden", "", '2'),
				"<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\"><input type=\"file\" name=\"fPhoto\" "
						+ "dataFld=\"x\"><input type=\"hidden\" name=\"fCode\" dataFld=\"x\"><button name=\"off\"><%C_off%></button></form>",
				"[off]\r\noffice\r\noff\r\n{\"mguid\":\"fCode\",\"method\":\"0\",\"listView\":\"1;2\",\"unitId\":\"" + unit + "\"}");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t2);
		// A multipart post carries the file with the other form fields, so the add stores the blob
		// in one request.
		user.upload("/engine/postdata.jsp", "fPhoto", "p.txt", "photo".getBytes(), "temp_Id", "" + t2, "action_Type", "0", "fId", "",
				"fName", "p" + SFX, "fCode", "pg" + SFX);
		id = sql("select Id from " + tab + " where Name='p" + SFX + "'");
		q = "?fieldalias=" + tab + ".Photo&querystring=" + tab + ".Id=" + id;
		assertEquals("photo", user.call("/engine/showbinarycontent.jsp" + q, (String[]) null));
		assertEquals("photo", user.call("/showbinarycontent.show" + q, (String[]) null));
		// The office document is uploaded under pguid equal to the record's Code value, which ties
		// it to the record.
		admin.upload("/engine/office/showupload.jsp?pguid=pg" + SFX + "&tid=" + t2, "upfile", "o" + SFX + ".txt", "office text".getBytes());
		// The edit page offers a 显示 link to the blob and a link named after the office file.
		// Clicking each must return its bytes.
		HtmlPage edit = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t2 + "&edittype=1&querystring=" + tab + ".Id=" + id));
		assertEquals("photo", ((HtmlElement) edit.getFirstByXPath("//a[text()='显示']")).click().getWebResponse().getContentAsString());
		assertEquals("office text", ((HtmlElement) edit.getFirstByXPath("//a[text()='o" + SFX + ".txt']")).click().getWebResponse().getContentAsString());
		// a one-shot file of the application folder's temp directory
		for (String page : new String[] { "/engine/showfilecontent.jsp", "/showfilecontent.show" }) {
			// The fn parameter omits the leading underscore that the file name on disk carries.
			File f = new File(webapp, "temp/_" + SFX + ".png");
			f.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(f);
			out.write("png".getBytes());
			out.close();
			assertEquals("png", user.call(page + "?fn=" + SFX + ".png", (String[]) null));
			// Polls for up to 50 × 20 ms = 1 second for the deletion.
			for (int i = 0; i < 50 && f.exists(); i++)
				Thread.sleep(20); // deleted once the answer is sent
			assertFalse(f.exists());
		}
	}

	@Test
	public void dataBindingXmlAndUniqueCheck() throws Exception {
		int t = editTemplate();
		insert("u" + SFX, 3);
		String id = sql("select Id from " + tab + " where Name='u" + SFX + "'");
		WebTestSupport.Client user = new WebTestSupport.Client();
		// getresult.jsp answers the record as XML, with elements named <alias>_<field>.
		String xml = user.call("/engine/getresult.jsp?temp_Id=" + t + "&querystring=" + tab + ".Id=" + id, (String[]) null);
		assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<" + tab + "_Name>u" + SFX + "</" + tab + "_Name><" + tab + "_Num>3<"));
		// The id of the fName template field, which uniquecheck.jsp takes as fid.
		String fid = sql("select Id from TemplateFieldDefine_sys where Temp_Id=" + t + " and FormCtrlName='fName'");
		// An existing name answers the duplicate message, and a new name answers an empty body.
		assertEquals("存在相同的数据记录", user.call("/engine/uniquecheck.jsp?tid=" + t + "&fid=" + fid + "&v=u" + SFX, (String[]) null).trim());
		assertEquals("", user.call("/engine/uniquecheck.jsp?tid=" + t + "&fid=" + fid + "&v=new" + SFX, (String[]) null).trim());
	}

	@Test
	public void uniqueCheckOfNumberFields() throws Exception {
		// Num (int) and Price (float) are checked on their own columns.
		int t = template("e", line("Num", numF, "fNum", "text", "", '2') + line("Price", priceF, "fPrice", "text", "", '2'), editForm());
		insert("n" + SFX, 7014);
		sql("update " + tab + " set Price=2.5 where Name='n" + SFX + "'");
		String q = "/engine/uniquecheck.jsp?tid=" + t + "&fid=", f = "select Id from TemplateFieldDefine_sys where Temp_Id=" + t + " and FormCtrlName=?";
		WebTestSupport.Client user = new WebTestSupport.Client();
		// Numbers are matched by value for int and float fields. Non-numeric text for the float
		// field answers an invalid-number message instead of a lookup.
		assertEquals("存在相同的数据记录", user.call(q + sql(f, "fNum") + "&v=7014", (String[]) null).trim());
		assertEquals("存在相同的数据记录", user.call(q + sql(f, "fPrice") + "&v=2.5", (String[]) null).trim());
		assertEquals("非法的数值类型数据", user.call(q + sql(f, "fPrice") + "&v=abc", (String[]) null).trim());
	}

	@Test
	public void pdfOfARecordFillsTheFormFields() throws Exception {
		int t = editTemplate();
		insert("pdf" + SFX, 8);
		String id = sql("select Id from " + tab + " where Name='pdf" + SFX + "'");
		// showpdffile.jsp reads template/<id>.pdf under the webapp. The test writes a one-page
		// form whose single text field is named after the fName control.
		File form = new File(System.getProperty("basedir", "..") + "/src/main/webapp/engine/template/" + t + ".pdf");
		form.getParentFile().mkdirs();
		Document doc = new Document();
		PdfWriter writer = PdfWriter.getInstance(doc, new FileOutputStream(form));
		doc.open();
		writer.addAnnotation(new TextField(writer, new Rectangle(50, 700, 300, 730), "fName").getTextField());
		// The paragraph gives the document a page; iText refuses to close a document that has
		// none.
		doc.add(new Paragraph(" "));
		doc.close();
		try {
			WebTestSupport.Client user = new WebTestSupport.Client();
			String pdf = user.call("/engine/showpdffile.jsp?temp_Id=" + t + "&querystring=" + tab + ".Id=" + id, (String[]) null);
			assertEquals("application/pdf", user.type);
			// the flattened field draws the record's value in the CJK font (two bytes a character)
			PdfReader reader = new PdfReader(pdf.getBytes("ISO-8859-1"));
			String drawn = "";
			// Concatenates the bytes of every stream object. The record's name must appear as
			// UTF-16BE, two bytes a character, as the CJK font draws it.
			for (int i = 1; i < reader.getXrefSize(); i++)
				if (reader.getPdfObject(i) instanceof PRStream)
					drawn += new String(PdfReader.getStreamBytes((PRStream) reader.getPdfObject(i)), "ISO-8859-1");
			assertTrue(drawn.contains(new String(("pdf" + SFX).getBytes("UTF-16BE"), "ISO-8859-1")));
		} finally {
			// The form file is removed even when an assertion fails.
			form.delete();
		}
	}

	@Test
	public void addRulesFillKeysAndValidationRefusesWrongValues() throws Exception {
		// Appending $10(o) to the last slot of Name's line gives it a rule. The compiled form then
		// calls uniquecheck on Name and isNumber on Num.
		int t = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Code", codeF, "fCode", "hidden", "", '2')
				+ line("Name", nameF, "fName", "text", "", '2').replace(",\r\n", ",$10(o)\r\n")
				+ line("Num", numF, "fNum", "text", "", '2'), "<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\">"
				+ "<input type=\"hidden\" name=\"fCode\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\">"
				+ "<input name=\"fNum\" dataFld=\"x\"></form>");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t);
		WebTestSupport.Client user = new WebTestSupport.Client();
		String form = user.call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null);
		assertTrue(form, form.contains("isNumber(\"fNum\",document.frm_Edit_" + t + ".fNum") && form.contains("uniquecheck(__o, " + t + ", "));
		// The largest Id before the add, so the addone rule's result can be predicted.
		String max = sql("select ifnull(max(Id),0) from " + tab);
		assertTrue(user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "0", "fId", "", "fCode", "", "fName",
				"r" + SFX, "fNum", "1").contains("成功提交数据"));
		// The addone rule gave the new row the previous max plus one.
		assertEquals(Integer.parseInt(max) + 1, Integer.parseInt(sql("select Id from " + tab + " where Name='r" + SFX + "'")));
		// The guid rule filled Code with 32 to 36 hex digits and dashes.
		assertTrue(sql("select Code from " + tab + " where Name='r" + SFX + "'").matches("[0-9a-fA-F-]{32,36}"));
		// abc for the int field is refused with a type error naming the control, and no row is
		// written.
		assertTrue(user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "0", "fId", "", "fCode", "", "fName",
				"w" + SFX, "fNum", "abc").contains("[fNum]数据类型错误，数据为：abc"));
		assertNull(sql("select Id from " + tab + " where Name='w" + SFX + "'"));
	}

	@Test
	public void loginAndChangePasswordThroughProcedure() throws Exception {
		insert("l" + SFX, 0);
		// Code is used as the password column, starting as pw1.
		sql("update " + tab + " set Code='pw1' where Name='l" + SFX + "'");
		// The login component reads table tab, with Name as login id and Code as password, and
		// goes to message.jsp on success.
		int login = template("v", "", "<button name=\"lg\"><%C_lg%></button>", "[lg]\r\nlogin\r\nlg\r\n{\"tableName\":\"" + tab
				+ "\",\"loginId\":\"Name\",\"password\":\"Code\",\"success\":\"/engine/message.jsp\"}");
		int chpwd = template("v", "", "<button name=\"cp\"><%C_cp%></button>", "[cp]\r\nchpwd\r\ncp\r\n{\"loginTable\":\"" + tab
				+ "\",\"loginId\":\"Name\",\"password\":\"Code\"}");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + login);
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + chpwd);
		WebTestSupport.Client user = new WebTestSupport.Client();
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + login, (String[]) null).contains("action=\"/engine/procedure.jsp\""));
		String back = "/engine/gettemplate.jsp?temp_Id=" + login;
		// A wrong password answers the password-error message.
		assertTrue(user.call("/engine/procedure.jsp", "temp_Id", "" + login, "userName", "l" + SFX, "password", "bad", "url", back)
				.contains("密码错误"));
		// This login must come before the password change, which acts on the user logged in on the
		// same client.
		user.call("/engine/procedure.jsp", "temp_Id", "" + login, "userName", "l" + SFX, "password", "pw1", "url", back);
		back = "/engine/gettemplate.jsp?temp_Id=" + chpwd;
		assertTrue(user.call(back, (String[]) null).contains("name=\"oldPassword\""));
		// The change checks oldPassword against the stored pw1 and writes pw2 once the
		// confirmation matches.
		assertTrue(user.call("/engine/procedure.jsp", "temp_Id", "" + chpwd, "oldPassword", "pw1", "password", "pw2",
				"confirmPassword", "pw2", "url", back).contains("成功修改密码"));
		assertEquals("pw2", sql("select Code from " + tab + " where Name='l" + SFX + "'"));
	}

	@Test
	public void simpleDataListShowsRecordTitles() throws Exception {
		// The name holds double quotes and a literal $1, so the title attribute must show the
		// quotes as &quot; and the $1 unchanged.
		insert("Say \"s" + SFX + "\" $1", 7);
		int t = template("v", "", "<button name=\"sl\"><%C_sl%></button>", "[sl]\r\nsList\r\nsl\r\n{\"tableName\":\"" + tab
				+ "\",\"fieldList\":\"Name\",\"filter\":\"Num=7\",\"showPage\":\"show.jsp\",\"parameter\":\"n=<$Name$>\"}");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t);
		String page = new WebTestSupport.Client().call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null);
		assertTrue(page, page.contains("title=\"Say &quot;s" + SFX + "&quot; $1\""));

		// two records a page, a query part with its button only: 下一页 shows the third record
		for (String n : new String[] { "p1", "p2", "p3" })
			insert(n + SFX, 9);
		// ListParam 2 gives two rows a page sorted by Id, with a query part that has only its
		// button. The third p record appears only after 下一页.
		t = template("v", "", "<button name=\"sl\"><%C_sl%></button>", "[sl]\r\nsList\r\nsl\r\n{\"tableName\":\"" + tab
				+ "\",\"fieldList\":\"Name\",\"filter\":\"Num=9\",\"sortField\":\"Id\",\"ListParam\":\"2\",\"queryField\":\"查询\",\"pagePara\":\"pg\"}");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t);
		HtmlPage first = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t));
		assertFalse(first.asXml(), first.asNormalizedText().contains("p3" + SFX));
		assertTrue(((HtmlPage) first.getAnchorByText("下一页").click()).asNormalizedText().contains("p3" + SFX));
	}

	@Test
	public void ckEditorShowsTheStoredContent() throws Exception {
		// The stored name already contains &lt; and &gt;. In the textarea each & must be escaped
		// again as &amp;, so the editor shows exactly what was stored.
		insert("a &lt;b&gt; c" + SFX, 8);
		String id = sql("select Id from " + tab + " where Name='a &lt;b&gt; c" + SFX + "'");
		int t = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "hidden", "", '2'),
				"<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><button name=\"ck\"><%C_ck%></button></form>",
				"[ck]\r\nckedit\r\nck\r\n{\"saveField\":\"" + tab + ".Name\",\"method\":\"0\"}");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t);
		String page = new WebTestSupport.Client().call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id,
				(String[]) null);
		assertTrue(page, page.contains(">a &amp;lt;b&amp;gt; c" + SFX + "</textarea>"));
	}

	@Test
	public void designerPreviewThroughUrlManageServlet() throws Exception {
		int t = editTemplate();
		// The designer page refers to a preview file template_<id>.htm, which a plain client can
		// fetch with the saved body.
		assertTrue(admin.call("/sysadmin/TemplateDefineMain.pfm", "temp_Id", "" + t).contains("/templatedefine/temp/template_" + t + ".htm"));
		WebTestSupport.Client user = new WebTestSupport.Client();
		assertTrue(user.call("/templatedefine/temp/template_" + t + ".htm", (String[]) null).contains(editForm()));
		// With refresh 1 the preview is rewritten, so the next fetch must show the new body.
		admin.call("/sysadmin/SaveTemplateContent.pfm", "temp_Id", "" + t, "templateContent", "<html><body>p" + SFX + "</body></html>",
				"permission", "", "refresh", "1");
		assertTrue(user.call("/templatedefine/temp/template_" + t + ".htm?a=1", (String[]) null).contains("<body>p" + SFX));
		// Deletes the preview file that the designer wrote under the webapp's sysadmin folder.
		new File(System.getProperty("basedir", ".."), "src/main/webapp/sysadmin/templatedefine/temp/template_" + t + ".htm").delete();
	}

	@Test
	public void missingTemplateShowsTheMessagePage() throws Exception {
		WebTestSupport.Client user = new WebTestSupport.Client();
		for (String page : new String[] { "gettemplate.jsp", "postdata.jsp", "systemquery.jsp" })
			assertTrue(page, user.call("/engine/" + page, "temp_Id", "99999999", "action_Type", "0")
					.contains("<p class=\"message\">当前模板不存在</p>"));
		// getresult.jsp answers the refusal inside a Deny element instead of a page.
		assertTrue(user.call("/engine/getresult.jsp?temp_Id=99999999", (String[]) null).contains("<Deny>当前模板不存在</Deny>"));
	}

	@Test
	public void engineRefusalsAndDeleteOfTheEditForm() throws Exception {
		WebTestSupport.Client user = new WebTestSupport.Client();
		// A template that was defined but never compiled is refused.
		int draft = template("e", "", "");
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + draft, (String[]) null).contains("当前模板未编译"));
		int t = editTemplate();
		insert("x" + SFX, 1);
		String id = sql("select Id from " + tab + " where Name='x" + SFX + "'");
		// A querystring with %20or%201=1 added is refused as an illegal parameter.
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id + "%20or%201=1",
				(String[]) null).contains("非法的参数调用"));
		// No PDF form was written for this template, so the page reports the missing file.
		assertTrue(user.call("/engine/showpdffile.jsp?temp_Id=" + t + "&querystring=" + tab + ".Id=" + id, (String[]) null)
				.contains("PDF模板文件[" + t + ".pdf]不存在"));
		// action_Type 2 deletes the record named by fId, even with the other fields empty.
		assertTrue(user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "2", "fId", id, "fName", "", "fNum", "")
				.contains("成功提交数据"));
		assertNull(sql("select Id from " + tab + " where Id=" + id));
	}

	/** A browser engine with JavaScript that fails on a script error or a linked file answering an error; alerts go to the list. */
	static WebClient browser(List<String> alerts) {
		WebClient web = new WebClient();
		// CSS is turned off; scripts still run, and alerts go into the given list.
		web.getOptions().setCssEnabled(false);
		web.setAlertHandler(new CollectingAlertHandler(alerts));
		return web;
	}

	static String last(List<String> alerts) {
		// Answers an empty string when no alert has come yet.
		return alerts.isEmpty() ? "" : alerts.get(alerts.size() - 1);
	}

	/** The code list common.<alias> (01 Apple, 02 Banana) and the XML file BuildXml.pfm writes of it, which the caller deletes. */
	static File codeList(String alias) throws Exception {
		// A code class c<alias> under the main alias common, then a code named by the alias inside
		// it.
		admin.call("/sysadmin/CodeClassAction.pfm", "actionType", "1", "alias", "common", "className", "c" + alias);
		admin.call("/sysadmin/AddMainCode.pfm", "tableName", "CommonCodeDefine_sys", "alias", "common", "codeName", alias, "codeAlias", alias,
				"classGuid", sql("select Guid from CodeClassDefine_sys where ClassName='c" + alias + "'"));
		String codeId = sql("select Id from CommonCodeDefine_sys where MainAlias='common' and Alias='" + alias + "'");
		// Adds items 01 Apple and 02 Banana, which the tests later see in the assistance list and
		// the menu.
		for (String[] item : new String[][] { { "01", "Apple" }, { "02", "Banana" } })
			admin.call("/sysadmin/CodeMaintain.pfm", "tableName", "CommonCodeItem_sys", "id", codeId, "option", "add", "code", item[0], "itemName", item[1]);
		// BuildXml.pfm writes the code list under engine/assistance as common.<alias>.xml. Both
		// its success text and the file are checked.
		File xml = new File(System.getProperty("basedir", ".."), "src/main/webapp/engine/assistance/common." + alias + ".xml");
		assertTrue(admin.call("/sysadmin/BuildXml.pfm", "aliases", "common." + alias).contains("成功产生代码文件") && xml.exists());
		return xml;
	}

	@Test
	public void compiledFormInABrowserChecksOffersCodesAndSaves() throws Exception {
		String alias = "k" + SFX, form = "<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\">"
				+ "<input name=\"fNum\" dataFld=\"x\"><input name=\"fDay\" dataFld=\"x\"><input name=\"fKind\" dataFld=\"x\"></form>";
		File xml = codeList(alias);
		// The generated XML file is deleted even when the test fails.
		try {
			// Name unique, Num required, Day with its calendar, Kind offering the codes
			int t = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2').replace(",\r\n", ",$10(o)\r\n")
					+ line("Num", numF, "fNum", "text", "", '2').replace(",,0,0,,", ",,1,0,,") + line("Day", dayF, "fDay", "text", "", '2').replace(",,0,0,,", ",$sys.date,0,0,,")
					+ line("Kind", kindF, "fKind", "text", "", '2').replace(",,0,0,,", ",common." + alias + ",0,0,,"), form);
			// Name gets the unique rule, and Num's required flag becomes 1. Day gets $sys.date for
			// its calendar and Kind gets the code list, each in the slot patched by replace.
			assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
			// An existing f2 row lets the unique check be seen failing later.
			insert("f2" + SFX, 1);
			List<String> alerts = new ArrayList<String>();
			HtmlPage page = browser(alerts).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t));
			HtmlElement save = page.getHtmlElementById("button");
			HtmlInput name = page.getElementByName("fName"), num = page.getElementByName("fNum"), kind = page.getElementByName("fKind");
			name.type("f1" + SFX);
			save.click();
			// Num is empty, so the first save alerts that it is required.
			assertEquals("fNum 不能为空", last(alerts));
			// 1 followed by fifty zeros is 51 digits, one more than the 50 integer digits allowed.
			num.type(String.format("1%050d", 0));
			save.click();
			assertEquals("fNum 的整数位数不能超过 50", last(alerts));
			num.setValue("");
			num.type("7");
			name.setValue("");
			name.type("f2" + SFX);
			// The first two alerts are those above. Leaving fName asks uniquecheck.jsp, and Save
			// checks again, so the duplicate is alerted twice.
			save.click(); // leaving the field asks uniquecheck.jsp, Save then stops
			assertEquals("[fName 存在相同的数据记录, fName 存在相同的数据记录]", alerts.subList(2, alerts.size()).toString());
			// Only the pre-inserted f2 row exists, so neither refused save wrote a row.
			assertEquals("1", sql("select count(*) from " + tab + " where Name in ('f1" + SFX + "','f2" + SFX + "')"));
			((HtmlElement) page.getFirstByXPath("//img[contains(@onclick,'calendar(')]")).click();
			((HtmlElement) page.getFirstByXPath("//div[@id='__calendar']/a[text()='15']")).click();
			// Clicking the calendar icon and then day 15 fills fDay with the 15th of the month
			// shown.
			String day = ((HtmlInput) page.getElementByName("fDay")).getValue();
			assertTrue(day, day.matches("\\d{4}-\\d{2}-15"));
			kind.click();
			// Clicking Kind opens the assistance list with both codes; typing Ban narrows it.
			assertEquals("01 Apple\n02 Banana", page.getHtmlElementById("textInputAssistance").asNormalizedText());
			kind.type("Ban");
			((HtmlElement) page.getFirstByXPath("//div[@id='textInputAssistance']/div[text()='02 Banana']")).click();
			// Picking the entry writes the item name, not its code.
			assertEquals("Banana", kind.getValue());
			name.setValue("");
			name.type("f3" + SFX);
			assertTrue(((HtmlPage) save.click()).asNormalizedText().contains("成功提交数据"));
			// Num, the picked date and Banana were saved with the record.
			assertEquals("7," + day + ",Banana", sql("select concat(Num,',',Day,',',Kind) from " + tab + " where Name='f3" + SFX + "'"));
		} finally {
			xml.delete();
		}
	}

	@Test
	public void queryListInABrowserPagesSortsAndSelects() throws Exception {
		int t = queryTemplate();
		for (int i = 1; i <= 3; i++)
			insert("sq" + SFX + i, i);
		HtmlPage page = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t));
		((HtmlInput) page.getElementByName("qName")).type("sq" + SFX);
		// With two rows a page, the query shows the first two matches.
		page = page.getHtmlElementById("button_query_" + t).click();
		assertTrue(page.asNormalizedText().contains("sq" + SFX + "2") && !page.asNormalizedText().contains("sq" + SFX + "3"));
		// The next page holds only the third match.
		page = page.getAnchorByText("下一页").click();
		assertTrue(page.asNormalizedText().contains("sq" + SFX + "3") && !page.asNormalizedText().contains("sq" + SFX + "1"));
		// Clicking the Name header cell once sorts ascending and twice descending. The first page
		// then shows the third row before the second and leaves out the first.
		String byName = "//td[contains(@onclick,\"'" + tab + ".Name'\")]";
		page = ((HtmlElement) page.getFirstByXPath(byName)).click(); // ascending
		page = ((HtmlElement) page.getFirstByXPath(byName)).click(); // descending
		String list = page.asNormalizedText();
		assertTrue(list, list.indexOf("sq" + SFX + "3") < list.indexOf("sq" + SFX + "2") && !list.contains("sq" + SFX + "1"));
		((HtmlElement) page.getFirstByXPath("//td//input[@type='checkbox' and contains(@onclick,'selectAll')]")).click();
		// Only the two row check boxes carry a name; the select-all box has none.
		List<HtmlInput> rows = page.getByXPath("//input[@type='checkbox' and @name]");
		assertEquals(2, rows.size());
		assertTrue(rows.get(0).isChecked() && rows.get(1).isChecked());
	}

	@Test
	public void detailRowsAreAddedAndRemovedInTheBrowser() throws Exception {
		String name = "ql" + SFX + "d";
		// Page size 50 and no sort order for the detail list.
		admin.call("/sysadmin/AddQueryList.pfm", "classId", "" + listClassId, "ListName", name, "memo", "", "pageSize", "50", "paginationId", "0",
				"sortFields", "", "style", "1", "styleSheet", "", "attachHtml", "", "isShowSequence", "0", "isShowTitleName", "1");
		String list = sql("select Id from QueryListDefine_sys where ListName='" + name + "'");
		for (String f : new String[] { "Id," + idF, "Num," + numF, "Name," + nameF })
			admin.call("/sysadmin/AddListItem.pfm", "listId", list, "classId", "" + listClassId, "listItemName", f.split(",")[0], "fieldId",
					f.split(",")[1], "fieldAlias", tab + "." + f.split(",")[0], "formControl", "0", "url", "", "linkTarget", "", "roleId", "",
					"linkRoleId", "", "noWrap", "0", "showZeroValue", "1", "statMethod", "0");
		// CompileComponentSQL answers HTML holding setSql(&quot;...&quot;). The regex keeps only
		// the SQL between those quotes, which is then appended to the component block.
		String query = admin.call("/sysadmin/CompileComponentSQL.pfm", "listId", list, "queryField", "", "oldSql", "", "isIncludeCode", "0")
				.replaceAll("(?s).*setSql\\(&quot;(.*)&quot;\\).*", "$1");
		// the rows of the same table whose Num is the record's Id: Num hidden, Name a text field
		int t = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2'),
				"<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\">"
				+ "<button name=\"det\"><%C_det%></button></form>", "[det]\r\nunFt\r\ndet\r\n{\"listId\":\"" + list + ",L\",\"sysFieldList\":\"1\","
				+ "\"sequenceField\":\"1\",\"styleDefine\":\"1,4;2,4;3,3\",\"isNeedTitle\":\"0\",\"queryField\":\"Num," + tab + ".Num,1,=,$F_fId\"}\r\n" + query);
		// The detail component lists rows of the same table whose Num equals the form's fId,
		// through queryField Num,<tab>.Num,1,=,$F_fId.
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
		HtmlPage page = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t));
		String rows = "//tr[@editRow='det']", add = rows + "//img[@title='增行']";
		((HtmlInput) page.getFirstByXPath(rows + "//input[@type='text']")).type("one");
		((HtmlElement) page.getFirstByXPath(add)).click();
		((HtmlElement) page.getFirstByXPath(add)).click();
		// Typing one into the first row and adding twice leaves three rows.
		assertEquals(3, page.getByXPath(rows).size());
		((HtmlInput) page.getByXPath(rows + "//input[@type='text']").get(1)).type("two");
		((HtmlElement) page.getByXPath(rows + "//img[@title='删除']").get(2)).click();
		// After two is typed into the second row and the third row is deleted, two text fields
		// remain.
		List<HtmlInput> left = page.getByXPath(rows + "//input[@type='text']");
		assertEquals("one,two", left.get(0).getValue() + "," + left.get(1).getValue());
		assertEquals(2, left.size());
		// saved: both rows get the new record's key; its edit page lists only them, and a row added there gets the key too
		((HtmlInput) page.getElementByName("fName")).type("dm" + SFX);
		// Saving gives both detail rows the new record's Id in Num.
		page.getHtmlElementById("button").click();
		String id = sql("select Id from " + tab + " where Name='dm" + SFX + "'");
		assertEquals("[one, two]", rows("select Name from " + tab + " where Num=" + id + " order by Id").toString());
		// The edit page lists exactly the two rows keyed to this record.
		page = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id));
		assertEquals(2, page.getByXPath(rows).size());
		((HtmlElement) page.getByXPath(add).get(1)).click();
		((HtmlInput) page.getByXPath(rows + "//input[@type='text']").get(2)).type("three");
		// The row added through the second row's add button also gets the record's key when saved.
		page.getHtmlElementById("button").click();
		assertEquals("[one, two, three]", rows("select Name from " + tab + " where Num=" + id + " order by Id").toString());
	}

	@Test
	public void codeMenuAndCodeItemFieldSaveTheCodes() throws Exception {
		String alias = "s" + SFX;
		File xml = codeList(alias);
		try {
			// Sort: a table field of the code list and a code item of the form (name shown, code saved); Kind: the menu of component ck
			admin.call("/sysadmin/AddNewTableField.pfm", "tableId", "" + tableId, "cnFieldName", "Sort", "eglFieldName", "Sort", "fieldType", "varchar",
					"fieldLength", "50", "precision", "0", "isMayNull", "1", "isSysField", "0", "codeItem", "common." + alias, "checkStr", "");
			// AddFieldToTable adds Sort to the already built table, and the refresh makes the new
			// field visible to templates.
			admin.call("/sysadmin/AddFieldToTable.pfm", "tableId", "" + tableId);
			admin.call("/sysadmin/RefreshDefineInSession.pfm", (String[]) null);
			int sortF = Integer.parseInt(sql("select Id from UserTableField_sys where TableId=" + tableId + " and FieldName='Sort'"));
			// The code-list slot and the last slot set to 1 make Sort a code item field, which
			// shows the name and saves the code. The clist component gives fKind a menu that
			// writes the value column (1) and shows the name column (2).
			int t = template("e", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2') + line("Kind", kindF, "fKind", "text", "", '2')
					+ line("Sort", sortF, "fSort", "text", "", '2').replace(",,0,0,,", ",common." + alias + ",0,0,,").replace(",0,\r\n", ",1,\r\n"),
					"<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\"><input name=\"fKind\" id=\"fKind\" dataFld=\"x\">"
							+ "<input name=\"fSort\" dataFld=\"x\"><button name=\"ck\"><%C_ck%></button></form>", "[ck]\r\nclist\r\nck\r\n{\"listId\":\"common." + alias
							+ "\",\"nameField\":\"2\",\"valueField\":\"1\",\"editStyle\":\"6\",\"formField\":\"fKind\"}");
			assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
			HtmlPage page = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t));
			HtmlInput kind = page.getElementByName("fKind");
			kind.click();
			((HtmlElement) page.getFirstByXPath("//div[@id='a_ck_menu']/div[text()='Apple']")).click();
			// Picking Apple from the menu writes its code 01 into fKind.
			assertEquals("01", kind.getValue());
			((HtmlInput) page.getElementByName("fSort")).click();
			((HtmlElement) page.getFirstByXPath("//div[@id='textInputAssistance']/div[text()='02 Banana']")).click();
			((HtmlInput) page.getElementByName("fName")).type("c" + SFX);
			// Sort is picked as 02 Banana from the assistance list, and the save must succeed.
			assertTrue(((HtmlPage) page.getHtmlElementById("button").click()).asNormalizedText().contains("成功提交数据"));
			// The row is found only if Kind stored 01 and Sort stored 02.
			String id = sql("select Id from " + tab + " where Name='c" + SFX + "' and Kind='01' and Sort='02'");
			String edit = new WebTestSupport.Client().call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id, (String[]) null);
			// On editing, fSort shows the name Banana while the hidden fSort_code holds the code
			// 02.
			assertTrue(edit, edit.contains("name=\"fSort\" value=\"Banana\"") && edit.contains("name=\"fSort_code\" id=\"fSort_code\" value=\"02\""));
		} finally {
			xml.delete();
		}
	}

	@Test
	public void frameTemplateButtonSavesTheFramesForm() throws Exception {
		// An edit template for the top frame and a view template for the bottom frame.
		int edit = editTemplate(), view = template("v", line("Name", nameF, "vName", "", "", '1'), "[<span name=\"vName\" dataFld=\"x\"></span>]");
		admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + view);
		// A frame page with two iframes and two buttons; its frame and button setup comes later,
		// in the compile form.
		int t = template("f", "", "<iframe name=\"frametop\"></iframe><iframe name=\"framebottom\"></iframe><input type=\"button\" name=\"bs\" value=\"S\"><input type=\"button\" name=\"bd\" value=\"D\">");
		// the frames and buttons of the frame page (AccessCondition): the first line separates them
		String frames = "##\r\n[frame,frametop]\r\n/engine/gettemplate.jsp?temp_Id=" + edit + "&edittype=1\r\n##\r\n[frame,framebottom]\r\n"
				+ "/engine/gettemplate.jsp?temp_Id=" + view + "\r\n##\r\n[button,bs]\r\nsave,frame,frametop\r\n##\r\n[button,bd]\r\ndisabled,button,bs\r\n";
		// the template list's 编译 of a frame template opens the frame compile form
		WebClient web = browser(new ArrayList<String>());
		// Each ## block sets up one frame or button: frametop loads the edit page, framebottom
		// loads the view page, bs saves frametop, and bd disables bs. A logged-on browser opens
		// the compile form through the 编译 link.
		WebTestSupport.logonAdmin(web);
		HtmlPage compile = ((HtmlAnchor) ((HtmlPage) web.getPage(WebTestSupport.url("/sysadmin/ListTemplate.pfm?classId=" + classId)))
				.getFirstByXPath("//tr[td[1]='" + t + "']//a[.='编译']")).click();
		((HtmlTextArea) compile.getElementByName("tableActionValue")).setText(frames);
		// Submitting the frame setup must answer the compile success text.
		assertTrue(((HtmlPage) ((HtmlElement) compile.getFirstByXPath("//input[@type='submit']")).click()).asNormalizedText().contains("模板系统生成成功"));
		insert("fr" + SFX, 1);
		String id = sql("select Id from " + tab + " where Name='fr" + SFX + "'");
		// The frame page's querystring carries the record to its frames.
		HtmlPage page = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t + "&querystring=" + tab + ".Id=" + id));
		((HtmlInput) ((HtmlPage) page.getFrameByName("frametop").getEnclosedPage()).getElementByName("fName")).setValue("fs" + SFX);
		((HtmlElement) page.getElementByName("bs")).click();
		// Clicking bs saved the value typed into the top frame's form.
		assertEquals("fs" + SFX, sql("select Name from " + tab + " where Id=" + id));
		// the other frame goes back to its page, showing what was saved
		assertTrue(((HtmlPage) page.getFrameByName("framebottom").getEnclosedPage()).asNormalizedText().contains("[fs" + SFX + "]"));
		// a button set only to disable another still disables it
		((HtmlElement) page.getElementByName("bd")).click();
		// bd has only the disable action, and it still disabled bs.
		assertTrue(((HtmlInput) page.getElementByName("bs")).isDisabled());
	}

	@Test
	public void bindingModeFormOpensWithItsRecordAndSaves() throws Exception {
		// a field's dataFld names its column (<table alias>_<field>) in the record that the page's getresult.jsp answers
		int t = template("eb", line("Id", idF, "fId", "hidden", "", '2') + line("Name", nameF, "fName", "text", "", '2'),
				"<form><input type=\"hidden\" name=\"fId\" dataFld=\"" + tab + "_Id\"><input name=\"fName\" dataFld=\"" + tab + "_Name\"></form>");
		// In binding mode each dataFld names the column <alias>_<field> of the record that
		// getresult.jsp answers.
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
		insert("b" + SFX, 1);
		String id = sql("select Id from " + tab + " where Name='b" + SFX + "'");
		HtmlPage page = browser(new ArrayList<String>()).getPage(WebTestSupport.url("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id));
		HtmlInput name = page.getElementByName("fName");
		// The record's name reaches the input through the binding.
		assertEquals("b" + SFX, name.getValue());
		name.setValue("bb" + SFX);
		assertTrue(((HtmlPage) page.getHtmlElementById("button").click()).asNormalizedText().contains("成功提交数据"));
		assertEquals("bb" + SFX, sql("select Name from " + tab + " where Id=" + id));
	}

	@Test(timeout = 60000)
	public void compiledEditFormKeepsItsMarkupPermitsAndLengthChecks() throws Exception {
		String ct = "t8c" + SFX;
		// Flag is char(10), which gives the compiled form a length check of 10.
		int ctId = newTable(ct), cId = field(ctId, "Id", "int", "0", "1", "addone"), flag = field(ctId, "Flag", "char", "10", "0", "");
		// 正文在字段前有小写datafld的span、含exp的词、属性里有<的权限按钮, 表单里有不含标记的按钮
		int t = template(buildWithClass(ctId, ct), "e", "", line(ct + ".Id", cId, "fId", "hidden", "", '2', "", 0)
				+ line(ct + ".Flag", flag, "fFlag", "text", "", '2', "", 0), "<span datafld=\"x\">?</span><p>export</p>"
				+ "<permit exp=\"R(1)\">secret</permit><input type=\"button\" name=\"go\" value=\"Go\" onclick=\"if(1<2)go()\" permit=\"R(1)\">"
				+ "<form><button type=\"button\" name=\"help\">帮助</button>[<%=1+1%>]<input type=\"hidden\" name=\"fId\" dataFld=\"x\">"
				+ "<input name=\"fFlag\" dataFld=\"x\"></form>", "NONE");
		// The body mixes a lowercase datafld span, a word containing exp, permit-guarded content
		// with < inside an attribute, and a form button without dataFld. The compile must still
		// succeed.
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + t).contains("模板系统生成成功"));
		WebTestSupport.Client user = new WebTestSupport.Client();
		String form = user.call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null);
		// The JSP expression renders as [2] right after the help button, and fFlag is checked to
		// 10 characters.
		assertTrue(form, form.contains("帮助</button>[2]") && form.contains("limitStringLenth(\"fFlag\",document.frm_Edit_" + t + ".fFlag,document.frm_Edit_" + t + ".fFlag,10)"));
		// Content under a permit rule is left out for a client that is not logged on.
		assertFalse(form, form.contains("secret") || form.contains("name=\"go\""));
		// 单表编辑模板选外联而无连接条件时, 修改页仍能取出记录
		assertTrue(admin.call("/sysadmin/CompileEditTemplate.pfm", "temp_Id", "" + t, "isOuterJoin", "true", "theRelations", "",
				"theAddRelations", "").contains("模板系统生成成功"));
		// The new table is empty, so Id 1 is free.
		sql("insert into " + ct + " (Id,Flag) values (1,'f" + SFX + "')");
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + ct + ".Id=1", (String[]) null)
				.contains("value=\"f" + SFX + "\""));
	}
}
