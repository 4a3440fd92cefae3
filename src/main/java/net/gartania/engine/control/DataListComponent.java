/*
 * Renders a list from a configured query list, either as one list or as a grid of per-node lists,
 * and builds the client-side script that validates and totals editable detail lines.
 * doInitAttribute parses the attribute strings into fields. doView calls init to wrap the request,
 * load the cached ListObject and fill the condition tables, then builds a ListObjectPara from the
 * component's tag SQL plus filter and hands it to a query unit that returns the HTML. The
 * component passes itself to the query units and to Tools.setQueryTableValues, and
 * getVariableValue answers their placeholder lookups from itemName, itemId, embedded components
 * and the template context. getValidJavaScript must run before getCompileTailHtml, because
 * compileInit fills both buffers.
 */
package net.gartania.engine.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListField;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_ItemNodeFactory;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_QueryListUnit;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.ItemNode;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.compile.FieldItemValid;
import net.gartania.engine.control.unit.HtmlQueryListUnit;
import net.gartania.engine.control.unit.QueryDataItemsEdit;
import net.gartania.engine.control.unit.QueryListUnit;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_FetchValue;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * <p>
 * ClassName:DataListComponent
 * </p>
 * <p>
 * Description:表单模板部件：列表部件
 * </p>
 */
public class DataListComponent extends BaseComponent implements I_Compile, I_FetchValue {
	/**
	 * 列表对象
	 */
	private ListObject listObject = null;
	/**
	 * 表对象
	 */
	private TableObject[] tables = null;
	/**
	 * 数据解析输出对象
	 */
	private I_QueryListUnit qlu = null;

	/**
	 * SQL condition added to the tag SQL in doView, joined with " and " or " where ".
	 */
	private String filter = null;

	/**
	 * Split on ";;": the first segment holds the editable-field lines used by compileInit and
	 * doPost, the second the line formula and the third the column sums.
	 */
	private String dataItems = null;

	/**
	 * Condition definition that init parses into the tables array through ResourceBuilder.
	 */
	private String queryField = null;

	/**
	 * Taken from the "pagePara" attribute; -1 leaves the list without a pagination id or list
	 * style 1.
	 */
	private int pagenitionId = -1;

	/**
	 * 列表ID
	 */
	private int listId = -1;

	/**
	 * -1 means the query unit is never given a unit id.
	 */
	private int unitId = -1;

	/**
	 * Tag data of this component plus the filter; in multi-area mode each cell adds its own node
	 * condition to this base.
	 */
	private String baseSqlStatement = null;

	private UserDataManager udm = null;

	/**
	 * 分页和显示行数
	 */
	private int lines = 0;

	/**
	 * 高级格式
	 */
	private String format = null;

	/**
	 * Set only when the "floatValue" attribute is exactly "1".
	 */
	private boolean isFormatFloatValue = false;

	/**
	 * Node whose children drive the multi-area cells or the "$n" lookup; set only by
	 * initResourceFactory.
	 */
	private ItemNode topNode = null;

	private String factoryClass = null;

	/**
	 * Node id or tag passed to the node factory; a request parameter named by itemMarkId can
	 * replace it.
	 */
	private String nodId = null;

	/**
	 * Either a column name compared with each node id in multi-area mode, or "$n", a 1-based index
	 * into topNode's children used by init.
	 */
	private String areaField = null;

	/**
	 * Stored as the attribute value plus one, so the default of 1 means no extra rows.
	 */
	private int area_Rows = 1;

	private int area_Columns = 1;

	/**
	 * Derived once in doInitAttribute; it selects the grid branch in doView.
	 */
	private boolean isMultiArea = false;

	/**
	 * Name of the request parameter whose non-blank value overrides nodId.
	 */
	private String itemMarkId = null;

	/**
	 * Values returned for v_title and v_itemid; they change with every grid cell while doView
	 * runs.
	 */
	private String itemName = null;
	private String itemId = null;

	/**
	 * Parsed from the "actionClass" attribute, written as "before,after".
	 */
	private String beforeActionClass = null;
	private String afterActionClass = null;

	/**
	 * Wraps either the HTTP request or the parameterValues map, depending on how the view is run.
	 */
	private I_ValuesObject _request = null;

