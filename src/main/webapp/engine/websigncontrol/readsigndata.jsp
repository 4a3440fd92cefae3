<%@ page contentType="text/html; charset=GBK" pageEncoding="UTF-8" import="java.sql.*,net.sylaria.common.ConnectionManager,net.sylaria.util.Tools" %><%
	// 签章控件读取表单的签章数据(SignComponent经UserDataManager.saveElecStampData存入ElecStampData_sys)
	Connection conn = ConnectionManager.getInstance().getConnection();
	try {
		PreparedStatement ps = conn.prepareStatement("select FileContent from ElecStampData_sys where Guid=?");
		ps.setString(1, request.getParameter("id"));
		ResultSet rs = ps.executeQuery();
		byte[] data = rs.next() ? Tools.readBytesFromBlob(rs.getBlob(1)) : null;
		if (data != null) {
			ServletOutputStream stream = response.getOutputStream();
			stream.write(data);
			stream.close();
		}
	} finally {
		ConnectionManager.close(conn);
	}
%>