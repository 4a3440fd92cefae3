/*
 * Subclasses parse text from a Reader into a SimpleNode and return a Token by its index.
 */
package net.gartania.engine.node;

import java.io.Reader;

import net.gartania.engine.node.el.SimpleNode;

/**
 * 解析器
 */
public abstract class Parser {
	
	public abstract SimpleNode parse( final Reader reader ) throws Exception;
	
	public abstract Token getToken(int index);

}
