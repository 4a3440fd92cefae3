/*
 * Rewrites an HTML pagination fragment into template text. getTargetContent parses the span
 * elements of the content given to setContent and replaces each span whose id names a pagination
 * field with <%name%> markers, copying the text between spans unchanged. The start and end offset
 * of every inserted marker in the output is logged as a "start/end/name" line in an index, which
 * is put in front of the output with a blank line between. Navigation spans keep their inner HTML,
 * while input and button spans are rebuilt by addInnerHTML, with getHtml copying their attributes.
 */
package net.zalrovia.templatedefine.compile;

import java.io.FileReader;
import java.util.ArrayList;
import java.util.Iterator;

import net.sylaria.common.I_HtmlNode;
import net.sylaria.util.SimpleHtmlParser;

/**
 * 此类用于对分页处理文件进行分段
 * <%formname%>    跳转页面的表单的名称
 * 
 *
 */
public class HtmlPaginationScan implements I_HtmlUnitScan {
	/**
	 * Replaced by the parsed span list on each getTargetContent call, so getToken returns an empty
	 * list before the first call.
	 */
	private ArrayList tokenList = new ArrayList();
	private int type;
	private String oriContent;
	
	/**
	 * 设置需要处理的内容
	 */
	public void setContent(String content) {
		this.oriContent = content;
	}
	
	/**
	 * 设置单元类型
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	/**
	 * 返回找到的标记列表
	 * 
	 * @return 找到的标记列表
	 */
	public ArrayList getToken() {
		return tokenList;
	}
	
	/**
	 * 得到DataList分页后的内容
	 * 
	 * @return 处理结果
	 */
	public String getTargetContent() throws Exception {
		// Offset in oriContent just past the last replaced span; the text from here up to the next
		// handled span is copied verbatim.
		int pointer = 0;
		
		StringBuffer indexArea = new StringBuffer();
		StringBuffer compileContent = new StringBuffer();
		
		SimpleHtmlParser shp = new SimpleHtmlParser();
		tokenList = shp.getElementByTag(this.oriContent, "span", true);
		I_HtmlNode node = null;
		
		if (tokenList != null) {
			for (int i = 0; i < tokenList.size(); i ++) {
				node = (I_HtmlNode)tokenList.get(i);
				
				String tokeName = node.getAttribute("id");
				// A span without an id leaves pointer where it is, so the span is copied out as
				// part of the surrounding text.
				if (tokeName == null) {
					continue;
				}
				
				if (	tokeName.equalsIgnoreCase("totalrecord") || 
						tokeName.equalsIgnoreCase("currentpage") ||
						tokeName.equalsIgnoreCase("totalpage")) {
					// Example: with 10 characters before a totalrecord span, the 15-character
					// marker <%totalrecord%> produces the index line "10/25/totalrecord".
					compileContent.append(this.oriContent.substring(pointer, node.getStartPos()));
					indexArea.append(compileContent.length()).append("/");
					compileContent.append("<%").append(tokeName).append("%>");
					indexArea.append(compileContent.length()).append("/").append(tokeName).append("\r\n");
					
				} else if (	tokeName.equalsIgnoreCase("first") ||
						tokeName.equalsIgnoreCase("previous") ||
						tokeName.equalsIgnoreCase("next") ||
						tokeName.equalsIgnoreCase("last")) {
					compileContent.append(this.oriContent.substring(pointer, node.getStartPos()));
					indexArea.append(compileContent.length()).append("/");
					compileContent.append("<%").append(tokeName).append("%>");
					indexArea.append(compileContent.length()).append("/").append(tokeName).append("\r\n");
					
					// The inner HTML is kept between <%first%> and <%first$%> (or the marker for
					// the other name), so both ends of the link content are in the index.
					compileContent.append(getInnerHTML(node.getInnerHTML(), tokeName));
					indexArea.append(compileContent.length()).append("/");
					compileContent.append("<%").append(tokeName).append("$%>");
					indexArea.append(compileContent.length()).append("/").append(tokeName).append("$\r\n");
					
				} else if (tokeName.equalsIgnoreCase("input") ||
						tokeName.equalsIgnoreCase("button")) {
					compileContent.append(this.oriContent.substring(pointer, node.getStartPos()));
					
					// No marker is written for the span itself; only the rebuilt child element
					// goes into the output.
					addInnerHTML(node.getInnerHTML(), tokeName, indexArea, compileContent);
				} else {
					// Unknown ids leave pointer unchanged, so these spans stay in the output
					// verbatim.
					continue;
				}
				
				//completed
				pointer = node.getEndPos();
			}
			
			// node is null when the span list is empty, and then nothing is written. If spans
			// exist but none were handled, pointer is still 0 and the whole content is copied.
			if (node != null) {
				compileContent.append(this.oriContent.substring(pointer));
			}
		}
		
		// Empty output gives an empty string rather than a bare index separator.
		if (compileContent.length() > 0) {
			return indexArea.append("\r\n").append(compileContent).toString();
		} else {
			return "";
		}
	}
	
