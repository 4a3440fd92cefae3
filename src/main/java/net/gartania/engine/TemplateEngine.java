/*
 * Serves template-driven web pages and related content from a servlet container. It looks up a
 * compiled template by id, checks login and role access, picks a parser by template version, and
 * writes the generated HTML to the response, optionally through a time-based content cache. The
 * static output helpers render version 3.0+ display templates into a writer or stream outside a
 * normal page request, and they close only connections they opened themselves. Other entry points
 * stream blob columns, temporary files and filled PDF forms, save uploaded files, and answer
 * code-list and unique-value lookups. Instance methods are reached through one shared instance,
 * and localized messages are chosen once when the class loads.
 */
package net.gartania.engine;

import com.lowagie.text.pdf.AcroFields;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.PdfStamper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.SocketException;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspWriter;

import net.gartania.engine.cache.ContentCache;
import net.gartania.engine.cache.ContentObject;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_OutputStream;
import net.gartania.engine.common.I_Parser;
import net.gartania.engine.common.I_TemplateAction;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.eo.UniqueFieldBean;
import net.gartania.engine.eo.UpLoadResult;
import net.gartania.engine.manager.AppDataManager;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_CustomConstant;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.LanguageInfo;
import net.sylaria.common.Operator;
import net.sylaria.common.PermissionValid;
import net.sylaria.common.RequestObject;
import net.sylaria.common.exception.TemplateInitException;
import net.sylaria.common.exception.TemplateMessageException;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpFile;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.GUID;
import net.sylaria.util.StringTools;

import java.util.Base64;

/**
 * <p>模板引擎</p>
 */
public class TemplateEngine {

	/**
	 * The values 0, 1 and 2 equal the method cases handled in showBinaryContent: 0 chooses inline
	 * or attachment by content type, 1 shows inline, and 2 forces a download.
	 */
	public static final int    BINARY_DEFAULT     = 0;
	/**
	 * Read once when the class loads. It is used to decode requests, to encode parser output, and
	 * to turn base64-decoded table names back into text.
	 */
	private static String      contnetEncoding = Configuration.getInstance().getContentEncoding();
	/**
	 * The Content-Type header that showTemplate sets, built from the same configured encoding.
	 */
	private static String      contentType     = "text/html; charset=" +  Configuration.getInstance().getContentEncoding();
	public static final int    BINARY_SHOWFILE    = 1;
	public static final int    BINARY_DOWNLOAD    = 2;
	
 	/**
 	 * The only instance is the static templateEngine created when the class loads; getInstance
 	 * hands it out.
 	 */
 	private TemplateEngine(){
 	}
 	
 	public void refresh() {
		
	}
 	
 	public static TemplateEngine getInstance() {
 		return templateEngine;
 	}
 	
	/**
	 * --取得系统使用的连接--
	 * @return
	 * @throws Exception
	 */
	public static Connection getConnection(Template template)throws Exception {
	
		Connection conn=null;
		String confFile=null;
		// A template variable named dbconfig selects a named connection configuration. Without a
		// template, or without that variable, the default connection is used. The caller owns the
		// returned connection and must release it with closeConnection.
		if (template!=null)
			confFile=template.getVariable("dbconfig");
		if (confFile!=null)
			conn=ConnectionManager.getInstance().getConnection(confFile);
		else
			conn=ConnectionManager.getInstance().getConnection();
		return conn;
	}
	/**
	 * --关闭使用的连接--
	 * @param conn
	 */
	public static void closeConnection(Connection conn) {
		// Callers reach this from finally blocks even when no connection was opened, so conn can
		// be null here.
		ConnectionManager.close(conn);
	}
	/**
	 * 取Parser
	 * @param aTemplate
	 * @param editType
	 * @return
	 * @throws Exception
	 */
	public static I_Parser getParser(Template aTemplate,int editType) throws Exception {
		I_Parser parser=null;
		
		// The version picks the parser: [1.0,2.0) uses TemplateParser1, [2.0,3.0) uses
		// TemplateParser2, and 3.0 or more uses OutputParser. Any other version, such as 0.5,
		// falls through to the TemplateParser2 default below. For example, 2.5 gives
		// TemplateParser2 and 3.1 gives OutputParser.
		double version=aTemplate.getVersion();
		if (version>=1.0 && version<2.0)
			parser=new TemplateParser1(aTemplate,editType);
		else if (version>=2.0 && version<3.0)
			parser=new TemplateParser2(aTemplate,editType);
		else if (version>=3.0)
			parser=new OutputParser(aTemplate,editType);
		if (parser==null)
			parser=new TemplateParser2(aTemplate,editType);
		
		return parser;
	}
	/**
	 *--读取提示话语--
	 * @param stateCode
	 * @return
	 */
	public String getErrorMessage(int stateCode) {
		// Code 0 is the success code from validTemplate and gets no text. Codes from 1 to length-1
		// index the localized table, and anything outside that range gives "".
		if (stateCode<ErrorMessage.length && stateCode>0) {
			return ErrorMessage[stateCode];
		}
		return "";
	}
	/**
	 * 验证模板是否合法
	 * @return 0:成功执行，否则返回错误代码    
	 */
	public int validTemplate(HttpServletRequest request,Template aTemplate) {
		// Checks run in a fixed order and stop at the first failure: 1 for a missing template, 4
		// for empty content, 2 for no user_Info in the session, and 3 when the role check fails.
		// The null test comes first so that no method is called on a missing template.
		int stateCode=0;
		Operator opt=null;

		if (aTemplate==null) return 1;	/*---模板不存在---*/
		if (aTemplate.isEmptyContent()) return 4;
		
		if (aTemplate.isNeedLogin()) {	/*--是否需要登陆--*/
			opt=(Operator)request.getSession().getAttribute("user_Info");
			if (opt==null)
				return 2;
		}
		// The session is read again only when the login check above did not already fetch the
		// operator. A role-restricted template therefore also needs a logged-in user.
		if (aTemplate.isAccessByExpression()) { /* --验证角色权限--*/
			if (opt==null)
				opt=(Operator)request.getSession().getAttribute("user_Info");
			if (opt==null) return 2;/*--需要登陆--*/
			
			PermissionValid valid=new PermissionValid(request,null);
			
			if (!valid.isValidAccess(aTemplate.getRoleId()))
				return 3; /*--无访问权限--*/
		}
		
		return stateCode;
	}
	/**
	 * 根据模板ID返回模板
	 * @param temp_Id
	 * @return Template
	 */
	public static Template getTemplate(int temp_Id) {
		 // The id is boxed to key the object cache. Callers treat a null result as a missing
		 // template.
		 return ObjectCache.getInstance().getTemplate(new Integer(temp_Id));
	}
	/**
	 * 取得当前请求的模板
	 * @param request
	 * @return Template
	 */
	public Template getTemplate(HttpServletRequest request) {
	
		int  temp_Id=-1;
	 	 
		try { 
			// A missing or non-numeric temp_Id is swallowed and leaves -1, which is looked up like
			// any other id.
			temp_Id=Integer.parseInt(request.getParameter("temp_Id"),10);
		}catch (Exception ex) {
		}
		return getTemplate(temp_Id);
	}
	/**
	 * 输出模板内容,在输出前必须设置参数
	 * @param temp_Id 模板ID
	 * @param stream  输出流
	 * @param queryString  内容过滤条件
	 * @param parametes    自定义变量
	 * @throws Exception
	 */
	public static void output(int temp_Id,OutputStream stream,String queryString,HashMap parametes) throws Exception {
		
		// This path always opens its own connection when the parser asks for one, and closes it in
		// finally. The template must exist, have content, use access method 'v' and be version 3.0
		// or newer; otherwise an exception with a message is thrown before any parser is built.
		Connection conn=null;
		OutputParser parser=null;
		
		Template template=getTemplate(temp_Id);
		if (template==null) 
			throw new Exception(ErrorMessage[1]);
		if (template.isEmptyContent())
			throw new Exception(ErrorMessage[4]);
		if (template.getAccessMethod()!='v')
			throw new Exception("静态内容输出只能是显示模板");
		if (template.getVersion()<3.0)
			throw new Exception("不支持的输出格式，重新当前编译");
				
		parser=new OutputParser(template,1);
		parser.setParameter(parametes);
		
		if (queryString!=null && !queryString.trim().equals(""))
			parser.setQueryString(queryString);
		try {
			if (parser.isNeedConnection()) {
				conn=getConnection(template);
				parser.setConnection(conn);
			}
			// No servlet context, request or response exists here, so the parser is initialised
			// with nulls. Request data can reach it only through the parameter map.
			parser.init(null,null,null,0);
			parser.showHTML(stream,contnetEncoding,null);
		}catch (Exception ex) {
			throw ex;
		}finally {
			closeConnection(conn);
		}
	}
	
