/*
 * Holds one field-validation rule as a serializable bean: ids, type flags, alert message, grammar
 * and a call expression such as "name($a,$b)". The two derived getters parse that expression:
 * getFunctionName takes the word before the first "(", and getFunctionScrpt rebuilds the call
 * without the "$" argument prefixes.
 */
package net.gartania.engine.eo;

import java.io.Serializable;

import net.sylaria.util.StringTools;

public class FieldVerify
  implements Serializable
{
  private static final long serialVersionUID = -1L;
  private int id;
  private int ruleType;
  private boolean isSystemRule;
  private String errorAlertMsg;
  private int applyFieldType;
  private String expression;
  private String grammar;
  private String functionScript;
  private String functionName;

  public void setId(int id)
  {
    this.id = id;
  }

  public int getId()
  {
    return this.id;
  }

  public void setRuleType(int ruleType)
  {
    this.ruleType = ruleType;
  }

  public int getRuleType()
  {
    return this.ruleType;
  }

  public void setSystemRule(boolean isSystemRule)
  {
    this.isSystemRule = isSystemRule;
  }

  public boolean isSystemRule()
  {
    return this.isSystemRule;
  }

  public void setErrorAlertMsg(String errorAlertMsg)
  {
    this.errorAlertMsg = errorAlertMsg;
  }

  public String getErrorAlertMsg()
  {
    return this.errorAlertMsg;
  }

  public void setApplyFieldType(int applyFieldType)
  {
    this.applyFieldType = applyFieldType;
  }

  public int getApplyFieldType()
  {
    return this.applyFieldType;
  }

  public void setExpression(String expression)
  {
    this.expression = expression;
  }

  public String getExpression()
  {
    return this.expression;
  }

  public void setGrammar(String grammar)
  {
    // A null grammar is ignored and the previous value is kept; every "/" becomes ",", so "a/b" is
    // stored as "a,b".
    if (grammar == null) return;
    grammar = grammar.replaceAll("\\/", ",");
    this.grammar = grammar;
  }

  public String getGrammar()
  {
    return this.grammar;
  }

  public String getFunctionName()
  {
    int pos1;
    int pos;
    // The name is derived once and cached, so a later setExpression does not reset it. It runs
    // from after the last space before the first "(" up to that "(". For example, "return chk(x)"
    // gives "chk". With no space the name starts at index 0, and an expression without "(" yields
    // null.
    if ((this.functionName == null) && (this.expression != null))
    {
      pos1 = -1;
      pos = this.expression.indexOf("(");
      if (pos != -1) {
        pos1 = this.expression.lastIndexOf(" ", pos);
        if ((this.isSystemRule) && 
          (pos1 == -1)) pos1 = 0;
        if (pos1 != 0) ++pos1;
      }
      if (pos1 != -1) this.functionName = this.expression.substring(pos1, pos).trim();
    }
    return this.functionName;
  }
  public String getFunctionScrpt() {
    String[] parameters = null;
    int x = 0;
    int pos0 = this.expression.indexOf("(");
    int pos1 = this.expression.indexOf(")");
    // Only the text between the first "(" and the first ")" is rewritten; without such a pair the
    // previous functionScript (initially null) is returned. Each argument loses everything through
    // its first "$", and the list is rejoined with ", ", so "f($a,$b)" becomes "f(a, b)".
    if ((pos1 > pos0) && (pos0 != -1)) {
      parameters = this.expression.substring(pos0 + 1, pos1).split(",");

      // strip the "$" prefix from parameters, stopping at the first one without it
      for (int i = 0; i < parameters.length; ++i) {
        if ((x = parameters[i].indexOf("$")) == -1) break;
        parameters[i] = parameters[i].substring(x + 1);
      }
      this.functionScript = (this.expression.substring(0, pos0 + 1) + StringTools.concate(parameters, ", ") + 
        this.expression.substring(pos1));
    }
    return this.functionScript;
  }
}
