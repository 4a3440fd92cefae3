/*
 * Serves superuser-only requests to view, test, save and activate the XML configuration files kept
 * in the web application's WEB-INF directory. perform checks the session operator and then hands
 * the request to one handler chosen by the action name. Each handler puts a "message" and,
 * depending on the case, "back_url", "conf" or "list" into request attributes, then returns the
 * name of the view to render. Every file name that comes from a request parameter is passed
 * through isInConfigFolder before it is read or written. Activation backs up the live
 * configuration.xml under a suffix, renames the chosen file into its place, copies it to the
 * class-path directory when that differs from WEB-INF, and then reloads Configuration and the
 * engine caches in that order.
 */
package net.sylaria.common.action;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.gartania.engine.DataEngine;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.cache.ObjectCache;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.core.Action;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Holds no fields, so all state lives in the request, the session and the files under WEB-INF.
 */
public class ConfigManagerAction extends Action {

	/**
	 * Returns Message.view with a message when no operator is in the session or the operator is
	 * not a superuser. Name matching ignores case, and an action name that matches none of the six
	 * returns Message.view with no message set.
	 */
	public String perform(ServletContext application, HttpServletRequest request, HttpServletResponse response) throws Exception{
		String next = "Message.view";
		String actionName = getName();
		HttpSession session = request.getSession();
		Operator opt=(Operator)session.getAttribute("user_Info");
		String message = null;
		if(opt == null){
			message = "系统超时，请重新登录！";
			request.setAttribute("message",message);
			return next;
		}else if(!opt.isSuperAdminUser()){
			message = "只有超级用户才有该权限";
			request.setAttribute("message",message);
			return next;
		}
		
		if(actionName.equalsIgnoreCase("ShowCurrentConfig.pfm")){
			next = this.showConfiguration(request,application);
		}else if(actionName.equalsIgnoreCase("ShowSpecifyConfig.pfm")){
			next = this.showSpecifyConfig(request,application);
		}else if(actionName.equalsIgnoreCase("TestDataBaseConnection.pfm")){
			next = this.testDataBaseConnection(request,application);
		}else if(actionName.equalsIgnoreCase("SaveConfig.pfm")){
			next = this.saveToConfigFile(request,application);
		}else if(actionName.equalsIgnoreCase("SaveConfigAs.pfm")){
			// Save As uses the overload with isSaveAs true, so the target name comes from the
			// saveExt parameter rather than from fileName.
			next = this.saveToConfigFile(request,application,true);
		}else if(actionName.equalsIgnoreCase("RefreshConfig.pfm")){
			next = this.refreshConfigFile(request,application);
		}
		return next;		
    }
	
	/**
	 * Reads the file named by the "f" parameter, whereas the other handlers read "fileName". Any
	 * exception, including a failed folder check, becomes a failure message carrying the exception
	 * text. The method always returns Message.view.
	 */
	private String testDataBaseConnection(HttpServletRequest request,ServletContext application) {
		String next = "Message.view";
		try{
			String fileName= request.getParameter("f");
			Configuration conf = null;
			String path = application.getRealPath("/WEB-INF");
			// The trailing separator lets path+fileName name a child file, for example
			// ".../WEB-INF/" + "configuration.xml_bak".
			if(!path.endsWith(File.separator)) 	path += File.separator;
			if(!isInConfigFolder(path,fileName))
				throw new java.io.FileNotFoundException(fileName);
			conf = Configuration.getConfigFromFile(path+fileName);
			ConnectionManager.getInstance().testConnection(conf);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message","测试数据库连接失败!<br>"+ex.getMessage());
			return next;
		}
		request.setAttribute("message","测试数据库连接成功");
		return next;
	}	

