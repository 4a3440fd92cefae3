package net.gartania.engine.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Random;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.CommonTemplatePara;
import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.ConnectionManager;

import org.junit.Test;

/** A compiled template stored in TemplateDefine_sys goes through ObjectCache, renders through TemplateContext, and its page through the content caches. */
public class TemplateCacheTest {

	/**
	 * Wraps a value with the data type code the template's field output uses.
	 */
	private static FieldDataTypeValue value(int type, Object value) {
		FieldDataTypeValue fdt = new FieldDataTypeValue();
		fdt.setDataType(type);
		fdt.setValue(value);
		return fdt;
	}

	/** Request and application objects the content caches read: the URI and query string, and the attributes. */
	private static Object servletObject(Class type, final String query) {
		final HashMap attributes = new HashMap();
		// Any other method answers null. A method with a primitive return type would therefore
		// throw when called, so the caches may call only the methods handled here. Each proxy
		// keeps its own attribute map.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method m, Object[] args) {
				String name = m.getName();
				if (name.equals("getRequestURI"))
					return "/engine/gettemplate.jsp";
				if (name.equals("getQueryString"))
					return query;
				if (name.equals("setAttribute"))
					attributes.put(args[0], args[1]);
				if (name.equals("removeAttribute"))
					attributes.remove(args[0]);
				return name.equals("getAttribute") ? attributes.get(args[0]) : null;
			}
		});
	}

	@Test
	public void templateContentIsCachedRenderedAndItsPageCached() throws Exception {
		// A random id between 900000000 and 989999999, kept away from ordinary template ids. The
		// finally block removes its rows and its cache entry.
		int id = 900000000 + new Random().nextInt(90000000);
		String body = "<p><%=F_title%>|<%=F_price%>|<%=R_price%>|<%if(F_kind==\"2\"){print(\"two\")}%>|<%=C_menu%>|<%=_contentEncoding_%></p>";
		Connection conn = ConnectionManager.getInstance().getConnection();
		Statement smt = conn.createStatement();
		try {
			PreparedStatement ps = conn.prepareStatement(
					"insert into TemplateDefine_sys (Temp_Id,TemplateName,AccessMethod,Status,CompileContent) values (?,?,'v',1,?)");
			ps.setInt(1, id);
			ps.setString(2, "cache test " + id);
			// Compiled content is stored as GBK bytes: a CM3.0 first line, the component names
			// (here C_menu), an empty line, then the body.
			ps.setBytes(3, ("CM3.0\r\nC_menu\r\n\r\n" + body).getBytes("GBK"));
			ps.executeUpdate();
			ps.close();
			// Field 2 has DisplayStyle $d2, so F_price prints 1234.5 as 1234.50 while R_price
			// prints the raw value. Field 3 is a code item, and the context supplies it as
			// a_kind_code.
			smt.executeUpdate("insert into TemplateFieldDefine_sys (Temp_Id,Id,FormCtrlType,FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,IsCodeItem,DisplayStyle) values ("
					+ id + ",1,'text','title','a.title','','1',0,null),(" + id + ",2,'text','price','a.price','','1',0,'$d2'),("
					+ id + ",3,'select','kind','a.kind','','1',1,null)");

			Template template = ObjectCache.getInstance().getTemplate(new Integer(id));
			// A second lookup answers the very same cached object.
			assertSame(template, ObjectCache.getInstance().getTemplate(new Integer(id)));
			ObjectCache.getInstance().removeTemplate(new Integer(id));
			// After removal the template is loaded again as a new object.
			assertNotSame(template, ObjectCache.getInstance().getTemplate(new Integer(id)));

			TemplateContext context = new TemplateContext(null, null, null, new CommonTemplatePara(template));
			// Context keys are field aliases with the dot turned into an underscore.
			context.put("a_title", value(2, "Tom & Jerry"));
			context.put("a_price", value(256, new BigDecimal("1234.5")));
			context.put("a_kind_code", value(2, "2"));
			context.put("menu", "<ul></ul>");
			StringWriter writer = new StringWriter();
			template.getExecuteNode(1).render(context, writer, "GBK");
			String page = writer.toString();
			// F_title escapes & as &amp;. _contentEncoding_ prints the encoding passed to render.
			assertEquals("<p>Tom &amp; Jerry|1234.50|1234.5|two|<ul></ul>|GBK</p>", page);

			HttpServletRequest request = (HttpServletRequest) servletObject(HttpServletRequest.class, "temp_Id=" + id);
			ServletContext application = (ServletContext) servletObject(ServletContext.class, null);
			ContentCache memory = ContentCache.getInstance(2);
			// Nothing is cached yet for this URI and query string.
			assertNull(memory.getContent(request, application, 60000));
			memory.setContent(request, application, page);
			assertEquals(page, memory.getContent(request, application, 60000).getContent());
			// With a negative third argument even the entry just stored is not answered.
			assertNull(memory.getContent(request, application, -1000));
			// Clearing the cache for this application object drops the stored page for every later
			// lookup.
			ContentCache.removeCache(application);
			assertNull(memory.getContent(request, application, 60000));

			ContentCache file = ContentCache.getInstance(1);
			file.setContent(request, application, page);
			// The cache from getInstance(1) answers nothing for a page just stored here.
			assertNull(file.getContent(request, application, 60000));
		} finally {
			// Field rows go before the template row. The cache entry is evicted too, so no
			// Template object built from deleted rows stays cached.
			smt.executeUpdate("delete from TemplateFieldDefine_sys where Temp_Id=" + id);
			smt.executeUpdate("delete from TemplateDefine_sys where Temp_Id=" + id);
			ObjectCache.getInstance().removeTemplate(new Integer(id));
			ConnectionManager.close(smt);
			ConnectionManager.close(conn);
		}
	}
}
