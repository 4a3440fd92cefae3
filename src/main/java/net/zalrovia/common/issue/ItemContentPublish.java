/*
 * Renders static HTML pages from each item's home-page template and can queue the written files,
 * plus the item's image files, for upload. publish hands each item to publishByItem, which parses
 * the template settings, renders page 1 and then any further pages the template reports, and
 * writes GBK files under the web application's real path. When isFtp is set, each written page and
 * each qualifying image file is appended to ftpFiles as a local/remote path pair. That list comes
 * only from setFtpFileQueue, so it has to be set before publishing with isFtp on.
 */
package net.zalrovia.common.issue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.ServletContext;

import net.gartania.engine.TemplateEngine;
import net.zalrovia.eo.ItemExtesion;
import net.sylaria.util.StringTools;

public class ItemContentPublish {
	
	//是否产生静态文件，默认不产生
	private boolean isMakeHtmlFile = false ;
	
	//产生静态文件是否要上传，默认不上传
	private boolean isFtp = false ;
	
	/**
	 * Only stored and returned by its accessors in this class.
	 */
	private int toolKitId = -1 ;
	
	//是否重新上传
	private boolean isReUpload = false ;
	
	public ItemContentPublish(){;}
	
	/**
	 * Each item gets a new parameter map, so values set while rendering one item do not carry over
	 * to the next. Map keys are cast to String and values to ItemExtesion.
	 */
	public void publish(HashMap items ,final ServletContext application  ,Connection conn){
		//根据所选栏目生成静态文件
		if(!this.isMakeHtmlFile && !this.isFtp) return ;
		Set ids = items.keySet();
		Iterator its = ids.iterator();
		String id = null ;
		while(its.hasNext()){
			id = (String)its.next();
			ItemExtesion ext = (ItemExtesion)items.get(id);
			HashMap parameters = new HashMap();
			publishByItem(parameters,ext ,application ,conn);
		}
	}
	
	/**
	 * Shared upload queue of String[]{local absolute path, remote path} pairs, filled by
	 * publishByItem, addImageFiles and addSubDirFiles.
	 */
	private ArrayList ftpFiles = null ;
	
	/*
	 * 设置上传文件队列
	 */
	public void setFtpFileQueue(ArrayList ftpFiles){
		this.ftpFiles = ftpFiles ;
	}
	
