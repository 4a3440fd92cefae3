/*
 * Base class for template components: it parses an attribute string of the form
 * {"name":"value",...} into a map, reads the "permission" attribute from it, and then hands off to
 * subclasses through doInitAttribute. When caching is requested, the parsed map is stored on the
 * shared template under the component name plus "_Attr" and reused on later calls. setName and
 * setTemplatePara must be called before a cached setAttribute, because both the cache key and the
 * template come from them. getPermitAccess turns the permission attribute into an access level for
 * the session user.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * Title: 单据公用类
 * </p>
 * 
 * <p>
 * Description:t 公用函数在此类中实现
 * </p>
 */

public abstract class BaseComponent implements I_Component {

	protected FileUpLoad fileUpload = null;

	protected Map attrMap = null;

	protected HashMap parameterValues = null;

	protected String name = null;

	protected String cnName = null;

	protected String permission = null;

	protected Connection conn = null;

	protected boolean isDebug = Configuration.getInstance().isDebug();

	protected I_TemplatePara templatePara = null;

	protected TableObject[] templateTables = null;

	protected BaseComponent() {}

	public void setCnName(String cnName) {
		this.cnName = cnName;
	}

	public String getCnName() {
		return this.cnName;
	}

	protected abstract void doInitAttribute(String attrs) throws Exception;

	/**
	 * With caching, a map already cached on the template is reused as is; otherwise parsing runs
	 * while holding the template's lock. The permission attribute is read only after the map is
	 * filled, and subclasses run last so they can see attrMap.
	 */
	public void setAttribute(String attrs, boolean isCache) throws Exception {
		if (isCache) {
			Template template = templatePara.getTemplate();
			attrMap = (Map) template.getTag(new StringBuffer(String.valueOf(name)).append(
					"_Attr").toString());
			if (attrMap == null) {
				synchronized (template) {
					setAttribute0(attrs, isCache);
				}
			}
		} else {
			setAttribute0(attrs, isCache);
		}
		permission = this.getAttribute("permission");
		this.doInitAttribute(attrs);
	}

	public void setParameterValues(HashMap parameterValues) {
		this.parameterValues = parameterValues;
	}

