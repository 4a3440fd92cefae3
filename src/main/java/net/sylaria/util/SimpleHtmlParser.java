/*
 * Scans HTML text one character at a time with small state machines, without building a full
 * document tree. getElementByTag collects a node for each start tag of one name, and can pair
 * start and end tags through a stack to capture inner HTML; parseElement uses it to return the
 * first element whose name is followed by a space. getTableHtmlNode builds a tree of TABLE, TR and
 * TD nodes, linking parents and children as tags open and close. getHtmlNotIncludeContent keeps
 * only table tags from the markup. Node holds offsets and the raw start-tag text, and parses its
 * attributes only when one is first asked for.
 */
package net.sylaria.util;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Stack;
import java.util.regex.Pattern;

import net.sylaria.common.I_HtmlNode;

public class SimpleHtmlParser {
	
	/**
	 * Tag and attribute names must start with a letter or underscore, then letters, digits,
	 * underscores or dots, so "td" and "a.b" pass while "1x" fails.
	 */
	private final static String IDENTIFIER_PATTERN = "[A-Za-z_][A-Za-z0-9_\\.]*";
	/**
	 * The position in this array is the type that getTableElementType returns: TABLE is 0, TR is 1
	 * and TD is 2, and getOuterHTML tests for 2 to treat a node as a cell.
	 */
	private final static String TABLE_TAG_NAMES[] = new String[] { "TABLE", "TR", "TD" };

	
	/**
	 * Returns null when no match is found, and also when an exception is printed and swallowed.
	 */
	public I_HtmlNode parseElement(String html) {
		I_HtmlNode _node = null;
		char temp = '\0';
		int tabStart = -1;
		try {
			for (int i = 0; i < html.length(); i++) {
				temp = html.charAt(i);
				// Quotes are skipped here but start no quoted mode, so a '<' inside an attribute
				// value still moves tabStart.
				if (temp == '"') {
					continue;
				} else if (temp == '<') {
					tabStart = i;
					continue;
				} else if (tabStart < 0 || temp != ' ' || i <= tabStart) {
					continue;
				}
                    
				String tagName = html.substring(tabStart + 1, i);  
				//判断标签名是否复合规定
				if (Pattern.matches(IDENTIFIER_PATTERN, tagName)) {
					// getElementByTag rescans the whole string from the start, so the node
					// returned is the first tag of that name anywhere in html.
					ArrayList list = getElementByTag(html, tagName, false);
					if (list != null && list.size() > 0) {
						_node = (Node) list.get(0);
						break;//就获取一个
					}
				}
			 }
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return _node;
	}
    
    
    /**
     * State 0 waits for '<', 1 reads a start or end tag name, 2 skips to the '>' that closes a
     * start tag, and 3 reads an end tag name up to '>'. Names are compared without regard to case.
     * With isFixed, each start node is pushed and the next matching end tag pops the innermost
     * one. Without it, endPos is the index of the start tag's own '>'.
     */
    public ArrayList getElementByTag(String sources, String tagName, boolean isFixed) throws Exception{
        char temp = '\0';
        int state = 0;//0:开始结束
        int pointer = 0;
        String _tagName = null;

        Stack stack = new Stack();    
        ArrayList _nodes = new ArrayList();
        boolean isFindQuote = false;//是否已经找到引号
        for (int i = 0; i < sources.length(); i++) {
            temp = sources.charAt(i);
            // CR and LF are ignored, but indexes still point into the original text, so the
            // substrings keep them.
            if (temp == '\r'
               || temp == '\n') {
                continue;
            } else if (temp == '"') {
                if (isFindQuote) {
                    isFindQuote = false;
                } else {
                    isFindQuote = true;
                }
                continue;
            }

            if (isFindQuote) {
                continue;
            }       
            
            switch (state) {
            case 0:
                if (temp == '<') {
                    state = 1;
                    pointer = i + 1;                    
                }
                break;
            case 1://读取开始或者结束标签名
                // A second '<' before the name ends restarts the name, so "<<div>" reads "div".
                if (temp == '<') {//此时没有读到有效的标签
                    pointer = i + 1;
                } else if (temp == ' ' || temp == '>') {
                    _tagName = sources.substring(pointer, i);
                    // Names such as "!DOCTYPE" or a comment opener fail this check and abort the
                    // whole scan.
                    if (!Pattern.matches(IDENTIFIER_PATTERN, _tagName)) //判断标签名是否复合规定
                        throw new Exception("非法的标签名[" + _tagName + "]");                    
                    
                    state = 2;
                    if (temp == '>') {
                        // Stepping back lets state 2 see this same '>' on the next pass, so "<td>"
                        // completes with no attributes.
                        i--;
                    }
                } else if (temp == '/') {
                    state = 3;
                    pointer = i + 1;                    
                }
                break;
            case 2://找寻tag范围
                if (temp == '>') {
                    if (_tagName.equalsIgnoreCase(tagName)) {//找到了匹配的标签
                        Node _node = new Node();
                        _node.startPos = i + 1;
                        _node.tagName = _tagName;
                        _node.nodeTypeValue = getCommonType(_tagName);
                        // pointer - 1 is the '<', so tagHtml is the full start tag, for example
                        // "<td class=x>", and startPos is the first index after it.
                        _node.tagHtml = sources.substring(pointer - 1, i + 1);                        
                        pointer = i + 1;

                        if (isFixed) {
                            stack.push(_node);
                        } else {
                            _node.endPos = i;
                        }

                        _nodes.add(_node);
                        
                    } 
                    state = 0;
                }
                break;
            case 3://搜索结束标签
                if (temp == '>') {
                    state = 0;
                    _tagName = sources.substring(pointer, i);
                    if (_tagName.equalsIgnoreCase(tagName)) {
                        if (isFixed) {
                            if (stack.isEmpty())
                                throw new Exception("[" + tagName + "]匹配错误");

                            Node elNode = (Node) stack.pop();
                            if (elNode != null) {
                                // For an end tag with its '>' at i, i minus the name length minus
                                // 2 is the end tag's '<'. In "<li>ab</li>", i is 10, so endPos is
                                // 6 and innerHtml is substring(4, 6), which is "ab".
                                elNode.endPos = i - _tagName.length() - 2;//</li>
                                // When the element is empty the two offsets are equal, and
                                // innerHtml stays null.
                                if (elNode.endPos > elNode.startPos) {
                                    elNode.innerHtml = sources.substring(elNode.startPos, elNode.endPos);
                                }
                                elNode.endPos = i;                                
                            }
                        }
                    }  
                    pointer = i + 1;
                }
                break;
            default:
                break;
            }
        }
  
        // Any start tag left unpopped can only occur with isFixed, and it fails the whole call.
        if (!stack.isEmpty()) {
            throw new Exception("[" + tagName + "]匹配错误");
        }
        
        return _nodes;
    }

	
    /**
     * 去掉html中非table、tr、td标签的内容，只保留这三种标签
     * 文本中含有分割符号时追加分割符号，最后按分割符号拆分
     * @param sources
     * @param delimiter 分割符号，html中不可能出现的内容
     * @return
     * @throws Exception
     */
	public String[] getHtmlNotIncludeContent(String sources, String delimiter) throws Exception{
		char temp = '\0';
		int state = 0;
		int pointer = 0;
		boolean isFindQuote = false;//是否已经找到引号
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sources.length(); i++) {
			temp = sources.charAt(i);
			if (temp == '\r'
					|| temp == '\n') {
				continue;
			} else if (temp == '"') {
				if (isFindQuote) {
					isFindQuote = false;
				}
				continue;
			}
			if (isFindQuote) 
				continue;
			// State 0 is outside a tag, and state 1 is reading a tag that starts at pointer.
			switch(state) {
			case 0://未找到<或者>，读取文本内容
				if (temp == '<') {
					state = 1;//读到html标签开始
					// Text between tags is never copied. If it held the delimiter, the delimiter
					// alone is appended, so the final split breaks the kept markup at that spot.
					String tempText = sources.substring(pointer, i);
					if (tempText.indexOf(delimiter) != -1) {
						buf.append(delimiter);
					}

					pointer = i;

				} else if (temp == '>') {
					String s = sources.substring(pointer, i + 1).toLowerCase().toLowerCase();
					// In text state pointer sits just after the previous '>', so this span starts
					// with text, not with '<'.
					if (s.charAt(0) == '/') {//尾部
						if (s.startsWith("</td") 
								|| s.startsWith("</tr")
								|| s.startsWith("</table")) {
							if (s.startsWith("</td>")) 
								buf.append(" ");
							buf.append(sources.substring(pointer, i + 1));               
							if (s.startsWith("</td>"))
							;
						}
					} else {
						if (s.startsWith("<td") 
								|| s.startsWith("<tr")
								|| s.startsWith("<table")) {
							buf.append(sources.substring(pointer, i + 1));
						}
					}
					pointer = i + 1;
				}
				break;
			case 1://读取的tag名称
				if (temp == '>') {
					// Here s starts at '<', so its second character shows whether this is an end
					// tag.
					String s = sources.substring(pointer, i + 1).toLowerCase();
					if (s.charAt(1) == '/') {//尾部
						if (s.startsWith("</td") 
								|| s.startsWith("</tr")
								|| s.startsWith("</table")) {
							buf.append(sources.substring(pointer, i + 1));
						}
					} else {
						// The test is by prefix, so any name starting with td, tr or table, such
						// as "<track>", is kept as well.
						if (s.startsWith("<td") 
								|| s.startsWith("<tr")
								|| s.startsWith("<table")) {
							buf.append(sources.substring(pointer, i + 1));
						}
					}   
					pointer = i + 1;
					state = 0;                    
				} 			
				break;
			}
		}//end for
		// String.split reads delimiter as a regular expression, so characters such as '|' or '.'
		// act as regex syntax.
		return buf.toString().split(delimiter);
	}    


