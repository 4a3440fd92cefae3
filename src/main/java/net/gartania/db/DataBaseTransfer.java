/*
 * Copies table contents between two databases through per-database subclasses that are picked by
 * name at runtime. A subclass describes a table as a TableObject, fills it from a source result
 * set row, and writes it to the target through a prepared insert statement. transferTableData
 * drives this loop, in one query or page by page, and returns a timing summary. The main method
 * reads database types, connection settings and table names from a text file, then transfers each
 * table in pages.
 */
package net.gartania.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.gartania.engine.TableObject;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Tools;

public abstract class DataBaseTransfer extends A_DbManager {

    public DataBaseTransfer() {
    }

    public static DataBaseTransfer getInstance() {
        return getInstance(null);
    }

    /**
     * Builds the class name from the type, so "oracle" gives
     * net.gartania.db.oracle.DataBaseTransfer. A null type falls back to the inherited
     * DEFAULT_DATABASE. Any failure to load or instantiate the class is printed, and the method
     * returns null.
     */
    public static DataBaseTransfer getInstance(String db_Type) {
        DataBaseTransfer transfer = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = DEFAULT_DATABASE;
            }
            transfer = (DataBaseTransfer) Class.forName(new StringBuffer(
                "net.gartania.db.").append(pkName).append(".DataBaseTransfer").
                                                        toString()).newInstance();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return transfer;
    }

    public abstract String[] getDatabaseTableNames();

    public abstract TableObject createTableObjectByName(String tableName);

    protected abstract int getFieldType(String fieldName);

    public abstract void addTableLineData(PreparedStatement ps,
                                          TableObject table) throws Exception;

    public abstract PreparedStatement getInsertStatement(TableObject table) throws
        Exception;

    /**
     * 设置结果集
     * @param table TableObject
     * @param rs ResultSet
     * @throws Exception
     */
    protected abstract void setResult(TableObject table, ResultSet rs) throws
        Exception;

    /**
     * 获取转换一个表的SQL
     * @param sql String
     * @param pointerNum int
     * @param pageSize int
     * @return String
     */
    protected abstract String getTransferPageSQL(String sql, int pointerNum,
                                                 int pageSize);

    /**
     * Passes batchCount -1, which selects the single-query path, and discards the summary string.
     */
    public static void transferTableData(DataBaseTransfer source,
                                         DataBaseTransfer target, String tableName) throws Exception {
        transferTableData(source, target, tableName, -1);
    }

    /**
     * 在两个库之间转换表数据
     * @param source DataBaseTransfer
     * @param target DataBaseTransfer
     * @param tableName String
     * @param batchCount int
     * @return String
     * @throws Exception
     */
    public static String transferTableData(DataBaseTransfer source,
                                         DataBaseTransfer target, String tableName,
                                         int batchCount) throws Exception {
        long startTime = System.currentTimeMillis();
        TableObject table = source.createTableObjectByName(tableName);
        String sql = new StringBuffer("select * from ").append(tableName).
            toString();
        // Ordering by the fields from getSysField gives paging a stable row order; for example,
        // fields id and code give "select * from T order by id,code".
        if (table.sysLength()>0){
            sql = new StringBuffer(sql).append(" order by ").toString();
            for (int i = 0; i < table.sysLength(); i++) {
                if (i>0){
                    sql = new StringBuffer(sql).append(",").toString();
                }
                sql = new StringBuffer(sql).append(table.getSysField(i).getFieldName()).toString();
            }
        }
        // One insert statement is prepared once on the target and reused for every row of this
        // table.
        PreparedStatement ps = target.getInsertStatement(table);
        int doCount = 0;
        // A positive batchCount pages through the source. With 1000, the pointer runs 0, 1000,
        // 2000 and so on, and each page comes from the subclass's getTransferPageSQL, until a page
        // returns no rows.
        if (batchCount > 0) {
            int pointer = 0;
            do {
                String _sql = source.getTransferPageSQL(sql, pointer, batchCount);
                Statement smt = null;
                try{
                    smt = source.getConnection().createStatement();
                    ResultSet rs = smt.executeQuery(_sql);
                    boolean isDo = rs.next();
                    //当前页没有数据时结束
                    if (!isDo) break;
                    while(isDo){
                        // setResult loads the current row into the shared TableObject, which
                        // addTableLineData then reads, so these two calls must stay in this order
                        // for each row.
                        source.setResult(table,rs);
                        target.addTableLineData(ps, table);
                        doCount++;
                        isDo = rs.next();
                    }
                    pointer += batchCount;
                }
                catch (Exception ex) {
                    throw ex;
                }
                finally {
                    // Each page's statement is closed, whether the page finished or threw, before
                    // the next page opens a new one.
                    ConnectionManager.close(smt);
                }
            }
            while (true);
        }
        else { //直接读取变换
            Statement smt = null;
            try {
                smt = source.getConnection().createStatement();
                ResultSet rs = smt.executeQuery(sql);
                boolean isDo = rs.next();
                while(isDo){
                    source.setResult(table,rs);
                    target.addTableLineData(ps, table);
                    doCount++;
                    isDo = rs.next();
                }
            }
            catch (Exception ex) {
                throw ex;
            }
            finally {
                ConnectionManager.close(smt);
            }
        }
        // Durations over 1000 ms are reported in minutes and seconds: 125000 ms gives ses 125, m 2
        // and s 5, so "2分5秒". Durations of 1000 ms or less are reported in milliseconds.
        long totalTime = System.currentTimeMillis() - startTime;
        long ses = totalTime/1000;
        long m = ses/60;
        long s = ses%60;

        return new StringBuffer("表[").append(tableName).append("]导入数据记录").append(doCount).append("条，耗时：").
            append(totalTime>1000?new StringBuffer(String.valueOf(m)).append("分").append(s).append("秒").toString():new StringBuffer(String.valueOf(totalTime)).append("毫秒").toString()).toString();
    }

    /**
     * args[0] is the path of the parameter file.
     */
    public static void main(String[] args) {
        if (args.length == 0) {
            System.out.println("参数传递传递错误");
            return;
        }
        String sourceDb = null;
        String sourceDs = null;
        String targetDb = null;
        String targetDs = null;
        ArrayList tableNames = new ArrayList();
        try {
            String parameters = Tools.readTextFile(args[0]);
            String[] temp = parameters.split("\r\n");
            for (int i = 0; i < temp.length; i++) {
                switch (i) {
                    case 0:
                        sourceDb = temp[i];
                        break;
                    case 1:
                        sourceDs = temp[i];
                        break;
                    case 2:
                        targetDb = temp[i];
                        break;
                    case 3:
                        targetDs = temp[i];
                        break;
                    default:
                        if (temp[i].equals("")) {
                            // continue moves the for loop to the next line, so blank table names
                            // are skipped.
                            continue;
                        }
                        tableNames.add(temp[i]);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return;
        }
        if (sourceDb == null || sourceDb == null || tableNames.size() == 0) {
            return;
        }
        Connection sConn = null;
        Connection tConn = null;
        try {
            // Loads the MySQL driver by class name so that DriverManager can open the connections
            // below.
            Class.forName("org.gjt.mm.mysql.Driver");
            // Each settings line holds the URL, user and password, separated by commas in that
            // order.
            String[] paras = sourceDs.split(",");
            DataBaseTransfer source = DataBaseTransfer.getInstance(sourceDb);
            sConn = DriverManager.getConnection(paras[0], paras[1],
                                                paras[2]);
            source.setConnection(sConn);
            DataBaseTransfer target = DataBaseTransfer.getInstance(targetDb);
            paras = targetDs.split(",");
            tConn = DriverManager.getConnection(paras[0], paras[1],
                                                paras[2]);
            target.setConnection(tConn);
            for (int i = 0; i < tableNames.size(); i++) {
                String tName = (String)tableNames.get(i);
                // Each table moves in pages of 1000 rows and its summary is printed; an exception
                // stops the remaining tables.
                System.out.println(transferTableData(source, target, tName,1000));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
