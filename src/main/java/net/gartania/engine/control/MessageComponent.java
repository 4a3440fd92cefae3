/*
 * Renders a message-alert control inside a template form and, when the form is submitted, builds
 * an alert and puts it on the message queue. doInitAttribute parses the tag attributes into fields
 * and, once per JVM, fills the third column of ALERT_METHOD with an enabled or disabled marker.
 * doView emits one checkbox per alert method, a hidden recipients field and a link whose onclick
 * calls the script that getCompileTailHtml generates; that script writes the chosen ids into the
 * hidden field. On submit, doPost filters by action name and by task context, then callPost reads
 * the posted methods and recipients, fills an A_MessageProcess instance and queues it. The methods
 * share state through the templatePara context keys __TASK_ID__, __ACTION_NAME__, NOT_PERMIT_SEND
 * and __MessageComponent__.
 */
package net.gartania.engine.control;

import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.gartania.engine.TableField;
import net.gartania.engine.TemplateField;
import net.gartania.engine.common.A_MessageProcess;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.I_MessageAlert;
import net.gartania.engine.common.MessageQueue;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.GlobalParameter;
import net.sylaria.util.StringTools;

public class MessageComponent  extends BaseComponent implements I_Compile
{
	/**
	 * Context key: when any value is stored under it, doPost returns without sending.
	 */
	public static final String NOT_PERMIT_SEND = "_NOT_PERTMIT_SEND_";
	//消息提醒方式 1--手机短信,2--电子邮件,3--系统短消息
	public static String[][] ALERT_METHOD={
		       {  "1",  "手机短信", "#"},
		       {  "2",  "电子邮件", "#"},
		       {  "3",  "系统短消息", ""}
	            };
	/*
	消息提醒控件
	method=1
	{$ctrl:message;method=1,3;description=标题;viewUrl=temp_Id,id,OrderId;messageFactory=net.gartania.engine.common.ProcessLeaveOfficeMsg;alertObject=;selectUserUrl=;selectWin=;processNodeTask=1|xtgl_zyxz_spgw,xtgl_zyxz_zhsp,xtgl_zyxz_spzgs;transName=a_abc|68}
     */
	//消息提醒方式列表
	private String  method      = null;
	//消息缺省信息
	private String  description = null;
	//发送消息的对象（缺省值，可为空）
	private String  alertObject = null;
	//允许发送控件任务节点名称
	private String  processNodeTask = null;
	//查看信息的连接地址
	private String viewUrl      = null;
	/***
	 * 消息列表方式：$Y,$Y
	 * 标题：查看请点击
	 * 资质要点：对该部分资质的要点列表
	 * 连接地址：temp_Id=$17&Id=#bg_ygxx_grxx.id;查看
	 */
	//消息工厂类，用于配置邮件列表，标题，内容，连接地址等信息
	private String   messageFactory = null;
	//允许App发送消息提醒的逻辑操作名称
	private String[] transName = null;
	//选择人员的url
	private String selectUserUrl = null;
	//选择人员的对话框模式参数
	private String selectWin = null;
	//控件权限方式: 1-允许，0-禁止
	private int    taskPermitMethod = -1;
	
	/**
	 * Reads every setting through getAttribute. transName is split on commas. processNodeTask must
	 * have the form "digit|list": "1|a,b" gives taskPermitMethod 1 and processNodeTask ",a,b,".
	 */
	protected void doInitAttribute(String attrs) throws Exception
	{
		method          = getAttribute("method");
		description     = getAttribute("description");
		alertObject     = getAttribute("alertObject");
		selectUserUrl   = getAttribute("selectUserUrl");
		selectWin   = getAttribute("selectWin");
		
		String _useProcessNode = getAttribute("processNodeTask");
		viewUrl         = getAttribute("viewUrl");
		messageFactory  = getAttribute("messageFactory");
		
		String trans = getAttribute("transName");
		if(trans != null && !trans.equals(""))
		{
			transName = trans.split(",");
		}
		if(! (_useProcessNode == null || "".equals(_useProcessNode)))
		{
			String[] temp = _useProcessNode.split("\\|");
			taskPermitMethod = Integer.parseInt(temp[0]);
			// Wrapping the list in commas lets doView and callPost match whole task ids by
			// searching for ",id,". With ",a,b," the id "a" matches, but a partial id such as "b2"
			// would not.
			processNodeTask = new StringBuffer(",").append(temp[1]).append(",").toString();
		}
		// 初始的提醒方式，如果系统未配置邮件和手机服务，将对应的提醒方式设置为不允许
		if(ALERT_METHOD[0][2].equals("#"))
		{
			// The "#" marker means the mobile and mail rows are not yet resolved. After the first
			// run the column holds "" or " disabled", so later instances skip the configuration
			// lookup. The third row is never changed.
			synchronized(ALERT_METHOD)
			{
				GlobalParameter config = GlobalParameter.getInstance();
				String mobileClassName = config.getParameter("MobileClass");
				// Mobile alerts are enabled only when MobileClass is set to something other than
				// net.sample.TestMobile.
				boolean isMobileMsg = (mobileClassName != null && !mobileClassName.equals("net.sample.TestMobile"));
				ALERT_METHOD[0][2] = (isMobileMsg? "":" disabled");
				String mailClassName = config.getParameter("MailSupport");
				// Mail alerts are enabled only when MailSupport is exactly "true".
				boolean isMailConf = (mailClassName != null && mailClassName.equals("true"));
				ALERT_METHOD[1][2] = (isMailConf? "":" disabled");				
			}
		}
	}
	
