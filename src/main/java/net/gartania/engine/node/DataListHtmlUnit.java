/*
 * Breaks a data-list template into static HTML pieces and tag nodes, using an index text that
 * gives each tag's start and end position in the content. Boundary lines split the index lines
 * into three sections: tokens before the loop, tokens of the repeated loop body, and tokens after
 * it. setContent must be called before the token getters, and a section that never receives a node
 * leaves its list null. While splitting, the class also rebuilds the loop body's HTML through
 * SimpleHtmlParser and counts NEXT and PAGE tags.
 */
package net.gartania.engine.node;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;
import net.sylaria.util.StringTools;

public class DataListHtmlUnit
		implements I_HtmlUnit {

	private int state;
	private int type;
	private ArrayList firstToken = null;
	private ArrayList loopToken = null;
	private ArrayList lastToken = null;
	private String unitName = null;
	/**
	 * Loop-body HTML with the NEXT markers removed, rebuilt from the parsed table nodes when any
	 * were found, and an empty string when the loop section held no text.
	 */
	private String pureLoopUnit = null;
	/**
	 * Marker generated at the first NEXT tag and written into the collected loop-body text at each
	 * NEXT position.
	 */
	private String boundaryString = null;
	/**
	 * Pieces that SimpleHtmlParser derives from the marked loop-body text, set only when at least
	 * one NEXT tag exists.
	 */
	private String[] pureNextUnit = null;
	/**
	 * Starts at 1 and grows by one for each tag whose value begins with NEXT, so a value above 1
	 * means at least one NEXT tag was seen.
	 */
	private int nextCount = 1; //标识NEXT出现的次数
	private int paginationCount = 0; //标识分页数
	/**
	 * Must match the whole tag value, so F_1(7) and F_1(12) match but F_1(123) does not.
	 */
	private final static String FIELD_EXP = "F_1\\s*\\(\\s*[0-9]{1,2}\\)\\s*";

	/**
	 * 设置分页单元内容
	 * @param content String
	 * @param indexArea String
	 * @throws Exception
	 */
	public void setContent(String content, String indexArea, int state) throws
			Exception {
		// The state is stored even when parsing is skipped, so getState reflects every call.
		this.state = state;
		// 如果单元为静态内容
		if (state == 0 || indexArea == null) {
			return;
		} else {
			splitToken(content, indexArea);
			return;
		}
	}

	public int getPaginationCount() {
		return this.paginationCount;
	}
	
	public int getNextCount() {
		return this.nextCount;
	}
	
	/**
	 * Returns an empty string instead of failing when there are no NEXT pieces or the index is
	 * past the end.
	 */
	public String getPureNextUnit(int index) {
		if(this.pureNextUnit!=null&&this.pureNextUnit.length>=(index+1)) {
			return this.pureNextUnit[index];
		}
		return "";
	}

	public String getPureLoopUnit() {
		return pureLoopUnit;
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
	public ArrayList getFirstToken() {
		return firstToken;
	}

	/**
	 * 取得循环部分的分页数据
	 * @return ArrayList
	 */
	public ArrayList getLoopToken() {
		return loopToken;
	}

	/**
	 * 取得最后一次读取数据
	 * @return ArrayList
	 */
	public ArrayList getLastToken() {
		return lastToken;
	}

	/**
	 * 设置类型
	 * @param type int
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * 取得类型
	 * @return int
	 */
	public int getType() {
		return type;
	}

	/**
	 * Returns the number inside the parentheses when the whole value matches FIELD_EXP, so F_1(12)
	 * gives 12, and any other value gives -1.
	 */
	private int getFieldIndex(String content) {
		int index = -1;
		if (Pattern.matches(FIELD_EXP, content)) {
			int pos1 = content.indexOf("(");
			int pos2 = content.indexOf(")");
			// 取得字段的索引
			index = Integer.parseInt(content.substring(pos1 + 1, pos2));
		}
		return index;
	}

	/**
	 * 分析数据列表解析单元内容
	 * @throws Exception
	 */
	private void splitToken(String content, String indexArea) throws
			Exception {
		// The first index line carries the boundary after the text boundary:, and each later line
		// is either that boundary, which moves on to the next section, or start/end/value for one
		// tag. Content skipped between two tags, or before the first tag, becomes a type 0 static
		// node placed just ahead of that tag.
		StringReader sr = new StringReader(indexArea);
		BufferedReader br = new BufferedReader(sr);
		StringBuffer buf = new StringBuffer();
		String readLine = null;
		String[] temp;
		int index;
		NodeUnit node0;
		NodeUnit node1;
		NodeUnit previousNode = null;
		String boundary = br.readLine();
		int tempPos = -1;
		int tempPos0 = 0;
		int tempPos1 = 0;
		int prePos = 0;

		if (boundary != null) {
			boundary = boundary.substring(boundary.indexOf("boundary:") +
										  "boundary:".length());
		}
		int sequence = 0;
		while ( (readLine = br.readLine()) != null) {
			if (readLine.equals(boundary)) {
				sequence++;
				continue;
			}
			node0 = null;
			node1 = null;
			// The limit of 3 keeps any further slashes inside the tag value, so 12/20/a/b gives
			// the value a/b.
			temp = readLine.split("/", 3);
			tempPos0 = Integer.parseInt(temp[0], 10);
			tempPos1 = Integer.parseInt(temp[1], 10);
			node1 = new NodeUnit();
			node1.setStartPos(tempPos0);
			node1.setType(getType(temp[2]));
			node1.setEndPos(tempPos1);
			node1.setValue(temp[2]);
			// Only field tags get an index, and a value not matching FIELD_EXP leaves the node's
			// default index.
			if(node1.getType()==4) {
				// 取得字段的索引
				index = getFieldIndex(temp[2]);
				if(index!=-1) {
					node1.setIndex(index);
				}
			}

			// 如果有前一节点
			if (previousNode != null) {
				// 如果前面的节点是边标签,开始字符为
				if (previousNode.getEndPos() > previousNode.getStartPos()) {
					// When the previous tag spans several positions, static text starts one after
					// its end, and a zero-width tag gives its end itself. For example, a previous
					// tag 10/20 and this tag at 30 give substring(21, 30).
					prePos = previousNode.getEndPos() + 1;
				} else {
					prePos = previousNode.getEndPos();
				}
				// 两节点中间有静态HTML内容
				if (prePos < tempPos0) {
					node0 = new NodeUnit();
					node0.setStartPos(prePos);
					node0.setType(0);
					node0.setEndPos(tempPos0 - 1);
					node0.setValue(content.substring(prePos, tempPos0));
				}
				// 设置临时位置
				tempPos = previousNode.getEndPos() + 1;
			} else { // 如果没有前一节点
				if (tempPos0 > 0) {
					node0 = new NodeUnit();
					node0.setStartPos(0);
					node0.setType(0);
					node0.setEndPos(tempPos0 - 1);
					node0.setValue(content.substring(0, tempPos0));
				}
			}
			previousNode = node1;
			if (sequence == 0) {
				if(firstToken==null) {
					firstToken = new ArrayList();
				}
				// 如果有前一FROM界点
				if (node0 != null) {
					// 添加FROM界点
					firstToken.add(node0);
				}
				// 加入FROM节点
				if (node1 != null) {
					firstToken.add(node1);
				}
			} else if (sequence == 1) {
				if(loopToken==null) {
					loopToken = new ArrayList();
				}
				// 如果有前一FROM界点
				if (node0 != null) {
					// Text before loopStart still lies outside the loop, so it goes to the first
					// section rather than the loop body.
					if (temp[2].equals("loopStart")) {
						if(firstToken==null) {
							firstToken = new ArrayList();
						}
						firstToken.add(node0);
					} else {
						loopToken.add(node0);
					}
				}
				// 加入FROM节点
				if (node1 != null) {
					// 如果不是loopStart或loopEnd标签
					if (!temp[2].equalsIgnoreCase("loopEnd")&&!temp[2].equalsIgnoreCase("loopStart")) {
						// tempPos stays -1 until a previous tag exists. The text from just after
						// the previous tag up to this tag is collected as loop-body HTML.
						if(tempPos!=-1) {
							buf.append(content.subSequence(tempPos, node1.getStartPos())).append("");
						}
						loopToken.add(node1);
					}
					if(temp[2].equalsIgnoreCase("next")) {
						if(this.boundaryString==null) {
							// The marker is generated once and reused, so every NEXT position in
							// the body carries the same marker.
							this.boundaryString = StringTools.generateBoundary();
						}
						// 如果是分割
						buf.append(this.boundaryString);
					}

					if (temp[2].equalsIgnoreCase("loopEnd")) {
						// Adds the last stretch of body text before loopEnd, which is itself kept
						// out of the loop tokens.
						buf.append(content.subSequence(tempPos, node1.getStartPos())).append("");
					}
				}
			} else if (sequence == 2) {
				if(lastToken==null) {
					lastToken = new ArrayList();
				}
				// 如果有前一LAST界点
				if (node0 != null) {
					// 添加LAST界点
					lastToken.add(node0);
				}
				// 加入LAST节点
				if (node1 != null) {
					lastToken.add(node1);
				}
			}
		}
		sr.close();
		// 内容非空
		if (buf.length() > 0) {
			// 取得循环行的HTML内容
			String _s = buf.toString();
			SimpleHtmlParser shp = new SimpleHtmlParser();
			ArrayList list = null;
			String objMsg = null;
			if(this.type==1) {
				// Labels the unit for the parser as a data list for type 1 or a variable-length
				// edit for type 3, and other types pass null.
				objMsg = new StringBuffer("数据列表单元[ID:").append(this.id).append("]").toString();
			} else if(this.type==3) {
				objMsg = new StringBuffer("不定长数据编辑[ID:").append(this.id).append("]").toString();
			}
			if(this.boundaryString!=null) {
				// The markers are stripped before parsing so that only the HTML itself is checked.
				list = shp.getTableHtmlNode(_s.replaceAll(this.boundaryString, ""), objMsg);
			} else {
				list = shp.getTableHtmlNode(_s, objMsg);
			}
			//提取内容并格式化
			if(list.size()>0) {
				// When the parser returns nodes, the loop HTML is rebuilt from their outer HTML,
				// and otherwise the raw collected text is kept with its markers.
				buf = new StringBuffer();
				I_HtmlNode node;
				for(int i=0;i<list.size();i++) {
					node = (I_HtmlNode)list.get(i);
					buf.append(node.getOuterHTML(0));
				}
			}
			this.pureLoopUnit = buf.toString();
			if(this.nextCount>1&&this.boundaryString!=null) {
				// The unstripped text is used here so that the markers can separate the NEXT
				// pieces.
				this.pureNextUnit = shp.getHtmlNotIncludeContent(_s, this.boundaryString);
			}
		}
		// 如果最后一个节点不为空
		if (previousNode != null) {
			// 如果前面的节点是边标签,开始字符为
			if (previousNode.getEndPos() > previousNode.getStartPos()) {
				prePos = previousNode.getEndPos() + 1;
			} else {
				prePos = previousNode.getEndPos();
			}
			tempPos0 = content.length();
			// 两节点中间有静态HTML内容
			if (prePos < tempPos0) {
				// Content after the last tag goes to the last section, and the node runs from one
				// past that tag's end to the content length.
				if(lastToken==null) {
					lastToken = new ArrayList();
				}
				node0 = new NodeUnit();
				prePos = previousNode.getEndPos() + 1;
				// 设置开始位置
				node0.setStartPos(prePos);
				node0.setType(0);
				node0.setEndPos(tempPos0);
				node0.setValue(content.substring(prePos, tempPos0));
				lastToken.add(node0);
			}
		}
		// Callers get an empty string rather than null when no loop text was collected.
		if(this.pureLoopUnit==null) {
			this.pureLoopUnit = "";
		}
	}

	/**
	 * Maps a tag value to a node type by its case-insensitive prefix: F_ gives 4, NEXT gives 99,
	 * V_ gives 6, and PAGE or anything else gives 100. NEXT and PAGE also raise their counters,
	 * once for each index line that is parsed.
	 */
	private int getType(String _value) {
		int _type = -2;
		String value = _value.toUpperCase();
		if(value.startsWith("F_")) {
			_type = 4;
		} else if(value.startsWith("NEXT")) {
			_type = 99;
			this.nextCount++; //记录NEXT个数
		} else if(value.startsWith("V_")) {
			_type = 6;
		} else if(value.startsWith("PAGE")) {
			_type = 100;
			this.paginationCount++;
		} else { //全部认定为无效标签
			_type = 100;
		}
		return _type;
	}

	/**
	 * Within this class it is used only to label parser messages for types 1 and 3.
	 */
	private int id = -1;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return this.id;
	}
}
