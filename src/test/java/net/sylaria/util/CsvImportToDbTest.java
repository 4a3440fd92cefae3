package net.sylaria.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sylaria.common.ConnectionManager;

import org.junit.Test;

import com.csvreader.CsvReader;

/** CsvImportToDb imports CSV lines by the column types of its settings file and turns code names into codes. */
public class CsvImportToDbTest {

	@Test
	public void importsTypedColumnsAndTurnsNamesIntoCodes() throws Exception {
		long n = System.nanoTime();
		String table = "csv_" + n, alias = "sex" + n;
		Connection conn = ConnectionManager.getInstance().getConnection();
		Statement st = conn.createStatement();
		st.execute("create table " + table + " (guid varchar(50), Name varchar(20), Sex varchar(20), Age int, Score double, Born datetime)");
		// The code define and its items share this run's id. It stays below 1000000000, so the
		// cast to int cannot overflow.
		int codeId = (int) (n % 1000000000);
		st.execute("insert into CommonCodeDefine_sys (Id, CnName, Alias, MainAlias) values (" + codeId + ",'sex','" + alias + "','common')");
		st.execute("insert into CommonCodeItem_sys (Id, Code, ItemName) values (" + codeId + ",'1','male'),(" + codeId + ",'2','female')");
		try {
			File settings = File.createTempFile("csv", ".txt");
			FileOutputStream out = new FileOutputStream(settings);
			// First line is the table, then "type,column[,code alias]" per CSV column, in GBK. The
			// table pairs 1 with varchar, 2 with int, 3 with double and 8 with datetime.
			out.write((table + "\n1,Name\n1,Sex,common." + alias + "\n2,Age\n3,Score\n8,Born\n").getBytes("GBK"));
			out.close();
			CsvImportToDb imp = new CsvImportToDb(settings.getPath(), "guid");
			imp.setConnection(conn);
			CsvReader reader = new CsvReader(new StringReader("Ann,female,31,2.5,2001-02-03\nBob,male,40,1,bad\n"));
			while (reader.readRecord())
				assertEquals(36, imp.importLine(reader).length());
			// Runs after all lines are in: the item names in Sex become codes of the
			// "common.<alias>" items, so female becomes 2 and male 1.
			imp.updateCode();
			ResultSet rs = st.executeQuery("select Name, Sex, Age, Score, Born from " + table + " order by Name");
			StringBuilder rows = new StringBuilder();
			while (rs.next())
				rows.append(rs.getString(1)).append(',').append(rs.getString(2)).append(',').append(rs.getInt(3)).append(',')
						.append(rs.getDouble(4)).append(',').append(rs.getDate(5)).append(';');
			// The unparsable date "bad" leaves Born null, and Score 1 reads back as 1.0.
			assertEquals("Ann,2,31,2.5,2001-02-03;Bob,1,40,1.0,null;", rows.toString());
		} finally {
			st.execute("drop table " + table);
			st.execute("delete from CommonCodeItem_sys where Id=" + codeId);
			st.execute("delete from CommonCodeDefine_sys where Id=" + codeId);
			ConnectionManager.close(conn);
		}
	}
}
