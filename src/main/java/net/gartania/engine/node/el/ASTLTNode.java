/*
 * Less-than comparison node over its first two children, comparing strings lexicographically and
 * numbers as doubles.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTLTNode.
 */
public class ASTLTNode extends SimpleNode {

	public ASTLTNode(int id) {
		super(id);
	}

	public ASTLTNode(Parser p, int id) {
		super(p, id);
	}

	public boolean evaluate(Context context) throws Exception {
		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);
		// Order of checks matters: a null right gives false before the left is looked at, then a
		// null or empty left counts as smaller than anything, e.g. "" < 5 is true.
		if (right == null)
			return false;
		if (left == null || left.equals("")) {
			return true;
		}
		if ((left instanceof String) && (right instanceof String)) {
			return (((String) left).compareTo((String) right) < 0);
		} else if ((left instanceof Number) && (right instanceof Number)) {
			return ((Number) left).doubleValue() < ((Number) right).doubleValue();
		} else {
			return false;
		}
	}

	public Object value(Context context) throws Exception {
		boolean val = evaluate(context);
		return val ? Boolean.TRUE : Boolean.FALSE;
	}
}
