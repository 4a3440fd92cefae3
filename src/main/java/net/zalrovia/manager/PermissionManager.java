/*
 * Defines the abstract manager for resource and role permissions; database-specific subclasses
 * supply the query methods and share the write and filter logic written here. getInstance loads a
 * subclass by reflection from a package named after the database type. setResourcePermission and
 * setRolePermission split one sectioned text into add, update and delete lines. They apply those
 * lines in a single transaction on the inherited conn through private helpers that bind each
 * comma-separated line to a prepared statement. getRoleMaintRight reads one role's rights for an
 * operator, and getRangeSql builds a hierarchy-prefix filter that subclasses can append to their
 * SQL.
 */
package net.zalrovia.manager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Map;

import net.zalrovia.eo.RoleMaintRight;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

/**
 * 资源和角色的权限设置管理器基类
 */
public abstract class PermissionManager extends A_DbManager {
  /**
   * Protected so that instances come from getInstance, which creates a concrete subclass.
   */
  protected PermissionManager() {}

  public static PermissionManager getInstance() { return getInstance(null); }
  /**
   * Builds the class name net.zalrovia.manager.<db_Type>.PermissionManager; for example, type xyz
   * loads net.zalrovia.manager.xyz.PermissionManager. A null type falls back to DEFAULT_DATABASE.
   * A missing class, a non-subclass or a failed instantiation is printed and gives null, so
   * callers must check the result.
   */
  public static PermissionManager getInstance(String db_Type) {
    PermissionManager pm = null;
    String pkName = db_Type;
    try {
      if (pkName == null) pkName = DEFAULT_DATABASE;
      pm = (PermissionManager) Class.forName(new StringBuffer("net.zalrovia.manager.").append(pkName).append(".PermissionManager").toString()).newInstance();
    } catch (Exception ex) {ex.printStackTrace();}
    return pm;
  }


  //获取资源未授权实体列表

  public abstract Map getUnGrantedEntityForResource(Operator operator,int entityType,int resourceId);
//获取资源未授权机构列表

  public abstract ArrayList getUnGrantedOrgForResource(Operator operator,int resourceId);

  //获取资源权限汇总

  public abstract String getRightSettingForResource(Operator operator,int resourceId);

  //获取操作者具有特定权限的后台管理权限
  public abstract Map getAdminResourceByRight(Operator operator);
  //获取操作者对资源的权限值
  public abstract int getResourceRight(Operator operator,int resourceId);
  //获取系统已经授权的机构列表

  public abstract ArrayList getGrantedOrgForResource(Operator operator, int resourceId);

  //获取已授权实体列表

  public abstract Map getGrantedEntityForResource(Operator operator, int entityType, int resourceId);
  
  //设置资源权限

  public int setResourcePermission(String permissionInfo){
    // Alias of the shared conn: the helpers receive _conn, while transaction control below calls
    // conn directly, and both are the same object.
    Connection _conn = conn;
    String addString = "";
    String updateString = "";
    String deleteString = "";
    int pos=0;
    int posEnd=0;
    int stateCode=0;
    //所有加入的数据

    pos=permissionInfo.indexOf("[add]\r\n");
    posEnd=permissionInfo.indexOf("[update]\r\n");
    addString=permissionInfo.substring(pos+"[add]\r\n".length(),posEnd);

    //所有更新数据

    pos=permissionInfo.indexOf("[update]\r\n");
    // The update section ends at "[delete]", searched without the line break, so that marker must
    // appear even when no deletes follow.
    posEnd=permissionInfo.indexOf("[delete]");
    updateString=permissionInfo.substring(pos+"[update]\r\n".length(),posEnd);

    //所有删除数据
    pos=permissionInfo.indexOf("[delete]\r\n");

    // The delete section is optional; without its marker, deleteString stays empty and no delete
    // runs.
    if (pos>=0){
      posEnd=permissionInfo.length();
      deleteString=permissionInfo.substring(pos+"[delete]\r\n".length(),posEnd);
    }

    try {
      // With autocommit off, all three groups form one unit. Deletes run before inserts, so a key
      // listed in both sections is removed and then inserted fresh, and updates run last.
      conn.setAutoCommit(false);
      //删除权限

      if (!deleteString.equals(""))
        deletePermissionForResource(_conn,deleteString);

      //增加权限

      if (!addString.equals(""))
        addPermissionForResource(_conn,addString);

      //更新权限

      if (!updateString.equals(""))
        updatePermissionForResource(_conn,updateString);
    } catch (Exception ex) {
      // Any helper failure is printed, sets the result to -1 and attempts a rollback, ignoring
      // errors from the rollback itself.
      ex.printStackTrace();
      stateCode=-1;
      try { conn.rollback();} catch(Exception e){}
    }finally{
      try {
        // Runs on both paths; errors from commit or from restoring autocommit are swallowed.
        conn.commit();
        conn.setAutoCommit(true);
      } catch(Exception e){}

    }

    // 0 when every statement ran, -1 when any helper threw.
    return stateCode;
  }

