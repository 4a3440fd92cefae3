package net.sylaria.util;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.Operator;
import net.sylaria.common.RequestObject;

/**
 * 字符串、日期、HTML、编码等常用静态工具
 */
public class StringTools {

	// 层次码每级的长度
	private static final int HIERARCHY_LEVEL_LENGTH = 3;

	// yyyy-MM-dd[ HH:mm[:ss[.fffffffff]]]，年月日之间可用 - / . 分隔
	private static final Pattern DATE_PATTERN = Pattern
			.compile("^(\\d{4})[-/.](\\d{1,2})[-/.](\\d{1,2})(?:[ T](\\d{1,2}):(\\d{1,2})(?::(\\d{1,2})(?:\\.(\\d{1,9}))?)?)?$");

	/**
	 * Accepts "1.", ".5" and "+3". Rejects exponents, a lone "." and surrounding spaces.
	 */
	private static final Pattern NUMERIC_PATTERN = Pattern.compile("^[-+]?(\\d+(\\.\\d*)?|\\.\\d+)$");

	/**
	 * Compared with the lowercased extension, so the entries must stay lowercase.
	 */
	private static final String[] IMAGE_EXTS = { "jpg", "jpeg", "gif", "png", "bmp" };

	/**
	 * 空值转换为空串
	 */
	public static String ifNull(String value) {
		return value == null ? "" : value;
	}

	/**
	 * 空值或空白串时返回缺省值
	 */
	public static String ifNull(String value, String defaultValue) {
		// Unlike ifNull(value), whitespace-only text also takes the default.
		return isBlankStr(value) ? defaultValue : value;
	}

	/**
	 * 是否为null或者只含空白字符
	 */
	public static boolean isBlankStr(String value) {
		return value == null || value.trim().length() == 0;
	}

	/**
	 * 是否为null或者空串
	 */
	public static boolean isEmptyString(String value) {
		return value == null || value.length() == 0;
	}

	/**
	 * 是否非负整数串
	 */
	public static boolean isInteger(String strNumber) {
		if (strNumber == null)
			return false;

		// A sign or a decimal point fails, so "-1" and "1.0" are false. Any number of digits
		// passes, so "99999999999" is true but overflows Integer.parseInt.
		return Pattern.matches("^\\d+$", strNumber);
	}

	/**
	 * 是否数值串(可带正负号与小数)
	 */
	public static boolean isNumeric(String value) {
		if (value == null)
			return false;
		return NUMERIC_PATTERN.matcher(value).matches();
	}

	/**
	 * 是否可以转换为日期(时间)的串
	 */
	public static boolean isDate(String value) {
		// Follows the same rules as stringToTimestamp, including the configured format.
		return stringToTimestamp(value) != null;
	}

	/**
	 * 是否图片文件(按扩展名判断)
	 */
	public static boolean isImageFile(String fileName) {
		if (fileName == null)
			return false;
		int pos = fileName.lastIndexOf(".");
		if (pos == -1)
			return false;
		// Takes the text after the last dot, so "a.tar.gz" checks "gz". "x.JPG " matches after
		// trimming and lowercasing.
		String ext = fileName.substring(pos + 1).trim().toLowerCase();
		for (int i = 0; i < IMAGE_EXTS.length; i++) {
			if (IMAGE_EXTS[i].equals(ext))
				return true;
		}
		return false;
	}

	/**
	 * 转换为HTML元素属性值（或元素内的文本），转义 &amp; &lt; &gt; &quot; '
	 */
	public static String toHtmlElementValue(String value) {
		// Each character is replaced in a single pass, so the "&amp;" that is produced is never
		// escaped again.
		return escape(value, "&<>\"'", new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&#39;" });
	}

	/**
	 * 转换为HTML显示文本：转义特殊字符，换行转换为&lt;br&gt;
	 */
	public static String toHtmlString(String value) {
		// Carriage returns are dropped and each line feed becomes <br>, so CRLF gives one <br>.
		// Single quotes are left unchanged.
		return escape(value, "&<>\"\r\n", new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "", "<br>" });
	}

	/**
	 * 转换为XML元素内容
	 */
	public static String toXmlString(String value) {
		return escape(value, "&<>\"'", new String[] { "&amp;", "&lt;", "&gt;", "&quot;", "&apos;" });
	}

