/*
 * Renders one form field whose choices come either from a dictionary code table or, when a list id
 * is set, from a cached query list, as radio buttons, checkboxes, a select box, a dTree directory
 * tree, read-only names, or a script-driven menu. doInitAttribute parses the component attributes
 * into instance fields. init then loads the list definition, turns list-field ids into column
 * positions and builds query tables from queryField; both doView and getPureCode run it before
 * reading data when a list id is set. doView checks the user's permission and dispatches on
 * editStyle to a builder that reads the current value from the template context under "F_" plus
 * formField. The generated controls write the chosen value back into the formField element through
 * JavaScript that getCompileTopHtml and getCompileTailHtml emit. getValidJavaScript rejects
 * incomplete configurations at compile time and moves form validation from formField onto the
 * generated elements.
 */
package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.CompileMediator;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.StringTools;

/**
 * 格式化编辑组件<br>
 * 使用此组件，在输出时可以按定义的格式进行格式化<br>
 * 格式化后参数定义写法：<br>
 * nameField：名称字段<br>
 * valueField：数值字段<br>
 * column：多复选框组件情况下，设定列数，如不设定，不限列数，即在同一行输出<br>
 * listId：字典表Id<br>
 * editStyle：编辑方式<br>
 * <li>0：为单选
 * <li>1:复选
 * <li>2:下拉框
 * <li>3:目录树选择(单选)
 * <li>4:根据数据表内字段值转换为中文名称显示(如Y转换为是)(单选)
 * <li>5:字典表格复选框，转换为对应名称显示(复选)
 * <li>6：目录菜单(单选)
 * 
 * queryField：查询字段，用于添加查询的数据限制
 * hierarchy:层次码，用于字典表目录树结构，为当前Id和父Id构成
 * listStyle：输出列表的样式定义
 * formField，格式化编辑组件在表单内关联到另外一个字段去保存，共用一个保存字段
 * 
 */
public class CodeEditListComponent extends BaseComponent implements I_Compile, I_FetchValue {

	// 宽度和高度正则判断式
	private static final String REG_WIDTH_HEIGHT = "[0-9]+(\\,[0-9]+)?";
	/** 用于输出checkbox和radio */
	private static final String[] EDIT_STYLE = { "radio", "checkbox" };

	/**
	 * 对象缓存器
	 */
	private static ObjectCache objCache = ObjectCache.getInstance();

	/**
	 * 列表对象
	 */
	private ListObject listObject = null;
	/**
	 * 表对象，如查询条件含有字典表扩展
	 */
	private TableObject[] tables = null;
	/**
	 * 查询字段，为了添加查询的数据限制，设定此字段，其输出是单独查询Table、Field
	 */
	private String queryField = null;
	/**
	 * 字典设置表Id，用取值查询
	 */
	private int listId = -1;
	/**
	 * 模板引用的字典设置表id
	 */
	private String strList = null;
	/**
	 * 列数
	 */
	private int column = -1;
	/**
	 * 名称字段索引
	 */
	private int nameFieldIndex = -1;
	/**
	 * 名称字段属性的原始值，用于生成元素名
	 */
	private String usedIndexName = null;
	/**
	 * 数值字段索引
	 */
	private int valueFieldIndex = -1;
	/**
	 * 编辑方式
	 * <li>0：为单选
	 * <li>1:复选
	 * <li>2:下拉框
	 * <li>3:目录树选择(单选)
	 * <li>4:根据数据表内字段值转换为中文名称显示(单选)
	 * <li>5:字典表格复选框，转换为对应名称显示(复选)
	 * <li>6：目录菜单(单选)
	 */
	private int editStyle = -1;

	/**
	 * 层次码，用于字典表目录树结构，为当前Id和父Id构成
	 */
	private String hierarchy = null;

	/**
	 * 输出列表的样式定义
	 */
	private String listStyle = null;

	/**
	 * 格式化编辑组件在表单内关联到另外一个字段去保存，此处只是名称，不要使用F_前缀
	 */
	private String formField = null;

	/**
	 * 处理组件属性
	 * 
	 * @param attrs
	 */
	protected void doInitAttribute(String attrs) throws Exception {
		/** 字段名索引 */
		String nameField = getAttribute("nameField");
		/** 字段值索引 */
		String valueField = getAttribute("valueField");
		/** 列数 */
		String strColumn = getAttribute("column");
		/** 编辑方式 */
		String strEditStyle = getAttribute("editStyle");

		// Receives the position of the first comma in the listId attribute.
		int pos = -1;

		queryField = getAttribute("queryField");
		hierarchy = getAttribute("hierarchy");
		strList = getAttribute("listId");
		formField = getAttribute("formField");

		listStyle = getAttribute("listStyle");

		// Only the text before the first comma is parsed as the list id, and only when a comma
		// exists: "12,3" gives listId 12. A bare "12" leaves listId at -1, and the data then comes
		// from the code table, which is handed the whole strList text.
		if (strList != null) {
			pos = strList.indexOf(",");
			if (pos != -1 && StringTools.isInteger(strList.substring(0, pos))) {
				listId = Integer.parseInt(
						strList.substring(0, pos), 10);
			}
		}

		// The raw text is kept for element names. The number is a list-field id when a query list
		// is used, which init remaps to a position, or a 1-based column in code-table mode, where
		// getDataFromCode subtracts one.
		if (StringTools.isInteger(nameField)) {
			usedIndexName = nameField;
			nameFieldIndex = Integer.parseInt(nameField, 10);
		}

		if (StringTools.isInteger(valueField)) {
			valueFieldIndex = Integer.parseInt(valueField, 10);
		}
		if (StringTools.isInteger(strEditStyle)) {
			editStyle = Integer.parseInt(strEditStyle, 10);
		}
		// The stored count is one more than the attribute, so "3" lays out 4 cells per row and "0"
		// gives 1. Without the attribute it stays -1, meaning all entries go on one line separated
		// by &nbsp;.
		if (StringTools.isInteger(strColumn)) {
			column = Integer.parseInt(strColumn, 10);
			column++;
		}
	}

