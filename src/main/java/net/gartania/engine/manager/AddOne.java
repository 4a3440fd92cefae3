/*
 * Works out the next number for a field by running a database-specific "add one" query. It finds
 * the column list between "select " and " from" in the given insert query, has the AddRuleManager
 * build the final SQL from those positions, and returns the first column of the first row as an
 * int.
 */
package net.gartania.engine.manager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.gartania.engine.TableField;
import net.sylaria.common.ConnectionManager;

/**
 * 自动增一
 */

class AddOne {

    String FieldName = "";

    String sql = "";

    Connection conn;

    AddRuleManager addRule = null;

    AddOne(Connection conn, TableField theField, String sql,
            AddRuleManager addRule) {
        this.conn = conn;
        this.sql = sql;
        FieldName = theField.getFieldName();
        this.addRule = addRule;

    }

    int getNextNumber() throws Exception {

        String finalSql = null;
        // The lowercased copy is used only for searching, so "SELECT" and "Select" are found too.
        int pos = sql.toLowerCase().indexOf("select ");
        int retNumber = 0;
        Statement smt = null;
        ResultSet rs = null;

        if (pos < 0) {
            throw new Exception("新增数据时加一算法错误, 原SQL语句中缺少select关键字");
        }
        // pos now points at the first character of the column list. For example, in "select a,b
        // from t", pos is 7 and pos2 is 10.
        pos += "select ".length();
        int pos2 = sql.toLowerCase().indexOf(" from", pos);
        if (pos2 < 0) {
            throw new Exception("加一算法错误, 原SQL语句中缺少from关键字");
        }

        finalSql = this.addRule.getAddOneSql(pos, pos2, sql, FieldName);

        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(finalSql);
            if (rs.next()) {
                // If the query returns no row, the result stays 0.
                retNumber = rs.getInt(1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            ConnectionManager.close(smt);
            ConnectionManager.close(rs);
        }
        return retNumber;
    }

}
