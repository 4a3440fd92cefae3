/*
 * Supplies Oracle-specific SQL for role and role-class management and runs two paged admin
 * queries. The protected builders only return SQL text; none of them executes it. Class hierarchy
 * codes grow by three characters per level, so prefix and length tests pick out descendants and
 * direct children. getRoleByAdmin and getRoleUsersByAdmin follow one pattern: fix up the paging
 * values, reject a non-numeric id, run a count, then run the query inside a rowNum window on the
 * inherited connection conn, and return the rows as an array in a PageObjectBean.
 */
package net.zalrovia.manager.oracle;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleMember;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;

public class RoleManager extends net.zalrovia.manager.RoleManager {

    /**
     * Read from Configuration when the manager is created; it labels members whose Organizeid is
     * 0.
     */
    private String rootOrganizeName = Configuration.getInstance().getRootOrganizeName();

    /**
     * Second step of moving a subtree: rows whose code starts with '$' plus resHierarchy get
     * newHierarchy followed by the rest of their code after the tag and old prefix. With
     * resHierarchy "001" and newHierarchy "004", "$001002" matches on its first four characters
     * and becomes "004" plus substr from 5, giving "004002". Oracle treats a substr start of 0 as
     * 1. Nothing matches unless getUpdateRoleClassSql tagged the rows first.
     */
    protected String getOrderOneRoleClass(String resHierarchy, String newHierarchy) {
        return new StringBuffer(
            "update RoleClassDefine set Hierarchy=concat('").append(newHierarchy).append("',substr(hierarchy,").
            append(resHierarchy.length()+2).append("))").
            append(" where substr(hierarchy,0,"+(resHierarchy.length()+1)+")='").append("$").append(resHierarchy).append("'").toString();
    }

    /**
     * First step of the move: puts '$' in front of each code whose first len characters are in
     * oldHierarchy. getOrderOneRoleClass matches on that tag. len goes into the SQL as text and
     * must equal the prefix length.
     */
    protected String getUpdateRoleClassSql(String len,String oldHierarchy){
        return new StringBuffer("update RoleClassDefine set hierarchy=concat('$',hierarchy) where substr(hierarchy,0,")
            .append(len)
            .append(") in('")
            .append(oldHierarchy)
            .append("')")
            .toString();
    }


     protected String getRoleIdSql(){
         String sql=null;
         // NVL makes an empty table yield 1; otherwise the id is the current maximum plus one.
         sql="select NVL(max(RoleId),0)+1 from RoleDefine";
         return sql;
     }

     protected String getAddRoleSql(){
       String sql=null;
       // The new id is computed inside the insert as max+1 (1 on an empty table); the placeholders
       // bind RoleName, SystemMark and description in that order.
       sql=" insert into RoleDefine (RoleId ,RoleName,SystemMark,description) select NVL(max(RoleId),0)+1,?,?,? from RoleDefine";
       return sql;
     }

     protected String getAddRoleClassSql(){
       String sql=null;
       // Same max+1 id scheme; the placeholders bind parentId, name, hierarchy and resId.
       sql=" insert into RoleClassDefine(Id ,parentId,name,hierarchy,resId) select NVL(max(Id),0)+1,?,?,?,?  from RoleClassDefine";
       return sql;
     }

     protected String getChildHierarchySql1(){
         // Top-level classes have three-character codes, so this gives the highest one, or null
         // when there are none.
         String sql="select max(hierarchy) from RoleClassDefine where length(hierarchy)=3";
         return sql;
     }

     /**
      * Yields the class's own code and the highest code among its direct children, meaning codes
      * that start with it and are exactly three characters longer. The constant 0 gives both union
      * branches the same two columns. A class with no children produces a null max row.
      */
     protected String getChildHierarchySql(int id){
         String sql =new StringBuffer("select hierarchy,0 from RoleClassDefine where Id=")
                .append(id)
                .append(" union ")
                .append("select max(a.hierarchy),0 from RoleClassDefine a,RoleClassDefine b where b.id=")
                .append(id)
                .append(" and substr(a.hierarchy,0,length(b.hierarchy))=b.hierarchy and length(a.hierarchy) =length(b.hierarchy)+3")
                .toString();
         return sql;
     }

