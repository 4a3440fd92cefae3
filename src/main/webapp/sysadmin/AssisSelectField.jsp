<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.*,java.util.regex.*" %><%
	// 选择窗口与表与字段列表: 动作给出的 JS 数组与 <option> 串改写为 view.jsp 逐行列出的列表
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
	request.setAttribute("fields", fieldList);
	// AssisSelectTable.pfm: var tab = [["业务名","库表名","别名"],...]
	Object tab = request.getAttribute("tableArray");
	if (tab != null && tab.toString().indexOf('[') != -1) request.setAttribute("tables", tab.toString().substring(tab.toString().indexOf('[')));
	request.removeAttribute("tableArray");
	// AssisFormat*.pfm: <option value="值">文字</option>... 由 view.jsp 的 options 取其各项
	request.setAttribute("formats", options("@list", request));
	request.removeAttribute("list");
%><%@ include file="view.jsp" %>
