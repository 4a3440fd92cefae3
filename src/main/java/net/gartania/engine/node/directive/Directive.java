/*
 * Base for template directives: subclasses give a name, a type from DirectiveConstants and a
 * render step over the context, an output target and the parse node. The init method is an empty
 * default hook, and the stored line and column locate the directive in the template.
 */
package net.gartania.engine.node.directive;

import java.io.OutputStream;
import java.io.Writer;

import net.gartania.engine.node.context.Context;
import net.gartania.engine.node.el.Node;
import net.sylaria.util.Configuration;

/**
 * Directives实体抽象类
 */
public abstract class Directive implements DirectiveConstants, Cloneable {

	/**
	 * Read once when the class loads and shared by every directive; write uses it to encode text
	 * for stream output.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();
	private int line = 0;
	private int column = 0;

	/**
	 * 命令标识
	 */
	public abstract String getName();

	public abstract int getType();

	/**
	 * 初始化
	 */
	public void init(Context context, Node node) throws Exception {

	}

	/**
	 * 设置命令所在的行、列位置
	 */
	public void setLocation(int l, int c) {
		line = l;
		column = c;
	}

	public int getLine() {
		return line;
	}

	public int getColumn() {
		return column;
	}

	/**
	 * 命令动作
	 */
	public abstract boolean render(Context context, Object writer, Node node) throws Exception;

	/**
	 * 写入
	 */
	protected static final void write(Object writer, String data) throws Exception {
		// Any target that is not an OutputStream is cast to Writer.
		if (writer instanceof OutputStream) {
			((OutputStream) writer).write(data.getBytes(saveEncoding));
		} else {
			((Writer) writer).write(data);
		}
	}

}
