/*
 * Renders an if/else-if/else chain: child 0 is the condition and child 1 its block, and each later
 * child is a branch that is tried in order until one evaluates true.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTIfStatement.
 */
public class ASTIfStatement extends SimpleNode {

	public ASTIfStatement(int id) {
		super(id);
	}

	public ASTIfStatement(Parser p, int id) {
		super(p, id);
	}

	/**
	 * 子节点：条件、语句块，其后为若干else if分支和可选的else分支；输出第一个条件成立的语句块
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		if (jjtGetChild(0).evaluate(context)) {
			jjtGetChild(1).render(context, writer, encoding);
			return true;
		}
		int count = jjtGetNumChildren();
		for (int i = 2; i < count; i++) {
			Node node = jjtGetChild(i);
			if (node.evaluate(context)) {
				node.render(context, writer, encoding);
				return true;
			}
		}
		// Returns true whether or not any branch rendered.
		return true;
	}
}
