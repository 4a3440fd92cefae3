/*
 * Builds MySQL SQL for an organization tree in which each row's hierarchy string is its parent's
 * hierarchy plus a three-character segment, so ancestor and descendant tests become prefix
 * comparisons using left() and length(). The protected methods only return SQL text and execute
 * nothing. getOrganizeFullName runs its own query on the inherited conn and joins names into
 * slash-separated paths. It closes its Statement and ResultSet in finally but leaves the
 * connection open.
 */
package net.zalrovia.manager.mysql;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

/**
 * <p>Title: OrganizeManager</p>
 * <p>Description: 组织机构数据库管理类，提供和组织机构有关的一些操作
 * </p>
 *
 */
public class OrganizeManager extends net.zalrovia.manager.OrganizeManager {
  public OrganizeManager() {
  }
  protected String getSearchOrganizeIdSql(int id){
    // Matches rows whose hierarchy starts with the given node's hierarchy and is strictly longer,
    // so only descendants are returned; e.g. a node at "001" matches "001002" and "001002003" but
    // not itself.
    String sql = "select a.* from Organization a,Organization b where b.organizeId=" + id +
                 " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) " +
                 ">length(b.hierarchy)";
    return sql;
   }
   protected String getAddOrganizeSql(){
         String sql = null;

         // The new id is computed inside the insert as the table's largest organizeId plus one, or
         // 1 when the table is empty; the ten placeholders bind parentId through description in
         // column order.
         sql =
             " insert into Organization (organizeId ,parentId,name,hierarchy,type," +
             "principal,linkman,contact,address,organLevel,description) select IFNULL(max(organizeId),0)+1," +
             "?,?,?,?,?,?,?,?,?,? from Organization";

         return sql;

    }
    protected String getChildrenSql(int orgId){
      // Unlike getSearchOrganizeIdSql there is no length filter, so the node itself is included,
      // and ordering by hierarchy lists each parent before its children.
      return
          "select a.* from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId=" +
          orgId + " order by a.hierarchy";

    }
    protected String geAdminRangeSql(Operator op){
        // A non-empty admin range is passed through toIdList and used as a set of roots, and every
        // subtree under those roots is returned.
        if (op.getAdminRange() != null && !op.getAdminRange().equals("")) {
            return
                      "select a.* from Organization a," +
                      " Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in(" +
                      toIdList(op.getAdminRange()) + ")" +
                      " order by a.hierarchy";
        }
        else {
            if (op.isSuperAdminUser()) {
                return "select * from Organization  order by hierarchy";
               }
            else {
               return "select a.* from Organization a," +
                          " Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in(" +
                          op.getAdminRange() + ")" +
                          " order by a.hierarchy";
              }

        }
    }
    protected String getIsInAdminRangeSql(int orgId,Operator op){
        // A nonzero count means orgId is one of the range roots or lies beneath one of them.
        return "select count(*) from Organization a, Organization b where left(a.hierarchy,length(b.hierarchy))=b.hierarchy and b.OrganizeId in(" +
                            toIdList(op.getAdminRange()) + ") and a.OrganizeId=" +
                            orgId;
    }
    protected String getChildHierarchySql(int orgId){
        // The union yields the node's own hierarchy and the largest hierarchy among its direct
        // children, which are exactly three characters longer; the constant 0 column gives both
        // selects the same shape.
        String sql = "select hierarchy,0 from Organization where organizeId=" + orgId + " union " +
                     "select max(a.hierarchy),0 from Organization a,Organization b where b.organizeId=" +
                     orgId + " and left(a.hierarchy,length(b.hierarchy))=b.hierarchy and length(a.hierarchy)=length(b.hierarchy)+3";
                     //因为是level=3,此值不同时需修改此值，修改请同时修改其它的几个sql语句
        return sql;

    }
    protected String getChildHierarchySql1(){
        String sql = "select max(hierarchy) from Organization where length(hierarchy)=3";
        return sql;

    }
    protected String getUpdateOrganizationSql(String len,String oldHierarchy){
      // Prefixes '$' to every hierarchy whose first len characters equal oldHierarchy, marking a
      // whole subtree so that getOrderOneOrganizeSql can find it by that marker.
      return "update Organization  set hierarchy=concat('$',hierarchy) where left(hierarchy," +
              len + ") in('" + oldHierarchy + "')";
    }
    protected String getOrderOneOrganizeSql(String resHierarchy,String newHierarchy){
        // Rewrites marked rows. For example, with resHierarchy "001", left(hierarchy,4) must equal
        // "$001", and "$001002" becomes newHierarchy followed by substring from position 5, "002".
        // This lets marked and unmarked rows be told apart while prefixes are swapped.
        return "update Organization set hierarchy=concat('" +
              newHierarchy + "',substring(hierarchy," + (resHierarchy.length() + 2) + "))" +
              " where left(hierarchy," + (resHierarchy.length() + 1) + ")=" +
              "'" + "$" + resHierarchy + "'";
    }
   protected String getOrderOrganizeUpdateSql(String len,String strHierarchy){
       // strHierarchy must already be a quoted, comma-separated list, so several subtrees can be
       // marked in one statement.
       return  "update Organization  set hierarchy=concat('$',hierarchy) where left(hierarchy," +
           len + ") in(" + strHierarchy  + ")";
   }


