package net.gartania.template.action;

import static net.gartania.engine.pages.EnginePagesTest.field;
import static net.gartania.engine.pages.EnginePagesTest.line;
import static net.gartania.engine.pages.EnginePagesTest.newTable;
import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import net.gartania.db.DataCopyFactory;
import net.gartania.engine.pages.EnginePagesTest;
import net.sylaria.common.EngineTools;
import net.sylaria.core.WebTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Template action hooks registered with AddTemplateAction.pfm on edit templates that the test defines and
 * compiles through the admin actions, run by the engine's pages.
 */
public class TemplateActionTest {

	/**
	 * Names in the shared database carry this suffix so that separate runs do not clash. A value
	 * below 100000000 stays within six characters in base 36.
	 */
	static final String SFX = Long.toString(System.nanoTime() % 100000000L, 36);
	static WebTestSupport.Client admin = EnginePagesTest.admin;
	static String tab = "t11" + SFX;
	static int tableId, classId, idF, nameF, serialF;

	@BeforeClass
	public static void defineTable() throws Exception {
		admin.logonAdmin();
		tableId = newTable(tab);
		idF = field(tableId, "Id", "int", "0", "1", "addone");
		nameF = field(tableId, "Name", "varchar", "50", "0", "");
		serialF = field(tableId, "Serial", "varchar", "30", "0", "");
		classId = EnginePagesTest.buildWithClass(tableId, tab);
	}

