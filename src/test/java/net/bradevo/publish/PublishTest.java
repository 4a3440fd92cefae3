package net.bradevo.publish;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sylaria.core.WebTestSupport;
import net.sylaria.util.FtpUpfile;
import net.sylaria.util.Tools;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.htmlunit.CollectingAlertHandler;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlCheckBoxInput;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Publishing sites, toolkits, column attributes and the publish run over FTP, through MainServlet. */
public class PublishTest {

	private static final String WEBAPP = System.getProperty("basedir", "..") + "/src/main/webapp";
	/**
	 * The suffix, in base 36, goes on every name the tests create, so a run never meets rows that
	 * earlier runs left in the shared database. It also names the page folder /pt+s that cleanUp
	 * removes.
	 */
	private final String s = Long.toString(System.nanoTime(), 36);
	private final WebTestSupport.Client admin = new WebTestSupport.Client();
	private File ftpHome;
	private FtpServer ftp;
	private int ftpPort;

	@Before
	public void logon() throws Exception {
		admin.logonAdmin();
		ftpHome = Files.createTempDirectory("ftp").toFile();
		// Binding port 0 picks a free port. The socket is closed when the block ends, before the
		// FTP listener binds that same port.
		try (ServerSocket free = new ServerSocket(0)) {
			ftpPort = free.getLocalPort();
		}
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(ftpPort);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("pub");
		user.setPassword("secret");
		user.setHomeDirectory(ftpHome.getPath());
		// Without WritePermission the user could log in but not store files, and every upload
		// would fail.
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		// The user manager must be set on the factory before the user is saved to it.
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ftp = factory.createServer();
		ftp.start();
	}

	@After
	public void cleanUp() {
		// The FTP server is stopped after each test. The generated pages under the webapp are
		// deleted, but the temporary FTP home is left in place.
		ftp.stop();
		delete(new File(WEBAPP + "/pt" + s));
	}

	@Test
	public void sitesAreAddedModifiedListedAndDeleted() throws Exception {
		has(call("AddSite.pfm", site("A" + s, "u", "p")), "新增站点成功");
		has(call("AddSite.pfm", site("B" + s, "u", "p")), "新增站点成功");
		String a = sql("select Id from WebSiteDefine where FtpName='A" + s + "'");
		String b = sql("select Id from WebSiteDefine where FtpName='B" + s + "'");
		has(call("ModifyWebSite.pfm", site("C" + s, "u2", "p2", "siteId", a, "houreGap", "5")), "修改站点成功");
		// HomePageFileName comes from the htmlfile parameter that site() always sends.
		assertEquals("C" + s + ",u2,p2,5,index.htm", sql("select concat_ws(',',FtpName,FtpUser,FtpPwd,HoureGap,HomePageFileName) from WebSiteDefine where Id=" + a));
		has(call("webSiteDefine.pfm"), "C" + s, "B" + s);
		has(call("DeleteSite.pfm", "siteId", b), "删除站点成功");
		assertNull(sql("select Id from WebSiteDefine where Id=" + b));
	}

	@Test
	public void toolkitsAreBoundToSiteAndQueryTemplate() throws Exception {
		call("AddSite.pfm", site("T" + s, "u", "p"));
		String site = sql("select Id from WebSiteDefine where FtpName='T" + s + "'");
		has(call("AddToolKit.pfm", "toolKitName", "K" + s, "belongsSite", site, "queryURL", "/engine/gettemplate.jsp?temp_Id=7", "condition", "c=1"), "新增工具箱成功");
		String id = sql("select Id from PublishToolkitDefine where ToolKitName='K" + s + "'");
		has(call("QueryToolKit.pfm", "Id", id), "K" + s, "temp_Id=7", "c=1");
		has(call("ShowToolKitList.pfm", "siteId", site), ">K" + s + "<", "QueryToolKit.pfm?Id=" + id);
		has(call("ModifyToolKit.pfm", "Id", id, "toolKitName", "L" + s, "belongsSite", site, "queryURL", "/engine/gettemplate.jsp?temp_Id=8", "condition", "c=2"), "修改工具箱成功");
		assertEquals("L" + s + "," + site + ",/engine/gettemplate.jsp?temp_Id=8,c=2", sql("select concat_ws(',',ToolKitName,SiteId,QueryURL,`Condition`) from PublishToolkitDefine where Id=" + id));
		has(call("DeleteToolKit.pfm", "Id", id, "siteId", site), "删除工具箱成功");
		assertNull(sql("select Id from PublishToolkitDefine where Id=" + id));
	}

