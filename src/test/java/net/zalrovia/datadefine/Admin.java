package net.zalrovia.datadefine;

import static net.sylaria.core.WebTestSupport.rows;
import static net.sylaria.core.WebTestSupport.sql;

import java.util.List;

import net.sylaria.core.WebTestSupport;

/** The data-definition tests' browser, logged on as the seeded administrator, and their reads of the shared MariaDB. */
class Admin extends WebTestSupport.Client {

	/**
	 * Every Admin logs on when it is built, and all its calls run in that session.
	 */
	Admin() throws Exception {
		logonAdmin();
	}

	String page(String action, String... params) throws Exception {
		return call("/sysadmin/" + action, params);
	}

	/** Defines a business table (AddNewTable.pfm) and answers its id. */
	String addTable(String name) throws Exception {
		page("AddNewTable.pfm", "eglName", name, "cnnName", name, "describle", "", "alias", name, "tabType", "0");
		return sql("select Id from UserTableDefine_sys where DbTableName=?", name);
	}

	/** Adds a field definition (AddNewTableField.pfm) and answers its id. */
	String addField(String tableId, String name, String type, String length, String precision, String mayNull,
			String key) throws Exception {
		page("AddNewTableField.pfm", "tableId", tableId, "cnFieldName", name, "eglFieldName", name, "fieldType", type,
				"fieldLength", length, "precision", precision, "isMayNull", mayNull, "isSysField", key, "codeItem", "",
				"checkStr", "");
		return sql("select Id from UserTableField_sys where TableId=? and FieldName=?", tableId, name);
	}

	static String unique(String prefix) {
		// 2176782336 is 36^6, so the suffix has at most six base-36 digits.
		return prefix + Long.toString(System.nanoTime() % 2176782336L, 36);
	}

	/** The columns MariaDB has for a table: name, type, key (if any), nullable. */
	static List<String> columns(String table) throws Exception {
		// nullif turns an empty column_key into NULL, which concat_ws skips, so a column without a
		// key gets no extra space.
		return rows("select concat_ws(' ', column_name, column_type, nullif(column_key, ''), is_nullable)"
				+ " from information_schema.columns where table_schema=database() and table_name=?"
				+ " order by ordinal_position", table.toLowerCase());
	}
}
