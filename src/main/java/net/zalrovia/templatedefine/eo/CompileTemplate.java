/*
 * Compiles a template definition into stored output: SQL select statements, generated HTML bytes
 * and the template's enter action, all saved through TemplateDefineManager. Only the two-argument
 * constructor runs init, which gets a parser from ParserBuilder and then uses ResourceBuilder to
 * build the view table objects, the add table objects or both, depending on the parser's access
 * method character. generateSystem reads the parser that only init sets, so the one-argument
 * constructor serves only the lookup and script helpers. Callers set join strings, outer-join
 * flags and table actions first. They then call generateSystem() for view, edit and maintenance
 * templates, or generateSystem(ListObject, String[]) for query templates.
 */
package net.zalrovia.templatedefine.eo;

import java.sql.Connection;
import java.util.HashMap;
import java.util.Hashtable;

import net.gartania.engine.ListObject;
import net.gartania.engine.ResourceBuilder;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.common.I_DbConstant;

public class CompileTemplate {
	
	/**
	 * Read once when the class loads and used only to encode the page-address strings that query
	 * templates store instead of HTML.
	 */
	private static String saveEncoding = Configuration.getInstance().getSaveEncoding();

	/** 模板ID号 */
	private int temp_Id = 0;

	/** 增加表联接的SQL */
	private String addJoinString = "";

	/** 生成对象的SQL */
	private String joinString = "";

	/** 表对象，用于模板生成 */
	private TableObject[] itemTables = null;

	/** 表对象，用于数据添加 */
	private TableObject[] itemTablesForAdd = null;

	/** 是否为外联 */
	private boolean isAddOuterJion = false;
	/**
	 * Selects generateOuterJionSql over generateSql for the view/edit SQL in generateSystem(); for
	 * query templates it is passed to ListObject.makeQuerySql as 1 or 0.
	 */
	private boolean isOuterJion = false;

	/** 模板类型 */
	private int tableType = 0;

	/**
	 * Collects setup problems from init and validEditTypeTable; these are appended rather than
	 * thrown, so callers must read getErrorMessage after construction.
	 */
	private StringBuffer strErrorMessage = new StringBuffer("");

	/** 模板分析对象 */
	private A_TemplateParser parser = null;

	/** 资源构建对象 */
	private ResourceBuilder rb = new ResourceBuilder();

	/** 模板分析构建对象 */
	private ParserBuilder pb = new ParserBuilder();
	TemplateDefineManager tdm = null;

	/**
	 * Passed to the parser as its access condition for non-edit templates and saved with the
	 * compiled content by generateSystem().
	 */
	private String tableActions = "";

	private Connection conn = null;

	/**
	 * Receives the parser's compile alert text after each successful save and is read through
	 * getCompileAlertMessage.
	 */
	private StringBuffer alertMessage = new StringBuffer();

	/**
	 * 构建生成模板
	 * 
	 * @param conn
	 */
	public CompileTemplate(Connection conn) {
		this.conn = conn;
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
	}

	/**
	 * 设置增加模板生成数据的外联方式
	 * 
	 * @param join
	 */
	public void setAddOuterJion(boolean join) {
		isAddOuterJion = join;
	}

	public void setOuterJion(boolean join) {
		isOuterJion = join;
	}

	/**
	 * 构建生成模板
	 * 
	 * @param conn
	 * @param temp_Id
	 */
	public CompileTemplate(Connection conn, int temp_Id) throws Exception {
		this.conn = conn;
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		init(temp_Id);
	}