	private ServletContext _application = null;

	/**
	 * Reads every attribute once; any attribute that is absent or not numeric leaves its field at
	 * the declared default.
	 */
	protected void doInitAttribute(String attrs) throws Exception {

		String strListId = getAttribute("listId");
		String strUnitId = getAttribute("unitId");
		String _pagePara = getAttribute("pagePara");
		String floatValue = getAttribute("floatValue");

		String _actionClass = getAttribute("actionClass");

		int pos = -1;

		dataItems = getAttribute("dataItem");
		queryField = getAttribute("queryField");
		filter = getAttribute("filter");
		format = getAttribute("format");

		// Only the text before the first comma is read, so "12,Orders" gives 12, while a value
		// with no comma leaves listId at -1 and init and doPost then throw.
		if (strListId != null) {
			pos = strListId.indexOf(",");
			if (pos != -1 && StringTools.isInteger(strListId.substring(0, pos))) {
				listId = Integer.parseInt(strListId.substring(0, pos), 10);
			}
		}
		if (StringTools.isInteger(strUnitId)) {
			unitId = Integer.parseInt(strUnitId, 10);
		}

		if (floatValue != null && floatValue.equals("1")) {
			isFormatFloatValue = true;
		}

		if (StringTools.isInteger(_pagePara)) {
			pagenitionId = Integer.parseInt(_pagePara, 10);
		}
		String _rows = getAttribute("rows");
		String _columns = getAttribute("columns");
		// Attribute "2" gives 3 rows; any result of 9 or more becomes 100, so in practice only the
		// node count ends the grid.
		if (StringTools.isInteger(_rows)) {
			area_Rows = Integer.parseInt(_rows, 10) + 1;
			if (area_Rows >= 9) {
				area_Rows = 100;
			}
		}
		// Attribute "2" gives 3 columns, which doView renders as cells 100/3 = 33 percent wide.
		if (StringTools.isInteger(_columns)) {
			area_Columns = Integer.parseInt(_columns, 10) + 1;
		}

		factoryClass = getAttribute("factoryClass");

		nodId = getAttribute("nodId");
		areaField = getAttribute("areaField");

		itemMarkId = getAttribute("itemMarkId");

		// A grid needs at least one dimension other than 1 and an areaField that names a column
		// rather than a "$" index.
		if ((area_Columns != 1 || area_Rows != 1) && areaField != null && !areaField.startsWith("$")) {
			isMultiArea = true;
		}

		// "A,B" sets both classes, ",B" sets only the after class, and "A" with no comma sets only
		// the before class.
		if (!StringTools.isBlankStr(_actionClass)) {

			int _pos = _actionClass.indexOf(",");
			if (_pos != -1) {
				if (_pos > 0) {
					beforeActionClass = _actionClass.substring(0, _pos);
				}
				afterActionClass = _actionClass.substring(_pos + 1);
			} else {
				beforeActionClass = _actionClass;
			}
		}

	}

