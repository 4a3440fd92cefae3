/*
 * Supplies the Oracle-specific SQL used to manage system users: an insert that assigns the next
 * user id in the same statement, the name of the current-date function, a query that counts
 * whether an operator may administer a user, a paged user listing and a builder for search
 * conditions. The paged listing picks a count query and a row query from the operator's
 * super-admin flag, admin hierarchy prefixes, an optional organization id and an extra condition
 * string such as the one generateSqlCondition returns. It runs both queries on the inherited conn,
 * the count first, and returns the page in a PageObjectBean.
 */
package net.zalrovia.manager.oracle;

import net.zalrovia.eo.User;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.StringTools;

public class UserManager extends net.zalrovia.manager.UserManager {

    /**
      * 增加用户的预编译语句
      *
      * @return 预编译语句
      */
    protected String addUserSql() {
        // UserId is computed inside the insert as NVL(max(UserId),0)+1 over systemuser, so an
        // empty table starts at 1; callers bind the remaining columns by position, from LoginId at
        // index 1 through description.
        return "insert into systemuser (UserId, LoginId,Password, "
                + "Name, Sex, Organizeid, "
                + "organizeFullName,"
                + "contact, userType, email, "
                + "officePhone, mobile, "
                + "expireDate, creator,"
                + "AdminRightBit,AdminRange, description) "
                + "select NVL(max(UserId),0)+1,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,? from systemuser";
    }

    /**
          * 返回当前日期的sql函数名.
          * @return 例如：SysDate
          */
    protected String getDateBySqlFn() {
        // Oracle's current-date keyword takes no parentheses; generateSqlCondition writes the same
        // keyword directly into its conditions.
        return "SysDate";
    }

    /**
          * 统计指定用户所在组织处于管理员管辖范围内的记录数sql，用于判断管理员是否对"userId"用户拥有管理权
          *
          * @param op管理员操作信息,若所有者为普通用户，必须填入管理辖范围参数
          * @param userId指定的用户编号
          * @return sql语句，数量大于０表示有管理权，否则为０
          */
    protected String getCanAdminSql(Operator op, String userId) {
        String rangeSql = "";
        String sql = null;
        // A super admin gets no organization filter, so the count only depends on the user
        // existing in some organization.
        if (!op.isSuperAdminUser()) { // 不是超级管理员
            rangeSql = new StringBuffer(" AND b.organizeId in(")
                    .append(toIdList(op.getAdminRange())).append(")").
                    toString();
        }
        // Organization b matches when its hierarchy is a prefix of the user's organization a, e.g.
        // b '001' and a '001002' give substr('001002',0,3)='001'; one row is counted per matching
        // ancestor, so a result above 1 still only means "has right". A null userId becomes
        // "c.userid= null", which matches nothing and yields 0.
        sql = new StringBuffer("SELECT count(*) FROM systemuser c, organization b, organization a ").
                append("WHERE b.hierarchy = substr(a.hierarchy, 0,LENGTH(b.hierarchy))").
                append(rangeSql).append(" and c.userid= ").
                append(userId == null ? "null" : "'" + userId.replace("'", "''") + "'").
                append(" and c.organizeId = a.organizeId").toString();
        return sql;
    }

