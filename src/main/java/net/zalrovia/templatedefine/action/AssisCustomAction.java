/*
 * Serves the helper pages of the template-customization screens by choosing a helper method from
 * the action name. Each helper reads tables, template classes, resources, list fields or files
 * under the web root, and turns them into JavaScript array text, HTML option strings or object
 * arrays. Results go into request attributes (session attributes for the table/field data) and the
 * method returns a view name. Branches that need the database borrow a pooled connection, which
 * the finally block in perform closes.
 */
package net.zalrovia.templatedefine.action;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.Resource;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.QueryListManager;
import net.zalrovia.manager.ResourceManager;
import net.zalrovia.manager.TableManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.ResourceFile;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/** 
 * 类名称：AssisCustomAction
 * 类描述：系统模板定制動作輔助類
 */
public class AssisCustomAction extends Action {
	/**
	 * Label of node 0 in the template-class tree built by listTemplateMain.
	 */
	private String rootClassName = "模板分类列表";//模板分类树的根节点名称
	/**
	 * Label of node 0 in the resource tree built by selectItem.
	 */
	private String rootResourceName = "资源列表";//资源树的根节点名称
	
	/* (非 Javadoc)
	 * @see net.sylaria.core.Action#perform(javax.servlet.ServletContext, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public String perform(ServletContext application,
								HttpServletRequest request,
								HttpServletResponse response) throws Exception {
		// Stays null when the action name matches none of the branches, and perform then returns
		// null.
		String next = null;
		String actionName = getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator)session.getAttribute("user_Info");
		// Only the database branches assign this, so the finally block receives null for the
		// others.
		Connection c_conn = null;

		// The finally block closes the borrowed connection even when a helper throws.
		try{
			//判断当前系统用户是否是超级管理员，如果不是则不能访问数据
			if((opt != null)&&(!opt.isSuperAdminUser())){
				next = "Message.view";
				// The preview action gets its own message, which points the user to
				// gettemplate.jsp instead.
				if(actionName.equalsIgnoreCase("TemplatePreview.pfm"))
					request.setAttribute("message","当前用户没有模板定制的预览操作权限，请使用gettemplate.jsp程序调用该模板");
				else
					request.setAttribute("message","当前用户没有操作权限");
				return next;
			}
			
			//模板预览
			if (actionName.equalsIgnoreCase("TemplatePreview.pfm")){
				next = doPreviewTemplate(request,response);
			}
			else if(actionName.equalsIgnoreCase("AssisSelectTable.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getDbTables(c_conn,request);
			}
			else if(actionName.equalsIgnoreCase("AssisSelectField.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getDbTableFields(c_conn,request);
			}
			else if(actionName.equalsIgnoreCase("AssisSelectTemplate.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = listTemplateMain(c_conn,request);
			}
			else if(actionName.equalsIgnoreCase("AssisSelectResMain.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = listResourceMain(c_conn,application,request);
			}
			else if(actionName.equalsIgnoreCase("AssisListResFile.pfm")){
				// Reads only the file system, so no connection is opened.
				next = listResFiles(application,request);
			}
			else if(actionName.equalsIgnoreCase("AssisSelectItem.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = selectItem(c_conn,request);
			}
			else if(actionName.equalsIgnoreCase("AssisFormatListField.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next =  showListField(c_conn,request,application);
			}
			else if(actionName.equalsIgnoreCase("AssisDataItemsList.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showDataListItems(c_conn,request,application);
			}
			else if(actionName.equalsIgnoreCase("AssisDataUnfItemsList.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				// Reuses showDataListItems to fill the "items" attribute but ignores its view
				// name. A bad listId therefore still leads to AssisDataUnfItemsList.view, with
				// "message" set.
				showDataListItems(c_conn,request,application);
				next = "AssisDataUnfItemsList.view";
			}
			else if(actionName.equalsIgnoreCase("AssisFormatTemplateField.pfm")){
				// Needs only the request parameter and the date formatter, so no connection is
				// opened.
				next = getTemplateFieldFormater(request,application);
			}
			else if(actionName.equalsIgnoreCase("UnfixTableFieldList.pfm")){
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showUnfixTableListField(c_conn,request);
			}
		}
		finally{
			ConnectionManager.close(c_conn);
		}
		return next;
	}//end method
	
	/**
	 * 描述：模板预览动作
	 * @param request
	 * @param response
	 * @return
	 */
	private String doPreviewTemplate(HttpServletRequest request,HttpServletResponse response){
		//直接由页面调用动作文件完成模板预览任务
		return "TemplatePreview.view";
	}
	
