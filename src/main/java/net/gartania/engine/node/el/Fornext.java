/*
 * Loop node with four children: init, condition, step and body, run like a for statement.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class Fornext.
 */
public class Fornext extends SimpleNode {

	public Fornext(int id) {
		super(id);
	}

	public Fornext(Parser p, int id) {
		super(p, id);
	}

	public boolean render(Context context, Object writer, String encoding) throws Exception {
		jjtGetChild(0).render(context, writer, encoding);
		Node exp = jjtGetChild(1);
		Node next = jjtGetChild(2);
		// Each pass checks the condition, then renders the body, then the step; a false body
		// render also ends the loop, and a null condition counts as true.
		while ((exp == null || exp.evaluate(context)) && jjtGetChild(3).render(context, writer, encoding)) {
			if (next != null) {
				next.render(context, writer, encoding);
			}
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
	}

}
