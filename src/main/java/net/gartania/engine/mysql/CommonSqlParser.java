/*
 * Builds MySQL query text for a resource tree stored in ResourceDefine, where each level adds
 * three characters to the Hierarchy code and the optional ResourceDefine_ext join supplies the URL
 * from FileName whenever method is not 0. It also splits join expressions into single conditions
 * and turns those conditions back into a "from ... left outer join ... on ..." clause. Only
 * getPathNode executes SQL: it runs queries on the caller's connection and climbs the hierarchy to
 * return the ancestor path. The other methods only return strings.
 */
package net.gartania.engine.mysql;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;

import net.gartania.engine.common.ItemNode;

/**
 * <p>功能：
 *       针对MySQL数据库的SQL分解模块
 * </p>
 */
public class CommonSqlParser extends net.gartania.engine.CommonSqlParser {

   /**
    * <p>
    *   拆分EAI联结表达式
    *  </p>
    */
   public String[] splitRelation(String relation){
     // The result is null when relation is null or has neither " left outer join " nor " where ".
     // It is also null when the join text has no " on ". Otherwise each element is one condition.
     String[] arrTemp=null;
     String tempJoinSql=null;
     ArrayList list=new ArrayList();
     int pos1;//left outer join 在relation中的位置
     int pos2;//on ... 的表达式结束位置
     int posTemp=-1;
     if(relation!=null){
       // In the join branch, only the text between the first " left outer join " and " where " is
       // scanned. For "t1 a left outer join t2 b on a.x=b.x and a.y=b.y where a.k=1", the list
       // gets "a.x=b.x" and "a.y=b.y", and the where part is dropped.
       if(relation.indexOf(" left outer join ")!=-1){
          pos1=relation.indexOf(" left outer join ")+" left outer join ".length();
          pos2=relation.indexOf(" where ");
          if(pos2==-1) pos2=relation.length();
          tempJoinSql=relation.substring(pos1,pos2);
          pos1=0;
          // Each pass takes the text from one " on " to the next " left outer join " (or to the
          // end). pos1 then moves past that keyword plus one more character, so the next search
          // starts after the current join's table name.
          while ((posTemp=tempJoinSql.indexOf(" on ",pos1))!=-1){
             pos2=tempJoinSql.indexOf(" left outer join ",posTemp);
             if(pos2==-1) pos2=tempJoinSql.length();
             splitRelation1(tempJoinSql.substring(posTemp+" on ".length(),pos2),list);
             pos1=pos2+" left outer join ".length()+1;
          }
          if(list.size()>0) {
             arrTemp=new String[list.size()];
             arrTemp=(String[])list.toArray(arrTemp);
          }
       } else if (relation.indexOf(" where ")!=-1){
          // Without outer joins, everything after the first " where " is kept and split on AND,
          // whatever its case.
          relation=relation.substring(relation.indexOf(" where ")+" where ".length());
          // The whitespace on both sides of any "and" spelling is rewritten to single spaces, so a
          // tab- or newline-separated AND still splits on " And ".
          relation=relation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," And ");
          arrTemp = relation.split(" And ");
       }
     }
     return arrTemp;
   }

   /**
    *  <p>
    *   将横向连结条件中的二级and连结拆开
    *  </p>
    */
   private void   splitRelation1(String subRelation,ArrayList list){
      // The lower-case test finds AND in any case, and the replace normalises it before splitting.
      // A sub-condition with no AND is added as one item.
      if(subRelation.toLowerCase().indexOf(" and ")!=-1){
         String[] temp=subRelation.replaceAll("\\s(a|A)(N|n)(D|d)\\s"," and ").split(" and ");
         for(int i=0;i<temp.length;i++) list.add(temp[i]);
      } else list.add(subRelation);
   }
   /**
    * <p>构造树的根节点Sql查询串</p>
    * @param id String
    * @param method int
    * @return String
    */
   public String getTopNodeSql(String id, int method) {
     // id is appended as-is, without quotes. Method 0 reads Url from ResourceDefine, and any other
     // value takes it from ResourceDefine_ext.FileName via a left outer join, so a node with no
     // ext row gets a null Url.
     String sql = null;
     if (method == 0) {
       sql = new StringBuffer(
           "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where id=").
           append(id).toString();
     }else {
       sql =
           new StringBuffer(
           "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext c on a.Id=c.Id where a.Id=").
           append(
           id).append(" order by a.Hierarchy").toString();
     }

     return sql;
   } //getTopNodeSql()

   /**
    * <p>构造通用树节点的Sql查询串</p>
    * @param topId int
    * @param method int
    * @return String
    */
   public String getCommonNodeSql(int topId, int method) {
     StringBuffer sqlBuf = new StringBuffer();
     // -999999 acts as a sentinel meaning "whole tree". Any other topId returns only the
     // descendants of that node.
     if (topId != -999999) {
       if (method == 0) {
         // Row a is a descendant of b when b's Hierarchy is a strict prefix of a's. With b =
         // "001", a = "001002" matches, but "001" itself and "002001" do not.
         sqlBuf.append(
             "select a.Id,a.Name,a.Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a, ResourceDefine b where ").
             append(
             "b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)").
             append(" and b.Id=").append(topId);
         // userId is an inherited field. When it is set, only rows whose Creator equals it are
         // returned.
         if (userId != null) {
           sqlBuf.append(" And a.Creator='").append(userId).append("'");
         }
         sqlBuf.append(" order by a.Hierarchy");
       }else {
         sqlBuf.append(
             "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine b, ResourceDefine a left outer join ").
             append("ResourceDefine_ext c on a.Id=c.Id  where ").
             append(
             "b.hierarchy=LEFT(a.Hierarchy, LENGTH(b.Hierarchy)) and length(a.hierarchy)>LENGTH(b.Hierarchy)").
             append(" and b.Id=").append(topId);
         if (userId != null) {
           sqlBuf.append(" And a.Creator='").append(userId).append("'");
         }
         sqlBuf.append(" order by a.Hierarchy");
       }
     }else {
       if (method == 0) {
         sqlBuf.append(
             "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine");
         if (userId != null) {
           sqlBuf.append(" where Creator='").append(userId).append("'");
         }
         sqlBuf.append(" order by Hierarchy");
       }else {
         sqlBuf.append(
             "select a.Id,a.Name,c.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ").
             append("ResourceDefine_ext c on a.Id=c.Id");
         if (userId != null) {
           sqlBuf.append(" where a.Creator='").append(userId).append("'");
         }
         sqlBuf.append(" order by a.Hierarchy");
       }
     }
     return sqlBuf.toString();
   } //getCommonNodeSql

   /**
    * <p>构造按层次码查询节点的Sql查询串</p>
    * @param hierarchy String
    * @param method int
    * @return String
    */
   private String getNextSql(String hierarchy, int method) {
     // Finds the single node whose Hierarchy equals the given code exactly. getPathNode uses it to
     // fetch each ancestor.
     String sql = null;
     if (method == 0) {
       sql = new StringBuffer(
           "select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Hierarchy='").
           append(hierarchy).append("'").toString();
     }else {
       sql =
           new StringBuffer(
           "select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext b on a.Id=b.Id where Hierarchy='").
           append(
           hierarchy).append("'").toString();
     }
     return sql;
   } //getNextSql()

   /**
    * <p>获得该节点的路径节点集合，按由父到子的顺序加入返回的节点</p>
    * @param id String
    * @param method int
    * @return ItemNode
    * @throws Exception
    */
   public ItemNode getPathNode(String id, int method, int maxLevel,
                               Connection conn) throws Exception {
     // Loads the node with the given id, then strips three characters at a time from its Hierarchy
     // to load each ancestor. It returns a new ItemNode holding the path from the highest ancestor
     // down to the node. When the id matches no row, the returned node has no children.
     String sql = null;
     Statement smt = null;
     ResultSet rs = null;
     String hierarchy = null;
     ItemNode topNode = new ItemNode();
     ArrayList list = new ArrayList();
     if (method == 0) {
       sql = new StringBuffer("select Id,name,url,ResourceIcon,Hierarchy From ResourceDefine where Id=").
           append(id).toString();
     }else {
       sql =
           new StringBuffer("select a.Id,a.Name,b.FileName as Url,a.ResourceIcon,a.Hierarchy From ResourceDefine a left outer join ResourceDefine_ext b on a.Id=b.Id where a.Id=").
           append(id).toString();
     }
     // One Statement serves every query. Re-executing it closes the previous ResultSet, and the
     // finally block closes the statement even when a query fails.
     smt = conn.createStatement();
     try {
     rs = smt.executeQuery(sql);
     if (rs.next()) {
       ItemNode node = new ItemNode();
       hierarchy = rs.getString("Hierarchy");
       // id must be integer text here, or parseInt throws NumberFormatException.
       node.setId(Integer.parseInt(id));
       node.setName(rs.getString("Name"));
       node.setUrl(rs.getString("Url"));
       list.add(node);
       // -1 is treated as 0, so the climb goes up to the top level.
       if (maxLevel == -1) {
         maxLevel = 0;
       }
     }
     // 每层层次码占3位，逐级向上查找父节点
     while (hierarchy != null &&
            hierarchy.length() > (maxLevel + 1) * 3) {
       // The loop continues while the code is longer than (maxLevel+1)*3 characters. For
       // "001002003" with maxLevel 0, it loads "001002" and then "001" and stops at length 3. With
       // maxLevel 1, it loads only "001002".
       hierarchy = hierarchy.substring(0,
                                       hierarchy.length() - 3);
       sql = getNextSql(hierarchy, method);
       rs = smt.executeQuery(sql);
       if (rs.next()) {
         ItemNode node = new ItemNode();
         hierarchy = rs.getString("Hierarchy");
         node.setId(rs.getInt("Id"));
         node.setName(rs.getString("Name"));
         node.setUrl(rs.getString("Url"));
         list.add(node);
       }else {
         // A missing ancestor row ends the climb, so the path can have gaps at the top but never
         // in the middle.
         break;
       }
     }
     } finally {
       smt.close();
     }
     // The list was filled from child to parent, so adding it in reverse puts the root first.
     for (int i = list.size() - 1; i >= 0; i--) {
       topNode.add( (ItemNode) list.get(i));
     }
     return topNode;
   } //getPathNode()

  /**
   * <p>构造外联查询的SQL查询条件串</p>
   * @param join String[]
   * @param itemTables TableObject[]
   * @return String
   * @throws Exception
   */
  public String getOuterJionString(String[] join, net.gartania.engine.TableObject[] itemTables) throws Exception {
    // Each join entry must look like "L.col=R.col". Entries without a dot, without '=', or without
    // a dot after '=' are skipped. Entries whose alias pair was already seen, in either order, are
    // ANDed into that pair's ON clause.
    StringBuffer bufOuter = new StringBuffer();
    LinkedHashMap addedAlias = new LinkedHashMap();
    StringBuffer addedTables = new StringBuffer("\r\n");
    StringBuffer fromPart = new StringBuffer();
    String leftAlias = null;
    String rightAlias = null;
    String outerJoinStr = null;
    int index = -1;
    int pos = -1, pos1 = -1;
    for (int x = 0; x < join.length; x++) {
      // leftAlias is the text before the first dot. rightAlias is the text between '=' and the
      // next dot after it.
      pos = join[x].indexOf(".");
      if (pos != -1) {
        leftAlias = join[x].substring(0, pos);
        pos1 = join[x].indexOf("=");
        if (pos1 != -1) {
          pos = join[x].indexOf(".", pos1 + 1);
          if (pos == -1) continue;
          rightAlias = join[x].substring(pos1 + 1, pos);
          // The key "L,R" identifies a join. Finding it, or its mirror "R,L", means the condition
          // extends an existing ON clause instead of adding another join.
          if (addedAlias.containsKey(new StringBuffer(leftAlias).append(",").append(rightAlias).toString())) {
            outerJoinStr = (String) addedAlias.get(
                new StringBuffer(leftAlias).append(",").append(rightAlias).toString());
            outerJoinStr = new StringBuffer(outerJoinStr).append(
                " and ").append(join[x]).toString();
            addedAlias.put(new StringBuffer(leftAlias).append(",")
                           .append(rightAlias).toString(), outerJoinStr);
          } else if (addedAlias.containsKey(new StringBuffer(rightAlias).
                                                append(",").append(leftAlias).
                                                toString())) {
            outerJoinStr = (String) addedAlias.get(
                new StringBuffer(rightAlias).append(",").append(leftAlias).
                toString());
            outerJoinStr = new StringBuffer(outerJoinStr).append(
                " and ").append(join[x]).toString();
            addedAlias.put(new StringBuffer(rightAlias).append(",").
                           append(leftAlias).toString(), outerJoinStr);
          } else {
            // addedTables still holds only "\r\n" (length 2) until the first new pair is seen.
            // Only that pair's left table becomes the from part, so later pairs only add joins.
            if (addedTables.length()==2) {
              index = getTableIndex(leftAlias, itemTables);
              // If the first left alias is not among itemTables, the condition is dropped and the
              // from part stays empty until a later entry supplies it.
              if (index == -1) continue;
              if (fromPart.length() > 0) {
                fromPart.append(",");
              }
              if (fromPart.length() == 0) {
                fromPart.append(" from ");
              }
              fromPart.append(new StringBuffer(String.valueOf(itemTables[index].getTableName())).
                                  append(" ").append(
                  leftAlias).toString());
              addedTables.append(new StringBuffer(leftAlias).append("\r\n").toString());
            }
            // A right alias with no matching table adds nothing, so that condition is lost.
            index = getTableIndex(rightAlias, itemTables);
            if (index != -1) {
              outerJoinStr = new StringBuffer(" left outer join ").append(
                  itemTables[index].getTableName()).append(" ").
                      append(rightAlias).
                      append(" on ").append(join[x]).toString();
              addedAlias.put(new StringBuffer(leftAlias).append(",")
                             .append(rightAlias).toString(), outerJoinStr);
            }
          }
        }
      }
    } //外联表句条件遍历完毕

    // LinkedHashMap keeps the joins in first-seen order. For {"a.id=b.aid", "b.id=a.bid",
    // "a.k=c.k"}, with tables T1 a, T2 b and T3 c, the result is " from T1 a left outer join T2 b
    // on a.id=b.aid and b.id=a.bid left outer join T3 c on a.k=c.k".
    if (addedAlias.size() > 0) {
      Collection cols=addedAlias.values();
      Iterator its=cols.iterator();
      while(its.hasNext()) {
        bufOuter.append((String)its.next());
      }
      // 在外联表达式前加上from表达式部分
      bufOuter.insert(0, fromPart);
    }
    return bufOuter.toString();
  }
}