	/**
	 * 初始化
	 * 
	 * @param temp_Id
	 * @throws Exception
	 */
	private void init(int temp_Id) throws Exception {

		// 设置模板参数
		this.temp_Id = temp_Id;
		// A null parser only records an error message; itemTables and itemTablesForAdd then stay
		// null.
		parser = pb.getTemplateParser(conn, temp_Id);
		if (parser == null) {
			strErrorMessage.append("创建数据表对象失败！可能是没有定义数据存储字段\r\n");
		} else {
			// The access method decides which table sets are built: 'v' view only, 'q' add only,
			// 'e' both, 'm' add only through createAddTableObject1. Any other character, such as
			// 's', leaves both arrays null and tableType at 0.
			switch (parser.getAccessMethod()) {
			case 'v':
				// tableType 0 marks the edit-like kinds 'e' and 'm'; both SQL builders treat
				// duplicate system fields as errors only when it is 0.
				tableType = 1;
				itemTables = this.rb.createViewTableObject1(this.conn, temp_Id);
				break;
			case 'q':
				tableType = 3;
				itemTablesForAdd = this.rb.createAddTableObject(this.conn, temp_Id);
				break;
			case 'e':
				tableType = 0;
				// Only appends to strErrorMessage, whereas validEditTableField below throws on a
				// duplicate.
				validEditTypeTable();
				itemTables = this.rb.createViewTableObject1(this.conn, temp_Id);
				itemTablesForAdd = this.rb.createAddTableObject(this.conn, temp_Id);
				// 验证编辑表字段
				validEditTableField();
				break;
			case 'm':// 维护类型模板只取增加表对象
				tableType = 0;
				validEditTypeTable();
				itemTablesForAdd = this.rb.createAddTableObject1(this.conn, temp_Id);
				break;
			}
		}
	}

	/**
	 * 验证编辑模板的编辑字段是否存在重复定义的表和字段
	 * 
	 * @throws Exception
	 */
	private void validEditTableField() throws Exception {

		// Fetches the table objects again with the flag true instead of reusing itemTables; a null
		// result means there is nothing to check.
		TableObject[] tables = this.rb.createTableObject(this.conn, temp_Id, true);
		if (tables == null) {
			return;
		}
		for (int i = 0; i < tables.length; i++) {
			// Duplicates are tracked per table, so the same field name in two different tables is
			// accepted.
			HashMap fields = new HashMap();
			for (int j = 0; j < tables[i].length(); j++) {
				if (fields.containsKey(tables[i].get(j).getFieldName())) {
					TableField tField = (TableField) fields.get(tables[i].get(j).getFieldName());
					TemplateField field = null;
					field = this.parser.getFieldByName(tField.getFormCtrlName());
					// A repeated field name is accepted only when both entries use the same form
					// control and that control is a radio or checkbox, for example several
					// checkbox options writing one column. Any other repeat aborts with the
					// table's business name, alias and field names.
					if (tField.getFormCtrlName().equals(tables[i].get(j).getFormCtrlName()) && ((field.getFormCtrlType().equals("radio")  || (field.getFormCtrlType().equals("checkbox")) ))) {
						continue;
					}

					throw new Exception(new StringBuffer("业务表[").append(
							tables[i].getBusinessName()).append(",别名").append(
							tables[i].getAlias()).append("]定义重复的编辑字段[").append(tables[i].get(j).getCnFieldName()).append("]").append(tables[i].get(j).getFieldName()).toString());
				} else {
					fields.put(tables[i].get(j).getFieldName(), tables[i].get(j));
				}
			}
		}

	}

	public TableObject[] getAddTables() {
		return this.itemTablesForAdd;
	}

	public TableObject[] getTables() {
		return this.itemTables;
	}

	/**
	 * 设置生成数据增加表联接的SQL
	 * 
	 * @param addJoinString
	 */
	public void setAddJoinString(String addJoinString) {
		this.addJoinString = addJoinString;
	}

	/**
	 * 设置生成数据的SQL
	 * 
	 * @param joinString
	 */
	public void setJoinString(String joinString) {
		this.joinString = joinString;
	}

	public String getCompileAlertMessage() {
		return this.alertMessage.toString();
	}

