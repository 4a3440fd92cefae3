package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * The Class ASTBlock.
 */
public class ASTBlock extends SimpleNode {

	public ASTBlock(int id) {
		super(id);
	}

	public ASTBlock(Parser p, int id) {
		super(p, id);
	}

	/**
	 * 依次输出块内的所有语句；返回true，使循环由其条件控制
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		int count = jjtGetNumChildren();
		for (int i = 0; i < count; i++) {
			Node node = jjtGetChild(i);
			if (node != null) {
				node.render(context, writer, encoding);
			}
		}
		return true;
	}
}
