/*
 * Variable reference node that reads its name from the context, seeding the context with an
 * initial value the first time value is called.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTVariable.
 */
public class ASTVariable extends SimpleNode {

	private String variableName = null;
	private Object initValue = null;
	private boolean isInit = false;

	public ASTVariable(int id) {
		super(id);
	}

	public ASTVariable(Parser p, int id) {
		super(p, id);
	}

	public void setVariableName(String variableName) {
		this.variableName = variableName;
	}

	public void setVariableName(String variableName, Object initValue) {
		this.variableName = variableName;
		this.initValue = initValue;
	}

	/**
	 * Only a Boolean stored under the name counts as true; any other value, including a missing
	 * one, is false.
	 */
	public boolean evaluate(Context context) throws Exception {
		Object value = context.get(variableName);
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else {
			return false;
		}
	}

	public Object value(Context context) throws Exception {
		if (variableName == null) {
			return null;
		}

		// initializing the values
		if (!isInit) {
			// The isInit flag lives on the node, not the context, so seeding runs once per node.
			synchronized (this) {
				if (initValue != null) {
					context.put(variableName, initValue);
				}
				isInit = true;
			}
		}

		return context.get(variableName);
	}
}
