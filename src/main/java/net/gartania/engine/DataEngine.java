/*
 * Turns servlet requests into template-driven data work: saving form or multipart posts, running
 * list queries, posting component-only templates and deleting list rows. Most request methods
 * follow one path: read temp_Id, fetch the template through Tools, gate it with validTemplate,
 * open a connection with getConnection, do the work, and close the connection in a finally block.
 * Write paths put their data operators, custom-mark components and before/after template actions
 * in one transaction when more than one of them may write, and roll back on failure. Results and
 * errors return in a MessageObject holding a code and a message. Static fields hold the encoding
 * and the error texts for the current language, set once at class load.
 */
package net.gartania.engine;

import java.io.PrintWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_DataOperator;
import net.gartania.engine.common.I_EditOperator;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.MessageObject;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.ListFieldExpression;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 完成数据操作对象
 * 1．添加记录/更新(仅支持单表)
 * 2．添加记录/更新(支持多表)
 */
public class DataEngine {
	// 字符编码
	private static String contentEncoding = Configuration.getInstance().getContentEncoding();
	// 文件类型
	private static String contentType = new StringBuffer("text/html; charset=").append(Configuration.getInstance().getContentEncoding()).toString();
	// 发擎自身
	private static DataEngine engine = new DataEngine();
	// 异常错误
	private static String[] ErrorMessage = null;
	// 语言索引
	private static int messageIndex = 0;// 语言

	// 初始化
	static {
		// 初始化错误的语言
		messageIndex = LanguageInfo.getIndex();
		// One row of the language table is picked by messageIndex, and validTemplate state codes
		// index into it. getErrorMessage, readUserXMLData and deleteLineData all read this array.
		ErrorMessage = LanguageInfo.ErrorMessage[messageIndex];
	}

	/**
	 * 默认构造方法
	 */
	private DataEngine() {
	}

	/**
	 * 实例化自身
	 * @return DataEngine
	 */
	public static DataEngine getInstance() {
		// The instance has no fields of its own and all request state lives in locals, so every
		// caller can share this single eagerly created object.
		return engine;
	}

	/**
	 * 重刷程序数据
	 */
	public void refresh() {
		// TODO 暂时没业务
	}

	/**
	 * 获取数据库链接对象
	 * @param template Template
	 * @return Connection
	 * @throws Exception
	 */
	public static Connection getConnection(Template template) throws Exception {
		// The caller owns the returned connection and must release it. Every method here does so
		// through ConnectionManager.close in a finally block.
		Connection conn = null;

		// 获取数据库配置文件名称
		String confFile = null;
		if (template != null) confFile = template.getVariable("dbconfig");

		// 获取数据库链接
		if (confFile != null) {
			conn = ConnectionManager.getInstance().getConnection(confFile);
		} else {
			conn = ConnectionManager.getInstance().getConnection();
		}
		return conn;
	}

	/**
	 * 检查模板是否可以使用
	 * @param request HttpServletRequest
	 * @param aTemplate Template
	 * @return int
	 */
	public int validTemplate(HttpServletRequest request, Template aTemplate) {
		// Returns 0 when the template may be used, 1 for a null template, 4 for empty content, 2
		// when a login is required but the session has no "user_Info" operator, and 3 when the
		// role check fails. The checks run in this order, so a template that needs a login and has
		// empty content reports 4, not 2.
		int stateCode = 0;
		Operator opt = null;

		if (aTemplate == null) return 1; // 无效参数

		if (aTemplate.isEmptyContent()) return 4; // 模板内容为空

		if (aTemplate.isNeedLogin()) {
			// 获取操作用户对象
			opt = (Operator) request.getSession().getAttribute("user_Info");

			// 判断用户是否登录
			if (opt == null) return 2; // 非法用户
		}

		// 判断方式2：从表达式中访问
		if (aTemplate.isAccessByExpression()) {
			// 获取操作用户对象
			if (opt == null) opt = (Operator) request.getSession().getAttribute("user_Info");

			// 判断用户是否登录
			if (opt == null) return 2; // 非法用户

			// 判断用户操作权限
			PermissionValid valid = new PermissionValid(request, null);
			// The role check runs only after a session user is confirmed. The operator fetched for
			// the login check is reused here rather than read again.
			if (!valid.isValidAccess(aTemplate.getRoleId())) return 3; // 非法访问
		}

		// 返回状态
		return stateCode;
	}

	/**
	 * 获取查询列表的样式表
	 * @param request HttpServletRequest
	 * @return String
	 * @throws Exception
	 */
	public String getQueryStylesheet(HttpServletRequest request) throws Exception {
		int temp_Id = -1;
		ListObject list = null;

		// A missing or non-numeric temp_Id returns null quietly, while a valid id with no list
		// defined throws at the else branch.
		try { // 获取模板ID
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception ex) {
			return null;
		}

		// 获取查询列表
		list = Tools.getListObject(temp_Id);
		if (list != null)
			return list.getStyleSheet();
		else
			throw new Exception("该查询列表不存在");
	}

	/**
	 * 获取异常信息
	 * @param stateCode int
	 * @return String
	 */
	public String getErrorMessage(int stateCode) {
		// Only codes from 1 to length-1 map to text. Success (0) and out-of-range codes give an
		// empty string, so a validTemplate result can be passed straight in.
		if (stateCode < ErrorMessage.length && stateCode > 0)
			return ErrorMessage[stateCode];
		else return "";
	}