	/***
	 * 返回初始的页面显示界面
	 */
	public String doView(ServletContext application, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		if(request == null) return null;
		// Returning null renders nothing for users without access.
		if (getPermitAccess(request) == 0) return null;
		// With taskPermitMethod 1 the list is the set of allowed tasks; with 0 it is the set of
		// forbidden tasks. For ",a,b," and task "b": shown under 1, hidden under 0. When no task
		// id is present, nothing is shown.
		if(processNodeTask != null && ! processNodeTask.equals(""))
		{
			String taskId = (String)templatePara.getContext().get("__TASK_ID__");
			if(taskId == null) return null;
			if(taskPermitMethod == 1)
			{
				if(processNodeTask.indexOf(new StringBuffer(",").append(taskId).append(",").toString()) == -1)
					return null;
			}
			else if(taskPermitMethod == 0)
			{
				if(processNodeTask.indexOf(new StringBuffer(",").append(taskId).append(",").toString()) != -1)
					return null;
			}
		}
		// A dot marks alertObject as a class name. Its receivers are joined with CRLF, the same
		// separator the generated script uses, and the joined text replaces the field.
		if(this.alertObject != null && this.alertObject.indexOf(".") != -1)
		{
			//如果提醒对象是一个JAVA类名，该类必须实现I_MessageAlert接口，调用它获取消息提醒的对象
			Object alert = Class.forName(alertObject).newInstance();
			String[] objects = ((I_MessageAlert)alert).getMessageRecievers(templatePara.getContext());
			if(objects != null)
			{
				StringBuffer sbObject = new StringBuffer();
				for(int i=0; i<objects.length; i++)
				{
					if(i>0) sbObject.append("\r\n");
					sbObject.append(objects[i]);
				}
				alertObject = sbObject.toString();
			}
			else
			{
				alertObject = null;
			}
		}
		StringBuffer sbAlert = new StringBuffer("<img src=\"simg/msgalert.gif\">消息提醒：");
		// method must be non-null. Each listed code is looked up in the first column of
		// ALERT_METHOD; codes not found there produce no checkbox. Checkboxes follow the order in
		// the attribute.
		String[]       arrMethod = method.split(",");            //['1','2']
		for(int i=0; i<arrMethod.length; i++)
		{
			for(int j=0; j<this.ALERT_METHOD.length; j++)
			{
				if(arrMethod[i].equals(ALERT_METHOD[j][0]))
				{
					// All checkboxes share the name name_Message, so callPost reads them back as
					// an array of codes. The third column appends " disabled" or nothing.
					sbAlert.append("<input type=\"checkbox\" name=\"").append(name).append("_Message").append("\"")
					       .append(" value=\"").append(ALERT_METHOD[j][0]).append("\"").append(ALERT_METHOD[j][2]);
					//如果已经设置好了消息提醒对象，则缺省勾选这个选择框
					if(alertObject != null && !" disabled".equals(ALERT_METHOD[j][2]))
					{
						sbAlert.append(" checked");
					}							   
					sbAlert.append(">").append(ALERT_METHOD[j][1]).append("&nbsp;&nbsp;");
				}
			}
		}
		//这个隐藏域的变量用于保存消息提醒人选择信息
		sbAlert.append("<input type=\"hidden\" id=\"").append(name).append("_Recipients").append("\" name=\"")
		        .append(name).append("_Recipients").append("\"");
		//如果已经设置好了消息提醒对象，则需要设置VALUE值
		if(alertObject != null)
		{
			// The recipient list is escaped before it is placed in the attribute value.
			sbAlert.append(" value=\"").append(StringTools.toHtmlElementValue(alertObject)).append("\"");
		}
		// The link is bold when recipients are preset; the generated script switches the weight
		// later.
		sbAlert.append(">[<a style=\"cursor:pointer;color:#003296;").append(alertObject != null? "font-weight:bold":"")
              .append("\" id=\"").append(name).append("_sId\" title=\"选择消息提醒对象\" onclick=\"").append(name)
              .append("_select(this)\">对象选择")
       		  .append("</a>]");
		return sbAlert.toString();
	}
	