	/**
	 * 这些元素的子元素，特别是非图片（目前暂时不支持按钮样式，只能是图片样式，或者是超级链接）
	 * 第一页，上一页，下一页，尾一页
	 * 
	 */
	private String getInnerHTML(String innerHtml, String tokeName) throws Exception {
		SimpleHtmlParser shp = new SimpleHtmlParser();
		ArrayList el = new ArrayList();
		
		if (	tokeName.equalsIgnoreCase("first") ||
				tokeName.equalsIgnoreCase("previous") ||
				tokeName.equalsIgnoreCase("next") ||
				tokeName.equalsIgnoreCase("last")) {
			
			// Any case-insensitive "<input " inside a navigation span throws, so these spans may
			// hold only links or images.
			if (innerHtml.toLowerCase().indexOf("<input ") != -1) {
				throw new Exception("\u6682\u65f6\u4e0d\u652f\u6301\u6309\u94ae\u6837\u5f0f\u5206\u9875");
			}
			
			return innerHtml;
		}
		
		// Reached only for names other than the four navigation ids, which getTargetContent never
		// passes.
		return  "";
	}
	
	/**
	 * 取得按钮或者输入框的内容
	 * 
	 */
	private void addInnerHTML(String innerHtml, String tokeName, StringBuffer indexArea, StringBuffer compileContent) throws Exception {
		SimpleHtmlParser shp = new SimpleHtmlParser();
		ArrayList el = new ArrayList();
		
		if (tokeName.equalsIgnoreCase("button")) {
			// An input element wins over an img element. If neither is present, el stays empty and
			// nothing is written for the span.
			if (innerHtml.toLowerCase().indexOf("<input ") != -1) {
				el = shp.getElementByTag(innerHtml, "input", false);
			} else if (innerHtml.toLowerCase().indexOf("<img ") != -1) {
				el = shp.getElementByTag(innerHtml, "img", false);
			}
			
			if (el.size() > 0) {
				I_HtmlNode node = (I_HtmlNode)el.get(0);
				//先保存元素引导标记
				compileContent.append(new StringBuffer("<").append(node.getTagName()).append(getHtml(node, "onclick")).toString());
				compileContent.append(" onclick=\"goPage1('");
				indexArea.append(compileContent.length()).append("/");
				compileContent.append("<%").append("formname").append("%>");
				indexArea.append(compileContent.length()).append("/").append("formname").append("\r\n");
				compileContent.append("')\">");
			}
		} else if (tokeName.equalsIgnoreCase("input")) {
			el = shp.getElementByTag(innerHtml, "input", false);
			
			if (el.size() > 0) {
				I_HtmlNode node = (I_HtmlNode)el.get(0);
				
				//先保存元素引导标记
				compileContent.append(new StringBuffer("<").append(node.getTagName()).
						append(getHtml(node, "id")).toString()).append(" id=\"");
				
				indexArea.append(compileContent.length()).append("/");
				compileContent.append("<%").append("formname").append("%>");
				indexArea.append(compileContent.length()).append("/").append("formname").append("\r\n");
				compileContent.append("_inputNum\">");
			} else {
				// An input span with no input element inside it is rejected.
				throw new Exception("\u8df3\u8f6c\u9875\u7801\u8f93\u5165\u5fc5\u987b\u4e3ainput\u8f93\u5165\u6846");
			}
		}
	}
	
	/**
	 * 从源码中取得除了排斥属性外的其他属性名称和其值
	 * 
	 * @param node 需要处理的节点
	 * @param expAttrName 排斥的属性名称
	 * @return 处理后得到的字符串值
	 */
	private String getHtml(I_HtmlNode node, String expAttrName) {
		StringBuffer buf = new StringBuffer();
		
		//得到属性列表，并提取有价值的部分
		Iterator names = node.getAttributeNames();
		String name, value;
		
		while (names.hasNext()) {
			name = (String)names.next();
			
			if (expAttrName.equalsIgnoreCase(name)) {
				continue;
			}
			
			value = node.getAttribute(name);
			if (value == null) {
				continue;
			}
			
			buf.append(" ").append(name);
			// A value equal to "$" plus the attribute name is written as a bare name, so
			// disabled="$disabled" becomes " disabled".
			if (!value.equals(new StringBuffer("$").append(name).toString()))
				buf.append("=\"").append(value).append("\"");
		}
		
		return buf.toString();
	}
	
	/**
	 * Reads a fixed local file in 8196-character chunks and prints the result, without calling
	 * setType.
	 */
	private static void testParse() throws Exception {
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char[] _chs = new char[8196];
		HtmlPaginationScan hps = new HtmlPaginationScan();
		
		FileReader r = new FileReader("d:\\1.txt");
		String sources = null;
		
		while ((len = r.read(_chs)) != -1) {
			buf.append(_chs, 0, len);
		}
		
		r.close();
		sources = buf.toString();
		hps.setContent(sources);
		
		System.out.println(hps.getTargetContent());
	}
	
	public static void main(String[] args) throws Exception {
		testParse();
	}
}