	@Test
	public void columnAttributesOfAResource() throws Exception {
		String res = resource();
		has(call("PublishManager.pfm"), "R" + s);
		// The column() status value "false" adds the column attributes, and "true" modifies them,
		// as the next call shows.
		has(call("OperationColumn.pfm", column(res, "false", "/p/index.htm", "7", "10", "", "")), "新增栏目属性成功");
		has(call("OperationColumn.pfm", column(res, "true", "/p/list.htm", "9", "5", "", "")), "修改栏目属性成功");
		has(call("ShowColumn.pfm", "id", res), "/p/list.htm", "name=\"INFOVIEW_ID\" value=\"9\"", "name=\"RECORDNUMBER\" value=\"5\"");
	}

	@Test
	public void publishRunWritesRecordAndIndexPagesAndUploadsThem() throws Exception {
		// With one row per page, the two records give index pages list_1 and list_2, each linking
		// to the other, and there is no list_3.
		String[] p = publishing("1"); // one row a page
		String res = p[0], query = p[1], kit = p[2], a = "p" + s;
		has(call("PublishMain.pfm"), "S" + s, "K" + s, "temp_Id=" + query + "&amp;tkId=" + kit);

		// Each CRLF-separated line of _queryString names one record. item_FieldName gives the
		// column for each line, in the same order.
		has(call("ContentPublish.pfm", "_queryString", a + ".Id=1\r\n" + a + ".Id=2", "item_FieldName", res + "\r\n" + res, "item_FieldId", "2", "toolkit_id", kit,
				"isMakeHtmlFiles", "1", "isUpdateIndexFile", "1", "isFtp", "1"), "成功发布2个静态文件&quot;");
		// A record page is named F<column id>_<hash of record id>.htm. It sits in the folder of
		// the column's FILENAME, /pt+s/c/list.htm.
		String f1 = "/pt" + s + "/c/F" + res + "_" + Tools.StringHashValue("1") + ".htm", f2 = "/pt" + s + "/c/F" + res + "_" + Tools.StringHashValue("2") + ".htm";
		has(read(WEBAPP + f1), "NEWS:Hello" + s, "ID=1");
		has(read(WEBAPP + f2), "NEWS:World" + s);
		has(read(WEBAPP + "/pt" + s + "/c/list_1.htm"), "Hello" + s, "<a href=\"list_2.htm\">");
		has(read(WEBAPP + "/pt" + s + "/c/list_2.htm"), "World" + s, "<a href=\"list_1.htm\">");
		assertFalse(new File(WEBAPP + "/pt" + s + "/c/list_3.htm").exists());
		// Pages and the column's image folder are mirrored under the site's ftpPath /site/. Each
		// file must read the same on the FTP side as it does locally.
		for (String f : new String[] { f1, f2, "/pt" + s + "/c/list_1.htm", "/pt" + s + "/c/list_2.htm", "/pt" + s + "/img/a.gif" })
			assertEquals(f, read(WEBAPP + f), read(ftpHome + "/site" + f));
		assertNotNull(sql("select LastIssueTime from ResourceDefine_ext where Id=" + res));

		// the whole result of the query template gives the same record pages, and puts the rewritten index pages on the FTP server
		new File(WEBAPP + f1).delete();
		sql("update pn" + s + " set Title='Again" + s + "' where Id=1");
		// With all_query_result, the records come from running query template temp_Id, and no
		// _queryString rows or item_FieldName are sent.
		has(call("ContentPublish.pfm", "all_query_result", "true", "temp_Id", query, "_queryString", "", "item_FieldId", "2", "toolkit_id", kit,
				"isMakeHtmlFiles", "1", "isUpdateIndexFile", "1", "isFtp", "1"), "成功发布2个静态文件");
		has(read(WEBAPP + f1), "NEWS:Again" + s);
		has(read(ftpHome + "/site/pt" + s + "/c/list_1.htm"), "Again" + s);
	}

