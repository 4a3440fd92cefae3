/*
 * Greater-or-equal comparison node: evaluate compares the values of children 0 and 1, and value
 * wraps that result as a Boolean.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTGENode.
 */
public class ASTGENode extends SimpleNode {

	public ASTGENode(int id) {
		super(id);
	}

	public ASTGENode(Parser p, int id) {
		super(p, id);
	}

	/**
	 * a >= b 即 b <= a：空值或空字符串为最小值
	 */
	public boolean evaluate(Context context) throws Exception {
		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);
		// A null left side gives false even when the right side is also null, because this check
		// comes first.
		if (left == null)
			return false;
		// A null or empty right side counts as the smallest value, so any non-null left side
		// passes.
		if (right == null || right.equals("")) {
			return true;
		}
		if ((left instanceof String) && (right instanceof String)) {
			// Strings compare lexically: "10" >= "9" is false because '1' sorts before '9'.
			return !(((String) left).compareTo((String) right) < 0);
		} else if ((left instanceof Number) && (right instanceof Number)) {
			// Numbers compare as doubles, so Integer 3 >= Double 2.5 is true.
			return ((Number) left).doubleValue() >= ((Number) right).doubleValue();
		} else {
			// Mixed types, such as a String against a Number, are always false.
			return false;
		}
	}

	public Object value(Context context) throws Exception {
		boolean val = evaluate(context);
		return val ? Boolean.TRUE : Boolean.FALSE;
	}
}
