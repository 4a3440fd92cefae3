<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.util.*,java.beans.*,java.lang.reflect.Array,java.lang.reflect.Method,java.net.URLEncoder,net.sylaria.util.StringTools" %><%@ include file="/WEB-INF/tree.jspf" %><%!
	/*
	 * 管理台的通用画面。screenmap.xml 中画面页面的查询串说明画面提供的内容(均可重复):
	 *   title=标题
	 *   link=[文字:]目标[(参数=取值,...)]               链接
	 *   form=目标[!按钮文字];字段;字段...              表单(含 file: 字段时为 multipart)
	 *   rows=列表取值;列,列...;链接;链接...           列表: 每行的列与链接(链接参数的取值先从行取); 树串的各节点按原顺序逐项列出, 不缩进
	 *   tree=树串取值;链接;链接...                     [[id,父id,"名称",...],...] 形式的树: 缩进列表, 节点属性 id/parent/name,
	 *                                                 fields(各项), path(顶层节点以下各级名称以 / 连接)
	 *   pick=列表取值;列,列...;字段=取值,...;链接...   选择窗口: 每行把值填回打开它的表单的字段
	 *   rows/tree 的链接可写成 取值=文字?链接: 只在该行的取值等于文字时画出
	 *   link、form 与 rows/tree 的链接的目标前加 ^: 在自己的窗口中打开(如同 pick 的选择窗口), 动作结果的脚本刷新打开它的页面并关闭该窗口
	 * 字段: [类型:]参数名[=取值][(选项)]; 类型 hidden password textarea file checkbox select checks pick, 缺省为文本框;
	 *   select/checks 的选项: (值|值=文字|...) 或 (@列表取值/值属性/文字属性), 列表取值为树串时取其节点, 为 <option> 的 HTML 串时取其各项;
	 *   checkbox 的选项为提交的值; pick 的选项为打开选择窗口的链接目标; password 字段只显示 '文字' 取值。
	 * 取值: '文字' 或 名称.属性.属性...; 名称依次在当前行、请求属性、请求参数、会话属性中找; "x[]" 把列表各项的后续取值以逗号连接;
	 *   "取值|取值" 前者为空时取后者。
	 * 未被引用的请求属性照旧逐项列出; 请求属性 javascript (动作结果的脚本, 如 alert) 显示在消息之下并执行 (调用旧框架页函数出错时不影响本页)。
	 */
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
			List items = items(o);
			out.append("<table border=\"1\">");
			for (int i = 0; i < items.size(); i++) {
				out.append("<tr><td>").append(i + 1).append("</td><td>");
				render(out, items.get(i), depth - 1);
				out.append("</td></tr>");
			}
			out.append("</table>");
		} else {
			PropertyDescriptor[] pds = props(o);
			java.lang.reflect.Field[] fs = o.getClass().getFields();
			if (pds.length == 0 && fs.length == 0) {
				out.append(esc(o));
				return;
			}
			out.append("<table border=\"1\">");
			for (int i = 0; i < pds.length + fs.length; i++) {
				String name = i < pds.length ? pds[i].getName() : fs[i - pds.length].getName();
				if (i < pds.length && pds[i].getReadMethod() == null) continue;
				out.append("<tr><th>").append(esc(name)).append("</th><td>");
				render(out, prop(o, name), depth - 1);
				out.append("</td></tr>");
			}
			out.append("</table>");
		}
	}

	static PropertyDescriptor[] props(Object o) {
		try {
			return Introspector.getBeanInfo(o.getClass(), Object.class).getPropertyDescriptors();
		} catch (IntrospectionException ex) {
			return new PropertyDescriptor[0];
		}
	}

	// 列表、数组、Map(各项为 Map.Entry)的各项；其他为单项
	static List items(Object o) {
		List l = new ArrayList();
		if (o instanceof Map) l.addAll(((Map) o).entrySet());
		else if (o instanceof Collection) l.addAll((Collection) o);
		else if (o != null && o.getClass().isArray()) for (int i = 0; i < Array.getLength(o); i++) l.add(Array.get(o, i));
		else if (isTree(o)) l.addAll(tree(o.toString()));
		else if (o != null) l.add(o);
		return l;
	}

	// 树串 [[id,父id,"名称",...],...] 形式的字符串
	static boolean isTree(Object o) {
		return o instanceof CharSequence && o.toString().trim().startsWith("[");
	}

	static final Object NONE = new Object();

	// 对象的属性: Map 的键、列表或数组的下标、bean 的读方法或公共字段；没有时为 NONE
	static Object prop(Object o, String name) {
		if (o == null) return NONE;
		if (o instanceof Map) return ((Map) o).containsKey(name) ? ((Map) o).get(name) : NONE;
		if ((o instanceof List || o.getClass().isArray()) && name.matches("\\d+")) {
			int i = Integer.parseInt(name);
			if (o instanceof List) return i < ((List) o).size() ? ((List) o).get(i) : NONE;
			return i < Array.getLength(o) ? Array.get(o, i) : NONE;
		}
		PropertyDescriptor[] pds = props(o);
		for (int i = 0; i < pds.length; i++) {
			if (pds[i].getName().equalsIgnoreCase(name) && pds[i].getReadMethod() != null) {
				try {
					Method m = pds[i].getReadMethod();
					m.setAccessible(true);
					return m.invoke(o, new Object[0]);
				} catch (Exception ex) {
					return NONE;
				}
			}
		}
		try {
			return o.getClass().getField(name).get(o);
		} catch (Exception ex) {
			return NONE;
		}
	}

	// 取值: '文字' 或 名称.属性...；名称依次在行、请求属性、请求参数、会话属性中找
	static Object value(String expr, Object row, HttpServletRequest req) {
		expr = expr.trim();
		int bar = expr.startsWith("'") ? -1 : expr.indexOf('|');
		if (bar != -1) {
			Object v = value(expr.substring(0, bar), row, req);
			return v == null || "".equals(v) ? value(expr.substring(bar + 1), row, req) : v;
		}
		if (expr.startsWith("'")) return expr.substring(1, expr.endsWith("'") && expr.length() > 1 ? expr.length() - 1 : expr.length());
		String[] path = expr.split("\\.");
		String first = path[0].replace("[]", "");
		Object o = prop(row, first);
		if (o == NONE) o = req.getAttribute(first);
		if (o == null) o = req.getParameter(first);
		if (o == null && req.getSession(false) != null) o = req.getSession(false).getAttribute(first);
		return walk(o, path, 0);
	}

	// o 为 path[i] 的值；"x[]" 时对各项取后续值，以逗号连接
	static Object walk(Object o, String[] path, int i) {
		if (!path[i].endsWith("[]")) return next(o, path, i + 1);
		StringBuffer sb = new StringBuffer();
		for (Iterator it = items(o).iterator(); it.hasNext();) {
			Object v = next(it.next(), path, i + 1);
			sb.append(sb.length() > 0 ? "," : "").append(v == null ? "" : v);
		}
		return sb.toString();
	}

	static Object next(Object o, String[] path, int i) {
		if (i >= path.length) return o;
		Object v = prop(o, path[i].replace("[]", ""));
		return v == NONE ? null : walk(v, path, i);
	}

	static String str(String expr, Object row, HttpServletRequest req) {
		Object v = value(expr, row, req);
		return v == null ? "" : String.valueOf(v);
	}

	// 树串 [[id,父id,"名称",...],...] 的节点, 按原顺序
	static List nodes(String s) {
		List nodes = new ArrayList(), l = fields(s);
		for (int i = 0; i < l.size(); i++) {
			List f = (List) l.get(i);
			Map n = new HashMap();
			n.put("id", f.get(0));
			n.put("parent", f.get(1));
			n.put("name", f.get(2));
			n.put("fields", f);
			nodes.add(n);
		}
		return nodes;
	}

	// 树串的节点, 按父子关系排列, 各节点带 depth
	static List tree(String s) {
		List nodes = nodes(s);
		Set ids = new HashSet();
		for (int i = 0; i < nodes.size(); i++) ids.add(((Map) nodes.get(i)).get("id"));
		List sorted = new ArrayList();
		for (int i = 0; i < nodes.size(); i++) {
			Map n = (Map) nodes.get(i);
			if (!ids.contains(n.get("parent")) || n.get("parent").equals(n.get("id"))) addNode(sorted, nodes, n, 0, "");
		}
		return sorted;
	}

	static void addNode(List sorted, List nodes, Map n, int depth, String path) {
		if (sorted.contains(n)) return;
		n.put("depth", new Integer(depth));
		n.put("path", path);
		sorted.add(n);
		for (int i = 0; i < nodes.size(); i++) {
			Map c = (Map) nodes.get(i);
			if (c != n && n.get("id").equals(c.get("parent")))
				addNode(sorted, nodes, c, depth + 1, (path.length() > 0 ? path + "/" : "") + c.get("name"));
		}
	}

	// 拆分: 括号内的分隔符不算
	static List split(String s, char sep) {
		List l = new ArrayList();
		int depth = 0, start = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '(') depth++;
			else if (c == ')') depth--;
			else if (c == sep && depth == 0) {
				l.add(s.substring(start, i));
				start = i + 1;
			}
		}
		l.add(s.substring(start));
		for (int i = 0; i < l.size(); i++) l.set(i, ((String) l.get(i)).trim());
		return l;
	}

	// 目标[(参数=取值,...)] 的地址
	static String url(String target, Object row, HttpServletRequest req) throws Exception {
		int p = target.indexOf('(');
		if (p == -1) return target;
		StringBuffer sb = new StringBuffer(target.substring(0, p));
		List params = split(target.substring(p + 1, target.lastIndexOf(')')), ',');
		for (int i = 0; i < params.size(); i++) {
			String param = ((String) params.get(i)).trim();
			int eq = param.indexOf('=');
			sb.append(i == 0 ? (sb.indexOf("?") == -1 ? "?" : "&") : "&").append(param.substring(0, eq)).append('=')
					.append(URLEncoder.encode(str(param.substring(eq + 1), row, req), "UTF-8"));
		}
		return sb.toString();
	}

	// [文字:][^]目标[(...)] 的链接
	static String link(String spec, Object row, HttpServletRequest req) throws Exception {
		int c = spec.indexOf(':'), p = spec.indexOf('(');
		String label = null, target = spec;
		if (c != -1 && (p == -1 || c < p) && spec.substring(0, c).indexOf('.') == -1) {
			label = spec.substring(0, c);
			target = spec.substring(c + 1);
		}
		String own = window(target);
		if (own.length() > 0) target = target.substring(1);
		if (label == null) label = p == -1 ? target : target.substring(0, target.indexOf('('));
		return "<a href=\"" + esc(url(target, row, req)) + "\"" + own + ">" + esc(label) + "</a>";
	}

	// 行链接 [取值=文字?]链接: 带条件时只在该行的取值等于文字时画出
	static String rowLink(String spec, Object row, HttpServletRequest req) throws Exception {
		int q = spec.indexOf('?'), p = spec.indexOf('('), eq = spec.indexOf('=');
		if (q == -1 || (p != -1 && p < q) || eq == -1 || eq > q) return link(spec, row, req);
		return str(spec.substring(0, eq), row, req).equals(spec.substring(eq + 1, q).trim()) ? link(spec.substring(q + 1), row, req) : "";
	}

	// 选项: (值|值=文字|...) 或 (@列表取值/值属性/文字属性)
	static List options(String spec, HttpServletRequest req) {
		List opts = new ArrayList();
		if (spec.startsWith("@")) {
			String[] p = spec.substring(1).split("/");
			Object src = value(p[0], null, req);
			java.util.regex.Matcher om = java.util.regex.Pattern.compile("<option[^>]*?value=(?:\"([^\"]*)\"|([^\\s>]*))[^>]*>([^<]*)").matcher(String.valueOf(src));
			while (src instanceof String && om.find()) opts.add(new String[] { om.group(1) != null ? om.group(1) : om.group(2), om.group(3) });
			if (!opts.isEmpty()) return opts;
			List items = items(src);
			for (int i = 0; i < items.size(); i++) {
				Object it = items.get(i);
				Object v = p.length > 1 ? value(p[1], it, req) : it;
				Object l = p.length > 2 ? value(p[2], it, req) : v;
				Object d = prop(it, "depth");
				String indent = "";
				for (int k = 0; d instanceof Integer && k < ((Integer) d).intValue(); k++) indent += "\u3000";
				opts.add(new String[] { String.valueOf(v), indent + l });
			}
		} else {
			String[] p = spec.split("\\|");
			for (int i = 0; i < p.length; i++) {
				int eq = p[i].indexOf('=');
				opts.add(eq == -1 ? new String[] { p[i], p[i] } : new String[] { p[i].substring(0, eq), p[i].substring(eq + 1) });
			}
		}
		return opts;
	}

	// 表单字段的一行
	static String field(String spec, HttpServletRequest req, boolean[] multipart) throws Exception {
		String opt = null;
		int p = spec.indexOf('(');
		if (p != -1) {
			opt = spec.substring(p + 1, spec.lastIndexOf(')'));
			spec = spec.substring(0, p);
		}
		String type = "text";
		int c = spec.indexOf(':');
		if (c != -1) {
			type = spec.substring(0, c);
			spec = spec.substring(c + 1);
		}
		int eq = spec.indexOf('=');
		String name = eq == -1 ? spec : spec.substring(0, eq);
		boolean hide = "file".equals(type) || "password".equals(type) && (eq == -1 || !spec.substring(eq + 1).trim().startsWith("'"));
		String v = hide ? "" : str(eq == -1 ? name : spec.substring(eq + 1), null, req);
		String n = esc(name);
		if ("hidden".equals(type)) return "<input type=\"hidden\" name=\"" + n + "\" value=\"" + esc(v) + "\">";
		StringBuffer sb = new StringBuffer("<tr><th align=\"left\"><label>").append(n).append("</label></th><td>");
		if ("textarea".equals(type)) {
			sb.append("<textarea name=\"").append(n).append("\" rows=\"12\" cols=\"80\">").append(esc(v)).append("</textarea>");
		} else if ("select".equals(type)) {
			sb.append("<select name=\"").append(n).append("\">");
			List opts = options(opt, req);
			for (int i = 0; i < opts.size(); i++) {
				String[] o = (String[]) opts.get(i);
				sb.append("<option value=\"").append(esc(o[0])).append(o[0].equals(v) ? "\" selected>" : "\">").append(esc(o[1])).append("</option>");
			}
			sb.append("</select>");
		} else if ("checks".equals(type)) {
			List opts = options(opt, req);
			List checked = Arrays.asList(v.split(","));
			for (int i = 0; i < opts.size(); i++) {
				String[] o = (String[]) opts.get(i);
				sb.append("<label><input type=\"checkbox\" name=\"").append(n).append("\" value=\"").append(esc(o[0]))
						.append(checked.contains(o[0]) ? "\" checked>" : "\">").append(esc(o[1])).append("</label><br>");
			}
		} else if ("checkbox".equals(type)) {
			sb.append("<input type=\"checkbox\" name=\"").append(n).append("\" value=\"").append(esc(opt))
					.append(opt != null && opt.equals(v) ? "\" checked>" : "\">");
		} else {
			if ("file".equals(type)) multipart[0] = true;
			sb.append("<input type=\"").append("pick".equals(type) ? "text" : type).append("\" name=\"").append(n)
					.append("\" value=\"").append(esc(v)).append("\" size=\"40\">");
			if ("pick".equals(type))
				sb.append(" <a href=\"").append(esc(url(opt, null, req))).append("\"").append(window("^")).append(">选择</a>");
		}
		return sb.append("</td></tr>").toString();
	}

	// 查询串中的取值所引用的请求属性名
	static void used(String spec, Set names) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("[A-Za-z_][A-Za-z0-9_]*").matcher(spec);
		while (m.find()) names.add(m.group());
	}