	@Test
	public void rowsTickedInTheToolkitListArePublished() throws Exception {
		// Here ten rows fit on one page, so both records share a single index page.
		String[] p = publishing("10");
		try (WebClient browser = new WebClient()) {
			HtmlPage main = console(browser).getAnchorByText("发布").click();
			HtmlPage page = main.getAnchorByText("K" + s).click();
			// The query button of the template lists its rows, each with a checkbox named
			// _queryString.
			page = page.getHtmlElementById("button_query_" + p[1]).click();
			List<HtmlCheckBoxInput> rows = page.getByXPath("//input[@name='_queryString']");
			rows.get(0).setChecked(true);
			rows.get(1).setChecked(true);
			List<String> alerts = new ArrayList<String>();
			// The alert handler must be set before the submit, or the publish answer's alert is
			// not collected.
			browser.setAlertHandler(new CollectingAlertHandler(alerts));
			page.getFormByName("frmPublish").getInputByValue("发布").click();
			assertEquals(Arrays.asList("成功发布2个静态文件"), alerts);
			// the toolkit opened in a window of its own: the publish answer's top.close() closes only that one
			assertEquals(1, browser.getTopLevelWindows().size());
			assertEquals(main, browser.getTopLevelWindows().get(0).getEnclosedPage());
		}
		has(read(WEBAPP + "/pt" + s + "/c/F" + p[0] + "_" + Tools.StringHashValue("1") + ".htm"), "NEWS:Hello" + s);
		has(read(WEBAPP + "/pt" + s + "/c/F" + p[0] + "_" + Tools.StringHashValue("2") + ".htm"), "NEWS:World" + s);
	}

	@Test
	public void refusedFtpLoginGivesTheFailureMessage() throws Exception {
		String res = resource();
		call("OperationColumn.pfm", column(res, "false", "/pt" + s + "/c/list.htm", "1", "1", "", ""));
		call("AddSite.pfm", site("W" + s, "pub", "wrong"));
		call("AddToolKit.pfm", "toolKitName", "W" + s, "belongsSite", sql("select Id from WebSiteDefine where FtpName='W" + s + "'"), "queryURL", "/x.jsp", "condition", "");
		// The wrong password makes the FTP server answer 530. The message names the site's address
		// and port.
		has(call("ContentPublish.pfm", "_queryString", "a.Id=1", "item_FieldName", res, "item_FieldId", "2", "toolkit_id",
				sql("select Id from PublishToolkitDefine where ToolKitName='W" + s + "'"), "isFtp", "1"), "Ftp错误：FTP服务器[127.0.0.1:" + ftpPort + "]登录失败：530");
	}

	@Test
	public void ftpUploadMakesFoldersAndNamesFilesThatFailed() throws Exception {
		File local = File.createTempFile("page", ".htm");
		Files.write(local.toPath(), "page".getBytes());
		// Each entry is {local file, remote path}, and remote paths go under "base". The third
		// local file does not exist: the other two must still be uploaded, and only that one is
		// named in the thrown message.
		ArrayList files = new ArrayList(Arrays.asList(new String[] { local.getPath(), "/a/b/p.htm" }, new String[] { local.getPath(), "q.htm" },
				new String[] { local.getPath() + ".none", "/a/none.htm" }));
		try {
			FtpUpfile.ftpFiles(files, "127.0.0.1:" + ftpPort, "base", "pub", "secret");
			// fail() throws AssertionError, an Error, so the catch below, which takes only
			// Exception, does not swallow it.
			fail();
		} catch (Exception ex) {
			assertTrue(ex.getMessage(), ex.getMessage().startsWith("以下文件上传失败：/base/a/none.htm("));
		}
		// The folders a/b are created on the server for the nested remote path.
		assertEquals("page", read(ftpHome + "/base/a/b/p.htm"));
		assertEquals("page", read(ftpHome + "/base/q.htm"));
	}

