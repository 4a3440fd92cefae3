package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTModNode.
 */
public class ASTModNode extends SimpleNode {

	public ASTModNode(int id) {
		super(id);
	}

	public ASTModNode(Parser p, int id) {
		super(p, id);
	}

	@Override
	public Object value(Context context) throws Exception {

		Object result = null;
		Object left = jjtGetChild(0).value(context);
		Object right = jjtGetChild(1).value(context);

		// Missing or non-numeric operands give null instead of an error.
		if (left == null || right == null) {
			return null;
		}

		if (!(left instanceof Number) || !(right instanceof Number)) {
			return null;
		}

		// Any floating operand makes the result a Double, e.g. 7 % 2.5 gives 2.0. This check runs
		// first, so a Double with a BigDecimal stays a Double.
		if ((left instanceof Double) || (right instanceof Double) || (left instanceof Float) || (right instanceof Float)) {
			result = new Double(getDoubleValue(left) % getDoubleValue(right));
		} else if ((left instanceof BigDecimal) || (right instanceof BigDecimal)) {
			result = getBigDecimalValue(left).remainder(getBigDecimalValue(right));
		} else {
			// Other integral types use the long remainder, whose sign follows the left side: -7 %
			// 3 gives -1. A zero right side throws ArithmeticException.
			result = new Long(((Number) left).longValue() % ((Number) right).longValue());
		}

		return result;
	}

}