	/**
	 * 返回模板单元输出内容，要求模板版本3.0+
	 * @param url 请求的URL 如：temp_Id=1005&querystring=web_classNo=10106$AND$
	 * @return String[] 头部,头部+body,body+尾部,尾部，头部+尾部
	 * @throws Exception
	 */
	public static String[] outputTemplate(HttpServletRequest request,String url) throws Exception {
		return outputTemplate(request,url,null);
	}
	
	public static String[] outputTemplate(HttpServletRequest request,String url,Connection conn) throws Exception {
		
		int  temp_Id=-1;
		String queryString=null;
		HashMap parameters=new HashMap();
	
		String[][] urlParameters=StringTools.splitUrlParameter(url);
		StringWriter writer=new StringWriter();
		
		// Entries named querystring and temp_Id are consumed as the filter and the template id.
		// Every other named entry becomes a parser parameter, and entries with a null name are
		// skipped. A non-integer temp_Id leaves -1.
		for (int i=0;i<urlParameters.length;i++) {
			if (urlParameters[i][0]==null) continue;

			if (urlParameters[i][0].equals("querystring"))
				queryString=urlParameters[i][1];
			else if (urlParameters[i][0].equals("temp_Id")) {
				if (StringTools.isInteger(urlParameters[i][1]))
					temp_Id=Integer.parseInt(urlParameters[i][1]);
			}else
				parameters.put(urlParameters[i][0],urlParameters[i][1]);
		}
		// The servlet context and request are passed under these reserved keys because output()
		// initialises the parser without them.
		parameters.put("$map_servletcontect",request.getSession().getServletContext());
		parameters.put("$map_servletrequest",request);
		// A StringWriter is a Writer, so this resolves to the Writer overload of output(), which
		// looks up its own connection.
		output(temp_Id,writer,queryString,parameters);
		
		return StringTools.splitHtmlContent(writer.toString());
	}
	
	public static String[] outputTemplate(HttpServletRequest request,int temp_Id) throws Exception {
	       return StringTools.splitHtmlContent(outputTemplate(request,temp_Id,null));
	}
	/**
	 * 指定模板ID和URLDEFINE输出模板内容，要求模板版本3.0+
	 * @param request
	 * @param temp_Id 模板ID
	 * @return
	 * @throws Exception
	 */
	public static String outputTemplate(HttpServletRequest request,int temp_Id,Connection conn) throws Exception {
		
        Writer writer=new StringWriter();
        // The filter comes from the querystring request parameter rather than from a URL string.
        String queryString=request.getParameter("querystring");
        
        boolean   isCreateConn=false;
		Connection _conn=conn;
		OutputParser parser=null;
		
		Template template=getTemplate(temp_Id);
		if (template==null)
			throw new Exception(ErrorMessage[1]);
		if (template.isEmptyContent())
			throw new Exception(ErrorMessage[4]);
		if (template.getAccessMethod()!='v')
			throw new Exception("当前模板内容输出只能是显示模板");
		if (template.getVersion()<3.0)
			throw new Exception("不支持的输出格式，重新编译当前模板");

		parser=new OutputParser(template,1);
		if (queryString!=null && !queryString.trim().equals(""))
			parser.setQueryString(queryString);
		try {
			// A connection is opened only when none was supplied and the parser needs one.
			// isCreateConn makes sure the finally block closes only that connection, never the
			// caller's.
			if (conn==null && parser.isNeedConnection()) {
				_conn=getConnection(template);
				parser.setConnection(_conn);
				isCreateConn=true;
			}
		
			// Unlike output(), this passes the real servlet context and request to the parser.
			parser.init(request.getSession().getServletContext(),request,null,0);
			parser.showHTML(writer,contnetEncoding,null);
		}catch (Exception ex) {
			throw ex;
		}finally {
			if (isCreateConn)
				closeConnection(_conn);
		}
		return writer.toString();
	}
	/**
	 * 输出模板内容,在输出前必须设置参数
	 * @param temp_Id 模板ID
	 * @param writer  输出流
	 * @param queryString  内容过滤条件
	 * @param parametes    自定义变量
	 * @throws Exception
	 */
	public static void output(int temp_Id,Writer writer,String queryString,HashMap parametes) throws Exception {
		
		output(temp_Id,writer,queryString,parametes,null);
	}
	
	public static void output(int temp_Id,Writer writer,String queryString,HashMap parametes,Connection conn) throws Exception {
		
		// Same checks as the stream version, except that a caller's connection may be supplied.
		// isCreateConn records whether the connection was opened here, so it alone is closed.
		Connection _conn=conn;
		OutputParser parser=null;
		boolean   isCreateConn=false;
		
		Template template=getTemplate(temp_Id);
		if (template==null) 
			throw new Exception(ErrorMessage[1]);
		if (template.isEmptyContent())
			throw new Exception(ErrorMessage[4]);
		if (template.getAccessMethod()!='v')
			throw new Exception("静态内容输出只能是显示模板");
		if (template.getVersion()<3.0)
			throw new Exception("不支持的输出格式，重新编译当前模板");
				
		parser=new OutputParser(template,1);
		parser.setParameter(parametes);
		
		if (queryString!=null && !queryString.trim().equals(""))
			parser.setQueryString(queryString);
		try {
			if (_conn==null && parser.isNeedConnection()) {
				_conn=getConnection(template);
				isCreateConn=true;
				parser.setConnection(_conn);
			}
			parser.init(null,null,null,0);
			parser.showHTML(writer,contnetEncoding,null);
		}catch (Exception ex) {
			throw ex;
		}finally {
			if (isCreateConn)
				closeConnection(_conn);
		}
	}

		
	/**
	 * 返回组件输出结果
	 * @param template   模板
	 * @param request    请求
	 * @param name       业务单元名称
	 * @return 输出内容
	 */
	public String outputComponent(Template template,HttpServletRequest request,String name) {
		return outputComponent(template,request,name,null);
	}
	/**
	 * 初始化模板
	 * @param template
	 * @param request
	 * @param conn
	 * @throws TemplateMessageException
	 */
	
