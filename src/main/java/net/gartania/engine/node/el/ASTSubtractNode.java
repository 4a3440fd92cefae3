/*
 * Subtracts the right operand from the left, returning null if either is null or not a Number;
 * BigDecimal takes precedence, then Double or Float, then long subtraction.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTSubtractNode.
 */
public class ASTSubtractNode extends SimpleNode {

	public ASTSubtractNode(int id) {
		super(id);
	}

	public ASTSubtractNode(Parser p, int id) {
		super(p, id);
	}

	@Override
	public Object value(Context context) throws Exception {

		Object result = null;
		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);

		if (left == null || right == null)
			return null;

		if (!(left instanceof Number) || !(right instanceof Number)) {
			return null;
		}

		if ((left instanceof BigDecimal) || (right instanceof BigDecimal)) {
			// This is checked before Double, so a BigDecimal minus a Double takes this branch
			// rather than the double one.
			result = getBigDecimalValue(left).subtract(getBigDecimalValue(right));
		} else if ((left instanceof Double) || (right instanceof Double) || (left instanceof Float) || (right instanceof Float)) {
			result = new Double(getDoubleValue(left) - getDoubleValue(right));
		} else {
			// Integer 10 minus Long 4 takes this branch and yields Long 6.
			result = new Long(((Number) left).longValue() - ((Number) right).longValue());
		}

		return result;
	}

}