	/** Business table with two records of a new column, its view, query and index templates, a site on the FTP server and a toolkit; answers column, query template and toolkit. */
	private String[] publishing(String pageSize) throws Exception {
		// If the registry is missing, the test is skipped rather than failed.
		assumeTrue("the template component registry WEB-INF/syscomponent.xml is needed to compile templates",
				new File(WEBAPP + "/WEB-INF/syscomponent.xml").exists());
		String res = resource(), a = "p" + s;
		// business table with two records of the column
		call("AddNewTable.pfm", "eglName", "pn" + s, "cnnName", "news", "describle", "", "alias", a, "tabType", "1");
		String tab = sql("select Id from UserTableDefine_sys where DbTableName='pn" + s + "'");
		String fId = field(tab, "Id", "int", "0", "1"), fTitle = field(tab, "Title", "varchar", "100", "0"), fCol = field(tab, "ColId", "int", "0", "0");
		has(call("BuildTable.pfm", "tableId", tab), "业务表生成成功");
		// The values follow field order Id, Title, ColId. ColId holds the column id, so both
		// records belong to the new column.
		sql("insert into pn" + s + " values (1,'Hello" + s + "'," + res + "),(2,'World" + s + "'," + res + ")");
		call("AddTemplateClass.pfm", "name", "C" + s, "parentId", "0");
		String cls = sql("select Id from TemplateClassDefine_sys where Name='C" + s + "'");
		// view template of one record
		String view = template(cls, "v", "V", null, "0," + a + ".Id,id," + fId + ",fId,hidden,,,2,,0,0,,,0,0,\r\n0," + a + ".Title,title," + fTitle + ",fTitle,text,,,2,,0,0,,,0,0,\r\n", "",
				"<html><body><h1>NEWS:<%F_fTitle%></h1>ID=<%F_fId%></body></html>");
		// query list whose Id column links to the record
		call("AddQueryListClass.pfm", "name", "Q" + s, "parentId", "0");
		String qcls = sql("select Id from QueryListClassDefine_sys where Name='Q" + s + "'");
		call("AddQueryList.pfm", "classId", qcls, "ListName", "L" + s, "memo", "", "pageSize", pageSize, "paginationId", "", "sortFields", "", "style", "1", "styleSheet", "", "attachHtml", "", "isShowSequence", "0", "isShowTitleName", "1");
		String list = sql("select Id from QueryListDefine_sys where ListName='L" + s + "'");
		String[][] cols = { { "title", fTitle, "Title" }, { "id", fId, "Id" }, { "col", fCol, "ColId" } };
		for (String[] c : cols)
			call("AddListItem.pfm", "listId", list, "classId", qcls, "listItemName", c[0], "fieldId", c[1], "fieldAlias", a + "." + c[2], "formControl", "0", "url", "", "linkTarget", "", "roleId", "", "linkRoleId", "", "noWrap", "0", "showZeroValue", "0", "statMethod", "0");
		has(call("AddListLinkItem.pfm", "listId", list, "classId", qcls, "listFieldId", "2", "listParamName", a + ".Id", "paraType", "0", "fieldId", fId, "fieldAlias", a + ".Id"), "新增成功");
		// query template with the publish component (system field = column 1, column field = column 2)
		String query = template(cls, "q", "Q", list, "0," + a + ".Title,title," + fTitle + ",fTitle,text,,,3,,0,0,,,0,0,\r\n", "[pub]\r\nissue\r\npub\r\n{\"sysFieldId\":\"1\",\"itemField\":\"2\"}\r\n",
				"<html><body><form><input name=\"fTitle\"><BUTTON NAME=\"C_pub\"><%C_pub%></BUTTON></form></body></html>");
		// index template: the same list as a data list component, whose SQL the designer page's 生成部件SQL makes in a browser
		String sql;
		try (WebClient browser = new WebClient()) {
			console(browser);
			// JavaScript is turned off after logon, so clicking the button only submits the form.
			// The answer page is then kept as text.
			browser.getOptions().setJavaScriptEnabled(false);
			HtmlForm form = ((HtmlPage) browser.getPage(WebTestSupport.url("/sysadmin/TemplateDefineMain.pfm?temp_Id=" + query)))
					.getFirstByXPath("//form[.//input[@value='生成部件SQL']]");
			form.getInputByName("listId").setValue(list);
			sql = ((HtmlPage) form.getInputByValue("生成部件SQL").click()).getWebResponse().getContentAsString()
					.replaceAll("(?s).*setSql\\((&quot;|\")(.*?)(&quot;|\")\\).*", "$2");
		}
		String index = template(cls, "v", "I", null, "", "[lst]\r\ndList\r\nlst\r\n{\"listId\":\"" + list + ",L\"}\r\n" + sql + "\r\n",
				"<html><body>INDEX<BUTTON NAME=\"C_lst\"><%C_lst%></BUTTON></body></html>");
		// The index template runs with an empty querystring. /pt+s/img is the folder uploaded
		// along with the pages.
		call("OperationColumn.pfm", column(res, "false", "/pt" + s + "/c/list.htm", view, "1", "/pt" + s + "/img", "temp_Id=" + index + "&querystring="));
		new File(WEBAPP + "/pt" + s + "/img").mkdirs();
		// The image folder needs a file so that its upload can be checked.
		Files.write(new File(WEBAPP + "/pt" + s + "/img/a.gif").toPath(), "GIF".getBytes());
		// site on the FTP server and toolkit
		call("AddSite.pfm", site("S" + s, "pub", "secret"));
		call("AddToolKit.pfm", "toolKitName", "K" + s, "belongsSite", sql("select Id from WebSiteDefine where FtpName='S" + s + "'"), "queryURL", "/engine/gettemplate.jsp?temp_Id=" + query, "condition", "");
		// Returns {column id, query template id, toolkit id}.
		return new String[] { res, query, sql("select Id from PublishToolkitDefine where ToolKitName='K" + s + "'") };
	}