	/**
	 * 生成系统
	 * 
	 * @throws Exception
	 */
	public void generateSystem() throws Exception {
		// Records where the add page starts inside finalContent; it stays 0 for non-edit
		// templates.
		String sqlForAddInit = "";
		String sql = "";
		byte[] htmlContentForAdd = null;
		byte[] htmlContentForView = null;
		byte[] finalContent = null;
		int position = 0; // 记录编辑模板中增加页面的起始位置。
		int stateCode = 0;
		// 查询和统计类型模板直接报错
		if (parser.getAccessMethod() == 'q') {
			throw new Exception(new StringBuffer("系统错误，该模板为查询类型！").toString());
		}
		if (parser.getAccessMethod() == 's') {
			throw new Exception(new StringBuffer("系统错误，该模板为统计类型！").toString());
		}
		// 先为增加或维护模板生成SQL
		if (this.isAddOuterJion) {
			// Mode 0 builds the add/maintenance SQL; it is "" when itemTablesForAdd is null, as it
			// is for 'v' templates.
			sqlForAddInit = generateOuterJionSql(itemTablesForAdd, this.addJoinString, 0);
		} else {
			sqlForAddInit = generateSql(itemTablesForAdd, this.addJoinString, 0);
		}
		// 再为编辑或查看模板生成SQL
		if(this.isOuterJion){
			// Mode 1 builds the view/edit SQL; for 'e' templates generateSql first checks that
			// some table defines system fields. 'm' templates have no itemTables, so sql is "".
			sql = generateOuterJionSql(itemTables, this.joinString, 1);
		}else{
			sql = generateSql(itemTables, this.joinString, 1);
		}
		// 生成增加的HTML，只对编辑类型
		if (parser.getAccessMethod() == 'e') {
			// The same fixed placeholder text is set as the query string on every parser scanned
			// here.
			parser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
			parser.setEditType(0); // 設置為新增頁面
			htmlContentForAdd = new ScanProcess(parser).getContent();
			// 当为编辑类型时同时生成一份查看类型
			A_TemplateParser aParser = pb.getTemplateParser(conn, this.temp_Id);
			aParser.setEditType(1); // 设置为编辑
			aParser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
			htmlContentForView = new ScanProcess(aParser).getContent();
			// Layout: view bytes first, then add bytes. With a 1200-byte view page and an 800-byte
			// add page, finalContent is 2000 bytes and position is 1200; position is saved
			// alongside the content.
			finalContent = new byte[htmlContentForView.length + htmlContentForAdd.length];
			System.arraycopy(htmlContentForView, 0, finalContent, 0,
					htmlContentForView.length);
			System.arraycopy(htmlContentForAdd, 0, finalContent,
					htmlContentForView.length, htmlContentForAdd.length);
			position = htmlContentForView.length;
		} else {
			// 当不为编辑类型时，生成对应的HTML
			if (parser.getAccessMethod() == 'm') {
				parser.setEditType(0); // 設置為新增頁面
			} else {
				parser.setEditType(1); // 設置程查詢頁面
			}
			// Only non-edit templates receive tableActions as the parser's access condition.
			parser.setAccessCondition(this.tableActions);
			parser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
			htmlContentForView = new ScanProcess(parser).getContent();
			finalContent = htmlContentForView;
		}

		// 生成模板辅助动作
		this.doWithTemplateAction();

		stateCode = tdm.saveCompileContent(temp_Id, sqlForAddInit, sql,
				tableActions, finalContent, position);

		// -1 is the manager's failure code; alerts are appended only after a successful save.
		if (stateCode == -1) {
			throw new Exception("系统生成失败");
		}
		this.alertMessage.append(this.parser.getCompileAlertMessage());
	}

	/**
	 * 处理模板提交的动作
	 * 
	 * @throws Exception
	 */
	private void doWithTemplateAction() throws Exception {
		// The key "template_eneter_action" is read exactly as spelled here.
		HashMap _components = this.parser.getCompileVaraibales();

		String enterAction = (String) _components.get("template_eneter_action");
		// 删除所有定义
		tdm.deleteTemplateAction(this.temp_Id);
		// 添加定义
		if (StringTools.isBlankStr(enterAction)) {
			// A blank action leaves the template with no action at all, since the delete above has
			// already run.
			return;
		}
		tdm.addTemplateEnterAction(this.temp_Id, enterAction);
	}

