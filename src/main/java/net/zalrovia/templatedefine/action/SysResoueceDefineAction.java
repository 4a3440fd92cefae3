/*
 * Dispatches three page names to handlers that read and edit system resource records through
 * ResourceFileManager and render them as JavaScript array literals for tree views. perform opens a
 * pooled connection only for a recognized name, hands it to the handler and releases it in
 * finally; an unrecognized name returns null. The submit handler applies an add, update or delete,
 * rebuilds the resource tree, clears cached resource URLs in ObjectCache, then delegates to
 * showSysResMaintain on the same connection and request. The request attribute "action" set during
 * submit decides whether that page reloads a record's detail.
 */
package net.zalrovia.templatedefine.action;

import java.sql.Connection;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.cache.ObjectCache;
import net.zalrovia.templatedefine.manager.ResourceFileManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;

public class SysResoueceDefineAction extends Action {
	public SysResoueceDefineAction() {
	}

	public String perform(ServletContext application,
						  HttpServletRequest request, HttpServletResponse response) throws
		  Exception {
		String actionName = this.getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator)session.getAttribute("user_Info");
		Connection conn = null;
		try {
			//如果url为SysResDefineMain.pfm，则为显示资源左边树
			if (actionName.equalsIgnoreCase("SysResDefineMain.pfm")) {
				conn = ConnectionManager.getInstance().getConnection();
				return listSysResourceMain(conn, request);

			} else if (actionName.equalsIgnoreCase("SysResMaintain.pfm")) {//显示资源的信息详细
				conn = ConnectionManager.getInstance().getConnection();
				return showSysResMaintain(conn, request);
			} else if (actionName.equalsIgnoreCase("SysResMainSubmit.pfm")) {//提交资源的数据更新
				conn = ConnectionManager.getInstance().getConnection();
				return sysResMainSubmit(conn, request);
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// The finally block also runs on the unrecognized-name path, where conn is still null.
			ConnectionManager.close(conn);
		}
		return null;
	}

	/**
	 * 提交资源的数据
	 */
	private String sysResMainSubmit(Connection conn,HttpServletRequest request) throws Exception{
		String next="SysResMaintain.view";
		String actionType=request.getParameter("actionType");
		ResourceFileManager rfm=new ResourceFileManager();
		String id=request.getParameter("id");
		String cnName=request.getParameter("cnName");
		String className=request.getParameter("className");
		String url=request.getParameter("url");
		// Field order cnName, className, url is the order both addSysResource and
		// updateSysResource receive.
		String[] values={cnName,className,url};
		ArrayList list=null;
		try{
			rfm.setConnection(conn);
			// If actionType is absent, equals throws a NullPointerException, which the catch below
			// turns into Message.view. An unknown actionType changes nothing but still rebuilds
			// the tree and clears the cache.
			if(actionType.equals("add")){
				rfm.addSysResource(values);
				// Marking "add" makes showSysResMaintain skip loading resDetail. After an add or a
				// delete the form returns without a record, while update leaves the attribute
				// unset so the edited record is reloaded.
				request.setAttribute("action","add");
			}else if(actionType.equals("update")){
				rfm.updateSysResource(id,values);
			}else if(actionType.equals("delete")){
				request.setAttribute("action","add");
				rfm.deleteSysResource(id);
			}
			list=rfm.getSysResource();
			request.setAttribute("sysResource",getSysresTree(list));
            // The cache is cleared only after the write and the reload succeed; if an earlier step
            // throws, it is left as is.
            ObjectCache.getInstance().removeResourceUrl();
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message","数据提交失败");
			return "Message.view";
		}
		// Reuses the still-open connection; perform closes it after this returns.
		return showSysResMaintain(conn,request);
	}

