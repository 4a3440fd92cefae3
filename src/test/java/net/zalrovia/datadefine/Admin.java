package net.zalrovia.datadefine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import net.sylaria.common.ConnectionManager;
import net.sylaria.core.WebTestSupport;

/** The issue-6 tests' browser, logged on as the seeded administrator, and their reads of the shared MariaDB. */
class Admin extends WebTestSupport.Client {

	Admin() throws Exception {
		call("/sysadmin/SystemLogon.pfm", "userid", "admin", "pwd", "000000");
	}

	String page(String action, String... params) throws Exception {
		return call("/sysadmin/" + action, params);
	}

	/** Defines a business table (AddNewTable.pfm) and answers its id. */
	String addTable(String name) throws Exception {
		page("AddNewTable.pfm", "eglName", name, "cnnName", name, "describle", "", "alias", name, "tabType", "0");
		return one("select Id from UserTableDefine_sys where DbTableName=?", name);
	}

	/** Adds a field definition (AddNewTableField.pfm) and answers its id. */
	String addField(String tableId, String name, String type, String length, String precision, String mayNull,
			String key) throws Exception {
		page("AddNewTableField.pfm", "tableId", tableId, "cnFieldName", name, "eglFieldName", name, "fieldType", type,
				"fieldLength", length, "precision", precision, "isMayNull", mayNull, "isSysField", key, "codeItem", "",
				"checkStr", "");
		return one("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, name);
	}

	static String unique(String prefix) {
		return prefix + Long.toString(System.nanoTime() % 2176782336L, 36);
	}

	/** Each row of the query as its columns joined by a space. */
	static List<String> rows(String sql, Object... args) throws Exception {
		Connection c = ConnectionManager.getInstance().getConnection();
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			List<String> rows = new ArrayList<String>();
			if (!ps.execute())
				return rows;
			ResultSet rs = ps.getResultSet();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row.append(i > 1 ? " " : "").append(rs.getString(i));
				rows.add(row.toString());
			}
			return rows;
		} finally {
			ConnectionManager.close(c);
		}
	}

	static String one(String sql, Object... args) throws Exception {
		List<String> rows = rows(sql, args);
		return rows.isEmpty() ? null : rows.get(0);
	}

	/** The columns MariaDB has for a table: name, type, key (if any), nullable. */
	static List<String> columns(String table) throws Exception {
		return rows("select concat_ws(' ', column_name, column_type, nullif(column_key, ''), is_nullable)"
				+ " from information_schema.columns where table_schema=database() and table_name=?"
				+ " order by ordinal_position", table.toLowerCase());
	}
}