	/**
	 * 获取用户下面架构XML对象
	 * @param request HttpServletRequest
	 * @param template Template
	 * @param para TemplateParameter
	 * @param deptCode 部门Code
	 * @return String
	 */
	public String readUserXMLData(HttpServletRequest request, Connection conn, Template template, I_TemplatePara para, String deptCode) throws Exception {
		Template aTemplate = template;
		String limitCondition = null;

		// 检查模板的状态
		int stateCode = validTemplate(request, aTemplate);
		// A denial is returned as text wrapped in a Deny element rather than thrown, so callers
		// always receive markup.
		if (stateCode != 0) return new StringBuffer("<Deny>").append(ErrorMessage[stateCode]).append("</Deny>").toString();

		// 组合系统设置条件
		UserDataManager udm = UserDataManager.getInstance();

		// 添加其他因素
		try {
			// 从request获取数据，生成ValuesObject子类对象
			I_ValuesObject values = null;
			// RequestObject exposes the request parameters as an I_ValuesObject.
			// Tools.getLimitCondition combines them with the template to build the system limit
			// condition.
			values = new RequestObject(request);

			// 获取系统限制数据
			limitCondition = Tools.getLimitCondition(template, values, false, aTemplate.getTemp_Id());
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure while building the limit is also returned as markup, inside an Error
			// element.
			return new StringBuffer("<Error>").append(ex.getMessage()).append("</Error>").toString();
		}

		// 将条件添加进去
		if (limitCondition != null) {
			// para is changed in place. A blank query string is replaced by the limit, and
			// otherwise the limit is appended after an "@@" separator. For example, query "a=1"
			// and limit "b=2" give "a=1@@b=2".
			if (StringTools.isBlankStr(para.getQueryString()))
				para.setQueryString(limitCondition);
			else para.setQueryString(new StringBuffer(para.getQueryString()).append("@@").append(limitCondition).toString());
		}

		// 调试打印
		if (Configuration.getInstance().isDebug() && para.getQueryString() != null) {
			System.out.println(new StringBuffer("Log: queryString is ").append(para.getQueryString()).toString());
		}

		// 设置链接
		udm.setConnection(conn);

		// 获取返回的值
		return udm.makeXmlResult(deptCode, para);
	}

	/**
	 * 获取模板编辑参数
	 * @param aTemplate Template
	 * @return I_TemplatePara
	 */
	private I_TemplatePara _getTemplatePara(Template aTemplate) {
		// All edit, component and delete paths build their template parameters through this
		// wrapper, which always passes true to Tools.getTemplatePara.
		return Tools.getTemplatePara(aTemplate, true);
	}

