/*
 * Stand-in for weblogic.jdbc.vendor.oracle.OracleThinClob of Oracle WebLogic Server
 * (weblogic.jar, not served by any package registry): the WebLogic interface of an Oracle CLOB
 * read through a WebLogic pooled connection. Holds only what net.sylaria.util.WLTools calls.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.Writer;
import java.sql.Clob;
import java.sql.SQLException;

public interface OracleThinClob extends Clob {

	/**
	 * Writer that writes the CLOB's content from its start.
	 */
	Writer getCharacterOutputStream() throws SQLException;
}
