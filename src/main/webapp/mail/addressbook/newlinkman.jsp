<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>新建联系人</title></head>
<body>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="1">
姓名：<input name="name"><br>
联系方式：<input name="contact"><br>
电子邮件：<input name="email"><br>
办公电话：<input name="officePhone"><br>
手机：<input name="mobile"><br>
<input type="submit" value="添加">
</form>
<a href="serachlinkman.jsp">联系人列表</a>
</body>
</html>
