/*
 * Describes one query field of a generic list (name, display name, type code, value, operator and
 * default) and leaves building its SQL condition to a database-specific subclass. Callers get an
 * instance from getInstance, configure it through the setters, call initFieldValue to resolve the
 * default, then ask getSqlCondition for the condition.
 */
package net.gartania.engine;

import java.io.Serializable;

import javax.servlet.http.HttpServletRequest;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Description: 通用查询字段
 * </p>
 * 
 * <p>
 * 使用了Factory模式
 * </p>
 */
abstract public class SimpleListField implements Serializable {
	protected String fieldName, fieldCnName;

	protected int fieldType;

	protected String fieldValue, operator;

	protected String defaultValue = null;

	public SimpleListField() {
	}
	
	
	public static SimpleListField getInstance() {
		return getInstance(null);
	}


	/**
	 * The class name is built from the database type, so "oracle" loads
	 * net.gartania.engine.oracle.SimpleListField. If loading, instantiating or casting fails, the
	 * stack trace is printed and null is returned, so callers must check for null.
	 */
	public static SimpleListField getInstance(String db_Type) {
		String pkName = db_Type;
		SimpleListField slf  = null;
		try {
			if (pkName == null)
				pkName = A_DbManager.DEFAULT_DATABASE ;
			slf = (SimpleListField) Class.forName(
					new StringBuffer("net.gartania.engine.").append(pkName)
							.append(".SimpleListField").toString())
					.newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return slf;
	}

	public boolean isIncDefaultValue() {
		return !StringTools.isBlankStr(defaultValue);
	}

	public String getFieldCnName() {
		return this.fieldCnName;
	}

	public void setFieldCnName(String fieldCnName) {
		this.fieldCnName = fieldCnName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public int getFieldType() {
		return fieldType;
	}

	public void setFieldType(int fieldType) {
		this.fieldType = fieldType;
		// 去掉最低位标志
		if ((this.fieldType & 1) == 1)
			this.fieldType--;
	}

	public String getFieldValue() {
		return StringTools.ifNull(fieldValue);
	}

	/**
	 * Does nothing while defaultValue is blank. A "session." default is looked up only for
	 * request-type values, because only those are cast to HttpServletRequest; elsewhere it is used
	 * literally. Session or form lookups replace fieldValue only when they give a non-blank
	 * result, so an earlier value survives, whereas a literal default always overwrites it.
	 */
	public void initFieldValue(I_ValuesObject request) {
		String tempValue = null;
		if (!StringTools.isBlankStr(defaultValue)) {
			if (request.getType() == I_ValuesObject.TYPE_REQUEST) {
				if (defaultValue.startsWith("session.")) { // 如果为session 对象
					tempValue = StringTools.getSessionValue(((HttpServletRequest) request.getValueObject()), defaultValue);
					if (!StringTools.isBlankStr(tempValue))
						fieldValue = tempValue;
				} else if (defaultValue.startsWith("form.")) {// 否则从Form提取
					tempValue = StringTools.getFormValue(request, defaultValue);
					if (!StringTools.isBlankStr(tempValue))
						fieldValue = tempValue;
				} else {
					fieldValue = defaultValue;
				}
			} else {
				if (defaultValue.startsWith("form.")) {// 否则从Form提取
					tempValue = StringTools.getFormValue(request, defaultValue);
					if (!StringTools.isBlankStr(tempValue))
						fieldValue = tempValue;
				} else {
					fieldValue = defaultValue;
				}
			}
		}
	}

	public void setFieldValue(String fieldValue) {
		this.fieldValue = fieldValue;

	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;

	}


	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}

	public abstract String getSqlCondition(I_ValuesObject io) throws Exception;

}
