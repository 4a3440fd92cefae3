/*
 * Reads and writes template definitions in a MySQL-style database through `conn`, which is not
 * declared here and so comes from the parent manager. `makeTemplateParser` turns one
 * TemplateDefine_sys row into a parser object chosen by its access-method letter, and
 * `saveCompileContent` and `removeTemplateDefine` set or reset that row's compiled state. The
 * protected add, update and delete actions apply batches of field rows to TemplateFieldDefine_sys,
 * written as CRLF-separated lines of comma-separated values. Other methods build query text,
 * produce assisted-input `<xml>` tags, compile HTML units and store per-template permissions.
 * Template ids are ints appended straight into the SQL text. Some methods rethrow errors, while
 * others log them and return null, an empty string or -1.
 */
package net.zalrovia.templatedefine.manager.mysql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import net.gartania.engine.CommonSqlParser;
import net.zalrovia.templatedefine.compile.HtmlDataListUnitScan;
import net.zalrovia.templatedefine.compile.HtmlPaginationScan;
import net.zalrovia.templatedefine.compile.I_HtmlUnitScan;
import net.zalrovia.templatedefine.eo.A_TemplateParser;
import net.zalrovia.templatedefine.eo.EditTemplateParser;
import net.zalrovia.templatedefine.eo.ExecuteTemplateParser;
import net.zalrovia.templatedefine.eo.FrameTemplateParser;
import net.zalrovia.templatedefine.eo.MixedEditTemplateParser;
import net.zalrovia.templatedefine.eo.QueryTemplateParser;
import net.zalrovia.templatedefine.eo.StatisTemplateParser;
import net.zalrovia.templatedefine.eo.ViewTemplateParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class TemplateDefineManager extends  
   net.zalrovia.templatedefine.manager.TemplateDefineManager {
   /**
    * Read once when the class loads, then used to turn HTML text into bytes in `savePageTemplate`.
    */
   private static String saveEncoding = Configuration.getInstance()
				.getSaveEncoding();
	public TemplateDefineManager(){
		super();
	}
	
	/** 保存页面模板内容
	* @param temp_Id :模板定义ID
	* @param htmlContent :HTML内容
	*/
	public void savePageTemplate(int temp_Id,String htmlContent)throws Exception{
		PreparedStatement ps = null;
		String sql = new StringBuffer("update TemplateDefine_sys set HtmlContent=? where Temp_Id=").append(temp_Id).toString();
		try{
		ps = conn.prepareStatement(sql);
		// The content is stored as bytes in the configured encoding, so whatever reads HtmlContent
		// back must decode with the same encoding; an unknown encoding name or a null
		// `htmlContent` throws before any update runs.
		ps.setBytes(1,htmlContent.getBytes(saveEncoding));
		ps.execute();
		}finally{
			ConnectionManager.close(ps);
		}
	}
	
	/** 生成解析器实例
	* @param temp_Id :模板定义ID
	* @return A_TemplateParser: 返回解析器实例
	*/
	public A_TemplateParser makeTemplateParser(int temp_Id){
		// Stays null when no row has this id, and also when anything in the try block throws,
		// because the catch only logs.
		A_TemplateParser parser = null;
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		char accessmethod = ' ';
		
		try{
			smt = conn.createStatement();
			sql = new StringBuffer("select Temp_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,InputParameter,AccessCondition,AddDataRetrRule,isEntrance,SubmitTarget,Formular,RoleId,appName,isNeedLogin,BindingMode from TemplateDefine_sys where Temp_Id=").append(temp_Id).toString();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				// Only the first letter counts, so "query" and "q" pick the same parser; an empty
				// or null AccessMethod throws here and the method returns null.
				accessmethod = rs.getString("accessmethod").charAt(0);
				
				if('q' == accessmethod){//查询模板
					parser = new QueryTemplateParser();
				}else if('e' == accessmethod){//编辑模板
					parser = new EditTemplateParser();
				}else if('v' == accessmethod){//检索模板
					parser = new ViewTemplateParser();	
				}else if('s' == accessmethod){//统计模板
					parser = new StatisTemplateParser();		
				}else if('f' == accessmethod){//框架模板
					parser = new FrameTemplateParser();
				}else if('m' == accessmethod){//mixedModel 查询编辑模板					
					parser = new MixedEditTemplateParser();
				}else if('r' == accessmethod){//执行模式
					parser = new ExecuteTemplateParser();
				}
				// A letter matching none of the branches leaves `parser` null, so this line throws
				// and the method returns null. Text columns here go through `StringTools.ifNull`,
				// while AccessCondition, SubmitTarget, Formular, appName and RoleId are passed on
				// exactly as read.
				parser.setHtmlContent(StringTools.ifNull(Tools.readFromBlob(rs.getBlob("HTMLContent"))));
				parser.setTemplateName(rs.getString("TemplateName"));
				parser.setTemp_Id(rs.getInt("Temp_Id"));
				parser.setDataRetrRule(StringTools.ifNull(rs.getString("DataRetrRule")));
				parser.setAddDataRetrRule(StringTools.ifNull(rs.getString("AddDataRetrRule")));
				parser.setAccessMethod(rs.getString("AccessMethod"));
				parser.setComponentDefine(StringTools.ifNull(rs.getString("ComponentDefine")));
				parser.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
				parser.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
				parser.setAccessCondition(rs.getString("AccessCondition"));
				parser.setIsEntrance(rs.getInt("isEntrance"));
				parser.setSubmitTarget(rs.getString("SubmitTarget"));
				parser.setFormular(rs.getString("Formular"));
				parser.setAppName(rs.getString("appName"));
				parser.setRoleId(rs.getString("RoleId"));
				parser.setIsNeedLogin(rs.getInt("isNeedLogin"));
				// JDBC `getInt` returns 0 for SQL NULL, so binding is on only when BindingMode is
				// exactly 1.
				parser.setDataBinding(rs.getInt("BindingMode")==1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return parser;
	}
	
	
	
	
	/** 添加动作实现部分
	 *  
	 * @param addString 行提交内容 
	 * @param temp_Id 表单定义ID
	 * @throws Exception :SQL异常
	 */
	protected void addAction(Connection conn,String addString,int temp_Id) throws Exception{
		String sql = null;
		PreparedStatement stmt = null;
		int j = 0;		
		// Each CRLF-separated line is one new field row; `split` without a limit drops trailing
		// empty strings, so a final CRLF adds no row, but an empty `addString` still yields one
		// empty line.
		String[] addArrValue = addString.split("\r\n");		
		try{						
			// The new Id is one more than the largest Id already stored for this template, and 1
			// for its first field; for example, existing Ids 1, 2 and 5 give 6. The aggregate
			// select returns one row even when nothing matches, and it is run again on each
			// execute, so lines in one call get consecutive Ids.
			sql = new StringBuffer("Insert into TemplateFieldDefine_sys (Id,FieldAlias,DisChinaName,Field_Id, FormCtrlName, " +
								"FormCtrlType, Operator, DisplayStyle,UseMethod, AssisAlias, IsMustInput, IsParameter," +
								"Example,Add_FieldAlias,Add_Field_Id,IsCodeItem,Temp_Id,PrintCell) select IfNull(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from TemplateFieldDefine_sys where temp_Id=").append(temp_Id).toString();		
									
			stmt = conn.prepareStatement(sql);						
			for(int i = 0;i < addArrValue.length;i ++){					
				// With a limit of 17, trailing empty fields are kept, so blank numeric fields
				// reach the empty checks below, and any extra commas stay inside the last field; a
				// line with fewer than 17 fields throws out-of-bounds. Field 0 is never bound.
				String[] updateVolume = addArrValue[i].split(",",17);		
				j = 0;
				j++;stmt.setString(j,updateVolume[j]);				
				j++;stmt.setString(j,updateVolume[j]);			
				// Field_Id is parsed with no empty check, so a blank value throws, unlike the four
				// int columns below that map "" to 0.
				j++;stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				j++;stmt.setString(j,updateVolume[j]);							
				j++;stmt.setString(j,updateVolume[j]);				
				j++;stmt.setString(j,updateVolume[j]);
				j++;stmt.setString(j,updateVolume[j]);				
				j++;stmt.setString(j,updateVolume[j]);								
				j++;stmt.setString(j, updateVolume[j]);
				j++;
				
				// IsMustInput and then IsParameter are written as 0 when their fields are empty;
				// the same rule applies further down to Add_Field_Id and IsCodeItem.
				if(updateVolume[j].equalsIgnoreCase("")){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));		
				}
				j++;	
				if(updateVolume[j].equalsIgnoreCase("")){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));							
				}
				
			   j++;				
				stmt.setString(j,updateVolume[j]);
			   j++;
				stmt.setString(j, updateVolume[j]);
				j++;
				if(updateVolume[j].equalsIgnoreCase("")){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				}
				j++;				
				if(updateVolume[j].equalsIgnoreCase("")){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));				
				}			
				// Placeholder 16 is the template id itself, not a field; `j` is still 15 here, so
				// the next increment reads field 16 into placeholder 17, PrintCell.
				stmt.setInt(16,temp_Id);
				j++;
				stmt.setString(17,updateVolume[j]);				
				stmt.execute();
			}			
		}catch(Exception ex){
			// The new Exception carries only the message of the original error. Lines executed
			// before the failing one are not undone here.
			throw new Exception(ex.getMessage());
		}finally{
			ConnectionManager.close(stmt);
		}
	}
	
	/** 存储模板更新信息
	 * @param updateString :更新内容
	 * @param temp_Id :字段分配ID
	 * @throws Exception :SQL异常
	 */
	protected void updateAction(Connection conn,String updateString,int temp_Id) throws Exception{
		String sql = null;
		// Same line layout as `addAction`, except that field 0 is the record Id for the where
		// clause and fields 1 to 16 fill placeholders 1 to 16, with PrintCell last.
		String[] updateArrValue = updateString.split("\r\n");
		PreparedStatement stmt = null;
		int j = 0;		
		try{						
			sql = new StringBuffer("update TemplateFieldDefine_sys set FieldAlias=?,DisChinaName=?,Field_Id=?,FormCtrlName=?," +
					"FormCtrlType=?,Operator=?,DisplayStyle=?,UseMethod=?,AssisAlias=?,IsMustInput=?,IsParameter=?,Example=?," +
					"Add_FieldAlias=?,Add_Field_Id=?,IsCodeItem=?,PrintCell=? where Id=? and Temp_Id = ").append(temp_Id).toString();
				
			stmt = conn.prepareStatement(sql);												
			for(int i = 0;i < updateArrValue.length;i ++){	
				String[] updateVolume = updateArrValue[i].split(",",17);		
				
				j = 0;
				j++;stmt.setString(j,updateVolume[j]);		
				j++;stmt.setString(j,updateVolume[j]);
				// As in `addAction`, a blank Field_Id throws instead of becoming 0.
				j++;stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				j++;stmt.setString(j,updateVolume[j]);											
				j++;stmt.setString(j,updateVolume[j]);			
				j++;stmt.setString(j,updateVolume[j]);				
				j++;stmt.setString(j,updateVolume[j]);								
				j++;stmt.setString(j,updateVolume[j]);				
				j++;stmt.setString(j,updateVolume[j]);				
				j++;
				if("".equalsIgnoreCase(updateVolume[j])){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				}				
				j++;
				if("".equalsIgnoreCase(updateVolume[j])){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				}	
				j++;stmt.setString(j,updateVolume[j]);								
				j++;stmt.setString(j,updateVolume[j]);		
				j++;
				if(updateVolume[j].equalsIgnoreCase("")){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				}
				j++;
				if(updateVolume[j].equalsIgnoreCase("")){
					stmt.setInt(j,0);
				}else{
					stmt.setInt(j,Integer.parseInt(updateVolume[j]));
				}
				j++;stmt.setString(j,updateVolume[j]);
					
				// `j` is 16 after PrintCell, so `++j` binds field 0 to placeholder 17, the `Id=?`
				// condition.
				stmt.setInt(++j,Integer.parseInt(updateVolume[0]));
				stmt.execute();
			}			
		}catch(Exception ex){
			throw new Exception(ex.getMessage());
		}finally{
			ConnectionManager.close(stmt);
		}
	}
	
	/** 删除模板对ID
	 * @param deleteString :更新内容
	 * @param temp_Id :字段分配ID
	 * @throws Exception :SQL异常
	 */
	protected void deleteAction(Connection conn,String deleteString, int temp_Id) throws Exception{
		PreparedStatement stmt = null;
		String sql = null;
		int j = 0;
		// Each line holds one field Id; an empty `deleteString` gives one empty line, which fails
		// to parse and throws.
		String[] deleteArrValue = deleteString.split("\r\n");
		try{			
			// Deleting only within the given template means a matching Id from another template is
			// left alone.
			sql = new StringBuffer("delete from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).append(" and Id=?").toString();					
			stmt = conn.prepareStatement(sql);		
			int i = 0;
			while(i < deleteArrValue.length){
				stmt.setInt(1,Integer.parseInt(deleteArrValue[i]));				
				stmt.execute();
				i++;
				j++;				
			}
		}catch(Exception ex){
			throw new Exception(ex.getMessage());
		} finally {
			ConnectionManager.close(stmt);
		}
	}
	
	/**
	 * 取表单验证脚本的SQL语句
	 * @param temp_Id :表单定义Id
	 * @return
	 */
	protected String getMakeValidInputScriptSql(int temp_Id){
		// Selects fields used in modes 2 or 3 whose Field_Id links to a user table field with a
		// positive id, leaving out file, hidden and null control types; MySQL `isNull(x)=0` means
		// x is not null.
		return new StringBuffer("select a.DisChinaName,a.FormCtrlName,a.FormCtrltype,a.IsMustInput,a.IsCodeItem,a.PrintCell,b.FieldType from TemplateFieldDefine_sys a,usertablefield_sys b where a.Field_Id = b.id and b.id>0 and (a.UseMethod='2' or a.UseMethod='3') and a.FormCtrltype<>'file' and a.FormCtrltype <>'hidden' and isNull(a.FormCtrltype)=0 and a.Temp_Id=").append(temp_Id).append(" order by a.DisplayOrder, a.Id").toString();
	}
	
	/**
	 * 保存组件信息
	 * @param componentValues :组件信息
	 * @param temp_Id :模板定义编号
	 * @throws Exception :发生异常
	 */
	protected void saveComponentDefine(Connection conn,String componentValues, int temp_Id) throws Exception{
	     PreparedStatement ps = null;
		 String sql = new StringBuffer("update TemplateDefine_sys set ComponentDefine=? where Temp_Id=").append(temp_Id).toString();	
		 try{
			ps = conn.prepareStatement(sql);
			// The literal "NONE" clears ComponentDefine to an empty string; a null
			// `componentValues` throws here, and the error is rethrown with its message only.
			if(componentValues.equals("NONE")){
			    ps.setString(1,"");
			}else{
			   ps.setString(1,componentValues);
			}
			ps.execute();
		 } catch(Exception ex){
		     throw new Exception(ex.getMessage());
		 } finally {
		     ConnectionManager.close(ps);
		 }
	}

	
	/**
	 * 清除模板定义信息
	 * @param temp_Id :模板编号
	 * @return
	 */
	public int removeTemplateDefine(int temp_Id){
		String sql = null;
		PreparedStatement ps = null;
		int stateCode = 0;
		try{
			// Every field row of the template is removed first, then the template row is reset.
			sql = new StringBuffer("delete from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).toString();
			ps = conn.prepareStatement(sql);
			ps.execute();
			// `ps` is closed before it is reused, because the finally block closes only the second
			// statement.
			ConnectionManager.close(ps);
			// Clears both blobs and the generated rules and sets Status back to 0, the reverse of
			// the Status=1 written by `saveCompileContent`.
			sql = new StringBuffer("update TemplateDefine_sys set HtmlContent=?,CompileContent=?,DataRetrRule='',ComponentDefine='',AddDataRetrRule='',Status=0,ItemTypePosition=0 where Temp_Id = ").append(temp_Id).toString();
			ps = conn.prepareStatement(sql);
			ps.setNull(1,Types.BLOB);
			ps.setNull(2,Types.BLOB);
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
		
	}
	/**
	 * 处理辅助录入模板中的xml信息
	 * @param temp_Id :模板编号
	 * @return :辅助录入xml数据
	 */
	public String makeAssisInputXml(int temp_Id,String contextPath,HashMap variables){
		String strTablealias = "";
		String strTableName = "";
		String sqlForUnion = "";
		String strContextPath = contextPath.endsWith("/")?contextPath.trim().substring(0,contextPath.trim().length() - 1 ):contextPath.trim();
		Statement smt = null;
		ResultSet rs = null;
		// `distinct` works on (tablename, alias) pairs, so one alias can come back with several
		// tables; this list keeps only the first row seen per alias.
		ArrayList existElement = new ArrayList();
		try{
			smt = conn.createStatement();
			String sql = new StringBuffer("SELECT distinct a.tablename, a.alias from AssisInputRegister_sys a, TemplateFieldDefine_sys b where isNull(b.AssisAlias)=0 AND b.Temp_Id = ").append(temp_Id).append(" AND b.FormCtrltype <> 'hidden' AND ")
					.append("b.FormCtrltype <> 'file' and isNull(b.FormCtrltype)=0 and  ")
					.append("a.alias = substring(b.AssisAlias, 1, instr(b.AssisAlias, '.')- 1)").toString();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				strTablealias = rs.getString(2);
				if(rs.wasNull()){
					continue;
				}
				if(existElement.contains(strTablealias)){
					continue;
				}else{
					// The alias is recorded before its table name is checked, so if its first row
					// has a blank table name, later rows with that alias are skipped too.
					existElement.add(strTablealias);
				}
				strTableName = rs.getString(1);
				if(rs.wasNull() || strTableName.trim().equals("") || strTablealias.trim().equals("")){
					continue;
				}
				if(!sqlForUnion.equals("")){
					sqlForUnion = sqlForUnion +" union ";
				}
				// Adds one select per registry table, matching `alias + '.' + a.alias` to
				// AssisAlias ("dept" and "code" give "dept.code") for text, textarea and select
				// controls only; the parts are joined with " union ". The table name and alias go
				// into the SQL exactly as read from the registry.
				sqlForUnion = sqlForUnion + "select distinct b.AssisAlias,a.xmlUrl from "+strTableName+" a,TemplateFieldDefine_sys b where concat('"+strTablealias+".', a.alias) =b.AssisAlias and b.Temp_Id ="  +temp_Id+" and (b.FormCtrltype='text' or b.FormCtrltype='textarea' or b.FormCtrltype='select')";
			}						
		}catch(Exception ex){
			ex.printStackTrace();
		}	finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Runs even after a logged error or when no rows matched; an empty union string gives "".
		return makeAssisInputXml0(sqlForUnion,variables);
	}
	/**
	 * 读取注册表获取并组织XML内容
	 * @param sqlForUnion :辅助录入sql查询语句
	 * @param variables :已输出的代码别名
	 * @return :辅助录入xml数据
	 */
	private String makeAssisInputXml0(String sqlForUnion,HashMap variables){
		StringBuffer strAliasXml = new StringBuffer("");
		Statement smt = null;
		ResultSet rs = null;
		try{
					smt = conn.createStatement();
					if(!sqlForUnion.trim().equals("")){
						rs = smt.executeQuery(sqlForUnion);
						while(rs.next()){
								String alias = rs.getString(1);
								if(rs.wasNull()){
									continue;
								}
								String strXmlUrl = rs.getString(2);
								if(rs.wasNull() || alias.trim().equals("") || strXmlUrl.trim().equals("")){
									continue;
								}
								// The code alias is the last path segment of the URL, for example
								// "dept.xml" from "/codes/dept.xml", or the whole URL when it has
								// no slash.
								int pos = strXmlUrl.lastIndexOf("/");
								String codeAlias = strXmlUrl;
								if(pos != -1){
									codeAlias = strXmlUrl.substring(pos + 1);
								}else{
									codeAlias = strXmlUrl;
								}
								// `variables` is the caller's map and is changed here: a file name
								// already in it, even under another path, emits no second tag.
								if(!variables.containsKey(codeAlias)){
									variables.put(codeAlias,strXmlUrl);
									// Produces a tag such as `<xml id="Assias_dept_code"
									// src="/codes/dept.xml"></xml>` plus CRLF, with dots in the
									// alias turned into underscores.
									strAliasXml.append((new StringBuffer("<xml id=\"Assias_")).append(alias.replace('.','_')).append("\"").append(" src=\"").append(strXmlUrl).append("\"></xml>\r\n").toString());
								}
						}
					}						
			}catch(Exception ex){
					ex.printStackTrace();
					// On failure the built text is discarded, but entries already put into
					// `variables` remain.
					strAliasXml = new StringBuffer();
			}	finally{
					ConnectionManager.close(rs);
					ConnectionManager.close(smt);
			}
			return strAliasXml.toString();
	}
	/** 存储编译后的内容，供运行时使用。
	 * @param temp_Id :模板编号
	 * @param sqlForAdd :添加语句
	 * @param sqlForEdit :编译的SQL信息
	 * @param accessCondition :编译SQL中有条件 标记。
	 * @param htmlContent :HTML编译信息。
	 * @param position :项目类型位置
	 * @return :编辑状态码
	 */
	public int saveCompileContent(int temp_Id,String sqlForAdd,String sqlForEdit,String accessCondition,byte[] htmlContent,int position){
		// Sets Status to 1 along with the compiled blob and rules; it returns 0 on success and -1
		// when anything fails, after logging the error.
		String sql = new StringBuffer("update TemplateDefine_sys set AddDataRetrRule=?,DataRetrRule=?,AccessCondition=?,ItemTypePosition=").append(position).append(",CompileContent=?,Status=1 where Temp_Id=").append(temp_Id).toString();
		PreparedStatement ps = null;
		int stateCode = 0;
		try{
			ps = conn.prepareStatement(sql);
			ps.setString(1,sqlForAdd);
			ps.setString(2,sqlForEdit);
			ps.setString(3,accessCondition);
			ps.setBytes(4,htmlContent);	
			ps.execute();						
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	
	/**
	 * 取模板字段SQL语句
	 * @param temp_Id :模板编号
	 * @return :模板字段SQL语句
	 */
	protected String getMakeTempFields(int temp_Id){
		// The left outer join keeps template fields that have no UserTableField_sys match, with a
		// null FieldType.
		String sql = new StringBuffer("select a.*,b.FieldType from TemplateFieldDefine_sys a left outer join UserTableField_sys b on a.Field_Id=b.Id where a.Temp_Id = ").append(temp_Id).append(" order by a.DisplayOrder,a.id").toString();
	    return sql;	
	}
	
	/** 在ResultSet中取指定字段的数据查询规则
	 * @param rs :结果集
	 * @param fieldName :字段名称
	 * @return String
	 * @throws Exception
	 */
	protected String getDataRuleFromResultSet(ResultSet rs,String fieldName)
		throws Exception{
		// Reads the rule as a plain string column; `getComponentDefine` below does the same.
		return rs.getString(fieldName);
	}
	
	/** 判断是否为大字段，如果字段为大字段，生成SQL语句时将取固定值
	 * @param fieldType :查询字段类型
	 * @return boolean
	 * <br> 如果字段类型为此类型时返回true,否则返回false

	 */
	protected boolean isClob(String fieldType){
			// Always false here, so this class treats no field type as a large field.
			return false;
	}
	
	/** 从Rs中取组件定义
	 * @param rs
	 * @return 
	 * @throws Exception
	 */
	protected String getComponentDefine(ResultSet rs)throws Exception{
		return rs.getString("ComponentDefine");
	}

	/** 拆分关联关系为数组，下标为0的数据为模板关联关系，下标为1的数据为系统表的关系。
	 * @param relation :关系信息。
	 * @return Object :关系信息数组，下标为0的数据为模板关联关系，下标为1的数据为系统表的关系。
	 */
	protected Object[] getFieldJoin(String relation){
		// obj[1] is TRUE when the relation has no " where ", and obj[0] then comes from
		// `CommonSqlParser.splitRelation`. Otherwise obj[0] is the text after the first " where "
		// split on the case-sensitive " And ", so "from a, b where a.x=b.y And b.z=1" gives
		// ["a.x=b.y", "b.z=1"] and FALSE. A null relation leaves both null.
		Object[] obj = new Object[2];
		String[] arrTemp = null;
		String tempJoinSql = null;
		ArrayList arrList = new ArrayList();
		if(relation != null){
			obj[1] = new Boolean(relation.indexOf(" where ") == -1);
			if(((Boolean)obj[1]).booleanValue()){
				arrTemp = CommonSqlParser.getInstance().splitRelation(relation);
				obj[0] = arrTemp;
			}
			else if(relation.indexOf(" where ") != -1){
				relation = relation.substring(relation.indexOf(" where ")+" where ".length());
				arrTemp = relation.split(" And ");
				obj[0] = arrTemp;
			}
		}
		return obj;
	}
	
	/**
	 * 编译HTML单元并保存其索引区域
	 * @param id :HTML单元编号
	 * @throws Exception :编译异常
	 */
	public void compileHtmlUnit(int id) throws Exception{
		I_HtmlUnitScan hus = null;
		String sql = new StringBuffer("select Content, type from HtmlUnit_sys where Id=").append(id).toString();
		String sqlUpdate = new StringBuffer("Update HtmlUnit_sys set IndexArea=?,TokenNumber=?,State=1 where Id=").append(id).toString();
		
		PreparedStatement smt = null;
		ResultSet rs = null;
		String indexArea = null;
		int type = 0;
		smt = conn.prepareStatement(sql);
		rs = smt.executeQuery();
		if(rs.next()){
			type = rs.getInt("Type");
			// Types 1 and 3 share the data-list scanner and type 2 uses the pagination scanner;
			// any other type throws below.
			if(type == 1 ||
					type == 3){
				hus = new HtmlDataListUnitScan();
			}else if(type == 2){
				hus = new HtmlPaginationScan();
				
			}
			if(hus != null){
				hus.setType(type);
				hus.setContent(rs.getString("Content"));
			}
			if(hus == null){
				throw new Exception("不支持的HTML单元类型");
			}
			// The scanner's target content becomes IndexArea and its token count becomes
			// TokenNumber, and State is set to 1.
			indexArea = hus.getTargetContent();
			smt = conn.prepareStatement(sqlUpdate);
			smt.setString(1,indexArea);
			smt.setInt(2,hus.getToken().size());
			smt.execute();
		}else{
			// A missing id is reported as an error rather than ignored.
			throw new Exception("当前记录不存在");
		}
	}

	/**
	 * 取表单字段信息设置SQL语句
	 * @param temp_Id :表单字段信息
	 */
	protected String getFieldSettingSql(int temp_Id){
		// IfNull gives F_Id a value of -1000 when a field has no matching UserTableField_sys row,
		// so callers can tell unlinked fields from linked ones.
		return new StringBuffer("select a.Id,DisChinaName,Field_Id,FormCtrlName,FormCtrlType,Operator,DisplayStyle,UseMethod,AssisAlias,a.PrintCell,IsMustInput,Example,IsParameter,FieldAlias,Add_FieldAlias,Add_Field_Id,IsCodeItem,b.FieldType,IfNull(b.Id, -1000) as F_Id from TemplateFieldDefine_sys a left outer join UserTableField_sys b on a.Field_Id=b.Id where Temp_id=").append(temp_Id).append(" order by a.DisplayOrder,a.id").toString();
	}
	
	/**
	 * 保存字段属性
	 * @param temp_Id :表单编号
	 * @param permission :表单权限定义
	 */
	public void saveFieldPermission(int temp_Id,String permission) throws Exception{
		PreparedStatement smt = null;
		boolean _is = isExistCompileRecord(temp_Id);
		String sql0 = null,sql1 = null;
		// No record and a blank permission: nothing to do. No record: insert. Record and a
		// non-blank permission: update. Record and a blank permission: delete the row.
		if(!_is){
			if(StringTools.isBlankStr(permission)){
				return;
			}
			sql0 = new StringBuffer("Insert Into TemplateCompile_sys(Temp_Id,Permission) values(").append(temp_Id).append(",?)").toString();
		}else{
			if(!StringTools.isBlankStr(permission)){
				sql0 = new StringBuffer("update TemplateCompile_sys set Permission=? where Temp_Id=").append(temp_Id).toString();
			}else{
				sql1 = new StringBuffer("Delete from TemplateCompile_sys where Temp_Id=").append(temp_Id).toString();
			}
		}
		try{
		if(sql1 != null){
			smt = conn.prepareStatement(sql1);
			smt.execute();
			// Returning inside the try still runs the finally, so the delete statement is closed.
			return;
		}
		smt = conn.prepareStatement(sql0);
		smt.setString(1,permission);
		smt.execute();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	
	/**
	 * 取字段属性
	 * @param temp_Id :表单定义Id
	 * @return
	 */
	public String getTemplateFieldPermission(int temp_Id){
		Statement smt = null;
		ResultSet rs = null;
		// Stays null when the template has no permission row, and also when the query fails,
		// because the error is only logged.
		String permission = null;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(new StringBuffer("Select Permission from TemplateCompile_sys where Temp_Id=").append(temp_Id).toString());
			if(rs.next()){
				permission = rs.getString("Permission");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return permission;
	}
	
	
}
