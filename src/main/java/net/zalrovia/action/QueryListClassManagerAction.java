/*
 * Handles super-admin management of query list categories: perform picks one of six handlers from
 * the action name, opens a connection for it and closes it afterwards, and returns the handler's
 * view name. Each handler binds the shared QueryListManager singleton to that connection before
 * calling it, so the manager must be set before use. Handlers pass results to the view only
 * through request attributes such as message, back_url, javascript, orgTree, qc and check. The
 * list, add and modify-form handlers build a JavaScript array literal of [id, parentId, name] rows
 * in the TreeMap's key order, starting with a root row [0,-1,label].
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

import net.zalrovia.eo.QueryListClass;
import net.zalrovia.manager.QueryListManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

/**
 * 查询列表分类
 */
public class QueryListClassManagerAction  extends Action {
	
	
	/**
	 * Name of the root row in every tree; it is appended without toJsString, so it goes into the
	 * script literal exactly as written.
	 */
	private String rootOrganizeName = "查询列表分类列表" ; 
	
	/**
	 * Returns the view name, or null when the user has permission but the action name matches none
	 * of the six branches.
	 */
	public String perform(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		String next = null;
		String actionName = this.getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator)session.getAttribute("user_Info");
		Connection c_conn = null;
		try{
			// A missing session user or one who is not a super admin gets Message.view with a
			// no-permission message, and no connection is opened.
			if(opt != null && opt.isSuperAdminUser()){
		    	if(actionName.equalsIgnoreCase("QueryListClassManage.pfm")){
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.getQueryListClassMain(c_conn,request);		    		
		    	}else if(actionName.equalsIgnoreCase("GetAddQueryListClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.showAddQueryListClass(c_conn,request);		    		
		    	}else if(actionName.equalsIgnoreCase("AddQueryListClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.addNewQueryListClass(c_conn,request,opt.getUserName());
		    	}else if(actionName.equalsIgnoreCase("GetModQueryListClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.showModifyQueryListClass(c_conn,request);
		    	}else if(actionName.equalsIgnoreCase("ModifyQueryListClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.modifyQueryListClass(c_conn,request);		    		
		    	}else if(actionName.equalsIgnoreCase("DelQueryListClass.pfm")){
                    c_conn = ConnectionManager.getInstance().getConnection();
                    next = this.delQueryListClass(c_conn,request);		    		
		    	} 
		    }else{
		        next = "Message.view" ;
		        String message = "当前用户没有此操作权限！" ;
		        request.setAttribute("message", message) ;
		    }
		}catch(Exception ex){
			// next is assigned only after a handler returns, so it is still null when
			// getConnection or a handler throws; the error page then shows the exception message.
			if (next == null) {
				next = "Message.view";
				request.setAttribute("message", new StringBuffer("操作失败<br>")
						.append(ex.getMessage()).toString());
			}
			ex.printStackTrace();
		} finally {
			// Runs on every path, including those where c_conn was never assigned.
			ConnectionManager.close(c_conn);
		}
		return next;
	}
	
	/**
	 * 转换为JavaScript字符串字面量中的内容
	 * 
	 * @param s  原始字符串
	 * @return   转义后的字符串
	 */
	private static String toJsString(String s){
		// A null input becomes the four-character text null, so a category with a null name shows
		// that text inside its quotes.
		if(s == null){
			return String.valueOf(s);
		}
		StringBuffer buf = new StringBuffer(s.length() + 16);
		for(int i = 0; i < s.length(); i++){
			char ch = s.charAt(i);
			// Backslash and both quote characters get a backslash prefix, so the result can sit
			// inside single- or double-quoted script strings.
			if(ch == '\\' || ch == '"' || ch == '\''){
				buf.append('\\').append(ch);
			}else if(ch < 0x20 || ch == '<' || ch == '>' || ch == '&' || ch == 0x2028 || ch == 0x2029){
				String hex = Integer.toHexString(ch);
				buf.append("\\u");
				for(int j = hex.length(); j < 4; j++){
					buf.append('0');
				}
				buf.append(hex);
			}else{
				buf.append(ch);
			}
		}
		return buf.toString();
	}
	
	/**
	 * 删除查询列表分类
	 * 
	 * @param conn  数据库连接
	 * @param request   请求对象
	 * @return    跳转目标
	 */
	private String delQueryListClass(Connection conn,HttpServletRequest request){
		String next = "Message.view" ;
		try{
			String classId = request.getParameter("id") ;
			// A missing or empty id skips deletion and reports the failure with a back link.
			if(classId !=null && !"".equals(classId)){
				QueryListManager om = QueryListManager.getInstance() ;
				om.setConnection(conn) ;
				//判断该分类下是否有查询列表存在
				if((om.getQueryListCountByClass(classId))>0){
					request.setAttribute("message", "请先移除该分类下的查询列表") ;
					return next ;
				}
				// The manager signals failure with -1.
				if(om.deleteQueryListClass(classId)==-1){
					request.setAttribute("message", "删除查询列表分类失败") ;
					request.setAttribute("back_url", "QueryListClassManage.pfm") ;
					return next;
				}
				// On success only the javascript attribute is set, with no message, and the script
				// sends the parent frame back to the main list page.
				String code = "parent.location = \"QueryListClassManage.pfm\";";
			    request.setAttribute("javascript",code) ;
			}else{
				request.setAttribute("message", "删除查询列表分类失败（查询列表分类ID获取不成功）") ;
				request.setAttribute("back_url", "QueryListClassManage.pfm") ;	
			}
		}catch(Exception ex){
			ex.printStackTrace() ;
			request.setAttribute("message", "删除查询列表分类失败") ;
			request.setAttribute("back_url", "QueryListClassManage.pfm") ;
		}
		return next ;
	}
	
	
	/**
	 * 显示修改查询列表分类  
	 * 
	 * @param conn  数据库连接
	 * @param request   请求对象
	 * @return    跳转目标
	 */
	private String showModifyQueryListClass(Connection conn,HttpServletRequest request){
		String next = "ModifyQueryListClass.view" ;
		StringBuffer bufQlcJsTree = new StringBuffer() ;
		QueryListClass qc = new QueryListClass() ;
		QueryListClass res = null ;
		try{
			String templateId = request.getParameter("id") ;
			if(templateId !=null && !"".equals(templateId)){
				QueryListManager qlm = QueryListManager.getInstance() ;
				qlm.setConnection(conn) ;
				TreeMap tp = qlm.getAllQueryListClass(); //获得所有查询列表分类信息
				// A non-numeric id makes parseInt throw, which the catch turns into the error
				// view.
				res = qlm.getQueryListClassByKey(Integer.parseInt(templateId,10));
				// The root row goes in first, so the buffer is never empty when the loop runs and
				// every category row gets a leading comma.
				bufQlcJsTree.append("[") ;	
				bufQlcJsTree.append("0,");
				bufQlcJsTree.append("-1,");				
				bufQlcJsTree.append(new StringBuffer("\"").append(rootOrganizeName).append("\"").toString()) ;
				bufQlcJsTree.append("]") ;
				// When the map or the edited category is missing, orgTree still holds only the
				// root row and qc is null.
				if (tp != null && res != null) {
					Set set = tp.keySet();				
					for (Iterator it = set.iterator(); it.hasNext();) {						
						qc = (QueryListClass) tp.get(it.next());
						//禁止显示与其子级的选项 在 修改其上级时
						if(!qc.getHierarchy().startsWith(res.getHierarchy())){
							if( bufQlcJsTree.length() > 0){
								bufQlcJsTree.append(",");								
							}
							bufQlcJsTree.append("[") ;	
							bufQlcJsTree.append(new StringBuffer(String.valueOf(qc.getId())).append(",")) ;
							// The parent id is looked up as a String key, and a parent not found
							// that way is written as "0", which puts the row under the root.
							// Unlike id, the parent id is written as a quoted string.
							if(tp.containsKey(new StringBuffer(String.valueOf(qc.getParentId())).toString())){
								bufQlcJsTree.append(new StringBuffer("\"").append(qc.getParentId()).append("\",")) ;
							}else{
								bufQlcJsTree.append("\"0\","); 
							}
							bufQlcJsTree.append(new StringBuffer("\"").append(toJsString(qc.getName())).append("\"").toString());
							bufQlcJsTree.append("]") ;
						}
					}
				}else{
					request.setAttribute("message", "获取查询列表分类信息不成功");
					next = "Message.view" ;				
				}
			}else{
				request.setAttribute("message", "获取查询列表分类信息不成功");
				next = "Message.view" ;
			}
			// Wraps the rows in an outer array, e.g. [[0,-1,"root"],[5,"0","Sales"]].
			if(bufQlcJsTree.length()>0){
				bufQlcJsTree.insert(0,"[").append("]");
				}
			request.setAttribute("orgTree",bufQlcJsTree.toString());
			// Set on every path that reaches here, including with null when the lookup failed.
			request.setAttribute("qc",res);	
		} catch (Exception ex) {
			request.setAttribute("message", "获取查询列表分类信息不成功");
			next = "Message.view" ;
			ex.printStackTrace();
		}
		return next;		
	}
	
	/**
	 * 修改查询列表分类  
	 * 
	 * @param conn  数据库连接
	 * @param request   请求对象
	 * @return    跳转目标
	 */
	private String modifyQueryListClass(Connection conn, HttpServletRequest request){
		String next = "Message.view" ;
		QueryListClass res = new QueryListClass() ;
		try{
			res.setName(StringTools.ifNull(request.getParameter("name")));
			res.setHierarchy(StringTools.ifNull(request.getParameter("hierarchy")));
			// A missing or non-numeric parentId or id throws NumberFormatException, which the
			// catch reports as a failed update.
			res.setParentId((Integer.parseInt(request.getParameter("parentId"))));
			String id = request.getParameter("id") ;
			res.setId(Integer.parseInt(id)) ;
			QueryListManager qlm = QueryListManager.getInstance() ;
			qlm.setConnection(conn) ;
			if (qlm.updateQueryListClass(res) == -1){
				request.setAttribute("message", "修改查询列表分类失败");
			}else{
			    //修改成功
			    String code = new StringBuffer("parent.location = \"QueryListClassManage.pfm?type=update&id=").append(id).append("\";").toString() ;
			    request.setAttribute("javascript",code) ;
			}
			// Set for both outcomes, so the message page always offers a way back to the list.
			request.setAttribute("back_url", "QueryListClassManage.pfm");					
			return next ;				
		}catch(Exception ex){
			ex.printStackTrace() ;
			request.setAttribute("message", "修改查询列表分类失败") ;
			request.setAttribute("back_url", "QueryListClassManage.pfm") ;
		}
		return next ;
	}
	
	
	/**
	 * 查询列表添加页面
	 * 
	 * @param conn   数据库连接
	 * @param request  请求对象
	 * @return   跳转目标
	 */
	private String showAddQueryListClass(Connection conn,HttpServletRequest request){
		String next = "AddQueryListClass.view" ;
		QueryListClass qc = null ;
		StringBuffer bufQlcJsTree = new StringBuffer() ;
		try{
			QueryListManager qlm = QueryListManager.getInstance();
			qlm.setConnection(conn);
			TreeMap tp = qlm.getAllQueryListClass();  //获得所有查询列表分类信息
			bufQlcJsTree.append("[") ;	
			bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
			bufQlcJsTree.append(new StringBuffer("\"").append(rootOrganizeName).append("\"").toString()) ;
			bufQlcJsTree.append("]") ;
			// On a null map the error view is chosen, but orgTree is still set with the root row
			// alone.
			if (tp != null) {
			    Set set = tp.keySet();				
			    for (Iterator it = set.iterator(); it.hasNext();) {
					if( bufQlcJsTree.length() > 0){
						bufQlcJsTree.append(",");
					}
					bufQlcJsTree.append("[") ;
					qc = (QueryListClass)tp.get(it.next()) ;
					bufQlcJsTree.append(new StringBuffer(String.valueOf(qc.getId())).append(",")) ;
					// As in the modify form, parents missing from the map are shown under the root
					// as "0".
					if(tp.containsKey(new StringBuffer(String.valueOf(qc.getParentId())).toString())){
						bufQlcJsTree.append(new StringBuffer("\"").append(qc.getParentId()).append("\",")) ;
					}else{
						bufQlcJsTree.append("\"0\","); 
					}
					bufQlcJsTree.append(new StringBuffer("\"").append(toJsString(qc.getName())).append("\"").toString());
					bufQlcJsTree.append("]") ;
				}
			}else{
				request.setAttribute("message", "获取查询列表分类信息不成功");
				next = "Message.view" ;
			}
			if(bufQlcJsTree.length()>0){
				bufQlcJsTree.insert(0,"[").append("]");
			}
			request.setAttribute("orgTree",bufQlcJsTree.toString());
		}catch(Exception ex){
			request.setAttribute("message", "获取查询列表分类信息不成功");
			next = "Message.view" ;
			ex.printStackTrace();
		}
		return next ;
	}
	
	/**
	 * 增加新的查询列表分类  
	 * 
	 * @param conn  数据库处理
	 * @param request   请求对象
	 * @param creator   创建人  
	 * @return    跳转目标
	 */
	private String addNewQueryListClass(Connection conn, HttpServletRequest request,String creator){
		String next = "Message.view" ;
		QueryListClass res = new QueryListClass() ;
		try{
			// Only parentId and name are taken from the request here; parseInt fails on a missing
			// parentId and the catch reports it.
			res.setParentId(Integer.parseInt(request.getParameter("parentId")));
			res.setName(StringTools.ifNull(request.getParameter("name")));					
			QueryListManager qlm = QueryListManager.getInstance() ;
			qlm.setConnection(conn) ;
			if (qlm.addQueryListClass(res) == -1){
				request.setAttribute("message", "新增查询列表分类失败");					
			}else{	
			    //添加成功
			    String code = "parent.location = \"QueryListClassManage.pfm?type=add\";";
			    request.setAttribute("javascript",code) ;
			}		
			request.setAttribute("back_url", "QueryListClassManage.pfm");
			return next ;	
		}catch(Exception ex){
			ex.printStackTrace() ;			
			request.setAttribute("message", "新增查询列表分类失败") ;
			request.setAttribute("back_url", "QueryListClassManage.pfm") ;
		}
		return next ;		
	}
	
    /**
     * 主页面
     * @param conn 数据库连接
     * @param request 请求对象
     * @return 跳转目标
     */
    private String getQueryListClassMain(Connection conn,HttpServletRequest request){
        String next = "QueryListClassManage.view" ;      
        StringBuffer bufQlcJsTree = new StringBuffer() ;
        try{
        	QueryListManager qlm = QueryListManager.getInstance();
            qlm.setConnection(conn);
            TreeMap tp = qlm.getAllQueryListClass();  //获得所有查询列表分类信息
            
            //记录作为上级分类出现过的分类ID，以逗号分隔
            String check = "" ;
            bufQlcJsTree.append("[") ;	
            bufQlcJsTree.append("0,");
			bufQlcJsTree.append("-1,");
            bufQlcJsTree.append(new StringBuffer("\"").append(rootOrganizeName).append("\"").toString()) ;
            bufQlcJsTree.append("]") ;
            // An empty or null map leaves only the root row, and check stays empty.
            if(tp!=null && tp.size()>0){
            	Set set = tp.keySet();
            	for (Iterator it = set.iterator(); it.hasNext();) {
					if( bufQlcJsTree.length() > 0){
						bufQlcJsTree.append(",");
					}
					bufQlcJsTree.append("[") ;
					QueryListClass qc = (QueryListClass)tp.get(it.next()) ;                   
					// Each distinct parent id is added once in the order first seen, e.g. parents
					// 0, 3, 0 give ",0," and then ",0,3,".
					if(check.equals("")){
						check = new StringBuffer(",").append(qc.getParentId()).append(",").toString() ;
					}else{
						if(check.indexOf(new StringBuffer(",").append(qc.getParentId()).append(",").toString())==-1){
							check = new StringBuffer(String.valueOf(check)).append(qc.getParentId()).append(",").toString() ;
						}
					}
					bufQlcJsTree.append(new StringBuffer(String.valueOf(qc.getId())).append(",")) ;
					if(tp.containsKey(new StringBuffer(String.valueOf(qc.getParentId())).toString())){
						bufQlcJsTree.append(new StringBuffer("\"").append(qc.getParentId()).append("\",")) ;
					}else{
						bufQlcJsTree.append("\"0\","); 
					}
					bufQlcJsTree.append(new StringBuffer("\"").append(toJsString(qc.getName())).append("\"").toString());
					bufQlcJsTree.append("]") ;
				}
            }            	
         
           
            if(bufQlcJsTree.length()>0){
                bufQlcJsTree.insert(0,"[").append("]");
            }
	            		
            request.setAttribute("orgTree", bufQlcJsTree.toString());
            // Passed to the view next to orgTree so it can see which ids appear as a parent.
            request.setAttribute("check", check);
            
        }catch(Exception ex){
            request.setAttribute("message", "获取查询列表分类信息不成功");
            next = "Message.view" ;
            ex.printStackTrace();
        }
        return next;
    }
    	
}
