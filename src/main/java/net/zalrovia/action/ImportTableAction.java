/*
 * Imports a table definition from an external data source into the application's table registry,
 * for admins with bit 2 of the admin right mask. The pages build on each other through the
 * session: ListDataSource stores a fresh DataSourceConfiguration as dataconfig. ListSourceTable
 * picks one source from it by dbName, stores that source as ds and lists its tables.
 * ListSourceTableField uses the stored ds to list a table's fields, and ImportSourceTable writes
 * the chosen fields through TableManager on the application's own connection.
 */
package net.zalrovia.action;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import net.zalrovia.eo.DataSource;
import net.zalrovia.eo.dbtable.FieldDefine;
import net.zalrovia.manager.TableManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.DataSourceConfiguration;

public class ImportTableAction extends Action
{
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		String message = "";
		String forward = null;
		String operate = this.getName();
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		Connection c_conn=null;
		try
		{
			//判断管理用户是否非法操作
			if (opt == null||!opt.isAdminUser() || (opt.getAdminRightBit() & 2) != 2) //非系统管理用户
			{
				forward = "Message.view";
				message = "当前用户没有操作权限";
				request.setAttribute("message", message);
				return forward;
			}

	
			if (operate.equalsIgnoreCase("ListDataSource.pfm")) {
				DataSourceConfiguration dataconfig = new DataSourceConfiguration();
				// Replaces any earlier configuration, so later steps use the one listed here.
				session.removeAttribute("dataconfig");
				session.setAttribute("dataconfig", dataconfig);
				request.setAttribute("dataSource", dataconfig);
				
				forward="ListDataSource.view";
			}else if (operate.equalsIgnoreCase("ListSourceTable.pfm")) {
				return this.getSourceTable(request);
			} else if (operate.equalsIgnoreCase("ListSourceTableField.pfm")) {
				return this.getSourceTableField(request);
			} else if (operate.equalsIgnoreCase("ImportSourceTable.pfm")) {
				c_conn=ConnectionManager.getInstance().getConnection();
				return this.importSourceTable(request,c_conn);
			}
		}finally{
			ConnectionManager.close(c_conn);	
		}
		return forward ;
		

	}
	
	private String getSourceTable(HttpServletRequest request) {
		String next = "ListSourceTable.view";
		
		HttpSession session=request.getSession();
		
		DataSourceConfiguration dataconfig=(DataSourceConfiguration) session.getAttribute("dataconfig");
		
		Vector vec=null;
		DataSource ds=null;
		ArrayList al=null;
		TableManager tm=null;
		
		String dbName=request.getParameter("dbName");
		
		if(dbName==null||"".equals(dbName)){
			next="Message.view";
			request.setAttribute("message","参数传递错误");
			return next;
		}
		
		if(dataconfig==null){
			next="Message.view";
			request.setAttribute("message","未能读取数据源配置信息");
			return next;
		}
		
		vec=dataconfig.getVec();
		
		if(vec==null||vec.size()<=0){	
			return next;
		}
		
		for(int i=0;i<vec.size();i++){
			ds=(DataSource) vec.get(i);
			if(ds!=null&&dbName.equals(ds.getDb_name()))
				break;
			// ds is cleared at the end of each non-matching pass, so after the loop it is non-null
			// only when a source's db_name equals dbName; no match returns the view without
			// sTable.
			ds=null;
		}
		
		if(ds==null){
			return next;
		}
		Connection conn=null;
		try {
			 conn= DataSourceConfiguration.getConnection(ds);
		} catch (Exception e) {
			e.printStackTrace();
			next="Message.view";
			request.setAttribute("message","不能连接指定的数据源");
			// On connection failure the dsfield frame is also blanked, so fields from an earlier
			// source stop showing.
			request.setAttribute("javascript","parent.frames(\"dsfield\").location = \"about:blank\";");
			return next;
		}
		
		session.removeAttribute("ds");
		// The matched source is kept for the field listing step.
		session.setAttribute("ds",ds);
		
		if(conn!=null){
			// The table manager is chosen by the lower-cased database type, and the source's table
			// type and regex filter limit the listing.
			tm=TableManager.getInstance(ds.getDb_Type().toLowerCase());
			al=tm.getdsTables(conn,ds.getTabType(),ds.getRegExp_Filter());	
		}
		
		request.setAttribute("sTable",al);

		ConnectionManager.close(conn);
		
		
		return next;
	}
	
	private String getSourceTableField(HttpServletRequest request) {
		String next="ListSourceTableField.view";
		HttpSession session=request.getSession();
		DataSource ds=(DataSource) session.getAttribute("ds");
		ArrayList al=null;
	    TableManager tm=null;
	    FieldDefine fd=null;
	    
	    String tbName=request.getParameter("tbName");
		
		if(tbName==null||"".equals(tbName)){
			next="Message.view";
			request.setAttribute("message","参数传递错误");
			return next;
		}
		
		// Without a source stored by ListSourceTable, the view is returned with no field list.
		if(ds!=null){
			Connection conn=null;
			try {
				 conn= DataSourceConfiguration.getConnection(ds);
			} catch (Exception e) {
				e.printStackTrace();
				next="Message.view";
				request.setAttribute("message","不能连接指定的数据源");
				return next;
			}
			
			if(conn!=null){
				tm=TableManager.getInstance(ds.getDb_Type().toLowerCase());
				al=tm.getDsFieldsByTable(conn,tbName);	
			}
			
			request.setAttribute("sField",al);
			request.setAttribute("tbName",tbName);

			ConnectionManager.close(conn);
		}
		
		return next;
	}
	
	private String importSourceTable(HttpServletRequest request,Connection conn) {
		String next="Message.view";
		String message=null;

		try {
			String tbName =request.getParameter("tbName");
			String fields=request.getParameter("fields");
			String cnTabName=request.getParameter("cnTabName");
			String tabAlias=request.getParameter("tabAlias");
			String isMayNull=request.getParameter("isMayNull");
			
			TableManager tm=TableManager.getInstance();
			tm.setConnection(conn);
			// impTableFields returns null on success and error text otherwise.
			message=tm.impTableFields(tbName,fields,cnTabName,tabAlias,isMayNull);
			
		} catch (Exception ex) {
			ex.printStackTrace();
			message="导入过程中出现异常";
		}

		if(message==null){
			message="导入成功";
		}else{
			// The doubled backslashes leave backslash-r backslash-n in the script text, which the
			// JavaScript string in the alert reads as a line break.
			message="导入失败\\r\\n"+message;
		}
		
		// Success and failure both go to Message.view, which shows the result through this script.
		request.setAttribute("javascript","alert(\""+message+"\")");
		return next;
	}
}