%><%
	String uri = (String) request.getAttribute("javax.servlet.forward.request_uri");
	if (uri == null) uri = request.getRequestURI();
	String title = request.getParameter("title");
	title = title == null ? uri.substring(uri.lastIndexOf('/') + 1) : title.trim();
	Object message = request.getAttribute("message");
	Object backUrl = request.getAttribute("back_url");
	Set usedNames = new HashSet();
	StringBuffer links = new StringBuffer(), spec = new StringBuffer();
	String[] keys = { "link", "tree", "rows", "pick", "form" };
	for (int k = 0; k < keys.length; k++) {
		String[] values = request.getParameterValues(keys[k]);
		for (int i = 0; values != null && i < values.length; i++) {
			used(values[i], usedNames);
			List parts = split(values[i], ';');
			String first = (String) parts.get(0);
			if ("link".equals(keys[k])) {
				links.append("<li>").append(link(first, null, request)).append("</li>\n");
			} else if ("form".equals(keys[k])) {
				String own = window(first);
				if (own.length() > 0) first = first.substring(1);
				int b = first.indexOf('!');
				boolean[] multipart = { false };
				StringBuffer fields = new StringBuffer(), hidden = new StringBuffer();
				for (int j = 1; j < parts.size(); j++) {
					String f = field((String) parts.get(j), request, multipart);
					(f.startsWith("<tr>") ? fields : hidden).append(f).append('\n');
				}
				spec.append("<form method=\"post\" action=\"").append(esc(url(b == -1 ? first : first.substring(0, b), null, request)))
						.append("\"").append(own).append(multipart[0] ? " enctype=\"multipart/form-data\">\n" : ">\n").append(hidden)
						.append("<table>\n").append(fields).append("<tr><td></td><td><input type=\"submit\" value=\"")
						.append(esc(b == -1 ? first.replaceAll("\\(.*", "") : first.substring(b + 1))).append("\"></td></tr>\n</table>\n</form>\n");
			} else {
				Object src = value(first, null, request);
				List rows = "rows".equals(keys[k]) && isTree(src) ? nodes(src.toString()) : items(src);
				List cols = "tree".equals(keys[k]) ? Arrays.asList(new String[] { "name" })
						: parts.size() > 1 && ((String) parts.get(1)).length() > 0 ? split((String) parts.get(1), ',') : new ArrayList();
				int from = "tree".equals(keys[k]) ? 1 : "pick".equals(keys[k]) ? 3 : 2;
				spec.append("<table border=\"1\">\n");
				for (int r = 0; r < rows.size(); r++) {
					Object row = rows.get(r);
					spec.append("<tr>");
					for (int j = 0; j < cols.size(); j++) {
						spec.append("<td>");
						Object d = prop(row, "depth");
						for (int x = 0; j == 0 && d instanceof Integer && x < ((Integer) d).intValue(); x++) spec.append("&nbsp;&nbsp;&nbsp;&nbsp;");
						spec.append(esc(value((String) cols.get(j), row, request))).append("</td>");
					}
					if (cols.isEmpty()) {
						spec.append("<td>");
						render(spec, row, 2);
						spec.append("</td>");
					}
					spec.append("<td>");
					if ("pick".equals(keys[k])) {
						List sets = split((String) parts.get(2), ',');
						StringBuffer js = new StringBuffer();
						for (int j = 0; j < sets.size(); j++) {
							String s = (String) sets.get(j);
							int eq = s.indexOf('=');
							js.append("opener.document.getElementsByName('").append(StringTools.toJavaScript(s.substring(0, eq).trim()))
									.append("')[0].value='").append(StringTools.toJavaScript(str(s.substring(eq + 1), row, request))).append("';");
						}
						spec.append("<a href=\"#\" onclick=\"").append(esc(js)).append("window.close();return false;\">选择</a>");
					}
					for (int j = from; j < parts.size(); j++)
						spec.append(j > from ? " " : "").append(rowLink((String) parts.get(j), row, request));
					spec.append("</td></tr>\n");
				}
				spec.append("</table>\n");
			}
		}
	}
	StringBuffer body = new StringBuffer();
	List names = Collections.list(request.getAttributeNames());
	Collections.sort(names);
	for (Iterator it = names.iterator(); it.hasNext();) {
		String name = (String) it.next();
		if (name.startsWith("javax.") || name.startsWith("org.eclipse.") || name.startsWith("org.apache.")
				|| name.equals("message") || name.equals("back_url") || name.equals("javascript") || usedNames.contains(name))
			continue;
		body.append("<tr><th valign=\"top\">").append(esc(name)).append("</th><td>");
		render(body, request.getAttribute(name), 3);
		body.append("</td></tr>\n");
	}
%><!DOCTYPE html>
<html>
<head>
<meta http-equiv="Content-Type" content="text/html; charset=GBK">
<title><%= esc(title) %></title>
</head>
<body>
<p><a href="<%= request.getContextPath() %>/sysadmin/SystemMain.view">主菜单</a></p>
<h2><%= esc(title) %></h2>
<% if (message != null) { %>
<p class="message"><%= esc(message) %></p>
<% } %>
<% if (request.getAttribute("javascript") != null) { %>
<p class="script"><%= esc(request.getAttribute("javascript")) %></p>
<script>try { <%= request.getAttribute("javascript") %>
} catch (e) {} // 调用旧框架页函数(如 parent.refresh())的脚本出错时, 本页留着消息与链接</script>
<% } %>
<% if (backUrl != null) { %>
<p><a href="<%= esc(backUrl) %>">返回</a></p>
<% } %>
<% if (links.length() > 0) { %>
<ul>
<%= links %></ul>
<% } %>
<%= spec %>
<% if (body.length() > 0) { %>
<table border="1">
<%= body %>
</table>
<% } %>
</body>
</html>
