/*
 * Holds one parsed node of an HTML unit: a type code, its text value, its start and end positions,
 * and an optional explicit field index.
 */
package net.gartania.engine.node;

/**
 * HTML单元解析后的节点：静态HTML(类型0)或标记(4 字段，6 变量，99 NEXT，100 其他)
 */
public class NodeUnit {

	private int type = 0;

	private String value = null;

	private int startPos = 0;

	private int endPos = 0;

	/**
	 * 字段标记F_(n)中指定的字段下标，-1表示未指定
	 */
	private int index = -1;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public int getStartPos() {
		return startPos;
	}

	public void setStartPos(int startPos) {
		this.startPos = startPos;
	}

	public int getEndPos() {
		return endPos;
	}

	public void setEndPos(int endPos) {
		this.endPos = endPos;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/**
	 * 取得字段下标：标记指定了下标时返回该下标，否则返回按顺序计数的下标
	 * @param sequence 当前字段标记在循环单元中的顺序号
	 */
	public int getIndex(int sequence) {
		// Example: with no explicit index, sequence 3 gives 3; after setIndex(0), every sequence
		// gives 0.
		return index == -1 ? sequence : index;
	}
}
