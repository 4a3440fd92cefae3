/*
 * Splits an HTML template unit into custom tokens and reports where they sit around a single loop.
 * getTargetContent drives the work: findLoopUnit walks the source once, classifies each delimited
 * token through getTokenType, and files it into the before, inside or after list relative to the
 * loop start and end markers. When the loop body holds no tokens, findFieldByTd marks each closing
 * td cell instead. The lists and markers are instance state that these scans fill and never clear,
 * so content must be set first and each instance scanned only once. The result is a text block of
 * start/end/name lines separated by a generated boundary.
 */
package net.zalrovia.templatedefine.compile;

import java.util.ArrayList;
import java.util.regex.Pattern;

import net.sylaria.util.StringTools;

/**
 * 此类用于对html单元进行词法分析
 * 断出需要的token
 * 
 *
 */
public class HtmlDataListUnitScan implements I_HtmlUnitScan {
	
	/**
	 * 循环开始标记
	 */
	private static final String strLoopStart = "DO WHILE";
	
	/**
	 * 循环结束标记
	 */
	private static final String strLoopEnd = "LOOP";
	
	/**
	 * 需要分析的源代码
	 */
	private String oriContent;
	
	/**
	 * Token保存列表
	 * 用于存储循环单元内的成员
	 */
	private ArrayList tokenList = new ArrayList();
	
	/**
	 * 存储循环单元之前的Token
	 */
	private ArrayList tokenBeforeLoop = new ArrayList();
	
	/**
	 * 存储循环单元之后的Token
	 */
	private ArrayList tokenAfterLoop = new ArrayList();
	
	/**
	 * 用于存储循环单元开始标记的位置
	 */
	private Token loopStart = null;
	
	/**
	 * 用于存储循环单元结束标记的位置
	 */
	private Token loopEnd = null;
	
	//统计变量匹配正则表达式
	private static final String REG_COUNT_VARIABLE = "\\s*" + "V_count" + "\\(" + "\\s*\\d+\\s*" + "\\)" + "\\s*";
	
	//单元类型
	private int type;
	
	/**
	 * Token结构
	 * 
	 *
	 */
	class Token {
		
		/**
		 * 此Token的开始位置
		 */
		int startPos;
		
		/**
		 * 此Token的结束位置
		 */
		int endPos;
		
		/**
		 * Token的名称
		 */
		String name;
		
		/**
		 * Token的类型
		 */
		int tokenType;
	}

	/**
	 * Stores the source only; nothing is scanned until getTargetContent runs.
	 */
	public void setContent(String content) {
		this.oriContent = content;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * Builds the output in this order: a "boundary:" header, the tokens before the loop, a
	 * boundary line, the loop start marker, the inner tokens, the loop end marker, another
	 * boundary line, and the tokens after the loop. Each token is written as startPos/endPos/name
	 * ending in CRLF. A second call on the same instance throws from findLoopUnit, because loopEnd
	 * is already set when the loop start is met again.
	 */
	public String getTargetContent() throws Exception{
		StringBuffer buf = new StringBuffer();
		String boundary = StringTools.generateBoundary();//用于分割段
		Token temp = null;
		
		if (oriContent == null || oriContent.equals("")) {
			throw new Exception("\u5185\u5bb9\u4e3a\u7a7a");
		}
		
		//找出循环语句，并将其边界标记增加进去
		findLoopUnit();
		
		// td cells are used as fields only when no custom token sits inside the loop.
		if (tokenList.size() == 0) {
			findFieldByTd();
		}
		
		buf.append("boundary:").append(boundary).append("\r\n");
		//循环之前
		for (int i = 0; i < tokenBeforeLoop.size(); i ++) {
			temp = (Token)tokenBeforeLoop.get(i);
			
			// Variables of the form V_count(n) are renamed to V_count_n, so "V_count( 3 )" becomes
			// "V_count_3". Only type 6 tokens qualify, so F_TD marks, whose type stays 0, keep
			// their name.
			if (temp.tokenType == 6 && Pattern.matches(REG_COUNT_VARIABLE, temp.name)) {
				int _p1 = temp.name.indexOf("(");
				if (_p1 == -1) {
					throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
				}
				
				int _p2 = temp.name.indexOf(")", _p1);
				if (_p2 == -1) {
					throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7)");
				}
				
				temp.name = new StringBuffer("V_count_").append(temp.name.substring(_p1 + 1, _p2).trim()).toString();
			}
			
			buf.append(temp.startPos).append("/").append(temp.endPos).append("/").append(temp.name).append("\r\n");
		}

		//循环开始标记
		buf.append(boundary);
		buf.append("\r\n");
		// loopStart is non-null here because findLoopUnit throws when either marker is absent.
		buf.append(loopStart.startPos).append("/").append(loopStart.endPos).append("/").append(loopStart.name).append("\r\n");
		
		//循环内部
		for (int i = 0; i < tokenList.size(); i ++) {
			temp = (Token)tokenList.get(i);
			
			// Same rename as for the tokens before the loop.
			if (temp.tokenType == 6 && Pattern.matches(REG_COUNT_VARIABLE, temp.name)) {
				int _p1 = temp.name.indexOf("(");
				if (_p1 == -1) {
					throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
				}
				
				int _p2 = temp.name.indexOf(")", _p1);
				if (_p2 == -1) {
					throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7)");
				}
				
				temp.name = new StringBuffer("V_count_").append(temp.name.substring(_p1 + 1, _p2).trim()).toString();
			}
			
			buf.append(temp.startPos).append("/").append(temp.endPos).append("/").append(temp.name).append("\r\n");
		}
		