	/***
	 * 当用户点击消息提醒的保存时后，实现异步的操作，将拼装的消息提醒操作放入消息队列中
	 */
	public void doPost(ServletContext application, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		// A null transName lets every action through. A missing action name matches nothing, so no
		// alert is sent.
		if(this.transName != null)
		{
			String actionName = (String)this.templatePara.getContext().get("__ACTION_NAME__");
			boolean isInAction = false;
			for(int i=0; i<transName.length; i++)
			{
				if(transName[i].equals(actionName))
				{
					isInAction = true;
					break;
				}
			}
			//当前操作不在允许的操作名称中，不执行消息提醒操作
			if(!isInAction) return;
		}
		//流程任务中，将本控件暂存到上下文中
		if(this.templatePara.getContext().get("__TASK_ID__") != null)
		{
			// While a task id is present, the component is stored in the context and nothing is
			// sent here.
			this.templatePara.getContext().put("__MessageComponent__",this);
			return;
		}
		//设置了禁止发送标志时，不执行消息提醒操作
		if(this.templatePara.getContext().get(NOT_PERMIT_SEND) != null)
		{
			return;
		}
		callPost(application,request,response);
	}
	
	/***
	 * 根据提交的表单数据组装消息提醒，并放入消息队列中
	 * @param application
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void callPost(ServletContext application, HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		if(request == null) return;
		// The same access and task-node gates as doView, so callers of this public method get the
		// same filtering.
		if (getPermitAccess(request) == 0) return;
		if(processNodeTask != null && ! processNodeTask.equals(""))
		{
			String taskId = (String)templatePara.getContext().get("__TASK_ID__");
			if(taskId == null) return;
			if(taskPermitMethod == 1)
			{
				if(processNodeTask.indexOf(new StringBuffer(",").append(taskId).append(",").toString()) == -1)
					return;
			}
			else if(taskPermitMethod == 0)
			{
				if(processNodeTask.indexOf(new StringBuffer(",").append(taskId).append(",").toString()) != -1)
					return;
			}
		}
		FileUpLoad upload = fileUpload;
		// When a file upload is present, its request replaces the servlet parameters for
		// getRequestValue and getRequestValues. upRequest stays set on this instance afterwards.
		if(upload != null) upRequest = upload.getRequest();
		
		String[]       arrMethod = getRequestValues(request, new StringBuffer(String.valueOf(name)).append("_Message").toString());            //['1','2']
		String alertObjects = getRequestValue(request, new StringBuffer(String.valueOf(name)).append("_Recipients").toString());
		//如果没有执行选择消息提醒方式和提醒人的操作，则不允许进行消息提醒
		if(messageFactory != null  &&  arrMethod != null &&  !StringTools.isBlankStr(alertObjects))
		{
			String            alertContent = null;
			try
		    {
		    	// The factory class must extend A_MessageProcess and have a no-arg constructor.
		    	// Any exception in this block is printed and the message is dropped, so the post
		    	// itself does not fail.
		    	Object o = Class.forName(messageFactory).newInstance();
		    	A_MessageProcess messageObject = (A_MessageProcess)o;
		    	HttpSession session = request.getSession();
		    	String sender = null;
		    	if(session != null)
		    	{
		    		// The sender id comes from the user_Info session attribute.
		    		Operator op = (Operator)session.getAttribute("user_Info");
		    		sender      = op.getUserId();
		    	}
		    	if(!StringTools.isBlankStr(this.description))
		    	{
		    		String _description = null;
		    		//如果只是一个字段，则从request获取数据或者直接显示描述内容
		    		if(this.description.indexOf("+") == -1)
		    		{
		    			String temp = null;
		    			if(this.description.startsWith("$"))		//$表示直接显示的字符串
		    			{
		    				temp = this.description.substring(1);
		    			}
		    			else if(this.description.startsWith("#"))		//#表示变量中的值
		    			{
		    				temp = (String)this.templatePara.getContext().get(this.description.substring(1));
		    			}
		    			else{
			    			temp = getRequestValue(request, this.description);
			    			if(temp == null)
			    			{
		    					TemplateField _Field = this.templatePara.getTemplate().getFieldByName(this.description);
		    					if(_Field != null)
		    					{
		    						temp = getTableFieldValue(_Field.getFieldAlias());
		    					}
			    			}
		    			}
		    			_description = temp;
		    		}
		    		else{
			    		_description = getComposeDescription(request);//可能返回null值
		    		}
		    		alertContent = _description;
		    	}
		    	
		    	// The recipients text is passed along with the checked method codes.
		    	messageObject.parseRecipients(alertObjects, arrMethod);
		    	if(viewUrl != null && !viewUrl.trim().equals(""))
		    	{
		    		// viewUrl has the form "url,param,field[,target]"; with fewer than three parts
		    		// no link is set. Example: "17,id,OrderId" with OrderId = 42 gives
		    		// "/engine/gettemplate.jsp?temp_Id=17&id=42", because the numeric url becomes
		    		// a template page.
		    		String[] t = viewUrl.split(",");
		    		if(t.length>2)
		    		{
		    			String url = t[0];
		    			String para = t[1];
		    			String fName = t[2];
				    	TemplateField _Field = this.templatePara.getTemplate().getFieldByName(fName);
						if(_Field != null)
						{
							String v = getTableFieldValue(_Field.getFieldAlias());
							if(StringTools.isInteger(url))
							{
								url = new StringBuffer("/engine/gettemplate.jsp?temp_Id=").append(url).toString();
							}
							if(v != null)
							{
							    // If the url already has "?" or "&", the parameter is joined with
							    // "&"; otherwise it is joined with "?".
							    if(url.indexOf("?") == -1 && url.indexOf("&") == -1)
							    {
							    	messageObject.setUrl(new StringBuffer(url).append("?").append(para).append("=").append(v).toString());
							    }
							    else
							    {
							    	messageObject.setUrl(new StringBuffer(url).append("&").append(para).append("=").append(v).toString());
							    }
							    if(t.length>3)
							    {
							    	messageObject.setViewTarget(t[3]);
							    }
							}
						}
		    		}
		    	}
		    	// alertContent stays null when no description is configured.
		    	messageObject.setMessageContent(sender, alertContent);
		    	MessageQueue messageQueue = MessageQueue.getInstance();
		    	messageQueue.addMessageProcess(messageObject);
		    	// The queue is started the first time a message arrives; later calls only add to
		    	// it.
		    	if(!messageQueue.isRun())
		    	{
			    	synchronized(messageQueue)
			    	{
			    		messageQueue.setRun(true);
			    		messageQueue.start();
			    	}
		    	}
		    }
		    catch(Exception ex)
		    {
		    	ex.printStackTrace();
		    }
		}
	}
	
	/**
	 * Resolves "table.field": table aliases are compared case-insensitively and the first match
	 * wins. A value is returned only when the field's status is 1. An alias without a dot gives
	 * null.
	 */
	private String getTableFieldValue(String fieldAlias)
	{	
		int pos = fieldAlias.indexOf(".");
		if(pos == -1) return null;
		TableField field = null;
    	for(int x=0; x<this.templateTables.length; x++)
    	{
    		if(templateTables[x].getAlias().equalsIgnoreCase(fieldAlias.substring(0, pos)))
    		{
    			field = templateTables[x].getFieldByName(fieldAlias.substring(pos+1));
    			break;
    		}
    	}
    	if(field == null) return null;
    	if(field.getStatus() == 1)
    	{
    		return field.getFieldValue();
    	}
    	else{
    		return null;
    	}
	}
	
