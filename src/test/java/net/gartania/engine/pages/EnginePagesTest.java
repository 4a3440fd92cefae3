package net.gartania.engine.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sylaria.common.ConnectionManager;
import net.sylaria.core.WebTestSupport;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's pages (/engine/*.jsp) over HTTP, on a business table and templates that the test
 * defines and compiles through the admin actions.
 */
public class EnginePagesTest {

	static final String SFX = Long.toString(System.currentTimeMillis() % 100000000L, 36);
	static WebTestSupport.Client admin = new WebTestSupport.Client();
	static String tab = "t8" + SFX;
	static int tableId, classId, idF, nameF, numF;

	@BeforeClass
	public static void defineTable() throws Exception {
		admin.call("/sysadmin/SystemLogon.pfm", "userid", "admin", "pwd", "000000");
		admin.call("/sysadmin/AddNewTable.pfm", "eglName", tab, "cnnName", tab, "describle", "", "alias", "a", "tabType", "1");
		tableId = Integer.parseInt(one("select Id from UserTableDefine_sys where DbTableName='" + tab + "'"));
		idF = field("Id", "int", "0", "1", "addone");
		nameF = field("Name", "varchar", "50", "0", "");
		numF = field("Num", "int", "0", "0", "");
		assertTrue(admin.call("/sysadmin/BuildTable.pfm", "tableId", "" + tableId).contains("业务表生成成功"));
		admin.call("/sysadmin/AddTemplateClass.pfm", "name", "c" + tab, "parentId", "0");
		classId = Integer.parseInt(one("select max(Id) from TemplateClassDefine_sys where Name='c" + tab + "'"));
	}

	static int field(String name, String type, String len, String sys, String rule) throws Exception {
		admin.call("/sysadmin/AddNewTableField.pfm", "tableId", "" + tableId, "cnFieldName", name, "eglFieldName", name,
				"fieldType", type, "fieldLength", len, "precision", "0", "isMayNull", "1".equals(sys) ? "0" : "1",
				"isSysField", sys, "codeItem", "", "checkStr", rule);
		return Integer.parseInt(one("select Id from UserTableField_sys where TableId=" + tableId + " and FieldName='" + name + "'"));
	}

	/** One template field line of SaveTemplateDefine: alias, field id, control name, type, use method. */
	static String line(String alias, int fieldId, String ctrl, String type, char use) {
		return "0," + alias + "," + ctrl + "," + fieldId + "," + ctrl + "," + type + ",,," + use + ",,0,0,,,0,0,\r\n";
	}

	/** Defines a template (AddTemplate, SaveTemplateDefine, SaveTemplateContent) and answers its id. */
	static int template(String method, String lines, String body) throws Exception {
		String name = "tp" + method + SFX + Math.round(Math.random() * 1e6);
		admin.call("/sysadmin/AddTemplate.pfm", "classId", "" + classId, "templateName", name, "accessMethod", method,
				"variableDefine", "", "inputParameter", "", "cacheTime", "0", "submitTarget", "", "roleId", "",
				"appName", "", "isNeedLogin", "0");
		int id = Integer.parseInt(one("select Temp_Id from TemplateDefine_sys where TemplateName='" + name + "'"));
		admin.call("/sysadmin/SaveTemplateDefine.pfm", "temp_Id", "" + id, "fieldDefine",
				"[add]\r\n" + lines + "[update]\r\n[delete]\r\n", "componentValues", "NONE");
		admin.call("/sysadmin/SaveTemplateContent.pfm", "temp_Id", "" + id, "templateContent",
				"<html><head><title>" + name + "</title></head><body>" + body + "</body></html>", "permission", "");
		return id;
	}

	static String one(String sql) throws Exception {
		List rows = rows(sql);
		return rows.isEmpty() ? null : (String) rows.get(0);
	}

	/** The first column of each row. */
	static List rows(String sql) throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			ResultSet rs = conn.createStatement().executeQuery(sql);
			List l = new ArrayList();
			while (rs.next())
				l.add(rs.getString(1));
			return l;
		} finally {
			ConnectionManager.close(conn);
		}
	}

	static String editForm() {
		return "<form><input type=\"hidden\" name=\"fId\" dataFld=\"a_Id\"><input name=\"fName\" dataFld=\"a_Name\">"
				+ "<input name=\"fNum\" dataFld=\"a_Num\"></form>";
	}

	static int editTemplate() throws Exception {
		int id = template("e", line("a.Id", idF, "fId", "hidden", '2') + line("a.Name", nameF, "fName", "text", '2')
				+ line("a.Num", numF, "fNum", "text", '2'), editForm());
		assertTrue(admin.call("/sysadmin/GenerateSystem.pfm", "temp_Id", "" + id).contains("模板系统生成成功"));
		return id;
	}

	@Test
	public void job1EditTemplateAddsAndModifiesRecords() throws Exception {
		int t = editTemplate();
		WebTestSupport.Client user = new WebTestSupport.Client();
		String form = user.call("/engine/gettemplate.jsp?temp_Id=" + t, (String[]) null);
		assertTrue(form, form.contains("action=\"postdata.jsp\"") && form.contains("name=\"action_Type\" value=\"0\""));
		for (String n : new String[] { "one" + SFX, "two" + SFX })
			assertTrue(user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "0", "fId", "", "fName", n,
					"fNum", "5").contains("成功提交数据"));
		String id = one("select Id from " + tab + " where Name='one" + SFX + "'");
		assertTrue(user.call("/engine/gettemplate.jsp?temp_Id=" + t + "&edittype=1&querystring=a.Id=" + id, (String[]) null)
				.contains("value=\"one" + SFX + "\""));
		user.call("/engine/postdata.jsp", "temp_Id", "" + t, "action_Type", "1", "fId", id, "fName", "uno" + SFX, "fNum", "6");
		assertEquals("uno" + SFX + ",6", one("select concat(Name,',',Num) from " + tab + " where Id=" + id));
		assertEquals("5", one("select Num from " + tab + " where Name='two" + SFX + "'"));
	}
}
