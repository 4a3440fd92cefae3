/*
 * Renders one stored template into HTML for a servlet request. The template bytes hold a header
 * line with a decimal body offset, then a block of mark lines giving byte ranges, then the body.
 * init reads that header, caches the parsed marks on the shared Template, and rebuilds the body:
 * each field mark is replaced with file-link HTML and each component mark with the output of a
 * component class loaded by name. Components also supply HTML for around the body tag and script
 * code, which generateHTML splices in afterwards. Set the connection and query string before init,
 * because init already uses the file-field count and connection, and call init before
 * generateHTML.
 */
package net.gartania.engine;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 描述：模板解析和相关处理接口
 * 此类为单一模板的处理
 */
public class TemplateParser1 implements I_Parser
{

	public static final int QUERY_STATE_NORMAL = 0;
	public static final int QUERY_STATE_HIDDEN = 1;
	public static final int QUERY_STATE_NOFIELD = 2;

  	/**
  	 * Delimiter between the header lines of the stored template bytes; compareByte scans for it.
  	 */
  	private static final byte[] CRLF = {(byte)'\r', (byte)'\n'};
	/**
	 * Raw template bytes; every text taken from them is decoded as GBK.
	 */
	private byte[] content = null;
	private I_TemplatePara tempPara = null;
	private Template originalTemplate = null;
	private String htmlContent = null;

	/**
	 * pointer and tail bound the window that compareByte scans. pointer is moved in place, so each
	 * search continues where the previous one stopped.
	 */
	private int pointer = 0;
	private int tail = 0;

	private Connection conn = null;

	private ServletContext application;
	private HttpServletRequest request;
	private HttpServletResponse response;

	private boolean isInit = false;
	private StringBuffer validFunction = new StringBuffer();
	private StringBuffer otherFunction = new StringBuffer();
  	private StringBuffer addTopHtml = new StringBuffer();
  	private StringBuffer addBottomHtml = new StringBuffer();

	/**
	 * Rows loaded from UserDataManager for file fields: getFileIndex matches column 0 against a
	 * form control name, and doWithTemplateField tests column 1 for an "image" prefix.
	 */
	private String[][] fileFieldValues = null;

	private UserDataManager um = null;
	/**
	 * Set only by calFileCount, so it stays 0 unless setQueryString ran with a non-blank query
	 * string.
	 */
	private int fieldCount = 0;

	private boolean isNeedConn = false;

