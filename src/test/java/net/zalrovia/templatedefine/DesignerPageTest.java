package net.zalrovia.templatedefine;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sylaria.core.WebTestSupport;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/**
 * The designer page (TemplateDefineMain.pfm) gives a template's field lines, components, content and
 * field permissions in the forms that save them (SaveTemplateDefine.pfm, SaveTemplateContent.pfm).
 */
public class DesignerPageTest {

	@Test
	public void whatThePageGivesPostedBackKeepsTheDefinition() throws Exception {
		WebTestSupport.Client admin = new WebTestSupport.Client().logonAdmin();
		String u = "tpl" + Long.toString(System.nanoTime() % 1000000000L, 36), t = template(admin, u);
		// This is one field line in the comma layout of fieldDefine, inside the [add], [update]
		// and [delete] sections.
		admin.call("/sysadmin/SaveTemplateDefine.pfm", "temp_Id", t, "fieldDefine",
				"[add]\r\n0," + u + ".Name,名称,7,fName,text,like,#html,3,a.b,1,0,例,x.Add,8,1,v\r\n[update]\r\n[delete]\r\n", "componentValues", "[c]\r\nid=1");
		admin.call("/sysadmin/SaveTemplateContent.pfm", "temp_Id", t, "templateContent", "<html><body><b>" + u + "</b></body></html>",
				"permission", "fName R(1)");
		// concat_ws puts every saved part into one string, so a single comparison covers the
		// fields, their count, the components, the content and the permission. NULL parts are
		// skipped.
		String row = "select concat_ws('|',FieldAlias,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,"
				+ "IsMustInput,IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,PrintCell,(select count(*) from TemplateFieldDefine_sys f"
				+ " where f.Temp_Id=d.Temp_Id),ComponentDefine,HtmlContent,(select Permission from TemplateCompile_sys c where c.Temp_Id=d.Temp_Id))"
				+ " from TemplateFieldDefine_sys a, TemplateDefine_sys d where a.Temp_Id=d.Temp_Id and d.Temp_Id=?";
		String before = sql(row, t);

		String page = admin.call("/sysadmin/TemplateDefineMain.pfm?temp_Id=" + t, (String[]) null);
		// Posting the page's own textareas back, with one label changed, must reproduce the stored
		// row apart from that label.
		admin.call("/sysadmin/SaveTemplateDefine.pfm", "temp_Id", t, "fieldDefine", textarea(page, "fieldDefine").replace("名称", "书名"),
				"componentValues", textarea(page, "componentValues"));
		assertTrue(admin.call("/sysadmin/SaveTemplateContent.pfm", "temp_Id", t, "templateContent", textarea(page, "templateContent"),
				"permission", textarea(page, "permission")).contains("成功保存数据"));
		assertEquals(before.replace("名称", "书名"), sql(row, t));
	}

	/** 字段显示格式 lists the formats only, also after 表与字段 was opened in the same session. */
	@Test
	public void fieldFormatsPageListsOnlyTheFormats() throws Exception {
		String t = template(new WebTestSupport.Client().logonAdmin(), "tpf" + Long.toString(System.nanoTime() % 1000000000L, 36));
		try (WebClient web = new WebClient()) {
			WebTestSupport.logonAdmin(web);
			HtmlPage design = web.getPage(WebTestSupport.url("/sysadmin/TemplateDefineMain.pfm?temp_Id=" + t));
			// Opening 表与字段 first is the condition under test. The formats page must not then show
			// that page's "fields" content.
			design.getAnchorByText("表与字段").click();
			HtmlForm form = design.getFirstByXPath("//form[.//input[@value='字段显示格式']]");
			// Data type 8 is one whose formats include yyyy-MM-dd.
			form.getSelectByName("fieldDataType").setSelectedAttribute("8", true);
			HtmlPage formats = form.getInputByValue("字段显示格式").click();
			assertTrue(formats.getByXPath("//td[.='yyyy-MM-dd']").size() > 0);
			assertFalse(formats.asNormalizedText().contains("fields"));
		}
	}

	/** 字段排序 opens in its own window; 排序 saves the order, closes that window and shows the designer page with the fields in that order. */
	@Test
	public void sortingFieldsClosesOnlyItsWindowAndRefreshesTheDesigner() throws Exception {
		WebTestSupport.Client admin = new WebTestSupport.Client().logonAdmin();
		String u = "tps" + Long.toString(System.nanoTime() % 1000000000L, 36), t = template(admin, u);
		admin.call("/sysadmin/SaveTemplateDefine.pfm", "temp_Id", t, "fieldDefine", "[add]\r\n0," + u + ".A,甲,7,fA,text,=,,2,,0,0,,,0,0,\r\n0," + u
				+ ".B,乙,7,fB,text,=,,2,,0,0,,,0,0,\r\n0," + u + ".C,丙,7,fC,text,=,,2,,0,0,,,0,0,\r\n[update]\r\n[delete]\r\n", "componentValues", "");
		try (WebClient web = new WebClient()) {
			WebTestSupport.logonAdmin(web);
			HtmlPage design = web.getPage(WebTestSupport.url("/sysadmin/TemplateDefineMain.pfm?temp_Id=" + t));
			assertTrue(design.getElementByName("fieldDefine").getTextContent().matches("(?s).*甲.*乙.*丙.*"));
			HtmlForm form = ((HtmlPage) design.getAnchorByText("字段排序").click()).getForms().get(0);
			// The sort page opens as a second top-level window.
			assertEquals(2, web.getTopLevelWindows().size());
			String[] ids = form.getInputByName("sortFields").getValue().split(",");
			form.getInputByName("sortFields").setValue(ids[2] + "," + ids[1] + "," + ids[0]);
			form.getInputByValue("排序").click();
			// Closing and refreshing are done by script, so the test waits up to 5000 ms before
			// counting windows.
			web.waitForBackgroundJavaScript(5000);
			assertEquals(1, web.getTopLevelWindows().size());
			// The remaining window holds a reloaded designer page, so it is read again.
			design = (HtmlPage) web.getTopLevelWindows().get(0).getEnclosedPage();
			assertTrue(design.getElementByName("fieldDefine").getTextContent().matches("(?s).*丙.*乙.*甲.*"));
		}
	}

	/** A template class and a template in it, made by the designer's actions; answers the template's id. */
	static String template(WebTestSupport.Client admin, String u) throws Exception {
		admin.call("/sysadmin/AddTemplateClass.pfm", "name", u, "parentId", "0");
		admin.call("/sysadmin/AddTemplate.pfm", "classId", sql("select Id from TemplateClassDefine_sys where Name=?", u), "templateName", u,
				"accessMethod", "e", "isNeedLogin", "0");
		return sql("select Temp_Id from TemplateDefine_sys where TemplateName=?", u);
	}

	static String textarea(String page, String name) {
		// This takes the first matching textarea, non-greedy and across lines.
		Matcher m = Pattern.compile("<textarea name=\"" + name + "\"[^>]*>(.*?)</textarea>", Pattern.DOTALL).matcher(page);
		m.find();
		// &amp; is unescaped last, so "&amp;lt;" becomes "&lt;" rather than "<".
		return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
	}
}
