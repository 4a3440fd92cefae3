/*
 * Adds two evaluated operands, or one operand and a stored constant, choosing the result type from
 * the operands: an integral pair gives a Long, a String on either side concatenates, then
 * BigDecimal, then Double arithmetic, and any other mix gives null.
 */
package net.gartania.engine.node.el;

import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTAddNode.
 */
public class ASTAddNode extends SimpleNode {

	/**
	 * Used as the right operand when there is one child or the right child yields null; -1 means
	 * no constant was set, and then a null right makes the result null.
	 */
	public int constant = -1;

	public ASTAddNode(int id) {
		super(id);
	}

	public ASTAddNode(Parser p, int id) {
		super(p, id);
	}

	public void addConstant(int i) {
		constant = i;
	}

	public Object value(Context context) throws Exception {
		Object left = jjtGetChild(0).value(context);
		Object right = null;
		if (jjtGetNumChildren() > 1) {
			right = jjtGetChild(1).value(context);
		}

		if (left == null || (right == null && constant == -1)) {
			return null;
		}

		// With left 5 and constant 1, right becomes Long 1 and the integral branch returns Long 6.
		if (right == null) {
			right = new Long(constant);
		}

		if ((left instanceof Long) || (left instanceof Integer)) {
			if ((right instanceof Long) || (right instanceof Integer)) {
				return new Long(((Number) left).longValue() + ((Number) right).longValue());
			}
		}

		if (left instanceof String) {
			return new StringBuffer(String.valueOf((String) left)).append(String.valueOf(right)).toString();
		}

		if (right instanceof String) {
			return new StringBuffer(String.valueOf(String.valueOf(left))).append((String) right).toString();
		}

		if ((left instanceof BigDecimal) || (right instanceof BigDecimal)) {
			return getBigDecimalValue(left).add(getBigDecimalValue(right));
		}

		if ((left instanceof Double) || (right instanceof Double) || (left instanceof Float) || (right instanceof Float)) {
			return new Double(getDoubleValue(left) + getDoubleValue(right));
		}

		return null;
	}
}
