/*
 * Test action that prints to standard output, stores itself and two strings in the context, and
 * overwrites one cell of the list result. It also acts as a database connector that opens a MySQL
 * connection through JDBC.
 */
package net.belsanor;

import java.sql.Connection;
import java.sql.DriverManager;

import net.gartania.engine.ListResult;
import net.gartania.engine.TableObject;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_DataBaseConnector;

public class TestShowAction implements I_TemplateAction, I_DataBaseConnector {

	public int execute(TemplateContext context) throws Exception {
		System.out.println("Execute......");
		context.put("wyc001", this);
		context.put("xxx", "ffffffffffffffffff");
		context.put("$_query_dynamic_title", "测试的标题动态获取。。。");
		TableObject[] obj = context.getTables();
		if (obj != null) {
			// Expects the first table to hold at least one field; an empty tables array throws
			// here.
			System.out.println(obj[0].get(0).getFieldName());
		}
		ListResult result = context.getListResult();
		if (result != null) {
			// Sets the second field of the first row, so the result must already hold that row and
			// field.
			result.get(0).get(1).setListFieldValue("测试改变....");
		}
		return 1;
	}

	public String getErrorMessage() {
		return null;
	}
	
	public String test(String name) {
		return new StringBuffer("calling function").append(name).toString();
	}

	/**
	 * Loads the driver class by name before calling DriverManager, and returns a new connection on
	 * each call that the caller must close.
	 */
	public Connection getConnection() throws Exception {
		Class.forName("org.gjt.mm.mysql.Driver");
		Connection connection = DriverManager.getConnection("jdbc:mysql://localhost:3306/test?useUnicode=true&characterEncoding=GBK", "root", "PASSWORD");
		return connection;
	}

	
}
