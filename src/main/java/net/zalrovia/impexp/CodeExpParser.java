/*
 * Collects, for one registered alias and a list of row ids, a joined "alias,id" string and the
 * distinct code classes those rows belong to. parseResources runs up to three queries on the given
 * connection: alias to table name, the matching rows in that table, then their class definitions.
 * Results land in the two fields, which the getters read afterwards. Both fields grow on every
 * call and are never cleared, and any exception is printed, keeping whatever was gathered before
 * it.
 */
package net.zalrovia.impexp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import net.sylaria.common.ConnectionManager;

/**
 * 解析字典
 */
public class CodeExpParser implements Serializable{
	private static final long serialVersionUID = 1L;
	private Connection conn = null;
	private ArrayList codeClass = new ArrayList();
	/**
	 * For alias dept and ids 3 and 5 this ends up as "dept,3;dept,5".
	 */
	private StringBuffer aliasBuf = new StringBuffer();
    public CodeExpParser(Connection conn){
       this.conn = conn;
    }
    /**
     * 解析资料
     * @param codeIds String 例如：3,4,5 
     * @param alias String
     */
    public void parseResources(String codeIds, String alias){
    	//读取当前代码所属分类值
    	Statement smt = null;
    	HashMap classKeys = new HashMap();
    	try{
    		String sql = new StringBuffer(
            "Select TableName from AssisInputRegister_sys where Alias='").append(escapeSql(alias)).append("'")
    		.toString();
        smt = conn.createStatement();
        ResultSet rs = smt.executeQuery(sql);
        String tableName = null;
        // Only the first registration row is used; with no match tableName stays null and the
        // later queries are skipped.
        if(rs.next()){
           tableName = rs.getString("TableName");
        }
        if(tableName != null){
           //编号列表只保留数字和逗号
           sql = new StringBuffer(
           "Select Id,ClassGuid,Alias from ")
           .append(tableName).append(" where Id in("+codeIds.replaceAll("[^0-9,]", "")+")").toString();
           // Reusing smt closes rs under JDBC rules, which is harmless because rs has already been
           // read.
           ResultSet rs1 = smt.executeQuery(sql);
           String classGuid;
           while(rs1.next()){
           	classGuid = rs1.getString("ClassGuid");
        	if(aliasBuf.length() > 0){
          	   aliasBuf.append(";");
           	}
           	aliasBuf.append(alias).append(",").append(rs1.getInt("Id"));
            if(classGuid != null && classKeys.get(classKeys) == null){
            	// Keying the map by the GUID itself collapses repeats, so each class is fetched
            	// once.
            	classKeys.put(classGuid, classGuid);
            }
          }
        }
        if(classKeys.size() > 0){
            StringBuffer sqlBuf = new StringBuffer();
            Iterator its = classKeys.keySet().iterator();
            while(its.hasNext()){
            	if(sqlBuf.length() > 0){
            		sqlBuf.append(" union ");
            	}
            	// Two GUIDs give two single-row selects joined by union.
            	sqlBuf.append("Select Guid,ClassName from CodeClassDefine_sys where").append(" Guid='").
            	append(escapeSql((String)its.next())).append("'");
            }
            ResultSet rs2 = smt.executeQuery(sqlBuf.toString()); 
            while(rs2.next()){
            	ExportObject classObj = new ExportObject();
            	classObj.setId(rs2.getString("Guid"));
            	classObj.setName(rs2.getString("ClassName"));
            	codeClass.add(classObj);
            }
        }
    	}catch(Exception ex){
    		ex.printStackTrace();
    	}
    	finally{
            ConnectionManager.close(smt);
        }
    }
    /**
     * 转义sql字符串中的单引号
     * @param value String
     * @return String
     */
    private static String escapeSql(String value){
        // Doubling each quote, so "a'b" becomes "a''b", keeps the value inside its SQL literal;
        // null passes through unchanged.
        return value == null ? null : value.replace("'", "''");
    }
    /**
     * 获得代码分类对象 
     * @return ArrayList
     */
    public ArrayList getCodeClass(){
    	return codeClass;
    }
    /**
     * 节点字典信息
     * @return String
     */
    public String getAllCodeAlias(){
        return aliasBuf.toString();
    }
}
