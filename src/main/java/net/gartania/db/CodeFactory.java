/*
 * Looks up code lists of code and display-name pairs registered in assisInputRegister_sys, and
 * returns them as lists, maps, single names or HTML option tags. A static registry shared by all
 * instances maps each main alias to a header table and an item table, and the first constructor
 * that finds it empty fills it. Each lookup joins the two tables on id, filters on the header's
 * alias column and orders by code. Queries use the connection given to setConnection and leave it
 * open; without one they take a connection from ConnectionManager and close it afterwards.
 */
package net.gartania.db;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import net.sylaria.common.ConnectionManager;

public class CodeFactory implements Serializable {
    /**
     * Maps a main alias to {tableName, itemTableName}; rows with any null column are left out.
     */
    private static HashMap tableAlias = new HashMap();
    private static final long serialVersionUID = 1L;
    /**
     * Runs before setConnection can be called, so the registry load always uses a
     * ConnectionManager connection.
     */
    public CodeFactory() {
        initAssisAlias();
    }

    protected Connection outerConn = null;

    public void setConnection(Connection conn) {
        this.outerConn = conn;
    }

    /**
     * Per-instance cache of getCodeByAlias results keyed "mainAlias_alias", e.g. "dept_status"; it
     * is created on the first non-empty result.
     */
    private HashMap tempMap = null;

    public String getNameValueByCode(String mainAlias, String alias, String code) {
        ArrayList list = null;
        if (this.tempMap!=null){
            list = (ArrayList) this.tempMap.get(new StringBuffer(String.valueOf(mainAlias)).append("_").append(alias).toString());
        }
        if (list==null){
            list = getCodeByAlias(mainAlias,alias);
            // Empty results are not cached, so an unknown alias is queried again on every call.
            if (list.size()>0){
                if (this.tempMap==null){
                    this.tempMap = new HashMap();
                }
                this.tempMap.put(new StringBuffer(String.valueOf(mainAlias)).append("_").append(alias).toString(),list);
            }
        }
        if (list == null || list.size() <= 0) {
            return null;
        }
        // Linear scan that returns the name of the first entry whose code equals code, or null
        // when no entry matches.
        for (int i = 0; i < list.size(); i++) {
            String[] temp = (String[])list.get(i);
            if (temp[0].equals(code)) {
                return temp[1];
            }
        }
        return null;
    }

