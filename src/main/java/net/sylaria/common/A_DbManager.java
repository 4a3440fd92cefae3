package net.sylaria.common;

import java.sql.Connection;

import net.gartania.engine.Template;
import net.gartania.engine.TemplateEngine;
import net.sylaria.util.Configuration;

/**
 * 所有数据库管理类的基类：持有数据库连接，并给出按数据库类型选择实现类(mysql/oracle子包)所用的缺省数据库类型
 */
public abstract class A_DbManager {

	/**
	 * 缺省数据库类型，即实现类所在的子包名称("mysql"或"oracle")，取自configuration.xml
	 */
	public static String DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();

	/**
	 * Shared by the subclasses' queries. It is set by the caller and is not opened here.
	 */
	protected Connection conn = null;

	// 导入来源标识(源数据库的MD5标识)，导入的记录以此标识加原记录Id写入ImportSource
	private String importSource = null;

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public Connection getConnection() {
		return this.conn;
	}

	// 将以","分隔的标志转换为整数列表
	protected static String toIdList(String ids){
		// Every part must parse as an int, so an empty string or "1,x" throws
		// NumberFormatException. The result is rebuilt from the parsed values, e.g. " 3, 07" gives
		// "3,7".
		String[] parts = ids.split(",");
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < parts.length; i++){
			if (i > 0){
				buf.append(",");
			}
			buf.append(Integer.parseInt(parts[i].trim()));
		}
		return buf.toString();
	}

	/**
	 * 按模板变量dbconfig指定的配置文件取得连接，没有指定时取系统连接
	 */
	protected Connection getConnection(Template template) throws Exception {
		return TemplateEngine.getConnection(template);
	}

	/**
	 * SQL注入关键字检查
	 */
	public void checkKeyword(String value) throws Exception {
		net.gartania.engine.common.Tools.checkKeyword(value);
	}

	public void setImportSource(String importSource) {
		this.importSource = importSource;
	}

	/**
	 * 导入记录的来源标识：来源标识 + 原记录Id；不是导入时返回null
	 */
	public String getImportSource(int id) {
		return getImportSource(String.valueOf(id));
	}

	/**
	 * 导入记录的来源标识：来源标识 + 原记录Id；不是导入时返回null
	 */
	public String getImportSource(String id) {
		// With no import source set there is no tag. Otherwise the id is appended directly, e.g.
		// source "S" and id 12 give "S12".
		if (this.importSource == null)
			return null;
		return new StringBuffer(this.importSource).append(id).toString();
	}
}
