/*
 * Collects, for one template ID, the resources it depends on into per-kind lists of ExportObject
 * that the getters return: its directory chain, HTML units and their directories, query lists and
 * their directories, and user tables. parseResources reads the template row and its component
 * definition, then calls the retr helpers in a fixed order: template class, units, query lists,
 * query classes, tables. Every helper shares exitResources, a map keyed by a kind prefix plus ID
 * (1_ table, 3_ template class, 5_ query class, 6_ query list, 7_ unit class, 8_ unit), and skips
 * keys already present. Because of this, repeated parseResources calls on one instance add each
 * object only once. Directory ancestors are found by cutting three characters at a time off a
 * Hierarchy string.
 */
package net.zalrovia.impexp;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.CommonSqlParser;
import net.gartania.engine.common.ComponentParser;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;

public class TemplateExpParser implements Serializable{
	/**
	 * Supplied by the caller; the methods here close their own statements but never this
	 * connection.
	 */
	private Connection conn=null;
	public TemplateExpParser(Connection conn){
		this.conn=conn;
	}
	private ArrayList templateClass=new ArrayList();//模板所在目录及其上级目录
	private ArrayList dbList=new ArrayList();//表或视图信息
	private ArrayList unitList=new ArrayList();//HTMLUNIT对象信息
	private ArrayList unitClassList=new ArrayList();//HTMLUNIT目录对象信息
	private ArrayList queryClassList=new ArrayList();//结果集目录对象信息
	private ArrayList queryList=new ArrayList();//结果集对象信息
	private static final long serialVersionUID = 1L;
	/**
	 * Only key presence matters; the stored value is always "0". Keys look like "6_12" for query
	 * list 12.
	 */
	private HashMap exitResources=new HashMap();// 已输出资源的标识 类型及ID
	/**
	 * 根据模板ID，输出所在目录结构，所使用到的表（视图）、页面元素、结果集以及结果集所在的目录
	 * @param tempId 模板ID
	 */
	public void parseResources(int tempId){
		// One statement serves both plain queries below and is closed once in finally.
		Statement smt=null;
		try {
			int tClassId=-1;//所属目录(大类)
			char accessMethod=' ';//访问方式：q-查询
			HashMap unitId=new HashMap();//Html对象ID
			HashMap listId=new HashMap();//结果集ID，仅指定要输出的结果集ID，条件及授权的结果集实际上不一定要输出
			ArrayList sqlList=new ArrayList();
			smt=conn.createStatement();
			// If no row matches, the method returns before any list or exitResources entry is
			// touched.
			ResultSet rs0=smt.executeQuery("Select ComponentDefine,Class_Id,AccessMethod from TemplateDefine_sys where Temp_Id="+tempId);
			String component=null;
			if(rs0.next()){
				tClassId=rs0.getInt("Class_Id");
				component=rs0.getString("ComponentDefine");
				// Only the first character is kept; 'q' adds the template's own query list below.
				accessMethod=rs0.getString("AccessMethod").charAt(0);
			}else{
				return;
			}
		
			if(!StringTools.isBlankStr(component)){
				ComponentParser parser=new ComponentParser(true);
				// Each element is one component's attribute map; unit IDs, list IDs and SQL are
				// gathered from all of them.
				ArrayList list=parser.parseDefinition(component);
				for(int i=0;i<list.size();i++){
					LinkedHashMap values=(LinkedHashMap)list.get(i);
					//支持重复
					if(values.get("unitid")!=null && !unitId.containsKey(values.get("unitid"))){
						unitId.put(values.get("unitid"), values.get("unitid"));
					}
					//注意：pagepara实际上为组件ID
					if(values.get("pagepara")!=null && !unitId.containsKey(values.get("pagepara"))){
						unitId.put(values.get("pagepara"),values.get("pagepara"));
					}
					String tagSql=(String)values.get("tagdata");
					if(tagSql!=null){
						sqlList.add(tagSql);
					}
					// Only the text before the first comma is the list ID, for example "12,xyz"
					// gives "12". A value with no comma adds nothing.
					if(values.get("listid")!=null){
						String v=(String)values.get("listid");
						int pos=-1;
						if((pos=v.indexOf(","))!=-1){
							String _listId=v.substring(0,pos);
							if(!listId.containsKey(_listId) && !exitResources.containsKey("6_"+_listId)){
								listId.put(_listId, _listId);
							}
						}
					}
				}
			}
			if(accessMethod=='q'){
				//检查是否有结果集ID
				String sqlQ="Select * from ListTemplate_sys where Temp_Id="+tempId; 
				// Re-executing on the same Statement closes rs0, which is no longer read at this
				// point.
				ResultSet rsQ=smt.executeQuery(sqlQ);
				// Only the first ListTemplate_sys row is used.
				if(rsQ.next()){
					String _listId=""+rsQ.getInt("ListId");
					if(!exitResources.containsKey("6_"+_listId)){
						listId.put(_listId, _listId);
					}
				}
			}
			// retrQueryClassInfo must stay after retrQueryListInfo, since it reads the parents of
			// queryList entries.
			retrTemplateClassInfo(tClassId,conn);//得到目录信息
			retrHtmlUnitInfo(unitId,conn);//得到页面元素信息
			retrQueryListInfo(listId,conn);//得到结果集信息
			//根据结果集得到结果集目录信息
			retrQueryClassInfo(conn);
			//sqlList保存有组件及条件使用的SQL语句，包含组件内的数据库表信息(Field_Id=0)
			//当前模板显示和可更新字段见表TemplateFieldDefine_sys，其中Field_Id为系统字段
			retrDbInfo(tempId,sqlList,conn);
		} catch (Exception ex) {
			// Failures are printed and swallowed, so the lists keep whatever was gathered before
			// the error.
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(smt);
		}
	}
	/**
	 * Obtained lazily the first time a component SQL is processed, then reused on this instance.
	 */
	private CommonSqlParser sqlParser=null;
	/**
	 * 根据当前模板的显示字段及更新字段，以及组件的SQL语句，得到模板字段、组件所使用的表及字段、更新表字段等
	 * 由此，得到查询或更新使用到的数据库表结构及字段等信息。
	 * @param tempId 模板ID
	 * @param sqlList 从组件中输出的SQL语句集（多段，无序）
	 */
	private void retrDbInfo(int tempId,ArrayList sqlList,Connection conn){
		StringBuffer sql=new StringBuffer();
		// The union returns both display aliases and add aliases of the template's fields; entries
		// with ID 0 are skipped.
		sql.append("Select FieldAlias from TemplateFieldDefine_sys where Temp_Id=").append(tempId).append(" and Field_Id>0");
		sql.append(" union ");
		sql.append("Select Add_FieldAlias as FieldAlias from TemplateFieldDefine_sys where Temp_Id=").append(tempId).append(" and Add_Field_Id>0");
		// Keys equal values, so containsValue here behaves like containsKey below.
		HashMap tablesAlias=new HashMap();//表别名，key为表别名
		int pos=-1;
		for(int i=0;i<sqlList.size();i++){
			if(sqlParser==null){
				sqlParser=CommonSqlParser.getInstance();
			}
			String tagSql=(String)sqlList.get(i);
			//splitRelation只是分离出有关联的所有属性
			String[] t=sqlParser.splitRelation(tagSql);
			if(t!=null){
				for(int j=0;j<t.length;j++){
					// For example "o.Id=d.OrderId" contributes aliases "o" and "d".
					String[] temp=t[j].split("=");
					//左边
					pos=temp[0].indexOf(".");
					String alias=temp[0].substring(0,pos);
					if(!tablesAlias.containsValue(alias)){
						tablesAlias.put(alias, alias);
					}
					//右边
					pos=temp[1].indexOf(".");
					String alias1=temp[1].substring(0,pos);
					if(!tablesAlias.containsValue(alias1)){
						tablesAlias.put(alias1, alias1);
					}
				}
			}else{//没有关联，表只可能为一个
				// Without relations the alias is the word after the table name that follows the
				// last " from ". For "select * from Orders o where x=1" the tail is "Orders o
				// where x=1", and the word after "Orders" gives "o".
				pos=tagSql.lastIndexOf(" from ");
				tagSql=tagSql.substring(pos+6);
				pos=tagSql.indexOf(" ");
				//表别名仅保留别名
				String alias=tagSql.substring(pos+1).trim();
				int end=alias.indexOf(" ");
				if(end!=-1){
					alias=alias.substring(0,end);
				}
				if(!tablesAlias.containsValue(alias)){
					tablesAlias.put(alias, alias);
				}
			}
		}
		Statement smt=null; 
		try{
			smt=conn.createStatement();
			ResultSet rs=smt.executeQuery(sql.toString());
			pos=-1;
			// Each field alias such as "o.Amount" adds its prefix "o"; aliases without a dot are
			// ignored.
			while(rs.next()){
				String fieldAlias=rs.getString("FieldAlias");
				//fieldAlias实际上是一个完整的属性
				if(fieldAlias!=null && (pos=fieldAlias.indexOf("."))!=-1){
					String alias=fieldAlias.substring(0,pos);
					if(!tablesAlias.containsKey(alias)){
						tablesAlias.put(alias, alias);
					}
				}
			}
			if(tablesAlias.size()>0){
				sql.setLength(0);
				ArrayList params=new ArrayList();
				// One union branch with one placeholder per alias; params follow iterator order,
				// so the bindings match the placeholders.
				Iterator its=tablesAlias.keySet().iterator();
				while(its.hasNext()){
					if(sql.length()>0){
						sql.append(" union ");
					}
					sql.append("Select Id,BusinessName,DbTableName from UserTableDefine_sys where Alias=?");
					params.add(its.next());
				}
				// The plain statement is closed before smt is reassigned, so finally closes the
				// prepared one.
				smt.close();
				PreparedStatement ps=prepare(conn,sql.toString(),params);
				smt=ps;
				ResultSet rs1=ps.executeQuery();
				while(rs1.next()){
					// Tables are top-level entries (parent "-1") named
					// "BusinessName(DbTableName)".
					if(!exitResources.containsKey("1_"+rs1.getInt("Id"))){//数据库表
						ExportObject o=new ExportObject();
						o.setId(""+rs1.getInt("Id"));
						o.setParentId("-1");
						o.setName(rs1.getString("BusinessName")+"("+rs1.getString("DbTableName")+")");
						dbList.add(o);
						exitResources.put("1_"+rs1.getInt("Id"),"0");
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
			
		}finally{
			ConnectionManager.close(smt);
		}
	}
	/**
	 * 根据输出的组件（包括控件）的ID，得到相应的组件对象及目录对象，并将其加入到列表空间中
	 * @param ids 保存有组件ID列表
	 */
	private void retrHtmlUnitInfo(HashMap ids,Connection conn){
		if(ids.size()==0){
			return;
		}
		StringBuffer sql=new StringBuffer();
		ArrayList params=new ArrayList();
		Iterator its=ids.keySet().iterator();
		while(its.hasNext()){
			String id=(String)its.next();
			// Units already exported are left out of the union, so each remaining ID gets one
			// branch joined to its directory's Hierarchy.
			if(!exitResources.containsKey("8_"+id)){//页面对象
				if(sql.length()>0){
					sql.append(" union ");
				}
				sql.append("Select a.Id,a.Class_Id,a.UnitName,b.Hierarchy from HtmlUnit_sys a left outer join");
				sql.append(" HtmlUnitClassDefine_sys b on a.Class_Id=b.Id where a.Id=?");
				params.add(id);
			}
		}
		if(sql.length()==0)
			return;
		Statement smt=null;
		try{
			PreparedStatement ps=prepare(conn,sql.toString(),params);
			smt=ps;
			ResultSet rs0=ps.executeQuery();
			// Starts with a comma, and every entry is followed by one, so searching ",h," matches
			// whole entries only. For example ",001," is not found in ",001002,".
			StringBuffer tempBuf=new StringBuffer(",");//存放页面目录层次
			while(rs0.next()){
				if(!exitResources.containsKey("8_"+rs0.getInt("Id"))){
					ExportObject o=new ExportObject();
					o.setHierarchy(StringTools.ifNull(rs0.getString("Hierarchy")));
					o.setId(new StringBuffer().append(rs0.getInt("Id")).toString());
					o.setParentId(new StringBuffer().append(rs0.getInt("Class_Id")).toString());
					// Hierarchies are collected only for units whose class ID is above 5 and whose
					// hierarchy is non-empty, matching the Id>5 filter on directories below.
					if(rs0.getInt("Class_Id")>5 && !o.getHierarchy().equals("") && tempBuf.indexOf(new StringBuffer(",").append(o.getHierarchy()).append(",").toString())==-1){
						tempBuf.append(o.getHierarchy()).append(",");
					}
					o.setName(rs0.getString("UnitName"));
					unitList.add(o);
					exitResources.put("8_"+o.getId(), "0");
				}
			}
			if(tempBuf.length()>1){
				// Drops the outer commas before splitting back into hierarchy strings.
				String[] tmp=tempBuf.substring(1,tempBuf.length()-1).split(",");
				sql.setLength(0);
				params.clear();
				for(int i=0;i<tmp.length;i++){
					String hierarchy=tmp[i];
					// Queries the directory and each ancestor: "001002003" yields "001002003",
					// "001002" and "001", stopping when fewer than three characters remain.
					while(hierarchy.length()>=3){
						if(sql.length()>0){
							sql.append(" union ");
						}
						sql.append("Select Id,ParentId,Name,Hierarchy from HtmlUnitClassDefine_sys where Id>5 and Hierarchy=?");
						params.add(hierarchy);
						hierarchy=hierarchy.substring(0,hierarchy.length()-3);
					}
				}
				// Same statement swap as in retrDbInfo, so finally closes the current statement.
				smt.close();
				ps=prepare(conn,sql.toString(),params);
				smt=ps;
				ResultSet rs1=ps.executeQuery();
				while(rs1.next()){
					// Shared ancestors appear once, because the 5_ and 7_ style keys are recorded
					// as rows are added.
					if(!exitResources.containsKey("7_"+rs1.getInt("Id"))){//页面目录对象
						ExportObject o=new ExportObject();
						o.setId(""+rs1.getInt("Id"));
						o.setParentId(""+rs1.getInt("ParentId"));
						o.setName(rs1.getString("Name"));
						o.setHierarchy(rs1.getString("Hierarchy"));
						unitClassList.add(o);
						exitResources.put("7_"+rs1.getInt("Id"),"0");
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	/**
	 * 根据已得到的结果集，得到其所在目录及上级目录对象，并将其加入到结果集目录列表中
	 */
	private void retrQueryClassInfo(Connection conn){
		// Depends on queryList having been filled by retrQueryListInfo in the same run.
		if(queryList.size()==0){
			return;
		}
		StringBuffer sql=new StringBuffer();
		for(int i=0;i<queryList.size();i++){
			ExportObject o=(ExportObject)queryList.get(i);
			// The key is recorded before the query runs, so rows from this first query are added
			// without a further check. Lists sharing a parent produce only one branch.
			if(!exitResources.containsKey("5_"+o.getParentId())){
				if(sql.length()>0){
					sql.append(" union ");
				}
				sql.append("Select Id,ParentId,Name,Hierarchy from QueryListClassDefine_sys where Id=").append(o.getParentId());
				exitResources.put("5_"+o.getParentId(), "0");
			}
		}
		if(sql.length()==0)
			return;
		Statement smt=null;
		StringBuffer tempBuf=new StringBuffer(",");//存放结果集目录层次
		try{
			smt=conn.createStatement();
			ResultSet rs0=smt.executeQuery(sql.toString());
			
			while(rs0.next()){
				ExportObject o=new ExportObject();
				o.setId(new StringBuffer().append(rs0.getInt("Id")).toString());
				o.setParentId(new StringBuffer().append(rs0.getInt("ParentId")).toString());
				o.setName(rs0.getString("Name"));
				o.setHierarchy(rs0.getString("Hierarchy"));
				// Top directories (parent "0") and those without a hierarchy start no ancestor
				// walk.
				if(!o.getParentId().equals("0") && !o.getHierarchy().equals("") && tempBuf.indexOf(new StringBuffer(",").append(o.getHierarchy()).append(",").toString())==-1){
					tempBuf.append(o.getHierarchy()).append(",");
				}
				queryClassList.add(o);
			}
			if(tempBuf.length()>1){
				String[] tmp=tempBuf.substring(1,tempBuf.length()-1).split(",");
				sql.setLength(0);
				ArrayList params=new ArrayList();
				for(int i=0;i<tmp.length;i++){
					String hierarchy=tmp[i];
					// The walk includes the directory itself; such rows were marked at the earlier
					// step and are skipped at the later check.
					while(hierarchy.length()>=3){
						if(sql.length()>0){
							sql.append(" union ");
						}
						sql.append("Select Id,ParentId,Name,Hierarchy from QueryListClassDefine_sys where Hierarchy=?");
						params.add(hierarchy);
						hierarchy=hierarchy.substring(0,hierarchy.length()-3);
					}
				}
				smt.close();
				PreparedStatement ps=prepare(conn,sql.toString(),params);
				smt=ps;
				ResultSet rs1=ps.executeQuery();
				while(rs1.next()){
					if(!exitResources.containsKey("5_"+rs1.getInt("Id"))){//结果集目录对象
						ExportObject o=new ExportObject();
						o.setId(""+rs1.getInt("Id"));
						o.setParentId(""+rs1.getInt("ParentId"));
						o.setName(rs1.getString("Name"));
						o.setHierarchy(rs1.getString("Hierarchy"));
						queryClassList.add(o);
						exitResources.put("5_"+rs1.getInt("Id"),"0");
					}
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	/**
	 * 根据模板上一级类ID，得到相应的目录及其上级目录，并将其加入到模板目录列表中
	 * @param template_classId 模板的上一级目录ID
	 */
	private void retrTemplateClassInfo(int template_classId,Connection conn){
		String sql="Select Id,ParentId,Name,Hierarchy from TemplateClassDefine_sys where Id="+template_classId;
		Statement smt=null;
		try{
			ResultSet rs1=null;
			ExportObject classObj=null;
			smt=conn.createStatement();
			rs1=smt.executeQuery(sql);
			if(rs1.next()){
				// If the class was already exported, classObj stays null and the ancestor walk is
				// skipped as well.
				if(!exitResources.containsKey("3_"+rs1.getInt("Id"))){
					classObj=new ExportObject();
					classObj.setId(""+rs1.getInt("Id"));
					classObj.setParentId(""+rs1.getInt("ParentId"));
					classObj.setName(rs1.getString("Name"));
					classObj.setHierarchy(rs1.getString("Hierarchy"));
					
					templateClass.add(classObj);
					exitResources.put("3_"+rs1.getInt("Id"),"0");
				}
			}
			// A hierarchy of three characters or fewer has no ancestors to fetch.
			if(classObj==null || classObj.getHierarchy().length()<=3){
				return;//未找到、已输出或根类直接返回
			}
			
			String hierarchy=classObj.getHierarchy();
			StringBuffer sqlBuf=new StringBuffer();
			ArrayList params=new ArrayList();
			// The string is trimmed before it is added, so only ancestors are queried: "001002003"
			// gives "001002" and "001".
			while(hierarchy.length()>3){
				hierarchy=hierarchy.substring(0,hierarchy.length()-3);
				if(sqlBuf.length()>0){
					sqlBuf.append(" union ");
				}
				sqlBuf.append("Select Id,ParentId,Name,Hierarchy from TemplateClassDefine_sys where Hierarchy=?");
				params.add(hierarchy);
			}
			smt.close();
			PreparedStatement ps=prepare(conn,sqlBuf.toString(),params);
			smt=ps;
			ResultSet rs=ps.executeQuery();
			
			while(rs.next()){
				if(!exitResources.containsKey("3_"+rs.getInt("Id"))){
					ExportObject o=new ExportObject();
					o.setId(new StringBuffer().append(rs.getInt("Id")).toString());
					o.setParentId(new StringBuffer().append(rs.getInt("ParentId")).toString());
					o.setName(rs.getString("Name"));
					o.setHierarchy(rs.getString("Hierarchy"));
					templateClass.add(o);
					exitResources.put("3_"+rs.getInt("Id"),"0");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		
	}


	/**
	 * 根据结果集ID得到结果集对象，并将其加入到结果集列表中
	 * @param ids 保存有结果集ID列表
	 */
	private void retrQueryListInfo(HashMap ids,Connection conn){
		if(ids.size()==0)
			return;
		StringBuffer sql=new StringBuffer();
		ArrayList params=new ArrayList();
		Iterator its=ids.keySet().iterator();
		while(its.hasNext()){
			String id=(String)its.next();
			// IDs already exported are left out; if none remain, no query is run.
			if(!exitResources.containsKey("6_"+id)){
				if(sql.length()>0){
					sql.append(" union ");
				}
				sql.append("Select Id,Class_Id,ListName from QueryListDefine_sys where Id=?");
				params.add(id);
			}
		}
		if(sql.length()==0)
			return;
		Statement smt=null;
		try{
			PreparedStatement ps=prepare(conn,sql.toString(),params);
			smt=ps;
			ResultSet rs=ps.executeQuery();
			while(rs.next()){
				// Each list records its Class_Id as parentId, which retrQueryClassInfo later uses
				// to look up the list's directory.
				if(!exitResources.containsKey("6_"+rs.getInt("Id"))){
					ExportObject o=new ExportObject();
					o.setId(new StringBuffer().append(rs.getInt("Id")).toString());
					o.setParentId(new StringBuffer().append(rs.getInt("Class_Id")).toString());
					o.setName(rs.getString("ListName"));
					queryList.add(o);
					exitResources.put("6_"+rs.getInt("Id"),"0");
				}
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
	}
	
	
	
	/**
	 * Binds every parameter as a string in list order, starting at index 1; the caller owns the
	 * returned statement and must close it.
	 */
	private PreparedStatement prepare(Connection conn,String sql,ArrayList params) throws SQLException{
		PreparedStatement ps=conn.prepareStatement(sql);
		for(int i=0;i<params.size();i++){
			ps.setString(i+1,(String)params.get(i));
		}
		return ps;
	}

	/**
	 * 获取使用到的表（视图）列表
	 * @return 列表
	 */
	public ArrayList getDbList() {
		// Every getter returns the live internal list, which grows with each parseResources call
		// on this instance.
		return dbList;
	}
	/**
	 * 获取使用到的页面元素列表
	 * @return 列表
	 */
	public ArrayList getUnitList() {
		return unitList;
	}
	/**
	 * 获取使用到的页面元素目录列表
	 * @return 列表
	 */
	public ArrayList getUnitClassList() {
		return unitClassList;
	}
	/**
	 * 获取使用到的结果集目录列表
	 * @return 列表
	 */
	public ArrayList getQueryClassList() {
		return queryClassList;
	}
	/**
	 * 获取使用到的结果集列表
	 * @return 列表
	 */
	public ArrayList getQueryList() {
		return queryList;
	}
	/**
	 * 获取模板所在目录结构
	 * @return 列表
	 */
	public ArrayList getTemplateClass() {
		return templateClass;
	}

}
