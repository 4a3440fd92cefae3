/*
 * Adapts the shared data processing to MySQL by turning each result row into a DataLineObject of
 * typed FieldDataObjects and by appending a limit clause for paging. Column types and names are
 * read from the metadata on the first call and kept in the instance, so later rows reuse them.
 */
package net.gartania.call.manager.mysql;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;

import net.gartania.call.eo.DataLineObject;
import net.gartania.call.eo.FieldDataObject;

public class CommonDataProcessManager extends
		net.gartania.call.manager.CommonDataProcessManager {
	
	private int[] fieldType=null;
	private String[] fieldName=null;
	@Override
	protected DataLineObject getDataLineObject(ResultSet rs, int lineIndex)
			throws Exception {
		if(fieldType==null){
			ResultSetMetaData rsd=rs.getMetaData();
			// The arrays are one larger than the column count so that index i matches the 1-based
			// JDBC column i, leaving slot 0 unused.
			fieldType=new int[rsd.getColumnCount()+1];
			fieldName=new String[rsd.getColumnCount()+1];
			for(int index=1;index<=rsd.getColumnCount();index++){
				fieldType[index]=rsd.getColumnType(index);
				fieldName[index]=rsd.getColumnName(index);
			}
		}
		DataLineObject line=new DataLineObject(lineIndex);
		for(int i=1;i<fieldType.length;i++){
			FieldDataObject field=new FieldDataObject();
			field.setFieldName(fieldName[i]);
			switch(fieldType[i]){
			case java.sql.Types.LONGVARCHAR:
			case java.sql.Types.VARCHAR:
			case java.sql.Types.CHAR:
				field.setFieldType(2);
			    field.setFieldValue(rs.getString(i));
			break;
		   case java.sql.Types.NUMERIC:
		   case java.sql.Types.INTEGER:
			   field.setFieldType(1);
			   field.setFieldValue(new Long(rs.getLong(i)));
		   break;
		   case java.sql.Types.TIMESTAMP:
		   case java.sql.Types.DATE:
			   field.setFieldType(8);
			   field.setFieldValue(rs.getTimestamp(i));
			break;
		   case java.sql.Types.FLOAT:
		   case java.sql.Types.REAL:
		   case java.sql.Types.DOUBLE:
			   field.setFieldType(256);
			   field.setFieldValue(new Double(rs.getDouble(i)));
			break;
		   // Any other column type, such as BLOB, aborts the whole line.
		   default:
			   throw new Exception("不支持的数据类型");
		   }
		   line.add(field);
		}
		return line;
	}
	@Override
	protected String getPaginationSql(String sql, int pageSize, int pageNumber) {
		StringBuffer sqlBuf=new StringBuffer(sql);
		// Page 3 with size 20 gives limit 40,20, while page 0 or below would go negative and is
		// clamped to start at the first row.
		int startPos=(pageNumber-1)*pageSize;
		if(startPos<0)startPos=0;
		sqlBuf.append(" limit ").append(startPos).append(",").append(pageSize);
		return sqlBuf.toString();
	}

}
