/*
 * Copies template definitions, with their field rows and action rows, into the database reached
 * through this manager's connection, reading the source data through another manager, which may be
 * this same one. getInstance loads a database-specific subclass by package name, and that subclass
 * supplies the max-id query, the mapping of a row to a Template and the insert of the main row.
 * copyTemplate drives each template in turn: it picks the target id, rewrites id, class and name,
 * inserts the main row, copies actions only when importing, then copies fields. Reads go through
 * the source manager's connection and writes go through this one's. If any step fails, the
 * templates recorded as added so far are deleted in a single transaction.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Vector;

import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateField;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * 模版完全复制Copy 可以在同库进行复制,也可以在多个数据库间复制.
 * 默认情况（temp_Id,class_Id可以保持）
 * */
public abstract class TemplateCopyManager extends A_DbManager{
	/**
	 * Charset name read once when the class loads; replaceContent uses it both to decode and to
	 * re-encode template content.
	 */
	private static  String saveEncoding=Configuration.getInstance().getSaveEncoding();

	public static TemplateCopyManager getInstance() {
		return getInstance(null);
	}
	
	public static TemplateCopyManager getInstance(String db_Type){
		TemplateCopyManager tcm=null;
		try {
			String pkName=db_Type;
			if (pkName==null) pkName=DEFAULT_DATABASE;
			// The class name is built from the type string, so "abc" loads
			// net.zalrovia.manager.abc.TemplateCopyManager; if loading or instantiation fails, the
			// trace is printed and null is returned.
			tcm = (TemplateCopyManager)Class.forName("net.zalrovia.manager."+pkName+".TemplateCopyManager").newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return tcm;
	}
	/**
	 * 
	 * @param ids :要复制模版的ID构成的字符串列表
	 * @param classId:要保存到的目录,-1表示保持原目录
	 * @param temps：要复制的模版
	 * @param sCopy：提供模版数据的源
	 * @param isKeepId:是否保持模版ID不变
	 * @return 状态码,-1表示失败
	 */
	public int copyTemplate(String ids,int classId,Template[] temps,TemplateCopyManager sCopy,boolean isKeepId){
		int stateCode=0;
		// Identity comparison: copying through the same manager counts as a duplicate inside one
		// database, and any other manager counts as an import.
		boolean isImport=(this!=sCopy);
		int newTempId=0;
		int oldTempId=0;
		StringBuffer addIds=new StringBuffer();
		String sql="Insert Into TemplateDefine_sys"+
				" (Temp_Id,Class_Id,TemplateName,AccessMethod,HtmlContent,DataRetrRule,ComponentDefine,VariableDefine,"+
				"InputParameter,AccessCondition,Status,AddDataRetrRule,IsEntrance,SubmitTarget,Formular,ItemTypePosition,CompileContent,"+
				"RoleId,RowRight,AppName,IsNeedLogin,BindingMode,ImportSource)"+
				" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		// A null or empty array skips the loop, so the method returns 0 and nothing is written.
		if (temps!=null&&temps.length>0){
			for (int i=0;i<temps.length;i++){
				if (isKeepId) {
					newTempId=temps[i].getTemp_Id();
				} else {
					// Without kept ids, each template asks the subclass query for a fresh id; a
					// result of 0 or below, including the -1 from a failed query, stops the whole
					// run.
					newTempId=getMaxTemplateId();
					if (newTempId<=0) {
						stateCode= -1;break;//如果无法获得最大ID,则置为失败,然后再处理
					}
				}
				oldTempId=temps[i].getTemp_Id();
				// The caller's Template objects are changed in place, so after the call they carry
				// the new id, class and name.
				temps[i].setTemp_Id(newTempId);
				if (classId!=-1) {
					temps[i].setClass_Id(classId);
				}
				// Only a same-database duplicate gets the copy suffix; an imported template keeps
				// its name.
				temps[i].setTemplateName(temps[i].getTemplateName()+(isImport?"":"_复制"));
				stateCode=copyNewTemplate(temps[i],sql,oldTempId);
				// Action rows are copied only when importing, so a same-database duplicate gets a
				// main row and fields but no actions.
				if (stateCode!=-1&&isImport)  stateCode=copyTemplateAction(oldTempId,newTempId,sCopy);
				
				if (stateCode==-1) break;
				// An id is recorded for cleanup only after its main row, and its actions when
				// importing, succeed. Example: ids 30 and 31 give "30,31".
				if (addIds.length()>0) addIds.append(",");
				addIds.append(newTempId);
				//开始复制字段
				stateCode=copyTemplateField(oldTempId,newTempId,sCopy);
				if (stateCode==-1) break;
			}//for
		}//if
		// Cleanup runs only on failure and only if at least one id was recorded; its own status is
		// discarded, so the caller still gets -1.
		if (stateCode==-1&&addIds.length()>0){
			deleteTemplate(addIds.toString());
		}
		return stateCode;
	}
	/**
	 * 通过模版Id返回模版动作
	 * @param temp_Id
	 * @return
	 */
	private TemplateActionBean[] getTemplateActionBean(int temp_Id){
		TemplateActionBean[] tabs=null;
		// The id is an int concatenated into the query, so only digits and a minus sign can reach
		// the SQL here.
		String sql="select * from TemplateActionDefine_sys where Temp_Id="+temp_Id;
		ArrayList list=new ArrayList();
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next()){
				TemplateActionBean tab=new TemplateActionBean();
				tab.setTemp_Id(rs.getInt("Temp_Id"));
				tab.setId(rs.getInt("Id"));
				tab.setActionType(rs.getInt("Action_Type"));
				tab.setActionClass(StringTools.ifNull(rs.getString("Class")));
				list.add(tab);
			}
			// Returns null rather than an empty array when the template has no action rows, and
			// also when the query throws.
			if (list.size()>0){
				tabs=new TemplateActionBean[list.size()];
				tabs=(TemplateActionBean[])list.toArray(tabs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tabs;
	}
	/**
	 * 
	 * @param oldTempId：原始模版ID
	 * @param newTempId：新的模版ID
	 * @param sCopy:源的Copy操作
	 * @return 状态码,-1表示失败
	 */
	protected int copyTemplateAction(int oldTempId,int newTempId,TemplateCopyManager sCopy){
		int stateCode=0;
		// Actions are read from the source manager but inserted through this manager's connection,
		// under the new template id while each action keeps its own Id.
		TemplateActionBean[] tabs=sCopy.getTemplateActionBean(oldTempId);
		PreparedStatement ps=null;
		try{
			if (tabs!=null) {
				String sql="Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
				ps=conn.prepareStatement(sql);
				for (int i=0;i<tabs.length;i++){
					ps.setInt(1,newTempId);
					ps.setInt(2,tabs[i].getId());
					ps.setInt(3,tabs[i].getActionType());
					ps.setString(4,StringTools.ifNull(tabs[i].getActionClass()));
					ps.execute();
				}
			}
		}catch(Exception ex){
			stateCode=-1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * 需要替换Binding模版的.从旧的模版ID到新的模版ID.
	 * @param content
	 * @param orgTemp_Id
	 * @param newTemp_Id
	 * @return
	 * @throws Exception
	 */
	protected byte[] replaceContent(byte[] content,int orgTemp_Id,int newTemp_Id)throws Exception{
		// Null or empty content is returned unchanged, without decoding.
		if (content==null||content.length==0) return content;
		String strContent=new String(content,saveEncoding);
		// Rewrites binding references to the new id. Example: with orgTemp_Id 12 and newTemp_Id
		// 30, "bind_12" becomes "bind_30".
		strContent=strContent.replaceAll("bind_"+orgTemp_Id,"bind_"+newTemp_Id);
		return strContent.getBytes(saveEncoding);
	}
	/**
	 * 完成模版基本的拷贝,由具体数据库实现
	 * @param temp
	 * @param sql
	 * @param oldTempId
	 * @return 状态码
	 */
	protected abstract int copyNewTemplate(Template temp,String sql,int oldTempId);
	/**
	 * Maps the current row of a TemplateDefine_sys query to a Template and must not move the
	 * cursor, because getTemplateByIds advances it.
	 */
	protected abstract Template getTemplateFromResultSet(ResultSet rs)throws Exception;
	/**
	 * The query must return the id to use in a column labelled "Id"; getMaxTemplateId reads only
	 * the first row.
	 */
	protected abstract String getMaxTemplateIdSql();
	
	/**
	 * 通过模版ID序列获得模版对象序列
	 * @param Ids
	 * @return
	 */
	public Template[] getTemplateByIds(String Ids){
		Template[] tls=null;
		//只接受由数字和逗号组成的ID列表
		if (Ids==null||!Ids.matches("[\\d,\\s-]*")) return tls;
		String sql="select * from TemplateDefine_sys where Temp_Id in("+Ids+")";
		Vector vec=new Vector();
		Statement stmt=null;
		ResultSet rs=null;
		try{
			stmt=conn.createStatement();
			rs=stmt.executeQuery(sql);
			while(rs.next()){
				vec.add(getTemplateFromResultSet(rs));
			}
			// Null is returned when nothing matches or when the query fails, never an empty array.
			if (vec.size()>0){
				tls=new Template[vec.size()];
				tls=(Template[])vec.toArray(tls);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tls;
	}
	private int copyTemplateField(int oldTemp_Id,int newTemp_Id,TemplateCopyManager sCopy){
		int stateCode=0;
		String sql="Insert into TemplateFieldDefine_sys" +
				" (Temp_Id,Id,Field_Id,Add_Field_Id,DisChinaName,FormCtrltype,FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,Operator,IsMustInput,IsParameter,IsCodeItem" +
				",AssisAlias,DisplayStyle,Example,RoleId,PrintCell,DisplayOrder)" +
				" values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		PreparedStatement ps=null;		
		// Fields come from the source manager; a template with no fields leaves stateCode at 0, so
		// a template without fields still counts as copied.
		TemplateField[] fields=sCopy.getTemplateFields(oldTemp_Id);
		if (fields!=null&&fields.length>0){
			try{
				ps=conn.prepareStatement(sql);
				for (int i=0;i<fields.length;i++){
					// The fetched field objects are re-stamped with the new id before binding, and
					// each keeps its own Id and the rest of its values.
					fields[i].setTemp_Id(newTemp_Id);
					ps.setInt(1,fields[i].getTemp_Id());
					ps.setInt(2,fields[i].getId());
					ps.setInt(3,fields[i].getField_Id());
					ps.setInt(4,fields[i].getAddField_Id());
					ps.setString(5,fields[i].getDisChinaName());
					ps.setString(6,fields[i].getFormCtrlType());
					ps.setString(7,fields[i].getFormCtrlName());
					ps.setString(8,fields[i].getFieldAlias());
					ps.setString(9,fields[i].getAddFieldAlias());
					// UseMethod is held as a single char and is written back as a one-character
					// string.
					ps.setString(10,fields[i].getUseMethod()+"");
					ps.setString(11,fields[i].getOperator());
					ps.setInt(12,fields[i].getIsMustInput());
					ps.setInt(13,fields[i].getIsParameter());
					ps.setInt(14,fields[i].getCodeItem());
					ps.setString(15,fields[i].getAssisAlias());
					ps.setString(16,fields[i].getDisplayStyle());
					ps.setString(17,fields[i].getExample());
					ps.setString(18,fields[i].getRoleId());
					ps.setString(19,fields[i].getPrintCell());
					ps.setInt(20,fields[i].getDisplayOrder());
					ps.execute();
				}
				
			}catch(Exception ex){
				// The first failing insert stops the loop; rows already inserted stay in place
				// until copyTemplate's cleanup removes them.
				stateCode= -1;
				ex.printStackTrace();
			}finally{
				ConnectionManager.close(ps);
			}
		}
		return stateCode;
	}
	protected TemplateField[] getTemplateFields(int temp_Id){
		Statement smt=null;
		ResultSet rs=null;
		TemplateField[] fields=null;
		Vector vFields=new Vector();
		try{
			smt=conn.createStatement();
			rs=smt.executeQuery("select * from TemplateFieldDefine_sys where Temp_Id="+temp_Id);
			while(rs.next()){
				TemplateField field=getTemplateFieldFromResult(rs);
				vFields.add(field);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		// Rows read before any exception are still returned, so a query that fails partway yields
		// a partial array.
		if (vFields.size()>0){
			fields=new TemplateField[vFields.size()];
			fields=(TemplateField[])vFields.toArray(fields);
		}		
		return fields;
	}
	private TemplateField getTemplateFieldFromResult(ResultSet rs)throws Exception{
		TemplateField field=new TemplateField();
		field.setTemp_Id(rs.getInt("Temp_Id"));
		field.setId(rs.getInt("Id"));
		field.setField_Id(rs.getInt("Field_Id"));
		field.setAddField_Id(rs.getInt("Add_Field_Id"));
		field.setDisChinaName(StringTools.ifNull(rs.getString("DisChinaName")));
		field.setFormCtrlType(StringTools.ifNull(rs.getString("FormCtrltype")));
		field.setFormCtrlName(StringTools.ifNull(rs.getString("FormCtrlName")));
		field.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
		field.setAddFieldAlias(StringTools.ifNull(rs.getString("Add_FieldAlias")));
		// Only the first character of the UseMethod column is kept.
		field.setUseMethod(StringTools.ifNull(rs.getString("UseMethod")).charAt(0));
		field.setOperator(StringTools.ifNull(rs.getString("Operator")));
		field.setIsMustInput(rs.getInt("IsMustInput"));
		field.setIsParameter(rs.getInt("IsParameter"));
		field.setIsCodeItem(rs.getInt("IsCodeItem"));
		field.setAssisAlias(StringTools.ifNull(rs.getString("AssisAlias")));
		field.setDisplayStyle(StringTools.ifNull(rs.getString("DisplayStyle")));
		field.setExample(StringTools.ifNull(rs.getString("Example")));
		field.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		field.setPrintCell(StringTools.ifNull(rs.getString("PrintCell")));
		field.setDisplayOrder(rs.getInt("DisplayOrder"));
		return field;
	}
	private int getMaxTemplateId(){
		Statement smt=null;
		ResultSet rs=null;
		// Stays -1 when the query returns no row or throws, which copyTemplate treats as failure.
		int idValue=-1;
		try{
			smt=conn.createStatement();
			rs=smt.executeQuery(this.getMaxTemplateIdSql());
			if (rs.next()){
				idValue=rs.getInt("Id");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return idValue;
	}
	/**
	 * 
	 * 用来内部完成事务删除模版定义,连同字段定义
	 * */
	private int deleteTemplate(String tempId){
		int stateCode=0;
		String sql="delete from TemplateDefine_sys where Temp_Id in("+tempId+")";
		String sql1="delete from TemplateFieldDefine_sys where Temp_Id in("+tempId+")";
		String sql2="delete from ListTemplate_sys where Temp_Id in("+tempId+")";
		String sql3="delete from TemplateActionDefine_sys where Temp_Id in("+tempId+")";
		Statement stmt=null;
		boolean oldAutoCommit=true;
		try{
			oldAutoCommit=conn.getAutoCommit();
			// Auto-commit is turned off so that the four deletes, covering the main rows, fields,
			// list entries and actions, commit or roll back together.
			conn.setAutoCommit(false);
			stmt=conn.createStatement();
			stmt.execute(sql);
			stmt.execute(sql1);
			stmt.execute(sql2);
			stmt.execute(sql3);
			conn.commit();
		}catch(Exception ex){
			stateCode= -1;
			ex.printStackTrace();
			try{
				conn.rollback();
			}catch(Exception x){}
		}finally{
			ConnectionManager.close(stmt);
			try{
				// Restores the caller's auto-commit setting whether the deletes succeeded or
				// failed, because the connection is shared by the whole manager.
				conn.setAutoCommit(oldAutoCommit);
			}catch(Exception x){}
		}
		return stateCode;
	}
	
}
