<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" %><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>访问控制</title></head>
<body>
<textarea id="permit" cols="40" rows="10"></textarea><br>
<input type="button" value="确定" onclick="window.returnValue = document.getElementById('permit').value; window.close()">
<input type="button" value="取消" onclick="window.close()">
<script language="javascript">
document.getElementById("permit").value = window.dialogArguments == null ? "" : window.dialogArguments;
</script>
</body>
</html>
