<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="net.gartania.db.OfficeManager" %><%= new OfficeManager().removeElecStamp(request) == 0 ? "成功删除电子印章" : "只有超级管理员能删除电子印章" %>