    public PageObjectBean getRoleByAdmin(String roleClassId,int curPageNum,int curPageSize) {
        Role[] roles = null;
        Role role = null;
        PageObjectBean pob = new PageObjectBean();
        String sql = null;
        String sqlCount = null;
        int startPos = 0;
        Statement smt = null;
        ResultSet rs = null;
        ArrayList roleList = new ArrayList();
        String hierarchy="";
        String hierSql = "";
        // A non-positive page size falls back to 12. Page 3 with size 12 gives startPos 24, so
        // rows 25 through 36 are read. A page number below 1 reads from the start but is still
        // stored as given.
        if (curPageSize <= 0) {
            curPageSize = 12;
        }
        if (curPageNum >= 1) {
            startPos = (curPageNum - 1) * curPageSize;
        }
        if (startPos < 0) {
            startPos = 0;
        }
        pob.setCurrentPage(curPageNum);
        pob.setPageSize(curPageSize);
        // the id is put into the SQL text, so only plain numbers are accepted
        if (roleClassId == null || roleClassId.trim().equals("") || !roleClassId.trim().matches("\\d+")) {
            pob.setListObject(roles);
            return pob;
        }
        hierSql = new StringBuffer("select hierarchy from roleclassdefine where id=")
                 .append(roleClassId)
                 .toString();
        try {
            smt = conn.createStatement();
            rs = smt.executeQuery(hierSql);
            if(rs.next()){
                  hierarchy = rs.getString(1);
                  // getRoleClassName turns the code into a display value, which later becomes
                  // every returned role's description.
                  hierarchy = getRoleClassName(hierarchy);
                  // page through the roles of the class with Oracle's rowNum
                  sql = new StringBuffer(
                      "select a.* from (select rowNum as row_Num, c.* from (select b.* from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid=")
                      .append(roleClassId)
                      .append(" order by b.roleid desc) c) a where row_Num>")
                      .append(startPos)
                      .append(" and row_Num<=")
                      .append(startPos + curPageSize)
                      .toString();
                  sqlCount = new StringBuffer(
                      "select count(*) from role_roleclassdefine a,roledefine b where b.roleid=a.roleid and a.classid=")
                      .append(roleClassId)
                      .toString();
              }
              // The count runs before the page query, so the total is set even when the requested
              // page lies past the last row.
              rs = smt.executeQuery(sqlCount);
              if(rs.next()){
                  pob.setTotalRecordCount(rs.getInt(1));
              }
              rs = smt.executeQuery(sql);
              while(rs.next()){
                  role = new Role();
                  role.setRoleId(rs.getInt("roleid"));
                  role.setRoleName(rs.getString("rolename"));
                  // roleClassId passed the digit check, so parseInt fails only when the number
                  // exceeds int range, and the catch below absorbs that.
                  role.setRoleClassId(Integer.parseInt(roleClassId.trim()));
                  role.setDescription(hierarchy);
                  roleList.add(role);
              }
        }
        catch (Exception ex) {
          // Any SQL or parse failure is printed and swallowed; roles read before it are still
          // returned.
          ex.printStackTrace();
        }
        finally {
          // Only the result set and statement are closed here; conn comes from the parent class
          // and stays open.
          ConnectionManager.close(rs);
          ConnectionManager.close(smt);
        }
        // An empty result leaves roles null rather than an empty array.
        if(roleList.size()>0){
            roles = new Role[roleList.size()];
            roles = (Role[])roleList.toArray(roles);
        }
        pob.setListObject(roles);
        return pob;
    }

