/*
 * Logical OR node whose value is the Boolean from evaluate.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTOrNode.
 */
public class ASTOrNode extends SimpleNode {

	public ASTOrNode(int id) {
		super(id);
	}

	public ASTOrNode(Parser p, int id) {
		super(p, id);
	}

	public Object value(Context context) throws Exception {
		return new Boolean(evaluate(context));
	}

	public boolean evaluate(Context context) throws Exception {

		// Short-circuits on the first true child; null children are skipped, and no children means
		// false.
		for (int i = 0; i < jjtGetNumChildren(); i++) {
			Node node = jjtGetChild(i);
			if (node != null && node.evaluate(context)) {
				return true;
			}
		}
		return false;
	}

}
