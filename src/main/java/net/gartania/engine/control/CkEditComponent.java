/*
 * Renders a rich-text editor field on a template page, shows its stored value read-only, and
 * writes the posted value back to one database column. doInitAttribute reads the tag attributes
 * and, when relation is set, builds mapRelation. doView either emits a textarea that CKEditor
 * replaces or emits the stored content, depending on method and the caller's permission.
 * getContent finds the row by filling the table's system fields from the URL query string or the
 * template context, then reads the saveField column. doPost takes the "txt_<name>" parameter,
 * through upRequest when a multipart upload is present, and saves or deletes the row through
 * UserDataManager according to the template access method and the page_data list shared on the
 * request. The compile hooks share a components map with the rest of the page, so the editor
 * script include, the preview variable and filterUrl are each emitted only when their key is not
 * yet in that map.
 */
package net.gartania.engine.control;

import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Types;
import java.util.HashMap;
import java.util.Vector;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.gartania.engine.FieldDataTypeValue;
import net.gartania.engine.TableField;
import net.gartania.engine.TableObject;
import net.gartania.engine.Template;
import net.gartania.engine.common.BaseComponent;
import net.gartania.engine.common.I_Compile;
import net.gartania.engine.common.TemplateContext;
import net.gartania.engine.common.Tools;
import net.gartania.engine.manager.TemplateManager;
import net.gartania.engine.manager.UserDataManager;
import net.sylaria.common.I_DbConstant;
import net.sylaria.common.upload.FileUpLoad;
import net.sylaria.common.upload.UpRequest;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

public class CkEditComponent extends BaseComponent implements I_Compile
{
    /**
     * When set and method is "0", getCompileTopHtml emits it as the page-level JavaScript variable
     * __ckeditorPreview.
     */
    private String previewPage = null;
    /**
     * Goes both into the textarea CSS and into the CKEditor config; "px" is appended in CSS only
     * for integer values, so "100%" stays as is and "600" becomes "600px".
     */
    private String width = "100%";//宽
    /**
     * Must parse as an integer, because getMethodEdit adds 100 to it for the textarea height;
     * "300" gives a 400px textarea and an editor height of '300'.
     */
    private String height = "300";//高
    /**
     * Qualified storage column such as "t1.content": the whole string is the SELECT list in
     * getContent, and the part after the first dot names the field looked up in doPost.
     */
    private String saveField = null;
    /**
     * When set and method is "0", getCompileTopHtml emits set_<name>_ImgUrl and getValidJavaScript
     * calls it before submit.
     */
    private String formField = null;  //表单中用于保存图片Url的文本框name
    /**
     * "0" selects the editor view and enables saving; "1" makes doPost return at once; any value
     * other than "0" makes doView show read-only content.
     */
    private String method = null;
    /**
     * Semicolon-separated pairs of the form "left=right"; when non-blank it replaces
     * full-alias-name matching in setSysFieldValue, getSysValueFromQueryString and
     * getSqlFieldsList.
     */
    private String relation = null;
    /**
     * "1" turns on both the server-side empty check in validContent and the client-side check in
     * getValidJavaScript.
     */
    private String valid = "0";
    
    /**
     * The managers are obtained through getInstance, and setConnection is called on them before
     * each use, so every call runs on this component's conn.
     */
    private TemplateManager tm = TemplateManager.getInstance();
    private UserDataManager udm = UserDataManager.getInstance();
    
    /**
     * Keyed by the lower-cased right side of each relation pair, holding the left side; it stays
     * null when relation is blank, and setRelationFieldValue checks for that.
     */
    private HashMap mapRelation = null;
    /**
     * Set by doPost from fileUpload; while non-null, getRequestValue reads parameters from it
     * instead of from the servlet request.
     */
    private UpRequest upRequest = null;

    /**
     * Blank width, height and valid attributes keep the field defaults; saveRelation is called
     * only after relation has been read, because it splits that string.
     */
    protected void doInitAttribute(String attrs) throws Exception
    {
        String _width = null;
        String _height = null;
        String _valid = null;
        
        previewPage = getAttribute("previewPage");
        _width = getAttribute("width");
        _height = getAttribute("height");
        _valid = getAttribute("valid");

        if (!StringTools.isBlankStr(_width))
        {
            width = _width;
        }
        
        if (!StringTools.isBlankStr(_height))
        {
            height = _height;
        }
        
        saveField = getAttribute("saveField");
        formField = getAttribute("formField");
        method = getAttribute("method");
        relation = getAttribute("relation");
        
        if (!StringTools.isBlankStr(_valid))
        {
            valid = _valid;
        }

        if (!StringTools.isBlankStr(relation))
        {
            saveRelation();
        }
    }
    
