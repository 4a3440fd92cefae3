package net.zalrovia.console;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import net.sylaria.core.WebTestSupport;
import net.sylaria.util.StringTools;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlAnchor;
import org.htmlunit.html.HtmlElement;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlInput;
import org.htmlunit.html.HtmlPage;
import org.htmlunit.html.HtmlSelect;
import org.htmlunit.html.HtmlTextArea;
import org.junit.Test;

/** The admin console in a browser, following only the links and forms the pages return. */
public class ConsoleWebTest {

	/**
	 * JUnit makes a new instance for each test, so each test gets its own name for the rows it
	 * creates.
	 */
	private final String s = "cw" + System.nanoTime() % 100000000L;

	private static HtmlPage open(WebClient web, String path) throws Exception {
		// Pages are followed with JavaScript off. Tests turn it on only around steps whose page
		// script must run, and off again afterwards.
		web.getOptions().setJavaScriptEnabled(false);
		return web.getPage(WebTestSupport.url(path));
	}

	private static HtmlPage logon(WebClient web) throws Exception {
		web.getOptions().setJavaScriptEnabled(false);
		return WebTestSupport.logonAdmin(web);
	}

	private static HtmlPage click(HtmlPage page, String link) throws Exception {
		return page.getAnchorByText(link).click();
	}

	/** The link of that text in the table row whose first cell shows the name. */
	private static HtmlPage click(HtmlPage page, String name, String link) throws Exception {
		// The name and link go into the XPath inside single quotes, so neither may contain one.
		return ((HtmlAnchor) page.getFirstByXPath("//tr[td[contains(., '" + name + "')]]//a[.='" + link + "']")).click();
	}

	/** Fills the page's form by field name (text fields and selects) and submits it. */
	private static HtmlPage submit(HtmlPage page, String... fields) throws Exception {
		return submit(page.getForms().get(0), fields);
	}

	private static HtmlPage submit(HtmlForm form, String... fields) throws Exception {
		for (int i = 0; i < fields.length; i += 2) {
			// The field name is the assertion message, so a missing field names itself.
			HtmlElement e = form.getFirstByXPath(".//*[@name='" + fields[i] + "']");
			assertNotNull(fields[i], e);
			// A select takes the option of that value, a text area its text, anything else the
			// input value.
			if (e instanceof HtmlSelect)
				((HtmlSelect) e).setSelectedAttribute(fields[i + 1], true);
			else if (e instanceof HtmlTextArea)
				((HtmlTextArea) e).setText(fields[i + 1]);
			else
				((HtmlInput) e).setValue(fields[i + 1]);
		}
		// Submits through the form's first submit input. A form without one fails with a
		// NullPointerException.
		return ((HtmlElement) form.getFirstByXPath(".//input[@type='submit']")).click();
	}

	@Test
	public void administratorAddsAnOrganisationAndAUserInItAndModifiesTheUser() throws Exception {
		try (WebClient web = new WebClient()) {
			HtmlPage page = click(click(logon(web), "组织"), "新增组织");
			// Turned on only once the add form is loaded, so that form's script runs when it is
			// submitted.
			web.getOptions().setJavaScriptEnabled(true);
			page = submit(page, "name", s);
			assertEquals("组织管理", page.getTitleText()); // 新增组织的脚本回到组织列表
			page = submit(click(page, "新增组织"), "name", "R&D \"" + s + "\"");
			assertTrue(page.asNormalizedText().contains("R&D \"" + s + "\"")); // 名称中的引号和&照原样列出
			page = click(click(page, s, "用户"), "新增用户");
			// userTypeValue 2 is the UserType the query below looks for.
			page = submit(page, "loginId", s, "passWord", "abc", "userName", "用户" + s, "userTypeValue", "2");
			assertTrue(page.asNormalizedText().contains("成功添加用户"));
			String org = sql("select OrganizeId from organization where Name=?", s);
			assertEquals(org, sql("select Organizeid from systemuser where LoginId=? and UserType=2", s));
			try (WebClient user = new WebClient()) {
				// A second WebClient has its own session, so the user's logon leaves the
				// administrator's session in web untouched.
				HtmlPage own = submit(click(open(user, "/sysadmin/Default.view"), "普通用户登录"), "userid", s, "pwd", "abc");
				assertTrue(submit(click(own, "修改密码"), "oldPassword", "abc", "newPassword", "xyz").asNormalizedText().contains("成功修改密码"));
			}

			page = click(click(click(click(page, "主菜单"), "用户"), s, "用户"), s, "修改");
			assertTrue(submit(page, "userName", "改" + s, "userState", "0").asNormalizedText().contains("成功修改用户信息"));
			// The modify changes name and state but keeps the user in the organisation it was
			// added under.
			assertEquals("改" + s + " 0 " + org,
					sql("select concat(Name,' ',State,' ',Organizeid) from systemuser where LoginId=?", s));

			// A role membership and a resource right for the user, so the delete below must remove
			// them too; the summed count of 0 checks all three tables.
			sql("insert into userroledefine(RoleId,LoginId) values(0,?)", s);
			sql("insert into resourcerightdefine(ResourceId,SystemMark,EntityIdentifier,EntityType,RightBit) values(0,'smartcms',?,1,1)", s);
			page = click(click(click(click(page, "主菜单"), "用户"), s, "用户"), "改" + s, "删除");
			assertTrue(page.asNormalizedText().contains("成功删除用户"));
			assertEquals("0", sql("select (select count(*) from systemuser where LoginId=?) + (select count(*) from userroledefine where LoginId=?)"
					+ " + (select count(*) from resourcerightdefine where EntityIdentifier=?)", s, s, s));
		}
	}