	/**
	 * input、img返回-1（无结束标签），其余返回-2
	 */
	private int getCommonType(String tagName) {
		if (tagName.equalsIgnoreCase("input")
				|| tagName.equalsIgnoreCase("img")) 
			return -1;
		return -2;
	}
	

	/**
	 * 获取html的table格式node
	 * @param sources
	 * @param objMsg
	 * @return
	 * @throws Exception
	 */
	public ArrayList getTableHtmlNode(String sources, String objMsg) throws Exception {    
		// Same scanner as getElementByTag, but it matches only TABLE, TR and TD. preNode is the
		// last start node since the last table end tag. For
		// "<table><tr><td></td><td></td></tr></table>", TR becomes the child of TABLE and the
		// first TD the child of TR. After "</td>" pNode goes back to TR, so the second TD joins TR
		// as a sibling. Only nodes never added as a child, the outer tables, go into the result.
		ArrayList _nodes = new ArrayList();
		int pointer = 0;
		char temp = '\0';
		boolean isFindQuote = false;//是否已经找到引号
		int state = 0;//0:开始结束
		String tagName = null;
		int type = -1;
		Node pNode = null;//父节点
		Node preNode = null;
		Stack stack = new Stack();
		for (int i = 0; i < sources.length(); i++) {
			temp = sources.charAt(i);
			if (temp == '\r'
					|| temp == '\n') {
				continue;
			} else if (temp == '"') {
				if (isFindQuote) {
					isFindQuote = false;
				} else {
					isFindQuote = true;
				}
				continue;
			}

			if (isFindQuote) 
				continue;

			switch (state) {
			case 0:
				if (temp == '<') {
					state = 1;
					pointer = i + 1;                    
				}
				break;
			case 1://读取开始或者结束标签名
				if (temp == '<') {//此时没有读到有效的标签
					pointer = i + 1;
				} else if (temp == ' ' || temp == '>') {
					tagName = sources.substring(pointer, i);
					if (!Pattern.matches(IDENTIFIER_PATTERN, tagName)) //判断标签名是否复合规定
						throw new Exception("非法的标签名[" + tagName + "]");

					state = 2;
					if (temp == '>') {
						i--;
					}
				} else if (temp == '/') {
					state = 3;
					pointer = i + 1;                    
				}
				break;
			case 2://找寻tag范围
				if (temp == '>') {                
					type = getTableElementType(tagName);
					if (type >= 0) {//找到了匹配的标签
						Node _node = new Node();
						_node.startPos = i + 1;
						_node.tagName = tagName;
						_node.nodeTypeValue = type;
						_node.tagHtml = sources.substring(pointer - 1, i + 1);
						pointer = i + 1;

						stack.push(_node);                        
						// A new start tag of the same type as preNode is a sibling and keeps the
						// current parent; a different type nests under preNode.
						if (preNode != null && preNode.nodeTypeValue != type) {//表明不是兄弟节点，是父子节点
							pNode = preNode;
						}
						//设置父子节点关联
						if (pNode != null) {         
							pNode.add(_node);
						}
						if (_node.isTopNode) {
							_nodes.add(_node);
						}  
						preNode = _node;
					} 
					state = 0;
				}
				break;
			case 3://搜索结束标签
				if (temp == '>') {
					state = 0;
					tagName = sources.substring(pointer, i);
					type = getTableElementType(tagName);
					if (type >= 0) {
						// After any table end tag, the next start tag attaches to pNode directly,
						// with no type comparison.
						preNode = null;
						if (stack.isEmpty())
							throw new Exception(objMsg + "表格元素的个数匹配错误");

						Node elNode = (Node) stack.pop();
						// The popped node's parent becomes the parent for whatever opens next.
						pNode = elNode.parentNode;

						if (elNode != null) {
							// endPos stays at the end tag's '<' here, unlike getElementByTag,
							// which moves it on to the '>'.
							elNode.endPos = i - tagName.length() - 2;//</li>
							if (elNode.endPos > elNode.startPos) {
								elNode.innerHtml = sources.substring(elNode.startPos, elNode.endPos);
							}
						}
					}  
					pointer = i + 1;
				}
				break;
			default:
				break;
			}         
		}
		// A nonzero state means a '<' was still waiting for its '>' when the text ran out.
		if (state != 0) {
			throw new Exception(objMsg + "没有闭合的>符号");
		}

		if (!stack.isEmpty()) {
			String name = ((Node)stack.pop()).getTagName();
			System.out.println("stack.size():" + stack.size() + "\r\n" + name);
			throw new Exception(objMsg + "的" + name + "元素的个数匹配错误");
		}
		return _nodes;
	}


