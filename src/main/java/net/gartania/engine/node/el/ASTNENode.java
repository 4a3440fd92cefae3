/*
 * Evaluates the inequality operator over its two children's values, treating null and the empty
 * string as one value, numbers by their double value, and anything else by its string form.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTNENode.
 */
public class ASTNENode extends SimpleNode {

	public ASTNENode(int id) {
		super(id);
	}

	public ASTNENode(Parser p, int id) {
		super(p, id);
	}

	/**
	 * 与==相反
	 */
	public boolean evaluate(Context context) throws Exception {
		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);
		boolean isLeftEmpty = left == null || left.equals("");
		boolean isRightEmpty = right == null || right.equals("");
		// If either side is empty, the result is true only when just one side is: null vs "" gives
		// false, while null vs "a" gives true.
		if (isLeftEmpty || isRightEmpty) {
			return !(isLeftEmpty && isRightEmpty);
		}
		// Integer 1 and Double 1.0 compare equal here, so this returns false.
		if ((left instanceof Number) && (right instanceof Number)) {
			return ((Number) left).doubleValue() != ((Number) right).doubleValue();
		}
		// Mixed types fall back to text, so Integer 1 vs "1" gives false.
		return !String.valueOf(left).equals(String.valueOf(right));
	}

	public Object value(Context context) throws Exception {
		boolean val = evaluate(context);
		return val ? Boolean.TRUE : Boolean.FALSE;
	}
}