    /**
     * Same as the four-argument form with mixed-edit handling off, so no action_<table>_user
     * parameter is read.
     */
    private boolean setSysFieldValue(HttpServletRequest request,
                                     TableObject table,
                                     Vector sysFields) throws Exception
    {
        return setSysFieldValue(request, table, sysFields, false);
    }

    /**
     * Copies values from the posted system fields in sysFields into this table's system fields,
     * and returns true when any entry in sysFields has the same table alias as table.
     */
    private boolean setSysFieldValue(HttpServletRequest request,
                                     TableObject table,
                                     Vector sysFields,
                                     boolean isMixedEdit) throws Exception
    {
        boolean isExistSameTable = false;
        
        // An empty list sets nothing and returns false, so callers treat the table as unrelated to
        // page_data.
        if (sysFields.size() == 0)
        {
            return isExistSameTable;
        }

        TableField field = null;

        for (int i = 0; i < sysFields.size(); i ++)
        {
            field = (TableField)sysFields.get(i);

            for (int j = 0; j < table.sysLength(); j ++)
            {
                // With a relation, a match is a plain substring search for
                // "thisAlias.sysField=otherAlias.field" in the relation text; for table alias t1,
                // system field id and posted field t2.pid, it looks for "t1.id=t2.pid".
                if (!StringTools.isBlankStr(relation))
                {
                    //物理表名或别名
                    if (relation.indexOf(table.getAlias() + "." + table.getSysField(j).getFieldName() + "=" + field.getTableObject().getAlias() +
                                         "." + field.getFieldName()) != -1)
                    {
                        table.getSysField(j).setFieldValue(field.getFieldValue());
                    }
                }
                else
                {
                    if (table.getSysField(j).getFullAliasName().equals(field.getFullAliasName()))
                    {
                        table.getSysField(j).setFieldValue(field.getFieldValue());
                    }
                }
            }

            // Only the first same-alias entry sets the flag, so the mixed-edit action type is read
            // at most once per call.
            if (!isExistSameTable &&
                table.getAlias().equals(field.getTableObject().getAlias()))
            {
                isExistSameTable = true;
                
                if (isMixedEdit)
                {
                    // Integer.parseInt throws NumberFormatException when action_<tableName>_user
                    // is missing or not a number.
                    int _actionType = Integer.parseInt(getRequestValue(request, "action_" + table.getTableName() + "_user"), 10);
                    
                    // Posted 0 and 1 both give action type 1 and 2 gives 2; any other number
                    // leaves the table's action type unchanged.
                    switch (_actionType)
                    {
                    case 0://其他类型
                    case 1:
                        table.setActionType(1);
                        break;
                    case 2:
                        table.setActionType(2);
                        break;
                    }
                }
            }
        }

        return isExistSameTable;
    }

    /**
     * 从运行期上下文中获取系统字段值
     * @return 设置了系统字段值的表对象
     * @throws Exception
     */
    private TableObject getSysValueFromContext() throws Exception
    {
        // Each system field of the saveField table is looked up in the template context under its
        // getFullNameBy_ name; if even one is absent, the whole call fails.
        TemplateContext _context = templatePara.getContext();
        
        if (_context == null)
        {
            throw new Exception("\u4e0d\u80fd\u83b7\u53d6\u6a21\u677f\u73af\u5883\u4e0a\u4e0b\u6587");
        }

        TableField field = null;
        TableObject[] tables = null;

        tm.setConnection(conn);
        // Only the first table built from saveField is used here and in every other caller.
        tables = tm.makeSimpleTableObject(saveField);

        for (int y = 0; y < tables[0].sysLength(); y ++)
        {
            field = tables[0].getSysField(y);

            FieldDataTypeValue value = (FieldDataTypeValue)_context.get(field.getFullNameBy_());//从上下文获取值

            if (value != null)
            {
                field.setFieldValue(String.valueOf(value.getValue()));
            }
            else
            {
                throw new Exception("\u672a\u80fd\u83b7\u53d6\u7cfb\u7edf\u5b57\u6bb5\u503c");
            }
        }

        return tables[0];
    }

