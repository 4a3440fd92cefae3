/*
 * Builds Oracle SQL text for the resource tree and splits join expressions into their parts. Tree
 * queries read ResourceDefine. When method is not 0 they also take the URL from
 * ResourceDefine_ext.FileName through an outer join. Tree position is the Hierarchy code:
 * descendants are found by code prefix, and getPathNode treats every three characters of the code
 * as one level. getPathNode runs its own queries on the caller's connection, calls getNextSql for
 * each step up the tree, and closes only its own statement.
 */
package net.gartania.engine.oracle;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ItemNode;

public class CommonSqlParser extends net.gartania.engine.CommonSqlParser {

	// 分离各个关联关系的名称 以数组的形式返回
	public String[] splitRelation(String relation) {
		// Stays null, and is returned as null, when relation is null or has no lowercase " where "
		// with a space on each side.
		String[] arrTemp = null;

		// 若表达式不为空，先取进行特殊处理
		// 去掉外关联标识Oracle中为“(+)”
		String tempSql = null;
		if (relation != null&&relation.indexOf(" where ")!=-1) {

			// Only the text after the first " where " is split, so "from a x, b y where
			// x.id=y.id(+) and x.k=1" gives {"x.id=y.id", "x.k=1"}.
			tempSql = relation.substring(relation.indexOf(" where ")
					+ " where ".length());
			// 去掉(+)
			tempSql = tempSql.replaceAll("\\(\\+\\)", "");
			// 统一And的大小写写法
			tempSql = tempSql.replaceAll("\\s(a|A)(N|n)(D|d)\\s", " And ");

			// 以And(大小写敏感)分离连接关系
			arrTemp = tempSql.split(" And ");
		}

		// An "and" in any letter case with a whitespace character on each side is rewritten to "
		// And " before splitting, so tabs around it count too. Text with no such word gives a
		// one-element array.
		return arrTemp;
	}

	/**
	 * The id is put into the text as written, so it must already be a number literal. method 0
	 * reads url from ResourceDefine itself. Any other value reads it from ResourceDefine_ext
	 * through a left outer join, so a node without an ext row still comes back with a null Url.
	 */
	public String getTopNodeSql(String id, int method) {
		String sql = null;

		if (method == 0) {
			sql = new StringBuffer(
					"select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id=").append(id)
					.toString();
		} else {
			sql = new StringBuffer("select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine"
					+ " a left outer join ResourceDefine_ext"
					+ " c on a.Id=c.Id where a.Id=").append(id).append(
					" order by a.Hierarchy").toString();
		}

		return sql;
	}

	/**
	 * Returns the query for every node below topId, or for the whole table when topId is -999999.
	 * Ordering by Hierarchy puts a parent before its children, because a code sorts ahead of
	 * longer codes that begin with it.
	 */
	public String getCommonNodeSql(int topId, int method) {
		StringBuffer sqlBuf = new StringBuffer();

		if (topId != -999999) {
			if (method == 0) {
				// b is the top node and a is each descendant. a qualifies when b's code is the
				// leading part of a's and a's code is longer, so b itself is left out. Oracle
				// treats a substr start position of 0 like 1.
				sqlBuf
						.append(
								"select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ")
						.append("ResourceDefine").append(" a, ").append(
								"ResourceDefine")
						.append(" b where ").append(
								"b.hierarchy=substr(a.Hierarchy, 0,LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)");
				sqlBuf.append(" and b.Id=").append(topId);

				// userId comes from the parent class. When it is set, only nodes whose Creator
				// equals it are returned; the whole-table branches below apply no such filter.
				if (userId != null) {
					sqlBuf.append(" And a.Creator='").append(userId).append(
							"'");
				}

				// 排序
				sqlBuf.append(" order by a.Hierarchy");
			} else {
				// Uses the same descendant rule as above, and c.Id(+) makes the ext table
				// optional, so nodes without a FileName still appear.
				sqlBuf.append(
						"select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ")
						.append("ResourceDefine a, ResourceDefine b,ResourceDefine_ext c where ")
						.append("b.hierarchy=substr(a.Hierarchy, 0,LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)")
						.append(
								new StringBuffer(" and b.Id=").append(topId)
										.append(
												" and a.Id=c.Id(+)")
										.toString());

				if (userId != null) {
					sqlBuf.append(" And a.Creator='").append(userId).append(
							"'");
				}

				// 排序
				sqlBuf.append(" order by a.Hierarchy");
			}
		} else {
			if (method == 0) {
				sqlBuf.append(
						"select Id,name,url,ResourceIcon,Hierarchy From ")
						.append("ResourceDefine");

				// 排序
				sqlBuf.append(" order by Hierarchy");
			} else {
				sqlBuf.append(
						"select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ").append(
						"ResourceDefine a, ResourceDefine_ext c where a.Id=c.Id(+)");

				// 排序
				sqlBuf.append(" order by a.Hierarchy");
			}
		}

		return sqlBuf.toString();
	}

	/**
	 * 获取上层节点的sql语句
	 * 
	 * @param hierarchy
	 *            String
	 * @param method
	 *            int
	 * @return String
	 */
	private String getNextSql(String hierarchy, int method) {
		String sql = null;

		// getPathNode uses this to fetch one ancestor by its Hierarchy code; both branches select
		// the Id, Name, Url and Hierarchy columns that getPathNode reads.
		if (method == 0) {
			sql = new StringBuffer(
					"select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy=").append(hierarchy)
					.toString();
		} else {
			sql = new StringBuffer(
					"select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ")
					.append(
							new StringBuffer("ResourceDefine").append(
									" a, ResourceDefine_ext b where a.Id=b.Id(+) and ")
									.append("Hierarchy").append("=")
									.toString()).append(hierarchy).toString();
		}

		return sql;
	}

