package net.sylaria.core;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sylaria.common.ConnectionManager;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.JettyWebXmlConfiguration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.htmlunit.WebClient;
import org.htmlunit.html.HtmlPage;

/**
 * Runs the webapp (src/main/webapp, the compiled classes) in an embedded Jetty 9.4 once for
 * all tests, against the MariaDB that bin/mariadb.sh starts, and drives it over HTTP with a
 * session cookie of its own per client.
 */
public class WebTestSupport {

	private static Server server;
	private static int port;

	public static synchronized void start() throws Exception {
		// There is one server per JVM. synchronized stops concurrent first calls from starting
		// two.
		if (server != null)
			return;
		server = new Server();
		// The connector's port is left at 0, so Jetty picks a free one, which is read after start.
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		// AnnotationConfiguration runs before the jetty-web.xml step, so annotations and container
		// initializers, JSP support among them, are found.
		Configuration.ClassList.setServerDefault(server).addBefore(
				JettyWebXmlConfiguration.class.getName(), AnnotationConfiguration.class.getName());
		WebAppContext app = new WebAppContext();
		app.setContextPath("/");
		// basedir falls back to "..", which is relative to the working directory.
		app.setResourceBase(System.getProperty("basedir", "..") + "/src/main/webapp");
		// The webapp uses the test classpath's copy of each class, so static state set in a test
		// is seen by the pages.
		app.setParentLoaderPriority(true);
		// Only jars whose file name contains "jsp" are scanned for container resources.
		app.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern", ".*/[^/]*jsp[^/]*\\.jar$");
		server.setHandler(app);
		server.start();
		port = connector.getLocalPort();
	}

	/** The address of a path of the running server (for a browser engine). */
	public static String url(String path) throws Exception {
		start();
		return "http://127.0.0.1:" + port + path;
	}

	/** 浏览器在登录页的表单以 admin 登录，答登录后的画面。 */
	public static HtmlPage logonAdmin(WebClient web) throws Exception {
		HtmlPage page = web.getPage(url("/sysadmin/Default.view"));
		page.getElementByName("userid").setAttribute("value", "admin");
		page.getElementByName("pwd").setAttribute("value", "000000");
		return page.getForms().get(0).getInputByValue("登录").click();
	}

	/** Runs a statement on the project's database: a select answers each row, its columns joined by a space, any other statement none. */
	public static List<String> rows(String sql, Object... args) throws Exception {
		// Each call takes its own connection, which is closed in finally even when the statement
		// fails.
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			PreparedStatement ps = conn.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			List<String> rows = new ArrayList<String>();
			// rs.getString gives null for a SQL null. A one-column null row therefore answers
			// null, the same as no row in sql(); in later columns the null reads as "null".
			if (ps.execute())
				for (ResultSet rs = ps.getResultSet(); rs.next();) {
					String row = rs.getString(1);
					for (int i = 2; i <= rs.getMetaData().getColumnCount(); i++)
						row += " " + rs.getString(i);
					rows.add(row);
				}
			return rows;
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/** The same, answering the first row, or null. */
	public static String sql(String sql, Object... args) throws Exception {
		List<String> rows = rows(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** One browser: keeps the session cookie between its requests. */
	public static class Client {
		private String cookie;
		/** A path of this server sent as the Referer header when set; the content type of the last answer. */
		public String referer, type;

		/** 以初始的系统管理员 admin 登录，答本客户端。 */
		public Client logonAdmin() throws Exception {
			call("/sysadmin/SystemLogon.pfm", "userid", "admin", "pwd", "000000");
			return this;
		}

		/** GET (params null) or POST of name/value pairs; answers the page text. */
		public String call(String path, String... params) throws Exception {
			StringBuilder body = new StringBuilder();
			// Names are sent as they are and values are URL-encoded in GBK. An odd trailing name
			// is dropped.
			for (int i = 0; params != null && i + 1 < params.length; i += 2) {
				if (body.length() > 0)
					body.append('&');
				body.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "GBK"));
			}
			// Null params make a GET; any array, even an empty one, makes a POST.
			return params == null ? send(path, null, null)
					: send(path, "application/x-www-form-urlencoded", body.toString().getBytes("GBK"));
		}

		/** POST of a multipart form: name/value pairs and one file. */
		public String upload(String path, String fileField, String fileName, byte[] data, String... params) throws Exception {
			// The boundary must not occur in the data. Every file part is labelled text/plain.
			String bd = "----b" + System.nanoTime();
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			for (int i = 0; i + 1 < params.length; i += 2)
				b.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"" + params[i] + "\"\r\n\r\n" + params[i + 1]
						+ "\r\n").getBytes("GBK"));
			b.write(("--" + bd + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
					+ "\"\r\nContent-Type: text/plain\r\n\r\n").getBytes("GBK"));
			b.write(data);
			// The CRLF before the closing boundary belongs to the delimiter, so the file data is
			// sent unchanged.
			b.write(("\r\n--" + bd + "--\r\n").getBytes("GBK"));
			return send(path, "multipart/form-data; boundary=" + bd, b.toByteArray());
		}

		private String send(String path, String contentType, byte[] body) throws Exception {
			start();
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
			// Redirects are not followed, so cookies set on a redirect are kept and the redirect's
			// own page is answered.
			c.setInstanceFollowRedirects(false);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (referer != null)
				c.setRequestProperty("Referer", "http://127.0.0.1:" + port + referer);
			if (body != null) {
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType);
				OutputStream out = c.getOutputStream();
				out.write(body);
				out.close();
			}
			// Only the name=value part is kept, and each new Set-Cookie replaces the stored
			// cookie.
			String set = c.getHeaderField("Set-Cookie");
			if (set != null)
				cookie = set.split(";")[0];
			// Answers with status 400 or more are read from the error stream, which may be null,
			// so error pages come back as text.
			InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] b = new byte[8192];
				for (int n; (n = in.read(b)) > 0;)
					buf.write(b, 0, n);
			}
			type = c.getContentType();
			// PDF bytes map one to one onto ISO-8859-1 characters. Anything not marked UTF-8 is
			// read as GBK.
			String charset = type != null && type.toLowerCase().contains("utf-8") ? "UTF-8"
					: type != null && type.startsWith("application/pdf") ? "ISO-8859-1" : "GBK";
			return buf.toString(charset);
		}

	}
}
