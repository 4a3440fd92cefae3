<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>新建组</title></head>
<body>
<form method="post" action="addressbookaction.jsp">
<input type="hidden" name="actionType" value="11">
组名称：<input name="groupName"><br>
描述：<input name="description"><br>
<input type="submit" value="添加">
</form>
</body>
</html>
