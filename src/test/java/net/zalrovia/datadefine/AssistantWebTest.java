package net.zalrovia.datadefine;

import static java.util.Arrays.asList;
import static net.sylaria.core.WebTestSupport.rows;
import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.sylaria.core.WebTestSupport;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/** Query assistants and field validation rules over HTTP (AssistantManagerAction). */
public class AssistantWebTest {

	/** Add, show, modify, list a query assistant, add and remove custom query items, delete it. */
	@Test
	public void queryAssistantWithCustomQueryItems() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6q");
		a.page("AddQueryAssistant.pfm", "assisName", name, "description", "d");
		String id = sql("select Id from QueryAssisDefine_sys where AssisName=?", name);
		try {
			assertTrue(a.page("ShowQueryAssistant.pfm", "id", id).contains("name=\"assisName\" value=\"" + name + "\""));
			a.page("ModifyQueryAssistant.pfm", "id", id, "assisName", name, "description", "changed");
			assertEquals("changed", sql("select Description from QueryAssisDefine_sys where Id=?", id));
			assertTrue(a.page("QueryAssistantList.pfm", "pageNumber", "1").contains("ShowQueryAssistant.pfm?id=" + id));
			// fIds and qIds pair by position: one input row per pair, each with tId and qId, as
			// the rows read back show.
			a.page("AddCustomTempQueryItem.pfm", "id", id, "tId", "7", "qId", "8", "fIds", "11,12", "qIds", "21,22");
			assertEquals(asList("7 11 8 21", "7 12 8 22"), rows("select Temp_Id, TemplateField_Id, List_Id, ListField_Id"
					+ " from QueryAssisInput_sys where Id=? order by SeqId", id));
			// The highest SeqId is the second row, so removing it leaves exactly one.
			String seq = sql("select max(SeqId) from QueryAssisInput_sys where Id=?", id);
			assertTrue(a.page("ListCustomTempQueryItem.pfm", "id", id).contains("seqId=" + seq));
			a.page("RemoveCustomTempQueryItem.pfm", "id", id, "seqId", seq);
			assertEquals("1", sql("select count(*) from QueryAssisInput_sys where Id=?", id));
		} finally {
			// Deleted in finally so it goes even when a check fails. The counts after it show that
			// its input rows go as well.
			assertTrue(a.page("DeleteQueryAssistant.pfm", "id", id).contains("成功删除数据"));
		}
		assertEquals("0", sql("select count(*) from QueryAssisDefine_sys where Id=?", id));
		assertEquals("0", sql("select count(*) from QueryAssisInput_sys where Id=?", id));
	}

	/** 新增查询助手 and a row's 修改 open a window of their own: the answer refreshes the console's list and closes only that window. */
	@Test
	public void assistantFormsAnswerInTheirOwnWindow() throws Exception {
		String name = Admin.unique("i6b");
		try (WebClient web = new WebClient()) {
			HtmlPage console = WebTestSupport.logonAdmin(web).getAnchorByText("查询辅助").click();
			// The form is found by its submit button's value.
			HtmlForm form = console.getFirstByXPath("//form[.//input[@value='新增查询助手']]");
			form.getInputByName("assisName").setValue(name);
			form.getInputByValue("新增查询助手").click();
			web.waitForBackgroundJavaScript(5000);
			// A single top-level window means the form's own window closed after answering.
			assertEquals(1, web.getTopLevelWindows().size());
			// The console page is read again because the answer refreshed it.
			console = (HtmlPage) console.getEnclosingWindow().getEnclosedPage();
			assertTrue(console.asNormalizedText().contains(name));
			form = ((HtmlPage) ((HtmlAnchor) console.getFirstByXPath("//tr[td[2]='" + name + "']//a[.='修改']")).click()).getForms().get(0);
			form.getTextAreaByName("description").setText("changed");
			form.getInputByValue("修改").click();
			web.waitForBackgroundJavaScript(5000);
			assertEquals(1, web.getTopLevelWindows().size());
			assertTrue(((HtmlPage) console.getEnclosingWindow().getEnclosedPage()).asNormalizedText().contains("changed"));
		} finally {
			sql("delete from QueryAssisDefine_sys where AssisName=?", name);
		}
	}

	/** Add, show, modify, list, import (from the database of configuration.xml) and delete validation rules. */
	@Test
	public void fieldValidationRules() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6v");
		// Each parameter names its type after $, and parameterNames gives n; the stored Grammar
		// becomes "$(v/n)".
		assertTrue(a.page("AddFieldVerify.pfm", "ruleName", name, "expressionType", "1", "alertMessage", "bad",
				"applyFieldType", "2", "expression", "function f(v$s,n$i){return v.length<n;}", "parameterNames", "n")
				.contains("新增字段校验规则成功"));
		String id = sql("select Id from FieldVerifyDefine_sys where RuleName=?", name), copy = null;
		try {
			assertEquals("$(v/n)", sql("select Grammar from FieldVerifyDefine_sys where Id=?", id));
			// Rules added here get ids of 30 or more.
			assertTrue(Integer.parseInt(id) >= 30);
			assertTrue(a.page("ShowFieldVerify.pfm", "id", id).contains("name=\"ruleName\" value=\"" + name + "\""));
			a.page("ModifyFieldVerify.pfm", "id", id, "ruleName", name, "expressionType", "2", "alertMessage", "worse",
					"applyFieldType", "2", "expression", "x", "parameterNames", "");
			// Type 2 with no parameter names leaves a Grammar of just "$(v)".
			assertEquals("2 worse $(v)", sql("select RuleType, ErrorAlertMsg, Grammar from FieldVerifyDefine_sys where Id=?", id));
			assertTrue(a.page("ListFieldVerifyDefine.pfm", "pageNumber", "1").contains("ShowFieldVerify.pfm?id=" + id));
			String rules = a.page("ShowFieldVerifyDefine.pfm", "type", "2");
			assertTrue(rules.contains("<td>" + id + "</td><td>" + name + "</td><td>自定义</td>"));
			assertFalse(rules.contains("FieldVery"));
			// The database named in configuration.xml is the one the rule was added to, so the
			// rule lists itself. Importing makes a copy under a new id whose ImportSource ends
			// with the original id.
			assertTrue(a.page("ListImpFieldVerify.pfm", "fileName", "configuration.xml").contains("<td>" + id + "</td><td>" + name + "</td>"));
			assertTrue(a.page("ImportFieldVerify.pfm", "fileName", "configuration.xml", "id", id, "importMethod", "0")
					.contains("字段校验规则导入成功"));
			copy = sql("select Id from FieldVerifyDefine_sys where RuleName=? and Id<>?", name, id);
			assertTrue(sql("select ImportSource from FieldVerifyDefine_sys where Id=?", copy).endsWith(id));
		} finally {
			// Id takes a comma-separated list, so the original and the copy go in one call.
			a.page("DeleteFieldVerify.pfm", "Id", copy == null ? id : id + "," + copy);
		}
		assertEquals("0", sql("select count(*) from FieldVerifyDefine_sys where RuleName=?", name));
	}

	/** A script rule must be a function whose parameters name their type with $; nothing is saved otherwise. */
	@Test
	public void aScriptRuleMustBeATypedFunction() throws Exception {
		Admin a = new Admin();
		String name = Admin.unique("i6w");
		// Both attempts are refused before anything is saved; the count below checks that.
		assertTrue(a.page("AddFieldVerify.pfm", "ruleName", name, "expressionType", "1", "alertMessage", "", "applyFieldType",
				"-1", "expression", "return true;", "parameterNames", "").contains("函数定义错误，缺少function关键字"));
		assertTrue(a.page("AddFieldVerify.pfm", "ruleName", name, "expressionType", "1", "alertMessage", "", "applyFieldType",
				"-1", "expression", "function f(v){}", "parameterNames", "").contains("未定义函数参数的数据类型"));
		assertEquals("0", sql("select count(*) from FieldVerifyDefine_sys where RuleName=?", name));
	}
}
