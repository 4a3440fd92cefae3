<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.zalrovia.templatedefine.eo.HtmlUnit" %><%
	// ShowHtmlUnit.pfm 已把单元内容转成 HTML 元素值, view.jsp 会再转一次: 先还原
	HtmlUnit html = (HtmlUnit) request.getAttribute("html");
	if (html != null && html.getContent() != null)
		html.setContent(html.getContent().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&"));
%><jsp:include page="/sysadmin/view.jsp"/>
