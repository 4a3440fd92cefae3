package net.gartania.db;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

/** DataBaseTransfer.main copies a table between two MariaDB databases. */
public class DataBaseTransferTest {

	/**
	 * Both databases sit on the MariaDB server on port 3307.
	 */
	private static final String URL = "jdbc:mysql://127.0.0.1:3307/";

	@Test
	public void mainCopiesRowsInPages() throws Exception {
		String table = "transfer_" + System.nanoTime();
		Connection source = DriverManager.getConnection(URL + "backoffice", "backoffice", "backoffice");
		Connection target = DriverManager.getConnection(URL + "backoffice_copy", "backoffice", "backoffice");
		Statement s = source.createStatement(), t = target.createStatement();
		String ddl = "create table " + table + " (Id int primary key, Name varchar(20), Amount decimal(10,2), Born date)";
		// The same DDL runs on both sides, so the target table exists before the copy.
		s.execute(ddl);
		t.execute(ddl);
		try {
			// Rows are inserted out of Id order, with NULLs, a negative decimal and a date, to
			// check each type survives the copy.
			s.execute("insert into " + table + " values (2,'second',-1.50,'2001-02-03'),(1,'first',NULL,NULL)");
			File args = File.createTempFile("transfer", ".txt");
			FileOutputStream out = new FileOutputStream(args);
			// The arguments file holds CRLF lines in GBK: database type, then "url,user,password",
			// for source and then target, and last the table name.
			out.write(("mysql\r\n" + URL + "backoffice,backoffice,backoffice\r\nmysql\r\n" + URL
					+ "backoffice_copy,backoffice,backoffice\r\n" + table + "\r\n").getBytes("GBK"));
			out.close();
			DataBaseTransfer.main(new String[] { args.getPath() });
			ResultSet rs = t.executeQuery("select Id, Name, Amount, Born from " + table + " order by Id");
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getInt(1)).append(rs.getString(2)).append(rs.getString(3)).append(rs.getString(4)).append(';');
			// A NULL column reads as null, which the StringBuilder appends as "null". The decimal
			// keeps its scale, so it reads -1.50.
			assertEquals("1firstnullnull;2second-1.502001-02-03;", rows.toString());
		} finally {
			s.execute("drop table " + table);
			t.execute("drop table " + table);
			source.close();
			target.close();
		}
	}
}