	/**
	 * Activates the file named by "fileName" as configuration.xml. It loads it, tests its database
	 * connection, backs up the live file, renames the chosen file into place, then refreshes the
	 * runtime state. Every early return leaves the files as they were at that step.
	 */
	private String refreshConfigFile(HttpServletRequest request,ServletContext application) throws Exception{
		String next = "Message.view";
		Configuration currentConf = null; //当前使用的配置文件
		Configuration usingConf = null; //将要使用的配置文件
		String fileName= request.getParameter("fileName");
		String path = application.getRealPath("/WEB-INF");
		if(!path.endsWith(File.separator)) 	path += File.separator;
		
		if(fileName == null ){
			request.setAttribute("message","指定的配置文件名称不存在");
			return next;
		}
			
		// A missing live configuration.xml is tolerated: currentConf stays null, which skips the
		// backup step later. Any other read error aborts.
		try{
			currentConf = Configuration.getConfigFromFile(path+"configuration.xml");
		}catch(java.io.FileNotFoundException ex){
			ex.printStackTrace();
		}catch(Exception ex){
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message",ex.getMessage());
			return next;
		}
		
		// If configuration.xml itself is requested and loaded, the parsed object is reused, so the
		// identity check further down skips the backup. Otherwise the named file is checked and
		// loaded, and a missing file returns with a back link.
		if (!"configuration.xml".equals(fileName) || currentConf == null){
			try{
				if(!path.endsWith(File.separator)) 	path += File.separator;
				if(!isInConfigFolder(path,fileName))
					throw new java.io.FileNotFoundException(fileName);
				usingConf = Configuration.getConfigFromFile(path+fileName);
			}catch(java.io.FileNotFoundException ex){
				ex.printStackTrace();
				request.setAttribute("message","系统在WEB-INF目录下找不到配置文件"+fileName);
				request.setAttribute("back_url","ShowCurrentConfig.pfm?fileName="+fileName);
				return next;
			}catch(Exception ex){
				ex.printStackTrace();
				request.setAttribute("message",ex.getMessage());
				request.setAttribute("back_url","ShowCurrentConfig.pfm?fileName="+fileName);
				return next;
			}
		}else if("configuration.xml".equals(fileName) && currentConf != null)
			usingConf = currentConf;
			
		if(usingConf == null){
			request.setAttribute("message","指定配置文件不存在");
			return next;
		}
			
		// The candidate configuration must connect before any file is moved, so a failed test
		// leaves all files untouched.
		try{
			ConnectionManager.getInstance().testConnection(usingConf);
		}catch(Exception ex){
			request.setAttribute("message","数据库连接失败");
			return next;
		}
		
		if(currentConf != null){
			if(usingConf != currentConf){
				// The backup suffix comes from the live file's saveExt. It must be non-blank, and
				// configuration.xml_<ext> must resolve inside WEB-INF, or the backup target could
				// land elsewhere.
				if(StringTools.isBlankStr(currentConf.getSaveExt())){
					request.setAttribute("message","当前配置文件的文件存储备份的后缀名为空，不能被备份。请设置并保存后再进行该操作");
					return next;
				}
				if(!isInConfigFolder(path,"configuration.xml_"+currentConf.getSaveExt())){
					request.setAttribute("message","当前配置文件的文件存储备份的后缀名无效，不能被备份。请设置并保存后再进行该操作");
					return next;
				}
				
				File file = new File(path+"configuration.xml");
				File file1 = new File(path+"configuration.xml_"+currentConf.getSaveExt());	
				// This handles activating the file that is also the backup target. For example,
				// with saveExt "bak" and fileName "configuration.xml_bak", the file is first moved
				// to configuration.xml_bak.tmp so that deleting the old backup does not destroy
				// it. fileName then follows the .tmp name.
				if(isTheSamePath(path+fileName,file1.getPath())){
					File tmp = new File(path+fileName+".tmp");
					if(tmp.exists() || !file1.renameTo(tmp)){
						request.setAttribute("message","无法启用指定的配置文件");
						return next;
					}
					fileName = fileName+".tmp";
				}
				// The old backup is removed before the live file is renamed to the backup name,
				// because the rename target must not already exist.
				if(file1.exists()){
					file1.delete();
				}
				file.renameTo(new File(path+"configuration.xml_"+currentConf.getSaveExt()));
			}
		}
			
		// When configuration.xml itself was chosen, nothing is renamed here.
		if(usingConf != null && !"configuration.xml".equals(fileName)){
			File file = new File(path+fileName);
			file.renameTo(new File(path+"configuration.xml"));			
		}
		
		/* 刷新其他相关联的配置文件 */
		String path0 = this.getConfigDirectory();
		
		// getConfigDirectory gives the class-path root. When that is not WEB-INF,
		// configuration.xml and syscomponent.xml are copied there so both places hold the same
		// files.
		if(!isTheSamePath(path0,path)){			
			Tools.copyFile(path+"configuration.xml",path0+"configuration.xml");			
			Tools.copyFile(path+"syscomponent.xml",path0+"syscomponent.xml");
		}
		
		// Configuration is reloaded first, so that DEFAULT_DATABASE, the object cache and the
		// engines read the new settings.
		Configuration.refresh();
		
		synchronized(A_DbManager.DEFAULT_DATABASE){
			A_DbManager.DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();
		}
		ObjectCache.getInstance().refresh();
		DataEngine.getInstance().refresh();
		TemplateEngine.getInstance().refresh();
		
		request.setAttribute("message","成功启用指定的配制文件");
		request.setAttribute("back_url","ShowCurrentConfig.pfm");
		return next;
	}
	