	/**
	 * 获取树型结构下所有key为节点路径
	 * 
	 * @param id
	 *            java.lang.String
	 * @param method
	 *            int
	 * @param maxLevel
	 *            int
	 * @param conn
	 *            Connection
	 * @return net.gartania.engine.common.ItemNode
	 */
	public ItemNode getPathNode(String id, int method, int maxLevel,
			Connection conn) throws Exception {
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		String hierarchy = null;
		// topNode is the returned root. It takes the name and url of the starting node, and its
		// children become the chain from the highest ancestor reached down to the starting node.
		ItemNode topNode = new ItemNode();

		if (method == 0) {
			sql = new StringBuffer(
					"select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id=").append(id)
					.toString();
		} else {
			sql = new StringBuffer(
					"select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy"
							+ " From ResourceDefine"
							+ " a, "
							+ "ResourceDefine_ext"
							+ " b where a.Id=b.Id(+) and a.Id=").append(id)
					.toString();
		}

		try {
		smt = conn.createStatement();
		rs = smt.executeQuery(sql);

		// If no row has this id, hierarchy stays null, the loop below does nothing and an empty
		// topNode is returned.
		if (rs.next()) {
			ItemNode node = new ItemNode();
			hierarchy = rs.getString("Hierarchy");
			node.setId(Integer.parseInt(id));
			topNode.setName(rs.getString("Name"));
			node.setName(rs.getString("Name"));
			topNode.setUrl(rs.getString("Url"));
			node.setUrl(rs.getString("Url"));
			list.add(node);
		}

		// Walks up one level per pass while the code is longer than maxLevel levels of three
		// characters. For code 001002003 and maxLevel 1, it looks up 001002 and then 001, and
		// stops there because 3 is not greater than 3.
		while (hierarchy != null && hierarchy.length() > maxLevel * 3) {
			hierarchy = hierarchy.substring(0, hierarchy.length() - 3);
			sql = getNextSql(hierarchy, method);
			// Running a new query on the same Statement closes the previous ResultSet, as JDBC
			// requires, so only the finally block has to close anything.
			rs = smt.executeQuery(sql);

			if (rs.next()) {
				ItemNode node = new ItemNode();
				hierarchy = rs.getString("Hierarchy");
				node.setId(rs.getInt("Id"));
				node.setName(rs.getString("Name"));
				node.setUrl(rs.getString("Url"));
				list.add(node);
			} else {
				// A missing ancestor ends the walk, and the nodes found so far are still returned.
				break;
			}
		}
		} finally {
			if (smt != null) {
				smt.close();
			}
		}

		if (list.size() > 0) {
			// list holds the start node first and its ancestors after it, so adding the nodes in
			// reverse puts the highest ancestor first.
			for (int i = list.size() - 1; i >= 0; i--) {
				topNode.add((ItemNode) list.get(i));
			}
			return topNode;
		} else {
			return topNode;
		}
	}

	// 生成from部分及外关联条件
	public String getOuterJionString(String[] join,
			net.gartania.engine.TableObject[] itemTables) throws Exception {
		// Records every alias already used, whether as a table alias or as a join entry, so each
		// one appears once in the output.
		LinkedHashMap addedAlias = new LinkedHashMap();

		StringBuffer fromPart = new StringBuffer();
		StringBuffer outerJoinStr = new StringBuffer();

		if (itemTables != null) {

			// 生成from
			for (int x = 0; x < itemTables.length; x++) {

				// 避免同一个表多次From
				if (!addedAlias.containsKey(itemTables[x].getAlias())) {

					// select部分添加table
					if (fromPart.length() > 0) {
						fromPart.append(",");
					}

					fromPart.append(
							new StringBuffer(
									String.valueOf(itemTables[x].getTableName()))
									.append(" ").append(
											itemTables[x].getAlias())
									.toString());

					addedAlias.put(itemTables[x].getAlias(), itemTables[x]
							.getTableName());
				}
			}

			if (fromPart.length() > 0) {
				fromPart.insert(0, " from ");
			}

			// 生成外关联
			for (int y = 0; y < join.length; y++) {
				// Join entries that equal a table alias, or that repeat, are skipped, and join
				// must be non-null here. For tables {Emp e, Dept d} and join {"d.id"}, the result
				// is " from Emp e,Dept d where d.id(+)".
				if (!addedAlias.containsKey(join[y])) {
					if (outerJoinStr.length() > 0) {
						outerJoinStr.append(" and ");
					}

					outerJoinStr.append(
							new StringBuffer(String.valueOf(join[y])).append(
									"(+)").toString());

					addedAlias.put(join[y], join[y]);
				}
			}

			if (outerJoinStr.length() > 0) {
				outerJoinStr.insert(0, " where ");
			}

			return new StringBuffer(String.valueOf(fromPart.toString()))
					.append(outerJoinStr.toString()).toString();
		} else {
			// A null table array is an error; an empty array does not throw.
			throw new Exception("业务表的个数为空");
		}
	}

}
