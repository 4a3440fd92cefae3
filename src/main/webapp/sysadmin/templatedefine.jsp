<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8"
	import="java.io.File,java.nio.file.Files,java.sql.*,net.sylaria.common.ConnectionManager,net.zalrovia.templatedefine.eo.TemplateData,net.zalrovia.templatedefine.manager.TemplateDefineManager" %><%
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
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement("select Id,FieldAlias,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,"
					+ "IsMustInput,IsParameter,Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,PrintCell from TemplateFieldDefine_sys where Temp_Id=? order by DisplayOrder,Id");
			ps.setInt(1, td.getTemp_Id());
			rs = ps.executeQuery();
			while (rs.next()) {
				for (int i = 1; i <= 17; i++)
					lines.append(i > 1 ? "," : "").append(rs.getString(i) == null ? "" : rs.getString(i));
				lines.append("\r\n");
			}
			TemplateDefineManager tdm = TemplateDefineManager.getInstance();
			tdm.setConnection(conn);
			request.setAttribute("permission", tdm.getTemplateFieldPermission(td.getTemp_Id()));
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
			ConnectionManager.close(conn);
		}
		request.setAttribute("fieldDefine", lines.append("[delete]\r\n").toString());
		request.setAttribute("componentValues", td.getComponentData());
		if (td.getTempFileName() != null) {
			File f = new File(application.getRealPath("/sysadmin/templatedefine/temp/" + td.getTempFileName()));
			if (f.isFile()) request.setAttribute("templateContent", new String(Files.readAllBytes(f.toPath()), "GBK"));
		}
	}
%><jsp:include page="/sysadmin/view.jsp"/>
