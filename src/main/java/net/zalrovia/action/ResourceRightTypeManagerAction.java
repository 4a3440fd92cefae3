/*
 * Serves super-admin requests for managing the right types attached to resources, choosing a
 * handler by the action name and returning the name of the view to render. Each handler gets the
 * connection opened by perform and binds it to the shared ResourceManager instance through
 * setConnection before use. Handlers report results as request attributes such as message,
 * back_url, rrts or orgTree. The add, modify and delete handlers return the message view every
 * time, with back_url pointing to the add form or the list for the same resource id. The
 * connection goes back to the pool in perform's finally block, so handlers must not keep it.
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

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.ResourceRightType;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.StringTools;

public class ResourceRightTypeManagerAction extends Action {
	  /**
	   * Display name of the root node, emitted as the row with id 0 and parent -1 in the tree
	   * built by getRightDefineMain.
	   */
	  private String rootOrganizeName="资源列表";
	  public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response)throws Exception{
		  String next=null;
		  String actionName=getName();
		  HttpSession session=request.getSession();
		  // A missing session entry gives null and is treated the same as a non-admin operator.
		  Operator opt=(Operator)session.getAttribute("user_Info");
		  Connection c_conn=null;
		  try{
			  if(opt!=null&&opt.isSuperAdminUser()){//判断当前的操作员是否是超级管理员			  	
				    // Action names match case-insensitively; an unknown name opens no connection
				    // and leaves next null, which perform returns.
				    if(actionName.equalsIgnoreCase("ResourceRightTypeManage.pfm")){
				    	//取得当前的数据库连接
				    	c_conn=ConnectionManager.getInstance().getConnection();
				    	next=getRightDefineMain(c_conn,request);
				    }else if(actionName.equalsIgnoreCase("GetAddResourceRightType.pfm")){
				    	c_conn=ConnectionManager.getInstance().getConnection();
				    	next=showAddRightType(c_conn,request);
				    }else if(actionName.equalsIgnoreCase("AddResourceRightType.pfm")){
				    	c_conn=ConnectionManager.getInstance().getConnection();
				    	next=addRightType(c_conn,request);
				    }else if(actionName.equalsIgnoreCase("GetModifyResourceRightType.pfm")){
				    	c_conn=ConnectionManager.getInstance().getConnection();
				    	next=showModifyRightType(c_conn,request);
				    }else if(actionName.equalsIgnoreCase("ModifyResourceRightType.pfm")){
				    	c_conn=ConnectionManager.getInstance().getConnection();
				    	next=modifyRightType(c_conn,request);
				    }else if(actionName.equalsIgnoreCase("DelResourceRightType.pfm")){
				    	c_conn=ConnectionManager.getInstance().getConnection();
				    	next=delRightType(c_conn,request);
				    }else if(actionName.equalsIgnoreCase("ListRightType.pfm")){
				    	// The list view is set first and replaced only when resId is missing.
				    	next="ListResourceRightType.view";
				    	c_conn=ConnectionManager.getInstance().getConnection();
						String resId=request.getParameter("resId");
						if(resId!=null&&!"".equals(resId)){
							// rrts is null if the lookup threw, because getListRight only prints
							// its exceptions.
							ResourceRightType[] rrts=getListRight(c_conn,request,resId);
							request.setAttribute("rrts", rrts);
							request.setAttribute("resId", resId);
						}else{
							//当前的资源ID为空 跳转到回答错误信息的界面	
							String message="资源ID获取不正常，请重新登录操作！";
							request.setAttribute("message",message);
							next="Message.view";
						}
				    }
			  }else{
				//当前登录的用户不是管理员	  
				String message="当前用户没有此操作权限！";
			    request.setAttribute("message",message);
			    //跳转到提示当前的信息界面
			    next="Message.view";
			  }
		  }catch(Exception ex){
			  // The exception is only printed, so next keeps whatever value it had at that point,
			  // possibly null.
			  ex.printStackTrace();
		  }finally{
			  //把数据库连接归还给数据库连接池
			  ConnectionManager.close(c_conn);
		  }
		  return next;
	  }
	  //删除权限类型
	  private String delRightType(Connection conn,HttpServletRequest request){
		  // The message view is returned in all cases; the outcome is carried by the message
		  // attribute.
		  String next="Message.view";
		  String resId="";
		  try{
			  resId=request.getParameter("resId");
			  String sequenceId=request.getParameter("sequenceId");
			  //调用资源管理类
			  ResourceManager rm=ResourceManager.getInstance();
			  rm.setConnection(conn);
			  if(resId!=null&&sequenceId!=null&&!"".equals(resId)&&!"".equals(sequenceId)){
				  // sequenceId may name several types separated by commas, e.g. "3,7" deletes
				  // sequence 3 and then sequence 7 of the same resource.
				  String str[]=sequenceId.split(",");
				  if(str!=null){
					  for(int i=0;i<str.length;i++){
						  // A non-numeric id makes parseInt throw, which moves control to the
						  // catch and sets the failure message.
						  rm.deleteRightType(Integer.parseInt(resId),Integer.parseInt(str[i]));
					  }
					  request.setAttribute("message","删除成功");
				  }
			  }
			  // back_url is set even when a parameter was missing, and in that case no message
			  // attribute is set.
			  request.setAttribute("back_url",new StringBuffer("ListRightType.pfm?resId=").append(resId).toString());
		  }catch(Exception ex){
			  request.setAttribute("message","删除失败");
			  ex.printStackTrace();
			  //删除失败时 返回到资源权限列表的界面
			  request.setAttribute("back_url",new StringBuffer("ListRightType.pfm?resId=").append(resId).toString());
		  }
		  return next;
	  }
	  //显示修改权限类型的信息
	  private String showModifyRightType(Connection conn,HttpServletRequest request){
		  String next="ModifyResourceRightType.view";
		  String resId=request.getParameter("resId");
		  String sequenceId=request.getParameter("sequenceId");
		  if(resId!=null&&!"".equals(resId)){
			  //调用资源管理类
			  ResourceManager rm=ResourceManager.getInstance();
			  rm.setConnection(conn);
			  //根据资源ID得到资源
			  Resource res=rm.getResource(resId);
			  //根据资源ID和明细ID得到类型
			  ResourceRightType rightType=rm.getResourceRightType(resId,sequenceId);
			  // The resource and its right type must both be found; otherwise the message view is
			  // shown instead of the edit form.
			  if(res!=null&&rightType!=null){
				  request.setAttribute("name",res.getName());
				  request.setAttribute("rightType",rightType);
				  request.setAttribute("resId",resId);
			  }else{
				  //资源或权限类型获取不成功，跳转到回答错误信息的界面
				  request.setAttribute("message","获取权限类型不成功"); 
				  next="Message.view";
			  }
		  }else{
			//资源ID获取不成功，跳转到回答错误信息的界面
			request.setAttribute("message","获取资源ID参数不成功"); 
			next="Message.view"; 
		  } 
		  return next;
	  }
	  //修改权限类型
	  private String modifyRightType(Connection conn,HttpServletRequest request){
		  String next="Message.view";
		  ResourceRightType rightType=new ResourceRightType();
		  String resId="";
		  try{
			  resId=request.getParameter("resId");
			  // Only a null resId is rejected here; an empty or non-numeric resId, rightClass or
			  // sequenceId makes parseInt throw and ends in the catch with the failure message.
			  if(resId!=null){
				  rightType.setRightName(StringTools.ifNull(request.getParameter("rightName")));
				  rightType.setResourceId(Integer.parseInt(resId));
				  rightType.setRightClass(Integer.parseInt(request.getParameter("rightClass")));
				  rightType.setSequenceId(Integer.parseInt(request.getParameter("sequenceId")));
				  //调用资源管理类
				  ResourceManager rm=ResourceManager.getInstance();
				  rm.setConnection(conn);
				  // A result of -1 means failure; any other return value counts as success.
				  if(rm.updateResRightType(rightType)==-1){
					  request.setAttribute("message","修改失败");
				  }else{
					  request.setAttribute("message","修改成功");
				  }
				  // Afterwards the user returns to the right type list of the same resource.
				  request.setAttribute("back_url",new StringBuffer("ListRightType.pfm?resId=").append(resId).toString());
			  }else{
				 request.setAttribute("message","资源ID获取失败，请重新登录");
			  }
		  }catch(Exception ex){
			  request.setAttribute("message","修改失败");
			  ex.printStackTrace();
			  //修改失败时 返回到资源权限列表的界面
			  request.setAttribute("back_url",new StringBuffer("ListRightType.pfm?resId=").append(resId).toString());
		  }
		  return next;
	  }
	  //显示新增权限类型的信息
	  private String showAddRightType(Connection conn,HttpServletRequest request){
		  String next="AddResourceRightType.view";
		  String resId=request.getParameter("resId");
		  if(resId!=null&&!"".equals(resId)){
			  //调用资源管理类
			  ResourceManager rm=ResourceManager.getInstance();
			  rm.setConnection(conn);
			  Resource res=rm.getResource(resId);
			  // If the resource is not found, the form still opens, only without the name
			  // attribute.
			  if(res!=null){
				  request.setAttribute("name",res.getName());
			  }
			  request.setAttribute("resId",resId);
		  }else{
			//资源ID获取不成功，跳转到回答错误信息的界面
			request.setAttribute("message","获取资源ID参数不成功");
			next="Message.view"; 
		  }
		  return next;
	  }
	  //新增权限类型
	  private String addRightType(Connection conn,HttpServletRequest request){
		  String next="Message.view";
		  ResourceRightType rightType=new ResourceRightType();
		  String resId="";
		  try{
			  resId=request.getParameter("resId");
			  // Unlike modify, no sequenceId is read here; only name, resource id and class are
			  // sent to addResRightType.
			  if(resId!=null){
				  rightType.setRightName(StringTools.ifNull(request.getParameter("rightName")));
				  rightType.setResourceId(Integer.parseInt(resId));
				  rightType.setRightClass(Integer.parseInt(request.getParameter("rightClass")));     
				  //调用资源管理类
				  ResourceManager rm=ResourceManager.getInstance();
				  rm.setConnection(conn);
				  if(rm.addResRightType(rightType)==-1){
					  request.setAttribute("message","新增失败");
				  }else{
					  request.setAttribute("message","新增成功");
				  }
				  // back_url leads back to the add form so another type can be entered for the
				  // same resource.
				  request.setAttribute("back_url",new StringBuffer("GetAddResourceRightType.pfm?resId=").append(resId).toString());
			  }else{
				  request.setAttribute("message","资源ID获取失败，请重新登录");
			  }		
		  }catch(Exception ex){
			  request.setAttribute("message","新增失败");
			  ex.printStackTrace();
			  //新增失败时 返回到新增资源权限的界面
			  request.setAttribute("back_url",new StringBuffer("GetAddResourceRightType.pfm?resId=").append(resId).toString());
		  }
		  return next;
	  }
	  //获取权限列表
	  private ResourceRightType[] getListRight(Connection conn,HttpServletRequest request,String resId){
		  ResourceRightType[] rrts=null;
		  try{
			  ResourceManager rm=ResourceManager.getInstance();
			  rm.setConnection(conn);
			  // Exceptions are printed and null is returned, which the caller stores as rrts.
			  rrts=rm.searchResourceRightType(resId);  
		  }catch(Exception ex){
			  ex.printStackTrace();
		  }
		  return rrts;
	  }
	//生成资源树的JS数组及父节点ID列表
	@SuppressWarnings("unchecked")
	private String getRightDefineMain(Connection conn,HttpServletRequest request){
		// Builds a JavaScript array literal of rows [id,parentId,"name"], e.g.
		// [[0,-1,"root"],[5,"0","A"],[8,"5","B"]], plus check, a string listing each distinct
		// parent id once, such as ",0,5,".
		String next="ResourceRightTypeManage.view";
		StringBuffer bufOrgJsTree=new StringBuffer();
		try{
			//调用资源管理类
			ResourceManager rm=ResourceManager.getInstance();
			rm.setConnection(conn);
			// The map is read as keyed by hierarchy code, since a parent is looked up below with
			// containsKey on getParentHierarchy; rows come out in the map's key order.
			TreeMap tp=rm.getAllResource();
			String check="";
			bufOrgJsTree.append("[");
			bufOrgJsTree.append("0,");
	    	bufOrgJsTree.append("-1,");
	    	bufOrgJsTree.append(new StringBuffer("\"").append(this.rootOrganizeName).append("\"").toString());		 
			bufOrgJsTree.append("]");
			if(tp!=null&&tp.size()>0){
			  Set set=tp.keySet();
			  Iterator it=set.iterator();
			  while(it.hasNext()){
				  // The root row is already in the buffer, so this test is always true and each
				  // resource row is preceded by a comma.
				  if(bufOrgJsTree.length()>0){
					  bufOrgJsTree.append(",");
				  }
				  bufOrgJsTree.append("[");
				  Resource rc=(Resource)tp.get(it.next());
				  // The first parent id starts check as ",p,"; later ids are appended only when
				  // ",p," is not found yet, so parents 0, 5, 0 give ",0,5,".
				  if(check.equals("")){
					  check=new StringBuffer(",").append(rc.getParentId()).append(",").toString();
				  }else{
					  if(check.indexOf(new StringBuffer(",").append(rc.getParentId()).append(",").toString())==-1){
						  check=new StringBuffer(String.valueOf(check)).append(rc.getParentId()).append(",").toString();
					  }
				  }
				  bufOrgJsTree.append(new StringBuffer(String.valueOf(rc.getId())).append(",").toString());
				  // The node keeps its parent id only when its hierarchy code is longer than 3 and
				  // the parent's code is in the map; otherwise it is attached to the root as "0".
				  if(rc.getHierarchyLen()>3&&tp.containsKey(rc.getParentHierarchy()))
				  bufOrgJsTree.append(new StringBuffer("\"").append(rc.getParentId()).append("\",").toString());
				  else
				  bufOrgJsTree.append("\"0\",");
				  bufOrgJsTree.append(new StringBuffer("\"").append(rc.getName()).append("\"").toString());
				  bufOrgJsTree.append("]");
			  }
			}
			// Always true after the root row, so the rows are always wrapped in the outer brackets
			// and both attributes are set.
			if(bufOrgJsTree.length()>0){
				bufOrgJsTree.insert(0,"[").append("]");
				request.setAttribute("orgTree",bufOrgJsTree.toString());
				request.setAttribute("check",check);
			}
		}catch(Exception ex){
			// Any failure while building the tree switches to the message view, and orgTree is not
			// set.
			request.setAttribute("message","获取资源信息不成功");
		    next="Message.view";
		    ex.printStackTrace();
		}
		return next;
	}
}