	/**
	 * 生成查询类型模板
	 * 
	 * @param theList
	 * @param tableAliases
	 * @throws Exception
	 */
	public void generateSystem(ListObject theList, String[] tableAliases)
			throws Exception {

		String sqlForAddInit = "";
		String sql = "";
		byte[] htmlContentForView = null;
		boolean haveQueryField = false;
		boolean isAllHiddenField = true;
		int stateCode = 0;

		// Only 'q' templates get past this check; init built itemTablesForAdd for them, but not
		// itemTables.
		if (parser.getAccessMethod() != 'q') {
			throw new Exception(new StringBuffer("系统错误，该模板不为查询类型！").toString());
		}
		// 先为增加或维护模板生成SQL
		sqlForAddInit = generateSql(itemTablesForAdd, addJoinString, 0);
		// 再為查詢模板生成SQL
		sql = theList.makeQuerySql(this.joinString, tableAliases, conn,
				(this.isOuterJion ?1:0));
		

		// Looks for fields with use method '3' (query fields) and stops at the first one that is
		// not hidden. Afterwards, haveQueryField shows whether any query field exists, and
		// isAllHiddenField stays true only if every query field seen is hidden.
		for (int i = 0; i < parser.length(); i++) {

			if (parser.get(i).getUseMethod() == '3') {// 数据查询使用的字段

				if (!haveQueryField) {
					haveQueryField = true;
				}
				if (!parser.get(i).getFormCtrlType().equals("hidden")) {
					isAllHiddenField = false;
					break;
				}

			}
		}
		// 生成查询的HTML
		if (haveQueryField) {

			// When every query field is hidden, a page address is stored instead of scanned HTML:
			// publishlist.jsp with the component's URL parameter, or systemquery2.jsp when the
			// parameter is null.
			if (isAllHiddenField) { // 需要跳转到另一页面

				String content = null;
				((QueryTemplateParser) parser).initCompileComponent();
				// The cast above assumes that a 'q' template's parser is a QueryTemplateParser;
				// otherwise a ClassCastException is thrown.
				if (parser.getComplieComponent().getUrlParameter() != null) {
					content = new StringBuffer("publishlist.jsp?").append(
							parser.getComplieComponent().getUrlParameter())
							.toString();
				} else {
					content = "systemquery2.jsp";
				}
				htmlContentForView = content.getBytes(saveEncoding);
			} else {

				parser.setEditType(0); // 查询页面也设置程新增页面
				parser.setQueryString("----REPLACE_ITEM_QUERYSTRING----");
				htmlContentForView = new ScanProcess(parser).getContent();

			}
		} else {

			// With no query fields at all, the same address fallback is used as in the all-hidden
			// case.
			String content = null;
			((QueryTemplateParser) parser).initCompileComponent();
			if (parser.getComplieComponent().getUrlParameter() != null) {
				content = new StringBuffer("publishlist.jsp?").append(
						parser.getComplieComponent().getUrlParameter())
						.toString();
			} else {
				content = "systemquery2.jsp";
			}

			htmlContentForView = content.getBytes(saveEncoding);

		}

		// Query templates store an empty table-actions string and a start position of 0.
		stateCode = tdm.saveCompileContent(temp_Id, sqlForAddInit, sql, "",
				htmlContentForView, 0);

		if (stateCode == -1) {
			throw new Exception("系统生成失败");
		}
		this.alertMessage.append(this.parser.getCompileAlertMessage());
	}

	/**
	 * 取得表的所有字段信息
	 * 
	 * @param table_Id
	 * @return
	 * @throws Exception
	 */
	public String[] getAllTableFields(int table_Id) throws Exception {
		return tdm.getAllTableFields(table_Id);
	}