	/**
	 * Returns 0 for an HTTP request and 1 for a map-based run; doView passes this value on to the
	 * node factory.
	 */
	private int init(HttpServletRequest request, HttpServletResponse response) throws Exception {
		ResourceBuilder rb = null;
		int method = 0;
		if (request != null) {
			// 请求对象
			_request = new RequestObject(request);
		} else {
			// Without a request, values come from parameterValues, and the servlet context is
			// taken from the map only if doView did not supply one.
			_request = new MapObject(parameterValues, null);
			method = 1;
			if (_application == null)
				_application = ((MapObject) _request).getServletContext();
		}
		if (listId == -1) {
			throw new Exception("查询列表Id传递错误");
		}

		// The list definition is fetched from ObjectCache on every call, not kept between calls.
		listObject = ObjectCache.getInstance().getListObject1(listId);

		if (listObject == null) {
			throw new Exception("关联的查询列表不存在");
		}

		if (!StringTools.isBlankStr(queryField)) {
			rb = new ResourceBuilder();
			// 解析DataItem条件字段
			tables = rb.createQueryTableByString(queryField);
			// A condition that fails to parse is logged with the template id and component name,
			// and the caller gets only a generic TemplateInitException.
			if (tables == null) {
				System.out.println(new StringBuffer("表单运行错误：").append("模板[ID:").append(templatePara.getTemplate().getTemp_Id()).append("]定义的查询[").append(cnName).append("]条件解析错误").toString());
				throw new TemplateInitException("系统运行错误，请联系系统管理员");
			}
		}
		// 分区标记
		if (areaField != null && areaField.startsWith("$")) {
			// Stays "-1" unless a matching child node is found below.
			itemId = "-1";

			boolean isIncVariable = false;
			if (tables != null) {

				// The outer condition stops the scan after the first table whose field default
				// starts with "$"; the inner break only leaves that table.
				for (int i = 0; !isIncVariable && i < tables.length; i++) {
					for (int j = 0; j < tables[i].length(); j++) {
						TableField theField = tables[i].get(j);
						String defaultValue = theField.getDefaultValue();
						if (defaultValue != null && defaultValue.startsWith("$")) {
							isIncVariable = true;
							break;
						}
					}
				}

			}

			// The node is looked up only when a condition default references a variable. "$2"
			// gives index 1, the second child, and with fewer children itemId stays "-1". A
			// non-numeric index makes parseInt throw.
			if (isIncVariable) {
				int index = Integer.parseInt(areaField.substring(1)) - 1;
				this.initResourceFactory(_request, _application, method);
				if (topNode != null && topNode.length() > index) {
					itemId = topNode.get(index).getNodeId();
					itemName = topNode.get(index).getName();
				}
			}

		}
		if (tables != null) {
			// Runs after the node lookup, so v_title and v_itemid already hold the node's values
			// when this component is asked for them.
			Tools.setQueryTableValues(_request, templatePara, tables, this);
		}

		return method;
	}

	/**
	 * Format is "rows;id,fmt;id,fmt...". "20;5,#0.00;7,2" sets page size 20, gives field 5 the
	 * format "#0.00" if its type is 2, 32, 8 or 128, and gives field 7 precision 2 if its type is
	 * 256. qlu must already exist, so doView calls this only after creating the unit.
	 */
	private void formatField(ListObjectPara listpara) {
		if (StringTools.isBlankStr(format)) {
			return;
		}
		String[] temp = format.split(";");

		int type = 0;
		int pos = -1;
		if (StringTools.isInteger(temp[0])) {
			lines = Integer.parseInt(temp[0]);
			listpara.setPageSize(lines);
			qlu.setLimitRows(lines);
		}
		// A format with only the row count changes no field.
		if (temp.length <= 1) {
			return;
		}
		for (int j = 0; j < listpara.length(); j++) {
			type = listpara.get(j).getListField().getFieldType();
			if ((type == 2) || (type == 32) || (type == 8) || (type == 128)) {
				for (int i = 1; i < temp.length; i++) {
					pos = temp[i].indexOf(",");
					// Each later segment needs a comma and a numeric id, or substring or parseInt
					// throws.
					if (listpara.get(j).getListField().getListFieldId() == Integer.parseInt(temp[i].substring(0, pos))) {
						listpara.get(j).setFieldFormat(temp[i].substring(pos + 1));
					}
				}
			} else if (type == 256) {
				for (int i = 1; i < temp.length; i++) {
					pos = temp[i].indexOf(",");
					if (listpara.get(j).getListField().getListFieldId() == Integer.parseInt(temp[i].substring(0, pos))) {
						listpara.get(j).setPrecision(Integer.parseInt(temp[i].substring(pos + 1)));
					}
				}
			}
		}

	}

	/**
	 * Delegates to the query unit, so it works only after doView has created qlu.
	 */
	public String getTailHtml() {

		return qlu.getTailHtml().toString();
	}