	//描述信息可能含有若干个字段，格式为：字段A+字段B+........，注意：+号表示连接符号
	private String getComposeDescription(HttpServletRequest request) throws Exception
	{
		// Each "+" part is resolved like a single description, and parts that resolve to nothing
		// are skipped. Example: "$Applicant: +name" with the request value "Li" gives "Applicant:
		// Li". If nothing is collected, the result is null.
		String[] arr = this.description.split("\\+");
		StringBuffer sb = new StringBuffer();
		for(int i=0; i<arr.length; i++)
		{
			//如果是表示非变量字符串，则直接加入到表达式
			if(arr[i].startsWith("$"))		//$表示直接显示的字符串
			{
				sb.append(arr[i].substring(1));
			}
			else if(arr[i].startsWith("#"))		//#表示变量中的值
			{
				String t = (String)this.templatePara.getContext().get(arr[i].substring(1));
				if(t != null && !t.equals(""))
				{
					sb.append(t);
				}
			}
			else{
				String temp = getRequestValue(request, arr[i]);
				if(temp == null || temp.equals(""))
				{
					TemplateField _Field = this.templatePara.getTemplate().getFieldByName(arr[i]);
					if(_Field != null)
					{
						temp = getTableFieldValue(_Field.getFieldAlias());
					}
				}
				if(temp != null)
				{
					sb.append(temp);
				}
			}
		}
		return (sb.length()>0? sb.toString():null);
	}
	