    /**
     * Lists the users who hold roleId, one page at a time, with each user's organization path as
     * hierarchyName. Super admins see every member. Other operators see only members in
     * organizations that getRangeSql admits for them on alias c.
     */
    public PageObjectBean getRoleUsersByAdmin(Operator op, String roleId, int curPageNum, int curPageSize) {
            RoleMember[] rms = null;
            RoleMember roleMem = null;
            PageObjectBean pob = new PageObjectBean();
            String sql = null;
            String sqlCount = null;
            int startPos = 0;
            Statement smt = null;
            ResultSet rs = null;
            ArrayList roleList = new ArrayList();
            String hierarchy="";
            String hierSql = "";
            if (curPageSize <= 0) {
                curPageSize = 12;
            }
            if (curPageNum >= 1) {
                startPos = (curPageNum - 1) * curPageSize;
            }
            if (startPos < 0) {
                startPos = 0;
            }
            pob.setCurrentPage(curPageNum);
            pob.setPageSize(curPageSize);

            // the id is put into the SQL text, so only plain numbers are accepted
            if (roleId == null || roleId.trim().equals("") || !roleId.trim().matches("\\d+")) {
                pob.setListObject(rms);
                return pob;
            }

            try {
                // The left outer join keeps users whose organization row is missing. The inner
                // join in the other branch drops them.
                if(op.isSuperAdminUser()){
                    sql=new StringBuffer(" select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b ")
                    .append("left outer join organization c on b.Organizeid=c.organizeId ")
                    .append("where b.LoginId=a.LoginId and a.roleId=")
                    .append(roleId)
                    .append(" order by b.LoginId desc").toString();
                    sqlCount=new StringBuffer("select count(*) from userroledefine a,systemuser b left outer join organization c on b.Organizeid=c.organizeId ")
                    .append("where b.LoginId=a.LoginId and a.roleId=")
                    .append(roleId)
                    .toString();
                }
                else{
                    sql=new StringBuffer(" select a.RoleId,b.userId,b.LoginId,b.Name,c.hierarchy, b.Organizeid from userroledefine a,systemuser b,organization c ")
                    .append("where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId=")
                    .append(roleId)
                    .append(getRangeSql(op,"c"))
                    .append(" order by b.LoginId desc").toString();
                    // Count and page query share the same joins and range filter, so the total
                    // matches the rows being paged.
                    sqlCount=new StringBuffer("select count(*) from userroledefine a,systemuser b,organization c ")
                    .append("where b.Organizeid=c.organizeId and b.LoginId=a.LoginId and a.roleId=")
                    .append(roleId)
                    .append(getRangeSql(op,"c"))
                    .toString();
                }
                // wrap the query to page through it with Oracle's rowNum
                sql = new StringBuffer("select a.* from (select rowNum as row_Num, d.* from (")
                    .append(sql)
                    .append(") d) a where row_Num>")
                    .append(startPos)
                    .append(" and row_Num<=")
                    .append(startPos + curPageSize)
                    .toString();

                // rowNum is assigned over the already ordered inner query, so the window follows
                // LoginId descending.
                smt = conn.createStatement();
                rs = smt.executeQuery(sqlCount);
                if(rs.next()){
                    pob.setTotalRecordCount(rs.getInt(1));
                }
                rs = smt.executeQuery(sql);
                while(rs.next()){
                    // A null hierarchy becomes empty. An empty one is replaced by the root
                    // organization name only when Organizeid is 0; otherwise it stays empty. A
                    // non-empty code is expanded by getOrganizeHierarchyName.
                    hierarchy = rs.getString("hierarchy");
                    if(hierarchy==null) hierarchy="";
                    if(hierarchy==null||"".equals(hierarchy)){
                        // users without an organization belong to the root organization
                        if (rs.getInt("Organizeid") == 0) {
                            hierarchy = rootOrganizeName;
                        }
                    }
                    else {
                        hierarchy = this.getOrganizeHierarchyName(hierarchy);
                    }
                    roleMem = new RoleMember();
                    roleMem.setUserId(rs.getInt("userId"));
                    roleMem.setRoleId(rs.getInt("roleid"));
                    roleMem.setLoginId(rs.getString("LoginId"));
                    roleMem.setUserName(rs.getString("Name"));
                    roleMem.setHierarchyName(hierarchy);
                    roleList.add(roleMem);
                }
            }
            catch (Exception ex) {
              // Failures are printed and swallowed; members read before the failure are still
              // returned.
              ex.printStackTrace();
            }
            finally {
              ConnectionManager.close(rs);
              ConnectionManager.close(smt);
            }
            // No members read leaves rms null.
            if(roleList.size()>0){
                rms = new RoleMember[roleList.size()];
                rms = (RoleMember[])roleList.toArray(rms);
            }
            pob.setListObject(rms);
            return pob;
    }
}
