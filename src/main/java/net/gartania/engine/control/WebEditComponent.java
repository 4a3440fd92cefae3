/*
 * Provides a rich-text editor component for the template engine. It stores its text in one
 * database field named by saveField, and either renders an FCKeditor or shows the stored value
 * read-only. doInitAttribute reads the tag attributes and, when relation is given, builds
 * mapRelation. doView picks edit or display mode. getContent finds the record through the system
 * field values, taken from the query string or from the template context, and returns its first
 * column. doPost writes or deletes that field according to the action type and the template access
 * method. The getCompile and getValid methods emit the page JavaScript that the editor frame
 * relies on. doPost sets upRequest, which getRequestValue then reads in place of the plain
 * request.
 */
package net.gartania.engine.control;

import com.fredck.FCKeditor.FCKeditor;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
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

/**
 * Both a runtime component (doView, doPost) and an I_Compile contributor of page script, keyed
 * everywhere by the element name "txt_" plus this.name.
 */
public class WebEditComponent 
			extends BaseComponent implements I_Compile
{
	//编辑样式表路径
	private String editCssStyle = null;
	/**
	 * Emitted as the JavaScript variable previewPage_txt_<name> by getCompileTopHtml.
	 */
	private String previewPage = null;
	/**
	 * Stays -1, meaning no padding variable, unless blankNum is given; then it holds blankNum + 1,
	 * so blankNum 2 gives 3.
	 */
	private int    paraghBlankNum = -1;
	private String width = "300";
	private String height = "300";
	/**
	 * Written as "alias.field"; the part after the first dot is looked up as the field name, so
	 * "a.body" stores into field body.
	 */
	private String saveField = null;
	private String formField = null;
	/**
	 * "0" selects edit mode and "1" selects read-only display; doPost never saves when it is "1".
	 */
	private String method = null;
	/**
	 * Semicolon-separated "left=right" pairs; the left side names a field of this table and the
	 * right side names the matching field elsewhere, e.g. "a.id=b.pid".
	 */
	private String relation = null;
	/**
	 * "1" makes empty content an error, both on the server in validContent and in the browser
	 * script.
	 */
	private String valid = "0";
	private TemplateManager tm = TemplateManager.getInstance();
	private UserDataManager udm = UserDataManager.getInstance();
	/**
	 * Maps each lowercased right-hand side of relation to its left-hand side; it stays null when
	 * relation is blank.
	 */
	private HashMap mapRelation =null;
	/**
	 * Holds the multipart request when a file upload is present, so that form fields are read from
	 * it.
	 */
	private UpRequest upRequest = null;
	
	protected void doInitAttribute(String attrs)
			throws Exception 
	{
		this.editCssStyle = this.getAttribute("editCssStyle");
		this.previewPage =  this.getAttribute("previewPage");
		String _blNum = this.getAttribute("blankNum");
		String _width = this.getAttribute("width");
		String _height = this.getAttribute("height");
		String _valid = this.getAttribute("valid");
		if(!StringTools.isBlankStr(_blNum))
			this.paraghBlankNum = Integer.parseInt(_blNum) + 1;
		if(!StringTools.isBlankStr(_width)) this.width = _width;
		if(!StringTools.isBlankStr(_height)) this.height = _height;
		this.saveField = getAttribute("saveField");
		this.formField = this.getAttribute("formField");
		this.method =  this.getAttribute("method");
		this.relation = this.getAttribute("relation");
		if(!StringTools.isBlankStr(_valid)) this.valid = _valid;
		// Must run after relation is assigned, because saveRelation splits this.relation.
		if(!StringTools.isBlankStr(this.relation))
			this.saveRelation();
	}
	
	private boolean setSysFieldValue(HttpServletRequest request, 
		   TableObject table, Vector sysFields) throws Exception 
	{   
		// Same as the four-argument form with isMixedEdit false, so the action type is never
		// touched.
		return this.setSysFieldValue(request, table, sysFields, false);
	}
	
	/**
	 * Copies values from the page's system fields (page_data) into the table's system fields and
	 * reports whether any page field belongs to the same table alias. With a relation, a pair
	 * matches when the relation text contains "tableAlias.sysField=fieldAlias.field". Without one,
	 * the full alias names must be equal.
	 */
	private boolean setSysFieldValue(HttpServletRequest request, 
		   TableObject table, Vector sysFields, boolean isMixedEdit) 
	   				throws Exception 
	{
		int i=0, j=0;
		TableField field;
		boolean isExistSameTable = false;
		// With no page fields nothing can match, so the result is false.
		if(sysFields.size() == 0)  return isExistSameTable;
		for(i=0; i<sysFields.size(); i++)
		{
			field = (TableField)sysFields.get(i); 
			for(j=0; j<table.sysLength(); j++)
			{
				if(!StringTools.isBlankStr(this.relation))
				{
					// Substring match on the whole relation: table a, system field id and page
					// field b.pid build "a.id=b.pid", which is found in "a.id=b.pid;a.t=b.k".
					if(this.relation.indexOf(new StringBuffer().append(table.getAlias()).
							  append(".").append(table.getSysField(j).getFieldName()).
							  append("=").append(field.getTableObject().getAlias()).
							  append(".").append(field.getFieldName()).toString()) != -1)
					{
						table.getSysField(j).setFieldValue(field.getFieldValue());
					}
				}
				else
				{
					if(table.getSysField(j).getFullAliasName().equals(
							   			field.getFullAliasName()))
					{
						table.getSysField(j).setFieldValue(field.getFieldValue());
					}
				}
			}//end for			
			// Only the first same-alias field sets the flag, so the mixed-edit action parameter is
			// read at most once.
			if(!isExistSameTable && 
				table.getAlias().equals(field.getTableObject().getAlias()))
			{
				isExistSameTable = true;
				if(isMixedEdit)
				{  
					// Reads parameter action_<tableName>_user; a missing or non-numeric value
					// makes parseInt throw NumberFormatException.
					int _actionType =  Integer.parseInt(
							this.getRequestValue(request, 
								new StringBuffer().append("action_").append(
										table.getTableName()).append("_user").
										toString()), 10);
					// 0 and 1 both map to save (1) and 2 maps to delete; any other value leaves
					// the action type as it was.
					switch(_actionType)
					{
						case 0:
						case 1:
							table.setActionType(1);
							break;
						case 2:
							table.setActionType(2);
							break;	
					}
				}
			}//endif
		}//end for
		return isExistSameTable;
	}///////////////////endMethod
	
	/**
	 * Fills every system field of the saveField table from the template context, under the key
	 * getFullNameBy_; any missing value aborts with an exception.
	 */
	private TableObject getSysValueFromContext() throws Exception
	{
		TemplateContext _context = 
			this.templatePara.getContext();
		FieldDataTypeValue value;
		TableField field;
		
		if(_context == null)
			throw new Exception("不能获取模板环境上下文");
		TableObject[] tables = null;
		int y=0;
		this.tm.setConnection(this.conn);
		tables = this.tm.makeSimpleTableObject(this.saveField);
		for(y=0; y<tables[0].sysLength(); y++)
		{
			field = tables[0].getSysField(y);
			value = (FieldDataTypeValue)_context.get(field.getFullNameBy_());
			if(value == null)
				throw new Exception("未能获取系统字段值");
			// Context values are stored as their String.valueOf text, so numbers become decimal
			// strings.
			field.setFieldValue(String.valueOf(value.getValue()));
		}
		return tables[0];
	}
	
	/**
	 * Fills the saveField table's system fields from the query string, whose "@@"-separated pieces
	 * look like "name=value". If no piece matches, it falls back to running the template's data
	 * retrieval rule.
	 */
	private TableObject getSysValueFromQueryString(
			HttpServletRequest request) throws Exception
	{  
		String queryString =  this.templatePara.getQueryString();
		String[] attr = null;
		TableObject[] tables = null;   
		this.tm.setConnection(this.conn);
		tables = this.tm.makeSimpleTableObject(this.saveField);
		boolean isSetValue = false;
		
		if(StringTools.isBlankStr(queryString))
			throw new Exception("错误的URL请求");
		if(tables[0].sysLength() == 0)
			throw new Exception(new StringBuffer().append("[").
					                           append(tables[0].getBusinessName()).
					                           append("+,别名").
					                           append(tables[0].getAlias()).
					                           append("]未定义系统字段").toString());
		// E.g. "a.id=5@@a.code='x'" splits into "a.id=5" and "a.code='x'".
		attr = queryString.split("@@");
		for(int x=0; x<attr.length; x++)
		{
			if(StringTools.isBlankStr(this.relation))
			{
				for(int y=0; y<tables[0].sysLength(); y++)
				{
					TableField field = tables[0].getSysField(y);
					// Case-insensitive prefix test on "fullAliasName=", so "A.ID=5" matches field
					// a.id.
					if(attr[x].toLowerCase().startsWith(new StringBuffer().append(
							field.getFullAliasName().toLowerCase()).append("=").toString()))
					{
						if(field.getFieldType() == I_DbConstant.TYPE_CHAR)
						{
							// Character values drop one quote at each end: "a.code='x'" yields x.
							// Numeric values keep everything after "=", so "a.id=5" yields 5.
							field.setFieldValue(attr[x].substring(
									attr[x].indexOf("=") + 2, attr[x].length()-1));
						}
						else
							field.setFieldValue(attr[x].substring(attr[x].indexOf("=")+1));
						if(!isSetValue) isSetValue = true;
					}
				}
			}
			else if(setRelationFieldValue(attr[x], tables[0]))
				isSetValue = true;
		}
		
		if(!isSetValue)
		{
		 	//如果从URL中不能获取系统字段值，尝试从数据后台获取。 
			String sql=null;
			HashMap sysValues = null;
			int pos = -1;
			
			// Keeps the retrieval rule from " from " onward and swaps in the system field list,
			// e.g. "select * from t a where ..." becomes "select <list> from t a where ...".
			// Without a lowercase " from " pos is -1 and substring throws.
			sql = this.templatePara.getDataRetrRule();
			if(!StringTools.isBlankStr(sql))
			{
				pos = sql.indexOf(" from ");
				sql = new StringBuffer().append("select ").append(
						getSqlFieldsList(tables[0])).append(
						sql.substring(pos)).toString();
				this.udm.setConnection(this.conn);
				sysValues = this.udm.getSelValues(sql, queryString);
				for(int j=0; j<tables[0].sysLength(); j++)
				{
					TableField field = tables[0].getSysField(j);
					// Keys are lowercased getFullNameBy_ names; a field with no returned value
					// keeps whatever it had.
					if(sysValues.get(field.getFullNameBy_().toLowerCase()) != null)
						field.setFieldValue((String)
							sysValues.get(field.getFullNameBy_().toLowerCase()));
				}
			}//endif
		}//endif
		return tables[0];
	}////////////////endMethod
	
	/**
	 * E.g. "a.id=b.pid;a.t=b.k" becomes {"b.pid" -> "a.id", "b.k" -> "a.t"}. Pieces without "="
	 * are skipped, and a repeated right side keeps its last mapping.
	 */
	private void saveRelation()
	{
		String[] arrList = this.relation.split(";");
		int pos = 0;
		this.mapRelation = new HashMap();
		for(int i=0; i<arrList.length; i++)
		{
			pos = arrList[i].indexOf("=");
			if(pos != -1)
				this.mapRelation.put(arrList[i].substring(pos+1).toLowerCase(), 
						             arrList[i].substring(0, pos));
		}
	}
	
	/**
	 * Resolves one query piece through mapRelation to a field of table and sets it. E.g. "b.pid=7"
	 * maps to "a.id", which gives field id the value 7. Returns false when the name is unmapped or
	 * the field is absent.
	 */
	private boolean setRelationFieldValue(String expression, 
										  TableObject table)
		throws Exception
	{
		String fName = null;
		int pos = expression.indexOf("=");
		// A piece without "=" gives pos -1, and substring(0, -1) throws.
		String _fullFieldName = expression.substring(0, pos);
		boolean isSetValue = false;
		TableField field = null;

		if(this.mapRelation != null)
		{
			fName = (String)this.mapRelation.get(_fullFieldName.toLowerCase());
			if(fName != null)
				fName = fName.substring(fName.indexOf(".")+1);
		}
		
		if(fName != null && (field = table.getFieldByName(fName)) != null)
		{
			// The same quote stripping as in getSysValueFromQueryString: "b.name='k'" yields k.
			if(field.getFieldType() == I_DbConstant.TYPE_CHAR)
			{
				field.setFieldValue(expression.substring(
						pos + 2, expression.length()-1));
			}//endif
			else
				field.setFieldValue(expression.substring(pos + 1));
			isSetValue = true;
		}///////////////endif
		return isSetValue;
	}////endMethod
	
	/**
	 * Builds the select list used by the query-string fallback, aliased so that the results can be
	 * found by getFullNameBy_ keys. A relation pair "a.id=b.pid" gives "b.pid as a_id", since only
	 * the first dot becomes "_". Without a relation, each system field is selected by its full
	 * alias name.
	 */
	private String getSqlFieldsList(TableObject table)
	{
		String[] arrList = null;
		StringBuffer sqlFields = new StringBuffer();
		int pos = 0;
		
		if(!StringTools.isBlankStr(this.relation))
		{
			arrList = this.relation.split(";");
			
			for(int i=0; i<arrList.length; i++)
			{
				if(sqlFields.length() > 0) sqlFields.append(",");
				pos = arrList[i].indexOf("=");
				if(pos != -1)
				{
					sqlFields.append(arrList[i].substring(pos + 1)).append(
							" as ").append(arrList[i].substring(0, pos).replaceFirst(
									"\\.", "_"));
				}
			}//endfor
		}	
		else
		{
			for(int i=0; i<table.sysLength(); i++)
			{
				if(i > 0) sqlFields.append(",");
				sqlFields.append(table.getSysField(i).getFullAliasName()).
				          append(" as ").append(
				        		  table.getSysField(i).getFullNameBy_());
			}//////////////endfor
		}
		return sqlFields.toString();
	}
	
	/**
	 * Reads form values from the multipart request after doPost has set upRequest, and from the
	 * plain request otherwise.
	 */
	public String getRequestValue(HttpServletRequest request, 
			String fieldName)
	{
		if(this.upRequest != null)
			return this.upRequest.getParameter(fieldName);
		else
			return request.getParameter(fieldName);
	}////////////////endMethod
	
	private boolean validContent(HttpServletRequest request, 
		String fieldName) throws Exception
	{
		// Throws a message naming the component's cnName when valid is "1" and the field is blank;
		// otherwise it always returns true.
		if(this.valid.equals("1") && StringTools.isBlankStr(
				this.getRequestValue(request,fieldName)))
		{
			throw new Exception(new StringBuffer().append(
					this.cnName).append("输入不能为空").toString());
		}
		return true;
	}

	public void doPost(ServletContext application,
			HttpServletRequest request, HttpServletResponse response) 
								throws Exception 
	{
		// upRequest must be set before any getRequestValue call below, or multipart form values
		// would be read as absent.
		FileUpLoad upload  = this.fileUpload;
		Vector sysFields = null;
		TableObject[] tables = null;
		int action_Type = 0, right = 0;
		
		if(upload != null)
			this.upRequest  = upload.getRequest();
		sysFields = (Vector)request.getAttribute("page_data");
		
		action_Type = Integer.parseInt(
				this.getRequestValue(request,"action_Type"), 10);
		// -1 means no restriction; any other value must have bit 2 set. Rights 6 (110) pass and 5
		// (101) return without saving.
		right = this.getPermitAccess(request);
		
		if(this.method.equals("1") || (right != -1 && 
				(right & 2) != 2))
			return;

		this.validContent(request, 
				new StringBuffer().append("txt_").append(this.name).toString());
		
		this.tm.setConnection(this.conn);
		tables = this.tm.makeSimpleTableObject(this.saveField);
		if(tables[0].length() <= 0) throw 
		  new Exception("定义错误，指定的存储字段不存在");
		
		if(sysFields == null) sysFields = new Vector();
		TableField field = tables[0].getFieldByName(this.saveField.
												substring(
														this.saveField.indexOf(".")+1));
		if(field == null)
			throw new Exception("定义错误，指定的存储字段不存在");
		
		// BLOB fields receive the text encoded in the request's character encoding; all other
		// types receive the string.
		if(field.getFieldType() == I_DbConstant.TYPE_BLOB)
		{
			field.setFieldValue(getRequestValue(request, new StringBuffer("txt_").
						append(this.name).toString()).getBytes(request.getCharacterEncoding()));
		}
		else
		{
			field.setFieldValue(getRequestValue(request, new StringBuffer("txt_").
																append(this.name).toString()));
		}		
		this.udm.setConnection(this.conn);
		// Plain edit ('e'): the posted action_Type drives the operation, and 2 means delete.
		if(this.templatePara.getTemplate().getAccessMethod() == 'e')//普通编辑
		{
			tables[0].setActionType(action_Type);
			if(action_Type == 2)
			{
				// When a page field shares this table's alias, nothing is deleted and the method
				// returns.
				if(this.setSysFieldValue(request, tables[0], sysFields))
					return;
				this.udm.deleteUserData(tables, sysFields);
				if(sysFields.size() > 0)
					request.setAttribute("page_data", 
																sysFields);
			}
			else
			{
				// A page field from the same table forces action type 1 (save) whatever was
				// posted.
				if(this.setSysFieldValue(request, tables[0], sysFields))
					tables[0].setActionType(1);
				this.udm.saveUserData(tables, null, sysFields);
				// Puts the page system fields back so later components see the same list.
				if(sysFields.size() > 0)
					request.setAttribute("page_data", 
																sysFields);
			}//endif
		}
		else if(this.templatePara.getTemplate().getAccessMethod() == 'm')
		{
			// Mixed edit ('m') requires the store table to be among the page's tables. The action
			// type then comes from the per-table action_<table>_user parameter; 1 saves, 2
			// deletes, and any other type does nothing.
			if(!this.setSysFieldValue(request, tables[0], sysFields, true))
				throw new Exception("定义错误，存储字段对应的数据库表必须为混编模板定义的数据库表");
			if(tables[0].getActionType() == 1)
			{
				this.udm.saveUserData(tables, null, sysFields);
			}
			else if(tables[0].getActionType() == 2)
			{
				this.udm.deleteUserData(tables, sysFields);
			}//end if
		}//endif
	}
	
	/**
	 * Prints each regular field and then each system field as "cnName:value" on standard output.
	 */
	private void showTableValue(TableObject table)
	{
		for(int i=0; i<table.length(); i++)
		{
			System.out.println(new StringBuffer().append(
					table.get(i).getCnFieldName()).append(":").append(
							table.get(i).getFieldValue()).toString());
		}///////////////end for
		for(int i=0; i<table.sysLength(); i++)
		{
			System.out.println(new StringBuffer().append(
					table.getSysField(i).getCnFieldName()).
						append(":").append(
								table.getSysField(i).getFieldValue()).
								toString());
		}////////////////end for
	}

	public String doView(ServletContext application,
			HttpServletRequest request, HttpServletResponse response)
					throws Exception 
	{
		// Edit mode is hidden when rights are restricted and lack bit 2. Display mode renders only
		// when right is exactly 0, inside a one-cell table; any other right yields "".
		int right = this.getPermitAccess(request);
		if(this.method.equals("0"))
		{
			if(right != -1 && 
					(right & 2) != 2)
				return "";
			return this.getMethodEdit(application,request);
		}//endif
		else
		{
			if(right == 0)
			{
				return new StringBuffer().append(
				"<table cellpadding=\"0\" cellspacing=\"0\"><tr><td>").append(
				this.getContent(application,request)).append(
				"</td></tr></table>").toString();
			}//endif
		}//end else
		return "";
	}

	/**
	 * Finds the single stored value: it builds "select <saveField> from <table> <alias> where
	 * sys1=? and sys2=?", binds the system field values and returns the first column of the first
	 * row, or "" when no row exists.
	 */
	private String getContent(ServletContext application, HttpServletRequest request) 
			throws Exception
	{
		TableObject table = null;
		if(!StringTools.isBlankStr(this.templatePara.getQueryString()))
			/** 通过URL获取条件值 **/
			table = this.getSysValueFromQueryString(request);	
		else
			/** 通过环境上下文获取系统值 **/
			table = this.getSysValueFromContext();
		StringBuffer sqlBuf = new StringBuffer();
	
		sqlBuf.append("select ");
		sqlBuf.append(this.saveField).append(" from ").append(
				table.getTableName()).append(new StringBuffer(" ").append(
						table.getAlias()).toString());
		if(table.sysLength() > 0) sqlBuf.append(" where ");
		//如果有系统字段内容，添加到SQL中，尽量取单个记录信息。
		for(int i=0; i<table.sysLength(); i++)
		{
			TableField field = table.getSysField(i);
			if(i > 0) sqlBuf.append(" and ");
			// Each value is passed through Tools.checkKeyword before it is bound.
			Tools.checkKeyword(field.getFieldValue().toLowerCase());
			sqlBuf.append(field.getFieldName()).append("=?");
		}//endfor
		if(sqlBuf.length()<=0) return "";
		PreparedStatement smt = this.conn.prepareStatement(sqlBuf.toString());
		ResultSet rs = null;
		try
		{
			for(int i=0; i<table.sysLength(); i++)
			{
				TableField field = table.getSysField(i);
				// Non-character system fields are bound as BigDecimal of the trimmed text, so " 12
				// " binds 12 and "abc" throws NumberFormatException.
				if(field.getFieldType() != I_DbConstant.TYPE_CHAR)
					smt.setBigDecimal(i + 1, new BigDecimal(field.getFieldValue().trim()));
				else
					smt.setString(i + 1, field.getFieldValue());
			}
			rs = smt.executeQuery();
			if(rs.next())
				return this.getValue(1, rs);
			else
				return "";
		}
		finally
		{
			// Result set and statement are closed even when binding or reading throws.
			if(rs != null) rs.close();
			smt.close();
		}
	}////////////////////endMethod 
	
	/**
	 * Converts the column to text according to its JDBC type. CHAR, VARCHAR and LONGVARCHAR are
	 * read directly, and LOBs through the readFromBlob/readFromClob helpers. A null LOB gives "",
	 * and any other type, such as a numeric column, throws.
	 */
	private String getValue(int index, ResultSet rs)  
		throws Exception
	{
		ResultSetMetaData rsd = rs.getMetaData();
		int type = rsd.getColumnType(index);
		switch(type)
		{
			case Types.CHAR:
			case Types.LONGVARCHAR:
			case Types.VARCHAR:
				return rs.getString(index);
			case Types.BLOB:
				Blob blob = rs.getBlob(index);
				if(blob != null)
				{						
					// The template variable "encoding", when set, decides how BLOB bytes are
					// decoded.
					String encoding = this.templatePara.getTemplate().getVariable("encoding");
					if(encoding != null)
						return net.sylaria.util.Tools.readFromBlob(blob, encoding);
					else
						return net.sylaria.util.Tools.readFromBlob(blob);
				}
				else
					return "";
			case Types.CLOB:
				Clob clob = rs.getClob(index);
				if(clob != null)
					return net.sylaria.util.Tools.readFromClob(clob);
				else
					return "";
			default:
				throw new Exception("定义存储字段类型必须为字符类型或LOB类型");
		}
	}

	/**
	 * Builds the FCKeditor markup. Its element name "txt_<name>" is the parameter doPost and
	 * validContent read, and the "___Frame" suffix in the scripts refers to its frame.
	 */
	private String getMethodEdit(ServletContext application,
			HttpServletRequest request) throws Exception
	{
		try 
		{
			String _htmlElement = new StringBuffer().append("txt_").append(
				this.name).toString();
			FCKeditor oFCKeditor = new FCKeditor(request, _htmlElement);
			oFCKeditor.setBasePath("FCKeditor/");
			Template template = this.templatePara.getTemplate();
			// Stored content is preloaded only when editType is 1 or the template is mixed-edit;
			// otherwise the editor opens empty.
			if(this.templatePara.getEditType() == 1 ||
					 template.getAccessMethod() == 'm')
			{
				oFCKeditor.setValue(this.getContent(application, request));
			}
			oFCKeditor.setWidth(this.width);
			oFCKeditor.setHeight(this.height);
			oFCKeditor.getConfig().put("Upload", "true");
			return oFCKeditor.create();
		}//////////////////////endtry
		catch (Exception e) 
		{
			// Rethrows the exception unchanged.
			throw e;
		}//////////////////end catch
	}///////////////////endMethod

	
	/**
	 * Emits the form-submit check script. When formField is set in edit mode, it first calls
	 * set_<name>_ImgUrl, defined by getCompileTopHtml.
	 */
	public String getValidJavaScript(HashMap components) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		sb.append("    var obj_").append(this.name).
			append(" = frames[\"txt_").append(this.name).append("___Frame\"];\r\n");
		if(!StringTools.isBlankStr(this.formField) && this.method.equals("0"))
			sb.append("    if(obj_").append(this.name).append(" != null) set_").append(this.name).
			append("_ImgUrl();");
		if(this.valid.equals("1"))
		{
			if(sb.length() > 0) sb.append("\r\n");
			sb.append("    if(obj_").append(this.name).append(" != null)\r\n    {\r\n");
			sb.append("        var html_").append(this.name).append(" = obj_").
			    append(this.name).append(".FCK.GetXHTML();\r\n");
			// Removes P or DIV elements whose body is only &nbsp;, so "<p>&nbsp;&nbsp;</p>"
			// becomes "" and is refused, while "<p>x</p>" is kept.
			sb.append("        html_").append(this.name).
				         append(" = html_").append(this.name).append(
				        		 ".replace(/(<(P|(DIV)))([^>]*>(&nbsp;)*)(<\\/(P|(DIV))>)/gi, \"\");\r\n");
			sb.append("        if(html_").append(this.name).append(" == \"\"){alert(\"").
				         append(this.cnName).append("输入不能为空\");obj_").
				          append(this.name).append(".FCK.Focus();return false;}\r\n    }");
		}/////////end if
		return sb.toString();
	}///////////////////////endMethod
    
    /**
     * Only stored and returned here; nothing else in this class reads it.
     */
    private int formEncodingType = 0;
	
	public int getFormEncodingType() 
	{
		return formEncodingType;
	}

	public void setFormEncodingType(int formEncodingType) 
	{
		this.formEncodingType = formEncodingType;
	}
	
	/**
	 * Emits page-level script in edit mode only. It declares the css_, previewPage_ and padding_
	 * variables for this editor and, when formField is set, the image URL extractor.
	 */
	public String getCompileTopHtml(HashMap components) throws Exception 
	{
		if(this.method.equals("0"))
		{
			StringBuffer sb = new StringBuffer();
			if(!StringTools.isBlankStr(this.editCssStyle))
			{
				sb.append("\r\nvar ").append("css_txt_").append(this.name);
				sb.append("=\"");
				// Paths starting with "/" get the JSP expression <%=contextPath%> in front unless
				// data binding is configured, so "/css/e.css" becomes
				// "<%=contextPath%>/css/e.css".
				if(!Configuration.getInstance().isDataBind() && 
					this.editCssStyle.startsWith("/"))
				{
					sb.append("<%=contextPath%>");
				}//////////end if
				sb.append(StringTools.toJavaScript(
						this.editCssStyle)).append("\";");
			}/////////////end if
			if(!StringTools.isBlankStr(this.previewPage))
			{
				sb.append("\r\nvar ").append("previewPage_txt_").append(this.name);
				sb.append("=\"");
				if(!Configuration.getInstance().isDataBind() && 
						this.previewPage.startsWith("/"))
					{
						sb.append("<%=contextPath%>");
					}//////////end if
					sb.append(StringTools.toJavaScript(
							this.previewPage)).append("\";");
			}////////////////end if
			//定义自动空行所占的字符空格数。
			if(this.paraghBlankNum > 0)
			{
				sb.append("\r\nvar ").append("padding_txt_").append(this.name).
						append("=\"");
				sb.append(StringTools.repeatString("&nbsp;", this.paraghBlankNum)).append("\";");
			}////////////end if
			if(!StringTools.isBlankStr(this.formField))
			{
				// components acts as a page-wide registry, so filterUrl is written once however
				// many editors the page holds.
				if(components.get("filterUrl") == null)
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
				}////////////////////end if 
				//取HTML正文中第一个图片url作为模板图片。
				sb.append("\r\nfunction set_").append(this.name).append("_ImgUrl()\r\n{\r\n");
				sb.append( "    var imgs = frames[\"txt_").append(this.name).
							   append("___Frame\"].eEditorArea.document.getElementsByTagName(\"IMG\");\r\n");
				// Clears the form field on form frm_Edit_<tempId>, then stores the first image src
				// whose "smiley" index is above 0.
				sb.append("    document.frm_Edit_").append(components.get("tempId")).
						append(".").append(this.formField).append(".value = \"\";\r\n");
				sb.append("    \r\n");
				sb.append("    if(imgs.length > 0)\r\n");
				sb.append("    {\r\n");
				sb.append("        for(i=0;i<imgs.length;i++){\r\n");
				sb.append("           var src =imgs[i].src;\r\n");
				sb.append("           if(src.indexOf('smiley')>0) continue;\r\n");
				sb.append("           document.frm_Edit_").append(components.get("tempId")).append(".").append(this.formField).
					       append(".value = filterUrl(src);\r\n");
				sb.append("           break;\r\n");
				sb.append("        }\r\n");
				sb.append("    }\r\n");
				sb.append("}");
			}/////////////////end if
			// Wraps the script tag only when something was emitted, so an editor without options
			// adds no markup.
			if(sb.length() > 0)
				sb.insert(0, "<script language=\"javascript\">").append("\r\n</script>");
			return sb.toString();
		}//////////////end if
		return "";
	}
	
	public FileUpLoad getFileUpload() 
	{
		return this.fileUpload;
	}
	/**
	 * Returns no hidden form elements; the editor markup comes from doView.
	 */
	public String getFormElements(HashMap components) throws Exception 
	{
		return "";
	}
	public String getCompileAlertMessage() 
	{
	    // Returns no alert message for the compiler.
	    return null;
	}

	@Override
	public String getCompileTailHtml(HashMap components) throws Exception 
	{
		return "";
	}

}
