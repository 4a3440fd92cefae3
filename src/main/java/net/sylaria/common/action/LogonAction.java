/*
 * Handles a logon request: it rejects user names containing a comma, authenticates the userid and
 * pwd parameters, loads the admin hierarchy when the operator has an admin range, and stores the
 * operator in a fresh session. On failure it sets a message attribute and routes to Default.view,
 * or to Relogin.view when a relogin parameter is present.
 */
package net.sylaria.common.action;

import java.sql.Connection;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.manager.OrganizeManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.auth.Authentication;
import net.sylaria.core.Action;

public class LogonAction extends Action {
	
	public String perform(ServletContext application,HttpServletRequest request,HttpServletResponse response) throws Exception{
		String message = "登录失败";
		String next="SystemMain.view";
		String userName = request.getParameter("userid");
		String passWord = request.getParameter("pwd");
		Connection conn = null;
		Operator op = null;
		boolean isCheck = false;
		
		HttpSession session = request.getSession(true);
		if(session != null){
			// Drops any earlier login first, so a failed attempt leaves no user in the session.
			session.removeAttribute("user_Info");
		}
		if(userName != null){
			if(userName.indexOf(",") >= 0){
				message = "用户名中含有[']非法字符";
				request.setAttribute("message", message);
				return "Default.view";
			}
		}
		
		try{
			conn = ConnectionManager.getInstance().getConnection();
			Authentication ac = new Authentication();
			OrganizeManager om = null;
			
			ac.setConnection(conn);
			op = ac.login(userName,passWord);
			
			if(op.getAdminRange() != null && !op.getAdminRange().equals("")){
				om = OrganizeManager.getInstance();
				om.setConnection(conn);
				op.setAdminHierarchy(om.getOrgHierarchy(op.getAdminRange()));
			}
			
			
		}catch(Exception ex){
			ex.printStackTrace();
			// Any exception counts as a failed login: a null op keeps isCheck false and the
			// default message.
			op = null;
		}finally{
			// Sits in finally so the connection is released even when login throws.
			ConnectionManager.close(conn);
			if(op != null){
				isCheck = op.getIsCheck();
				if(!isCheck){
					message = op.getMessage();
				}
			}
		}
		
		if(!isCheck){
			request.setAttribute("message", message);
			if(request.getParameter("relogin") != null){
				return "Relogin.view";
			}
			return "Default.view";
		}
		// Invalidating and recreating gives the logged-in user a new session.
		session.invalidate();
		session = request.getSession(true);
		session.setAttribute("user_Info",op);
		
		return next;
	}
}