	/*
	 * 按栏目生成静态文件
	 */
	private String publishByItem(HashMap parameters ,ItemExtesion ext ,final ServletContext application  ,Connection conn){
		StringBuffer errorMsg = new StringBuffer();
		
		/*
		 * 根据栏目生成静态网页
		 */
		
		String queryString = "" ;
		
		int temp_Id = -1 ;
		
		int pos = -1 ;
		
		String localFilePath = null ;
		
		String remoteFilePath = null ;
		
		String shortFilename = null ;
		
		int pageNumber = 1;
		
		// The home-page setting is split into name/value pairs; a null result means the item has
		// no template and the item is skipped with a message.
		String[][] urlParameters = StringTools.splitUrlParameter(ext.getItemHomePage());
		
		String filename = ext.getItemFileName();
		
		if(urlParameters ==null) return new StringBuffer("栏目Id[").append(ext.getId()).append("]封页模板为空模板").toString();
		
		if(StringTools.isBlankStr(filename)) return new StringBuffer("栏目Id[").append(ext.getId()).append("]对应静态文件名为空").toString();
		
		// Example: "news/sports/index.html" gives remoteFilePath "news/sports/" and shortFilename
		// "index.html", trimmed below to "index", so pages become "news/sports/index_1.htm" and so
		// on; a name without a slash uses "/" as its directory.
		pos = filename.lastIndexOf("/");
		
		if(pos != -1){
			remoteFilePath = filename.substring(0 ,pos + 1);
			shortFilename = filename.substring(pos + 1);
		}else{
			remoteFilePath = "/";
			shortFilename = filename ;
		}
		
		localFilePath = application.getRealPath(remoteFilePath);
		// Adds a trailing separator so that appending the file name yields a path inside the
		// directory.
		if(!localFilePath.endsWith(File.separator)) localFilePath = new StringBuffer(localFilePath).append(File.separator).toString();
		
		// Cuts at the first dot, so "a.b.html" becomes "a".
		if((pos = shortFilename.indexOf("."))!= -1) 
			shortFilename = shortFilename.substring( 0 ,pos);
		
		
		if(isMakeHtmlFile){	
			//如果为真，则调用模板生成静态文件
			for(int i =0 ;i < urlParameters.length ;i++){
				if(urlParameters[i][0] == null) continue ;
				if(urlParameters[i][0].equals("querystring")){
					queryString = urlParameters[i][1] ;
				}else if(urlParameters[i][0].equals("temp_Id")){
					if(StringTools.isInteger(urlParameters[i][1]))temp_Id = Integer.parseInt(urlParameters[i][1]);
				}else{
					parameters.put(urlParameters[i][0] ,urlParameters[i][1]);
				}
			}
			if(temp_Id == -1){
				return "栏目Id错误";
			}else{
				// The item id followed by an underscore, e.g. id 12 gives "12_".
				parameters.put("indexItemId", new StringBuffer(String.valueOf(ext.getId())).append("_").toString());
				parameters.put("indexFileName", shortFilename);
				parameters.put("currentPage", String.valueOf(pageNumber));
				parameters.put("$map_servletcontect", application);
				
				FileOutputStream streamFile = null ;
				
				try{
					// f1 is where the page is written locally and f2 is the path it is queued to
					// upload to.
					String f1 = new StringBuffer(localFilePath).append(shortFilename).append("_").append(pageNumber).append(".htm").toString();
					String f2 = new StringBuffer(remoteFilePath).append(shortFilename).append("_").append(pageNumber).append(".htm").toString();
					
					StringWriter writer = new StringWriter();
					
					// Rendering goes into memory first, so the output file is opened only after
					// the template has run without throwing.
					TemplateEngine.output(temp_Id,writer, queryString ,parameters);
					
					streamFile = new FileOutputStream(f1);
					OutputStreamWriter txtFile = new OutputStreamWriter(streamFile , "GBK");
					
					txtFile.write(writer.toString());
					txtFile.flush();
					
					if(isFtp){
						ftpFiles.add( new String[]{f1 , f2 });
					}
					
				}catch(Exception ex){
					ex.printStackTrace();
				}finally{
					try{
				        if(streamFile != null) streamFile.close();
					}catch(Exception ex){
						ex.printStackTrace();
					}
				}
				Integer _tPage = null ;
				// After rendering page 1, the template run may leave the page count in the
				// parameter map; pages 2 through that count are rendered with currentPage updated,
				// e.g. a count of 3 writes index_2.htm and index_3.htm. A missing count or one
				// below 2 adds no pages.
				if((_tPage = (Integer)parameters.get("$map_total_page_size")) != null){
					int totalPage = _tPage.intValue();
					for(int i = 2 ;i <= totalPage ;i++){
						try{
							String f1 = new StringBuffer(localFilePath).append(shortFilename).append("_").append(i).append(".htm").toString();
							String f2 = new StringBuffer(remoteFilePath).append(shortFilename).append("_").append(i).append(".htm").toString();
							
							StringWriter writer = new StringWriter();
							
							parameters.put("currentPage", String.valueOf(i));
							TemplateEngine.output(temp_Id,writer, queryString ,parameters);
							
							streamFile = new FileOutputStream(f1);
							OutputStreamWriter txtFile = new OutputStreamWriter(streamFile , "GBK");
							
							txtFile.write(writer.toString());
							txtFile.flush();
							
							if(isFtp){
								ftpFiles.add( new String[]{f1 , f2 });
							}
						}catch(Exception ex){
							ex.printStackTrace();
						}finally{
							try{
						        if(streamFile != null) streamFile.close();
							}catch(Exception ex){
								ex.printStackTrace();
							}
						}
					}
				}
				
				// Image files are queued only after pages were produced for this item.
				if(isFtp){
					//把栏目图片目录下的文件加入上传队列
					addImageFiles(ftpFiles, ext ,application);
				}
			}
		}
		return errorMsg.toString();
	}
	