	/**
	 * Returns the list HTML; it throws if the component's data rule is missing or a query reports
	 * code -1.
	 */
	public String doView(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {

		StringBuffer content = null;
		MessageObject mo = null;

		ComponentData cd = templatePara.getTemplate().getComponent(name);

		_application = application;
		// Must run first, because it creates _request and fills tables before anything below reads
		// them.
		int method = init(request, response);

		content = new StringBuffer();
		if (cd != null) {
			baseSqlStatement = cd.getTagData();
			// The " where" test is case-sensitive and matches anywhere in the SQL, so "select *
			// from t" with filter "a=1" becomes "select * from t where a=1".
			if (!StringTools.isBlankStr(filter)) {
				if (baseSqlStatement.indexOf(" where") != -1) {
					baseSqlStatement = new StringBuffer(baseSqlStatement).append(" and ").append(filter).toString();
				} else {
					baseSqlStatement = new StringBuffer(baseSqlStatement).append(" where ").append(filter).toString();
				}
			}

			// 得到数据管理器
			udm = UserDataManager.getInstance();
			// 得到查询连接
			udm.setConnection(conn);

			// HTTP requests get a QueryListUnit whose encoding comes from the template's
			// "encoding" variable or, failing that, the configuration; map-based runs get an
			// HtmlQueryListUnit, which takes no after action.
			if (_request.getType() == I_ValuesObject.TYPE_REQUEST) {
				qlu = new QueryListUnit(_request, this);

				String encoding = templatePara.getTemplate().getVariable("encoding");
				if (encoding == null) {
					encoding = Configuration.getInstance().getContentEncoding();
				}
				qlu.setEncoding(encoding);

				if (afterActionClass != null) {
					((QueryListUnit) qlu).setAfterActionClass(afterActionClass);
				}

			} else {
				qlu = new HtmlQueryListUnit(_request, this);
			}

			if (unitId != -1) {
				qlu.setUnitId(unitId);
			}

			qlu.setDataManager(udm);

			// tables is null when no queryField was given.
			ListObjectPara listObjectPara = listObject.getListObjectPara(tables, baseSqlStatement);

			listObjectPara.setTemp_Id(templatePara.getTemplate().getTemp_Id());

			if (lines > 0) {
				listObjectPara.setPageSize(lines);
			}

			listObjectPara.setFormatFloat(isFormatFloatValue);
			formatField(listObjectPara);

			qlu.setListObjectPara(listObjectPara);

			// SQL is printed only when the template defines "debug" and the global configuration
			// is in debug mode.
			if (templatePara.getTemplate().getVariable("debug") != null && Configuration.getInstance().isDebug()) {
				listObjectPara.setPrintSql(true);
			}

			// The before action is created by reflection and receives the template's existing
			// context, or a new one carrying conn and the template. Because it gets tables and
			// listObjectPara before any query runs, it can change them.
			if (beforeActionClass != null) {
				I_TemplateAction beforeShowAction = (I_TemplateAction) Class.forName(beforeActionClass).newInstance();

				TemplateContext _t = getTemplatePara().getContext();
				TemplateContext _context = null;

				if (_t == null) {
					_context = new TemplateContext(request, response, application, templatePara);
					_context.setConn(conn);
					_context.setTemplate(templatePara.getTemplate());
				} else {
					_context = _t;
				}

				_context.setTables(tables);
				_context.setListObjectPara(listObjectPara);
				beforeShowAction.execute(_context);
			}

			// Each grid cell queries one child of topNode, filtered by areaField equal to that
			// node's id. With 3 columns and 5 children, row 0 holds 3 cells, row 1 holds 2 cells
			// plus one blank padding cell, and the loop ends once j reaches 5.
			if (isMultiArea) {
				boolean isAreaEnd = false;
				int x = 0;
				int y = 0;
				int width = 100 / area_Columns;

				int j = 0;

				listObjectPara.setListStyle(2);
				// Throws if areaField or factoryClass is not set, so topNode is non-null below.
				this.initResourceFactory(_request, _application, method);

				for (x = 0; x < area_Rows && !isAreaEnd; x++) {
					content.append("<tr>");

					for (y = 0; y < area_Columns; y++) {
						if (j >= topNode.length()) {
							isAreaEnd = true;
						}
						if (isAreaEnd) {
							break;
						}
						if (topNode.get(j).length() > 0) {
						}
						content.append(new StringBuffer("<td valign=\"top\" width=\"").append(width).append("%\" style=\"padding-bottom:12px\">").toString());
						// itemName here and itemId (set inside getFieldSqlValue) are updated
						// before each query, so placeholders in the cell resolve to the current
						// node; j++ moves to the next child.
						itemName = topNode.get(j).getName();
						listObjectPara.setBaseSql(getSelectSql(baseSqlStatement, this.getFieldSqlValue(topNode.get(j++))));

						mo = qlu.doQueryByNormal(_request);
						// A failed cell aborts the whole view rather than leaving that cell empty.
						if (mo.getCode() == -1) {
							throw new Exception(mo.getMessage());
						}
						content.append(mo.getMessage());

						content.append("</td>");
					}
					// Padding is added only to rows after the first, so a short first row ends
					// without blank cells.
					if (x > 0 && y < area_Columns) {
						for (; y < area_Columns; y++) {
							content.append("<td>&nbsp;</td>");
						}
					}

					content.append("</tr>\r\n");

				}
				// The table start is inserted at offset 0 only after all rows are built.
				content.insert(0, "<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\">\r\n").append("\r\n</table>");

			} else {
				// Pagination applies only to the single-list branch, which uses list style 1; the
				// grid always uses style 2.
				if (pagenitionId != -1) {
					listObjectPara.setPaginationId(pagenitionId);
					listObjectPara.setListStyle(1);
				}

				mo = qlu.doQueryByNormal(_request);
				if (mo.getCode() == -1) {
					throw new Exception(mo.getMessage());
				}

				content.append(mo.getMessage());
			}
			return content.toString();
		} else {
			throw new Exception("数据提取规则不存在");
		}
	}

	/**
	 * 返回部件名称
	 * 
	 * @return String
	 */
	public String getComponentName() {
		return name;
	}

	/**
	 * v_title and v_itemid are matched case-insensitively, but the "V_C_" prefix is
	 * case-sensitive. The text after that prefix is a component's cnName, and that component is
	 * created and rendered, with any exception text returned in place of its output. Unknown names
	 * and non-string context values give "".
	 */
	public String getVariableValue(String varibleName) {
		if (varibleName.equalsIgnoreCase("v_title")) {
			return itemName;
		} else if (varibleName.equalsIgnoreCase("v_itemid")) {
			return itemId;
		} else if (varibleName.startsWith("V_C_")) {

			try {
				ComponentData cd = templatePara.getTemplate().getComponentByCnName(varibleName.substring(4));
				if (cd != null) {
					if (cd == null) {
						return "";
					}

					I_Component c = this.initComponent(cd, cd.getHtmlElement());

					return doWithComponent(c, cd);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				return ex.getMessage();
			}

		} else {
			TemplateContext context = templatePara.getContext();
			if (context != null) {
				Object o = null;
				try {
					// A failing context lookup is treated the same as a missing value.
					o = context.get(varibleName);
				} catch (Exception e) {
				}
				if (o != null && o instanceof String) {
					return (String) o;
				}
			}
		}
		return "";
	}

	/**
	 * Returns null when the data names no class; otherwise the new component shares this template,
	 * connection and name mapping.
	 */
	private I_Component initComponent(ComponentData cd, String htmlElement) throws Exception {
		I_Component currComponent = null;

		if (cd.getClassName() != null) {
			currComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();

			currComponent.setTemplatePara(templatePara, null);
			currComponent.setName(htmlElement);
			currComponent.setCnName(cd.getName());
			currComponent.setConnection(conn);

			if (cd.getAttr() != null) {
				// The second argument is true whenever the configuration is not in debug mode.
				currComponent.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());
			}
		}

		return currComponent;
	}

	/**
	 * Used to turn the bytes of stream-producing components into text.
	 */
	private String encoding = Configuration.getInstance().getSaveEncoding();

	/**
	 * Needs a non-null template context, because its servlet context, request and response are
	 * used for rendering; a null byte stream gives "".
	 */
	private String doWithComponent(I_Component currComponent, ComponentData cd) throws Exception {

		String outContent = null;

		if (currComponent instanceof I_OutputStream) {

			byte[] outStream = ((I_OutputStream) currComponent).getStream(templatePara.getContext().getServletContext(), templatePara.getContext().getRequest(), templatePara.getContext()
					.getResponse());
			return outStream == null ? "" : new String(outStream, encoding);
		} else {

			outContent = currComponent.doView(templatePara.getContext().getServletContext(), templatePara.getContext().getRequest(), templatePara.getContext().getResponse());

		}

		return outContent;

	}

	/**
	 * Adds "areaField=id" with " and " or " where ". This test looks for " where " with a trailing
	 * space, unlike doView. "select * from t where a=1" with id "'X'" gives "select * from t where
	 * a=1 and dept='X'" when areaField is "dept"; a null id returns the SQL unchanged.
	 */
	private String getSelectSql(String sql, String id) {

		if (id != null) {
			if (sql.indexOf(" where ") != -1) {
				return new StringBuffer(sql).append(" and ").append(areaField).append("=").append(id).toString();
			}
			return new StringBuffer(sql).append(" where ").append(areaField).append("=").append(id).toString();
		} else {
			return sql;
		}
	}

	public boolean isMultiArea() {
		return isMultiArea;
	}

	// for multi area list
	private String getFieldSqlValue(ItemNode _node) {

		itemId = _node.getNodeId();

		// 字符和日期类型的节点ID需要加引号
		if (_node.getNodeIdDataType() == 1 || _node.getNodeIdDataType() == 12) {
			return new StringBuffer("'").append(_node.getNodeId()).append("'").toString();
		}
		return _node.getNodeId();
	}

	/**
	 * Resolves topNode in this order: the request attribute "save_item_node_" plus nodId, then the
	 * application's SERVICE_ITEMS factory by id and then by tag, and finally a new instance of
	 * factoryClass. The areaField and factoryClass checks run first, even when a cached node
	 * exists.
	 */
	private void initResourceFactory(I_ValuesObject request, ServletContext application, int method) throws Exception {
		I_ItemNodeFactory i_fNode = null;
		if (StringTools.isBlankStr(areaField)) {
			throw new Exception("分区标记字段未设置");
		}
		if (StringTools.isBlankStr(factoryClass)) {
			throw new Exception("没有设置节点工厂类");
		} else {
			factoryClass = factoryClass.trim();
			// Accepts only dotted identifiers such as "a.b.NodeFactory", so anything else fails
			// before Class.forName is reached.
			if (!Pattern.matches("[A-Za-z_][A-Za-z_0-9]*(\\.[A-Za-z_][A-Za-z_0-9]*)*", factoryClass)) {
				throw new Exception(new StringBuffer("节点工厂类[").append(factoryClass).append("]格式非法").toString());
			}
		}

		// The override is written to the nodId field, so it persists for later calls on this
		// component.
		if (!StringTools.isBlankStr(itemMarkId)) {
			if (!StringTools.isBlankStr(request.getParameter(itemMarkId))) {
				nodId = request.getParameter(itemMarkId);
			}
		}
		if (nodId != null && request.getAttribute(new StringBuffer("save_item_node_").append(nodId).toString()) != null) {

			topNode = (ItemNode) request.getAttribute(new StringBuffer("save_item_node_").append(nodId).toString());

		} else {
			I_ItemNodeFactory ifc = null;
			if ((ifc = (I_ItemNodeFactory) application.getAttribute("SERVICE_ITEMS")) != null) {
				ItemNode _temp = ifc.getNodeById(nodId);
				if (_temp == null) {
					_temp = ifc.getNodeByTag(nodId);
				}
				if (_temp != null) {
					// A node found through SERVICE_ITEMS is not stored in the request cache.
					topNode = _temp;
					return;
				}
			}

			try {
				i_fNode = (I_ItemNodeFactory) Class.forName(factoryClass).newInstance();
			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception(new StringBuffer("节点工厂类[").append(factoryClass).append("]初始化失败").toString());
			}

			try {

				i_fNode.setConnection(conn);
				topNode = i_fNode.getTopNode(nodId, request, method, 2);
				// Later calls with the same nodId during the same request reuse this node instead
				// of calling the factory again.
				request.setAttribute(new StringBuffer("save_item_node_").append(nodId).toString(), topNode);

			} catch (Exception ex) {
				ex.printStackTrace();
				throw new Exception(new StringBuffer("调用节点工厂类[").append(factoryClass).append("]getTopNode()方法失败").toString());
			}

		}

	}

	/**
	 * Saves edited detail lines through QueryDataItemsEdit using conn; it does nothing when
	 * dataItems, its first segment or the parsed data lines are empty.
	 */
	public void doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (dataItems == null || dataItems.trim().equals("")) {
			return;
		}
		String[] arr = dataItems.split(";;");
		if (arr[0] == null || arr[0].trim().equals("")) {
			return;
		}

		QueryDataItemsEdit itemsEdit;
		if (listId == -1) {
			throw new Exception("查询列表Id传递错误");
		}
		listObject = ObjectCache.getInstance().getListObject1(listId);
		if (listObject == null) {
			throw new Exception("关联的查询列表不存在");
		}

		itemsEdit = new QueryDataItemsEdit(this.listObject, arr[0], templatePara.getContext());
		if (itemsEdit.getDataLines() == 0) {
			return;
		}
		itemsEdit.doPost(conn);

	}

