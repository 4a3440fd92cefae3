/*
 * Builds MySQL SQL text for a tree of template classes in templateClassDefine_sys, where a child's
 * hierarchy code is its parent's plus three characters. Ids come from SequenceManager when it
 * returns a positive value. The two update statements pair up: one marks a subtree with a leading
 * '$', the other swaps that marked prefix for a new one.
 */
package net.zalrovia.manager.mysql;

import net.zalrovia.manager.SequenceManager;

public class TemplateClassManager extends
		net.zalrovia.manager.TemplateClassManager {

	/**
	 * The union yields the node's own hierarchy and the highest hierarchy among its direct
	 * children, meaning rows with the same prefix that are exactly three characters longer.
	 */
	protected String getChildHierarchySql(int id) {
		String sql = null;
		sql = new StringBuffer(
				"select hierarchy,0 from templateClassDefine_sys where Id=")
				.append(id)
				.append(
						" union ")
				.append(
						"select max(a.hierarchy),0 from templateClassDefine_sys a,templateClassDefine_sys b where b.id=")
				.append(id)
				.append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3")
				.toString();
		return sql;
	}

	/**
	 * Top-level nodes are those whose hierarchy is three characters long.
	 */
	protected String getChildHierarchySql1() {
		String sql = null;
		sql = "select max(hierarchy) from templateClassDefine_sys where length(hierarchy)=3";
		return sql;
	}

	protected String getAddTemplateClassSql() {
		int seq = new SequenceManager("tclass", conn).getNextSequence();
		String id = null;
		// If the sequence is positive, max(seq) gives that constant id. Otherwise the id is the
		// highest Id plus one, which is 1 on an empty table.
		if (seq > 0) {
			id = new StringBuffer("max(").append(seq).append(")").toString();
		} else {
			id = "IFNULL(max(Id),0)+1";
		}
		String sql = new StringBuffer(
				" insert into templateClassDefine_sys(Id ,parentId,name,hierarchy) select ")
				.append(id).append(",?,?,?  from templateClassDefine_sys")
				.toString();
		return sql;
	}

	protected String getUpdateTemplateClassSql(String len, String oldHierarchy) {
		String sql = new StringBuffer(
				"update templateClassDefine_sys  set hierarchy=concat('$',hierarchy) where left(hierarchy,")
				.append(len).append(") in('").append(oldHierarchy).append("')")
				.toString();
		return sql;
	}

	protected String getOrderOneTemplateClass(String resHierarchy,
			String newHierarchy) {
		// For example, with resHierarchy "001", only rows whose first four characters are "$001"
		// change. A marked row "$001002" keeps its text from position 5, "002", and becomes
		// newHierarchy followed by "002".
		String sql = new StringBuffer(
				"update templateClassDefine_sys set hierarchy=concat('")
				.append(newHierarchy).append("',substring(hierarchy,").append(
						resHierarchy.length() + 2).append("))").append(
						" where left(hierarchy,").append(
								resHierarchy.length() + 1).append(")='")
				.append("$").append(resHierarchy).append("'").toString();
		return sql;
	}
}
