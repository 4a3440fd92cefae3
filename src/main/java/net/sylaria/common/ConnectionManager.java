/*
 * Hands out JDBC connections for a configuration, choosing by the connection-type bits among a
 * JNDI data source, a cached commons-dbcp pool and a fresh DriverManager connection. One shared
 * instance holds the pools, one for each combination of driver, URL, user and password. Each pool
 * is created on first use and then kept. The static helpers close, commit or roll back JDBC
 * objects and accept null; all except commit print SQLExceptions instead of throwing them.
 */
package net.sylaria.common;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import net.sylaria.util.Configuration;

import org.apache.commons.dbcp.BasicDataSource;

/**
 * 数据库连接管理：按配置(configuration.xml的DataBase节)取得连接
 * Connection-Type 位标志：4 外部JNDI数据源(Jndi)，1 连接池(commons-dbcp)，2 直接连接(DriverManager)
 */
public class ConnectionManager implements I_DataBaseConnector {

	private static final ConnectionManager instance = new ConnectionManager();

	// 连接池，按驱动、地址、用户、密码区分
	private final HashMap pools = new HashMap();

	private ConnectionManager() {
	}

	public static ConnectionManager getInstance() {
		return instance;
	}

	/**
	 * 取得系统配置(configuration.xml)的连接
	 */
	public Connection getConnection() throws Exception {
		return getConnection(Configuration.getInstance());
	}

	/**
	 * 取得WEB-INF下指定配置文件的连接
	 * @param confFile 配置文件名称，如configuration.xml_bak
	 */
	public Connection getConnection(String confFile) throws Exception {
		String path = Configuration.getRootPath(this);
		// Adds a separator when the root path lacks one, so "/root" plus "configuration.xml_bak"
		// becomes "/root/configuration.xml_bak".
		if (!path.endsWith("/") && !path.endsWith(File.separator))
			path = new StringBuffer(path).append("/").toString();
		Configuration conf = Configuration.getConfigFromFile(new StringBuffer(path).append(confFile).toString());
		return getConnection(conf);
	}

	/**
	 * 按指定配置取得连接
	 */
	public Connection getConnection(Configuration conf) throws Exception {
		int type = conf.getConnectionType();
		// The external bit is tested first, so a type with both the external and pool bits set
		// uses JNDI; with neither bit set, a direct connection is opened.
		if ((type & Configuration.CONNECTION_TYPE_EXTERNAL) == Configuration.CONNECTION_TYPE_EXTERNAL) {
			return lookupDataSource(conf.getJndi()).getConnection();
		}
		if ((type & Configuration.CONNECTION_TYPE_DB_POOL) == Configuration.CONNECTION_TYPE_DB_POOL) {
			return getPool(conf).getConnection();
		}
		return getDirectConnection(conf);
	}

	/**
	 * 测试配置的连接是否可用，不可用时抛出异常
	 */
	public void testConnection(Configuration conf) throws Exception {
		Connection conn = null;
		try {
			// Pool configurations are tested with a direct connection, so testing never creates a
			// pool; the connection is closed whether or not the test succeeds.
			if ((conf.getConnectionType() & Configuration.CONNECTION_TYPE_EXTERNAL) == Configuration.CONNECTION_TYPE_EXTERNAL) {
				conn = lookupDataSource(conf.getJndi()).getConnection();
			} else {
				conn = getDirectConnection(conf);
			}
		} finally {
			close(conn);
		}
	}

	private Connection getDirectConnection(Configuration conf) throws Exception {
		// A non-blank driver name is loaded first so the driver can register with DriverManager; a
		// blank name relies on drivers that are already registered.
		if (conf.getDb_Driver() != null && conf.getDb_Driver().trim().length() > 0)
			Class.forName(conf.getDb_Driver().trim());
		return DriverManager.getConnection(conf.getDB_Url(), conf.getDb_User(), conf.getDb_Password());
	}

	private DataSource lookupDataSource(String jndi) throws NamingException {
		Context ctx = new InitialContext();
		try {
			// If looking up the name as given fails, the lookup is retried under java:comp/env/,
			// so "jdbc/app" is also tried as "java:comp/env/jdbc/app"; a failure there propagates.
			return (DataSource) ctx.lookup(jndi);
		} catch (NamingException ex) {
			// 容器内的资源引用
			return (DataSource) ctx.lookup(new StringBuffer("java:comp/env/").append(jndi).toString());
		}
	}

	private BasicDataSource getPool(Configuration conf) {
		// The key joins the parts with line feeds, and null parts become the text "null", so the
		// key can always be built.
		String key = new StringBuffer(String.valueOf(conf.getDb_Driver())).append('\n').append(conf.getDB_Url())
				.append('\n').append(conf.getDb_User()).append('\n').append(conf.getDb_Password()).toString();
		// Lookup and creation happen under one lock, so concurrent callers with the same settings
		// share a single pool.
		synchronized (pools) {
			BasicDataSource ds = (BasicDataSource) pools.get(key);
			if (ds == null) {
				ds = new BasicDataSource();
				ds.setDriverClassName(conf.getDb_Driver());
				ds.setUrl(conf.getDB_Url());
				ds.setUsername(conf.getDb_User());
				ds.setPassword(conf.getDb_Password());
				// Every borrowed connection is checked with the validation query; Oracle needs the
				// dual table, and other database types get a plain select 1.
				ds.setTestOnBorrow(true);
				ds.setValidationQuery(I_DbConstant.DB_TYPE_ORACLE.equals(conf.getDb_Type()) ? "select 1 from dual" : "select 1");
				pools.put(key, ds);
			}
			return ds;
		}
	}

	public static void close(Connection conn) {
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void close(Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void close(ResultSet rs) {
		if (rs != null) {
			try {
				rs.close();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void setAutoCommit(Connection conn, boolean autoCommit) {
		if (conn != null) {
			try {
				conn.setAutoCommit(autoCommit);
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Unlike the other helpers, a commit failure is thrown to the caller.
	 */
	public static void commit(Connection conn) throws SQLException {
		if (conn != null)
			conn.commit();
	}

	public static void rollback(Connection conn) {
		if (conn != null) {
			try {
				conn.rollback();
			} catch (SQLException ex) {
				ex.printStackTrace();
			}
		}
	}
}
