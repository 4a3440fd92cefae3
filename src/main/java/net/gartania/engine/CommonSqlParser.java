/*
 * Abstract base for SQL generation that differs between databases. The static factory picks a
 * concrete subclass by loading a class named after the database type. The database type falls back
 * to the default from A_DbManager when none is given. Subclasses supply relation splitting, node
 * queries, path-node lookup and outer-join text. The base class holds the user id and a lookup
 * from table alias to array position that subclasses can reuse.
 */
package net.gartania.engine;

import java.sql.Connection;

import net.gartania.engine.common.ItemNode;
import net.sylaria.common.A_DbManager;

/**
 * <p>
 * Description: 处理不同数据库SQL语法的差异
 * </p>
 *
 */

public abstract class CommonSqlParser {
    public static CommonSqlParser getInstance() {
        return getInstance(null);
    }

    public static CommonSqlParser getInstance(String db_Type) {
        CommonSqlParser parser = null;
        String pkName = db_Type;
        try {
            if (pkName == null) {
                pkName = A_DbManager.DEFAULT_DATABASE;
            }

            // For a type "abc" this loads net.gartania.engine.abc.CommonSqlParser by reflection.
            // Any failure only prints the stack trace and leaves the result null, so callers must
            // check for null.
            parser = (CommonSqlParser) Class.forName(
                    new StringBuffer("net.gartania.engine.").append(
                            pkName).append(
                            ".CommonSqlParser").toString()
            ).newInstance();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return parser;
    }

    public CommonSqlParser() {
        super();
    }

    public abstract String[] splitRelation(String strRelation);


    public abstract String getCommonNodeSql(int nodeTemplateId, int groupId);

    public abstract String getTopNodeSql(String orderSql, int groupId);

    public abstract ItemNode getPathNode(String orderSql, int groupId, int node_id, Connection conn) throws Exception;

    protected String userId = null;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Splits only on the exact, case-sensitive text " And " with a space on both sides, then hands
     * the pieces to the abstract overload.
     */
    public String getOuterJionString(String joinString,TableObject[] a_tables) throws Exception {
        String[] joinArray = joinString.split(" And ");
        return getOuterJionString(joinArray, a_tables);
    }

    /**
     * Linear search that stops at the first table whose alias equals tname; returns -1 when none
     * matches.
     */
    protected int getTableIndex(String tname,TableObject[] a_tables){
        int index = -1;
        for( int j =0; j < a_tables.length; j++){
            if(a_tables[j].getAlias().equals(tname)){
                index = j;
                break;
            }
        }
        return index;
    }


    public abstract String getOuterJionString(String[] joinArray,TableObject[] a_tables) throws Exception;
}
