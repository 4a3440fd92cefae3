/*
 * Rejects a form submission when any entry of a static keyword set appears in its text. execute
 * scans the character fields of the context's tables, then the rich-editor components of the
 * template, and dealwithKeyword appends each match to one buffer. A non-empty buffer makes execute
 * throw an exception naming the matches; otherwise it returns 1.
 */
package net.belsanor;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.TemplateContext;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.upload.FileUpLoad;

/**
 * 关键字过滤器,这个实例用来标识普通文本域与编辑器过滤器的区别
 */
public class KeywordFilterAction implements I_TemplateAction {

	/**
	 * Each keyword is stored as both key and value, so adding the same keyword twice keeps a
	 * single entry.
	 */
	private static HashMap keywords = new HashMap();
	
	public int execute(TemplateContext context) throws Exception {
		TableObject[] tables = context.getTables();
		HttpServletRequest request = context.getRequest();
		FileUpLoad upload = context.getFileUpload();
		StringBuffer buf = new StringBuffer();
		if (tables != null) {
			for (int i = 0; i < tables.length; i++) {
				for (int j = 0; j < tables[i].length(); j++) {
					TableField filed = tables[i].get(j);
					// Short text fields are always checked, while long text fields are skipped
					// when their value is empty.
					if (filed.getFieldType() == I_DbConstant.TYPE_CHAR
						|| (filed.getFieldType() == I_DbConstant.TYPE_LONGCHAR && !filed.isEmptyValue())) {
						this.dealwithKeyword(filed.getFieldValue(), buf);
					}
				}
			}
		}
		//再从文本域中取得数据,加入过滤
		Template template = context.getTemplate();
		Enumeration enums = template.getComponentIds();
		while (enums != null && enums.hasMoreElements()) {
			ComponentData c = template.getComponent((String)enums.nextElement());
			if (c.getClassName().equals("net.gartania.engine.control.WebEditComponent")) {
				String name = c.getHtmlElement();
				String fieldValue = null;
				// When an upload is present the form was posted as multipart, so the editor value
				// is read from the upload's request.
				if (upload != null) {
					fieldValue = upload.getRequest().getParameter(new StringBuffer("txt_").append(name).toString());
				} else {
					fieldValue = request.getParameter(new StringBuffer("txt_").append(name).toString());
				}
				if (fieldValue == null || fieldValue.trim().equals("")) {
					continue;
				}
				this.dealwithKeyword(fieldValue, buf);
			}
		}
		// For example, with keywords "abc" and "xyz" and input "xabcx", the buffer holds " abc"
		// and the message reads 输入内容中包含关键字[ abc].
		if (buf.length() > 0) {
			throw new Exception(new StringBuffer("输入内容中包含关键字[").append(buf.toString()).append("]").toString());
		}
		return 1;
	}
	
	private String dealwithKeyword(String value, StringBuffer buf) throws Exception {
		Set keyset = KeywordFilterAction.keywords.keySet();
		Iterator keys = keyset.iterator();
		String key = null;
		String keyword = null;
		while (keys.hasNext()) {
			key = (String)keys.next();
			keyword = (String)KeywordFilterAction.keywords.get(key);
			// Matching is a plain case-sensitive substring test, so a keyword inside a longer word
			// also counts.
			if (value.indexOf(keyword) != -1) {
				buf.append(new StringBuffer(" ").append(keyword).toString());
			}
		}
		return value;
	}
	
	public String getErrorMessage() {
		return null;
	}
	
	public static synchronized void addKeyword(String keyword) {
		KeywordFilterAction.keywords.put(keyword, keyword);
	}

	public static synchronized void clear() {
		Set keyset = KeywordFilterAction.keywords.keySet();
		// Keys are copied to an array first so entries can be removed without changing the key set
		// while iterating over it.
		Object[] keys = keyset.toArray(); 
		if (keys == null) {
			return;
		}
		for (int i = 0; i < keys.length; i++) {
			KeywordFilterAction.keywords.remove(keys[i]);
		}
	}
}
