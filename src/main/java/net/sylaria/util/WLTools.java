/*
 * Writes string, byte-array or stream content into BLOB and CLOB columns of the current row of a
 * ResultSet, using WebLogic's Oracle thin driver types. Each method fetches the LOB by column
 * index or name, casts it to the WebLogic Oracle type, opens its output stream, copies the content
 * and closes the stream; any other LOB type makes the cast throw ClassCastException. String
 * content for BLOBs is turned into bytes with the encoding read from Configuration when the class
 * loads.
 */
package net.sylaria.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.ResultSet;

import weblogic.jdbc.vendor.oracle.OracleThinBlob;
import weblogic.jdbc.vendor.oracle.OracleThinClob;

/**
 * 针对weblogic服务器的专用处理工具类
 */

class WLTools {

	/**
	 * Read once during class initialization, so a later change in Configuration is not seen by
	 * these methods.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	
	/**
	 * 将字符形式的数据存放到数据库的blob字段中
	* @param rs数据集
	* @param index字段索引
	* @param content内容
	 */
	public static void saveOracleBlob(ResultSet rs,int index,String content) throws Exception{
		// Blank content, as StringTools judges it, leaves the column untouched.
		if (StringTools.isBlankStr(content)) {
			return;
		}
		OracleThinBlob blob = (OracleThinBlob)rs.getBlob(index);
		byte[] bs = content.getBytes(saveEncoding);
		OutputStream out = new BufferedOutputStream(blob.getBinaryOutputStream());
		out.write(bs, 0, bs.length);
		out.flush();
		out.close();
	}
	
	/**
	 * 将字符形式的数据存放到数据库的clob字段中
	 * @param rs数据集
	 * @param fieldname字段名称
	 * @param content内容
	 * @throws Exception
	 */
	public static void saveOracleClob(ResultSet rs,String fieldName,String content)  throws Exception {
		if (content == null) {
			return;
		}
		// The CLOB methods skip only null, so an empty string still opens and closes the stream
		// without writing; text is copied in chunks of up to 2048 chars.
		int BUFFER_SIZE = 2048;
		char[] buf = new char[BUFFER_SIZE];
		OracleThinClob clob = (OracleThinClob)rs.getClob(fieldName);
		Writer w = clob.getCharacterOutputStream();
		BufferedWriter bw = new BufferedWriter(w);
		BufferedReader br = new BufferedReader(new StringReader(content));
		int len = -1;
		while ((len = br.read(buf)) != -1) {
			bw.write(buf, 0, len);
		}
		// The reader is closed first, then the writer is flushed and closed so the buffered chars
		// reach the CLOB.
		br.close();
		bw.flush();
		bw.close();
	}
	
	/**
	 * 将字符形式的数据存放到数据库的clob字段中,,注意这里的索引从1开始
	 * 例：清注意CLOB_LB在结果集中的位置，如果是9则：saveOracleClob(rs, 9, "文本内容")；
	 * @param rs数据集//定义：Sql=(select * from table_name where guid='9999%')
	 * rs=Sql.excuteQuery();
	 * @param index字段索引
	 * @param content内容
	 * @throws Exception
	 */
	public static void saveOracleClob(ResultSet rs,int index,String content)  throws Exception {
		// The index is 1-based as in JDBC and matches the column's position in the select list.
		if (content == null) {
			return;
		}
		int BUFFER_SIZE = 2048;
		char[] buf = new char[BUFFER_SIZE];
		OracleThinClob clob = (OracleThinClob)rs.getClob(index);
		Writer w = clob.getCharacterOutputStream();
		BufferedWriter bw = new BufferedWriter(w);
		BufferedReader br = new BufferedReader(new StringReader(content));
		int len = -1;
		while ((len = br.read(buf)) != -1) {
			bw.write(buf, 0, len);
		}
		br.close();
		bw.flush();
		bw.close();
	}

	/**
	 * 将字节数组型数据存放到数据库的blob字段中
	 * @param rs
	 * @param index
	 * @param content
	 * @throws Exception
	 */
	public static void saveOracleBlob(ResultSet rs,int index,byte[] content) throws Exception {
		if (content == null || content.length == 0) {
			return;
		}

		OracleThinBlob blob = (OracleThinBlob)rs.getBlob(index);
		OutputStream out = new BufferedOutputStream(blob.getBinaryOutputStream());
		out.write(content, 0, content.length);
		out.flush();
		out.close();
	}

	/**
	 * 将字符形式的数据存放到数据库的blob字段中
	 * @param rs
	 * @param fieldName字段名称
	 * @param content内容
	 * @throws Exception
	 */
	public static void saveOracleBlob(ResultSet rs,String fieldName,String content) throws Exception {
		if (StringTools.isBlankStr(content)) {
			return;
		}
		OracleThinBlob blob = (OracleThinBlob)rs.getBlob(fieldName);
		byte[] bs = content.getBytes(saveEncoding);
		OutputStream out = new BufferedOutputStream(blob.getBinaryOutputStream());
		out.write(bs, 0, bs.length);
		out.flush();
		out.close();
	}

	/**
	 * 将字节数组形式的数据存放到数据库的blob字段中
	 * @param rs
	 * @param fieldName字段名称
	 * @param content内容
	 * @throws Exception
	 */
	public static void saveOracleBlob(ResultSet rs,String fieldName,byte[] content) throws Exception {
		if (content == null || content.length == 0) {
			return;
		}

		OracleThinBlob blob = (OracleThinBlob)rs.getBlob(fieldName);
		OutputStream out = new BufferedOutputStream(blob.getBinaryOutputStream());
		out.write(content, 0, content.length);
		out.flush();
		out.close();
	}

	/**
	 * 将流形式的数据存放到数据库的blob字段中
	 * @param rs
	 * @param fieldName字段名称
	 * @param content内容
	 * @throws Exception
	 */
	public static void saveOracleBlob(ResultSet rs,String fieldName,InputStream content) throws Exception {
		// Unlike the other methods, this one writes straight to the BLOB stream without a
		// BufferedOutputStream, copying up to 2048 bytes per read.
		final int BUFFER_SIZE = 2048;
		int readLen = -1;
		byte[] bytes = new byte[BUFFER_SIZE];
		if (content == null) {
			return;
		}
		OracleThinBlob blob = (OracleThinBlob)rs.getBlob(fieldName);
		OutputStream out = blob.getBinaryOutputStream();
		while ((readLen = content.read(bytes)) != -1) {
			out.write(bytes, 0, readLen);
		}
		out.flush();
		// Only the BLOB stream is closed; the input stream stays open and belongs to the caller.
		out.close();
	}

}
