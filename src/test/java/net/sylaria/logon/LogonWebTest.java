package net.sylaria.logon;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import net.sylaria.core.WebTestSupport.Client;
import net.sylaria.util.StringTools;

import org.junit.Test;

/** Start, logon, password change, configuration and the logon guard over HTTP. */
public class LogonWebTest {

	private static final String FORM = "action=\"/sysadmin/SystemLogon.pfm\"";

	/** An ordinary user of its own (UserType 0, State 1) with password "abc". */
	private static String newUser() throws Exception {
		// n stays below 100000000, so UserId lies between 1900000000 and 1999999999, inside a
		// signed int's 2147483647.
		long n = System.nanoTime() % 100000000L;
		String id = "i4u" + n;
		// The password is stored as StringTools.encoder of the password keyed by the login id; the
		// password-change test reads that same form back.
		sql("insert into systemuser(UserId,LoginId,Password,Name,UserType,State) values(" + (1900000000L + n) + ",'"
				+ id + "','" + StringTools.encoder("abc", id) + "','i4',0,1)");
		return id;
	}

	private static Client admin() throws Exception {
		Client c = new Client();
		// The logon was accepted only if the logon form is not served again. Later calls on this
		// client run in that session.
		assertFalse(c.call("/sysadmin/SystemLogon.pfm", "userid", "admin", "pwd", "000000").contains(FORM));
		return c;
	}

	@Test
	public void startServesTheLogonScreenFromTheScreenMap() throws Exception {
		// A null parameter array sends no form fields.
		String page = new Client().call("/sysadmin/Default.view", (String[]) null);
		assertTrue(page.contains(FORM));
		assertTrue(page.contains("name=\"userid\"") && page.contains("name=\"pwd\""));
	}

	@Test
	public void administratorLogsOnAndReachesTheMainView() throws Exception {
		Client c = admin();
		assertTrue(c.call("/sysadmin/ShowCurrentConfig.pfm", (String[]) null).contains("name=\"dataBase_User\" value=\"backoffice\""));
	}

	@Test
	public void administratorLogonErrorsComeBackToTheLogonScreen() throws Exception {
		Client c = new Client();
		String page = c.call("/sysadmin/SystemLogon.pfm", "userid", "admin", "pwd", "wrong");
		assertTrue(page.contains(FORM) && page.contains("密码错误"));
		page = c.call("/sysadmin/SystemLogon.pfm", "userid", "", "pwd", "x");
		assertTrue(page.contains(FORM) && page.contains("该用户不存在"));
		page = c.call("/sysadmin/SystemLogon.pfm", "userid", "a,b", "pwd", "x");
		assertTrue(page.contains(FORM) && page.contains("非法字符"));
		// With relogin set, a failed logon answers with the re-logon variant, which carries
		// relogin on.
		page = c.call("/sysadmin/SystemLogon.pfm", "userid", "admin", "pwd", "wrong", "relogin", "1");
		assertTrue(page.contains("重新登录") && page.contains("name=\"relogin\""));
		// newUser makes UserType 0, so the password matches but SystemLogon still refuses the
		// user.
		page = c.call("/sysadmin/SystemLogon.pfm", "userid", newUser(), "pwd", "abc");
		assertTrue(page.contains(FORM) && page.contains("该用户不是系统管理用户"));
	}

	@Test
	public void userLogsOnThroughAuthentication() throws Exception {
		String id = newUser();
		Client c = new Client();
		String page = c.call("/sysadmin/Logon.pfm", "userid", id, "pwd", "wrong");
		assertTrue(page.contains(FORM) && page.contains("密码错误"));
		assertFalse(c.call("/sysadmin/Logon.pfm", "userid", id, "pwd", "abc").contains(FORM));
		assertTrue(sql("select LastLoginTime from systemuser where LoginId='" + id + "'") != null);
		// logged on: a requireLogon action runs (the ordinary user is refused as not super administrator)
		assertTrue(c.call("/sysadmin/ShowCurrentConfig.pfm", (String[]) null).contains("只有超级用户才有该权限"));
	}

