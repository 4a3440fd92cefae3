/*
 * Serves the administration pages for query lists and their classes: perform checks that the
 * session user is a super admin, picks a handler by the request's action name and returns the name
 * of the view or action to show next. Each handler reads request parameters, works through a
 * QueryListManager bound to a connection it is given or opens, and hands results to the page as
 * request attributes such as qls, orgTree, check, message and back_url. The import handlers read a
 * second database whose settings come from a configuration file under WEB-INF, located through
 * resolveConfigFile. Several handlers build the same class tree as JavaScript array text from
 * getAllQueryListClass.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.eo.QueryList;
import net.zalrovia.eo.QueryListClass;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

/**
 * One instance handles many action names; the only field is the root label, so per-request data
 * travels in locals and request attributes.
 */
public class QueryListManagerAction extends Action {
	/**
	 * 树中根结点的名字
	 */
	private String rootOrganizeName = "查询列表分类列表";

	/**
	 * 构造函数
	 */
	public QueryListManagerAction() {
	}

	/**
	 * 执行查询列表的请求
	 */
	public String perform(ServletContext application,HttpServletRequest request, HttpServletResponse response)
																			 throws Exception{
		// Stays null until a branch sets it, so the catch block can tell whether a handler had
		// already chosen a page; an action name matching no branch returns null.
		String next = null;
		String actionName = this.getName();

		// 获取登录用户的信息
		HttpSession session = request.getSession();
		// The operator stored under user_Info; a missing one is handled the same as a user without
		// super admin rights.
		Operator opt = (Operator) session.getAttribute("user_Info");
		// Opened inside the branch that needs it and closed in the finally block; the two
		// import-browsing branches leave it null and manage their own connection to the other
		// database.
		Connection c_conn = null;
		try{
			// 如果权限不足，或者未登录
			if (opt == null || ! opt.isSuperAdminUser()) {
				String message = "当前用户没有此操作权限！";
				request.setAttribute("message", message);
				next = "Message.view";
			} else if (actionName.equalsIgnoreCase("QueryListManage.pfm")){	// 查询列表操作主框架
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getQueryListMain(c_conn, request);
			} else if (actionName.equalsIgnoreCase("GetAddQueryList.pfm")) {	// 获取增加查询列表页面
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showAddQueryList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("AddQueryList.pfm")) {	// 增加查询列表
				c_conn = ConnectionManager.getInstance().getConnection();
				next = addQueryList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("GetModifyQueryList.pfm")) { // 获取修改查询列表页面
				c_conn = ConnectionManager.getInstance().getConnection();
				next = showModifyQueryList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ModifyQueryList.pfm")) {	// 修改查询列表
				c_conn = ConnectionManager.getInstance().getConnection();
				next = modifyQueryList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("DelQueryList.pfm")) {		// 删除查询列表
				c_conn = ConnectionManager.getInstance().getConnection();
				next = delQueryList(c_conn, request);
			} else if (actionName.equalsIgnoreCase("ListQueryList.pfm")) {		// 显示查询列表数组
				// The view is set before the lookup, so if getListRight returns null after an
				// error the list page still shows, with qls null.
				next = "ListQueryList.view";
				c_conn = ConnectionManager.getInstance().getConnection();
				String classId = request.getParameter("classId");
				if (classId != null && !"".equals(classId)) {
					QueryList[] qls = getListRight(c_conn, request,classId);
					request.setAttribute("qls", qls);
					request.setAttribute("classId", classId);
				} else {
					String message = "资源ID获取不正常，请重新登录操作！";
					request.setAttribute("message", message);
					next = "Message.view";
				}
			} else if (actionName.equalsIgnoreCase("SetQueryList.pfm")) {	// 查询列表管理框架
				c_conn = ConnectionManager.getInstance().getConnection();
				next = getQueryListMain(c_conn, request);
				// Reuses the tree built for the main frame and swaps in this view only when that
				// build succeeded.
				if (next != null && !next.equals("Message.view")) {
					next = "SetQueryList.view";
				}
			} else if (actionName.equalsIgnoreCase("GetQueryListForSelect.pfm")) { // 显示查询列表数组，返回查询列表信息
				next = "GetQueryListForSelect.view";
				c_conn = ConnectionManager.getInstance().getConnection();
				String classId = request.getParameter("classId");
				if (classId != null && !"".equals(classId)) {
					QueryList[] qls = getListRight(c_conn, request,classId);
					request.setAttribute("qls", qls);
					request.setAttribute("classId", classId);
				} else {
					String message = "资源ID获取不正常，请重新登录操作！";
					request.setAttribute("message", message);
					next = "Message.view";
				}
			} else if(actionName.equalsIgnoreCase("XCopyQueryList.pfm")) {  // 查询列表复制
				c_conn = ConnectionManager.getInstance().getConnection();
				next = copyQuerylistFromSelected(c_conn,request);
			} else if(actionName.equalsIgnoreCase("ImportQueryList.pfm")) {  // 查询列表导入
				c_conn = ConnectionManager.getInstance().getConnection();
				next = importQuerylist(c_conn,request,application);
			} else if (actionName.equalsIgnoreCase("ShowImpQueryListClass.pfm")) { // 显示查询列表分类树
			      next = getImportQueryListClass(request, application);
		    } else if (actionName.equalsIgnoreCase("ListImpQueryListItem.pfm")) { // 查询列表信息
		      next = listImportQueryList(request, application);
		    } else if (actionName.equalsIgnoreCase("SelectQueryList.pfm")) { // 选择查询列表框架
		      c_conn = ConnectionManager.getInstance().getConnection();
		      next = showQueryListMain(c_conn, request);
		    }else if (actionName.equalsIgnoreCase("RefreshQueryList.pfm")) {   // 刷新cache中报表中的报表列表对象。
                c_conn =ConnectionManager.getInstance().getConnection();
                next =refreshQueryListFromCache(c_conn,request);
            } else if (actionName.equalsIgnoreCase("SearchQueryListById.pfm")) { // 根据查询列表ID获取其分类ID
                // On every path the answer goes back as a script in the javascript attribute on
                // the message page.
                next = "Message.view";
                String idStr = request.getParameter("number");
                String fileName = request.getParameter("fileName");
                // Stays -1 when number is not an integer; with number=abc the script becomes
                // parent.getValue("-1,") because idStr is also blanked below.
                int classId = -1;
               
                if (StringTools.isInteger(idStr)) {
                	QueryListManager  qm = null;
                	// Without fileName the lookup runs on the local database; otherwise on the
                	// database described by that configuration file, using a manager for its
                	// database type.
                	if (StringTools.isBlankStr(fileName)) {
                		qm = QueryListManager.getInstance();
                		c_conn = ConnectionManager.getInstance().getConnection();
                	} else {
                		String path = application.getRealPath("/WEB-INF");
               		  	if (!path.endsWith(File.separator))
               		  		path = path + File.separator;
                	    Configuration conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
                	    c_conn =ConnectionManager.getInstance().getConnection(conf);
                	    qm = QueryListManager.getInstance(conf.getDb_Type());
                	}
    		    
    		       qm.setConnection(c_conn);
    		       classId = qm.getQueryListClassId(Integer.parseInt(idStr, 10));
                } else if (idStr != null) {
                	// 非数字的编号不写入脚本
                	idStr = "";
                }
                // idStr is written inside a quoted script string, so a non-null number reaches it
                // only after passing isInteger; number 42 in class 7 gives
                // parent.getValue("7,42");.
                request.setAttribute("javascript", "parent.getValue(\"" + classId + "," + idStr + "\");");

            }

		} catch (Exception ex) {
			// Keeps a page a handler already chose: ListQueryList.pfm sets its view first, so a
			// later exception in that branch still shows ListQueryList.view without a message.
			if (next == null) {
				next = "Message.view";
				request.setAttribute("message", "操作失败<br>" + ex.getMessage());
			}
			ex.printStackTrace();
		} finally {
			// Runs for every branch, including the error path.
			ConnectionManager.close(c_conn);
		}
		return next;
	}



