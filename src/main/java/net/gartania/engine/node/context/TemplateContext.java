/*
 * Resolves template variable names to values for a compiled template. get first checks the
 * inherited maps, then decodes prefixed keys (F_, R_, C_, A_, user:) or fixed names. Field data is
 * read from maps under alias keys and, failing that, from table objects held by subclasses.
 * refresh must run after tempPara changes, because it reloads the template and the add-mode alias
 * choice and drops the cached permission and tools objects.
 */
package net.gartania.engine.node.context;

import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.TableField;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateField;
import net.gartania.engine.common.I_TemplatePara;
import net.sylaria.common.EngineTools;
import net.sylaria.common.I_TemplateConstant;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;

/**
 * <p>文件名：TemplateContext.java</p>
 * <p>功能说明：模板上下文，保存模板参数、模板及取得的数据，并解析编译后模板中使用的变量：</p>
 * <ul>
 * <li>F_控件名：字段的显示值</li>
 * <li>R_控件名：字段的原始值</li>
 * <li>C_部件名：部件的输出内容</li>
 * <li>A_标识主别名_别名$F_控件名：代码项的下拉选项</li>
 * <li>per_smartform_permit：权限校验对象；_contentEncoding_：输出编码；_context_：上下文本身；
 * tps：引擎工具对象；user:属性名：当前用户的属性</li>
 * </ul>
 */
public abstract class TemplateContext extends CommonContext {

	protected I_TemplatePara tempPara = null;

	protected Template template = null;

	private HttpServletRequest request = null;

	/**
	 * 字段值是否按添加模式的字段别名提取
	 */
	private boolean isAddMode = false;

	private PermissionValid permit = null;

	private EngineTools tools = null;

	public TemplateContext(I_TemplatePara tempPara, HttpServletRequest request) {
		this.tempPara = tempPara;
		this.request = request;
		// Calling refresh here makes sure template and isAddMode are set before the first get.
		refresh();
	}

	/**
	 * 模板参数(编辑类型、查询条件)改变后重新读取模板及提取方式
	 */
	public void refresh() {
		if (tempPara != null) {
			template = tempPara.getTemplate();
			// Add mode is chosen when the edit type is 0 or the template's access method is 'm'. A
			// null tempPara leaves both the template and the mode unchanged.
			isAddMode = tempPara.getEditType() == 0
					|| (template != null && template.getAccessMethod() == 'm');
		}
		permit = null;
		tools = null;
	}

	public I_TemplatePara getTemplatePara() {
		return tempPara;
	}

	public HashMap getContextMap() {
		return maps;
	}

	public Object get(String key) {
		if (key == null)
			return null;
		// A key stored directly in maps wins over every prefix rule below, even a key that starts
		// with F_.
		if (maps.containsKey(key))
			return maps.get(key);
		try {
			if (key.startsWith("F_")) {
				TemplateField field = getField(key.substring(2));
				// 代码项的代码控件(控件名_code)：字段的代码
				TemplateField coded = field == null && key.endsWith("_code") ? getField(key.substring(2, key.length() - 5)) : null;
				if (coded != null && coded.isCodeItem())
					return coded.getFieldValue(getFieldData(coded, "_code"));
				return field == null ? null : field.getFieldValue(getFieldData(field, ""));
			} else if (key.startsWith("R_")) {
				TemplateField field = getField(key.substring(2));
				FieldDataTypeValue fdt = field == null ? null : getFieldData(field, "");
				return fdt == null ? null : fdt.getValue();
			} else if (key.startsWith("C_")) {
				return maps.get(key.substring(2));
			} else if (key.startsWith("A_")) {
				int pos = key.indexOf("$F_");
				if (pos == -1)
					return null;
				// Example: "A_1main_sub$F_dept" takes the selected value from get("F_dept") and
				// passes "1main_sub" as the alias; a missing value becomes an empty string.
				Object selected = get(key.substring(pos + 1));
				return getCodeAliasHtml(key.substring(2, pos), selected == null ? "" : String.valueOf(selected));
			} else if (key.equals(I_TemplateConstant.PERMIT_OBJECT)) {
				if (permit == null) {
					permit = new PermissionValid(request, null);
					permit.setTemplatePara(tempPara);
				}
				return permit;
			} else if (key.equals("_contentEncoding_")) {
				return getEnconding();
			} else if (key.equals("_context_")) {
				return this;
			} else if (key.equals("tps")) {
				if (tools == null) {
					tools = new EngineTools(this);
					tools.setType(EngineTools.CALL_FOR_VIEW);
				}
				return tools;
			} else if (key.startsWith("user:")) {
				// getSession(false) avoids creating a session just to read the user.
				HttpSession session = request == null ? null : request.getSession(false);
				Operator op = session == null ? null : (Operator) session.getAttribute("user_Info");
				return op == null ? null : op.getAttribute(key.substring(5));
			}
		} catch (Exception ex) {
			// Any exception during lookup is printed, and the key then resolves to null.
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 根据控件名取得模板字段(包括文件字段)
	 */
	private TemplateField getField(String ctrlName) {
		if (template == null)
			return null;
		return template.getFieldByName(ctrlName, true);
	}

	/**
	 * 取得字段在上下文中的数据：文件字段以控件名保存，其余以"表别名_字段名"(代码项加"_code")保存
	 */
	private FieldDataTypeValue getFieldData(TemplateField field, String suffix) {
		Object o = null;
		if ("file".equals(field.getFormCtrlType())) {
			o = maps.get(field.getFormCtrlName());
		} else {
			// The alias that matches the mode is tried first and the other alias second, so data
			// saved under either alias is found.
			String alias = isAddMode ? field.getAddFieldAlias() : field.getFieldAlias();
			String other = isAddMode ? field.getFieldAlias() : field.getAddFieldAlias();
			o = getFieldData(alias + suffix);
			if (o == null)
				o = getFieldData(other + suffix);
		}
		return (o instanceof FieldDataTypeValue) ? (FieldDataTypeValue) o : null;
	}

	private Object getFieldData(String fieldAlias) {
		if (fieldAlias == null || fieldAlias.trim().equals(""))
			return null;
		// Example: the alias "t.name" becomes the key "t_name", and then "t_name_code" is tried.
		String key = fieldAlias.trim().replace('.', '_');
		Object o = maps.get(key);
		o = o == null ? maps.get(key + "_code") : o;
		// 上下文中没有的字段取表对象中的值(如提交时先新增的主记录产生的主键)
		TableField tf = o == null ? getTableFieldByAlias(fieldAlias.trim()) : null;
		if (tf != null && !tf.isEmptyValue()) {
			FieldDataTypeValue fdt = new FieldDataTypeValue();
			// Values taken from the table object are wrapped as type 2 text, whatever the column
			// type.
			fdt.setDataType(2);
			fdt.setValue(tf.getFieldValue());
			return fdt;
		}
		return o;
	}

	/**
	 * 根据带表别名的字段别名取得表对象中的字段，由保存表对象的子类实现
	 */
	public TableField getTableFieldByAlias(String fieldAlias) {
		// The base version returns null, so the table-object fallback only works in subclasses
		// that override this.
		return null;
	}

	/**
	 * 生成代码项的下拉选项，由能访问数据库的子类实现
	 * @param alias 标识(1 保存代码，0 保存名称)+主别名_别名
	 * @param selectedValue 选中值
	 */
	protected abstract String getCodeAliasHtml(String alias, String selectedValue);
}