	@Test
	public void userChangesOwnPasswordAndLogsOnWithIt() throws Exception {
		String id = newUser();
		Client c = new Client();
		c.call("/sysadmin/Logon.pfm", "userid", id, "pwd", "abc");
		assertTrue(c.call("/sysadmin/ModifyPassword.pfm", "oldPassword", "bad", "newPassword", "xyz")
				.contains("原密码输入错误"));
		assertTrue(c.call("/sysadmin/ModifyPassword.pfm", "oldPassword", "abc", "newPassword", "xyz")
				.contains("成功修改密码"));
		assertEquals(StringTools.encoder("xyz", id),
				sql("select Password from systemuser where LoginId='" + id + "'"));
		// Fresh clients carry no session, so only the stored password decides: the old one fails
		// and the new one logs on.
		assertTrue(new Client().call("/sysadmin/Logon.pfm", "userid", id, "pwd", "abc").contains("密码错误"));
		assertFalse(new Client().call("/sysadmin/Logon.pfm", "userid", id, "pwd", "xyz").contains(FORM));
	}

	@Test
	public void configurationIsShownSavedAndReadBack() throws Exception {
		Client c = admin();
		String page = c.call("/sysadmin/ShowCurrentConfig.pfm", (String[]) null);
		assertTrue(page.contains("jdbc:mysql://127.0.0.1:3307/backoffice") && page.contains("configuration.xml"));
		String ext = "i4" + System.nanoTime() % 100000;
		// SaveConfigAs writes configuration.xml_<ext> under WEB-INF. The finally removes it even
		// when an assertion fails.
		File saved = new File(System.getProperty("basedir"), "src/main/webapp/WEB-INF/configuration.xml_" + ext);
		try {
			page = c.call("/sysadmin/SaveConfigAs.pfm", "fileName", "configuration.xml", "configName", "c" + ext,
					"saveExt", ext, "saveEncoding", "GBK", "contentEncoding", "GBK", "organizeName", "Org" + ext,
					"codePath", "", "webServer", "tomcat", "contentLength", "0", "appSubDir", "engine", "dateFormat",
					"yyyy/MM/dd", "permissionClass", "", "dataBase_Type", "mysql", "connection_Type", "2", "jndi", "",
					"dataBase_Driver", "org.gjt.mm.mysql.Driver", "dataBase_Url",
					"jdbc:mysql://127.0.0.1:3307/backoffice?useOldAliasMetadataBehavior=true", "dataBase_User", "backoffice", "dataBase_Password",
					"********");
			assertTrue(page.contains("成功保存配置文件") && saved.exists());
			page = c.call("/sysadmin/ShowSpecifyConfig.pfm?fileName=configuration.xml_" + ext, (String[]) null);
			assertTrue(page.contains("Org" + ext) && page.contains("<td>backoffice</td>"));
			assertTrue(c.call("/sysadmin/TestDataBaseConnection.pfm?f=configuration.xml_" + ext, (String[]) null)
					.contains("测试数据库连接成功"));
		} finally {
			saved.delete();
		}
		// RefreshConfig copies WEB-INF/configuration.xml beside the classes folder (a Linux path) and rereads it
		File used = new File(System.getProperty("basedir"), "target/configuration.xml");
		// Setting the time to 0 lets the check after RefreshConfig show that the file was written
		// again.
		used.setLastModified(0);
		assertTrue(c.call("/sysadmin/RefreshConfig.pfm?fileName=configuration.xml", (String[]) null)
				.contains("成功启用指定的配制文件"));
		assertTrue(used.lastModified() > 0);
	}

	@Test
	public void requireLogonActionWithoutSessionReturnsTheLogonScreen() throws Exception {
		String page = new Client().call("/sysadmin/ModifyPassword.pfm", "oldPassword", "a", "newPassword", "b");
		// Without a session, a requireLogon action answers with the ordinary Logon.pfm form and
		// the timeout message instead of running.
		assertTrue(page.contains("action=\"/sysadmin/Logon.pfm\"") && page.contains("系统超时，请重新登录") && page.contains("重新登录"));
	}
}
