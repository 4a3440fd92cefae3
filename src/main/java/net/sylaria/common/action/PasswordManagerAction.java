/*
 * Handles a password-change request. It reads the logged-in Operator from the session attribute
 * "user_Info", and for the action name "ModifyPassword.pfm" opens a pooled connection and calls
 * changePassword, which hands the work to Authentication.modifyPassWord. The returned status code
 * becomes the page message and picks the next view. The connection is closed before perform
 * returns.
 */
package net.sylaria.common.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.auth.Authentication;
import net.sylaria.core.Action;

public class PasswordManagerAction extends Action {
	
	public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String next = "Message.view";
		String actionName = getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator)session.getAttribute("user_Info");
		Connection c_conn = null;
		String message = null;
		
		// A missing session user sets this message whatever the action name is.
		if(opt == null){
			message = "当前操作用户不存在，可能是系统超时，请重新登录！";
			request.setAttribute("message",message);
		}
		
		if(actionName.equalsIgnoreCase("ModifyPassword.pfm")){
			if(opt != null){
				c_conn = ConnectionManager.getInstance().getConnection();
				
				int stateCode = changePassword(c_conn,request,opt);
				
				switch(stateCode){
					case 0:
						message = "成功修改密码";
						break;
					case 1:
						message = "原密码输入错误";
						break;
					case 2:
						message = "用户不存在";
						break;
					case 3:
						message = "SQL错误";
						break;
				}
				// Any nonzero code (1 wrong old password, 2 unknown user, 3 SQL error) sends the
				// user back to the form view; code 0 keeps "Message.view".
				if(stateCode > 0){
					next = "ModifiPaddword.view";
				}
			}else{
				message = "当前操作用户不存在，可能是系统超时，请重新登录！";
			}
			request.setAttribute("message",message);
		}
		
		if(c_conn != null){
			ConnectionManager.close(c_conn);
		}

		return next;
	}
	
	/**
	 * Authentication queries through the connection given by setConnection, so it must be set
	 * before modifyPassWord runs; the passwords come from the "oldPassword" and "newPassword"
	 * request parameters.
	 */
	private int changePassword(Connection conn,HttpServletRequest request,Operator op){
		String oldPassWord = request.getParameter("oldPassword");
		String newPassWord = request.getParameter("newPassword");
		Authentication at = new Authentication();
		
		at.setConnection(conn);
		
		return at.modifyPassWord(op.getUserId(),oldPassWord,newPassWord);
	}

}