    /**
     * 从URL请求参数中获取系统字段值，未取到时按取数规则查询
     * @return 设置了系统字段值的表对象
     * @throws Exception
     */
    private TableObject getSysValueFromQueryString(HttpServletRequest request) throws Exception
    {
        // Fills the system fields from the "@@"-separated query string; if nothing is matched, it
        // falls back to running the template's data retrieval rule.
        String queryString = templatePara.getQueryString();
        String[] attr = null;
        TableObject[] tables = null;
        TableField field = null;
        boolean isSetValue = false;

        tm.setConnection(conn);
        tables = tm.makeSimpleTableObject(saveField);

        if (StringTools.isBlankStr(queryString))
        {
            throw new Exception("\u9519\u8bef\u7684URL\u8bf7\u6c42");
        }
        
        // A table without system fields cannot identify a row, so the call stops before parsing.
        if (tables[0].sysLength() == 0)
        {
            throw new Exception("[" + tables[0].getBusinessName() + "+,\u522b\u540d" + tables[0].getAlias() + "]" + "\u672a\u5b9a\u4e49\u7cfb\u7edf\u5b57\u6bb5");
        }

        // A query string such as "t1.id=5@@t1.code='A1'" splits into the two pairs "t1.id=5" and
        // "t1.code='A1'".
        attr = queryString.split("@@");

        for (int x = 0; x < attr.length; x ++)
        {
            if (StringTools.isBlankStr(relation))
            {
                for (int y = 0; y < tables[0].sysLength(); y ++)
                {
                    field = tables[0].getSysField(y);
                    // Case-insensitive prefix test on "alias.field=", so "T1.ID=5" matches system
                    // field t1.id.
                    if (attr[x].toLowerCase().startsWith(field.getFullAliasName().toLowerCase() + "="))
                    {
                        // For char fields, one character after "=" and the last character are
                        // dropped: "t1.code='A1'" yields A1, while numeric "t1.id=5" yields 5.
                        if (field.getFieldType() == I_DbConstant.TYPE_CHAR)
                        {
                            field.setFieldValue(attr[x].substring(attr[x].indexOf("=")+2, attr[x].length() - 1));
                        }
                        else
                        {
                            field.setFieldValue(attr[x].substring(attr[x].indexOf("=")+1));
                        }

                        if (!isSetValue)
                        {
                            isSetValue = true;
                        }
                    }
                }
            }
            else
            {
                // The boolean result is discarded, so isSetValue stays false on this path and the
                // retrieval-rule fallback below runs whenever that rule is non-blank.
                setRelationFieldValue(attr[x], tables[0]);
            }
        }//~for (int x = 0; x < attr.length; x ++)

        // The select list of the rule is swapped out: everything from the first " from " onward is
        // kept, and the system-field list from getSqlFieldsList is put in front; the rule must
        // contain lower-case " from " with spaces, or substring(-1) throws.
        if (!isSetValue)
        {
            int pos = -1;
            String sql = templatePara.getDataRetrRule();
            HashMap sysValues = null;
            
            if (!StringTools.isBlankStr(sql))
            {
                pos = sql.indexOf(" from ");
                sql = "select " + getSqlFieldsList(tables[0]) + sql.substring(pos);

                udm.setConnection(conn);
                // The result is read with lower-cased getFullNameBy_ keys, the same names the
                // select list uses as column aliases.
                sysValues = udm.getSelValues(sql, queryString);//获取取数字段值
                
                //设置数据
                for (int j = 0; j < tables[0].sysLength(); j ++)
                {
                    field = tables[0].getSysField(j);
                    
                    // A system field that has no returned value keeps whatever value it already
                    // had.
                    if (sysValues.get(field.getFullNameBy_().toLowerCase()) != null)
                    {
                        field.setFieldValue((String)sysValues.get(field.getFullNameBy_().toLowerCase()));
                    }
                }
            }
        }
        
        return tables[0];
    }
    
