/*
 * Inserts CSV rows into one database table using a column layout read from a text file. The
 * constructor parses that file: the first line names the table, and each later non-blank line
 * gives a type code, a column name and optionally a code alias, from which it builds a positional
 * INSERT statement. After setConnection, importLine binds one CsvReader record to that statement
 * and executes it, optionally adding a generated key. updateCode then rewrites each aliased column
 * using CodeFactory's mapping.
 */
package net.sylaria.util;

import java.io.BufferedReader;
import java.io.Serializable;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.db.CodeFactory;

import com.csvreader.CsvReader;

/**
 * csv格式导入到数据库
 */
public class CsvImportToDb implements Serializable {
	private static final long serialVersionUID = 1L;
	private Connection conn = null;
	private PreparedStatement ps = null;
	// 字段的数据格式 1=字符型 2=整型 3=浮点型 8=日期型
	private char[] fieldType = null;
	// 插入的SQL
	private String sql = null;
	// 缺省主键生成
	private String systemKey = null;
	// 需要批量转号的列
	private ArrayList code = new ArrayList();
	// 表名称
	private String tableName = null;
	// 是否调试
	private boolean isDebug = false;

	public CsvImportToDb(String configuration, String systemKey)
			throws Exception {
		this(configuration, systemKey, false);
	}

	public CsvImportToDb(String configuration, String systemKey, boolean isDebug)
			throws Exception {
		this.systemKey = systemKey;
		this.isDebug = isDebug;
		String content = Tools.readTextFile(configuration);
		// An empty layout file aborts construction before any SQL is built.
		if (content.equals("")) {
			throw new Exception("配置文件读取为空");
		}
		BufferedReader br = new BufferedReader(new StringReader(content));
		String l = br.readLine();
		this.tableName = l;
		StringBuffer type = new StringBuffer();
		StringBuffer sqlBuf = new StringBuffer();
		StringBuffer para = new StringBuffer();
		while (l != null) {
			l = br.readLine();
			if (l != null && !l.trim().equals("")) {
				if (sqlBuf.length() > 0) {
					sqlBuf.append(",");
					type.append(",");
					para.append(",");
				}
				// Index 0 is the type code and index 1 the column; a third part keeps the whole
				// array for updateCode. A line without a comma throws
				// ArrayIndexOutOfBoundsException.
				String[] t = l.split(",");
				sqlBuf.append(t[1]);
				type.append(t[0]);
				if (t.length > 2) {
					this.code.add(t);// 含有批量转号
				}
				para.append("?");
			}
		}
		String[] t = type.toString().split(",");
		this.fieldType = new char[t.length];
		for (int i = 0; i < fieldType.length; i++) {
			// Only the first character of each type is kept; 1, 2, 3 or 8 select the binding in
			// importLine.
			fieldType[i] = t[i].charAt(0);
		}
		// 增加了表的主键
		if (systemKey != null && !systemKey.equals("")) {
			sqlBuf.insert(0, new StringBuffer(systemKey).append(",").toString());
			para.append(",?");
		}
		sqlBuf.insert(0, "(").append(") values(").append(para.toString())
				.append(")");
		this.sql = sqlBuf.insert(0, tableName).insert(0, "Insert into ")
				.toString();
		if (isDebug) {
			System.out.println(this.sql);
		}
	}

	/**
	 * 设置数据库连接
	 * 
	 * @param conn
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	/**
	 * 导入数据
	 * 
	 * @param reader
	 * @throws Exception
	 * @return 生成的主键
	 */
	public String importLine(CsvReader reader) throws Exception {
		int fType = -1;
		if (this.ps == null) {
			// Prepared on first use and reused for every later line, so setConnection must come
			// first.
			this.ps = this.conn.prepareStatement(this.sql);
		}
		int x = 1;
		String guid = null;
		if (this.systemKey != null && !this.systemKey.equals("")) {
			guid = new GUID().toString();
			// The key takes parameter 1, so CSV column i binds to parameter i+2; without a key it
			// binds to i+1.
			x = 2;
			this.ps.setString(1, guid);
		}
		for (int i = 0; i < this.fieldType.length; i++) {
			fType = fieldType[i];
			String data = reader.get(i);
			switch (fType) {
			case '1':
				this.ps.setString(x + i, data);
				break;
			case '2':
				this.ps.setLong(x + i, Long.parseLong(reader.get(i)));
				break;
			case '3':
				this.ps.setDouble(x + i, Double.parseDouble(reader.get(i)));
				break;
			case '8': {
				// Dashes become slashes before StringTools.stringToTimestamp, and a value
				// StringTools.isDate rejects is stored as SQL NULL.
				if (StringTools.isDate(data)) {
					if (data.indexOf("-") != -1) {
						data = data.replaceAll("-", "/");
					}
					this.ps.setTimestamp(x + i, StringTools
							.stringToTimestamp(data));
				} else {
					this.ps.setNull(x + i, Types.DATE);
				}
			}
				break;
			// A type code other than these four binds nothing for that parameter.
			default:
			}
		}
		this.ps.execute();
		return guid;
	}

	/**
	 * 批量转号
	 * 
	 * @throws Exception
	 */
	public void updateCode() throws Exception {
		// For each aliased column, every map entry adds one batched update that sets the column to
		// the entry's key wherever it currently equals the entry's value.
		if (this.tableName != null && this.code.size() != 0) {
			CodeFactory cf = new CodeFactory();
			StringBuffer sql = new StringBuffer();
			for (int i = 0; i < this.code.size(); i++) {
				String[] t = (String[]) this.code.get(i);
				cf.setConnection(this.conn);
				LinkedHashMap map = cf.getCodeMapBylias(t[2]);
				if (sql.length() > 0) {
					sql.delete(0, sql.length());
				}
				sql.append("Update ").append(tableName).append(" set ")
						.append(t[1]).append("=? where ").append(t[1])
						.append("=?");
				PreparedStatement smt = this.conn.prepareStatement(sql
						.toString());
				Iterator its = map.keySet().iterator();
				while (its.hasNext()) {
					String value = (String) its.next();
					String name = (String) map.get(value);
					smt.setString(1, value);
					smt.setString(2, name);
					if (this.isDebug) {
						System.out.println(sql.toString() + " [" + value
								+ ", " + name + "]");
					}
					smt.addBatch();
				}
				smt.executeBatch();
				smt.close();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		new CsvImportToDb("c:\\1.txt", "guid");
	}
}
