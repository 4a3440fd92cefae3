<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.pelraro.addressbook.action.AddressBookAction" %><html>
<head><meta http-equiv="Content-Type" content="text/html; charset=GBK"><title>通讯录</title>
<script><%= AddressBookAction.getGroupJsArray(request, response) %></script>
</head>
<body>
<a href="serachlinkman.jsp">联系人</a> <a href="newlinkman.jsp">新建联系人</a> <a href="newgroup.jsp">新建组</a>
<ul id="groups"></ul>
<script>
for (var i = 0; i < groups.length; i++) {
	document.getElementById("groups").innerHTML += "<li><a href=\"showusergroup.jsp?guid=" + groups[i][0] + "\">" + groups[i][1] + "</a>"
		+ " <a href=\"listgroupmembers.jsp?id=" + groups[i][0] + "\">成员</a></li>";
}
</script>
</body>
</html>