    /**
	 * 保存字段关系（表单字段=物理字段名/别名）
	 * 例如：tb1,field1=t1.f1
	 */
	private void saveRelation()
	{
		// For "t1.id=t2.pid;t1.no=t2.no" the map holds "t2.pid"→"t1.id" and "t2.no"→"t1.no"; a
		// pair without "=" is skipped, and a repeated right side keeps its last left side.
		String[] arrList = relation.split(";");//分离出字段关系
		int pos = 0;
		
		mapRelation = new HashMap();
		
		for (int i = 0; i < arrList.length; i ++)
		{
			pos = arrList[i].indexOf("=");//表单字段=系统字段
			
			if (pos != -1)
			{
				mapRelation.put(arrList[i].substring(pos + 1).toLowerCase(), arrList[i].substring(0, pos));//将关系保存
			}
		}
	}

	/**
	 * 表单字段间关系“=”参照设置系统字段值
	 * @param expression 向后参照的部件ID字段=当前部件对应字段
	 * @param table 本部件定义的字段
	 * @return 是否设置了字段值
	 * @throws Exception 
	 */
	private boolean setRelationFieldValue(String expression, TableObject table) throws Exception
	{
		String fName = null; //物理字段的名或别名，例如：tb1,f1=@fName
		// The expression must contain "=", otherwise substring(0, -1) throws.
		int pos = expression.indexOf("=");//表单=字段关系进行替换
		String _fullFieldName = expression.substring(0, pos);
		boolean isSetValue = false;
		TableField field = null;
		
		if (mapRelation != null)
		{
			// The name before "=" in the query string is looked up as a relation right side; the
			// field name is the part of the left side after its first dot, so with "t1.id=t2.pid"
			// the pair "t2.pid=7" sets field id to 7.
			fName = (String)mapRelation.get(_fullFieldName.toLowerCase());
			if (fName != null)
			{
				fName = fName.substring(fName.indexOf(".") + 1);//要获得值的字段名
			}
		}
		
		// Nothing is set when there is no relation entry or this table has no such field, and the
		// method then returns false.
		if (fName != null && (field = table.getFieldByName(fName)) != null)
		{
			if (field.getFieldType() == I_DbConstant.TYPE_CHAR)
			{                                          
				// Char values lose the character after "=" and the last character, as in
				// getSysValueFromQueryString.
				field.setFieldValue(expression.substring(pos+2, expression.length() - 1));
			}
			else
			{                                          
				field.setFieldValue(expression.substring(pos+1));
			}
			
			isSetValue = true;
		}
						
		return isSetValue;
	}

	/**
	 * Builds the select list for the retrieval-rule fallback, with one item per relation pair or,
	 * without a relation, one per system field.
	 */
	private String getSqlFieldsList(TableObject table)
	{
		String[] arrList = null;//分离出字段关系
		StringBuffer sqlFields = new StringBuffer();
		int pos = 0;

		if (!StringTools.isBlankStr(relation))
		{
			arrList = relation.split(";");//分离出字段关系

			for (int i = 0; i < arrList.length; i ++)
			{
				if (sqlFields.length() > 0)
				{
					sqlFields.append(",");
				}

				pos = arrList[i].indexOf("=");//表单字段=系统字段

				if (pos != -1)
				{
					sqlFields.append(arrList[i].substring(pos+1)).append(" as ").append(arrList[i].substring(pos).replaceFirst(".", "_"));
				}
			}
		}
		else
		{
			// Each system field becomes "fullAliasName as fullNameBy_", joined by commas, and
			// these aliases are the keys read back in getSysValueFromQueryString.
			for (int i = 0; i < table.sysLength(); i ++)
			{
				if (i > 0)
				{
					sqlFields.append(",");
				}
				sqlFields.append(table.getSysField(i).getFullAliasName()).append(" as ").append(table.getSysField(i).getFullNameBy_());
			}
		}

		return sqlFields.toString();
	}
    
    /**
     * Parameters come from upRequest once doPost has set it, otherwise from the servlet request.
     */
    public String getRequestValue(HttpServletRequest request, String fieldName)
    {
        if (upRequest != null)
        {
            return upRequest.getParameter(fieldName);
        }
        else
        {
            return request.getParameter(fieldName);
        }
    }

    /**
     * Throws on a blank value when valid is "1" and otherwise returns true, so it never returns
     * false.
     */
    private boolean validContent(HttpServletRequest request, String fieldName) throws Exception
    {
        if (valid.equals("1"))
        {
            if (StringTools.isBlankStr(getRequestValue(request, fieldName)))
            {
                throw new Exception(this.cnName + "\u8f93\u5165\u4e0d\u80fd\u4e3a\u7a7a");
            }
        }
        
        return true;
    }