	/**
	 * Compares canonical paths, which resolve "." and "..". For example, with base /app/WEB-INF,
	 * "../web.xml" resolves to /app/web.xml, which is outside /app/WEB-INF/, so the result is
	 * false. A null name, an empty name (the target equals the base without its trailing
	 * separator) or an IOException also gives false. Subdirectories inside WEB-INF pass.
	 */
	private static boolean isInConfigFolder(String path,String fileName){
		if(fileName == null)
			return false;
		try{
			String base = new File(path).getCanonicalPath();
			String target = new File(path+fileName).getCanonicalPath();
			// The trailing separator stops a sibling such as /app/WEB-INF2 from matching the
			// /app/WEB-INF prefix.
			if(!base.endsWith(File.separator))
				base += File.separator;
			return target.startsWith(base);
		}catch(java.io.IOException ex){
			return false;
		}
	}
	
	/**
	 * Two paths count as the same when their canonical forms are equal. If resolving either one
	 * fails, the method prints the error and answers false.
	 */
	private boolean isTheSamePath(String path1,String path2){
		File file1 = new File(path1);
		File file2 = new File(path2);
		if(file1 == null || file2 == null)
			return false;
		
		try{
			return file1.getCanonicalPath().equals(file2.getCanonicalPath());
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return false;	
	}
	
	/**
	 * Turns the root path from Configuration.getRootPath into a directory path with a trailing
	 * separator. On Windows, for example, "file:/C:/app%20x/classes/" becomes "C:\app x\classes\".
	 * Only %20 is decoded.
	 */
	private String getConfigDirectory() throws Exception{
		String rootClassPath = Configuration.getRootPath(this);
		
		if(rootClassPath.startsWith("file:/")){
			rootClassPath = rootClassPath.substring(6);
		}
		
		// replaceAll treats its first argument as a regular expression, and "%20" has no special
		// characters, so the match is literal.
		rootClassPath = rootClassPath.replaceAll("%20"," ");
		
		// Slashes are converted only when the platform separator is a backslash.
		if(rootClassPath.indexOf("/")!=-1 && File.separatorChar == '\\')
			rootClassPath = this.filterChar(rootClassPath,'/');
		
		return rootClassPath.endsWith(File.separator) ? rootClassPath : rootClassPath + File.separator;
	}
	
	/**
	 * Replaces each occurrence of Param_Char with one backslash and keeps every other character;
	 * "a/b" with '/' gives "a\b".
	 */
	public String filterChar(String text, char Param_Char) {
		StringBuffer sb = new StringBuffer();

		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == Param_Char)
				sb.append("\\");
			else
				sb.append(text.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Returns the root element's "name" attribute. This is an empty string when the attribute is
	 * absent, and null when the file cannot be opened or parsed. The stream is closed in finally
	 * on every path.
	 */
	private String getConfigName(String fileName){
		FileInputStream inputStream = null;
        try{
        	inputStream = new FileInputStream(fileName);
	        InputSource xmlInp = new InputSource(inputStream);
	        DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
	        // 不解析外部实体
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        docBuilderFactory.setExpandEntityReferences(false);
	        DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
	        Document doc = parser.parse(xmlInp);
	        Element root = doc.getDocumentElement();
	        
	        return root.getAttribute("name");
        }catch(Exception ex){
        	ex.printStackTrace();
        }finally{
        	try{
        	if(inputStream != null)
        		inputStream.close();
        	}catch(Exception ex){
        	}        	
        }

        return null;
	}
	
	/**
	 * Loads the file named by "fileName" for the edit view. A failed folder check is reported as
	 * not found, with a back link to the current configuration page.
	 */
	private String showSpecifyConfig(HttpServletRequest request,ServletContext application) {
		String next = "ShowCurrentConfig.view";
		String fileName= request.getParameter("fileName");	
		Configuration conf = null;
		try{
			String path = application.getRealPath("/WEB-INF");
			if(!path.endsWith(File.separator)) 	path += File.separator;
			if(!isInConfigFolder(path,fileName))
				throw new java.io.FileNotFoundException(fileName);
			conf = Configuration.getConfigFromFile(path+fileName);
		}catch(java.io.FileNotFoundException ex){
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message","系统在WEB-INF目录下找不到配置文件"+fileName);
			request.setAttribute("back_url","ShowCurrentConfig.pfm?fileName="+fileName);
			return next;
		}catch(Exception ex){
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message",ex.getMessage());
			request.setAttribute("back_url","ShowCurrentConfig.pfm?fileName="+fileName);
			return next;
		}
		
		request.setAttribute("conf",conf);		
		// true means configuration.xml is expected in the directory listing, so no placeholder row
		// is added.
		this.getAllConfigFile(request,application,true);
		return next;
	}
		
	/**
	 * Shows WEB-INF/configuration.xml. When that file is missing, it falls back to the in-memory
	 * Configuration.getInstance() with a notice, and isIncConf becomes false.
	 */
	private String showConfiguration(HttpServletRequest request,ServletContext application) {
		boolean isIncConf = true;//是否包含configuration.xml文件
		String next = "ShowCurrentConfig.view";
		Configuration conf = null;
		try{
			String path = application.getRealPath("/WEB-INF");
			if(!path.endsWith(File.separator)) 	path += File.separator;
			conf = Configuration.getConfigFromFile(path+"configuration.xml");
			request.setAttribute("conf",conf);
		}catch(java.io.FileNotFoundException ex){
			ex.printStackTrace();
			request.setAttribute("message","系统在WEB-INF目录下找不到配置文件configuration.xml，使用当前正在使用的配置文件");
			// The in-memory configuration is shown, and the flag below makes the list add a
			// placeholder entry for it.
			request.setAttribute("conf",Configuration.getInstance());			
			isIncConf = false;
		}catch(Exception ex){
			ex.printStackTrace();
			next = "Message.view";
			request.setAttribute("message",ex.getMessage());
			return next;
		}
		
		this.getAllConfigFile(request,application,isIncConf);	
		return next;
	}
	
	/**
	 * Builds "list" as String[2] entries of {display name, file name} for each WEB-INF entry whose
	 * name starts with "configuration.xml", which includes backups and .tmp files. The
	 * placeholder, when added, comes first.
	 */
	private void getAllConfigFile(HttpServletRequest request,ServletContext application,boolean isIncConf){
		ArrayList configFiles = new ArrayList();
		int i = 0;
		String path = application.getRealPath("/WEB-INF");
		if(!path.endsWith(File.separator)) 	path += File.separator;
		File file = new File(path);
		if(!isIncConf){
			String[] fileInfo = new String[2];
			fileInfo[0] ="当前使用配制";
			fileInfo[1] ="configuration.xml";
			configFiles.add(fileInfo);
		}
		
		if(file.exists()){
			String[] fileNames = file.list();
			String name = null;
			int unnamedCount = 1;
			for(i=0;i<fileNames.length;i++){
				if(fileNames[i].startsWith("configuration.xml")){
					name = getConfigName(path+fileNames[i]);
					// A missing or empty name gets a numbered label, counted from 1 in listing
					// order.
					if(name == null || name.equals(""))
						name = "无名称"+(unnamedCount++);
					String[] fileInfo = new String[2];
					fileInfo[0] =name;
					fileInfo[1] =fileNames[i];
					configFiles.add(fileInfo);
				}
			}
		}
		
		request.setAttribute("list",configFiles);
	}
	
	private String saveToConfigFile(HttpServletRequest request,ServletContext application){		
		return this.saveToConfigFile(request,application,false);
	}
	
	/**
	 * Writes the form values as a complete configuration XML text into WEB-INF. It returns
	 * Message.view with a success or failure message, and sets back_url on the write attempt.
	 */
	private String saveToConfigFile(HttpServletRequest request,
			ServletContext application,boolean isSaveAs){
		
		String next ="Message.view";
		StringBuffer buf=new StringBuffer();
		String fileName = null;		
		String ccurrentFileName=StringTools.toHtmlElementValue(request.getParameter("fileName"));
		String name =StringTools.toHtmlElementValue(request.getParameter("configName"));
		String saveExt =StringTools.toHtmlElementValue(request.getParameter("saveExt"));
		String saveEncoding = StringTools.toHtmlElementValue(request.getParameter("saveEncoding"));
		String contentEncoding = StringTools.toHtmlElementValue(request.getParameter("contentEncoding"));
		
		// Save As example: saveExt "bak" gives configuration.xml_bak, and the folder check before
		// writing keeps it inside WEB-INF.
		if(isSaveAs){
			fileName="configuration.xml_"+saveExt;
		}else{
			fileName = ccurrentFileName;
		}
		
		String debug =request.getParameter("debug");
		// Boolean.valueOf is true only for "true" in any case, so a missing or other value is
		// stored as "false".
		if(Boolean.valueOf(debug).booleanValue())
			debug = "true";
		else
			debug = "false";
		
		String organizeName =StringTools.toHtmlElementValue( request.getParameter("organizeName"));		
		String codePath = StringTools.toHtmlElementValue(request.getParameter("codePath"));
		if(!StringTools.isBlankStr(codePath)){
			codePath = Tools.replacePathchar(codePath);
		}
		
		String webServer = request.getParameter("webServer");	
		String contentLength = request.getParameter("contentLength");
		
		String appSubDir = StringTools.toHtmlElementValue( request.getParameter("appSubDir"));
		// The value "engine" is stored as "/".
		if(appSubDir.equals("engine"))
			appSubDir = "/";
		String dateFormat = request.getParameter("dateFormat");
		String dataBind = request.getParameter("bindingMode");
		if(Boolean.valueOf(dataBind).booleanValue())
			dataBind = "true";
		else
			dataBind = "false";
		String permissionClass = StringTools.toHtmlElementValue(request.getParameter("permissionClass"));
		String dataBase_Type = request.getParameter("dataBase_Type");
		String dbVersion = request.getParameter("dbVersion");
		String connection_Type = request.getParameter("connection_Type");
		String jndi = StringTools.toHtmlElementValue( request.getParameter("jndi"));
		String dataBase_Driver = StringTools.toHtmlElementValue(request.getParameter("dataBase_Driver"));
		String dataBase_Url = request.getParameter("dataBase_Url");
		String dataBase_User = StringTools.toHtmlElementValue(request.getParameter("dataBase_User"));
		String dataBase_Password = StringTools.toHtmlElementValue(request.getParameter("dataBase_Password"));
		
		// The literal "********" means the password is unchanged. The stored password is read back
		// from the file named by fileName, so fileName must be present and inside WEB-INF.
		if (dataBase_Password.equals("********")) {
			Configuration conf = null;
			String path = application.getRealPath("/WEB-INF");						
			if(ccurrentFileName == null){
				request.setAttribute("message","指定的配置文件不存在");
				return next;
			}
				
			try{
				if(!path.endsWith(File.separator)) 	path += File.separator;
				if(!isInConfigFolder(path,ccurrentFileName))
					throw new java.io.FileNotFoundException(ccurrentFileName);
				conf = Configuration.getConfigFromFile(path+ccurrentFileName);
				dataBase_Password = conf.getDb_Password();
			}catch(java.io.FileNotFoundException ex){
				ex.printStackTrace();
				next = "Message.view";
				request.setAttribute("message","系统在WEB-INF目录下找不到配置文件"+ccurrentFileName);
				request.setAttribute("back_url","ShowCurrentConfig.pfm");			
				return next;
			}catch(Exception ex){
				ex.printStackTrace();
				request.setAttribute("message","保存配置文件失败<br>"+ex.getMessage());			
				request.setAttribute("back_url","ShowSpecifyConfig.pfm?fileName="+ccurrentFileName);				
				return next;
			}
		}
			
		// Connection type 4 with _dbpool true becomes 4|1 = 5. A missing or non-numeric
		// connection_Type makes parseInt throw out of this method.
		if(Integer.parseInt(connection_Type)==4 && Boolean.valueOf(request.getParameter("_dbpool")).booleanValue()){
			int ct = Integer.parseInt(connection_Type)|1;
			connection_Type = String.valueOf(ct);
		}		
		
	    // The header declares gb2312. saveEncoding and contentEncoding are written as attributes
	    // only when they are not "gbk" (in any case) and not empty.
	    buf.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?>\r\n");
	    buf.append("<!--系统全局配置文件-->\r\n");
	    buf.append("<Config name=\"" + name + "\" saveExt=\"" + saveExt + "\"");
	    if(!"gbk".equalsIgnoreCase(saveEncoding) && !"".equals(saveEncoding))
	    	buf.append(" saveEncoding=\"" + saveEncoding + "\"");
	    if(!"gbk".equalsIgnoreCase(contentEncoding) && !"".equals(contentEncoding))
	    	buf.append(" contentEncoding=\"" + contentEncoding + "\"");
	    
		buf.append(">\r\n");
		buf.append(" <Debug>" + debug + "</Debug>\r\n");
		buf.append(" <OrganizeName>" + organizeName + "</OrganizeName>\r\n");
		buf.append(" <!--通用代码的存储位置-->\r\n");
		buf.append(" <CodePath>" + codePath + "</CodePath>\r\n");
		buf.append(" <WebServer>" + webServer + "</WebServer>\r\n");
		buf.append(" <ContentLength>" + contentLength + "</ContentLength>\r\n");
		buf.append(" <AppSubDir>" + appSubDir + "</AppSubDir>\r\n");
		buf.append(" <!--时间格式定义-->\r\n");
		buf.append(" <DateFormat>" + dateFormat + "</DateFormat>\r\n");
		buf.append(" <!--权限接口实现类-->\r\n");
		buf.append(" <RoleClass>" + permissionClass + "</RoleClass>\r\n");
		buf.append(" <!--模板采用数据绑定方式-->\r\n");
		buf.append(" <DataBind>" + dataBind + "</DataBind>\r\n");
		buf.append(" <!--数据库的配置-->\r\n");
		buf.append(" <DataBase>\r\n");
		buf.append("   <DataBase-Type");	
		// The version attribute is written only for a non-blank dbVersion.
		if(dbVersion != null && !dbVersion.trim().equals("")){
			buf.append(" version=\"" + dbVersion + "\"");			
		}
		buf.append(">" + dataBase_Type + "</DataBase-Type>\r\n");
		buf.append("   <Connection-Type>" + connection_Type + "</Connection-Type>\r\n");
	
		buf.append("   <Jndi>" + jndi + "</Jndi>\r\n");
		buf.append("   <DataBase-Driver>" + dataBase_Driver + "</DataBase-Driver>\r\n");
		// The URL goes inside CDATA, so characters such as & in query strings need no escaping.
		buf.append("   <DataBase-Url><![CDATA[" + dataBase_Url + "]]></DataBase-Url>\r\n");
		buf.append("   <DataBase-User>" + dataBase_User + "</DataBase-User>\r\n");
		buf.append("   <DataBase-Password>" + dataBase_Password +"</DataBase-Password>\r\n");
		buf.append(" </DataBase>\r\n");
		buf.append("</Config>\r\n");
		
		try{
			String path = application.getRealPath("/WEB-INF");
			if(!path.endsWith(File.separator)) 	path += File.separator;
			// The destination is checked against WEB-INF just before writing. Failure and success
			// both point back_url at the edit page for fileName.
			if(!isInConfigFolder(path,fileName))
				throw new java.io.FileNotFoundException(fileName);
			Tools.writerTextFile(path+fileName,buf.toString());
			request.setAttribute("message","成功保存配置文件");
			request.setAttribute("back_url","ShowSpecifyConfig.pfm?fileName="+fileName);
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message","保存配置文件失败<br>"+ex.getMessage());			
			request.setAttribute("back_url","ShowSpecifyConfig.pfm?fileName="+fileName);			
		}
		
		return next;
	}

}
