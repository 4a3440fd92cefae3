/*
 * Expression node that joins the string forms of all child values in order; no children yields an
 * empty string, and a null child value appends "null".
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTContact.
 */
public class ASTContact extends SimpleNode {

	public int constant = -1;

	public ASTContact(int id) {
		super(id);
	}

	public ASTContact(Parser p, int id) {
		super(p, id);
	}

	public Object value(Context context) throws Exception {
		int len = jjtGetNumChildren();
		StringBuffer sb = null;
		if (len == 0)
			return "";
		sb = new StringBuffer();
		for (int i = 0; i < len; i++) {
			sb.append(jjtGetChild(i).value(context));
		}
		return sb.toString();
	}
}