	/**
	 * 描述：获取数据库中的表信息列表，页面为多选框
	 * @param conn
	 * @param request
	 * @return
	 */
	private String getDbTables(Connection conn,HttpServletRequest request){
		// The result is a JavaScript literal, for example var tab = [["A","B","C"],["D","E","F"]],
		// or "var tab = null;" when no tables are found.
		String next = "AssisSelectTable.view";
		
		TreeMap tableMap = null;//保存枚举列表的Map
		Iterator tableVt = null;//Map的Iterator指针		
		StringBuffer tableArray = new StringBuffer();//返回的JS字符串
		String[] tempTable = null;//临时变量
		
		TableManager tm = TableManager.getInstance();
		tm.setConnection(conn);
		// Values are String arrays, and the first three entries of each become the three quoted
		// fields of one JS entry.
		tableMap = tm.getFullTables();
		tableVt = tableMap.keySet().iterator();
		
		while(tableVt.hasNext()){
			Integer tabId = (Integer)tableVt.next();
			tempTable = (String[])tableMap.get(tabId);
			// Puts a comma before every entry except the first, so the list is a valid array body.
			if (tableArray.length() > 0)tableArray.append(",");
			// Each field has its double quotes backslash-escaped, so a quote inside a name cannot
			// end the JS string early.
			tableArray.append(new StringBuffer("[\"")
			.append(tempTable[0].replace("\"","\\\"")).append("\",\"")
			.append(tempTable[1].replace("\"","\\\"")).append("\",\"")
			.append(tempTable[2].replace("\"","\\\"")).append("\"]")
			.toString());
		}//end while loop
		if(tableArray.length() > 0){
			tableArray.insert(0, "var tab = [").append("]");
		}else{
			tableArray.insert(0, "var tab = null;");
		}
		// Stored in request scope as the StringBuffer itself, not a String.
		request.setAttribute("tableArray",tableArray);//保存菜单列表
		
		return next;
	}//end method
	