	/** The console's logon page in the browser, answered as admin. */
	private static HtmlPage console(WebClient browser) throws Exception {
		// Error status codes return the page instead of throwing.
		browser.getOptions().setThrowExceptionOnFailingStatusCode(false);
		return WebTestSupport.logonAdmin(browser);
	}

	private String call(String action, String... params) throws Exception {
		return admin.call("/sysadmin/" + action, params);
	}

	private static void has(String page, String... parts) {
		for (String part : parts)
			assertTrue(part + " in " + page, page.contains(part));
	}

	private String[] site(String name, String user, String pwd, String... more) {
		// ftpPath /site/ is why uploads land under ftpHome/site.
		String[] p = { "ftpName", name, "ftpAddress", "127.0.0.1:" + ftpPort, "ftpType", "1", "ftpPath", "/site/", "ftpUser", user, "ftpPWD", pwd,
				"homepageTemplate", "", "htmlfile", "index.htm", "imagePath", "" };
		// Extra name/value pairs go after the defaults, as ModifyWebSite's siteId and houreGap do.
		String[] all = Arrays.copyOf(p, p.length + more.length);
		System.arraycopy(more, 0, all, p.length, more.length);
		return all;
	}

	private String resource() throws Exception {
		call("AddResource.pfm", "accessMethod", "0", "isApp", "0", "parentId", "0", "name", "R" + s, "description", "", "url", "", "icon", "", "SystemMark", "");
		return sql("select Id from ResourceDefine where Name='R" + s + "'");
	}

	private static String[] column(String id, String modify, String file, String view, String records, String images, String indexUrl) {
		return new String[] { "status", modify, "id", id, "FILENAME", file, "INFOVIEW_ID", view, "PAGENUMBER", "", "RECORDNUMBER", records,
				"STYLEPATH", images, "TIMES", "", "itemName", "c", "itemTemplateUrl", indexUrl };
	}

	private String field(String tab, String name, String type, String length, String sys) throws Exception {
		call("AddNewTableField.pfm", "tableId", tab, "cnFieldName", name, "eglFieldName", name, "fieldType", type, "fieldLength", length, "precision", "",
				"isMayNull", "1", "isSysField", sys, "codeItem", "", "checkStr", "");
		return sql("select Id from UserTableField_sys where TableId=" + tab + " and FieldName='" + name + "'");
	}

	/** Adds, designs and compiles a template through the designer's actions; answers its id. */
	private String template(String cls, String type, String name, String list, String fields, String components, String html) throws Exception {
		call("AddTemplate.pfm", "classId", cls, "templateName", name + s, "accessMethod", type, "variableDefine", "", "inputParameter", "", "cacheTime", "0",
				"submitTarget", "", "roleId", "", "appName", "", "isNeedLogin", "0");
		String id = sql("select Temp_Id from TemplateDefine_sys where TemplateName='" + name + s + "'");
		if (list != null)
			call("SetTemplateQueryList.pfm", "temp_Id", id, "list_Id", list);
		call("SaveTemplateDefine.pfm", "temp_Id", id, "fieldDefine", "[add]\r\n" + fields + "[update]\r\n[delete]\r\n", "componentValues", components);
		call("SaveTemplateContent.pfm", "temp_Id", id, "templateContent", html, "permission", "");
		has(call("GenerateSystem.pfm", "temp_Id", id), "模板系统生成成功");
		return id;
	}

	private static String read(String path) throws Exception {
		// Pages are compared as GBK text.
		return new String(Files.readAllBytes(new File(path).toPath()), "GBK");
	}

	private static void delete(File f) {
		// listFiles gives null for a plain file or a missing path, so only f.delete() runs for
		// those.
		File[] children = f.listFiles();
		for (int i = 0; children != null && i < children.length; i++)
			delete(children[i]);
		f.delete();
	}
}
