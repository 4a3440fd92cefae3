/*
 * Builds Oracle-dialect SQL text for a configured list. makeQuerySql walks the inherited field
 * list and each field's links to build the select columns, the from clause, the join text and the
 * outer-joined code-item lookups, then validates the inherited orderFields. getFormCondition turns
 * the status, value and operator of each table's fields into an " And "-joined condition. Both
 * methods rely on dealWithSingleQuote to turn raw values into quoted literals.
 */
package net.gartania.engine.oracle;

import java.sql.Connection;
import java.util.Hashtable;
import java.util.Vector;

import net.gartania.engine.ListField;
import net.gartania.engine.ListLinkObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.sylaria.common.I_DbConstant;

public class ListObject extends net.gartania.engine.ListObject {
	private final static long serialVersionUID = -1;

	/**
	 * 处理单引号
	 */
	protected String dealWithSingleQuote(String theOriginalValue,
			boolean isLikeMatch) {
		// 不直接操作原来的值，否则原来的值永久改变，在分页显示中出现异常
		StringBuffer newValue = new StringBuffer(theOriginalValue);
		boolean isHaveStartQuote = false; // 记录值前是否有单引号
		boolean isHaveEndQuote = false; // 记录值后是否有单引号
		int position = -1;

		// Quotes are handled only on this path. A leading or trailing quote is stripped and later
		// re-added as chr(39), and inner quotes are split into concatenations. For example, O'Neil
		// without like gives 'O' || chr(39) || 'Neil'.
		if (theOriginalValue.indexOf("'") >= 0) {
			// 判断值前后是否有单引号
			if (theOriginalValue.endsWith("'")) {
				newValue.deleteCharAt(newValue.length() - 1);
				isHaveEndQuote = true;
			}
			// The length check matters for a lone "'": endsWith has already emptied the buffer, so
			// no second delete runs, and the result is '' || chr(39).
			if (theOriginalValue.startsWith("'") && theOriginalValue.length() > 1) {
				newValue.replace(0,1,""); 
				isHaveStartQuote = true;
			}

			// 替换单引号
			newValue = new StringBuffer(newValue.toString().replaceAll("'", "' || chr(39) || '"));

			// The two inserts at index 0 run in this order so that for a like match the '%' ||
			// prefix ends up in front of chr(39) || '.
			if (isHaveStartQuote) {
				newValue.insert(0, "chr(39) || '");
				newValue.insert(0, isLikeMatch ? "'%' || " : "");
			} else {
				newValue.insert(0, isLikeMatch ? "'%" : "'");
			}
			
			if (isHaveEndQuote) {
				newValue.append("' || chr(39)");
				newValue.append(isLikeMatch ? " || '%'" : "");
			} else {
				newValue.append(isLikeMatch ? "%'" : "'");
			}

			return newValue.toString();
		}

		// A value with no quote is just wrapped, so abc gives 'abc', or '%abc%' for a like match.
		return isLikeMatch ? new StringBuffer("'%").append(theOriginalValue)
				.append("%'").toString() : new StringBuffer("'").append(
				theOriginalValue).append("'").toString();
	}

