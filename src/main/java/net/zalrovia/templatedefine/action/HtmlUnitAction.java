/*
 * Handles back-office requests for HTML units and their classification tree. perform picks a
 * handler from the action name. Each handler reads request parameters, calls a manager, reports
 * back through request attributes such as message, back_url, javascript, orgTree and html, and
 * returns the name of the next view. Managers are fetched with getInstance and handed a connection
 * through setConnection, which comes before any data call on them. perform opens and closes the
 * shared default connection for most actions; the listing, import-tree and import handlers also
 * open connections themselves, possibly to another database described by a configuration file
 * under WEB-INF that getConfigPath keeps inside that directory.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.unit.ItemUnitParser;
import net.zalrovia.eo.HtmlUnitClass;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.zalrovia.templatedefine.manager.TemplateDefineManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

/**
 * Dispatch depends on the value of the inherited getName, compared case-insensitively against
 * fixed action names such as AddHtmlUnit.pfm.
 */
public class HtmlUnitAction extends Action {
	
	/**
	 * <p>方法名称</p>:      perform
	 * <p>方法功能</p>:      执行HTML单元参数请求
	 * @param application ServletContext实例
	 * @param request HttpServletRequest实例
	 * @param response HttpServletResponse实例
	 * @return 下一页面
	 */
	public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception {
		// 返回的下一页面URL
		String next = null;
		// If the name matches none of the branches below, next stays null and perform returns
		// null.
		String actionName = this.getName();
		
		// 从session中得到用户信息
		HttpSession session =request.getSession() ;
		// The operator object is read from the session attribute user_Info and is the only input
		// to the permission check below.
		Operator opt = (Operator)session.getAttribute("user_Info");
		// Declared outside the try so the finally block can close it; it stays null for the list,
		// import-tree and import-list actions, whose handlers obtain and close their own
		// connections.
		Connection c_conn = null;
		// Only an operator who is present in the session and is not a super administrator is
		// turned away here; when user_Info is absent, opt is null and dispatch goes on.
		if(opt != null && !opt.isSuperAdminUser()) {
			next = "Message.view";
			request.setAttribute("message","当前用户没有操作权限");
			return next;
		}
		// Each branch fetches the default connection only when its handler takes one as an
		// argument.
		try {
			// 增加HTML单元
			if (actionName.equalsIgnoreCase("AddHtmlUnit.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addNewHtmlUnit(c_conn,request);
			}
			// 修改HTML单元
			else if (actionName.equalsIgnoreCase("ModifyHtmlUnit.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyHtmlUnit(c_conn,request);
			}
			// 删除HTML单元
			else if (actionName.equalsIgnoreCase("DeleteHtmlUnit.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = deleteHtmlUnit(c_conn,request);
			}
			// 查询HTML单元
			else if (actionName.equalsIgnoreCase("ListHtmlUnit.pfm")) {
				next = listHtmlUnit(request,application);
			}
			// 显示要被修改的HTML单元
			else if (actionName.equalsIgnoreCase("ShowHtmlUnit.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getHtmlUnit(c_conn,request);
			}
			// 编译HTML单元
			else if (actionName.equalsIgnoreCase("CompileHtmlUnit.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = compileHtmlUnit(c_conn,request);
			}
			// 编译项目HTML单元
			else if (actionName.equalsIgnoreCase("CompileItemHtmlUnit.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = compileItemHtmlUnit(c_conn,request);
			}
			// 增加HTML单元分类
			else if (actionName.equalsIgnoreCase("AddHtmlUnitClass.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addNewHtmlUnitClass(c_conn,request);
			}
			// 显示新增HTML单元分类信息
			else if (actionName.equalsIgnoreCase("GetAddHtmlUnitClass.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showAddHtmlUnitClass(c_conn,request);
			}
			// 修改HTML单元分类
			else if (actionName.equalsIgnoreCase("ModifyHtmlUnitClass.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyHtmlUnitClass(c_conn,request);
			}
			// 显示要被修改的HTML单元分类信息
			else if (actionName.equalsIgnoreCase("GetModHtmlUnitClass.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showModifyHtmlUnitClass(c_conn,request);
			}
			// 删除HTML单元分类
			else if (actionName.equalsIgnoreCase("DelHtmlUnitClass.pfm")) {
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delHtmlUnitClass(c_conn,request);
			}
			// 显示要导入的HTML单元分类信息
			else if (actionName.equalsIgnoreCase("SelectImpHtmlUnitClass.pfm")) {
				next = showImportHtmlUnitClass(request,application);
			}
			// 显示要导入的HTML单元
			else if (actionName.equalsIgnoreCase("ListImpHtmlUnitItem.pfm")) {
				// The import list reuses the normal listing query; only a successful result is
				// switched to the import view, so an error still shows Message.view.
				next = listHtmlUnit(request,application);
				if(!next.equals("Message.view"))
					next = "ListImpHtmlUnit.view";
			}
			// 导入HTML单元
			else if (actionName.equalsIgnoreCase("ImportHtmlUnit.pfm")) {
				// This connection is the local target of the import; importHtmlUnit opens the
				// source connection itself.
				c_conn = ConnectionManager.getInstance().getConnection();
				next = importHtmlUnit(c_conn,request,application);
			}			
		} catch (Exception ex) {
			// Exceptions are rethrown unchanged, and the finally block still runs to release the
			// connection.
			throw ex;
		}
		finally{
			ConnectionManager.close(c_conn);
		}
		return next;
	}
	
	/**
	 * <p>方法名称</p>	：addNewHtmlUnit
	 * <p>方法功能</p>  ：增加HTML单元
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String addNewHtmlUnit(Connection conn ,HttpServletRequest req){
		// Returns Message.view in every case; the outcome is carried by the message and back_url
		// attributes.
		int stateCode = 0;
		String next = "Message.view";
		TemplateManager tm = null;
		int type = -1;
		int classId = -1;
		String unitName = req.getParameter("unitName");
		String unitContent = req.getParameter("unitContent");
		String description = req.getParameter("description");
		try { 
			// type and classId are parsed in one try, so if type is 3 and classId is not numeric
			// the back link becomes ShowAddHtmlUnit.view?type=3, while a bad type leaves it at -1.
			type = Integer.parseInt(req.getParameter("type"),10) ;
			classId = Integer.parseInt(req.getParameter("classId"),10) ;
		} catch (Exception ex) {
			req.setAttribute("message" ,"类型参数错误");
			req.setAttribute("back_url", new StringBuffer("ShowAddHtmlUnit.view?type=").append(type).toString());
			return next;
		}
		//HTML单元
		HtmlUnit html = new HtmlUnit();
		// Name, content and description come straight from the request and may be null when a
		// parameter is missing.
		html.setUnitName(unitName);
		html.setContent(unitContent);
		html.setType(type);
		html.setClassId(classId);
		html.setDescription(description);
		tm = TemplateManager.getInstance();
		tm.setConnection(conn);
		// A result of -1 is treated as failure and any other value as success.
		stateCode = tm.addHtmlUnit(html);
		if (stateCode == -1){
			//显示错误信息
			req.setAttribute("message" ,"新增HTML单元失败");
			req.setAttribute("back_url", new StringBuffer("ShowAddHtmlUnit.view?type=").append(type).append("&classId=").append(classId).toString());
		} else {
			req.setAttribute("message" ,"成功新增HTML单元");
			// On success the user is sent to the list filtered by the same type and class, for
			// example ListHtmlUnit.pfm?type=3&classId=8.
			req.setAttribute("back_url", new StringBuffer("ListHtmlUnit.pfm?type=").append(type).append("&classId=").append(classId).toString());
		}
		return next;
	}
	
	
	/**
	 * <p>方法名称</p>	：modifyHtmlUnit
	 * <p>方法功能</p>  ：修改HTML单元
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String modifyHtmlUnit(Connection conn ,HttpServletRequest req){
		int stateCode = 0;
		String next = "Message.view";
		TemplateManager tm = null;
		int type = -1;
		int classId = -1;
		String unitName = req.getParameter("unitName");
		String unitContent = req.getParameter("unitContent");
		String description = req.getParameter("description");
		
		int id = -1;
		HtmlUnit _unit = null;
		// Parsing and loading the stored unit share one try, so a bad parameter and a failing
		// lookup both answer with a script that alerts and closes the window.
		try {
			tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			type = Integer.parseInt(req.getParameter("type") ,10);
			id = Integer.parseInt(req.getParameter("id") ,10);
			classId = Integer.parseInt(req.getParameter("classId") ,10);
			_unit = tm.getHtmlUnit(id);
		} catch (Exception ex) {
			next = "Message.view";
			req.setAttribute("javascript", "alert(\"参数传递错误\");window.opener=null;window.open('','_self');window.close();");
			return next;
		}
		
		//HTML单元
		HtmlUnit html = new HtmlUnit();
		// The replacement unit is built from the form, and its state comes from comparing with the
		// stored content: unchanged content keeps the old state, any edit resets it to 0, while
		// compileItemHtmlUnit writes 1 after a successful parse.
		html.setId(id);
		html.setUnitName(unitName);
		html.setContent(unitContent);
		html.setType(type);
		html.setClassId(classId);
		html.setDescription(description);		
		//单元内容未作修改时，还原原状态
		if(_unit.getContent().equals(html.getContent()))
			html.setState(_unit.getState());
		else
			html.setState(0);
		// -1 from modifyHtmlUnit means failure; either way the answer is only an alert script and
		// next stays Message.view.
		stateCode = tm.modifyHtmlUnit(html);
		if (stateCode == -1){
			//显示错误信息
			req.setAttribute("javascript", "alert(\"保存数据失败\")");
		} else {
			req.setAttribute("javascript", "alert(\"成功保存数据\")");
		}
		return next;
	}
	
	/**
	 * <p>方法名称</p>	：listHtmlUnit
	 * <p>方法功能</p>  ：分页导航查询HTML单元
	 * @param req HttpServletRequest实例
	 * @param application ServletContext实例
	 * @return 下一页面URL
	 */
	private String listHtmlUnit(HttpServletRequest req,ServletContext application){
		// Only type and classId are required; a missing or non-numeric one throws into the catch
		// below and yields Message.view with the error text.
		String next = "ListHtmlUnit.view" ;
		PageObjectBean pob = null;
		TemplateManager tm = null;
		int currentPage = 1 ;
        int type = -1;
		int classId = -1;
		String _id = req.getParameter("t1");
		String name = req.getParameter("t2");
		int id = -1;
		Connection c_conn = null;
		try {
			// pageNumber falls back to 1 when absent or not an integer, and t1 to -1, while the
			// name filter t2 is passed through as given.
			if(req.getParameter("pageNumber") != null 
					&& StringTools.isInteger(req.getParameter("pageNumber")))
				currentPage = Integer.parseInt(req.getParameter("pageNumber") , 10);
			type = Integer.parseInt(req.getParameter("type") , 10);
			classId = Integer.parseInt(req.getParameter("classId") , 10);
			if(StringTools.isInteger(_id))
				id = Integer.parseInt(_id);
			String fileName = req.getParameter("fileName");
			
			// A blank fileName lists from the default database; otherwise the configuration file
			// names another database, and both the connection and the manager variant follow its
			// database type.
			if(StringTools.isBlankStr(fileName)) {
				tm = TemplateManager.getInstance();
				c_conn = ConnectionManager.getInstance().getConnection();
			}
			else {
				String path = application.getRealPath("/WEB-INF");
				if(!path.endsWith(File.separator))
					path = new StringBuffer(path).append(File.separator).toString();
				Configuration conf = Configuration.getConfigFromFile(getConfigPath(path, fileName));
				c_conn = ConnectionManager.getInstance().getConnection(conf);
				tm = TemplateManager.getInstance(conf.getDb_Type());
			}
			tm.setConnection(c_conn);
			// A class id equal to the type is how this code marks the top-level class, which the
			// class handlers refuse to edit, so it is replaced by -1 before the query; type 2 with
			// classId 2 becomes classId -1.
			if(classId == type)
				classId = -1;
			pob = tm.getAllHtmlUnit(currentPage ,name ,classId ,type ,id);
			req.setAttribute("fileName", fileName);
			req.setAttribute("html",pob);
		}
		catch(Exception ex){
			ex.printStackTrace();
			next = "Message.view";
			req.setAttribute("message" ,new StringBuffer("获取HTML单元失败<br>").append(ex.getMessage()).toString());
		}
		finally{
			// Closes whichever connection this method opened, default or external; perform passes
			// none in for the actions that reach here.
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * <p>方法名称</p>	：getHtmlUnit
	 * <p>方法功能</p>  ：显示要修改的HTML单元信息
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */	
	private String getHtmlUnit(Connection conn ,HttpServletRequest req){
		// Only id is parsed; type is copied raw into back links, so an absent type appears there
		// as the text null.
		String next = "ModifyHtmlUnit.view";
		TemplateManager tm = null;
		HtmlUnit html	= null;		
		int id = -1;
		String type = req.getParameter("type");
		try {
			id = Integer.parseInt(req.getParameter("id") ,10);
		} catch (Exception ex) {
			next = "Message.view";
			req.setAttribute("message" ,"参数传递错误");
			req.setAttribute("back_url", new StringBuffer("ListHtmlUnit.pfm?type=").append(type).toString());
			return next;
		}
		
		tm = TemplateManager.getInstance();
		tm.setConnection(conn);
		// A null result means no record with that id and leads to Message.view; otherwise the
		// content is run through StringTools.toHtmlElementValue before reaching the edit view.
		html = tm.getHtmlUnit(id);
		if(html == null){
			next = "Message.view";
			//显示错误信息
			req.setAttribute("message" ,"未找到当前记录");
			req.setAttribute("back_url", new StringBuffer("ListHtmlUnit.pfm?type=").append(type).toString());
		} 
		else{
			html.setContent(StringTools.toHtmlElementValue(html.getContent()));
			req.setAttribute("html" ,html);
		}
		return next;		
	}	
	
	
	/**
	 * <p>方法名称</p>	：deleteHtmlUnit
	 * <p>方法功能</p>  ：删除HTML单元
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String deleteHtmlUnit(Connection conn ,HttpServletRequest req){
		int stateCode = 0;
		String next = "Message.view";
		TemplateManager tm = null;
		String type = req.getParameter("type");
		String classId = req.getParameter("classId");
		String ids = req.getParameter("id");
				
		tm = TemplateManager.getInstance();
		tm.setConnection(conn);
		// id holds a comma-separated list, so 4,7,9 deletes three units in one call; the pieces
		// are not checked as numbers here.
		stateCode = tm.deleteHtmlUnit(ids.split(","));
		if (stateCode == -1){
			//显示错误信息
			req.setAttribute("message" ,"数据删除失败");
		} else {
			req.setAttribute("message" ,"成功删除数据");
		}
		// The back link is set whatever the outcome, pointing at the list for the same type and
		// class.
		req.setAttribute("back_url", new StringBuffer("ListHtmlUnit.pfm?type=").append(type).append("&classId=").append(classId).toString());
		return next;
	}	
	
	
	/**
	 * <p>方法名称</p>	：compileHtmlUnit
	 * <p>方法功能</p>  ：编译HTML单元
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String compileHtmlUnit(Connection conn ,HttpServletRequest req){
		// Parse failure and compile failure each return early with their own message, so the cache
		// eviction below runs only after compileHtmlUnit returned normally.
		String next = "Message.view";
		TemplateDefineManager tdm = null;
		int id;
		try {
			id = Integer.parseInt(req.getParameter("id") ,10);
		} catch (Exception ex) {
			req.setAttribute("message" ,"参数传递错误");
			return next;
		}
				
		tdm = TemplateDefineManager.getInstance();
		tdm.setConnection(conn);
		try {
			tdm.compileHtmlUnit(id);
		} catch (Exception ex) {
			ex.printStackTrace();
			req.setAttribute("message" ,new StringBuffer("编译失败<br>").append(ex.getMessage()).toString());
			return next;
		}
		
		// Drops the cached copy of this unit from ObjectCache once compilation has succeeded.
		ObjectCache.getInstance().removeHtmlUnit(new Integer(id));
		
		req.setAttribute("message" ,"成功编译HTML单元");
		return next;
	}
	
	/**
	 * <p>方法名称</p>	：compileItemHtmlUnit
	 * <p>方法功能</p>  ：编译项目HTML单元
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String compileItemHtmlUnit(Connection conn ,HttpServletRequest req){
		// Unlike compileHtmlUnit, this checks the submitted unitContent rather than the stored
		// unit, by running ItemUnitParser over it; only if parsing passes is the stored state set
		// to 1.
		String next = "Message.view";
		TemplateDefineManager tdm = null;
		ItemUnitParser itemParser = null;
		StringReader reader = null;
		int id;
		try {
			id = Integer.parseInt(req.getParameter("id") ,10);
		} catch (Exception ex) {
			req.setAttribute("message" ,"参数传递错误");
			return next;
		}
		
		//解析要插入的单元
		try {
			// A missing unitContent makes the StringReader constructor throw, which lands in the
			// same catch as a parse error and is reported as a compile failure.
			reader = new StringReader(req.getParameter("unitContent"));
			itemParser = new ItemUnitParser();
			itemParser.parse(reader);

			tdm = TemplateDefineManager.getInstance();
			tdm.setConnection(conn);
			tdm.updateHtmlUnitState(id ,1);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			req.setAttribute("message" ,new StringBuffer("编译失败<br>").append(ex.getMessage()).toString());
			return next;
		}
		finally {
			// The reader is closed on success and failure alike.
			if(reader != null)
				reader.close();
		}
		
		// As in compileHtmlUnit, the cache entry for the id is removed only after the state update
		// went through.
		ObjectCache.getInstance().removeHtmlUnit(new Integer(id));
		
		req.setAttribute("message" ,"成功编译HTML单元");
		return next;
	}	
	
	/**
	 * <p>方法名称</p>：       	addNewHtmlUnitClass
	 * <p>方法功能</p>:      增加HTML单元分类
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String addNewHtmlUnitClass(Connection conn ,HttpServletRequest req) {
		// Returns Message.view in every case; success is signalled by a javascript attribute
		// instead of a message.
		String next = "Message.view";
		HtmlUnitClass res = new HtmlUnitClass();
		try {
			// parentId must be numeric; a NumberFormatException is handled by the catch below the
			// same way as a failed insert.
			res.setParentId(Integer.parseInt(req.getParameter("parentId")));
			res.setType(StringTools.ifNull(req.getParameter("type")));
			res.setName(StringTools.ifNull(req.getParameter("name")));
			HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
			hucm.setConnection(conn);
			// On success no message is set; the page instead receives a script that sends the
			// parent frame to the class management view.
			if (hucm.addHtmlUnitClass(res) == -1) {
				req.setAttribute("message","新增HTML单元分类失败");
				req.setAttribute("back_url", new StringBuffer("GetAddHtmlUnitClass.pfm?type=").append(req.getParameter("type")).toString());
			} else {
				// type is URL-encoded in UTF-8 after String.valueOf, so type 2 yields
				// parent.location = "TemplateClassManage.pfm?type=2"; and a missing type yields
				// type=null.
				String code = new StringBuffer("parent.location = \"TemplateClassManage.pfm?type=")
					.append(URLEncoder.encode(String.valueOf(req.getParameter("type")), "UTF-8")).append("\";").toString();
				req.setAttribute("javascript", code);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			req.setAttribute("message","新增HTML单元分类失败");
			req.setAttribute("back_url", new StringBuffer("GetAddHtmlUnitClass.pfm?type=").append(req.getParameter("type")).toString());
		}
		return next;
	}
	
	/**
	 * <p>方法名称</p>       showAddHtmlUnitClass
	 * <p>方法功能</p>:      显示新增HTML单元分类信息
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String showAddHtmlUnitClass(Connection conn ,HttpServletRequest req) {
		// Builds the class tree text for the add form; createJSTree is told whether a type filter
		// was given.
		String next = "AddHtmlUnitClass.view";
		StringBuffer sb = new StringBuffer();
		String type = req.getParameter("type");
		
		//生成分类树
		try {
			HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
			hucm.setConnection(conn);
			TreeMap tp = hucm.getAllHtmlUnitClass(type);
			
			HtmlUnit.createJSTree(sb ,tp ,!StringTools.isBlankStr(type));
			
			// Brackets are added only around a non-empty result, so an empty tree is passed on as
			// an empty string rather than [].
			if(sb.length() > 0) 
				sb.insert(0, "[").append("]");
			req.setAttribute("orgTree" ,sb.toString());
		} 
		catch (Exception ex) {
			req.setAttribute("message" ,"获取HTML单元分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		
		return next;
	}
	
	/**
	 * <p>方法名称</p>：       	showModifyHtmlUnitClass
	 * <p>方法功能</p>:      显示要被修改的HTML单元分类信息
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String showModifyHtmlUnitClass(Connection conn ,HttpServletRequest req) {
		// Builds the parent choices for editing a class: every class of the type except the edited
		// one and its descendants, so a class cannot be placed under itself.
		String next = "ModifyHtmlUnitClass.view";
		StringBuffer sb = new StringBuffer();
		HtmlUnitClass uClass = new HtmlUnitClass();
		HtmlUnitClass res = null;
		String type = req.getParameter("type");
		int x = 0;
		
		try {
			//获取HTML单元分类Id
			String classId = req.getParameter("id");
			// An id equal to type marks the top-level class, which is refused through the catch
			// below.
			if(classId.equals(type))
				throw new Exception("不能修改顶级HTML单元分类");
			
			if(classId != null && !"".equals(classId)) {
				//显示该HTML单元的信息
				HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
				hucm.setConnection(conn);
				TreeMap tp = hucm.getAllHtmlUnitClass(type);
				// tp holds all classes of the type and res the edited class; if either is null the
				// method reports failure instead of building the tree.
				res = hucm.getHtmlUnitClassByKey(Integer.parseInt(classId ,10));
				if(tp != null && res != null){
					Set set = tp.keySet();
					Iterator it = set.iterator();
					while(it.hasNext()){
						uClass = (HtmlUnitClass)tp.get(it.next());
						//当前结点不是要修改模板分类的层次码开头
						if(!uClass.getHierarchy().startsWith(res.getHierarchy())){
							// Each kept class becomes an entry of the form [id,"parent","name"],
							// joined to the previous one by a comma.
							if(sb.length() > 0) sb.append(",");
							sb.append("[");
							// The parent written is -1 for the first class emitted, because x is
							// still 0, and getParentId for later ones, following TreeMap key
							// order.
							sb.append(new StringBuffer(String.valueOf(uClass.getId())).append(",").toString());

							//如果父结点定义的长度大于3
							if(uClass.getHierarchyLen() > 3 
									//且包含在当前的集合中
									&& tp.containsKey(uClass.getParentHierarchy()))
									sb.append(new StringBuffer("\"").append(x == 0 ? -1 : uClass.getParentId()).append("\",").toString());
							else
								sb.append(new StringBuffer("\"").append(x == 0 ? -1 : uClass.getParentId()).append("\",").toString());
							
							// Classes with a hierarchy code of length 3 or less get square
							// brackets around their name, so id 12 under parent 5 named Nav gives
							// [12,"5","Nav"] at length 6 and [12,"5","[Nav]"] at length 3, when
							// not the first entry.
							if(uClass.getHierarchyLen() <= 3)
								sb.append(new StringBuffer("\"[").append(uClass.getName()).append("]\"").toString());
							else
								sb.append(new StringBuffer("\"").append(uClass.getName()).append("\"").toString());

							sb.append("]");
							// x counts emitted entries and is used only to mark the first one as
							// root.
							x++;
						}
					}
				}
				else {
					req.setAttribute("message" ,"获取HTML单元分类信息不成功");
					next = "Message.view";
				}
			}
			else {
				req.setAttribute("message" ,"获取HTML单元分类信息不成功");
				next = "Message.view";
			}
			if(sb.length() > 0) 
				sb.insert(0, "[").append("]"); 
			req.setAttribute("orgTree" ,sb.toString());
			// huc is set even when the lookup failed, in which case it is null.
			req.setAttribute("huc" ,res);
		} 
		catch (Exception ex) {
			req.setAttribute("message" ,new StringBuffer("获取HTML单元分类信息不成功<br>").append(ex.getMessage()).toString());
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * <p>方法名称</p>：       	modifyHtmlUnitClass
	 * <p>方法功能</p>:      修改HTML单元分类
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String modifyHtmlUnitClass(Connection conn ,HttpServletRequest req) {
		//获取ID
		String id = req.getParameter("id");
		String type = req.getParameter("type");
		String next = "Message.view";
		HtmlUnitClass res = new HtmlUnitClass();
		try {
			// The same top-level rule as in showModifyHtmlUnitClass is applied before any field is
			// read.
			if(id.equals(type))
				throw new Exception("不能修改顶级HTML单元分类");
			
			res.setName(StringTools.ifNull(req.getParameter("name")));
			// The hierarchy code is taken from the form as submitted and sent with the update.
			res.setHierarchy(StringTools.ifNull(req.getParameter("hierarchy")));

			res.setParentId(Integer.parseInt(req.getParameter("parentId")));			
			res.setId(Integer.parseInt(id));
			res.setType(type);
			HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
			hucm.setConnection(conn);
			if (hucm.updateHtmlUnitClass(res) == -1) {
				req.setAttribute("message","修改HTML单元分类失败");
				req.setAttribute("back_url", new StringBuffer("GetModHtmlUnitClass.pfm?id=").append(id).append("&type=").append(type).toString());
			} else {
				// Both type and id are URL-encoded for the redirect, so type 2 and id 15 give
				// TemplateClassManage.pfm?type=2&id=15.
				String code = new StringBuffer("parent.location = \"TemplateClassManage.pfm?type=")
									.append(URLEncoder.encode(String.valueOf(type), "UTF-8")).append("&id=").append(URLEncoder.encode(id, "UTF-8")).append("\";").toString();
				req.setAttribute("javascript", code);
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			req.setAttribute("message",new StringBuffer("修改HTML单元分类失败<br>").append(ex.getMessage()).toString());
			// On failure the back link returns to the edit form with the raw id and type.
			req.setAttribute("back_url", new StringBuffer("GetModHtmlUnitClass.pfm?id=").append(id).append("&type=").append(type).toString());
		}
		return next;
	}
	
	/**
	 * <p>方法名称</p>：       	delHtmlUnitClass
	 * <p>方法功能</p>:      删除HTML单元分类
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @return 下一页面URL
	 */
	private String delHtmlUnitClass(Connection conn ,HttpServletRequest req) {
		String next = "Message.view";
		try {
			String classId = req.getParameter("id");
			if(classId != null && !"".equals(classId)) {
				HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
				hucm.setConnection(conn);
				//分类下仍有HTML单元时不允许删除
				if(hucm.getHtmlUnitCountByClass(classId) > 0) {
					req.setAttribute("message", "请先移除该分类下的HTML单元");
				}
				else if (hucm.deleteHtmlUnitClass(classId) == -1){
					req.setAttribute("message","删除HTML单元分类失败");
				} else {
					// The redirect uses the fixed values type=1 and delUnit=y, independent of the
					// request's type.
					String code = "parent.location = \"TemplateClassManage.pfm?type=1&delUnit=y\";";
					req.setAttribute("javascript", code);
				}
			}
			else {
				req.setAttribute("message","删除HTML单元分类失败<br>HTML单元分类ID获取不成功");
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			req.setAttribute("message", new StringBuffer("删除HTML单元分类失败<br>").append(ex.getMessage()).toString());
		}
		return next;
	}
	
	
	/**
	 * <p>方法名称</p>：       	showImportHtmlUnitClass
	 * <p>方法功能</p>:      显示要导入的HTML单元树信息
	 * @param req HttpServletRequest实例
	 * @param application ServletContext实例
	 * @return 下一页面URL
	 */
	private String showImportHtmlUnitClass(HttpServletRequest req ,ServletContext application) {
		// Reads the class tree from the database named by the fileName configuration rather than
		// the default one, for choosing what to import.
		String next = "SelectImpHtmlUnitClass.view";
		StringBuffer sb = new StringBuffer();
		String fileName = req.getParameter("fileName");
		//获取类型
		String type = req.getParameter("type");
		Configuration conf = null;
		Connection _conn = null;
		
		String path = application.getRealPath("/WEB-INF");
		if(!path.endsWith(File.separator))
			path = new StringBuffer(path).append(File.separator).toString();
		
		//显示该分类的信息
		try {
			conf = Configuration.getConfigFromFile(
					getConfigPath(path, fileName));
			_conn = ConnectionManager.getInstance().getConnection(conf);
			HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance(conf.getDb_Type());
			hucm.setConnection(_conn);
			TreeMap tp = hucm.getAllHtmlUnitClass(type);
			HtmlUnit.createJSTree(sb ,tp ,!StringTools.isBlankStr(type));
			if(sb.length() > 0) 
				sb.insert(0, "[").append("]"); 
			req.setAttribute("orgTree" ,sb.toString());
			req.setAttribute("fileName", fileName);
		} 
		catch (Exception ex) {
			// A null _conn means the failure happened while locating or reading the configuration
			// or while connecting, so the message reports a connection failure; otherwise the
			// exception text is shown.
			if(_conn == null)
				req.setAttribute("message" ,"数据库连接失败");
			else
				req.setAttribute("message" ,new StringBuffer("获取HTML单元分类信息不成功<br>").append(ex.getMessage()).toString());
			next = "Message.view";
			ex.printStackTrace();
		}
		finally {		
			// Only the connection opened here is closed; perform supplied none for this action.
			ConnectionManager.close(_conn);
		}
		return next;
	}
	
	/**
	 * <p>方法名称</p>       importHtmlUnit
	 * <p>方法功能</p>:      导入HTML单元
	 * @param conn Connection实例
	 * @param req HttpServletRequest实例
	 * @param application ServletContext实例
	 * @return 下一页面URL
	 */
	private String importHtmlUnit(Connection conn ,HttpServletRequest req ,ServletContext application) {
		// Copies the selected units from a source database, named by fileName, into the local one
		// given as conn, under one transaction.
		String next = "Message.view";
		//被导入项目的管理器
		TemplateManager _tm = null;
		TemplateManager tm = null;
		String type = req.getParameter("type");
		String ids = req.getParameter("id");
		int classId = -1;
		Connection c_conn = null;
		int method = 0;
		
		try {
			// Auto-commit is turned off so the optional deletion and the import are committed or
			// rolled back together; finally turns it back on before perform closes conn.
			ConnectionManager.setAutoCommit(conn, false);

			classId = Integer.parseInt(req.getParameter("classId") ,10);
			if(StringTools.isInteger(req.getParameter("importMethod")))
				method = Integer.parseInt(req.getParameter("importMethod"));
			// Bit 0 of importMethod selects keeping the source ids: 3 or 1 keep them, 2 or 0 do
			// not, and an absent or non-numeric value counts as 0.
			boolean isKeepId = ((method & 1) == 1);

			String fileName = req.getParameter("fileName");
			
			String path = application.getRealPath("/WEB-INF");
			if(!path.endsWith(File.separator))
				path = new StringBuffer(path).append(File.separator).toString();
			
			Configuration conf = Configuration.getConfigFromFile(
					getConfigPath(path, fileName));
			c_conn = ConnectionManager.getInstance().getConnection(conf);
			_tm = TemplateManager.getInstance(conf.getDb_Type());
			_tm.setConnection(c_conn);

			tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// When ids are kept, local units with the same ids are deleted first, inside the same
			// transaction as the import.
			if(isKeepId) 
				tm.deleteHtmlUnit(ids.split(","));

			// The import is tagged with the MD5 digest of the source URL followed by its user
			// name; a null URL contributes the text null.
			tm.setImportSource(new MD5().getMD5ofStr(
					new StringBuffer(String.valueOf(conf.getDB_Url())).append(conf.getDb_User()).toString()));
			tm.importHtmlUnit(ids ,classId ,_tm ,isKeepId);
			
			// Commit happens only after importHtmlUnit returns normally.
			ConnectionManager.commit(conn);
			req.setAttribute("message" ,"HTML单元导入成功");
		} 
		catch(Exception ex) {
			// Any failure, including a bad classId or configuration, triggers the rollback, and
			// the catch then reports the error text.
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			req.setAttribute("message" ,new StringBuffer("HTML单元导入失败<br>").append(ex.getMessage()).toString());
		}
		finally{
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(c_conn);
		}
		// The back link uses classId as parsed, or -1 if parsing failed.
		req.setAttribute("back_url", new StringBuffer("ListHtmlUnit.pfm?type=").append(type).append("&classId=").append(classId).toString());
		return next;
	}
	
	/**
	 * <p>方法名称</p>:      getHtmlUnitClassById
	 * <p>方法功能</p>:      根据ID获取HTML单元分类
	 * @param id 字符串类型分类ID
	 * @return 分类ID
	 */
	public static String getHtmlUnitClassById(String id){
		// Being static with no request or connection argument, it opens and closes its own default
		// connection.
		Connection conn = null;
		int classId = -1;
		try{
			HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
			conn = ConnectionManager.getInstance().getConnection();
			hucm.setConnection(conn);
			classId = hucm.getHtmlUnitClassById(id);			
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		finally{
			ConnectionManager.close(conn);
		}
		// Both a lookup result of -1 and an exception leave classId at -1, giving an empty string;
		// otherwise the id is returned as decimal text, so 42 gives "42".
		return classId == -1 ? "" : new StringBuffer(String.valueOf(classId)).toString();
	}

	/**
	 * 获取配置文件路径，配置文件必须位于指定目录之下
	 */
	private static String getConfigPath(String path, String fileName) throws IOException {
		// Both paths are canonicalized, which resolves .. segments and symbolic links, before the
		// containment test.
		File base = new File(path).getCanonicalFile();
		File file = new File(base, fileName).getCanonicalFile();
		// The file must lie strictly below the base: with base /app/WEB-INF, db/a.xml gives
		// /app/WEB-INF/db/a.xml and passes, ../web.xml gives /app/web.xml and fails, and .
		// resolves to the base itself, which lacks the trailing separator and also fails.
		if(!file.getPath().startsWith(new StringBuffer(base.getPath()).append(File.separator).toString()))
			throw new IOException("配置文件路径无效");
		return file.getPath();
	}
}
