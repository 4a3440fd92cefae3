/*
 * Hands out consecutive ids for a table column from memory. The first call asks
 * UserDataManager.getNextId for the start value, passing a " from table where ..." clause built
 * from the constraint fields. Later calls only increment the counter under the instance lock, so
 * the constraint fields affect the first call only.
 */
package net.gartania.engine.manager;

import java.util.ArrayList;

import net.gartania.engine.common.I_Field;

/**
 * 表自增数字的另一种实现, 以内存的方式实现的
 */

public class IntegerSequence {

    /**
     * -1 marks that no start value has been loaded yet.
     */
    int currentId = -1;

    String idFieldname;

    String tableName;

    public IntegerSequence(String tableName, String idFieldname) {
        this.idFieldname = idFieldname;
        this.tableName = tableName;
    }

    public int getNextId(UserDataManager udm) throws Exception {
        I_Field[] fields = null;
        // Null fields mean the clause has no where part.
        return getNextId(udm, fields);
    }

    /**
     * 取到下一个自增编号, 首次调用时从指定表中取起始值
     * 
     * @param systemFields 数据约束字段
     * @return
     * @throws Exception int
     */
    public int getNextId(UserDataManager udm, ArrayList systemFields)
            throws Exception {
        I_Field[] fields = null;
        // A null or empty list gives null fields, the same as having no constraints.
        if (systemFields != null && systemFields.size() > 0) {

            fields = new I_Field[systemFields.size()];
            fields = (I_Field[]) systemFields.toArray(fields);
        }
        return this.getNextId(udm, fields);
    }

    private static String quote(Object value) {
        // Doubles single quotes, for example O'Neil becomes O''Neil; a null value becomes "null".
        return String.valueOf(value).replace("'", "''");
    }

    private StringBuffer generateSql(I_Field[] systemFields) throws Exception {
        StringBuffer sb = new StringBuffer();
        // The clause has no select part; udm.getNextId receives it as it is.
        sb.append(" from ").append(tableName);
        if (systemFields == null || systemFields.length <= 0) {
            return sb;
        }
        sb.append(" where ");
        for (int i = 0; i < systemFields.length; i++) {
            if (i > 0) {
                sb.append(" and ");
            }
            sb.append(systemFields[i].getFieldName()).append("=");
            // Types 1, 256 and 2 are all written quoted, and any other type throws with the field
            // name. For example, a=(1,"x") and b=(2,5) give " from T where a='x' and b='5'".
            switch (systemFields[i].getFieldType()) {
            // 字符类型
            case 1:
            case 256:
                sb.append("'").append(quote(systemFields[i].getFieldValue())).append(
                        "'");
                break;
            // 整数类型
            case 2:
                sb.append("'").append(quote(systemFields[i].getFieldValue())).append(
                        "'");
                break;
            default:
                throw new Exception(new StringBuffer("[").append(
                        systemFields[i].getFieldName()).append("]只能是字符和整数类型").toString());
            }

        }
        return sb;

    }

    /**
     * 取到下一个自增编号
     * 
     * @param udm
     * @param systemFields
     * @return
     * @throws Exception int
     */
    public int getNextId(UserDataManager udm, I_Field[] systemFields)
            throws Exception {
        int nextId = 0;
        // The lock makes the first load and each increment atomic per instance.
        synchronized (this) {
            if (currentId == -1) {

                currentId = currentId = udm.getNextId(idFieldname, this.generateSql(systemFields));
            }
            // Returns the current value and then increments it. If udm returns 100, successive
            // calls yield 100, 101, 102.
            nextId = currentId;
            currentId++;
        }

        return nextId;
    }

}
