package net.gartania.engine.node.el;

import net.gartania.engine.node.context.Context;

/**
 * A Node interface to go with the SimpleNode implementation.
 */
public interface Node {

	/**
	 * Sets the parent of this node.
	 */
	public void jjtSetParent(Node n);

	public Node jjtGetParent();

	/**
	 * This method tells the node to add its argument to the node's list of
	 * children.
	 */
	public void jjtAddChild(Node n, int i);

	public Node jjtGetChild(int i);

	/**
	 * Return the number of children the node has.
	 */
	public int jjtGetNumChildren();

	public int getType();

	/**
	 * 初始化
	 */
	public Object init(Context context, Object object) throws Exception;

	/**
	 * 条件判断
	 */
	public boolean evaluate(Context context) throws Exception;

	/**
	 * 返回值
	 */
	public Object value(Context context) throws Exception;

	/**
	 * 输出
	 */
	public boolean render(Context context, Object writer, String encoding) throws Exception;

	/**
	 * Executes the node.
	 */
	public Object execute(Object data, Context context) throws Exception;

	public void setInvalid();

	/**
	 * Get the invalid flag of the node.
	 */
	public boolean isInvalid();

}