  //为资源增加权限

  private void addPermissionForResource(Connection t_conn,String info) throws Exception {
		// Each line reads
		// resourceId,systemMark,entityIdentifier,entityType,rightBit,inheritRightBit. For example,
		// "12,sys,u1,1,,3" inserts ResourceId 12, SystemMark sys, EntityIdentifier u1, Entitytype
		// 1, RightBit 0, InheritRightBit 3. A blank line inside the section, fewer than six fields
		// or a non-number throws and aborts the whole request.
		String sql = null;
		int j = 0;
		// split without a limit drops trailing empty strings, so the section's final line break
		// adds no empty line.
		String[] addArrValue=info.split("\r\n");
		PreparedStatement stmt = null;
		String[] updateVolume=null;
    sql = "insert into ResourceRightDefine (ResourceId,SystemMark,EntityIdentifier,Entitytype,RightBit,InheritRightBit) "
          + "values (?,?,?,?,?,?)";
    stmt = t_conn.prepareStatement(sql);
    // One prepared statement is rebound and executed once per line.
    for (int i = 0; i < addArrValue.length; i++) {
      // Limit 6 keeps trailing empty fields, such as "12,sys,u1,1,,", as empty strings (later
      // stored as 0), and leaves any further commas inside the sixth field.
      updateVolume = addArrValue[i].split(",", 6);
      j=0;
      stmt.setInt(1, Integer.parseInt(updateVolume[j]));
      j++;
      stmt.setString(2,updateVolume[j]);
      j++;
      stmt.setString(3, updateVolume[j]);
      j++;
      stmt.setInt(4, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(5,0);
      else
        stmt.setInt(5, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(6,0);
      else
        stmt.setInt(6, Integer.parseInt(updateVolume[j]));
      stmt.execute();
    }
    ConnectionManager.close(stmt);
  }

  //为资源更新权限

  private void updatePermissionForResource(Connection t_conn,String info) throws Exception {
		// Uses the same line layout as the insert, but the four key fields bind to WHERE
		// parameters 3 to 6 and the two right fields to SET parameters 1 and 2. For example,
		// "12,sys,u1,1,7," sets RIGHTBIT 7 and INHERITRIGHTBIT 0 on the row keyed 12/sys/u1/1. A
		// line that matches no row changes nothing and raises no error.
		String sql = null;
		int j = 0;
		String[] addArrValue=info.split("\r\n");
		PreparedStatement stmt = null;
		String[] updateVolume=null;
    sql = "update ResourceRightDefine set RIGHTBIT=?,INHERITRIGHTBIT=? where ResourceId=? "
          + "and SystemMark=? and EntityIdentifier=? and Entitytype=?";
    stmt = t_conn.prepareStatement(sql);
    for (int i = 0; i < addArrValue.length; i++) {
      updateVolume = addArrValue[i].split(",", 6);
      j=0;
      stmt.setInt(3, Integer.parseInt(updateVolume[j]));
      j++;
      stmt.setString(4,updateVolume[j]);
      j++;
      stmt.setString(5, updateVolume[j]);
      j++;
      stmt.setInt(6, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(1,0);
      else
        stmt.setInt(1, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(2,0);
      else
        stmt.setInt(2, Integer.parseInt(updateVolume[j]));
      stmt.execute();
    }
    ConnectionManager.close(stmt);
  }

  //为资源删除权限

  private void deletePermissionForResource(Connection t_conn,String info) throws Exception {
		// Only the first four fields form the delete key; any right fields on the line are
		// ignored.
		String sql = "";
		PreparedStatement stmt = null;

		String[] deleteArrValue=info.split("\r\n");

		String[] updateVolume=null;
		int j = 0;
    sql = "delete from ResourceRightDefine where resourceId=? and SystemMark=? and EntityIdentifier=? and Entitytype=?";
    stmt = conn.prepareStatement(sql);
    for (int i = 0; i < deleteArrValue.length; i++) {
      j=0;
      updateVolume = deleteArrValue[i].split(",", 6);
      stmt.setInt(1, Integer.parseInt(updateVolume[j]));
      j++;
      stmt.setString(2, updateVolume[j]);
      j++;
      stmt.setString(3, updateVolume[j]);
      j++;
      stmt.setInt(4, Integer.parseInt(updateVolume[j]));
      stmt.execute();
    }
    ConnectionManager.close(stmt);
  }

  //获取系统已经授权的机构列表，供员工角色管理


  public abstract ArrayList getGrantedOrgForRole(Operator operator, int roleId);

  //获取已授权员工列表，供员工角色管理
  public abstract ArrayList getGrantedUserForRole(Operator operator, int roleId);

  //获取角色权限汇总

  public abstract String getRightSettingForRole(Operator operator,int roleId);

  //获取角色未授权机构列表

  public abstract ArrayList getUnGrantedOrgForRole(Operator operator,int roleId);
  //获取角色未授权员工列表

  public abstract Map getUnGrantedUserForRole(Operator operator,int roleId);
  //返回业务角色的权限信息,如果没有查到记录则返回null
  public RoleMaintRight getRoleMaintRight(Operator operator, int roleId){
    // A super admin gets the fixed rightBit constant for any role present in RoleDefine, without
    // needing a RoleMaintRightDefine row. Any other operator needs a row matching their
    // identifier, entity type, the role and the fixed system mark. Only the first row is used, and
    // a query error is printed and yields null.
    String sql = null;
    PreparedStatement smt = null;
    ResultSet rs = null;
    RoleMaintRight  rmr = null;
    boolean bindIdentifier = false;
    if (operator.isSuperAdminUser()) {
      sql = new StringBuffer("select 16777215 as rightBit, roleName from RoleDefine where roleId=").append(roleId).toString();
    } else {
      sql = new StringBuffer("select a.RightBit,b.RoleName from RoleMaintRightDefine a, RoleDefine b where a.EntityIdentifier=?").append(" and a.Entitytype=").append(operator.getEntityType())
                           .append(" and a.RoleId=").append(roleId).append(" and a.SystemMark='").append("smartcms").append("' and a.roleId=b.roleId")
                           .toString();
      // Only the non-super query has a placeholder, so this flag decides whether the identifier is
      // bound.
      bindIdentifier = true;
    }
    try {
      smt = conn.prepareStatement(sql);
      if (bindIdentifier) smt.setString(1, operator.getIdentifier());
      rs = smt.executeQuery();
      // JDBC matches column labels case-insensitively, so "roleName" and "RightBit" read both
      // query shapes.
      if (rs.next()) rmr = new RoleMaintRight(operator.getUserId(), roleId, rs.getString("roleName"), rs.getInt("RightBit"));
    }catch (Exception ex) {
      ex.printStackTrace();
    }finally {
      ConnectionManager.close(rs);
      ConnectionManager.close(smt);
    }
    return rmr;
  }

	/**
	 *取操作者有指定权限的的角色类列表.
	 *@return java.util.ArrayList
	 */
  public abstract ArrayList getRoleClassByRight( Operator operator, int rightBit, String systemMark);
  
  /**
   * Convenience overload that passes the same fixed system mark that getRoleMaintRight filters on.
   */
  public ArrayList getRoleClassByRight( Operator operator, int rightBit){
    return getRoleClassByRight(operator, rightBit,"smartcms");
  }

	/**
	 *取操作者有指定权限的角色列表.
	 *@return java.util.Map
	 */
  public abstract Map getRolesByRight( Operator operator, int rightBit, String systemMark);
  /**
   * Convenience overload with the same fixed system mark.
   */
  public Map getRolesByRight( Operator operator, int rightBit){
    return getRolesByRight(operator, rightBit,"smartcms");
  }

  //设置角色权限

  public int setRolePermission(String permissionInfo) {
    // Mirrors setResourcePermission with the same sections, order, transaction and return codes,
    // but writes RoleMaintRightDefine.
    Connection _conn = conn;
    String addString = "";
    String updateString = "";
    String deleteString = "";
    int pos = 0;
    int posEnd = 0;
    int stateCode = 0;
    //所有加入的数据

    pos = permissionInfo.indexOf("[add]\r\n");
    posEnd = permissionInfo.indexOf("[update]\r\n");
    addString = permissionInfo.substring(pos + "[add]\r\n".length(), posEnd);

    //所有更新数据

    pos = permissionInfo.indexOf("[update]\r\n");
    posEnd = permissionInfo.indexOf("[delete]");
    updateString = permissionInfo.substring(pos + "[update]\r\n".length(), posEnd);

    //所有删除数据

    pos = permissionInfo.indexOf("[delete]\r\n");

    if (pos >= 0) {
      posEnd = permissionInfo.length();
      deleteString = permissionInfo.substring(pos + "[delete]\r\n".length(),
                                              posEnd);
    }

    try {
      conn.setAutoCommit(false);
      //删除权限

      if (!deleteString.equals(""))
        deletePermissionForRole(_conn, deleteString);

      //增加权限

      if (!addString.equals(""))
        addPermissionForRole(_conn, addString);

      //更新权限

      if (!updateString.equals(""))
        updatePermissionForRole(_conn, updateString);
    }  catch (Exception ex) {
      ex.printStackTrace();
      stateCode = -1;
      try {
        conn.rollback();
      } catch (Exception e) {}
    } finally {
      try {
        conn.commit();
        conn.setAutoCommit(true);
      } catch (Exception e) {}

    }

    return stateCode;
  }

  //为角色增加权限

  private void addPermissionForRole(Connection t_conn, String info) throws
      Exception {
    // The line layout matches the resource insert except that the first field is RoleId, for
    // example "5,sys,u1,1,3," gives RoleId 5, RightBit 3 and InheritRightBit 0.
    String sql = null;
    int j = 0;
    String[] addArrValue = info.split("\r\n");
    PreparedStatement stmt = null;
    String[] updateVolume = null;
    sql =
        "insert into RoleMaintRightDefine (RoleId,SystemMark,EntityIdentifier,Entitytype,RightBit,InheritRightBit) " +
        "values (?,?,?,?,?,?)";
    stmt = t_conn.prepareStatement(sql);
    for (int i = 0; i < addArrValue.length; i++) {
      updateVolume = addArrValue[i].split(",", 6);
      j = 0;
      stmt.setInt(1, Integer.parseInt(updateVolume[j]));
      j++;
      stmt.setString(2, updateVolume[j]);
      j++;
      stmt.setString(3, updateVolume[j]);
      j++;
      stmt.setInt(4, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(5, 0);
      else
        stmt.setInt(5, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(6, 0);
      else
        stmt.setInt(6, Integer.parseInt(updateVolume[j]));
      stmt.execute();
    }
    ConnectionManager.close(stmt);
  }

  //为角色更新权限

  private void updatePermissionForRole(Connection t_conn, String info) throws
      Exception {
    // Role keys bind to WHERE parameters 3 to 6 and the rights to SET parameters 1 and 2; empty
    // right fields become 0.
    String sql = null;
    int j = 0;
    String[] addArrValue = info.split("\r\n");
    PreparedStatement stmt = null;
    String[] updateVolume = null;
    sql = "update RoleMaintRightDefine set RIGHTBIT=?,INHERITRIGHTBIT=? where RoleId=? " +
          "and SystemMark=? and EntityIdentifier=? and Entitytype=?";
    stmt = t_conn.prepareStatement(sql);
    for (int i = 0; i < addArrValue.length; i++) {
      updateVolume = addArrValue[i].split(",", 6);
      j = 0;
      stmt.setInt(3, Integer.parseInt(updateVolume[j]));
      j++;
      stmt.setString(4, updateVolume[j]);
      j++;
      stmt.setString(5, updateVolume[j]);
      j++;
      stmt.setInt(6, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(1, 0);
      else
        stmt.setInt(1, Integer.parseInt(updateVolume[j]));
      j++;
      if (updateVolume[j].equalsIgnoreCase(""))
        stmt.setInt(2, 0);
      else
        stmt.setInt(2, Integer.parseInt(updateVolume[j]));
      stmt.execute();
    }
    ConnectionManager.close(stmt);
  }

  //为角色删除权限

  private void deletePermissionForRole(Connection t_conn, String info) throws
      Exception {
    // Deletes by RoleId, SystemMark, EntityIdentifier and Entitytype, taken from the first four
    // fields.
    String sql = "";
    PreparedStatement stmt = null;

    String[] deleteArrValue = info.split("\r\n");

    String[] updateVolume = null;
    int j = 0;
    sql =
        "delete from RoleMaintRightDefine where RoleId=? and SystemMark=? and EntityIdentifier=? and Entitytype=?";
    stmt = conn.prepareStatement(sql);
    for (int i = 0; i < deleteArrValue.length; i++) {
      j = 0;
      updateVolume = deleteArrValue[i].split(",", 6);
      stmt.setInt(1, Integer.parseInt(updateVolume[j]));
      j++;
      stmt.setString(2, updateVolume[j]);
      j++;
      stmt.setString(3, updateVolume[j]);
      j++;
      stmt.setInt(4, Integer.parseInt(updateVolume[j]));
      stmt.execute();
    }
    ConnectionManager.close(stmt);
  }

  //功能：取管理范围的SQL条件
  //说明：tableAlisa是带hierarchy字段的表别名，用hierarchy的左子串与操作者的管理层次比较；
  // 超级管理员或没有管理范围时返回null。

  protected String getRangeSql(Operator operator, String tableAlias){
    // With hierarchies ["001","002003"] and alias r, the result is " and(
    // left(r.hierarchy,3)='001' or  left(r.hierarchy,6)='002003')". A single entry gives " and
    // left(r.hierarchy,3)='001'" without parentheses. The leading " and" lets the result follow an
    // existing condition.
    StringBuffer rangeSql = null;
    // A non-super operator must also have a non-null hierarchy array; for a super admin, rangeSql
    // stays null.
    if (operator.isHaveAdminRange() && (operator.isSuperAdminUser() || operator.getAdminHierarchy() != null)){
      if (!operator.isSuperAdminUser()){
        rangeSql = new StringBuffer();
        String[] arrTemp = operator.getAdminHierarchy();
        for (int i=0; i<arrTemp.length; i++){
          if (rangeSql.length() > 0)
            rangeSql.append(" or ");
          rangeSql.append(new StringBuffer(" left(").append(tableAlias)
                                                    .append(".hierarchy,")
                                                    .append(arrTemp[i].length())
                                                    .append(")='")
                                                    .append(arrTemp[i])
                                                    .append("'")
                                                    .toString());
        }
        // An empty hierarchy array produces no condition, so the method returns null instead of a
        // bare " and".
        if (rangeSql.length() <= 0) return null;
        // Parentheses are added only for several prefixes, so the "or" terms do not bind against
        // the surrounding "and".
        if (arrTemp.length==1) rangeSql.insert(0," and");
        else rangeSql.insert(0," and(").append(")");
      }
      return rangeSql == null ? null : rangeSql.toString();
    }
    return null;
  }
}