  public Map getOrganizeFullName(String orgIds)
  {
    Statement smt = null;
    ResultSet rs = null;
    String sql = null;
    Map allName = new HashMap();
    Map allFullName = new HashMap(100);

    SimpleOrganize so = null;
    String[] arrTempOrgId = null;
    StringBuffer tempName = null;
    int tempId = 0;
    // Empty input gives null, whereas a failed query falls through and returns the empty map.
    if (orgIds == null || orgIds.equals(""))
      return null;

    // orgIds is inserted as written into the IN list. The prefix join keeps every row whose
    // hierarchy is a prefix of a requested row's hierarchy, meaning each requested node and all of
    // its ancestors, so the parent walk below can find their names.
    sql = "SELECT DISTINCT (a.organizeId), a.parentId,a.name" +
        " FROM organization a, organization b" +
        " WHERE b.organizeId IN (" + orgIds + ")" +
        " AND LENGTH(a.hierarchy)<= LENGTH(a.hierarchy)" +
        " AND LEFT(a.hierarchy, LENGTH(a.hierarchy))= LEFT(b.hierarchy, LENGTH(a.hierarchy))" +
        " ORDER BY a.hierarchy";
    try
    {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);

      while (rs.next())
      {
        tempId = rs.getInt("organizeId");
        if (!allName.containsKey("" + tempId))
          allName.put("" + tempId,
                      new SimpleOrganize(tempId, rs.getInt("parentId"), rs.getString("name")));
      }

      //沿上级逐级拼接每个组织机构的全名
      if (allName.size() > 0)
      {
        arrTempOrgId = orgIds.split(",");
        for (int i = 0; i < arrTempOrgId.length; i++)
        {
          // Lookups use the split tokens exactly, so an id written with surrounding spaces finds
          // no entry and is left out of the result.
          so = (SimpleOrganize) allName.get(arrTempOrgId[i]);
          if (so != null)
          {
            tempName = new StringBuffer("/" + so.getName());
            // Climbs parent links until parentId is 0, prepending each name; e.g. 5 under 2 under
            // 1 yields "/Root/Dept/Team". If a parent is not in the map, the walk stops and the
            // path stays partial.
            while (so.getParentId() != 0)
            {

              so = (SimpleOrganize)allName.get("" + so.getParentId());
              if (so != null)
                tempName.insert(0, "/" + so.getName());
              else
                break;
            }

            allFullName.put(arrTempOrgId[i], tempName.toString());
          }
        }
      }


    }
    catch (Exception ex)
    {
      ex.printStackTrace();
    }
    finally
    {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }

    return allFullName;
  }

  /**
   * 内部类，保存组织机构的编号、上级编号和名称
   *
   */
  class SimpleOrganize
  {
    int organizeId = 0;
    int parentId = 0;
    String name = "";

    SimpleOrganize(int id, int pId, String name)
    {
      this.organizeId = id;
      this.parentId = pId;
      this.name = name;
    }

    int getOrganizeId()
    {
      return this.organizeId;
    }

    int getParentId()
    {
      return this.parentId;
    }

    String getName()
    {
      return this.name;
    }
  }
}
