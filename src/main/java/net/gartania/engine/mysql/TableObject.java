/*
 * Chooses which SQL statement to build from actionType: 0 builds an insert, 1 an update and 2 a
 * delete, while any other value builds none.
 */
package net.gartania.engine.mysql;

public class TableObject extends net.gartania.engine.TableObject implements Cloneable {

	/**
	 * 初始化SQL语句
	 * @throws Exception
	 */
	public void initTableSQL() throws Exception {
		if(actionType==0) {
			getInsertSQLStatement();
		} else if(actionType==1) {
			// 加入update语句
			getUpdateSQLStatement();
		} else if(actionType==2) {
			// 加入del语句
			getDelStatement();
		}
	}
}
