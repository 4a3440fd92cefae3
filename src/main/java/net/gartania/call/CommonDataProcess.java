/*
 * Runs a paged SQL query through CommonDataProcessManager, using either the caller's connection or
 * one taken from ConnectionManager. The method closes only a connection it opened itself.
 */
package net.gartania.call;

import java.io.Serializable;
import java.sql.Connection;

import net.gartania.call.manager.CommonDataProcessManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;

public class CommonDataProcess implements Serializable{

    private static final long serialVersionUID = 1L;

    /**
     * Convenience overload that passes a null connection, so the four-argument method opens and
     * closes its own connection.
     */
    public static PageObjectBean getQueryResultBySql(String sql, int pageSize, int pageNumber){
        return getQueryResultBySql(sql, pageSize, pageNumber, null);
    }

    /** 
     * 获取SQL查询结果. 
     *  
     * @param sql String 
     * @param pageSize int 
     * @param pageNumber int 
     * @param conn Connection 
     * @return PageObjectBean 
     */  
    public static PageObjectBean getQueryResultBySql(String sql, int pageSize, int pageNumber, Connection conn) {
        Connection _conn = conn;
        // A page size of zero falls back to 12 rows.
        if (pageSize == 0) {
            pageSize = 12;
        }
        // Page numbers 0 and anything below -1 become 1, so -5 becomes 1. The value -1 itself is
        // passed through unchanged.
        if ((pageNumber == 0) || (pageNumber < -1)) {
            pageNumber = 1;
        }
        try {
            if (conn == null) {
                _conn = ConnectionManager.getInstance().getConnection();
            }
            CommonDataProcessManager cdpm = CommonDataProcessManager.getInstance();
            // The connection is set on the manager before the query runs, because
            // getQueryDataLines takes no connection argument.
            cdpm.setConnection(_conn);
            return cdpm.getQueryDataLines(sql, pageSize, pageNumber);
        } catch (Exception ex) {
            // Any failure is printed and turned into a null return, so callers must check for
            // null.
            ex.printStackTrace();
            return null;
        } finally {
            // The same null test as the open step ensures a caller-supplied connection is left
            // open.
            if (conn == null) {
                ConnectionManager.close(_conn);
            }
        }
    }
}
