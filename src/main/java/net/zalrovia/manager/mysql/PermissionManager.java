/*
 * Answers permission questions for a content system by building SQL over resource-right,
 * role-right, user and organization tables, then reading the results through the inherited
 * connection conn. Every public method branches on op.isSuperAdminUser(). Super administrators get
 * an unrestricted query. Other operators get the same query narrowed by their own identifier,
 * entity type or attribute pairs, or by the text getRangeSql returns for a table alias. Granted
 * and ungranted methods work in pairs: getUnGrantedEntityForResource drops the keys that
 * getGrantedEntityForResource returns, and getUnGrantedUserForRole subtracts the list from
 * getGrantedUserIdsForRole. Errors are printed and swallowed, so a caller can receive null, a
 * partial collection, 0, or an XML document with no or only some Right elements.
 */
package net.zalrovia.manager.mysql;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import net.zalrovia.eo.Resource;
import net.zalrovia.eo.Role;
import net.zalrovia.eo.User;
import net.zalrovia.eo.WebConstant;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Extends the general PermissionManager of net.zalrovia.manager, from which it takes the conn
 * field and getRangeSql. It never opens or closes conn itself; in finally blocks it closes only
 * the statements and result sets it creates, through ConnectionManager.close.
 */
public class PermissionManager
    extends net.zalrovia.manager.PermissionManager {
  /**
   * Read once from the Configuration singleton when the class loads. Both XML builders write it
   * into the encoding attribute of the XML declaration they return.
   */
  private static String saveEncoding = Configuration.getInstance().
      getSaveEncoding();
  /**
   * The three role right flags, 1, 2 and 4, that getRoleClassByRight and getRolesByRight compare
   * rightBit against. A request for 4 also accepts rows holding 2, and a request for 2 also
   * accepts rows holding 1.
   */
  private int roleRight1 = 1;
  private int roleRight2 = 2;
  private int roleRight3 = 4;
  /**
   * getResourceRight
   *
   * @param op Operator: 当前用户
   * @param resourceId Id: 资源的Id
   * @return int: 操作者所拥有的对特定资源的权限
   */
  public int getResourceRight(Operator op, int resourceId) {
    PreparedStatement smt = null;
    ResultSet rs = null;
    String sql = null;
    int rightBit = 0;
    // For super administrators, the count(*) aggregate makes the query return exactly one row even
    // when the resource has no ResourceRightDefine rows. So rs.next() succeeds and the fixed
    // constant in the select list is returned whether or not rows exist.
    if (op.isSuperAdminUser()) {
      sql =
          new StringBuffer(
          "select 16777215 as rightBit,count(*) from ResourceRightDefine where resourceId=").
          append(resourceId).toString();
    }
    else {
        // Other operators read the OR of their direct and inherited bits from the row that matches
        // their identifier, entity type, this resource and the system mark. For example, RightBit
        // 1 and InheritRightBit 4 give 5.
        sql = new StringBuffer("select RightBit | InheritRightBit as rightBit from " +
                               "ResourceRightDefine where EntityIdentifier=?").
            append(" and Entitytype=").
            append(op.getEntityType()).append(" and resourceId=").append(
            resourceId).append(" and SystemMark='").append(
            net.zalrovia.eo.WebConstant.SMARTCMSNAME).append("'").toString();
    }
    try {
      smt = conn.prepareStatement(sql);
      // the operator identifier is bound as a parameter
      if (!op.isSuperAdminUser())
        smt.setString(1, String.valueOf(op.getIdentifier()));
      rs = smt.executeQuery();
      // Only the first matching row is read. When no row exists, or the query throws, rightBit
      // stays 0.
      if (rs.next())
        rightBit = rs.getInt("RightBit");
    }
    catch (Exception ex) {
      // The failure is only printed, so a caller cannot tell a database error from having no
      // right.
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return rightBit;
  }

  /**
   * Returns the distinct hierarchy strings of organizations that have at least one SystemUser row.
   * For non-super operators, organization c joins the same organization a second time, and the
   * getRangeSql text for alias c is appended.
   */
  public ArrayList getUnGrantedOrgForResource(Operator op, int resourceId) {
    ArrayList orgList = null;
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      sql = new StringBuffer(
                            "select distinct(a.hierarchy) from Organization a,SystemUser b where b.OrganizeId=a.OrganizeId")
          .toString();
    }
    else {
      sql =
          new StringBuffer(
          "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId").
          append(getRangeSql(op, "c")).toString();
    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      // The list is created after executeQuery, so a query that fails returns null, while a
      // failure during iteration returns the rows read so far.
      orgList = new ArrayList();
      while (rs.next())
        orgList.add(rs.getString("Hierarchy"));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * Lists the hierarchies of organizations tied to a grant on resourceId. The first half of the
   * union takes organizations whose own ORG-type row has direct or inherited bits above 0. The
   * second half takes organizations containing a user (usertype not -1) whose USER-type row has
   * such bits. The union removes hierarchies found by both halves.
   */
  public ArrayList getGrantedOrgForResource(Operator op, int resourceId) {
    Statement smt = null;
    ResultSet rs = null;
    ArrayList orgList = null;
    String sql = null;
    String rangeSql = null;
    if (op.isSuperAdminUser()) {
      // concat(a.organizeId,'') turns the organization id into text so it can be compared with
      // EntityIdentifier, which holds login IDs in the user half of the union.
      sql = new StringBuffer(
                            "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=").
          append(WebConstant.ENTITY_ORG).append(" and c.ResourceId=").append(
          resourceId).append(" and c.SystemMark='").append(WebConstant.
          SMARTCMSNAME).append(
          "' and concat(a.organizeId,'') = c.EntityIdentifier " +
          "and (c.rightbit | c.InheritRightBit)>0  union " +
          "select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c").
          append(" where c.EntityIdentifier=b.loginId").
          append(" and c.Entitytype=").append(WebConstant.ENTITY_USER).append(
          " and c.ResourceId=").append(resourceId).append(" and c.SystemMark='").
          append(WebConstant.SMARTCMSNAME).append(
          "' and (c.rightbit | c.InheritRightBit)>0 and b.OrganizeId=a.OrganizeId " +
          "and b.usertype<>-1").toString();
    }
    else {
      // The same union as the super-administrator branch, with the getRangeSql text for alias a
      // appended inside each half, so each half is narrowed on its own before the results are
      // merged.
      sql = new StringBuffer(
                            "select distinct(a.hierarchy) from Organization a,ResourceRightDefine c where c.Entitytype=").
          append(WebConstant.ENTITY_ORG).append(" and c.ResourceId=").append(
          resourceId).append(" and c.SystemMark='").append(WebConstant.
          SMARTCMSNAME).append(
          "' and concat(a.organizeId,'') = c.EntityIdentifier " +
          "and (c.rightbit | c.InheritRightBit)>0").append(getRangeSql(op, "a")).
          append(
          " union " +
          "select distinct(a.hierarchy) from Organization a,SystemUser b,ResourceRightDefine c").
          append(" where c.EntityIdentifier=b.loginId").
          append(" and c.Entitytype=").append(WebConstant.ENTITY_USER).append(
          " and c.ResourceId=").append(resourceId).append(" and c.SystemMark='").
          append(WebConstant.SMARTCMSNAME).append("'").append(getRangeSql(op, "a")).
          append(" and (c.rightbit | c.InheritRightBit)>0 " +
                 "and b.OrganizeId=a.OrganizeId and b.usertype<>-1").toString();
    }

    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      orgList = new ArrayList();
      while (rs.next())
        orgList.add(rs.getString("Hierarchy"));
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * getUnGrantedEntityForResource
   *
   * @param op Operator
   * @param resourceId int
   * @param orgId int
   * @return Map
   */
  public Map getUnGrantedEntityForResource(Operator op, int resourceId,
                                           int orgId) {
    // Collects the organization orgId itself, plus its users whose usertype is not -1, as
    // candidate entities. It keeps only those whose key is absent from the map that
    // getGrantedEntityForResource returns for the same operator, resource and organization.
    Map restEntity = null;
    Map grantedEntity = null;
    Statement smt = null;
    ResultSet rs = null;
    String sql = null;
    if (op.isSuperAdminUser()) {
      // Both halves of the union output a name, an EntityIdentifier text, organizeId and a literal
      // type column, so the loop below can tell organization rows from user rows by type.
      sql = new StringBuffer(
                            "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,").
          append(WebConstant.ENTITY_ORG).
          append(" as type from Organization a where a.OrganizeId=").
          append(orgId).append(" union ").append(
          "select b.name,b.loginId,b.organizeId,").append(WebConstant.
          ENTITY_USER).
          append(" as type from SystemUser b").append(" where b.OrganizeId=").
          append(orgId).append(" and b.usertype<>-1").toString();
    }
    else {
      sql = new StringBuffer(
                            "select a.name,concat(a.organizeId,'') as EntityIdentifier,a.organizeId,").
          append(WebConstant.ENTITY_ORG).
          append(" as type from Organization a where a.OrganizeId=").
          append(orgId).append(getRangeSql(op, "a")).
          append(" union ").append("select b.name,b.loginId,b.organizeId,").
          append(WebConstant.ENTITY_USER).
          append(" as type from Organization a,SystemUser b").append(
          " where a.OrganizeId=").append(orgId).append(getRangeSql(op, "a")).
          append(
          " and b.OrganizeId=a.OrganizeId and b.usertype<>-1").toString();
    }
    // Granted entities are fetched first. The keys compared against them must follow the same
    // scheme: "o" plus the organization id for organizations, and the bare login ID for users.
    grantedEntity = this.getGrantedEntityForResource(op, resourceId, orgId);
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      restEntity = new HashMap();
      while (rs.next()) {
        if (rs.getInt("type") == WebConstant.ENTITY_ORG) {
          // Organization keys get an "o" prefix, so organization 12 becomes "o12" and cannot
          // collide with a user whose login ID is "12" in the same map.
          if (!grantedEntity.containsKey(new StringBuffer("o").append(rs.
              getString("EntityIdentifier")).toString())) {
            // Each value is a four-element array of identifier, organization id, name and type,
            // the same layout that getGrantedEntityForResource builds.
            String temp[] = {
                rs.getString("EntityIdentifier"),
                new StringBuffer(String.valueOf(rs.getInt("organizeId"))).
                toString(), rs.getString("name"),
                new StringBuffer(String.valueOf(rs.getInt("type"))).toString()};
            restEntity.put(new StringBuffer("o").append(temp[0]).toString(),
                           temp);
          }
        }
        else {
          if (!grantedEntity.containsKey(rs.getString("EntityIdentifier"))) {
            String temp[] = {
                rs.getString("EntityIdentifier"),
                new StringBuffer(String.valueOf(rs.getInt("organizeId"))).
                toString(), rs.getString("name"),
                new StringBuffer(String.valueOf(rs.getInt("type"))).toString()};
            restEntity.put(temp[0], temp);
          }
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return restEntity;
  }

  /**
   * getGrantedEntityForResource
   *
   * @param op Operator
   * @param resourceId int
   * @param orgId int
   * @return Map
   */
  public Map getGrantedEntityForResource(Operator op, int resourceId,
                                         int orgId) {
    // Returns the entities of organization orgId that hold direct or inherited bits above 0 on
    // resourceId. These are the organization itself, through its ORG-type row, and its users
    // (usertype not -1), through USER-type rows matched by login ID.
    Statement smt = null;
    ResultSet rs = null;
    HashMap mapEntity = null;
    String sql = null;
    String rangeSql = null;
    if (op.isSuperAdminUser()) {
      sql =
          new StringBuffer(
          "select a.name,c.EntityIdentifier,a.organizeId,").append(WebConstant.ENTITY_ORG).
          append(
          " as type from Organization a,ResourceRightDefine c where c.Entitytype=").
          append(WebConstant.ENTITY_ORG).append(
          " and c.ResourceId=").append(resourceId).append(" and c.SystemMark='").
          append(WebConstant.SMARTCMSNAME).append(
          "' and concat(a.organizeId,'') = c.EntityIdentifier " +
          "and (c.rightbit | c.InheritRightBit)>0 and a.OrganizeId=").
          append(orgId).
          append(
          " union " +
          "select b.name,b.loginId,b.organizeId,").append(WebConstant.
          ENTITY_USER).
          append(
          " as type from SystemUser b,ResourceRightDefine c").append(
          " where c.EntityIdentifier=b.loginId").
          append(" and c.Entitytype=").append(WebConstant.ENTITY_USER).append(
          " and b.OrganizeId=").append(orgId).append(" and c.ResourceId=").
          append(resourceId).append(" and c.SystemMark='").append(WebConstant.
          SMARTCMSNAME).append(
          "' and (c.rightbit | c.InheritRightBit)>0 and b.usertype<>-1").toString();
    }
    else {
      sql =
          new StringBuffer(
          "select a.name,c.EntityIdentifier,a.organizeId,").append(WebConstant.ENTITY_ORG).
          append(
          " as type from Organization a,ResourceRightDefine c where c.Entitytype=").
          append(WebConstant.ENTITY_ORG).append(
          " and c.ResourceId=").append(resourceId).append(" and c.SystemMark='").
          append(WebConstant.SMARTCMSNAME).append(
          "' and concat(a.organizeId,'') = c.EntityIdentifier " +
          "and (c.rightbit | c.InheritRightBit)>0 and a.OrganizeId=").
          append(orgId).
          append(getRangeSql(op, "a")).append(
          " union " +
          "select b.name,b.loginId,b.organizeId,").append(WebConstant.
          ENTITY_USER).
          append(
          " as type from Organization a,SystemUser b,ResourceRightDefine c").
          append(
          " where c.EntityIdentifier=b.loginId").
          append(" and c.Entitytype=").append(WebConstant.ENTITY_USER).append(
          " and a.OrganizeId=").append(orgId).append(getRangeSql(op, "a")).append(
      " and c.ResourceId=").append(resourceId).append(" and c.SystemMark='").
          append(WebConstant.SMARTCMSNAME).append(
          "' and (c.rightbit | c.InheritRightBit)>0 " +
          "and b.OrganizeId=a.OrganizeId and b.usertype<>-1").toString();
    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      // The map exists only once the query has run, so a failure before then returns null.
      mapEntity = new HashMap();
      while (rs.next()) {
        String temp[] = {
            rs.getString("EntityIdentifier"),
            new StringBuffer(String.valueOf(rs.getInt("organizeId"))).
            toString(),
            rs.getString("name"),
            new StringBuffer(String.valueOf(rs.getInt("type"))).toString()};
        // Keys follow the scheme that getUnGrantedEntityForResource relies on: the "o"-prefixed
        // organization id, or the bare login ID for users. A repeated key overwrites the earlier
        // array.
        if (rs.getInt("type") == WebConstant.ENTITY_ORG) {
          mapEntity.put(new StringBuffer("o").append(temp[0]).toString(), temp);
        }
        else {
          mapEntity.put(temp[0], temp);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return mapEntity;
  }
  /**
   * 根据当前用户的权限，列出当前用户所有能访问的资源
   * @param op Operator：当前用户
   * @return Map： 包含资源的列表
   */
  public Map getAdminResourceByRight(Operator op) {
    // Lists the resources the operator may view or manage. They are keyed by hierarchy in a
    // TreeMap, so the result iterates in hierarchy order.
    PreparedStatement smt = null;
    ResultSet rs = null;
    TreeMap mapRes = null;
    String sql = null;
    StringBuffer sqlBuf = null;
    String[][] attrPairs = null;
    if (!op.isSuperAdminUser()) {
      // Non-super operators match ResourceRightDefine through their attribute pairs: element 0 is
      // the bound identifier and element 1 is the entity type written into the SQL. With no pairs,
      // the method returns null rather than an empty map.
      attrPairs = op.getAttrPairs();
      if (attrPairs == null || attrPairs.length == 0)
        return null;

      sqlBuf = new StringBuffer();
      // Builds one condition per pair, joined by or. Because and binds tighter than or, two pairs
      // give "b.EntityIdentifier=? and b.ENTITYTYPE=t1 or b.EntityIdentifier=? and
      // b.ENTITYTYPE=t2", and each pair is tested as a unit.
      for (int i = 0; i < attrPairs.length; i++) {
        if (sqlBuf.length() > 0)
          sqlBuf.append(" or ");
        sqlBuf.append(new StringBuffer("b.EntityIdentifier=?")
                      .append(" and b.ENTITYTYPE=").append(attrPairs[i][1]).toString());
      }

      sqlBuf.insert(0, "and (").append(")");
      // A resource qualifies when the combined direct and inherited bits contain all of RIGHT_VIEW
      // or all of RIGHT_MANAGE. The surrounding parentheses keep this or separate from the pair
      // conditions.
      sql = new StringBuffer(
          "select a.Id,a.name,a.hierarchy,a.parentId from ResourceDefine a,ResourceRightDefine b where b.SystemMark='").
          append(WebConstant.SMARTCMSNAME).append("'")
                          .append(sqlBuf.toString()).
          append(" and (((b.rightBit | b.InheritRightBit) & ").append(
          WebConstant.RIGHT_VIEW).append(")=").append(WebConstant.RIGHT_VIEW).
          append(
          " or ((b.rightBit | b.InheritRightBit) & ").append(WebConstant.
          RIGHT_MANAGE).
          append(")=").append(WebConstant.RIGHT_MANAGE).
          append(") and a.Id=b.ResourceId").toString();
    }
    else {
      sql = "select Id,name,hierarchy,parentId from ResourceDefine order by hierarchy";
    }
    try {
      smt = conn.prepareStatement(sql);
      // one bound identifier per attribute pair
      if (attrPairs != null) {
        for (int i = 0; i < attrPairs.length; i++) {
          smt.setString(i + 1, attrPairs[i][0]);
        }
      }
      rs = smt.executeQuery();
      mapRes = new TreeMap();
      while (rs.next()) {
        // A resource matched through several pairs arrives as several rows, and only the first row
        // for each hierarchy is kept.
        if (!mapRes.containsKey(rs.getString("Hierarchy"))) {
          Resource res = new Resource();
          res.setId(rs.getInt("Id"));
          res.setParentId(rs.getInt("parentId"));
          res.setName(rs.getString("Name"));
          res.setHierarchy(rs.getString("Hierarchy"));
          mapRes.put(res.getHierarchy(), res);
        }
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return mapRes;
  }

  /**
   * Returns the login IDs of users that have any USER-type RoleMaintRightDefine row for roleId
   * under the system mark, with no test on rightbit. For non-super operators, the getRangeSql text
   * for alias c is applied to each user's organization. getUnGrantedUserForRole subtracts this
   * list.
   */
  private ArrayList getGrantedUserIdsForRole(Operator op, int roleId) {
    Statement smt = null;
    ResultSet rs = null;
    ArrayList userList = null;
    String sql = null;
    if (op.isSuperAdminUser()) {
      sql = new StringBuffer(
                            "select EntityIdentifier from RoleMaintRightDefine ").append(
          " where Entitytype=").append(WebConstant.ENTITY_USER).
          append(" and roleId=").append(roleId).append(" and SystemMark='").
          append(net.zalrovia.eo.WebConstant.SMARTCMSNAME).append("'").toString();
    }
    else {
      sql = new StringBuffer(
                            "select distinct(a.EntityIdentifier) from RoleMaintRightDefine a,SystemUser b, Organization c where ").
          append("a.Entitytype=").append(WebConstant.ENTITY_USER).append(
          " and a.roleId=").append(roleId).
          append(" and a.SystemMark='").append(net.zalrovia.eo.WebConstant.
                                               SMARTCMSNAME).append("'").
          append(" and a.EntityIdentifier=b.loginId and b.organizeId=c.organizeId").append(getRangeSql(op, "c")).
          toString();
    }

    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      userList = new ArrayList();
      while (rs.next()) {
        userList.add(rs.getString("EntityIdentifier"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return userList;
  }

  /**
   * 在role的Interface中调用的。该接口功能是: 根据当前用户的权限和查询参数，列出指定角色没有设置过权限的机构
   * @param op Operator：当前用户
   * @param roleId int：指定角色的编号
   * @return ArrayList 未授权的机构概览信息：
   */
  public ArrayList getUnGrantedOrgForRole(Operator op, int roleId) {
    // Lists the hierarchies of organizations containing at least one user whose userType has every
    // bit of USER_TYPE_USER set and is not -1.
    ArrayList orgList = null;
    String sql = null;
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      // (userType & USER_TYPE_USER)=USER_TYPE_USER keeps users that carry that flag even when
      // other type bits are also set.
      sql = new StringBuffer(
                            "select distinct(a.hierarchy) from Organization a,SystemUser b ").
          append(
          "where b.OrganizeId=a.OrganizeId and (b.userType & ").append(
          net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(")=").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(" and b.userType<>-1").toString();
    }
    else {
      sql = new StringBuffer(
                            "select distinct(a.hierarchy) from Organization a,SystemUser b,Organization c ").
          append("where b.OrganizeId=a.OrganizeId and c.OrganizeId=a.OrganizeId").
          append(getRangeSql(op, "c")).append(" and (b.userType & ").append(net.zalrovia.
          eo.WebConstant.USER_TYPE_USER).append(")=").append(net.zalrovia.
          eo.WebConstant.USER_TYPE_USER).append(" and b.userType<>-1").
          toString();
    }

    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      orgList = new ArrayList();
      while (rs.next()) {
        orgList.add(rs.getString("Hierarchy"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * 在role的Interface中调用的。该接口功能是: 根据当前用户的权限和查询参数，列出指定角色没有设置过权限的用户
   * @param op Operator：当前用户
   * @param roleId int：指定角色的编号
   * @return Map 未授权用户的概览信息列表
   */
  public Map getUnGrantedUserForRole(Operator op, int roleId) {
    // Builds a map from login ID to User for every qualifying user, then removes the login IDs
    // that getGrantedUserIdsForRole returns, leaving users with no row for this role.
    Statement smt = null;
    ResultSet rs = null;
    Map mapUserList = null;
    String sql = null;
    if (op.isSuperAdminUser()) {
      sql = new StringBuffer(
                            "select UserId,LoginId,Name,Organizeid from SystemUser ").
          append("where (userType & ").append(net.zalrovia.eo.WebConstant.
          USER_TYPE_USER).append(")=").append(net.zalrovia.eo.WebConstant.
          USER_TYPE_USER).append(" and userType<>-1").toString();
    }
    else {
      sql = new StringBuffer(
                            "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,Organization b ").
          append("where (a.userType & ").append(net.zalrovia.eo.WebConstant.
          USER_TYPE_USER).append(")=").append(net.zalrovia.eo.WebConstant.
          USER_TYPE_USER).
          append(" and a.userType<>-1 and a.OrganizeId=b.OrganizeId").
          append(getRangeSql(op, "b")).toString();
    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      mapUserList = new HashMap();
      while (rs.next()) {
        User aUser = new User();
        aUser.setUserid(rs.getInt("UserId"));
        aUser.setLoginid(rs.getString("LoginId"));
        aUser.setOrganizeid(rs.getInt("Organizeid"));
        aUser.setName(rs.getString("Name"));
        // Keying by login ID is what lets the later removal work with the plain identifier strings
        // that getGrantedUserIdsForRole returns.
        mapUserList.put(aUser.getLoginid(), aUser);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    // Runs after this method's own result set and statement are closed, so only one of its
    // statements is open on conn at a time.
    ArrayList exitUsers = this.getGrantedUserIdsForRole(op, roleId);
    for (int i = 0; i < exitUsers.size(); i++) {
      mapUserList.remove((String) exitUsers.get(i));
    }
    return mapUserList;
  }

  /**
   * 在role的Interface中调用的。该接口功能是: 根据当前用户的权限和查询参数，列出已经设置过权限的机构
   * @param op Operator：当前用户
   * @param roleId int：指定角色的编号
   * @return ArrayList 已授权的机构概览信息：
   */
  public ArrayList getGrantedOrgForRole(Operator op, int roleId) {
    // Lists, in hierarchy order, the organizations of regular users (USER_TYPE_USER bit set and
    // userType not -1) whose USER-type row for roleId has rightbit above 0.
    Statement smt = null;
    ResultSet rs = null;
    ArrayList orgList = null;
    String sql = null;
    String rangeSql = null;
    if (op.isSuperAdminUser()) {
      sql = new StringBuffer("select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c ").
          append(
          "where c.EntityIdentifier=b.loginId and c.Entitytype=").append(
          net.zalrovia.eo.WebConstant.ENTITY_USER).
          append(" and c.roleId=").append(roleId).append(" and c.SystemMark='").
          append(net.zalrovia.eo.WebConstant.SMARTCMSNAME).append(
          "' and c.rightbit>0 and b.OrganizeId=a.OrganizeId").
          append(" and (b.userType & ").append(net.zalrovia.eo.WebConstant.
          USER_TYPE_USER).append(")=").append(net.zalrovia.eo.WebConstant.
                                                USER_TYPE_USER).
          append(" and b.usertype<>-1 order by a.hierarchy").toString();
    }
    else {
      // Organization d is a second alias of the user's organization, joined by
      // a.OrganizeId=d.OrganizeId, and it exists only to carry the getRangeSql text.
      rangeSql = getRangeSql(op, "d");
      sql = new StringBuffer("select distinct(a.hierarchy) from Organization a,SystemUser b,RoleMaintRightDefine c,Organization d ").
          append(
          "where c.EntityIdentifier=b.loginId and c.Entitytype=").append(
          net.zalrovia.eo.WebConstant.ENTITY_USER).
          append(" and c.roleId=").append(roleId).append(" and c.SystemMark='").
          append(net.zalrovia.eo.WebConstant.SMARTCMSNAME).
          append("' and c.rightbit>0 and b.OrganizeId=a.OrganizeId").
          append(" and (b.userType & ").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(")=").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(rangeSql).append(" and a.OrganizeId=d.OrganizeId").
          append(" and b.usertype<>-1 order by a.hierarchy").
          toString();
    }

    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      orgList = new ArrayList();
      while (rs.next()) {
        orgList.add(rs.getString("Hierarchy"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return orgList;
  }

  /**
   * 在role的Interface中调用的。该接口功能是: 根据当前用户的权限和查询参数，列出已经设置过权限的用户
   * @param op Operator：当前用户
   * @param roleId int：指定角色的编号
   * @return ArrayList 已授权的用户列表
   */
  public ArrayList getGrantedUserForRole(Operator op, int roleId) {
    // Returns User objects for users holding rightbit above 0 on roleId, with the same user-type
    // conditions as getGrantedOrgForRole. Unlike getGrantedUserIdsForRole, it requires rightbit
    // above 0.
    Statement smt = null;
    ResultSet rs = null;
    ArrayList userList = null;
    String sql = null;
    String rangeSql = null;
    if (op.isSuperAdminUser()) {
      sql = new StringBuffer(
                            "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b ").
          append(
          "where b.EntityIdentifier=a.loginId and b.Entitytype=").append(
          net.zalrovia.eo.WebConstant.ENTITY_USER).
          append(" and b.roleId=").append(roleId).append(" and b.SystemMark='").
          append(net.zalrovia.eo.WebConstant.SMARTCMSNAME).append(
          "' and b.rightbit>0 and (a.userType & ").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(
          ")=").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(" and a.userType<>-1").toString();
    }
    else {
      // Organization c joins each user's organization so that the getRangeSql text for alias c
      // applies to it.
      rangeSql = getRangeSql(op, "c");
      sql = new StringBuffer(
                            "select a.UserId,a.LoginId,a.Name,a.Organizeid from SystemUser a,RoleMaintRightDefine b, organization c ").
          append(
          "where b.EntityIdentifier=a.loginId and b.Entitytype=").append(
          net.zalrovia.eo.WebConstant.ENTITY_USER).
          append(" and b.roleId=").append(roleId).append(" and b.SystemMark='").
          append(net.zalrovia.eo.WebConstant.SMARTCMSNAME).append("'").append(
          rangeSql).
          append(" and a.OrganizeId=c.OrganizeId").
          append(
          " and b.rightbit>0 and (a.userType & ").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).append(
          ")=").append(net.zalrovia.eo.WebConstant.USER_TYPE_USER).
          append(" and a.userType<>-1").toString();
    }

    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sql);
      userList = new ArrayList();
      while (rs.next()) {
        User aUser = new User();
        aUser.setUserid(rs.getInt("UserId"));
        aUser.setLoginid(rs.getString("LoginId"));
        aUser.setOrganizeid(rs.getInt("Organizeid"));
        aUser.setName(rs.getString("Name"));
        userList.add(aUser);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return userList;
  }

  /**
   * 根据用户查询指定用户所具备权限的角色分类列表，只有该用户具备指定权限的角色所属分类可以输出。
   * @param op Operator：当前用户
   * @param rightBit int：权限值
   * @param systemMark String：系统标识
   * @return ArrayList: 包含角色分类层次的列表
   */
  public ArrayList getRoleClassByRight(Operator op, int rightBit,
                                       String systemMark) {
    // Lists role-class hierarchies. Super administrators get every class that has at least one
    // role linked through Role_RoleClassDefine. Others get only classes containing a role on which
    // their own RoleMaintRightDefine row holds the requested right.
    StringBuffer sqlBuf = new StringBuffer();
    PreparedStatement smt = null;
    ResultSet rs = null;
    ArrayList list = null;
    int nextRightBit = rightBit;
    if (op.isSuperAdminUser()) {
      sqlBuf.append(
          "SELECT DISTINCT(a.hierarchy) FROM RoleClassDefine a, Role_RoleClassDefine b " +
          "WHERE a.Id = b.ClassId ORDER BY hierarchy");
    }
    else {
      sqlBuf.append(new StringBuffer(
          "select DISTINCT(a.hierarchy) from RoleClassDefine a,Role_RoleClassDefine b, RoleMaintRightDefine c " +
          "where c.EntityIdentifier=?").
                    append(" and c.Entitytype=").append(op.getEntityType()).
                    append(" and c.systemMark=?").
                    append(" and c.RoleId=b.RoleId and b.ClassId=a.id").toString());
      // The requested right widens by one step. For rightBit 4, a row with rightbit 2 passes
      // because (2 & 2)=2. For rightBit 2, rows with 1 or 2 pass.
      if (rightBit == roleRight3) {
        sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(roleRight2).
                      append(")=").append(roleRight2).
                      append(" or (c.rightbit & ").append(roleRight3).
                      append(")=").append(roleRight3).append(")").toString());
      }
      else if (rightBit == roleRight2) {
        sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(roleRight1).
                      append(")=").append(roleRight1).
                      append(" or (c.rightbit & ").append(roleRight2).
                      append(")=").append(roleRight2).append(")").toString());
      }
      else {
        // Any other value needs all of its bits. For example, rightBit 1 passes rightbit 1, 3 or
        // 5, while rightBit 3 needs both 1 and 2 set.
        sqlBuf.append(new StringBuffer(" and (c.rightbit & ").append(rightBit).
                      append(")=").append(rightBit).toString());
      }
    }

    try {
      smt = conn.prepareStatement(sqlBuf.toString());
      // Parameter 1 is the operator identifier and parameter 2 is the systemMark argument, bound
      // only when the non-super query with its two placeholders was built. String.valueOf turns a
      // null systemMark into the text "null".
      if (!op.isSuperAdminUser()) {
        smt.setString(1, String.valueOf(op.getIdentifier()));
        smt.setString(2, String.valueOf(systemMark));
      }
      rs = smt.executeQuery();
      list = new ArrayList();
      while (rs.next()) {
        list.add(rs.getString("Hierarchy"));
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return list;
  }

  /**
   * 列出当前用户具备指定权限的角色。
   * @param op Operator：当前用户
   * @param rightBit int：权限值
   * @param systemMark String：系统标识
   * @return Map: 包含角色的列表
   */
  public Map getRolesByRight(Operator op, int rightBit, String systemMark) {
    // Applies the same right filter as getRoleClassByRight but returns RoleDefine rows together
    // with their class id. Super administrators get every role that is linked to a class.
    StringBuffer sqlBuf = new StringBuffer();
    PreparedStatement smt = null;
    ResultSet rs = null;
    TreeMap mapRole = null;
    if (op.isSuperAdminUser()) {
      sqlBuf.append(
          "select b.ClassId,a.* from RoleDefine a,Role_RoleClassDefine b where a.RoleId=b.RoleId");
    }
    else {
      sqlBuf.append(new StringBuffer(
          "select b.ClassId,a.* from RoleDefine a, Role_RoleClassDefine b, RoleMaintRightDefine c " +
          "where c.EntityIdentifier=?").
                    append(" and c.Entitytype=").append(op.getEntityType()).
                    append(" and c.systemMark=?").
                    append(" and a.RoleId=b.RoleId and a.RoleId=c.RoleId").
                    toString());
      // The same widening as in getRoleClassByRight: 4 accepts 2 or 4, 2 accepts 1 or 2, and other
      // values need all of their bits.
      if (rightBit == roleRight3) {
        sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(roleRight2).
                      append(")=").append(roleRight2).
                      append(" or (c.rightbit & ").append(roleRight3).
                      append(")=").append(roleRight3).append(")").toString());
      }
      else if (rightBit == roleRight2) {
        sqlBuf.append(new StringBuffer(" and ((c.rightbit & ").append(roleRight1).
                      append(")=").append(roleRight1).
                      append(" or (c.rightbit & ").append(roleRight2).
                      append(")=").append(roleRight2).append(")").toString());
      }
      else {
        sqlBuf.append(new StringBuffer(" and (c.rightbit & ").append(rightBit).
                      append(")=").append(rightBit).toString());
      }
    }
    try {
      smt = conn.prepareStatement(sqlBuf.toString());
      if (!op.isSuperAdminUser()) {
        smt.setString(1, String.valueOf(op.getIdentifier()));
        smt.setString(2, String.valueOf(systemMark));
      }
      rs = smt.executeQuery();
      mapRole = new TreeMap();
      while (rs.next()) {
        Role role = new Role();
        role.setRoleId(rs.getInt("RoleId"));
        role.setRoleClassId(rs.getInt("ClassId"));
        role.setRoleName(rs.getString("RoleName"));
        role.setSystemMark(rs.getString("SystemMark"));
        role.setDescription(rs.getString("description"));
        // Keyed by role id in a TreeMap, so roles come back in ascending id order. A role linked
        // to several classes yields several rows, and the last one read decides its ClassId.
        mapRole.put(new Integer(role.getRoleId()), role);
      }
    }
    catch (Exception ex) {
      ex.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return mapRole;
  }

  /**
   * 根据用户权限获取角色权限设置
   *
   * @param op Operator :当前用户
   * @param roleId int :角色ID号
   * @return String
   */
  public String getRightSettingForRole(Operator op, int roleId) {
    // Serialises the RoleMaintRightDefine rows for roleId into an XML string whose AdminRights
    // root holds one Right element per row.
    StringBuffer sqlBuf = new StringBuffer();
    // The declaration and the root are opened before any query runs, and the root is closed after
    // the finally block. So a query that fails before its first row, or returns no rows, still
    // yields a root with no children.
    StringBuffer result = new StringBuffer(new StringBuffer("<?xml version=\"1.0\" encoding=\"").
                                           append(this.saveEncoding).append(
        "\" ?><AdminRights>").toString());
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      sqlBuf.append(new StringBuffer("select * from rolemaintrightdefine where roleId=").
                    append(roleId).append(" and systemMark='").append(net.
          zalrovia.eo.WebConstant.SMARTCMSNAME).append("'").toString());
    }
    else {
      // Non-super operators see rows of their own entity type for users whose organization c gets
      // the getRangeSql text. select * over three tables also brings in SystemUser and
      // organization columns, but only the named columns are read.
      sqlBuf.append(new StringBuffer(
          "select * from rolemaintrightdefine a,SystemUser b,organization c where a.roleId=").
                    append(roleId).append(" and a.Entitytype=").append(op.
          getEntityType()).append(" and a.systemMark='").append(net.zalrovia.
          eo.WebConstant.SMARTCMSNAME).append("'").append(
          " and a.entityidentifier=b.LoginId and b.organizeId=c.organizeId").append(getRangeSql(op, "c")).
                    toString());
    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sqlBuf.toString());
      while (rs.next()) {
        result.append("<Right>");
        result.append(new StringBuffer("<roleid>").append(rs.getInt("roleid")).
                      append("</roleid>").toString());
        result.append(new StringBuffer("<systemmark>").append(StringTools.ifNull(
            rs.
            getString("systemmark"))).append("</systemmark>").toString());
        result.append(new StringBuffer("<entityidentifier>").append(rs.getString(
            "entityidentifier")).append("</entityidentifier>").toString());
        result.append(new StringBuffer("<entitytype>").append(rs.getInt(
            "entitytype")).append("</entitytype>").toString());
        result.append(new StringBuffer("<rightbit>").append(rs.getInt(
            "rightbit")).append("</rightbit>").toString());
        result.append(new StringBuffer("<inheritRightBit>").append(rs.getInt(
            "inheritRightBit")).append("</inheritRightBit>").toString());
        result.append("</Right>");
      }
    }
    catch (Exception ex1) {
      ex1.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    result.append("</AdminRights>");
    return result.toString();
  }

  /**
   * 根据用户权限获取资源权限设置
   *
   * @param op Operator :当前用户
   * @param resourseId int :资源ID号
   * @return String
   */
  public String getRightSettingForResource(Operator op, int resourseId) {
    // Serialises the ResourceRightDefine rows for the resource into the same XML layout as
    // getRightSettingForRole, with resourceId in place of roleid.
    StringBuffer sqlBuf = new StringBuffer();
    StringBuffer result = new StringBuffer(new StringBuffer("<?xml version=\"1.0\" encoding=\"").
                                           append(this.saveEncoding).append(
        "\" ?><AdminRights>").toString());
    Statement smt = null;
    ResultSet rs = null;
    if (op.isSuperAdminUser()) {
      sqlBuf.append(new StringBuffer("select * from ResourceRightDefine where ResourceId=").
                    append(resourseId).append(" and systemMark='").append(net.
          zalrovia.eo.WebConstant.SMARTCMSNAME).append("'").toString());
    }
    else {
      // The non-super query is a union of two halves. Rows with Entitytype 1 are matched to users
      // by login ID and narrowed through their organization c. Rows with Entitytype 3 are matched
      // to the organization itself and narrowed through alias b. Both halves list the same six
      // columns so the union can align them.
      sqlBuf.append("select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit").
          append(new StringBuffer(" from ResourceRightDefine a,SystemUser b,organization c where a.ResourceId=").
                 append(resourseId).append(
        " and a.Entitytype=1 and a.entityidentifier=b.LoginId and a.systemMark='").append(net.zalrovia.
          eo.WebConstant.SMARTCMSNAME).append("'").append(
          " and b.organizeId=c.organizeId").append(getRangeSql(op, "c")).toString());
      sqlBuf.append(
          " union select resourceId,systemmark,entityidentifier,entitytype,rightbit,inheritRightBit").
          append(new StringBuffer(
          " from ResourceRightDefine a,organization b where a.ResourceId=").
                 append(resourseId).append(
          " and a.Entitytype=3 and a.entityidentifier=b.organizeId and a.systemMark='").
                 append(net.zalrovia.eo.WebConstant.SMARTCMSNAME).append("'").
                 append(getRangeSql(op, "b")).toString());

    }
    try {
      smt = conn.createStatement();
      rs = smt.executeQuery(sqlBuf.toString());
      while (rs.next()) {
        result.append("<Right>");
        result.append(new StringBuffer("<resourceId>").append(rs.getInt(
            "resourceId")).
                      append("</resourceId>").toString());
        result.append(new StringBuffer("<systemmark>").append(StringTools.ifNull(
            rs.
            getString("systemmark"))).append("</systemmark>").toString());
        result.append(new StringBuffer("<entityidentifier>").append(rs.getString(
            "entityidentifier")).append("</entityidentifier>").toString());
        result.append(new StringBuffer("<entitytype>").append(rs.getInt(
            "entitytype")).append(
            "</entitytype>").toString());
        result.append(new StringBuffer("<rightbit>").append(rs.getInt(
            "rightbit")).append(
            "</rightbit>").toString());
        result.append(new StringBuffer("<inheritRightBit>").append(rs.getInt(
            "inheritRightBit"))
                      .append("</inheritRightBit>").toString());
        result.append("</Right>");
      }
    }
    catch (Exception ex1) {
      ex1.printStackTrace();
    }
    finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    result.append("</AdminRights>");
    return result.toString();
  }
}