	public static void initTemplate(HttpServletRequest request,Template template,Connection conn) throws Exception{
		/*----得到数据存储对象及其他参数----*/
		I_TemplatePara tempPara=Tools.getTemplatePara(template,false);
		// Prepares a request for later component rendering. Edit type 1 is forced, and the
		// parameters are stored under __I_TemplatePara__, where outputComponent looks for them
		// before building its own.
		tempPara.setEditType(1);
	
		request.setAttribute("__I_TemplatePara__",tempPara);
		String limitCondition=null;
		
		TemplateContext context=new TemplateContext(request,null,null,tempPara);
		context.setTemplate(template);

		// A per-template encoding variable overrides the configured default.
		String encoding=template.getVariable("encoding");
		if (encoding==null)
			encoding=contnetEncoding;
		
		context.setEncoding(encoding);
		tempPara.setTemplateContext(context);
		
		try {
			I_ValuesObject values=null;
			if (request!=null) {
				values=new RequestObject(request);
				context.put("request",values);
			}
	
			// A failure while computing the limit condition is printed and ignored, so no limit is
			// applied in that case.
			limitCondition=Tools.getLimitCondition(template,values,false,template.getTemp_Id());
			
		}catch (Exception ex) {
			ex.printStackTrace();
		}

		if (limitCondition!=null)
			tempPara.setLimitCondition(limitCondition);
		
		context.setConn(conn);
		
		/*----执行开始动作----*/
		I_TemplateAction enterAction=null;
		
		// The enter action runs before any data is read, so it can reject the request before
		// queries are made. Its class is loaded by name and instantiated through its no-argument
		// constructor on every call.
		if (template.getEnterAction()!=null) {
		
			enterAction=(I_TemplateAction)Class.forName(template.getEnterAction()).newInstance();
			int state=enterAction.execute(context);

			// A state of -1 aborts only when the action also supplies a message. A -1 without a
			// message lets processing continue.
			if (state==-1 && enterAction.getErrorMessage()!=null) {
				throw new Exception(enterAction.getErrorMessage());
			}
		}
		/*----得到对应数据库里面的值----*/
		HashMap result=new HashMap();
		// Stored data is fetched only when a retrieval rule is defined. Otherwise the result
		// starts empty and holds only the form and session values added next.
		if (!tempPara.getDataRetrRule().equals("")) {
			UserDataManager um=UserDataManager.getInstance();
			um.setConnection(conn);
			result = um.getResult(tempPara);
		}
		/*----得到自定义表达式的值----*/
		if (request!=null) {
			// Form and session values are merged into the same result map, keyed by field alias
			// with dots replaced by underscores.
			getXmlNotFromField(template,new RequestObject(request),result,tempPara.getEditType());
		}
	
		// Action type 3 runs before display. It gets its own context that is given the result map,
		// and a return value of -1 raises a TemplateMessageException carrying the action's
		// message.
		String actionClass=template.getActionClass(3);
		if (actionClass!=null) { // 显示前动作
			I_TemplateAction beforeShowAction=Tools.getTemplateAction(request,actionClass,3);
			TemplateContext _context=new TemplateContext(request,null,null,tempPara);
			_context.setConn(conn);
			_context.setTemplate(template);
			_context.setContextMap(result);
			
			if (beforeShowAction.execute(_context)==-1)
				throw new TemplateMessageException(beforeShowAction.getErrorMessage());
		}
		
		// The values are copied into the main context only when something was found.
		if (result.size()>0)
			context.putMap(result);
	}
	/**
	 * 返回组件输出结果
	 * @param template   模板
	 * @param request    请求
	 * @param name       业务单元名称
	 * @param conn       数据库连接
	 * @return 输出内容
	 */
	public String outputComponent(Template template,HttpServletRequest request,String name,Connection conn) {
		
		Vector marks=null;
		ComponentData cd=null;
		CustomMark cm=null;
		Connection _conn=conn;
		boolean   isCreateConn=false;
		
		// The parameters stored by initTemplate are reused when present, so component rendering
		// sees the same limit condition and context. Otherwise fresh ones are built.
		I_TemplatePara tempPara=(I_TemplatePara)request.getAttribute("__I_TemplatePara__");
		if (tempPara==null)
			tempPara=Tools.getTemplatePara(template,false);
		try {
			template.getExecuteNode(tempPara.getEditType());
		}catch (Exception ex) { 
		}
		// A template without custom marks for this edit type returns "" before any connection is
		// opened.
		if (!template.isHaveCustomMark(tempPara.getEditType())) {
			return "";
		}
		marks=template.getCustomMark(tempPara.getEditType());
		
		try {
			// When no connection is supplied, one is opened even if no component turns out to
			// match. It is closed in finally because isCreateConn is set.
			if (_conn==null) {
				_conn=getConnection(template);
				isCreateConn=true;
			}
			
			if (marks!=null) {
				for (int i=0;i<marks.size();i++) {
					cm=(CustomMark)marks.get(i);
					if (cm==null)
						continue;
					// Only component-type marks are considered. Each mark name is resolved to
					// component data, and the match is made against that data's name, not the mark
					// name. The first match is rendered and returned.
					if (cm.getType()==I_CustomConstant.CUSTOM_TYPE_COMPONENT) {
						
						cd=template.getComponent(cm.getName());
						// The message names the requested component. The catch below returns it as
						// text instead of throwing it.
						if (cd==null)
							throw new Exception("部件名称["+name+"]对应的部件不存在");

						if (cd.getName().equals(name)) {
							return doWithComponent(tempPara,cd,cm,request,_conn);
						}
					}
				}
			}
			
			// When nothing matches, the not-found text is returned as if it were output.
			return "部件名称["+name+"]对应的部件不存在";
			
		}catch (Exception ex) {
			// Any exception is printed, and its message becomes the returned component output.
			ex.printStackTrace();
			return ex.getMessage();
		}finally {
			if (isCreateConn)
				closeConnection(_conn);
		}
	}

	private String doWithComponent(I_TemplatePara tempPara,ComponentData cd,CustomMark cm,
							       HttpServletRequest request,Connection conn) throws Exception{
							    	   
		I_Component currComponent=null;
		String content=null;
	
		// The template's encoding variable, or the configured default, is used to turn byte output
		// into text.
		String encoding=tempPara.getTemplate().getVariable("encoding");
		if (encoding==null)
			encoding=contnetEncoding;
			
	   //---开始读取业务单元数据---
		if (cd.getClassName()!=null) {
			// Edit type 1 is set on the parameters object the caller passed in, so the change is
			// visible after this call. When no class name is given, content stays null and null is
			// returned.
			tempPara.setEditType(1);
			// The component class is created by reflection with its no-argument constructor. The
			// mark name and the display name from the component data are both handed to it.
			currComponent=(I_Component)Class.forName(cd.getClassName().trim()).newInstance();
			currComponent.setTemplatePara(tempPara,null);
			currComponent.setName(cm.getName());
			currComponent.setCnName(cd.getName());
			currComponent.setConnection(conn);
							
		   	// Attributes are applied only when defined. The second argument is the inverse of the
		   	// debug flag.
		   	if (cd.getAttr()!=null)
		   		currComponent.setAttribute(cd.getAttr(),!Configuration.getInstance().isDebug());
		   	
		  	try {
		  	
		  		// Stream components return bytes, which must be decoded with the template encoding
		  		// to give a String. Other components return their view text directly.
		  		if (currComponent instanceof I_OutputStream) { //如果是流输出
		   			byte[] outContent=((I_OutputStream)currComponent).getStream(request.getSession().getServletContext(),request,null);
		   			content=new String(outContent,encoding);	//必须转化写出
		     	}else
		    			content=currComponent.doView(request.getSession().getServletContext(),request,null);
		   			   			   			
		  	}catch (Exception exp) {
		  		
		  		// A rendering failure becomes a red HTML fragment built from the localized prefix,
		  		// the component name in bold, the localized suffix and the exception message. One
		  		// broken component therefore does not fail the page. Errors while creating the
		  		// component are not caught here and go to outputComponent.
		  		content="<font color=\"red\">" +LanguageInfo.TEMPLATE_ENGINE[messageIndex][0]+"[<b>"+cd.getName()+"</b>]"+LanguageInfo.TEMPLATE_ENGINE[messageIndex][1]+exp.getMessage()+"</font>";
		  		exp.printStackTrace();
		  	}
		}
		return content;
	}
	
	public void showTemplate(ServletContext application,HttpServletRequest request,HttpServletResponse response) {	
		showTemplate(application,request,response,contnetEncoding);
	}
	
