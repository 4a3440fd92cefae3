/*
 * Else branch node: evaluate always returns true, so the branch is taken once it is reached, and
 * render outputs its single child at index 0.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTElseStatement.
 */
public class ASTElseStatement extends SimpleNode {

	public ASTElseStatement(int id) {
		super(id);
	}

	public ASTElseStatement(Parser p, int id) {
		super(p, id);
	}

	/**
	 * else分支总是成立
	 */
	public boolean evaluate(Context context) throws Exception {
		return true;
	}

	/**
	 * 输出分支语句块
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		return jjtGetChild(0).render(context, writer, encoding);
	}
}