	/**
	 * Static variant for callers without an instance; it points the manager returned by
	 * getInstance at the given connection before the lookup.
	 */
	public static String[] getAllTableFields(Connection conn, int table_Id)
			throws Exception {
		TemplateDefineManager _tdm = TemplateDefineManager.getInstance();
		_tdm.setConnection(conn);
		return _tdm.getAllTableFields(table_Id);
	}

	public static void main(String[] args) throws Exception {

	}

	public String getErrorMessage() {
		return this.strErrorMessage.toString();
	}

	/**
	 * 生成表对象的脚本定义。包括表的别名和中文名称
	 * 
	 * @param itemTables
	 *            表对象数组
	 * @return
	 */
	public static String getTableScriptValue(TableObject[] itemTables) {
		// Builds a nested array literal. Tables aliased a and b with business names X and Y give
		// [["a","X"],["b","Y"]]; a null or empty array gives "".
		String tableName = "";
		if (itemTables == null) {
			return "";
		}
		for (int i = 0; i < itemTables.length; i++) {
			if (i > 0) {
				tableName += ",";
			}
			tableName += "[" + "\"" + itemTables[i].getAlias() + "\"," + "\""
					+ itemTables[i].getBusinessName() + "\"" + "]";
		}
		// The outer brackets are added only when at least one table was written.
		if (!tableName.equals("")) {
			tableName = "[" + tableName + "]";
		}
		return tableName;
	}

	/**
	 * 生成表对象的字段信息的脚本定义。
	 * 
	 * @param itemTables
	 * @param arrName
	 *            脚本数据定义的变量名
	 * @return
	 * @throws Exception
	 */

	public String getFieldScriptValue(TableObject[] itemTables, String arrName)
			throws Exception {

		// Writes one entry per table, arrName["alias"]=[f1,f2,...], with entries separated by
		// CRLF. The strings from getAllTableFields are inserted as they are. Example: arrName F,
		// alias t1, fields a and b gives F["t1"]=[a,b].
		StringBuffer theFieldScriptValue = new StringBuffer();
		String[] fieldString = null;
		if (itemTables == null) {
			return "";
		}
		for (int i = 0; i < itemTables.length; i++) {
			fieldString = this.getAllTableFields(itemTables[i].getId());
			if (fieldString != null) {
				if (i > 0) {
					theFieldScriptValue.append("\r\n");
				}
				theFieldScriptValue.append(arrName).append("[").append("\"")
						.append(itemTables[i].getAlias()).append("\"").append(
								"]=[");
				for (int j = 0; j < fieldString.length; j++) {
					if (j > 0) {
						theFieldScriptValue.append(",");
					}
					theFieldScriptValue.append(fieldString[j]);
				}
				theFieldScriptValue.append("]");
			} else { // 没有字段情况
				// A table without fields still gets an entry; it ends with "[];" and a newline
				// instead of "]".
				if (i > 0) {
					theFieldScriptValue.append("\r\n");
				}
				theFieldScriptValue.append(arrName).append("[").append("\"")
						.append(itemTables[i].getAlias()).append("\"").append(
								"]=[];\n");

			}

		}
		return theFieldScriptValue.toString();
	}

	/**
	 * 生成表对象的字段信息的脚本定义。
	 * 
	 * @param conn
	 * @param itemTables
	 * @param arrName
	 *            脚本数据定义的变量名
	 * @return
	 * @throws Exception
	 */

	public static String getFieldScriptValue(Connection conn,
			TableObject[] itemTables, String arrName) throws Exception {
		// Produces the same output as the instance method, but looks up fields through the static
		// getAllTableFields with the given connection.
		StringBuffer theFieldScriptValue = new StringBuffer();
		String[] fieldString = null;
		if (itemTables == null) {
			return "";
		}
		for (int i = 0; i < itemTables.length; i++) {
			fieldString = CompileTemplate.getAllTableFields(conn, itemTables[i]
					.getId());
			if (fieldString != null) {
				if (i > 0) {
					theFieldScriptValue.append("\r\n");
				}
				theFieldScriptValue.append(arrName).append("[").append("\"")
						.append(itemTables[i].getAlias()).append("\"").append(
								"]=[");
				for (int j = 0; j < fieldString.length; j++) {
					if (j > 0) {
						theFieldScriptValue.append(",");
					}
					theFieldScriptValue.append(fieldString[j]);
				}
				theFieldScriptValue.append("]");
			} else { // 没有字段情况
				if (i > 0) {
					theFieldScriptValue.append("\r\n");
				}
				theFieldScriptValue.append(arrName).append("[").append("\"")
						.append(itemTables[i].getAlias()).append("\"").append(
								"]=[];\n");

			}

		}
		return theFieldScriptValue.toString();
	}

