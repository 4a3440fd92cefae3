package net.sylaria.common;

import java.sql.Connection;

/**
 * <p>Title: 模板引擎</p>
 */
public interface I_DataBaseConnector {
     /**
     * 数据库连接
     * @return
     * @throws Exception
     */
    public Connection getConnection() throws Exception;
}