	@Test
	public void roleListedUnderItsClassIsDeletedFromTheClass() throws Exception {
		try (WebClient web = new WebClient()) {
			HtmlPage page = submit(click(click(logon(web), "角色分类"), "新增角色分类"), "name", s);
			page = submit(click(click(page, "返回"), s, "新增角色"), "roleName", s);
			String role = sql("select RoleId from roledefine where RoleName=?", s);
			page = click(click(click(click(page, "主菜单"), "角色分类"), s, "角色"), s, "删除");
			assertTrue(page.asNormalizedText().contains("删除角色成功"));
			// Deleting the role from its class's list must also drop its role-to-class link.
			assertEquals("0", sql("select count(*) from role_roleclassdefine where RoleId=?", role));
		}
	}

	/** 角色成员 lists every role once, even when a role's id is another role's class id and the other way round. */
	@Test
	public void rolesWhoseIdsCrossTheirClassIdsAreBothListed() throws Exception {
		// Ids run from 2000000000 to 2099999999, below the int maximum, and serve as both role ids
		// and class ids.
		long id = 2000000000L + System.nanoTime() % 100000000L;
		for (long i = 0; i < 2; i++) {
			sql("insert into roledefine(RoleId,RoleName,SystemMark) values(?,?,'smartcms')", id + i, s + i);
			// The hierarchy ends in a letter taken from id, so it varies from run to run.
			sql("insert into roleclassdefine(Id,ParentId,Name,Hierarchy) values(?,0,?,?)", id + i, s + i, "r" + i + (char) ('a' + id % 26));
			// Crossed links: role id sits in class id+1 and role id+1 in class id, so each role's
			// id is the other's class id.
			sql("insert into role_roleclassdefine(ClassId,RoleId) values(?,?)", id + 1 - i, id + i);
		}
		try (WebClient web = new WebClient()) {
			HtmlPage page = click(logon(web), "角色成员");
			// Exactly one 成员 link per role: neither role is dropped or listed twice.
			assertEquals(2, page.getByXPath("//tr[td='" + s + "0' or td='" + s + "1']//a[.='成员']").size());
		} finally {
			sql("delete from role_roleclassdefine where RoleId in (?,?)", id, id + 1);
			sql("delete from roledefine where RoleId in (?,?)", id, id + 1);
			sql("delete from roleclassdefine where Id in (?,?)", id, id + 1);
		}
	}

	@Test
	public void ordinaryUserWhoseSessionRanOutLogsOnAgainFromTheReLogonPage() throws Exception {
		// A UserType 2 user inserted directly, with UserId between 1800000000 and 1899999999.
		sql("insert into systemuser(UserId,LoginId,Password,Name,UserType,State) values(?,?,?,'cw',2,1)",
				1800000000L + System.nanoTime() % 100000000L, s, StringTools.encoder("abc", s));
		try (WebClient web = new WebClient()) {
			// With no session the page answers with the timeout message and a logon form, which
			// leads straight to 系统管理.
			HtmlPage page = open(web, "/sysadmin/SystemMain.pfm");
			assertTrue(page.asNormalizedText().contains("系统超时"));
			assertEquals("系统管理", submit(page, "userid", s, "pwd", "abc").getTitleText());
		}
	}