	/**
	 * 验证编辑类型的主表是否定义有效？
	 * 
	 * @throws Exception
	 */

	private void validEditTypeTable() throws Exception {
		// The loop stops at the first table that has system fields, or that has neither system nor
		// ordinary fields. If no table matches, or the list is null, only an error message is
		// recorded.
		TableObject[] updateTables = this.rb.createTableObject(this.conn,
				temp_Id, true);
		boolean isHaveFieldDefine = false;
		if (updateTables != null) {

			for (int i = 0; i < updateTables.length; i++) {
				if (updateTables[i].sysLength() > 0) {
					isHaveFieldDefine = true;
					break;
				}
			if(updateTables[i].sysLength() == 0 && updateTables[i].length()==0){
				isHaveFieldDefine = true;
				break;
			} 
				
			}

		}
		if (!isHaveFieldDefine || updateTables == null) {
			strErrorMessage.append("系统定义错误，编辑类型模板需定义系统字段和编辑类型字段！\r\n");
		}

	}

	/**
	 * 验证查看模板设置是否正确
	 * 
	 * @return
	 */

	private String generateViewSetting() {

		return "";

	}

	/**
	 * String validSetting() 验证各个模板的特别设置，是否正确？
	 * 
	 * @return
	 */

	private String validSetting() {
		return "";

	}

	/**
	 * 标识编辑模板是否正确？
	 * 
	 * @throws Exception
	 */

	private void validEditTemplate() throws Exception {

		// Called only from generateSql for 'e' templates in mode 1, after its null check on the
		// table array; it throws unless some view table has system fields.
		boolean isDefineSysField = false;// 是否定义系统字段

		for (int i = 0; i < itemTables.length; i++) {
			if (itemTables[i].sysLength() > 0) {
				if (!isDefineSysField) {
					isDefineSysField = true;
				}
			}
		}

		if (!isDefineSysField) {
			throw new Exception("系统定义错误，当前模板为编辑类型，所有表都没有定义可编辑的系统字段");
		}
	}

