<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.db.OfficeManager" %><%
	// 上载印章文件(超级管理员新增，拥有者修改)：owner、name、guid在地址中。返回OfficeManager的结果号，5为成功保存电子印章
	if ("POST".equals(request.getMethod())) {
		out.print(new OfficeManager().saveStampFile(request, application));
		return;
	}
%><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>电子印章</title></head>
<body>
<form method="post" enctype="multipart/form-data" action="savestamp.jsp"
 onsubmit="this.action='savestamp.jsp?owner='+encodeURIComponent(this.owner.value)+'&name='+encodeURIComponent(this.stampName.value);">
拥有者 <input name="owner"> 印章名称 <input name="stampName"> <input type="file" name="stamp"> <input type="submit" value="保存">
</form>
</body>
</html>