	/**
	 * 封装成表格数据对象
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return MessageObject
	 */
	public MessageObject doPost(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		// 输出消息
		MessageObject mo = new MessageObject();

		// Collects every I_DataOperator to run: the template's own data operator first, then each
		// component instance. They all run in one pass only after the before-action has allowed
		// it.
		ArrayList optQueue = new ArrayList();

		// 数据库链接
		Connection conn = null;

		// 模板数据
		TableObject[] tables = null;

		// 模板的扩展标签
		Vector marks = null;
		ComponentData cd = null;
		CustomMark cm = null;

		// 是否需要启动事务
		boolean isNeedTransaction = false;

		// 组合模式的数据
		FileUpLoad upload = null;

		// 模板Id
		int temp_Id = -1;

		// 请求类型
		String contentType = request.getContentType();

		// 设置模板
		Template aTemplate = null;

		// 模板检查状态
		int stateCode = 0;

		// 编辑类型
		int editType = 0;

		// 编辑实例
		I_EditOperator _edit = null;

		// 模板参数
		I_TemplatePara tempPara = null;

		// 模板上下文数据
		TemplateContext context = null;
		// These navigation values are read from the request now but written to request attributes
		// only at the end, and only when the post has not failed.
		String alertMessage = null;
		String scriptCode = null;
		String backUrl = null;
		String forwardUrl = null;

		// 获取限定数据长度值, 单位：KB
		int ll = Configuration.getInstance().getContentLimitLength();

		// 设置请求的字符编码、输出类型
		try {
			// The encoding must be set before any parameter is read, because the servlet container
			// ignores setCharacterEncoding once parameters are parsed.
			request.setCharacterEncoding(contentEncoding);
			// The class name is needed here because a local named contentType, holding the
			// request's content type, hides the static field.
			response.setContentType(DataEngine.contentType);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// 判断提交数据的合法性
		if (ll > 0 && request.getContentLength() > ll * 1024) {
			// 非法访问,终止进程
			mo.setCode(-1);
			// ll is in KB. For example, ll=512 rejects bodies larger than 524288 bytes. A value of
			// ll<=0 turns the check off.
			mo.setMessage(new StringBuffer("数据提交失败<br>提交的数据内容超过指定的大小").append(ll).append("KB").toString());
			return mo;
		}

		// 判断请求类型
		if (contentType.indexOf("application/x-www-form-urlencoded") != -1) {// form表单提交
			// For url-encoded forms the parameters are read directly. temp_Id and action_Type must
			// both be numeric, and either one failing gives the template ID error.
			try { // 获取模板ID
				temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
				editType = Integer.parseInt(request.getParameter("action_Type"), 10);

				alertMessage = request.getParameter("_$alertMessage");
				scriptCode = request.getParameter("scriptCode");
				backUrl = request.getParameter("backUrl");
				forwardUrl = request.getParameter("_$forwardUrl");
			} catch (Exception e) {
				// 终止进程
				mo.setCode(-1);
				mo.setMessage("模板ID错误！");
				return mo;
			}
		} else {// 多媒体提交
			try {
				// Any other content type is parsed as multipart by FileUpLoad, and all parameters
				// are then read through upload.getRequest() instead of the raw request.
				upload = new FileUpLoad(request);

				// 获取模板ID
				temp_Id = Integer.parseInt(upload.getRequest().getParameter("temp_Id"), 10);
				editType = Integer.parseInt(upload.getRequest().getParameter("action_Type"), 10);

				alertMessage = upload.getRequest().getParameter("_$alertMessage");
				scriptCode = upload.getRequest().getParameter("scriptCode");
				backUrl = upload.getRequest().getParameter("backUrl");
				forwardUrl = upload.getRequest().getParameter("_$forwardUrl");
			} catch (Exception ex) {
				ex.printStackTrace();
				// 终止进程
				mo.setCode(-1);
				mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
				return mo;
			}
		}

		// 获取模板
		aTemplate = Tools.getTemplate(temp_Id);
		// On failure the MessageObject carries the validTemplate state code (1 to 4) rather than
		// -1.
		stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			// 终止进程
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		// 设置环境参数
		tempPara = _getTemplatePara(aTemplate);

		// 设置上下文属性
		context = new TemplateContext(request, response, application, tempPara);
		// The same upload, context and para are shared with the enter action, the template actions
		// and the components, so all of them see one view of the request.
		context.setFileUpload(upload);
		tempPara.setTemplateContext(context);

		// 模板编辑类型
		tempPara.setEditType(editType);

		// 设置字符编码集
		String encoding = aTemplate.getVariable("encoding");
		// A template-level "encoding" variable overrides the default. Any failure to apply it is
		// ignored.
		if (encoding != null) {
			try {
				// 重新设置字符编码集
				request.setCharacterEncoding(encoding);
			} catch (Exception e) {
			}
		}

		// 判断提交文件的大小是否合法
		if (upload != null) {
			String _file = aTemplate.getVariable("filesize");
			if (StringTools.isInteger(_file) && upload.fileCount() > 0) {
				// filesize is given in KB, so a value of "200" gives a limit of 204800 bytes. The
				// first file over the limit aborts the whole post and its name is reported. A
				// non-integer filesize turns the check off.
				int f = Integer.parseInt(_file) * 1024;
				for (int i = 0; i < upload.fileCount(); i++) {
					if (upload.getFiles().getUpFile(i).getBytes().length > f) {
						// 终止进程
						mo.setCode(-1);
						mo.setMessage(new StringBuffer("数据提交失败<br>提交的文件[").append(upload.getFiles().getUpFile(i).getFileName())
								.append("]超过指定的大小").append(f / 1024).append("KB").toString());
						return mo;
					}
				}
			}
		}

		// 判断是否需要开启事务处理
		String action1 = aTemplate.getActionClass(1);
		String action2 = aTemplate.getActionClass(2);
		// Either action class forces a transaction, so the action's own database work commits or
		// rolls back together with the data writes.
		if (action1 != null || action2 != null) isNeedTransaction = true;

		// The finally block closes conn on every exit, including the early returns from inside
		// this block.
		try {
			// 判断模板操作方式
			if (aTemplate.getAccessMethod() == 'e' && editType != 0)
				editType = 1; // 改变编辑方式

			// 获取数据库链接
			conn = getConnection(aTemplate);

			// 重新加载模板
			if (aTemplate.isNewLoaded()) reInitTemplate(conn, application, request, response, aTemplate, editType);

			// 判断是否存在扩展标签
			marks = aTemplate.getCustomMark(editType);

			// 设置模板当前操作上下文
			if (context != null) {
				// 设置环境变量
				context.setConn(conn);
				// The connection and template are placed on the context before the enter action
				// runs, so that action can use them.
				context.setTemplate(aTemplate);
			}

			// 执行开始事件
			if (aTemplate.getEnterAction() != null) {
				// 实例化
				I_TemplateAction enterAction = (I_TemplateAction) Class.forName(aTemplate.getEnterAction()).newInstance();
				// The enter action is created by class name on each request. Returning -1 with a
				// message throws into the catch below. Returning -1 with no message lets
				// processing continue.
				int state = enterAction.execute(context);
				// 判断执行情况
				if (state == -1 && enterAction.getErrorMessage() != null) throw new Exception(enterAction.getErrorMessage());
			}

			// 获取数据表对象
			tables = Tools.getTableObject(temp_Id, 4);

			// 获取该模板定义的各种数据操作对象
			if (tables != null) {
				// 获取数据操作对象
				I_DataOperator dataOpt = getDataOperator(aTemplate, tables, upload);
				// One object serves two roles: as an I_EditOperator it receives init and
				// doAfterCommit, and as an I_DataOperator it receives setConnection and doPost.
				_edit = (I_EditOperator) dataOpt;
				_edit.init(application, request, response);

				// 设置数据库连接对象
				dataOpt.setConnection(conn);
				// Writing to more than one table forces a transaction so the writes are
				// all-or-nothing.
				if (tables.length > 1) isNeedTransaction = true;
				optQueue.add(dataOpt);
			} else if (!aTemplate.isHaveCustomMark(editType)) {
				// With neither tables nor custom marks there is nothing to do. The code is set
				// before throwing, so the catch block keeps this message instead of building the
				// generic one.
				mo.setCode(-1);
				mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][0]);
				throw new Exception(LanguageInfo.DATA_ENGINE[messageIndex][0]);
			}

			// 设置执行操作状态
			if (context != null) context.setTables(tables);

			// 若需要进行数据库操作，锁定
			if (isNeedTransaction) conn.setAutoCommit(false);

			// 执行事件操作1
			if (action1 != null) {
				// The before-action's return value decides what happens next. -1 rolls back and
				// fails. 10 returns the success text without running any queued operator. Any
				// other value continues.
				int _state = 0;

				// 获取用户自定义对象
				I_TemplateAction beforeAction = Tools.getTemplateAction(request, action1, 1);

				// 执行操作
				if ((_state = beforeAction.execute(context)) == -1) {
					// 终止进程
					mo.setCode(-1);
					mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][1]).append(
							beforeAction.getErrorMessage() != null ? new StringBuffer("<br>").append(
									StringTools.toHtmlElementValue(beforeAction.getErrorMessage())).toString() : "").toString());
					// 回滚并恢复自动提交
					if (isNeedTransaction) {
						// Rolling back and then restoring auto-commit leaves the connection in its
						// default mode before the finally block closes it.
						ConnectionManager.rollback(conn);
						ConnectionManager.setAutoCommit(conn, true);
					}
					// 返回
					return mo;
				} else if (_state == 10) {// 成功但不执行之后操作
					// 异常终止进程
					mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][2]).append(
							beforeAction.getErrorMessage() != null ? new StringBuffer("<br>").append(
									StringTools.toHtmlElementValue(beforeAction.getErrorMessage())).toString() : "").toString());
					// 返回
					return mo;
				}
			}

			// 若不需要进行数据库操作(锁定失败)
			if (isNeedTransaction && conn.getAutoCommit()) conn.setAutoCommit(false);

			// 处理自定义标签
			if (marks != null) {
				// Only marks of component type whose ComponentData names a class are instantiated.
				// Other marks are skipped without any message.
				for (int i = 0; i < marks.size(); i++) {
					cm = (CustomMark) marks.get(i);
					if (cm != null && cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT) { // 处理组件标签
						cd = aTemplate.getComponent(cm.getName());

						// 处理
						if (cd != null) {
							I_Component curComponent = null;

							// 验证是否存在实现类
							if (cd.getClassName() != null) {
								// Each component is created by reflection and wired with the
								// parameters, tables, upload, names and connection before it is
								// queued. The queue runs later.
								curComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();
								curComponent.setTemplatePara(tempPara, tables); // 数据封装
								if (upload != null) curComponent.setFileUpload(upload); // 文件封装
								curComponent.setName(cm.getName());
								curComponent.setCnName(cd.getName());
								curComponent.setConnection(conn);

								// The second argument passed to setAttribute is the inverse of the
								// debug setting.
								if (cd.getAttr() != null)
									curComponent.setAttribute(cd.getAttr(), !Configuration.getInstance()
											.isDebug());

								optQueue.add(curComponent);

								if (!isNeedTransaction) isNeedTransaction = true;
							}
						}
					}
				}
			}

			// 执行数据库操作操作
			for (int i = 0; i < optQueue.size(); i++)
				((I_DataOperator) optQueue.get(i)).doPost(application, request, response);

			// 若需要进行数据库提交事务
			isNeedTransaction = !conn.getAutoCommit();
			if (isNeedTransaction) {
				// After committing, auto-commit is restored so the connection returns to its
				// default mode before it is closed.
				conn.commit();
				conn.setAutoCommit(true);
			}

			// 恢复非法文件的状态
			if (_edit != null) _edit.doAfterCommit();

			// 执行事件操作2
			if (action2 != null) {
				// 返回状态码
				int _state = 0;

				// 获取用户自定义对象
				I_TemplateAction afterAction = Tools.getTemplateAction(request, action2, 2);

				// 执行操作
				if ((_state = afterAction.execute(context)) == -1) {
					// 终止进程
					mo.setCode(-1);
					// The after-action runs after the commit, so a -1 here reports failure while
					// the committed rows stay in place. No rollback happens at this point.
					mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][1]).append(
							afterAction.getErrorMessage() != null ? new StringBuffer("<br>").append(
									StringTools.toHtmlElementValue(afterAction.getErrorMessage())).toString() : "")
							.toString());
					// 返回
					return mo;
				} else if (_state == 10) {// 成功但不执行之后操作
					// 执行成功
					mo.setCode(-1);
					mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][2]).append(
							afterAction.getErrorMessage() != null ? new StringBuffer("<br>").append(
									StringTools.toHtmlElementValue(afterAction.getErrorMessage())).toString() : "")
							.toString());
					// 返回
					return mo;
				}
			}

			// 执行成功
			mo.setMessage(LanguageInfo.DATA_ENGINE[messageIndex][2]);
		} catch (Exception ex) {
			// 模板提示类异常不打印堆栈
			if (!(ex instanceof TemplateMessageException)) ex.printStackTrace();

			// 数据回滚(若前面已经执行过数据库操作)
			if (isNeedTransaction) ConnectionManager.rollback(conn);

			// 执行失败
			if (mo.getCode() == 0) {
				mo.setCode(-1);
				mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][1]).append("<br>").append(
						StringTools.toHtmlElementValue(ex.getMessage())).toString());
			}
		} finally {
			// The connection is closed on success, on failure and on every early return inside the
			// try block.
			ConnectionManager.close(conn);
		}

		// 添加跳转url或信息
		if (mo.getCode() != -1) {
			// forward_url takes precedence, so when it is present the message and javascript
			// attributes are not set. back_url, below, is set whatever the outcome.
			if (forwardUrl != null)
				request.setAttribute("forward_url", forwardUrl);
			else {
				if (alertMessage != null) {
					request.setAttribute("message", alertMessage);
				}

				if (scriptCode != null) {
					request.setAttribute("javascript", scriptCode);
				}
			}
		}
		if (backUrl != null) request.setAttribute("back_url", backUrl);

		// 返回状态
		return mo;
	}

	/**
	 * 进行数据查询
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @return MessageObject
	 */
	public MessageObject doQuery(ServletContext application, HttpServletRequest request, HttpServletResponse response) {
		// 设置请求的字符编码、输出类型
		try {
			request.setCharacterEncoding(contentEncoding);
			// Here contentType refers to the static field, because no local in this method hides
			// it.
			response.setContentType(contentType);
		} catch (Exception e) {
		}

		// 输出消息
		MessageObject mo = new MessageObject();

		// 数据库链接
		Connection conn = null;

		// 查询类
		QueryDataObject qdo = null;

		// 获取检索状态
		Integer intQueryState = (Integer) request.getAttribute("query_type");

		// 模板Id
		int temp_Id = -1;

		// 设置模板
		Template aTemplate = null;
		try { // 获取模板ID
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			// 终止进程
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}

		// 获取模板
		aTemplate = Tools.getTemplate(temp_Id);
		int stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			// 终止进程
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		// 检查用户自定义标签
		String action1 = aTemplate.getActionClass(1);
		String action2 = aTemplate.getActionClass(2);
		TemplateContext context = null;
		// The context is created only when an action class exists, and it has no template
		// parameters. Without actions, qdo.tContext stays unset.
		if (action1 != null || action2 != null)
			context = new TemplateContext(request, response, application, null);

		// 执行查询
		try {
			// 设置字符编码集
			String encoding = aTemplate.getVariable("encoding");
			// When the template has no "encoding" variable, the default encoding is used.
			if (encoding == null) encoding = contentEncoding;

			// 设置字符编码集
			request.setCharacterEncoding(encoding);

			// 获取数据库链接
			conn = getConnection(aTemplate);

			// 填充查询数据到对象中
			if (context != null) {
				// 设置环境变量
				context.setEncoding(encoding);
				context.setConn(conn);
				context.setTemplate(aTemplate);
			}

			// 设置请求查询类
			qdo = new QueryDataObject(aTemplate, request);
			// 设置模板上下文参数
			if (context != null) qdo.tContext = context;

			// 添加用户自定义标签类
			if (action1 != null) qdo.beforeAction = Tools.getTemplateAction(request, action1, 1);
			// The actions are handed to the query object. This method does not call them itself.
			if (action2 != null) qdo.afterAction = Tools.getTemplateAction(request, action2, 2);

			// 设置链接
			qdo.setConnection(conn);

			// 按检索状态执行查询,普通方式访问(无需单击各种链接即可获取表格)
			if (intQueryState == null) {
				// The "query_type" request attribute picks the query mode: null is the normal
				// query, 2 uses the hidden condition and 4 runs with no field. Any other value
				// returns the empty MessageObject created at the start.
				mo = qdo.doQueryByNormal(request);
			} else if (intQueryState.intValue() == 2) {
				mo = qdo.doQueryWithHidCondition(request);
			} else if (intQueryState.intValue() == 4) {
				mo = qdo.doQueryWithNoField(request);
			}
		} catch (Exception ex) {
			// Any exception becomes code -1 with the exception text escaped for HTML.
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
		} finally {
			ConnectionManager.close(conn);
		}

		// 返回
		return mo;
	}

	/**
	 * 发布查询
	 * @param request HttpServletRequest
	 * @return MessageObject
	 */
	public MessageObject publishQuery(HttpServletRequest request) {
		// 输出消息
		MessageObject mo = new MessageObject();

		// 数据库链接
		Connection conn = null;

		// 查询类
		PublishDataQuery qdo = null;

		// 获取检索状态
		Integer intQueryState = (Integer) request.getAttribute("query_type");

		// 模板Id
		int temp_Id = -1;

		// 设置模板
		Template aTemplate = null;
		try { // 获取模板ID
			request.setCharacterEncoding(contentEncoding);
			// Setting the encoding sits in the same try block, so a failure there is also reported
			// as the template ID error.
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			// 终止进程
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}

		// 获取模板
		aTemplate = Tools.getTemplate(temp_Id);
		int stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			// 终止进程
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		// 执行查询
		try {
			// 获取数据库链接
			mo.setStorage(new Object[] { String.valueOf(aTemplate.getTemp_Id()) });
			// The storage holding the template id is set on the current mo. A successful query
			// replaces mo with the query's result, so the id remains only on the exception path or
			// when no mode matches.
			conn = getConnection(aTemplate);

			// 添加规则
			qdo = new PublishDataQuery(aTemplate, request);

			// 设置链接
			qdo.setConnection(conn);

			// 按检索状态执行查询,普通方式访问(无需单击各种链接即可获取表格)
			if (intQueryState == null) {
				mo = qdo.doQueryByNormal(request);
			} else if (intQueryState.intValue() == 2 || intQueryState.intValue() == 128) {
				// Unlike doQuery, this method also treats query_type 128 as a hidden-condition
				// query.
				mo = qdo.doQueryWithHidCondition(request);
			} else if (intQueryState.intValue() == 4) {
				mo = qdo.doQueryWithNoField(request);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 专用于组件数据查询用
	 * @param request HttpServletRequest
	 * @param temp_Id int
	 * @param intQueryState int
	 * @return MessageObject
	 */
	public MessageObject doQueryForComponent(ServletContext application, HttpServletRequest request, HttpServletResponse response, int temp_Id,
			int intQueryState) {
		// A failure to set the encoding marks mo as failed but does not stop the query. A
		// successful query then replaces mo.
		MessageObject mo = new MessageObject();

		QueryDataObject qdo = null;
		Connection conn = null;
		try {
			request.setCharacterEncoding(contentEncoding);
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
		}

		try {
			// 获取数据库链接
			conn = getConnection(null);

			// 添加规则
			qdo = new QueryDataObject(null, null);
			qdo.setConnection(conn);

			// 处理
			if (intQueryState == 2)
				mo = qdo.doQueryWithHidCondition(request, temp_Id);
			else if (intQueryState == 4)
				mo = qdo.doQueryWithNoField(request, temp_Id);
		} catch (Exception ex) {
			ex.printStackTrace();
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
			return mo;
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 获取表格数据对象
	 * @param theTemplate Template
	 * @param tables TableObject[]
	 * @return I_DataOpertator
	 */
	private static I_DataOperator getDataOperator(Template theTemplate, TableObject[] tables, FileUpLoad file) {
		I_DataOperator dataOpt = null;

		// Access method 'e' builds a NormalEditDataObject and 'm' builds a MixedEditDataObject.
		// Any other access method returns null. The upload is null for url-encoded posts.
		if (theTemplate.getAccessMethod() == 'e') {
			// 普通编辑
			NormalEditDataObject dataOpt1 = new NormalEditDataObject(tables, theTemplate);
			dataOpt1.setUploadObject(file);
			dataOpt = (I_DataOperator) dataOpt1;
		} else if (theTemplate.getAccessMethod() == 'm') {
			// 对树编辑
			MixedEditDataObject dataOpt1 = new MixedEditDataObject(tables, theTemplate);
			dataOpt1.setUploadObject(file);
			dataOpt = (I_DataOperator) dataOpt1;
		}
		return dataOpt;
	}

	/**
	 * 用于模板无字段情形下，直接加载扩展标签
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 */
	public void doPostWithNoField(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Results are written as HTML to the response writer instead of a MessageObject, and the
		// template comes from the request rather than a parsed temp_Id.
		Template aTemplate = null;
		Connection conn = null;

		CustomMark cm = null;
		Vector marks = null; // 处理自定义标签
		ComponentData cd = null;
		PrintWriter out = response.getWriter();

		// 获取模板
		aTemplate = Tools.getTemplate(request);
		if (aTemplate == null) {
			out.println("<html>模板已经不存在</html>");
			return;
		}

		// 重新加载模板
		if (aTemplate.isNewLoaded()) reInitTemplate(null, application, request, response, aTemplate, 0);

		// 判断是否存在扩展标签
		marks = aTemplate.getCustomMark(0);

		try {
			// 处理自定义标签
			if (marks != null) {
				// Each component's doPost runs immediately, one after another, with no shared
				// transaction. This differs from doPost, which queues them.
				for (int i = 0; i < marks.size(); i++) {
					cm = (CustomMark) marks.get(i);
					if (cm != null && cm.getType() == I_CustomConstant.CUSTOM_TYPE_COMPONENT) { // 处理组件标签
						// 实例化具体对象
						I_Component currComponent = null;

						// 获取组件
						cd = aTemplate.getComponent(cm.getName());

						// 处理
						if (cd != null) {
							// 验证是否存在实现类
							if (cd.getClassName() != null) {
								currComponent = (I_Component) Class.forName(cd.getClassName().trim()).newInstance();

								// The connection is opened on the first component that has a class
								// and is reused for the rest. It stays null when no component is
								// created.
								if (conn == null) conn = getConnection(aTemplate); // 获取链接
								// Components here receive no tables, only the template parameters.
								currComponent.setTemplatePara(_getTemplatePara(aTemplate), null);
								currComponent.setConnection(conn);

								// 添加属性
								if (cd.getAttr() != null)
									currComponent.setAttribute(cd.getAttr(), !Configuration.getInstance().isDebug());

								// 添加页面
								currComponent.doPost(application, request, response);
							}
						}
					}
				}
			} else {
				// With no custom marks nothing is written. The finally block still runs.
				return;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// A failure partway through the loop leaves the earlier components' work done and
			// appends a failure page.
			out.println("<html>操作失败</html>");
		} finally {
			ConnectionManager.close(conn);
		}
	}

	/**
	 * 重新初始化模板
	 * @param conn Connection
	 * @param application ServletContext
	 * @param request HttpServletRequest
	 * @param response HttpServletResponse
	 * @param theTemplate Template
	 * @param editType int
	 * @throws Exception
	 */
	private void reInitTemplate(Connection conn, ServletContext application, HttpServletRequest request, HttpServletResponse response,
			Template theTemplate, int editType) throws Exception {
		// 是否已加载过了
		if (!theTemplate.isNewLoaded()) return;

		// 获取默认解析实例
		I_Parser parser = TemplateEngine.getParser(theTemplate, editType);

		// 设置数据库链接属性
		parser.setConnection(conn);

		// 初始化
		if (theTemplate.getAccessMethod() != 'q') {
			// Templates that are not query templates are always initialised. Query templates are
			// initialised only when their query state is 1.
			parser.init(application, request, response, 1);
		} else if (theTemplate.getAccessMethod() == 'q' && theTemplate.getQueryState() == 1) {
			parser.init(application, request, response, 1);
		}
		// The flag is cleared whatever the branch, so the template is re-initialised at most once
		// until it is marked as new again.
		theTemplate.setNewLoaded(false);
	}

	/**
	 * 获取模板
	 * @param temp_Id int
	 * @return Template
	 */
	public Template getTemplate(int temp_Id) {
		// Both overloads delegate to Tools and return its result, which may be null for an unknown
		// id.
		return Tools.getTemplate(temp_Id);
	}

	/**
	 * 获取模板
	 * @param request HttpServletRequest
	 * @return Template
	 */
	public Template getTemplate(HttpServletRequest request) {
		return Tools.getTemplate(request);
	}

	/**
	 * 从request对象中获取指定名字的数字值
	 * @param request HttpServletRequest
	 * @param name String
	 * @return int
	 */
	private static int getIntValueFromRequest(HttpServletRequest request, String name) {
		// Returns -1 for a missing or non-numeric parameter. Callers treat -1 as absent.
		int intValue = -1;

		try {
			intValue = Integer.parseInt(request.getParameter(name), 10);
		} catch (Exception e) {
		}
		return intValue;
	}

	/**
	 * 判断列表的合法性
	 * @param cList ListObject
	 * @param fieldIndex int
	 * @param mo MessageObject
	 */
	private void validListObject(HttpServletRequest request, ListObject cList, int fieldIndex, MessageObject mo) {
		// Failures are reported by setting code -1 on the caller's mo, which the caller checks
		// right after the call.
		if (cList == null) {
			mo.setCode(-1);
			mo.setMessage("当前查询列表不存在");
			return;
		} else {
			// An index of -1, meaning the parameter was missing or invalid, is reported as a
			// missing list field.
			if (fieldIndex != -1) {
				// 获取相关字段
				ListField field = cList.get(fieldIndex);
				if (field != null) {
					// If the field is restricted by view role, only view access (1) is checked and
					// the link role is ignored. Otherwise link access (2) is checked when
					// required. A null field passes.
					if (field.isViewAccessByRole()) {
						if (!Tools.isAccessByExpression(field, request, 1, null)) {
							mo.setCode(-1);
							mo.setMessage("当前用户没有字段访问权限");
						}
					} else if (field.isLinkAccessByRole()) {
						if (!Tools.isAccessByExpression(field, request, 2, null)) {
							mo.setCode(-1);
							mo.setMessage("当前用户没有字段操作权限");
						}
					}
				}
			} else {
				mo.setCode(-1);
				mo.setMessage("列表字段不存在");
			}
		}
	}

	/**
	 * 删除本行表格中数据
	 * @param request HttpServletRequest
	 * @return MessageObject
	 */
	public MessageObject deleteDataByJob(HttpServletRequest request) {
		// 输出消息
		MessageObject mo = new MessageObject();

		int stateCode = 0;

		// 数据库链接
		Connection conn = null;

		// 数据
		Template aTemplate = null;

		// 格式化请求的参数
		String fieldAlias = null;
		// The "fieldAlias" parameter carries the field's index in the list, not its alias. The
		// alias is looked up later from the list.
		int fieldIndex = getIntValueFromRequest(request, "fieldAlias");
		String ids = request.getParameter("ids");

		// 模板
		aTemplate = Tools.getTemplate(request);

		// 查询列表
		ListObject aList = null;

		// 模板Id
		int temp_Id = -1;
		// temp_Id is parsed separately because the list is found by id. The template itself was
		// already found from the request.
		try { // 获取模板ID
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			// 终止进程
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}
		stateCode = validTemplate(request, aTemplate);
		if (stateCode > 0) {
			// 终止进程
			mo.setCode(stateCode);
			mo.setMessage(getErrorMessage(stateCode));
			return mo;
		}

		// 获取查询列表对象
		aList = Tools.getListObject(temp_Id);
		validListObject(request, aList, fieldIndex, mo);
		if (mo.getCode() == -1) return mo;

		// 获取字段别名
		fieldAlias = aList.get(fieldIndex).getFieldAlias();

		// 处理
		try {
			// This path always uses the default connection and ignores any template "dbconfig".
			conn = ConnectionManager.getInstance().getConnection();

			// 设置删除方法
			UserDataManager udm = UserDataManager.getInstance();
			udm.setConnection(conn);

			// 开始删除数据
			stateCode = udm.delDataByFieldAlias(fieldAlias, ids);
			// A -1 from the delete is reported with code 1 rather than -1.
			if (stateCode == -1) {
				mo.setCode(1);
				mo.setMessage("删除数据失败");
			}
		} catch (Exception ex) {
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
		} finally {
			ConnectionManager.close(conn);
		}
		return mo;
	}

	/**
	 * 从列表中删除一行记录
	 * @param request HttpServletRequest
	 * @return MessageObject
	 */
	public MessageObject deleteLineData(HttpServletRequest request) {
		// 输出消息
		MessageObject mo = new MessageObject();

		// 验证请求的有效性
		if (!Tools.validPostUrl(request)) {
			// The request is first checked by Tools.validPostUrl before any parameter is used.
			mo.setMessage("非法地址的数据提交");
			return mo;
		}

		// 模板
		Template aTemplate = null;

		// 列表对象
		ListObject aList = null;
		// 操作状态信息
		int stateCode = -1;

		// 字段对象
		ListField field = null;
		String[][] values = null;

		// 原始的请求值
		String originalValue = request.getParameter("ids");

		// 是否需要启动事务
		boolean isNeedTransaction = false;

		// 验证请求值的合法性
		if (StringTools.isBlankStr(originalValue)) {
			// A blank "ids" parameter is rejected because storeValues splits it into the row's
			// values.
			mo.setCode(-1);
			mo.setMessage("参数数据传递错误！");
			return mo;
		}

		// 格式化请求值
		int fieldIndex = getIntValueFromRequest(request, "fieldAlias");
		// list_Id is optional. When it is -1, the template's own list is used.
		int list_Id = getIntValueFromRequest(request, "list_Id");

		// 获取模板Id
		int temp_Id = -1;
		try {
			temp_Id = Integer.parseInt(request.getParameter("temp_Id"), 10);
		} catch (Exception e) {
			mo.setCode(-1);
			mo.setMessage("模板ID错误！");
			return mo;
		}
		// 设置模板
		aTemplate = Tools.getTemplate(temp_Id);
		stateCode = validTemplate(request, aTemplate);
		if (stateCode != 0) {
			// 终止进程
			mo.setCode(-1);
			// Here the state code selects the message, but the returned code is always -1.
			mo.setMessage(ErrorMessage[stateCode]);
			return mo;
		}

		// 获取查询列表ID
		if (list_Id != -1)
			aList = Tools.getQueryListById(list_Id);
		else aList = Tools.getListObject(temp_Id);

		// 验证信息
		validListObject(request, aList, fieldIndex, mo);
		if (mo.getCode() == -1) return mo;

		// 字段对象
		field = aList.get(fieldIndex);

		// 检查列表是否定义
		if (field.length() == 0) {
			// A field with no linked sub-fields gives the delete nothing to match on.
			mo.setCode(-1);
			mo.setMessage(new StringBuffer("查询列表[").append("ID:").append(aList.getId()).append(",引用模板ID：").append(temp_Id).append("]的字段[")
					.append(field.getListItemName()).append("]未定义链接字段").toString());
			return mo;
		}

		// 保存值
		values = storeValues(field, originalValue);

		// 定制数据
		ArrayList list = field.getUrlOpration();
		// Each URL operation becomes one TableObject with action type 2 (delete). Having any
		// operations turns on the transaction.
		TableObject[] tables = new TableObject[list.size()];
		if (list.size() > 0) isNeedTransaction = true;
		for (int i = 0; i < list.size(); i++) {
			// 数据操作
			ListFieldExpression[] exps = (ListFieldExpression[]) list.get(i);

			// 获取数据库表
			String[] tableName = null;

			// 获取表的别名
			String alias = null;
			// A "$" first expression means the delete is keyed by the list field's own sub-fields,
			// using the table alias of its first sub-field. Otherwise the expression's alias is
			// used.
			if (exps[0].getFieldAlias().equals("$"))
				alias = field.get(0).getAlias();
			else alias = exps[0].getAlias();

			// 获取表定义内容
			tableName = ObjectCache.getInstance().getTableByAlias(alias);
			// The cache returns an array whose element 0 is the database table name and element 1
			// is the business name. No entry aborts the delete.
			if (tableName == null) {
				mo.setCode(-1);
				mo.setMessage(new StringBuffer("删除操作定义错误，表别名[").append(alias).append("]对应的数据库表不存在").toString());
				return mo;
			} else {
				tables[i] = TableObject.getInstance();
				tables[i].setAlias(alias);
				tables[i].setActionType(2);// 删除数据
				tables[i].setTableName(tableName[0]);
				tables[i].setBusinessName(tableName[1]);
			}

			// 添加字段表达式
			try {
				// In "$" mode every sub-field sharing the alias becomes a key field, and its value
				// comes from the posted row values.
				if (exps[0].getFieldAlias().equals("$")) {
					for (int j = 0; j < field.length(); j++) {
						if (alias.equals(field.get(j).getAlias())) {
							TableField tField = new TableField();
							tField.setIsSystemField(1);
							tField.setFieldName(field.get(j).getFieldName());
							tField.setFieldType(field.get(j).getFieldType());
							tField.setCnFieldName(new StringBuffer("字段_").append(field.get(j).getFieldName()).toString());
							tField.setFieldValue(getValue(field.get(j).getFieldAlias(), values));
							
							// 添加为系统字段
							tables[i].addSysField(tField);
							// 添加该字段
							tables[i].add2(tField);
						}
					}
				} else {
					for (int j = 0; j < exps.length; j++) {
						TableField tField = new TableField();
						int fieldType = -1;
						tField.setIsSystemField(1);
						tField.setFieldName(exps[j].getFieldName());
						// The right expression type is mapped to a field type: 0 gives 2, 2 gives
						// 1, and 1 copies the type of the matching sub-field. Any other type is
						// rejected.
						if (exps[j].getRightExpType() == 0)
							fieldType = 2;
						else if (exps[j].getRightExpType() == 2)
							fieldType = 1;
						else if (exps[j].getRightExpType() == 1) fieldType = getFieldTypeFromListField(exps[j], field); // 字段
						else fieldType = -1;
						if (fieldType == -1) {
							mo.setCode(-1);
							mo.setMessage(new StringBuffer("定制删除[").append(exps[j].getFieldAlias()).append("]对应的数据类型错误").toString());
							return mo;
						} else {
							tField.setFieldType(fieldType);
						}
						// 设置字段值
						String value = getValue(exps[j].getValue(), values);
						if (value == null) {
							mo.setCode(-1);
							mo.setMessage(new StringBuffer("定制删除[").append(exps[j].getFieldAlias()).append("]获取数据错误").toString());
							return mo;
						} else {
							tField.setFieldValue(value);
						}
						tField.setCnFieldName(new StringBuffer("字段_").append(field.get(j).getFieldName()).toString());
						
						// 添加为系统字段
						tables[i].addSysField(tField);
						// 添加该字段
						tables[i].add2(tField);
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				mo.setCode(-1);
				mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
				return mo;
			}
		}

		// 创建操作对象
		Connection _conn = null;
		try {
			_conn = getConnection(aTemplate);
			// Auto-commit is turned off before the before-action runs, so its work rolls back
			// together with the delete.
			if (isNeedTransaction) _conn.setAutoCommit(false);

			// 添加自定义的事件
			I_TemplateAction beforeAction = null;
			TemplateContext context = null;
			String action1 = aTemplate.getActionClass(1);
			if (action1 != null) {
				// 设置上下文属性
				if (context == null) {
					// The context is built lazily with edit type 2 and no response or application,
					// so actions here cannot rely on those two.
					context = new TemplateContext(request, null, null, _getTemplatePara(aTemplate));
					context.setTables(tables);
					context.getTemplatePara().setEditType(2);
					context.setConn(_conn);
				}

				// 获取事件对象
				beforeAction = Tools.getTemplateAction(request, action1, 1);
				if (beforeAction.execute(context) == -1) {
					// 终止进程
					mo.setCode(-1);
					mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][1]).append("<br>").append(
							StringTools.toHtmlElementValue(beforeAction.getErrorMessage())).toString());
					// 数据回滚
					if (isNeedTransaction) ConnectionManager.rollback(_conn);
					// 返回
					return mo;
				}
			}

			// 只是删除
			UserDataManager udm = UserDataManager.getInstance();
			udm.setConnection(_conn);
			// The delete itself runs through saveUserData, which acts on each table's action type
			// of 2.
			udm.saveUserData(tables, aTemplate, null);

			// 添加自定义的事件
			I_TemplateAction afterAction = null;
			String action2 = aTemplate.getActionClass(2);
			if (action2 != null) {
				// 设置上下文属性
				if (context == null) {
					context = new TemplateContext(request, null, null, _getTemplatePara(aTemplate));
					context.setTables(tables);
					context.getTemplatePara().setEditType(2);
					context.setConn(_conn);
				}

				afterAction = Tools.getTemplateAction(request, action2, 2);
				if (afterAction.execute(context) == -1) {
					// 终止进程
					mo.setCode(-1);
					mo.setMessage(new StringBuffer(LanguageInfo.DATA_ENGINE[messageIndex][1]).append("<br>").append(
							StringTools.toHtmlElementValue(afterAction.getErrorMessage())).toString());
					// 数据回滚
					if (isNeedTransaction) ConnectionManager.rollback(_conn);
					// 返回
					return mo;
				}
			}
			if (isNeedTransaction) _conn.commit();
		} catch (Exception ex) {
			ex.printStackTrace();
			if (isNeedTransaction) ConnectionManager.rollback(_conn);
			mo.setCode(-1);
			mo.setMessage(StringTools.toHtmlElementValue(ex.getMessage()));
		} finally {
			// Auto-commit is restored before the close on every path, including the early returns
			// after a rollback.
			if (isNeedTransaction) ConnectionManager.setAutoCommit(_conn, true);
			ConnectionManager.close(_conn);
		}
		return mo;
	}

	/**
	 * 获取表达式的值
	 * @param exp ListFieldExpression
	 * @param field ListField
	 * @return int
	 */
	private int getFieldTypeFromListField(ListFieldExpression exp, ListField field) {
		// A linear search finds the sub-field whose alias equals the expression's value. -1 means
		// none matched, and deleteLineData reports that as a type error.
		for (int i = 0; i < field.length(); i++) {
			if (field.get(i).getFieldAlias().equals(exp.getValue())) { return field.get(i).getFieldType(); }
		}
		return -1;
	}

	/**
	 * 获取右边表达式的值
	 * @param rightExp String
	 * @param _values String[][]
	 * @return String
	 */
	private String getValue(String rightExp, String[][] _values) {
		String value = null; // 值

		// Resolution depends on the form of the text, checked in this order. Text containing "."
		// is looked up in the values table: "t.id" with [["t.id","5"]] gives "5". A leading "$"
		// gives the rest as a constant: "$abc" gives "abc". An integer gives itself: "42" gives
		// "42". Anything else gives null and is logged. Because of this order, "$a.b" is looked up
		// rather than taken as a constant.
		if (rightExp == null) return value;

		// 判断Rright表达来式
		if (rightExp.indexOf(".") != -1) { // 获取字段值
			for (int i = 0; i < _values.length; i++) {
				if (_values[i][0].equals(rightExp)) {
					value = _values[i][1];
					break;
				}
			}
		} else if (rightExp.startsWith("$")) { // 获取常量
			value = rightExp.substring(1);
		} else if (StringTools.isInteger(rightExp)) { // 获取常数
			value = rightExp;
		}
		if (value == null) System.out.println(new StringBuffer("rightExp:").append(rightExp).toString());
		return value;
	}

	/**
	 * 对请求的值进行预处理
	 * @param field ListField
	 * @param _values String
	 * @return String[][]
	 */
	private String[][] storeValues(ListField field, String _values) {
		// 映射关系
		String[] values = _values.split("@@");
		// The posted values are split on "@@" and paired by position with the sub-field aliases.
		// For example, "5@@x" with aliases t.id and t.name gives [["t.id","5"],["t.name","x"]].
		// The loop stops at field.length() pieces.
		String[][] maps = new String[values.length][2];
		for (int i = 0; i < values.length; i++) {
			if (i >= field.length()) break;
			maps[i][0] = field.get(i).getFieldAlias(); // 设置字段别名
			// Each literal "0x27" sequence is replaced with a single quote. The pattern holds no
			// regex metacharacters, so replaceAll matches the text as written.
			maps[i][1] = values[i].replaceAll("0x27", "\'"); // 解析为原始字符串
		}
		return maps;
	}

	/**
	 * A static helper that lets callers holding a connection from getConnection release it through
	 * ConnectionManager.
	 */
	public static void closeConnection(Connection conn) {
		ConnectionManager.close(conn);
	}
}
