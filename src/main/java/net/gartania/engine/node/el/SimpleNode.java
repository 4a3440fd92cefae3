/*
 * Base node of the expression and template tree. It holds a parent link and an array of child
 * slots, and by default passes init and render down to every non-null child in slot order.
 * Subclasses override evaluate, value or render, and use the write helpers and numeric converters
 * defined here.
 */
package net.gartania.engine.node.el;

import java.io.OutputStream;
import java.io.Writer;
import java.math.BigDecimal;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;

/**
 * 所有语法节点的基类
 */
public class SimpleNode implements Node {

	protected Node parent;

	protected Node[] children;

	protected int id;

	protected Parser parser;

	private boolean invalid = false;

	public SimpleNode(int id) {
		this.id = id;
	}

	public SimpleNode(Parser p, int id) {
		this(id);
		parser = p;
	}

	public void jjtSetParent(Node n) {
		parent = n;
	}

	public Node jjtGetParent() {
		return parent;
	}

	/**
	 * 在指定位置设置子节点(子节点可以为空)
	 */
	public void jjtAddChild(Node n, int i) {
		// The array grows to exactly i+1, so adding at index 3 to an empty node gives length 4
		// with slots 0 to 2 null; init and render skip such nulls.
		if (children == null) {
			children = new Node[i + 1];
		} else if (i >= children.length) {
			Node c[] = new Node[i + 1];
			System.arraycopy(children, 0, c, 0, children.length);
			children = c;
		}
		children[i] = n;
		if (n != null) {
			n.jjtSetParent(this);
		}
	}

	/**
	 * 在最后追加子节点
	 */
	public void jjtAddChild(Node n) {
		// Appends after the last slot, and null slots count, since the count is the array length.
		jjtAddChild(n, jjtGetNumChildren());
	}

	/**
	 * 在指定位置插入子节点，其后的子节点依次后移
	 */
	public void insert(Node n, int index) {
		// Shifts later slots right by one, so inserting X at 1 into [A,B,C] gives [A,X,B,C]; index
		// must lie in 0..len.
		int len = jjtGetNumChildren();
		Node c[] = new Node[len + 1];
		if (len > 0) {
			System.arraycopy(children, 0, c, 0, index);
			System.arraycopy(children, index, c, index + 1, len - index);
		}
		c[index] = n;
		children = c;
		if (n != null) {
			n.jjtSetParent(this);
		}
	}

	/**
	 * Throws if no child has been added yet, because the array is then null.
	 */
	public Node jjtGetChild(int i) {
		return children[i];
	}

	public int jjtGetNumChildren() {
		return (children == null) ? 0 : children.length;
	}

	public int getType() {
		return id;
	}

	public Object init(Context context, Object data) throws Exception {
		int count = jjtGetNumChildren();
		for (int i = 0; i < count; i++) {
			if (children[i] != null) {
				children[i].init(context, data);
			}
		}
		return data;
	}

	public boolean evaluate(Context context) throws Exception {
		return false;
	}

	public Object value(Context context) throws Exception {
		return null;
	}

	/**
	 * 依次输出所有子节点
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception {
		int count = jjtGetNumChildren();
		for (int i = 0; i < count; i++) {
			if (children[i] != null) {
				children[i].render(context, writer, encoding);
			}
		}
		return true;
	}

	public Object execute(Object data, Context context) throws Exception {
		return null;
	}

	/**
	 * Sets the flag once; nothing in this class clears it.
	 */
	public void setInvalid() {
		invalid = true;
	}

	public boolean isInvalid() {
		return invalid;
	}

	/**
	 * 输出字符串，writer为java.io.Writer或java.io.OutputStream(按encoding编码)
	 */
	protected void write(Object writer, String s, String encoding) throws Exception {
		// Strings go to an OutputStream as bytes in the given encoding; any other writer is cast
		// to Writer and gets the string unchanged.
		if (writer instanceof OutputStream) {
			((OutputStream) writer).write(s.getBytes(encoding));
		} else {
			((Writer) writer).write(s);
		}
	}

	/**
	 * 输出字节内容，writer为java.io.Writer时按encoding解码
	 */
	protected void write(Object writer, byte[] b, String encoding) throws Exception {
		if (writer instanceof OutputStream) {
			((OutputStream) writer).write(b);
		} else {
			((Writer) writer).write(new String(b, encoding));
		}
	}

	protected double getDoubleValue(Object o) {
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		// Non-numbers are parsed from trimmed text, so " 3.5 " gives 3.5; text that is not a
		// number throws NumberFormatException.
		return Double.parseDouble(String.valueOf(o).trim());
	}

	protected BigDecimal getBigDecimalValue(Object o) {
		if (o instanceof BigDecimal) {
			return (BigDecimal) o;
		}
		// Integral types convert exactly through their long value.
		if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
			return BigDecimal.valueOf(((Number) o).longValue());
		}
		if (o instanceof Number) {
			// Other numbers go through their string form, so the double 0.1 becomes 0.1 rather
			// than its full binary expansion.
			return new BigDecimal(String.valueOf(o));
		}
		return new BigDecimal(String.valueOf(o).trim());
	}
}
