/*
 * Splits a pagination template unit into an ordered list of NodeUnit tokens, alternating static
 * HTML pieces (type 0) with dynamic pieces (type 100). setContent takes one string in which an
 * index of "start/end/value" lines is separated from the page text by a blank line, and splitToken
 * walks that index to cut the text. Callers read the result through getToken after setContent, and
 * each call appends to the same list.
 */
package net.gartania.engine.node;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.StringReader;
import java.util.ArrayList;

public class PaginationHtmlUnit implements I_HtmlUnit{

	private int state;
	private int type;
	private ArrayList tokens = new ArrayList();
	private String unitName = null;
/**
	 * 设置分页单元内容
	 * @param content String
	 * @param indexArea String
	 * @throws Exception
	 */
	public void setContent(String content, String indexArea, int state) throws
			Exception {
		String _content = "";
		String _indexArea = "";
		int pos = -1;

		this.state = state;
		// 如果单元为静态内容
		if (state == 0 || indexArea == null) {
			return;
		} else {

			// Only the first CRLF CRLF separates index from text; without one both stay empty and
			// splitToken adds nothing.
			pos = indexArea.indexOf("\r\n\r\n");
			if (pos != -1) {
				_indexArea = indexArea.substring(0, pos);
				_content = indexArea.substring(pos + 4);
			}
			splitToken(_content, _indexArea);
			return;
		}
	}

	/**
	 * 设置分页单元名称
	 * @param unitName String
	 */
	public void setUnitName(String unitName) {
		this.unitName = unitName;
	}

	/**
	 * 取得分页单元名称
	 * @return String
	 */
	public String getUnitName() {
		return unitName;
	}

	/**
	 * 取得状态
	 * @return int
	 */
	public int getState() {
		return state;
	}

	/**
	 * 取得第一次需要读取的分页数据
	 * @return ArrayList
	 */
	public ArrayList getToken() {
		return tokens;
	}

	/**
	 * 设置类型
	 * @param type int
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 取得Cycle类型
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * 分析分页解析单元内容
	 * @throws Exception
	 */
	private void splitToken(String content, String indexArea) throws
			Exception {
		StringReader sr = new StringReader(indexArea);
		BufferedReader br = new BufferedReader(sr);
		String readLine = null;
		String[] temp = null;
		NodeUnit node0 = null;
		NodeUnit node1 = null;
		NodeUnit previousNode = null;
		int tempPos = -1;
		int tempPos0 = 0;
		int tempPos1 = 0;
		int prePos = 0;

		while ( (readLine = br.readLine()) != null) {
			node0 = null;
			node1 = null;
			// 加入FROM节点
			temp = readLine.split("/", 3);
			tempPos0 = Integer.parseInt(temp[0], 10);
			tempPos1 = Integer.parseInt(temp[1], 10);
			node1 = new NodeUnit();
			node1.setStartPos(tempPos0);
			node1.setType(100);
			node1.setEndPos(tempPos1);
			node1.setValue(temp[2]);

			// 如果有前一节点
			if (previousNode != null) {
			    prePos = previousNode.getEndPos();
                // 两节点中间有静态HTML内容
                if (prePos < tempPos0) {
                    node0 = new NodeUnit();
                    node0.setStartPos(prePos);
                    node0.setType(0);
                    node0.setEndPos(tempPos0 - 1);
                    node0.setValue(content.substring(prePos, tempPos0));
                    tokens.add(node0);
                }
				// 设置临时位置
				tempPos = previousNode.getEndPos() + 1;
			} else { // 如果没有前一节点
				// Leading static text exists only when the first dynamic piece starts after
				// position 0.
				if (tempPos0 > 0) {
					node0 = new NodeUnit();
					node0.setStartPos(0);
					node0.setType(0);
					node0.setEndPos(tempPos0 - 1);
					node0.setValue(content.substring(0, tempPos0));
					tokens.add(node0);
				}
			}
			tokens.add(node1);
			previousNode = node1;
		}
		sr.close();

		// 如果最后一个节点不为空
		if (previousNode != null) {
            prePos = previousNode.getEndPos();
			tempPos0 = content.length();
			// 两节点中间有静态HTML内容
			if (tempPos0 >= tempPos0) {
				node0 = new NodeUnit();
				// 设置开始位置
				node0.setStartPos(prePos);
				node0.setEndPos(tempPos0);
				node0.setType(0);
				node0.setValue(content.substring(prePos, tempPos0));
				tokens.add(node0);
			}
		}
	}

	/**
	 * Reads the whole file in chunks, then rebuilds the page by printing static values raw and
	 * dynamic values wrapped in <% %>.
	 */
	private static void testParse() throws Exception {
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char[] _chs = new char[8196];
		PaginationHtmlUnit phu = new PaginationHtmlUnit();
		FileReader r = new FileReader("d:\\1.txt");
		String sources = null;
		NodeUnit node;

		while ( (len = r.read(_chs)) != -1) {
			buf.append(_chs, 0, len);
		}
		r.close();
		sources = buf.toString();
		phu.setContent(null, sources, 1);
		ArrayList list = phu.getToken();
		for (int i = 0; i < list.size(); i++) {
			node = (NodeUnit) list.get(i);
			if (node.getType() == 0) {
				System.out.print(node.getValue());
			} else {
				System.out.print(new StringBuffer("<%").append(node.getValue()).append("%>").toString());
			}
		}
	}

	public static void main(String[] args) throws Exception {
		PaginationHtmlUnit.testParse();
	}

	/**
	 * Stays -1 until setId is called.
	 */
	private int id = -1;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
}