    public void doPost(ServletContext application,
                       HttpServletRequest request, 
                       HttpServletResponse response) throws Exception
    {
    	// fileUpload is inherited, and upRequest is replaced only when it is non-null.
    	FileUpLoad upload = fileUpload;
    	
    	if (upload != null)
    	{
    		upRequest = upload.getRequest();
    	}
    	
        Vector sysFields = (Vector)request.getAttribute("page_data");
        TableObject[] tables = null;
        // Parsed before the permission check, so a missing or non-numeric action_Type throws even
        // when this component would then return without saving.
        int action_Type = Integer.parseInt(getRequestValue(request, "action_Type"), 10);
        int right = getPermitAccess(request);

        // Saving needs a method other than "1" and a right of -1 or one with bit 2 set; right 3
        // goes on, while right 1 returns.
        if (method.equals("1") || !(right == -1 || (right & 2) == 2))
        {
            return;
        }
        
        // Validation runs before any table is built, so a rejected blank value touches nothing in
        // the database.
        validContent(request, "txt_" + this.name);

        tm.setConnection(conn);
        tables = tm.makeSimpleTableObject(saveField);

        // An empty field list means saveField named nothing usable, and the else branch at the end
        // throws.
        if (tables[0].length() > 0)
        {
            if (sysFields == null)
            {
                sysFields = new Vector();
            }
            
            // With saveField "t1.content" this looks up field "content".
            TableField field = tables[0].getFieldByName(saveField.substring(saveField.indexOf(".") + 1));

            if (field == null)
            {
                throw new Exception("\u5b9a\u4e49\u9519\u8bef\uff0c\u6307\u5b9a\u7684\u5b58\u50a8\u5b57\u6bb5\u4e0d\u5b58\u5728");
            }

            // BLOB columns store the text as bytes in the request's character encoding; every
            // other type stores the string.
            if (field.getFieldType() == I_DbConstant.TYPE_BLOB)
            {                 
                field.setFieldValue(getRequestValue(request, "txt_" + this.name).getBytes(request.getCharacterEncoding()));
            }
            else
            {                  
                field.setFieldValue(getRequestValue(request, "txt_" + this.name));
            }
            
            udm.setConnection(conn);

            // On an 'e' template, the posted action_Type decides the action: 2 deletes and
            // anything else saves.
            if (templatePara.getTemplate().getAccessMethod() == 'e')
            {
                tables[0].setActionType(action_Type);

                if (action_Type == 2)
                {
                    // When page_data already holds a field of this table alias, this component
                    // returns without deleting.
                    if (setSysFieldValue(request, tables[0], sysFields))
                    {
                        return;
                    }
                    
                    udm.deleteUserData(tables, sysFields);
                    
                    if (sysFields.size() > 0)
                    {
                        // Writing the list back to the page_data attribute passes it on to later
                        // reads of that attribute in the same request.
                        request.setAttribute("page_data", sysFields);
                    }
                }
                else
                {
                    // A same-table match forces action type 1 whatever action_Type was posted.
                    if (setSysFieldValue(request, tables[0], sysFields))
                    {
                        tables[0].setActionType(1);
                    }
                    udm.saveUserData(tables, null, sysFields);
                    
                    if (sysFields.size() > 0)
                    {
                        request.setAttribute("page_data", sysFields);
                    }
                }
            }
            else if (templatePara.getTemplate().getAccessMethod() == 'm')
            {
                // On an 'm' template the storage table must appear in page_data, and the action
                // type comes from action_<table>_user through setSysFieldValue.
                if (!setSysFieldValue(request, tables[0], sysFields, true))
                {
                    throw new Exception("\u5b9a\u4e49\u9519\u8bef\uff0c\u5b58\u50a8\u5b57\u6bb5\u5bf9\u5e94\u7684\u6570\u636e\u5e93\u8868\u5fc5\u987b\u4e3a\u6df7\u7f16\u6a21\u677f\u5b9a\u4e49\u7684\u6570\u636e\u5e93\u8868");
                }

                // Type 1 saves and type 2 deletes; any other type does nothing.
                if (tables[0].getActionType() == 1)
                {
                    udm.saveUserData(tables, null, sysFields);
                }
                else if (tables[0].getActionType() == 2)
                {
                    udm.deleteUserData(tables, sysFields);
                }
            }
        }
        else
        {
            throw new Exception("\u5b9a\u4e49\u9519\u8bef\uff0c\u6307\u5b9a\u7684\u5b58\u50a8\u5b57\u6bb5\u4e0d\u5b58\u5728");
        }//~if (tables[0].length() > 0)
    }

