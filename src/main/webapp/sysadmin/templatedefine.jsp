<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.io.File,java.io.StringReader,java.nio.file.Files,java.sql.Connection,javax.xml.parsers.DocumentBuilderFactory,org.w3c.dom.*,org.xml.sax.InputSource,net.sylaria.common.ConnectionManager,net.zalrovia.templatedefine.action.TemplateDefineAction,net.zalrovia.templatedefine.eo.TemplateData,net.zalrovia.templatedefine.manager.TemplateDefineManager" %><%
	/*
	 * 模板设计画面(TemplateDefineMain.pfm): 为 view.jsp 的表单预先取出
	 *   fieldDefine      SaveTemplateDefine.pfm 的字段定义: [add] 下为新字段行(记录号为0), [update] 下为现有字段行, [delete] 下为要删除的记录号;
	 *                    每行依次为 记录号,字段别名,中文名,字段ID,表单对象名,表单对象类型,条件操作符,显示格式,使用方法(1显示 2编辑 3查询),
	 *                    辅助录入别名,必须录入,参数,范例,新增取值字段别名,新增取值字段ID,代码项,校验
	 *   componentValues  部件定义;  templateContent 设计器临时文件 template_<id>.htm 中的模板内容;  permission 字段权限
	 */
	TemplateData td = (TemplateData) request.getAttribute("templateDefine");
	if (td != null) {
		StringBuffer lines = new StringBuffer("[add]\r\n[update]\r\n");
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			TemplateDefineManager tdm = TemplateDefineManager.getInstance();
			tdm.setConnection(conn);
			// readTemplateFieldSetting 的 XML: 每个 Element 的前16项依次为字段行的前16项, fieldVerify 为校验
			NodeList es = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(tdm.readTemplateFieldSetting(td.getTemp_Id())))).getElementsByTagName("Element");
			for (int i = 0; i < es.getLength(); i++) {
				NodeList f = es.item(i).getChildNodes();
				for (int j = 0; j < 16; j++)
					lines.append(f.item(j).getTextContent()).append(',');
				lines.append(((Element) es.item(i)).getElementsByTagName("fieldVerify").item(0).getTextContent()).append("\r\n");
			}
			request.setAttribute("permission", tdm.getTemplateFieldPermission(td.getTemp_Id()));
		} finally {
			ConnectionManager.close(conn);
		}
		request.setAttribute("fieldDefine", lines.append("[delete]\r\n").toString());
		request.setAttribute("componentValues", td.getComponentData());
		if (td.getTempFileName() != null) {
			File f = new File(application.getRealPath("/sysadmin" + TemplateDefineAction.TEMP_FILE_URL + "/" + td.getTempFileName()));
			if (f.isFile()) request.setAttribute("templateContent", new String(Files.readAllBytes(f.toPath()), "GBK"));
		}
	}
%><jsp:include page="/sysadmin/view.jsp"/>
<script>function refresh() { location.reload(); } // 字段排序窗口的结果脚本(SortTemplateField.pfm)调用: 按新的顺序重新取出本画面</script>
