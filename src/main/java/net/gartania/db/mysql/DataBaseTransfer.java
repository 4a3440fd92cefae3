/*
 * MySQL version of the table transfer: it lists tables, reads a table's columns into a
 * TableObject, and copies rows. Rows are copied by reading a result set into the fields and then
 * binding those fields into an insert statement. createTableObjectByName fixes each field's order
 * and type code, and getInsertStatement, setResult and addTableLineData all walk the fields in
 * that same order, so parameter i+1 matches field i. getFieldType turns MySQL type text into the
 * type codes that the switch statements branch on.
 */
package net.gartania.db.mysql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.sylaria.common.ConnectionManager;

/**
 * MySQL数据库的表数据转换：读取表结构、读取一行数据、插入一行数据
 */
public class DataBaseTransfer extends net.gartania.db.DataBaseTransfer {

    /**
     * 获取数据库中所有的表名
     * @return String[]
     */
    public String[] getDatabaseTableNames() {
        ArrayList list = new ArrayList();
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.createStatement();
            // Any failure is printed and the names read so far are returned, so an error yields a
            // partial or empty array rather than an exception.
            rs = smt.executeQuery("show tables");
            while (rs.next()) {
                list.add(rs.getString(1));
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return (String[]) list.toArray(new String[list.size()]);
    }

    /**
     * 根据表名读取表结构：所有字段按表中的顺序，主键字段同时作为系统字段(用于排序)
     * @param tableName String
     * @return TableObject，读取失败时返回null
     */
    public TableObject createTableObjectByName(String tableName) {
        TableObject table = TableObject.getInstance("mysql");
        table.setTableName(tableName);
        Statement smt = null;
        ResultSet rs = null;
        try {
            smt = conn.createStatement();
            // The table name is wrapped in backquotes so that names which are reserved words still
            // resolve as identifiers.
            rs = smt.executeQuery(new StringBuffer("show columns from `").append(
                tableName).append("`").toString());
            while (rs.next()) {
                TableField field = new TableField();
                field.setFieldName(rs.getString("Field"));
                field.setFieldType(getFieldType(rs.getString("Type")));
                table.add(field);
                // Primary key columns are added both as ordinary fields and as system fields, so a
                // composite key adds several system fields in column order.
                if ("PRI".equalsIgnoreCase(rs.getString("Key"))) {
                    table.addSysField(field);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            // Returning null discards the partly built table, so callers never receive a table
            // that holds only some of the columns.
            return null;
        }
        finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(smt);
        }
        return table;
    }

    /**
     * 把MySQL的字段类型(如 int(11), varchar(50), decimal(10,2), datetime, longblob)转换为字段类型代码：
     * 1整数 2字符 8日期 16文本 64二进制 128日期时间 256小数
     * @param fieldType String
     * @return int
     */
    protected int getFieldType(String fieldType) {
        String type = fieldType.toLowerCase().trim();
        // The base type is cut at the first '(' or, if there is none, at the first space:
        // "decimal(10,2)" becomes "decimal" and "double unsigned" becomes "double".
        int pos = type.indexOf('(');
        if (pos == -1) {
            pos = type.indexOf(' ');
        }
        if (pos != -1) {
            type = type.substring(0, pos);
        }
        // The int check runs first and uses endsWith, so tinyint, smallint, mediumint and bigint
        // all map to 1.
        if (type.endsWith("int")) {
            return 1;
        }
        if (type.equals("decimal") || type.equals("numeric") ||
            type.equals("float") || type.equals("double") || type.equals("real")) {
            return 256;
        }
        if (type.equals("datetime") || type.equals("timestamp")) {
            return 128;
        }
        if (type.equals("date")) {
            return 8;
        }
        if (type.endsWith("blob") || type.endsWith("binary")) {
            return 64;
        }
        if (type.endsWith("text")) {
            return 16;
        }
        // Anything unmatched, such as varchar, char, enum or time, is treated as character data
        // (2).
        return 2;
    }

    /**
     * 把表中当前的一行数据插入到目标表
     * @param ps 由getInsertStatement生成的插入语句
     * @param table TableObject
     * @throws Exception
     */
    public void addTableLineData(PreparedStatement ps, TableObject table) throws
        Exception {
        // Parameters are bound by field position, so the statement must come from
        // getInsertStatement for the same table.
        for (int i = 0; i < table.length(); i++) {
            TableField field = table.get(i);
            int index = i + 1;
            switch (field.getFieldType()) {
                case 1:
                    if (field.isEmptyValue()) {
                        ps.setNull(index, Types.BIGINT);
                    }
                    else {
                        // Non-numeric text here throws NumberFormatException out of this method
                        // before executeUpdate runs.
                        ps.setLong(index, Long.parseLong(field.getFieldValue()));
                    }
                    break;
                case 256:
                    if (field.isEmptyValue()) {
                        ps.setNull(index, Types.DECIMAL);
                    }
                    else {
                        ps.setBigDecimal(index, new BigDecimal(field.getFieldValue()));
                    }
                    break;
                case 64:
                    if (field.getByteValue() == null) {
                        ps.setNull(index, Types.BLOB);
                    }
                    else {
                        ps.setBytes(index, field.getByteValue());
                    }
                    break;
                // Codes 2, 8, 16 and 128 land here and are bound as strings, which leaves date
                // conversion to the database. An empty date becomes SQL NULL rather than an empty
                // string.
                default:
                    if (field.isDate() && field.isEmptyValue()) {
                        ps.setNull(index, Types.TIMESTAMP);
                    }
                    else if (field.getFieldValue() == null) {
                        ps.setNull(index, Types.VARCHAR);
                    }
                    else {
                        ps.setString(index, field.getFieldValue());
                    }
            }
        }
        // Inserts the current row once; the statement stays open for the next row, and closing it
        // is left to the caller.
        ps.executeUpdate();
    }

    /**
     * 生成表的插入语句(包含所有字段)
     * @param table TableObject
     * @return PreparedStatement
     * @throws Exception
     */
    public PreparedStatement getInsertStatement(TableObject table) throws
        Exception {
        StringBuffer fields = new StringBuffer();
        StringBuffer values = new StringBuffer();
        for (int i = 0; i < table.length(); i++) {
            if (i > 0) {
                fields.append(",");
                values.append(",");
            }
            // Example: a table t with fields a and b gives "insert into `t` (`a`,`b`)
            // values(?,?)".
            fields.append("`").append(table.get(i).getFieldName()).append("`");
            values.append("?");
        }
        return conn.prepareStatement(new StringBuffer("insert into `").append(
            table.getTableName()).append("` (").append(fields).append(
            ") values(").append(values).append(")").toString());
    }

    /**
     * 把结果集的当前行设置到表的各字段中
     * @param table TableObject
     * @param rs ResultSet
     * @throws Exception
     */
    protected void setResult(TableObject table, ResultSet rs) throws
        Exception {
        for (int i = 0; i < table.length(); i++) {
            TableField field = table.get(i);
            String name = field.getFieldName();
            switch (field.getFieldType()) {
                case 64:
                    // Columns are read by field name, so the query behind rs must return columns
                    // named like the fields.
                    field.setFieldValue(rs.getBytes(name));
                    break;
                case 128:
                    Timestamp time = rs.getTimestamp(name);
                    field.setFieldValue(time == null ? null :
                        new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(time));
                    break;
                case 8:
                    Date date = rs.getDate(name);
                    field.setFieldValue(date == null ? null : date.toString());
                    break;
                case 256:
                    BigDecimal number = rs.getBigDecimal(name);
                    // toPlainString keeps plain digits, so a value of 1E+3 comes out as "1000" and
                    // parses back through BigDecimal in addTableLineData.
                    field.setFieldValue(number == null ? null : number.toPlainString());
                    break;
                default:
                    field.setFieldValue(rs.getString(name));
            }
        }
    }

    /**
     * 获取分页读取表数据的SQL
     * @param sql String
     * @param pointerNum 开始的记录位置
     * @param pageSize 每页的记录数量
     * @return String
     */
    protected String getTransferPageSQL(String sql, int pointerNum,
                                        int pageSize) {
        // Example: pointerNum 200 and pageSize 100 append " limit 200,100", which skips 200 rows
        // and returns at most 100.
        return new StringBuffer(sql).append(" limit ").append(pointerNum).
            append(",").append(pageSize).toString();
    }
}