	/**
	 * 转换为JavaScript字符串常量的内容(可用于单引号或双引号中)
	 */
	public static String toJavaScript(String value) {
		// The backslash is escaped as well, so an input backslash cannot combine with a following
		// escape.
		return escape(value, "\\\"'\r\n", new String[] { "\\\\", "\\\"", "\\'", "\\r", "\\n" });
	}

	/**
	 * 转换为可放入HTML属性或script元素中JavaScript字符串常量的内容: 引号、反斜杠、尖括号、&与控制字符写作\\uXXXX
	 */
	public static String toJavaScriptInHtml(String value) {
		// String.valueOf turns null into the text "null" here, while the escape-based converters
		// return an empty string.
		String v = String.valueOf(value);
		StringBuffer out = new StringBuffer(v.length() + 16);
		for (int i = 0; i < v.length(); i++) {
			char c = v.charAt(i);
			if (c == '\\' || c == '\'' || c == '"' || c == '<' || c == '>' || c == '&'
					|| c < 0x20 || c == '\u2028' || c == '\u2029') {
				String hex = Integer.toHexString(c);
				out.append("\\u");
				for (int j = hex.length(); j < 4; j++) {
					out.append('0');
				}
				out.append(hex);
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	/**
	 * 把chars中的每个字符换成with中同一位置的字符串
	 */
	private static String escape(String value, String chars, String[] with) {
		if (value == null)
			return "";
		StringBuffer buf = new StringBuffer(value.length() + 16);
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The with array needs an entry for every position in chars. An empty entry deletes
			// that character.
			int k = chars.indexOf(c);
			if (k == -1)
				buf.append(c);
			else
				buf.append(with[k]);
		}
		return buf.toString();
	}

	/**
	 * HTML转换为纯文本：去掉脚本、样式与标记，换行标记转为换行，还原常用实体
	 */
	public static String htmlToText(String html) {
		if (html == null)
			return "";
		// Script and style bodies are removed first, so their contents do not survive as text. The
		// back-reference requires the matching closing tag.
		String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1\\s*>", "");
		// Block endings become line breaks before the remaining tags are stripped.
		text = text.replaceAll("(?i)<br\\s*/?>|</p\\s*>|</div\\s*>|</tr\\s*>|</li\\s*>", "\n");
		text = text.replaceAll("(?s)<!--.*?-->", "");
		text = text.replaceAll("<[^>]*>", "");
		// Entities are decoded last, so a decoded "&lt;" cannot be taken for a tag by the
		// stripping above.
		return decodeHtmlEntities(text);
	}

	/**
	 * 取HTML内容的纯文本
	 */
	public static String htmlText(String html) {
		return htmlToText(html);
	}

	private static String decodeHtmlEntities(String text) {
		if (text.indexOf('&') == -1)
			return text;
		// Named entities not listed below are kept as written.
		Matcher m = Pattern.compile("&(#[xX][0-9a-fA-F]+|#\\d+|[a-zA-Z]+);").matcher(text);
		StringBuffer buf = new StringBuffer();
		while (m.find()) {
			String entity = m.group(1);
			String replace = null;
			if (entity.charAt(0) == '#') {
				try {
					// A code that overflows int, or that is not a valid code point, throws here.
					// The entity is then kept as written.
					int code = (entity.charAt(1) == 'x' || entity.charAt(1) == 'X') ? Integer.parseInt(entity.substring(2), 16)
							: Integer.parseInt(entity.substring(1));
					replace = new String(Character.toChars(code));
				} catch (Exception ex) {
					replace = null;
				}
			} else if (entity.equals("nbsp")) {
				replace = " ";
			} else if (entity.equals("lt")) {
				replace = "<";
			} else if (entity.equals("gt")) {
				replace = ">";
			} else if (entity.equals("amp")) {
				replace = "&";
			} else if (entity.equals("quot")) {
				replace = "\"";
			} else if (entity.equals("apos")) {
				replace = "'";
			}
			// quoteReplacement makes appendReplacement treat $ and \ in the text literally.
			m.appendReplacement(buf, Matcher.quoteReplacement(replace == null ? m.group() : replace));
		}
		m.appendTail(buf);
		return buf.toString();
	}

	/**
	 * 拆分HTML文档：[0] &lt;head&gt;内的内容，[1] &lt;body&gt;内的内容，[2] &lt;/body&gt;之后、&lt;/html&gt;之前的内容。
	 * 没有body标记时整个内容作为[1]
	 */
	public static String[] splitHtmlContent(String html) {
		String[] result = new String[] { "", "", "" };
		if (html == null)
			return result;
		// Tags are searched in a lowercased copy and cut from the original text.
		String lower = html.toLowerCase();
		int bodyStart = lower.indexOf("<body");
		int bodyTagEnd = bodyStart == -1 ? -1 : lower.indexOf(">", bodyStart);
		if (bodyTagEnd == -1) {
			result[1] = html;
			return result;
		}
		int headStart = lower.indexOf("<head");
		int headTagEnd = headStart == -1 ? -1 : lower.indexOf(">", headStart);
		int headEnd = lower.indexOf("</head>");
		// Head content is taken only when </head> comes after the head tag and before <body.
		if (headTagEnd != -1 && headEnd > headTagEnd && headEnd < bodyStart) {
			result[0] = html.substring(headTagEnd + 1, headEnd);
		}
		int bodyEnd = lower.lastIndexOf("</body>");
		// With no closing body tag after the body tag, everything after the body tag is the body.
		if (bodyEnd < bodyTagEnd) {
			result[1] = html.substring(bodyTagEnd + 1);
			return result;
		}
		result[1] = html.substring(bodyTagEnd + 1, bodyEnd);
		int htmlEnd = lower.lastIndexOf("</html>");
		int tailStart = bodyEnd + "</body>".length();
		// Without a later </html>, the tail runs to the end of the text.
		result[2] = htmlEnd >= tailStart ? html.substring(tailStart, htmlEnd) : html.substring(tailStart);
		return result;
	}

	/**
	 * 截取HTML文档&lt;body&gt;内的内容
	 */
	public static String cutHtmlContent(String html) {
		return splitHtmlContent(html)[1];
	}

	/**
	 * 拆分URL参数串(可带?前的地址)为[参数名,参数值]数组
	 */
	public static String[][] splitUrlParameter(String url) {
		// Null gives an empty array.
		if (url == null)
			return new String[0][2];
		String query = url;
		int pos = query.indexOf("?");
		if (pos != -1)
			query = query.substring(pos + 1);
		// Values are not URL-decoded. Empty items such as those from "&&" are skipped, and an item
		// without "=" gets an empty value, e.g. "?a=1&b" gives [a,1],[b,""].
		String[] items = query.split("&");
		ArrayList list = new ArrayList();
		for (int i = 0; i < items.length; i++) {
			if (items[i].length() == 0)
				continue;
			pos = items[i].indexOf("=");
			if (pos == -1)
				list.add(new String[] { items[i], "" });
			else
				list.add(new String[] { items[i].substring(0, pos), items[i].substring(pos + 1) });
		}
		return (String[][]) list.toArray(new String[list.size()][]);
	}

	/**
	 * 以分隔符连接字符串数组
	 */
	public static String concate(String[] values, String separator) {
		if (values == null)
			return "";
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				buf.append(separator);
			// Null elements are written as empty, e.g. {"a",null,"b"} joined with "," gives
			// "a,,b".
			buf.append(ifNull(values[i]));
		}
		return buf.toString();
	}

	/**
	 * 字符串数组转换为SQL的in列表：'a','b'
	 */
	public static String getStringArr(String[] values) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; values != null && i < values.length; i++) {
			if (i > 0)
				buf.append(",");
			// Quotes are doubled for SQL literals, e.g. O'Neil becomes 'O''Neil'. A null or empty
			// array gives "".
			buf.append("'").append(ifNull(values[i]).replaceAll("'", "''")).append("'");
		}
		return buf.toString();
	}

	/**
	 * 重复字符串
	 */
	public static String repeatString(String value, int count) {
		StringBuffer buf = new StringBuffer();
		// A count of zero or less gives an empty string.
		for (int i = 0; i < count; i++) {
			buf.append(value);
		}
		return buf.toString();
	}

	/**
	 * 重复字符串
	 */
	public static String getMultiChar(String value, int count) {
		return repeatString(value, count);
	}

	/**
	 * 按比例截取字符串：西文字符按rate计宽，其他字符按1计宽，累计宽度不超过limit
	 */
	public static String splitString(String value, int limit, double rate) {
		if (value == null)
			return "";
		// A limit of zero or less means no cut.
		if (limit <= 0)
			return value;
		double width = 0;
		for (int i = 0; i < value.length(); i++) {
			// Characters below 128 count rate and all others count 1. With rate 0.5 and limit 3,
			// "abcd中文" gives "abcd中". A rate of zero or less counts every character as 1.
			double w = (value.charAt(i) < 128 && rate > 0) ? rate : 1;
			if (width + w > limit)
				return value.substring(0, i);
			width += w;
		}
		return value;
	}

	/**
	 * 计算新子节点的层次码：父节点层次码+同级最大层次码的末级加1，没有子节点时为父节点层次码+001
	 * @param currentNode 父节点层次码(顶级为null)
	 * @param maxChildNode 现有子节点中最大的层次码(没有时为null)
	 */
	public static String getHierarchy(String currentNode, String maxChildNode) {
		// Only the last three characters are the sibling order. Parent "001" with no children
		// gives "001001"; max child "001004" gives "001005".
		if (isBlankStr(maxChildNode)) {
			return new StringBuffer(ifNull(currentNode)).append(getNextOrder(null, 1)).toString();
		}
		String child = maxChildNode.trim();
		int len = child.length();
		int pos = len > HIERARCHY_LEVEL_LENGTH ? len - HIERARCHY_LEVEL_LENGTH : 0;
		return new StringBuffer(child.substring(0, pos)).append(getNextOrder(child.substring(pos), 1)).toString();
	}

	/**
	 * 下一个顺序码(三位，不足补零)：当前码为数值时加1，否则取order
	 */
	public static String getNextOrder(String currentOrder, int order) {
		int next = order;
		int len = HIERARCHY_LEVEL_LENGTH;
		if (currentOrder != null && isInteger(currentOrder.trim())) {
			next = Integer.parseInt(currentOrder.trim(), 10) + 1;
			// The width grows past three when the order overflows, e.g. "999" gives "1000". Wider
			// input keeps its width.
			len = Math.max(len, currentOrder.trim().length());
		}
		String s = String.valueOf(next);
		return repeatString("0", len - s.length()) + s;
	}

	/**
	 * MIME式的边界串(MessageHead.generateBoundary)
	 */
	public static String generateBoundary() {
		return net.pelraro.common.MessageHead.generateBoundary();
	}

	/**
	 * 口令加密：MD5(口令 + "_" + 登录名)，32位大写十六进制
	 */
	public static String encoder(String password, String loginId) {
		// The login id is part of the hashed text, so the same password hashes differently for
		// different users. A null password or login id is hashed as "null".
		return new MD5().getMD5ofStr(new StringBuffer(String.valueOf(password)).append("_").append(loginId).toString());
	}

	/**
	 * 文件名转换为HTTP头可用的字节串(按页面编码取字节)
	 */
	public static String u2a(String value) {
		if (value == null)
			return "";
		try {
			// Re-reads the encoded bytes as ISO-8859-1 so that each byte becomes one char, which
			// servlet headers write out byte for byte.
			return new String(value.getBytes(Configuration.getInstance().getContentEncoding()), "ISO-8859-1");
		} catch (UnsupportedEncodingException ex) {
			return value;
		}
	}

	/**
	 * 字符串按存储编码进行base64编码
	 */
	public static String base64Encoder(String value) {
		if (value == null)
			return "";
		try {
			return base64Encoder(value.getBytes(Configuration.getInstance().getSaveEncoding()));
		} catch (UnsupportedEncodingException ex) {
			// Falls back to the platform default charset when the configured one is not supported.
			return base64Encoder(value.getBytes());
		}
	}

	/**
	 * 字节base64编码
	 */
	public static String base64Encoder(byte[] value) {
		if (value == null)
			return "";
		return Base64.getEncoder().encodeToString(value);
	}

	/**
	 * base64解码为字节
	 */
	public static byte[] base64Decoder(String value) {
		if (value == null)
			return null;
		// The MIME decoder ignores line breaks and other non-alphabet characters, so wrapped
		// base64 still decodes.
		return Base64.getMimeDecoder().decode(value);
	}

	/**
	 * base64解码为指定编码的字符串
	 */
	public static String base64Decoder(String value, String encoding) throws UnsupportedEncodingException {
		byte[] bytes = base64Decoder(value);
		if (bytes == null)
			return null;
		return new String(bytes, encoding);
	}

	/**
	 * 取表单值：别名形如form.name(点号前为来源)，多值时以逗号连接
	 */
	public static String getFormValue(I_ValuesObject request, String alias) {
		if (request == null || alias == null)
			return null;
		// The part before the first dot only names the source and is ignored, e.g. "form.title"
		// reads the parameter title.
		String name = getAliasName(alias);
		String[] values = request.getParameterValues(name);
		// A single value comes from getParameter, so a missing parameter gives null, not an empty
		// string.
		if (values != null && values.length > 1)
			return concate(values, ",");
		return request.getParameter(name);
	}

	/**
	 * 取表单值，如为日期则按format格式化
	 */
	public static String getFormValue(I_ValuesObject request, String alias, String format) {
		String value = getFormValue(request, alias);
		if (value != null && !isBlankStr(format)) {
			Timestamp time = stringToTimestamp(value);
			if (time != null)
				value = getDateByFormat(time, format);
		}
		return value;
	}

	/**
	 * 取表单值：别名形如form.name(点号前为来源)，多值时以逗号连接
	 */
	public static String getFormValue(HttpServletRequest request, String alias) {
		return request == null ? null : getFormValue(new RequestObject(request), alias);
	}

	/**
	 * 取会话值：别名形如session.name，先取登录用户(user_Info)的属性，再取会话中的字符串属性
	 */
	public static String getSessionValue(HttpServletRequest request, String alias) {
		if (request == null || alias == null)
			return null;
		// Passing false means that reading a value never creates a session.
		HttpSession session = request.getSession(false);
		if (session == null)
			return null;
		String name = getAliasName(alias);
		// The logged-in user's attribute wins over a plain session attribute with the same name. A
		// non-string session value gives null.
		Operator op = (Operator) session.getAttribute("user_Info");
		if (op != null) {
			String value = op.getAttribute(name);
			if (value != null)
				return value;
		}
		Object o = session.getAttribute(name);
		return (o instanceof String) ? (String) o : null;
	}

	private static String getAliasName(String alias) {
		int pos = alias.indexOf(".");
		return pos == -1 ? alias.trim() : alias.substring(pos + 1).trim();
	}

	/**
	 * 数值格式化：precision为小数位数(小于0时保持原有小数)，isThousand为是否按千位分隔
	 */
	public static String getFormatFloatValue(String value, int precision, boolean isThousand) {
		if (isBlankStr(value))
			return value;
		BigDecimal number = null;
		try {
			number = new BigDecimal(value.trim());
		} catch (NumberFormatException ex) {
			// Unparsable text is returned unchanged.
			return value;
		}
		// A negative precision keeps the value's own decimals but never a negative scale, so
		// 1.2E+3 prints as 1200.
		int scale = precision >= 0 ? precision : Math.max(number.scale(), 0);
		// Rounds half up, e.g. 2.345 with precision 2 gives 2.35.
		number = number.setScale(scale, BigDecimal.ROUND_HALF_UP);
		if (!isThousand)
			return number.toPlainString();
		// The pattern follows the scale, so scale 2 gives "#,##0.00" and 1234.5 prints as
		// 1,234.50.
		DecimalFormat df = new DecimalFormat(new StringBuffer("#,##0").append(scale > 0 ? "." : "")
				.append(repeatString("0", scale)).toString());
		return df.format(number);
	}

	/**
	 * 当前时间
	 */
	public static Timestamp getCurrentSqlTime() {
		return new Timestamp(System.currentTimeMillis());
	}

	/**
	 * 当前日期时间串
	 */
	public static String getCurrentDateTime() {
		return dateToString(new java.util.Date());
	}

	/**
	 * 日期转换为串(配置的日期格式)，java.sql.Date只含日期，其他日期类型含时间
	 */
	public static String dateToString(java.util.Date date) {
		if (date == null)
			return "";
		// java.sql.Date is formatted without the time; Timestamp and other dates include it.
		return new SimpleDateFormat(getDatePattern(!(date instanceof java.sql.Date))).format(date);
	}

	/**
	 * 日期转换为串(配置的日期格式)，isShowTime为是否带时间
	 */
	public static String dateToString(java.sql.Date date, boolean isShowTime) {
		if (date == null)
			return "";
		return new SimpleDateFormat(getDatePattern(isShowTime)).format(date);
	}

	/**
	 * 结果集中的日期时间字段转换为串(带时间)
	 */
	public static String dateToString(ResultSet rs, int index) throws SQLException {
		return dateToString(rs.getTimestamp(index));
	}

	/**
	 * 结果集中的日期时间字段转换为串(带时间)
	 */
	public static String dateToString(ResultSet rs, String fieldName) throws SQLException {
		return dateToString(rs.getTimestamp(fieldName));
	}

	/**
	 * 按SimpleDateFormat格式输出，格式为空时按配置的日期格式(带时间)
	 */
	public static String getDateByFormat(Timestamp time, String format) {
		if (time == null)
			return "";
		if (isBlankStr(format))
			return dateToString(time);
		return new SimpleDateFormat(format).format(time);
	}

	/**
	 * 按SimpleDateFormat格式输出，格式为空时按配置的日期格式
	 */
	public static String getDateByFormat(java.sql.Date date, String format) {
		if (date == null)
			return "";
		if (isBlankStr(format))
			return dateToString(date, false);
		return new SimpleDateFormat(format).format(date);
	}

	/**
	 * 串转换为时间：支持yyyy-MM-dd(或/、.分隔)[ HH:mm[:ss[.f]]]以及配置的日期格式，不能转换时返回null
	 */
	public static Timestamp stringToTimestamp(String value) {
		if (isBlankStr(value))
			return null;
		String v = value.trim();
		Matcher m = DATE_PATTERN.matcher(v);
		if (m.matches()) {
			// The parts are rebuilt with dashes, so one single-letter pattern covers the "/", "."
			// and "-" forms and one- or two-digit fields.
			StringBuffer text = new StringBuffer(m.group(1)).append("-").append(m.group(2)).append("-").append(m.group(3));
			StringBuffer pattern = new StringBuffer("yyyy-M-d");
			if (m.group(4) != null) {
				text.append(" ").append(m.group(4)).append(":").append(m.group(5));
				pattern.append(" H:m");
				if (m.group(6) != null) {
					text.append(":").append(m.group(6));
					pattern.append(":s");
				}
			}
			java.util.Date d = parseDate(text.toString(), pattern.toString());
			if (d == null)
				return null;
			Timestamp time = new Timestamp(d.getTime());
			if (m.group(7) != null) {
				// The fraction digits are padded on the right to nine for nanoseconds, e.g. ".5"
				// gives 500000000.
				time.setNanos(Integer.parseInt((m.group(7) + "000000000").substring(0, 9)));
			}
			return time;
		}
		// Text the built-in form does not match is tried against the configured format, with
		// seconds, then minutes, then date only.
		String df = Configuration.getInstance().getDateFormat();
		String[] patterns = { df + " HH:mm:ss", df + " HH:mm", df };
		for (int i = 0; i < patterns.length; i++) {
			java.util.Date d = parseDate(v, patterns[i]);
			if (d != null)
				return new Timestamp(d.getTime());
		}
		return null;
	}

	/**
	 * 串转换为日期，不能转换时返回null
	 */
	public static java.sql.Date stringToDate(String value) {
		Timestamp time = stringToTimestamp(value);
		return time == null ? null : new java.sql.Date(time.getTime());
	}

	private static java.util.Date parseDate(String text, String pattern) {
		try {
			SimpleDateFormat sdf = new SimpleDateFormat(pattern);
			// Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
			// into the next year.
			sdf.setLenient(false);
			ParsePosition pos = new ParsePosition(0);
			java.util.Date d = sdf.parse(text, pos);
			// Any unparsed trailing text makes the whole value invalid.
			if (d == null || pos.getIndex() != text.length())
				return null;
			return d;
		} catch (IllegalArgumentException ex) {
			// An invalid pattern, such as a bad configured format, gives null instead of an
			// exception.
			return null;
		}
	}

	private static String getDatePattern(boolean isShowTime) {
		String df = Configuration.getInstance().getDateFormat();
		return isShowTime ? df + " HH:mm:ss" : df;
	}
}
