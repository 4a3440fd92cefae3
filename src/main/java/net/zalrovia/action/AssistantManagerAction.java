/*
 * Handles a super-administrator's requests to manage query assistants, their
 * template-field-to-list-field mappings, HTML unit pickers and field verification rules. The
 * action name picks one private handler. For most actions, perform opens a pooled connection first
 * and closes it at the end. Each handler gives the connection to a manager singleton with
 * setConnection before calling it, puts its results or messages into request attributes and
 * returns the name of the view to render. Rule import reads from a second database described by a
 * configuration file under WEB-INF and writes through the default connection inside one
 * transaction.
 */
package net.zalrovia.action;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.ComponentData;
import net.gartania.engine.Template;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.control.io.ComponentParser;
import net.zalrovia.eo.CustomTempQueryBean;
import net.zalrovia.eo.FieldVerifyBean;
import net.zalrovia.eo.QueryAssisBean;
import net.zalrovia.manager.AssistantManager;
import net.zalrovia.manager.HtmlUnitClassManager;
import net.zalrovia.manager.TemplateManager;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.MD5;
import net.sylaria.util.StringTools;

public class AssistantManagerAction extends Action 
{
	
	public AssistantManagerAction()
	{}
	
	
    /**
     * Returns the view name chosen by the handler, or null when the action name matches none of
     * the branches. A handler that throws never assigns next, so the catch replaces it with the
     * message view and the exception text.
     */
    public String perform(ServletContext application, HttpServletRequest request,
			              HttpServletResponse response) 
    throws Exception 
    {
    	String next = null;
		String actionName = getName();
		HttpSession session = request.getSession();
		// A missing "user_Info" session attribute and an operator without super-admin rights both
		// lead to the same no-permission message.
		Operator opt = (Operator)session.getAttribute("user_Info");		
		Connection c_conn = null;
		if(opt != null && opt.isSuperAdminUser()){   			   			
	    	try 
	    	{
		    	// Action names are compared without regard to case, so "queryassistantlist.pfm"
		    	// selects the same branch.
		    	if(actionName.equalsIgnoreCase("QueryAssistantList.pfm"))
		    	{
			        c_conn = ConnectionManager.getInstance().getConnection();
					next = this.getListObjects(c_conn,request);
		    	}else if(actionName.equalsIgnoreCase("AddQueryAssistant.pfm"))
		    	{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.addQueryAssistant(c_conn,request);		    		
		    	}
		    	else if(actionName.equalsIgnoreCase("ShowQueryAssistant.pfm"))
		    	{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.showQueryAssistant(c_conn,request);
		    	}
		    	else if(actionName.equalsIgnoreCase("ModifyQueryAssistant.pfm"))
		    	{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.modifyQueryAssistant(c_conn,request);
		    	}
		    	else if(actionName.equalsIgnoreCase("DeleteQueryAssistant.pfm"))
		    	{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.deleteQueryAssistant(c_conn,request);
		    	}
				else if(actionName.equalsIgnoreCase("ListCustomTempQueryItem.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.getCustomTempQuery(c_conn,request);
				}
		    	else if(actionName.equalsIgnoreCase("AddCustomTempQueryItem.pfm"))
		    	{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.addCustomTempQuery(c_conn,request);
		    	}
				else if(actionName.equalsIgnoreCase("RemoveCustomTempQueryItem.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.deleteQueryAssistantItem(c_conn,request);				
				}
				else if(actionName.equalsIgnoreCase("SelectHtmlUnit.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.listHtmlUnitMain(c_conn,request);
				}
				else if(actionName.equalsIgnoreCase("ListHtmlUnitItem.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.listHtmlUnitItem(c_conn,request);
				}
				else if(actionName.equalsIgnoreCase("ShowFieldVerifyDefine.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.listFieldVerifyDefine(c_conn,request);				
				}
				else if(actionName.equalsIgnoreCase("ListFieldVerifyDefine.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.getFieldVerifyList(c_conn,request);					
				}
				else if(actionName.equalsIgnoreCase("AddFieldVerify.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.addFieldVerify(c_conn,request);						
				}
				else if(actionName.equalsIgnoreCase("ShowFieldVerify.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.showFieldVerify(c_conn,request);
				}
				else if(actionName.equalsIgnoreCase("ModifyFieldVerify.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.modifyFieldVerify(c_conn,request);
				}
				else if(actionName.equalsIgnoreCase("DeleteFieldVerify.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.delFieldVerify(c_conn,request);
				}
				else if(actionName.equalsIgnoreCase("ListImpFieldVerify.pfm"))
				{
		    		// Opens and closes its own connection from a chosen configuration file, so no
		    		// default connection is taken and c_conn stays null for this branch.
		    		next = this.listImportFieldVerify(request,application);
				}
				else if(actionName.equalsIgnoreCase("ImportFieldVerify.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.importFieldVerify(c_conn,request,application);
				}
				else if(actionName.equalsIgnoreCase("ReturnQueryByTemplate.pfm"))
				{
		    		c_conn = ConnectionManager.getInstance().getConnection();
		    		next = this.returnQueryByTemplate(c_conn,request);
				}
			} 
	    	catch (Exception ex) 
	    	{
				// Keeps a view that was already chosen and only fills in the message view when no
				// handler result exists.
				if(next == null)
				{
					next = "Message.view";
					request.setAttribute("message",
					new StringBuffer("操作失败<br>").append(ex.getMessage()).toString());
				}
				ex.printStackTrace();
			}finally
			{
				// Runs on success and on failure, so handlers must not close the connection they
				// are given.
				ConnectionManager.close(c_conn);
			}
    	}
    	else{
    		next = "Message.view";    		
    		request.setAttribute("message","当前用户没有操作权限");
    	}
    	return next;
    }
    
    
    /**
     * Lists one page of query assistants. A missing or non-numeric pageNumber is swallowed and
     * page 1 is used; "abc" gives 1 and "3" gives 3.
     */
    private String getListObjects(Connection conn,HttpServletRequest request)
    {
    	String next = "QueryAssistantList.view";    	
    	AssistantManager am = AssistantManager.getInstance();
    	am.setConnection(conn);
    	PageObjectBean pob = null;
    	int currentPage =1;
    	try{
    		currentPage = Integer.parseInt(request.getParameter("pageNumber"),10);
    	}catch(Exception e)
    	{}
    	pob = am.getQueryAssistant(currentPage);
    	request.setAttribute("assis",pob);
    	return next;
    }
    
    /**
     * Creates a query assistant from assisName and description and always answers with the message
     * view. Code 0 sends script, code -1 sends a failure message, and any other code sets neither
     * attribute.
     */
    private String addQueryAssistant(Connection conn,HttpServletRequest request)
    {
    	String next = "Message.view";
    	AssistantManager am = null;;
    	int stateCode = 0;
    	QueryAssisBean qab = new QueryAssisBean();
    	am = AssistantManager.getInstance();
    	am.setConnection(conn);
    	
    	/*
    	 * 从Http参数中解析description,assisName
    	 */
    	qab.setAssisName(request.getParameter("assisName"));
    	qab.setDescription(request.getParameter("description"));
    	stateCode = am.addQueryAssistant(qab);
    	if(stateCode == 0)
    	{
    		// Reloads the list page in the window that opened this one, inside try so an opener
    		// that cannot be reached is ignored. It then clears opener and reopens the window as
    		// _self so that window.close() can take effect.
    		String strJs = 
    			"if(opener != null)\r\n" +
    			"{\r\n"+
    			"    try{"+
    			"        opener.location = \"QueryAssistantList.pfm\";\r\n" +
    			"    }\r\n" +
    			"    catch(e){;}}\r\n" +
    			"window.opener=null;window.open('','_self');window.close();";

    		request.setAttribute("javascript",strJs);		
    	}
    	else if(stateCode == -1)
    	{
    		request.setAttribute("message","保存数据失败");
    		request.setAttribute("back_url","QueryAssistantList.pf");
    	}
    	return next;
    }
    
    /**
     * Same flow as addQueryAssistant, but id must pass StringTools.isInteger before it is parsed.
     * This keeps parseInt from throwing, and the check reports a bad id before the manager is
     * touched.
     */
    private String modifyQueryAssistant(Connection conn,HttpServletRequest request)
    {
    	String next = "Message.view";
    	AssistantManager am = null;;
    	int stateCode = 0;
    	String idStr = request.getParameter("id");
    	QueryAssisBean qab = null;
    	if(!StringTools.isInteger(idStr))
    	{
    		request.setAttribute("message","非法的Id号");
    		return next;
    	}
    	qab = new QueryAssisBean();
    	am = AssistantManager.getInstance();
    	am.setConnection(conn);
    	qab.setId(Integer.parseInt(idStr,10));
    	qab.setAssisName(request.getParameter("assisName"));
    	qab.setDescription(request.getParameter("description"));
    	stateCode = am.modifyQueryAssistant(qab);
    	if(stateCode == 0)
    	{
    		String strJs = 
    			"if(opener != null)\r\n" +
    			"{\r\n"+
    			"    try{"+
    			"        opener.location = \"QueryAssistantList.pfm\";\r\n" +
    			"    }\r\n" +
    			"    catch(e){;}}\r\n" +
    			"window.opener=null;window.open('','_self');window.close();";

    		request.setAttribute("javascript",strJs);		
    	}
    	else if(stateCode == -1)
    	{
    		request.setAttribute("message","保存数据失败");
    		request.setAttribute("back_url","QueryAssistantList.pf");
    	}
    	return next;    	
    }
    
    /**
     * Passes id to the manager as the raw string. A null bean from the manager switches the view
     * to a read-failure message; otherwise the bean is exposed as "qab" to the edit view.
     */
    private String showQueryAssistant(Connection conn,HttpServletRequest request)
    {
    	String id = request.getParameter("id");    	
    	String next = "ShowQueryAssistant.view";
    	AssistantManager am = null;;
    	QueryAssisBean qab = null;
    	am = AssistantManager.getInstance();
    	am.setConnection(conn);
    	qab = am.getQueryAssistant(id);
    	if(qab != null)
    		request.setAttribute("qab",qab);
    	else{
    		next = "Message.view";
    		request.setAttribute("message","读取数据失败");
    	}
    	return next;
    }
    
    /**
     * Deletes every assistant listed in the comma-separated id parameter; "3,7" becomes {"3","7"}.
     * A missing id makes split throw a NullPointerException, which perform reports.
     */
    private String deleteQueryAssistant(Connection conn,HttpServletRequest request) 
    throws Exception
    {
    	String ids = request.getParameter("id");
    	String next = "Message.view";
    	AssistantManager am = null;
    	int stateCode = 0;
    	am = AssistantManager.getInstance();
    	am.setConnection(conn);
    	// Auto-commit is turned off before the delete, and the commit follows it whatever state
    	// code the manager returned.
    	ConnectionManager.setAutoCommit(conn,false);
    	stateCode = am.deleteQueryAssistant(ids.split(","));
    	ConnectionManager.commit(conn);
    	if(stateCode == 0)
    	{
    		request.setAttribute("javascript","alert(\"成功删除数据\");\r\n location = 'QueryAssistantList.pfm';\r\n");
    	}
    	else if(stateCode == -1)
    	{
    		request.setAttribute("message","删除数据失败");
    		request.setAttribute("back_url","QueryAssistantList.pf");
    	}
    	return next;
    }
    
	/**
	 * Loads the template-to-list field mappings of one assistant into "cqbs". Only a non-integer
	 * id leads to the message view.
	 */
	private String getCustomTempQuery(Connection conn,
	                                  HttpServletRequest request)
	{
		String idStr = request.getParameter("id");
		int id = -1;		
		String next = "ListCustomTempQueryItem.view";
		AssistantManager am = null;;
		int stateCode = 0;
		if(!StringTools.isInteger(idStr))
		{
			next = "Message.view";
    		request.setAttribute("message","非法的Id值");
    		return next;
		}
		id = Integer.parseInt(idStr,10);
		am = AssistantManager.getInstance();
    	am.setConnection(conn);
		CustomTempQueryBean[] cqbs = am.getCustomTempQuery(id);
		if(stateCode == 0)
		{
			request.setAttribute("cqbs",cqbs);
		}
		else if(stateCode == -1)
		{
			next = "Message.view";
    		request.setAttribute("message","获取数据失败");
    		request.setAttribute("back_url","QueryAssistantList.pf");
		}
		
		return next;
	} 

	/**
	 * Builds one mapping bean per template field id in fIds and pairs it by position with the list
	 * field id in qIds. For fIds "4,5" and qIds "9,10", the pairs are (4,9) and (5,10), all
	 * sharing the tId and qId values. Extra qIds entries are ignored. If qIds has fewer entries
	 * than fIds, the pairing loop throws outside the try, and perform reports the error.
	 */
	private String addCustomTempQuery(Connection conn,
                                      HttpServletRequest request)
    {
    	String next = "Message.view";
    	AssistantManager am = null;
    	String tempFids = request.getParameter("fIds");
    	String listFids = request.getParameter("qIds");
    	int stateCode = 0;
    	
    	int id = -1;
    	int temp_Id = -1;
    	int list_Id = -1;
    	int[] templateField_Id = null;;
    	int[] listField_Id = null;;
    	// Split happens before the try, so a missing fIds throws to perform instead of producing
    	// the input-error alert.
    	String[] temp = tempFids.split(",");    	
    	try
    	{
    		id = Integer.parseInt(request.getParameter("id"),10);
    		temp_Id = Integer.parseInt(request.getParameter("tId"),10);
    		list_Id= Integer.parseInt(request.getParameter("qId"),10);
    		templateField_Id = new int[temp.length];
    		for(int i = 0;i < temp.length;i++)
    		{    			
    			templateField_Id[i] = Integer.parseInt(temp[i],10);
    		}
    		temp = listFids.split(",");
    		listField_Id = new int[temp.length];
    		for(int i = 0;i < temp.length;i++)
    		{    			
    			listField_Id[i] = Integer.parseInt(temp[i],10);
    		}
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    		request.setAttribute("javascript","alert(\"数据传入错误\");");
    		return next;
    	}
    	CustomTempQueryBean[] cqbs = new CustomTempQueryBean[templateField_Id.length];
    	for(int i = 0;i < cqbs.length;i++)
    	{
    		cqbs[i] = new CustomTempQueryBean();
    		cqbs[i].setTemp_Id(temp_Id);
    		cqbs[i].setList_Id(list_Id);
    		cqbs[i].setTempField_Id(templateField_Id[i]);
    		cqbs[i].setListField_Id(listField_Id[i]);
    	}
    	am = AssistantManager.getInstance();
    	am.setConnection(conn);    	
    	stateCode = am.addCustomTempQuery(cqbs,id);
    	if(stateCode == -1)
    	{
    		request.setAttribute("javascript","alert(\"添加数据失败\");");
    	}
    	else{
    		// On success the parent frame is asked to refresh; the response still uses the message
    		// view, carrying only script.
    		request.setAttribute("javascript","parent.refresh()");
    	}
    	return next;
    }

	/**
	 * Removes one mapping entry, given by assistant id and seqId. Both must be integers before any
	 * database work, and the delete is committed explicitly.
	 */
	private String deleteQueryAssistantItem(Connection conn,
                                            HttpServletRequest request)
    throws Exception
    {
		String idStr = request.getParameter("id");
		String seqIdStr = request.getParameter("seqId");		
		int seqId = -1;
		int id = -1;		
		String next = "Message.view";
		AssistantManager am = null;;
		int stateCode = 0;
		if(!StringTools.isInteger(idStr) || !StringTools.isInteger(seqIdStr))
		{			
    		request.setAttribute("message","非法的Id值");
    		return next;
		}
		ConnectionManager.setAutoCommit(conn, false);
		am = AssistantManager.getInstance();
    	am.setConnection(conn);    	
		id = Integer.parseInt(idStr,10);
		seqId = Integer.parseInt(seqIdStr, 10);
		stateCode = am.deleteQueryAssistantItem(id,seqId);
		ConnectionManager.commit(conn);
    	if(stateCode == 0){
    		request.setAttribute("javascript","parent.refresh()");
    	}
    	else if(stateCode == -1){
    		request.setAttribute("javascript","alert(\"删除数据失败\")");
    	}
    	return next;
    }
    
	/**
	 * Builds the HTML unit class tree as JavaScript array text for the selection page. The flag
	 * passed to createJSTree is true only when a non-blank type was requested.
	 */
	private String listHtmlUnitMain(Connection conn,HttpServletRequest request)
	{
		String next = "SelectHtmlUnit.view";
		StringBuffer sb = new StringBuffer();
		String type = request.getParameter("type");
		try{		
			HtmlUnitClassManager hucm = HtmlUnitClassManager.getInstance();
			hucm.setConnection(conn);
			TreeMap tp = hucm.getAllHtmlUnitClass(type);
			HtmlUnit.createJSTree(sb, tp, (!StringTools.isBlankStr(type)));
			// Brackets are added only around non-empty output, so a request with no classes stores
			// an empty string, not "[]".
			if(sb.length()>0){
				sb.insert(0,"[").append("]");
			}
			request.setAttribute("orgTree",sb.toString());
		}catch(Exception ex)
		{
			request.setAttribute("message",new StringBuffer("获取HTML单元分类信息不成功<br>").append(ex.getMessage()).toString());
			next = "Message.view";
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * Pages through HTML units, filtered by name (t2), optional numeric id (t1), class and type.
	 * type and classId are required: if either is missing or non-numeric, parseInt throws and the
	 * message view is shown. id stays -1 when t1 is not an integer.
	 */
	private String listHtmlUnitItem(Connection conn,HttpServletRequest request)
	{
		String next = "ListHtmlUnitItem.view";
		PageObjectBean pob = null;
		TemplateManager tm = null;
		int currentPage = 1;
		int type = -1;
		int classId = -1;
		String _id = request.getParameter("t1");
		String name = request.getParameter("t2");		
		int id = -1;
		try{
			if(request.getParameter("pageNumber") != null)
			{
				if(StringTools.isInteger(request.getParameter("pageNumber")))
					currentPage = Integer.parseInt(request.getParameter("pageNumber"),10);				
			}
			type = Integer.parseInt(request.getParameter("type"),10);
			classId = Integer.parseInt(request.getParameter("classId"),10);
			if(StringTools.isInteger(_id))
			{
				id = Integer.parseInt(_id);
			}
			tm = TemplateManager.getInstance();
			tm.setConnection(conn);
			// When classId equals type, -1 is passed as the class filter instead; classId 3 with
			// type 3 sends -1.
			if(classId == type){
				classId = -1;
			}
			pob = tm.getAllHtmlUnit(currentPage,name,classId,type,id);
			request.setAttribute("html",pob);
		}catch(Exception ex)
		{
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message",new StringBuffer("获取HTML单元失败<br>").append(ex.getMessage()).toString());
		}
		return next;
	}
	
	
	/**
	 * Turns the rule definitions of the requested type into JavaScript and HTML. Each rule becomes
	 * a FieldVery object f<i> with escaped string arguments. System rules get isSystemRule set and
	 * go into the "sys" options, and the rest go into the "user" options.
	 */
	private String listFieldVerifyDefine(Connection conn,HttpServletRequest request)
	{
		String next = "ShowFieldVerifyDefine.view";
		AssistantManager am = null;
		ArrayList list1 = null;		
		am = AssistantManager.getInstance();
		am.setConnection(conn);
		StringBuffer js = new StringBuffer();
		StringBuffer sysOptions = new StringBuffer();
		StringBuffer userOptions = new StringBuffer();
		try{
			list1 = am.getFieldVerifyDefine(request.getParameter("type"));
			js.append("var fa1 = new Array()\r\n");
			for(int i = 0; i < list1.size(); i++){
				FieldVerifyBean bean = (FieldVerifyBean)list1.get(i);
				js.append("var f").append(i).append(" = new FieldVery(").append(bean.getId()).append(",");
				js.append("\"").append(StringTools.toJavaScript(bean.getRuleName())).append("\",");
				js.append(bean.getApplyFieldType()).append(",");
				js.append("\"").append(StringTools.toJavaScript(bean.getParameterNames())).append("\",");
				js.append("\"").append(StringTools.toJavaScript(bean.getGrammar())).append("\");\r\n");
				if(bean.isSystemRule()){
					sysOptions.append("<option value=\"").append(bean.getId()).append("\">").append(bean.getRuleName()).append("</option>");
					js.append("f").append(i).append(".isSystemRule = true;\r\n");
				}else{
					userOptions.append("<option value=\"").append(bean.getId()).append("\">").append(bean.getRuleName()).append("</option>");
				}
				// The array slot is the rule id minus one, not the loop index; a rule with id 5
				// read first gives fa1[4] = f0.
				js.append("fa1[").append(bean.getId() -1).append("] = f").append(i).append(";\r\n");				
			}
			request.setAttribute("f1",js.toString());
			request.setAttribute("sys",sysOptions.toString());
			request.setAttribute("user",userOptions.toString());
		}catch(Exception ex)
		{
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message",new StringBuffer("数据读取错误<br>").append(ex.getMessage()).toString());
		}
		return next;
	}
	
	/**
	 * Creates a field verification rule from the form. expressionType and applyFieldType must be
	 * integers, and the grammar is derived from the expression before anything is saved. Any parse
	 * or grammar error skips the insert and points back to the add form.
	 */
	private String addFieldVerify(Connection conn,HttpServletRequest request)
	{
		String next = "Message.view";
		AssistantManager am = null;
		FieldVerifyBean fvBean = new FieldVerifyBean();
		int stateCode = 0;
		try{
			fvBean.setRuleName(request.getParameter("ruleName"));
			fvBean.setRuleType(Integer.parseInt(request.getParameter("expressionType")));
			fvBean.setErrorAlertMsg(request.getParameter("alertMessage"));
			fvBean.setApplyFieldType(Integer.parseInt(request.getParameter("applyFieldType")));
			fvBean.setExpression(request.getParameter("expression"));
			fvBean.setParameterNames(request.getParameter("parameterNames"));
			/*
			 * 根据ExpressionType不同，生成对应的Grammar描述值
			 */
			String grammar = this.generateGrammar(fvBean.getExpression(),fvBean.getRuleType());
			fvBean.setGrammar(grammar);
			am = AssistantManager.getInstance();
			am.setConnection(conn);
			stateCode = am.addFieldVerify(fvBean);
			if(stateCode == 0){
				request.setAttribute("message","新增字段校验规则成功");
				request.setAttribute("back_url",new StringBuffer("ListFieldVerifyDefine.pfm?Id=").append(fvBean.getId()).toString());
				// The cached field verification data is cleared only after a successful insert.
				ObjectCache.removeFieldVerify();
			}
			else{
				request.setAttribute("message","新增字段校验规则失败");
				request.setAttribute("back_url","AddFieldVerify.view");
			}
		}catch(Exception ex)
		{
			request.setAttribute("message",new StringBuffer("新增字段校验规则失败<br>").append(ex.getMessage()).toString());
			request.setAttribute("back_url","AddFieldVerify.view");
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * Derives the parameter grammar string from a rule expression. Type 2 always yields "$(v)".
	 * Any other type needs an expression that starts with the word function followed by a space or
	 * tab. Each comma-separated parameter between the first "(" and the first ")" must contain
	 * "$". The text before "$" is trimmed and joined with "/". For example, "function chk(len$int,
	 * max$int)" gives "$(len/max)", and "function chk(len)" throws because "$" is missing.
	 */
	private String generateGrammar(String expression,int rlueType) throws Exception
	{
		if(rlueType == 2)		/* 引用类型对应的语法定义 */
		{
			return "$(v)";
		}
		/* 自定义脚本的类型 */
		int pos = expression.indexOf(" ");
		int pos0 = expression.indexOf("\t");
		// A tab counts as the separator only when it comes before the first space and is not at
		// index 0. An expression with a tab but no space keeps pos at -1 and falls to the
		// exception below.
		if(pos0 < pos && pos0 > 0)
			pos = pos0;
		if(pos != -1 && expression.substring(0,pos).equals("function"))
		{
			if(expression.charAt(pos) == ' ' || expression.charAt(pos) == '\t'){
				String[] parameters = null;
				pos0 = expression.indexOf("(");	/* 获取到脚本方法的参数定义值 */
				int pos1 = expression.indexOf(")");
				if(pos1 >pos0 && pos0 != -1)
				{
					parameters = expression.substring(pos0+1, pos1).split(",");
					for(int i = 0;i < parameters.length;i++)
					{
						int x = parameters[i].indexOf("$");
						if(x == -1) throw new Exception("未定义函数参数的数据类型");
						parameters[i] = parameters[i].substring(0,x).trim();
					}
				}
				return new StringBuffer("$(").append(StringTools.concate(parameters,"/")).append(")").toString();
			}else{
				throw new Exception("函数定义错误，缺少function关键字");
			}
		}else{
			throw new Exception("函数定义错误，缺少function关键字");
		}
	}
	/**
	 * Same flow as addFieldVerify, but it updates the rule given by id. A failure points back to
	 * the edit page for that id, and success clears the cached rule data.
	 */
	private String modifyFieldVerify(Connection conn,HttpServletRequest request)
	{
		String next = "Message.view";
		AssistantManager am = null;
		FieldVerifyBean fvBean = new FieldVerifyBean();
		int stateCode = 0;
		try{
			fvBean.setId(Integer.parseInt(request.getParameter("id")));
			fvBean.setRuleName(request.getParameter("ruleName"));
			fvBean.setRuleType(Integer.parseInt(request.getParameter("expressionType")));
			fvBean.setErrorAlertMsg(request.getParameter("alertMessage"));
			fvBean.setApplyFieldType(Integer.parseInt(request.getParameter("applyFieldType")));
			fvBean.setExpression(request.getParameter("expression"));
			fvBean.setParameterNames(request.getParameter("parameterNames"));
			/*
			 * 根据ExpressionType不同，生成对应的Grammar描述值
			 */
			String grammar = this.generateGrammar(fvBean.getExpression(),fvBean.getRuleType());
			fvBean.setGrammar(grammar);
			am = AssistantManager.getInstance();
			am.setConnection(conn);
			stateCode = am.modifyFieldVerify(fvBean);
			if(stateCode == 0){
				request.setAttribute("message","修改字段校验规则成功");
				request.setAttribute("back_url",new StringBuffer("ListFieldVerifyDefine.pfm?Id=").append(fvBean.getId()).toString());
				ObjectCache.removeFieldVerify();				
			}
			else{
				request.setAttribute("message","修改字段校验规则失败");
				request.setAttribute("back_url",new StringBuffer("ShowFieldVerify.pfm?id=").append(fvBean.getId()).toString());
			}
		}catch(Exception ex)
		{
			request.setAttribute("message",new StringBuffer("修改字段校验规则失败<br>").append(ex.getMessage()).toString());
			request.setAttribute("back_url",new StringBuffer("ShowFieldVerify.pfm?id=").append(fvBean.getId()).toString());
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * Loads one rule by its raw id string and exposes it as "fvb" to the edit form view.
	 */
	private String showFieldVerify(Connection conn,HttpServletRequest request)
	{
		String next = "ModifyFieldVerify.view";
		AssistantManager am = null;
		FieldVerifyBean fvBean = null;
		try{
			am = AssistantManager.getInstance();
			am.setConnection(conn);
			fvBean = am.getFieldVerify(request.getParameter("id"));
			request.setAttribute("fvb",fvBean);
		}catch(Exception ex)
		{
			request.setAttribute("message",new StringBuffer("删除字段校验规则失败<br>").append(ex.getMessage()).toString());
			request.setAttribute("back_url",new StringBuffer("ListFieldVerifyDefine.pfm?Id=").append(fvBean.getId()).toString());
			ex.printStackTrace();
		}
		return next;
	}
	
	/**
	 * Lists, page by page, the rules in another database whose connection settings come from a
	 * configuration file under WEB-INF named by fileName. fileName is passed on to the view so the
	 * import step can reopen the same source. The source connection is local to this method and
	 * closed in finally.
	 */
	private String listImportFieldVerify(HttpServletRequest request,ServletContext application)
	{
		String next = "ListImpFieldVerify.view";
		Connection conn = null;
		AssistantManager am = null;
		int currentPage = 1;
		String fileName = request.getParameter("fileName");
		Configuration conf = null;
		String path = application.getRealPath("/WEB-INF");
		// A trailing separator is needed because resolveConfigFile appends fileName directly;
		// "/app/WEB-INF" with "db.xml" becomes "/app/WEB-INF/db.xml".
		if(!path.endsWith(File.separator))
			path = new StringBuffer(path).append(File.separator).toString();
		try{
			if(StringTools.isInteger(request.getParameter("pageNumber")))
				currentPage = Integer.parseInt(request.getParameter("pageNumber"),10);
			conf = Configuration.getConfigFromFile(this.resolveConfigFile(path, fileName));
			conn = ConnectionManager.getInstance().getConnection(conf);
			am = AssistantManager.getInstance(conf.getDb_Type());
			am.setConnection(conn);
			PageObjectBean pob = null;
			pob = am.getQueryFieldVerify(currentPage);
			request.setAttribute("fieldVerifyList",pob);
			request.setAttribute("fileName",fileName);
		}catch(Exception ex)
		{
			// conn is still null for every failure before the connection is obtained, including a
			// rejected path or an unreadable configuration, so all of these report the
			// connection-failure message.
			if(conn == null){
				request.setAttribute("message","数据库连接失败");
			}else{			
				request.setAttribute("message",new StringBuffer("获取字段校验规则定义信息失败<br>").append(ex.getMessage()).toString());
			}
			next = "Message.view";
			ex.printStackTrace();
		}finally
		{
			ConnectionManager.close(conn);
		}
		return next;
	}
	
	/**
	 * Copies the selected rules (id list) from the source database named by fileName into the
	 * default database. _am reads through the source connection, and am writes through conn inside
	 * one transaction. conn is committed on success and rolled back on any exception. finally
	 * restores auto-commit and closes only the source connection, because perform closes conn.
	 */
	private String importFieldVerify(Connection conn,HttpServletRequest request,ServletContext application)
	{
		String next = "Message.view";		
		String fileName = request.getParameter("fileName");
		String ids = request.getParameter("id");		
		int method = 0;
		Configuration conf = null;
		AssistantManager _am = null;
		Connection _conn = null;
		if(StringTools.isBlankStr(ids))
		{
			request.setAttribute("message","参数传入错误，导入对象选择为空");
			return next;
		}
		String path = application.getRealPath("/WEB-INF");
		if(!path.endsWith(File.separator))
			path = new StringBuffer(path).append(File.separator).toString();
		if(StringTools.isInteger(request.getParameter("importMethod")))
		{
			method = Integer.parseInt(request.getParameter("importMethod"));		
		}
		// Bit 0 of importMethod selects keeping the source ids; 1 or 3 keeps them, while 0, 2 or a
		// non-integer value does not.
		boolean isKeepId = ((method & 0x01) == 1);
		try{
			ConnectionManager.setAutoCommit(conn, false);
			conf = Configuration.getConfigFromFile(this.resolveConfigFile(path, fileName));
			_conn = ConnectionManager.getInstance().getConnection(conf);
			_am = AssistantManager.getInstance(conf.getDb_Type());
			_am.setConnection(_conn);
			AssistantManager am = AssistantManager.getInstance();
			// Imported rules are tagged with the MD5 of the source URL followed by the source
			// user. String.valueOf turns a null URL into the text "null" instead of failing.
			am.setImportSource(new MD5().getMD5ofStr(new StringBuffer(String.valueOf(conf.getDB_Url())).append(conf.getDb_User()).toString()));
			am.setConnection(conn);			
			// When ids are kept, existing rules with the same ids are deleted first, in the same
			// transaction as the import.
			if(isKeepId)
				am.deleteFieldVerifyByIds(ids);
			am.importFieldVerify(ids,_am,isKeepId);
			request.setAttribute("message","字段校验规则导入成功");
			ConnectionManager.commit(conn);
		}catch(Exception ex)
		{
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			request.setAttribute("message",new StringBuffer("字段校验规则导入失败<br>").append(ex.getMessage()).toString());
		}finally
		{
			ConnectionManager.setAutoCommit(conn, true);
			ConnectionManager.close(_conn);
		}
		request.setAttribute("back_url","ListFieldVerifyDefine.pfm");
		return next;
	}
	
	/**
	 * Returns the canonical path of fileName under path, or throws IOException when it resolves
	 * outside that directory. Canonical paths resolve ".." and links first, so with path
	 * "/app/WEB-INF/", the name "../x.xml" gives "/app/x.xml" and is rejected.
	 */
	private String resolveConfigFile(String path, String fileName) throws IOException
	{
		String base = new File(path).getCanonicalPath();
		String target = new File(new StringBuffer(path).append(fileName).toString()).getCanonicalPath();
		// The separator is added to the prefix so a sibling such as "/app/WEB-INF2/x.xml" does not
		// pass the startsWith test.
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		if(!target.startsWith(prefix))
			throw new IOException("非法的配置文件路径");
		return target;
	}
	
	/**
	 * Pages through the rules of the default database; a non-integer pageNumber keeps page 1.
	 */
	private String getFieldVerifyList(Connection conn,HttpServletRequest request)
	{		
		String next = "ShowFieldVerifyList.view";
    	AssistantManager am = AssistantManager.getInstance();
    	am.setConnection(conn);
    	PageObjectBean pob = null;    	
    	int currentPage = 1;
    	try{
    		if(StringTools.isInteger(request.getParameter("pageNumber")))
    			currentPage = Integer.parseInt(request.getParameter("pageNumber"), 10);
    		pob = am.getQueryFieldVerify(currentPage);
    		request.setAttribute("fieldVerifyList",pob);
    	}catch(Exception ex)
    	{
    		ex.printStackTrace();
    		request.setAttribute("message",new StringBuffer("获取字段校验规则定义信息失败<br>").append(ex.getMessage()).toString());
    		next = "Message.view";
    	}
		return next;
	}
	
	/**
	 * Reads the capitalised parameter "Id" and passes it unchanged to deleteFieldVerifyByIds, the
	 * same call the import uses with id lists. The rule cache is cleared only when no exception
	 * occurs.
	 */
	private String delFieldVerify(Connection conn,HttpServletRequest request)
	{
		String next = "Message.view";
		try{
			String id = request.getParameter("Id");
			AssistantManager am = AssistantManager.getInstance();
			am.setConnection(conn);
			am.deleteFieldVerifyByIds(id);
			request.setAttribute("message","删除字段校验规则成功");
			request.setAttribute("back_url","ListFieldVerifyDefine.pfm");
			ObjectCache.removeFieldVerify();
		}catch(Exception ex)
		{
			ex.printStackTrace();
			request.setAttribute("message",new StringBuffer("删除字段校验规则失败<br>").append(ex.getMessage()).toString());
			request.setAttribute("back_url","ListFieldVerifyDefine.pfm");
		}
		return next;
	}
	
	/**
	 * Finds the component with id "dList" in the cached template given by tid. It takes that
	 * component's name and the part of its listid attribute before the first comma, then records
	 * tid on the assistant id. The answer is script that hands "listId,listName" to the parent
	 * page. A missing or non-numeric tid makes Integer.valueOf throw to perform.
	 */
	private String returnQueryByTemplate(Connection conn,HttpServletRequest request)
	{
		String next = "Message.view";
		String id = request.getParameter("id");
		String tid = request.getParameter("tid");
		Template template = ObjectCache.getInstance().getTemplate(Integer.valueOf(tid));
		String listName = null;
		String listId = null;
		if(template == null)
		{
			request.setAttribute("javascript","alert(\"指定模板不存在\")");
			return next;
		}else{
			/*
			 * 查找模板中id为dList的组件
			 */
			ComponentData cData = null;
			Enumeration enums =  template.getComponentIds();
			while(enums != null && enums.hasMoreElements())
			{
				String cid = (String)enums.nextElement();
				ComponentData cData1 = template.getComponent(cid);
				if(cData1.getId().equals("dList")){
					cData = cData1;
					break;
				}
			}
			if(cData != null){
				listName = cData.getName();
				ComponentParser cp = new ComponentParser();
				Map attributes = cp.parseAttribute(cData.getAttr());
				listId = (String)attributes.get("listid");
				if(listId != null){
					// listid "12,orders" gives "12". A listid without a comma makes indexOf return
					// -1, so substring throws and perform shows the error.
					listId = listId.substring(0,listId.indexOf(","));
				}				
			}		
		}
		if(listId == null || listName == null)
		{
			request.setAttribute("javascript","alert(\"指定模板没有定义查询\")");
		}else{
			try{			
				AssistantManager am = AssistantManager.getInstance();
				am.setConnection(conn);
				// A failure to store the template id is only printed, and the script below is
				// still sent.
				am.setAssisTemplateId(id, tid);
			}catch(Exception ex)
			{
				ex.printStackTrace();
			}
			request.setAttribute("javascript",new StringBuffer("parent.setQueryList(\"").append(listId).append(",").append(listName).append("\")").toString());
		}
		return next;
	}
}