	/**
	 * 为模板对象生成最终的SQL语句
	 * 
	 * @return
	 */
	private String generateSql(TableObject[] itemTables, String joinString,
			int editType) throws Exception {
		// Produces "select alias.field as alias_field,... from table alias,... [where
		// joinString]". Example: table T aliased a, with system field id and field name, gives
		// select a.id as a_id,a.name as a_name from T a. Each table's system fields come first,
		// repeated ordinary names within one table are skipped, and BLOB fields are left out.
		StringBuffer finalSql = new StringBuffer("");
		StringBuffer tableAlias = new StringBuffer("");
		Hashtable sysFields = null;
		Hashtable commonFields = null;
		if (itemTables == null) {
			return "";
		}
		if(parser.getAccessMethod()=='e'&&editType==1){
			this.validEditTemplate();
		}
		for (int i = 0; i < itemTables.length; i++) {
			sysFields = new Hashtable();
			commonFields = new Hashtable();
			if (tableAlias.length() > 0) {
				tableAlias.append(",");
			}
			tableAlias.append(new StringBuffer().append(
					itemTables[i].getTableName()).append(" ").append(
					itemTables[i].getAlias()));
			for (int j = 0; j < itemTables[i].sysLength(); j++) {

				if (sysFields.containsKey(itemTables[i].getSysField(j)
						.getFieldName())) { // 字段重复
					// 如果是编辑类型且字段为编辑用途，抛出异常，提示定义字段重复
					if (this.tableType == 0 && editType == 1) {
						// In mode 1 of an edit-like template, a repeated system field throws only
						// when the control's parser field has use method '2'; outside that mode
						// the repeat is skipped.
						TemplateField tField = this.parser.getFieldByName(itemTables[i].getSysField(j).getFormCtrlName());
						if(tField.getUseMethod()=='2'){
							throw new Exception(new StringBuffer("系统定义错误，表[").append(
									itemTables[i].getBusinessName()).append(",别名").append(itemTables[i].getAlias()).append("]系统字段定义重复").toString());
						}
					} else {
						continue; // 继续循环
					}
				} else {
					sysFields.put(itemTables[i].getSysField(j).getFieldName(),
							" ");
				}

				// The first column gets no leading comma; the "select " prefix is inserted after
				// the loop.
				if (finalSql.length() > 0) {
					finalSql.append(",");
				}
				finalSql.append(itemTables[i].getAlias()).append(".").append(
						itemTables[i].getSysField(j).getFieldName()).append(
						" as ").append(itemTables[i].getAlias()).append("_")
						.append(itemTables[i].getSysField(j).getFieldName());
			}
			for (int j = 0; j < itemTables[i].length(); j++) {
				if (commonFields.containsKey(itemTables[i].get(j)
						.getFieldName())) {
					continue;
				} else {
					commonFields.put(itemTables[i].get(j).getFieldName(), " ");
				}
				// 字段类型为64的字段在生成SQL时不添加
				if (itemTables[i].get(j).getFieldType() == I_DbConstant.TYPE_BLOB) {
					continue;
				}
				if (finalSql.length() > 0) {
					finalSql.append(",");
				}
				finalSql.append(itemTables[i].getAlias()).append(".").append(
						itemTables[i].get(j).getFieldName()).append(" as ")
						.append(itemTables[i].getAlias()).append("_").append(
								itemTables[i].get(j).getFieldName());
			}
		}
		// When no column was selected, the result is "" even if tables exist, so no bare from
		// clause is produced.
		if (finalSql.length() > 0) {
			finalSql.insert(0, "select ");
			finalSql.append(" from ");
			finalSql.append(tableAlias);

			// joinString is appended unchanged after where; a blank string adds no where clause.
			if (!joinString.trim().equals("")) {
				finalSql.append(new StringBuffer(" where ").append(joinString)
						.toString());
			}
		}

		return finalSql.toString();
	}

