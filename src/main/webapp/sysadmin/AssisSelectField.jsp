<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,java.util.regex.*" %><%
	// 选择窗口、表与字段、格式与校验规则的列表: 动作给出的 JS 数组与 <option> 串改写为 view.jsp 逐行列出的列表
	// AssisSelectField.pfm、GetTableFieldData.pfm 把表与字段的JS数组放在session中: tables["业务名(别名)"] = ["中文名(((字段名)))标记,字段ID,...",...];
	List fieldList = new ArrayList();
	Object tableArray = session.getAttribute("tableArray");
	Matcher t = Pattern.compile("tables\\[\"(.*)\\((.*)\\)\"\\] = \\[(.*)\\];").matcher(tableArray == null ? "" : tableArray.toString());
	while (t.find()) {
		Matcher f = Pattern.compile("\"([^\"]*?)\\(\\(\\((.*?)\\)\\)\\)[*+]?,(-?\\d+),").matcher(t.group(3));
		while (f.find()) {
			Map m = new HashMap();
			m.put("table", t.group(1) + "(" + t.group(2) + ")");
			m.put("cnName", f.group(1));
			m.put("name", f.group(2));
			m.put("id", f.group(3));
			m.put("fieldAlias", t.group(2) + "." + f.group(2));
			fieldList.add(m);
		}
	}
	// 表与字段只给列出它的画面 (rows=fields、pick=fields)
	if (String.valueOf(request.getParameter("rows")).startsWith("fields") || String.valueOf(request.getParameter("pick")).startsWith("fields"))
		request.setAttribute("fields", fieldList);
	// AssisSelectTable.pfm: var tab = [["业务名","库表名","别名"],...]
	Object tab = request.getAttribute("tableArray");
	if (tab != null && tab.toString().indexOf('[') != -1) request.setAttribute("tables", tab.toString().substring(tab.toString().indexOf('[')));
	request.removeAttribute("tableArray");
	// AssisFormat*.pfm: <option value="值">文字</option>... 由 view.jsp 的 options 取其各项
	if (request.getAttribute("list") != null) request.setAttribute("formats", options("@list", request));
	request.removeAttribute("list");
	// ShowFieldVerifyDefine.pfm: 系统规则 sys 与自定义规则 user 的 <option> 串改为各项的列表; 给旧页面的规则脚本 f1 不列出
	if (request.getAttribute("f1") != null) {
		String[] rules = { "sys", "user" };
		for (int i = 0; i < rules.length; i++)
			request.setAttribute(rules[i], "".equals(request.getAttribute(rules[i])) ? new ArrayList() : options("@" + rules[i], request));
		request.removeAttribute("f1");
	}
%><%@ include file="view.jsp" %>
