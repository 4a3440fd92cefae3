/*
 * Converts Oracle JDBC rows into DataLineObject records and wraps queries for row-number paging.
 * getPaginationSql adds a row_Num column, and a window on it when a page number is given;
 * getDataLineObject then drops that column while mapping each other column to a typed
 * FieldDataObject. Column types and names are read from the first result set and kept in fields,
 * so an instance should only be fed rows of one query shape.
 */
package net.gartania.call.manager.oracle;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;

import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;
import net.sylaria.util.Tools;

public class CommonDataProcessManager extends net.gartania.call.manager.CommonDataProcessManager {
    /**
     * Indexed from 1 like JDBC columns; slot 0 stays unused, which is why the arrays are one
     * longer than the column count.
     */
    private int[] fieldType = null;
    private String[] fieldName = null;
    /**
     * 根据结果集得到一条数据记录
     * @param rs ResultSet
     * @return DataLineObject
     * @throws Exception
     */
    protected DataLineObject getDataLineObject(ResultSet rs, int lineIndex) throws Exception {
        // Metadata is read only on the first call; later rows reuse these arrays even if a
        // different ResultSet is passed.
        if (this.fieldType == null) {
            ResultSetMetaData rsd = rs.getMetaData();
            this.fieldType = new int[rsd.getColumnCount() + 1];
            this.fieldName = new String[rsd.getColumnCount() + 1];
            for (int index = 1; index <= rsd.getColumnCount(); index++) {
                this.fieldType[index] = rsd.getColumnType(index);
                this.fieldName[index] = rsd.getColumnName(index);
            }
        }
        DataLineObject line = new DataLineObject(lineIndex);
        for (int i = 1; i < this.fieldType.length; i++) {
            // Skips the paging column that getPaginationSql adds, so it never reaches the record.
            if (this.fieldName[i].equalsIgnoreCase("row_Num")) {
                continue;
            }
            FieldDataObject field = new FieldDataObject();
            field.setFieldName(this.fieldName[i]);
            switch (this.fieldType[i]) {
            case Types.CHAR:
            case Types.LONGVARCHAR:
            case Types.VARCHAR:
                field.setFieldType(2);
                field.setFieldValue(rs.getString(i));
                break;
            case Types.NUMERIC:
            case Types.INTEGER:
                BigDecimal num = rs.getBigDecimal(i);
                // Numbers with a real fractional part become doubles, the rest longs. For example
                // 12.50 strips to 12.5 with scale 1 and is stored as a Double with type 256, while
                // 12.00 strips to 12 with scale 0 and becomes Long 12. Zero is caught by signum
                // first, and SQL NULL keeps type 1 with a null value.
                if (num != null && num.signum() != 0 && num.stripTrailingZeros().scale() > 0) {
                    field.setFieldType(256);
                    field.setFieldValue(new Double(num.doubleValue()));
                } else {
                    field.setFieldType(1);
                    field.setFieldValue(num == null ? null : new Long(num.longValue()));
                }
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
                field.setFieldType(8);
                field.setFieldValue(rs.getTimestamp(i));
                break;
            case Types.DOUBLE:
            case Types.REAL:
            case Types.FLOAT:
                field.setFieldType(256);
                // getDouble returns 0.0 for SQL NULL, so a null float column is stored here as
                // 0.0.
                field.setFieldValue(new Double(rs.getDouble(i)));
                break;
            case Types.CLOB:
                field.setFieldType(2);
                String clobText = Tools.readFromClob(rs.getClob(i));
                field.setFieldValue(clobText);
                break;
            // Any other column type, BLOB for one, aborts the whole row with an exception after
            // printing the type code.
            default:
                System.out.println(this.fieldType[i]);
                throw new Exception("不支持的数据类型");
            }
            line.add(field);
        }
        return line;
    }

    protected String getPaginationSql(String sql, int pageSize, int pageNumber) {
        StringBuffer sqlBuf = new StringBuffer(sql);
        // Only a lowercased " order by " with a space on each side counts as a sorted query.
        boolean isOrder = sql.toLowerCase().indexOf(" order by ") != -1 ? true : false;
        if (isOrder) {
            // A sorted query is wrapped so that rowNum is assigned after sorting, since Oracle
            // numbers rows before ORDER BY is applied.
            sqlBuf.insert(0, "select a.*,rowNum as row_Num from (").append(") a");
        } else {
            // The column is spliced in right after the first seven characters, so the query must
            // begin with "select " exactly.
            sqlBuf.insert("select ".length(), "rowNum as row_Num,");
        }

        // A pageNumber of zero or less returns the query with only the row_Num column added.
        if (pageNumber > 0) { //使用分页
            int startPos = (pageNumber - 1) * pageSize;

            if (startPos < 0) {
                startPos = 0;
            }

            // Keeps rows startPos+1 through startPos+pageSize. With pageSize 10 and pageNumber 3,
            // startPos is 20 and the window is row_Num>20 and row_Num<=30.
            sqlBuf.insert(0, "select a.* from (").append(") a where row_Num>")
                .append(startPos).append(" and row_Num<=").append(startPos +
                pageSize);
        }
        return sqlBuf.toString();
    }
}
