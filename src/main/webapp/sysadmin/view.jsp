<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.util.*,java.beans.*,java.lang.reflect.Array,java.lang.reflect.Method" %><%!
	// HTML转义
	static String esc(Object o) {
		if (o == null) return "";
		String s = String.valueOf(o);
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// 简单值直接作为文本显示
	static boolean isPlain(Object o) {
		return o == null || o instanceof CharSequence || o instanceof Number || o instanceof Boolean
				|| o instanceof Character || o instanceof Date || o instanceof Enum
				|| (o.getClass().getName().startsWith("java.") && !(o instanceof Collection)
						&& !(o instanceof Map) && !o.getClass().isArray());
	}

	// 集合、Map、数组每项一行；bean 显示可读属性；depth 为 0 时用 String.valueOf
	static void render(StringBuffer out, Object o, int depth) {
		if (isPlain(o) || depth <= 0) {
			out.append(esc(o));
		} else if (o instanceof Map) {
			out.append("<table border=\"1\">");
			for (Iterator it = ((Map) o).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				out.append("<tr><th>").append(esc(e.getKey())).append("</th><td>");
				render(out, e.getValue(), depth - 1);
				out.append("</td></tr>");
			}
			out.append("</table>");
		} else if (o instanceof Collection || o.getClass().isArray()) {
			Object[] items = (o instanceof Collection) ? ((Collection) o).toArray() : null;
			int n = items != null ? items.length : Array.getLength(o);
			out.append("<table border=\"1\">");
			for (int i = 0; i < n; i++) {
				out.append("<tr><td>").append(i + 1).append("</td><td>");
				render(out, items != null ? items[i] : Array.get(o, i), depth - 1);
				out.append("</td></tr>");
			}
			out.append("</table>");
		} else {
			PropertyDescriptor[] pds;
			try {
				pds = Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors();
			} catch (IntrospectionException ex) {
				pds = new PropertyDescriptor[0];
			}
			if (pds.length == 0) {
				out.append(esc(o));
				return;
			}
			out.append("<table border=\"1\">");
			for (int i = 0; i < pds.length; i++) {
				Method m = pds[i].getReadMethod();
				if (m == null) continue;
				out.append("<tr><th>").append(esc(pds[i].getName())).append("</th><td>");
				try {
					m.setAccessible(true);
					render(out, m.invoke(o, new Object[0]), depth - 1);
				} catch (Exception ex) {
					out.append(esc(ex));
				}
				out.append("</td></tr>");
			}
			out.append("</table>");
		}
	}
%><%
	String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
	if (uri == null) uri = request.getRequestURI();
	String viewName = uri.substring(uri.lastIndexOf('/') + 1);
	Object message = request.getAttribute("message");
	Object backUrl = request.getAttribute("back_url");
	StringBuffer body = new StringBuffer();
	List names = Collections.list(request.getAttributeNames());
	Collections.sort(names);
	for (Iterator it = names.iterator(); it.hasNext();) {
		String name = (String) it.next();
		if (name.startsWith("javax.") || name.startsWith("org.eclipse.") || name.startsWith("org.apache.")
				|| name.equals("message"))
			continue;
		body.append("<tr><th valign=\"top\">").append(esc(name)).append("</th><td>");
		render(body, request.getAttribute(name), 3);
		body.append("</td></tr>\n");
	}
%><!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=GBK">
<title><%= esc(viewName) %></title>
</head>
<body>
<h2><%= esc(viewName) %></h2>
<% if (message != null) { %>
<p class="message"><%= esc(message) %></p>
<% } %>
<% if (backUrl != null) { %>
<p><a href="<%= esc(backUrl) %>">返回</a></p>
<% } %>
<table border="1">
<%= body %>
</table>
</body>
</html>