	/**
	 * Set to " disabled" by doView when the user may view but not write, and appended verbatim
	 * into every generated input and select tag.
	 */
	private String disabled = "";

	/**
	 * 初始化定义
	 */
	private void init(HttpServletRequest request) throws Exception {
		
		I_ValuesObject requestValues = null;
		ResourceBuilder rb = null;

		// Wraps the request so that query-table conditions can be filled from request values.
		requestValues = new RequestObject(request);

		// Cached list definition for listId; the field-index lookups below scan it.
		listObject = objCache.getListObject1(listId);

		// 取名称、数值索引
		nameFieldIndex = getListFieldIndexById(nameFieldIndex, "名称字段");
		valueFieldIndex = getListFieldIndexById(valueFieldIndex, "数值字段");

		// A null result from parsing queryField is logged together with the template id and
		// component name, and then reported as a generic TemplateInitException.
		if (!StringTools.isBlankStr(queryField)) {
			rb = new ResourceBuilder();
			tables = rb.createQueryTableByString(queryField);
			if (tables == null) {
				System.out.println(new StringBuffer(
						"表单运行错误：模板[ID:").append(
						templatePara.getTemplate().getTemp_Id()).append("]定义的格式化编辑[").append(cnName).append("]条件解析错误").toString());
				throw new TemplateInitException("系统运行错误，请联系系统管理员");
			}
			// Fills the parsed condition tables with values taken from the request and template
			// parameters.
			Tools.setQueryTableValues(requestValues, templatePara, tables, this);
		}
	}

	/**
	 * Returns the raw value/name pairs without HTML, re-reading the attributes from the given map
	 * on every call.
	 */
	public String[][] getPureCode(Map attrMap, HttpServletRequest request,
			ComponentData cData) throws Exception{

		this.attrMap = attrMap;
		doInitAttribute(null);
		// 如果没有列表Id，则不需要取关联值
		if (listId != -1)
			init(request);

		// Stays null when the code table is empty or the query returns no rows.
		String[][] values = null;

		if (listId != -1) {
			// 取数据
			values = getDataFromQueryList(cData);
		} else {
			values = getDataFromCode(null);
		}
		return values;
	}

