/*
 * Publishes the content records found by a query template as static HTML pages and can upload them
 * by FTP. It works as a scheduled job or on demand. execute wraps the request, or a null request,
 * as a value source, opens a connection and calls doPublish. doPublish finds the system-field and
 * item-field column indexes from the template's publish component. It then fills the query tables,
 * runs the query page by page and passes each page to publishByResult. publishByResult renders one
 * file per row, optionally rebuilds item index pages and uploads the queued files. Item extension
 * definitions are cached per instance and shared across pages and calls.
 */
package net.zalrovia.common.issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import net.gartania.engine.ComponentData;
import net.gartania.engine.ListObject;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.TemplateEngine;
import net.gartania.engine.TemplateField;
import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.common.I_Component;
import net.gartania.engine.common.I_TemplatePara;
import net.gartania.engine.common.Tools;
import net.gartania.engine.control.PublishComponent;
import net.gartania.engine.manager.UserDataManager;
import net.gartania.engine.node.context.QueryListContext;
import net.bradevo.eo.WebSiteDefineBean;
import net.bradevo.manager.PublishManager;
import net.zalrovia.eo.ItemExtesion;
import net.zalrovia.manager.ResourceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.I_Job;
import net.sylaria.common.I_ValuesObject;
import net.sylaria.common.MapObject;
import net.sylaria.common.RequestObject;
import net.sylaria.util.FtpUpfile;
import net.sylaria.util.StringTools;

/**
 * 用于定时发布栏目文件
 */
public class ContentPublisher implements I_Job
{
	private String taskName = null;
	private UserDataManager udm = UserDataManager.getInstance();
	private ServletContext context = null;
	private HttpServletRequest request = null;
	
	/**
	 * Cache of item extension definitions keyed by item id string, filled lazily in
	 * publishByResult so each item is looked up once per instance.
	 */
	private HashMap ItemDefine_ext = new HashMap();
	
	private ResourceManager rm = ResourceManager.getInstance();
	private int toolKitId = -1;
	
	private boolean isMakeHtmlFile = false;
	private boolean isMakeItemFile = false;
	private boolean isFtp = false;
	
	/**
	 * Upper bound on the query's total record count; doPublish refuses to publish anything above
	 * it.
	 */
	private int maxRecord = 10000;
	
	public void setMaxRecord(int maxRecord)
	{
		this.maxRecord = maxRecord;
	}
	
