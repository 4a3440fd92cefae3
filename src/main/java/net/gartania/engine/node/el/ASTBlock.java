/*
 * Block node of the parsed tree that only passes both constructor forms on to SimpleNode.
 */
package net.gartania.engine.node.el;

import net.gartania.engine.node.Parser;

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
}