	/**
	 * 为模板对象生成最终的Outer Jion SQL语句
	 * 
	 * @return
	 */
	private String generateOuterJionSql(TableObject[] itemTables,
			String joinString, int typeNumber) throws Exception {
		// Builds the same column list as generateSql, but OuterJoin builds the from part from the
		// join conditions, split on the exact text " And " ("a.id=b.aid And b.id=c.bid" gives two
		// parts). Here any repeated system field in mode 1 of an edit-like template throws, and
		// validEditTemplate is not run.
		StringBuffer finalSql = new StringBuffer("");
		StringBuffer tableAlias = new StringBuffer("");
		Hashtable sysFields = null;
		Hashtable commonFields = null;
		String[] arrJion = null;

		if (itemTables == null) {
			return "";
		}

		if (joinString != null) {
			if (joinString.trim().length() > 0) {
				arrJion = joinString.split(" And ");
			}

		}

		for (int i = 0; i < itemTables.length; i++) {
			sysFields = new Hashtable();
			commonFields = new Hashtable();
			if (tableAlias.length() > 0) {
				tableAlias.append(",");
			}
			tableAlias.append(itemTables[i].getTableName()).append(" ")
					.append(itemTables[i].getAlias());
			for (int j = 0; j < itemTables[i].sysLength(); j++) {

				if (sysFields.containsKey(itemTables[i].getSysField(j)
						.getFieldName())) { // 字段重复
					if (this.tableType == 0 && typeNumber == 1) { // 编辑模板
						throw new Exception(new StringBuffer("系统定义错误，表[").append(
								itemTables[i].getBusinessName()).append(",别名").append(
								itemTables[i].getAlias()).append("]系统字段[")
								.append(itemTables[i].getSysField(j)
										.getCnFieldName()).append("]定义重复")
								.toString());
					}
					continue; // 继续循环
				} else {
					sysFields.put(itemTables[i].getSysField(j).getFieldName(),
							" ");
				}
				if (finalSql.length() > 0) {
					finalSql.append(",");
				}
				finalSql.append(itemTables[i].getAlias()).append(".").append(
						itemTables[i].getSysField(j).getFieldName()).append(
						" as ").append(itemTables[i].getAlias()).append("_")
						.append(itemTables[i].getSysField(j).getFieldName());
			}
			for (int j = 0; j < itemTables[i].length(); j++) {
				if (commonFields.containsKey(itemTables[i].get(j)
						.getFieldName())) {
					continue;
				} else {
					commonFields.put(itemTables[i].get(j).getFieldName(), " ");
				}
				// 字段类型为64的字段在生成SQL时不添加
				if (itemTables[i].get(j).getFieldType() == I_DbConstant.TYPE_BLOB) {
					continue;
				}
				if (finalSql.length() > 0) {
					finalSql.append(",");
				}
				finalSql.append(itemTables[i].getAlias()).append(".").append(
						itemTables[i].get(j).getFieldName()).append(" as ")
						.append(itemTables[i].getAlias()).append("_").append(
								itemTables[i].get(j).getFieldName());
			}
		}
		if (finalSql.length() > 0) {
			finalSql.insert(0, "select ");
			// arrJion is set only for non-blank joinString, and the blank test comes first, so
			// arrJion is read only when it was set. In this branch no " from " is appended, so the
			// OuterJoin string supplies the from part itself.
			if (!joinString.trim().equals("") && arrJion.length > 0) {
				finalSql.append(this.getOuterJionString(arrJion, itemTables));
			} else {
				finalSql.append(" from ").append(tableAlias);
			}
		}
		return finalSql.toString();
	}

	private String getOuterJionString(String[] jion, TableObject[] itemTables)
			throws Exception {

		OuterJoin oj = new OuterJoin();
		return oj.getOuterJionString(jion, itemTables);
	}

	/**
	 * String generateQuerySetting() 为查询统计模板生成设置，包括查询类型和查询条件等信息。
	 * 
	 * @return
	 */
	private String generateQuerySetting() {

		return "";

	}

	/**
	 * Must be set before generateSystem() to reach the parser and the saved record.
	 */
	public void setTableActions(String tableActions) {
		this.tableActions = tableActions;
	}

	/**
	 * 编辑数据检索规则
	 * 
	 * @param temp_id
	 * @return
	 */
	public String getDataRetrRuleHtml(int temp_id){
		return this.tdm.getDataRetrRuleHtml(temp_id);
	}
	
	/**
	 * 获取WHERE添加DataRetrRule的处理.
	 * 
	 * DataRetrRule+(SQL Join)
	 * 
	 * @param temp_id
	 * @return
	 */
	public String getSqlJoinHtml(int temp_id){
		// Passes "AddDataRetrRule" as the default field name to the two-argument overload.
		return this.getSqlJoinHtml(temp_id,"AddDataRetrRule");
	}
	
	/**
	 * 获取WHERE添加DataRetrRule的处理.
	 * 
	 * DataRetrRule+(SQL Join)
	 * 
	 * @param temp_id
	 * @param fieldName
	 * @return
	 */
	public String getSqlJoinHtml(int temp_id,String fieldName){
		return this.tdm.getSqlJoinHtml(temp_id, fieldName);
	}
	
	public String getAddDataRetrRuleHtml(int temp_id){
		return this.tdm.getAddDataRetrRuleHtml(temp_id);
	}
}
