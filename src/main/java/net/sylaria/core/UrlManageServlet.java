/*
 * Routes GET requests by URI: icon requests under the template directory or matching /Icon/ are
 * redirected to a fixed icon folder under sysadmin, template resource files with image, Flash or
 * stylesheet extensions are redirected into the application directory, and any other request is
 * forwarded inside the container to the same path under /sysadmin. init normalizes the application
 * directory from Configuration, and doGet reads it on every request; because the field is static,
 * all instances share it.
 */
package net.sylaria.core;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.common.Tools;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class UrlManageServlet extends HttpServlet {



  	/**
	 * 模板文件目录
	 */
	private static String TEMP_DEFINE_DIR="/templatedefine/temp/";

	/**
	 * 模板ICON文件目录
	 */
	private static String ICON_URL="/Icon/.+";

	/**
	 * 应用系统程序所在的目录，不以"/"开头，以"/"结束
	 */
	private static String APP_SUB_DIR="engine/";


	/**
	 * 模板资源文件路径
	 */
	private String templateRes			= new StringBuffer(".+").append(TEMP_DEFINE_DIR).append(".*\\.((swf)|(png)|(gif)|(jpg)|(bmp)|(css))$").toString();

	/**
	 * Requires at least one character before the template directory, so the rebuilt url, which
	 * starts with scheme and host, can satisfy it.
	 */
	private static String templateIcon	= new StringBuffer(".+").append(TEMP_DEFINE_DIR).append("images/icon/.+").toString();


   /**
	* Initialize global variables
	*/
   public void init() throws ServletException {

	   // Configuration is consulted only when it yields a non-blank value; otherwise the default
	   // "engine/" stays.
	   if(!StringTools.isBlankStr(Configuration.getInstance().getAppUrl())){

		if(Configuration.getInstance().getAppUrl()!=null){
			APP_SUB_DIR=Configuration.getInstance().getAppUrl().trim();
		}



		// Strips one leading slash and appends a trailing slash when absent, e.g. "/shop" becomes
		// "shop/", while "shop/" is kept as is.
		if(APP_SUB_DIR.startsWith("/")){
			APP_SUB_DIR=APP_SUB_DIR.substring(1);
		}
		if(!APP_SUB_DIR.endsWith("/")){
			APP_SUB_DIR=new StringBuffer(APP_SUB_DIR).append("/").toString();
		}
		// Checked after normalization, so "/sysadmin" and "sysadmin" are both rejected.
		if(APP_SUB_DIR.equals("sysadmin/")){
			throw new ServletException("应用目录不能是系统目录sysadmin");
		}
	   }

   }

   /**
	* Process the HTTP Get request
	*/
   public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

	   //判断资源文件类型 实现跳转

	   int index=request.getRequestURI().indexOf(TEMP_DEFINE_DIR);
	   String queryString=Tools.getQueryString(request);
	   String url			=null;
	   String newUrl		=null;

	   String urlPrefix		=new StringBuffer(request.getScheme()).append("://").append(request.getServerName()).append((request.getServerPort()==80?"":new StringBuffer(":").append(request.getServerPort()).toString())).append((request.getContextPath())).append((request.getContextPath().endsWith("/")?"":"/")).toString();

	   if(index!=-1){

		   // index+1 drops the leading slash so the template path joins the prefix's trailing
		   // slash without doubling it.
		   url	= new StringBuffer(urlPrefix)
						.append(request.getRequestURI().substring(index+1))
						.append(queryString.equals("")?"":new StringBuffer("?").append(queryString).toString())
						.toString();
	   }
	   else{
		  url =request.getRequestURI();
	   }

	   if(Pattern.matches(templateIcon, url)||Pattern.matches(ICON_URL, url)){

		   index=request.getRequestURI().lastIndexOf("/");
		   newUrl=new StringBuffer(urlPrefix)
						.append("sysadmin/templatedefine/images/icon")
						.append(request.getRequestURI().substring(index))
						.toString();
		   // If the target equals the incoming URL, redirecting would loop, so the request fails
		   // instead.
		   if(url.equals(newUrl)){
				   throw new ServletException("WEB部署文件配置错误");
			}
			else{
				response.sendRedirect(newUrl);
			}

	   }else{

		   if(Pattern.matches(templateRes, url)){

				   newUrl		= new StringBuffer(urlPrefix)
									.append(APP_SUB_DIR)
									.append(request.getRequestURI().substring(index+TEMP_DEFINE_DIR.length()))
									.append(queryString.equals("")?"":new StringBuffer("?").append(queryString).toString())
									.toString();
				   response.sendRedirect(newUrl);
			   }
			   else{



				   // Without the template directory, the path after the context path is used, so
				   // "/app/x.jsp" with context "/app" forwards to "/sysadmin/x.jsp".
				   if(index==-1){
					   index=request.getContextPath().length();
				   }
				   newUrl		= new StringBuffer(urlPrefix)
									.append("sysadmin")
									.append(request.getRequestURI().substring(index))
									.append(queryString.equals("")?"":new StringBuffer("?").append(queryString).toString())
									.toString();
					//判断是否是应用的子目录
					if(url.equals(newUrl)){
						throw new ServletException("WEB部署文件配置错误");
					}
					else{
						try{


							request.getRequestDispatcher(new StringBuffer("/sysadmin").append(request.getRequestURI().substring(index))
										.append(queryString.equals("")?"":new StringBuffer("?").append(queryString).toString())
										.toString()).forward(request,response);


						}catch(Exception ex){
							// Forward failures are printed and swallowed, so no exception from the
							// dispatcher reaches the container.
							ex.printStackTrace();
						}
					}
			   }
	   }

	

   }

   /**
	* Clean up resources
	*/
   public void destroy() {



   }
}