	/**
	 * 描述：获取当前模板系统对应的字段，页面为下拉框或复选框
	 * @param request
	 * @return
	 */
	private String getDbTableFields(Connection conn,HttpServletRequest request)  {
		String next = "AssisSelectField.view";
		HttpSession session = request.getSession();
		
		//先判断当前是否存在表和字段的session
		if(session.getAttribute("tableArray") == null){
			TreeMap tableMap = null;//保存枚举列表的Map
			ArrayList fields = null;//保存表字段结果集的列表对象
			Iterator tableVt = null;//Map的Iterator指针
			StringBuffer tableArray = new StringBuffer();//返回的JS字符串
			StringBuffer tableList = new StringBuffer();//返回列表框的相关列表字符串
			String[] tempTable = null;//临时变量
			
			TableManager tm = TableManager.getInstance();
			tm.setConnection(conn);
			// Uses getTables, whose String[] values are read as [0] display name and [1] table
			// code.
			tableMap = tm.getTables();
			tableVt = tableMap.keySet().iterator();
			
			//拼接第一个JS的开始数组
			tableArray.append(new StringBuffer("\tvar tables = new Array(")
						.append(tableMap.size()).append(");\n").toString());
			while(tableVt.hasNext()){
				Integer tabId = (Integer)tableVt.next();
				// Fetches the column names of one table by its Integer key as a string, and the
				// list entries are cast to String.
				fields = tm.getColumns(tabId.toString());
				//拼接左边的表列表
				tempTable = (String[])tableMap.get(tabId);
				// One option per table, valued by the code and labelled "name(code)", e.g. value
				// T_USER with label Users(T_USER).
				tableList.append(new StringBuffer("<option value=\"")
							.append(tempTable[1])
							.append("\">")
							.append(tempTable[0])
							.append("(").append(tempTable[1]).append(")")
							.append("</option>")
							.toString());
				
				// Adds a line such as tables["Users(T_USER)"] = ["ID","NAME"];, keyed by the same
				// "name(code)" text the option shows.
				tableArray.append(new StringBuffer("\ttables[\"")
								.append(tempTable[0])
								.append("(").append(tempTable[1]).append(")")
								.append("\"] = [")
								.toString());
				// Only the last column skips the trailing comma; a table with no columns yields
				// tables["..."] = [];.
				for(int i=0;i<fields.size();i++){
					if((i+1)==fields.size()){
						tableArray.append(new StringBuffer("\"")
											.append((String)fields.get(i))
											.append("\"")
											.toString());
					}else{
						tableArray.append(new StringBuffer("\"")
											.append((String)fields.get(i))
											.append("\",")
											.toString());
					}
				}
				tableArray.append("];\n");
				
			}//end while loop			

			//删除session中的表和字段信息列表
			session.removeAttribute("tableArray");
			// The script text is stored as a String in the session, which is what the null check
			// above tests on the next call.
			session.setAttribute("tableArray",tableArray.toString());//保存JS的数组
			session.removeAttribute("tableList");
			// The option HTML is stored under the session key "tableMap".
			session.setAttribute("tableMap",tableList.toString());//保存表选项列表信息
		}
		
		return next;
	}
	
