/*
 * Manages user-defined table definitions on a MySQL database, keeping the metadata rows in
 * usertabledefine_sys and usertablefield_sys in step with the real tables. Inserts build their id
 * inside the SQL, from a sequence or from the current maximum id. Listing methods read table names
 * and column names from the live schema, skipping system tables. buildTable and addFieldToTable
 * turn the stored field rows into create or alter statements, run them on the inherited connection
 * and mark the fields with State=1. getAllFieldName must fill allFieldName before getPreFieldName
 * is called.
 */
package net.zalrovia.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.eo.dbtable.ImportTable;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.DataSourceConfiguration;
import net.sylaria.util.StringTools;

public class TableManager extends net.zalrovia.manager.TableManager {

	/**
	 * Field names of one table in DisplayOrder, id order, cached by getAllFieldName and read by
	 * getPreFieldName to place new columns.
	 */
	private String[] allFieldName = null;

	/**
	 * Returns an insert-select whose id comes from oid, then from the "table" sequence, then from
	 * max(id)+1. The select reads usertabledefine_sys with an aggregate and no group by, so it
	 * yields exactly one row even when the table is empty. For example, oid 0 and sequence 17 give
	 * "select max(17),?,..." and insert id 17.
	 */
	protected String getAddDefineTableSql(int oid) {
		String sql = null;
		String id = null;
		if (oid != 0) {
			id = id = new StringBuffer("max(").append(oid).append(")")
					.toString();
		} else {
			int seq = new SequenceManager("table", conn).getNextSequence();
			if (seq > 0) {
				id = new StringBuffer("max(").append(seq).append(")")
						.toString();
			} else {
				// Fallback when the sequence gives 0 or less: IFNULL makes an empty table start at
				// 1, and the If forces any non-positive result up to 1.
				id = "If((IFNULL(max(id),0)+1)<=0,1,(IFNULL(max(id),0)+1))";
			}
		}
		sql = new StringBuffer(
				"Insert into usertabledefine_sys (id ,dbTableName,oldTableName,businessName,sqlStatement,memo,alias,tabType) "
						+ "select ").append(id).append(",?,?,?,?,?,?,?")
				.append(" from usertabledefine_sys").toString();

		return sql;
	}

	/**
	 * Same id strategy as getAddDefineTableSql, using the "field" sequence, with eleven
	 * placeholders bound in the order of the column list.
	 */
	protected String getAddDefineFeildSql() {
		String sql = null;
		int seq = new SequenceManager("field", conn).getNextSequence();
		String id = null;
		if (seq > 0) {
			id = new StringBuffer("max(").append(seq).append(")").toString();
		} else {
			id = "If((IFNULL(max(id),0)+1)<=0,1,(IFNULL(max(id),0)+1))";
		}
		sql = new StringBuffer(
				"Insert into usertablefield_sys (id ,fieldName,cnFieldName,tableId,fieldType,checkString,"
						+ "isSystemField,addRule,fieldLength,isMayNull,codeItem,displayOrder) select ")
				.append(id)
				.append(
						",?,?,?,?,?,?,?,?,?,?,? from Usertablefield_sys")
				.toString();

		return sql;
	}

	/**
	 * Maps a generic type name and length to a MySQL column type, ignoring case. For example
	 * ("nvarchar",50) gives VARCHAR(50), ("long",10) gives INT(10), ("double",10) gives
	 * FLOAT(10,2) and ("datetime",0) gives DATE. Any other type is returned unchanged and the
	 * length is ignored.
	 */
	protected String getFieldType(String type, int length) {
		if (type.toUpperCase().indexOf("CHAR") != -1) {
			return new StringBuffer("VARCHAR(").append(length).append(")")
					.toString();
		} else if ((type.toUpperCase().equals("LONG"))
				|| (type.toUpperCase().equals("INT"))
				|| (type.toUpperCase().equals("NUMBER"))) {
			return new StringBuffer("INT(").append(length).append(")")
					.toString();
		} else if (type.toUpperCase().equals("DOUBLE")
				|| type.toUpperCase().equals("FLOAT")) {
			return new StringBuffer("FLOAT(").append(length).append(",2)")
					.toString();
		} else if (type.toUpperCase().equals("DATETIME")) {
			return "DATE";
		} else {
			return type;
		}
	}

