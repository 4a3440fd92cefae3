/*
 * Else-if branch node: child 0 holds the condition that evaluate returns, and child 1 holds the
 * block that render outputs, returning that child's render result.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTElseIfStatement.
 */
public class ASTElseIfStatement extends SimpleNode {

	public ASTElseIfStatement(int id) {
		super(id);
	}

	public ASTElseIfStatement(Parser p, int id) {
		super(p, id);
	}

	/**
	 * 分支条件
	 */
	public boolean evaluate(Context context) throws Exception {
		return jjtGetChild(0).evaluate(context);
	}

	/**
	 * 输出分支语句块
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		return jjtGetChild(1).render(context, writer, encoding);
	}
}