	/**
	 * 生成列表查询语句
	 */
	public String makeQuerySql(String joinString, String[] tableAliasName,
			Connection conn, int joinMethod, boolean ignoreLobFields,
			boolean isIncludeCode) throws Exception {
		ListField listField = null;
		ListLinkObject link = null;
		Vector allFields = new Vector();
		Vector codeItemFields = new Vector();
		Hashtable assisAliasInfo = new Hashtable();// 存放代码项的配置信息
		Vector tableAlias = new Vector();
		StringBuffer sqlBuffer = new StringBuffer();
		int pos = 0;
		String tempTableAlias = "";
		net.gartania.engine.TableObject[] tempTableObjects = null;
		String[] tempAssisInfoArr = new String[3];
		int tabMub = 0;
		String conditionFromCode = "";
		String tableFromCode = "";
		StringBuffer outerJoin = new StringBuffer();

		// Caller-supplied aliases are kept, minus null or empty ones, so their tables appear in
		// the from list even when no field names them.
		if (tableAliasName != null) {
			for (int i = 0; i < tableAliasName.length; i++) {
				if (tableAliasName[i] != null && !tableAliasName[i].equals("")) {
					tableAlias.add(tableAliasName[i]);
				}
			}
		}

		// Distinct code aliases are gathered so the template lookup below runs once for all code
		// items.
		for (int i = 0; i < length(); i++) {
			// 收集代码项别名
			if (get(i).isCodeItem()) {
				if (!codeItemFields.contains(get(i).getCodeAlias())) {
					codeItemFields.add(get(i).getCodeAlias());
				}
			}
		}

		// 取得相关代码项配置信息
		if (codeItemFields.size() > 0) {
			String[] tempArr = new String[codeItemFields.size()];
			tempArr = (String[]) codeItemFields.toArray(tempArr);
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// Each entry maps a code alias to a String array. Index 1 is appended as the lookup
			// table name, index 0 is matched against tbN.id, and index 2 is compared with "1" for
			// department filtering.
			assisAliasInfo = tm.getInfoByAssisAlias(tempArr);
		}

		for (int i = 0; i < length(); i++) {
			listField = get(i);

			// Only fields with a positive id and a non-blank, not yet seen alias add a column. An
			// alias such as t.name also registers table alias t, the text before the first dot; a
			// leading dot (pos 0) registers nothing.
			if ((listField.getField_Id() > 0)
					&& (!allFields.contains(listField.getFieldAlias().trim()))
					&& (!listField.getFieldAlias().trim().equals(""))) {
				pos = listField.getFieldAlias().indexOf(".");

				if (pos > 0) {
					tempTableAlias = listField.getFieldAlias().substring(0,
							pos).trim();

					if (!tempTableAlias.equals("")
							&& !tableAlias.contains(tempTableAlias)) {
						tableAlias.add(tempTableAlias);
					}
				}

				allFields.add(listField.getFieldAlias().trim());

				if (sqlBuffer.length() > 0) {
					sqlBuffer.append(",");
				}

				// 代码项特殊处理
				if (listField.isCodeItem()
						&& (tempAssisInfoArr = (String[]) assisAliasInfo
								.get(listField.getCodeAlias())) != null) {
					// Each configured code item gets its own numbered alias tbN. For field t.name
					// as the second code item, with isIncludeCode set, this emits t.name as
					// t_name_code,tb2.itemname as t_name.
					if (isIncludeCode) {
						sqlBuffer
								.append(listField.getFieldAlias().trim())
								.append(" as ")
								.append(listField.getFieldAlias().trim()
										.replace('.', '_')).append("_code");

						if (sqlBuffer.length() > 0) {
							sqlBuffer.append(",");
						}
					}

					sqlBuffer.append("tb").append(String.valueOf(++tabMub))
							.append(".");
					sqlBuffer.append("itemname").append(" as ").append(
							listField.getFieldAlias().trim()
									.replace('.', '_'));
					if (tableFromCode.length() > 0) {
						tableFromCode = new StringBuffer(String
								.valueOf(tableFromCode)).append(",").toString();
					}

					tableFromCode = new StringBuffer(String
							.valueOf(tableFromCode)).append(tempAssisInfoArr[1])
							.append(" tb").append(String.valueOf(tabMub))
							.toString();
					if (conditionFromCode.length() > 0) {
						conditionFromCode = new StringBuffer(String
								.valueOf(conditionFromCode)).append(" and ")
								.toString();
					}

					// The (+) markers make this an Oracle outer join, so rows whose code has no
					// lookup entry are still returned. Example: tb2.code(+)=t.name and
					// tb2.id(+)=<entry index 0>.
					conditionFromCode = new StringBuffer(String
							.valueOf(conditionFromCode)).append("tb").append(
							String.valueOf(tabMub)).append(".code(+)=").append(
							listField.getFieldAlias()).append(" and tb").append(
							String.valueOf(tabMub)).append(".id(+)=").append(
							tempAssisInfoArr[0]).toString();

					// 对是否分部门进行处理,1：分部门
					if (tempAssisInfoArr[2].equals("1")
							&& !(deptCode.equals(""))) {
						// Flag "1" with a non-empty inherited deptCode narrows the lookup to that
						// department.
						conditionFromCode = new StringBuffer(String
								.valueOf(conditionFromCode)).append(
								" and tb").append(String.valueOf(tabMub))
								.append(".deptcode(+)='").append(
										deptCode).append("'").toString();
					}
				} else {
					// Plain columns are aliased with dots turned into underscores, so t.name as
					// t_name.
					sqlBuffer.append(listField.getFieldAlias().trim()).append(
							" as ").append(
							listField.getFieldAlias().trim().replace('.', '_'));
				}
			}

			// Links are tracked in allFields with a "_para" suffix, so a link alias repeated
			// across fields is handled once. Its table alias is registered even when its field id
			// is not positive, but only a positive id adds a column such as t_x_para.
			for (int j = 0; j < listField.length(); j++) {
				link = listField.get(j);

				if ((allFields.contains(new StringBuffer(String.valueOf(link
						.getFieldAlias().trim())).append("_para").toString()))
						|| (link.getFieldAlias().trim().equals(""))) {
					continue;
				} else {
					pos = link.getFieldAlias().trim().indexOf(".");

					if (pos > 0) {
						tempTableAlias = link.getFieldAlias().substring(0, pos)
								.trim();

						if (!tempTableAlias.equals("")
								&& !tableAlias.contains(tempTableAlias)) {
							tableAlias.add(tempTableAlias);
						}
					}

					allFields.add(new StringBuffer(String.valueOf(link
							.getFieldAlias().trim())).append("_para")
							.toString());

					if (((link.getField_Id() > 0))
							&& (!link.getFieldAlias().trim().equals(""))) {
						if (sqlBuffer.length() > 0) {
							sqlBuffer.append(",");
						}

						sqlBuffer.append(new StringBuffer(String
								.valueOf(link.getFieldAlias().trim())).append(
								" as ").append(
								link.getFieldAlias().trim().replace('.', '_'))
								.append("_para").toString());
					}
				}
			}
		}

		if (allFields.size() > 0) {
			if (tableAlias.size() > 0) {
				String[] theTableAlises = new String[tableAlias.size()];
				theTableAlises = (String[]) tableAlias.toArray(theTableAlises);
				// Table objects are resolved from the collected alias names; a null result aborts
				// with an exception.
				tempTableObjects = (new ResourceBuilder())
						.createTableObjectByAlias(theTableAlises, conn);

				if (tempTableObjects == null) {
					throw new Exception("系统定义错误！");
				}

				// With join method 1 and a non-blank join string, no from list is written here,
				// and the text returned by getOuterJionString is appended instead.
				if (joinMethod != 1 || joinString.trim().equals("")) {
					sqlBuffer.append(" from ");

					for (int i = 0; i < tempTableObjects.length; i++) {
						if (i > 0) {
							sqlBuffer.append(",");
						}

						sqlBuffer.append(tempTableObjects[i].getTableName())
								.append(" ").append(
										tempTableObjects[i].getAlias());
					}
				}

				// 代码项处理
				if (tableFromCode.length() > 0) {
					// Code lookup tables follow a comma, continuing whatever from text precedes
					// them.
					sqlBuffer
							.append(new StringBuffer(",").append(
									tableFromCode).toString());
				}

				// "select " is prefixed only after the column and table text is complete, because
				// sqlBuffer was built column-first.
				sqlBuffer.insert(0, "select ");

				if (!joinString.trim().equals("")) {
					if (joinMethod == 1) {
						// 外关联
						sqlBuffer.append(net.gartania.engine.mysql.CommonSqlParser.getInstance()
								.getOuterJionString(joinString, tempTableObjects));

						if (outerJoin.length() > 0) {
							sqlBuffer.append(outerJoin);
						}
					} else {
						if (outerJoin.length() > 0) {
							sqlBuffer.append(outerJoin);
						}

						sqlBuffer.append(" where ")
								.append(joinString);
					}
				} else {
					if (outerJoin.length() > 0) {
						sqlBuffer.append(outerJoin);
					}
				}

				// 代码项处理
				if (conditionFromCode.length() > 0) {
					// Any "where" already in the buffer, including one inside the join text, makes
					// the code conditions join with " and " rather than open a new where.
					if (sqlBuffer.indexOf("where") > 0) {
						sqlBuffer.append(" and ").append(conditionFromCode);
					} else {
						sqlBuffer.append(" where ")
								.append(conditionFromCode);
					}
				}

				// 处理排序
				if (this.orderFields != null && !this.orderFields.trim().equals("")) {
					// 排序字段必须是限定表的字段
					String[] orderFields = this.orderFields.split(",");

					// Order fields are only checked here: each must be alias.column with an alias
					// collected above, otherwise an exception is thrown. No order by clause is
					// added.
					for (int i = 0; i < orderFields.length; i++) {
						if (orderFields[i].indexOf(".") != -1) {
							if (!tableAlias
									.contains(orderFields[i].substring(0,
											orderFields[i].indexOf("."))))
								throw new Exception(new StringBuffer("排序字段")
										.append(orderFields[i]).append(
												"不在进行查询的范围之内！").toString());
						} else {
							throw new Exception(new StringBuffer("非法的排序字段")
									.append(orderFields[i]).append("！")
									.toString());
						}
					}
				}

				return sqlBuffer.toString();
			} else {
				// Columns without any table alias cannot form a from list, so this is treated as a
				// definition error.
				throw new Exception("查询列表定义错误！");
			}
		} else {
			throw new Exception("系统定义错误！列表字段至少需对应一个数据库字段");
		}
	}

