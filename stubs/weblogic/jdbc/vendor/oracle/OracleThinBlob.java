/*
 * Stand-in for weblogic.jdbc.vendor.oracle.OracleThinBlob of Oracle WebLogic Server
 * (weblogic.jar, not served by any package registry): the WebLogic interface of an Oracle BLOB
 * read through a WebLogic pooled connection. Holds only what net.sylaria.util.WLTools calls.
 */
package weblogic.jdbc.vendor.oracle;

import java.io.OutputStream;
import java.sql.Blob;
import java.sql.SQLException;

public interface OracleThinBlob extends Blob {

	/**
	 * Stream that writes the BLOB's content from its start.
	 */
	OutputStream getBinaryOutputStream() throws SQLException;
}
