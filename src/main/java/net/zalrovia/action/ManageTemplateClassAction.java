/*
 * Serves the template-class admin pages. perform first checks that the session operator is a super
 * admin, then picks one handler by action name and gives it a freshly obtained connection, which
 * is closed in finally whatever the handler does. The three page handlers load every class through
 * TemplateManager and serialize them into the same JavaScript tree text, stored as the orgTree
 * request attribute and headed by a synthetic root entry. The three write handlers change one
 * class and put either a message or a parent-reload script on the request for Message.view.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.TemplateClass;
import net.zalrovia.manager.TemplateManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class ManageTemplateClassAction extends Action {
	/**
	 * Label of the synthetic root entry (id 0, parent -1) that heads every tree built here;
	 * classes whose parent is not found in the loaded map are hung under it.
	 */
	private String rootOrganizeName = "模板分类列表";

	public ManageTemplateClassAction() {
		super();
	}

	public String perform(ServletContext application, 
			HttpServletRequest request, HttpServletResponse response) throws Exception {
		// Stays null if the action name matches no branch, and null is then what perform returns.
		String next = null;
		
		String actionName = this.getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator)session.getAttribute("user_Info");
		
		Connection c_conn = null;
		
		try {
			// A missing session operator is treated the same as one without super-admin rights.
			if(opt == null || !opt.isSuperAdminUser()){
				//权限不足
				String message = "当前用户没有此操作权限！";
				request.setAttribute("message", message);
				return "Message.view";
			}
			
			
			// Each branch opens its own connection into c_conn, which the shared finally block
			// closes, so a new branch must assign c_conn rather than a local variable.
			if(actionName.equalsIgnoreCase("TemplateClassManage.pfm")){
				//模板分类管理首页
				c_conn = ConnectionManager.getInstance().getConnection();
				next = this.getTemplateClassMain(c_conn,request);
				
			}
			else if(actionName.equalsIgnoreCase("GetAddTemplateClass.pfm")){
				//显示添加页面
				c_conn = ConnectionManager.getInstance().getConnection();
				next = this.showAddTemplateClass(c_conn,request);
				
			}
			else if(actionName.equalsIgnoreCase("AddTemplateClass.pfm")){
				//添加模板分类
				c_conn = ConnectionManager.getInstance().getConnection();
				next = this.addNewTemplateClass(c_conn,request,opt.getUserName());
				
			}
			else if(actionName.equalsIgnoreCase("GetModTemplateClass.pfm")){
				//显示修改模板分类
				c_conn = ConnectionManager.getInstance().getConnection();
				next = this.showModifyTemplateClass(c_conn,request);
				
			}
			else if(actionName.equalsIgnoreCase("ModifyTemplateClass.pfm")){
				//修改模板分类
				c_conn = ConnectionManager.getInstance().getConnection();
				next = this.modifyTemplateClass(c_conn,request);
				
			}
			else if(actionName.equalsIgnoreCase("DelTemplateClass.pfm")){
				//删除模板分类
				c_conn = ConnectionManager.getInstance().getConnection();
				next = this.delTemplateClass(c_conn,request);
				
			}
			
		}
		catch (Exception ex) {
			// The handlers catch their own exceptions and return a view, so this is reached mainly
			// when getting the connection fails; next is still null then, and the exception text
			// is appended to the failure message.
			if (next == null) {
				next = "Message.view";
				request.setAttribute("message", new StringBuffer("操作失败<br>").append(ex.getMessage()).toString());
			}
			
			ex.printStackTrace();
		}
		finally{
			ConnectionManager.close(c_conn);
		}
		
		return next;
	}
	
	/**
	 * 删除模板分类
	 * @param conn
	 * @param request
	 * @return
	 */
	private String delTemplateClass(Connection conn,HttpServletRequest request){
		// Every outcome, including success, renders Message.view; success differs only by setting
		// a javascript attribute that reloads the parent frame on the class list.
		String next = "Message.view";
		
		try {
			String classId = request.getParameter("id");//分类ID
			
			if(classId == null || "".equals(classId)){
				//分类ID参数有误
				request.setAttribute("message","删除模板分类失败（模板分类ID获取不成功）");
				request.setAttribute("back_url", "TemplateClassManage.pfm");
				return next;
			}
			
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			
			//查找当前模板分类下的模板
			int templateCount = tm.getTemplateCountByClass(Integer.parseInt(classId));
			// Deletion is refused while any template still belongs to the class; this branch sets
			// no back_url.
			if(templateCount > 0){
				//请先移除该分类下的所有模板
				request.setAttribute("message","请先移除该分类下的模板");
				
			}
			else{
				// The manager signals failure with -1; any other return counts as deleted.
				if(tm.deleteTemplateClass(Integer.parseInt(classId)) == -1){
					//模板分类删除不成功
					request.setAttribute("message","删除模板分类失败");
					request.setAttribute("back_url", "TemplateClassManage.pfm");
				}
				else{
					//模板分类删除成功
					String code = "parent.location = \"TemplateClassManage.pfm\";";
					request.setAttribute("javascript", code);
				}
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			//模板分类删除不成功
			request.setAttribute("message","删除模板分类失败");
			request.setAttribute("back_url", "TemplateClassManage.pfm");
			
		}
		
		
		return next;
	}
	
	/**
	 * 显示修改模板分类
	 * @param conn
	 * @param request
	 * @return
	 */
	private String showModifyTemplateClass(Connection conn,HttpServletRequest request){
		String next = "ModifyTemplateClass.view";
		StringBuffer bufTemplateJsTree = new StringBuffer();
		TemplateClass tc = new TemplateClass();
		TemplateClass res = null;
		
		try {
			String templateId = request.getParameter("id");
			if(templateId == null || "".equals(templateId)){
				//模板分类信息获取不成功
				request.setAttribute("message", "获取模板分类信息不成功");
				next = "Message.view";
			}
			else{
				TemplateManager tm = TemplateManager.getInstance();
				tm.setConnection(conn);
				TreeMap tp = tm.getAllTemplateClass();
				// res is the class being edited; it is both exposed to the form as the tc
				// attribute and used to prune the tree below.
				res = tm.getTemplateClassByKey(Integer.parseInt(templateId,10));
				
				// The tree is a list of [id, parentId, name] entries, and the root entry always
				// comes first with parent -1.
				bufTemplateJsTree.append("[");
				bufTemplateJsTree.append("0,");//TemplateClass ID
				bufTemplateJsTree.append("-1,");//Parent ID
				bufTemplateJsTree.append(new StringBuffer("\"").append(this.rootOrganizeName).append("\"").toString());//Name
				bufTemplateJsTree.append("]");
				
				// If either lookup returned null the message view is chosen, but the root-only
				// tree is still stored as orgTree.
				if(tp != null && res != null){
					
					Set set = tp.keySet();
					Iterator it = set.iterator();
					
					while(it.hasNext()){
						
						tc = (TemplateClass)tp.get(it.next());
						
						// Drops the edited class and every class whose hierarchy begins with its
						// hierarchy, so none of them are offered; for example with res hierarchy
						// "001002", both "001002" and "001002003" are skipped while "001003" is
						// kept.
						if(tc.getHierarchy().startsWith(res.getHierarchy())){
							//跳过下面的子分类
							continue;
						}
						
						// Always true because the root entry was appended first, so every class
						// entry is preceded by a comma.
						if (bufTemplateJsTree.length() > 0) {
							bufTemplateJsTree.append(",");
						}
						
						bufTemplateJsTree.append("[");
						bufTemplateJsTree.append(new StringBuffer().append(tc.getId()).append(",").toString());//TemplateClass ID
						
						// The parent is referenced only when the map holds a key equal to the
						// parent id's text; otherwise the entry is attached to the root as "0".
						// Parent ids are written quoted while own ids are not.
						if(tp.containsKey(new StringBuffer().append(tc.getParentId()).toString())){
							bufTemplateJsTree.append(new StringBuffer("\"").append(tc.getParentId()).append("\",").toString());//Parent ID
							
						}
						else{
							bufTemplateJsTree.append("\"0\",");
						}
						
						// Names pass through StringTools.toJavaScript because they are embedded
						// inside a double-quoted JavaScript string.
						bufTemplateJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(tc.getName())).append("\"").toString());//Name
						bufTemplateJsTree.append("]");
						
					}//end while
					
				}
				else{
					//模板分类信息获取不成功
					request.setAttribute("message", "获取模板分类信息不成功");
					next = "Message.view";
				}
			}
			
			if (bufTemplateJsTree.length() > 0) {
				// Wraps the entries into one outer array, e.g.
				// [[0,-1,"root"],[5,"0","A"],[7,"5","B"]].
				bufTemplateJsTree.insert(0,"[").append("]");
			}
			
			request.setAttribute("orgTree", bufTemplateJsTree.toString());
			request.setAttribute("tc", res);
			
		}
		catch (Exception ex) {
			//模板分类信息获取不成功
			request.setAttribute("message", "获取模板分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
			
		}
		
		return next;
	}
	
	/**
	 * 修改模板分类
	 * @param conn
	 * @param request
	 * @return
	 */
	private String modifyTemplateClass(Connection conn,HttpServletRequest request){
		// Always Message.view; the javascript attribute set on success redirects the parent frame
		// with type=update and the edited id.
		String next = "Message.view";
		TemplateClass res = new TemplateClass();
		try {
			res.setName(StringTools.ifNull(request.getParameter("name")));
			res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));
			// parentId and id must be present and numeric; parseInt throws NumberFormatException
			// on a missing or bad value, which lands in the catch below with the failure message.
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));
			String id = request.getParameter("id");
			
			res.setId(Integer.parseInt(id));
			
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			
			if(tm.updateTemplateClass(res) == -1){
				//修改模板分类失败
				request.setAttribute("message","修改模板分类失败");
			}
			else{
				//修改成功
				String code = new StringBuffer("parent.location = \"TemplateClassManage.pfm?type=update&id=")
					.append(id).append("\";").toString();
				request.setAttribute("javascript", code);
				
			}
			
			// back_url is set on success as well, alongside the redirect script.
			request.setAttribute("back_url", "TemplateClassManage.pfm");
			
		} catch (Exception e) {
			e.printStackTrace();
			//修改模板分类失败
			request.setAttribute("message","修改模板分类失败");
			request.setAttribute("back_url", "TemplateClassManage.pfm");
		}
		
		
		return next;
	}
	
	/**
	 * 显示新增模板分类页面
	 * @param conn
	 * @param request
	 * @return
	 */
	private String showAddTemplateClass(Connection conn,HttpServletRequest request){
		String next = "AddTemplateClass.view";
		StringBuffer bufTemplateJsTree = new StringBuffer();
		
		try {
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			
			TreeMap tp = tm.getAllTemplateClass();
			
			bufTemplateJsTree.append("[");
			bufTemplateJsTree.append("0,");//TemplateClass ID
			bufTemplateJsTree.append("-1,");//Parent ID
			bufTemplateJsTree.append(new StringBuffer("\"").append(this.rootOrganizeName).append("\"").toString());//Name
			bufTemplateJsTree.append("]");
			
			// A null map selects the message view, though the root-only tree is still stored
			// below.
			if(tp != null){
				
				Set set = tp.keySet();
				Iterator it = set.iterator();
				
				// Unlike the modify page, no class is pruned here, so every loaded class is
				// listed.
				while(it.hasNext()){
					
					if (bufTemplateJsTree.length() > 0) {
						bufTemplateJsTree.append(",");
					}
					
					bufTemplateJsTree.append("[");
					TemplateClass tc = (TemplateClass)tp.get(it.next());
					bufTemplateJsTree.append(new StringBuffer().append(tc.getId()).append(",").toString());//TemplateClass ID
					
					if(tp.containsKey(new StringBuffer().append(tc.getParentId()).toString())){
						bufTemplateJsTree.append(new StringBuffer("\"").append(tc.getParentId()).append("\",").toString());//Parent ID
						
					}
					else{
						bufTemplateJsTree.append("\"0\",");
					}
					
					bufTemplateJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(tc.getName())).append("\"").toString());//Name
					bufTemplateJsTree.append("]");
					
				}//end while
				
			}
			else{
				//模板分类信息获取不成功
				request.setAttribute("message", "获取模板分类信息不成功");
				next = "Message.view";
			}
			
			if (bufTemplateJsTree.length() > 0) {
				bufTemplateJsTree.insert(0,"[").append("]");
			}
			
			
			request.setAttribute("orgTree", bufTemplateJsTree.toString());
			
		}
		catch (Exception ex) {
			//模板分类信息获取不成功
			request.setAttribute("message", "获取模板分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
			
		}
		
		return next;
	}
	
	/**
	 * 添加新的模板分类
	 * @param conn
	 * @param request
	 * @param creator - 创建人
	 * @return
	 */
	private String addNewTemplateClass(Connection conn,HttpServletRequest request,String creator){
		String next = "Message.view";
		TemplateClass res = new TemplateClass();
		
		try {
			// Only parentId and name are taken from the request; a missing or non-numeric parentId
			// fails in parseInt and reports the add failure with a link back to the add form.
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));
			res.setName(StringTools.ifNull(request.getParameter("name")));
			
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			
			// -1 from the manager means the insert failed; otherwise the parent frame is sent to
			// the list with type=add.
			if(tm.addTemplateClass(res) == -1){
				//添加模板分类失败
				request.setAttribute("back_url", "GetAddTemplateClass.pfm");
				request.setAttribute("message", "新增模板分类失败");
			}
			else{
				String code = "parent.location = \"TemplateClassManage.pfm?type=add\";";
				request.setAttribute("javascript", code);
				
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			//添加模板分类失败
			request.setAttribute("message","新增模板分类失败");
			request.setAttribute("back_url", "GetAddTemplateClass.pfm");
		}
		
		
		return next;
	}
	
	/**
	 * 获取模板分类设置首页
	 * @param conn
	 * @param request
	 * @return
	 */
	private String getTemplateClassMain(Connection conn,HttpServletRequest request){
		String next = "TemplateClassManage.view";
		
		StringBuffer bufTemplateJsTree = new StringBuffer();
		
		try {
			
			TemplateManager tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			
			TreeMap tp = tm.getAllTemplateClass();
			// Collects each distinct parent id into a comma-delimited list that starts and ends
			// with a comma; it stays empty when no classes exist.
			String check = "";
			
			
			bufTemplateJsTree.append("[");
			bufTemplateJsTree.append("0,");//TemplateClass ID
			bufTemplateJsTree.append("-1,");//Parent ID
			bufTemplateJsTree.append(new StringBuffer("\"").append(this.rootOrganizeName).append("\"").toString());//Name
			bufTemplateJsTree.append("]");
			
			// Also guards size, so an empty map leaves just the root entry and an empty check
			// string.
			if(tp != null && tp.size() > 0){
				
				Set set = tp.keySet();
				Iterator it = set.iterator();
				
				while(it.hasNext()){
					
					if (bufTemplateJsTree.length() > 0) {
						bufTemplateJsTree.append(",");
					}
					
					bufTemplateJsTree.append("[");
					
					TemplateClass tc = (TemplateClass)tp.get(it.next());
					
					// Trace for classes with parents 0, 3, 0, 5: check becomes ",0,", then
					// ",0,3,", the second 0 is found and ignored, then ",0,3,5,".
					if(check.equals("")){
						check = new StringBuffer(",").append(tc.getParentId()).append(",").toString();
					}
					else{
						// Searching with commas on both sides of the id keeps 3 from matching
						// inside 13.
						if(check.indexOf(new StringBuffer(",").append(tc.getParentId()).append(",").toString()) == -1){
							check = new StringBuffer(check).append(tc.getParentId()).append(",").toString();
						}
						
					}
					
					
					bufTemplateJsTree.append(new StringBuffer().append(tc.getId()).append(",").toString());//TemplateClass ID
					
					if(tp.containsKey(new StringBuffer().append(tc.getParentId()).toString())){
						bufTemplateJsTree.append(new StringBuffer("\"").append(tc.getParentId()).append("\",").toString());//Parent ID
						
					}
					else{
						bufTemplateJsTree.append("\"0\",");
					}
					
					bufTemplateJsTree.append(new StringBuffer("\"").append(StringTools.toJavaScript(tc.getName())).append("\"").toString());//Name
					bufTemplateJsTree.append("]");
					
				}//end while
				
			}
			
			if (bufTemplateJsTree.length() > 0) {
				bufTemplateJsTree.insert(0,"[").append("]");
			}
			
			request.setAttribute("orgTree", bufTemplateJsTree.toString());
			// check is stored alongside the tree for the list view.
			request.setAttribute("check", check);
			
		}
		catch (Exception ex) {
			//模板分类信息获取不成功
			request.setAttribute("message", "获取模板分类信息不成功");
			next = "Message.view";
			ex.printStackTrace();
			
		}
		
		return next;
	}
}
