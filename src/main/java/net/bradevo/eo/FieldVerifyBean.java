/*
 * Carries one field-check rule as a serializable JavaBean: a numeric id and type, a name, the
 * message to show, the kind of expression and field, and the expression itself. Every setter
 * stores its argument as given, null included, and each field starts at 0 or an empty string.
 */
package net.bradevo.eo;

import java.io.Serializable;

/**
 * <p>Description: 字段分析模块</p>
 */

public class FieldVerifyBean implements Serializable{
	
	private int Id = 0 ; 
	
	private int Type = 0 ;
	
	private String Name = "" ;
	
	private String AlertMessage = "" ; 
	
	private String ExpressionType = "" ;
	
	private String FieldType = "" ;
	
	private String Expression = "" ;
	
	public String getAlertMessage() {
		return AlertMessage;
	}

	public String getExpression() {
		return Expression;
	}
	public String getExpressionType() {
		return ExpressionType;
	}
	public String getFieldType() {
		return FieldType;
	}

	public int getId() {
		return Id;
	}
	public int getType() {
		return Type;
	}
	public void setAlertMessage(String alertMessage) {
		// The parameter differs from the capitalized field only in case, so the plain assignment
		// needs no this.
		AlertMessage = alertMessage;
	}
	public void setExpression(String expression) {
		Expression = expression;
	}
	public void setExpressionType(String expressionType) {
		ExpressionType = expressionType;
	}
	public void setFieldType(String fieldType) {
		FieldType = fieldType;
	}

	public void setId(int id) {
		Id = id;
	}
	public void setType(int type) {
		Type = type;
	}

	public String getName() {
		return Name;
	}

	public void setName(String name) {
		Name = name;
	}
}
