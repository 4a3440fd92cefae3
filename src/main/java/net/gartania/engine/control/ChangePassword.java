/*
 * Renders a change-password form and, on submit, checks the old password against a configurable
 * login table and stores the new one. setAttribute fills in the table, id field, password field
 * and optional form target; setConnection must supply a Connection before doPost reaches the
 * database, and doPost then closes it. doView emits a form that posts to procedure.jsp carrying
 * hidden temp_Id and return url fields, and its onsubmit calls the validLogin function built by
 * getOtherScriptCode. doPost reports each outcome through the request attribute "message" and
 * forwards back to getBackUrl, where doView shows that message in red.
 */
package net.gartania.engine.control;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.BaseComponent;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

/**
 * <b>功能说明：</b>用于实现更改登录用户密码的功能控件<br>
 * 使用者必须在控件定义中提供:访问登录表的表名、用户id字段名、密码字段名 这三个参数
 *<br><br>
 */  
public class ChangePassword extends BaseComponent
{
	private String name=null;
	private String loginTable=null;	//登录表表名
	private String loginIdField=null;   //用户ID字段名
	private String passwordField=null; //用户密码字段名
	/**
	 * Optional; when empty, doView adds no target attribute to the form.
	 */
	private String submitTarget=null;   //提交后目标窗体，必须是合法窗体名字
	/**
	 * Closed in doPost's finally block, so a fresh connection is needed for each database round.
	 */
	private Connection conn=null;

