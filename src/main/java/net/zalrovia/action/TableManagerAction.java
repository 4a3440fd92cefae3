/*
 * Handles the super-admin pages for business-table mapping definitions. It chooses a handler by
 * the action name; the handlers list, add, modify, delete and import definitions through
 * TableManager. perform checks that the session's Operator is a super admin, opens a
 * default-database connection for the handlers that need one, and closes it in finally. Each
 * handler returns a view or forward name and leaves its output in request attributes; failures
 * usually go to Message.view with message and back_url. The import handlers read a second
 * database's settings from a file under WEB-INF and open their own connection from it. Table and
 * column markup is cached in the session until RefreshDefineInSession removes it.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.Tools;
import net.zalrovia.eo.dbtable.TableDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 业务对象映射表调度器
 */
public class TableManagerAction extends Action
{
	/**
	 * 具体的操作响应方法
	 * @param application ServletContext对象
	 * @param request HttpServletRquest对象
	 * @param response HttpServletResponse对象
	 * @return Forward 的名字
	 */
	public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response)
	throws Exception
	{
		// Extract attributes we will need
		String next=null; 
		// The action name is matched case-insensitively. If a super admin sends a name no branch
		// matches, next stays null and null is returned.
		String actionName=getName();
		HttpSession session=request.getSession();
		Operator opt=(Operator)session.getAttribute("user_Info");
		// This stays null for the branches that need no default connection (ListImpTable,
		// RefreshDefineInSession), so finally may pass null to close.
		Connection c_conn=null;
		try
		{
			if (opt!=null && opt.isSuperAdminUser())
			{
				if (actionName.equalsIgnoreCase("ListTable.pfm"))
				{
					// next is set before the connection is opened. If getConnection or the listing
					// throws, the catch below keeps ListTable.view and sets no message.
					next="ListTable.view"; 
					c_conn=ConnectionManager.getInstance().getConnection();
					PageObjectBean	pob=getListTables(c_conn,request);
					request.setAttribute("tableList",pob);
				} 
				else if (actionName.equalsIgnoreCase("ListImpTable.pfm"))
				{
					// getImportListTables opens and closes its own connection from a config file,
					// so c_conn is not used here.
					next=getImportListTables(request,application);
				} 
				else if (actionName.equalsIgnoreCase("ImportTableDefine.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection(); 
					next=importTableDefines(c_conn,request,application);
				} 
				else if (actionName.equalsIgnoreCase("ShowAddTable.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection();
					next=ShowAddTable(c_conn,request);
				} else if (actionName.equalsIgnoreCase("AddNewTable.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection(); 
					next=addNewTable(c_conn,request);
				} 
				else if (actionName.equalsIgnoreCase("GetModTable.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection();
					next=showModifyTable(c_conn,request);
				} 
				else if (actionName.equalsIgnoreCase("ModifyTable.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection();
					next=modifyTable(c_conn,request);
				} else if (actionName.equalsIgnoreCase("DeleteTable.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection();
					next=delTable(c_conn,request);
				} else if (actionName.equalsIgnoreCase("GetTableFieldData.pfm"))
				{
					c_conn=ConnectionManager.getInstance().getConnection();
					next=getAllTable_Field(c_conn,request);
				} 
				else if (actionName.equalsIgnoreCase("SelectTableFields.pfm")) {
					c_conn=ConnectionManager.getInstance().getConnection();
					next=getTabFieldForMultiSelect(c_conn,request);
				}
				else if (actionName.equalsIgnoreCase("RefreshDefineInSession.pfm"))
				{
					// The incoming query string is passed on to the redirect. For example
					// "pageNumber=2" yields "ListTable.pfm?pageNumber=2", and a null or blank
					// string yields plain "ListTable.pfm".
					String queryString=Tools.getQueryString(request);
					if(queryString!=null && !queryString.trim().equals("")) {
						queryString=new StringBuffer("?").append(queryString).toString();
					}
					else {
						queryString="";
					}
					// Removing the cached markup makes the next GetTableFieldData or
					// SelectTableFields request rebuild it from the database.
					session.removeAttribute("tableArray");
					session.removeAttribute("tableList");					
					ObjectCache.removeUserTable();
					next=new StringBuffer("ListTable.pfm").append(queryString).toString();
				}
			}
			else
			{
				// A missing session user is reported as a timeout, and a logged-in non-super-admin
				// is reported as lacking permission.
				if(opt==null)
					request.setAttribute("message","操作超时，请重新登录！");
				else
					request.setAttribute("message","当前用户没有此操作权限！");
				next="Message.view";
			}
		}
		catch(Exception ex)
		{
			// The error message is only set when no handler has chosen a view yet. Otherwise the
			// chosen view is returned and the exception is only printed.
			if (next==null)
			{
				next="Message.view";
				request.setAttribute("message",new StringBuffer("操作失败<br>").append(ex.getMessage()).toString());
			}
			ex.printStackTrace();
		}
		finally
		{
			// This runs on every path, so each connection a handler was given is released even
			// when the handler throws.
			ConnectionManager.close(c_conn);
		}
		return next;
	}

	/**
	 * 删除业务对象映射表定义
	 * @param conn
	 * @param request
	 * @return
	 */
	private String delTable(Connection conn,HttpServletRequest request)
	{
		// Always returns Message.view. The outcome is carried only by the message attribute.
		String next="Message.view";
		try 
		{
		    String tableId=request.getParameter("tableId"); 
		    String oldTableName=request.getParameter("oldTableName");
		    TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			// Both ids are passed as the raw request strings; what delDefineTable does with a null
			// oldTableName is decided there.
			tm.delDefineTable(tableId,oldTableName);
			request.setAttribute("message","删除业务表成功");
		} catch (Exception e) {
			e.printStackTrace(); 
            request.setAttribute("message",new StringBuffer("删除业务表失败<br>").append(e.getMessage()).toString());		
		} 
		// Set after the try, so success and failure both link back to page 1 of the list.
		request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		return next; 
	}
	
	/**
	 * 修改业务对象映射表定义
	 * @param conn
	 * @param request
	 * @return
	 */
	private String modifyTable(Connection conn,HttpServletRequest request)
	{
		String next="Message.view"; 
		TableDefine table=new TableDefine();
		try 
		{
		    String tableId=request.getParameter("tableId");
			// A missing or non-numeric tableId or tabType throws NumberFormatException. The catch
			// turns that into the failure message without calling the manager.
			table.setId(Integer.parseInt(tableId)); 
			table.setEglName(StringTools.ifNull(request.getParameter("eglName"))); 
			table.setCnnName(StringTools.ifNull(request.getParameter("cnnName")));
			table.setDescrible(StringTools.ifNull(request.getParameter("describle")));
			table.setAlias(StringTools.ifNull(request.getParameter("alias")));
			table.setTabType(Integer.parseInt(request.getParameter("tabType"),10));
			
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			// The boolean from updateDefineTable alone picks the success or failure message.
			if(tm.updateDefineTable(table))
				request.setAttribute("message","修改业务表成功");
			else
				request.setAttribute("message","修改业务表失败");

			request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		} catch (Exception e) {
			e.printStackTrace(); 
            request.setAttribute("message","修改业务表失败");		
            request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		} 
		return next;
   }

	/**
	 * 显示修改业务表界面初始数据
	 * @param conn
	 * @param request
	 * @return
	 */
	private String showModifyTable(Connection conn,HttpServletRequest request)
	{
		String next="ModifyTable.view";
		TableDefine table=null;
		try 
		{
		    String tableId=request.getParameter("tableId");
		    TableManager tm=TableManager.getInstance();
		    tm.setConnection(conn);
		    // A missing or empty tableId, an unknown id, and an exception all produce the same
		    // Message.view reply with the same back_url.
		    if(tableId!=null && !"".equals(tableId))
		    {
		    	table= tm.getTableDefineById(Integer.parseInt(tableId,10)); 
		    	if(table!=null)
		    		request.setAttribute("table",table);
		    	else
		    	{
		    		request.setAttribute("message","修改业务表数据初始化失败");
		    		next="Message.view";
		    		request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		    	}
		    } 
		    else 
		    {
			    request.setAttribute("message","修改业务表数据初始化失败");
			    next="Message.view";
			    request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		    }
		} catch (Exception e) 
		{
			e.printStackTrace(); 
            request.setAttribute("message","修改业务表数据初始化失败");
            next="Message.view";
            request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		}
		return next; 
   }
	
	/**
	 * 跳转到增加业务表界面
	 * @param conn
	 * @param request
	 * @return
	 */
	private String ShowAddTable(Connection conn,HttpServletRequest request)
	{
		return "AddTable.view"; 
	}
	
	/**
	 * 新增业务对象映射表
	 * @param conn
	 * @param request
	 * @return
	 */
	private String addNewTable(Connection conn,HttpServletRequest request)
	{
		String next="Message.view";
		TableDefine table=new TableDefine();
		try 
		{
			table.setEglName(StringTools.ifNull(request.getParameter("eglName"))); 
			// A new definition starts with oldTableName equal to its eglName.
			table.setOldTableName(StringTools.ifNull(request.getParameter("eglName")));
			table.setCnnName(StringTools.ifNull(request.getParameter("cnnName")));
			table.setDescrible(StringTools.ifNull(request.getParameter("describle"))); 
			table.setAlias(StringTools.ifNull(request.getParameter("alias")));
			table.setTabType(Integer.parseInt(request.getParameter("tabType"),10));

			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			// The name is checked before inserting, so a duplicate eglName gets its own message
			// and addDefineTable is not called.
			if(!tm.isExistTable(table.getEglName()))
			{
				if(tm.addDefineTable(table))
				{
					request.setAttribute("message","新增业务表成功");
				}
				else
				{
					request.setAttribute("message","新增业务表失败");
				}
			}
			else
			{
				request.setAttribute("message","表名已经存在，新增业务表失败");
			}
				
			request.setAttribute("back_url","ListTable.pfm?pageNumber=1");
		} catch (Exception e) {
			e.printStackTrace(); 
            request.setAttribute("message","新增业务表失败");		
 			// On an exception the back link goes to the add form instead of the list.
 			request.setAttribute("back_url","ShowAddTable.pfm");
		} 

		return next;
   }
	
	/**
	 * 获取业务对象映射表列表
	 * @param conn
	 * @param request
	 * @return
	 */
	private PageObjectBean getListTables(Connection conn,HttpServletRequest request)
	{  
		TableManager tm=TableManager.getInstance();
		tm.setConnection(conn);
		// Defaults to page 1. An unparseable pageNumber is printed and ignored, so page 1 is still
		// used.
		int currentPage=1;
		String pageNumber=request.getParameter("pageNumber");
		// Filter order is alias, cnName, enName; getTableDefine receives them in this order and
		// any of them may be null.
		String[] param={
						request.getParameter("alias"),
						request.getParameter("cnName"),
						request.getParameter("enName"),
						};
		try {
			if(pageNumber!=null && !"".equals(pageNumber))
				currentPage=Integer.parseInt(pageNumber,10);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return tm.getTableDefine(currentPage,param);
	}
	
	/**
	 * 获得导入映射表列表
	 * @param request
	 * @return
	 */
	private String getImportListTables(HttpServletRequest request,ServletContext application)
	{
		String next="ListImpTable.view"; 
		String fileName=request.getParameter("fileName");
		Configuration conf=null;
		Connection _conn=null;
		// A trailing separator is added so that appending fileName gives a child path. For example
		// ".../WEB-INF" plus "db.xml" becomes ".../WEB-INF/db.xml".
		String path=application.getRealPath("/WEB-INF"); 
		if(!path.endsWith(File.separator))
			 path=new StringBuffer(path).append(File.separator).toString();

		int currentPage=1;
		String pageNumber=request.getParameter("pageNumber");  
		String[] param={
						request.getParameter("alias"),
						request.getParameter("cnName"),
						request.getParameter("enName"),
						};
		try {
			if(pageNumber!=null && !"".equals(pageNumber))
				currentPage=Integer.parseInt(pageNumber,10);
			// The config file supplies both the connection settings and the database type that
			// picks the TableManager variant.
			conf=Configuration.getConfigFromFile(getConfigFilePath(path,fileName)); 
			_conn=ConnectionManager.getInstance().getConnection(conf);
			TableManager tm=TableManager.getInstance(conf.getDb_Type());
			tm.setConnection(_conn);
			request.setAttribute("tableList",tm.getTableDefine(currentPage,param));
			request.setAttribute("fileName",fileName);
		} catch (Exception e) {
			next="Message.view";
			// _conn is still null when reading the config, checking the path or connecting fails.
			// All of these are reported as a connection failure; later errors include the
			// exception text.
			if(_conn==null)
				request.setAttribute("message","数据库连接失败");
			else
				request.setAttribute("message",new StringBuffer("获取数据库表定义信息失败<br>").append(e.getMessage()).toString());
			e.printStackTrace();
		}
		finally
		{
			// Releases only the import-source connection; perform closes the default one
			// separately.
			ConnectionManager.close(_conn);
		}
		return next; 
	}
	
	/**
	 * 获得位于WEB-INF目录下的配置文件路径
	 * @param path WEB-INF目录
	 * @param fileName 配置文件名
	 * @return 配置文件路径
	 */
	private String getConfigFilePath(String path,String fileName) throws IOException
	{
		// fileName is appended as given, so a null name becomes the text "null" through
		// StringBuffer.append.
		String filePath=new StringBuffer(path).append(fileName).toString();
		String basePath=new File(path).getCanonicalPath();
		if(!basePath.endsWith(File.separator))
			basePath=basePath+File.separator;
		// Both paths are made canonical before comparing, so ".." segments are resolved first. For
		// example "../web.xml" resolves to the parent of WEB-INF, fails the prefix test and throws
		// IOException.
		if(!new File(filePath).getCanonicalPath().startsWith(basePath))
			throw new IOException("配置文件不在WEB-INF目录下");
		return filePath;
	}
	
	/**
	 * Copies the definitions listed in ids from the database described by the fileName config into
	 * the default database, as one transaction on conn.
	 */
	private String importTableDefines(Connection conn,HttpServletRequest request,ServletContext application)
	{
		String next="Message.view"; 
		String fileName=request.getParameter("fileName");
		String ids=request.getParameter("ids"); 
		Configuration conf=null;
		Connection _conn=null;
		int method=0;
		String path=application.getRealPath("/WEB-INF");
		if(!path.endsWith(File.separator))
			path=new StringBuffer(path).append(File.separator).toString();
		
		String message=null;
		// importMethod is read only when it is an integer; otherwise method stays 0.
		if(StringTools.isInteger(request.getParameter("importMethod")))
			method=Integer.parseInt(request.getParameter("importMethod")); 
		
		// Only bit 0 counts. For example importMethod 3 gives isKeepId true and 2 gives false.
		boolean isKeepId=(method&1)==1; 
		try {
			// With auto-commit off, the deletes below and the import commit together or are rolled
			// back together in the catch.
			ConnectionManager.setAutoCommit(conn,false);
			conf=Configuration.getConfigFromFile(getConfigFilePath(path,fileName));
			_conn=ConnectionManager.getInstance().getConnection(conf);
			TableManager _tm=TableManager.getInstance(conf.getDb_Type());	
			_tm.setConnection(_conn);
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			if(isKeepId)
			{
				// When ids are kept, each listed id is first deleted from the local definitions.
				// ids is split on commas, so "4,7" deletes "4" and "7".
				String[] temp=ids.split(","); 
				for(int i=0;i<temp.length;i+=1)
				{
					tm.delDefineTable(temp[i],null);
				}
			}
			// A null result counts as success and gets the default success text; any other
			// returned text is shown as it is.
			message=tm.importTableFromOtherDefine(ids,_tm,isKeepId);
			ConnectionManager.commit(conn); 
			if(message==null)
				message="成功导入数据库表定义";
			
			request.setAttribute("message",message);
		} catch (Exception e) 
		{
			ConnectionManager.rollback(conn);
			if(_conn==null)
				request.setAttribute("message","数据连接失败");
				else
				request.setAttribute("message",new StringBuffer("数据库表定义信息导入失败<br>").append(e.getMessage()).toString());
			e.printStackTrace(); 
		}
		finally
		{
			// Auto-commit is restored in finally because perform still holds conn and closes it
			// afterwards.
			ConnectionManager.setAutoCommit(conn,true); 
			ConnectionManager.close(_conn);
		}
		// Set after the try, so both success and failure link to the import objects page.
		request.setAttribute("back_url","ShowImportObjects.pfm?type=2");
		return next;
	}  
	
	/**
	 * Builds, once per session, script text that maps each table to its column names, plus option
	 * markup, for ListTableFieldData.view.
	 */
	private String getAllTable_Field(Connection conn,HttpServletRequest request)
	{
		String next="ListTableFieldData.view";
		HttpSession session=request.getSession(); 
		if(session.getAttribute("tableArray")==null)
		{
			TreeMap tableMap=null;
			ArrayList fields=null;
			Iterator tableVt=null,tableCnNameVt=null;
			StringBuffer tableArray=new StringBuffer();
			StringBuffer tableList=new StringBuffer();
			String[] tempTable=null;
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn); 
			tableMap=tm.getTables();
			tableVt=tableMap.keySet().iterator(); 
			// Example: a table entry whose elements 0 and 1 are "A" and "B", with columns c1 and
			// c2, gives the line tables["A(B)"] = ["c1","c2"]; and the option <option
			// value="B">A(B)</option>.
			tableArray.append(new StringBuffer("\tvar tables = new Array(").append(tableMap.size()).append(");\n").toString()); 
			// TreeMap keys come in ascending order, so tables appear sorted by their Integer id.
			while(tableVt.hasNext()) 
			{  
				Integer tabId=(Integer)tableVt.next(); 
				fields=tm.getColumns(tabId.toString()); 
				tempTable=(String[])tableMap.get(tabId);
				tableList.append(new StringBuffer("<option value=\"").append(tempTable[1]).append("\">").append(tempTable[0]).append("(").append(tempTable[1]).append(")</option>").toString());
				tableArray.append(new StringBuffer("\ttables[\"").append(tempTable[0]).append("(").append(tempTable[1]).append(")\"] = [").toString()); 
				for(int i=0;i<fields.size();i+=1) 
				{
					// Only the last column has no trailing comma. A table with no columns gives an
					// empty array [].
					if((i+1)==fields.size())
						tableArray.append(new StringBuffer("\"").append((String)fields.get(i)).append("\"").toString());
					else
						tableArray.append(new StringBuffer("\"").append((String)fields.get(i)).append("\",").toString());
				}
				tableArray.append("];\n");  
			}
			session.removeAttribute("tableArray");
			session.setAttribute("tableArray",tableArray.toString());
			session.removeAttribute("tableList");
			// The option markup is stored under tableMap. tableList, removed above, is also the
			// attribute RefreshDefineInSession clears.
			session.setAttribute("tableMap",tableList.toString());
		}
		return next;
	}
	
	private String getTabFieldForMultiSelect(Connection conn,HttpServletRequest request) {
		String next="SelectTableFields.view";
		HttpSession session=request.getSession();
		// Any imp parameter, even an empty one, switches the view to ImpTemplateField.view.
		if(request.getParameter("imp")!=null){
			next="ImpTemplateField.view";
		}
		// Uses the same session cache and the same markup format as getAllTable_Field, so
		// whichever of the two runs first builds it for both.
		if(session.getAttribute("tableArray")==null) {
			TreeMap tableMap=null;
			ArrayList fields=null;
			Iterator tableVt=null,tableCnNameVt=null;
			StringBuffer tableArray=new StringBuffer();
			StringBuffer tableList=new StringBuffer();
			String[] tempTable=null;
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn); 
			tableMap=tm.getTables();
			tableVt=tableMap.keySet().iterator(); 
			tableArray.append(new StringBuffer("\tvar tables = new Array(").append(tableMap.size()).append(");\n").toString()); 
			while(tableVt.hasNext()) 
			{  
				Integer tabId=(Integer)tableVt.next(); 
				fields=tm.getColumns(tabId.toString()); 
				tempTable=(String[])tableMap.get(tabId);
				tableList.append(new StringBuffer("<option value=\"").append(tempTable[1]).append("\">").append(tempTable[0]).append("(").append(tempTable[1]).append(")</option>").toString());
				tableArray.append(new StringBuffer("\ttables[\"").append(tempTable[0]).append("(").append(tempTable[1]).append(")\"] = [").toString()); 
				for(int i=0;i<fields.size();i+=1) 
				{
					if((i+1)==fields.size())
						tableArray.append(new StringBuffer("\"").append((String)fields.get(i)).append("\"").toString());
					else
						tableArray.append(new StringBuffer("\"").append((String)fields.get(i)).append("\",").toString());
				}
				tableArray.append("];\n");  
			}
			session.removeAttribute("tableArray");
			session.setAttribute("tableArray",tableArray.toString());
			session.removeAttribute("tableList");
			session.setAttribute("tableMap",tableList.toString());
		}
		return next;
	}
}