	/**
	 * 描述：显示系统模板的目录列表对应JS树型菜单
	 * @param conn
	 * @param request
	 * @return
	 */
	private String listTemplateMain(Connection conn,HttpServletRequest request){
		String next = "AssisSelectTemplate.view";

		//获取系统的模板列表
		StringBuffer bufQlcJsTree = new StringBuffer();//资源的目录列表JS树型结构字符串 
		try{
	        //获取所有的模板信息
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// Template classes keyed in a TreeMap. The parent lookup below probes it with the
			// parent id as a String, so only such keys link a node to its parent.
			TreeMap tp = tm.getAllTemplateClass();
			
			// Builds a comma-wrapped list of distinct parent ids. Parents 3, 3, 5 give ",3," and
			// then ",3,5,", so the page can search ",id," to know whether a node has children.
			String check = "";
			
			//第一步：先写入根节点
			bufQlcJsTree.append("[");//第一个左边括号符
			bufQlcJsTree.append("0,");//根的ID
			bufQlcJsTree.append("-1,");//不存在父节点
			bufQlcJsTree.append(new StringBuffer("\"").append(rootClassName).append("\"").toString());//节点的名称
			bufQlcJsTree.append("]");//第一个右边的括号符
			
			//第二步：追加其它节点
			if(tp != null && tp.size() > 0){
				Set keys = tp.keySet();
				Iterator i = keys.iterator();
				while(i.hasNext()){
					//追加头一个逗号
					if (bufQlcJsTree.length() > 0)bufQlcJsTree.append(",");	
					
					bufQlcJsTree.append("[");//第二个左边括号符
					
					TemplateClass tc = (TemplateClass)tp.get(i.next());
					//检查：是否含有子节点
					if(check.equals(""))check = new StringBuffer(",")
										.append(tc.getParentId()).append(",").toString();
					else if(check.indexOf(new StringBuffer(",").append(tc.getParentId())
									.append(",").toString()) == -1)check += tc.getParentId() + ",";
					//将对象的属性转化成JS
					bufQlcJsTree.append(new StringBuffer(String.valueOf(tc.getId())).append(",").toString());//分类的主键ID					
					// A class whose parent id is not a key of the map is attached to root "0". The
					// parent id is quoted while the node id is not, e.g. [5,"3","News"].
					if(tp.containsKey(new StringBuffer(String.valueOf(tc.getParentId())).toString())){
						bufQlcJsTree.append(new StringBuffer("\"").append(tc.getParentId()).append("\",").toString());//父节点的ID
					}else{
						bufQlcJsTree.append("\"0\",");//根的ID
					}
					bufQlcJsTree.append(new StringBuffer("\"").append(tc.getName()).append("\"").toString());
					
					bufQlcJsTree.append("]");//第二个右边的括号符
				}//end while loop
			}//end if
				
			// Wraps the node list into one outer array, e.g. [[0,-1,"模板分类列表"],[5,"0","News"]].
			if(bufQlcJsTree.length() > 0) bufQlcJsTree.insert(0,"[").append("]");
			request.setAttribute("orgTree",bufQlcJsTree.toString());
			request.setAttribute("check",check);
		}
		catch(Exception ex){
			request.setAttribute("message","获取模板分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * 描述：显示系统资源的列表
	 * @param conn
	 * @param request
	 * @return
	 */
	private String listResourceMain(Connection conn,ServletContext application,HttpServletRequest request) throws Exception{
		String next = "AssisSelectResMain.view";
		
		//显示系统的资源模块列表
		ResourceFileManager rfm = new ResourceFileManager();
		ArrayList list = null;
		rfm.setConnection(conn);
		// Each list entry is a String[] whose first four entries become one node of the
		// system-resource tree.
		list = rfm.getSysResource();
		
		request.setAttribute("sysResource",getSysresTree(list));
		// Can be null when the web-root directory cannot be read, because getDirListJs returns
		// null on any exception.
		request.setAttribute("fileTree",getDirListJs(application,request));
		
		return next;
	}
	
	/**
	 * 描述：返回系统的资源对应JS
	 * @param list
	 * @return
	 */
	private StringBuffer getSysresTree(ArrayList list){
		StringBuffer bufQlcJsTree = new StringBuffer();//资源的目录列表JS树型结构字符串 
		
		//第一步：先写入根节点
		bufQlcJsTree.append("[");//第一个左边括号符
		bufQlcJsTree.append("0,");//根的ID
		bufQlcJsTree.append("-1,");//不存在父节点
		// The root carries a fourth empty field so it has as many columns as the resource rows.
		bufQlcJsTree.append("\"系统资源\",\"\"");//节点的名称
		bufQlcJsTree.append("]");//第一个右边的括号符
		
		//第二步：追加其它节点
		if(list != null && list.size() > 0){
			for(int i=0;i<list.size();i++){
				String[] temp = (String[])list.get(i);
				// Each row starts with its own comma after the root, and all four fields are
				// quoted, e.g. ,["12","3","Name","path"].
				bufQlcJsTree.append(new StringBuffer(",[\"").append(temp[0]).append("\",").toString());//节点的主键ID	
				bufQlcJsTree.append(new StringBuffer("\"").append(temp[1]).append("\",").toString());//父节点的ID
				bufQlcJsTree.append(new StringBuffer("\"").append(temp[2]).append("\",").toString());
				bufQlcJsTree.append(new StringBuffer("\"").append(temp[3]).append("\"").toString());
				bufQlcJsTree.append("]");//每条记录的右括号符
			}///end for loop
		}//end if
			
		if(bufQlcJsTree.length() > 0) bufQlcJsTree.insert(0,"[").append("]");
		
		return bufQlcJsTree;
	}
	
	/**
	 * 描述：返回基于系统资源库的目录列表数
	 * @param application
	 * @param request
	 * @return
	 */
	private StringBuffer getDirListJs(ServletContext application,HttpServletRequest request){
		StringBuffer bufQlcJsTree = new StringBuffer();//资源的目录列表JS树型结构字符串
		//第一步：获取根目录
		String rootPath = Configuration.getInstance().getAppUrl();
		
		ResourceFileManager rfm = null;
		ResourceFile[] arrFiles = null;
		
		// The configured application URL becomes a context path. A blank or missing value gives
		// "/", and "app" becomes "/app".
		if(rootPath == null || rootPath.trim().equals(""))rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) rootPath = "/" + rootPath;
		
		try {
			// getRealPath maps the context path to a disk directory. When it returns null, the
			// File constructor throws a NullPointerException, which the catch turns into a null
			// result.
			File selectRoot = new File(application.getRealPath(rootPath));
			if(selectRoot == null||!selectRoot.exists()){
				// A missing directory is thrown so the catch path returns null instead of a tree
				// with only the root.
				throw new Exception("当前目录不存在");
			}//end if
			rfm = new ResourceFileManager();
			arrFiles = rfm.getDirectory(selectRoot, 0);
			
			//第一步：先写入根节点
			bufQlcJsTree.append("[");//第一个左边括号符
			bufQlcJsTree.append("0,");//根的ID
			bufQlcJsTree.append("-1,");//不存在父节点
			bufQlcJsTree.append("\"目录列表\"");//节点的名称
			bufQlcJsTree.append("]");//第一个右边的括号符
			
			//第二步：追加其它节点
			if(arrFiles != null && arrFiles.length > 0){
				for(int i=0;i<arrFiles.length;i++){
					//追加头一个逗号
					if (bufQlcJsTree.length() > 0)bufQlcJsTree.append(",");
					
					bufQlcJsTree.append("[");//第二个左边括号符
					// Directory node: unquoted id, quoted parent id and quoted name, after the
					// root [0,-1,"目录列表"].
					bufQlcJsTree.append(new StringBuffer(String.valueOf(arrFiles[i].getId()))
											.append(",").toString());//目录的主键ID	
					bufQlcJsTree.append(new StringBuffer("\"").append(arrFiles[i].getParentId())
											.append("\",").toString());//父节点的ID
					bufQlcJsTree.append(new StringBuffer("\"").append(arrFiles[i].getName())
											.append("\"").toString());
					bufQlcJsTree.append("]");//第二个右边的括号符
				}///end for loop
			}//end if			
			if(bufQlcJsTree.length() > 0) bufQlcJsTree.insert(0,"[").append("]");
		} catch (Exception ex) {
			ex.printStackTrace();
			// A null buffer tells the caller that the directory tree is unavailable.
			bufQlcJsTree = null;			
		}	

		return bufQlcJsTree;
	}
	
	/**
	 * 描述：获取当前目录对应的子目录和文件列表和文件列表
	 * @param application
	 * @param request
	 * @return
	 */
	private String listResFiles(ServletContext application,HttpServletRequest request){
		String next = "AssisListResFile.view";
		String rootPath = Configuration.getInstance().getAppUrl();		
		// Directory relative to the web root chosen on the page, where empty or absent means the
		// root itself.
		String subDir = request.getParameter("selectedDir");
		ResourceFileManager rfm = null;
		ResourceFile[] arrFiles = null;
		
		if(subDir == null)subDir = "";
		if(rootPath == null || rootPath.trim().equals(""))rootPath = "/";
		rootPath = rootPath.trim();
		if (!rootPath.startsWith("/")) rootPath = "/" + rootPath;
		// Ensures a separator before the sub-directory is appended, so appUrl "app" with
		// selectedDir "img" gives "/app/img".
		if (!rootPath.endsWith("/"))rootPath += "/";
		rootPath += subDir;
		
		try {
			File selectRoot = new File(application.getRealPath(rootPath));
			//不允许跳出资源根目录
			if(selectRoot == null||!selectRoot.exists()||subDir.indexOf("..") != -1){
				next = "Message.view";
				request.setAttribute("message",new StringBuffer("当前目录[")
												.append(subDir).append("]不存在").toString());
				return next;
			}//end if
			rfm = new ResourceFileManager();
			// getFiles takes a different second argument at the root than in a sub-directory.
			if(subDir.equals("")){
				arrFiles = rfm.getFiles(selectRoot,0);
			}else{
				arrFiles = rfm.getFiles(selectRoot,1);
			}
			
			request.setAttribute("files",arrFiles);
			request.setAttribute("subDir",subDir);
		} catch (Exception ex) {
			request.setAttribute("message","读取文件目录不成功");
			next = "Message.view";
			ex.printStackTrace();
		}	
		
		return next;
	}
	
	/**
	 * 描述：显示当前列表字段列表
	 * @param conn
	 * @param request
	 * @return
	 */
	private String showListField(Connection conn,HttpServletRequest request,ServletContext application){
		String next = "AssisFormatListField.view";
		QueryListManager qm = null;
		String listId = null;//系统列表定义主键ID
		ListItem[] items = null;
		String dataFormater = null;
		int num = 0;
		
		// listId is accepted only when it is an integer string, and it is kept as a String for the
		// query.
		if(StringTools.isInteger(request.getParameter("listId")))
			listId = request.getParameter("listId");
		if(listId == null){
			next = "Message.view";
			request.setAttribute("message","参数传递错误");
			return next;
		}
		
		//获取当前日期子格式化对应的下拉列表
		dataFormater = Tools.getDateFormater(request,application);
		// No message is set here, so the message page shows whatever "message" the request already
		// holds.
		if(dataFormater == null){
			next = "Message.view";
			return next;
		}
		
		//获取当前查询列表的字段
		qm = QueryListManager.getInstance();
		qm.setConnection(conn);

		try {
			// A lookup failure is only printed: items stays null, num stays 0, and the normal view
			// is still returned.
			items = qm.searchOneQueryListFields(listId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		//计算：含有多少个日期字段和字符串字段
		if(items != null){
			// Counts fields that are date or character typed. Fields typed date, char and number
			// give num = 2.
			for(int i=0;i<items.length;i++){
				if (Tools.isDate(items[i].getFieldType()) || 
							Tools.isCharacter(items[i].getFieldType()))num++;
			}
		}
		request.setAttribute("num",new Integer(num));
		request.setAttribute("list",dataFormater);
		request.setAttribute("items",items);
		
		return next;
	}
	
	/**
	 * 描述：显示当前列表字段代码项选择列表
	 * @param conn
	 * @param request
	 * @param application
	 * @return
	 */
	private String showDataListItems(Connection conn,HttpServletRequest request,ServletContext application){
		String next = "AssisDataItemsList.view";
		QueryListManager qm = null;
		String listId = null;//系统列表定义主键ID
		ListItem[] items = null;
		
		// Same integer check on listId as showListField, and a failed field lookup again leaves
		// "items" null.
		if(StringTools.isInteger(request.getParameter("listId")))
			listId = request.getParameter("listId");
		if(listId == null){
			next = "Message.view";
			request.setAttribute("message","参数传递错误");
			return next;
		}
		
		//获取当前查询列表的字段
		qm = QueryListManager.getInstance();
		qm.setConnection(conn);

		try {
			items = qm.searchOneQueryListFields(listId);
		} catch (Exception e1) {
			e1.printStackTrace();
		}		

		request.setAttribute("items",items);
		
		return next;
	}
	
	/**
	 * 描述：返回当前模板字段的格式化列表对应的数据
	 * @param request
	 * @param application
	 * @return
	 */
	private String getTemplateFieldFormater(HttpServletRequest request,ServletContext application){
		// -1 means no valid type. A missing or non-integer parameter, or a literal -1, ends in the
		// alert below.
		int fieldDataType = -1;
		String next = "AssisFormatTemplateField.view";
		String dataFormater = null;
		
		if(StringTools.isInteger(request.getParameter("fieldDataType")))
			fieldDataType = Integer.parseInt(request.getParameter("fieldDataType"), 10);
		if(fieldDataType == -1){
			next = "Message.view";
			// Sends script that shows an alert and then closes the popup window, instead of text.
			request.setAttribute("javascript",
				"alert(\"获取模板字段数据类型错误\");window.opener=null;window.open('','_self');window.close();");
			return next;
		}
		
		// Type codes 2, 16, 32 and 64 are character fields, 8 and 128 date fields, and 256 decimal
		// places. Any other code leaves "list" null while still setting "type".
		switch(fieldDataType){
			//字符类字段
			case 2:
			case 16:
			case 32:
			case 64:					
				dataFormater =  "<option value=\"#html\">HTML格式化</option>" +
								"<option value=\"#gb2312\">特殊字符处理</option>";
				break;
			//日期类字段
			case 8:
			case 128:
				dataFormater =  Tools.getDateFormater(request,application);
				break;
			//小数位数
			case 256:
				// Offers one to five decimal places as plain option HTML.
				dataFormater =	"<option value=\"1\">1位</option><option value=\"2\">2位</option>" +
								"<option value=\"3\">3位</option><option value=\"4\">4位</option>" +
								"<option value=\"5\">5位</option>";
				break;
			default:
				break;
		}
		
		request.setAttribute("type",new Integer(fieldDataType));
		request.setAttribute("list",dataFormater);
		
		return next;
	}	
	
	/**
	 * 描述：显示未设置数据库表对应字段的列表字段信息
	 * @param conn
	 * @param request
	 * @return
	 */
	private String showUnfixTableListField(Connection conn,HttpServletRequest request){
		String next = "UnfixTableFieldList.view";
		QueryListManager qm = null;
		String listId = null;//系统列表定义主键ID
		// -1 marks a missing or non-integer sequenceId.
		int seqId = -1;//系统顺戏序号
		ListItem[] items = null;
		StringBuffer message = new StringBuffer();
		
		int fieldCount = 0;//系统字段对应的个数,-1表示出错
		String alias = null;
		
		if(StringTools.isInteger(request.getParameter("listId")))
			listId = request.getParameter("listId");
		if(StringTools.isInteger(request.getParameter("sequenceId")))
			seqId = Integer.parseInt(request.getParameter("sequenceId"), 10);
		
		// Parameter errors are collected but do not stop the query, so later errors are appended
		// to the same message.
		if(seqId == -1)message.append("未定义系统顺序字段<br>");
		if(listId == null)message.append("参数[listId]传递错误<br>");
		
		try{	
			//获取列表字段的相关信息
			qm = QueryListManager.getInstance();
			qm.setConnection(conn);
			// Runs even when listId is null. Any exception, including a null items array in the
			// loop, adds the read-error message.
			items = qm.searchOneQueryListFields(listId);	
			
			for(int i=0;i<items.length;i++){
				// Fields not bound to a table column (fieldId of zero or less) take part in
				// neither the checks nor the count.
				if(items[i].getFieldId() <= 0)continue;//不分析未对应表字段的信息
				if(items[i].isSystemField()){//当前字段属于系统字段
					//验证本字段是否是代码字段
					if(items[i].isCodeItem())
						message.append("[").append(items[i].getListItemName())
								.append("]是系统字段不能定义代码项<br>");
					
					//验证系统字段/顺序字段的数据类型是正确
					if(Tools.isCharacter(items[i].getFieldType()) || 
							Tools.isNumber(items[i].getFieldType())){//系统字段是字符或数字类型
						// A system field must be character or non-float numeric, and the same
						// message is added for both kinds of violation.
						if(Tools.isFloat(items[i].getFieldType()))//系统字段不能是浮点类型
							message.append("系统/序号字段对应的只能是字符或整数类型<br>");
					}else{//系统字段不是字符或数字类型
						message.append("系统/序号字段对应的只能是字符或整数类型<br>");
					}
				}
				//计算：是否含有多个不同的表字段
				if(alias == null)
					alias = items[i].getFieldAlias().substring(0,
							items[i].getFieldAlias().indexOf(".")+1);
				// Every bound field must share the first field's prefix. "t.a", "t.b", "u.c" count
				// 1 and 2, then set -1 and stop.
				if(fieldCount > 0 && !items[i].getFieldAlias().startsWith(alias)){
					fieldCount = -1;
					break;
				}
				fieldCount++;
			}//end for loop
			
			// Zero bound fields and fields from several tables each get their own message.
			if(fieldCount <= 0){
				if(fieldCount == 0){
					message.append("没有定义对应数据库字段的查询列表字段<br>");
				}else if(fieldCount == -1){
					message.append("当前查询列表引用数据库表不能多于一个<br>");
				}else{
					message.append("未知错误<br>");
				}
			}//end if
			
		} catch (Exception ex) {
			ex.printStackTrace();
			message.append("读取查询列表字段出错<br>");
		}
		
		//发送页面提示信息
		if (message.length() > 0){
			next = "Message.view";
			request.setAttribute("message",message.toString());
		}else{
			request.setAttribute("items",items);
		}
		
		return next;
	}
	
	/**
	 * 描述：获取资源树型列表
	 * @param conn
	 * @param request
	 * @return
	 */
	private String selectItem(Connection conn,HttpServletRequest request){
		String next = "AssisSelectItem.view";
		//获取所有的系统资源
		StringBuffer bufOrgJsTree = new StringBuffer();//资源的目录列表JS树型结构字符串 
		try{
			//第一步：先写入根节点			
			bufOrgJsTree.append("[");//第一个左边括号符
			bufOrgJsTree.append("0,");//根的ID
			bufOrgJsTree.append("-1,");//不存在父节点
			// Root node [0,-1,"资源列表"], the parent used for top-level or orphan resources.
			bufOrgJsTree.append(new StringBuffer("\"").append(rootResourceName).append("\"").toString());//节点的名称
			bufOrgJsTree.append("]");//第一个右边的括号符
	        
	        //获取所有的资源信息
			ResourceManager rm = ResourceManager.getInstance();
			rm.setConnection(conn);
			TreeMap tp = rm.getAllResource();
			
			//第二步：写入其它节点
			if(tp != null && tp.size() > 0){
				Set keys = tp.keySet();
				Iterator i = keys.iterator();
				while(i.hasNext()){
					//追加头一个逗号
					if (bufOrgJsTree.length() > 0)bufOrgJsTree.append(",");
					bufOrgJsTree.append("[");
					
					Resource rc = (Resource)tp.get(i.next());
					//将对象的属性转化成JS
					bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").toString());//资源主键ID					
					// A resource is linked to its parent only when its hierarchy code is longer
					// than 3 and the map holds its parent hierarchy as a key. Otherwise it hangs
					// under root "0".
					if(rc.getHierarchyLen() > 3 && tp.containsKey(rc.getParentHierarchy())){
						bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append("\",").toString());//父节点的ID
					}else{
						bufOrgJsTree.append("\"0\",");//根的ID
					}
					bufOrgJsTree.append(new StringBuffer("\"").append(rc.getName()).append("\"").toString());
					
					bufOrgJsTree.append("]");
				}//end while loop
			}//end if
				
			// Always true because the root is already written, so "orgTree" is set whenever no
			// exception occurs.
			if(bufOrgJsTree.length() > 0) {
				bufOrgJsTree.insert(0,"[").append("]");
				request.setAttribute("orgTree",bufOrgJsTree.toString());
			}
		}
		catch(Exception ex){
			// A failure loading resources shows Message.view and leaves "orgTree" unset.
			request.setAttribute("message","获取资源信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}


}//end class
