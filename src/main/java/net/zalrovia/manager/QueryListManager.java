/*
 * Stores and edits the definitions behind query lists: a tree of list classes, the lists, their
 * field items, link items, calculated-field expressions, template links and right mappings.
 * Everything runs on the inherited conn. A concrete subclass for each database type is loaded by
 * reflection and supplies the dialect-specific SQL through the abstract hooks, which the shared
 * methods prepare and run. Most methods catch failures, print them, and return 0 or -1, null, or
 * an empty value. The copy methods read through a second manager (qlm) and write through this one.
 * The import methods pair "get existing ids" maps with delete methods that take maps keyed the
 * same way.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;

import net.gartania.call.eo.RightMappingBean;
import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.ListItem;
import net.zalrovia.eo.ListLinkItem;
import net.zalrovia.eo.QueryList;
import net.zalrovia.eo.QueryListClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

/**
 * 加强数据库的检测，处理sql注入的问题
 * 
 */
public abstract class QueryListManager extends A_DbManager{
	/**
	 * @return 数据管理实例
	 */
	public static QueryListManager getInstance(){
		// Passing null makes the overload fall back to DEFAULT_DATABASE.
		return getInstance(null);
	}

	/**
	 * @param db_Type
	 *            数据库类型
	 * @return 依据给定的数据库类型返回对应的数据库类实例
	 */
	public static QueryListManager getInstance(String db_Type){
		// tm stays null if loading fails, so callers get null rather than an exception.
		QueryListManager tm = null;
		String pkName = db_Type;
		try{
			if (pkName == null){
				pkName = DEFAULT_DATABASE;
			}
			// The class name is the package, then the type, then ".QueryListManager". For example,
			// type "abc" loads net.zalrovia.manager.abc.QueryListManager. newInstance needs an
			// accessible no-argument constructor. A missing class or a failed cast is printed and
			// leaves null.
			tm = (QueryListManager)Class.forName("net.zalrovia.manager." + pkName + ".QueryListManager").newInstance();
		}catch (Exception ex){
			ex.printStackTrace();
		}
		return tm;
	}

	/**
	 * The returned insert SQL must take parentId, name and hierarchy as parameters 1 to 3, in the
	 * order addQueryListClass binds them.
	 */
	protected abstract String getAddQueryListClassSql();

