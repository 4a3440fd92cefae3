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
import org.junit.Test;

/** Issue 15: the admin console in a browser, following only the links and forms the pages return. */
public class ConsoleWebTest {

	private final String s = "cw" + System.nanoTime() % 100000000L;

	private static HtmlPage open(WebClient web, String path) throws Exception {
		web.getOptions().setJavaScriptEnabled(false);
		return web.getPage(WebTestSupport.url(path));
	}

	private static HtmlPage logon(WebClient web) throws Exception {
		return submit(open(web, "/sysadmin/Default.view"), "userid", "admin", "pwd", "000000");
	}

	private static HtmlPage click(HtmlPage page, String link) throws Exception {
		return page.getAnchorByText(link).click();
	}

	/** The link of that text in the table row whose first cell shows the name. */
	private static HtmlPage click(HtmlPage page, String name, String link) throws Exception {
		return ((HtmlAnchor) page.getFirstByXPath("//tr[td[1][contains(., '" + name + "')]]//a[.='" + link + "']")).click();
	}

	/** Fills the page's form by field name (text fields and selects) and submits it. */
	private static HtmlPage submit(HtmlPage page, String... fields) throws Exception {
		HtmlForm form = page.getForms().get(0);
		for (int i = 0; i < fields.length; i += 2) {
			HtmlElement e = form.getFirstByXPath(".//*[@name='" + fields[i] + "']");
			assertNotNull(fields[i], e);
			if (e instanceof HtmlSelect)
				((HtmlSelect) e).setSelectedAttribute(fields[i + 1], true);
			else
				((HtmlInput) e).setValue(fields[i + 1]);
		}
		return ((HtmlElement) form.getFirstByXPath(".//input[@type='submit']")).click();
	}

	@Test
	public void administratorAddsAnOrganisationAndAUserInItAndModifiesTheUser() throws Exception {
		try (WebClient web = new WebClient()) {
			HtmlPage page = submit(click(click(logon(web), "组织"), "新增组织"), "name", s);
			page = click(click(click(page, "返回"), s, "用户"), "新增用户");
			page = submit(page, "loginId", s, "passWord", "abc", "userName", "用户" + s, "userTypeValue", "3");
			assertTrue(page.asNormalizedText().contains("成功添加用户"));
			String org = sql("select OrganizeId from organization where Name=?", s);
			assertEquals(org, sql("select Organizeid from systemuser where LoginId=? and UserType=3", s));

			page = click(click(click(click(page, "主菜单"), "用户"), s, "用户"), s, "修改");
			assertTrue(submit(page, "userName", "改" + s, "userState", "0").asNormalizedText().contains("成功修改用户信息"));
			assertEquals("改" + s + " 0 " + org,
					sql("select concat(Name,' ',State,' ',Organizeid) from systemuser where LoginId=?", s));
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
			assertEquals("0", sql("select count(*) from role_roleclassdefine where RoleId=?", role));
		}
	}

	@Test
	public void ordinaryUserWhoseSessionRanOutLogsOnAgainFromTheReLogonPage() throws Exception {
		sql("insert into systemuser(UserId,LoginId,Password,Name,UserType,State) values(?,?,?,'cw',2,1)",
				1800000000L + System.nanoTime() % 100000000L, s, StringTools.encoder("abc", s));
		try (WebClient web = new WebClient()) {
			HtmlPage page = open(web, "/sysadmin/SystemMain.pfm");
			assertTrue(page.asNormalizedText().contains("系统超时"));
			assertEquals("系统管理", submit(page, "userid", s, "pwd", "abc").getTitleText());
		}
	}
}