	/**
	 * 将tag名称转换成特定的类型枚举值
	 * @param tagName
	 * @return
	 */
	private int getTableElementType(String tagName) {
		int index = -1;
		// Upper-casing makes "td" and "Td" match, and any other name returns -1.
		String _tagName = tagName.toUpperCase();
		for (int i = 0; i < TABLE_TAG_NAMES.length; i++) {
			if (_tagName.equals(TABLE_TAG_NAMES[i])) {
				index = i;
				break;
			}
		}
		return index;
	}    
	

	/**
	 * Holds one scanned element: its offsets within the source, its start-tag text and any table
	 * children.
	 */
	class Node implements I_HtmlNode{
		/**
		 * Index just past the '>' of the start tag.
		 */
		int startPos;
		int endPos;
		String tagName;
		/**
		 * Stays null until initAttributes fills it on the first attribute request.
		 */
		HashMap attrs;
		ArrayList children;
		Node parentNode = null;
		String tagHtml;
		String innerHtml;
		int nodeTypeValue = -1;
		/**
		 * add() clears this flag, and getTableHtmlNode returns only nodes that still have it set.
		 */
		boolean isTopNode = true;
		/**
		 * Caches the text built by the first getOuterHTML call, so later calls return it whatever
		 * method they pass.
		 */
		StringBuffer outerHtml = null;