		//循环结束标记
		buf.append(loopEnd.startPos).append("/").append(loopEnd.endPos).append("/").append(loopEnd.name).append("\r\n");
		
		//循环之后
		buf.append(boundary);
		buf.append("\r\n");
		for (int i = 0; i < tokenAfterLoop.size(); i ++) {
			temp = (Token)tokenAfterLoop.get(i);
			
			if (temp.tokenType == 6 && Pattern.matches(REG_COUNT_VARIABLE, temp.name)) {
				int _p1 = temp.name.indexOf("(");
				if (_p1 == -1) {
					throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
				}
				
				int _p2 = temp.name.indexOf(")", _p1);
				if (_p2 == -1) {
					throw new Exception("\u7edf\u8ba1\u53d8\u91cf\u5b9a\u4e49\u7f3a\u5c11\u7b26\u53f7(");
				}
				
				temp.name = new StringBuffer("V_count_").append(temp.name.substring(_p1 + 1, _p2).trim()).toString();
			}
			
			buf.append(temp.startPos).append("/").append(temp.endPos).append("/").append(temp.name).append("\r\n");
		}
		
		return buf.toString();
	}
	
	/**
	 * Returns the live inner list, not a copy; it is filled only after getTargetContent has run.
	 */
	public ArrayList getToken() {
		return this.tokenList;
	}
	
	/**
	 * 对循环单元为TD定义形式进行分析
	 * 
	 * @throws Exception
	 */
	private void findFieldByTd() throws Exception{
		// Scans only the text strictly between the two loop markers, lowercased so that <TD also
		// matches; startOffset maps these indexes back into oriContent.
		String strLoopUnit = this.oriContent.substring(loopStart.endPos + 1, loopEnd.startPos).toLowerCase();
		int pointer = 0;
		char temp = 0;
		int startOffset = loopStart.endPos + 1;
		boolean isFindTd = false;
		boolean isFindQuote = false;
		
		for (int i = 0; i < strLoopUnit.length(); i ++) {
			temp = strLoopUnit.charAt(i);
			
			//不在引号内时，遇到回车换行符则重置匹配起点
			if (!isFindQuote) {
				if (temp == '\r' || temp == '\n') {
					// pointer is the start of the window that the patterns are matched against;
					// moving it past a line break keeps every match within one line.
					pointer = i + 1;
					continue;
				}
			}
			
			if (temp == '"') {
				if (isFindQuote) {
					isFindQuote = false;
				}
				
				pointer = i;
				continue;
			}
			
			// Because the window runs from pointer, a <td or </td> is recognised as soon as its
			// last character is read; pointer then moves so the same text is not matched again.
			if (Pattern.matches(".*<td", strLoopUnit.substring(pointer, i + 1))) {
				isFindTd = true;
				pointer = i;
				continue;
			}
			
			//找到</td>
			if (Pattern.matches(".*</td>", strLoopUnit.substring(pointer, i + 1))) {
				if (!isFindTd) {
					throw new Exception("&lt;/td&gt;\u5355\u5143\u683c\u987a\u5e8f\u9519\u8bef");
				}
				
				Token mark = new Token();
				// i is at the '>' of "</td>", so i - 4 is its '<'. For example, a body
				// "<td>a</td>" starting at offset 20 puts '>' at i = 9 and the mark at 20 + 9 - 4
				// = 25. Start and end are the same point.
				mark.startPos = startOffset + i - 4;
				mark.endPos = startOffset + i - 4;
				mark.name = "F_TD";
				tokenList.add(mark);

				isFindTd = false;
				pointer = i;
			}
		}

		
		if (isFindQuote) {
			//找到了引号
			throw new Exception("\u5faa\u73af\u5355\u5143\u4e2d\u7684\u53cc\u5f15\u53f7\u4e2a\u6570\u4e0d\u5339\u914d");
		}
		
		// A cell that is opened but never closed is rejected.
		if (isFindTd) {
			throw new Exception("<td\u548c</td>\u4e2a\u6570\u4e0d\u5339\u914d");
		}
	}
	
	/**
	 * 找出循环单元
	 * 找到循环开始和结束标记
	 * 
	 * @throws Exception
	 */
	private void findLoopUnit() throws Exception {
		// pointer starts the window matched against the start and end delimiter patterns;
		// prePointer remembers where the current token begins.
		int pointer = 0;
		int prePointer = 0;
		int lineNumber = 1;
		int columnNumber = 1;
		char temp = 0;
		int tokenType = -1;
		boolean isFindToken = false;
		
		for (int i = 0; i < oriContent.length(); i ++) {
			temp = oriContent.charAt(i);
			if (temp == '\r') {
				lineNumber ++;
				columnNumber = 1;
				
				pointer = i + 1;
				continue;
			}

			if (temp == '\n') {
				pointer = i + 1;
				
				// A CRLF pair counts as one line: the CR has already advanced the count, so an LF
				// advances it only when it stands alone.
				if (i == 0 || oriContent.charAt(i - 1) != '\r') {
					lineNumber ++;
					columnNumber = 1;
				}
				continue;
			}
			
			columnNumber ++;
			//判断是否是起始标记
			if (Pattern.matches(I_HtmlUnitScan.REGEXP_CUSTOM_START_TOKEN, oriContent.substring(pointer, i + 1))) {
				if (isFindToken)
					throw new Exception(new StringBuffer("\u7b2c").append(lineNumber).append("\u884c\uff0c\u7b2c")
						.append(columnNumber).append("\u5b57\u7b26: \u5b9a\u4e49\u6807\u8bb0<%").append("\u5305\u542b\u9519\u8bef").toString());
				
				isFindToken = true;
				pointer = i;
				// prePointer, one before the end of the start match, becomes the token's startPos.
				prePointer = i - 1;
				continue;
			}
			
			//判断是否是结束标记
			if (Pattern.matches(I_HtmlUnitScan.REGEXP_CUSTOM_END_TOKEN, oriContent.substring(pointer, i + 1))) {
				if (!isFindToken) {
					System.out.println(oriContent.substring(0, i + 1));
					throw new Exception(new StringBuffer("\u7b2c").append(lineNumber).append("\u884c\uff0c\u7b2c")
						.append(columnNumber).append("\u5b57\u7b26: \u5b9a\u4e49\u6807\u8bb0%>\u6ca1\u6709\u5339\u914d\u7684<%\u6807\u8bb0").toString());
				}
				
				//找到
				isFindToken = false;
				// The token text drops the character at pointer and the last two characters of the
				// window, and it is classified from what remains.
				String _token = oriContent.substring(pointer + 1, i - 1);
				tokenType = getTokenType(_token);
				Token mark = new Token();
				mark.tokenType = tokenType;
				mark.startPos = prePointer;
				mark.endPos = i;
				mark.name = _token.trim();
				
				// A loop start that appears after a loop end is rejected as a duplicate.
				if (tokenType == 0) {
					if (loopEnd != null) {
						throw new Exception(new StringBuffer("\u7b2c").append(lineNumber).append("\u884c\uff0c\u7b2c").append(columnNumber)
								.append("\u91cd\u590d\u5b9a\u4e49\u7684\u5faa\u73af\u6807\u8bb0").toString());
					}
					mark.name = "loopStart";
					loopStart = mark;
					
				} else if (tokenType == 1) {
					if (loopStart == null) {
						throw new Exception(new StringBuffer("\u7b2c").append(lineNumber).append("\u884c\uff0c\u7b2c")
							.append(columnNumber).append("\u5b57\u7b26: \u5faa\u73af\u6807\u8bb0<%End Do%>\u5728<%Do While%>\u4e4b\u524d").toString());
					}
					
					if (loopEnd != null) {
						throw new Exception(new StringBuffer("\u7b2c").append(lineNumber).append("\u884c\uff0c\u7b2c").append(columnNumber)
								.append("\u91cd\u590d\u5b9a\u4e49\u7684\u5faa\u73af\u6807\u8bb0").toString());
					}
					loopEnd = mark;
					mark.name = "loopEnd";
				} else if (loopEnd != null) {
					tokenAfterLoop.add(mark);
				} else if (loopStart != null) {
					tokenList.add(mark);
				} else {
					tokenBeforeLoop.add(mark);
				}
				
				// Moving pointer up to the end delimiter keeps it from matching again.
				pointer = i;
			}
		}

		// Both markers must exist, and no token may be left open at the end of the source.
		if (loopStart == null) {
			throw new Exception("HTML\u5355\u5143\u672a\u5b9a\u4e49\u5faa\u73af\u8d77\u59cb\u6807\u8bb0<%Do While%>");
		}
		if (loopEnd == null) {
			throw new Exception("HTML\u5355\u5143\u672a\u5b9a\u4e49\u5faa\u73af\u7ed3\u675f\u6807\u8bb0<%End Do%>");
		}
		
		if (isFindToken)
			throw new Exception("<%\u548c%>\u5339\u914d\u4e2a\u6570\u9519\u8bef");
	}
	
	/**
	 * Normalises the text by trimming it, collapsing runs of two or more whitespace characters
	 * into one space and uppercasing it, then compares the result; " do   While " becomes "DO
	 * WHILE" and gives 0. The codes are 0 for loop start, 1 for loop end, 99 for NEXT, 4 for the
	 * F_ prefix, 6 for the V_ prefix and 100 for anything else.
	 */
	private int getTokenType(String value) {
		int type = -1;
		
		//去掉所有冗余的空格
		String _value = value.trim().replaceAll("\\s{2,}", " ").toUpperCase();
		
		//如果是循环开始标记
		if (_value.equals(strLoopStart)) {
			type = 0;
		} else if (_value.equals(strLoopEnd)) {
			type = 1;
		} else if (_value.equals("NEXT")) {
			type = 99;
		} else if (_value.startsWith("F_")) {
			type = 4;
		} else if (_value.startsWith("V_")) {
			type = 6;
		} else {
			//除此以为的Token均分类为组件
			type = 100;
		}
		
		return type;
	}
	
	//test procedures*************************************
	private static void testParse() throws Exception {
		// Sample with a spaced, mixed-case loop start and a lowercase end; it prints each marker,
		// the whole loop and the loop body.
		String m = "\r\n 1<% do   While %>    dgdgjkfldg\r\nfgg 3 4n<%loop%>\r\n";
		HtmlDataListUnitScan hdus = new HtmlDataListUnitScan();
		
		hdus.oriContent = m;
		hdus.findLoopUnit();
		
		System.out.println(m.substring(hdus.loopStart.startPos, hdus.loopStart.endPos + 1));
		System.out.println(m.substring(hdus.loopEnd.startPos, hdus.loopEnd.endPos + 1));
		System.out.println(m.substring(hdus.loopStart.startPos, hdus.loopEnd.endPos + 1));
		
		System.out.println("*********************");
		System.out.println(m.substring(hdus.loopStart.endPos + 1, hdus.loopEnd.startPos));
	}
	
	
	/**
	 * Runs the sample scan.
	 */
	public static void main(String[] args) throws Exception {
		testParse();
	}
}