	/**
	 * 显示资源树
	 */
	private StringBuffer getSysresTree(ArrayList list){
		// Each row contributes its first four elements, so rows shorter than four throw
		// ArrayIndexOutOfBoundsException. Example: row {"5","2","Users","/u.pfm"} gives
		// [[0,-1,"系统资源",""],["5","2","Users","/u.pfm"]].
		StringBuffer bufQlcJsTree=new StringBuffer();
		bufQlcJsTree.append("[");//树种每一个节点都是一个数组
		bufQlcJsTree.append("0,");
		bufQlcJsTree.append("-1,");
		bufQlcJsTree.append("\"系统资源\",\"\"");
		bufQlcJsTree.append("]");
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String[] temp = (String[]) list.get(i);
				bufQlcJsTree.append(new StringBuffer(",[\"").append(escapeJsString(temp[0])).
									append("\",").toString());
				bufQlcJsTree.append(new StringBuffer("\"").append(escapeJsString(temp[1])).
									append("\",").toString());
				bufQlcJsTree.append(new StringBuffer("\"").append(escapeJsString(temp[2])).
									append("\",").toString());
				bufQlcJsTree.append(new StringBuffer("\"").append(escapeJsString(temp[3])).
									append("\"").toString());
				bufQlcJsTree.append("]");
			}
		}
		// The root node is always appended first, so this check always passes and the outer
		// brackets are always added.
		if (bufQlcJsTree.length() > 0) {
			bufQlcJsTree.insert(0, "[").append("]");
		}
		return bufQlcJsTree;
	}

	/**
	 * 显示资源的信息
	 */
	private String showSysResMaintain(Connection conn,HttpServletRequest request) throws Exception{
		String next="SysResMaintain.view";
		ResourceFileManager rfm=new ResourceFileManager();
		ArrayList list=null;
		rfm.setConnection(conn);
		try{
			list=rfm.getSysResourceClass();
			request.setAttribute("sysClass",getSysResClassTree(list));
			// Detail is loaded only when the request attribute "action" is not "add" and the id
			// parameter is non-empty; isCanModify is set only in that case.
			if (((String)request.getAttribute("action") == null ||
				!((String)request.getAttribute("action")).equals("add")) &&
				(request.getParameter("id") != null &&
				 !request.getParameter("id").equals(""))) {
				request.setAttribute("resDetail",
						 rfm.getSysResDetail(request.getParameter("id")));
				request.setAttribute("isCanModify", "isCanModify");
			}
			// This copies the request parameter "action", which is separate from the attribute
			// checked above, into the attribute for the view.
			if(request.getParameter("action")!=null && request.getParameter("action").equals("add") ){
				request.setAttribute("action","add");
			}
		}catch(Exception ex){
			request.setAttribute("message","获取系统资源分类出错");
			next="Message.view";
			ex.printStackTrace();
		}
		return next;
	}
	/**
	 * 获取资源分类树
	 */
	private StringBuffer getSysResClassTree(ArrayList list) {
		StringBuffer bufQlcJsTree = new StringBuffer();
		bufQlcJsTree.append("[");//树种每一个节点都是一个数组
		bufQlcJsTree.append("0,");
		bufQlcJsTree.append("-1,");
		bufQlcJsTree.append("\"系统资源分类\"");
		bufQlcJsTree.append("]");
		if (list != null && list.size() > 0) {
			for (int i = 0; i < list.size(); i++) {
				String temp = (String) list.get(i);
				// Node ids are list positions starting at 1, and every class node hangs under
				// parent "0". Example: ["A","B"] gives
				// [[0,-1,"系统资源分类"],["1","0","A"],["2","0","B"]].
				bufQlcJsTree.append(new StringBuffer(",[\"").append(i+1).
									append("\",").toString());
				bufQlcJsTree.append("\"0\",");
				bufQlcJsTree.append(new StringBuffer("\"").append(escapeJsString(temp)).
									append("\"").toString());
				bufQlcJsTree.append("]");
			}
		}
		if (bufQlcJsTree.length() > 0) {
			bufQlcJsTree.insert(0, "[").append("]");
		}
		return bufQlcJsTree;
	}

	/**
	 * 转义JavaScript字符串中的特殊字符
	 */
	private static String escapeJsString(String s) {
		if (s == null) {
			// Callers wrap the result in quotes, so a null value appears in the tree as the string
			// "null".
			return "null";
		}
		StringBuffer sb = new StringBuffer(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '"': sb.append("\\\""); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				// Angle brackets and ampersands become unicode escapes, so the output can sit
				// inside an HTML script block without closing it.
				case '<': sb.append("\\u003c"); break;
				case '>': sb.append("\\u003e"); break;
				case '&': sb.append("\\u0026"); break;
				// U+2028 and U+2029 count as line terminators in older JavaScript string literals,
				// so they are escaped too.
				case '\u2028': sb.append("\\u2028"); break;
				case '\u2029': sb.append("\\u2029"); break;
				default:
					if (c < 0x20) {
						String hex = Integer.toHexString(c);
						sb.append("\\u");
						for (int k = hex.length(); k < 4; k++) {
							sb.append('0');
						}
						sb.append(hex);
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	/**
	 * 显示所有的系统资源
	 */
	private String listSysResourceMain(Connection conn,
									   HttpServletRequest request) throws
		  Exception {
		String next = "SysResDefineMain.view";
		ResourceFileManager rfm = new ResourceFileManager();
		ArrayList list = null;
		rfm.setConnection(conn);
		try {
			// A failure is reported through Message.view instead of propagating to perform.
			list = rfm.getSysResource();
			request.setAttribute("sysResource", getSysresTree(list));
		} catch (Exception ex) {
			request.setAttribute("message", "获取系统资源出错");
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}

}