		public String getTagName() {
			return this.tagName;
		}

		public String getOuterHTML(int method) {
            if (outerHtml == null) {
                outerHtml = new StringBuffer();
                outerHtml.append(this.tagHtml);
                
                // Type -1 comes from getCommonType for input and img, and yields the start tag
                // alone.
                if (this.nodeTypeValue == -1) {//直接返回tag的html
                    return this.tagHtml;
                } else if (this.nodeTypeValue == 2 
                    && method == 1
                    || this.nodeTypeValue == -2) {//td且method为1，或者普通标签：直接输出内部html
                    outerHtml.append(this.innerHtml == null ? "" : this.innerHtml)
                    .append("</")
                    .append(this.tagName)
                    .append(">");
                    return outerHtml.toString();
                } else if (this.children != null) {//循环子节点填充内容
                    for (int i = 0; i < this.children.size(); i++) {
                        I_HtmlNode node = (I_HtmlNode) this.children.get(i);
                        outerHtml.append(node.getOuterHTML(method));
                    }                    
                } else if (this.nodeTypeValue == 2 
                            && this.innerHtml != null 
                            && this.innerHtml.length() > 0) {
                    outerHtml.append(this.innerHtml.trim().equals("") ? "" : "&nbsp;");
                }
                outerHtml.append("</")
                .append(this.tagName)
                .append(">");
            } 
			return outerHtml.toString();			
		}

