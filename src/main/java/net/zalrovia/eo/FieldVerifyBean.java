/*
 * Serializable description of one field validation rule. It holds the rule's id, name and type, a
 * system-rule flag, the alert message, the field data type it applies to, an expression, parameter
 * names and the method it calls. Every accessor stores or returns its value unchanged, so no rule
 * is checked or applied here.
 */
package net.zalrovia.eo;

import java.io.Serializable;

/**
 * 字段校验的实体Bean
 */

public class FieldVerifyBean implements Serializable{

	/**
	 * Changing this value makes instances serialized under the old value unreadable.
	 */
	private static final long serialVersionUID = -1L;
    
	/**
	 * 规则ID
	 */
	private int id ;
	
	/**
	 * 规则名称
	 */
	private String ruleName ;
	
	/**
	 * 规则类型
	 */
	private int ruleType ;
	
	/**
	 * 是否为系统规则
	 */
	private boolean isSystemRule ;
	
	/**
	 * 错误警示信息
	 */
	private String errorAlertMsg ;
	
	/**
	 * 规则所适用的字段数据类型
	 */
	private int applyFieldType ;
	
	/**
	 * 规则表达式
	 */
	private String Expression ;
	
	public void setParameterNames(String parameterNames) {
		this.parameterNames = parameterNames;
	}

	public String getParameterNames() {
		return parameterNames;
	}

	/**
	 * 参数名称列表
	 */
	private String parameterNames ;
	
	/**
	 * 规则调用的方法
	 */
	private String grammar ;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

	public void setRuleName(String ruleName) {
		this.ruleName = ruleName;
	}

	public String getRuleName() {
		return ruleName;
	}

	public void setRuleType(int ruleType) {
		this.ruleType = ruleType;
	}

	public int getRuleType() {
		return ruleType;
	}

	/**
	 * The boolean uses the isSystemRule and setSystemRule accessors, so bean tools name the
	 * property systemRule.
	 */
	public void setSystemRule(boolean isSystemRule) {
		this.isSystemRule = isSystemRule;
	}

	public boolean isSystemRule() {
		return isSystemRule;
	}

	public void setErrorAlertMsg(String errorAlertMsg) {
		this.errorAlertMsg = errorAlertMsg;
	}

	public String getErrorAlertMsg() {
		return errorAlertMsg;
	}

	public void setApplyFieldType(int applyFieldType) {
		this.applyFieldType = applyFieldType;
	}

	public int getApplyFieldType() {
		return applyFieldType;
	}

	/**
	 * The field is spelled Expression with a capital E, but the accessors expose it as the
	 * property expression.
	 */
	public void setExpression(String expression) {
		this.Expression = expression;
	}

	public String getExpression() {
		return Expression;
	}

	/**
	 * @param grammar the grammar to set
	 */
	public void setGrammar(String grammar) {
		this.grammar = grammar;
	}

	/**
	 * @return the grammar
	 */
	public String getGrammar() {
		return grammar;
	}
}
