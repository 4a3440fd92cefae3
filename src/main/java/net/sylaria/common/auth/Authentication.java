/*
 * Authenticates users against the systemuser table and maintains their records through the
 * inherited conn, which the caller supplies (PasswordManagerAction uses setConnection). login
 * compares the stored password with StringTools.encoder(password, loginId), then checks the state
 * and ExpireDate columns. On success it fills an Operator with profile fields and roles and stamps
 * lastlogintime with the database time function chosen by toDate. modifyPassWord checks the old
 * password the same way and returns a status code, and getSystemOperation lists SysItemDefine
 * rows. Failures come back as an Operator message or a code, not as exceptions.
 */
package net.sylaria.common.auth;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.sylaria.common.A_DbManager;
import net.sylaria.common.A_Role;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.Role;
import net.sylaria.common.SystemItem;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class Authentication extends A_DbManager {
	
	/**
	 * Read once at class load; toDate uses its getDb_Type value to choose the SQL time function.
	 */
	private static Configuration conf = Configuration.getInstance();
	
	/**
	 * 登录认证系统
	 * @param loginId，登录用户的Id
	 * @param passWord，登录用户的密码（明文）
	 * @return，返回操作用户的信息，如果信息验证有误，返回的信息中有验证出错说说明，如果验证成功
	 * 返回对应的用户信息操作类实例。
	 */
	public Operator login(String loginId,String passWord){
		// The three-argument version never reads systemMark, so passing null changes nothing.
		return login(loginId,passWord,null);
	}
	
	/**
	 * 根据指定系统登录认证
	 * @param loginId：登录账号
	 * @param passWord：登录密码
	 * @param systemMark：认证子系统标识
	 * @return 如果账号和密码验证有效，返回该账号的合法操作者。
	 */
	public Operator login(String loginId,String passWord,String systemMark){
		// Returned on every path; a failed check leaves only the message set on it.
		Operator op = new Operator();
		PreparedStatement smt = null;
		ResultSet rs = null;
		String sql = null;
		ArrayList roleList = null;
		boolean isValidLogin = true;
		Date temp_Date = null;

		try{
			sql = "select * from systemuser where LoginId=?";
			smt = conn.prepareStatement(sql);
			smt.setString(1, loginId);
			rs = smt.executeQuery();
			
			if(rs.next()){
				// A null stored Password throws here, and the catch turns that into the
				// database-failure message.
				if(rs.getString("Password").equals(StringTools.encoder(passWord,loginId))){
					// State 0 means the account is disabled; any other value passes.
					if(rs.getInt("state") == 0){
						isValidLogin = false;
						op.setMessage("该帐号已经禁用");
					}
					//判断账号是否过期
					if(isValidLogin && (temp_Date = rs.getDate("ExpireDate")) != null){
						Date dt = Calendar.getInstance().getTime();
						if(dt.after(temp_Date)){
							isValidLogin = false;
							op.setMessage("该帐号已经过期");
						}
					}
					
					if(isValidLogin){
						op.setLoginTime(System.currentTimeMillis());
						op.setIsCheck(true);
						op.setUserId(rs.getString("LoginId"));
						op.setAttribute("currentuser",op.getUserId());
						op.setUserName(rs.getString("Name"));
						op.setAttribute("username",op.getUserName());
						op.setSex(rs.getInt("sex"));
						op.setUserOrgId(rs.getString("Organizeid"));
						op.setUserType(rs.getInt("UserType"));
						op.setAdminRightBit(rs.getInt("AdminRightbit"));
						op.setAdminRange(StringTools.ifNull(rs.getString("AdminRange")));
						op.setAttribute("Email",StringTools.ifNull(rs.getString("Email")));
						op.setAttribute("OfficePhone",StringTools.ifNull(rs.getString("OfficePhone")));
						op.setAttribute("Mobile",StringTools.ifNull(rs.getString("Mobile")));
						// The first query's result set and statement are closed here because the
						// variables are reused below, and finally closes only the last ones.
						ConnectionManager.close(rs);
						ConnectionManager.close(smt);
						
						smt = conn.prepareStatement("select a.* from roleDefine a,userRoleDefine b where a.RoleId=b.RoleID and b.LoginId=?");
						smt.setString(1, op.getUserId());
						rs = smt.executeQuery();
						roleList = new ArrayList();
						while(rs.next()){
							roleList.add(new Role(new StringBuffer(String.valueOf(rs.getInt("RoleId"))).toString(),
									StringTools.ifNull(rs.getString("RoleName")),
									StringTools.ifNull(rs.getString("SystemMark"))));
						}
						// With no role rows, setRole is never called.
						if(roleList.size() > 0){
							A_Role[] roles = new A_Role[roleList.size()];
							roles = (A_Role[])roleList.toArray(roles);
							op.setRole(roles);
						}
						ConnectionManager.close(rs);
						ConnectionManager.close(smt);
						//修改登录时间
						smt = conn.prepareStatement(new StringBuffer("update systemuser set lastlogintime=").append(toDate())
								.append(" where LoginId=?")
								.toString());
						smt.setString(1, loginId);
						smt.execute();
						op.setMessage("成功登录");
					}else{
						// Returning from inside try still runs finally, which closes rs and smt.
						return op;
					}
				}else{
					op.setMessage("密码错误");
				}
			}else{
				op.setMessage("该用户不存在");
			}
		}catch(Exception ex){
			ex.printStackTrace();
			op.setMessage("登录认证时，数据库访问失败");
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return op;
	}
	/**
	 * 当前时间的函数
	 * @return
	 */
	private String toDate(){
		// The comparisons are case-sensitive, and an unmatched type leaves fn null.
		String fn = null;
		if(conf.getDb_Type().equals("mysql")){
			//在mysql中当前时间为now()函数
			fn = "NOW()";
		}else if(conf.getDb_Type().equals("oracle")){
			//在oracle中当前时间为SySDate
			fn = "SysDate";
		}else if(conf.getDb_Type().equals("sqlserver")){
			//在SQLServer中，当前时间为getDate()
			fn = "getDate()";
		}
		return fn;
	}
	
	
	/**
	 * 修改用户密码
	 * @param loginId
	 * @param oldPassWord
	 * @param newPassWord
	 * @return 
	 * 		0--- 修改密码成功 
	 * 		1--- 原密码错误
	 * 		2--- 用户不存在 
	 * 		3--- SQL错误
	 */
	public int modifyPassWord(String loginId,String oldPassWord,String newPassWord){
		// Starts at 0, so the success path needs no assignment; a wrong old password changes it to
		// 1.
		int stateCode = 0;
		String sql = "select password from systemuser where loginId=?";
		PreparedStatement ps = null;
		PreparedStatement ps2 = null;
		ResultSet rs = null;
		
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1, loginId);
			rs = ps.executeQuery();
			if(rs.next()){
				// The new password is encoded with the same loginId, so a later login comparison
				// matches it.
				if(rs.getString(1).equals(StringTools.encoder(oldPassWord,loginId))){
					//刷新用户密码
					ps2 = conn.prepareStatement("update systemuser set password=? where loginId=?");
					ps2.setString(1,StringTools.encoder(newPassWord,loginId));
					ps2.setString(2,loginId);
					ps2.execute();
					// ps2 exists only on this path, so it is closed here; finally handles rs and
					// ps.
					ConnectionManager.close(ps2);
				}else{
					stateCode = 1;
				}
			}else{
				stateCode = 2;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = 3;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(ps);
		}
		
		return stateCode;
	}
	
	/**
	 * Rows come back in Id order; the result is null, not an empty array, when there are no rows
	 * or the query fails.
	 */
	public SystemItem[] getSystemOperation(){
		ArrayList optList = new ArrayList();
		SystemItem[] items = null;
		String sql = "select * from SysItemDefine order by Id";
		Statement smt = null;
		ResultSet rs = null;
		
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				optList.add(new SystemItem(rs.getInt("Id"),
						StringTools.ifNull(rs.getString("name")),
						rs.getInt("bitValue"),
						StringTools.ifNull(rs.getString("Icon1")),
						StringTools.ifNull(rs.getString("Icon2")),
						StringTools.ifNull(rs.getString("Description"))));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		
		if(optList.size() > 0){
			items = new SystemItem[optList.size()];
			items = (SystemItem[])optList.toArray(items);
		}
		return items;
	}
	
	
}