	/**
	 * 删除查询列表
	 * @param request
	 * @return
	 */
	private String delQueryList(Connection conn,HttpServletRequest request) {
		// The result is the message page in every case; only the message text and back link vary.
		String next = "Message.view";
		String classId = "";
		String id = "";
		try{
			id = request.getParameter("id");
			classId = request.getParameter("classId");
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);
			if (id != null && !"".equals(id)) {
				// deleteQueryList receives the id text unchanged and reports success as 0; any
				// other result counts as failure.
				if (qlm.deleteQueryList(id) == 0 ) {
					request.setAttribute("message", "删除成功");
				} else {
					request.setAttribute("message", "删除失败");
				}
			}
			// Set even when id is missing, in which case no message is set and only the back link
			// to the class listing is given.
			request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
		} catch (Exception ex) {
			request.setAttribute("message", "删除失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
		}
		return next;
	}

	/**
	 * 显示需要修改的查询列表对象
	 * @param request
	 * @return
	 */
	private String showModifyQueryList(Connection conn,HttpServletRequest request) {
		String next = "ModifyQueryList.view";
		String classId  = request.getParameter("classId");
		String id = request.getParameter("id");
		StringBuffer bufQlcJsTree = new StringBuffer();
		// Both ids must be present; id is parsed below without a guard, so non-numeric text throws
		// NumberFormatException into perform's catch, which shows the error because perform's next
		// is still null then.
		if (classId == null || id == null || "".equals(id) || "".equals(classId)) {
			request.setAttribute("message", "获取查询列表ID参数不成功");
			next = "Message.view";
		} else {
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);
			QueryList queryList = qlm.getQueryListByKey(Integer.parseInt(id));
			if (queryList != null) {
				request.setAttribute("queryList", queryList);
				request.setAttribute("classId", classId);
				request.setAttribute("id", id);
				// 生成查询列表分类树
				TreeMap tp = qlm.getAllQueryListClass();
				// check collects each distinct parent id between commas, e.g. parents 3, 7, 3 give
				// ",3,7,"; the surrounding commas make the indexOf test match whole ids, so 3 is
				// not found inside 13.
				String check = "";
				// Root entry first: [0,-1,"label"].
				bufQlcJsTree.append("[");
				bufQlcJsTree.append("0,");
				bufQlcJsTree.append("-1,");
				bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
				bufQlcJsTree.append("]");
				if (tp != null && tp.size() > 0) {
					Set set = tp.keySet();
					Iterator it = set.iterator();
					// Entries come out in the TreeMap's key order.
					while (it.hasNext()) {
						// The root entry is already in the buffer, so each class entry is preceded
						// by a comma.
						if (bufQlcJsTree.length() > 0) {
							bufQlcJsTree.append(",");
						}
						bufQlcJsTree.append("[");
						QueryListClass qc = (QueryListClass)tp.get(it.next());
						if ("".equals(check)) {
							check = "," + qc.getParentId() + ",";
						} else {
							if (check.indexOf("," + qc.getParentId() +",") == -1) {
								check = check + qc.getParentId() +",";
							}
						}
						bufQlcJsTree.append(qc.getId()+",");
						// The parent id is looked up as text among the map keys; a class whose
						// parent is not in the map is hung under the root as "0". E.g. class 5
						// with parent 3 present gives [5,"3","name"], with parent 3 absent
						// [5,"0","name"].
						if (tp.containsKey(qc.getParentId() + "")) {
							bufQlcJsTree.append("\""+qc.getParentId()+"\",");
						} else {
							bufQlcJsTree.append("\"0\",");
						}
						bufQlcJsTree.append("\""+qc.getName()+"\"");
						bufQlcJsTree.append("]");
					}
				}
				if (bufQlcJsTree.length()>0){
					// Wraps the entries into one outer array, e.g. [[0,-1,"root"],[5,"3","A"]].
					bufQlcJsTree.insert(0,"[").append("]");
				}
				request.setAttribute("orgTree", bufQlcJsTree.toString());
				request.setAttribute("check", check);
			} else {
				request.setAttribute("message", "获取查询列表不成功");
				next = "Message.view";
			}
		}
		return next;
	}


	/**
	 * 修改查询列表
	 * @param request
	 * @return
	 */
	private String modifyQueryList(Connection conn,HttpServletRequest request) {
		String next ="Message.view";
		QueryList queryList = new QueryList();
		String classId = "";
		try {
			classId = request.getParameter("classId");
			if (classId != null ){
				// id and classId are parsed in base 10; a missing or non-numeric id throws and is
				// reported as a modify failure by the catch below.
				queryList.setId(Integer.parseInt(request.getParameter("id"),10));
				queryList.setClassId(Integer.parseInt(classId,10));
				queryList.setListName(StringTools.ifNull(request.getParameter("ListName")));
				queryList.setMemo(StringTools.ifNull(request.getParameter("memo")));
				queryList.setStyleSheet(StringTools.ifNull(request.getParameter("styleSheet")));
				queryList.setSortFields(StringTools.ifNull(request.getParameter("sortFields")));
				queryList.setStyle(Integer.parseInt(StringTools.ifNull(request.getParameter("style")),10));
				queryList.setAttachHtml(request.getParameter("attachHtml"));
				// A blank page size is stored as 0 here, whereas addQueryList leaves it unset.
				if (!StringTools.isBlankStr(request.getParameter("pageSize"))) {
					queryList.setPageSize(Integer.parseInt(request.getParameter("pageSize"),10));
				} else {
					queryList.setPageSize(0);
				}
				// A blank value leaves isShowTitleName at whatever a new QueryList holds.
				if (!StringTools.isBlankStr(request.getParameter("isShowTitleName"))) {
					queryList.setIsShowTitleName(Integer.parseInt(request.getParameter("isShowTitleName"),10));
				}
				if (!StringTools.isBlankStr(request.getParameter("isShowSequence"))) {
				  queryList.setShowSequence(Integer.parseInt(request.getParameter("isShowSequence"),10));
				} else {
				  queryList.setShowSequence(0);
				}
				// paginationId is taken only when it is an integer; otherwise it is left unset.
				if (StringTools.isInteger( request.getParameter("paginationId"))) {
					queryList.setPaginationId(Integer.parseInt(request.getParameter("paginationId"),10));
				}
				QueryListManager  qlm = QueryListManager.getInstance();
				qlm.setConnection(conn);
				// updateQueryList signals failure with -1; any other value is success.
				if (qlm.updateQueryList(queryList) == -1) {
					request.setAttribute("message", "修改失败");
				} else {
					request.setAttribute("message", "修改成功");
				}
				request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
			} else {
				// back_url is not set on this path.
				request.setAttribute("message", "查询列表分类ID获取失败，请重新登录");
			}
		} catch (Exception ex) {
			request.setAttribute("message", "修改失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
		}
		return next;
	}

	/**
	 * 显示增加查询列表页面
	 * @param request
	 * @return
	 */
	private String showAddQueryList(Connection conn,HttpServletRequest request) {
		String next = "AddQueryList.view";
		String classId = request.getParameter("classId");
		StringBuffer bufQlcJsTree = new StringBuffer();
		if (classId == null || "".equals(classId)) {
			request.setAttribute("message", "获取查询列表分类ID参数不成功");
			next = "Message.view";
		} else {
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);
			// Same tree layout as showModifyQueryList, built from all classes; classId is returned
			// to the page unchanged.
			TreeMap tp = qlm.getAllQueryListClass();
			String check = "";
			bufQlcJsTree.append("[");
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
			bufQlcJsTree.append("]");
			if (tp != null && tp.size() > 0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufQlcJsTree.length() > 0) {
						bufQlcJsTree.append(",");
					}
					bufQlcJsTree.append("[");
					QueryListClass qc = (QueryListClass)tp.get(it.next());
					if ("".equals(check)) {
						check = "," + qc.getParentId() + ",";
					} else {
						if (check.indexOf("," + qc.getParentId() +",") == -1) {
							check = check + qc.getParentId() +",";
						}
					}
					bufQlcJsTree.append(qc.getId()+",");
					if (tp.containsKey(qc.getParentId() + "")) {
						bufQlcJsTree.append("\""+qc.getParentId()+"\",");
					} else {
						bufQlcJsTree.append("\"0\",");
					}
					bufQlcJsTree.append("\""+qc.getName()+"\"");
					bufQlcJsTree.append("]");
				}
			}
			if(bufQlcJsTree.length()>0){
				bufQlcJsTree.insert(0,"[").append("]");
			}
			request.setAttribute("orgTree", bufQlcJsTree.toString());
			request.setAttribute("check", check);
			request.setAttribute("classId", classId);
		}
		return next;
	}

	/**
	 * 增加查询列表
	 * @param request
	 * @return
	 */
	private String addQueryList(Connection conn,HttpServletRequest request) {
		String next ="Message.view";
		QueryList queryList = new QueryList();
		String classId = "";
		try {
			classId = request.getParameter("classId");
			if (classId != null ){
				// classId is parsed without a guard; non-numeric text ends in the catch below as
				// an add failure.
				queryList.setClassId(Integer.parseInt(classId,10));
				queryList.setListName(StringTools.ifNull(request.getParameter("ListName")));
				queryList.setStyleSheet(StringTools.ifNull(request.getParameter("styleSheet")));
				queryList.setMemo(StringTools.ifNull(request.getParameter("memo")));
				queryList.setSortFields(StringTools.ifNull(request.getParameter("sortFields")));
				queryList.setStyle(Integer.parseInt(StringTools.ifNull(request.getParameter("style")),10));
				queryList.setAttachHtml(request.getParameter("attachHtml"));
				if (!StringTools.isBlankStr(request.getParameter("isShowTitleName"))) {
					queryList.setIsShowTitleName(Integer.parseInt(request.getParameter("isShowTitleName"),10));
				}
				if (!StringTools.isBlankStr(request.getParameter("isShowSequence"))) {
				  queryList.setShowSequence(Integer.parseInt(request.getParameter("isShowSequence"),10));
				} else {
				  queryList.setShowSequence(0);
				}
				// Unlike modifyQueryList, a blank page size is not set to 0 here.
				if (!StringTools.isBlankStr(request.getParameter("pageSize"))) {
					queryList.setPageSize(Integer.parseInt(request.getParameter("pageSize"),10));
				}
				if (StringTools.isInteger( request.getParameter("paginationId"))) {
					queryList.setPaginationId(Integer.parseInt(request.getParameter("paginationId"),10));
				}
				QueryListManager  qlm = QueryListManager.getInstance();
				qlm.setConnection(conn);
				// addQueryList signals failure with -1; any other value is success.
				if (qlm.addQueryList(queryList) == -1) {
					request.setAttribute("message", "新增失败");
				} else {
					request.setAttribute("message", "新增成功");
				}
				// On both success and failure the back link returns to the add form for the same
				// class.
				request.setAttribute("back_url", "GetAddQueryList.pfm?classId=" + classId);
			} else {
				request.setAttribute("message", "查询列表分类ID获取失败");
			}
		} catch (Exception ex) {
			request.setAttribute("message", "新增失败");
			ex.printStackTrace();
			request.setAttribute("back_url", "GetAddQueryList.pfm?classId=" + classId);
		}
		return next;
	}

	/**
	 *  根据分类ID得到相应的查询列表
	 *  @param  conn    数据库连接
	 *  @param  request
	 *  @param  classId
	 */
	private QueryList[] getListRight(Connection conn,HttpServletRequest request,String classId) {
		// Any failure, including a non-numeric classId, is printed and yields null, so callers put
		// null into qls instead of failing.
		QueryList[] qls = null;
		try {
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);
			qls = qlm.searchOneClassQueryList(Integer.parseInt(classId));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return qls;
	}

	/**
	 * 得到树形结构的查询列表分类
	 */
	private String getQueryListMain(Connection conn, HttpServletRequest request) {
		String next = "QueryListManage.view";
		StringBuffer bufQlcJsTree = new StringBuffer();
		try {
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);
			// Same tree layout and check string as showModifyQueryList.
			TreeMap tp = qlm.getAllQueryListClass();
			String classId = null;
			String check = "";
			bufQlcJsTree.append("[");
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
			bufQlcJsTree.append("]");
			if (tp != null && tp.size() > 0) {
				Set set = tp.keySet();
				Iterator it = set.iterator();
				while (it.hasNext()) {
					if (bufQlcJsTree.length() > 0) {
						bufQlcJsTree.append(",");
					}
					bufQlcJsTree.append("[");
					QueryListClass qc = (QueryListClass)tp.get(it.next());
					if ("".equals(check)) {
						check = "," + qc.getParentId() + ",";
					} else {
						if (check.indexOf("," + qc.getParentId() +",") == -1) {
							check = check + qc.getParentId() +",";
						}
					}
					bufQlcJsTree.append(qc.getId()+",");
					if (tp.containsKey(qc.getParentId() + "")) {
						bufQlcJsTree.append("\""+qc.getParentId()+"\",");
					} else {
						bufQlcJsTree.append("\"0\",");
					}
					bufQlcJsTree.append("\""+qc.getName()+"\"");
					bufQlcJsTree.append("]");
				}
			}
			if(bufQlcJsTree.length()>0){
				bufQlcJsTree.insert(0,"[").append("]");
			}
			request.setAttribute("orgTree", bufQlcJsTree.toString());
			request.setAttribute("check", check);
			// temp_Id optionally preselects a list: a parseable value is mapped by
			// getClassIdAndListId to a pair stored as id (first element) and classId (second);
			// unparseable text becomes -1 and is ignored.
			if (request.getParameter("temp_Id") != null) {
				int temp_Id = -1;
				try {
					temp_Id = Integer.parseInt(request.getParameter("temp_Id"),10);
				} catch (Exception ex) {
					temp_Id = -1;
				}
				if (temp_Id != -1) {
					String[] param = qlm.getClassIdAndListId(temp_Id);
					if (param != null) {
						request.setAttribute("id", param[0]);
						request.setAttribute("classId", param[1]);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure, including in getClassIdAndListId, replaces the tree page with the
			// message page.
			request.setAttribute("message", "获取查询列表分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

	/**
	 * 显示查询列表树形结构
	 *
	 */
	private String showQueryListMain(Connection conn, HttpServletRequest request) {
		// Builds the same tree and attributes as the main frame, then shows the selection view
		// unless the build failed.
		String next = getQueryListMain(conn, request);
		if (!next.equalsIgnoreCase("Message.view")  ) {
			next = "SelectQueryList.view";
		}
		return next;
	}

    /**
	   * 本系统内的查询列表复制
	   * @param  conn 数据库连接
	   * @param request
	   * @return
	   */
	  private String copyQuerylistFromSelected(Connection conn, HttpServletRequest  request) {
	    String classId = request.getParameter("classId");
	    String ids = request.getParameter("id");
	    String next = null;
	    // Both the target class and the id list are required; ids is passed on as raw text.
	    if (StringTools.isBlankStr(classId) || StringTools.isBlankStr(ids)) {
	    	next = "Message.view";
	    	request.setAttribute("message","参数传入错误");
	    	return next;
	    }
	    QueryListManager qlm = QueryListManager.getInstance();
    	qlm.setConnection(conn);

	     // The same manager is passed as target and source, so lists are copied within the local
	     // database; the last argument is the keep-original-id flag, as in importQuerylist, and is
	     // off here.
	     int stateCode =  qlm.copyQueryList(ids, Integer.parseInt(classId), qlm, false);
	     if (stateCode != -1) {
	       // On success the next step is the listing action for the class, not a view name.
	       next =  "ListQueryList.pfm?classId=" + classId;
	     } else {
	       next =  "Message.view";
	       request.setAttribute("message","复制查询列表失败");
	     }
	    return next;
	  }
	
	  
	   /**
	   * 不同系统间查询列表的拷贝
	   * @param request
	   * @return
	   */
	  private String importQuerylist(Connection conn, HttpServletRequest request,ServletContext application) {
	    String next = "Message.view";
	    String fileName = request.getParameter("fileName");
	    
	    String ids = request.getParameter("id");
	    boolean isKeepId;
	    int method = 0;
	    // Stays -1 when no target class is given.
	    int classId = -1;
	   
	    Configuration conf = null;
	    Connection _conn = null;
	    
	    if (StringTools.isBlankStr(ids)) {
	    	request.setAttribute("message","参数传入错误");
	    	return next;
	    }
	    
	    // importMethod defaults to 0; only its lowest bit is read, so 1 or 3 keep ids while 0 or 2
	    // do not.
	    if (StringTools.isInteger(request.getParameter("importMethod"))) {
	    	method = Integer.parseInt(request.getParameter("importMethod"));
	    }
    	// 导入方式的最低位表示保留原始ID
    	isKeepId = (method & 1) == 1;
    	String path = application.getRealPath("/WEB-INF");
	    if (! path.endsWith(File.separator))
	  		path = path + File.separator;
	    
	    if (!StringTools.isBlankStr(request.getParameter("classId"))) 
	    	classId = Integer.parseInt(request.getParameter("classId"));
	    	
	    try {
	      // Auto-commit is turned off on the local connection so the delete and the copy below are
	      // committed or rolled back together; the finally block turns it back on before perform
	      // closes the connection.
	      ConnectionManager.setAutoCommit(conn,false);
	      conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
	      _conn =ConnectionManager.getInstance().getConnection(conf);
	      QueryListManager _qlm = QueryListManager.getInstance(conf.getDb_Type());
	      _qlm.setConnection(_conn);
	      QueryListManager qlm = QueryListManager.getInstance();
	      // Tags the imported lists with an MD5 digest of the source database URL and user, so
	      // lists from the same source get the same tag.
	      qlm.setImportSource(new MD5().getMD5ofStr(conf.getDB_Url() + conf.getDb_User()));
	      qlm.setConnection(conn);
	      int stateCode = 0;
	      // Keeping ids means the local lists with those ids are deleted first, so the copies can
	      // take them.
	      if (isKeepId) {
	    	 //如果原始系统模板需要在当前系统保留原始ID，则需要删除对应的模板再导入
	    	 stateCode =  qlm.deleteQueryList(ids);
	    	 if (stateCode == -1) {
	    		 ConnectionManager.rollback(conn);
	         	 request.setAttribute("message", "数据导入时删除对应查询列表失败");
	         	 request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
	         	 return next;
	    	 }
	      }
	      // _qlm reads from the source database and qlm writes into the local one.
	      stateCode =  qlm.copyQueryList(ids, classId, _qlm, isKeepId);
	      if (stateCode == -1) {
	        ConnectionManager.rollback(conn);
	        request.setAttribute("message","查询列表导入失败");
	      } else {
			request.setAttribute("message", "成功导入指定的查询列表");
		  }
	      // Reached after a copy failure too; the rollback just before leaves nothing from this
	      // request to commit, so only a successful import is persisted.
	      ConnectionManager.commit(conn);
	      request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
	    } catch (Exception ex) {
	      ConnectionManager.rollback(conn);
	      ex.printStackTrace();
	      request.setAttribute("message", "模板导入失败<br>" + ex.getMessage());
	      request.setAttribute("back_url", "ListQueryList.pfm?classId=" + classId);
	    } finally {
	      // Only the source connection is closed here; conn belongs to perform.
	      ConnectionManager.close(_conn);
	      ConnectionManager.setAutoCommit(conn, true);
	    }
	    return next;
	  }
	  
	  /**
	   * 显示导入的查询列表的树结构
	   * @param request
	   * @param application
	   * @return
	   */
	   private String getImportQueryListClass(HttpServletRequest request,ServletContext application) {
		      String next = "ShowQueryListClass.view";
		      StringBuffer bufQlcJsTree = new StringBuffer();
		      Configuration conf = null;
		      Connection _conn = null;
		      String fileName = request.getParameter("fileName");
		      String path = application.getRealPath("/WEB-INF");
		      if (! path.endsWith(File.separator)) 
		        	path = path + File.separator;
		      try {
		    	// Reads the class tree from the source database named by fileName, in the same
		    	// layout as the local tree builders, and passes fileName back to the page.
		    	conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
		  	  	_conn =ConnectionManager.getInstance().getConnection(conf);
		        QueryListManager qlm = QueryListManager.getInstance(conf.getDb_Type());
		        qlm.setConnection(_conn);
		        TreeMap tp = qlm.getAllQueryListClass();
		        String check = "";
		        bufQlcJsTree.append("[");
		        bufQlcJsTree.append("0,");
		        bufQlcJsTree.append("-1,");
		        bufQlcJsTree.append("\"" + rootOrganizeName + "\"");
		        bufQlcJsTree.append("]");
		        if (tp != null && tp.size() > 0) {
		          Set set = tp.keySet();
		          Iterator it = set.iterator();
		          while (it.hasNext()) {
		            if (bufQlcJsTree.length() > 0) {
		              bufQlcJsTree.append(",");
		            }
		            bufQlcJsTree.append("[");
		            QueryListClass qc = (QueryListClass) tp.get(it.next());
		            if ("".equals(check)) {
		              check = "," + qc.getParentId() + ",";
		            } else {
		              if (check.indexOf("," + qc.getParentId() + ",") == -1) {
		                check = check + qc.getParentId() + ",";
		              }
		            }
		            bufQlcJsTree.append(qc.getId() + ",");
		            if (tp.containsKey(qc.getParentId() + "")) {
		              bufQlcJsTree.append("\"" + qc.getParentId() + "\",");
		            } else {
		              bufQlcJsTree.append("\"0\",");
		            }
		            bufQlcJsTree.append("\"" + qc.getName() + "\"");
		            bufQlcJsTree.append("]");
		          }
		        }
		        if (bufQlcJsTree.length() > 0) {
		          bufQlcJsTree.insert(0, "[").append("]");
		        }
		        request.setAttribute("orgTree", bufQlcJsTree.toString());
		        request.setAttribute("check", check);
		        request.setAttribute("fileName", fileName);
		      } catch (Exception ex) {
		    		// A null source connection here means the failure came while reading the
		    		// configuration or connecting, which gets its own message.
		    		if (_conn == null)
		        		request.setAttribute("message", "数据库连接失败");
		        	else request.setAttribute("message", "获取查询列表分类信息不成功");
		          next = "Message.view";
		          ex.printStackTrace();
		      } finally {
		    	  ConnectionManager.close(_conn);
		      }
		      return next;
		    }
	  
	   private String listImportQueryList(HttpServletRequest request,
		          ServletContext application) {
		        String next = "ListImpQueryListItem.view";
		        String fileName = request.getParameter("fileName");
		        String classId = request.getParameter("classId");
		        Configuration conf = null;
		        Connection _conn = null;
		        String path = application.getRealPath("/WEB-INF");
		        if (! path.endsWith(File.separator))
		  		path = path + File.separator;
		        // classId is checked before any configuration is read; it is parsed later without
		        // a guard, so non-numeric text ends in the catch below with the parse error's
		        // message.
		        if (classId == null || "".equals(classId)) {
		            String message = "查询列表分类ID获取不正常，请重新操作！";
		            request.setAttribute("message", message);
		            next = "Message.view";
		            return next;
		          }
		        try {
		            conf = Configuration.getConfigFromFile(resolveConfigFile(path, fileName));
		            _conn =ConnectionManager.getInstance().getConnection(conf);

		            QueryList[] qls = null;
		            QueryListManager qlm = QueryListManager.getInstance(conf.getDb_Type());
		            qlm.setConnection(_conn);
		            qls = qlm.searchOneClassQueryList(Integer.parseInt(classId));
		            request.setAttribute("qls", qls);
		          } catch (Exception ex) {
		              request.setAttribute("message","读取查询列表失败<br>" + ex.getMessage());  //读取查询列表失败
		              next = "Message.view";
		          }finally{
		        	  // The source connection is closed on success and failure alike.
		        	  ConnectionManager.close(_conn);
		          }
		        
		        return next;
		      }
	   
	   private String refreshQueryListFromCache(Connection conn,
	            HttpServletRequest request) {
    	   
    	   String next ="Message.view";
    	   
    	   // listId must be numeric: Integer.valueOf below throws otherwise, and perform's catch
    	   // reports it because its next is still null then.
    	   String listId = request.getParameter("listId");
    	   
    	   int []tempId=null;
    	   
    	   QueryListManager qlm =QueryListManager.getInstance();
    	   qlm.setConnection(conn);
    	   tempId = qlm.getRelateListTempId(listId);
    	   
    	   
    	   // Removes the cached object for each related temp id, then the entry for the list
    	   // itself; with no related ids only the list entry is removed.
    	   if(tempId!=null){
    		   for(int i=0;i<tempId.length;i++){
    		    ObjectCache.getInstance().removeListObject(new Integer(tempId[i]));
    		   }
    	   }
    	   ObjectCache.getInstance().removeListObject1(Integer.valueOf(listId));
    	   
    	   // Returns the message page with no message attribute set here.
    	   return next;
       }

	/**
	 * 解析WEB-INF目录下的配置文件路径，文件必须位于该目录之内
	 */
	private String resolveConfigFile(String path, String fileName) throws IOException {
		// Both the base and the target are made canonical so that .. segments and symbolic links
		// are resolved before comparing; e.g. with base /app/WEB-INF, fileName ../x.properties
		// resolves to /app/x.properties and is rejected.
		File baseDir = new File(path).getCanonicalFile();
		File target = new File(baseDir, fileName).getCanonicalFile();
		String basePath = baseDir.getPath();
		// The trailing separator keeps a sibling directory such as /app/WEB-INF2 from passing the
		// prefix test.
		if (!basePath.endsWith(File.separator)) basePath = basePath + File.separator;
		if (!target.getPath().startsWith(basePath)) {
			throw new IOException("配置文件路径无效：" + fileName);
		}
		return target.getPath();
	}

}
