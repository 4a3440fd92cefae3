/*
 * Manages template definitions stored in database tables, on the connection `conn` inherited from
 * A_DbManager. getInstance loads a concrete subclass by reflection from a subpackage named after
 * the database type, and that subclass supplies the SQL text and the column readers. The shared
 * code writes template HTML to files, reports field settings as XML, and turns each TemplateField
 * into browser-side JavaScript checks. That script is built by makeValidInputScript, then
 * getTheValidString, createVerifyScripts and createVerifyScript0, and the ids of custom rules
 * gathered on the way are read back with getUserVerify afterwards. saveTemplateSetting runs the
 * component, add, update and delete steps as one transaction. The join-clause methods turn stored
 * SQL conditions into `<option>` lists labelled with display names.
 */
package net.zalrovia.templatedefine.manager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Vector;

import net.gartania.engine.cache.ObjectCache;
import net.gartania.engine.eo.FieldVerify;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.PermissionBean;
import net.zalrovia.templatedefine.eo.TemplateData;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**产生TemplateDefineManager管理器 */
public abstract class TemplateDefineManager extends A_DbManager
{
	/**
	 * Instances are created through getInstance, which calls newInstance on a subclass and so
	 * needs that subclass to have an accessible no-argument constructor.
	 */
	protected TemplateDefineManager()
	{
	}

	/**取得一个管理器实例,使用默认的包名 */
	public static TemplateDefineManager getInstance()
	{
		// A null type makes the one-argument overload fall back to DEFAULT_DATABASE.
		return getInstance(null);
	}