	private StringBuffer validJavaScript = new StringBuffer();

	/**
	 * validJavaScript and tailHtml are appended to on each call, never reset.
	 */
	public String getValidJavaScript(HashMap components) throws Exception {
		this.compileInit(components);
		return validJavaScript.toString();
	}

	private int formEncodingType = 0;

	public int getFormEncodingType() {

		return formEncodingType;
	}

	public void setFormEncodingType(int formEncodingType) {
		this.formEncodingType = formEncodingType;
	}

	/**
	 * The components map acts as a page-wide registry, so only the first list component emits the
	 * script include, whose file name ends with the configured language.
	 */
	public String getCompileTopHtml(HashMap components) throws Exception {
		String _language = Configuration.getInstance().getLanguage();

		if (!components.containsKey("queryJs")) {
			components.put("queryJs", "queryJs");
			return new StringBuffer("<script language=\"javascript\" src=\"sinc/scriptForView").append(_language).append(".js\">\r\n</script>\r\n").toString();
		}
		return "";
	}

	public FileUpLoad getFileUpload() {
		return fileUpload;
	}

	public String getFormElements(HashMap components) throws Exception {
		return "";
	}

	/**
	 * Empty until getValidJavaScript has run compileInit.
	 */
	public String getCompileTailHtml(HashMap components) throws Exception {
		return tailHtml.toString();
	}