    public PageObjectBean getUserByAdmin(Operator op, String orgId,
                                            int pageNum, int pageSize) {
        // Lists users with no extra search condition.
        return getUserByAdmin(op, orgId, pageNum, pageSize, "");
    }
    protected PageObjectBean getUserByAdmin(Operator op, String orgId,
                                            int pageNum, int pageSize,String sqlCondition) {
        User[] users = null;
	    PageObjectBean pob = new PageObjectBean();
        String sql = null;
        String sqlCount = null;
        int startPos = 0;
        java.sql.PreparedStatement smt= null;
        String orgParam = null;
        java.sql.ResultSet rs= null;
        java.util.ArrayList userList = new java.util.ArrayList();
        StringBuffer rangeSql = null;

        // A pageSize of zero or less falls back to 12.
        if (pageSize <= 0) {
            pageSize = 12;
        }
        if (pageNum >= 1) {
            // For example, pageNum 3 with pageSize 12 starts after row 24; a pageNum below 1 keeps
            // startPos at 0.
            startPos = (pageNum - 1) * pageSize;
        }
        // Resets startPos to 0 if the product overflowed int to a negative value.
        if (startPos < 0) {
            startPos = 0;
        }

        pob.setCurrentPage(pageNum);
        pob.setPageSize(pageSize);
        // Without an admin range, or as a non-super admin without hierarchy prefixes, the method
        // returns null instead of a page.
        if (op.isHaveAdminRange() &&
            (op.isSuperAdminUser() || op.getAdminHierarchy() != null)) {
            // 判断是是否有管理范围
            if (!op.isSuperAdminUser()) {
                rangeSql = new StringBuffer();
                String[] arrTemp = op.getAdminHierarchy();
                // Each prefix becomes a substr test on c.hierarchy, joined with or;
                // ["001","002003"] gives " substr(c.hierarchy,0,3)='001' or
                // substr(c.hierarchy,0,6)='002003'".
                for (int i = 0; i < arrTemp.length; i++) {
                    if (rangeSql.length() > 0) {
                        rangeSql.append(" or ");
                    }
                    rangeSql.append(new StringBuffer(
                            " substr(c.hierarchy,0,").
                                    append(arrTemp[i].length()).append(")='").
                                    append(arrTemp[i]).append("'").
                                    toString());

                }
                // An empty prefix array leaves the buffer empty, so the operator gets null.
                if (rangeSql.length() <= 0) {
                    // 普通操作员没有管理范围
                    return null;
                }
                // With several prefixes the or-list is wrapped in parentheses so it does not mix
                // with the and-conditions that follow.
                if (arrTemp.length == 1) {
                    rangeSql.insert(0, " and");
                } else {
                    rangeSql.insert(0, " and(").append(")");
                }
            } // 不是超级管理员
            // A blank or whitespace orgId counts as unspecified, leaving orgParam null so no
            // parameter is bound later.
            if ((orgId != null) && (!orgId.trim().equals(""))) {
                orgParam = orgId;

                // 查询指定组织机构下的所有用户

                if (op.isSuperAdminUser()) { //超级管理员

                    // b is the requested organization and c any organization whose hierarchy
                    // starts with b's, so users of that organization and all its descendants are
                    // listed; usertype -1 rows are left out. sqlCondition must begin with " and".
                    sql = new StringBuffer(
                            "select a.* from SystemUser a, organization b,organization c where b.organizeId=").
                            append("?").append(
                            " and b.hierarchy = substr(c.hierarchy,0,LENGTH(b.hierarchy))").
                            append(
                                    " and a.organizeId=c.organizeId and a.usertype<>-1").
                            append(sqlCondition).
                            append(" order by c.hierarchy,a.displayOrder, a.userId")
                            .toString();
                    // The count query must keep the same joins and filters as the row query, minus
                    // the ordering, or the total will not match the pages.
                    sqlCount = new StringBuffer("select count(*) from SystemUser a, organization b,organization c where b.organizeId=").
                            append("?").append(
                            " and b.hierarchy = substr(c.hierarchy,0,LENGTH(b.hierarchy))").
                            append(
                                    " and a.organizeId=c.organizeId and a.usertype<>-1").
                            append(sqlCondition).
                            toString();
                } else { // 普通管理员，限定在管理范围内

                    // Adds the operator's range on c and leaves out rows whose loginid equals
                    // op.getUserId().
                    sql = new StringBuffer(
                            "select a.* from SystemUser a, organization c,organization d where d.organizeId=").
                            append("?").append(rangeSql.toString()).
                            append(
                                    " and d.hierarchy = substr(c.hierarchy,0,LENGTH(d.hierarchy))").
                            append(
                                    " and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'")
                            .append(op.getUserId()).append("'")
                            .append(sqlCondition)
                            .append(" order by c.hierarchy,a.displayOrder, a.userId")
                            .toString();
                    sqlCount = new StringBuffer("select count(*) from SystemUser a, organization c,organization d where d.organizeId=").
                            append("?").append(rangeSql.toString()).append(
                            " and d.hierarchy = substr(c.hierarchy,0,LENGTH(d.hierarchy))").
                            append(
                                    " and a.organizeId=c.organizeId and a.usertype<>-1 and a.loginid<>'")
                            .append(op.getUserId())
                            .append("'").append(sqlCondition)
                            .toString();

                }

            } else { //未指定组织机构
                // Without an organization a super admin sees every user except usertype -1.
                if (op.isSuperAdminUser()) { //查询所有用户
                    sql = new StringBuffer(
                            "select a.* from SystemUser a where a.usertype<>-1 ")
                            .append(sqlCondition)
                            .append(" order by a.displayOrder, a.userId").
                            toString();
                    sqlCount = new StringBuffer("select count(*) from SystemUser a where a.usertype<>-1" ).append(sqlCondition).
                            toString();
                }

                else { // 不是超级管理员
                    // Without an organization a non-super admin sees only users whose organization
                    // falls inside the range prefixes.
                    sql = new StringBuffer(
                            "select a.* from SystemUser a, organization c where a.organizeId=c.organizeId ").
                            append(rangeSql.toString()).
                            append(" and a.usertype<>-1 and a.loginid<>'")
                            .append(op.getUserId()).append("'").append(sqlCondition)
                            .append(" order by c.hierarchy,a.displayOrder, a.userId")
                            .toString();
                    sqlCount = new StringBuffer("select count(*) from SystemUser a, organization c where a.organizeId=c.organizeId").
                            append(rangeSql.toString()).append(
                            " and a.usertype<>-1 and a.loginid<>'")
                            .append(op.getUserId()).append("'").append(sqlCondition)                            
                            .toString();
                }
            }
            // oracle分页
            sql = new StringBuffer("select a.* from (select rownum as row_Num, t.* from (").
            append(sql).
                    append(") t) a where row_Num>").
                    append(startPos).append(" and row_Num<=").append(startPos +
                    pageSize).
                    toString();

            // The wrapping above numbers the ordered rows with rownum after the inner order by is
            // applied and keeps row_Num in (startPos, startPos+pageSize], e.g. rows 25 to 36 for
            // page 3 of 12.
            try {
                smt = conn.prepareStatement(sqlCount);
                // The organization id is the only placeholder, always at index 1, and exists only
                // in the queries built for a given organization.
                if (orgParam != null) {
                    smt.setString(1, orgParam);
                }
                rs = smt.executeQuery();
                if (rs.next()) {
                    // If the count returns no row, the total keeps the bean's default.
                    pob.setTotalRecordCount(rs.getInt(1));
                }
                // The count statement is closed here because smt and rs are reused for the row
                // query; finally closes the second pair.
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
                smt = conn.prepareStatement(sql);
                if (orgParam != null) {
                    smt.setString(1, orgParam);
                }
                rs = smt.executeQuery();
                while (rs.next()) {
                    userList.add(getUserInfoFromResultSet(rs));
                }

            }
            catch (Exception ex) {
                // A failure is printed and the page is still returned with whatever rows were read
                // before it.
                ex.printStackTrace();
            } finally {
                ConnectionManager.close(rs);
                ConnectionManager.close(smt);
            }

            // When no rows were read, users stays null, so the bean holds null rather than an
            // empty array.
            if (userList.size() > 0) {
                users = new User[userList.size()];
                users = (User[]) userList.toArray(users);
            }
            pob.setListObject(users);
            return pob;
        }
        return null;
    }
    /**
       * 用来生成SQL条件语句,可以在子类中重载
       */
    protected String generateSqlCondition(java.util.Map searchFields) {
        // Expects String values for userName, loginId and isAnonymouse and Integer values for
        // userTypeValue and userState; another type throws ClassCastException. Every piece starts
        // with " and" so it can follow an existing WHERE.
        StringBuffer bfSqlCondition = new StringBuffer();
                      String userName = (String) searchFields.get("userName");
                      String loginId = (String) searchFields.get("loginId");
                      Integer userTypeValue = (Integer) searchFields.get(
                              "userTypeValue");
                      Integer userState = (Integer) searchFields.get("userState");
                      String isAnonymouse = (String) searchFields.get("isAnonymouse");

                      int intUserType = 0;
                      int intUserState = 0;
                      // 单引号转义，防止拼接的条件被篡改
                      if (userName != null) {
                          bfSqlCondition.append(new StringBuffer(
                                    " and a.Name like '%").append(userName.replace("'", "''")).append(
                                    "%'").toString());
                      }
                      if (loginId != null) {
                          bfSqlCondition.append(new StringBuffer(" and a.LoginId like '%")
                                    .append(loginId.replace("'", "''")).append("%'").toString());
                      }
                      if (userTypeValue != null) {
                          intUserType = userTypeValue.intValue();
                          // All bits of the value must be set: 6 gives BITAND(a.userType, 6)=6,
                          // which matches userType 7 but not 4.
                          bfSqlCondition.append(new StringBuffer(" and BITAND(a.userType, ")
                                    .append(intUserType).append(")=").append(intUserType).toString());

                      }
                      if (userState != null) {
                          intUserState = userState.intValue();
                          // State -1 selects expired users, those with a past expireDate; any
                          // other state matches a.state and also requires the user not to be
                          // expired, a null expireDate meaning no expiry.
                          if (intUserState == -1) {
                              bfSqlCondition.append(" and a.expireDate is not null and a.expireDate<SysDate");
                          } else {
                              bfSqlCondition.append(new StringBuffer(" and a.state=").append(intUserState).append(" and (a.expireDate is null or a.expireDate>=SysDate)").toString());
                          }
                      } if (isAnonymouse != null) {
                          // Any non-null isAnonymouse value, whatever its text, leaves out users
                          // with userType bit 2 set; this check does not depend on userState.
                          bfSqlCondition.append(" and BITAND(a.userType, 2)=0");
                      }

        return bfSqlCondition.toString();
    }
    /**
      * 设置时间字段的值
      * @param ps PreparedStatement
      * @param index int
      * @param value String
      * @throws Exception
      */
    public void setDateFieldValue(java.sql.PreparedStatement ps, int index,
                                  String value) throws Exception {
        // ps.setDate needs a java.sql.Date, so the value from StringTools.stringToDate is bound as
        // one at the given index.
        ps.setDate(index, StringTools.stringToDate(value));
    }

}
