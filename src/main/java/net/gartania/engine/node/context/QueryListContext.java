/*
 * Resolves template keys for one row of a query result: dataRows picks the row and the number
 * after a key prefix picks the column, returned typed, as text, as link data or translated through
 * a code dictionary. setListResult and setDataRows must be called before row keys are read, and
 * setConnection before dictionary lookups, which load through CodeFactory on first use and are
 * cached in the same map as ordinary values. put either overwrites a field of the current row or
 * stores the value locally and forwards it to the template context.
 */
package net.gartania.engine.node.context;

import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;

import net.gartania.db.CodeFactory;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListResult;
import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>文件名：QueryListContext.java</p>
 * <p>功能说明：查询结果上下文</p>
 */
public class QueryListContext implements Context {

	private static String saveEncoding = Configuration.getInstance()
			.getSaveEncoding();

	/**
	 * The operator is read from the session attribute "user_Info" only for request-type values;
	 * otherwise op stays null and "user:" keys resolve to null.
	 */
	public QueryListContext(ListObject list, I_ValuesObject request,
			I_TemplatePara tempPara) {
		if (request.getType() == I_ValuesObject.TYPE_REQUEST)
			op = ((Operator) ((HttpServletRequest) request.getValueObject())
					.getSession().getAttribute("user_Info"));
		this.request = request;
		this.list = list;
		this.tempPara = tempPara;
	}

	private HashMap maps = new HashMap();

	private Operator op = null;

	private ListObject list = null;

	private ListResult result = null;

	private String encoding = Configuration.getInstance().getContentEncoding();

	/**
	 * Row index into the result, not a count; every row key reads result.get(dataRows).
	 */
	private int dataRows = 0;
	I_ValuesObject request = null;

	private Connection conn = null;

	private I_TemplatePara tempPara = null;

