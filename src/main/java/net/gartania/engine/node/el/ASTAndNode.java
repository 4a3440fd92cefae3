/*
 * Expression node for logical AND over any number of child nodes.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTAndNode.
 */
public class ASTAndNode extends SimpleNode {

	public ASTAndNode(int id) {
		super(id);
	}

	public ASTAndNode(Parser p, int id) {
		super(p, id);
	}

	public Object value(Context context) throws Exception {
		return new Boolean(evaluate(context));
	}

	/**
	 * Stops at the first null or false child; with no children the result is false, not true.
	 */
	public boolean evaluate(Context context) throws Exception {
		int count = jjtGetNumChildren();
		for (int i = 0; i < count; i++) {
			Node node = jjtGetChild(i);
			if (node == null || !node.evaluate(context)) {
				return false;
			}
		}
		return count > 0 ? true : false;
	}

}
