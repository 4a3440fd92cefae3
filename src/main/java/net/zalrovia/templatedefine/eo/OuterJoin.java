/*
 * Delegates building an outer-join SQL fragment to the CommonSqlParser instance.
 */
package net.zalrovia.templatedefine.eo;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.TableObject;

public class OuterJoin{
	public String getOuterJionString(String [] join,TableObject [] itemTables) throws Exception {
		return CommonSqlParser.getInstance().getOuterJionString(join,itemTables);
	}	
}
