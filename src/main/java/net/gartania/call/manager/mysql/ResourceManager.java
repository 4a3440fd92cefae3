/*
 * Supplies the MySQL subtree SQL: it selects rows whose hierarchy starts with that of the row with
 * the given Id, so "0102" matches itself and "010203".
 */
package net.gartania.call.manager.mysql;

public class ResourceManager extends net.gartania.call.manager.ResourceManager {

	@Override
	protected String getListResourceSqsl(int id) {
		String sql=new StringBuffer("select a.* from ResourceDefine a,ResourceDefine b where b.Id=")
		.append(id).append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >=length(b.hierarchy)").toString();
		return sql;
	}

}
