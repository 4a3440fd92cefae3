<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.util.List,net.zalrovia.eo.dbtable.FieldDefine" %><%
	// 源表字段(ListSourceTableField.view): ImportSourceTable.pfm 的 fields 为 "字段名,类型,长度,注释;..."，由此备好，画面由 view.jsp 画出
	List sField = (List) request.getAttribute("sField");
	StringBuffer fields = new StringBuffer();
	for (int i = 0; sField != null && i < sField.size(); i++) {
		FieldDefine fd = (FieldDefine) sField.get(i);
		fields.append(i > 0 ? ";" : "").append(fd.getEglFieldName()).append(',').append(fd.getFieldType()).append(',')
				.append(fd.getFieldLength()).append(',').append(fd.getCnFieldName());
	}
	request.setAttribute("impFields", fields.toString());
	request.getRequestDispatcher("view.jsp").forward(request, response);
%>