    public String doView(ServletContext application,
                         HttpServletRequest request, 
                         HttpServletResponse response) throws Exception
    {
        int right = getPermitAccess(request);

        // In edit mode the editor is returned only for right -1 or a right with bit 2 set, and
        // read-only content only for right 0; every other case, such as right 2 with method "1",
        // yields "".
        if (method.equals("0"))
        {
            if (right == -1 || (right & 2) == 2)
            {
                return getMethodEdit(application, request);
            }
        }
        else
        {
            if (right == 0)
            {
                return "<table cellpadding=\"0\" cellspacing=\"0\">" +
                       "<tr><td>" + getContent(application, request) + "</td></tr>" +
                       "</table>";//必须加cellpadding="0" cellspacing="0"
            }
        }

        return "";
    }

    private String getContent(ServletContext application, HttpServletRequest request) throws Exception
    {
        TableObject table = null;
        
        // A non-blank query string takes priority, and the template context is used only when the
        // query string is blank.
        if (!StringTools.isBlankStr(templatePara.getQueryString()))
        {
            table = getSysValueFromQueryString(request);
        }
        else
        {
            table = getSysValueFromContext();
        }

        StringBuffer sqlBuf = new StringBuffer();
        Vector params = new Vector();//字符型字段的参数值
        sqlBuf.append("select ");
        // With saveField "t1.content", table news with alias t1, numeric id "5" and char code, the
        // statement is "select t1.content from news t1 where id=5 and code=?".
        sqlBuf.append(saveField).append(" from ").append(table.getTableName()).append(" " + table.getAlias());
        
        if (table.sysLength() > 0)
        {
            sqlBuf.append(" where ");
        }
        
        for (int i = 0; i < table.sysLength(); i ++)
        {
            TableField field = table.getSysField(i);

            if (i > 0)
            {
                sqlBuf.append(" and ");
            }
            
            // Every system value, char or not, goes through Tools.checkKeyword before it is used
            // in the statement.
            Tools.checkKeyword(field.getFieldValue().toLowerCase());
            // Non-char values are written into the SQL text, while char values become "?"
            // parameters bound in order below.
            if (field.getFieldType() != I_DbConstant.TYPE_CHAR)
            {
                sqlBuf.append(field.getFieldName()).append("=").append(field.getFieldValue());
            }
            else
            {                 
                sqlBuf.append(field.getFieldName()).append("=?");
                params.add(field.getFieldValue());
            }
        }
        
        if (sqlBuf.length() > 0)
        {
            PreparedStatement smt = conn.prepareStatement(sqlBuf.toString());
            ResultSet rs = null;
            try
            {
                for (int i = 0; i < params.size(); i ++)
                {
                    smt.setString(i + 1, (String)params.get(i));
                }

                rs = smt.executeQuery();

                // Only the first column of the first row is returned, and an empty result gives
                // "".
                if (rs.next())
                {
                    return getValue(1, rs);
                }
            
                return "";
            }
            finally
            {
                // The finally block closes the result set and the statement even when getValue
                // throws.
                if (rs != null) rs.close();
                smt.close();
            }
        }
        
        return "";
    }