	/**
	 * Returns a map from each lower-cased column name of the defined table to itself. The map is
	 * empty when the definition row or the physical table is missing. Errors are printed, and
	 * whatever was collected so far is returned.
	 */
	public HashMap getExistTableFields(int tableId) {
		HashMap fields = new HashMap();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = null;
		String tableName = null;

		try {
			sql = new StringBuffer(
					"Select DbTableName from UserTableDefine_sys where Id=")
					.append(tableId).toString();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()) {
				tableName = rs.getString("DbTableName");
				// Checks that the physical table exists before reading its columns, so a missing
				// table gives an empty map rather than a query error.
				sql = new StringBuffer("show tables like '").append(tableName)
						.append("'").toString();
				rs = stmt.executeQuery(sql);
				if (rs.next()) {
					// "limit 0,0" returns no rows, so only the result-set metadata is fetched to
					// list the columns.
					sql = new StringBuffer("Select * from ")
							.append(tableName).append(" limit 0,0").toString();
					rs = stmt.executeQuery(sql);
					ResultSetMetaData meta = rs.getMetaData();
					for (int i = 0; i < meta.getColumnCount(); i++) {
						String fieldName = meta.getColumnName(i + 1)
								.toLowerCase();
						fields.put(fieldName, fieldName);
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return fields;
	}

	/**
	 * 返回数据源的表名映射（小写表名 -> 表名）
	 * 
	 * @return 数据源的表名映射
	 */
	public HashMap getDataSourceTableNames() {
		HashMap tables = new HashMap();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "show tables";

		DataSourceConfiguration config = new DataSourceConfiguration();
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String tableName = rs.getString(1);

				if (config.isSystemTable(tableName)) {
					continue; // 系统表不理会
				}
				tables.put(tableName.toLowerCase(), tableName);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tables;
	}

	/**
	 * Lists the non-system tables of the given connection as ImportTable entries, optionally
	 * filtered by regExp. Flag "2" returns an empty list before any query. In every other case the
	 * finally block closes conn, so callers must not reuse it.
	 */
	protected ArrayList getDataSourceTables(Connection conn, String flag,
			String regExp) {
		ArrayList list = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "show tables";
		Pattern pattern = null;
		Matcher match = null;
		String newRegExp = null;
		DataSourceConfiguration config = new DataSourceConfiguration();

		// An unanchored pattern is padded to match anywhere in the name: "user" becomes
		// ".*user.*", "^user" becomes "^user.*", and "user$" becomes ".*user$". matches() then
		// tests the whole table name.
		if (!StringTools.isBlankStr(regExp)) {
			newRegExp = regExp.toString();
			if (!newRegExp.startsWith("^")) {
				newRegExp = new StringBuffer(".*").append(newRegExp).toString();
			}
			if (!newRegExp.endsWith("$")) {
				newRegExp = new StringBuffer(newRegExp).append(".*").toString();
			}
			pattern = Pattern.compile(newRegExp);
		}
		if ("2".equals(flag)) {
			return list;
		}
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				String tableName = rs.getString(1);

				if (config.isSystemTable(tableName)) {
					continue; // 系统表不理会
				}
				if (pattern != null) {
					match = pattern.matcher(tableName);
					if (!match.matches()) {
						continue;
					}
				}
				list.add(new ImportTable(tableName, 0));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
			ConnectionManager.close(conn);
		}
		return list;

	}

	/**
	 * Returns one page of table definitions, newest id first, plus the total count under the same
	 * filters. When param is non-null it must have at least three entries: alias (exact match),
	 * business name and table name (both substring). Matching ignores case. With no rows the list
	 * object is null, not an empty array.
	 */
	public PageObjectBean getTableDefine(int curPageNum, int curPageSize,
			String[] param) {
		TableDefine[] tables = null;
		PageObjectBean pageObject = new PageObjectBean();
		String sql = null;
		String sqlCount = null;
		int startPos = 0;
		PreparedStatement smt = null;
		ResultSet rs = null;
		ArrayList tableList = new ArrayList();
		StringBuffer condition = new StringBuffer();
		ArrayList conditionValues = new ArrayList();
		// A page size of 0 or less falls back to 12, and a page number below 1 starts at row 0.
		// For example, page 3 with size 12 gives "limit 24,12".
		if (curPageSize <= 0) {
			curPageSize = 12;
		}
		if (curPageNum >= 1) {
			startPos = (curPageNum - 1) * curPageSize;
		}
		if (startPos < 0) {
			startPos = 0;
		}
		pageObject.setCurrentPage(curPageNum);
		pageObject.setPageSize(curPageSize);
		if (param != null) {
			if (!StringTools.isBlankStr(param[0])) {
				condition.append(" and Lower(alias)=?");
				conditionValues.add(param[0].toLowerCase());
			}
			if (!StringTools.isBlankStr(param[1])) {
				condition.append(" and Lower(BusinessName) like ?");
				conditionValues.add("%" + param[1].toLowerCase() + "%");
			}
			if (!StringTools.isBlankStr(param[2])) {
				condition.append(" and Lower(DbTableName) like ?");
				conditionValues.add("%" + param[2].toLowerCase() + "%");
			}
		}

		sql = new StringBuffer(" select * from userTableDefine_sys where Id>0 ")
				.append(condition.toString()).append(" order by Id desc ")
				.append(" limit ").append(startPos).append(",").append(
						curPageSize).toString();

		sqlCount = new StringBuffer(
				"select count(*) from userTableDefine_sys where id>0").append(
				condition.toString()).toString();
		try {
			// The count query and the page query share the same condition text, so the values are
			// bound in the same order to both.
			smt = conn.prepareStatement(sqlCount);
			for (int i = 0; i < conditionValues.size(); i++) {
				smt.setString(i + 1, (String) conditionValues.get(i));
			}
			rs = smt.executeQuery();
			if (rs.next()) {
				pageObject.setTotalRecordCount(rs.getInt(1));
			}
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			smt = conn.prepareStatement(sql);
			for (int i = 0; i < conditionValues.size(); i++) {
				smt.setString(i + 1, (String) conditionValues.get(i));
			}
			rs = smt.executeQuery();
			while (rs.next()) {
				tableList.add(super.getTableDefineFromResultSet(rs));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if (tableList.size() > 0) {
			tables = new TableDefine[tableList.size()];
			tables = (TableDefine[]) tableList.toArray(tables);
		}
		pageObject.setListObject(tables);
		return pageObject;
	}

	/**
	 * Recreates the physical table for a definition from its stored fields. Returns null on
	 * success, or the error message followed by the create statement on failure. A recorded old
	 * table name is dropped first.
	 */
	public String buildTable(int tableId) throws SQLException {
		StringBuffer createSql = new StringBuffer();
		String dropSql = "drop table IF EXISTS ";
		String notNull = " not null ";
		String tableName = "";
		String alterSql = "";
		TableDefine td = null;
		FieldDefine[] fds = null;
		Statement stmt = null;
		StringBuffer primaryKeyfields = new StringBuffer();
		StringBuffer blobExt = new StringBuffer();
		try {
			td = getTableDefineById(tableId);
			if (td != null) {
				fds = searchFieldsByTableId(tableId);
				if (fds != null) {
					for (int i = 0; i < fds.length; i++) {

						// Fields that isBlobExtField identifies are skipped here, because every
						// blob field gets its own "<name>_ext varchar(200)" column after all other
						// columns.
						if (isBlobExtField(fds, fds[i])) {
							continue;
						}
						if (fds[i].getFieldType().toLowerCase().equals(
								"longdate")) {
							fds[i].setFieldType("DateTime");
						} else if (fds[i].getFieldType().toLowerCase().equals(
								"blob")) {
							fds[i].setFieldType("MEDIUMBLOB");
							if (blobExt.length() > 0) {
								blobExt.append(",");
							}
							blobExt.append(
									new StringBuffer(String.valueOf(fds[i].getEglFieldName()))
											.append("_ext varchar(200)")
											.toString())
									.toString();
						}
						if (createSql.length() > 0) {
							createSql.append(",");
						}
						// The stored type passes through the one-argument getFieldType, which can
						// widen it. For example, fields id INT(10) marked system and not nullable,
						// plus name VARCHAR(300), give "create table t(id INT(10) not null ,name
						// text, primary key(id))".
						createSql
								.append(
										new StringBuffer(String.valueOf(fds[i]
												.getEglFieldName()))
												.append(" ")
												.append(
														this
																.getFieldType(
																		fds[i]
																				.getFieldType()))
												.toString());
						// Every field whose system flag is "1" joins a composite primary key,
						// listed in field order.
						if (fds[i].getIsSysField().equals("1")) {
							if (primaryKeyfields.length() > 0) {
								primaryKeyfields.append(",");
							}
							primaryKeyfields.append(fds[i].getEglFieldName());
						}
						if (fds[i].getIsMayNull() == 0) {
							createSql.append(notNull);
						}
					}
					tableName = td.getEglName();
					createSql
							.insert(0, new StringBuffer(String.valueOf(tableName)).append("(")
									.toString());
					createSql.insert(0, "create table ");
					if (!StringTools.isBlankStr(td.getOldTableName())) {
						dropSql = new StringBuffer(dropSql).append(
								td.getOldTableName()).toString();
					} else {
						dropSql = null;
					}
					if (blobExt.length() > 0) {
						createSql.append(",");
						createSql.append(blobExt);
					}
					if (primaryKeyfields.length() > 0) {
						primaryKeyfields.insert(0, ", primary key(").append(")");
					}
					createSql.append(primaryKeyfields);
					createSql.append(")");
					// MySQL commits drop and create statements implicitly, so the commit here
					// covers the two metadata updates that follow.
					conn.setAutoCommit(false);
					stmt = conn.createStatement();
					if (dropSql != null) {
						stmt.execute(dropSql);
					}
					stmt.execute(createSql.toString());
					// Records the new name as OldTableName, so the next build drops this table
					// before creating it again.
					alterSql = new StringBuffer(
							"update UserTableDefine_sys set OldTableName='")
							.append(td.getEglName()).append("' where Id=")
							.append(
									tableId).toString();
					stmt.execute(alterSql);
					alterSql = new StringBuffer(
							"update UserTableField_sys set State=1 where TableId=")
							.append(tableId).append(" and State<>1").toString();
					stmt.execute(alterSql);
					conn.commit();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();

			return new StringBuffer(String.valueOf(ex.getMessage())).append(
					"<br> 失败操作语句：").append(createSql.toString()).toString();
		} finally {
			ConnectionManager.close(stmt);
		}
		return null;
	}

	/**
	 * Loads the field names once. After allFieldName is set, later calls return at once without
	 * querying, whatever tableId is passed. Query errors are printed, and the array stays null
	 * when no rows are read.
	 */
	private void getAllFieldName(int tableId) throws Exception {
		ArrayList list = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		String sql = new StringBuffer(
				"Select FieldName from UserTableField_sys where TableId=")
				.append(tableId).append(" order by DisplayOrder,id").toString();
		if (allFieldName != null) {
			return;
		}
		try {
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()) {
				list.add(rs.getString("FieldName"));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		if (list.size() > 0) {
			allFieldName = new String[list.size()];
			allFieldName = (String[]) list.toArray(allFieldName);
		}
	}

	/**
	 * Builds the column position clause for MySQL's alter table add. With cached names [a,b,c],
	 * "c" gives " after b", "a" gives " first", and a name that is not cached gives "".
	 * allFieldName must be non-null.
	 */
	private String getPreFieldName(String fieldName) {
		int i = 0;
		String strPreFieldName = null;
		for (i = 0; i < allFieldName.length; i++) {
			if (allFieldName[i].equals(fieldName)) {
				break;
			}
		}
		if (i < allFieldName.length && i > 0) {
			strPreFieldName = new StringBuffer(" after ").append(
					allFieldName[i - 1]).toString();
		} else if (i == 0) {
			strPreFieldName = " first";
		}
		if (strPreFieldName == null) {
			strPreFieldName = "";
		}
		return strPreFieldName;
	}

	/**
	 * Adds to the physical table each field in fds whose name is missing from its current columns,
	 * in a single alter statement. Each new column is placed after its predecessor in display
	 * order. Returns null on success or when fds is null, otherwise an error message.
	 */
	protected String addFieldToTable(FieldDefine[] fds, int tableId)
			throws Exception {
		StringBuffer modifySql = new StringBuffer();
		String notNull = " not null ";
		String tableName = "";
		Statement stmt = null;
		StringBuffer blobExt = new StringBuffer();

		boolean isAddNewPk = false;
		TableDefine td = null;
		try {
			td = getTableDefineById(tableId);
		} catch (Exception ex) {
			return ex.getMessage();
		}
		if (fds != null) {
			getAllFieldName(tableId);
			HashMap existFields = getExistTableFields(tableId);
			// The existing-column map is also kept in the inherited tempFields.
			tempFields = existFields;
			for (int i = 0; i < fds.length; i++) {
				if (isBlobExtField(fds, fds[i])) {
					continue;
				}
				// Existing columns are compared by lower-cased name, which matches the keys from
				// getExistTableFields.
				if (!existFields.containsKey(fds[i].getEglFieldName()
						.toLowerCase())) {

					if (fds[i].getFieldType().toLowerCase().equals("longdate")) {
						fds[i].setFieldType("DateTime");
					} else if (fds[i].getFieldType().toLowerCase().equals(
							"blob")) {
						fds[i].setFieldType("MEDIUMBLOB");
						if (blobExt.length() > 0) {
							blobExt.append(",");
						}
						blobExt.append(
								new StringBuffer("add ").append(
										fds[i].getEglFieldName()).append(
										"_ext varchar(200)").toString())
								.toString();
					}
					if (modifySql.length() > 0) {
						modifySql.append(",");
					}
					modifySql
							.append(
									new StringBuffer("add ")
											.append(fds[i].getEglFieldName())
											.append(" ")
											.append(
													this
															.getFieldType(fds[i]
																	.getFieldType()))
											.toString());
					if (fds[i].getIsSysField().equals("1")) {
						isAddNewPk = true;
					}
					if (fds[i].getIsMayNull() == 0) {
						modifySql.append(notNull);
					}
					// Each new column carries its own position clause, e.g. "alter table t add b
					// VARCHAR(20) after a,add c_ext varchar(200)".
					modifySql.append(this.getPreFieldName(fds[i]
							.getEglFieldName()));

				}
			}
			tableName = td.getEglName();
			if (modifySql.length() > 0) {
				modifySql.insert(0, new StringBuffer(String.valueOf(tableName)).append(" ")
						.toString());
				modifySql.insert(0, "alter table ");
				if (blobExt.length() > 0) {
					modifySql.append(",");
					modifySql.append(blobExt);
				}
			}
			try {
				conn.setAutoCommit(false);
				stmt = conn.createStatement();
				if (modifySql.length() > 0) {
					stmt.execute(modifySql.toString());
				}

				// Adding any system field changes the key. The whole primary key is dropped and
				// rebuilt from getAllPrimaryKeyFields instead of being extended.
				if (isAddNewPk) {
					isAddNewPk = true;
					String pkFields = this.getAllPrimaryKeyFields(tableId);
					if (pkFields.length() > 0) {
						stmt.execute(new StringBuffer("alter table ").append(
								tableName).append(" drop primary key").toString());
						stmt.execute(new StringBuffer("alter table ").append(
								tableName).append(" add primary key(").append(
								pkFields).append(")").toString());
					}
				}
				// Marks every field of the table as built, not only the ones added in this call.
				stmt.execute(new StringBuffer(
						"update UserTableField_sys set State=1 where TableId=")
						.append(tableId).toString());

				conn.commit();
			} catch (Exception ex) {
				// The rollback undoes only statements not yet committed, since MySQL commits alter
				// table statements implicitly.
				conn.rollback();
				ex.printStackTrace();
				return new StringBuffer(String.valueOf(ex.getMessage())).append(
						"<br>失败操作语句：").append(modifySql.toString()).toString();
			} finally {
				ConnectionManager.close(stmt);
			}
		}
		return null;
	}

	/**
	 * Widens a stored type by reading the number inside its brackets. "VARCHAR(300)" becomes
	 * "text" because 300 is above 255, and "FLOAT(10,2)" becomes "DOUBLE(10,2)" because 10 is
	 * above 7. The FLOAT replacement is case-sensitive. "pos1 >= 7" requires the bracket to come
	 * after a seven-letter prefix such as "VARCHAR".
	 */
	private String getFieldType(String type) {
		String temp = null;
		int pos1 = 0;
		int pos2 = 0;
		if (type.toLowerCase().indexOf("varchar") >= 0) {
			pos1 = type.indexOf("(");
			pos2 = type.indexOf(")");
			if (pos2 > pos1 && pos1 >= 7) {
				temp = type.substring(pos1 + 1, pos2);
				if (Integer.parseInt(temp, 10) > 255) {
					return "text";
				}
			}
		} else if (type.toLowerCase().indexOf("float") >= 0) {
			pos1 = type.indexOf("(");
			pos2 = type.indexOf(",");
			if (pos2 > pos1) {
				temp = type.substring(pos1 + 1, pos2);
				if (Integer.parseInt(temp, 10) > 7) {
					type = type.replaceAll("FLOAT", "DOUBLE");
				}
			}
		}
		return type;
	}

	/**
	 * Drops the physical table named by oldTableName, if any, then deletes the field rows before
	 * the definition row. The name is upper-cased, and its backticks are doubled inside the quoted
	 * identifier.
	 */
	public void delDefineTable(String tableId, String oldTableName)
			throws Exception {
		Statement stmt = null;
		String sql = "";
		String tablesql = null;
		String fieldsql = "";
		if (!StringTools.isBlankStr(oldTableName)) {
			tablesql = new StringBuffer("drop table IF EXISTS `").append(
					oldTableName.toUpperCase().replaceAll("`", "``")).append("`").toString();
		}
		fieldsql = "Delete from usertablefield_sys where tableId=?";
		sql = "Delete from usertabledefine_sys where id=?";
		stmt = conn.createStatement();
		if (tablesql != null) {
			stmt.execute(tablesql);
		}
		PreparedStatement pstmt = conn.prepareStatement(fieldsql);
		pstmt.setString(1, tableId);
		pstmt.execute();
		ConnectionManager.close(pstmt);
		pstmt = conn.prepareStatement(sql);
		pstmt.setString(1, tableId);
		pstmt.execute();
		ConnectionManager.close(pstmt);
	}

	/**
	 * Returns the display size of the column at the 1-based index in the metadata.
	 */
	protected int getFieldLength(ResultSetMetaData rsmd, int index)
			throws Exception {
		return rsmd.getColumnDisplaySize(index);
	}

}
