/*
 * Logical negation node that evaluates its single child, inverts the result and also exposes it as
 * a Boolean through value.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTNotNode.
 */
public class ASTNotNode extends SimpleNode {

	public ASTNotNode(int id) {
		super(id);
	}

	public ASTNotNode(Parser p, int id) {
		super(p, id);
	}

	public Object value(Context context) throws Exception {
		return new Boolean(evaluate(context));
	}

	public boolean evaluate(Context context) throws Exception {
		Node node = jjtGetChild(0);
		// An empty child slot counts as false, so the negation yields true.
		return node == null || !node.evaluate(context);
	}

}