	@Test
	public void administratorDefinesATableAndATemplateOnItCompilesAndOpensIt() throws Exception {
		String t = "t" + s;
		try (WebClient web = new WebClient()) {
			HtmlPage page = submit(click(click(logon(web), "业务表"), "新增业务表"), "eglName", t, "cnnName", "表" + s, "alias", t);
			page = click(click(click(page, "主菜单"), "业务表"), t, "字段");
			// Each field: name, type, checkStr, isSysField. Only Id counts up (addone) and is a
			// system field.
			String[][] fields = { { "Id", "INT", "addone", "1" }, { "Name", "VARCHAR", "", "0" }, { "Note", "VARCHAR", "", "0" } };
			page = click(page, "新增字段");
			for (int i = 0; i < fields.length; i++)
				page = click(submit(page, "eglFieldName", fields[i][0], "cnFieldName", fields[i][0], "fieldType", fields[i][1],
						"fieldLength", "20", "checkStr", fields[i][2], "isSysField", fields[i][3]), "返回");
			assertTrue(click(click(page, "字段列表"), "生成业务表").asNormalizedText().contains("业务表生成成功"));
			// Three columns in information_schema show the generated table has exactly the defined
			// fields.
			assertEquals("3", sql("select count(*) from information_schema.columns where table_schema=database() and table_name=?", t));
			page = click(click(click(page, "主菜单"), "业务表"), "刷新定义缓存");
			// a query list's new list item: the window of fieldId's 选择 fills fieldId and fieldAlias from a field's row
			page = submit(click(click(click(page, "主菜单"), "查询列表分类"), "新增分类"), "name", "列表分类" + s);
			page = submit(click(click(click(page, "主菜单"), "查询列表"), "列表分类" + s, "新增查询列表"), "ListName", "列表" + s, "pageSize", "10");
			page = click(click(click(click(click(page, "主菜单"), "查询列表"), "列表分类" + s, "查询列表"), "列表" + s, "列表项"), "新增列表项");
			// On only for the picker window, whose script fills this page's fieldId and
			// fieldAlias. It is off again right after the click.
			web.getOptions().setJavaScriptEnabled(true);
			((HtmlAnchor) click(page, "选择").getFirstByXPath("//tr[td[5]='" + t + ".Name']//a[.='选择']")).click();
			web.getOptions().setJavaScriptEnabled(false);
			assertEquals(sql("select Id from UserTableField_sys where FieldName='Name' and TableId=(select Id from UserTableDefine_sys where DbTableName=?)", t)
					+ " " + t + ".Name", ((HtmlInput) page.getElementByName("fieldId")).getValue() + " " + ((HtmlInput) page.getElementByName("fieldAlias")).getValue());
			page = submit(click(click(click(page, "主菜单"), "模板分类"), "新增模板分类"), "name", "分类" + s);
			page = submit(click(click(click(page, "主菜单"), "模板"), "分类" + s, "新增模板"), "templateName", "模板" + s);
			page = click(click(click(click(page, "主菜单"), "模板"), "分类" + s, "模板"), "模板" + s, "设计");
			HtmlPage fieldList = click(page, "表与字段");
			// The fieldDefine text has an [add] section with one CRLF line per field, then empty
			// [update] and [delete] sections. Each line uses the id in the fourth cell of that
			// field's row in 表与字段; the first field is hidden, the rest are text.
			StringBuilder lines = new StringBuilder("[add]\r\n");
			for (int i = 0; i < fields.length; i++) {
				String f = fields[i][0], id = ((HtmlElement) fieldList.getFirstByXPath("//tr[td[5]='" + t + "." + f + "']/td[4]")).asNormalizedText();
				lines.append("0,").append(t).append('.').append(f).append(',').append(f).append(',').append(id).append(",f").append(f)
						.append(i == 0 ? ",hidden" : ",text").append(",,,2,,0,0,,,0,0,\r\n");
			}
			page = submit(page.getForms().get(0), "fieldDefine", lines + "[update]\r\n[delete]\r\n");
			// The design page's second form holds templateContent. The input names fId, fName and
			// fNote are the f+field names given in fieldDefine.
			page = submit(click(page, "设计").getForms().get(1), "templateContent", "<html><body><form><input type=\"hidden\" name=\"fId\" dataFld=\"x\">"
					+ "<input name=\"fName\" dataFld=\"x\"><input name=\"fNote\" dataFld=\"x\"></form></body></html>");
			page = click(click(page, "设计"), "编译");
			assertTrue(page.asNormalizedText().contains("模板系统生成成功"));
			web.getOptions().setJavaScriptEnabled(true);
			page = click(page, "打开");
			// The opened template must render a form posting to postdata.jsp that holds the fName
			// input.
			assertEquals(1, page.getByXPath("//form[@action='postdata.jsp']//input[@name='fName']").size());
		}
	}
}
