/*
 * Stores and reads template definitions: template classes arranged by hierarchy strings,
 * templates, their fields and actions, and HTML units, all through the connection conn inherited
 * from A_DbManager. getInstance loads a database-specific subclass by reflection; that subclass
 * supplies dialect-specific SQL and text readers through the abstract methods, and the shared code
 * here runs the statements. Most methods catch and print exceptions, then report failure as a -1
 * state code, a null result or an empty map. The import helpers and some readers let exceptions
 * propagate instead, so a caller can run several of them inside its own transaction.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import net.gartania.call.eo.RightMappingBean;
import net.gartania.engine.control.io.ComponentParser;
import net.zalrovia.eo.Template;
import net.zalrovia.eo.TemplateActionBean;
import net.zalrovia.eo.TemplateClass;
import net.zalrovia.eo.TemplateField;
import net.zalrovia.eo.TemplateResource;
import net.zalrovia.templatedefine.eo.HtmlUnit;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public abstract class TemplateManager extends A_DbManager{

	/**
	 * Uses the default database type by passing null to the overload below.
	 */
	public static TemplateManager getInstance(){
		return getInstance(null);
	}
	/**
	 * Builds the class name "net.zalrovia.manager." + type + ".TemplateManager" and instantiates
	 * it through its no-argument constructor. Each call creates a new instance. A null type falls
	 * back to DEFAULT_DATABASE. Any failure, such as no such class or a class that is not a
	 * TemplateManager subclass, is printed and yields null, so callers must check the result.
	 */
	public static TemplateManager getInstance(String db_Type){
		TemplateManager tm = null;
		String pkName = db_Type;
		try{
			if(pkName==null){
				pkName = DEFAULT_DATABASE;
			}
			tm = (TemplateManager)Class.forName("net.zalrovia.manager."+pkName+".TemplateManager").newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
		}
		return tm;
	}
	
	/**
	 * Insert statement for a template class; addTemplateClass binds exactly three parameters in
	 * the order parent id, name, hierarchy.
	 */
	protected abstract String getAddTemplateClassSql();
	/**
	 * Computes the hierarchy string for a new child of class id, and is shared by addTemplateClass
	 * and isOldParent. For a real parent, the first row of the subclass query is read as the
	 * parent's own hierarchy and the second row as its largest existing child. The ids -1 and 0
	 * mean top level, and then only the largest top-level hierarchy is read. Both values go to
	 * StringTools.getHierarchy. Errors are printed, not rethrown, and the nodes read so far still
	 * go to getHierarchy.
	 */
	private String getChildHierarchy(int id){
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try{
			if(id!=-1 && id!=0){
				sql = getChildHierarchySql(id);
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if(rs.next()){
					currentNode = rs.getString(1);
					// A missing parent row value throws here, but the catch below only prints it,
					// so currentNode stays null when getHierarchy is called.
					if(currentNode==null){
						throw new Exception("该模板分类已经不存在");
					}
				}
				// The cursor is read in order: the second row is only reached after the first, so
				// the subclass query must return the parent first and its largest child second.
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}else{
				sql = getChildHierarchySql1();
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if(rs.next()){
					maxChildNode = rs.getString(1);
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode,maxChildNode);
	}
	/**
	 * Must return the parent's hierarchy in the first row and the largest child hierarchy in the
	 * second, as read by getChildHierarchy.
	 */
	protected abstract String getChildHierarchySql(int id);
	/**
	 * Query for the top-level case; only the first column of its first row is read, as the largest
	 * existing top-level hierarchy.
	 */
	protected abstract String getChildHierarchySql1();
	/**
	 * Keys are id strings, so TreeMap orders them as text: "10" sorts before "2". If an id appears
	 * twice, the first row read is kept. On failure the entries read so far are returned.
	 */
	public TreeMap getAllTemplateClass(){
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap orgList = new TreeMap();
		String sql = "select * from templateClassDefine_sys";
		TemplateClass tc = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				tc = this.getTemplateClassFromResultSet(rs);
				if(!orgList.containsKey(""+tc.getId())){
					orgList.put(""+tc.getId(),tc);
				}
			}
			return orgList;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return orgList;
	}	
	/**
	 * Query whose first column in its first row is the next free action id for the template.
	 */
	protected abstract String getNextTemplateActionSql(int temp_Id);
	/**
	 * Returns -1 when the query yields no row or fails, which addTemplateAction treats as a stop
	 * signal. Closing the statement also closes its result set under JDBC.
	 */
	protected int getNextTemplateActionId(int temp_Id){
		int id = -1;
		Statement smt = null;
		ResultSet rs = null;
		String sql = this.getNextTemplateActionSql(temp_Id);
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				id = rs.getInt(1);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return id;
	}
	
	/**
	 * True as soon as any action row exists for the same template and action type. The bean's id
	 * is not compared, and a query error counts as not found.
	 */
	public boolean isExistAction(TemplateActionBean actionBean){
		boolean bl = false;
		Statement smt = null;
		ResultSet rs = null;
		String sql = new StringBuffer("Select Temp_Id from TemplateActionDefine_sys where Temp_Id=").append(actionBean.getTemp_Id())
					.append(" and Action_Type=").append(actionBean.getActionType())
					.toString();
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				bl = true;
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return bl;
	}
	
	/**
	 * Takes the next action id, inserts the row, and then writes that id back into the bean so the
	 * caller can refer to the new action. Returns 0 on success and -1 when no id could be obtained
	 * or the insert failed.
	 */
	public int addTemplateAction(TemplateActionBean actionBean){
		int stateCode = 0;
		String sql = "Insert into TemplateActionDefine_sys(Temp_Id,Id,Action_Type,Class) values(?,?,?,?)";
		PreparedStatement ps = null;
		try{
			int id = this.getNextTemplateActionId(actionBean.getTemp_Id());
			if(id!=-1){
				if(actionBean!=null){
					ps = conn.prepareStatement(sql);
					ps.setInt(1,actionBean.getTemp_Id());
					ps.setInt(2,id);
					ps.setInt(3,actionBean.getActionType());
					// A null action class is stored through StringTools.ifNull instead of passing
					// null to the driver.
					ps.setString(4,StringTools.ifNull(actionBean.getActionClass()));
					ps.execute();
					actionBean.setId(id);
				}
			}
			else{
				return id;
			}
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * temp_Id is a string and goes into the SQL as written, so it must hold a plain numeric id.
	 * Returns 0 on success and -1 on failure; deleting a row that does not exist still returns 0.
	 */
	public int deleteTemplateAction(String temp_Id,int id){
		int stateCode = 0;
		String sql = new StringBuffer("Delete From TemplateActionDefine_sys where Temp_Id=").append(temp_Id)
				.append(" and Id=").append(id).toString();
		Statement smt = null;
		try{
			smt = conn.createStatement();
			smt.execute(sql);
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	/**
	 * Leaves out actions whose type is zero or negative.
	 */
	public TemplateActionBean[] getTemplateActionBean(int temp_Id){
		return getTemplateActionBean(temp_Id,false);
	}
	/**
	 * With isAll false, only rows with Action_Type > 0 are read. Returns null, not an empty array,
	 * when no row matches or the query fails.
	 */
	public TemplateActionBean[] getTemplateActionBean(int temp_Id,boolean isAll){
		TemplateActionBean[] tabs = null;
		String sql = new StringBuffer("select * from TemplateActionDefine_sys where Temp_Id=")
						.append(temp_Id)
						.append(isAll?"":" and Action_Type>0")
						.toString();
		ArrayList list = new ArrayList();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while(rs.next()){
				TemplateActionBean tab = new TemplateActionBean();
				tab.setTemp_Id(rs.getInt("Temp_Id"));
				tab.setId(rs.getInt("Id"));
				tab.setActionType(rs.getInt("Action_Type"));
				tab.setActionClass(StringTools.ifNull(rs.getString("Class")));
				list.add(tab);
			}
			if(list.size()>0){
				tabs = new TemplateActionBean[list.size()];
				tabs = (TemplateActionBean[])list.toArray(tabs);
			}
			return tabs;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tabs;
	}
	/**
	 * Returns null when the id has no row or the query fails.
	 */
	public TemplateClass getTemplateClassByKey(int id){
		Statement stmt = null;
		ResultSet rs = null;
		TemplateClass tc = null;
		String sql = new StringBuffer("select * from templateClassDefine_sys where id=")
							.append(id)
							.toString();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				tc = this.getTemplateClassFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tc;
	}
	/**
	 * Computes the hierarchy before inserting, stores it on tc, and then inserts parent id, name
	 * and hierarchy. A null tc returns -1. A null hierarchy skips the insert but still returns 0,
	 * so a 0 result does not prove a row was added.
	 */
	public int addTemplateClass(TemplateClass tc){
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;
		try{
			if(tc!=null){
				hierarchy = getChildHierarchy(tc.getParentId());
				if(hierarchy!=null){
					tc.setHierarchy(hierarchy);
					ps = conn.prepareStatement(getAddTemplateClassSql());
					ps.setInt(1,tc.getParentId());
					ps.setString(2,StringTools.ifNull(tc.getName()));
					ps.setString(3,StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				}
			}
			else{
				stateCode = -1;
			}
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * Despite the throws clause, errors are caught here, so 0 means either no templates in the
	 * class or a failed query.
	 */
	public int getTemplateCountByClass(int id)throws Exception{
		int count = 0;
		Statement smt = null;
		ResultSet rs = null;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(new StringBuffer("select count(*)  as count from TemplateDefine_sys where Class_Id=")
					.append(id).toString());
			if(rs.next()){
				count = rs.getInt("count");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return count;
	}
	/**
	 * Runs the delete in its own transaction and rolls back on error. Afterwards auto-commit is
	 * set back to true whatever it was before, unlike deleteTemplate and deleteHtmlUnit, which
	 * restore the earlier setting.
	 */
	public int deleteTemplateClass(int id){
		int stateCode=0;
		Statement smt = null;
		try{
			ConnectionManager.setAutoCommit(conn,false);
			smt = conn.createStatement();
			smt.execute(new StringBuffer("delete from templateClassDefine_sys where id in (").append(id).append(")").toString());
			conn.commit();
		}catch(Exception ex){
			ConnectionManager.rollback(conn);
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.setAutoCommit(conn,true);
			ConnectionManager.close(smt);
		}
		return stateCode;
	}
	
	/**
	 * isOldParent returns "0" when the class keeps its parent. Otherwise it returns the new
	 * hierarchy for the class. In that case the subclass rewrite statement first runs with the old
	 * hierarchy's length, then orderOneTemplateClass moves the old prefix to the new one, and only
	 * then is the class row itself updated. Later steps still run when the earlier statements
	 * fail, because orderOneTemplateClass prints its own errors.
	 */
	public int updateTemplateClass(TemplateClass aTemplateClass){
		String sql = "update templateClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;
		String oldHierarchy = aTemplateClass.getHierarchy();
		try{
			String flag = this.isOldParent(aTemplateClass.getParentId(),oldHierarchy);
			if(!"0".equals(flag)){
				aTemplateClass.setHierarchy(flag);
				// The length is passed as text, so the subclass SQL can cut off the old prefix of
				// descendant hierarchies by character count.
				int len = oldHierarchy.length();
				String sqlo = this.getUpdateTemplateClassSql(new StringBuffer().append(len).toString(),oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(sqlo);
				orderOneTemplateClass(oldHierarchy,flag);
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1,aTemplateClass.getParentId());
			ps.setString(2,aTemplateClass.getName());
			ps.setString(3,StringTools.ifNull(aTemplateClass.getHierarchy()));
			ps.setInt(4,aTemplateClass.getId());
			ps.execute();
		}catch(Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * Receives the old hierarchy's length as a string and the old hierarchy, for rewriting the
	 * stored hierarchies of classes under the moved one.
	 */
	protected abstract String getUpdateTemplateClassSql(String len,String oldHierarchy);
	/**
	 * Returns "0" when parentId is already the class's parent, and otherwise a fresh child
	 * hierarchy under the new parent. Each level takes three characters. For example, old "001002"
	 * with parent hierarchy "001" compares "001" to "001" and yields "0". A parent id with no row
	 * means the top level: if the old hierarchy is longer than three characters, the class is
	 * moved to a new top-level slot; a three-character one stays. Errors are printed and leave
	 * "0".
	 */
	private String isOldParent(int parentId,String oldHierarchy){
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String str="0";
		String sql = new StringBuffer("select hierarchy from templateClassDefine_sys where id=")
					.append(parentId).toString();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				parentHierarchy=rs.getString(1);
				if(!oldHierarchy.substring(0,oldHierarchy.length()-3).equals(parentHierarchy)){
					str = getChildHierarchy(parentId);
				}
			}else if(oldHierarchy.length()>3){
				str = this.getChildHierarchy(0);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return str;
	}
	/**
	 * Maps one templateClassDefine_sys row; null name or hierarchy become whatever
	 * StringTools.ifNull substitutes.
	 */
	protected TemplateClass getTemplateClassFromResultSet(ResultSet rs)throws Exception{
		TemplateClass aTemplateClass = new TemplateClass();
		aTemplateClass.setId(rs.getInt("id"));
		aTemplateClass.setParentId(rs.getInt("parentid"));
		aTemplateClass.setName(StringTools.ifNull(rs.getString("name")));
		aTemplateClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		return aTemplateClass;
	}
	/**
	 * Builds the statement that replaces the resHierarchy prefix with newHierarchy.
	 */
	protected abstract String getOrderOneTemplateClass(String resHierarchy,String newHierarchy);
	/**
	 * Runs the prefix move for updateTemplateClass. Failures are only printed, so the caller
	 * continues either way.
	 */
	protected void orderOneTemplateClass(String resHierarchy,String newHierarchy){
		Statement stmt = null;
		String sql = getOrderOneTemplateClass(resHierarchy,newHierarchy);
		try{
			stmt = conn.createStatement();
			stmt.execute(sql);
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
	}
	//----------------- 新增或修改模板  
	protected abstract String getAddTemplateSql();
	/**
	 * The 14 parameters must match the placeholders of getAddTemplateSql in order. Parameter 8 is
	 * always bound to 0, and data binding is stored as 1 or 0. A null template skips the insert
	 * and still returns 0.
	 */
	public int addTemplate(Template template){
		int stateCode = 0;
		String sql = "";
		PreparedStatement ps = null;
		try{
			sql = this.getAddTemplateSql();
			if(template!=null){
				ps = this.conn.prepareStatement(sql);
				ps.setInt(1,template.getClass_Id());
				ps.setString(2,StringTools.ifNull(template.getTemplateName()));
				ps.setString(3,StringTools.ifNull(template.getAccessMethod()));
				ps.setString(4,StringTools.ifNull(template.getVariableDefine()));
				ps.setString(5,StringTools.ifNull(template.getInputParameter()));
				ps.setInt(6,template.getCacheTime());
				ps.setString(7,StringTools.ifNull(template.getAccessCondition()));
				ps.setInt(8,0);
				ps.setInt(9,template.getIsEntrance());
				ps.setString(10,StringTools.ifNull(template.getSubmitTarget()));
				ps.setString(11,StringTools.ifNull(template.getRoleId()));
				ps.setString(12,StringTools.ifNull(template.getAppName()));
				ps.setInt(13,template.getIsNeedLogin());
				ps.setInt(14,template.isDataBinding()?1:0);
				ps.execute();
			}
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * Rewrites only the listed columns, keyed by Temp_Id. AccessCondition, IsEntrance, Status and
	 * the content columns stay as they are. A null template fails inside the try and returns -1.
	 */
	public int updateTemplate(Template template){
		int stateCode = 0;
		String sql = "update TemplateDefine_sys set templateName=?,Class_Id=?,accessMethod=?,variableDefine=?,inputParameter=?,CacheTime=?,submitTarget=?,roleId=?,appName=?,isNeedLogin=?,BindingMode=? where Temp_Id=?";
		PreparedStatement ps = null;
		try{
			ps = this.conn.prepareStatement(sql);
			ps.setString(1,StringTools.ifNull(template.getTemplateName()));
			ps.setInt(2,template.getClass_Id());
			ps.setString(3,StringTools.ifNull(template.getAccessMethod()));
			ps.setString(4,StringTools.ifNull(template.getVariableDefine()));
			ps.setString(5,StringTools.ifNull(template.getInputParameter()));
			ps.setInt(6,template.getCacheTime());
			ps.setString(7,StringTools.ifNull(template.getSubmitTarget()));
			ps.setString(8,StringTools.ifNull(template.getRoleId()));
			ps.setString(9,StringTools.ifNull(template.getAppName()));
			ps.setInt(10,template.getIsNeedLogin());
			ps.setInt(11,template.isDataBinding()?1:0);
			ps.setInt(12,template.getTemp_Id());
			ps.execute();
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	//------------------- 导入模板
	//成功导入是返回null;
	public String importTemplate(Template template){
		// Returns null on success, or the exception message on failure. The template counts as a
		// modification when a row with its Temp_Id already exists. The count query's statement is
		// closed and cleared before doImportTemplate runs, so the finally block does not close it
		// a second time.
		Statement smt = null;
		try{
			boolean isModify = false;
			String sql = new StringBuffer("Select count(*) from TemplateDefine_sys where Temp_Id=")
							.append(template.getTemp_Id()).toString();
			smt = this.conn.createStatement();
			ResultSet rs = smt.executeQuery(sql);
			isModify = rs.next()&&rs.getInt(1)>0;
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
			smt = null;
			doImportTemplate(template,isModify);
			return null;
		}catch(Exception ex){
			ex.printStackTrace();
			return ex.getMessage();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	/**
	 * Collects the template's field ids as a map whose keys and values are the same id strings,
	 * which is the form deleteTemplateFields takes. On failure the ids read so far are returned.
	 */
	public HashMap getExistFieldIdByTemplate(int temp_Id){
		HashMap values = new HashMap();
		StringBuffer sql = new StringBuffer();
		sql.append("select Id from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id);
		Statement smt = null;
		try{
			smt = this.conn.createStatement();
			ResultSet rs = smt.executeQuery(sql.toString());
			while(rs.next()){
				String id = new StringBuffer().append(rs.getInt("Id")).toString();
				values.put(id,id);
			}
			return values;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return values;
	}
	/**
	 * Same as the field version, for the template's action ids, in the form deleteTemplateActions
	 * takes.
	 */
	public HashMap getExistActionIdByTemplate(int temp_Id){
		HashMap values = new HashMap();
		StringBuffer sql = new StringBuffer();
		sql.append("select Id from TemplateActionDefine_sys where Temp_Id=").append(temp_Id);
		Statement smt = null;
		try{
			smt = this.conn.createStatement();
			ResultSet rs = smt.executeQuery(sql.toString());
			while(rs.next()){
				String id = new StringBuffer().append(rs.getInt("Id")).toString();
				values.put(id,id);
			}
			return values;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return values;
	}
	/**
	 * Subclass import of a template; isModify tells it that a row with the template's Temp_Id
	 * already exists.
	 */
	protected abstract void doImportTemplate(Template template,boolean isModify)throws Exception;
	
	/**
	 * tempIds is a comma-separated id list placed directly inside each IN clause, for example
	 * "3,8". All deletes go into one batch and one transaction covering fields, the template, list
	 * templates and actions. When item right binding is enabled, one mapping delete per id is
	 * added, keyed by the id text exactly as split, so "3, 8" would look for the key " 8". Any
	 * failure rolls back, and the earlier auto-commit setting is restored.
	 */
	public int deleteTemplate(String tempIds)throws Exception{
		int stateCode = 0;
		String sql0 = new StringBuffer("delete from TemplateFieldDefine_sys where Temp_Id in(")
								.append(tempIds).append(")").toString();
		String sql1 = new StringBuffer("delete from TemplateDefine_sys where Temp_Id in(")
								.append(tempIds).append(")").toString();
		String sql2 = new StringBuffer("delete from ListTemplate_sys where Temp_Id in(")
								.append(tempIds).append(")").toString();
		String sql3 = new StringBuffer("delete from TemplateActionDefine_sys where Temp_Id in(")
								.append(tempIds).append(")").toString();
		Statement stmt = null;
		boolean oldAutoCommit = true;
		try{
			oldAutoCommit = this.conn.getAutoCommit();
			this.conn.setAutoCommit(false);
			stmt = this.conn.createStatement();
			stmt.addBatch(sql0);
			stmt.addBatch(sql1);
			stmt.addBatch(sql2);
			stmt.addBatch(sql3);
			boolean isMappingRight = Tools.isEnableItemRightBind();
			if(isMappingRight){
				String[] temp = tempIds.split(",");
				for(int i=0;i<temp.length;i++){
					String mappingRightSql = new StringBuffer("Delete from RightMappingDefine_sys where MappingType=")
						.append(RightMappingBean.MAPPINGTYPE_TEMPLATE)
						.append(" and MappingKey='")
						.append(temp[i])
						.append("'")
						.toString();
					stmt.addBatch(mappingRightSql);
				}
			}
			stmt.executeBatch();
			this.conn.commit();
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
			// A failing rollback is ignored, so -1 is still returned and the finally block still
			// runs.
			try{
				this.conn.rollback();
			}catch(Exception e){
			
			}
		}finally{
			ConnectionManager.setAutoCommit(conn,oldAutoCommit);
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}
	/**
	 * No access-method filter.
	 */
	public Template[] getOneClassTemplates(int classId){
		return getOneClassTemplates(classId,null);
	}
	/**
	 * templateType, when given, filters on AccessMethod with single quotes doubled. Rows come
	 * newest Temp_Id first, and the array is null when nothing matches.
	 */
	public Template[] getOneClassTemplates(int classId,String templateType){
		Template[] tls = null;
		StringBuffer sqlBuf = new StringBuffer("select * from Templatedefine_sys where Class_Id=").append(classId);
		if(templateType!=null){
			sqlBuf.append(" and AccessMethod='")
				.append(templateType.replace("'","''"))
				.append("'");
		}
		sqlBuf.append(" Order by Temp_Id desc");
		Vector vec = new Vector();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlBuf.toString());
			while(rs.next()){
				vec.add(this.getTemplateFromResultSet(rs));
			}
			if(vec.size()>0){
				tls = new Template[vec.size()];
				tls = (Template[])vec.toArray(tls);
			}
			return tls;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tls;
	}
	
	/**
	 * Light load without the large content columns; returns null when the id has no row or the
	 * read fails.
	 */
	public Template getTemplateByKey(int id){
		Template aTemplate = null;
		String sql = new StringBuffer("select * from Templatedefine_sys where Temp_Id=")
					.append(id).toString();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				aTemplate = this.getTemplateFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return aTemplate;
	}
	/**
	 * Returns 0 both for a template without fields and on a failed query.
	 */
	public int getTempFieldCount(int temp_Id){
		String sql = new StringBuffer("select count(*) as num from TemplateFieldDefine_sys where Temp_Id=")
					.append(temp_Id).toString();
		Statement stmt = null;
		ResultSet rs = null;
		int count = 0;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				count = rs.getInt("num");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return count;
	}
	/**
	 * Returns -1 when the template does not exist or the query fails.
	 */
	public int getTemplateClassId(int temp_Id){
		int classId = -1;
		String sql = new StringBuffer("select Class_Id from Templatedefine_sys where Temp_Id=")
					.append(temp_Id).toString();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				classId = rs.getInt("Class_Id");
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return classId;
	}
	
	/**
	 * Dialect-specific reading of a binary column as a string.
	 */
	protected abstract String getStringFromBlob(ResultSet rs,String columnName)throws Exception;
	/**
	 * Dialect-specific reading of a text column as a string; the template readers use it for
	 * ComponentDefine and AddDataRetrRule.
	 */
	protected abstract String getStringFromText(ResultSet rs,String columnName)throws Exception;
	
	/**
	 * Light mapping for lists and lookups. It leaves out DataRetrRule, HtmlContent,
	 * CompileContent, AddDataRetrRule, ItemTypePosition and RowRight.
	 */
	private Template getTemplateFromResultSet(ResultSet rs)throws Exception{
		Template aTemplate = new Template();
		aTemplate.setAccessCondition(StringTools.ifNull(rs.getString("AccessCondition")));
		aTemplate.setAccessMethod(StringTools.ifNull(rs.getString("AccessMethod")));
		aTemplate.setAppName(StringTools.ifNull(rs.getString("appName")));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		aTemplate.setComponentDefine(StringTools.ifNull(this.getStringFromText(rs,"ComponentDefine")));
		aTemplate.setFormular(StringTools.ifNull(rs.getString("Formular")));
		aTemplate.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
		aTemplate.setCacheTime(rs.getInt("CacheTime"));
		aTemplate.setIsEntrance(rs.getInt("IsEntrance"));
		// Read in its own try so that a result without an IsNeedLogin column still maps, leaving
		// that property at the bean's default.
		try{
			aTemplate.setIsNeedLogin(rs.getInt("IsNeedLogin"));
		}catch(Exception ex){
		
		}
		aTemplate.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aTemplate.setStatus(rs.getInt("Status"));
		aTemplate.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
		aTemplate.setTemp_Id(rs.getInt("Temp_Id"));
		aTemplate.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		aTemplate.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		// Only the value 1 counts as data binding; any other number means false.
		aTemplate.setDataBinding(rs.getInt("BindingMode")==1);
		return aTemplate;
	}
	/**
	 * Same lookup as getTemplateByKey, but it also loads the content and rule columns; null when
	 * missing or on error.
	 */
	public Template getFullTemplateByKey(int id){
		Template aTemplate = null;
		String sql = new StringBuffer("select * from Templatedefine_sys where Temp_Id=")
					.append(id).toString();
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				aTemplate = this.getFullTemplateFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return aTemplate;
	}

	/**
	 * Unlike the light mapper, ComponentDefine and AddDataRetrRule are not passed through ifNull
	 * here, so they may be null.
	 */
	private Template getFullTemplateFromResultSet(ResultSet rs)throws Exception{
		Template aTemplate = new Template();
		aTemplate.setTemp_Id(rs.getInt("Temp_Id"));
		aTemplate.setClass_Id(rs.getInt("Class_Id"));
		aTemplate.setTemplateName(StringTools.ifNull(rs.getString("TemplateName")));
		aTemplate.setAccessMethod(StringTools.ifNull(rs.getString("AccessMethod")));
		aTemplate.setDataRetrRule(Tools.readFromBlob(rs.getBlob("DataRetrRule")));
		aTemplate.setHtmlContent(Tools.readBytesFromBlob(rs.getBlob("HtmlContent")));
		aTemplate.setComponentDefine(this.getStringFromText(rs,"ComponentDefine"));
		aTemplate.setVariableDefine(StringTools.ifNull(rs.getString("VariableDefine")));
		aTemplate.setInputParameter(StringTools.ifNull(rs.getString("InputParameter")));
		aTemplate.setCacheTime(rs.getInt("CacheTime"));
		aTemplate.setAccessCondition(StringTools.ifNull(rs.getString("AccessCondition")));
		aTemplate.setStatus(rs.getInt("Status"));
		aTemplate.setAddDataRetrRule(this.getStringFromText(rs,"AddDataRetrRule"));
		aTemplate.setIsEntrance(rs.getInt("IsEntrance"));
		aTemplate.setSubmitTarget(StringTools.ifNull(rs.getString("SubmitTarget")));
		aTemplate.setFormular(StringTools.ifNull(rs.getString("Formular")));
		aTemplate.setItemTypePosition(rs.getInt("ItemTypePosition"));
		aTemplate.setCompileContent(Tools.readBytesFromBlob(rs.getBlob("CompileContent")));
		aTemplate.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aTemplate.setRowRight(StringTools.ifNull(rs.getString("RowRight")));
		aTemplate.setAppName(StringTools.ifNull(rs.getString("appName")));
		try{
			aTemplate.setIsNeedLogin(rs.getInt("IsNeedLogin"));
		}catch(Exception ex){
		
		}
		aTemplate.setDataBinding(rs.getInt("BindingMode")==1);
		return aTemplate;
	}
	/**
	 * Reads every field row of the template in the order the database returns. Any exception,
	 * including the charAt on a null or empty UseMethod, abandons the whole read and returns null,
	 * as does a template without fields.
	 */
	public TemplateField[] getFullTempFieldsByTempId(int temp_Id){
		TemplateField[] fields=null;
		String sql  = null;
		Vector vt = new Vector();
		Statement smt  = null;
		ResultSet rs  = null;
		try{
			smt = conn.createStatement();
			sql = new StringBuffer("Select * from TemplateFieldDefine_sys where Temp_Id=").append(temp_Id).toString();
			rs = smt.executeQuery(sql);
			while(rs.next()){
				TemplateField aField = new TemplateField();
				aField.setTemp_Id(rs.getInt("Temp_Id"));
				aField.setId(rs.getInt("Id"));
				aField.setField_Id(rs.getInt("Field_Id"));
				aField.setAddField_Id(rs.getInt("Add_Field_Id"));
				aField.setDisChinaName(rs.getString("DisChinaName"));
				aField.setFormCtrlType(rs.getString("FormCtrltype"));
				aField.setFormCtrlName(rs.getString("FormCtrlName"));
				aField.setFieldAlias(rs.getString("FieldAlias"));
				aField.setAddFieldAlias(rs.getString("Add_FieldAlias"));
				aField.setUseMethod(rs.getString("UseMethod").charAt(0));
				aField.setOperator(StringTools.ifNull(rs.getString("Operator")));
				aField.setIsMustInput(rs.getInt("IsMustInput"));
				aField.setIsParameter(rs.getInt("IsParameter"));
				aField.setIsCodeItem(rs.getInt("IsCodeItem"));
				aField.setAssisAlias(rs.getString("AssisAlias"));
				aField.setDisplayStyle(rs.getString("DisplayStyle"));
				aField.setExample(rs.getString("Example"));
				aField.setRoleId(rs.getString("RoleId"));
				aField.setPrintCell(rs.getString("PrintCell"));
				aField.setDisplayOrder(rs.getInt("DisplayOrder"));
				vt.add(aField);
			}
			if(vt.size()>0){
				fields = new TemplateField[vt.size()];
				fields = (TemplateField[])vt.toArray(fields);
			}
			return fields;
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return fields;
	}
	
	/**
	 * Method 0 inserts and any other value updates. Both statements bind the same 20 values in the
	 * same order, with Temp_Id and Id last, so one binding sequence serves the insert columns and
	 * the update WHERE clause alike. Each row executes separately with no transaction here, so a
	 * failure leaves earlier rows written and rethrows.
	 */
	public void importTemplateFields(ArrayList templateFields,int method)throws Exception{
		String sql  = null;
		if(method==0){
			sql = "Insert into TemplateFieldDefine_sys(Field_Id,Add_Field_Id,DisChinaName,FormCtrltype,FormCtrlName,FieldAlias,Add_FieldAlias,UseMethod,Operator,IsMustInput,IsParameter,IsCodeItem,AssisAlias,DisplayStyle,Example,RoleId,PrintCell,DisplayOrder,Temp_Id,Id) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}else{
			sql = "Update TemplateFieldDefine_sys set Field_Id=?,Add_Field_Id=?,DisChinaName=?,FormCtrltype=?,FormCtrlName=?,FieldAlias=?,Add_FieldAlias=?,UseMethod=?,Operator=?,IsMustInput=?,IsParameter=?,IsCodeItem=?,AssisAlias=?,DisplayStyle=?,Example=?,RoleId=?,PrintCell=?,DisplayOrder=? where Temp_Id=? and Id=?";
		}
		int x = 1;
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			for(int i=0;i<templateFields.size();i++){
				// The parameter index restarts at 1 for every field, because the same prepared
				// statement is reused.
				x = 1;
				TemplateField tField = (TemplateField)templateFields.get(i);
				ps.setInt(x++,tField.getField_Id());
				ps.setInt(x++,tField.getAddField_Id());
				ps.setString(x++,StringTools.ifNull(tField.getDisChinaName()));
				ps.setString(x++,StringTools.ifNull(tField.getFormCtrlType()));
				ps.setString(x++,StringTools.ifNull(tField.getFormCtrlName()));
				ps.setString(x++,StringTools.ifNull(tField.getFieldAlias()));
				ps.setString(x++,StringTools.ifNull(tField.getAddFieldAlias()));
				// The single-character use method is stored as a one-character string, the form
				// getFullTempFieldsByTempId reads back with charAt(0).
				ps.setString(x++,new StringBuffer().append(tField.getUseMethod()).toString());
				ps.setString(x++,StringTools.ifNull(tField.getOperator()));
				ps.setInt(x++,tField.getIsMustInput());
				ps.setInt(x++,tField.getIsParameter());
				ps.setInt(x++,tField.getCodeItem());
				ps.setString(x++,StringTools.ifNull(tField.getAssisAlias()));
				ps.setString(x++,StringTools.ifNull(tField.getDisplayStyle()));
				ps.setString(x++,StringTools.ifNull(tField.getExample()));
				ps.setString(x++,StringTools.ifNull(tField.getRoleId()));
				ps.setString(x++,StringTools.ifNull(tField.getPrintCell()));
				ps.setInt(x++,tField.getDisplayOrder());
				ps.setInt(x++,tField.getTemp_Id());
				ps.setInt(x,tField.getId());
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}
	
	
	/**
	 * Deletes one row per key of values; each key must parse as an int, or NumberFormatException
	 * stops the loop with earlier deletes already done. An empty map returns before any statement
	 * is prepared.
	 */
	public void deleteTemplateFields(int temp_Id,HashMap values)throws Exception{
		if(values.size()==0){
			return;
		}
		Iterator its = values.keySet().iterator();
		String sql = "Delete from TemplateFieldDefine_sys where Temp_Id=? and Id=?";
		PreparedStatement ps = null;
		try{
			ps = this.conn.prepareStatement(sql);
			while(its.hasNext()){
				String id = (String)its.next();
				ps.setInt(1,temp_Id);
				ps.setInt(2,Integer.parseInt(id));
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}
	/**
	 * Same insert-or-update pattern as importTemplateFields, for actions. Here the class name is
	 * bound as given, without ifNull.
	 */
	public void importTemplateActions(ArrayList templateactions,int method)throws Exception{
		String sql  = null;
		if(method==0){
			sql = "Insert into TemplateActionDefine_sys(Action_Type,Class,Temp_Id,Id) values(?,?,?,?)";
		}
		else{
			sql = "Update TemplateActionDefine_sys set Action_Type=?,Class=? where Temp_Id=? and Id=?";
		}
		int x = 1;
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			for(int i=0;i<templateactions.size();i++){
				x = 1;
				TemplateActionBean action = (TemplateActionBean)templateactions.get(i);
				ps.setInt(x++,action.getActionType());
				ps.setString(x++,action.getActionClass());
				ps.setInt(x++,action.getTemp_Id());
				ps.setInt(x,action.getId());
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}
	
	/**
	 * Action counterpart of deleteTemplateFields, with the same key rules.
	 */
	public void deleteTemplateActions(int temp_Id,HashMap values)throws Exception{
		if(values.size()==0){
			return;
		}
		Iterator its = values.keySet().iterator();
			String sql = "Delete from TemplateActionDefine_sys where Temp_Id=? and Id=?";
		PreparedStatement ps = null;
		try{
			ps = this.conn.prepareStatement(sql);
			while(its.hasNext()){
				String id = (String)its.next();
				ps.setInt(1,temp_Id);
				ps.setInt(2,Integer.parseInt(id));
				ps.execute();
			}
		}catch(Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}
	//html单元的管理，包括html界面单元的添加，修改，删除，查询
	protected abstract HtmlUnit getHtmlUnitFromResultSet(ResultSet rs)throws Exception;
	/**
	 * Maps a full HtmlUnit_sys row, as selected by getFullHtmlUnit and getHtmlUnitByIds.
	 */
	protected abstract HtmlUnit getHtmlUnitFromResultSet0(ResultSet rs)throws Exception;
	public abstract int addHtmlUnit(HtmlUnit unit);
	public abstract int modifyHtmlUnit(HtmlUnit unit);
	/**
	 * Selects only the summary columns that getHtmlUnitFromResultSet reads; null when not found or
	 * on error.
	 */
	public HtmlUnit getHtmlUnit(int id){
		String sql = new StringBuffer("select Id,UnitName,Class_Id,Type,Content,Description,State from HtmlUnit_sys where Id=")
					.append(id).toString();
		Statement smt = null;
		ResultSet rs = null;
		HtmlUnit html = null;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				html = this.getHtmlUnitFromResultSet(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return html;
	}
	/**
	 * Full row, mapped by the other subclass reader; null when not found or on error.
	 */
	public HtmlUnit getFullHtmlUnit(int id){
		String sql = new StringBuffer("select * from HtmlUnit_sys where Id=")
					.append(id).toString();
		Statement smt = null;
		ResultSet rs = null;
		HtmlUnit html = null;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sql);
			if(rs.next()){
				html = this.getHtmlUnitFromResultSet0(rs);
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return html;
	}
	/**
	 * Each id is parsed as a decimal int. One transaction covers all the deletes, so a bad id or a
	 * failed delete rolls all of them back and returns -1.
	 */
	public int deleteHtmlUnit(String[] ids){
		int stateCode = 0;
		String sql = "delete from HtmlUnit_sys where Id=?";
		PreparedStatement ps = null;
		boolean oldAutoCommit = true;
		try{
			oldAutoCommit = this.conn.getAutoCommit();
			this.conn.setAutoCommit(false);
			ps = this.conn.prepareStatement(sql);
			for(int i=0;i<ids.length;i++){
				ps.setInt(1,Integer.parseInt(ids[i],10));
				ps.execute();
			}
			this.conn.commit();
		}catch(Exception ex){
			stateCode = -1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
		}finally{
			ConnectionManager.setAutoCommit(conn,oldAutoCommit);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}
	/**
	 * Must apply the same filters as the count query in getAllHtmlUnit and return one page
	 * starting at row startPos.
	 */
	protected abstract String getHtmlUnitSql(int startPos,int pageSize,String name,int classId,int type,int id);
	/**
	 * A classId other than -1 filters by class; otherwise the filter is by type. An id other than
	 * -1 narrows to that unit, and otherwise a non-blank name adds a LIKE match. For pageSize 0
	 * and pageNum 3, the page size becomes 12 and startPos (3-1)*12 = 24; a pageNum below 1 starts
	 * at 0. The total count is read first, then the page reuses the same statement. With no rows,
	 * the list object is null.
	 */
	public PageObjectBean getAllHtmlUnit(int pageNum,int pageSize,String name,int classId,int type,int id){
		HtmlUnit[] hus = null;
		PageObjectBean pob = new PageObjectBean();
		String sql = null;
		String sqlCount = "select count(*) from HtmlUnit_sys";
		int startPos = 0;
		Statement smt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		if(classId!=-1){
			sqlCount = new StringBuffer(sqlCount).append(" where Class_Id=").append(classId).toString();
		}else{
			sqlCount = new StringBuffer(sqlCount).append(" where Type='").append(type).append("'").toString();
		}
		if(id!=-1){
			sqlCount = new StringBuffer(sqlCount).append(" and Id=")
							
							.append(id).toString();
		}
		else if(!(StringTools.isBlankStr(name))){
			sqlCount = new StringBuffer(sqlCount).append(" and UnitName like'%")
							
							.append(name.replace("'","''")).append("%'").toString();
		}		
		
		if(pageSize<=0){
			pageSize = 12;
		}
		if(pageNum>=1){
			startPos = (pageNum-1)*pageSize;
		}
		if(startPos<0){
			startPos = 0;
		}
		pob.setCurrentPage(pageNum);
		pob.setPageSize(pageSize);
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(sqlCount);
			if(rs.next()){
				pob.setTotalRecordCount(rs.getInt(1));
			}
			sql = this.getHtmlUnitSql(startPos,pageSize,name,classId,type,id);
			// Running a second query on the same statement closes the count result under JDBC, so
			// only this result is closed in the finally block.
			rs = smt.executeQuery(sql);
			while(rs.next()){
				list.add(this.getHtmlUnitFromResultSet(rs));
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if(list.size()>0){
			hus = new HtmlUnit[list.size()];
			hus = (HtmlUnit[])list.toArray(hus);
		}
		pob.setListObject(hus);
		return pob;
	}
	/**
	 * Uses the default page size of 12.
	 */
	public PageObjectBean getAllHtmlUnit(int pageNum,String name,int classId,int type,int id){
		return getAllHtmlUnit(pageNum,12,name,classId,type,id);
	}
	
	/**
	 * Summary list of units with the given type and state. Type comes from the argument, not from
	 * a column. Query errors propagate; an empty result returns null.
	 */
	public HtmlUnit[] getHtmlUnitByType(int type,int state)throws Exception{
		HtmlUnit[] units = null;
		ArrayList list = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		String sql = new StringBuffer("Select Id,Class_Id,UnitName,TokenNumber,State from HtmlUnit_sys where Type=")
					.append(type).append(" and State=").append(state).toString();
		try{
		smt = conn.createStatement();
		rs = smt.executeQuery(sql);
		while(rs.next()){
			HtmlUnit unit = new HtmlUnit();
			unit.setId(rs.getInt("Id"));
			unit.setClassId(rs.getInt("Class_Id"));
			unit.setUnitName(StringTools.ifNull(rs.getString("UnitName")));
			unit.setTokenNumber(rs.getInt("TokenNumber"));
			unit.setType(type);
			unit.setState(rs.getInt("State"));
			list.add(unit);
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if(list.size()>0){
			units = new HtmlUnit[list.size()];
			units = (HtmlUnit[])list.toArray(units);
		}
		return units;
	}
	
	/**
	 * ids is a comma-separated list put into the IN clause. Full rows are returned, or null when
	 * none match.
	 */
	protected HtmlUnit[] getHtmlUnitByIds(String ids)throws Exception{
		HtmlUnit[] units = null;
		ArrayList list = new ArrayList();
		Statement smt = null;
		ResultSet rs = null;
		String sql = new StringBuffer("Select * from HtmlUnit_sys where Id in(")
						.append(ids).append(")").toString();
		try{
		smt = conn.createStatement();
		rs = smt.executeQuery(sql);
		while(rs.next()){
			HtmlUnit unit = this.getHtmlUnitFromResultSet0(rs);
			list.add(unit);
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		if(list.size()>0){
			units = new HtmlUnit[list.size()];
			units = (HtmlUnit[])list.toArray(units);
		}
		return units;
	}
	
	/**
	 * Subclass write of one unit into classId; isKeepId says whether the unit keeps its id.
	 */
	protected abstract void importNewHtmlUnit(HtmlUnit unit,int classId,boolean isKeepId)throws Exception;
	/**
	 * Reads the units through tm, which may be a manager for another database, and writes each one
	 * through this manager. A failure stops the loop with earlier units already written.
	 */
	public void importHtmlUnit(String ids,int classId,TemplateManager tm,boolean isKeepId) throws Exception{
		HtmlUnit[] units = tm.getHtmlUnitByIds(ids);
		if(units!=null){
			for(int i=0;i<units.length;i++){
				importNewHtmlUnit(units[i],classId,isKeepId);
			}
		}
	}
	/**
	 * Gathers what a template depends on: its component definition, the parsed component parser,
	 * list ids, HTML unit ids, the tables behind its fields and lists, and the fields with a
	 * PrintCell. The statement is created before the try, so a failure there propagates without
	 * reaching the finally block. Later queries reuse the statement, each closing the previous
	 * result.
	 */
	public TemplateResource getRelateResources(int temp_Id)throws Exception{
		TemplateResource res = new TemplateResource();
		Statement smt = conn.createStatement();
		ResultSet rs = null;
		try{
		StringBuffer _sb = new StringBuffer();
		int _id = 0;
		int pos = -1;
		String sqlComponent = new StringBuffer("Select ComponentDefine from TemplateDefine_sys where Temp_Id=")
						.append(temp_Id).toString();
		rs = smt.executeQuery(sqlComponent);
		if(rs.next()){
			res.setComponentDefine(this.getStringFromText(rs,"ComponentDefine"));
		}
		// Tables are found both through Field_Id and through Add_Field_Id; ids of zero or below
		// are left out.
		StringBuffer sqlTableId = new StringBuffer("select Distinct(b.TableId) as TableId from TemplateFieldDefine_sys a,UserTableField_sys b where a.Temp_Id=");
		sqlTableId.append(temp_Id)
						.append(" and a.Field_Id=b.Id and a.Field_Id>0");
		sqlTableId.append(" union ");
		sqlTableId.append("select Distinct(b.TableId) as TableId from TemplateFieldDefine_sys a,UserTableField_sys b where a.Temp_Id=")
						.append(temp_Id)
						.append(" and a.Add_Field_Id=b.Id and a.Add_Field_Id>0");
		if(!StringTools.isBlankStr(res.getComponentDefine())){
			ComponentParser cp = new ComponentParser();
			cp.parseDefinition(res.getComponentDefine());
			res.setComponentParser(cp);
			String[] listIds = cp.getQueryListId();
			String listId = null;
			res.setListId(listIds);
			res.setHtmlUnit(cp.getHtmlUnitId());
			if(listIds!=null){
				for(int x=0;x<listIds.length;x++){
					// A list id entry may carry more after a comma; only the part before the first
					// comma is used as the List_Id.
					if((pos=listIds[x].indexOf(","))!=-1){
						listId = listIds[x].substring(0,pos);
					}
					else{
						listId = listIds[x];
					}
					sqlTableId.append(" union select Distinct(b.TableId) as TableId from ListItemDefine_sys a,UserTableField_sys b where a.List_Id=")
									.append(listId)
									.append(" and a.Field_Id=b.Id and a.Field_Id>0");
				}
			}
		}
		rs = smt.executeQuery(sqlTableId.toString());
		// The buffer starts with "," and each id is added with a trailing ",", so searching for
		// ",id," never matches a prefix of another id. Rows 5, 7, 5 give ",5,7,", which is trimmed
		// at both ends to "5,7" and split to {"5","7"}.
		_sb.append(",");
		while(rs.next()){
			_id = rs.getInt("TableId");
			if(_sb.indexOf(new StringBuffer(",").append(_id).append(",").toString())==-1){
				_sb.append(_id).append(",");
			}
		}
		if(_sb.length()>1){
			res.setTableId(_sb.deleteCharAt(0).deleteCharAt(_sb.length()-1).toString().split(","));
		}
		// Only fields whose PrintCell is not blank are kept, as pairs of field id and PrintCell.
		String sqlFieldVerify = new StringBuffer("select Id,PrintCell from TemplateFieldDefine_sys where Temp_Id=")
						.append(temp_Id).toString();
		rs = smt.executeQuery(sqlFieldVerify);
		ArrayList _list = null;
		while(rs.next()){
			String temp = rs.getString("PrintCell");
			if(!StringTools.isBlankStr(temp)){
				if(_list==null){
					_list = new ArrayList();
				}
				_list.add(new String[]{new StringBuffer().append(rs.getInt("Id")).toString(),temp});
			}
		}
		if(_list!=null && _list.size()>0){
			String[][] _temp = new String[_list.size()][2];
			for(int i=0;i<_list.size();i++){
				String[] l = (String[])_list.get(i);
				_temp[i][0] = l[0];
				_temp[i][1] = l[1];
			}
			res.setFieldVerifyId(_temp);
		}
		return res;
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
	}
	/**
	 * Maps each id in the comma-separated list to the HtmlUnit_sys row whose ImportSource equals
	 * getImportSource of that id, returning pairs of given id and local id. The array has one slot
	 * per given id and is filled in row order, so ids without a matching row leave null pairs at
	 * the end.
	 */
	public String[][] getImportHtmlUnitIdRelation(String ids)throws Exception{
		String[] temp = ids.split(",");
		StringBuffer sqlBuf = new StringBuffer();
		String[][] result = new String[temp.length][2];
		Statement stmt = null;
		ResultSet rs = null;
		int x = 0;
		for(int i=0;i<temp.length;i++){
			if(i>0){
				sqlBuf.append(" union ");
			}
			sqlBuf.append("Select Id,'").append(temp[i]).append("' as Oid from HtmlUnit_sys where ImportSource='")
							.append(this.getImportSource(temp[i]))
							.append("'");
		}
		try{
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sqlBuf.toString());
		while(rs.next()){
			result[x][0] = rs.getString("Oid");
			result[x++][1] = new StringBuffer().append(rs.getInt("Id")).toString();
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return result;
	}
	/**
	 * Same id mapping as getImportHtmlUnitIdRelation, against FieldVerifyDefine_sys.
	 */
	public String[][] getImportFieldVerifyIdRelation(String ids)throws Exception{
		String[] temp = ids.split(",");
		StringBuffer sqlBuf = new StringBuffer();
		String[][] result = new String[temp.length][2];
		Statement stmt = null;
		ResultSet rs = null;
		int x = 0;
		for(int i=0;i<temp.length;i++){
			if(i>0){
				sqlBuf.append(" union ");
			}
			sqlBuf.append("Select Id,'").append(temp[i]).append("' as Oid from FieldVerifyDefine_sys where ImportSource='")
							.append(this.getImportSource(temp[i]))
							.append("'");
		}
		try{
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sqlBuf.toString());
		while(rs.next()){
			result[x][0] = rs.getString("Oid");
			result[x++][1] = new StringBuffer().append(rs.getInt("Id")).toString();
		}
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return result;
	}
	/**
	 * Subclass import of a single unit into classId; the returned int is the subclass's result
	 * code.
	 */
	public abstract int importHtmlUnit(HtmlUnit unit, int classId);
}
