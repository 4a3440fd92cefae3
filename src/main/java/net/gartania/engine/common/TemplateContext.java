/*
 * Carries the per-request state a template run needs: the servlet request, response and context, a
 * database connection, and the template's table objects. It also holds list query parameters and
 * results and an optional upload object. The inherited tempPara, maps and template fields are set
 * through setters here. Code lists are rendered as HTML option tags, using the connection held
 * here or one borrowed for the call.
 */
package net.gartania.engine.common;

import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.db.CodeFactory;
import net.gartania.engine.ListObjectPara;
import net.gartania.engine.ListResult;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.upload.FileUpLoad;

/**
 * 模板上下文类
 */
public class TemplateContext extends net.gartania.engine.node.context.TemplateContext
{
    private Connection conn;
    private HttpServletRequest request;
    private HttpServletResponse response;
    private ServletContext servletContext;

    private ListObjectPara listObjectPara = null;
    private ListResult listResult = null;
    private TableObject[] tables = null;//模版包含的所有表对象(包含子表)
    private FileUpLoad fileUpload = null;

    public TemplateContext(HttpServletRequest request, HttpServletResponse response,
                            ServletContext servletContext, I_TemplatePara tempPara)
    {
        super(tempPara, request);
        this.request = request;
        this.response = response;
        this.servletContext = servletContext;
    }
    public void setTempPara(I_TemplatePara tempPara)
    {
        this.tempPara = tempPara;
    }
    public void setConn(Connection conn)
    {
        this.conn = conn;
    }
    public void setContextMap(HashMap maps)
    {
        this.maps = maps;
    }

    public String getReqParameter(String name)
    {
        // Once setFileUpload has been called, parameters are read from the upload object's request
        // instead of the servlet request; getReqParameterValues follows the same rule.
        if(this.fileUpload != null)
            return this.fileUpload.getRequest().getParameter(name);
        return request.getParameter(name);
    }
    public String[] getReqParameterValues(String name)
    {
        if(this.fileUpload != null)
            return this.fileUpload.getRequest().getParameterValues(name);
        return request.getParameterValues(name);
    }
    public Connection getConn()
    {
        return this.conn;
    }
    public HttpServletRequest getRequest()
    {
        return this.request;
    }
    public HttpServletResponse getResponse()
    {
        return this.response;
    }
    public ServletContext getServletContext()
    {
        return this.servletContext;
    }
    public void setTemplate(Template template)
    {
        this.template = template;
    }
    public Template getTemplate()
    {
    	 return this.template;
    }
    public void setTables(TableObject[] tables)
    {
        this.tables = tables;
    }
    /**
     * Created on first use and then reused; its connection is reset on every getCodeAliasHtml
     * call.
     */
    CodeFactory codeFac = null;
    protected String getCodeAliasHtml(String alias, String selectedValue)
    {
    	if(codeFac == null) codeFac = new CodeFactory();
    	Connection _conn = this.conn;
        // The alias is a one-character flag, a main alias and a sub alias split at the last
        // underscore. "1dept_status" gives flag "1" (save code), main "dept" and sub "status". A
        // last underscore at index 0 or 1 leaves no main alias and returns an empty string.
        int pos = alias.lastIndexOf("_");
        if(pos <= 1) return "";
        String mainAlias = alias.substring(1, pos);
        String _alias = alias.substring(pos + 1);
        boolean isSaveCode = alias.substring(0, 1).equals("1");
        try{
        	// When no connection is set on this context, one is taken from ConnectionManager for
        	// this call only and closed in finally. A connection given through setConn is used and
        	// left open.
        	if(this.conn == null) _conn = ConnectionManager.getInstance().getConnection();
        	codeFac.setConnection(_conn);
        	// On success the result starts with an empty-valued option. Any exception prints its
        	// trace and returns an empty string.
        	return new StringBuffer("<option value=\"\">&nbsp;</option>")
        	           .append(codeFac.getCodeOptionsByAlias(mainAlias, _alias, selectedValue, isSaveCode)).toString();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally{
			if(this.conn == null) ConnectionManager.close(_conn);
		}
    }

    //获取所有表的对象
    public TableObject[] getTables()
    {
        return this.tables;
    }
    /**
     * 根据带表别名的字段别名获取表的字段对象
     * @param fieldAlias String
     * @return TableField
     */
    public TableField getTableFieldByAlias(String fieldAlias)
    {
        // Expects "tableAlias.fieldName" split at the first dot, so "t1.name" looks for table
        // alias t1, matched case-insensitively, and field name.
        if(this.tables == null || fieldAlias == null || fieldAlias.indexOf(".") == -1) return null;
        TableField field = null;
        int pos = fieldAlias.indexOf(".");
        String alias = fieldAlias.substring(0, pos);
        String fieldName = fieldAlias.substring(pos + 1);
        for(int i = 0; i < this.tables.length; i++){
            // The search stops at the first table whose alias matches. If that table lacks the
            // field, the result is null even when a later table has it.
            if(this.tables[i].getAlias().equalsIgnoreCase(alias)){
                field = this.tables[i].getFieldByName(fieldName);
                break;
            }
        }
        return field;
    }
    public void setListResult(ListResult listResult)
    {
        this.listResult = listResult;
    }
    public void setListObjectPara(ListObjectPara listObjectPara)
    {
        this.listObjectPara = listObjectPara;
    }   
    public ListObjectPara getListObjectPara()
    {
        return this.listObjectPara;
    }
    public ListResult getListResult()
    {
        return this.listResult;
    }   
    /**
     * 设置文件上传响应对象
     * @param fileUpload FileUpLoad
     */
    public void setFileUpload(FileUpLoad fileUpload)
    {
        this.fileUpload = fileUpload;
    }    
    /**
     * 获取文件上传对象
     * @return FileUpLoad
     */
    public FileUpLoad getFileUpload()
    {
        return this.fileUpload;
    }
}