	public ChangePassword ()
	{

	}
	public void setName(String name) 
	{
		this.name=name;		
	}
	protected void doInitAttribute(String attrs) throws Exception
	{
		setAttribute(attrs);
	}
	/**
	   <b>功能说明</b>：为控件提供所需的外部参数<br>	   
	   <b>约束</b>：<br>
	   1、第一个参数必须是程序中定义的用户登录表名<br>
	   2、第二个参数必须是表示用户id的字段名<br>
	   3、第三个参数是表示用户密码的字段名<br><br>
	   <b>参数</b>：<br>
	   <b>attrs</b>： 私有参数，由操作者在使用功能控件之前定义<br>
	   <b>return</b>：void<br>
	 */	
	public void setAttribute(String attrs) throws Exception
	{
		// Drops the first and last character of attrs, splits the rest on commas, and takes each
		// value from two characters past the first colon up to one character before the end. For
		// example, the piece a:"users" has its colon at index 1, so substring(3,8) yields users.
		String  temp=attrs.substring(1,attrs.length()-1);
		String[] arrTempValues=temp.split(",");
		int startPos=0;
		String value=null;
		for(int i=0;i<arrTempValues.length;i++)
		{
			startPos=arrTempValues[i].indexOf(":");
			value=arrTempValues[i].substring(startPos+2,arrTempValues[i].length()-1);
			
			// Position alone decides which field a value fills; the key before the colon is
			// ignored, and pieces past the fourth are skipped.
			switch(i)
			{
			case 0:
				loginTable=value; break;
			case 1:
				loginIdField=value; break;
			case 2:
				passwordField=value; break;
			case 3:							
				submitTarget=value; break;	
			default:
				break;
			}
		}
	}
	/**
	   <b>功能说明：</b>输出控件相关Html代码<br>
	   <b>参数</b>：<br>
	   <b>return</b>：String
	 */
	public String doView(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception
	{
		StringBuffer out=new StringBuffer();
		String temp_Id = request.getParameter("temp_Id");
		String target=StringTools.isEmptyString(submitTarget)?"":new StringBuffer(" target=\"").append(submitTarget).append("\"").toString(); 
		String message=(String)request.getAttribute("message");
		
			
		out.append("<table class=\"loginTab\" border=\"0\" cellpadding=\"1\" cellspacing=\"4\" width=\"100%\">\r\n");
		
		// Set by doPost before it forwards back here, so it appears only after a submit.
		if(message!=null)
			out.append(new StringBuffer("<tr><td colspan=\"2\" align=\"center\"><font color=\"red\">").append(message).append("</font></td></tr>\r\n").toString());
		
		out.append(new StringBuffer("<form method=\"post\" action=\"procedure.jsp\" onsubmit=\"return validLogin(this)\"").append(target).append(">\r\n").toString());

		out.append("<tr><td>原密码:&nbsp;&nbsp;</td><td><input type=\"password\" class=\"loginInput\" name=\"oldPassword\"></td></tr>\r\n");
		out.append("<tr><td>密&nbsp;&nbsp;&nbsp;&nbsp;码:</td><td><input class=\"loginInput\" type=\"password\" name=\"password\"></td></tr>\r\n");
		out.append("<tr><td>确认密码:</td><td><input class=\"loginInput\" type=\"password\" name=\"confirmPassword\"></td></tr>\r\n");
		
		out.append("<tr><td colspan=\"2\" align=\"center\"><input type=\"submit\" class=\"loginBtn\" value=\"确 定\">");
		out.append("<input class=\"loginBtn\" type=\"reset\" value=\"重 填\">");
		out.append(new StringBuffer("</td></tr><input type=\"hidden\" name=\"temp_Id\" value=\"").append(StringTools.toHtmlElementValue(temp_Id)).append("\">\r\n").toString());
		// The return url is the request URI without the context path, plus "?" and the escaped
		// query string. For example, context /app, URI /app/pwd.jsp and query id=3 give
		// /pwd.jsp?id=3.
		out.append(new StringBuffer("<input type=\"hidden\" name=\"url\" value=\"").append(request.getRequestURI().substring(request.getContextPath().length())).append("?").append(StringTools.toHtmlElementValue(request.getQueryString())).append("\">").toString());
		out.append("</form></table>\r\n");
		
		return out.toString();
	}
	/**
	   <b>功能说明：</b>处理控件在post方式提交后需要做的功能<br>
	   <b>参数</b>：<br>
	   <b>return</b>：void<br>
	 */
	public void doPost(ServletContext application,HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		PreparedStatement smt=null;
		ResultSet rs=null;
		// Each check below runs only while this is not -1, so only the first failing check's
		// message is shown.
		int stateCode=0;//出错状态码为-1时表示有错
		
		String message="成功修改密码";
		String oldPassword=request.getParameter("oldPassword");
		String password=request.getParameter("password");
		StringBuffer sqlBuf=new StringBuffer(new StringBuffer("select ").append(passwordField).toString());
		//从修改密码表单中获取原用户密码信息
		
		Operator op=(Operator)request.getSession().getAttribute("user_Info");
		if(op==null)
		{
			message="系统可能超时，请重新登录";
			stateCode=-1;
		}
		
		if(stateCode!=-1)
		{	
			// Rejects null, blank or single-quote input; the confirmation field is compared only
			// by the client script.
			if(oldPassword==null||oldPassword.trim().length()==0||oldPassword.indexOf("'")!=-1)
			{
			
				message="原密码输入非法";
				stateCode=-1;			
			}
		}
		if(stateCode!=-1)
		{
			
			if(password==null||password.trim().length()==0||password.indexOf("'")!=-1)
			{
				message="新密码输入非法";
				stateCode=-1;
			}
			
		}		
		
		if(stateCode==-1)
		{
			request.setAttribute("message",message);
			request.getRequestDispatcher(getBackUrl(request)).forward(request,response);//返回修改密码页面并提示错误信息
			return;
		}
		
		//设置当前用户密码
		sqlBuf.append(new StringBuffer(" from ").append(loginTable).append(" where ").append(loginIdField).append("=?").toString());
		String sql=null;
		try
		{
			smt=conn.prepareStatement(sqlBuf.toString());
			smt.setString(1,String.valueOf(op.getUserId()));
			rs=smt.executeQuery(); 
			if(rs.next())
			{
				// An exact string match is required; on a match the update runs and the default
				// success message stays.
				if(rs.getString(passwordField)!=null&&rs.getString(passwordField).equals(oldPassword))
				{
					sql=new StringBuffer("update ").append(loginTable).append(" set ").append(passwordField).append("=? where ").append(loginIdField).append("=?").toString();
					PreparedStatement smt1=conn.prepareStatement(sql);
					smt1.setString(1,password);
					smt1.setString(2,String.valueOf(op.getUserId()));
					smt1.execute();
				}
				else 
				{
					message="原密码错误";
				}
				                             			
			}
			else
			{
				// No row matched the session user's id.
				message="当前用户不存在";
			}				
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// The exception text replaces the message that the form page displays.
			message=ex.getMessage();
		}
		finally
		{
			// Runs whether or not the query succeeded.
			ConnectionManager.close(smt);
			ConnectionManager.close(rs);
			ConnectionManager.close(conn);
		}
		// Every path that reaches the database returns here with a message, whether it succeeded
		// or failed.
		request.setAttribute("message",message);
		request.getRequestDispatcher(getBackUrl(request)).forward(request,response);
	}
	public	void setConnection(Connection conn) 
	{
		this.conn=conn;
	}
	/**
	   <b>功能说明：</b>获得控件javaScript 校验函数<br>
	   <b>参数</b>：<br>
	   <b>return</b>：String<br>
	 */
	public String getValidScriptCode() 
	{
		// Returns no separate validation script; the form's checks come from getOtherScriptCode.
		return "";		
	}
	/**
	   <b>功能说明：</b>获得其它js函数，供输出javaScript 校验函数调用<br>
	   <b>参数</b>：<br>
	   <b>return</b>：String<br>
	 */
	public String getOtherScriptCode()
	{
		StringBuffer fn=new StringBuffer();
		// The generated validLogin requires both passwords to be non-empty, rejects double quote,
		// single quote and percent in either, and requires the new password to equal its
		// confirmation. These checks are stricter than doPost, which rejects only the single
		// quote.
		fn.append("  function validLogin(obj)\r\n  {\r\n");
		fn.append("      var pattern = new RegExp(\"\\\"|'|%\");\r\n");
		fn.append("      if(obj.oldPassword.value.length ==0){alert(\"请输入原密码\"); obj.oldPassword.focus(); return false;}\r\n");
		fn.append("      if(obj.password.value.length ==0){alert(\"请输入新密码\"); obj.password.focus(); return false;}\r\n");
		fn.append("      if(pattern.test(obj.oldPassword.value)){alert(\"原密码中不能包含\\\",',%等符号\"); obj.oldPassword.focus(); return false;}\r\n");
		fn.append("      if(pattern.test(obj.password.value)){alert(\"新密码中不能包含\\\",',%等符号\"); obj.password.focus(); return false;}\r\n");
		fn.append("      if(obj.password.value != obj.confirmPassword.value){alert(\"新密码与确认密码输入不一致\"); obj.confirmPassword.focus(); return false;}\r\n");
		fn.append("  \r\n      return true;  \r\n}\r\n");
		
		
		return fn.toString();			
	}
	public String getTailHtml()
	{
		return "";		
	}
	public String getTopHtml()
	{
		return "";		
	}
}
