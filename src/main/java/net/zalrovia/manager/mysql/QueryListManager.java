/*
 * Builds MySQL statements for saved query lists, their items, link items and a tree of list
 * classes, and runs the copy and import writes directly on the inherited connection `conn`. Most
 * methods only return SQL text that the inherited manager runs, with placeholders in a fixed
 * column order. New ids come either from a positive value from `SequenceManager` or from the
 * table's current maximum plus one. Class-tree moves use two update steps: the first marks a
 * subtree with a '$' prefix and the second rewrites the marked prefix.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.ListFieldExpression;
import net.zalrovia.eo.QueryList;
import net.zalrovia.manager.SequenceManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.util.StringTools;
import net.sylaria.util.Tools;

public class QueryListManager extends net.zalrovia.manager.QueryListManager{
  protected String getChildHierarchySql(int id) {
    // Returns the node's own hierarchy and the largest hierarchy among its direct children, which
    // are exactly three characters longer and start with the node's code. For parent "001" with
    // children "001001" and "001002", the second row is "001002".
    String sql = new StringBuffer("select hierarchy,0 from QueryListClassDefine_sys where Id=").
        append(id).append(" union ").
        append("select max(a.hierarchy),0 from QueryListClassDefine_sys a,QueryListClassDefine_sys b where b.id=").
        append(id).append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) ").
        append("=length(b.hierarchy)+3").toString();
    return sql;
  }

  protected String getChildHierarchySql1() {
    // Top-level classes are the ones whose hierarchy code is exactly three characters long.
    String sql = "select max(hierarchy) from QueryListClassDefine_sys where length(hierarchy)=3";
    return sql;
  }

  protected String getMaxQueryListIdSql(){
    int seq = new SequenceManager("list",conn).getNextSequence();
    String id = null;
    if(seq > 0){
      // A positive sequence value is wrapped in max() so the select yields that constant instead
      // of a value derived from the stored ids.
      id = new StringBuffer("max(").append(seq).append(")").toString();
    }
    else{
      // Without a sequence, the next id is the largest stored id plus one, which is 1 when the
      // table is empty.
      id = "IFNULL(max(Id),0)+1";
    }

    return new StringBuffer("select ").append(id).append(" as Id from QueryListDefine_sys").toString();
  }

  protected String getAddQueryListSql() {
    int seq = new SequenceManager("list",conn).getNextSequence();
    String id = null;
    if(seq > 0){
      // Because IFNULL falls back to the sequence value itself, an empty table still produces that
      // value as the id.
      id = new StringBuffer("IFNULL(max(").append(seq).append("),").append(seq).append(")").toString();
    }
    else{
      id = "IFNULL(max(Id),0)+1";
    }

    // The aggregate in the select yields exactly one row even on an empty table, so the statement
    // inserts exactly one record. The eleven placeholders follow the column order from Class_Id to
    // PaginationId.
    return new StringBuffer("insert into QueryListDefine_sys(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence,SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId) ").
        append("select ").append(id).append(",?,?,?,?,?,?,?,?,?,?,? from QueryListDefine_sys").toString();
  }

  protected String getAddListItemSql(String listId) {
    // ListFieldId is numbered within a single list, so the first item of a list gets 1. The first
    // placeholder is List_Id, followed by twelve column values.
    return new StringBuffer("insert into ListItemDefine_sys(List_Id ,ListFieldId,Field_Id,FieldAlias,ListItemName,FormControl,NoWrap,ShowZeroValue,Url,LinkTarget,RoleId,LinkRoleId,StatMethod,DisplayOrder) ").
        append("select ?,IFNULL(max(ListFieldId),0)+1,?,?,?,?,?,?,?,?,?,?,?,? from ListItemDefine_sys where List_Id=").
            append(listId).toString();
  }

  protected String getAddListLinkItemSql(String listId,String listFieldId) {
    // LinkId is numbered separately for each pair of list and list field, starting at 1.
    return new StringBuffer("insert into ListLinkItem_sys(List_Id ,ListFieldId,LinkId,Field_Id,FieldAlias,ListParamName,ParaType) ").
        append("select ?,?,IFNULL(max(LinkId),0)+1,?,?,?,? from ListLinkItem_sys where List_Id=").append(listId).
            append(" and ListFieldId=").append(listFieldId).toString();
  }

  protected String getAddQueryListClassSql() {
    /**
     * insert the query list class.
     */
    int seq = new SequenceManager("lclass",conn).getNextSequence();
    String id = null;
    if(seq > 0){
      id = new StringBuffer("max(").append(seq).append(")").toString();
    }
    else{
      id = "IFNULL(max(Id),0)+1";
    }

    String sql = new StringBuffer("Insert into QueryListClassDefine_sys(Id ,parentId,name,hierarchy) ").
        append("select ").append(id).append(",?,?,?  from QueryListClassDefine_sys").toString();
    return sql;
  }

  protected String getUpdateQueryListClassSql(String len, String oldHierarchy) {
    // Marks every class whose first len characters equal oldHierarchy by prefixing '$', so len is
    // expected to be the length of oldHierarchy. The marked rows no longer collide with codes
    // reused while the tree is reordered.
    return new StringBuffer("update QueryListClassDefine_sys  set hierarchy=concat('$',hierarchy) ").append(
        "where left(hierarchy,").append(len).append(") in('").append(oldHierarchy).append("')").toString();
  }

  protected String getOrderOneQueryListClass(String resHierarchy, String newHierarchy) {
    // Rewrites rows marked by the previous method. It swaps "$" plus the old prefix for
    // newHierarchy and keeps the rest of the code. Example: resHierarchy "002", newHierarchy
    // "005", row "$002001": left(…,4) is "$002", substring from position 5 is "001", giving
    // "005001".
    return new StringBuffer("update QueryListClassDefine_sys set hierarchy=concat('").
        append(newHierarchy).append("',substring(hierarchy,").
        append(resHierarchy.length()+2).append("))").
        append(" where left(hierarchy,").append(resHierarchy.length()+1).
        append(")='").append("$").append(resHierarchy).
        append("'").toString();
  }

  protected QueryList getQueryListFromResultSet(ResultSet rs) throws Exception{
    QueryList aQueryList = new QueryList();
    aQueryList.setId(rs.getInt("id"));
    aQueryList.setClassId(rs.getInt("Class_Id"));
    aQueryList.setListName(StringTools.ifNull(rs.getString("ListName")));
    aQueryList.setStyle(rs.getInt("Style"));
    aQueryList.setStyleSheet(rs.getString("StyleSheet"));
    // A stored page size of zero or less leaves the QueryList default in place.
    if(rs.getInt("PageSize")>0){
      aQueryList.setPageSize(rs.getInt("PageSize"));
    }
    aQueryList.setIsShowTitleName(rs.getInt("IsShowTitleName"));
    aQueryList.setShowSequence(rs.getInt("IsShowSequence"));
    aQueryList.setAttachHtml(StringTools.ifNull(rs.getString("AttachHtml")));
    aQueryList.setSortFields(StringTools.ifNull(rs.getString("SortFields")));
    aQueryList.setMemo(StringTools.ifNull(rs.getString("Memo")));
    aQueryList.setPaginationId(rs.getInt("PaginationId"));

    return aQueryList;
  }

  protected String[] getListItemByFieldSql(String ids,String listId){
    // Each comma-separated field id yields one insert statement, and the statements are returned
    // without being run.
    String[] arrIds = ids.split(",");
    String[] sql = new String[arrIds.length];
    int listFieldId = 0;
    Statement smt = null;
    ResultSet rs = null;
    try {
      smt = conn.createStatement();
      // Reads the next free ListFieldId once. If this lookup fails, listFieldId stays 0 and
      // numbering starts at 0.
      rs = smt.executeQuery(new StringBuffer("select ifNull(max(ListFieldId),0)+1 as maxId from ListItemDefine_sys where List_Id=").append(listId).toString());
      if(rs.next())
        listFieldId = rs.getInt("maxId");
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // Item i gets ListFieldId listFieldId+i and DisplayOrder 100+i. For field ids "7,9" with a
    // current maximum of 3, the items get ids 4 and 5 and orders 100 and 101.
    for(int i=0;i<arrIds.length;i++){
      sql[i] = new StringBuffer("insert into ListItemDefine_sys (List_Id,ListFieldId,Field_Id,FieldAlias,ListItemName,DisplayOrder) ").
          append("SELECT ").append(listId).append(",").append(listFieldId + i).
          append(",a.id,CONCAT(b.Alias, '.', a.FieldName),").append("a.CnFieldName, ").
          append(100+i).
          append(" FROM usertablefield_sys a, usertabledefine_sys b").
          append(" WHERE a.tableId = b.id and a.id=").append(arrIds[i]).
          toString();
    }
    return sql;
  }

  protected String getListItemSql(String listId) {
    // The left join keeps items whose Field_Id matches no table field, with null field columns.
    // The ordering uses ListFieldId to break ties in displayOrder.
    return new StringBuffer("SELECT a.*, b.FieldName, b.Id AS RealFieldId, b.FieldType,b.IsSystemField,b.CodeItem,b.IsMayNull FROM ListItemDefine_sys a LEFT OUTER JOIN UserTableField_sys b ON ").
        append("a.Field_Id=b.Id WHERE a.List_Id=").append(listId).append(" order by a.displayOrder,a.ListFieldId").toString();
  }

  protected String getListParameterFieldSql(String listId, String listFieldId) {
    return new StringBuffer("select b.CnFieldName, a.FieldAlias, b.FieldType from ListLinkItem_sys a LEFT OUTER JOIN UserTableField_sys b on ").
        append("a.Field_Id=b.Id where a.List_Id=").append(listId).append(" and a.ListFieldId=").append(listFieldId).toString();
  }

  /**
   * Maps a database column type name to a type code of 2, 4, 64, 128, 8 or 256, or -1 when the
   * name is null or matches no test. The tests run in order, so a type that passes both isLongDate
   * and isDate gets 128.
   */
  public int getFieldType(String fieldType){
    int type = -1;
    if(fieldType == null) return type;
    if (Tools.isCharacter(fieldType)) {
       type = 2;
    }
    else if (Tools.isNumber(fieldType)) {
      type = 4;
    }
    else if (Tools.isBlob(fieldType)) {
      type = 64;
    }
    else if (Tools.isLongDate(fieldType)) {
      type = 128;
    }
    else if (Tools.isDate(fieldType)) {
      type = 8;
    }
    else if (Tools.isFloat(fieldType)) {
      type = 256;
    }
    return type;
  }

  /**
   * Copies the lists read through qlm, which may be another manager, together with their items,
   * link items and field expressions. classId -1 keeps each list's own class. Returns -1 on
   * failure, otherwise the result of the last child copy, and 0 when no lists are found.
   */
  public int copyQueryList(String ids,int classId,net.zalrovia.manager.QueryListManager qlm,boolean isKeepId){
    int stateCode = 0;
    PreparedStatement ps = null;
    String sql = "";
    QueryList[] queryList = null;
    int newListId = 0 ;
    StringBuffer addedIds = new StringBuffer();
    try{
      queryList = qlm.getQueryListByIds(ids);
      if(queryList != null && queryList.length >0){
        sql = "Insert into QueryListDefine_sys(Id ,Class_Id,ListName,PageSize,IsShowTitleName,IsShowSequence,SortFields,Style,AttachHtml,StyleSheet,Memo,PaginationId,ImportSource)"+
              " values(?,?,?,?,?,?,?,?,?,?,?,?,?)";
        ps = conn.prepareStatement(sql);
        for(int i = 0;i < queryList.length ;i++){
          if(isKeepId)
            newListId = queryList[i].getId();
          else
            newListId = getMaxQueryListId();
          if(classId != -1){
            queryList[i].setClassId(classId);
          }
          ps.setInt(1,newListId);
          ps.setInt(2,queryList[i].getClassId());
          // The name suffix is added only when copying within this same manager.
          ps.setString(3,new StringBuffer(StringTools.ifNull(queryList[i].getListName())).append((qlm == this)?"_复制":"").toString());
          ps.setInt(4,queryList[i].getPageSize());
          ps.setInt(5,queryList[i].getIsShowTitleName());
          ps.setInt(6,queryList[i].getShowSequence());
          ps.setString(7,StringTools.ifNull(queryList[i].getSortFields()));
          ps.setInt(8,queryList[i].getStyle());
          ps.setString(9,queryList[i].getAttachHtml());
          ps.setString(10,queryList[i].getStyleSheet());
          ps.setString(11,StringTools.ifNull(queryList[i].getMemo()));
          ps.setInt(12,queryList[i].getPaginationId());
          ps.setString(13,getImportSource(queryList[i].getId()));
          ps.execute();
          // Only ids created by this call are recorded, so the cleanup after the loop never
          // removes lists copied with their original ids.
          if(!isKeepId){
            if(addedIds.length() >0){
              addedIds.append(",");
            }
            addedIds.append(newListId);
          }
          // This check sees the result of the previous list's expression copy, so the loop stops
          // after inserting the current list record. That record is already recorded for deletion.
          if(stateCode == -1)
            break;
          stateCode = copyListItem(queryList[i].getId(),newListId,qlm);
          if(stateCode == -1)
            break;
          stateCode = copyListLinkItem(queryList[i].getId(),newListId,qlm);
          if(stateCode == -1)
            break;
          stateCode = copyListFieldExpression(queryList[i].getId(),newListId,qlm);
        }
      }
    } catch(Exception ex){
      stateCode = -1;
      ex.printStackTrace();
    }
    finally{
      ConnectionManager.close(ps);
    }
    // On failure, every list created in this call is deleted in one call.
    if(stateCode == -1 && addedIds.length() >0){
      try{
        deleteQueryList(addedIds.toString());
      }
      catch(Exception ex){
        ex.printStackTrace();
      }
    }
    return stateCode;
  }

  public void doImportQueryList(QueryList list,boolean isModify) throws Exception{
    String sql = null;
    // Both statements put Id last, so the same binding sequence serves the update's WHERE clause
    // and the insert's Id column.
    if(isModify)
      sql = "Update QueryListDefine_sys set Class_Id=?,ListName=?,SortFields=?,PageSize=?,Style=?,IsShowTitleName=?,IsShowSequence=?,StyleSheet=?,AttachHtml=?,PaginationId=?,Memo=? where Id=?";
    else
      sql = "Insert into QueryListDefine_sys (Class_Id,ListName,SortFields,PageSize,Style,IsShowTitleName,IsShowSequence,StyleSheet,AttachHtml,PaginationId,Memo,Id) "+
            "values(?,?,?,?,?,?,?,?,?,?,?,?)";
    PreparedStatement ps = null;
    try{
      int i = 1;
      ps = conn.prepareStatement(sql);
      ps.setInt(i++,list.getClassId());
      ps.setString(i++,list.getListName());
      ps.setString(i++,StringTools.ifNull(list.getSortFields()));
      ps.setInt(i++,list.getPageSize());
      ps.setInt(i++,list.getStyle());
      ps.setInt(i++,list.getIsShowTitleName());
      ps.setInt(i++,list.getShowSequence());
      ps.setString(i++,StringTools.ifNull(list.getStyleSheet()));
      ps.setString(i++,StringTools.ifNull(list.getAttachHtml()));
      ps.setInt(i++,list.getPaginationId());
      ps.setString(i++,StringTools.ifNull(list.getMemo()));
      ps.setInt(i,list.getId());
      ps.execute();
    }catch(Exception ex){
      ex.printStackTrace();
      // The exception is printed and then rethrown, so the caller still sees the failure.
      throw ex;
    }
    finally{
      ConnectionManager.close(ps);
    }
  }

  public void importFieldExpression(ArrayList expressions, int method) throws Exception {
    String sql = null;
    // method 0 inserts new rows and any other value updates existing ones. In both statements
    // List_Id and ListFieldId come last, which lets one binding order serve both.
    if (method == 0)
      sql = "Insert into ListItemExpression_sys(Expression,CompileExpression,List_Id,ListFieldId) values(?,?,?,?)";
    else
      sql = "Update ListItemExpression_sys set Expression=?,CompileExpression=? where List_Id=? and ListFieldId=?";
    int x = 1;
    PreparedStatement ps = null;
    try {
      ps = conn.prepareStatement(sql);
      for (int i = 0; i < expressions.size(); i++) {
        // The parameter index is reset for each expression because the same prepared statement is
        // reused.
        x = 1;
        // Every element must be a ListFieldExpression, otherwise the cast throws.
        ListFieldExpression exp = (ListFieldExpression) expressions.get(i);
        ps.setString(x++, StringTools.ifNull(exp.getExpression()));
        ps.setString(x++, StringTools.ifNull(exp.getCompileExpression()));
        ps.setInt(x++, exp.getList_Id());
        ps.setInt(x, exp.getListFieldId());
        ps.execute();
      }
    }
    catch (Exception ex) {
      // The first failure ends the loop, and rows already executed remain as written.
      throw ex;
    }
    finally {
      ConnectionManager.close(ps);
    }
  }
}