    private String getValue(int index, ResultSet rs) throws Exception
    {
        ResultSetMetaData rsd = rs.getMetaData();
        int type = rsd.getColumnType(index);

        // The column's JDBC type selects the reader; only char and LOB columns are accepted, and
        // any other type throws.
        switch (type)
        {
        case Types.LONGVARCHAR:
        case Types.VARCHAR:
            case Types.CHAR:// 字符型
                return rs.getString(index);
            case Types.CLOB:// CLOB型
                Clob clob = rs.getClob(index);
                if (clob != null)
                {
                    return net.sylaria.util.Tools.readFromClob(clob);
                }
                else
                {
                    return "";
                }
            case Types.BLOB:
                Blob blob = rs.getBlob(index);
                if (blob != null)
                {
                    // A BLOB is decoded with the template's "encoding" variable when that is
                    // defined, otherwise with the helper's one-argument form.
                    String encoding = templatePara.getTemplate().getVariable("encoding");

                    if (encoding != null)
                    {
                        return net.sylaria.util.Tools.readFromBlob(blob, encoding);
                    }
                    else
                    {
                        return net.sylaria.util.Tools.readFromBlob(blob);
                    }
                }
                else
                {
                    return "";
                }
            default:
                throw new Exception("\u5b9a\u4e49\u5b58\u50a8\u5b57\u6bb5\u7c7b\u578b\u5fc5\u987b\u4e3a\u5b57\u7b26\u7c7b\u578b\u6216LOB\u7c7b\u578b");
        }
    }

    private String getMethodEdit(ServletContext application, HttpServletRequest request) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        String _htmlElement = "txt_" + name;
        Template template = templatePara.getTemplate();

        // The textarea is named "txt_<name>", the parameter doPost reads, and its height is the
        // editor height plus 100px.
        sb.append("<textarea id=\"").append(_htmlElement).append("\" name=\"").append(_htmlElement).append("\" style=\"").
           append("width:").append(width).append(StringTools.isInteger(width) ? "px" : "").append(";").
           append("height:").append(Integer.parseInt(height) + 100).append("px\">");
        
        // Stored content is preloaded only when the edit type is 1 or the template is mixed-edit,
        // and it is escaped with toHtmlElementValue first.
        if (templatePara.getEditType() == 1 || template.getAccessMethod() == 'm')
        {
            sb.append(StringTools.toHtmlElementValue(getContent(application, request)));
        }
        
        sb.append("</textarea>");
        sb.append("<script>");
        
        // CKEDITOR.replace swaps the textarea for the editor with the configured width and height,
        // so ckeditor.js must already be loaded, which getCompileTopHtml arranges.
        sb.append("CKEDITOR.replace(\"").
           append(_htmlElement).
           append("\", {width:'").
           append(width).
           append("',height:'").
           append(height).append("'});");
        
        sb.append("</script>");

