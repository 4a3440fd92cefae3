/*
 * Parses the <%$del:...%> expressions held in a list field's URL into arrays of alias=value
 * entries. getFieldExpression splits the URL on %>. For each segment it finds the prefix, splits
 * on semicolons when present, and builds one instance per pair through the private constructor.
 * setFieldAlias splits the left side into table alias and field name, and setRightExpType
 * classifies the right side. The result is a list with one array per segment, or null when the
 * field is null or its URL has no <% marker.
 */
package net.gartania.engine.node;

import java.util.ArrayList;

import net.gartania.engine.ListField;
import net.sylaria.util.StringTools;

/**
 * 查询列表字段表达式解析
 * <li>数据格式为：<%$del:别名.字段=值;别名.字段=值%>
 * <li><%$del:$%>表示为空
 */
public class ListFieldExpression {

	/**
	 * 右表达式是字符类型
	 */
	public static final int RIGHT_EXP_TYPE_CHARACTER = 0;
	/**
	 * 右表达式是字段类型
	 */
	public static final int RIGHT_EXP_TYPE_FIELD = 1;
	/**
	 * 右表达式是数字类型
	 */
	public static final int RIGHT_EXP_TYPE_NUMERIC = 2;
	/**
	 * 右表达式是未知类型
	 */
	public static final int RIGHT_EXP_TYPE_UNKNOWN = -1;

	/**
	 * 字段别名
	 */
	private String fieldAlias;
	/**
	 * 表别名
	 */
	private String alias;
	/**
	 * 字段名称
	 */
	private String fieldName;
	/**
	 * 值
	 */
	private String value;
	/**
	 * 运算符
	 */
	private String operator = "=";
	/**
	 * 右表达式类型
	 */
	private int rightExpType;
	/**
	 * 表达式前的前缀
	 */
	private final static String preFixSign = "<%$del:";

	/**
	 * Instances come only from getFieldExpression, which fills fields directly or through the
	 * private setters.
	 */
	private ListFieldExpression() {}

	public int getRightExpType() {
		return this.rightExpType;
	}

	public String getFieldAlias() {
		return this.fieldAlias;
	}

	public String getValue() {
		return this.value;
	}

	public String getOperator() {
		return this.operator;
	}

	/**
	 * 取得列表字段的表达式
	 * @param field ListField
	 * @return ArrayList 如果值为NULL则表示没有自定义
	 * @throws Exception
	 */
	public static ArrayList getFieldExpression(ListField field) throws
			Exception {
		ListField _field = field;
		ArrayList list = null;
		int pos = -1;
		int pos1 = -1;
		if (_field == null || _field.getUrl().indexOf("<%") == -1) {
			return null;
		}

		// 检查url
		if (_field.length() == 0) {
			// 如果没有定义链接参数,认为地址定义错误
			_field.setUrl("");
			// 设置字段意义
			_field.setFieldAlias("地址错误!");
			System.out.print( "表单定制错误:查询列表[" + field.getList_Id()
									+ "]的字段[" + field.getListItemName() + "]没有定义链接参数");
			_field.setField_Id(0);
			return null;
		}
		// String.split drops trailing empty parts, so <%$del:a.x=1%><%$del:$%> gives two segments,
		// <%$del:a.x=1 and <%$del:$; text before the prefix in a segment is ignored.
		String[] eachExp = _field.getUrl().split("%>");
		list = new ArrayList();
		ListFieldExpression exp[];
		for (int i = 0; i < eachExp.length; i++) {
			// 如果表达式含有分号
			if (eachExp[i].indexOf(";") != -1) {
				pos = eachExp[i].indexOf(preFixSign);
				if (pos == -1) {
					throw new Exception("["+field.getListItemName()+"]定制格式错误");
				}
				// Each pair is split at its first =, so a.x=1;b.y=c.z gives value 1, then value
				// c.z typed as a field; an empty pair between two semicolons has no = and throws.
				String[] temp = eachExp[i].substring(pos + preFixSign.length()).split(";");
				exp = new ListFieldExpression[temp.length];
				for(int y=0;y<temp.length;y++) {
					pos1 = temp[y].indexOf("=");
					if(pos1==-1) {
						throw new Exception("["+field.getListItemName()+"]定制格式错误");
					}
					exp[y] = new ListFieldExpression();
					// 设置别名
					exp[y].setFieldAlias(temp[y].substring(0, pos1));
					exp[y].value = temp[y].substring(pos1 + 1);
					exp[y].setRightExpType();
				}
				list.add(exp);
			} else { // 如果表达式不含分号
				// $格式的字段清空url参数
				pos = eachExp[i].indexOf(preFixSign);
				if (pos == -1) {
					throw new Exception("["+field.getListItemName()+"]定制格式错误");
				}
				// The = is searched for only after the prefix, so an = in leading text is not
				// taken.
				pos1 = eachExp[i].indexOf("=", pos + preFixSign.length());
				if (pos1 == -1) {
					// Without =, only the bare $ form is accepted; its entry keeps value, alias
					// and fieldName null.
					if(!eachExp[i].substring(pos + preFixSign.length(), eachExp[i].length()).equals("$")) {
						throw new Exception("["+field.getListItemName()+"]定制格式错误");
					}
					exp = new ListFieldExpression[1];
					exp[0] = new ListFieldExpression();
					exp[0].fieldAlias = "$";
					exp[0].rightExpType = RIGHT_EXP_TYPE_FIELD;
					list.add(exp);
				} else { // 检查表达式的右边值
					exp = new ListFieldExpression[1];
					exp[0] = new ListFieldExpression();
					// 设置别名
					exp[0].setFieldAlias(eachExp[i].substring(pos + preFixSign.length(),
							pos1));
					exp[0].value = eachExp[i].substring(pos1 + 1);
					exp[0].setRightExpType();
					list.add(exp);
				}
			}
		}
		return list;
	}

	public String getAlias() {
		return this.alias;
	}

	public String getFieldName() {
		return this.fieldName;
	}

	/**
	 * Splits at the first dot, so a.b.c gives alias a and field name b.c; without a dot both are
	 * empty strings, not null.
	 */
	private void setFieldAlias(String fieldAlias) {
		this.fieldAlias = fieldAlias;
		int pos = -1;
		pos = this.fieldAlias.indexOf(".");
		if (pos != -1) {
			this.alias = this.fieldAlias.substring(0, pos);
			this.fieldName = this.fieldAlias.substring(pos + 1);
		} else {
			this.alias = "";
			this.fieldName = "";
		}
	}

	/**
	 * Checks run in order: any dot makes a field reference, so $a.b and 1.5 are both typed as
	 * fields; then a leading $ means character, then isInteger means numeric, else unknown.
	 */
	private void setRightExpType() {
		if (this.value.indexOf(".") != -1) {
			this.rightExpType = ListFieldExpression.RIGHT_EXP_TYPE_FIELD;
		} else if (this.value.startsWith("$")) {
			this.rightExpType = ListFieldExpression.RIGHT_EXP_TYPE_CHARACTER;
		} else if (StringTools.isInteger(this.value)) {
			this.rightExpType = ListFieldExpression.RIGHT_EXP_TYPE_NUMERIC;
		} else {
			this.rightExpType = ListFieldExpression.RIGHT_EXP_TYPE_UNKNOWN;
		}
	}
}
