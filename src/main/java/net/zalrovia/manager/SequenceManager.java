/*
 * Hands out numeric ids from the Form_Sequence row whose TableName matches, using a
 * caller-supplied connection that this class never closes. getNextSequence checks that the row is
 * active with a positive NextId, then increments it so the pre-increment value can be read back.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import net.sylaria.common.ConnectionManager;

public class SequenceManager {
	public static final String SEQUENCE_NAME_TABLE = "table";
	public static final String SEQUENCE_NAME_FIELD = "field";
	public static final String SEQUENCE_NAME_TEMPLATECLASS = "tclass";
	public static final String SEQUENCE_NAME_TEMPLATE = "template";
	public static final String SEQUENCE_NAME_LISTCLASS = "lclass";
	public static final String SEQUENCE_NAME_LIST = "list";
	public static final String SEQUENCE_NAME_HTMLUNIT = "htmlunit";
	public static final String SEQUENCE_NAME_UNITCLASS = "hclass";
	public static final String SEQUENCE_NAME_ASSISTANT = "assis";
	private String tableName = null;
	private Connection conn = null;
	public SequenceManager(String tableName,Connection conn){
		this.tableName = tableName;
		this.conn = conn;
	}
	public int getNextSequence(){
		int id = -1;
		// The IsActive filter applies only to this read; the later update matches on TableName
		// alone.
		String sql = "Select NextId from " + "Form_Sequence where TableName=? and IsActive=1";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1, tableName);
			rs = ps.executeQuery();
			if (rs.next()){
				int _id = rs.getInt(1);
				// A missing row or a NextId of zero or below leaves id at -1 and skips the update.
				if (_id > 0){
					rs.close();
					ps.close();
					// 更新时锁定该行并记下更新前的值，并发取号不会重复
					ps = conn.prepareStatement("Update Form_Sequence set NextId=LAST_INSERT_ID(NextId)+1" + " where TableName=?");
					ps.setString(1, this.tableName);
					ps.execute();
					ps.close();
					// LAST_INSERT_ID is per connection, so this must run on the same conn as the
					// update; with NextId 7, the row becomes 8 and 7 is returned.
					ps = conn.prepareStatement("Select LAST_INSERT_ID()");
					rs = ps.executeQuery();
					rs.next();
					id = rs.getInt(1);
				}
			}
		}catch(Exception ex){
			// Failures also yield -1, indistinguishable from a missing row.
			return -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return id;
	}
}
