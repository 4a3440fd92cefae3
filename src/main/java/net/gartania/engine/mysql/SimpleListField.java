/*
 * Turns one list-query field's request value into a SQL condition fragment for MySQL, overriding
 * the engine's base list field. getSqlCondition calls the inherited initFieldValue first, then
 * checks the resulting fieldValue against the field type code and operator. It then builds the
 * text, passing each quoted value through escapeLiteral.
 */
package net.gartania.engine.mysql;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

public class SimpleListField
       extends net.gartania.engine.SimpleListField {

	/**
	 * 取得查询字段的查询条件
	 * @param request
	 * @return String
	 * @throws Exception
	 */
	public String getSqlCondition(I_ValuesObject request) throws Exception {
		// Stays null when the value is blank or the type code matches no case, so callers get null
		// instead of an empty condition.
		String statement = null;
		initFieldValue(request);
		// 值无效
		if(StringTools.isBlankStr(fieldValue)) {
			// 直接返回
			return statement;
		}
		// 如果字段不是字符串和文本,运算符就不能是like
		if(operator.equals("like")&&fieldType!=2&&fieldType!=16) {
			throw new Exception(fieldCnName + "字段不能使用like运算符");
		}
		switch (fieldType) {
			case 2:
			case 16:
				if(!operator.equals("like")) {
					statement = fieldName + operator + "'" + escapeLiteral(fieldValue) + "'";
				} else {
					// The like operator wraps the escaped value in % wildcards, e.g. name like
					// '%O''Brien%'.
					statement = fieldName + " " + operator + " '%" + escapeLiteral(fieldValue) + "%'";
				}
				break;
			case 4:
				if(!StringTools.isNumeric(fieldValue)) {
					throw new Exception(fieldCnName + "的数值[" + fieldValue
										+ "]必需为数值类型");
				}
				// The value goes in unquoted, relying on the isNumeric check above; field age,
				// operator >= and value 18 give age>=18.
				statement = fieldName + operator + fieldValue;
				break;
			case 8:
				if(!StringTools.isDate(fieldValue)) {
					throw new Exception(fieldCnName + "的数值[" + fieldValue
										+ "]必需为时间类型");
				}
				statement = fieldName + operator + "'" + escapeLiteral(fieldValue) + "'";
				break;
			case 32:
			case 64:
				throw new Exception(fieldCnName + "为LOB类型字段");
		}
		return statement;
	}

	/**
	 * Doubles single quotes and backslash-escapes backslashes and NUL characters, so O'Brien
	 * becomes O''Brien; the buffer is pre-sized with eight spare chars for this growth.
	 */
	private static String escapeLiteral(String value) {
		StringBuffer buf = new StringBuffer(value.length() + 8);
		for(int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if(c == '\\') {
				buf.append("\\\\");
			} else if(c == '\'') {
				buf.append("''");
			} else if(c == '\0') {
				buf.append("\\0");
			} else {
				buf.append(c);
			}
		}
		return buf.toString();
	}
}