	/**
	 * 取得查询列表所在分类的层次结构
	 * 
	 * @param id
	 *            父分类标志
	 * @return 新子分类的层次结构
	 */
	private String getChildHierarchy(int id){
		// Works out the hierarchy code for a new child of class id. The raw values read here go to
		// StringTools.getHierarchy, which makes the code from the parent's code and the largest
		// existing child code.
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try{
			// Both -1 and 0 mean "no parent". Only the largest root-level code is read, and
			// currentNode stays null.
			if (id == -1 || id == 0){
				sql = getChildHierarchySql1();
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if (rs.next()){
					maxChildNode = rs.getString(1);
				}
			}else{
				// For a real parent, the subclass SQL returns rows that this code reads in order:
				// the first row as the parent's own code, the second as the largest child code.
				sql = getChildHierarchySql(id);
				smt = conn.createStatement();
				rs = smt.executeQuery(sql);
				if (rs.next()){
					currentNode = rs.getString(1);
					// A null parent code aborts the lookup. The exception is caught below, so
					// maxChildNode stays null and getHierarchy still runs with what was read.
					if (currentNode == null){
						throw new Exception("该查询列表分类已经不存在");
					}
				}
				// This reads the second row of the same result set. If the parent has no children
				// there is no second row, and maxChildNode stays null.
				if (rs.next()){
					maxChildNode = rs.getString(1);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode, maxChildNode);
	}

	protected abstract String getChildHierarchySql(int id);

	protected abstract String getChildHierarchySql1();

	// 由Temp_Id取列表的Id和对应列表的分类Id
	public String[] getClassIdAndListId(int temp_Id){
		// Resolves a template id to its list id and class id through a join on
		// ListTemplate_sys.ListId. Both ids come back as decimal strings in a two-element array.
		// An element stays null when no row matches or the query fails.
		Statement stmt = null;
		ResultSet rs = null;
		String sql = "select a.Id, a.Class_Id from QueryListDefine_sys a, ListTemplate_sys b where b.Temp_Id=" + temp_Id + " and a.id=b.ListId";
		String[] param = new String[2];
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				param[0] = rs.getInt("Id") + "";
				param[1] = rs.getInt("Class_Id") + "";
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return param;
	}

	/**
	 * 取得所有查询列表分类的信息
	 * 
	 * @return 查询列表分类列表
	 */
	public TreeMap getAllQueryListClass(){
		// Loads every class row. The TreeMap is keyed by the id as text, so entries sort as
		// strings: "10" comes before "2".
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap orgList = new TreeMap();
		String sql = "select * from QueryListClassDefine_sys";
		QueryListClass tc = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				tc = getQueryListClassFromResultSet(rs);
				if (!orgList.containsKey(tc.getHierarchy())){
					orgList.put(tc.getId() + "", tc);
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return orgList;
	}

	/**
	 * @param id
	 *            查询列表分类标志
	 * @return 通过查询列表分类的标志返回获得查询列表的分类的信息
	 */
	public QueryListClass getQueryListClassByKey(int id){
		// Returns null when no class has this id or the query fails.
		Statement stmt = null;
		ResultSet rs = null;
		QueryListClass tc = null;
		String sql = "select * from QueryListClassDefine_sys where id=" + id;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				tc = getQueryListClassFromResultSet(rs);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return tc;
	}

	/**
	 * @param tc
	 *            查询列表分类信息的实体类
	 * @return 0 成功，-1 失败
	 */
	public int addQueryListClass(QueryListClass tc){
		// The hierarchy is worked out from the parent before the insert and written back into tc,
		// so the caller's object holds the new code afterwards. A null tc gives -1.
		PreparedStatement ps = null;
		String hierarchy = null;
		int stateCode = 0;
		try{
			if (tc != null){
				hierarchy = getChildHierarchy(tc.getParentId());
				if (hierarchy != null){
					tc.setHierarchy(hierarchy);
					ps = conn.prepareStatement(getAddQueryListClassSql());
					ps.setInt(1, tc.getParentId());
					ps.setString(2, StringTools.ifNull(tc.getName()));
					ps.setString(3, StringTools.ifNull(tc.getHierarchy()));
					ps.execute();
				}
			}else{
				stateCode = -1;
			}
		}catch (Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 检测某个查询列表分类下属的查询列表的数目
	 * 
	 * @param id
	 *            指定的查询列表分类的ID
	 * @return 查询列表的数目
	 */
	public int getQueryListCountByClass(String id){
		// id is passed lower-cased to checkKeyword and then parsed by toId. A null id makes toId
		// throw, which is caught, and the count stays 0.
		int count = 0;
		Statement smt = null;
		ResultSet rs = null;
		try{
			if (id != null){
				checkKeyword(id.toLowerCase());
			}
			smt = conn.createStatement();
			rs = smt.executeQuery("select count(*) as count from QueryListDefine_sys where Class_Id=" + toId(id));
			if (rs.next()){
				count = rs.getInt("count");
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return count;
	}

	/**
	 * Deletes the classes in id (a list of class ids) together with every list they hold. Lists go
	 * first through deleteQueryList, and the class rows are removed only when that returns 0. A
	 * failed list lookup comes up as a RuntimeException and yields -1. The final class delete runs
	 * on its own statement, outside deleteQueryList's transaction.
	 */
	public int deleteQueryListClass(String id){
		int stateCode = 0;
		Statement smt = null;
		try{
			String ids = getListIdByClassId(id);
			String classIds = toIdList(id);
			smt = conn.createStatement();
			if (ids == null || "".equals(ids)){
				smt.execute("delete from QueryListClassDefine_sys where id in (" + classIds + ")");
			}else{
				if (deleteQueryList(ids) == 0){
					smt.execute("delete from QueryListClassDefine_sys where id in (" + classIds + ")");
				}else{
					stateCode = -1;
				}
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return stateCode;
	}

	// 将单个标志转换为整数
	private static int toId(String id){
		return Integer.parseInt(id.trim());
	}

	private String getListIdByClassId(String classId){
		// listId builds up as a comma-joined list such as "3,7,9" and stays "" when no list
		// belongs to the classes.
		String listId = "";
		String sql = null;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			checkKeyword(classId);
			sql = "select Id from QueryListDefine_sys where Class_Id in (" + toIdList(classId) + ")";
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				if ("".equals(listId)){
					listId = rs.getInt("Id") + "";
				}else{
					listId = listId + "," + rs.getInt("Id");
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
			// Unlike most readers here, a failure is rethrown unchecked, so deleteQueryListClass
			// cannot mistake a failed lookup for "no lists".
			throw new RuntimeException(ex);
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return listId;
	}

	/**
	 * 更新查询列表分类，更新指定列表分类之后可能会影响其他的分类层次关系
	 * 
	 * @param aQueryListClass
	 *            查询列表分类的实体类
	 * @return 0 成功，-1 失败
	 */
	public int updateQueryListClass(QueryListClass aQueryListClass){
		// Saves name and parent. If the parent changed, it first moves the subtree to a new
		// hierarchy code. oldHierarchy is read before isOldParent, so the old prefix is still
		// known after setHierarchy replaces it.
		String sql = "update QueryListClassDefine_sys set parentid=?,name=?,hierarchy=? where id=?";
		PreparedStatement ps = null;
		Statement stmt = null;
		int stateCode = 0;
		String oldHierarchy = aQueryListClass.getHierarchy();
		try{

			// isOldParent returns "0" when the node stays under the same parent. Otherwise it
			// returns the node's new hierarchy code.
			String flag = isOldParent(aQueryListClass.getParentId(), oldHierarchy);
			if (!"0".equals(flag)){
				aQueryListClass.setHierarchy(flag);
				int len = oldHierarchy.length();
				// The subclass SQL gets the old code's length as text along with the old code.
				// orderOneQueryListClass then runs the second rewrite step, both before this row
				// itself is updated.
				String sqlo = getUpdateQueryListClassSql(len + "", oldHierarchy);
				stmt = conn.createStatement();
				stmt.execute(sqlo);
				orderOneQueryListClass(oldHierarchy, flag);
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, aQueryListClass.getParentId());
			ps.setString(2, aQueryListClass.getName());
			ps.setString(3, StringTools.ifNull(aQueryListClass.getHierarchy()));
			ps.setInt(4, aQueryListClass.getId());
			ps.execute();

		}catch (Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	protected abstract String getUpdateQueryListClassSql(String length, String oldHierarchy);

	/** 判断一个父节点的更新是否引起该子树层次的修改 */
	private String isOldParent(int parentId, String oldHierarchy){
		Statement stmt = null;
		ResultSet rs = null;
		String parentHierarchy = "";
		String str = "0";
		String sql = "select hierarchy from QueryListClassDefine_sys where id=" + parentId;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				parentHierarchy = rs.getString(1);
				// For example, old "001002" has parent prefix "001". If the new parent's code is
				// "001", the result stays "0". If it is "004", a fresh child code under parent id
				// is computed.
				if (!oldHierarchy.substring(0, oldHierarchy.length() - 3).equals(parentHierarchy)){
					str = getChildHierarchy(parentId);
				}
			}else if (oldHierarchy.length() > 3){ // 更新成为了根层次的查询列表
				str = getChildHierarchy(0);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return str;
	}

	// 由结果集产生查询列表分类实体信息类
	protected QueryListClass getQueryListClassFromResultSet(ResultSet rs) throws Exception{
		// Maps one class row by lower-case column names. Text columns go through
		// StringTools.ifNull. The result set is neither advanced nor closed here.
		QueryListClass aQueryListClass = new QueryListClass();
		aQueryListClass.setId(rs.getInt("id"));
		aQueryListClass.setParentId(rs.getInt("parentid"));
		aQueryListClass.setName(StringTools.ifNull(rs.getString("name")));
		aQueryListClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
		return aQueryListClass;
	}

	// 调整该查询列表分类一个的层次关系(不递归的实现)
	// resHierarchy:该节点的当前层次
	// newHierarchy:该节点调整后的层次
	protected abstract String getOrderOneQueryListClass(String resHierarchy, String newHierarchy);

	/**
	 * Runs the subclass SQL that rewrites one node's hierarchy from resHierarchy to newHierarchy.
	 * Errors are printed and swallowed, so updateQueryListClass goes on to save the row anyway.
	 */
	protected void orderOneQueryListClass(String resHierarchy, String newHierarchy){
		Statement stmt = null;
		String sql = getOrderOneQueryListClass(resHierarchy, newHierarchy);
		try{
			stmt = conn.createStatement();
			stmt.execute(sql);
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * The insert SQL must take 11 parameters in the order addQueryList binds them: class id, name,
	 * page size, title flag, sequence flag, sort fields, style, attach HTML, style sheet, memo,
	 * pagination id.
	 */
	protected abstract String getAddQueryListSql();

	/**
	 * @param queryList
	 *            查询列表的实体类
	 * @return 0 成功，-1 失败
	 */
	public int addQueryList(QueryList queryList){
		// A null queryList inserts nothing and still returns 0.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		try{
			if (queryList != null){
				sql = getAddQueryListSql();
				ps = conn.prepareStatement(sql);
				ps.setInt(1, queryList.getClassId());
				ps.setString(2, StringTools.ifNull(queryList.getListName()));
				ps.setInt(3, queryList.getPageSize());
				ps.setInt(4, queryList.getIsShowTitleName());
				ps.setInt(5, queryList.getShowSequence());
				ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
				ps.setInt(7, queryList.getStyle());
				ps.setString(8, queryList.getAttachHtml());
				ps.setString(9, queryList.getStyleSheet());
				ps.setString(10, StringTools.ifNull(queryList.getMemo()));
				ps.setInt(11, queryList.getPaginationId());
				ps.execute();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * Copies the lists in ids into class newClassId, reading from qlm. The flag's handling is left
	 * to each subclass.
	 */
	public abstract int copyQueryList(String ids, int newClassId, QueryListManager qlm, boolean isCopyRight);

	// 拷贝ListItemDefine_sys
	protected int copyListItem(int oldListId, int newListId, QueryListManager qlm){
		// Copies every field item of oldListId, read through qlm (which may use another
		// connection), to newListId on this connection. ListFieldId and all other columns keep
		// their values. Each row is a separate execute with no transaction, so a failure part way
		// leaves the earlier rows and returns -1. A list with no items returns 0.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		ListItem[] listItems = null;
		try{
			listItems = qlm.searchOneQueryListFields(oldListId + "");
			if (listItems != null && listItems.length > 0){
				sql = "Insert into ListItemDefine_sys(List_Id ,ListFieldId,Field_Id,FieldAlias,ColumnWidth,ListItemName,FormControl,NoWrap,ShowZeroValue,Url,LinkTarget,RoleId,LinkRoleId,StatMethod,DisplayOrder) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
				ps = conn.prepareStatement(sql);
				for (int i = 0; i < listItems.length; i++){
					ps.setInt(1, newListId);
					ps.setInt(2, listItems[i].getListFieldId());
					ps.setInt(3, listItems[i].getFieldId());
					ps.setString(4, StringTools.ifNull(listItems[i].getFieldAlias()));
					ps.setString(5, StringTools.ifNull(listItems[i].getColumnWidth()));
					ps.setString(6, StringTools.ifNull(listItems[i].getListItemName()));
					ps.setInt(7, listItems[i].getFormControl());
					ps.setInt(8, listItems[i].getNoWrap());
					ps.setInt(9, listItems[i].getShowZeroValue());
					ps.setString(10, StringTools.ifNull(listItems[i].getUrl()));
					ps.setString(11, StringTools.ifNull(listItems[i].getLinkTarget()));
					ps.setString(12, StringTools.ifNull(listItems[i].getRoleId()));
					ps.setString(13, StringTools.ifNull(listItems[i].getLinkRoleId()));
					ps.setInt(14, listItems[i].getStatMethod());
					ps.setInt(15, listItems[i].getDisplayOrder());
					ps.execute();
				}
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	// 拷贝ListLinkItem_sys
	protected int copyListLinkItem(int oldListId, int newListId, QueryListManager qlm) throws Exception{
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		ListLinkItem[] listLinkItem = qlm.getListLinkItemsByList(oldListId);
		if (listLinkItem != null && listLinkItem.length > 0){
			sql = "insert into ListLinkItem_sys(List_Id,ListFieldId,LinkId,Field_Id,FieldAlias,ListParamName,ParaType) values(?,?,?,?,?,?,?)";
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < listLinkItem.length; i++){
				ps.setInt(1, newListId);
				ps.setInt(2, listLinkItem[i].getListFieldId());
				ps.setInt(3, listLinkItem[i].getLinkId());
				ps.setInt(4, listLinkItem[i].getFieldId());
				ps.setString(5, StringTools.ifNull(listLinkItem[i].getFieldAlias()));
				ps.setString(6, StringTools.ifNull(listLinkItem[i].getListParamName()));
				ps.setInt(7, listLinkItem[i].getParaType());
				ps.execute();
			}
		}
		return stateCode;
	}

	/**
	 * 拷贝ListItemExpression_sys
	 * 
	 * @param oldListId
	 * @param newListId
	 * @param qlm
	 * @return
	 * @throws Exception
	 */
	protected int copyListFieldExpression(int oldListId, int newListId, QueryListManager qlm) throws Exception{
		// The map only carries Expression per ListFieldId, so CompileExpression is not copied. Map
		// order is unspecified, which does not matter because each row is keyed by its own field
		// id.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		Map maps = qlm.getListFieldExpression(oldListId);
		if (maps.size() > 0){
			sql = "Insert into ListItemExpression_sys(List_Id,ListFieldId,Expression) values(?,?,?)";
			ps = conn.prepareStatement(sql);
			Set keys = maps.keySet();
			Object[] fieldIds = keys.toArray();
			for (int i = 0; i < fieldIds.length; i++){
				ps.setInt(1, newListId);
				ps.setInt(2, ((Integer)fieldIds[i]).intValue());
				ps.setString(3, (String)maps.get(fieldIds[i]));
				ps.execute();
			}
		}
		return stateCode;
	}

	/**
	 * 获取最大值的部分sql生成
	 * 
	 * @return
	 */
	protected abstract String getMaxQueryListIdSql();

	/**
	 * 得到最大值,作为最新添加的查询列表
	 * 
	 * @return
	 */
	protected int getMaxQueryListId(){
		// The subclass SQL must name its result column Id, since that is the column read. The
		// value is -1 when there is no row or the query fails.
		Statement smt = null;
		ResultSet rs = null;
		int idValue = -1;
		try{
			smt = conn.createStatement();
			rs = smt.executeQuery(getMaxQueryListIdSql());
			if (rs.next()){
				idValue = rs.getInt("Id");
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(smt);
		}
		return idValue;
	}

	/**
	 * 更新查询列表
	 * 
	 * @param queryList
	 *            查询列表定义的实体类
	 * @return 返回成功或者失败 0 或者 -1
	 */
	public int updateQueryList(QueryList queryList){
		// Rewrites every editable column of the row matching queryList's id. A null argument
		// changes nothing and returns 0.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "update QueryListDefine_sys set Class_Id=?,ListName=?,PageSize=?,IsShowTitleName=?,IsShowSequence=?,SortFields=?,Style=?,StyleSheet=?,AttachHtml=?,Memo=?,PaginationId=? where id=?";
		try{
			if (queryList != null){
				ps = conn.prepareStatement(sql);
				ps.setInt(1, queryList.getClassId());
				ps.setString(2, StringTools.ifNull(queryList.getListName()));
				ps.setInt(3, queryList.getPageSize());
				ps.setInt(4, queryList.getIsShowTitleName());
				ps.setInt(5, queryList.getShowSequence());
				ps.setString(6, StringTools.ifNull(queryList.getSortFields()));
				ps.setInt(7, queryList.getStyle());
				ps.setString(8, StringTools.ifNull(queryList.getStyleSheet()));
				ps.setString(9, StringTools.ifNull(queryList.getAttachHtml()));
				ps.setString(10, StringTools.ifNull(queryList.getMemo()));
				ps.setInt(11, queryList.getPaginationId());
				ps.setInt(12, queryList.getId());
				ps.execute();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * @param id
	 *            查询列表的标志
	 * @return 0 成功，-1 失败；采用事务控制
	 * @throws Exception
	 */
	public int deleteQueryList(String id) throws Exception{
		// Deletes the lists in id and all their dependent rows as one unit. Autocommit is turned
		// off and back on only if it was on. When the caller already holds a transaction, this
		// joins it and leaves the commit to the caller.
		int stateCode = 0;
		Statement stmt = null;
		boolean isNeedSetCommitFalse = conn.getAutoCommit();
		try{
			if (isNeedSetCommitFalse){
				conn.setAutoCommit(false);
			}
			String idList = toIdList(id);
			String listSql = "delete from QueryListDefine_sys where id in (" + idList + ")";
			String fieldSql = "delete from ListItemDefine_sys where List_Id in (" + idList + ")";
			String linkSql = "delete from ListLinkItem_sys where List_Id in (" + idList + ")";
			String tempSql = "delete from ListTemplate_sys where ListId in (" + idList + ")";
			String expSql = "delete from ListItemExpression_sys where List_Id in (" + idList + ")";
			stmt = conn.createStatement();
			// The batch order is link items, field items, list rows, template links, expressions.
			// Under this method's own transaction, either all of them apply or none do.
			stmt.addBatch(linkSql);
			stmt.addBatch(fieldSql);
			stmt.addBatch(listSql);
			stmt.addBatch(tempSql);
			stmt.addBatch(expSql);
			// 删除跟权限关联的部分
			boolean isMappingRight = Tools.isEnableItemRightBind(); // 是否将字段与权限点进行关联
			if (isMappingRight){
				// With item-right binding on, one RightMappingDefine_sys delete is added per list
				// id. For example, idList "3,7" adds deletes for MappingKey '3' and '7' for both
				// list-field mapping types.
				String[] temp = idList.split(",");
				for (int i = 0; i < temp.length; i++){
					String mappingRightSql = "Delete from RightMappingDefine_sys where MappingKey='" + temp[i] + "' and (MappingType=" + RightMappingBean.MAPPINGTYPE_LISTFIELD_LINK + " or MappingType=" + RightMappingBean.MAPPINGTYPE_LISTFIELD_VIEW
							+ ")";
					stmt.addBatch(mappingRightSql);
				}
			}
			stmt.executeBatch();
			if (isNeedSetCommitFalse){
				conn.commit();
			}
		}catch (Exception ex){
			if (conn != null){
				// Rollback runs on any failure, including when the caller owns the transaction. An
				// exception thrown by rollback itself leaves through the declared throws.
				conn.rollback();
			}
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			if (isNeedSetCommitFalse){
				conn.setAutoCommit(true);
			}
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}

	/**
	 * @param id
	 *            查询列表的标志
	 * @return 查询列表的实体类
	 */
	public QueryList getQueryListByKey(int id){
		// Returns null when no list has this id or the query fails.
		String sql = "select * from QueryListDefine_sys where id=" + id;
		Statement stmt = null;
		ResultSet rs = null;
		QueryList querylist = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				querylist = getQueryListFromResultSet(rs);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return querylist;
	}

	/**
	 * @param id
	 *            查询列表的标志
	 * @return 查询列表的实体类
	 */
	public QueryList[] getQueryListByIds(String id) throws Exception{
		// Errors reach the caller. The result is null, not an empty array, when no row matches.
		String sql = "select * from QueryListDefine_sys where id in(" + toIdList(id) + ")";
		Statement stmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		QueryList[] queryLists = null;
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);
		while (rs.next()){
			QueryList queryList = getQueryListFromResultSet(rs);
			list.add(queryList);
		}
		if (list.size() > 0){
			queryLists = new QueryList[list.size()];
			queryLists = (QueryList[])list.toArray(queryLists);
		}
		return queryLists;
	}

	/**
	 * @param classId
	 *            查询列表分类的ID
	 * @return 查询列表的实体类
	 */
	public QueryList[] searchOneClassQueryList(int classId){
		// Returns null when the class has no lists or the query fails.
		QueryList[] qls = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql = "select * from QueryListDefine_sys where Class_Id=" + classId;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				vec.add(getQueryListFromResultSet(rs));
			}
			if (vec.size() > 0){
				qls = new QueryList[vec.size()];
				qls = (QueryList[])vec.toArray(qls);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return qls;
	}

	// 由结果集产生查询列表信息类
	protected abstract QueryList getQueryListFromResultSet(ResultSet rs) throws Exception;

	/**
	 * addListItem binds 13 values, and ListFieldId is not one of them. Any value for that column
	 * must come from this SQL text, which is built with the list id.
	 */
	protected abstract String getAddListItemSql(String listId);

	/**
	 * @param listItem
	 *            查询列表字段定义的实体类
	 * @return 返回成功或者失败
	 */
	public int addListItem(ListItem listItem){
		// A null listItem inserts nothing and returns 0. ColumnWidth is not part of this insert.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		try{
			if (listItem != null){
				sql = getAddListItemSql(listItem.getListId() + "");
				ps = conn.prepareStatement(sql);
				ps.setInt(1, listItem.getListId());
				ps.setInt(2, listItem.getFieldId());
				ps.setString(3, StringTools.ifNull(listItem.getFieldAlias()));
				ps.setString(4, StringTools.ifNull(listItem.getListItemName()));
				ps.setInt(5, listItem.getFormControl());
				ps.setInt(6, listItem.getNoWrap());
				ps.setInt(7, listItem.getShowZeroValue());
				ps.setString(8, StringTools.ifNull(listItem.getUrl()));
				ps.setString(9, StringTools.ifNull(listItem.getLinkTarget()));
				ps.setString(10, StringTools.ifNull(listItem.getRoleId()));
				ps.setString(11, StringTools.ifNull(listItem.getLinkRoleId()));
				ps.setInt(12, listItem.getStatMethod());
				ps.setInt(13, listItem.getDisplayOrder());
				ps.execute();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 更新查询列表字段
	 * 
	 * @param listItem
	 *            查询列表字段定义的实体类
	 * @return 返回成功或者失败
	 */
	public int updateListItem(ListItem listItem){
		// Matches on list id plus ListFieldId. ColumnWidth is left alone here and changed only
		// through saveListFieldColumnWidth.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "update ListItemDefine_sys set Field_Id=?,FieldAlias=?,ListItemName=?,FormControl=?,NoWrap=?,ShowZeroValue=?,Url=?,LinkTarget=?,RoleId=?,LinkRoleId=?,StatMethod=?,DisplayOrder=? where List_Id=? and ListFieldId=?";
		try{
			if (listItem != null){
				ps = conn.prepareStatement(sql);
				ps.setInt(1, listItem.getFieldId());
				ps.setString(2, StringTools.ifNull(listItem.getFieldAlias()));
				ps.setString(3, StringTools.ifNull(listItem.getListItemName()));
				ps.setInt(4, listItem.getFormControl());
				ps.setInt(5, listItem.getNoWrap());
				ps.setInt(6, listItem.getShowZeroValue());
				ps.setString(7, StringTools.ifNull(listItem.getUrl()));
				ps.setString(8, StringTools.ifNull(listItem.getLinkTarget()));
				ps.setString(9, listItem.getRoleId());
				ps.setString(10, listItem.getLinkRoleId());
				ps.setInt(11, listItem.getStatMethod());
				ps.setInt(12, listItem.getDisplayOrder());
				ps.setInt(13, listItem.getListId());
				ps.setInt(14, listItem.getListFieldId());
				ps.execute();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 删除查询列表字段，控件属性，链接属性和运算表达式也删除
	 * 
	 * @param listId
	 *            查询列表的ID
	 * @param ListFieldId
	 *            查询列表字段的标志
	 * @return 返回成功或者失败
	 */
	public int deleteListItem(String listId, String ListFieldId) throws Exception{
		// Removes field items, their links and expressions as one transaction. ListFieldId may be
		// a comma list. Unlike deleteQueryList, autocommit is always set false and then true,
		// whatever its earlier state.
		int stateCode = 0;
		Statement stmt = null;
		try{
			conn.setAutoCommit(false);
			String lid = toIdList(listId);
			String fids = toIdList(ListFieldId);
			String fieldSql = "delete from ListItemDefine_sys where List_Id=" + lid + " and ListFieldId in (" + fids + ")";
			String linkSql = "delete from ListLinkItem_sys where List_Id=" + lid + " and ListFieldId in (" + fids + ")";
			String expSql = "delete from ListItemExpression_sys where List_Id=" + lid + " and ListFieldId in (" + fids + ")";
			stmt = conn.createStatement();
			stmt.addBatch(linkSql);
			stmt.addBatch(fieldSql);
			stmt.addBatch(expSql);
			// 删除跟权限关联的部分
			boolean isMappingRight = Tools.isEnableItemRightBind(); // 是否将字段与权限点进行关联
			if (isMappingRight){
				// With item-right binding on, mappings are removed where MappingKey equals the
				// list id and MappingKey1 equals the field id text.
				String[] temp = lid.split(",");
				for (int i = 0; i < temp.length; i++){
					String mappingRightSql = "Delete from RightMappingDefine_sys where MappingKey='" + temp[i] + "' and MappingKey1='" + fids + "'";
					stmt.addBatch(mappingRightSql);
				}
			}
			stmt.executeBatch();
			conn.commit();
		}catch (Exception ex){
			if (conn != null){
				conn.rollback();
			}
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			conn.setAutoCommit(true);
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}

	/**
	 * @param listId
	 *            查询列表的标志
	 * @param listFieldId
	 *            查询列表字段的标志
	 * @return 返回查询列表字段的实体类
	 */
	public ListItem getListItemByKey(String listId, String listFieldId){
		// Reads with type 0, so only base columns are mapped and no field check is done. Returns
		// null when nothing matches or an id does not parse.
		String sql = null;
		Statement stmt = null;
		ResultSet rs = null;
		ListItem listItem = null;
		try{
			checkKeyword(listFieldId);
			sql = "select * from ListItemDefine_sys where List_Id=" + toId(listId) + " and ListFieldId=" + toId(listFieldId);
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				listItem = getListItemFromResultSet(rs, 0);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return listItem;
	}

	/**
	 * @param listId
	 *            查询列表的标志
	 * @return 返回查询列表的字段信息列表
	 */
	public ListItem[] searchOneQueryListFields(String listId) throws Exception{
		// The subclass SQL must also return the joined field columns that getListItemFromResultSet
		// reads for type 1. Errors reach the caller, and the result is null when the list has no
		// items. copyListItem uses this as its source.
		checkKeyword(listId);
		ListItem[] lis = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql = getListItemSql(String.valueOf(toId(listId)));
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);
		while (rs.next()){
			vec.add(getListItemFromResultSet(rs, 1));
		}
		if (vec.size() > 0){
			lis = new ListItem[vec.size()];
			lis = (ListItem[])vec.toArray(lis);
		}
		return lis;
	}

	protected abstract String getListItemSql(String listId);

	/**
	 * Sets DisplayOrder from array position, starting at 1. For example, {"7","3"} gives field 7
	 * order 1 and field 3 order 2. The updates run as one batch with no transaction. A null or
	 * empty listId, or a null array, does nothing and returns 0.
	 */
	public int sortListItem(String listId, String[] listFieldId){
		String sql = "";
		Statement stmt = null;
		int stateCode = 0;
		try{
			if (listId != null && listFieldId != null && !"".equals(listId)){
				stmt = conn.createStatement();
				for (int i = 0; i < listFieldId.length; i++){
					sql = "update listitemdefine_sys set DisplayOrder=" + (i + 1) + " where List_Id=" + toId(listId) + " and listFieldId=" + toId(listFieldId[i]);
					stmt.addBatch(sql);
				}
				stmt.executeBatch();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}

	// 由结果集产生查询列表字段信息类
	private ListItem getListItemFromResultSet(ResultSet rs, int type) throws SQLException{
		// Type 0 maps the base ListItemDefine_sys columns. Type 1 also reads joined field columns
		// and flags mismatches between the item and its field.
		int field_Id = 0;
		int pos = 0;
		String fieldName = null;
		ListItem aListItem = new ListItem();
		aListItem.setDisplayOrder(rs.getInt("DisplayOrder"));
		aListItem.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
		aListItem.setColumnWidth(StringTools.ifNull(rs.getString("ColumnWidth")));
		aListItem.setFieldId(rs.getInt("Field_Id"));
		aListItem.setLinkTarget(StringTools.ifNull(rs.getString("LinkTarget")));
		aListItem.setListFieldId(rs.getInt("ListFieldId"));
		aListItem.setListId(rs.getInt("List_Id"));
		aListItem.setListItemName(StringTools.ifNull(rs.getString("ListItemName")));
		aListItem.setFormControl(rs.getInt("FormControl"));
		aListItem.setRoleId(StringTools.ifNull(rs.getString("RoleId")));
		aListItem.setLinkRoleId(StringTools.ifNull(rs.getString("LinkRoleId")));
		aListItem.setStatMethod(rs.getInt("StatMethod"));
		aListItem.setNoWrap(rs.getInt("NoWrap"));
		aListItem.setShowZeroValue(rs.getInt("ShowZeroValue"));
		aListItem.setUrl(StringTools.ifNull(rs.getString("url")));
		if (type == 1){
			field_Id = rs.getInt("RealFieldId");
			fieldName = rs.getString("FieldName");
			aListItem.setFieldType(StringTools.ifNull(rs.getString("FieldType")));
			if (rs.getInt("IsSystemField") == 1){
				aListItem.setSystemField(true);
			}
			aListItem.setCodeItem(StringTools.ifNull(rs.getString("CodeItem")));
			// A nonzero Field_Id that differs from RealFieldId marks the field as lost. For
			// example, Field_Id 12 with RealFieldId 0 sets that message.
			if (aListItem.getFieldId() != 0 && aListItem.getFieldId() != field_Id){
				aListItem.setErrMessage("该列表字段对应的数据库字段已经丢失");
			}else if (fieldName != null){
				// The name check compares the text after the alias's first dot. For example, alias
				// "t.user_name" against FieldName "username" sets the rename message. An alias
				// with no dot is not checked.
				pos = aListItem.getFieldAlias().indexOf(".");
				if (pos != -1 && !aListItem.getFieldAlias().substring(pos + 1).equals(fieldName)){
					aListItem.setErrMessage("该字段的名称已改变，须同步修改");
				}
			}
			// IsMayNull 0 makes the item required.
			aListItem.setMustInput(rs.getInt("IsMayNull") == 0);
		}
		return aListItem;
	}

	/**
	 * addListLinkItem binds six values and not LinkId. Any value for that column must come from
	 * this SQL text, which is built with the list and field ids.
	 */
	protected abstract String getAddListLinkItemSql(String listId, String listFieldId);

	/**
	 * @param listLinkItem
	 *            查询列表的链接字段定义实体类
	 * @return 返回成功或者失败
	 */
	public int addListLinkItem(ListLinkItem listLinkItem){
		// A null listLinkItem inserts nothing and returns 0.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "";
		try{
			if (listLinkItem != null){
				sql = getAddListLinkItemSql(listLinkItem.getListId() + "", listLinkItem.getListFieldId() + "");
				ps = conn.prepareStatement(sql);
				ps.setInt(1, listLinkItem.getListId());
				ps.setInt(2, listLinkItem.getListFieldId());
				ps.setInt(3, listLinkItem.getFieldId());
				ps.setString(4, StringTools.ifNull(listLinkItem.getFieldAlias()));
				ps.setString(5, StringTools.ifNull(listLinkItem.getListParamName()));
				ps.setInt(6, listLinkItem.getParaType());
				ps.execute();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 更新查询列表链接字段定义
	 * 
	 * @param listLinkItem
	 *            查询列表的链接字段定义实体类
	 * @return 返回成功或者失败
	 */
	public int updateListLinkItem(ListLinkItem listLinkItem){
		// Matches on list id, ListFieldId and LinkId together. Only the four data columns change.
		int stateCode = 0;
		PreparedStatement ps = null;
		String sql = "update ListLinkItem_sys set Field_Id=?,FieldAlias=?,ListParamName=?,ParaType=? where List_Id=? and ListFieldId=? and LinkId=?";
		try{
			if (listLinkItem != null){
				ps = conn.prepareStatement(sql);
				ps.setInt(1, listLinkItem.getFieldId());
				ps.setString(2, StringTools.ifNull(listLinkItem.getFieldAlias()));
				ps.setString(3, StringTools.ifNull(listLinkItem.getListParamName()));
				ps.setInt(4, listLinkItem.getParaType());
				ps.setInt(5, listLinkItem.getListId());
				ps.setInt(6, listLinkItem.getListFieldId());
				ps.setInt(7, listLinkItem.getLinkId());
				ps.execute();
			}
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 删除查询列表链接字段定义
	 * 
	 * @param listId
	 *            查询列表的ID
	 * @param ListFieldId
	 *            查询列表的字段ID
	 * @param linkId
	 *            链接的ID
	 * @return 返回成功或者失败
	 */
	public int deleteListLinkItem(String listId, String ListFieldId, String linkId){
		// List and field must each be one id. linkId may be a comma list, so several links of one
		// field can go at once.
		int stateCode = 0;
		String sql = null;
		Statement stmt = null;
		try{
			sql = "delete from ListLinkItem_sys where List_Id=" + toId(listId) + " and ListFieldId =" + toId(ListFieldId) + " and LinkId in (" + toIdList(linkId) + ")";
			stmt = conn.createStatement();
			stmt.execute(sql);
		}catch (Exception ex){
			stateCode = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return stateCode;
	}

	/**
	 * @param listId
	 *            查询列表的ID
	 * @param listFieldId
	 *            查询列表的字段ID
	 * @param linkId
	 *            链接的ID
	 * @return 返回查询列表的某个链接字段的信息的实体类
	 */
	public ListLinkItem getListLinkItemByKey(int listId, int listFieldId, int linkId){
		// Returns null when no link matches all three ids or the query fails.
		String sql = "select * from ListLinkItem_sys where List_Id=" + listId + " and ListFieldId=" + listFieldId + " and LinkId=" + linkId;
		Statement stmt = null;
		ResultSet rs = null;
		ListLinkItem listLinkItem = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				listLinkItem = getListLinkItemFromResultSet(rs);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return listLinkItem;
	}

	/**
	 * @param listId
	 *            查询列表的ID
	 * @return 返回某个查询列表的所有链接字段的信息列表
	 */
	public ListLinkItem[] getListLinkItemByListId(int listId){
		// Runs the same query as getListLinkItemsByList, but swallows errors. It returns null when
		// there are no rows.
		String sql = "select * from ListLinkItem_sys where List_Id=" + listId;
		Statement stmt = null;
		ResultSet rs = null;
		ListLinkItem[] listLinkItems = null;
		ArrayList list = new ArrayList();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				list.add(getListLinkItemFromResultSet(rs));
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		if (list.size() > 0){
			listLinkItems = new ListLinkItem[list.size()];
			listLinkItems = (ListLinkItem[])list.toArray(listLinkItems);
		}
		return listLinkItems;
	}

	/**
	 * 获得某个查询列表所有计算字段的列表
	 * 
	 * @param listId
	 * @return
	 */
	public ListFieldExpression[] getListFieldExpressionByListId(int listId){
		// Unlike the map form of getListFieldExpression, each entry here also carries
		// CompileExpression. The result is null when the list has no expressions.
		String sql = "select * from ListItemExpression_sys where List_Id=" + listId;
		Statement stmt = null;
		ResultSet rs = null;
		ListFieldExpression[] expressions = null;
		ArrayList list = new ArrayList();
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				ListFieldExpression exp = new ListFieldExpression();
				exp.setList_Id(rs.getInt("List_Id"));
				exp.setListFieldId(rs.getInt("ListFieldId"));
				exp.setExpression(rs.getString("Expression"));
				exp.setCompileExpression(rs.getString("CompileExpression"));
				list.add(exp);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		if (list.size() > 0){
			expressions = new ListFieldExpression[list.size()];
			expressions = (ListFieldExpression[])list.toArray(expressions);
		}
		return expressions;
	}

	/**
	 * @param listId
	 *            查询列表的标志
	 * @param listFieldId
	 *            查询列表的字段标志
	 * @return 查询列表链接字段定义
	 */
	public ListLinkItem[] searchOneListLinkItems(int listId, int listFieldId){
		// Returns the links of one field, or null when there are none.
		ListLinkItem[] lis = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql = "select * from ListLinkItem_sys where List_Id=" + listId + " and ListFieldId=" + listFieldId;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				vec.add(getListLinkItemFromResultSet(rs));
			}
			if (vec.size() > 0){
				lis = new ListLinkItem[vec.size()];
				lis = (ListLinkItem[])vec.toArray(lis);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return lis;
	}

	/*
	 * 由ListItemDefine_sys表的ListId,ListFieldId得到要传入查询列表链接字段所需参数信息 @param listId-查询列表ID
	 * @param listFieldId-查询列表中链接的ListFieldId
	 */
	protected abstract String getListParameterFieldSql(String listId, String listFieldId);

	/**
	 * Each entry is {CnFieldName, FieldAlias, type code as text}, with the code coming from the
	 * subclass getFieldType. The ids are parsed and turned back into text first, so " 08" reaches
	 * the SQL as "8". Errors leave the list empty or partly filled.
	 */
	public ArrayList getListParameterField(String listId, String listFieldId){
		ArrayList list = new ArrayList();
		ResultSet rs = null;
		Statement stmt = null;
		String sql = null;
		try{
			checkKeyword(listId);
			checkKeyword(listFieldId);
			sql = getListParameterFieldSql(String.valueOf(toId(listId)), String.valueOf(toId(listFieldId)));
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			while (rs.next()){
				list.add(new String[] { rs.getString("CnFieldName"), rs.getString("FieldAlias"), getFieldType(rs.getString("FieldType")) + "" });
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return list;
	}

	/**
	 * Maps a stored field-type text to the numeric code used in getListParameterField.
	 */
	public abstract int getFieldType(String fieldType);

	// 通过查询列表ID来得到查询列表的所有链接字段
	private ListLinkItem[] getListLinkItemsByList(int listId) throws Exception{
		// Same query as getListLinkItemByListId, but errors reach the caller, which lets
		// copyListLinkItem fail on them.
		ListLinkItem[] lis = null;
		ResultSet rs = null;
		Statement stmt = null;
		Vector vec = new Vector();
		String sql = "select * from ListLinkItem_sys where List_Id=" + listId;
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sql);
		while (rs.next()){
			vec.add(getListLinkItemFromResultSet(rs));
		}
		if (vec.size() > 0){
			lis = new ListLinkItem[vec.size()];
			lis = (ListLinkItem[])vec.toArray(lis);
		}
		return lis;
	}

	// 由结果集产生查询链接字段的类
	private ListLinkItem getListLinkItemFromResultSet(ResultSet rs) throws SQLException{
		// Maps one link row. Text columns go through StringTools.ifNull.
		ListLinkItem aListLinkItem = new ListLinkItem();
		aListLinkItem.setFieldAlias(StringTools.ifNull(rs.getString("FieldAlias")));
		aListLinkItem.setFieldId(rs.getInt("Field_Id"));
		aListLinkItem.setLinkId(rs.getInt("LinkId"));
		aListLinkItem.setListFieldId(rs.getInt("ListFieldId"));
		aListLinkItem.setListId(rs.getInt("List_Id"));
		aListLinkItem.setListParamName(StringTools.ifNull(rs.getString("ListParamName")));
		aListLinkItem.setParaType(rs.getInt("ParaType"));
		return aListLinkItem;
	}

	// 由字段ID批量添加查询列表字段，采用事务控制
	public void addListItemByField(String ids, String listId) throws Exception{
		// String ids 以","相分割，表示字段ID，需要在ListItemDefine_sys 中添加对应的记录
		// 由 ids 得到字段的名称，类型，字段别名
		Statement smt = null;
		try{
			// ids is a comma list of field ids. The subclass returns one SQL statement per item to
			// add, or null to do nothing.
			String[] sql = getListItemByFieldSql(ids, listId);

			if (sql != null){
				// All statements run as one batch in one transaction. A failure rolls back,
				// ignores any error from the rollback itself, and rethrows the original exception.
				conn.setAutoCommit(false);
				smt = conn.createStatement();
				for (int i = 0; i < sql.length; i++){
					smt.addBatch(sql[i]);
				}
				smt.executeBatch();
				conn.commit();
			}
		}catch (Exception ex){
			ex.printStackTrace();
			try{
				conn.rollback();
			}catch (Exception sqlex){

			}
			throw ex;
		}finally{
			ConnectionManager.close(smt);
			// Autocommit is set back on even when the SQL array was null, or the failure came
			// before it was turned off.
			conn.setAutoCommit(true);
		}
	}

	/**
	 * fIds and values are parallel arrays: values[i] is written for field fIds[i]. A values array
	 * shorter than fIds throws at the missing index, which rolls back every width and returns -1.
	 */
	public int saveListFieldColumnWidth(String[] fIds, String[] values, int listId){
		int state = 0;
		PreparedStatement ps = null;
		String sql = "update ListItemDefine_sys set ColumnWidth=? where List_Id=" + listId + " and ListFieldId=?";
		try{
			ConnectionManager.setAutoCommit(conn, false);
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < fIds.length; i++){
				ps.setString(1, values[i]);
				ps.setInt(2, Integer.parseInt(fIds[i], 10));
				ps.execute();
			}
			ConnectionManager.commit(conn);
		}catch (Exception ex){
			state = -1;
			ex.printStackTrace();
			ConnectionManager.rollback(conn);
		}finally{
			ConnectionManager.close(ps);
		}
		return state;
	}

	/**
	 * Builds the insert statements for the comma list of field ids in ids, one entry per statement
	 * to run.
	 */
	protected abstract String[] getListItemByFieldSql(String ids, String listId);

	/**
	 * @param listId
	 *            查询列表ID
	 * @return 相关联的查询列表模板的Id
	 */

	public int[] getRelateListTempId(String listId){
		// Counts the templates first so the array has the exact size, then fills it in row order.
		// Returns null when the list has no templates or an error occurs.
		int[] temp_Id = null;
		ResultSet rs = null;
		Statement stmt = null;
		String sqlCount = null;
		String sql = null;
		int count = 0;
		int i = 0;
		try{
			int lid = toId(listId);
			sqlCount = "select count(Temp_Id) as Num from ListTemplate_sys where ListId=" + lid;
			sql = "select Temp_Id from ListTemplate_sys where ListId=" + lid;
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sqlCount);
			if (rs.next()){
				count = rs.getInt("Num");
			}
			// The count's result set is closed before the same statement runs the second query.
			rs.close();
			if (count > 0){
				rs = stmt.executeQuery(sql);
				temp_Id = new int[count];
				while (rs.next()){
					temp_Id[i++] = rs.getInt("Temp_Id");
				}
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
			ConnectionManager.close(rs);
		}
		return temp_Id;
	}

	/**
	 * 取得查询列表计算字段的公式
	 * 
	 * @param listId
	 *            查询列表Id
	 * @param listFieldId
	 *            字段Id
	 * @return 公式文本
	 */
	public String getListFieldExpression(String listId, String listFieldId){
		// Returns "" when there is no expression or the lookup fails. Otherwise the text is passed
		// through StringTools.toHtmlElementValue before it is returned.
		PreparedStatement ps = null;
		ResultSet rs = null;
		String sql = "Select Expression from ListItemExpression_sys where List_Id=? and ListFieldId=?";
		String content = null;
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, toId(listId));
			ps.setInt(2, toId(listFieldId));
			rs = ps.executeQuery();
			if (rs.next()){
				content = rs.getString(1);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}

		if (content == null){
			content = "";
		}else{
			content = StringTools.toHtmlElementValue(content);
		}

		return content;
	}

	/**
	 * 删除计算字段公式
	 * 
	 * @param listId
	 *            查询列表Id
	 * @param listFieldId
	 *            字段Id
	 * @return 成功失败状态
	 */
	public int removeListFieldExpression(String listId, String listFieldId){
		// Deletes the single expression row keyed by the two ids. A bad id gives -1 without
		// touching the table.
		int state = 0;
		Statement smt = null;
		String sql = null;
		try{
			sql = "delete from ListItemExpression_sys where List_Id=" + toId(listId) + " and ListFieldId=" + toId(listFieldId);
			smt = conn.createStatement();
			smt.execute(sql);
		}catch (Exception ex){
			state = -1;
			ex.printStackTrace();
		}
		return state;
	}

	/**
	 * 保存查询列表公式
	 * 
	 * @param listId
	 *            查询列表Id
	 * @param listFieldId
	 *            字段Id
	 * @return 成功失败状态
	 */
	public int saveListFieldExpression(String listId, String listFieldId, String content){
		// Upserts one expression. It counts the rows for the key, then updates when at least one
		// exists and inserts otherwise.
		int state = 0;
		PreparedStatement ps = null;
		ResultSet rs = null;
		boolean isExist = false;
		String sql = "Select count(*) from ListItemExpression_sys where List_Id=? and ListFieldId=?";
		String isql = "Insert into ListItemExpression_sys (List_Id, ListFieldId,Expression) values(?,?,?)";
		String usql = "Update ListItemExpression_sys set Expression=? where List_Id=? and ListFieldId=?";
		try{
			ps = conn.prepareStatement(sql);
			ps.setInt(1, toId(listId));
			ps.setInt(2, toId(listFieldId));
			rs = ps.executeQuery();
			if (rs.next() && rs.getInt(1) > 0){
				isExist = true;
			}
			// The count statement is closed before ps is reassigned to the write statement.
			ps.close();
			if (isExist){
				ps = conn.prepareStatement(usql);
				ps.setString(1, content);
				ps.setInt(2, toId(listId));
				ps.setInt(3, toId(listFieldId));
			}else{
				ps = conn.prepareStatement(isql);
				ps.setInt(1, Integer.parseInt(listId));
				ps.setInt(2, Integer.parseInt(listFieldId));
				ps.setString(3, content);
			}
			ps.execute();
		}catch (Exception ex){
			state = -1;
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(ps);
		}
		return state;
	}

	/**
	 * 取得查询列表所有计算字段的公式
	 * 
	 * @param list_Id
	 *            查询列表Id
	 * @return 字段Id与公式文本的对应关系
	 */
	public Map getListFieldExpression(int list_Id) throws Exception{
		// Maps each ListFieldId (as an Integer) to its Expression text. Errors reach the caller,
		// and an empty map means the list has no expressions. copyListFieldExpression reads from
		// this.
		Map m = new HashMap();
		ResultSet rs = null;
		Statement smt = null;
		smt = conn.createStatement();
		String sql = "select ListFieldId, Expression from ListItemExpression_sys where list_Id =" + list_Id;
		rs = smt.executeQuery(sql);
		while (rs.next()){
			m.put(new Integer(rs.getInt("ListFieldId")), rs.getString("Expression"));
		}
		return m;
	}

	/**
	 * 得到查询列表的所属分类ID
	 * 
	 * @param list_Id
	 *            指定的查询列表ID
	 * @return 该列表所在的列表分类ID
	 */
	public int getQueryListClassId(int list_Id){
		// Returns -1 when the list does not exist or the query fails.
		int classId = -1;
		String sql = "select Class_Id from QueryListDefine_sys where Id=" + list_Id;
		Statement stmt = null;
		ResultSet rs = null;
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			if (rs.next()){
				classId = rs.getInt("Class_Id");
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return classId;
	}

	/**
	 * 导入查询列表,获得ImportSource,和对应的新增记录的ID形成两两对应的关系
	 * 
	 * @param ids
	 *            查询列表的Ids
	 * @return 返回关系信息
	 * @throws Exception
	 */
	public String[][] getImportQueryListIdRelation(String ids) throws Exception{
		// Pairs each requested id with the id of the row imported from it. One select per id,
		// matched on ImportSource, is joined by " union ". For example, "3,5" yields rows tagged
		// Oid '3' and '5'.
		String[] temp = toIdList(ids).split(",");
		StringBuffer sqlBuf = new StringBuffer();
		String[][] result = new String[temp.length][2];
		Statement stmt = null;
		ResultSet rs = null;
		int x = 0;
		for (int i = 0; i < temp.length; i++){
			if (i > 0){
				sqlBuf.append(" union ");
			}
			sqlBuf.append("Select Id,'").append(temp[i]).append("' as Oid").append(" from QueryListDefine_sys where ImportSource='").append(this.getImportSource(temp[i])).append("'");
		}
		stmt = conn.createStatement();
		rs = stmt.executeQuery(sqlBuf.toString());
		// Rows fill result from index 0 in query order. Ids with no imported row leave null pairs
		// at the end.
		while (rs.next()){
			result[x][0] = rs.getString("Oid");
			result[x++][1] = rs.getInt("Id") + "";
		}
		return result;
	}

	/**
	 * 新增该导入的查询列表所在的列表分类信息
	 * 
	 * @param qClass
	 *            列表分类信息
	 * @param type
	 *            操作类型 0:表示新增记录 1：表示修改记录
	 * @return 0 成功，-1 失败，其他操作类型返回1
	 */
	public int importQueryListClass(QueryListClass qClass, int type){
		// Type 0 inserts with an explicit Id, and type 1 updates by Id. Both statements bind Id
		// fourth, so one binding sequence serves both. Any other type returns 1 before anything is
		// prepared.
		String sql = null;
		PreparedStatement ps = null;
		int stateCode = 0;
		try{
			if (type == 0){// 新增记录
				sql = "Insert into QueryListClassDefine_sys(ParentId,Name,Hierarchy,Id) values(?,?,?,?)";
			}else if (type == 1){
				sql = "Update QueryListClassDefine_sys set ParentId=?,Name=?,Hierarchy=? where Id=?";
			}else{
				return 1;
			}
			ps = conn.prepareStatement(sql);
			ps.setInt(1, qClass.getParentId());
			ps.setString(2, StringTools.ifNull(qClass.getName()));
			ps.setString(3, StringTools.ifNull(qClass.getHierarchy()));
			ps.setInt(4, qClass.getId());
			ps.execute();
		}catch (Exception ex){
			ex.printStackTrace();
			stateCode = -1;
		}finally{
			ConnectionManager.close(ps);
		}
		return stateCode;
	}

	/**
	 * 新增列表记录
	 * 
	 * @param list
	 *            要导入的查询列表
	 */
	public void importQueryList(QueryList list) throws Exception{
		// Chooses update or insert by whether a row with the list's id exists, then hands off to
		// the subclass. Closing stmt also closes rs.
		String sql = "Select count(*) from QueryListDefine_sys where Id=" + list.getId();
		Statement stmt = null;
		try{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next() && rs.getInt(1) > 0){ // 需要修改
				this.doImportQueryList(list, true);
			}else{// 新增
				this.doImportQueryList(list, false);
			}
		}catch (Exception ex){
			ex.printStackTrace();
			throw ex;
		}finally{
			ConnectionManager.close(stmt);
		}
	}

	/**
	 * isExist tells the subclass whether the row with the list's id was found, so it can update
	 * rather than insert.
	 */
	public abstract void doImportQueryList(QueryList list, boolean isExist) throws Exception;

	/**
	 * 取得列表中的相应已存在的列表字段
	 * 
	 * @param list_Id
	 *            查询列表ID
	 */
	public HashMap getExistListFieldIds(int list_Id){
		// Each key is the ListFieldId as text, mapped to itself, which is the form deleteListItems
		// reads back. Errors leave the map empty or partly filled.
		String sql = "Select ListFieldId from ListItemDefine_sys where List_Id=" + list_Id;
		Statement stmt = null;
		HashMap values = new HashMap();
		try{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()){
				String id = rs.getInt("ListFieldId") + "";
				values.put(id, id);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return values;
	}

	/**
	 * 导入ListItemDefine_sys的信息，其中Method区分是新增还是修改
	 * 
	 * @param listItems
	 *            ListItem信息的集合
	 * @param method
	 *            区别新增还是修改 0新增 1修改
	 */
	public void importListItems(ArrayList listItems, int method) throws Exception{
		// Both statements put List_Id and ListFieldId last, so one binding sequence serves insert
		// and update. Any method other than 0 means update. Failures are rethrown, and there is no
		// transaction here.
		String sql = null;
		if (method == 0){
			sql = "Insert into ListItemDefine_sys(Field_Id,FieldAlias,ColumnWidth,ListItemName,FormControl,NoWrap,ShowZeroValue,Url,LinkTarget,RoleId,LinkRoleId,StatMethod,DisplayOrder,List_Id,ListFieldId) " + "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
		}else{
			sql = "Update ListItemDefine_sys set Field_Id=?,FieldAlias=?,ColumnWidth=?,ListItemName=?,FormControl=?,NoWrap=?," + "ShowZeroValue=?,Url=?,LinkTarget=?,RoleId=?,LinkRoleId=?,StatMethod=?,DisplayOrder=?" + " where List_Id=? and ListFieldId=?";
		}

		int x = 1;
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < listItems.size(); i++){
				ListItem listItem = (ListItem)listItems.get(i);
				// x is reset to 1 for each item, so every row binds from the first parameter.
				x = 1;
				ps.setInt(x++, listItem.getFieldId());
				ps.setString(x++, StringTools.ifNull(listItem.getFieldAlias()));
				ps.setString(x++, StringTools.ifNull(listItem.getColumnWidth()));
				ps.setString(x++, StringTools.ifNull(listItem.getListItemName()));
				ps.setInt(x++, listItem.getFormControl());
				ps.setInt(x++, listItem.getNoWrap());
				ps.setInt(x++, listItem.getShowZeroValue());
				ps.setString(x++, StringTools.ifNull(listItem.getUrl()));
				ps.setString(x++, StringTools.ifNull(listItem.getLinkTarget()));
				ps.setString(x++, StringTools.ifNull(listItem.getRoleId()));
				ps.setString(x++, StringTools.ifNull(listItem.getLinkRoleId()));
				ps.setInt(x++, listItem.getStatMethod());
				ps.setInt(x++, listItem.getDisplayOrder());
				ps.setInt(x++, listItem.getListId());
				ps.setInt(x++, listItem.getListFieldId());
				ps.execute();
			}
		}catch (Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 删除记录
	 * 
	 * @param list_Id
	 *            查询列表的ID
	 * @param values
	 *            HashMap类型，包含了要删除的记录的ID
	 * @throws Exception
	 */
	public void deleteListItems(int list_Id, HashMap values) throws Exception{
		// Each key must be a numeric string. The map's values are ignored. An empty map returns
		// before anything is prepared.
		if (values.size() == 0){
			return;
		}
		Iterator its = values.keySet().iterator();
		String sql = "Delete from ListItemDefine_sys where List_Id=? and ListFieldId=?";
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			while (its.hasNext()){
				String id = (String)its.next();
				ps.setInt(1, list_Id);
				ps.setInt(2, Integer.parseInt(id));
				ps.execute();
			}
		}catch (Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 得到已经存在的ListLinkItem_sys记录的ID
	 * 
	 * @param list_Id
	 *            查询列表ID
	 * @return 得到已经存在的ListLinkItem_sys记录的ID
	 */
	public HashMap getExistLinkItemsIds(int list_Id){
		// Keys join the two id columns with an underscore: ListFieldId 4 and LinkId 2 give "4_2",
		// the form deleteLinkItems splits.
		String sql = "Select ListFieldId,LinkId from ListLinkItem_sys where List_Id=" + list_Id;
		Statement stmt = null;
		HashMap values = new HashMap();
		try{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()){
				String id = rs.getInt("ListFieldId") + "_" + rs.getInt("LinkId");
				values.put(id, id);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return values;
	}

	/**
	 * 导入ListLinkItem_sys的信息，其中Method区分是新增还是修改
	 * 
	 * @param linkItems
	 *            ListLinkItem信息的集合
	 * @param method
	 *            区别新增还是修改 0新增 1修改
	 */
	public void importLinkItems(ArrayList linkItems, int method) throws Exception{
		// Like importListItems, the key columns come last in both statements, so one binding
		// sequence fits insert and update.
		String sql = null;
		if (method == 0){// 新增记录
			sql = "Insert into ListLinkItem_sys(Field_Id,FieldAlias,ListParamName,ParaType,List_Id,ListFieldId,LinkId) values(?,?,?,?,?,?,?)";
		}else{
			sql = "Update ListLinkItem_sys set Field_Id=?,FieldAlias=?,ListParamName=?,ParaType=?" + " where List_Id=? and ListFieldId=? and LinkId=?";
		}
		int x = 1;
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			for (int i = 0; i < linkItems.size(); i++){
				x = 1;
				ListLinkItem item = (ListLinkItem)linkItems.get(i);
				ps.setInt(x++, item.getFieldId());
				ps.setString(x++, StringTools.ifNull(item.getFieldAlias()));
				ps.setString(x++, StringTools.ifNull(item.getListParamName()));
				ps.setInt(x++, item.getParaType());
				ps.setInt(x++, item.getListId());
				ps.setInt(x++, item.getListFieldId());
				// x is not advanced after the seventh parameter because it is reset for the next
				// item anyway.
				ps.setInt(x, item.getLinkId());
				ps.execute();
			}
		}catch (Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 删除ListLinkItem_sys记录
	 * 
	 * @param list_Id
	 *            查询列表的ID
	 * @param values
	 *            HashMap类型，包含了要删除的记录的ID
	 * @throws Exception
	 */
	public void deleteLinkItems(int list_Id, HashMap values) throws Exception{
		// Each key is split at its first underscore: "4_2" gives ListFieldId 4 and LinkId 2. A key
		// with no underscore makes substring throw, and the exception is rethrown.
		if (values.size() == 0){
			return;
		}
		Iterator its = values.keySet().iterator();
		String sql = "Delete from ListLinkItem_sys where List_Id=? and ListFieldId=? and LinkId=?";
		PreparedStatement ps = null;
		int pos = -1;
		try{
			ps = conn.prepareStatement(sql);
			while (its.hasNext()){
				String id = (String)its.next();
				pos = id.indexOf("_");
				ps.setInt(1, list_Id);
				ps.setInt(2, Integer.parseInt(id.substring(0, pos)));
				ps.setInt(3, Integer.parseInt(id.substring(pos + 1)));
				ps.execute();
			}
		}catch (Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}

	/**
	 * 得到已经存在的计算字段记录的ID
	 * 
	 * @param list_Id
	 *            查询列表ID
	 * @return 得到已经存在的计算字段记录的ID
	 */
	public HashMap getExistFieldExpressionIds(int list_Id){
		// Each key is the ListFieldId as text, mapped to itself, as deleteFieldExpression expects.
		String sql = "Select ListFieldId from ListItemExpression_sys where List_Id=" + list_Id;
		Statement stmt = null;
		HashMap values = new HashMap();
		try{
			stmt = conn.createStatement();
			ResultSet rs = stmt.executeQuery(sql);
			while (rs.next()){
				String id = rs.getInt("ListFieldId") + "";
				values.put(id, id);
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}finally{
			ConnectionManager.close(stmt);
		}
		return values;
	}

	/**
	 * 导入ListItemExpression_sys的信息，其中Method区分是新增还是修改
	 * 
	 * @param items
	 *            ListItemExpression_sys信息的集合
	 * @param method
	 *            区别新增还是修改 0新增 1修改
	 */
	public abstract void importFieldExpression(ArrayList items, int method) throws Exception;

	/**
	 * 删除计算字段记录
	 * 
	 * @param list_Id
	 *            查询列表的ID
	 * @param values
	 *            HashMap类型，包含了要删除的记录的ID
	 * @throws Exception
	 */
	public void deleteFieldExpression(int list_Id, HashMap values) throws Exception{
		// Each key must be a numeric field id. An empty map returns at once, and failures are
		// rethrown.
		if (values.size() == 0){
			return;
		}
		Iterator its = values.keySet().iterator();
		String sql = "Delete from ListItemExpression_sys where List_Id=? and ListFieldId=?";
		PreparedStatement ps = null;
		try{
			ps = conn.prepareStatement(sql);
			while (its.hasNext()){
				String id = (String)its.next();
				ps.setInt(1, list_Id);
				ps.setInt(2, Integer.parseInt(id));
				ps.execute();
			}
		}catch (Exception ex){
			throw ex;
		}finally{
			ConnectionManager.close(ps);
		}
	}
}