	private StringBuffer tailHtml = new StringBuffer();

	/**
	 * Linear search by list field id; returns null when no field has that id.
	 */
	private ListField findListField(int index) {

		for (int i = 0; i < listObject.length(); i++) {
			if (listObject.get(i).getListFieldId() == index) {
				return listObject.get(i);
			}
		}
		return null;
	}

	/**
	 * First segment: ";"-separated lines "fieldId,ctrl,flag[,verify]", where flag "*" marks a
	 * required field; lines with fewer than three parts and system fields are skipped. For name
	 * "L1" and the line "5,qty,*,num", it declares L1_qty_S from document.getElementsByName("qty")
	 * and validates "L1_qty_S[__pp]" on every row.
	 */
	private void compileInit(HashMap components) throws Exception {

		if (dataItems == null || dataItems.trim().equals("")) {
			return;
		}
		StringBuffer sb = new StringBuffer();

		String[] arr = dataItems.split(";;");

		if (!arr[0].trim().equals("")) {

			String[] lines = arr[0].split(";");

			String cnName = null;
			String ctrlName = null;
			ArrayList list = new ArrayList();
			StringBuffer validDefine = new StringBuffer();

			ListField listField = null;
			FieldItemValid field = null;

			for (int i = 0; i < lines.length; i++) {
				String[] parameters = lines[i].split(",");

				if (parameters.length > 2) {
					if (listObject == null) {
						listObject = ObjectCache.getInstance().getListObject1(listId);
						if (listObject == null) {
							throw new Exception("关联的查询列表不存在");
						}
					}

					// A field id that is not numeric makes parseInt throw.
					listField = findListField(Integer.parseInt(parameters[0]));
					if (listField == null) {
						throw new Exception(new StringBuffer("部件[").append(this.cnName).append("]定义错误,指定的列不存在，请检查[数据明细处理]定义").toString());
					}
					if (!listField.isSystemField()) {
						cnName = listField.getListItemName();
						ctrlName = new StringBuffer(String.valueOf(name)).append("_").append(parameters[1]).append("_S[__pp]").toString();

						field = new FieldItemValid(ctrlName, cnName);

						if (parameters[2].equals("*")) {
							field.setMustInput(true);
						}
						if (parameters.length > 3) {
							field.setVerify(parameters[3]);
						}
						list.add(field);

						validDefine.append("    var ").append(name).append("_").append(parameters[1]).append("_S = document.getElementsByName(\"").append(parameters[1]).append("\");\r\n");

						// The row count comes from the first field; later fields supply it only
						// while it is still 0.
						if (list.size() == 1) {
							validDefine.append("    var ").append(name).append("_length = ").append(name).append("_").append(parameters[1]).append("_S.length;\r\n");
						} else if (list.size() > 1) {
							validDefine.append("    if(").append(name).append("_length == 0)").append(name).append("_length = ").append(name).append("_").append(parameters[1]).append("_S.length;\r\n");
						}
					}
				}
			}

			if (list.size() > 0) {
				validDefine.append("    for(var __pp=0; __pp<").append(name).append("_length; __pp++)\r\n");
				validDefine.append("    {\r\n");
				for (int i = 0; i < list.size(); i++) {
					field = (FieldItemValid) list.get(i);

					validDefine.append("        if(").append(field.getFormCtrlName()).append(" != null){").append(field.getValidJavaScript()).append("}\r\n");
				}

				validDefine.append("    }");

			}

			if (validDefine.length() > 0) {
				validJavaScript.append(validDefine);
			}
		}

		// Second segment "formula,precision,event": "a*b,2,onchg" produces new
		// LineFormula("a*b",2,"onchg"). A missing precision is written as the literal null, and a
		// missing event as the quoted text "null".
		if (arr.length > 1) {

			String[] mytemp = arr[1].split(",");

			String formula = mytemp[0];
			String precision = "null";
			String fireEventName = null;

			String objName = new StringBuffer("line_").append(name).toString();
			if (mytemp.length > 1 && !mytemp[1].equals("")) {
				precision = mytemp[1];

			}
			if (mytemp.length > 2 && !mytemp[2].equals("")) {
				fireEventName = mytemp[2];
			}
			sb.append("var ").append(objName).append(" = new LineFormula(\"");
			sb.append(formula).append("\"");
			sb.append(",").append(precision);
			sb.append(",\"").append(fireEventName).append("\")").append(";\r\n");
			sb.append(objName).append(".name = \"script_").append(name).append("\"").append(";\r\n");
			sb.append(objName).append(".init();\r\n");

			// Third segment "col,target[,precision]#...;default". "x,tx#y,ty,0;2" creates sum_L1_0
			// with precision 2 taken from the text after ";", and sum_L1_1 with its own precision
			// 0.
			if (arr.length > 2 && arr[2] != null && !arr[2].trim().equals("")) {
				String[] temp0 = arr[2].split(";");
				String[] temp = temp0[0].split("#");

				for (int i = 0; i < temp.length; i++) {
					String[] _data = temp[i].split(",");

					String subObjName = new StringBuffer("sum_").append(name).append("_").append(i).toString();

					String _precision1 = null;
					if (_data.length > 2 && StringTools.isInteger(_data[2])) {
						_precision1 = _data[2];
					} else {
						_precision1 = temp0[1];
					}
					sb.append("var ").append(subObjName).append(" = new sumFormula(\"").append(_data[0]).append("\",\"").append(_data[1]).append("\",").append(_precision1).append(");\r\n");
					sb.append(objName).append(".addSum(").append(subObjName).append(")").append("\r\n");
				}
			}
			sb.append(objName).append(".calculateAll();");
		}

		if (sb.length() > 0) {
			sb.insert(0, "\r\n<script language=\"javascript\">\r\n");
			sb.append("\r\n</script>");

			// The helper scripts are added once per page, and only when line formulas exist.
			if (arr.length > 1 && !components.containsKey("datalist_bottom_html")) {
				sb.insert(0, "\r\n<script language=\"javascript\" src=\"sinc/validInput.js\"></script><script language=\"javascript\" src=\"sinc/listitems.js\"></script>");
				components.put("datalist_bottom_html", "datalist_bottom_html");
			}

		}

		if (sb.length() > 0) {
			tailHtml.append(sb);
		}
	}

	/**
	 * No alert text is produced.
	 */
	public String getCompileAlertMessage() {

		return null;
	}

}