	/**显示模板内容
	 * @param application
	 * @param request
	 * @param response
	 */
	
	public void showTemplate(ServletContext application,HttpServletRequest request,HttpServletResponse response,String outPutEncoding) {	

	    // The servlet API applies the request encoding only if it is set before parameters are
	    // read, so this must precede the getParameter calls below. Failures are ignored.
	    try{request.setCharacterEncoding(contnetEncoding);response.setContentType(contentType);}catch (Exception ex) {}
	 
		Connection     conn=null;
		I_Parser       parser=null;
		Template       template=null;
		String         strEditType=null;
		String         queryString=null;
		int            editType=0;
		int            stateCode=0;/* --访问模板是否成功  1：模板不存在，2：没有登陆 ，3：没有权限访问--*/
		PrintWriter    out=null;
		ServletOutputStream stream=null;

		/*--根据模板的缓存时间决定是否启用缓存--*/	
		boolean isCacheMode=false;
		
		strEditType=request.getParameter("edittype");
		queryString=request.getParameter("querystring");
	
		template=getTemplate(request);
	
		// Validation runs before the try. A non-zero code is turned into a forward to message.jsp
		// in the else branch at the end.
		stateCode= validTemplate(request,template);
	
		try { 
			// This runs inside the try, so anything it throws goes through the catch blocks below.
			Tools.checkUrlQueryString(request);
		
			if ( stateCode == 0 ) {
				/*--缓存时间为-1时禁止客户端缓存--*/ 
				if (template.getCacheTime()==-1) {
					response.setHeader("Pragma", "no-cache");
					response.setHeader("Expires", "0");
					response.setHeader("CacheControl", "max-age=0");
					response.setHeader("Cache-Control","no-store");
				}
				/*--当缓存时长有效时启用缓存--*/
				if (!Configuration.getInstance().isDebug()&&template.getCacheTime() >= minimumTime && template.getAccessMethod()!='q') {
					isCacheMode=true;
				}
										
				if (strEditType!=null) {
					// A non-numeric edittype is ignored and leaves edit type 0.
					try {editType=Integer.parseInt(strEditType);}catch (Exception ex) { }
				}else{
					editType=0;
				}
				parser=getParser(template,editType);
				
				if (queryString!=null && !queryString.trim().equals(""))
					parser.setQueryString(queryString);
				
				if (template.getAccessMethod() != 'q') {
					if (isCacheMode) {
						ContentCache cc=ContentCache.getInstance(2);
						ContentObject content=cc.getContent(request,application,template.getCacheTime());

						// A cached entry is stale when its stored time plus the cache time is
						// earlier than now. With an entry stored at time T and a cache time of
						// 60000, a request at T+70000 regenerates the page, while one at T+30000
						// is served from the cache.
						if (content==null || content.getCacheTime()+template.getCacheTime()<System.currentTimeMillis()) {
						//--当前时间超过缓存有效期则刷新缓存 否则直接输出缓存内容--
							synchronized (template) {
								if ((content=cc.getContent(request,application,template.getCacheTime()))!=null
										 && content.getCacheTime()+template.getCacheTime()>=System.currentTimeMillis()) {
									//双重判断及输出
									cc.showContent(request,response,content);	    						
    							}else{ 						  						
				     				//生成内容并写入缓存后输出
								 if  (parser.isNeedConnection()) {
       						         conn=getConnection(template);
						       	     parser.setConnection(conn);
								 }
                                 parser.init(application,request,response,0);							
								 // The generated HTML is stored and then written through the
								 // writer. The cached path always produces text, whatever the
								 // parser's output type.
								 String tempContent = parser.generateHTML(request.getContextPath());								
							     cc.setContent(request,application,tempContent);
							    
							    out=response.getWriter();
						        out.println(tempContent);
							  	    
							    if (template.isNewLoaded())
							       template.setNewLoaded(false);
							      
							    closeConnection(conn);
							}	
							}
							
						}else{
							cc.showContent(request,response,content);	    						
    					}
						
					}else{
						// Without caching, output type 0 writes the generated HTML through the
						// writer and output type 1 streams through showHTML in the requested
						// encoding. Other types write nothing.
						if  (parser.isNeedConnection()) {
       						conn=getConnection(template);
						    parser.setConnection(conn);
						}

						parser.init(application,request,response,0);							
						if (parser.getOutputType()==0){
					        out=response.getWriter();
							out.println(parser.generateHTML(request.getContextPath()));
					       							
						}else if (parser.getOutputType()==1) {
							stream=response.getOutputStream();
	    					parser.showHTML(stream,outPutEncoding,request.getContextPath());
						}
					}
				}else if (template.getAccessMethod() == 'q'){
					
					// For query templates, state 1 renders like an uncached page. States 2 and 4
					// forward to systemquery.jsp with query_type set, and state 128 forwards to a
					// URL stored in the template.
					if(template.getQueryState()==1){
						if  (parser.isNeedConnection()) {
							conn=getConnection(template);
							parser.setConnection(conn);
						}

						parser.init(application,request,response,0);	
						
						if (parser.getOutputType()==0){
							out=response.getWriter();
							out.println(parser.generateHTML(request.getContextPath()));
						}else if (parser.getOutputType()==1) {
							stream=response.getOutputStream();
							parser.showHTML(stream,outPutEncoding,request.getContextPath());
						}
					}else if(template.getQueryState()==2){
						// The request's own query string is carried to the forwarded page; it gets
						// a leading "?" only when it is not blank.
						RequestDispatcher rd=null;
						String addQueryString=Tools.getQueryString(request);
						if(!StringTools.isBlankStr(addQueryString)){
							addQueryString="?"+addQueryString;
						}else{
							addQueryString="";
						}
						request.setAttribute("query_type", new Integer(2));
						rd=request.getRequestDispatcher("systemquery.jsp"+addQueryString);
						rd.forward(request,response);
									
					}else if(template.getQueryState()==4){
						RequestDispatcher rd=null;
						String addQueryString=Tools.getQueryString(request);
						if(!StringTools.isBlankStr(addQueryString)){
							addQueryString="?"+addQueryString;
						}else{
							addQueryString="";
						}
						request.setAttribute("query_type", new Integer(4));
						rd=request.getRequestDispatcher("systemquery.jsp"+addQueryString);
						rd.forward(request,response);
						
					}else if(template.getQueryState()==128){
						RequestDispatcher rd=null;
						String addQueryString=Tools.getQueryString(request);
						// The target URL is the template's binary content, decoded with the
						// platform's default charset. Extra query text is appended after "&", with
						// tkId= renamed to toolkit_id=, so tkId=5 becomes &toolkit_id=5.
						String url=new String(template.getBinaryContent());
						if(!StringTools.isBlankStr(addQueryString)){
							url+="&"+addQueryString.replaceAll("tkId=","toolkit_id=");
						}
						request.setAttribute("query_type", new Integer(128));
				
						rd=request.getRequestDispatcher(url);
						rd.forward(request,response);
					}
				}
				// The newly-loaded flag is cleared only after a request for the template has been
				// served.
				if (template.isNewLoaded())
					template.setNewLoaded(false);
			}else {
				request.setAttribute("message",getErrorMessage(stateCode));
				RequestDispatcher rd=request.getRequestDispatcher("message.jsp");
				rd.forward(request,response);
			} 

		}catch (TemplateMessageException tme) {
			// reset discards any buffered output before forwarding, so the message page is not
			// mixed with partial template output. A failure to forward is ignored.
			response.reset();
			request.setAttribute("message",tme.getMessage());
	
			try { 
				RequestDispatcher rd=request.getRequestDispatcher("message.jsp");
				rd.forward(request,response);
			}catch (Exception ex){
	
			}	
		}catch (TemplateInitException tex) { // 返回提示页面
			// An init failure is handled like a message exception, except that its stack trace is
			// printed first.
			tex.printStackTrace(); // 打印异常日志				
			response.reset();
			request.setAttribute("message",tex.getMessage());
	
			try { 
				RequestDispatcher rd=request.getRequestDispatcher("message.jsp");
				rd.forward(request,response);
			}catch (Exception ex){
	
			}	
		}catch (Exception ex) {
			/*--防止由于客户端已经断开连接而无法解析httprequest--*/
			if (!ex.getClass().getName().endsWith("ClientAbortException")) {
				ex.printStackTrace();
				// A response cannot use both getOutputStream and getWriter. The error HTML
				// therefore goes to the stream if one was already opened, and otherwise to the
				// writer.
				if (stream!=null) {//优先在流里面输出
					try {
						stream.print(ex.getMessage());
						stream.println("<html><center>");
						stream.println("<br>"+LanguageInfo.TEMPLATE_ENGINE[messageIndex][1]+"<br>");
						stream.println(ex.getMessage());
						stream.println("</center></html>");
					}catch (Exception ex1) {
						ex1.printStackTrace();
					}
				}else {
					try {
						if (out==null)
							out=response.getWriter();
						out.println("<html><center>");
						out.println("<br>"+LanguageInfo.TEMPLATE_ENGINE[messageIndex][1]+"<br>");
						out.println(ex.getMessage());
						out.println("</center></html>");
					}catch (Exception ex1) {
					}
				}
			}
		}finally {
			// Only a stream opened here is flushed and closed; the writer is left to the
			// container. The connection is released on every path.
			try {
				if (stream!=null) {
					stream.flush();
					stream.close();
				}
			}catch (Exception ex) {
				
			}
			closeConnection(conn);
		}
	}
	/**
	 * 向客户端输出二进制内容
	 * @param application
	 * @param request
	 * @param response
	 */
	public void showBinaryContent(ServletContext application,HttpServletRequest request,HttpServletResponse response) {
		showBinaryContent(application,request,response,true,0);
	}
	