	/**
	 * Returns doPublish's {filesCount, errorCount}. The connection is obtained here and closed in
	 * finally, even when publishing throws.
	 */
	public int[] execute(ServletContext servletcontext,HttpServletRequest request,int temp_Id) throws Exception
	{
		this.request = request;
		Connection conn = null;
		I_ValuesObject vObj = null;
		this.context = servletcontext;
		// With no HTTP request, as in a timed run, an empty MapObject serves as the parameter
		// source, so every getParameter check downstream sees no flags.
		if(this.request != null)
		{
			vObj = new RequestObject(this.request);
		}
		else
		{
			System.out.println("内容管理自动发布");
			vObj = new MapObject(null);
		}
		try
		{
			Template queryTemplate = Tools.getTemplate(temp_Id);
			conn = ConnectionManager.getInstance().getConnection();
			return doPublish(queryTemplate, vObj, conn);
		}
		catch(Exception ex)
		{
			throw ex;
		}
		finally
		{
			ConnectionManager.close(conn);
		}
	}
	public void execute(ServletContext servletcontext) throws Exception
	{
		Connection conn = null;
		I_ValuesObject vObj = null;
		this.context = servletcontext;
		System.out.println("内容管理自动发布");
		vObj = new MapObject(null);
	}
	public void setJobName(String taskName)
	{
		this.taskName = taskName;
	}
	public String getJobName()
	{
		return this.taskName;
	}
	public void init(ServletContext servletcontext) throws Exception
	{
		
	}
	public void destroy() throws Exception
	{
		
	}
	public void setTrigger(String trigger)
	{
		
	}
	/**
	 * Returns {filesCount, errorCount}. Example: 120 total records with 5 errors gives {115, 5}
	 * when HTML generation is on, and {0, 5} when it is off.
	 */
	public int[] doPublish(Template queryTemplate,I_ValuesObject _request,Connection conn) throws Exception
	{
		I_TemplatePara para = null;
		TableObject[] itemTables = null;
		int pageNo = 1;
		ListObject listObject = null;
		ListResult listResult = null;
		int sysIndex = -1;
		int itemIndex = -1;
		int errorCount = 0;
		int[] tempId = this.getComponentId(queryTemplate);
		if(tempId != null)
		{
			sysIndex = tempId[0];
			itemIndex = tempId[1];
		}
		// Both indexes must come from a PublishComponent in the template; if none exists,
		// getComponentId returns null and both stay -1.
		if(sysIndex == -1)
		{
			throw new Exception("未定义查询列表字段对应的系统字段索引号");
		}
		if(itemIndex == -1)
		{
			throw new Exception("未定义查询列表字段对应栏目字段索引号");
		}
		rm.setConnection(conn);
		para = Tools.getTemplatePara(queryTemplate, false);
		para.setEditType(1);
		listObject = Tools.getListObject(queryTemplate.getTemp_Id());
		// The indexes are column positions in the list row, so they must fall below the list's
		// field count before any row is read.
		if(sysIndex >= listObject.length() || itemIndex >= listObject.length())
		{
		  throw new Exception("查询列表字段对应栏目字段索引号或系统字段索引号超界");
		}
		// Table objects are built from the request and then given values, from the session, the
		// request or field defaults, before the list parameters are derived from them.
		itemTables = Tools.getTableObject(_request,3);
		setQueryTableValues(_request, itemTables,queryTemplate);
		ListObjectPara listObjectPara = listObject.getListObjectPara(itemTables, para);
		listObjectPara.setCurrentPage(pageNo);
		udm.setConnection(conn);
		listResult = getQueryResult(queryTemplate,_request,listObjectPara, itemTables);
		// The limit is checked once, on the first page's total record count, before anything is
		// written.
		if(listResult.getTotalRecord() > this.maxRecord)
		{
			throw new Exception(new StringBuffer("发布的结果记录大于").append(this.maxRecord).toString());
		}
		errorCount += publishByResult(listObjectPara, listResult, sysIndex, itemIndex, _request, conn);
		// Pages 2 onward reuse the same list parameters and tables, changing only the current
		// page, and each page's errors add to the total.
		if(listResult.getTotalPage() > 1)
		{
			for(int i = 2;i <= listResult.getTotalPage();i++)
			{
				listObjectPara.setCurrentPage(i);
				listResult = getQueryResult(queryTemplate, _request,listObjectPara, itemTables);
				errorCount += publishByResult(listObjectPara, listResult, sysIndex, itemIndex, _request, conn);
			}
		}
		int filesCount = 0;
		if(this.isMakeHtmlFile)
		{
			// Based on the total record count of the last page's result minus all errors, and only
			// when HTML files were actually generated.
			filesCount = (int)listResult.getTotalRecord() - errorCount;
		}
		return new int[]{filesCount,errorCount};
	}
	/**
	 * Handles one result page and returns its error count. Each row's item id selects an extension
	 * whose static file name gives the output folder. Rendered files are queued as {local, remote}
	 * pairs for the optional index rebuild and FTP upload.
	 */
	private int publishByResult(ListObjectPara listObjectPara,ListResult listResult,int sysIndex,int itemIndex,I_ValuesObject _request,Connection conn)
	{
		ItemContentPublish icp = new ItemContentPublish();
		icp.setMakeHtmlFile(this.isMakeHtmlFile);
		int errorCount = 0;
		// Holds only items whose extension was found, so the index rebuild covers just the items
		// that appear on this page.
		HashMap currentItems = new HashMap();//保存当前可用的栏目Id 用于生成索引文件
		ArrayList ftpFiles = new ArrayList();//保存需要更新的文件
		QueryListContext _context = new QueryListContext(listObjectPara.getListObject(),_request,null);
		_context.setListResult(listResult);
		listObjectPara.setContext(_context);
		for(int i = 0;i < listResult.length();i++)
		{
			String fileName = null;
			String localFileName = null;
			String remoteFileName = null;
			String itemId = listResult.get(i).get(itemIndex).getListFieldValue();
			ItemExtesion ext = (ItemExtesion)ItemDefine_ext.get(itemId);
			// On a cache miss the definition is loaded from the resource manager. If none exists,
			// the row counts as an error and is skipped.
			if(ext == null)
			{
				ext = rm.getItemExtesion(itemId);
				if(ext != null)
				{
					synchronized(ItemDefine_ext)
					{
						ItemDefine_ext.put(itemId, ext);
					}
				}
				else
				{
					System.out.println(new StringBuffer("Error: 栏目Id[").append(itemId).append("]对应的扩展属性不存在").toString());
					errorCount += 1;//无扩展属性
					continue;
				}
			}
			currentItems.put(itemId, ext);
			String indexFileName = ext.getItemFileName();
			// The folder is everything before the last slash. A name with no slash has no folder,
			// so the row is skipped.
			int pos = indexFileName.lastIndexOf("/");
			if(pos == -1)
			{
				System.out.println(new StringBuffer("Error: 栏目Id[").append(itemId).append("]设置的封页静态文件名错误").toString());
				continue;
			}
			// Example: "news/index.htm" gives pos 4 and tempPath "news". The real path is resolved
			// before the slash is added, and tempPath then becomes "/news" for the remote name.
			String tempPath = indexFileName.substring(0, pos);
			String filePath = this.context.getRealPath(tempPath);
			if(!tempPath.startsWith("/"))
			{
				tempPath = new StringBuffer("/").append(tempPath).toString();
			}
			// getRealPath can return null when the path cannot be mapped on disk; the row is then
			// counted as an error.
			if(filePath == null)
			{
				System.out.println(new StringBuffer("Error: 栏目Id[").append(itemId).append("]设置的静态文件存储路径不存在").toString());
				errorCount += 1;//无路径
			}
			else
			{
				if(!filePath.endsWith(File.separator))
				{
					filePath = new StringBuffer(filePath).append(File.separator).toString();
				}
				// Ensures the output folder exists before the file is opened.
				net.sylaria.util.Tools.createFolder(filePath);
				// The name is "F" plus the system field's final name, with the item index passed
				// as a string, plus ".htm". With itemIndex 3 the argument is "3".
				fileName = new StringBuffer("F").append(listResult.get(i).get(sysIndex).getFinalName(new StringBuffer(String.valueOf(itemIndex)).toString())).append(".htm").toString();
				localFileName = new StringBuffer(filePath).append(fileName).toString();
				FileOutputStream streamFile = null;
				try
				{
					// When HTML generation is off, no file is written, but the pair is still
					// queued for the index rebuild and FTP.
					if(this.isMakeHtmlFile)
					{
						StringWriter writer = new StringWriter();
						HashMap maps = new HashMap();
						maps.put("$map_servletcontect", this.context);
						// The row's query string drives the item's view template, and the servlet
						// context is passed to the template through the map.
						TemplateEngine.output(ext.getViewTemplateId(), writer, listResult.get(i).get(sysIndex).getQueryString(), maps);
						streamFile = new FileOutputStream(localFileName);
						// Pages are written in GBK encoding.
						OutputStreamWriter txtFile = new OutputStreamWriter(streamFile,"GBK");
						txtFile.write(writer.toString());
						txtFile.flush();
						if(writer != null)
						{
							writer.close();
						}
					}
					// Example: tempPath "/news" and fileName "F12.htm" give "/news/F12.htm".
					if(tempPath.endsWith("/"))
					{
						remoteFileName = new StringBuffer(tempPath).append(fileName).toString();
					}
					else
					{
						remoteFileName = new StringBuffer(tempPath).append("/").append(fileName).toString();
					}
					ftpFiles.add(new String[]{localFileName,remoteFileName});
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
					errorCount += 1;
				}
				finally
				{
					try
					{
						if(streamFile != null)
						{
							streamFile.close();
						}
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
		// The item index pages are rebuilt only when the isUpdateIndexFile parameter is present.
		// They receive the same file queue and the same FTP flag that the request supplies.
		if(_request.getParameter("isUpdateIndexFile") != null)//是否覆盖已经生成的栏目封页文件
		{
			icp.setFtp(_request.getParameter("isFtp") != null);
			icp.setFtpFileQueue(ftpFiles);
			icp.publish(currentItems, this.context, conn);
		}
		// The request's isFtp parameter decides the upload here, not the isFtp field. Upload
		// failures are printed and do not change the error count.
		if(_request.getParameter("isFtp") != null && ftpFiles.size() > 0)//是否FTP
		{
			try
			{
				PublishManager pm = PublishManager.getInstance();
				pm.setConnection(conn);
				// The FTP server settings come from the site definition for the configured toolkit
				// id, and the upload runs only when that definition has a positive id.
				WebSiteDefineBean wsb = pm.getWebSiteDefine(getToolKitId());//根据ToolkitId获取FTP 服务器信息
				if(wsb.getId() > 0)
				{
					String ftpPath = wsb.getFtpPath();
					// Example: ftpPath "/site/" becomes "/site", so joining it with a remote name
					// such as "/news/F12.htm" yields a single slash.
					if(ftpPath.endsWith("/"))
					{
						ftpPath = ftpPath.substring(0,ftpPath.length() -1);
					}
					FtpUpfile.ftpFiles(ftpFiles, wsb.getFtpAddress(), ftpPath, wsb.getFtpUser(), wsb.getFtpPWD());
				}
			}
			catch(Exception ex)
			{
				ex.printStackTrace();
			}
		}
		return errorCount;
	}
	/**
	 * Applies a row-limit condition only when the template declares input parameters, then runs
	 * the query. Any exception is printed and null is returned.
	 */
	private ListResult getQueryResult(Template queryTemplate, I_ValuesObject _request,ListObjectPara listObjectPara,
									  TableObject[] itemTables)throws Exception
    {
    	ListResult listResult = null;
    	try
    	{
    		if (!StringTools.isBlankStr(queryTemplate.getInputParameter()))
    		{
    			
    			listObjectPara.setRowRight(Tools.getLimitCondition(queryTemplate, 
						   _request, true, queryTemplate.getTemp_Id()));
    		}
    		listResult = udm.makeQuery(listObjectPara);
    	} catch (Exception ex) {
    		ex.printStackTrace();
    	}
    	return listResult;
    }
	/**
	 * Gives each table field its value. A session value comes first, but only for an HTTP request
	 * whose field is marked session-sourced and only when that value is non-blank. Next comes the
	 * request parameter, where a code item's name + "_code" parameter overrides the plain one. A
	 * blank result falls back to the field default.
	 */
	private void setQueryTableValues(I_ValuesObject request,TableObject[] itemTables,Template queryTemplate)
								 throws Exception
    {
    	int i;
    	int j;
    	TableField theField = null;
    	TemplateField tField = null;
    	String tempValue = "";
    	
    	if (queryTemplate == null)
    	{	
    		throw new Exception("模板不存在");
    	}
    	if(itemTables != null)
    	{
	    	for (i = 0; i < itemTables.length;i++)
	    	{
	    		for (j = 0; j < itemTables[i].length();j++)
	    		{
	    			theField = itemTables[i].get(j);
	    			tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
	    			if (tField == null)
	    				continue;
	    			if (tField.isGetValueFromSession()&& request.getType() == I_ValuesObject.TYPE_REQUEST)
	    			{
	    				tempValue = StringTools.getSessionValue((HttpServletRequest)request.getValueObject(),tField.getAddFieldAlias());
	    				if (!StringTools.isBlankStr(tempValue))
	    				{
	    					theField.setFieldValue(tempValue);
	    					continue;
	    				}
	    			}
	    			// A regular field with neither parameter is cleared to "". Example: a code
	    			// item with only area_code="0101" present receives "0101".
	    			if ( ((tempValue = request.getParameter(theField.getFormCtrlName())) == null) &&
	    				 (!theField.isCodeItem() || 
	    				   (request.getParameter(theField.getFormCtrlName() + "_code") == null)))
		            theField.setFieldValue("");
	    			else
	    			{
	    				if (theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName() + "_code") != null))
	    					tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
	    			if ((tempValue == null) || (tempValue.equals("")))
	    				tempValue = theField.getDefaultValue();
	    				theField.setFieldValue(tempValue);
	    			}
	    		}
	    		for (j = 0; j < itemTables[i].sysLength();j++)
	    		{
	    			theField = itemTables[i].getSysField(j);
	    			tField = queryTemplate.getFieldByName(theField.getFormCtrlName());
	    			if (tField == null) 
	    				continue;
	    			
	    			if (tField.isGetValueFromSession() && request.getType() == I_ValuesObject.TYPE_REQUEST)
	    			{
	    				tempValue = StringTools.getSessionValue((HttpServletRequest)request.getValueObject(), tField.getAddFieldAlias());
	    				if (!StringTools.isBlankStr(tempValue))
	    				{
	    					theField.setFieldValue(tempValue);
	    					continue;
	    				}
	    			}
	    			
	    			// System fields with neither parameter are left unchanged rather than cleared.
	    			if (((tempValue = request.getParameter(theField.getFormCtrlName())) != null) || 
	    				(theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName() + "_code") != null)))
	    			{	if (theField.isCodeItem() && (request.getParameter(theField.getFormCtrlName() + "_code") != null))
	    				tempValue = request.getParameter(theField.getFormCtrlName() + "_code");
	    			if ((tempValue == null) || (tempValue.equals("")))
	    				tempValue = theField.getDefaultValue();
	    			theField.setFieldValue(tempValue);
	    			}
	    		}
	    	}
    	}
    }
	public boolean isRun()
	{
		return true;
	}
	/**
	 * Instantiates each template component reflectively and configures it. It returns the first
	 * PublishComponent's {sysFieldId, itemField}, or null if none is found. A class that cannot be
	 * loaded, or that does not implement I_Component, throws.
	 */
	private int[] getComponentId(Template queryTemplate)throws Exception
	{
		String className = null;
		Object componentClass = null;
		Enumeration ids = queryTemplate.getComponentIds();//模板中的部件
		ComponentData cd;
		ComponentData cd0 ;
		while (ids.hasMoreElements())
		{
			String name = (String)ids.nextElement();
			cd0 = queryTemplate.getComponent(name);
			cd = ObjectCache.getInstance().getComponentData(cd0.getId());
			className = cd.getClassName();
			componentClass = null; 
			try{
				componentClass = Class.forName(className).newInstance();
			}catch(Exception ex){
				throw new Exception(new StringBuffer("部件[").append(cd.getName()).append("]对应的类可能不存在").toString());
			}
			if(!(componentClass instanceof I_Component))
			{
				throw new Exception(new StringBuffer("部件[").append(cd.getName()).append("]对应的类没有实现net.business.engine.common.I_Component接口").toString());
			}
			I_Component cmt = (I_Component)componentClass;
			cmt.setCnName(cd0.getName());
			cmt.setName( name);
			cmt.setAttribute(cd0.getAttr(), false);
			if(cmt instanceof PublishComponent)
			{
				return new int[]{((PublishComponent)cmt).getSysFieldId(),((PublishComponent)cmt).getItemField()};
			}
		}
		return null;
	}
	public void setMakeHtmlFile(boolean isMakeHtmlFile)
	{
		this.isMakeHtmlFile = isMakeHtmlFile;
	}
	public boolean isMakeHtmlFile()
	{
		return isMakeHtmlFile;
	}
	public void setFtp(boolean isFtp)
	{
		this.isFtp = isFtp;
	}
	public boolean isFtp()
	{
		return isFtp;
	}
	public void setMakeItemFile(boolean isMakeItemFile)
	{
		this.isMakeItemFile = isMakeItemFile;
	}
	public boolean isMakeItemFile()
	{
		return this.isMakeItemFile;
	}
	/**
	 * Selects the site definition whose FTP settings publishByResult uses for uploads.
	 */
	public void setToolKitId(int toolKitId)
	{
		this.toolKitId = toolKitId;
	}
	public int getToolKitId()
	{
		return this.toolKitId;
	}
}
