/*
 * Splits a component definition into blank-line-separated blocks. Each block gives its name, id,
 * HTML element, attribute and tag-data lines in that order. The result is one ordered attribute
 * map per block whose id is registered in ObjectCache. parseAttribute runs the same
 * quote-delimited scanner as BaseComponent, but it keeps insertion order and skips blank values.
 */
package net.gartania.engine.common;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.gartania.engine.ComponentData;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.util.StringTools;

public class ComponentParser {
	/**
	 * When true, blocks without an HTML element get a generated one instead of being skipped; the
	 * no-arg constructor leaves it false.
	 */
	private boolean isIncUnbindComp = false;

	public ComponentParser(boolean isIncUnbindComp) {
		this.isIncUnbindComp = isIncUnbindComp;
	}

	public ComponentParser() {}

	/**
	 * 解析组件定义，返回各组件属性的LinkedHashMap列表
	 * @param componentDefine String
	 * @return ArrayList
	 */
	public ArrayList parseDefinition(String componentDefine) {
		BufferedReader br = null;
		String[] arrComponent = null;
		ComponentData cd_Temp = null;
		ArrayList comps = new ArrayList();
		// Blank input gives null, while input with no usable block gives an empty list.
		if (componentDefine == null || componentDefine.trim().equals(""))
			return null;
		// Blocks must be separated by CRLF CRLF; text using bare LF line ends stays a single
		// block.
		arrComponent = componentDefine.split("\r\n\r\n");
		try {
			for (int i = 0; i < arrComponent.length; i++) {
				String name = null;
				String id = null;
				String htmlElement = null;
				String attr = null;
				String tagData = null;
				br = new BufferedReader(new StringReader(arrComponent[i].trim()));
				name = br.readLine();
				// Strips the first and last character, so [Field] becomes Field; names of two
				// characters or fewer are kept as read.
				if (name != null && name.length() > 2)
					name = name.substring(1, name.length() - 1);
				id = br.readLine();
				if (id == null)
					id = "";
				htmlElement = br.readLine();
				attr = br.readLine();
				tagData = br.readLine();
				if (attr != null)
					attr = attr.replaceAll("--n--e--w--l--i--n--e--",
							"\r\n");
				if (tagData != null)
					tagData = tagData.replaceAll("--n--e--w--l--i--n--e--",
							"\r\n");
				br.close();
				/* 未设定HTMLELEMENT时自动生成组件名称 */
				if (isIncUnbindComp
						&& (htmlElement == null || htmlElement.trim().equals(
								"")))
					htmlElement = new StringBuffer("C_").append(
							(int) (Math.random() * 10000)).append("_").append(
							(int) (Math.random() * 10000)).toString();

				// A generated element looks like C_4821_77, built from two random numbers from 0
				// to 9999. Either way, a block goes on only with both a non-blank element and a
				// non-blank id.
				if (htmlElement != null && id != null
						&& !htmlElement.trim().equals("")
						&& !id.trim().equals("")) {
					// Only ids known to ObjectCache with a non-null id produce a map; other blocks
					// are dropped without notice.
					cd_Temp = ObjectCache.getInstance().getComponentData(id);
					if (cd_Temp != null && cd_Temp.getId() != null) {
						ComponentData cd = new ComponentData(name, id,
								htmlElement, attr);
						cd.setClassName(cd_Temp.getClassName());
						cd.setType(cd_Temp.getType());
						LinkedHashMap vComponent = parseAttribute(attr);
						if (tagData != null && vComponent != null) {
							// Tag data goes in under the key tagdata, replacing any attribute of
							// that name.
							vComponent.put("tagdata", tagData);
						}
						if (vComponent != null) {
							comps.add(vComponent);
						}
					}
				}
			}
		} catch (Exception ex) {
			// An exception stops the loop, and the maps gathered so far are still returned.
			ex.printStackTrace();
		}
		return comps;
	}

	/**
	 * 把属性字符串转为LinkedHashMap
	 * @param attrs
	 * @return LinkedHashMap
	 */
	public LinkedHashMap parseAttribute(String attrs) {
		LinkedHashMap attrMap = null;
		Pattern p1 = Pattern.compile("[\\{|\\,]\"$"); // 属性名开始: {" 或 ,"
		Pattern p2 = Pattern.compile(".*\":$"); // 属性名结束: ":
		Pattern p3 = Pattern.compile(".*:\"$"); // 属性值开始: :"
		Pattern p4 = Pattern.compile(".*\"[\\,|\\}]$"); // 属性值结束: ", 或 "}
		int state = 0;
		int pointer = 0;
		String attrName = null;
		String value = null;
		if (attrs == null || attrs.equals(""))
			return null;
		attrMap = new LinkedHashMap();
		for (int i = 0; i < attrs.length(); i++) {
			switch (state) {
			case 0: // 查找 {" 或 ,"
				Matcher mc1 = p1.matcher(attrs.substring(pointer, i + 1));
				if (mc1.matches()) {
					state = 1;
					pointer = i + 1;
				}
				break;
			case 1: // 查找 ":
				Matcher mc2 = p2.matcher(attrs.substring(pointer, i + 1));
				if (mc2.matches()) {
					state = 2;
					attrName = attrs.substring(pointer, i - 1).toLowerCase();
					pointer = i;
				}
				break;
			case 2: // 查找 :"
				Matcher mc3 = p3.matcher(attrs.substring(pointer, i + 1));
				if (mc3.matches()) {
					state = 3;
					pointer = i + 1;
				}
				break;
			case 3: // 查找 ", 或 "}
				Matcher mc4 = p4.matcher(attrs.substring(pointer, i + 1));
				if (mc4.matches()) {
					state = 0;
					value = this.filterString(attrs.substring(pointer, i - 1));
					// Unlike BaseComponent, a blank value drops the attribute; a later duplicate
					// name replaces the value but keeps the first position.
					if (!StringTools.isBlankStr(attrName) &&
						!StringTools.isBlankStr(value)) {
						attrMap.put(attrName, value);
					}
					pointer = i;
				}
				break;
			}
		}
		return attrMap;
	}

	/**
	 * Returns the text unchanged; parseDefinition has already turned newline markers into CRLF,
	 * and any other marker stays as written.
	 */
	private String filterString(String str) {
		return str;
	}
}
