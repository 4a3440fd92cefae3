<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.db.OfficeManager" %><%= new OfficeManager().deleteFile(request) ? "成功删除文档" : "删除文档失败" %>