	/**
	 * 根据列字段Id定义，取其在列表内的顺序
	 * 
	 * @param index
	 * @param name
	 * @return
	 */
	private int getListFieldIndexById(int index, String name) throws Exception {

		// Linear scan where the first match wins. For example, fields with ids 7, 9 and 4 and an
		// index of 9 return position 1.
		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getListFieldId() == index) {
				return i;
			}
		}

		throw new Exception(new StringBuffer(
				"部件[").append(cnName).append("]").append(name).append(
				"不在指定查询列表字段内").toString());
	}

	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {

		// Style 6 renders nothing here, because its menu is created by the script from
		// getCompileTailHtml.
		if (editStyle == 6)
			return "";

		// A right of 0 hides the field and -1 leaves it editable. Otherwise bit 2 is the write
		// right: 1 gives (1&2)=0 and so disabled controls, while 3 stays editable.
		int right = getPermitAccess(request);

		if (right == 0) {
			return "";
		}
		if (right != -1 && (right & 2) != 2) {
			disabled = " disabled";
		}

		// 如果没有列表Id，则不需要取关联值
		if (listId != -1)
			init(request);

		// An editStyle outside 0 to 5 returns null.
		switch (editStyle) {
		case 0: //单选
		case 1: //多选
		case 2: //下拉框
			return getNormalEdit();
		case 3: //目录树
			if (listId != -1)
				return createJsTreeFromList();
			else
				return createJsTreeFromCode();
		case 4: // 显示字段值对应中文名称
		case 5: // 字典表格复选框 
			return showNameByCodeValue();
		}
		return null;
	}

	public void doPost(ServletContext application, 
            HttpServletRequest request, 
            HttpServletResponse response) 
            throws Exception{
	}

	/**
	 * 根据选中值，输出checked标记
	 * @param fValue
	 * @param value
	 * @return
	 */
	private String jSelected(Object fValue, String value) {
		// A missing stored value never marks an option.
		if (fValue == null)
			return "";
		// Styles 0 and 2 compare a single value as text. Styles 1 and 5 expect a String[], which
		// callers produce by splitting on commas. Any other style never marks an option.
		switch (editStyle) {
		case 0: // 单一变量值比较
			if (String.valueOf(fValue).equals(value))
				return " checked";
			break;
		case 1: // 数组值比较
		case 5:
			String[] selectedValues = (String[]) fValue;
			for (int i = 0; i < selectedValues.length; i++) {
				if (selectedValues[i].equals(value))
					return " checked";
			}
			break;
		case 2: // 下拉框，单一变量值比较
			if (String.valueOf(fValue).equals(value))
				return " selected";
			break;
		}
		return "";
	}

	/**
	 * 根据值查名称
	 */
	private String showNameByCodeValue() throws Exception {
		// Read-only output for styles 4 and 5: the stored code is shown as its name, or as
		// disabled checkboxes.
		TemplateContext context = templatePara.getContext();
		String fieldValue = null;
		String[][] values = null;
				
		if (context != null) {
			// Field values are kept in the template context under the name formField prefixed with
			// "F_".
			Object o = context.get(new StringBuffer("F_").append(formField).toString());
			if (o != null)
				fieldValue = String.valueOf(o);
		}

		// When the name and value columns are the same, the stored value already is the name, so
		// it is returned as is, without a query and without HTML escaping.
		if (nameFieldIndex == valueFieldIndex && editStyle == 4)
			return fieldValue;

		// 字典表Id非-1时从查询列表取数据，否则从代码表取
		if (listId != -1)
			values = getDataFromQueryList(null);
		else
			values = getDataFromCode(null);
		
		// Null data becomes an empty array, so the loops below do nothing and style 4 falls
		// through to return null.
		if (values == null)
			values = new String[0][2];

		// Style 4 returns the escaped name of the first pair whose code equals the stored value.
		// For example, pairs ("Y","是") and ("N","否") with "Y" stored give "是". With no match, the
		// result is null.
		if (editStyle == 4) {
			for (int i = 0; i < values.length; i++) {
				if (values[i][0].equals(fieldValue))
					return StringTools.toHtmlElementValue(values[i][1]);
			}
		} else if (editStyle == 5) {
			StringBuffer content = new StringBuffer();
			int px = 0;
			String css = getCommomCssStyle(listStyle);
			// A stored "a,c" becomes {"a","c"} so jSelected can check each code. A null value
			// gives null, and then no box is checked.
			String[] temp = fieldValue == null ? null : fieldValue.split(",");
			
			for (int i = 0; i < values.length; i++) {

				// 没有输出结果的情况下，不需要进行此操作
				if (column == -1 && content.length() > 0)
					content.append("&nbsp;");

				// px counts the cells in the current row, and a row is closed once it holds column
				// cells.
				if (column > 0) {
					if (px == 0)
						content.append("<tr>");
					content.append("<td class=\"rs1\">");
				}

				content.append("<input type=\"").append(
						"checkbox").append("\" disabled").append(" value=\"").append(
						StringTools.toHtmlElementValue(values[i][0])).append("\" name=\"").append(
						name).append("_").append(usedIndexName).append("\" id=\"").append(
						name).append("_").append(usedIndexName).append("\"").append(
						css).append(jSelected(temp, values[i][0])).append(">").append(
						StringTools.toHtmlElementValue(values[i][1]));

				if (column > 0) {
					content.append("</td>");
					px++;
					if (px == column) {
						content.append("</tr>");
						px = 0;
					}
				}
			}
			// 列数>0时才处理
			if (column > 0) {
				// 最后一行不是写满的情况下，补全单元格
				if (px != 0) {
					if (px < column) {
						for (; px < column; px++) {
							content.append("<td>&nbsp;</td>");
						}
					}
				}
				// The table wrapper is added only after all rows are built, by inserting at the
				// front.
				content
						.insert(0, "<table class=\"rstab\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n")
						.append("\r\n</table>");
			}
			return content.toString();
		}
		// Any style other than 4 or 5 returns null.
		return null;
	}

	/**
	 * 获得普通单复选框、下拉框执行代码
	 * 
	 * @return
	 */
	private String getNormalEdit() throws Exception {

		// Builds editable radio buttons, checkboxes or a select box from the value/name pairs.
		String[][] values = null;
		StringBuffer content = new StringBuffer();
		String css = getCommomCssStyle(listStyle);
		
		TemplateContext context = templatePara.getContext();
		Object fieldValue = null;
				
		if (context != null) {
			fieldValue = context.get(new StringBuffer("F_").append(formField).toString());
		}

		// Checkbox values are stored comma-joined, so "a,b" is split into an array for jSelected.
		// Radio buttons and the select box compare a single value.
		if (fieldValue != null && editStyle == 1) {
			fieldValue = String.valueOf(fieldValue).split(",");
		}

		// 字典表Id非-1时从查询列表取数据，否则从代码表取
		if (listId != -1)
			values = getDataFromQueryList(null);
		else
			values = getDataFromCode(null);

		// 如果没有错误情况下才执行如下
		if (values != null) {

			switch (editStyle) {
			case 0: // 单选
			case 1: // 复选
				int px = 0;
				for (int i = 0; i < values.length; i++) {

					// 没有输出结果的情况下，不需要进行此操作
					if (column == -1 && content.length() > 0)
						content.append("&nbsp;");

					if (column > 0) {
						if (px == 0)
							content.append("<tr>");
						content.append("<td class=\"rs1\">");
					}

					// All inputs share one name and id, built from the name and usedIndexName, so
					// the browser groups them. The onclick handler calls name_setradio or
					// name_setcheckbox, which js1 emits; editStyle is only 0 or 1 here, so
					// EDIT_STYLE is indexed safely within its two entries.
					content.append("<input type=\"").append(
							EDIT_STYLE[editStyle]).append("\"")
							.append(" value=\"").append(
							StringTools.toHtmlElementValue(values[i][0])).append("\" name=\"").append(
							name).append("_").append(usedIndexName).append("\" id=\"").append(
							name).append("_").append(usedIndexName).append("\" onclick=\"").append(
							name).append("_set").append(EDIT_STYLE[editStyle]).append("()\"").append(
							css).append(jSelected(fieldValue, values[i][0])).append(
							disabled).append(">").append(StringTools.toHtmlElementValue(values[i][1]));

					if (column > 0) {
						content.append("</td>");
						px++;
						if (px == column) {
							content.append("</tr>");
							px = 0;
						}
					}
				}
				// 列数>0时才处理
				if (column > 0) {
					// 最后一行不是写满的情况下，补全单元格
					if (px != 0) {
						if (px < column) {
							for (; px < column; px++) {
								content.append("<td>&nbsp;</td>");
							}
						}
					}
					content
							.insert(0, "<table class=\"rstab\" width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n")
							.append("\r\n</table>");
				}
				break;
			// 输出下拉框格式
			case 2:
				// The leading empty option allows no choice. onchange calls name_setSelectValue,
				// which js2 emits and which copies the choice into formField.
				content.append("<select name=\"").append(
						name).append("_select\"").append(" onchange=\"").append(
						name).append("_setSelectValue(this)\"").append(css).append(
						disabled).append("><option></option>");

				for (int i = 0; i < values.length; i++) {
					content.append("<option").append(
							jSelected(fieldValue, values[i][0])).append(" value=\"").append(
							StringTools.toHtmlElementValue(values[i][0])).append("\">").append(
							StringTools.toHtmlElementValue(values[i][1])).append("</option>");
				}
				content.append("</select>");
				break;
			}
		} else if (editStyle == 2) {
			content.append("<select name=\"").append(
					name).append("_select\"").append(" onchange=\"").append(
					name).append("_setSelectValue(this)\"").append(css).append(
					disabled).append("><option>&nbsp;&nbsp;</option>");
			content.append("</select>");
		}
		return content.toString();
	}

	/**
	 * 从字典表取制定字典数组
	 * 
	 * @param uid
	 *            用户ID
	 */
	private String[][] getDataFromCode(String uid) {

		// Reads the code table named by strList; uid is passed straight to getCodeItems, and every
		// caller in this class passes null.
		String[][] temp = null;

		UserDataManager udm = UserDataManager.getInstance();
		udm.setConnection(conn);

		// Each item is a String[] and the attribute indexes are 1-based. With valueField 1 and
		// nameField 2, arr[0] becomes the code and arr[1] the name. An empty list returns null.
		ArrayList list = udm.getCodeItems(strList, uid);
		if (list.size() > 0) {
			temp = new String[list.size()][2];
			String[] arr;
			for (int i = 0; i < list.size(); i++) {
				arr = (String[]) list.get(i);
				temp[i][0] = arr[valueFieldIndex - 1];
				temp[i][1] = arr[nameFieldIndex - 1];
			}
			return temp;
		}
		return temp;
	}

	/**
	 * 从查询列表取数据
	 * 
	 * @param cd
	 *            部件数据，为空时按部件名称取
	 */
	private String[][] getDataFromQueryList(ComponentData cd) throws Exception {
		String[][] temp = null;

		// Without explicit data, the component's compiled data is looked up by name; if it is
		// still missing, the method throws.
		if (cd == null)
			cd = templatePara.getTemplate().getComponent(name);

		UserDataManager udm = null;
		String baseSqlStatement = null;
		ListResult listResult = null;
		ListObjectPara listObjectPara = null;

		// 部件数据存在时才处理
		if (cd != null) {

			udm = UserDataManager.getInstance();
			udm.setConnection(conn);
			
			// The tag data holds the component's compiled base SQL, which the list object combines
			// with the condition tables.
			baseSqlStatement = cd.getTagData();

			udm = UserDataManager.getInstance();
			udm.setConnection(conn);

			Object fieldValue = null;
			// 如果是显示字段值对应中文名称，则需要根据查询值再去取数据
			if (editStyle == 4) {
				//从列表定义中查取字段
				ListField item = listObject.get(valueFieldIndex);
				//取全名称，以判断是否加表别名
				String fieldAlias = item.getFieldAlias();
				//返回别名和字段间.的点位置，如t.aaa，为1
				int posInt = fieldAlias.indexOf(".");
				TableField tField = new TableField();
				tField.setOperator("=");
				//从点位置+1后取名称
				tField.setFieldName(fieldAlias.substring(posInt + 1));
				tField.setFieldType(item.getFieldType());
				
				TemplateContext context = templatePara.getContext();
				
				if (context != null) {
					fieldValue = context.get(new StringBuffer("F_").append(formField).toString());
				}
				
				// A missing stored value aborts the query. The logged message gets an extra hint
				// when the template declares input parameters and the request carries querystring.
				if (fieldValue == null) {
					//该值不应为空
					String errorMsg = "获取当前格式化编辑关联字段值错误";
					if(!templatePara.getTemplate().getInputParameter().equals("") && 
							templatePara.getContext().getRequest().getParameter("querystring") != null)
						errorMsg += "，可能是模板设置了条件限制，但使用querystring重复调用";

					System.out.println(new StringBuffer("表单错误：").append(errorMsg).toString());
					throw new Exception("获取当前格式化编辑关联字段值错误");
				}
				
				tField.setFieldValue(String.valueOf(fieldValue));
				
				//点号前为别名
				String alias = posInt == -1 ? "" : fieldAlias.substring(0, posInt);
				// With existing condition tables, the filter goes onto the first table whose alias
				// matches ignoring case; if none matches, no filter is added. Otherwise a single
				// table is built from the cached alias and kept in the tables field.
				if(tables != null){
					for(int i = 0; i < tables.length; i++){
						//如果有别名相同的，则增加一个条件进去
						if(tables[i].getAlias().equalsIgnoreCase(alias)){
							tables[i].add(tField);
							break;
						}
					}
				}else{
					TableObject table = getObject(alias);
					if (table != null) {
						tables = new TableObject[1];
						tables[0] = table;
						tables[0].add(tField);
					}
				}
			}

			// The tables and base SQL are turned into query parameters, tagged with the current
			// template id, and run without further paging settings from this class.
			listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);
			// 设置当前查询模板ID
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
			listObjectPara.setPageSize(0);
			listObjectPara.setListStyle(2);
			listResult = udm.makeQuery(listObjectPara);

			// Copies value and name by the positions that init resolved. An empty result only logs
			// a warning and returns null.
			if (listResult.length() > 0) {
				temp = new String[listResult.length()][2];
				for (int i = 0; i < listResult.length(); i++) {
					temp[i][0] = listResult.get(i).get(valueFieldIndex).getOriginalValue();
					temp[i][1] = listResult.get(i).get(nameFieldIndex).getOriginalValue();
				}
				return temp;
			} else {
				System.out.println(new StringBuffer("表单运行警告：模板[ID号:").append(templatePara.getTemplate().getTemp_Id()).append("]的格式化编辑[")
						.append(cnName).append("]关联值[").append(fieldValue).append("]对应的数据字典不存在").toString());
			}

		} else {
			throw new Exception(new StringBuffer("部件[").append(cnName).append(
					"]数据提取规则不存在，请重新编译保存").toString());
		}
		return temp;
	}
	
	/**
	 * 根据别名获取相应的表对象
	 * 
	 * @param alias 
	 * @return
	 */
	private TableObject getObject(String alias){
		// Looks up the table name and business name registered for the alias; an unknown alias
		// returns null.
		TableObject table = null;

		//表名，业务名
		String[] temp = null;
		temp = ObjectCache.getInstance().getTableByAlias(alias);
		
		if(temp != null){
			table = TableObject.getInstance();
			table.setAlias(alias);
			table.setTableName(temp[0]);
			table.setBusinessName(temp[1]);
		}
		return table;
	}

	/**
	 * 生成JS目录树
	 */
	private String createJsTreeFromList() throws Exception {
		// Builds a dTree whose nodes come from the query list, with the parent relation taken from
		// the hierarchy columns.
		StringBuffer js = new StringBuffer();

		ComponentData cd = templatePara.getTemplate().getComponent(name);
		UserDataManager udm = null;
		String baseSqlStatement = null;
		ListResult listResult = null;
		ListObjectPara listObjectPara = null;
		// hierarchy is "id,parentId" in 1-based result columns; "1,2" reads columns 0 and 1.
		// getValidJavaScript requires it to be non-blank and to contain a comma.
		String[] ids = hierarchy.split(",");
		String setObjectJs = null;

		if (cd != null) {

			udm = UserDataManager.getInstance();
			udm.setConnection(conn);

			baseSqlStatement = cd.getTagData();

			TemplateContext context = templatePara.getContext();
			Object fieldValue = null;
			if (context != null) {
				fieldValue = context.get(new StringBuffer("F_").append(formField).toString());
			}

			int id = Integer.parseInt(ids[0], 10) - 1;
			int pid = Integer.parseInt(ids[1], 10) - 1;

			udm = UserDataManager.getInstance();
			udm.setConnection(conn);

			listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);
			// 设置当前查询模板ID
			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());
			listResult = udm.makeQuery(listObjectPara);

			// 第5列为迭代序列值
			String[][] temp = new String[listResult.length() + 1][5];
			String[] parentItem = null;
			String parentId = null;
			// Maps a row id to its row, so a child can find its parent's sequence number.
			HashMap values = new HashMap();

			// id,父id,值,名称,序号
			temp[0][0] = "0";
			temp[0][1] = "-1";
			temp[0][2] = "";
			temp[0][3] = cnName;
			temp[0][4] = "0";
			values.put(temp[0][0], temp[0]);

			for (int i = 0; i < listResult.length(); i++) {

				temp[i + 1][0] = listResult.get(i).get(id).getOriginalValue();
				temp[i + 1][1] = listResult.get(i).get(pid).getOriginalValue();
				temp[i + 1][2] = listResult.get(i).get(valueFieldIndex)
						.getOriginalValue();
				temp[i + 1][3] = listResult.get(i).get(nameFieldIndex)
						.getOriginalValue();
				temp[i + 1][4] = String.valueOf(i + 1);

				// Only the first row with a given id is registered. Its id slot is then
				// overwritten with the highlight style when the stored value equals the id (not
				// the value column), and with "" otherwise.
				if (!values.containsKey(temp[i + 1][0])) {
					values.put(temp[i + 1][0], temp[i + 1]);

					// A null stored value compares as the text "null".
					if (String.valueOf(fieldValue).equals(temp[i + 1][0])) {
						temp[i + 1][0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
						setObjectJs = new StringBuffer("selected_").append(
								name).append(
								" = document.getElementById(\"").append(
								name).append(
								"_").append(
								temp[i + 1][4]).append(
								"\");\r\n").toString();
					} else {
						temp[i + 1][0] = "";
					}
				}
			}

			js.append("var ")
					.append("d_")
					.append(name)
					.append(" = new dTree(\"")
					.append("d_").append(name).append("\", \"simg/treeimg\");\r\n");

			// The root is highlighted when the stored value is "0".
			if (String.valueOf(fieldValue).equals(temp[0][0])) {

				setObjectJs = new StringBuffer("selected_").append(name).append(" = document.getElementById(\"").append(name).append("_0\");\r\n").toString();

				temp[0][0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";

			} else {
				temp[0][0] = "";
			}

			js.append("d_").append(name).append(".add(").append("0,-1").append(
					",\"<span class=\\\"pd\\\" id=\\\"").append(name).append(
					"_0\\\" onclick=\\\"return ").append(name).append(
					"_setValue('0',this)\\\"").append(temp[0][0]).append(
					">").append(cnName).append("</span>\");\r\n");

			// dTree nodes use sequence numbers, not ids. Rows (id 10, parent 0) and (id 11, parent
			// 10) become add(1,0,…) and add(2,1,…). An unknown parent id attaches the node to root
			// 0.
			for (int i = 1; i < temp.length; i++) {
				parentItem = (String[]) values.get(temp[i][1]);
				parentId = parentItem == null ? "0" : parentItem[4];

				js.append("d_").append(name).append(".add(").append(
						temp[i][4]).append(",").append(parentId).append(
						",\"<span id=\\\"").append(name).append("_").append(
						temp[i][4]).append("\\\" class=\\\"pd\\\" onclick=\\\"return ").append(
						name).append("_setValue('").append(
						StringTools.toJavaScript(temp[i][2])).append("',this)\\\"").append(
						temp[i][0]).append(">").append(
						StringTools.toJavaScript(temp[i][3])).append("</span>\");\r\n");
			}

			// 没有选中项时不输出选中脚本
			if (setObjectJs == null)
				setObjectJs = "";

			js.append("document.write(").append("d_").append(name).append(");");

			// The selection statement comes after document.write, so getElementById runs only once
			// the spans exist.
			js.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n").append(setObjectJs).append(
					"\r\n//-->\r\n</script>");

			return js.toString();
		}
		throw new Exception(new StringBuffer("部件[").append(cnName).append(
				"]数据提取规则不存在，请重新编译保存").toString());
	}

	/**
	 * 生成JS目录树
	 */
	private String createJsTreeFromCode() throws Exception {
		// Builds a flat dTree from the code table: item i becomes node i+1 directly under root 0.
		StringBuffer js = new StringBuffer();

		String[][] temp = getDataFromCode(null);

		String setObjectJs = null;
		String[] style = null;

		TemplateContext context = templatePara.getContext();
		Object fieldValue = null;
		if (context != null) {
			fieldValue = context.get(new StringBuffer("F_").append(formField).toString());
		}

		// An empty code table becomes an empty array, so only the root node is written.
		if (temp == null)
			temp = new String[0][2];

		// The style array holds at least one slot, so the root's style fits even when there are no
		// items.
		if (temp != null)
			style = new String[Math.max(temp.length, 1)];

		js.append("var ")
				.append("d_")
				.append(name)
				.append(" = new dTree(\"")
				.append("d_").append(name).append("\", \"simg/treeimg\");\r\n");

		// An empty stored value selects the root, whose click sets the value to ''.
		if (String.valueOf(fieldValue).equals("")) {

			setObjectJs = new StringBuffer("selected_").append(
					name).append(
					" = document.getElementById(\"").append(
					name).append(
					"_0\");\r\n").toString();

			style[0] = " style=\\\"background:#000000; color:#FFFFFF\\\"";

		} else {
			style[0] = "";
		}

		js.append("d_").append(name).append(".add(").append("0,-1").append(
				",\"<span class=\\\"pd\\\" onclick=\\\"return ").append(name)
				.append("_setValue('',this)\\\"").append(style[0]).append(">")
				.append(cnName).append("</span>\");\r\n");

		for (int i = 0; i < temp.length; i++) {
			// Item i is matched by code, and its span id is the name followed by "_" and i+1.
			if (String.valueOf(fieldValue).equals(temp[i][0])) {

				setObjectJs = new StringBuffer("selected_").append(
						name).append(
						" = document.getElementById(\"").append(
						name).append(
						"_").append(
						i + 1).append(
						"\");\r\n").toString();
				style[i] = " style=\\\"background:#000000; color:#FFFFFF\\\"";
			} else {
				style[i] = "";
			}

			js.append("d_").append(name).append(".add(").append(i + 1).append(
					",0").append(",\"<span id=\\\"").append(name).append("_")
					.append(i + 1).append("\\\" class=\\\"pd\\\"").append(
							" onclick=\\\"return ").append(name).append(
							"_setValue('").append(
							StringTools.toJavaScript(temp[i][0])).append(
							"',this)\\\"").append(style[i]).append(">").append(
							StringTools.toJavaScript(temp[i][1])).append(
							"</span>\");\r\n");
		}

		js.append("document.write(").append("d_").append(name).append(");\r\n");

		js.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n").append(
				setObjectJs).append("\r\n//-->\r\n</script>");

		return js.toString();
	}

	/**
	 * 取属性值<br>
	 * 如果取出来的对象值不为字符串，则返回空<br>
	 */
	public String getVariableValue(String varibleName) {
		// Context lookup errors are swallowed, and a missing or non-string value yields "".
		TemplateContext context = templatePara.getContext();
		Object o = null;

		if (context != null) {
			try {
				o = context.get(varibleName);
			} catch (Exception e) {
			}
			if (o != null && o instanceof String)
				return (String) o;
		}
		return "";
	}

	/**
	 * 代码校验，设定主文本框不校验<br>
	 * 
	 * <li>格式化类型选择
	 */
	public String getValidJavaScript(HashMap components) throws Exception {
		// 如果没有选择，则不能默认选第一个
		if (editStyle == -1) {
			// editStyle stays -1 when the attribute is missing or not an integer.
			throw new Exception(new StringBuffer("部件[").append(
					cnName).append("]编辑方式设置不能为空").toString());
		}

		// 3:目录树选择(单选)，关联查询列表时
		if (editStyle == 3 && listId != -1) {
			// 去空白
			if (StringTools.isBlankStr(hierarchy)) {
				// A tree from a query list needs hierarchy columns, which createJsTreeFromList
				// splits on the comma.
				throw new Exception(new StringBuffer("部件[").append(
						cnName).append("]使用查询列表编辑方式设置为目录树时，层次码设置不能为空").toString());
			}
			// 判断逗号
			if (hierarchy.indexOf(",") == -1) {
				throw new Exception("层次码只支持当前Id/父Id模式");
			}
		}

		// 强制至少要关联表单里另外一个字段
		if (StringTools.isBlankStr(formField) || !CompileMediator.isExitTemplateField(formField, components)) {
			// formField must name a field that exists in the compiled template components, because
			// every style writes its result there.
			throw new Exception(new StringBuffer("部件[").append(
					cnName).append("]指定关联的表单存储字段不存在，请检查名称或字段的绑定标记").toString());
		}

		// 单选、复选、下拉框时设置校验元素
		if (editStyle != -1 && editStyle < 3) {
			// For styles 0 to 2, the validation defined for formField is moved to the generated
			// element: the shared input name for radio buttons and checkboxes, or name_select for
			// the select box.
			String newElName = null;
			String ctrlType = null;

			if (editStyle < 2) {
				newElName = new StringBuffer(String.valueOf(name)).append("_").append(usedIndexName).toString();
				ctrlType = editStyle == 0 ? "radio" : "checkbox";
			} else if (editStyle == 2) {
				newElName = new StringBuffer(String.valueOf(name)).append("_select").toString();
				ctrlType = "select";
			}
			// 换成新的
			CompileMediator.setTemplateFieldValid(formField, cnName, components, newElName, ctrlType, permission);
		}
		return "";
	}

	/**
	 * 表单编码类型
	 */
	private int formEncodingType = 0;

	public int getFormEncodingType() {
		return formEncodingType;
	}

	public void setFormEncodingType(int formEncodingType) {
		this.formEncodingType = formEncodingType;
	}

	/**
	 * 输出JS函数<br>
	 * 
	 * @return
	 */
	private String js1(HashMap components) {
		// The shared helper getCheckValueByDeli is emitted once per page, using the components map
		// as the registry. It joins the checked values with the delimiter and handles both a
		// single element (length null) and a collection.
		StringBuffer js = new StringBuffer();

		if (components.get("getCheckValueByDeli") == null) {
			js
					.append("function getCheckValueByDeli(checkObj ,delimiter)\r\n").append("{\r\n").append(
							 "    var retValus = \"\";\r\n").append(
							 "    \r\n").append("    if(checkObj != null)\r\n").append(
							 "    {\r\n").append("        if(checkObj.length==null)\r\n").append(
							 "        {\r\n").append("            if(checkObj.checked)\r\n").append(
							 "            {\r\n").append("                retValus = checkObj.value;\r\n").append(
							 "            }\r\n").append("        }\r\n").append("        else\r\n").append(
							 "        {\r\n").append("            for(var i=0; i<checkObj.length; i++)\r\n").append(
							 "            {\r\n").append("                if(checkObj[i].checked)\r\n").append(
							 "                {\r\n").append("                    if(retValus != \"\") retValus = retValus + delimiter\r\n").append(
							 "                    retValus = retValus + checkObj[i].value;\r\n").append(
							 "                }\r\n").append("            }\r\n").append(
							 "        }\r\n").append("    }\r\n").append("    \r\n").append(
							 "    return retValus;\r\n").append("}\r\n");
			components.put("getCheckValueByDeli", "getCheckValueByDeli");
		}
		// name_setradio or name_setcheckbox writes the comma-joined checked values into the
		// formField element, but only when an element with that name exists.
		js
				.append("function ").append(name).append("_set").append(EDIT_STYLE[editStyle]).append("()\r\n")
				.append("{\r\n").append("    if(document.getElementsByName(\"").append(
						formField).append("\").length  > 0) document.getElementById(\"").append(
						formField).append("\").value=getCheckValueByDeli(").append(
						"document.getElementsByName(\"").append(name).append("_").append(
						usedIndexName).append("\"),\",\");\r\n");
		js.append("}");

		return js.toString();
	}

	/**
	 * 输出JS2
	 * 
	 * @return
	 */
	private String js2(HashMap components) {
		StringBuffer js = new StringBuffer();

		// Copies the selected option's value into the formField element when that element exists.
		js.append("function ").append(name).append("_setSelectValue(obj)\r\n").append(
				"{\r\n").append("    if(document.getElementById(\"").append(
				formField).append("\") != null) document.getElementById(\"").append(
				formField).append("\").value = obj.options[obj.selectedIndex].value;\r\n");

		js.append("}");
		return js.toString();
	}

	/**
	 * 获得编译Head内容
	 */
	public String getCompileTopHtml(HashMap components) throws Exception {

		StringBuffer js = new StringBuffer();
		// 名称和数值相同，而且不是复选的情况下
		if (nameFieldIndex == valueFieldIndex && editStyle == 4) {
			if (alertMessage == null)
				alertMessage = new StringBuffer();

			alertMessage.append(
					"名称和数值相同且不是复选显示，建议使用一般字段直接显示");
		}

		// 复选框、单选按钮
		if (editStyle < 2) {
			js.append(js1(components));
			// 下拉框
		} else if (editStyle == 2) {
			js.append(js2(components));
			// 目录树
		} else if (editStyle == 3) {
			// selected_name tracks the highlighted span. setValue stores the value, resets the
			// previous span, highlights the clicked one, stops event bubbling and returns false.
			js.append("var selected_").append(name).append(" = null;\r\n");
			js.append("function ").append(name).append("_setValue(value, obj)\r\n");
			js.append("{\r\n");
			js.append("    document.getElementById(\"").append(formField).append("\").value = value;\r\n");
			js.append("    if(selected_").append(name).append(" != null)\r\n");
			js.append("    {\r\n");
			js.append("        selected_").append(name).append(".style.background = \"\";\r\n");
			js.append("        selected_").append(name).append(".style.color = \"#000000\";\r\n");
			js.append("    }\r\n");
			js.append("    selected_").append(name).append(" = obj;\r\n");
			js.append("    selected_").append(name).append(".style.background = \"#000000\";\r\n");
			js.append("    selected_").append(name).append(".style.color = \"#FFFFFF\";\r\n");
			js.append("    event.cancelBubble = true;\r\n");
			js.append("    return false;\r\n");
			js.append("}");
		}

		// The script wrapper is added only when some code was produced.
		if (js.length() > 0) {
			js.insert(0, "<script language=\"javascript\">\r\n<!--\r\n").append("\r\n//-->\r\n</script>");
		}

		// The dtree script, and then the stylesheet, are each inserted at the front, so the link
		// ends up first; the "dree" key keeps them to one copy per page.
		if (editStyle == 3) {
			if (components.get("dree") == null) {
				js.insert(0, "\r\n<script language=\"JavaScript\" src=\"sinc/dtree.js\"></script>\r\n");
				js.insert(0, "<link rel=\"stylesheet\" href=\"scss/dtree.css\" type=\"text/css\">");
				components.put("dree", "dree");
			}
		} else if (editStyle == 6) {
			// 一个页面只加一个引用
			if (components.get("formcode") == null) {
				js.insert(0, "\r\n<script language=\"JavaScript\" src=\"sinc/formcode.js\"></script>\r\n");
				components.put("formcode", "formcode");
			}

		}
		return js.toString();
	}

	public FileUpLoad getFileUpload() {
		return fileUpload;
	}

	public String getFormElements(HashMap components) throws Exception {
		// 直接写入表单要用到的额外组织,暂时用不到
		return "";
	}

	// 写在HTML HEAD后面的JS代码
	public String getCompileTailHtml(HashMap components) throws Exception {

		// Style 6 creates an Assistance menu a_name whose callback is fn_name. listStyle is passed
		// as extra constructor arguments only when it is digits, or digits,digits such as
		// "300,200"; otherwise it is ignored.
		if (editStyle == 6) {

			int temp_Id = CompileMediator.getTemplateId(components);

			StringBuffer js = new StringBuffer();

			js
					.append("var a_").append(name).append(" = new Assistance(\"a_").append(
							name).append("\", \"fn_").append(name).append("\"");
			if (listStyle != null && Pattern.matches(REG_WIDTH_HEIGHT, listStyle)) {
				js.append(",").append(listStyle);
			}
			js.append(");\r\n");

			// The base parameters carry the template id and the component name.
			js.append("a_").append(name).append(".setBasePara(\"").append(
					"tid=").append(temp_Id).append("&cid=").append(name).append(
					"\");\r\n");

			js.append("a_").append(name).append(".createMenu(\"").append(
					formField).append("\"");

			js.append(");\r\n\r\n");
			js.append("function fn_").append(name).append("(n, v)\r\n");
			js.append("{\r\n");
			// fn_name writes the chosen value v into formField. It then calls _setSignValue when
			// the page defines it, and swallows any error.
			js.append("    document.getElementById(\"").append(formField).append("\").value = v;\r\n");

			// 增加一个_setSignValue到JS
			js
					.append("    try{_setSignValue(n, v, ")
					.append("document.getElementById(\"").append(formField).append("\"))}catch(e){};\r\n");

			js.append("}");

			js.insert(0, "<script language=\"javascript\">\r\n<!--\r\n").append("\r\n//-->\r\n</script>");

			return js.toString();
		}
		return "";
	}

	/**
	 * Collects compile-time warnings; null means that none were raised.
	 */
	private StringBuffer alertMessage = null;

	public String getCompileAlertMessage() {
		return alertMessage == null ? null : alertMessage.toString();
	}

}