	/**
	 * Set by callPost when an upload request exists; read by the two helpers below.
	 */
	private UpRequest upRequest = null;
	
	/**
	 * Returns the upload parameter when an upload request is set; otherwise returns the servlet
	 * parameter.
	 */
	private String getRequestValue(HttpServletRequest request, String fieldName)
	{
		if(this.upRequest != null)
		{
			return upRequest.getParameter(fieldName);
		}
		else{
			return request.getParameter(fieldName);
		}
	}
	
	private String[] getRequestValues(HttpServletRequest request, String fieldName)
	{
		if(upRequest != null)
		{
			return upRequest.getParameterValues(fieldName);
		}
		else{
			return request.getParameterValues(fieldName);
		}
	}
	
	/**
	 * No client validation, top HTML or extra form elements are contributed.
	 */
	public String getValidJavaScript(HashMap components) throws Exception
    {
		return "";
    }
	
	public String getCompileTopHtml(HashMap components) throws Exception
    {
		return "";
    }
	
	public String getCompileTailHtml(HashMap variable) throws Exception
	{
		// Builds the script that defines name_select(obj, _s), which the link in doView calls.
		StringBuffer sb = new StringBuffer();
		//转义变量信息到脚本中
		String para = null;
		// selectWin "600,400" becomes dialog arguments with those sizes at a fixed position, and
		// the current recipients are passed as the dialog argument. Without a comma the value is
		// appended unchanged.
		if(StringTools.isBlankStr(this.selectWin))
		{
			para = "";
		}
		else{
			para = this.selectWin;
			//对窗口高度和宽度进行调整
			int pos = para.indexOf(",");
			if(pos != -1)
			{
				para = new StringBuffer(",document.getElementById(\"").append(name).append("_Recipients\").value,\"dialogTop:100px;dialogLeft:200px;dialogWidth:")
				              .append(para.substring(0, pos)).append("px;dialogHeight:").append(para.substring(pos+1))
				              .append("px;help:no;status:no;\"").toString();
			}
		}
		//生成当创建控件时的脚本代码
		sb.append("function ").append(name).append("_select(obj, _s)\r\n")
		  .append("{\r\n");
		// The url contains a JSP expression for contextPath, which is evaluated where the
		// generated page is rendered.
		sb.append("    var url = \"<%=contextPath%>").append(selectUserUrl).append("\";\r\n");
		// A caller can pass _s directly to skip the dialog.
		sb.append("    if(_s == null) _s = window.showModalDialog(url").append(para).append(");\r\n");
		// Each line of the dialog result keeps only the text before its last comma, so "u01,label"
		// yields "u01". The ids are joined with CRLF into the hidden field.
		sb.append("    if(_s != null)\r\n")
		  .append("    {\r\n")
		  .append("        var arr = _s.split(\"\\r\\n\");\r\n")
		  .append("        var ids = \"\";\r\n")
		  .append("        for(var i=0; i<arr.length; i++)\r\n")
          .append("        {\r\n")
		  .append("            var pos = arr[i].lastIndexOf(\",\");\r\n")
		  .append("            var id  = arr[i].substring(0, pos);\r\n")
		  .append("            if(ids != \"\") ids = ids + \"\\r\\n\"; \r\n")
		  .append("            ids = ids + id;\r\n")
		  .append("        }\r\n")
		  .append("        document.getElementById(\"").append(name).append("_Recipients\").value = ids;\r\n")
		  .append("        obj.style.fontWeight = (_s==\"\")?\"\":\"bold\";\r\n")
		  .append("    }\r\n");
		// The opening tag is inserted only after the body is built, so it lands at the front.
		sb.insert(0, "\r\n<script language=\"javascript\">\r\n<!--\r\n");
		sb.append("}\r\n//-->\r\n</script>\r\n");
	    return sb.toString();
	}
	
	public String getFormElements(HashMap components) throws Exception
	{
		return "";
	}
	
	/**
	 * Returns 0, adding no special form encoding requirement.
	 */
	public int getFormEncodingType()
	{
		return 0;
	}
	
	/**
	 * Returns null, so this control contributes no compile alert message.
	 */
	public String getCompileAlertMessage()
	{
		return null;
	}
}
