/*
 * Builds MySQL query strings for a resource tree whose position is kept in a hierarchy string,
 * where each level adds three characters to its parent's prefix. Each method overrides a
 * parent-class hook and returns SQL for it to run. Subtree matches compare left(hierarchy, n) with
 * an ancestor's hierarchy. Reordering works in two steps: a subtree is first marked with a leading
 * '$', then getOrderOneResourceSql rewrites the marked rows.
 */
package net.zalrovia.manager.mysql;

public class ResourceManager extends net.zalrovia.manager.ResourceManager{
  protected String getSearchResourceByIdSql(int id){
    // Returns every strict descendant of row id at any depth.
    String sql = new StringBuffer("select a.* from ResourceDefine a,ResourceDefine b where b.Id=").append(id).
        append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) >length(b.hierarchy)").toString();
    return sql;
  }

  protected String getChildHierarchySql(int resId) {
    // The first row is the resource's own hierarchy; the second is its greatest direct child,
    // which is three characters longer.
    String sql = new StringBuffer("select hierarchy,0 from ResourceDefine  where Id=").
        append(resId).append(" union ").
        append("select max(a.hierarchy),0 from ResourceDefine a,ResourceDefine b where b.Id=").
        append(resId).append(" and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy) + 3").
        toString();
    return sql;
  }
  protected String[] getRightBitSql(int resId){
    String[] sql = new String[2];
    sql[0] = new StringBuffer("select IFNULL(max(sequenceId),0)+1,0 as temp from resrighttypedefine  where resourceId=").append(resId).toString();
    // Without existing rights, the highest right bit is taken as 4.
    sql[1] = new StringBuffer("select IFNULL(max(rightBit),4), 0 as temp from resrighttypedefine where resourceId=").append(resId).toString();
    return sql;
  }

  protected String getChildHierarchySql1() {
    String sql = "select max(hierarchy) from ResourceDefine where length(hierarchy)=3";
    return sql;
  }
  protected String getAddResourceSql(){
    /**
     * insert the resource.
     */
    String sql = null;
    // Id is max(Id)+1 from the same table; the eleven placeholders bind parentId through
    // description in order.
    sql = "Insert into ResourceDefine (Id,parentId,name,hierarchy,url,ResourceIcon,AccessMethod,Creator,CreateTime,SystemMark,isApp,description) select IFNULL(max(Id),0)+1,?,?,?,?,?,?,?,?,?,?,? from ResourceDefine";
    return sql;
  }
  protected String getSqlOfId(){
    String id = "select IFNULL(max(Id),0)+1 from ResourceDefine";
    return id;
  }

  protected String getUpdateResourceSql(String len, String oldHierarchy) {
    return new StringBuffer("update ResourceDefine set hierarchy=concat('$',hierarchy) ").append(
        "where left(hierarchy,").append(len).append(") in('").append(oldHierarchy).append("')").toString();
  }

  protected String getOrderOneResourceSql(String resHierarchy, String newHierarchy) {
    // For resHierarchy "001002", rows starting with "$001002" keep their text from position 8 on,
    // after newHierarchy.
    return new StringBuffer("update ResourceDefine set hierarchy=concat('").
        append(newHierarchy).append("',substring(hierarchy,").
        append(resHierarchy.length()+2).append("))").
        append(" where left(hierarchy,").append(resHierarchy.length()+1).
        append(")='").append("$").append(resHierarchy).
        append("'").toString();
  }

  protected String getOrderResourceUpdateSql(String len, String strHierarchy) {
    return new StringBuffer("update ResourceDefine  set hierarchy=concat('$',hierarchy) ").
        append("where left(hierarchy,").append(len).append(") in(").append(strHierarchy).append(")").toString();
  }
}