        return sb.toString();
    }
    
    public String getValidJavaScript(HashMap components) throws Exception
    {
        StringBuffer sb = new StringBuffer();

        if (valid.equals("1"))
        {
            // Reads the editor's HTML for a client-side empty check, returning false and focusing
            // the editor when it is empty.
            sb.append("    var html_").append(name).append(" = CKEDITOR.instances.txt_").append(name).append(".getData();\r\n");
            // Removes "<br />" tags together with any CR and LF that follow, so an editor holding
            // only "<br />\r\n" counts as empty.
            sb.append("    html_").append(name).append(" = html_").append(name).append(".replace(/(<br\\s\\/>)(\\r)*(\\n)*/gi, \"\");\r\n");
            sb.append("    if(html_").append(name).append(" == \"\")").
               append("{alert(\"").
               append(this.cnName).
               append("\u8f93\u5165\u4e0d\u80fd\u4e3a\u7a7a\");").
               append("CKEDITOR.instances.txt_").append(name).append(".focus();return false;}\r\n");
        }
        // These are the same conditions under which getCompileTopHtml defines set_<name>_ImgUrl,
        // so the call has a target.
        if (!StringTools.isBlankStr(formField) && method.equals("0"))//提交前调用set_<name>_ImgUrl保存图片Url
        {
            if (sb.length() > 0)
            {
                sb.append("\r\n");
            }
            sb.append("    set_").append(name).append("_ImgUrl();");
        }
        return sb.toString();
    }

    private int formEncodingType = 0;

    public int getFormEncodingType()
    {
        return formEncodingType;
    }

    public void setFormEncodingType(int formEncodingType)
    {
        this.formEncodingType = formEncodingType;
    }

    public String getCompileTopHtml(HashMap components) throws Exception
    {
    	// Only edit mode emits scripts; in every other mode the result is "".
    	if (method.equals("0"))
    	{
	        StringBuffer sb = new StringBuffer();
	        
	        // The "ckeditor_preview" key in the shared map makes the preview variable appear once,
	        // even with several editors on one page.
	        if (!StringTools.isBlankStr(previewPage) && !components.containsKey("ckeditor_preview"))
	        {
	            components.put("ckeditor_preview", "ckeditor_preview");
	        	sb.append("\r\nvar ").append("__ckeditorPreview=\"");
	
	            // Absolute paths get the JSP expression <%=contextPath%> in front when data
	            // binding is off.
	            if (!Configuration.getInstance().isDataBind() && previewPage.startsWith("/"))
	            {
	                sb.append("<%=contextPath%>");
	            }
	
	            sb.append(StringTools.toJavaScript(previewPage)).append("\";");
	        }
	        if (!StringTools.isBlankStr(formField))
	        {
	        	// filterUrl is shared by all editors on the page and is defined only by the first
	        	// one that needs it.
	        	if (components.get("filterUrl") == null)
	        	{
		            sb.append("\r\nfunction filterUrl(url)\r\n");
		            sb.append("{\r\n");
		            sb.append("    var _s = new String(location.host);\r\n");
		            sb.append("    var pos = 0;\r\n");
		            sb.append("\r\n");
		            sb.append("    if((pos=url.indexOf(_s)) != -1)\r\n");
		            sb.append("    {\r\n");
		            sb.append("        return url.substring(pos + _s.length)\r\n");
		            sb.append("    }\r\n");
		            sb.append("    else\r\n");
		            sb.append("    {\r\n");
		            sb.append("        return url;\r\n");
		            sb.append("    }\r\n");
		            sb.append("}\r\n");
		            components.put("filterUrl", "filterUrl");
	        	}

	            sb.append("\r\n");
	            sb.append("function set_").append(name).append("_ImgUrl()\r\n");
	            sb.append("{\r\n");
	            // Targets the input formField in the form frm_Edit_<tempId>, where tempId is read
	            // from the shared components map, and clears it so a document without images
	            // leaves it empty.
	            sb.append("    document.frm_Edit_").append(components.get("tempId")).append(".").append(formField).append(".value = \"\";\r\n");
	            
	            sb.append("    \r\n");
	            sb.append("    var parser = new CKEDITOR.htmlParser(CKEDITOR.instances.txt_").append(name).append(".getData());\r\n");
	            sb.append("    parser.onTagOpen = function(tagName, attributes, selfClosing )\r\n");
	            sb.append("    {\r\n");
                // Images whose src contains "smiley" are skipped, and each remaining img
                // overwrites the value, so the last one wins.
                sb.append("       if(tagName == \"img\" && attributes[\"src\"].indexOf(\"smiley\")==-1)");
	            sb.append(" document.frm_Edit_").append(components.get("tempId")).append(".").append(formField).append(".value = filterUrl(attributes[\"src\"]);\r\n");
	            sb.append("    };\r\n");
	            sb.append("    parser.parse(CKEDITOR.instances.txt_").append(name).append(".getData());\r\n");
	           
	            sb.append("}");
	        }
	        if (sb.length() > 0)
	        {
	            // The inline script is wrapped before the include is inserted, so the ckeditor.js
	            // tag ends up ahead of it.
	            sb.insert(0, "<script language=\"javascript\">").append("\r\n</script>");
	        }

	        // The include is added for the first editor even when it has no inline script.
	        if (!components.containsKey("ckeditor_js"))
	        {
	            sb.insert(0, "<script type=\"text/javascript\" src=\"ckeditor/ckeditor.js\"></script>\r\n");
	            components.put("ckeditor_js", "ckeditor_js");
	        }
        
        	return sb.toString();
    	}
    	
    	return "";
    }

    public FileUpLoad getFileUpload()
    {
        return fileUpload;
    }
    
    public String getFormElements(HashMap components) throws Exception
    {
        return "";
    }

    public String getCompileTailHtml(HashMap components) throws Exception
    {
        StringBuffer sb = new StringBuffer();
        // Once the editor instance is ready, its element "cke_path_txt_<name>" is hidden.
        sb.append("\r\n<script>CKEDITOR.instances[\"txt_").append(name)
        .append("\"].on(\"instanceReady\", function (){")
        .append("document.getElementById(\"cke_path_txt_").append(name).append("\").style.display='none';")
        .append("});</script>");

        return sb.toString();
    }
    
    /**
     * Returns null, so there is no compile-time alert message.
     */
    public String getCompileAlertMessage()
    {
        return null;
    }
}