	/**
	 * 向客户端输出二进制内容
	 * @param application
	 * @param request
	 * @param response
	 * @param isIncContentType 输出流是否包含 _ext 字段
	 * @param method
	 */
	public void showBinaryContent(ServletContext application,HttpServletRequest request,HttpServletResponse response,boolean isIncContentType,int method) {
		ObjectCache   cache=ObjectCache.getInstance();

		Connection conn=null;
		ResultSet  rs=null;
		PreparedStatement  smt=null;
		Vector params=new Vector();

		String fieldAlias=request.getParameter("fieldalias");
		String queryString=request.getParameter("querystring");
		String tableName=null;
		// The alias is the part of fieldalias before the first dot. It names the table in the
		// generated SQL and is the prefix a condition must carry to be used.
		String alias=fieldAlias==null ? null : fieldAlias.substring(0,fieldAlias.indexOf("."));
		String[] arrCondition=null;
		StringBuffer sqlBuf=new StringBuffer();

		// fieldalias must look like identifier.identifier, and a querystring must be present.
		// Otherwise nothing is written to the response.
		if (fieldAlias==null || queryString==null || !isColumnRef(fieldAlias)) // 参数为空或不合法 直接返回
			return;

		// The real table name comes from the cache's alias mapping, not from the request.
		tableName = cache.getTableNameByAlias(fieldAlias.substring(0,fieldAlias.indexOf(".")));

		if (tableName == null) {//找不到对应的表格
			return;
		}

		// Conditions are separated by "@@". Only those starting with the alias and a dot are used.
		// For fieldalias d.photo and querystring d.id='7'@@x.k=1, the SQL becomes select
		// d.photo,d.photo_ext from <table> d where d.id=? with the parameter 7; x.k=1 is ignored.
		arrCondition=queryString.split("@@"); // 切割查询条件
		sqlBuf.append("select ").append(fieldAlias); // select 表别名.字段名
		if (isIncContentType) //同时取出类型字段
			sqlBuf.append(",").append(fieldAlias).append("_ext");
		sqlBuf.append(" from ").append(tableName).append(" ").append(alias).append(" where ");

		for (int x=0;x<arrCondition.length;x++) {
			if (arrCondition[x].startsWith(alias+"."))//条件是否是本表中的字段条件
			{
				// A condition ending in "?" or "=" has no value, and the whole request is
				// abandoned.
				if (arrCondition[x].endsWith("?") || arrCondition[x].endsWith("=")) {//指定字段等式右侧为空则直接返回
					return;
				}

				int eq=arrCondition[x].indexOf('=');
				String column=eq==-1 ? null : arrCondition[x].substring(0,eq).trim();
				// The left side of "=" must also look like identifier.identifier. A condition with
				// no "=" gives a null column and also aborts.
				if (!isColumnRef(column))
					return;
				String value=arrCondition[x].substring(eq+1).trim();
				// A value wrapped in single quotes loses them, and doubled quotes are undone. For
				// example, 'O''Brien' becomes O'Brien. The value is then bound as a string
				// parameter.
				if (value.length()>=2 && value.startsWith("'") && value.endsWith("'"))
					value=value.substring(1,value.length()-1).replace("''","'");

				if (params.size()>0)
					sqlBuf.append(" and ");
				sqlBuf.append(column).append("=?");
				params.add(value);
			}
		}

		// Without a condition on this table, the statement would end in a bare where, so no query
		// is run.
		if (params.size()==0) // 没有本表条件 直接返回
			return;

		try {
			// The default connection is always used here, not a template-specific one.
			conn = ConnectionManager.getInstance().getConnection();
			smt=conn.prepareStatement(sqlBuf.toString());
			for (int p=0;p<params.size();p++)
				smt.setString(p+1,(String)params.get(p));

			byte[] bt=new byte[10000];
			int readLength=0;
			rs=smt.executeQuery();

			if (rs.next()) {

			    // The _ext column holds the content type, then CR LF, then the file name. For
			    // image/png\r\nphoto.png, the type is image/png and the name is photo.png. When
			    // there is no CR LF, or the column is null or blank, no headers are set at all.
			    if (isIncContentType) {
					int pos=-1;
					String contentType=rs.getString(2);
					String fileName=null;

					if (!rs.wasNull() && !contentType.trim().equals("")) {

						pos=contentType.indexOf("\r\n");

						if (pos != -1) {
							fileName=contentType.substring(pos+2);
							if (fileName == null || fileName.trim().length()==0)
								fileName="temp1";
							contentType=contentType.substring(0,pos);
							fileName=StringTools.u2a(fileName);

							// Method 0 shows images inline and sends everything else as an
							// attachment. Method 1 is always inline and method 2 is always an
							// attachment. Any other value sets no disposition header, though the
							// content type is still set.
							switch (method) {
								case 0: {
										if (!contentType.startsWith("image"))
											response.addHeader("content-disposition","attachment; filename=\"" +fileName+"\"");
										else
											response.addHeader("content-disposition","filename=\"" +fileName+"\"");
									}
									break;
								case 1: {
									response.addHeader("content-disposition","filename=\"" +fileName+"\"");
								}
								break;
								case 2: {
									response.addHeader("content-disposition","attachment; filename=\"" +fileName+"\"");
								}
								break;
							}

							response.setContentType(contentType);
						}
					}
				}else
					response.setContentType("application/octet-stream");

				ServletOutputStream stream=response.getOutputStream();

				// The blob is copied in 10000-byte chunks until read returns -1. A null blob
				// writes an empty body.
				Blob blob=rs.getBlob(1);
				if (blob!=null) {
					InputStream in=blob.getBinaryStream();

					while (readLength!=-1) {
						if ((readLength=in.read(bt))!=-1)
							stream.write(bt,0,readLength);
					}

					in.close();
				}

				stream.close();
			}

		}catch (Exception ex) {
			// A client abort returns quietly. The finally block still closes the result set,
			// statement and connection.
			if (ex.getClass().getName().endsWith("ClientAbortException")) //如果是流被中止直接返回
				return;
			ex.printStackTrace();
		}finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			ConnectionManager.close(conn);
		}
	}

	private static boolean isColumnRef(String s) {
		// Requires exactly one dot, with each side starting with a Unicode letter or underscore
		// and continuing with letters, digits or underscores. t1.photo passes; photo and a.b.c
		// fail.
		return s!=null && s.matches("[\\p{L}_][\\p{L}\\p{N}_]*\\.[\\p{L}_][\\p{L}\\p{N}_]*");
	}

	public void showBlobContent(ServletContext application,HttpServletRequest request,HttpServletResponse response) {

		AppDataManager adm=null;
		Connection     conn=null;
		ResultSet      rs=null;
		String         id=request.getParameter("id");
		String         tId=request.getParameter("tid");
		String         seqId=request.getParameter("seq");
		String         tableName=request.getParameter("tab");
		
		// id, tid and seq must all be integers, or nothing is written.
		if (!StringTools.isInteger(id) || !StringTools.isInteger(tId) || !StringTools.isInteger(seqId)) {
			return;
		}
		
		try {
			// The optional tab parameter is MIME base64, so line breaks inside it are tolerated.
			// It is decoded as text in the content encoding and replaces the manager's table name.
			if (tableName!=null)
				tableName=new String(Base64.getMimeDecoder().decode(tableName),contnetEncoding);
			adm=AppDataManager.getInstance();
			
			conn=ConnectionManager.getInstance().getConnection();
			adm.setConnection(conn);
			
			if (tableName!=null)
				adm.setTableName(tableName);
				
			byte[] bt=new byte[10000];
			int readLength=0;
			rs=adm.getBlobContent(id,tId,seqId);
		
			// The row supplies the ContentType, FileName and Content columns. Headers are set only
			// when the content type is not blank, and then the file is always sent as an
			// attachment, named temp1 when no name is stored.
			if (rs.next()) {
				String contentType=rs.getString("ContentType");
				String fileName=rs.getString("FileName");
		
				if (!StringTools.isBlankStr(contentType)) {
					if (fileName == null || fileName.trim().length()==0)
						fileName="temp1";
					fileName=StringTools.u2a(fileName);
					response.setContentType(contentType);
					response.addHeader("Content-Disposition","attachment; filename=\""+fileName+"\"");
				}
			
				ServletOutputStream stream=response.getOutputStream();
			
				Blob blob=rs.getBlob("Content");
			
				if (blob!=null) {
					InputStream in=blob.getBinaryStream();
			
					while (readLength!=-1) {
						if ((readLength=in.read(bt))!=-1)
							stream.write(bt,0,readLength);
					}
			
					in.close();
				}
				stream.close();
			}
		}catch (SocketException ex) {
		
		}catch (IllegalStateException ex) {
		
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(conn);
		}
	}
	
	/**
	 * 显示对应的文件内容到客户端
	 * @param application
	 * @param request
	 * @param response
	 */
	public void showFileContent(ServletContext application,HttpServletRequest request,HttpServletResponse response) 
	{
		String dir=Configuration.getInstance().getAppUrl();
		String fileName=request.getParameter("fn");
		String contentType="image/*";
		File tempFile=null;

		// A blank name, or one containing a slash or backslash, is refused, so the file is always
		// taken from the temp directory itself.
		if (StringTools.isBlankStr(fileName) || fileName.indexOf('/')!=-1 || fileName.indexOf('\\')!=-1)
			return;
			
		// getRealPath can return null, for example when the application is not unpacked on disk.
		// In that case nothing is sent.
		dir=application.getRealPath(dir);

		if (dir==null)
			return;

		if (!dir.endsWith(File.separator))
			dir+=File.separator;

		// Files are looked up as <real app dir>/temp/_<fn>.
		tempFile = new File(dir+"temp"+File.separator+"_"+fileName);
		
		if (!tempFile.exists())
		{
			return;
		}

		try {
			byte[] bt=new byte[393216];
			int readLength=0;
			response.setContentType(contentType);

			ServletOutputStream stream=response.getOutputStream();


			InputStream in = new FileInputStream(dir+"temp"+File.separator+"_"+fileName);

			while (readLength!=-1) {
				if ((readLength=in.read(bt))!=-1)
					stream.write(bt,0,readLength);
			}

			in.close();

			stream.flush();
			stream.close();
		}catch (SocketException ex) {

		}catch (IllegalStateException ex) {

		}catch (Exception ex) {
			ex.printStackTrace();
		}
		finally
		{
			// The file is deleted after the attempt whether or not sending succeeded, so each
			// temporary file is served at most once.
			if (tempFile.exists())
			{
				tempFile.delete();
			}
		}
	}
	
	/**
	 * 上传文件
	 * @param	application
	 * @param	request
	 * @param	response
	 * @return	upLoadResult
	 */
	public UpLoadResult uploadFile(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception {
		FileUpLoad ful=new FileUpLoad(request);
		UpRequest  upRequest=null;
		UpLoadResult ur=null;
	 	
		FileOutputStream file=null;
		String saveUrl=null;
		String dir=null;
		StringBuffer addFileList=new StringBuffer();
		String callWin=null;
		Operator user=null;
		HttpSession session = request.getSession();
		
		int addedCount=0;
		int remainCount=-1;
	
		upRequest=ful.getRequest();
	
		// remainCount limits how many files are saved. -1, a missing value, or any value below -1
		// means no limit. With remainCount 2 and three non-empty files, only the first two are
		// saved.
		try {remainCount=Integer.parseInt(upRequest.getParameter("remainCount"),10);}catch (Exception ex){}
		
	   	if (session!=null)
			user=(Operator) session.getAttribute("user_Info");

		// With no uploaded files, null is returned rather than a result object.
		if (ful.fileCount()==0)
			return null;
				
		ur=new UpLoadResult();
			
		if (remainCount < -1)
			remainCount = -1;
			
		saveUrl = upRequest.getParameter("upFileURLdefine");
		callWin = upRequest.getParameter("clallwin");
		ur.setCallWindow(callWin);	
		ur.setComponentName(upRequest.getParameter("componentName"));
		
		// The target directory is the real path of the upFileURLdefine parameter. If it does not
		// exist, code -1 is returned and nothing is written.
		dir=application.getRealPath(saveUrl);

		if(!new java.io.File(dir).exists()) {
			ur.setCode(-1);
			ur.setMessage("上载目录不存在");
			return ur;
		}
		
		if (!dir.endsWith(java.io.File.separator))
			dir+=java.io.File.separator;
			
		try{
			for (int i=0;i<ful.fileCount();i++) {

				UpFile uf=ful.getFiles().getUpFile(i);

				String fileName = null;
			
				byte[] bts=uf.getBytes();

				// The limit is checked before empty files are skipped. Empty files do not count
				// toward addedCount.
				if (remainCount != -1) {
					if (addedCount >= remainCount)
						break;
				}
				if(bts==null|| bts.length==0)
					continue;//空文件
				// Each file gets a fresh GUID name plus its original extension, so the client's
				// file name never reaches the disk path.
				fileName = new GUID().toString();
						
				// Rejecting a server-page type throws out of the loop, so the result gets code -1
				// and that message. Files saved earlier in the loop stay on disk.
				if(uf.isServerPage()){//jsp等服务器端页面文件
					throw new Exception("上载了非法类型的文件");
				}

				if (!StringTools.isBlankStr(uf.getFileExtName()))
					fileName += "."+ uf.getFileExtName();
						
				// The file on disk is named smartcms_ followed by the GUID name.
				file=new FileOutputStream(dir+"smartcms"+"_"+fileName);
						
				file.write(bts);
						
				file.close();
			
				// Entries are separated by the literal characters backslash r backslash n twice,
				// not by real line breaks. Inside an entry, the original name and the URL part are
				// separated by the literal backslash r backslash n once.
				if (addFileList.length()>0)
					addFileList.append("\\r\\n\\r\\n");//以转义的两个换行分隔各文件
			
				// Each entry is: original name, then the save URL joined with a single "/" to the
				// GUID name, then the byte size, content type, and user id or Anonymous, all
				// separated by commas.
				addFileList.append(uf.getFileName()+"\\r\\n");
				addFileList.append(saveUrl+ (saveUrl.endsWith("/") ? "" : "/") + fileName);

				if (uf.getBytes()!=null)
					addFileList.append(","+uf.getBytes().length);
				else
					addFileList.append(","+-1);
				addFileList.append(","+StringTools.ifNull(uf.getContentType()));
				if (user!=null) {
					addFileList.append(","+user.getUserId());
				}else{
					addFileList.append(","+"Anonymous");
				}
		
	    		addedCount ++;
					
	    	}
	    
	
			ur.setFileList(addFileList.toString());
	    	  
	   		if (addFileList.length()!=0) {
				ur.setMessage("文件上载成功");
	   		}else{
				ur.setMessage("上载文件为空");
			}
		}catch(Exception ex){			
	    	  // Any failure while writing sets code -1 and the exception message on the result.
	    	  // The method then returns normally instead of throwing.
	    	  ur.setCode(-1);
	    	  ur.setMessage(ex.getMessage());	
	    	  ex.printStackTrace(); 	
		}
		return ur;
	}
	/**
	 * 显示PDF文件内容
	 * @param request
	 * @param response
	 */
	public void showPdfFile(ServletContext application,HttpServletRequest request,HttpServletResponse response)
	throws Exception {
			
		Connection     conn=null;
		HashMap        result=null;
		I_TemplatePara para = null;
   		Template       template=null;
	    	
		String         queryString=request.getParameter("querystring");
		int            stateCode=0;
	    	
		UserDataManager udm=null;
		/* pdf 模板所在目录的全路径 */
		String pdfFile=null;
			
		template=getTemplate(request);
		stateCode=validTemplate(request,template);

		try { 
			if (stateCode == 0) {
				// The PDF form sits in a template folder under the real path of the request URI's
				// directory, named after the template id. For a URI ending in /x/show, the file is
				// <real path of /x>/template/<temp_Id>.pdf.
				String pdfFileUrl = request.getRequestURI();
				int pos = pdfFileUrl.lastIndexOf("/");
				pdfFile=application.getRealPath(pdfFileUrl.substring(0,pos));
				
				if (!pdfFile.endsWith(File.separator))
					pdfFile=pdfFile+File.separator;
				pdfFile=pdfFile+"template"+File.separator+template.getTemp_Id()+".pdf";
					
				File pdf=new File(pdfFile);
				if (pdf.exists()) {
					// The values are gathered the same way initTemplate gathers them: edit type 1
					// and the request's querystring, then the form and session values merged in.
					para=Tools.getTemplatePara(template,false);
					para.setEditType(1);
					para.setQueryString(queryString);
					conn=getConnection(template);
					
					udm=UserDataManager.getInstance();
					udm.setConnection(conn);
					
					result=udm.getResult(para);
					getXmlNotFromField(template,new RequestObject(request),result,1);
					response.setContentType("application/pdf");
					response.addHeader("Content-Disposition","attachment; filename=\"" +StringTools.u2a(template.getTemplateName())+"\"");
					
					ServletOutputStream out=response.getOutputStream();

					// STSongStd-Light with UniGB-UCS2-H is a CJK font that is referenced but not
					// embedded, so the Chinese text in the filled fields uses the viewer's font.
					BaseFont font = BaseFont.createFont("STSongStd-Light","UniGB-UCS2-H",
							              BaseFont.NOT_EMBEDDED);
								  
					PdfReader reader=new PdfReader(pdfFile);
					PdfStamper stamper=new PdfStamper(reader,out);
					AcroFields form1 = stamper.getAcroFields();
					
					// Each AcroForm field name is looked up as a template field; names with no
					// matching field are left unfilled.
					Map map=form1.getFields();
					if (map!=null) {
						Iterator iter=map.keySet().iterator();
						TemplateField field=null;
						while (iter.hasNext()) {
							String key=(String)iter.next();
							
							field=template.getFieldByName(key,true);
							if (field==null) 
								continue;
							
							// Values are keyed by field alias with dots replaced by underscores,
							// the same key getXmlNotFromField uses. A field aliased doc.title is
							// read from doc_title.
							FieldDataTypeValue value=(FieldDataTypeValue)result.get(field.getFieldAlias().replace('.','_'));
							if (value!=null) {
								form1.setFieldProperty(key,"textfont",font,null);
								form1.setField(key,(String)field.getFieldValueByString(value));
							}
						}
					}
					// Flattening turns the filled fields into fixed page content, so the
					// downloaded PDF is no longer an editable form.
					stamper.setFormFlattening(true);				
					stamper.close();
					out.flush();				
				}else{
					request.setAttribute("message","PDF模板文件["+template.getTemp_Id()+".pdf]不存在");
					request.getRequestDispatcher("message.jsp").forward(request,response);
				}
			}else{
				// A failed validation, a missing PDF file or any exception is reported by
				// forwarding to message.jsp with a message.
				request.setAttribute("message",getErrorMessage(stateCode));
				request.getRequestDispatcher("message.jsp").forward(request,response);
			}
		}catch (Exception ex) {
			ex.printStackTrace();
			request.setAttribute("message",ex.getMessage());
			request.getRequestDispatcher("message.jsp").forward(request,response);
		}finally {
			ConnectionManager.close(conn);
		}
	}
	
	/**
	 * --取得常用值代码列表--
	 * @param request
	 * @return 
	 */
	public static String getCommonCode(HttpServletRequest request) {
		StringBuffer sb=new StringBuffer();
		String id=request.getParameter("id");
		String code=request.getParameter("code");
		Connection conn=null;
		ResultSet  rs=null;
		PreparedStatement  smt=null;
		String sql="select Code,ItemName from CommonCodeItem_sys";
		
		// Returns "" when neither id nor code is given, and when id is not an integer.
		if (id==null && code==null)
			return "";
		// id is put directly into the SQL only after it has passed the integer check. code is
		// always bound as a parameter.
		if (id!=null) {
			if (!StringTools.isInteger(id))
				return "";
			sql+=" where id="+id;
		}
		// With both given, the SQL becomes ... where id=3 and Code=?. With only code, it becomes
		// ... where Code=?.
		if (code!=null)
			sql+=(sql.indexOf(" where ")!=-1 ? " and " : " where ")+"Code=?";
		
		try {
				
			conn=ConnectionManager.getInstance().getConnection();
			smt=conn.prepareStatement(sql);
			if (code!=null)
				smt.setString(1,code);
			rs=smt.executeQuery();
			
			// Each row becomes Code,ItemName, and rows are joined by CR LF, for example
			// A,First\r\nB,Second.
			while (rs.next()) {
				if (sb.length()>0)
					sb.append("\r\n");
				sb.append(rs.getString("Code")+","+rs.getString("ItemName"));
			}
		}catch (Exception ex) {
			ex.printStackTrace();
		}finally {
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}
	/**
	 * 取得从表单而来的并且不存在字段别名映射的值
	 * @param template  模板
 	 * @param result    结果
 	 * @param values    新的新提交的值
 	 */
	public static void getFormValueFromMap(Template template,HashMap result,HashMap values) {
		String dataFromName=null;
		TemplateField theField = null;
		Hashtable  virtualTable=new Hashtable(); 
	
 		for (int i = 0; i < template.length(); i++) {
			theField = template.get(i);
			
			String fieldAlias=theField.getFieldAlias().trim();
			// Each trimmed alias is handled only once, even when several template fields share it.
			if (virtualTable.containsKey(fieldAlias))
				continue;
			virtualTable.put(fieldAlias,"");

			// Only fields with no stored field id, a form control name and an alias are taken from
			// the submitted values.
			if (theField.getField_Id()<=0 && !theField.getFormCtrlName().equals("") && !fieldAlias.equals("")) {
				
				// The result key is the alias with dots turned into underscores, so form.x is
				// stored as form_x with data type 2.
				String bindAlias=fieldAlias.replace('.','_');
				int pos = fieldAlias.indexOf(".");
			
				if (pos >= 0) {
				    String dataFromType =fieldAlias.substring(0,pos).toLowerCase();
					if (dataFromType.equals("form")) {
						String theValue = (String)values.get(dataFromName);
                            		
						if (theValue != null) {
							FieldDataTypeValue fdt=new FieldDataTypeValue();
							fdt.setDataType(2);
							fdt.setValue(theValue);
							result.put(bindAlias,fdt);
						}
					}
				}
			}
		}
	}
	/**
	 * 得到自定义表达式的值
	 * @param template
 	 * @param request
 	 * @param result
	 */
	public static void getXmlNotFromField(Template template,I_ValuesObject request,HashMap result,int editType) {

	    	TemplateField theField = null;
	    	HttpSession session1=null;
		Hashtable  virtualTable=new Hashtable(); // 虚拟表格
		// source 0 reads the add-field alias and id, and source 1 reads the normal ones.
		int fieldId=-1;int source=1;

		// Templates with access method 'm', or edit type 0, use the add-field definitions.
		if (template.getAccessMethod()=='m' || editType==0)
			source=0;

		// getSession(false) does not create a session, so session values are read only when one
		// already exists.
		if (request.getType()==I_ValuesObject.TYPE_REQUEST)
			session1=((HttpServletRequest)request.getValueObject()).getSession(false);

		for (int i = 0; i < template.length(); i++) {
			theField = template.get(i);
			
			String fieldAlias=null;
			if (source==0) {
				fieldAlias=theField.getAddFieldAlias().trim();
				fieldId=theField.getAddField_Id();
			}else{
				fieldAlias=theField.getFieldAlias().trim();
				fieldId=theField.getField_Id();
			}
			
			// Only fields with no stored field id, a form control name and an alias are filled
			// from the request or session.
			if (fieldId<=0 && !theField.getFormCtrlName().equals("") && !fieldAlias.equals("")){
				
				// The key always comes from the normal field alias, even when the add alias was
				// read. A code item gets a _code suffix, and the first field for each key wins.
				String bindAlias=theField.getFieldAlias().replace('.','_');
				
				if (theField.isCodeItem())
					bindAlias+="_code";
				
				if (virtualTable.containsKey(bindAlias))
					continue;
				virtualTable.put(bindAlias,"");
							
				int pos = fieldAlias.indexOf(".");
			
				if (pos >= 0) {
				       String dataFromType =fieldAlias.substring(0,pos).toLowerCase();
					if (dataFromType.equals("form")) {
						// The form value is read by alias using the field's data format. Text
						// containing < or > is converted with toHtmlString before it is stored.
						String theValue=StringTools.getFormValue(request,fieldAlias,theField.geDataFormat());  
					    
						if (theValue!=null && (theValue.indexOf("<")!=-1 || theValue.indexOf(">")!=-1))
							theValue=StringTools.toHtmlString(theValue);
						if (theValue != null) {
							FieldDataTypeValue fdt=new FieldDataTypeValue();
							// A float precision above 0 stores data type 256, and anything else
							// stores 2. A field form.amount with precision 2 is therefore stored
							// under form_amount as type 256.
							if (theField.getFloatPrecision()>0)
								fdt.setDataType(256);
							else
								fdt.setDataType(2);
							fdt.setValue(theValue);
							result.put(bindAlias,fdt);
						}
											
				    	   }else if (dataFromType.equals("session") && session1!=null) {
				        	   // Session values are added only for a logged-in user, that is, when
				        	   // user_Info is in the session.
				        	   String theValue=null;
				        	   Operator user=(Operator)session1.getAttribute("user_Info");
				        	   if (user != null) {
				        		   theValue=StringTools.getSessionValue(((HttpServletRequest)request.getValueObject()),fieldAlias);
				        		   if (theValue != null) {
				        			   FieldDataTypeValue fdt=new FieldDataTypeValue();
									fdt.setDataType(2);
									fdt.setValue(theValue);
									result.put(bindAlias,fdt);
				        		   }
				               }
					}
				}
			}
		}
	 }
	
	/**
	 * 判断当前输入的字段值在数据库中是否已经存在
	 * @param request 
	 */
	
	public String isUniqueRecord(HttpServletRequest request) {
	
		String tId=request.getParameter("tid");
		String fId=request.getParameter("fid");
		String value=request.getParameter("v");
		
		// tid and fid are parsed outside the try, so a missing or non-numeric value throws
		// NumberFormatException to the caller.
		int tempId=Integer.parseInt(tId);
		int fieldId=Integer.parseInt(fId);
		
		Connection conn=null;
		
		try {
			UniqueFieldBean bean;
			
			conn=ConnectionManager.getInstance().getConnection();
			TemplateManager tm=TemplateManager.getInstance();
			tm.setConnection(conn);
			
			// The field's uniqueness settings are loaded for the template and field ids. When none
			// are found, the method answers with a definition-error message.
			bean=tm.getUniqueFieldBean(tempId,fieldId);
			
			if (bean==null)
				return "字段信息定义错误";
				
			UserDataManager udm=UserDataManager.getInstance();
			udm.setConnection(conn);

			// The trimmed value is checked by the data manager, whose answer is returned as is. A
			// missing v fails inside the try, and that exception's message is returned.
			return udm.returnUniqueRecord(bean,value.trim());
		}catch (Exception ex) {
			ex.printStackTrace();
			return ex.getMessage();
		}finally {
			ConnectionManager.close(conn);
		}
	}

	private Object getD1() {
		return "测试的中文";
	}
	
	
	private Object getD2() {
		return new byte[]{0x30,0x31,0x32,0x33,0x34};
	}
	/** 测试 JspWriter 输出的类型 */
	public void testOutput(JspWriter t) throws Exception{
		
		// Checks how JspWriter renders each value type. The byte[] goes through print(Object),
		// which writes its String.valueOf form rather than the bytes, and the String is written
		// with a line break.
		Object[] value=new Object[2];
		value[0]=getD1();
		value[1]=getD2();
		
		for (int i=0;i<value.length;i++) {
			if (value[i] instanceof byte[]) {
				t.print(value[i]);
			}else if (value[i] instanceof String) {
				t.println(value[i]);
			}
		}
	}

 	/**
 	 * Compared in showTemplate with the template's cache time, in milliseconds. Templates cached
 	 * for less than 30000 ms, or 30 seconds, are not cached server-side.
 	 */
 	private long minimumTime=30000L; //启用缓存的最小缓存时长(毫秒)
 	
 	/**
 	 * Static fields are initialised in textual order, so this instance is created after the
 	 * encoding fields near the top are set.
 	 */
 	private static TemplateEngine templateEngine=new TemplateEngine();
	
	/**
	 * This null initialiser runs before the static block below, so the block's assignment is the
	 * value that stands. The table is indexed by the codes from validTemplate.
	 */
	private static String[] ErrorMessage=null;
	private static int messageIndex=0;
 
	static {
		
	   	/*---读取提示话语---*/
		messageIndex=LanguageInfo.getIndex();
		// The language index selects both the error message row and the row of
		// LanguageInfo.TEMPLATE_ENGINE used for inline error text.
		ErrorMessage=LanguageInfo.ErrorMessage[messageIndex];

	}
}