	/**
	 * 生成表单查询条件语句
	 */
	protected String getFormCondition(net.gartania.engine.TableObject[] tables) throws Exception {
		StringBuffer sqlCondition = new StringBuffer();
		TableField theField = null;
		String theValue = "";
		String strOpeartor = "";

		// A null table array yields an empty condition.
		if (tables == null) {
			return "";
		}

		// Per table, the system fields are processed first, then the regular fields. Each field
		// with non-zero status and a non-empty value becomes alias.field<op><value>.
		for (int i = 0; i < tables.length; i++) {
			for (int x = 0; x < tables[i].sysLength(); x++) {
				theField = tables[i].getSysField(x);

				if (theField.getStatus() == 0) {
					continue;
				}

				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();

				if (theValue.equals("")) {
					continue;
				} else {
					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}

					// Char and date values are passed to Tools.checkKeyword in lower case before
					// any quoting.
					if ((theField.getFieldType() == I_DbConstant.TYPE_CHAR)
							|| theField.isDate()) {
						// 条件需检查关键字并处理取值
						Tools.checkKeyword(theValue.toLowerCase());

						// For like, a value without % is wrapped as '%v%', and one that already
						// has % is quoted as given. The operator is padded, giving t.name like
						// '%ab%'.
						if (strOpeartor.equals("like")) {
							if (theValue.indexOf("%") == -1) {
								theValue = dealWithSingleQuote(theValue, true);
							} else {
								theValue = dealWithSingleQuote(theValue, false);
							}

							strOpeartor = new StringBuffer(" ").append(
									strOpeartor).append(" ").toString();
						} else if (strOpeartor.equals("in"))
							;
						else if (theValue.equals("[blank]")) {
							// The markers map to SQL: [blank] becomes ''. [null] with an operator
							// ending in <> or = becomes is not null or is null behind a blank
							// operator, giving t.col is null.
							theValue = "''";
						} else if (theValue.equals("[null]")) {
							if (strOpeartor.endsWith("<>")) {
								strOpeartor = " ";
								theValue = "is not null";
							} else if (strOpeartor.endsWith("=")) {
								strOpeartor = " ";
								theValue = "is null";
							}
						} else {
							theValue = dealWithSingleQuote(theValue, false);
						}

						// 日期型比较特殊处理
						if (theField.isDate()) // 时间需单独处理
						{
							// Dates get slashes turned into dashes and are wrapped in TO_DATE, so
							// 2001/01/05 becomes TO_DATE('2001-01-05','yyyy/mm/dd hh24:mi:ss').
							theValue = theValue.replaceAll("/", "-");
							theValue = new StringBuffer("TO_DATE(")
									.append(theValue).append(
											",'yyyy/mm/dd hh24:mi:ss')").toString();
						}
					} else if (!strOpeartor.equals("in")) {
						// Values of other types are quoted too, unless the operator is in.
						theValue = dealWithSingleQuote(theValue, false);
					}

					// For in, the operator becomes " in" and makeInList builds the value.
					if (strOpeartor.equals("in")) {
						strOpeartor = new StringBuffer(" ").append(strOpeartor)
								.toString();
						theValue = makeInList(theValue);
					}

					// 同天相减为零
					if (theField.isDate()
							&& strOpeartor.startsWith("<")
							&& theField.getFieldValue().length() <= "2001/01/01"
									.length()) {
						// A date-only value of at most 10 characters, with an operator starting
						// with <, compares the column minus one day. For example <= with
						// 2001/01/05 gives (t.d-1)<=TO_DATE('2001-01-05',...).
						sqlCondition.append("(").append(tables[i].getAlias())
								.append(".").append(theField.getFieldName())
								.append("-1)").append(strOpeartor).append(
										theValue);
					} else {
						sqlCondition.append(tables[i].getAlias()).append(".")
								.append(theField.getFieldName()).append(
										strOpeartor).append(theValue);
					}
				}
			}

			// Regular fields follow the same rules with two differences: no keyword check, and
			// [blank] is cleared first, so dealWithSingleQuote turns it into ''.
			for (int y = 0; y < tables[i].length(); y++) {
				theField = tables[i].get(y);

				if (theField.getStatus() == 0) {
					continue;
				}

				theValue = theField.getFieldValue();
				strOpeartor = theField.getOperator();

				if (theValue.equals("")) {
					continue;
				} else {
					if (theValue.equals("[blank]")) {
						theValue = "";
					}

					if (sqlCondition.length() > 0) {
						sqlCondition.append(" And ");
					}

					if ((theField.getFieldType() == I_DbConstant.TYPE_CHAR)
							|| theField.isDate()) {
						if (strOpeartor.equals("like")) {
							if (theValue.indexOf("%") == -1) {
								theValue = dealWithSingleQuote(theValue, true);
							} else {
								theValue = dealWithSingleQuote(
										theValue, false);
							}

							strOpeartor = new StringBuffer(" ").append(
									strOpeartor).append(" ").toString();
						} else if (strOpeartor.equals("in"))
							;
						else if (theValue.equals("[blank]")) {
							theValue = "''";
						} else if (theValue.equals("[null]")) {
							if (strOpeartor.endsWith("<>")) {
								strOpeartor = " ";
								theValue = "is not null";
							} else if (strOpeartor.endsWith("=")) {
								strOpeartor = " ";
								theValue = "is null";
							}
						} else {
							theValue = dealWithSingleQuote(theValue, false);
						}

						// 日期型比较特殊处理
						if (theField.isDate()) // 时间需单独处理
						{
							theValue = theValue.replaceAll("/", "-");
							theValue = new StringBuffer("TO_DATE(").append(
									theValue).append(",'yyyy/mm/dd hh24:mi:ss')")
									.toString();
						}
					} else if (!strOpeartor.equals("in")) {
						theValue = dealWithSingleQuote(theValue, false);
					}

					if (strOpeartor.equals("in")) {
						strOpeartor = new StringBuffer(" ").append(strOpeartor)
								.toString();
						theValue = makeInList(theValue);
					}

					// 同天相减为零
					if (theField.isDate()
							&& strOpeartor.startsWith("<")
							&& theField.getFieldValue().length() <= "2001/01/01"
									.length()) {
						sqlCondition.append("(").append(tables[i].getAlias())
								.append(".").append(theField.getFieldName())
								.append("-1)").append(strOpeartor).append(
										theValue);
					} else {
						sqlCondition.append(tables[i].getAlias()).append(".")
								.append(theField.getFieldName()).append(
										strOpeartor).append(theValue);
					}
				}
			}
		}

		// Returns only the joined conditions, with no leading where.
		return sqlCondition.toString();
	}
}