	public void setListResult(ListResult result) {
		this.result = result;
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public void setDataRows(int dataRows) {
		this.dataRows = dataRows;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.gartania.engine.node.context.Context#put(java.lang.String,
	 * java.lang.Object)
	 */
	public Object put(String key, Object value) {
		// A key like "L_3" overwrites the displayed value of column 3 in the current row when the
		// list has more than three columns, and nothing else is stored; a non-numeric or
		// out-of-range suffix falls through to the ordinary store.
		if (key.startsWith("L_")) {
			String indexName = key.substring(2);
			if (StringTools.isInteger(indexName)) {
				int index = Integer.parseInt(indexName);
				if (index < list.length()) {
					result.get(dataRows).get(index)
							.setListFieldValue(String.valueOf(value));
					return null;
				}
			}
		}
		// Ordinary values go both into the local map and into the template context, whose return
		// value is passed back.
		maps.put(key, value);
		try {

			if (tempPara != null) {
				return tempPara.getContext().put(key, value);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Unlike put, entries are neither checked for "L_" nor forwarded to the template context.
	 */
	public Object putAll(HashMap values) {
		maps.putAll(values);
		return null;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.gartania.engine.node.context.Context#get(java.lang.String)
	 */
	public Object get(String key) {
		// The suffix after each numeric prefix must parse as an int, otherwise Integer.parseInt
		// throws NumberFormatException.
		if (key.startsWith("value:")) {
			String indexName = key.substring(6);
			int index = Integer.parseInt(indexName);
			return getValue(index);
		} else if (key.startsWith("field:")) {
			String indexName = key.substring(6);
			int index = Integer.parseInt(indexName);
			return result.get(dataRows).get(index).getLinkInfo();
		} else if (key.startsWith("url:")) {
			String indexName = key.substring(4);
			int index = Integer.parseInt(indexName);
			return result.get(dataRows).get(index).getUrl();
		} else if (key.startsWith("link:")) {
			String indexName = key.substring(5);
			int index = Integer.parseInt(indexName);
			return result.get(dataRows).get(index).getLinkInfo0();
		} else if (key.startsWith("tvalue:")) {
			String indexName = key.substring(7);
			int index = Integer.parseInt(indexName);
			return getTextValue(index);
		} else if (key.startsWith("cname:")) {
			// 代码对照
			String indexName = key.substring(6);
			return getNameByCodeValue(indexName);
		} else if (key.startsWith("opsc:") || key.startsWith("opsn:")) {
			// 根据结果值返回Options选项value默认为代码
			return getOptionsByCodeValue(key);
		} else if (key.startsWith("code:")) {
			String indexName = key.substring(5);
			int index = Integer.parseInt(indexName);
			return result.get(dataRows).get(index).getCodeValue();
		} else if (key.equals("temp_Id")) {
			return request.getParameter("temp_Id");
		} else if (key.startsWith("user:")) {
			String indexName = key.substring(5);
			if (op != null)
				return op.getAttribute(indexName);
		} else if (key.startsWith("contextPath")) {
			if (request != null)
				return ((HttpServletRequest) request.getValueObject())
						.getContextPath();
		} else if (key.equals("_o")) {
			return this;

		} else if (key.equalsIgnoreCase("tps")) {
			// Created once on first use and reused for later "tps" lookups on this context.
			if(tools==null){
				tools=new EngineTools(tempPara.getContext());
				tools.setType(EngineTools.CALL_FOR_VIEW);
			}
			return tools;

		} else if (key.startsWith("F_")) {
			try {
				if (tempPara != null) {
					return tempPara.getContext().get(key);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		} else {
			// Unknown keys yield an empty string rather than null.
			Object o = maps.get(key);
			return o == null ? (Object) "" : o;
		}
		return null;
	}
	private EngineTools tools=null;

	/**
	 * Characters above 255 are encoded one at a time with URLEncoder in the save encoding; of the
	 * rest, space, '#', '/', '?', '=', '+', '&' and '%' are escaped, so "a b/c?d" becomes
	 * "a%20b%2Fc%3Fd".
	 */
	public String fullUrlEncoding(String s) throws Exception {
		StringBuffer sb = new StringBuffer();
		char c = ' ';
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c > 255) {
				sb.append(URLEncoder.encode(s.substring(i, i + 1), saveEncoding));
			} else {
				switch (c) {
				case ' ':
					sb.append("%20");
					break;
				case '#':
					sb.append("%23");
					break;
				case '/':
					sb.append("%2F");
					break;
				case '?':
					sb.append("%3F");
					break;
				case '=':
					sb.append("%3D");
					break;
				case '+':
					sb.append("%2B");
					break;
				case '&':
					sb.append("%26");
					break;
				case '%':
					sb.append("%25");
					break;
				default:
					sb.append(c);
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Unlike fullUrlEncoding it leaves '/', '?' and '&' as they are, so "p=a b&q" becomes
	 * "p%3Da%20b&q".
	 */
	public String urlEncoding(String s) throws Exception {
		StringBuffer sb = new StringBuffer();
		char c = ' ';
		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (c > 255) {
				sb.append(URLEncoder.encode(s.substring(i, i + 1), saveEncoding));
			} else {
				switch (c) {
				case ' ':
					sb.append("%20");
					break;
				case '#':
					sb.append("%23");
					break;
				case '=':
					sb.append("%3D");
					break;
				case '+':
					sb.append("%2B");
					break;
				case '%':
					sb.append("%25");
					break;
				default:
					sb.append(c);
					break;
				}
			}
		}
		return sb.toString();
	}

	/**
	 * s1 is a regular expression and s2 a replacement string as String.replaceAll defines them;
	 * null or empty input comes back unchanged.
	 */
	public String replace(String s, String s1, String s2) throws Exception {
		if (s == null || s.equals(""))
			return s;
		return s.replaceAll(s1, s2);
	}

	public String replaceTag(String s) throws Exception {
		if (s == null || s.equals(""))
			return s;
		return s.replaceAll("\"", "&quot;").replaceAll("<", "&lt;").replaceAll(
				">", "&gt;");
	}

	/**
	 * Column metadata decides the type: type 1 becomes a Long and 256 a BigDecimal after commas
	 * are stripped, so "1,234" yields 1234; other types return the raw string, and null or empty
	 * values return "".
	 */
	private Object getValue(int index) {
		int type = list.get(index).getFieldType();
		Object o = null;
		String value = result.get(dataRows).get(index).getOriginalValue();
		if (value == null || value.equals(""))
			return "";
		switch (type) {
		case 1:
			if (value.indexOf(",") != -1)
				value = value.replaceAll(",", "");
			o = Long.valueOf(value);
			break;
		case 256:
			if (value.indexOf(",") != -1)
				value = value.replaceAll(",", "");
			o = new BigDecimal(value);
			break;
		default:
			o = value;
			break;
		}
		return o;
	}

	private String getCodeOptions(String alias, int type) {
		// The cache key joins option type and alias, for example "1str_Alias_sex", so code-valued
		// and name-valued lists are built and cached separately.
		String m = (String) maps.get(type + "str_Alias_" + alias);
		if (m == null) {
			LinkedHashMap map = getCodeMap(alias);
			if (map == null) {
				System.out.print("表单错误：[" + alias + "]对应的数据字典不存在");
				return null;
			}
			Iterator its = map.keySet().iterator();
			String _value;
			String _name;
			StringBuffer sb = new StringBuffer();
			// Every list starts with a blank option; each entry's value is the code for type 1 and
			// the display name for type 0.
			sb.append("<option value=\"\"></option>");
			while (its.hasNext()) {
				_value = (String) its.next();
				_name = (String) map.get(_value);
				sb.append("<option value=\"");
				if (type == 1)
					sb.append(_value);
				else
					sb.append(_name);
				sb.append("\">").append(_name).append("</option>");
			}
			m = sb.toString();
			maps.put(type + "str_Alias_" + alias, m);
			return m;
		} else {
			return m;
		}

	}

	private LinkedHashMap getCodeMap(String alias) {
		// A missing dictionary is cached as the marker string "1", so CodeFactory is asked only
		// once per alias, and the marker is turned into null below.
		Object m = maps.get("Alias_" + alias);
		if (m == null) {
			CodeFactory fac = new CodeFactory();
			fac.setConnection(conn);
			LinkedHashMap v = fac.getCodeMapBylias(alias);
			if (v == null) {
				maps.put("Alias_" + alias, "1");
				m = "1";
			} else {
				maps.put("Alias_" + alias, v);
				m = v;
			}
		}
		if (m instanceof String) {
			return null;
		} else {
			return (LinkedHashMap) m;
		}

	}

	/**
	 * The expression has the form "alias/column", for example "sex/2", and must contain '/'; the
	 * column's value is turned into a string and looked up among the dictionary codes, giving ""
	 * when absent.
	 */
	private Object getNameByCodeValue(String exp) {
		int pos = exp.indexOf("/");
		String alias = exp.substring(0, pos);
		HashMap map = getCodeMap(alias);
		if (map == null) {
			System.out.print("表单错误：[" + exp + "]对应的数据字典不存在");
			return null;
		}
		String indexName = exp.substring(pos + 1);
		int index = Integer.parseInt(indexName);
		String value = String.valueOf(getValue(index));
		Object s = map.get(value);
		return s == null ? "" : s;
	}

	private String getOptionsByCodeValue(String key) {
		// "opsc" builds options valued by code and "opsn" by display name; what follows the
		// five-character prefix is "alias/column".
		int type = key.substring(0, 4).equals("opsc") ? 1 : 0;
		String exp = key.substring(5);
		int pos = exp.indexOf("/");
		String alias = exp.substring(0, pos);
		String indexName = exp.substring(pos + 1);
		int index = Integer.parseInt(indexName);
		String value = String.valueOf(getValue(index));
		String m = getCodeOptions(alias, type);
		if (m == null)
			return null;
		// Marks the first option whose value equals the row value as selected; an empty row value
		// selects the leading blank option, because getValue returns "" for it.
		return m.replaceFirst(" value=\"" + value + "\"", " value=\"" + value
				+ "\" selected");
	}

	/**
	 * Numeric columns keep their raw text, commas included, while other text passes through
	 * StringTools.htmlText and is trimmed; only null becomes "".
	 */
	private Object getTextValue(int index) {
		int type = list.get(index).getFieldType();
		Object o = null;
		String value = result.get(dataRows).get(index).getOriginalValue();
		if (value == null)
			return "";
		switch (type) {
		case 1://int
		case 256://BigDecimal
			o = value;
			break;
		default:
			o = StringTools.htmlText(value).trim();
			break;
		}
		return o;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.gartania.engine.node.context.Context#containsKey(java.lang.Object)
	 */
	public boolean containsKey(Object key) {
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.gartania.engine.node.context.Context#getKeys()
	 */
	public Object[] getKeys() {
		// The keys include the dictionary and option-list cache entries stored by getCodeMap and
		// getCodeOptions.
		return maps.keySet().toArray();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see net.gartania.engine.node.context.Context#remove(java.lang.Object)
	 */
	public void remove(Object key) {
		maps.remove(key);
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getEnconding() {
		return encoding;
	}

	public I_ValuesObject getRequestObject() {
		return request;
	}

}
