/*
 * Writes string, byte-array or stream content into the BLOB or CLOB columns of a ResultSet's
 * current row. Each method casts the ResultSet to a commons-dbcp DelegatingResultSet and fetches
 * the LOB by column index or name. It then casts the LOB to the Oracle BLOB or CLOB type to open a
 * stream or writer, copies the content, and flushes and closes. String content bound for a BLOB is
 * encoded with the charset that Configuration supplies once, when the class loads.
 */
package net.sylaria.util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;

import oracle.sql.BLOB;
import oracle.sql.CLOB;

import org.apache.commons.dbcp.DelegatingResultSet;

class TPTools {
	/**
	 * Shared by both String-to-BLOB overloads; an unknown charset name makes getBytes throw at
	 * save time, not here.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	public static void saveOracleBlob(ResultSet rs, int index, String content)
			throws Exception {
		// Content that StringTools.isBlankStr rejects returns early, so the column keeps whatever
		// value it already holds.
		if (StringTools.isBlankStr(content))
			return;
		// Throws ClassCastException unless the ResultSet came wrapped by commons-dbcp.
		DelegatingResultSet rSet = (DelegatingResultSet) rs;
		Blob blob = rSet.getBlob(index);
		byte[] byteContent = content.getBytes(saveEncoding);
		// The cast needs the driver's Blob to be oracle.sql.BLOB.
		OutputStream out = new BufferedOutputStream(
				((BLOB) blob).getBinaryOutputStream());
		out.write(byteContent, 0, byteContent.length);
		out.flush();
		out.close();
	}

	public static void saveOracleClob(ResultSet rs, String fieldName,
			String content) throws Exception {
		// Only null is skipped here, unlike the BLOB string overloads; an empty string still opens
		// the writer and writes nothing.
		if (content == null)
			return;

		// Copies in chunks of at most 2048 chars; a 5000-char string goes out as 2048, 2048, then
		// 904.
		int BUFFER_SIZE = 2048;
		char[] buf = new char[BUFFER_SIZE];

		Clob clob = ((DelegatingResultSet) rs).getClob(fieldName);
		Writer w = ((CLOB) clob).getCharacterOutputStream();
		BufferedWriter bw = new BufferedWriter(w);
		BufferedReader br = new BufferedReader(new StringReader(content));
		int len = -1;
		while ((len = br.read(buf)) != -1) {
			bw.write(buf, 0, len);
		}

		br.close();
		// Flushing before close pushes the BufferedWriter's remaining chars into the CLOB writer.
		bw.flush();
		bw.close();
	}
	
	/**
	 * Same copy as the name-based overload, but JDBC column indexes start at 1.
	 */
	public static void saveOracleClob(ResultSet rs, int index,
			String content) throws Exception {
		if (content == null)
			return;

		int BUFFER_SIZE = 2048;
		char[] buf = new char[BUFFER_SIZE];

		Clob clob = ((DelegatingResultSet) rs).getClob(index);
		Writer w = ((CLOB) clob).getCharacterOutputStream();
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

	public static void saveOracleBlob(ResultSet rs, int index, byte[] content)
			throws Exception {
		// A null or zero-length array returns early, leaving the column unchanged.
		if (content == null || content.length == 0)
			return;
		
		DelegatingResultSet rSet = (DelegatingResultSet) rs;
		Blob blob = rSet.getBlob(index);
		OutputStream out = new BufferedOutputStream(
				((BLOB) blob).getBinaryOutputStream());
		out.write(content, 0, content.length);
		out.flush();
		out.close();
	}	
	
	
	public static void saveOracleBlob(ResultSet rs, String fieldName, String content)
	throws Exception {
if (StringTools.isBlankStr(content))
	return;
DelegatingResultSet rSet = (DelegatingResultSet) rs;
Blob blob = rSet.getBlob(fieldName);
byte[] byteContent = content.getBytes(saveEncoding);
OutputStream out = new BufferedOutputStream(
		((BLOB) blob).getBinaryOutputStream());
out.write(byteContent, 0, byteContent.length);
out.flush();
out.close();
}
	
	public static void saveOracleBlob(ResultSet rs, String fieldName, byte[] content)
			throws Exception {
		if (content == null || content.length == 0)
			return;
		
		DelegatingResultSet rSet = (DelegatingResultSet) rs;
		Blob blob = rSet.getBlob(fieldName);
		OutputStream out = new BufferedOutputStream(
				((BLOB) blob).getBinaryOutputStream());
		out.write(content, 0, content.length);
		out.flush();
		out.close();
	}		
	
	/**
	 * The caller owns the InputStream; it is read to end-of-stream but never closed here.
	 */
	public static void saveOracleBlob(ResultSet rs, String fieldName, InputStream content)
			throws Exception {
		int BUFFER_SIZE = 2048;
		int readLen = -1;
		byte[] bytes = new byte[BUFFER_SIZE];
		
		if (content == null) 
			return;
		
		Blob blob = ((DelegatingResultSet) rs).getBlob(fieldName);
		// Unbuffered, unlike the other BLOB overloads, so each chunk of up to 2048 bytes goes
		// straight to the Oracle stream.
		OutputStream out = ((BLOB) blob).getBinaryOutputStream();
		
		while((readLen = content.read(bytes)) != -1) {
			out.write(bytes, 0, readLen);
		}
		out.flush();
		out.close();
	}		
}