		public String getInnerHTML() {
			return this.innerHtml;
		}


		/**
		 * 返回属性名的迭代器
		 * @return
		 */
		public Iterator getAttributeNames() {
			try {
				if (this.attrs == null) 
					initAttributes();
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			// Names come back in the order they appear, because initAttributes uses a
			// LinkedHashMap.
			return this.attrs.keySet().iterator();
		}

		/**
		 * 返回属性值
		 * @param name
		 * @return
		 */
		public String getAttribute(String name) {
			String value = null;
			try {
				if (this.attrs == null) 
					initAttributes();
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			if (this.attrs != null && name != null) {
				value = (String) this.attrs.get(name);
			}
			return value;
		}


		/**
		 * States: 0 waits for whitespace, 1 skips spaces up to a name, 2 grows a candidate until
		 * the regex sees a name followed by '=', '>' or whitespace and then another character, 3
		 * cuts out the name, 4 skips spaces after '=', and 5 reads the value. A repeated name
		 * keeps its last value.
		 */
		void initAttributes() throws Exception{
			int state = 0;            
			char temp = '\0';
			if (this.tagHtml == null)
				return;

			int pointer = 0;
			String name = null;
			String value = null;
			boolean isIncQuote = false;//true：本属性值包含双引号
			int tempPos = -1;

			this.attrs = new LinkedHashMap();
			for (int i = 0; i < this.tagHtml.length(); i++) {
				temp = this.tagHtml.charAt(i);
				if (temp == '\r'
						|| temp == '\n') {
					continue;
				}

				switch(state) {
				case 0:
					if (temp == ' '
							|| temp == '\t') {
						state = 1;
						pointer = i + 1;                            
					}
					break;
				case 1:
					if (temp == ' ') {
						pointer = i + 1;
					} else {
						state = 2;
						pointer = i;
					}
					break;
				case 2://读取属性名称
					//匹配\\s*[A-Za-z_][A-Za-z0-9_\\.]*((\\s+\\S)|(\\s*=)|(\\s*>))
					if (!Pattern.matches(
							"\\s*" + IDENTIFIER_PATTERN + "((\\s+\\S)|(\\s*=)|(\\s*>))"
							, this.tagHtml.substring(pointer, i + 1))) {
						continue;
					}   
					state = 3;
					// Stepping back makes state 3 revisit the character that ended the match, for
					// example the '=' in "id=".
					i--;
					break;
				case 3://取出属性名称
					name = this.tagHtml.substring(pointer, i).trim();
					if (!Pattern.matches(IDENTIFIER_PATTERN, name)) //属性名称验证
						throw new Exception("非法的属性名[" + name + "]");                                

					if (temp == '=') {//接下需要获取属性值
						pointer = i + 1;
						state = 4;
					} else {//类似于checked这种没有等号的value
						state = 0;
						// A valueless attribute such as readonly is stored as "$readonly".
						this.attrs.put(name, "$" + name);
						name = null;

						// Going back two positions makes the loop resume on the space before the
						// next name, so in "checked id=x" state 0 sees that space and then reads
						// "id".
						if (i > 2)
							i -= 2;
					}                        
					break;
				case 4:
					if (temp != ' ') {
						isIncQuote = (temp == '"');
						pointer = i + 1;
						// An unquoted value starts at the current character instead of after it.
						if (!isIncQuote) {
							pointer--;
						}   

						state = 5;
					}
					break;
				case 5:
					if (isIncQuote) {
						// The value runs from just after the opening quote to the next quote. Then
						// i jumps to that quote, so id="a b" gives "a b".
						tempPos = this.tagHtml.indexOf("\"", i);//从i开始查找双引号的位置
						if (tempPos != -1)
							value = this.tagHtml.substring(i, tempPos);
						i = tempPos;

						pointer = i;

						isIncQuote = false;

						this.attrs.put(name, value);
						name = null;
						state = 0;

					} else if (temp == ' ' || temp == '>') {
						value = this.tagHtml.substring(pointer, i).trim();                            
						if (temp == ' ')
							i--;

						this.attrs.put(name, value);
						name = null;
						state = 0;
						pointer = i + 1;
					}
					break;
				}
			}

			if (isIncQuote) {//双引号个数不匹配
				new Exception("双引号个数不匹配]");
			}
		}

		
		public int length() {
			return children == null ? 0 : children.size();
		}

		/**
		 * Links the two nodes both ways and drops the child from the top-level list.
		 */
		void add(Node node) {
			if (children == null) 
				children = new ArrayList();
			node.isTopNode = false;
			node.parentNode = this;
			children.add(node);
		}
		
		public int getStartPos() {
			// Subtracting the start tag's length gives the index of '<': "<td>" at 0 has startPos
			// 4, so this returns 0.
			return startPos - tagHtml.length();
			
		}
		
		public int getEndPos() {
			// Gives the index one past endPos, whose meaning depends on which method built the
			// node.
			return endPos + 1;
		}

		public ArrayList getChildren() {
			return children;
		}

	}
	
	/**
	 * Reads a whole text file in 8196-character chunks, then prints the id, name and readonly
	 * attributes of the first INPUT element.
	 */
	public static void main(String[] args) throws Exception{
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char[] _chs = new char[8196];
		
		SimpleHtmlParser shp = new SimpleHtmlParser();
		FileReader r = new FileReader("d:\\1.txt");
        String sources = null;
		while((len = r.read(_chs)) != -1) {
			buf.append(_chs, 0, len);
		}
		r.close();
		
		sources = buf.toString();
		ArrayList list = shp.getElementByTag(sources, "INPUT", false);

		//输出测试                                                                         
        for (int i = 0; i < 1; i++) {
        	 // list.get(0) throws when the file has no INPUT element.
        	 I_HtmlNode node = (I_HtmlNode) list.get(i);
        	System.out.println("id:" + node.getAttribute("id"));
        	System.out.println("name:" + node.getAttribute("name"));
        	System.out.println("readonly:" + node.getAttribute("readonly"));
        }
	}
}