	/**取得一个管理器实例,使用数据库类型对应的子包中的管理器类
	*@param db_Type 数据库类型(子包名),为空则使用默认包名
	*/
	public static TemplateDefineManager getInstance(String db_Type)
	{
		TemplateDefineManager tdm = null;
		String pkName = db_Type;
		try
		{
			if(pkName == null) pkName = DEFAULT_DATABASE;
			// The class name is built from the package path, for example a type "oracle" gives
			// net.zalrovia.templatedefine.manager.oracle.TemplateDefineManager. A missing class,
			// an instantiation error or a failed cast is only printed, and null is returned, so
			// callers must check for null.
			tdm = (TemplateDefineManager)Class.forName(new StringBuffer("net.zalrovia.templatedefine.manager.").append(pkName).append(".TemplateDefineManager").toString()).newInstance();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return tdm;
	}

	/**创建模板在运行期需要使用的属性 */
	public TemplateData makeTemplateData(int temp_Id, String filePath, String contextPath)
	{
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		TemplateData td = null;

		sql = new StringBuffer("select AccessMethod, ComponentDefine, HtmlContent from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString();
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next())
			{
				// td is assigned before the setters run, so an exception in a later step still
				// returns this partly filled object.
				td = new TemplateData(temp_Id);
				// The subclass reads ComponentDefine from the row that rs.next() has just
				// positioned.
				td.setComponentData(getComponentDefine(rs));
				// Only the first character of AccessMethod is kept. A null or empty value throws
				// here, and the catch below handles it.
				td.setTemplateType(rs.getString("AccessMethod").charAt(0));
				// The stored name is null when HtmlContent is null (see createTempFile).
				td.setTempFileName(createTempFile(rs,temp_Id,filePath,contextPath));
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return td;
	}

	/**
	 * Called with the cursor already on the matching TemplateDefine_sys row. It must return the
	 * component definition text from that row.
	 */
	protected abstract String getComponentDefine(ResultSet rs) throws Exception;

	/**重新再生某个模板的模板文件 */
	public String reMakeTemplateFile(int temp_Id,String filePath, String contextPath)
	{
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String fileName = null;

		// Only HtmlContent is selected, because createTempFile reads nothing else from the row.
		sql = new StringBuffer("select HtmlContent from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString();
		try
		{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next())
			{
				fileName = createTempFile(rs,temp_Id,filePath, contextPath);
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// A random query suffix such as "?a=0.4182" is appended, so that each call yields a URL
		// that differs from the last. The file name first passes through StringTools.ifNull, which
		// covers the case where no row or blob was found.
		return new StringBuffer(String.valueOf(StringTools.ifNull(fileName))).append("?a=").append(Math.random()).toString();
	}

	//创建临时文件
	private String createTempFile(ResultSet rs, int temp_Id, String path, String contextPath)
	{
		// The name depends only on the id, for example temp_Id 7 gives "template_7.htm", so
		// regenerating a template overwrites its file.
		String fileName = new StringBuffer("template_").append(temp_Id).append(".htm").toString();
		String fileSeparator = File.separator;
		String filePath = null;
		String iconUrl = contextPath;

		// This runs outside the try, so a null contextPath throws to the caller. Normalisation
		// example: "app" becomes "/app/" and then "/app/sysadmin/templatedefine/images/icon", and
		// "" becomes "/sysadmin/templatedefine/images/icon".
		if(!iconUrl.startsWith("/")) iconUrl = new StringBuffer("/").append(iconUrl).toString();
		if(!iconUrl.endsWith("/")) iconUrl = new StringBuffer(String.valueOf(iconUrl)).append("/").toString();
		iconUrl = new StringBuffer(String.valueOf(iconUrl)).append("sysadmin/templatedefine/images/icon").toString();

		// Adds the platform separator to the trimmed directory only when it is missing, so that
		// plain concatenation with fileName gives a valid path.
		if(!path.trim().endsWith(fileSeparator))
		{
			filePath = new StringBuffer(String.valueOf(path.trim())).append(fileSeparator).toString();
		}
		else
		{
			filePath = path.trim();
		}

		try
		{
			Blob content = rs.getBlob("HtmlContent");
			if(content != null)
			{
				String tempContent = Tools.readFromBlob(content);
				// Every occurrence of the placeholder marker in the stored HTML is replaced by the
				// icon URL computed above.
				if(tempContent.indexOf("----REPLACE_ICON_IMAGE_URL----") != -1)
				{
					tempContent = tempContent.replaceAll("----REPLACE_ICON_IMAGE_URL----",iconUrl);
				}

				// The file is written as GBK text. FileOutputStream truncates any existing file of
				// the same name.
				FileOutputStream fileOut = new FileOutputStream(new StringBuffer(String.valueOf(filePath)).append(fileName).toString());
				OutputStreamWriter writer = new OutputStreamWriter(fileOut,"GBK");
				writer.write(tempContent);
				writer.flush();
				writer.close();
			}
			else
			{
				// With no blob, no file is written and null tells callers that nothing exists.
				fileName = null;
			}
		}
		catch(Exception e){e.printStackTrace();}
		return fileName;
	}

	/**取得当前模板的所有排序字段 */
	public String[][] getFieldsForSort(int temp_Id)
	{
		String[][] fields = null;
		ArrayList list = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		String sql = "";

		try
		{
			smt = conn.createStatement();
			// Rows come back ordered by DisplayOrder and then Id, which is the order the caller
			// shows.
			sql = new StringBuffer("select Id,DisChinaName,FormCtrlName from TemplateFieldDefine_sys where Temp_id =")
				.append(temp_Id).append(" order by DisplayOrder,Id").toString();
			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				String[] eachField = new String[2];
				eachField[0] = new StringBuffer(String.valueOf(rs.getInt("Id"))).toString();
				// Each entry is {Id, "DisChinaName(FormCtrlName)"}, for example {"12",
				// "Name(txtName)"}.
				eachField[1] = new StringBuffer(String.valueOf(StringTools.ifNull(rs.getString("DisChinaName")))).append("(").append(StringTools.ifNull(rs.getString("FormCtrlName"))).append(")").toString();

				list.add(eachField);
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Returns null, not an empty array, when there are no rows or the query failed.
		if(list.size() > 0)
		{
			fields = new String[list.size()][2];
			for(int i = 0; i < list.size(); i ++)
			{
				fields[i] = (String[])list.get(i);
			}
			return fields;
		}
		return fields;
	}

	/**
	 * Must select every column that readTemplateFieldSetting reads by name, including Id,
	 * FieldAlias, Field_Id, PrintCell and F_Id.
	 */
	protected abstract String getFieldSettingSql(int temp_Id);

	protected HashMap getPermissionMap(int temp_Id)
	{
		HashMap maps = new HashMap();
		// The permission text is one rule per CRLF-separated line, with the control name, one
		// space, then the rule. For example "txtName r1,r2" maps "txtName" to "r1,r2".
		String permission = getTemplateFieldPermission(temp_Id);

		if(permission != null)
		{
			int pos = -1;
			String[] temp = permission.split("\r\n");

			for(int i = 0; i < temp.length; i ++)
			{
				// A line without a space gives pos -1, and substring(0,-1) then throws
				// StringIndexOutOfBoundsException, which this method does not catch.
				pos = temp[i].indexOf(" ");
				maps.put(temp[i].substring(0,pos), temp[i].substring(pos + 1));
			}
			return maps;
		}
		return maps;
	}

	/**以XML方式读取当前模板的现有设定信息。<BR>
	*读出的信息依次为,记录号,字段别名,中文名,字段ID,表单对象名称,表单对象类别,条件操作符,显示,使用方法,辅助录入字段别名,是否需要录入,参数,给出范例,(代码)辅助录入字段别名,是否为代码字段等。<BR>
	*/
	public String readTemplateFieldSetting(int temp_Id)
	{
		StringBuffer strXMLContent = new StringBuffer();
		// The XML is built by hand. Text columns go through formatXMLString (CDATA), while numbers
		// and UseMethod are written as they are, so a null UseMethod appears as the text "null".
		strXMLContent.append("<?xml version=\"1.0\" encoding=\"GBK\"?><root>");
		Statement smt = null;
		ResultSet rs = null;
		String sql = "";

		// Permissions are keyed by FormCtrlName, and each row below looks up its own entry to fill
		// the permission element.
		HashMap maps = getPermissionMap(temp_Id);

		try
		{
			smt = conn.createStatement();
			// The subclass supplies the query, so the column set has to match the getString and
			// getInt names used below.
			sql = getFieldSettingSql(temp_Id);

			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				String formCtrlName = StringTools.ifNull(rs.getString("FormCtrlName"));

				strXMLContent.append("<Element><id>").append(rs.getInt("Id")).append("</id>")
						.append("<fieldAlias>").append(formatXMLString(StringTools.ifNull(rs.getString("FieldAlias")))).append("</fieldAlias>")
						.append("<disChinaName>").append(formatXMLString(StringTools.ifNull(rs.getString("DisChinaName")))).append("</disChinaName>")
						.append("<fieldId>").append(rs.getInt("Field_Id")).append("</fieldId>")
						.append("<formCtrlName>").append(formatXMLString(formCtrlName)).append("</formCtrlName>")
						.append("<formCtrlType>").append(StringTools.ifNull(rs.getString("FormCtrlType"))).append("</formCtrlType>")
						.append("<operator>").append(formatXMLString(StringTools.ifNull(rs.getString("Operator")))).append("</operator>")
						.append("<displayStyle>").append(formatXMLString(StringTools.ifNull(rs.getString("DisplayStyle")))).append("</displayStyle>")
						.append("<useMethod>").append(rs.getString("UseMethod")).append("</useMethod>")
						.append("<assisAlias>").append(formatXMLString(StringTools.ifNull(rs.getString("AssisAlias")))).append("</assisAlias>")
						.append("<isMustInput>").append(rs.getInt("IsMustInput")).append("</isMustInput>")
						.append("<isparameter>").append(rs.getInt("IsParameter")).append("</isparameter>")
						.append("<example>").append(formatXMLString(StringTools.ifNull(rs.getString("example")))).append("</example>")
						.append("<add_FieldAlias>").append(formatXMLString(StringTools.ifNull(rs.getString("Add_FieldAlias")))).append("</add_FieldAlias>")
						.append("<add_Field_Id>").append(rs.getInt("Add_Field_Id")).append("</add_Field_Id>")
						.append("<isCodeItem>").append(rs.getInt("IsCodeItem")).append("</isCodeItem>")
						.append("<fieldType>").append(Tools.getFieldType(StringTools.ifNull(rs.getString("FieldType")))).append("</fieldType>")
						.append("<FId>").append(rs.getInt("F_Id")).append("</FId>")
						.append("<fieldVerify>").append(formatXMLString(StringTools.ifNull(rs.getString("PrintCell")))).append("</fieldVerify>")
						.append("<permission>").append(formatXMLString(StringTools.ifNull((String)maps.get(formCtrlName)))).append("</permission>")
						.append("</Element>");
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			// On failure the message is added as text inside root, after any Elements already
			// written. The closing tag below is still appended.
			strXMLContent.append("返回结果失败");
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		strXMLContent.append("</root>");
		return strXMLContent.toString();
	}

	/**保存模板编辑器提交的模板内容 */
	public abstract void savePageTemplate(int temp_Id, String htmlContent) throws Exception;

	/**保存模板的字段权限信息 */
	public abstract void saveFieldPermission(int temp_Id, String permission) throws Exception;

	protected boolean isExistCompileRecord(int temp_Id)
	{
		Statement smt = null;
		ResultSet rs = null;

		try
		{
			smt = conn.createStatement();
			// true only when at least one compile record exists. No row, a zero count or any
			// exception give false.
			rs = smt.executeQuery(new StringBuffer("Select count(*) from TemplateCompile_sys where Temp_Id=").append(temp_Id).toString());
			if(rs.next())
			{
				if(rs.getInt(1) > 0) return true;
				else return false;
			}

		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return false;
	}

	/**取得某个模板的字段权限字符串 */
	public abstract String getTemplateFieldPermission(int temp_Id);

	/**根据模板编译器预编译出来的代码和内容文件来组成最后的模板解析器 */
	public abstract A_TemplateParser makeTemplateParser(int temp_Id);

	/**保存最终编译的模板文件 */
	public abstract int saveCompileContent(int temp_Id, String fileName, String charSet, String event, byte[] content, int version);

	/**保存模板设定 */
	public int saveTemplateSetting(int temp_Id, String fieldsValue, String componentValues)
	{
		String addString = "";
		String updateString = "";
		String deleteString = "";
		int pos = 0;
		int posEnd = 0;
		int stateCode = 0;

		// fieldsValue must contain "[add]\r\n", then "[update]\r\n", then "[delete]" in that
		// order. Otherwise these substring indices are wrong or throw before the try. Example:
		// "[add]\r\nA\r\n[update]\r\n[delete]\r\nD" gives add "A\r\n", update "" and delete "D".
		pos = fieldsValue.indexOf("[add]\r\n");
		posEnd = fieldsValue.indexOf("[update]\r\n");
		addString = fieldsValue.substring(pos + "[add]\r\n".length(),posEnd);

		pos = fieldsValue.indexOf("[update]\r\n");
		// The update section ends at "[delete]" even without a following CRLF. The delete section
		// below is read only when "[delete]\r\n" is present.
		posEnd = fieldsValue.indexOf("[delete]");
		updateString = fieldsValue.substring(pos + "[update]\r\n".length(),posEnd);

		pos = fieldsValue.indexOf("[delete]\r\n");
		if(pos >= 0)
		{
			posEnd = fieldsValue.length();
			deleteString = fieldsValue.substring(pos + "[delete]\r\n".length(),posEnd);
		}

		try
		{
			// Auto-commit is turned off so that the component, add, update and delete steps commit
			// or roll back together. All subclass actions receive this same connection.
			ConnectionManager.setAutoCommit(conn,false);
			if(componentValues != null && !componentValues.trim().equals(""))
			{
				saveComponentDefine(conn, componentValues.trim(), temp_Id);
			}
			if(!addString.equals(""))
			{
				addAction(conn,addString,temp_Id);
			}

			if(!updateString.equals(""))
			{
				updateAction(conn,updateString,temp_Id);
			}

			if(!deleteString.equals(""))
			{
				deleteAction(conn,deleteString,temp_Id);
			}
			ConnectionManager.commit(conn);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			stateCode = -1;
			// Any failure in a step undoes every earlier step and returns -1. The finally block
			// restores auto-commit whichever way the method exits.
			ConnectionManager.rollback(conn);
		}
		finally
		{
			ConnectionManager.setAutoCommit(conn,true);
		}
		return stateCode;
	}

	/**计算所有作为HTM文件在IE浏览器上打开之后的辅助录入所要进行的动作脚本 */
	public abstract String makeAssisInputXml(int temp_Id, String path, HashMap result);

	/**所有需要进行用户自定义验证的自定义验证HTML内容集合，保存这些自定义验证的id*/
	protected HashSet userVerify = null;

	/**在调用makeValidInputScript()之后取得需要进行用户自定义验证的验证id的集合 */
    public HashSet getUserVerify()
    {
	    // Null until makeValidInputScript first runs, and replaced by a new set on every call. It
	    // is shared instance state, so the result belongs to the most recent call.
	    return userVerify;
    }

	/**取得进行校验所需的JS函数,一个字符串数组，第一个是写进表单的HTML内容串(供JSP处理)，第二个是写进页面的JS内容串 */
	public String[] makeValidInputScript(A_TemplateParser parser) throws Exception
	{
		// validInputScriptBuf collects the per-field checks (result [0]). bottomValidScriptBuffer
		// collects page-level script from custom rules (result [1]). submitScript collects
		// statements that run before submit and is appended to [1] at the end.
		StringBuffer validInputScriptBuf = new StringBuffer();
		StringBuffer submitScript = new StringBuffer();
		StringBuffer bottomValidScriptBuffer = new StringBuffer();

		boolean isCodeItem = false;
		String formCtrlName = "";
		// For example temp id 5 gives "document.frm_Edit_5", the form every generated reference
		// starts from.
		String formName = new StringBuffer("document.frm_Edit_").append(parser.getTemp_Id()).toString();
		String formctrltype = "";
		String codeItemObject = "";
		int isMustInput = 0;
		HashMap permission = parser.getFieldPermission();
		PermissionBean pBean = null;

		try
		{
			userVerify = new HashSet();
			for(int i = 0; i < parser.length(); i ++)
			{
				TemplateField field = parser.get(i);
				StringBuffer elementScript = new StringBuffer();
				// The buffer lengths are recorded before this field's work, so that only what this
				// field appends can be wrapped in its permission block below.
				int bottomStart = bottomValidScriptBuffer.length();
				int submitStart = submitScript.length();

				if(permission != null)
				{
					// Looked up by FormCtrlName, and null when the field has no permission entry.
					pBean = (PermissionBean)permission.get(field.getFormCtrlName());
				}
				if(field.isNeedCompileValid())
				{
					formctrltype = field.getFormCtrlType();
					// Select controls are never handled as code items, even when the field is
					// flagged as one.
					isCodeItem = field.isCodeItem() && !formctrltype.equals("select");
					formCtrlName = field.getValidCtrlName();
					isMustInput = field.getIsMustInput();

					// For a visible code item the check targets the companion "_code" control. For
					// example control "dept" on template 5 gives document.frm_Edit_5.dept_code.
					if(isCodeItem && !formctrltype.equals("hidden"))
					{
						codeItemObject = new StringBuffer(String.valueOf(formName)).append(".").append(field.getFormCtrlName()).append("_code").toString();
					}
					else
					{
						codeItemObject = new StringBuffer(String.valueOf(formName)).append(".").append(formCtrlName).toString();
					}
					// Checkbox and radio fields only get the required check through isChecked,
					// with no type or length checks.
					if(formctrltype.equals("checkbox") || formctrltype.equals("radio"))
					{
						if(isMustInput == 1)
						{
							elementScript.append(new StringBuffer("    if(!isChecked(\"").append(field.getDisChinaName())
								.toString()).append("\",").append(formName).append(".").append(formCtrlName).append(")) return false;\r\n");
						}
					}
					else
					{
						if(isMustInput == 1 && !formCtrlName.equals(""))
						{
							// The required check passes the display name, the code-item object and
							// the value control, and returns false from the generated function
							// when blank.
							elementScript.append(new StringBuffer("    if(!isNotBlank(\"").append(field.getDisChinaName())
								.append("\",").append(codeItemObject).append(",").toString()).append(formName).append(".").append(formCtrlName).append(")) return false;\r\n");
						}
						// temp[0] is inline check script. temp[1] is page-level script, and the
						// same call may also append to submitScript.
						String[] temp = getTheValidString(field,submitScript,isCodeItem);
						elementScript.append(temp[0]);
						if(!temp[1].equals(""))
						{
							bottomValidScriptBuffer.append(temp[1]);
						}
					}

					if(elementScript.length() > 0)
					{
						if(pBean != null)
						{
							// Surrounds the field's checks with a JSP scriptlet that opens with
							// the bean's condition text and closes with <%}%>, so the JSP decides
							// per request whether the checks are emitted.
							elementScript.insert(0,new StringBuffer("<%").append(pBean.getWriteIfStatement()).append("{%>").toString()).append("<%}%>");
						}
						validInputScriptBuf.append(elementScript);
					}
					if(bottomValidScriptBuffer.length() > bottomStart && pBean != null)
					{
						// Inserting at the recorded start wraps only this field's page-level
						// script, not script from earlier fields.
						bottomValidScriptBuffer.insert(bottomStart,new StringBuffer("<%").append(pBean.getWriteIfStatement()).append("{%>").toString()).append("<%}%>");
					}
					if(submitScript.length() > submitStart && pBean != null)
					{
						submitScript.insert(submitStart,new StringBuffer("<%").append(pBean.getWriteIfStatement()).append("{%>").toString()).append("<%}%>");
					}
				}
			}
		}
		catch(Exception ex)
		{
			// Exceptions are passed on unchanged, and userVerify keeps whatever ids were already
			// collected.
			throw ex;
		}

		if(submitScript.length() > 0)
		{
			// The collected statements become the body of __changeElementValues, which is emitted
			// only when at least one field contributed to it.
			submitScript.insert(0,"function __changeElementValues()\r\n{").append("\r\n}");
			bottomValidScriptBuffer.append(submitScript);
		}
		return new String[]{validInputScriptBuf.toString(),bottomValidScriptBuffer.toString()};
	}

	/**取得特定表的所有字段 */
	public String[] getAllTableFields(int table_Id)
	{
		String sql = null;
		Vector fields = new Vector();
		String[] allFields = null;
		Statement smt = null;
		ResultSet rs = null;

		try
		{
			// Ordered by Displayorder and then Id. Each entry is an array-literal string such as
			// ["NAME","Name","varchar(20)"].
			sql = new StringBuffer("select FieldName,CnFieldName,FieldType from UserTableField_sys where TableId=").append(table_Id).append(" order by Displayorder,Id").toString();
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				fields.add(new StringBuffer("[\"")
					.append(StringTools.ifNull(rs.getString("FieldName")))
					.append("\",\"")
					.append(StringTools.ifNull(rs.getString("CnFieldName")))
					.append("\",\"")
					.append(StringTools.ifNull(rs.getString("FieldType")))
					.append("\"]").toString());
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(smt);
			ConnectionManager.close(rs);
		}
		// Returns null, not an empty array, when the table has no fields or the query failed.
		if(fields.size() > 0)
		{
			allFields = new String[fields.size()];
			allFields = (String[])fields.toArray(allFields);
		}
		return allFields;
	}

	/**取得该模板的所有字段 */
	protected abstract String getMakeValidInputScriptSql(int temp_Id);

	/**
	 * Runs inside saveTemplateSetting's transaction on the connection passed in. Throwing rolls
	 * back the whole save.
	 */
	protected abstract void saveComponentDefine(Connection conn, String componentValues, int temp_Id) throws Exception;

	/**
	 * Receives the text between the add and update markers, and is called only when that text is
	 * non-empty.
	 */
	protected abstract void addAction(Connection conn, String actionValues, int temp_Id) throws Exception;

	/**
	 * Receives the text between the update and delete markers, and is called only when that text
	 * is non-empty.
	 */
	protected abstract void updateAction(Connection conn, String actionValues, int temp_Id) throws Exception;

	/**
	 * Receives the text after "[delete]\r\n", and runs last in the transaction.
	 */
	protected abstract void deleteAction(Connection conn, String actionValues, int temp_Id) throws Exception;

	/**删除当前模板定义 */
	public abstract int removeTemplateDefine(int temp_Id);

	private String formatXMLString(String value)
	{
		String theFormatString = value;
		// Blank values are returned unchanged, so an empty element stays empty. Any other text is
		// wrapped in CDATA so that markup characters in it cannot break the XML.
		if(!value.trim().equals(""))
		{
			theFormatString = new StringBuffer("<![CDATA[").append(value).append("]]>").toString();
		}
		return theFormatString;
	}

	private String[] getTheValidString(TemplateField field, StringBuffer submitScript, boolean isCodeItem)
	{
		String ctrlType = field.getFormCtrlType();
		String theCnName = field.getDisChinaName();
		String theCtrlName = field.getValidCtrlName();
		String formName = new StringBuffer("document.frm_Edit_").append(field.getTemp_Id()).toString();
		String verify = field.getPrintCell();
		String theType =  field.getFieldType();
		// The lowercased copy is used for type matching, while theType keeps the original text for
		// index arithmetic.
		String strTheValueType = field.getFieldType().toLowerCase();
		StringBuffer validString = new StringBuffer();
		String codeItemObject = "";
		int percent = 0;
		String theLength = "";

		// A field without a display name or validation control name gets no checks at all,
		// including custom rules.
		if(theCnName == null || theCtrlName == null)
		{
			return new String[]{"",""};
		}
		if(isCodeItem && !ctrlType.equals("hidden"))
		{
			codeItemObject = new StringBuffer(String.valueOf(formName)).append(".").append(field.getFormCtrlName()).append("_code").toString();
		}
		else
		{
			codeItemObject = new StringBuffer(String.valueOf(formName)).append(".").append(theCtrlName).toString();
		}
		//各类型都取字段长度(字符型以char开头时也要)
		{
			// Length derivation: "number(10,2)" gives percent 2 and length 10-2 = 8, and
			// "varchar(20)" gives 20. A type without valid parentheses, such as "int" or "date",
			// falls back to "50".
			int pos = theType.indexOf("(");
			int pos2 = 0;
			if(strTheValueType.trim().indexOf(",") != -1)
			{
				pos2 = theType.indexOf(",");
				percent=Integer.parseInt(theType.substring(pos2+1,theType.indexOf(")")));
			}
			else
			{
				pos2 = theType.indexOf(")");
			}
			if(pos >=0 && pos2 > 0 && pos2 > pos+1)
			{
				theLength = new StringBuffer(String.valueOf(Integer.parseInt(theType.substring(pos+1,pos2)) - percent)).toString();
			}
			else
			{
				theLength="50";
			}
		}
		// Order matters: char types are tested first, then float, then int (only without a comma),
		// then date. A type such as "number(10,2)" matches none of them and gets no type check.
		if(strTheValueType.trim().indexOf("char") >= 0)
		{
			// The length check is skipped for CLOB types (as the subclass decides) and for a
			// derived length of 9999.
			if(!isClob(strTheValueType) && !theLength.equals("9999"))
			{
				validString.append(new StringBuffer("    if(!limitStringLenth(\"").append(theCnName).append("\",").append(codeItemObject).append(",").toString())
					.append(formName).append(".").append(theCtrlName).append(",").append(theLength).append(")) return false;\r\n");
			}
		}
		//是浮点型数字
		else if(strTheValueType.trim().indexOf("float")>=0 )
		{
			// The third argument to isNumber is 1 for floating point and 0 for integer, followed
			// by the derived length.
			validString.append(new StringBuffer("    if(!isNumber(\"").append(theCnName).append("\",").append(codeItemObject).append(",").toString())
				.append(formName).append(".").append(theCtrlName).append(",1,").append(theLength).append(")) return false;\r\n");
		}
		//是整型数字
		else if(strTheValueType.trim().indexOf("int") >=0 && strTheValueType.indexOf(",")==-1)
		{
			validString.append(new StringBuffer("    if(!isNumber(\"").append(theCnName).append("\",").append(codeItemObject).append(",").toString())
				.append(formName).append(".").append(theCtrlName).append(",0,").append(theLength).append(")) return false;\r\n");
		}
		//是日期时间型
		else if(strTheValueType.trim().indexOf("date")>=0 )
		{
			validString.append(new StringBuffer("    if(!isDateFormat(\"").append(theCnName).append("\",").append(codeItemObject).append(",").toString())
				.append(formName).append(".").append(theCtrlName).append(")) return false;\r\n");
		}

		String btScript = "";
		// Custom rules come from PrintCell. Without any, the page-level part of the result is
		// empty.
		if(verify != null && !verify.equals(""))
		{
			btScript = createVerifyScripts(validString,submitScript,field);
		}
		return new String[]{validString.toString(),btScript};
	}

	private String createVerifyScripts(StringBuffer script,StringBuffer submitScript,TemplateField field)
	{
		String verify = field.getPrintCell();
		// PrintCell holds rules separated by semicolons. The exact token "$10(o)" produces the
		// uniqueness-check script, and every other token goes to createVerifyScript0.
		String[] verifies=verify.split(";");
		String formFieldCtrlName = new StringBuffer("document.frm_Edit_").append(field.getTemp_Id()).append(".").append(field.getValidCtrlName()).toString();
		StringBuffer btScript = new StringBuffer();

		for(int i = 0; i < verifies.length; i ++)
		{
			if(verifies[i].equals("$10(o)"))
			{
				//初始化保存字段原值的变量
				btScript.append("var __").append(field.getFormCtrlName()).append(" = null;\r\n");
				btScript.append("if(").append(formFieldCtrlName).append(" != null) __");
				btScript.append(field.getFormCtrlName()).append(" = ").append(formFieldCtrlName).append(".value;\r\n");

				//提交表单之前更新保存的字段值
				submitScript.append("\r\n    if(").append(formFieldCtrlName).append(" != null) __");
				submitScript.append(field.getFormCtrlName()).append(" = ").append(formFieldCtrlName).append(".value;\r\n");

				//创建唯一性校验的onblur脚本内容
				btScript.append("function ").append(field.getFormCtrlName()).append("_onblur()\r\n{\r\n");
				btScript.append("    var __o = __getEvent();\r\n");
				// uniquecheck runs only when the value is non-empty and differs from the stored
				// value, and it receives the template id, field id and display name.
				btScript.append("    if(__").append(field.getFormCtrlName()).append(" != null && __o.value != __")
					.append(field.getFormCtrlName()).append(" && __o.value != \"\")\r\n    {\r\n");
				btScript.append("        uniquecheck(__o, ")
					.append(field.getTemp_Id()).append(", ")
					.append(field.getId()).append(", \"")
					.append(field.getDisChinaName()).append("\"").append(");");
				btScript.append("\r\n    }\r\n}\r\n");

				// Uses attachEvent where the browser has it, otherwise addEventListener with
				// "blur".
				btScript.append("if(").append(formFieldCtrlName).append(" != null) if(document.attachEvent){").append(formFieldCtrlName)
						.append(".attachEvent(\"onblur\",").append(field.getFormCtrlName()).append("_onblur);}else{")
						.append(formFieldCtrlName).append(".addEventListener(\"blur\", ")
						.append(field.getFormCtrlName()).append("_onblur, false);}\r\n");
			}
			else
			{
				createVerifyScript0(script,field.getDisChinaName(),formFieldCtrlName,field.getFormCtrlType(),verifies[i]);
			}
		}
		return btScript.toString();
	}

	private void createVerifyScript0(StringBuffer script,String name,String ctrlName,String ctrlType, String verify)
	{
		// Token shape: one leading character, a numeric rule id, then parameters in parentheses
		// separated by "/". For example "$3(o/n/$5)" gives id 3 and parameters o, n and $5. A "("
		// before index 2 leaves no room for an id, so the token is ignored.
		int pos = verify.indexOf("(");
		int id = -1;

		if(pos < 2)
		{
			return;
		}

		// A non-numeric id leaves -1 for the cache lookup. An unknown rule makes fv null and
		// nothing is emitted.
		if(StringTools.isInteger(verify.substring(1,pos)))
		{
			id = Integer.parseInt(verify.substring(1,pos));
		}
		FieldVerify fv = ObjectCache.getInstance().getFieldVerify(id);
		if(fv == null) return;

		if(fv.getRuleType() == 1)
		{
			String[] para = null;
			String fn = null;
			char c;

			fn = fv.getFunctionName();
			// The last character is dropped on the assumption that it is ")". Parameter codes:
			// blank becomes null, n becomes the quoted display name, o the control reference, $ a
			// quoted literal, v the control's value expression. Any text after the code letter is
			// kept, and other values pass through unchanged.
			para = verify.substring(pos + 1, verify.length() - 1).split("/");
			for(int i = 0; i < para.length; i ++)
			{
				if(StringTools.isBlankStr(para[i]))
				{
					para[i] = "null";
					continue;
				}
				c = para[i].charAt(0);
				switch(c)
				{
					case 'n':
						para[i] = new StringBuffer("\"").append(name).append("\"").append(para[i].substring(1)).toString();
						break;
					case 'o':
						para[i] = new StringBuffer(String.valueOf(ctrlName)).append(para[i].substring(1)).toString();
						break;
					case '$':
						para[i] = new StringBuffer("\"").append(para[i].substring(1)).append("\"").toString();
						break;
					case 'v':
						para[i] = new StringBuffer(String.valueOf(getSelectValueJs(ctrlName,ctrlType))).append(para[i].substring(1)).toString();
						break;
				}
			}

			// Emits "if(!fn(args)) { alert; focus; return false; }", so a failed rule stops the
			// generated check function.
			script.append("    if(!").append(fn).append("(").append(StringTools.concate(para,", ")).append("))\r\n    {\r\n        ");
			if(!StringTools.isBlankStr(fv.getErrorAlertMsg()))
			{
				script.append("alert(\"").append(name).append(fv.getErrorAlertMsg()).append("\"); ");
			}

			// Empty, file and hidden control types are not given a focus call.
			if(!ctrlType.equals("") && !ctrlType.equals("file") && !ctrlType.equals("hidden"))
			{
				script.append("try{").append(ctrlName).append(".focus();}catch(e){;}");
			}

			script.append(" return false;\r\n    }\r\n");

			// Non-system rules are recorded for getUserVerify, as is the system rule whose
			// FieldVerify id is 2.
			if(!fv.isSystemRule())
			{
				userVerify.add(new Integer(id));
			}
			else if(fv.getId() == 2)
			{
				userVerify.add(new Integer(id));
			}
		}
		else if(fv.getRuleType() == 2 && !StringTools.isBlankStr(fv.getExpression()))
		{
			// Rule type 2 tests the expression as a JavaScript regex literal, only when the value
			// is non-empty, and falls back to a default format-error alert when no message is set.
			script.append("    if(")
				.append(getSelectValueJs(ctrlName,ctrlType))
				.append(" != \"\" && !/")
				.append(fv.getExpression())
				.append("/.test(")
				.append(getSelectValueJs(ctrlName,ctrlType))
				.append("))\r\n    {\r\n        ");
			if(!StringTools.isBlankStr(fv.getErrorAlertMsg()))
			{
				script.append("alert(\"").append(name).append(fv.getErrorAlertMsg()).append("\"); ");
			}
			else
			{
				script.append("alert(\"").append(name).append("格式输入错误\"); ");
			}

			if(!ctrlType.equals("") && !ctrlType.equals("hidden") && !ctrlType.equals("file"))
			{
				script.append("try{").append(ctrlName).append(".focus();}catch(e){;}");
			}

			script.append(" return false;\r\n    }\r\n");
		}
	}

	private String getSelectValueJs(String ctrlName,String ctrlType)
	{
		// Select controls read through getSelectValue and radio or checkbox controls through
		// getRadioCheckedValue. Any other type reads ".value" directly.
		if(ctrlType.equals("select"))
		{
			return new StringBuffer("getSelectValue(").append(ctrlName).append(")").toString();
		}
		else if(ctrlType.equals("radio") || ctrlType.equals("checkbox"))
		{
			return new StringBuffer("getRadioCheckedValue(").append(ctrlName).append(")").toString();
		}
		else
		{
			return new StringBuffer(String.valueOf(ctrlName)).append(".value").toString();
		}
	}

	/**给模板设置列表子项列表ID */
	public int setListSubItem(int temp_Id, int listId)
	{
		Statement smt = null;
		ResultSet rs = null;
		int stateCode = 0;

		try
		{
			String sql =  new StringBuffer("select ListId ,Temp_Id from ListTemplate_sys where Temp_Id=").append(temp_Id).toString();
			String optSql = null;

			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			// Updates the existing ListTemplate_sys row or inserts a new one, whichever the lookup
			// finds.
			if(rs.next())
			{
				optSql =  new StringBuffer("update ListTemplate_sys set ListId=").append(listId).append(" where Temp_Id=").append(temp_Id).toString();
			}
			else
			{
				optSql =  new StringBuffer("insert into ListTemplate_sys (ListId ,Temp_Id) values(").append(listId).append(" ,").append(temp_Id).append(")").toString();
			}
			// The result set is closed before the same Statement is reused for the batch.
			rs.close();
			sql = new StringBuffer("update TemplateDefine_sys set Status=0 where Temp_Id=").append(temp_Id).toString();

			// Both statements run in one batch: the list assignment and resetting the template's
			// Status to 0. Any failure returns -1.
			smt.addBatch(optSql);
			smt.addBatch(sql);

			smt.executeBatch();
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			stateCode = -1;
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return stateCode;
	}

	/** 排序模板字段,这里传入的是排序后的ID值数组 */
	public int sortTemplateField(String[] orderStr, int temp_Id)
	{
		Statement stmt = null;
		int stateCode = 0;
		try
		{
			stmt = conn.createStatement();
			for(int i = 0; i < orderStr.length; i ++)
			{
				// DisplayOrder follows array position from 1. For example ["7","3"] gives id 7
				// order 1 and id 3 order 2. A non-numeric id throws while the batch is being
				// built, so nothing executes and -1 is returned.
				String sql = new StringBuffer("update TemplateFieldDefine_sys set DisplayOrder=").append(i + 1)
					.append(" where temp_Id=").append(temp_Id).append(" and id=").append(Integer.parseInt(orderStr[i].trim())).toString();
				stmt.addBatch(sql);
			}
			stmt.executeBatch();
		}
		catch(Exception ex)
		{
			stateCode = -1;
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}

	/**
	 * Returns null, or {String[] conditions, Boolean outer-join flag}. Callers cast the two
	 * elements in exactly that order.
	 */
	protected abstract Object[] getFieldJoin(String relation);

	/**取得能关联的字段 */
	public String getSqlJoinHtml(int temp_Id, String fieldName)
	{
		Statement stmt = null;
		ResultSet rs = null;
		String relation = null;
		String[] arrTemp = null;
		StringBuffer list = new StringBuffer();
		boolean isOuterJoin = false;
		int tempPos = 0;
		Object[] obj = null;

		try
		{
			stmt = conn.createStatement();
			// fieldName is a column name of TemplateDefine_sys that is inserted into the query
			// text.
			rs = stmt.executeQuery(new StringBuffer("select ").append(fieldName).append(" from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString());
			if(rs.next())
			{
				relation = getDataRuleFromResultSet(rs,fieldName);
			}
			obj = getFieldJoin(relation);
			if(obj != null)
			{
				arrTemp = (String[])obj[0];
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(stmt);
		}

		if(arrTemp != null)
		{
			if(obj != null)
			{
				isOuterJoin = ((Boolean)obj[1]);
			}

			for(int i = 0; i < arrTemp.length; i ++)
			{
				// Each condition is stored back after filtering, so the option values below carry
				// the filtered text. Both sides of every "=" are gathered, one per line, for the
				// display-name lookup.
				arrTemp[i] = doFilter(arrTemp[i]);
				if((tempPos = arrTemp[i].indexOf("=")) != -1)
				{
					if(list.length() > 0) list.append("\r\n");
					list.append(arrTemp[i].substring(0,tempPos).trim());
					list.append("\r\n");
					list.append(arrTemp[i].substring(tempPos + 1).trim());
				}
			}
			// A leading "*" marks an outer join for the caller, followed by the option list.
			return new StringBuffer(String.valueOf(isOuterJoin ? "*" : "")).append(getSelectHtml(arrTemp,getReflectCnName(list.toString().split("\r\n")))).toString();
		}
		return "";
	}

	/**取得数据检索规则，检索从的表和从表的关联字段 */
	public String getDataRetrRuleHtml(int temp_Id)
	{
		// Reads the DataRetrRule column through the shared where-clause parser.
		return getTableRelation(temp_Id,"DataRetrRule");
	}

	/**取得统计列表的附加查询条件 */
	public String getAddDataRetrRuleHtml(int temp_Id)
	{
		// Same parser, applied to the AddDataRetrRule column.
		return getTableRelation(temp_Id,"AddDataRetrRule");
	}

	/**
	 * Same as getSqlJoinHtml, but the subclass parses the given SQL text instead of a stored
	 * column.
	 */
	public String getDataRetrRuleHtml(String sql)
	{
		String[] arrTemp = null;
		int tempPos = 0;
		StringBuffer list = new StringBuffer();
		boolean isOuterJoin = false;
		Object[] obj = null;

		obj = getFieldJoin(sql);
		if(obj != null)
		{
			arrTemp = (String[])obj[0];
		}

		if(arrTemp != null)
		{
			if(obj != null)
			{
				isOuterJoin = ((Boolean)obj[1]);
			}

			for(int i = 0; i < arrTemp.length; i ++)
			{
				arrTemp[i] = doFilter(arrTemp[i]);
				if((tempPos = arrTemp[i].indexOf("=")) != -1)
				{
					if(list.length() > 0) list.append("\r\n");
					list.append(arrTemp[i].substring(0,tempPos).trim());
					list.append("\r\n");
					list.append(arrTemp[i].substring(tempPos + 1).trim());
				}
			}
			return new StringBuffer(String.valueOf(isOuterJoin ? "*" : "")).append(getSelectHtml(arrTemp,getReflectCnName(list.toString().split("\r\n")))).toString();
		}
		return "";
	}

	private String getTableRelation(int temp_Id,String fieldName)
	{
		Statement stmt = null;
		ResultSet rs = null;
		String relation = null;
		String[] arrTemp = null;
		StringBuffer list = new StringBuffer();
		int tempPos = 0;

		try
		{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(new StringBuffer("select ").append(fieldName).append(" from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString());
			if(rs.next())
			{
				relation = getDataRuleFromResultSet(rs,fieldName);
			}

			if(relation != null && relation.indexOf(" where ") != -1)
			{
				// Only the text after the first " where " is used. The regex rewrites any case of
				// "and" between whitespace to " And " before splitting. For example "... where
				// a.x=b.y and b.z=c.w" gives ["a.x=b.y", "b.z=c.w"].
				relation = relation.substring(relation.indexOf(" where ") + " where ".length());
				relation = relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
				arrTemp = relation.split(" And ");
			}
		}
		catch(Exception ex) { ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(stmt);
		}

		if(arrTemp != null)
		{
			for(int i = 0; i < arrTemp.length; i ++)
			{
				arrTemp[i] = doFilter(arrTemp[i]);
				if((tempPos = arrTemp[i].indexOf("=")) != -1)
				{
					if(list.length() > 0) list.append("\r\n");
					list.append(arrTemp[i].substring(0,tempPos).trim());
					list.append("\r\n");
					list.append(arrTemp[i].substring(tempPos + 1).trim());
				}
			}
			return getSelectHtml(arrTemp,getReflectCnName(list.toString().split("\r\n")));
		}
		return "";
	}

	private String getSelectHtml(String[] fields, HashMap map)
	{
		StringBuffer content = new StringBuffer();
		String tempCnName1 = null;
		String tempCnName2 = null;
		String key1 = null;
		String key2 = null;
		int tempPos = 0;

		// Returns "" when there are no conditions or no names were resolved.
		if(fields.length == 0 || map.isEmpty()) return "";
		for(int i = 0; i < fields.length; i ++)
		{
			if((tempPos = fields[i].indexOf("=")) != -1)
			{
				key1 = fields[i].substring(0,tempPos).trim();
				key2 = fields[i].substring(tempPos + 1).trim();
				tempCnName1 = (String)map.get(key1);
				tempCnName2 = (String)map.get(key2);
				// Only conditions whose two sides both have display names become options. The
				// value is the raw condition, for example "a.id=b.id", and the label is
				// "Table.Field=Table.Field".
				if(tempCnName1 != null && tempCnName2 != null)
				{
					if(content.length() > 0) content.append("\r\n");

					content.append(new StringBuffer("<option value=\"")
						.append(fields[i])
						.append("\">")
						.append(tempCnName1)
						.append("=")
						.append(tempCnName2)
						.append("</option>").toString());
				}
			}
		}
		return content.toString();
	}

	private HashMap getReflectCnName(String[] fieldList)
	{
		Statement stmt = null;
		ResultSet rs = null;
		StringBuffer sqlBuf = new StringBuffer();
		HashMap map = new HashMap();
		int pos = -1;

		try
		{
			for(int i = 0; i < fieldList.length; i ++)
			{
				pos = fieldList[i].indexOf(".");
				// Tokens without a dot, and tokens beginning with "tb1.", are skipped. Each
				// remaining "alias.field" adds one UNION branch, and with no qualifying token the
				// query text is empty.
				if(pos == -1 || fieldList[i].startsWith("tb1."))
				{
					continue;
				}

				if(sqlBuf.length() > 0)
				{
					sqlBuf.append(" union ");
				}
				sqlBuf.append(new StringBuffer("SELECT a.BusinessName, b.CnFieldName, a.Alias, b.FieldName FROM usertabledefine_sys a, usertablefield_sys b WHERE a.Alias='")
					.append(fieldList[i].substring(0, fieldList[i].indexOf(".")))
					.append("' and b.FieldName='")
					.append(fieldList[i].substring(fieldList[i].indexOf(".") + 1))
					.append("' and ").append(" a.id=b.tableId AND")
					.append(" a.id>0 AND b.id>0").toString()
					);
			}
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlBuf.toString());
			while(rs.next())
			{
				String key =new StringBuffer(String.valueOf( rs.getString("Alias"))).append(".").append( rs.getString("FieldName")).toString();
				// The key is "Alias.FieldName" and the value is "BusinessName.CnFieldName",
				// matching how getSelectHtml splits conditions.
				map.put(key,new StringBuffer(String.valueOf( rs.getString("BusinessName")))
					.append(".").append(rs.getString("CnFieldName")).toString());
			}
			return map;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(stmt);
		}
		return map;
	}

	private String doFilter(String str)
	{
		// Removes outer-join "(+)" markers and asterisks. For example "a.id(+)=b.id" becomes
		// "a.id=b.id".
		return str.replaceAll("\\(\\+\\)","").replaceAll("\\*","");
	}

	/**
	 * getTheValidString uses this to exempt CLOB-like types from the string length check.
	 */
	protected abstract boolean isClob(String type);

	/**
	 * Called with the cursor on the template row. It must return the text of the named column,
	 * which may be a LOB depending on the database.
	 */
	protected abstract String getDataRuleFromResultSet(ResultSet rs, String fieldName)
		throws Exception;

	/** 编译静态文件单元*/
	public abstract void compileHtmlUnit(int temp_Id) throws Exception;

	public void updateHtmlUnitState(int id, int state) throws Exception
	{
		// The state is bound as a parameter and the id is appended as an int. Exceptions reach the
		// caller.
		String sqlUpdate = new StringBuffer("Update HtmlUnit_sys set State=? where Id=").append(id).toString();
		PreparedStatement smt = null;

		try
		{
			smt = conn.prepareStatement(sqlUpdate);
			smt.setInt(1,state);
			smt.execute();
		}
		finally
		{
			ConnectionManager.close(smt);
		}
	}

	/**
	 * Must select every column that makeTempFields reads by name.
	 */
	protected abstract String getMakeTempFields(int temp_Id);

	public TemplateField[] makeTempFields(int temp_Id)
	{
		TemplateField[] fields = null;
		TemplateField aField = null;
		String sql = null;
		Vector vt = new Vector();
		Statement smt = null;
		ResultSet rs = null;

		try
		{
			smt = conn.createStatement();
			sql = getMakeTempFields(temp_Id);
			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				aField = new TemplateField();

				aField.setTemp_Id(rs.getInt("Temp_Id"));
				aField.setId(rs.getInt("Id"));
				aField.setField_Id(rs.getInt("Field_Id"));
				aField.setFieldAlias(rs.getString("FieldAlias"));
				// A null or empty UseMethod throws here. The catch then returns null, because
				// fields has not been assigned yet.
				aField.setUseMethod(rs.getString("UseMethod").charAt(0));
				aField.setDisChinaName(rs.getString("DisChinaName"));
				aField.setFormCtrlType(rs.getString("FormCtrltype"));
				aField.setFormCtrlName(rs.getString("FormCtrlName"));
				aField.setDisplayStyle(rs.getString("DisplayStyle"));
				aField.setAssisAlias(rs.getString("AssisAlias"));
				aField.setIsMustInput(rs.getInt("IsMustInput"));
				aField.setIsParameter(rs.getInt("IsParameter"));
				aField.setExample(rs.getString("Example"));
				aField.setRoleId(rs.getString("RoleId"));
				aField.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
				aField.setAddField_Id(rs.getInt("Add_Field_Id"));
				aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
				aField.setPrintCell(rs.getString("PrintCell"));
				aField.setIsCodeItem(rs.getInt("IsCodeItem"));

				vt.add(aField);
			}

			// Returns null, not an empty array, when no rows are found.
			if(vt.size() > 0)
			{
				fields = new TemplateField[vt.size()];
				fields = (TemplateField[])vt.toArray(fields);
			}
			return fields;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return fields;
	}

	/**取得列表中引用系统字段的列表项 */
	public static String getSystemListField(String listId)
	{
		// Static, so it cannot use the instance connection. It takes its own from
		// ConnectionManager and closes it in finally.
		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String sql = new StringBuffer(
			"select a.ListFieldId,a.ListItemName from ListitemDefine_sys a, usertablefield_sys b").
			append(" where a.Field_Id=b.Id and a.List_Id=?").
			append(" and b.IsSystemField=1").toString();

		try
		{
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1, listId);
			rs = smt.executeQuery();
			while(rs.next())
			{
				// Output lines are "ListFieldId,ListItemName" separated by CRLF, and only items
				// whose field has IsSystemField=1 are included.
				if(sb.length() > 0) sb.append("\r\n");
				sb.append(rs.getInt("ListFieldId")).append(",");
				sb.append(rs.getString("ListItemName"));
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}

	public static String getAllListField(String listId)
	{
		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		// Same output format as getSystemListField, but without the system-field filter.
		String sql = new StringBuffer(
			"select a.ListFieldId,a.ListItemName from ListitemDefine_sys a where a.List_Id=?").toString();

		try
		{
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1, listId);
			rs = smt.executeQuery();
			while(rs.next())
			{
				if(sb.length() > 0) sb.append("\r\n");
				sb.append(rs.getInt("ListFieldId")).append(",");
				sb.append(rs.getString("ListItemName"));
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}

	public static String getLinkedField(String temp_Id)
	{
		Connection conn = null;
		PreparedStatement smt = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();
		String sql = new StringBuffer(
			"select a.ListItemName from ListitemDefine_sys a, ListTemplate_sys b")
			.append(" where a.List_Id=b.ListId and b.Temp_Id=?")
			.append(" order by a.DisplayOrder").toString();

		try
		{
			conn = ConnectionManager.getInstance().getConnection();
			smt = conn.prepareStatement(sql);
			smt.setString(1, temp_Id);
			rs = smt.executeQuery();
			int i = 0;
			while(rs.next())
			{
				if(sb.length() > 0) sb.append("\r\n");
				// Items are numbered by position in DisplayOrder, starting at 0, for example
				// "0,Name\r\n1,Age", rather than by their stored ids.
				sb.append(i ++).append(",");
				sb.append(rs.getString("ListItemName"));
			}
		}
		catch(Exception ex) {ex.printStackTrace();}
		finally
		{
			ConnectionManager.close(conn);
		}
		return sb.toString();
	}

	/**计算所有作为HTM文件在IE浏览器上打开之后的辅助录入所要进行的动作脚本 */
	public String makeAssisInputXml(ArrayList codeAlias, HashMap variables)
	{
		StringBuffer sqlForUnion = new StringBuffer();
		Statement smt = null;
		ResultSet rs = null;
		StringBuffer htmlBuf = new StringBuffer();
		StringBuffer unique = new StringBuffer();

		try
		{
			for(int i = 0; i < codeAlias.size(); i ++)
			{
				String alias = (String)codeAlias.get(i);
				String mainAlias = null;
				int pos = alias.indexOf(".");

				// Only "mainAlias.alias" entries are used. Entries without a dot, or whose main
				// alias has no code table in ObjectCache, contribute no query.
				if(pos != -1)
				{
					mainAlias = alias.substring(0,pos);
					if(unique.indexOf(alias) == -1)
					{
						String tableName = ObjectCache.getInstance().getCodeMainTable(mainAlias);
						if(tableName != null)
						{
							if(sqlForUnion.length() > 0)
							{
								sqlForUnion.append(" union ");
							}
							sqlForUnion.append("Select Alias,MainAlias,XmlUrl From ").
								append(tableName).
								append(" where MainAlias='").
								append(mainAlias).
								append("' and Alias='").
								append(alias.substring(pos + 1)).
								append("'");
							unique.append(mainAlias).append(",");
						}
					}
				}
			}

			if(sqlForUnion.length() > 0)
			{
				smt = conn.createStatement();
				rs = smt.executeQuery(sqlForUnion.toString());

				while(rs.next())
				{
					String alias = rs.getString("Alias");
					String mainAlias = rs.getString("MainAlias");
					String strXmlUrl = rs.getString("XmlUrl");

					if(strXmlUrl != null && !strXmlUrl.trim().equals(""))
					{
						// The key is the last path segment of XmlUrl, for example "/code/dept.xml"
						// gives "dept.xml". Recording it in the caller's variables map emits each
						// XML island once across every call that shares the map.
						int pos = strXmlUrl.lastIndexOf("/");
						String xmlAlias = null;

						if(pos != -1)
						{
							xmlAlias = strXmlUrl.substring(pos + 1);
						}
						else
						{
							xmlAlias = strXmlUrl;
						}
						if(!variables.containsKey(xmlAlias))
						{
							variables.put(xmlAlias,strXmlUrl);
							// Emits an XML data island with id "Assias_<mainAlias>_<alias>" that
							// loads the code list from XmlUrl.
							htmlBuf.append("<xml id=\"Assias_").
								append(mainAlias).
								append('_').
								append(alias).
								append("\"").
								append(" src=\"").
								append(strXmlUrl).
								append("\"></xml>\r\n");
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return htmlBuf.toString();
	}

	/**取得不定长部件所在的列表HTML模板进行提交操作时JS校验的代码 */
	public HashMap makeUnfixValidInputScript(int list_Id) throws Exception
	{
		Statement smt = null;
		ResultSet rs = null;
		HashMap vs = new HashMap();
		String sql = null;

		try
		{
			smt = conn.createStatement();
			sql = new StringBuffer("Select a.FieldAlias,b.FieldType,b.IsMayNull from ListitemDefine_sys a,UsertableField_sys b where a.Field_Id=b.Id and a.List_Id=")
				.append(list_Id).toString();
			rs = smt.executeQuery(sql);
			while(rs.next())
			{
				String fieldAlias = rs.getString("FieldAlias");
				String fieldType = rs.getString("FieldType");

				// Rows with a blank alias or type are skipped and never count as duplicates.
				if(StringTools.isBlankStr(fieldAlias) || StringTools.isBlankStr(fieldType))
					continue;

				if(vs.containsKey(fieldAlias))
				{
					// A repeated FieldAlias aborts the build. The catch below prints it and the
					// method returns null, so null means failure while an empty map means no rows.
					throw new Exception("不定长部件引用的查询列表中包含重复字段");
				}
				else
				{
					// Each value is {FieldType, IsMayNull as text}.
					vs.put(fieldAlias,new String[]{fieldType,String.valueOf(rs.getInt("IsMayNull"))});
				}
			}
			return vs;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return null;
	}

	/**
	 * 删除某个模板特定的启动方法
	 * @param temp_Id 模板Id
	 */
	public void deleteTemplateAction(int temp_Id) throws Exception
	{
		// Deletes only the row with Id 0, which is the row addTemplateEnterAction inserts, so
		// calling this first and then that method replaces the entry action.
		String sql = new StringBuffer("Delete From TemplateActionDefine_sys where Temp_Id=")
			.append(temp_Id).append(" and Id=0").toString();
		Statement smt = null;

		try
		{
			smt = conn.createStatement();
			smt.execute(sql);
		}
		finally
		{
			ConnectionManager.close(smt);
		}
	}

	/**
	 * 新增一条模板的启动方法
	 * @param tempId 模板Id
	 * @param enterClass 启动类名
	 */
	public void addTemplateEnterAction(int tempId, String enterClass) throws Exception
	{
		String sql = "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
		PreparedStatement ps = null;

		try
		{
			ps = conn.prepareStatement(sql);
			ps.setInt(1,tempId);
			// Fixed values: Id 0 (matched by deleteTemplateAction) and Action_Type -1. Exceptions
			// reach the caller and no transaction is opened here.
			ps.setInt(2,0);
			ps.setInt(3,-1);
			ps.setString(4,enterClass);
			ps.execute();
		}
		finally
		{
			ConnectionManager.close(ps);
		}
	}
}
