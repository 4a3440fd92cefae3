/*
 * Moves configuration objects between the database and an XML document whose root holds one group
 * element for each row of DEFINITION, and each row names the A_ImpExpObject subclass that reads or
 * writes that group's children. For export, add queues ids under their group tag, and
 * exportToXmlString creates that group's class for each id and wraps the collected fragments in an
 * Imports root. For import, importFromXmlFile walks the groups in document order inside one
 * transaction and caches the imported objects in tableObjects, so that tableMaker can then create
 * or synchronize the physical tables. The static servlet handlers first require a super-admin
 * operator in the session, then either upload and import a file or export the chosen ids as a
 * download.
 */
package net.zalrovia.impexp;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.DocumentBuilderFactory;

import net.zalrovia.manager.TableManager;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.upload.SingleFileUpload;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;

public class ExportImport implements I_ImpExpConstant,Serializable{
	private static final long serialVersionUID = 1L;
	private HashMap allExpObj=new HashMap();
	/**
	 * Maps each group tag to the ids queued for it, kept in call order within a tag; export walks
	 * the tags in DEFINITION order, not in the order they were first added.
	 */
	private LinkedHashMap values = new LinkedHashMap();
	/**
	 * Gathers messages from every step, each prefixed by CRLF; the servlet handlers treat a
	 * non-empty buffer after an import as failure.
	 */
	private StringBuffer alertMessage = new StringBuffer();
	public StringBuffer getAlertMessage(){
		return alertMessage;
	}
	/**
	 * type is one-based: type 1 uses DEFINITION[0], so the tag is column 0 of row type-1, and
	 * types above DEFINITION.length are ignored.
	 */
	public void add(int type,String id){
		if(type>DEFINITION.length)return ;
		// An id is skipped when allExpObj already holds its key, built as type, underscore, id,
		// e.g. 4_12 for type 4 and id 12.
		if(allExpObj.containsKey(new StringBuffer().append(type).append("_").append(id).toString()))return;
		String tag = DEFINITION[type-1][0];
		ArrayList list = (ArrayList)values.get(tag);
		if(list==null){
			list = new ArrayList();
			values.put(tag, list);
		}
		list.add(id);
	}
	/**
	 * Returns column 1, a class name, of the first DEFINITION row whose column 0 equals tag, or
	 * null when none matches, which makes the import loop skip that node.
	 */
	private String findClass(String tag){
		for(int i=0;i<DEFINITION.length;i++){
			if(tag.equals(DEFINITION[i][0]))return DEFINITION[i][1];
		}
		return null;
	}
	public void importFromXmlFile(String file) throws Exception{
		this.importFromXmlFile(file, null);
	}
	/**
	 * Filled through addObjectCache after each successful import and read by tableMaker, so it has
	 * content only after an import on this same instance.
	 */
	private ArrayList tableObjects = new ArrayList();
	/**
	 * When outerConn is null a connection is opened here and closed in finally; otherwise it stays
	 * open for the caller. Auto-commit is switched off so that all groups commit together.
	 */
	public void importFromXmlFile(String file,Connection outerConn) throws Exception{
		FileInputStream input = null;
		Connection conn = outerConn;
		try{
			if(outerConn==null)conn = ConnectionManager.getInstance().getConnection();
			ConnectionManager.setAutoCommit(conn, false);
			input = new FileInputStream(file);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// External entities and external DTD loading are disabled on the factory before the
			// builder is created, because factory features only affect builders made afterwards.
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			javax.xml.parsers.DocumentBuilder parser = docBuilderFactory.newDocumentBuilder();
			Document doc = parser.parse(input, "gbk");
			Element root = doc.getDocumentElement();
			root.normalize();
			NodeList allNodes =root.getChildNodes();
	    	Node tempNode = null;
			// Children whose names match no DEFINITION tag, such as whitespace text nodes named
			// #text, get a null class and are skipped.
			for(int i=0;i<allNodes.getLength();i++){
	    		tempNode = allNodes.item(i);
	    		String className = this.findClass(tempNode.getNodeName());
				if(className==null || className.trim().equals(""))continue;
				// A single instance, created by reflection, handles every child of this group, so
				// the named class needs a public no-argument constructor.
				A_ImpExpObject imp = (A_ImpExpObject)Class.forName(className).newInstance();
	    		NodeList subNodes = tempNode.getChildNodes();
				for(int j=0;j<subNodes.getLength();j++){
		    		Object o = imp.getObjectFromXmlNode(subNodes.item(j));
		    		imp.setConnection(conn);
		    		// On the first IMPORT_FAILURE the method returns without committing or rolling
		    		// back; the finally block still closes a connection that was opened here.
		    		if(A_ImpExpObject.IMPORT_FAILURE==imp.importFromObject(o)){
		    			if(imp.getAlertMessage().length()>0){
		    				alertMessage.append("\r\n").append(imp.getAlertMessage());
		    			}
		    			// stop at the first failed object without committing
		    			return;
		    		}
		    		// Only objects that imported successfully are cached for tableMaker.
		    		imp.addObjectCache(tableObjects);
				}
        	}
			// Reached only when every child of every group imported, so the whole file is
			// committed at once.
			ConnectionManager.commit(conn);
		}catch(SAXParseException e){
			throw e;
		}catch(Exception ex){
			ConnectionManager.rollback(conn);
			ex.printStackTrace();
			alertMessage.append("\r\n").append(ex.getMessage());
	    }finally{
	    	if(input!=null)try{input.close();}catch(Exception e){}
	    	if(outerConn==null)ConnectionManager.close(conn);
	    }
	}
	public void exportToXmlFile(String fileName) throws Exception{
		this.exportToXmlFile(fileName, null);
	}
	public void exportToXmlFile(String fileName,Connection conn) throws Exception{
		String content = this.exportToXmlString(conn);
		// exportToXmlString returns an empty string only after an exception, so no file is written
		// then; an empty selection still yields a document with an empty Imports root.
		if(!content.equals("")){
			Tools.writerTextFile(fileName, content);
		}
	}
	public String exportToXmlString(Connection outerConn) throws Exception{
		StringBuffer xml = new StringBuffer();
		Connection conn = outerConn;
		try{
			if(outerConn==null)conn = ConnectionManager.getInstance().getConnection();
			// Groups come out in DEFINITION order: if ids were added for type 4 and then type 1,
			// the type 1 group still comes first.
			for(int j=0;j<DEFINITION.length;j++){
				ArrayList list = (ArrayList)values.get(DEFINITION[j][0]);
				if(list!=null){
					StringBuffer sb = new StringBuffer();
					for(int i=0;i<list.size();i++){
						// A new exporter is made for each id, so the alert read below belongs to
						// that id alone.
						A_ImpExpObject o = (A_ImpExpObject)Class.forName(DEFINITION[j][1]).newInstance();
						o.setConnection(conn);
						String content = o.getExportXmlString((String)list.get(i));
						if(content!=null && !content.trim().equals(""))sb.append(content);
						if(o.getAlertMessage().length()>0){
							alertMessage.append("\r\n").append(o.getAlertMessage());
						}
					}
					// A group whose ids all produced blank content gets no element at all.
					if(sb.length()>0){
						xml.append("<").append(DEFINITION[j][0]).append(">");
						xml.append(sb);
						xml.append("</").append(DEFINITION[j][0]).append(">");
					}
				}
			}
			// The declaration and root start tag are prepended only after all groups are built.
			xml.insert(0,"<?xml version=\"1.0\" encoding=\"gbk\" ?><Imports>");
			xml.append("</Imports>");
		}catch(Exception ex){
			ex.printStackTrace();
			alertMessage.append("\r\n").append(ex.getMessage());
			return "";
		}finally{
			if(outerConn==null)ConnectionManager.close(conn);
		}
		return xml.toString();
	}
	/**
	 * Rejects requests that lack a super-admin operator in the session, stores the upload under
	 * WEB-INF/fileupload, imports it, builds tables, and forwards the outcome to /message.jsp.
	 */
	public static void importTemplateFromXmlFile(HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) message = "系统超时，请重新登录访问！";
		else if(!opt.isSuperAdminUser()) message = "当前用户没有此操作权限！";
		if (message != null) {
			request.setAttribute("message", message);
			try{request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){};
			return;
		}
		Connection conn = null;
		// The folder ends up as the real WEB-INF path plus a separator plus fileupload; a second
		// separator is added before the file name is appended.
		String path = request.getSession().getServletContext().getRealPath("/WEB-INF/");
		if(!path.endsWith(File.separator))path=path+File.separator;
		path+="fileupload";
		String fileName=null;
		try{
			Tools.createFolder(path);
			SingleFileUpload fieUpload = new SingleFileUpload(path);
			fieUpload.doUpload(request);
			fileName = fieUpload.getFileName();
			ExportImport imp = new ExportImport();
			path+=File.separator;
			conn = ConnectionManager.getInstance().getConnection();
			// The connection is passed in, so importFromXmlFile leaves it open and this method
			// closes it in finally.
			imp.importFromXmlFile(path+fileName, conn);
			if(imp.getAlertMessage().length()>0){
				request.setAttribute("message", StringTools.toHtmlString(imp.getAlertMessage().toString()));
				request.setAttribute("back_url",request.getContextPath()+"/sysadmin/emptytemplatedefine.jsp");
			}else{
				// Tables are built only when the import reported nothing, using the objects this
				// same instance cached while importing.
				imp.tableMaker(conn);
				if(imp.getAlertMessage().length()>0){
					request.setAttribute("message", "成功导入模板文件，自动创建数据失败"+imp.getAlertMessage().toString());
					request.setAttribute("back_url",request.getContextPath()+"/sysadmin/emptytemplatedefine.jsp");
				}else{
					request.setAttribute("javascript","alert(\"成功导入模板文件\");parent.location=\""+request.getContextPath()+"/sysadmin/TemplateManage.pfm\"");
				}
			}
			// Configuration and engine caches are refreshed after any import that did not throw,
			// including one that reported alerts.
			Configuration.refresh();
			synchronized(A_DbManager.DEFAULT_DATABASE){
				A_DbManager.DEFAULT_DATABASE = Configuration.getInstance().getDb_Type();
			}
			net.gartania.engine.cache.ObjectCache.getInstance().refresh();
			net.gartania.engine.DataEngine.getInstance().refresh();
			net.gartania.engine.TemplateEngine.getInstance().refresh();
		}catch(SAXParseException e){
			request.setAttribute("message", "导入文件格式解析错误");
			request.setAttribute("back_url",request.getContextPath()+"/sysadmin/emptytemplatedefine.jsp");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
		}finally{
			ConnectionManager.close(conn);
			// The uploaded file is deleted on every path once the upload has been attempted.
			net.sylaria.util.Tools.deleteFile(path+fileName);
		}
		try{
			request.getRequestDispatcher("/message.jsp").forward(request, response);
		}catch(Exception e){}
	}
	/**
	 * Follows the same upload-and-import flow as importTemplateFromXmlFile but builds no tables
	 * and refreshes no caches; the back link always points at the code definition page.
	 */
	public static void importCodeFromXmlFile(HttpServletRequest request, HttpServletResponse response){
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) message = "系统超时，请重新登录访问！";
		else if(!opt.isSuperAdminUser()) message = "当前用户没有此操作权限！";
		if (message != null) {
			request.setAttribute("message", message);
			try{request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){};
			return;
		}
		Connection conn = null;
		String path = request.getSession().getServletContext().getRealPath("/WEB-INF/");
		if(!path.endsWith(File.separator))path=path+File.separator;
		path+="fileupload";
		String fileName=null;
		try{
			Tools.createFolder(path);
			SingleFileUpload fieUpload = new SingleFileUpload(path);
			fieUpload.doUpload(request);
			fileName = fieUpload.getFileName();
			ExportImport imp = new ExportImport();
			path+=File.separator;
			conn = ConnectionManager.getInstance().getConnection();
			imp.importFromXmlFile(path+fileName, conn);
			if(imp.getAlertMessage().length()>0){
				request.setAttribute("message", StringTools.toHtmlString(imp.getAlertMessage().toString()));
			}else{
				request.setAttribute("message", "成功导入数据字典");
			}
		}catch(SAXParseException e){
			request.setAttribute("message", "导入文件格式解析错误");
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
		}finally{
			ConnectionManager.close(conn);
			net.sylaria.util.Tools.deleteFile(path+fileName);
		}
		try{
			request.setAttribute("back_url",request.getContextPath()+"/sysadmin/emptycodedefine.jsp");
			request.getRequestDispatcher("/message.jsp").forward(request, response);
		}catch(Exception e){}
	}
	private HashMap tables = null;
	/**
	 * For each cached TableDefine, synchronizes the fields of a table that already exists in the
	 * data source, or builds the table otherwise; any message returned by buildTable is added to
	 * alertMessage.
	 */
	private void tableMaker(Connection conn)throws Exception{
		HashMap empty = new HashMap();
		if(tableObjects.size()>0){
			for(int i=0;i<tableObjects.size();i++){
				Object o = tableObjects.get(i);
				if(o instanceof net.zalrovia.eo.dbtable.TableDefine){
					net.zalrovia.eo.dbtable.TableDefine _table =(net.zalrovia.eo.dbtable.TableDefine)o;
					TableManager tm = TableManager.getInstance();
					tm.setConnection(conn);
					// Table names are loaded once per instance, on the first TableDefine, and are
					// looked up by the lower-cased English name.
					if(tables==null){
						tables = tm.getDataSourceTableNames();
					}
					if(tables.containsKey(_table.getEglName().toLowerCase())){
						// table already exists: synchronize its field range (min..max field id)
						int _id = -1;
						int _id2 = -1;
						StringBuffer sqlBuf = new StringBuffer();
						// UNION drops duplicate rows, so fields with ids 5 to 9 give rows 5 and 9,
						// while a single field with id 7 gives one row that is both first and
						// last, so _id and _id2 are both 7.
						sqlBuf.append("Select min(Id) from UserTableField_sys where TableId=").append(_table.getId());
						sqlBuf.append(" union ");
						sqlBuf.append("Select max(Id) from UserTableField_sys where TableId=").append(_table.getId());
						ResultSet rs = conn.createStatement().executeQuery(sqlBuf.toString());
						while(rs.next()){
							if(rs.isFirst())_id = rs.getInt(1);
							if(rs.isLast())_id2 = rs.getInt(1);
						}
						// The lower bound is passed as the minimum minus one, e.g. 4 and 9 for ids
						// 5 to 9; _id stays -1 only when the query returns no rows.
						if(_id!=-1)tm.synchronizeTableField((_id-1), _id2, empty);
					}else{
						String msg = tm.buildTable(_table.getId());
						if(msg!=null)alertMessage.append(msg);
					}
				}
			}
		}
	}
	/**
	 * Queues the selected templates and the related objects named by the request parameters into
	 * one exporter, then streams the XML back as an attachment; it stops with a message when no
	 * template is chosen.
	 */
	public static void downloadTemplate(HttpServletRequest request,HttpServletResponse response){
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) message = "系统超时，请重新登录访问！";
		else if(!opt.isSuperAdminUser()) message = "当前用户没有此操作权限！";
		if (message != null) {
			request.setAttribute("message", message);
			try{request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){};
			return;
		}
		ExportImport exp = new ExportImport();
		String tpIds = null;
		String[] temp_Ids = request.getParameterValues("temp_Ids");
		if(temp_Ids!=null && temp_Ids.length>0){
			for(int i=0;i<temp_Ids.length;i++){
				// tpIds joins the template ids with underscores, e.g. 12 and 15 give 12_15, which
				// becomes part of the download file name.
				if(tpIds!=null)tpIds+="_";
				else tpIds = "";
				exp.add(4, temp_Ids[i]);
				tpIds+=temp_Ids[i];
			}
		}else{
			request.setAttribute("message", "未选择指定的模板");
			try{request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){};
			return;
		}
		String[] tcList = request.getParameterValues("tcList");
		if(tcList!=null && tcList.length>0){
			for(int i=0;i<tcList.length;i++){
				exp.add(3, tcList[i]);
			}
		}
		String[] db = request.getParameterValues("db");
		if(db!=null && db.length>0){
			for(int i=0;i<db.length;i++){
				// Each db id is queued under both type 1 and type 2.
				exp.add(1, db[i]);
				exp.add(2, db[i]);
			}
		}
		String[] list = request.getParameterValues("list");
		if(list!=null && list.length>0){
			for(int i=0;i<list.length;i++){
				exp.add(6, list[i]);
			}
		}
		String[] unit = request.getParameterValues("unit");
		if(unit!=null && unit.length>0){
			for(int i=0;i<unit.length;i++){
				exp.add(8, unit[i]);
			}
		}
		String[] cList = request.getParameterValues("cList");
		if(cList!=null && cList.length>0){
			for(int i=0;i<cList.length;i++){
				exp.add(5, cList[i]);
			}
		}
		String[] cUnit = request.getParameterValues("cUnit");
		if(cUnit!=null && cUnit.length>0){
			for(int i=0;i<cUnit.length;i++){
				exp.add(7, cUnit[i]);
			}
		}
		String _codes = request.getParameter("codes");
		if(_codes!=null){
			// Codes in this parameter are separated by CRLF, while downloadCode splits them on
			// semicolons.
			String[] codes = _codes.split("\r\n");
			for(int i=0;i<codes.length;i++){
				exp.add(9, codes[i]);
			}
		}
		String name = new StringBuffer("导出模板_").append(tpIds).append(".xml").toString();
		try{
			// A null connection makes exportToXmlString open and close its own; after a failure it
			// returns an empty string, which is still sent as the body.
			String fileContent = exp.exportToXmlString(null);
			response.setContentType("text/xml");
			// The file name is passed through StringTools.u2a before it goes into the header.
			response.addHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(StringTools.u2a(name)).append("\"").toString());
			java.io.PrintWriter out = response.getWriter();
			out.print(fileContent);
		    out.flush();
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
			try{
				request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){}
		}
	}
	/**
	 * Exports code entries from a semicolon-separated codes parameter (type 9) and dcList values
	 * (type 10) as one XML attachment, with the same super-admin check as the other handlers.
	 */
	public static void downloadCode(HttpServletRequest request,HttpServletResponse response){
		HttpSession session = request.getSession();
		Operator opt = (Operator) session.getAttribute("user_Info");
		String message = null;
		if (opt == null) message = "系统超时，请重新登录访问！";
		else if(!opt.isSuperAdminUser()) message = "当前用户没有此操作权限！";
		if (message != null) {
			request.setAttribute("message", message);
			try{request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){};
			return;
		}
		ExportImport exp = new ExportImport();
		String _codes = request.getParameter("codes");
		if(_codes!=null){
			String[] codes = _codes.split(";");
			for(int i=0;i<codes.length;i++){
				exp.add(9, codes[i]);
			}
		}
		String[] _dcList = request.getParameterValues("dcList");
		if(_dcList!=null){
			for(int i=0;i<_dcList.length;i++){
				// dcList values are queued under type 10, which add accepts only while DEFINITION
				// has at least ten rows.
				exp.add(10, _dcList[i]);
			}
		}
		String name = "导出数据字典.xml";
		try{
			String fileContent = exp.exportToXmlString(null);
			response.setContentType("text/xml");
			response.addHeader("Content-Disposition", new StringBuffer().append("attachment; filename=\"").append(StringTools.u2a(name)).append("\"").toString());
			java.io.PrintWriter out = response.getWriter();
			out.print(fileContent);
		    out.flush();
		}catch(Exception ex){
			ex.printStackTrace();
			request.setAttribute("message", ex.getMessage());
			try{
				request.getRequestDispatcher("/message.jsp").forward(request, response);
			}catch(Exception e){}
		}
	}
}
