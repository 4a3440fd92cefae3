/*
 * Turns a template's HTML into view-mode page markup: generateHTML compiles components, then joins
 * header, body and bottom into parserHtmlContent. Building the header runs
 * generateAssisInitScript. That step attaches selector event scripts to system-code text fields
 * and collects script includes into middleScript, which getMiddleHtml returns. The body pass runs
 * dowWithTemplateField, where these overrides turn upload controls into F_ placeholders and
 * assistance fields into A_ expressions, and then applies permission parsing when needed.
 */
package net.zalrovia.templatedefine.eo;

import java.io.FileReader;
import java.io.FileWriter;

import net.gartania.engine.common.SystemCodeParser;
import net.zalrovia.eo.TemplateField;
import net.sylaria.util.StringTools;

public class ViewTemplateParser extends A_TemplateParser {

	private static final String EDIT_TYPE_VIEW = "1";

	private static final long serialVersionUID = -1;

	/**
	 * Script include tags gathered during header generation; each is appended at most once because
	 * its key is recorded in compileVaraibales.
	 */
	private StringBuffer middleScript = new StringBuffer();

	public String generateHTML(String contextPath) throws Exception {
		String strHeader = null;

		// compileComponent runs first, and the header is built before the body, so fields carry
		// their event settings and middleScript is filled before getHtmlBody and getHtmlBottom
		// run.
		compileComponent();
		strHeader = getHtmlHeader(contextPath);

		parserHtmlContent = new StringBuffer(strHeader).append(getHtmlBody(contextPath)).append(getHtmlBottom(contextPath)).toString();
		return parserHtmlContent;
	}

	@Override
	public void setEditType(int intType) {
		// The argument is ignored; this parser always uses the view edit type "1".
		editType = EDIT_TYPE_VIEW;
	}

	public String getHtmlHeader(String contextPath) {
		generateAssisInitScript();
		String strDynamicHeader = getDynamicHeader(contextPath);
		String systemRequireScript = "";

		// Because of the trim, a whitespace-only dynamic header gets no CRLF prefix, while a
		// non-blank one is separated from htmlHeader by CRLF.
		if (!strDynamicHeader.trim().equals("")) {
			strDynamicHeader = new StringBuffer("\r\n").append(strDynamicHeader).toString();
		}

		return new StringBuffer(htmlHeader).append(systemRequireScript).append(strDynamicHeader).toString();
	}

