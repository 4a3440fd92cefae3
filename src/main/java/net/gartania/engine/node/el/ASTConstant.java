/*
 * Literal node: setContent turns the literal text into a typed value by type code, evaluate treats
 * that value as a condition, value hands it out, and render writes the raw text unchanged.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTConstant.
 */
public class ASTConstant extends SimpleNode {

	/**
	 * Type codes for setContent; any other code keeps the text as a String.
	 */
	public static final int CONST_TYPE_INT = 1;
	public static final int CONST_TYPE_STRING = 2;
	public static final int CONST_TYPE_FLOAT = 3;
	public static final int CONST_TYPE_BOOLEAN = 9;

	String content = null;
	Object value = null;

	public ASTConstant(int id) {
		super(id);
	}

	public ASTConstant(Parser p, int id) {
		super(p, id);
	}

	/**
	 * 常量
	 */
	public void setContent(String content, int type) {
		this.content = content;
		// Null or empty text is stored without conversion, so no number parsing is attempted.
		if (content == null || content.equals("")) {
			value = content;
			return;
		}

		switch (type) {
		case CONST_TYPE_INT:
			// A malformed number throws NumberFormatException here, e.g. "1.5" with the int code.
			value = Integer.valueOf(content);
			break;
		case CONST_TYPE_STRING:
			value = content;
			break;
		case CONST_TYPE_FLOAT:
			value = Double.valueOf(content);
			break;
		case CONST_TYPE_BOOLEAN:
			value = Boolean.valueOf(content);
			break;
		default:
			value = content;
			break;
		}
	}

	@Override
	public boolean evaluate(Context context) throws Exception {
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		} else {
			return false;
		}
	}

	@Override
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		if (content != null) {
			write(writer, content, encoding);
		}
		return true;
	}

	@Override
	public Object value(Context context) throws Exception {
		return value;
	}
}
