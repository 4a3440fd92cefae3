/*
 * Serializable pairing of a list id and a list field id with an expression and a compiled form of
 * it. The two strings are set separately, so nothing here keeps compileExpression in step with
 * expression.
 */
package net.zalrovia.eo;

import java.io.Serializable;

public class ListFieldExpression implements Serializable{

	private static final long serialVersionUID = 1L;
	
    private int list_Id ;
    
    private int listFieldId ;
    
    private String expression ;
    
    private String compileExpression ;
         
	public void setList_Id(int list_Id) {
		this.list_Id = list_Id;
	}

	public int getList_Id() {
		return list_Id;
	}

	public void setListFieldId(int listFieldId) {
		this.listFieldId = listFieldId;
	}

	public int getListFieldId() {
		return listFieldId;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getExpression() {
		return expression;
	}

	public void setCompileExpression(String compileExpression) {
		this.compileExpression = compileExpression;
	}

	public String getCompileExpression() {
		return compileExpression;
	}
}