	/*
	 * 将应该上传的文件加到文件队列中
	 */
	private void addImageFiles(ArrayList ftpFiles ,ItemExtesion itemExt ,ServletContext application){
		String imageRelPath = itemExt.getImagesPath() ;
		String imagePath = null ;
		Date lastDate = itemExt.getLastIssueTime();
		if(StringTools.isBlankStr(imageRelPath)) return ;
		imagePath = application.getRealPath(imageRelPath);
		if(StringTools.isBlankStr(imagePath)) return ;
		File dir = new File(imagePath) ;
		File[] files = dir.listFiles();
		// With no earlier issue time the threshold is 0, so every file qualifies.
		long lastModifyTime = lastDate==null ?0: lastDate.getTime() ;
		// The item's issue time is moved to now before the scan, under a lock on the item, so the
		// next run compares against this moment.
		synchronized (itemExt) {
			itemExt.setLastIssueTime( Calendar.getInstance().getTime());
		}
		// listFiles returns null when the path is not a readable directory.
		if(files == null) return ;
		if(!imageRelPath.endsWith("/")) imageRelPath = new StringBuffer(imageRelPath).append("/").toString();
		for(int i = 0 ;i < files.length ;i++){
			if(files[i].isFile()){
				if(isReUpload){
					ftpFiles.add(new String[]{files[i].getAbsolutePath() , new StringBuffer(imageRelPath).append(files[i].getName()).toString()});
				}else{
					// A file is queued when it was modified at or after the previous issue time.
					if(lastModifyTime <= files[i].lastModified()) 
						ftpFiles.add(new String[]{files[i].getAbsolutePath() , new StringBuffer(imageRelPath).append(files[i].getName()).toString()});
				}
			}else{
				// Subdirectories are walked recursively, with the remote path extended by the
				// directory name.
				addSubDirFiles(ftpFiles ,new StringBuffer(imageRelPath).append(files[i].getName()).toString() ,application ,lastModifyTime);
			}
		}
	}
	
	
	/**
	 * Walks one directory below the images path using the same isReUpload and modified-time rule
	 * as addImageFiles, recursing into nested directories.
	 */
	private void addSubDirFiles(ArrayList ftpFiles ,String basePath ,ServletContext application ,long lastModifyTime){
		String imagePath = null ;
		imagePath = application.getRealPath(basePath);
		if(StringTools.isBlankStr(imagePath)) return ;
		File dir = new File(imagePath) ;
		File[] files = dir.listFiles();
		if(!basePath.endsWith("/")) basePath = new StringBuffer(basePath).append("/").toString();
		for(int i = 0 ;i < files.length ;i++){
			if(files[i].isFile()){
				if(this.isReUpload){
					ftpFiles.add(new String[]{files[i].getAbsolutePath() , new StringBuffer(basePath).append(files[i].getName()).toString()});
				}else{
					if(lastModifyTime <= files[i].lastModified()) 
						ftpFiles.add(new String[]{files[i].getAbsolutePath() , new StringBuffer(basePath).append(files[i].getName()).toString()});
				}
			}else{
				addSubDirFiles(ftpFiles ,new StringBuffer(basePath).append(files[i].getName()).toString() ,application ,lastModifyTime);
			}
		}
	}
	
	
	/**
	 * @param isMakeHtmlFile the isMakeHtmlFile to set
	 */
	public void setMakeHtmlFile(boolean isMakeHtmlFile) {
		this.isMakeHtmlFile = isMakeHtmlFile;
	}
	/**
	 * @return the isMakeHtmlFile
	 */
	public boolean isMakeHtmlFile() {
		return isMakeHtmlFile;
	}
	
	
	/**
	 * @param isFtp the isFtp to set
	 */
	public void setFtp(boolean isFtp) {
		this.isFtp = isFtp;
	}
	/**
	 * @return the isFtp
	 */
	public boolean isFtp() {
		return isFtp;
	}
	
	/**
	 * @param toolKitId the toolKitId to set
	 */
	public void setToolKitId(int toolKitId) {
		this.toolKitId = toolKitId;
	}
	/**
	 * @return the toolKitId
	 */
	public int getToolKitId() {
		return toolKitId;
	}
	
	
	/**
	 * @param isReUpload the isReUpload to set
	 */
	public void setReUpload(boolean isReUpload) {
		this.isReUpload = isReUpload;
	}
	/**
	 * @return the isReUpload
	 */
	public boolean isReUpload() {
		return isReUpload;
	}

}