	public String getHtmlBody(String contentPath) {
		StringBuffer theHtmlBody = new StringBuffer(htmlBody);
		try {
			dowWithTemplateField(theHtmlBody);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		String htmlContent = theHtmlBody.toString();
		// Any occurrence of "permit", even in plain text, sends the whole body through
		// HtmlPermission.
		if (htmlContent.indexOf("permit") != -1) {// 说明页面有权限代码
			htmlContent = new HtmlPermission().getParseContent(htmlContent);
		}
		return htmlContent;
	}

	@Override
	protected void doWithUpLoad(StringBuffer content) {

		int pos1 = 0;
		int pos2 = 0;
		for (int i = 0; i < fileLength(); i++) {
			TemplateField field = getFileField(i);
			// Only file fields with use method '1' are replaced; the unquoted form " name=photo "
			// is tried before the quoted one, and both require a trailing space.
			if (field.getUseMethod() == '1') {
				pos1 = content.indexOf(new StringBuffer(" name=").append(field.getFormCtrlName()).append(" ").toString());
				if (pos1 == -1) {
					pos1 = content.indexOf(new StringBuffer(" name=\"").append(field.getFormCtrlName()).append("\" ").toString());
				}

				// pos2 is found from the name match before pos1 moves back, so the span runs from
				// the enclosing tag's '<' to its '>'; e.g. "<input type=file name=photo >" becomes
				// "<%F_photo%>". Only the first match per field is replaced.
				if (pos1 != -1) {
					pos2 = content.indexOf(">", pos1);
					pos1 = content.lastIndexOf("<", pos1);
				}

				if (pos1 >= 0 && pos2 > pos1) {
					content.delete(pos1, pos2 + 1);
					content.insert(pos1, new StringBuffer("<%F_").append(field.getFormCtrlName()).append("%>").toString());
				}
			}
		}
	}

	private static void testSingle() throws Exception {
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char[] _chs = new char[8196];
		FileReader r = new FileReader("d:\\1.txt");

		while ((len = r.read(_chs)) != -1) {
			buf.append(_chs, 0, len);
		}
		r.close();

		System.out.println(buf.substring(0, getEndPosition(buf, 8, null)[0]));
	}

	@Override
	protected boolean isRetriveElementValue(TemplateField field) {
		return true;
	}

	private String generateAssisInitScript() {
		TemplateField itemField = null;
		StringBuffer strScript = new StringBuffer("");
		boolean isIncCalendarJs = false;

		StringBuffer content = new StringBuffer(htmlBody);
		for (int i = 0; i < length(); i++) {
			itemField = get(i);
			if (!itemField.getFormCtrlType().equals("text") || itemField.getAssisAlias().equals("")) {
				continue;
			}

			String strEventString = null;
			boolean isInsert = true;// true-向htmlbody中插入事件代码；false-直接进行htmlhead中
			if (itemField.isSystemCode()) {
				if (!itemField.getFormCtrlType().equals("text") && !itemField.getFormCtrlType().equals("textarea")) {
					continue;
				}

				// Uses the alias part after the first dot: "code.sex" gives "sex". An alias
				// without a dot is passed whole, because indexOf returns -1.
				String alias = itemField.getAssisAlias().substring(itemField.getAssisAlias().indexOf(".") + 1);
				Object[] temp = new SystemCodeParser().getSystemCodeSelector(alias, new StringBuffer("document.all['").append(itemField.getFormCtrlName()).append("']").toString());

				// Element 1 is the event script and element 0 the Boolean insert flag, stored
				// below as insert event 2 for true and 1 for false.
				strEventString = (String) temp[1];
				isInsert = ((Boolean) temp[0]).booleanValue();
				isIncCalendarJs = true;
			}

			if (strEventString != null) {
				itemField.setInsertEvent(isInsert ? 2 : 1);
				itemField.setEventString(strEventString);
			}
		}

		if (htmlBody.indexOf("_doPrint()") != -1) {
			if (!compileVaraibales.containsKey("_pageprint_")) {
				middleScript.append("<script language=\"javascript\" src=\"sinc/pageprint.js\"></script>\r\n");
				compileVaraibales.put("_pageprint_", "_pageprint_");
			}
		}

		// If the page already references either calendar.js path, the flag is cleared and the key
		// recorded, so the pair of includes is not added again.
		if (htmlHeader.indexOf("sinc/calendar.js") != -1 || htmlHeader.indexOf("sysplat/js/calendar.js") != -1 || htmlBody.indexOf("sinc/calendar.js") != -1 || htmlBody.indexOf("sysplat/js/calendar.js") != -1) {
			isIncCalendarJs = false;
			compileVaraibales.put("calendar_javascript", "calendar_javascript");
		}

		if (isIncCalendarJs) {
			if (!compileVaraibales.containsKey("calendar_javascript")) {
				middleScript.append("<script language=\"javascript\" src=\"sinc/inputassistance.js\"></script>\r\n<script language=\"javascript\" src=\"sinc/calendar.js\"></script>\r\n");
				compileVaraibales.put("calendar_javascript", "calendar_javascript");
			}
		}

		if (htmlBody.length() != content.length()) {
			htmlBody = content.toString();
		}

		return strScript.toString();
	}

	protected String getMiddleHtml() {
		return middleScript.toString();
	}

	@Override
	protected String doViewSelection(TemplateField field, boolean isInsertHTML) {
		if (StringTools.isBlankStr(field.getAssisAlias())) {
			return "";
		}
		// Joins the code-item flag, the alias with dots as underscores, and the control name; e.g.
		// a code item with alias "dict.sex" and control "gender" gives
		// "<%=A_1dict_sex$F_gender%>".
		return new StringBuffer("<%=A_").append(field.isCodeItem() ? "1" : "0").append(field.getAssisAlias().replace('.', '_')).append("$F_").append(field.getFormCtrlName()).append("%>").toString();
	}

	public static void main(String[] args) throws Exception {
		StringBuffer buf = new StringBuffer();
		int len = 0;
		char[] _chs = new char[8196];
		FileReader r = new FileReader("d:\\2.txt");

		while ((len = r.read(_chs)) != -1) {
			buf.append(_chs, 0, len);
		}
		r.close();

		new ViewTemplateParser().dowWithTemplateField(buf);

		FileWriter w = new FileWriter("d:\\4.txt");

		w.write(buf.toString());

		w.close();
	}
}