	/** An edit template on Id, Name, Serial with the given variables and body, compiled; answers its id. */
	static int template(String variables, String components, String body) throws Exception {
		// The input names fId, fName and fSerial in the body must match the names bound by these
		// three lines.
		int id = EnginePagesTest.template(classId, "e", variables, line(tab + ".Id", idF, "fId", "hidden", "", '2', "", 0)
				+ line(tab + ".Name", nameF, "fName", "text", "", '2', "", 0) + line(tab + ".Serial", serialF, "fSerial", "hidden", "", '2', "", 0),
				"<form><input type=\"hidden\" name=\"fId\" dataFld=\"x\"><input name=\"fName\" dataFld=\"x\">"
				+ "<input type=\"hidden\" name=\"fSerial\" dataFld=\"x\">" + body + "</form>", components);
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + id).contains("模板系统生成成功"));
		return id;
	}

	static void addAction(int t, int type, String cls) throws Exception {
		String page = admin.call("/sysadmin/AddTemplateAction.pfm", "temp_Id", "" + t, "action_Type", "" + type, "actionClass", cls);
		assertTrue(page, page.contains("parent.addAction("));
	}

	/** Adds a record through postdata.jsp: name, serial, then any more parameters. */
	static String post(int t, String name, String serial, String... more) throws Exception {
		// more is read as name/value pairs after the fixed ones, and call drops an odd trailing
		// name.
		String[] p = { "temp_Id", "" + t, "action_Type", "0", "fId", "", "fName", name, "fSerial", serial };
		String[] all = new String[p.length + more.length];
		System.arraycopy(p, 0, all, 0, p.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		// A fresh client, with no session cookie.
		return new WebTestSupport.Client().call("/engine/postdata.jsp", all);
	}

	static int sequence(String value) throws Exception {
		// A random Id from 1000000 to 1000999999 keeps the rows of separate runs apart.
		int seq = 1000000 + (int) (Math.random() * 1e9);
		// The value goes into the statement as SQL text, so callers pass null or a quoted literal.
		sql("insert into Sequence_sys (Id, SerialNumber, Description) values (" + seq + ", " + value + ", '')");
		return seq;
	}

	@Test
	public void serialNumberActionNumbersSavedRecordsInOrder() throws Exception {
		int seq = sequence("null");
		int t = template("serial=" + seq + "#" + tab + ".Serial,4,4", "NONE", "");
		addAction(t, 1, SerialNumberAction.class.getName());
		assertTrue(post(t, "a" + SFX, "").contains("成功提交数据"));
		assertTrue(post(t, "b" + SFX, "").contains("成功提交数据"));
		assertEquals("0001", sql("select Serial from " + tab + " where Name='a" + SFX + "'"));
		assertEquals("0002", sql("select Serial from " + tab + " where Name='b" + SFX + "'"));
		assertEquals("0002," + t, sql("select concat(SerialNumber,',',Description) from Sequence_sys where Id=" + seq));
	}

	@Test
	public void workflowRelateAndBelsanorActionsRunOnShowAndSave() throws Exception {
		int t = template("", "[工作流]\r\nwflow\r\nC_wf\r\n{\"instanceId\":\"insId\",\"instanceField\":\"fSerial\",\"interfaceClass\":\"net.Test\"}",
				"[<%=xxx%>]");
		addAction(t, -1, "net.gartania.engine.control.action.WorkflowRelateAction");
		addAction(t, 3, "net.belsanor.TestShowAction");
		addAction(t, 1, "net.belsanor.KeywordFilterAction");
		net.belsanor.KeywordFilterAction.addKeyword("forbidden" + SFX);
		assertTrue(post(t, "forbidden" + SFX, "").contains("输入内容中包含关键字[ forbidden" + SFX + "]"));
		assertTrue(post(t, "w" + SFX, "wf" + SFX).contains("成功提交数据"));
		WebTestSupport.Client user = new WebTestSupport.Client();
		// The cast makes params null, so the call is a GET. With no arguments at all, varargs
		// would pass an empty array and the call would become a POST with an empty body.
		String page = user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&insId=wf" + SFX, (String[]) null);
		assertTrue(page, page.contains("name=\"fName\" value=\"w" + SFX + "\"") && page.contains("[ffffffffffffffffff]")
				&& page.contains("name=\"action_Type\" value=\"1\""));
		String id = sql("select Id from " + tab + " where Name='w" + SFX + "'");
		page = user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=" + tab + ".Id=" + id, (String[]) null);
		assertTrue(page, page.contains("非法的操作，当前数据已经和工作流实例关联"));
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&insId=other" + SFX, (String[]) null).contains("name=\"action_Type\" value=\"0\""));
	}

	@Test
	public void serialFormatTakesDatePartsLiteralsAndRequestValues() throws Exception {
		int seq = sequence("null");
		int t = template("serial=$seq#" + tab + ".Serial,6,2\r\nformat=$NO-+{yy}+{mm}+{dd}+{ss}+code", "NONE", "");
		addAction(t, 1, SerialNumberAction.class.getName());
		post(t, "f" + SFX, "", "seq", "" + seq, "code", "X");
		// A serial posted by the form is kept and not replaced by the counter.
		post(t, "g" + SFX, "given", "seq", "" + seq);
		// The expected value is NO-, then the two-digit year and month, then the six-digit counter
		// 000001, then the request value X.
		assertEquals("NO-" + new SimpleDateFormat("yyMM").format(new Date()) + "000001X", sql("select Serial from " + tab + " where Name='f" + SFX + "'"));
		assertEquals("given", sql("select Serial from " + tab + " where Name='g" + SFX + "'"));
	}

	@Test
	public void serialActionRefusesAWrongDefinitionAndWaitsForAnActionNameWithPost1() throws Exception {
		int t = template("", "NONE", "");
		addAction(t, 1, SerialNumberAction.class.getName());
		assertTrue(post(t, "h" + SFX, "").contains("变量中没有定义序列号字段，格式：serial=表别名.字段名"));
		t = template("serial=1#" + tab + ".Nothing", "NONE", "");
		addAction(t, 1, SerialNumberAction.class.getName());
		assertTrue(post(t, "h" + SFX, "").contains("错误的序列号的调用，字段不存在"));
		t = template("serial=" + sequence("null") + "#" + tab + ".Serial\r\npost=1", "NONE", "");
		addAction(t, 1, SerialNumberAction.class.getName());
		assertTrue(post(t, "p" + SFX, "").contains("成功提交数据"));
		// With post=1 the serial is left empty on save. ifnull keeps a null column from reading as
		// no row.
		assertEquals("", sql("select ifnull(Serial,'') from " + tab + " where Name='p" + SFX + "'"));
		// A refused post stores no record.
		assertEquals(null, sql("select Name from " + tab + " where Name='h" + SFX + "'"));
	}

	@Test
	public void sequenceRowsRollOverByPeriodAndResetOnAnotherLength() throws Exception {
		EngineTools tools = new EngineTools();
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		int seq = sequence("'200001010041'");
		// The counter restarts whenever the kind or width changes. dateSerial gives 0001 then
		// 0002, monthSerial then gives 01 rather than 03, yearSerial gives 001, and
		// getIncreaseSerial without a width gives 3 with no padding.
		assertEquals(day + "0001", tools.dateSerial(seq, 4));
		assertEquals(day + "0002", tools.dateSerial(seq, 4));
		assertEquals(day.substring(0, 6) + "01", tools.monthSerial(seq, 2));
		assertEquals(day.substring(0, 6) + "02", tools.monthSerial(seq, 2));
		assertEquals(day.substring(0, 4) + "001", tools.yearSerial(seq, 3));
		assertEquals("001", tools.getIncreaseSerial(seq, 3));
		assertEquals("002", tools.getIncreaseSerial(seq, 3));
		assertEquals("3", tools.getIncreaseSerial(seq));
		// No sequence row has a negative Id, so this answers null.
		assertEquals(null, tools.dateSerial(-seq, 4));
	}

	@Test
	public void dataCopySqlCopiesARecordOfTheTemplate() throws Exception {
		int t = template("", "NONE", "");
		post(t, "c" + SFX, "s" + SFX);
		String id = sql("select Id from " + tab + " where Name='c" + SFX + "'");
		List copy = DataCopyFactory.getDataCopyObject(t, null).executeSql;
		assertEquals(1, copy.size());
		// The copy gets "000" appended to the id as text, so Id 42 becomes 42000 and cannot clash
		// with the original. {O} takes the source id.
		sql(((String) copy.get(0)).replace("{T}", id + "000").replace("{O}", id));
		assertEquals("c" + SFX + ",s" + SFX, sql("select concat(Name,',',Serial) from " + tab + " where Id=" + id + "000"));
		// When the template's table is named in the second argument, no statements come back.
		assertEquals(0, DataCopyFactory.getDataCopyObject(t, new String[] { tab }).executeSql.size());
	}
}
