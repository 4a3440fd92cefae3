package net.gartania.db;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;

import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.core.WebTestSupport;

import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlFileInput;
import org.htmlunit.html.HtmlForm;
import org.htmlunit.html.HtmlPage;
import org.junit.Test;

/** Office documents and electronic stamps through OfficeManager's pages, with plain multipart uploads. */
public class OfficeManagerTest {

	/**
	 * Base-36 nanoTime suffix that makes this run's page guid, titles and owners unique, so each
	 * lookup by PGuid, title or Owner finds only the rows this run made.
	 */
	static final String SFX = Long.toString(System.nanoTime(), 36);

	@Test
	public void uploadListFetchAndDeleteOfficeFilesAndStamps() throws Exception {
		WebTestSupport.Client admin = new WebTestSupport.Client();
		admin.logonAdmin();
		String pguid = "pg" + SFX;
		// The success text is compared whole, so any change to the page's message wording breaks
		// this test.
		assertEquals("成功保存文档", admin.upload("/engine/office/editoffice.jsp?pguid=" + pguid + "&tid=0", "EDITFILE", "a.doc",
				"word text".getBytes(), "fileName", "Doc" + SFX, "fileType", "Word.Document"));
		// This upload posts only a file with an .xls name. The lookup below finds its row by
		// DocumentType Excel.Sheet, so the page must record that type itself.
		assertEquals("成功上载文件", admin.upload("/engine/office/showupload.jsp?pguid=" + pguid + "&tid=0", "upfile", "b" + SFX + ".xls",
				"sheet text".getBytes()));
		String list = admin.call("/engine/office/listfile.jsp?pguid=" + pguid, (String[]) null);
		String doc = sql("select Guid from OfficeControl_sys where PGuid='" + pguid + "' and DocumentTitle='Doc" + SFX + "'");
		String xls = sql("select Guid from OfficeControl_sys where PGuid='" + pguid + "' and DocumentType='Excel.Sheet'");
		// The listing must link the document by its guid with the title as the link text, and must
		// also name the spreadsheet's guid.
		assertTrue(list, list.contains("showfile.jsp?guid=" + doc + "\">Doc" + SFX + "<") && list.contains(xls));
		assertEquals("word text", admin.call("/engine/office/showfile.jsp?guid=" + doc, (String[]) null));
		// The content type is checked only for the Word document.
		assertEquals("application/msword", admin.type);
		assertEquals("sheet text", admin.call("/engine/office/showfile.jsp?guid=" + xls, (String[]) null));
		// The stored file sits under the Administrator folder with the name kept in
		// DocumentFileName. It is checked before and after rfile.jsp, so deleting a document must
		// remove the file as well as the row.
		File file = new File("/tmp/backoffice-files/office/uploadOfficeFile/Administrator/"
				+ sql("select DocumentFileName from OfficeControl_sys where Guid='" + doc + "'"));
		assertTrue(file.exists());
		// The answer carries whitespace around the message, hence trim.
		assertEquals("成功删除文档", admin.call("/engine/office/rfile.jsp?guid=" + doc, (String[]) null).trim());
		assertFalse(file.exists());
		assertFalse(admin.call("/engine/office/listfile.jsp?pguid=" + pguid, (String[]) null).contains(doc));

		String owner = "own" + SFX, name = "红章" + SFX;
		try (WebClient web = new WebClient()) {
			// the stamp page's own form, its name in Chinese
			WebTestSupport.logonAdmin(web);
			HtmlForm form = ((HtmlPage) web.getPage(WebTestSupport.url("/innet/admin/ntko/savestamp.jsp"))).getForms().get(0);
			form.getInputByName("owner").setValue(owner);
			form.getInputByName("stampName").setValue(name);
			((HtmlFileInput) form.getInputByName("stamp")).setValue("s.png");
			((HtmlFileInput) form.getInputByName("stamp")).setData("stamp image".getBytes());
			// The save page answers a bare code. Here 5 follows a stored stamp; the refusal test
			// expects 1, 0 and 3 for the other outcomes.
			assertEquals("5", form.getInputByValue("保存").click().getWebResponse().getContentAsString().trim());
		}
		String stamp = sql("select Guid from ElectronicStamp_sys where Owner='" + owner + "'");
		list = admin.call("/innet/admin/ntko/liststamp.jsp?owner=" + owner, (String[]) null);
		// The stamp list also shows the account that saved it.
		assertTrue(list, list.contains("showfile.jsp?guid=" + stamp + "\">" + name + "<") && list.contains(">admin<"));
		// Each element is a String array of guid then stamp name.
		assertEquals(stamp + "," + name, String.join(",", (String[]) new OfficeManager().getElecStampByOwner(owner).get(0)));
		assertEquals("stamp image", admin.call("/innet/admin/ntko/showfile.jsp?guid=" + stamp, (String[]) null));
		assertEquals("成功删除电子印章", admin.call("/innet/admin/ntko/removestamp.jsp?guid=" + stamp, (String[]) null).trim());
		assertFalse(admin.call("/innet/admin/ntko/liststamp.jsp?owner=" + owner, (String[]) null).contains(stamp));
	}

	@Test
	public void refusalsAndMissingFiles() throws Exception {
		WebTestSupport.Client admin = new WebTestSupport.Client(), guest = new WebTestSupport.Client();
		// The guest is never logged on.
		assertEquals("1", guest.upload("/innet/admin/ntko/savestamp.jsp?owner=x&name=y", "stamp", "s.png", "x".getBytes()));
		admin.logonAdmin();
		// An empty file name with no bytes is refused before any row is written.
		assertEquals("0", admin.upload("/innet/admin/ntko/savestamp.jsp?owner=x&name=y", "stamp", "", new byte[0]));
		// An unknown guid answers 3.
		assertEquals("3", admin.upload("/innet/admin/ntko/savestamp.jsp?guid=none" + SFX, "stamp", "s.png", "x".getBytes()));
		for (String page : new String[] { "/engine/office/showfile.jsp", "/innet/admin/ntko/showfile.jsp" })
			assertTrue(admin.call(page + "?guid=none" + SFX, (String[]) null).contains("打开文件错误，指定文件不存在"));
	}

	@Test
	public void signDataSavedByTheEngineIsReadBack() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			UserDataManager um = UserDataManager.getInstance();
			um.setConnection(conn);
			// Both calls use the same guid. The Memo column collects both user names, comma
			// separated, while the data keeps only the later bytes.
			um.saveElecStampData("sd" + SFX, "first".getBytes(), "alice");
			um.saveElecStampData("sd" + SFX, "second".getBytes(), "bob");
		} finally {
			ConnectionManager.close(conn);
		}
		assertEquals("alice,bob", sql("select Memo from ElecStampData_sys where Guid='sd" + SFX + "'"));
		// A fresh, unlogged client reads the sign data.
		assertEquals("second", new WebTestSupport.Client().call("/engine/websigncontrol/readsigndata.jsp?id=sd" + SFX, (String[]) null));
	}
}