	/**
	 * Evaluated once when the class loads; it picks the suffix of the binary-content viewer URL.
	 */
	private static final boolean isWeblogic = Configuration.getInstance()
				.getWebServer().equals("weblogic");

/**
 * 描述：构造函数
 * 参数：模板属性集合对象及编辑状态
 */
TemplateParser1(Template aTemplate, int editType)
{
	originalTemplate = aTemplate;
	tempPara = _getTemplatePara(aTemplate);
	// The edit type chosen here decides which mark set is read and how calFileCount counts fields.
	tempPara.setEditType(editType);
}

/**
 * 描述：构造函数
 * 参数：模板属性集合对象
 */
TemplateParser1(Template aTemplate)
{
	originalTemplate = aTemplate;
	tempPara = _getTemplatePara(aTemplate);
}
/**
 * 描述：得到解析所需要的模板参数
 * @return 模板参数
 */
public I_TemplatePara getTemplatePara()
{
	return tempPara;
}
/**
 * 描述：设置模板所需参数
 * 参数：参数Map
 */
public void setParameter(HashMap parameter)
{
}

private I_TemplatePara _getTemplatePara(Template aTemplate)
{
	return Tools.getTemplatePara(aTemplate, false);
}
/**
 * 描述：初始化相关属性，如用户数据管理对象等
 * @param application 应用服务指针
 * @param request HttpServletRequest指针
 * @param response HttpServletResponse指针
 * @param method 服务器调用标志
 * @exception java.lang.Exception
 */
public void init(ServletContext application, HttpServletRequest request,
	HttpServletResponse response, int method) throws Exception
{
	this.application = application;
	this.request = request;
	this.response = response;

	// Parsing happens right away, using whatever connection and query string were set before this
	// call.
	isInit = true;
	doWithHtmlContent(method);
}
/**
 * 描述：设置的数据库连接
 * @param conn 数据库连接
 */
public void setConnection(Connection conn)
{
	this.conn = conn;
}
/**
 * 描述：是否需要数据库连接
 * @return true为需要，false则不需要
 */
public boolean isNeedConnection()
{
	// True when the template view needs a connection or when setQueryString counted file fields
	// whose states must be loaded.
	if(originalTemplate.isNeedViewConn() || isNeedConn)
		return true;
	else
		return false;
}
/**
 * 描述：设置快速查询字符串，并根据此判断是否有字段需要二进制文件操作
 * @param queryString 快速查询字符串
 */
public void setQueryString(String queryString)
{
	tempPara.setQueryString(queryString);
	// Counting has to happen before init, because doWithCustomForView loads file-field states only
	// when this count is positive.
	calFileCount();

	if(getFileCount() > 0)
		isNeedConn = true;
}

public void showHTML(OutputStream stream, String outPutEncoding, String contextPath)
				throws Exception
{
}
/**
 * 描述：输出HTML代码
 * @param contextPath 当前应用环境路径
 */
public String generateHTML(String contextPath)
{
	// Adds a slash unless the path already ends with one; e.g. "/app" becomes "/app/".
	String strContextPath = contextPath.endsWith("/") ? contextPath.trim()
			: contextPath.trim() + "/";
	int index = 0;
	StringBuffer otherQueryString = new StringBuffer();

	// Without init there is no parsed content or request, so a fixed message is returned instead
	// of HTML.
	if(!isInit)
		return "请先进行初始化";

	if(addTopHtml.length() > 0)
	{
		// Component top fragments go just before the body tag opens and bottom fragments just
		// before it closes; a lowercased copy is searched so the tag case does not matter, while
		// the original text is the one cut.
		index = htmlContent.toLowerCase().indexOf("<body");
		htmlContent = htmlContent.substring(0, index) + addTopHtml.toString()
				+ htmlContent.substring(index);
	}

	if(addBottomHtml.length() > 0)
	{
		index = htmlContent.toLowerCase().indexOf("</body>");
		htmlContent = htmlContent.substring(0, index) + addBottomHtml.toString()
				+ htmlContent.substring(index);
	}

	if(validFunction.length() + otherFunction.length() > 0)
	{
		// One script block holding other_Valid and the other component scripts is placed before
		// the closing html tag.
		index = htmlContent.toLowerCase().indexOf("</html>");
		htmlContent = htmlContent.substring(0, index) +
				"\r\n<script language=\"JavaScript\">\r\n<!--\r\n" +
				validFunction.toString() + otherFunction.toString() +
				"\r\n//-->\r\n</script>\r\n" +
				htmlContent.substring(index);
	}

	// Every request parameter except temp_Id, querystring and edittype is carried over; e.g. a=1
	// and b=2 append "&a=1&b=2" to the item query string.
	Enumeration paramNames = request.getParameterNames();
	while(paramNames.hasMoreElements())
	{
		String pName = (String)paramNames.nextElement();
		if(!pName.equals("temp_Id") && !pName.equals("querystring") &&
			   !pName.equals("edittype"))
			otherQueryString.append("&" + pName + "=" + request.getParameter(pName));
	}

	// The placeholders are plain text replacements; only the query string and the hidden field
	// values are escaped.
	String result = htmlContent.replace("----REPLACE_CONTEXT_PAHT----",
		strContextPath);
	result = result.replace("----REPLACE_ITEM_QUERYSTRING----",
		escapeAttr(tempPara.getQueryString() + otherQueryString.toString()));
	result = result.replace("----ADDITION_FORM_ELEMENT----",
				getAddFormElement());
	return result;
}

/**
 * 描述：如果模板为查询式时就添加隐藏表单元素
 */
private String getAddFormElement()
{
	String[] arrTemp = null;
	StringBuffer buf = new StringBuffer();
	// Hidden fields are added only for query-style templates ('q') that declare input parameters;
	// otherwise the placeholder becomes empty.
	if(originalTemplate.getAccessMethod() != 'q' ||
		   StringTools.isBlankStr(originalTemplate.getInputParameter()))
		return "";

	// Holds one parameter name per CRLF-separated line; each becomes a hidden input whose value is
	// the current request value, passed through StringTools.ifNull and escaped.
	arrTemp = originalTemplate.getRowRightReqParas().split("\r\n");
	for(int i=0; i<arrTemp.length; i++)
		buf.append("<input type=\"hidden\" name=\"" + arrTemp[i] + "\" id=\""
			+ arrTemp[i] + "\" value=\"" + escapeAttr(StringTools.ifNull(request.getParameter(arrTemp[i])))
			+ "\">");

	return buf.toString();
}

/**
 * 描述：转义HTML属性值中的特殊字符
 */
private static String escapeAttr(String value)
{
	// & is replaced first so the entities produced by the later replacements are not escaped
	// again; e.g. a"<b becomes a&quot;&lt;b.
	return value.replace("&", "&amp;").replace("\"", "&quot;")
			.replace("<", "&lt;").replace(">", "&gt;");
}

/**
 * 描述：处理指定二进制内容，替换相应的标记为字段或控件文本
 * @param aTemplate 指定的待处理模板属性集合对象
 * @param startPos 起始位置
 * @param length 长度
 * @param method 服务器调用标志
 * @return 处理后的内容
 * @exception java.lang.Exception
 */
private String doWithCustomForView(Template aTemplate, int startPos, int length, int method)
		throws Exception
{
	ByteArrayOutputStream binaryContent = null;
	Vector marks = null;
	ComponentData cd = null;
	CustomMark cm = null;
	// preStart is the first byte not yet copied out; each handled mark copies the gap up to its
	// start and then moves preStart past its end.
	int preStart = startPos;
	int start = 0;
	int end = 0;
	TemplateField field = null;
	String fieldValue = null;

	//如果模板中不包含自定义标记，直接返回
	if(!aTemplate.isHaveCustomMark(tempPara.getEditType()))
	{
		// With no marks, a precompile call (method 1) produces nothing and any other call returns
		// the body slice unchanged.
		if(method == 1)
			return "";
		else
			return new String(content, startPos, length, "GBK");
	}

	binaryContent = new ByteArrayOutputStream();

	// File-field states are loaded only when setQueryString counted file fields; otherwise
	// fileFieldValues stays null and file fields render nothing.
	if(getFileCount() > 0)
	{
		um = UserDataManager.getInstance();
		um.setConnection(conn);
		fileFieldValues = um.getBinaryContentState(conn, originalTemplate, tempPara);
	}

	marks = aTemplate.getCustomMark(tempPara.getEditType());
	if(marks != null)
	{
	for(int i=0; i<marks.size(); i++)
	{
		cm = (CustomMark)marks.get(i);
		if(cm == null)
			continue;

		// Mark positions are relative to the body, so they are shifted by startPos; a mark must
		// span at least two bytes to be handled.
		start = cm.getStartPosition();
		end = cm.getEndPosition();
		if(start < end-1)
		{
			start += startPos;
			end += startPos;

			binaryContent.write(content, preStart, start - preStart);
			//如果为字段标签
			if(cm.getType() == I_CustomConstant.CUSTOM_TYPE_FIELD)
			{
				field = aTemplate.getFieldByName(cm.getName(), true);
				if(field == null)
				{
					// Moving past the mark drops its text from the output when the field is
					// unknown.
					preStart = end;
					continue;
				}

				// Non-file fields return null here, so their marks are replaced with nothing.
				fieldValue = doWithTemplateField(field, tempPara.getQueryString());
				if(fieldValue != null)
					binaryContent.write(fieldValue.getBytes("GBK"));
			} //end if(cm.getType() == I_CustomConstant.CUSTOM_TYPE_FIELD)
			//如果为控件标签
			else if(cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT)
			{
				I_Component currComponent = null;

				cd = aTemplate.getComponent(cm.getName());

				if(cd == null)
				{
					preStart = end;
					continue;
				}

				if(cd.getClassName() != null && start < end -1)
				{
					// A fresh component instance is made for each mark from the configured class
					// name, which needs a public no-argument constructor.
					currComponent = (I_Component)Class.forName(cd.getClassName().trim())
								.newInstance();

					currComponent.setTemplatePara(tempPara, null);
					currComponent.setName(cm.getName());
					currComponent.setCnName(cd.getName());
					// The connection is handed over only on normal runs (method 0) and only when
					// this parser needs one.
					if(isNeedConnection() && method == 0)
						currComponent.setConnection(conn);
					//如果得到的控件属性对象不为空时，则代入属性
					if(cd.getAttr() != null)
						currComponent.setAttribute(cd.getAttr(),
								!Configuration.getInstance().isDebug());

					//模板提前编译时，不执行
					if(method == 1)
						continue;

					// A failing component does not abort the page: its error message is written in
					// red in place of its HTML, and the remaining marks are still processed.
					try
					{
						//--控件对应的HTML
						binaryContent.write(currComponent.doView(application, request,
							response).getBytes("GBK"));
						//--为解决对FORM的插入问题就把HTML代码进行分拆
						addTopHtml.append(currComponent.getTopHtml());
						addBottomHtml.append(currComponent.getTailHtml());
						//--将控件的验证代码集中
						if(validFunction.length() > 0) //空行
							validFunction.append("\r\n");
						validFunction.append(currComponent.getValidScriptCode());
						if(validFunction.length() > 0) //空行
							validFunction.append("\r\n");
						//--将控件的与验证无关的JS代码集中
						otherFunction.append(currComponent.getOtherScriptCode());
					}
					catch(Exception exp)
					{
						binaryContent.write(("<font color=\"red\">部件[<b>"
							+ cd.getName() + "</b>]执行错误！错误信息："
							+ exp.getMessage() + "</font>")
							.getBytes("GBK"));
						exp.printStackTrace();
					}
				}
			}     //end if(cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT)
			preStart = end;
		}
	}

	if(validFunction.length() > 0)
	{
		// Wrapping gives "function other_Valid() { ...collected code... return true; }".
		validFunction.append("\r\n    return true;");
		validFunction.append("\r\n}\r\n");
		validFunction.insert(0, "function other_Valid()\r\n{\r\n");
	}
	}

	// A negative mark position means the mark table does not fit this content, so parsing stops
	// with an exception.
	if(start < 0)
		throw new Exception("模板格式错误，模板内容可能被强制修改");

	// Copies the rest of the body after the last handled mark, up to startPos + length.
	if(end > start)
		binaryContent.write(content, preStart, startPos + length - preStart);

	binaryContent.close();

	return new String(binaryContent.toByteArray(), "GBK");
}

/**
 * 描述：判断查询参数是否都以指定别名所在的表别名开头
 */
private boolean isMultiTablePara(String queryString, String fieldAlias)
{
	// E.g. fieldAlias "t1.photo" gives the prefix "t1.": "t1.id=3@@t1.kind=2" returns true, while
	// "t1.id=3@@t2.id=4" returns false. An alias without a dot gives an empty prefix, so every
	// segment matches.
	String[] temp = queryString.split("@@");
	String tabAlias = fieldAlias.substring(0, fieldAlias.indexOf(".")+1);
	boolean isAllMatch = false;
	if(temp.length > 0)
		for(int x=0; x<temp.length; x++)
		{
			isAllMatch = temp[x].startsWith(tabAlias) ? true : false;
			if(isAllMatch)
				continue;
			else
				break;
		}

	return isAllMatch;
}

/**
 * 描述：处理字段
 * @param field 待处理的字段
 * @param queryString 快速查询字符串
 * @return 字段对应的HTML，无需处理时为null
 */
private String doWithTemplateField(TemplateField field, String queryString)
{
	int index = -1;
	String showBinaryUrl = null;
	String myQueryString = queryString;

	// Only file-type fields produce HTML, and only when the field has a row in fileFieldValues;
	// otherwise null is returned.
	if(field.getFormCtrlType().equals("file"))
	{
		index = getFileIndex(field.getFormCtrlName());
		if(index == -1)
			return showBinaryUrl;
		//不是多表查询，就给予唯一标记
		if(!isMultiTablePara(queryString, field.getFieldAlias()))
		{
		    // When the query segments do not all start with the field's table prefix,
		    // ResourceBuilder rewrites the query string used in the link.
		    ResourceBuilder resourceBuilder=new ResourceBuilder();
			myQueryString = resourceBuilder.getNewQueryString(field,queryString);
		}
		// Use method '2' shows a view link plus a checkbox named <control>_status; '1' embeds an
		// image or a download link; any other value yields null.
		if(field.getUseMethod() == '2')
		{
			showBinaryUrl = "<a target=\"_blank\" href=\"" +
						getShowBinaryContent() +
						"?fieldalias=" + field.getFieldAlias() +
						"&querystring=" + escapeAttr(myQueryString) +
						"\">显示</a>"+
						"<input type=\"checkbox\" value=\"1\" name=\"" +
						field.getFormCtrlName() + "_status\">删除";
		}
		else if(field.getUseMethod() == '1')
		{
			// Column 1 of the field's row decides between an inline image and a download link.
			if(fileFieldValues[index][1].startsWith("image"))
			   showBinaryUrl = "<img src=\"" +
						getShowBinaryContent() +
						"?fieldalias=" + field.getFieldAlias() +
						"&querystring=" + escapeAttr(myQueryString) + "\"" +
						field.getDisplayStyle() + ">";
			else
			   showBinaryUrl = "<a target=\"_blank\" href=\"" +
						getShowBinaryContent() +
						"?fieldalias=" + field.getFieldAlias() +
						"&querystring=" + escapeAttr(myQueryString) + "\"" +
						field.getDisplayStyle() + ">文件下载</a>";
	     }
	}
	return showBinaryUrl;
}
private String getShowBinaryContent()
{
	// WebLogic gets the .show mapping; other servers get the JSP.
	if(isWeblogic)
		return "showbinarycontent.show";
	else
		return "showbinarycontent.jsp";
}
/**
 * 描述：初始化二进制内容
 * @param method 服务器调用标志
 */
private void doWithHtmlContent(int method)
{
	int startOffset = 0;
	int endPos = 0;
	int markStartPos = 0;
	int markEndPos = 0;
	int intOffset = 0;

	String customMark = null;

	content = originalTemplate.getBinaryContent();

	// For edit templates ('e') in edit type 1, the header is read from the start and scanning
	// stops at the parameter's position. Otherwise scanning runs from the template's position (0
	// for other templates) to the end, and offsets are counted from there.
	if(originalTemplate.getAccessMethod() == 'e')
	{
		//如果是编辑模式时，内容显示为查询符合条件的内容
		if(tempPara.getEditType() == 1)
		{
			tail = tempPara.getPosition();
		}
		else
		{
			pointer = originalTemplate.getPosition();
			tail = content.length;
			intOffset = pointer;
		}
	}
	else
	{
		pointer = 0;
		tail = content.length;
		intOffset = pointer;
	}

	try
	{
		// Expected layout: bytes, CRLF, decimal body offset, CRLF, mark lines, CRLF, body. When
		// compareByte matches, pointer is left on the CR.
		if(!compareByte(CRLF))
			return;

		// E.g. for "hdr\r\n12\r\n": CR at 3, pointer becomes 4, startOffset 5, and the second
		// search stops at 7, so the digits lie in 5..6.
		startOffset = ++pointer + (CRLF.length-1);
		if(!compareByte(CRLF))
			return;
		endPos = pointer;

		if(endPos > startOffset)
		{
			markStartPos = endPos + CRLF.length;
			// The number is relative to intOffset; markEndPos stops two bytes before the body so
			// the CRLF in front of it is excluded.
			startOffset = getIntegerValue(startOffset, endPos - 1);
			startOffset = intOffset + startOffset;
			markEndPos = startOffset - 2;

			//如果自定义标记信息地址早前设置，则不进行设置；
			if(!originalTemplate.isHaveCustomMark(tempPara.getEditType()))
			{
			        if(markEndPos > markStartPos)
			        {
			            	customMark = new String(content, markStartPos, markEndPos - markStartPos,
								"GBK");
			        }

                                //得到自定义标记信息
				if(customMark != null && !customMark.trim().equals(""))
				{
					synchronized (originalTemplate)
					{
						setCustomMark(customMark, originalTemplate, tempPara.getEditType());
					}
				}
		        }
			//处理指定二进制内容，替换相应的标记为字段或控件文本
			htmlContent = doWithCustomForView(originalTemplate, startOffset, tail
					- startOffset, method);
		}
	}
	catch(Exception ex)
	{
		// Any parse failure is only printed; htmlContent then stays null, as it does after either
		// early return above.
		ex.printStackTrace();
	}
}

/**
 * 描述：提取二进制中的数字
 * @param startPos 起始位置
 * @param endPos 结束位置
 */
private int getIntegerValue(int startPos, int endPos)
{
	int value = 0;

	for(int i = endPos; i >= startPos; i--)
	{
		// 48 is the code of '0'; e.g. bytes "305" give 5*1 + 0*10 + 3*100 = 305.
		value += (content[i] - 48) * (int)Math.pow(10.0, (double)(endPos - i));
	}

	return value;
}

/**
 * 描述：取得自定义标记信息
 * @param customMark 标记字符串
 * @param _template 模板属性集合对象
 */
private void setCustomMark(String customMark, Template _template, int _editTpe)
{
	if(_template.isHaveCustomMark(_editTpe))
		return;

	// Each line reads start/end/tag; e.g. "10/25/xxprice" gives positions 10 and 25 and the name
	// "price", while the type is taken from the whole tag.
	String[] arrCustomMark = customMark.split("\r\n");
	String[] subValues = null;
	Vector vt = new Vector();
	CustomMark cm;

	for(int i=0; i<arrCustomMark.length; i++)
	{
		subValues = arrCustomMark[i].split("/");
		cm = new CustomMark();
		cm.setStartPosition( Integer.parseInt(subValues[0], 10) );
		cm.setEndPosition( Integer.parseInt(subValues[1], 10) );
		cm.setName(subValues[2].substring(2));
		cm.setType(subValues[2]);
		vt.add(cm);
	}
	if(vt.size() > 0)
		originalTemplate.setCustomMark(vt, tempPara.getEditType());
}

/**
 * 描述：模板中查找标记值
 * @param target 待找的标记值
 */
private boolean compareByte(byte[] target)
{
	boolean isMatch = true;
	// Returns false when there is no content or target, or when the window holds fewer bytes than
	// the target.
	if(content == null || target == null || tail - pointer < target.length)
		return false;

	// On a match, pointer stays on the first matching byte so callers can take positions from it.
	while(pointer < tail - target.length)
	{
		if(content[pointer] == target[0])
		{
			isMatch = true;
			for(int i = 1; i < target.length; i++)
				if(content[pointer + i] != target[i])
				{
					isMatch = false;
					break;
				}

			if(isMatch)
				return isMatch;
		}
		pointer++;
	}

	return isMatch;
}

/**
 * 描述：取得当前需要处理的二进制字段数目
 */
private int getFileCount()
{
	return fieldCount;
}

/**
 * 描述：计算当前需要处理的二进制字段数目
 */
private void calFileCount()
{
	TemplateField field = null;
	int fieldCount = 0;

	// A blank query string returns early and leaves fieldCount at its previous value.
	if(tempPara.getQueryString() == null ||
		tempPara.getQueryString().trim().length() == 0)
		return;

	for(int x=0; x<originalTemplate.fileLength(); x++)
	{
		field = originalTemplate.getFileField(x);
		// In view mode (edit type 0), fields with use method '2' are not counted.
		if(tempPara.getEditType() == 0 && field.getUseMethod() == '2')
			continue;
		fieldCount++;
	}
	this.fieldCount = fieldCount;
}

public int getFileIndex(String name)
{
	int index = -1;

	// Returns -1 when states were never loaded or no non-blank name matches; the first matching
	// row wins.
	if(fileFieldValues == null || fileFieldValues.length == 0)
		return index;

	for(int x=0; x<fileFieldValues.length; x++)
		if(fileFieldValues[x][0] != null &&
			   fileFieldValues[x][0].trim().length() != 0 &&
			   fileFieldValues[x][0].equals(name))
		{
			index = x;
			break;
		}

	return index;
}

public int getOutputType()
{
	return 0;
}
}