    /**
     * Returns String[]{code, itemName} pairs in code order. An unregistered mainAlias gives an
     * empty list, and a failed query gives whatever rows were read before the error.
     */
    public ArrayList getCodeByAlias(String mainAlias, String alias) {
        String[] paras = (String[]) tableAlias.get(mainAlias);
        if (paras == null) return new ArrayList();
        String tableName = paras[0];
        String itemTableName = paras[1];

        StringBuffer sqlBuf = new StringBuffer();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        ArrayList list = new ArrayList();
        // The table names come from the registry and are concatenated into the SQL; only the alias
        // is bound as a parameter.
        sqlBuf.append("select b.Itemname,b.Code from ").append(tableName).
            append(" a,").append(itemTableName).append(
            " b where a.id=b.id and a.alias =?").
            append(" order by b.code");
        Connection conn = this.outerConn;
        try {
            if (this.outerConn == null) {
                conn = ConnectionManager.getInstance().getConnection();
            }
            stmt = conn.prepareStatement(sqlBuf.toString());
            stmt.setString(1, alias);
            rs = stmt.executeQuery();
            while (rs.next()) {
                list.add(new String[] {
                         rs.getString("Code"), rs.getString("Itemname")});
            }
            return list;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) {}
            if (stmt != null) try { stmt.close(); } catch (Exception e) {}
            // Only a connection taken here is closed; an outer connection stays with its owner.
            if (this.outerConn == null) {
                ConnectionManager.close(conn);
            }
        }
        return list;
    }

    /**
     * Splits at the first dot, so "dept.status" looks up main alias "dept" and alias "status".
     * Returns null when there is no dot or the main alias is unregistered. The LinkedHashMap keeps
     * code order, and a repeated code keeps its first position but takes the last name.
     */
    public LinkedHashMap getCodeMapBylias(String _alias){
        int pos = -1;
        if ((pos = _alias.indexOf("."))==-1) return null;
        String mainAlias = _alias.substring(0,pos);
        String alias = _alias.substring(pos +1);
        String[] paras = (String[]) tableAlias.get(mainAlias);
        if (paras==null) return null;
        String tableName = paras[0];
        String itemTableName = paras[1];
        StringBuffer sqlBuf = new StringBuffer();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        LinkedHashMap codes = new LinkedHashMap();
        sqlBuf.append("select b.Itemname,b.Code from ").append(tableName).
            append(" a,").append(itemTableName).append(
            " b where a.id=b.id and a.alias =?").
            append(" order by b.code");
        Connection conn = this.outerConn;
        try {
            if (this.outerConn == null) {
                conn = ConnectionManager.getInstance().getConnection();
            }
            stmt = conn.prepareStatement(sqlBuf.toString());
            stmt.setString(1, alias);
            rs = stmt.executeQuery();
            while (rs.next()) {
                codes.put(rs.getString("Code"), rs.getString("Itemname"));
            }
            return codes;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        finally {
            if (rs != null) try { rs.close(); } catch (Exception e) {}
            if (stmt != null) try { stmt.close(); } catch (Exception e) {}
            if (this.outerConn == null) {
                ConnectionManager.close(conn);
            }
        }
        return codes;

    }
    public String getCodeOptionsByAlias(String mainAlias, String alias, String selectedValue) {
        // Uses codes as the option values.
        return this.getCodeOptionsByAlias(mainAlias,alias,selectedValue,true);
    }
    /**
     * isSaveCode picks the code or the name as each option's value, and selectedValue is compared
     * against that same value; the label is always the name. With code "01", name "Open" and
     * selectedValue "01", the result is <option value="01" selected>Open</option>.
     */
    public String getCodeOptionsByAlias(String mainAlias, String alias, String selectedValue,boolean isSaveCode) {
        ArrayList list = getCodeByAlias(mainAlias, alias);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            String[] temp = (String[])list.get(i);
            sb.append("<option value=\"");
            sb.append(isSaveCode?temp[0]:temp[1]);
            sb.append("\"");
            if (selectedValue != null && !selectedValue.equals("")) {
            if (isSaveCode){
                if (selectedValue.equals(temp[0])) {
                sb.append(" selected");
                    }
            }
            else if (selectedValue.equals(temp[1])) {
                sb.append(" selected");
            }
            }
            sb.append(">");
            sb.append(temp[1]);
            sb.append("</option>");
        }
        return sb.toString();
    }

    private void initAssisAlias() {
        // The registry is loaded once per JVM; if a load read nothing, the next instance tries
        // again.
        if (tableAlias.size() > 0) {
            return;
        }

        Statement stmt = null;
        ResultSet rs = null;
        // Locking on the shared map serialises concurrent loads.
        synchronized (tableAlias) {
            Connection conn = this.outerConn;
            try {
                if (this.outerConn == null) {
                    conn = ConnectionManager.getInstance().getConnection();
                }
                stmt = conn.createStatement();
                rs = stmt.executeQuery(
                    "select Alias,TableName,ItemTableName from assisInputRegister_sys");
                while (rs.next()) {
                    String alias = rs.getString("Alias");
                    String tableName = rs.getString("TableName");
                    String itemTableName = rs.getString("ItemTableName");
                    if (alias != null && tableName != null && itemTableName != null) {
                        tableAlias.put(alias, new String[] {tableName, itemTableName});
                    }
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            finally {
                if (this.outerConn == null) {
                    ConnectionManager.close(conn);
                }
            }
        }
    }
}