	protected void setAttribute0(String attrs, boolean isCache) {
		Pattern p1 = Pattern.compile("[\\{|\\,]\"$"); // 属性名开始: {" 或 ,"
		Pattern p2 = Pattern.compile(".*\":$"); // 属性名结束: ":
		Pattern p3 = Pattern.compile(".*:\"$"); // 属性值开始: :"
		Pattern p4 = Pattern.compile(".*\"[\\,|\\}]$"); // 属性值结束: ", 或 "}

		// A four-state scanner that tests the text from pointer up to i at each character. Trace
		// for {"a":"b"}: at i=1 `{"` opens the name, at i=4 `a":` gives name "a", at i=5 `:"`
		// opens the value, and at i=8 `b"}` gives value "b". The opening class also contains '|'.
		int state = 0;
		int pointer = 0;
		String attrName = null;
		// Null or empty input leaves attrMap unchanged, so it may stay null and getAttribute then
		// returns null.
		if (attrs == null || attrs.equals(""))
			return;
		// An existing map is never reparsed or merged.
		if (attrMap == null) {
			attrMap = new HashMap();
		}else{
			return ;
		}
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
					// i - 1 drops the closing quote. The name is lowercased to match the
					// lowercasing done in getAttribute.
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
					// Pairs with blank names are dropped. For a repeated name, the later value
					// replaces the earlier one.
					if (!StringTools.isBlankStr(attrName))
						attrMap.put(attrName, filterString(attrs.substring(
								pointer, i - 1)));

					pointer = i;
				}
				break;
			}
		}
		if (isCache) {
			// 将属性存放到缓存中
			templatePara.getTemplate().setTag(
					new StringBuffer(String.valueOf(name)).append("_Attr").toString(), attrMap);
		}
	}

	/**
	 * Turns placeholder tokens back into CRLF and a double quote, so values can carry those
	 * characters without ending the scan early.
	 */
	private static String filterString(String str) {
		return str.replaceAll("--n--e--w--l--i--n--e--", "\r\n").replaceAll(
				"--q--u--o--t--e--", "\"");
	}

	public void setName(String name) {
		this.name = name;
	}

	protected String getAttribute(String name) {
		if (name == null || attrMap == null) {
			return null;
		}
		return (String) attrMap.get(name.toLowerCase());
	}

	public void setConnection(Connection conn) {
		this.conn = conn;
	}

	public String getTailHtml() {
		return "";
	}

	public String getValidScriptCode() {
		return "";
	}

	public String getOtherScriptCode() {
		return "";
	}

	public String getTopHtml() {
		return "";
	}

	public void setTemplatePara(I_TemplatePara templatePara,
			TableObject[] tables) {
		this.templatePara = templatePara;
		this.templateTables = tables;
	}

	public I_TemplatePara getTemplatePara() {
		return templatePara;
	}

	public void setFileUpload(FileUpLoad fileUpload) {
		this.fileUpload = fileUpload;
	}

	/**
	 * Text that contains "style" followed later by "=" is emitted raw after a space. Anything else
	 * is wrapped as a class, for example "red" becomes ` class="red"`.
	 */
	protected String getCommomCssStyle(String css) {
		if (StringTools.isBlankStr(css))
			return "";
		if (Pattern.matches("^.*style.*=.+$", css.toLowerCase())) {
			return new StringBuffer(" ").append(css).toString();
		}
		return new StringBuffer(" class=\"").append(css).append("\"")
				.toString();
	}

	/**
	 * 控件提交后返回的页面：取表单url参数中的模板参数，页面固定为本目录的gettemplate.jsp
	 */
	protected String getBackUrl(HttpServletRequest request) {
		// Only the query part is kept: a url of "a.jsp?id=3" gives "gettemplate.jsp?id=3", and a
		// missing url gives "gettemplate.jsp".
		String url = StringTools.ifNull(request.getParameter("url"));
		return new StringBuffer("gettemplate.jsp").append(url.indexOf("?") == -1 ? "" : url.substring(url.indexOf("?"))).toString();
	}

	/**
	 * Returns -1 when no permission is set or a plain rule passes, and 0 when there is no session
	 * user or a plain rule fails. Otherwise it returns a bit mask: 1 for user level and 2 for view
	 * level.
	 */
	protected int getPermitAccess(HttpServletRequest request) {
		if (!StringTools.isBlankStr(permission)) {
			Operator opt = null;
			if (opt == null) {
				opt = (Operator) request.getSession().getAttribute("user_Info");
			}
			if (opt == null) {
				return 0;
			}
			PermissionValid valid = new PermissionValid(request, null);
			valid.setTemplatePara(templatePara);
			valid.setConnection(conn);
			int pos1 = permission.indexOf("1{");
			int pos2 = permission.indexOf("2{");
			if (pos1 == -1 && pos2 == -1) {
				if (valid.isValidAccess(permission)) {
					return -1;
				} else {
					return 0;
				}
			} else {
				String[] temp = new String[2];
				int right = 0;
				// The final character, taken as the closing brace, is excluded. For "1{A}2{B}",
				// pos1=0 and pos2=4, so temp[0]="A" and temp[1]="B". If both pass, the result is
				// 3.
				int len = permission.length() - 1;
				if (pos1 != -1) {
					if (pos2 == -1) {
						temp[0] = permission.substring(pos1 + 2, len);
					} else {
						if (pos1 + 2 <= pos2) {
							temp[0] = permission.substring(pos1 + 2, pos2 - 1);
						}
					}
				}
				if (pos2 != -1) {
					temp[1] = permission.substring(pos2 + 2, len);
				}
				if (temp[0] != null) {
					if (valid.isValidAccess(temp[0])) {
						right |= 1; // 用户级
					}
				}
				if (temp[1] != null) {
					if (valid.isValidAccess(temp[1])) {
						right |= 2; // 查看级
					}
				}
				return right;
			}
		}
		return -1;
	}

}
