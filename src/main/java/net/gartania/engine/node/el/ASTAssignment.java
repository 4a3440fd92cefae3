/*
 * Assignment node that stores a computed or constant value into the context under its variable
 * name and writes no output.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTAssignment.
 */
public class ASTAssignment extends SimpleNode {

	private Object constant;
	private String variableName = null;

	public ASTAssignment(int id) {
		super(id);
	}

	public ASTAssignment(Parser p, int id) {
		super(p, id);
	}

	public void setVariableName(String name) {
		variableName = name;
	}

	public void addConstant(Object constant) {
		this.constant = constant;
	}

	/**
	 * A first child's value takes precedence over the addConstant value; with neither, null is
	 * passed to put. Returns false in every case.
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		Node right = null;
		if (jjtGetNumChildren() > 0) {
			right = jjtGetChild(0);
		}
		Object value = null;
		if (right == null) {
			if (constant != null) {
				value = constant;
			}
		} else {
			value = right.value(context);
		}
		if (variableName != null) {
			context.put(variableName, value);
		}

		return false;
	}

}
