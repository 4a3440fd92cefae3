/*
 * Reads and writes role classes, roles and user-role links in a relational database through the
 * inherited connection conn. A dialect subclass is chosen by reflection in getInstance and
 * supplies the abstract SQL builders for inserting, ordering, id lookup and paged queries. Role
 * classes form a tree whose hierarchy codes grow by three characters per level; adding or moving a
 * class derives a new code through getChildHierarchy and isOldParent. Deletes remove user-role
 * links first and then the role or class rows with their class links. Most methods catch errors,
 * print them and return a status code, null or a partial result rather than throwing.
 */
package net.zalrovia.manager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.TreeMap;
import java.util.Vector;

import net.zalrovia.eo.Role;
import net.zalrovia.eo.RoleClass;
import net.sylaria.common.A_DbManager;
import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.common.PageObjectBean;
import net.sylaria.util.Configuration;
import net.sylaria.util.StringTools;

/**
 * Abstract: each dialect subclass implements the SQL builders and the two paged queries, and is
 * normally obtained through getInstance.
 */
public abstract class RoleManager extends A_DbManager {
	/**
	 * Shared configuration singleton, read only for the default class id list used by
	 * getAllRoles().
	 */
	private Configuration conf = Configuration.getInstance();

    /**
     * Falls back to the default database package.
     */
    public static RoleManager getInstance() {
        return getInstance(null);
    }

    /**
     *判断角色分类是否存在
     * @param roleClassId 角色分类id
     * @return true 存在
     */
    public boolean isExist(String roleClassId) {
        // True when at least one row has this id; any error is printed and gives false.
        String sql = "select * from roleclassdefine where id=?";
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean ok = false;

        try {
            stmt = this.conn.prepareStatement(sql);
            stmt.setString(1, roleClassId);
            rs = stmt.executeQuery();
            if (rs.next()) {
                ok = true;
            }
        } catch (Exception ex) {
            ok = false;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return ok;
    }
	
	/**
	 * Builds the class name net.zalrovia.manager.<db_Type>.RoleManager and instantiates it with
	 * its no-argument constructor. For example, a db_Type of x loads
	 * net.zalrovia.manager.x.RoleManager. A null db_Type uses DEFAULT_DATABASE.
	 */
	public static RoleManager getInstance(String db_Type) {
		RoleManager rm = null;
		String pkName = db_Type;
		try {
			if (pkName == null)
				pkName = DEFAULT_DATABASE;
			rm = (RoleManager) Class
					.forName(
							new StringBuffer("net.zalrovia.manager.").append(
									pkName).append(".RoleManager").toString())
					.newInstance();
		} catch (Exception ex) {
			// A missing class, failing constructor or wrong type is printed and null is returned,
			// so callers must check the result.
			ex.printStackTrace();
		}
		return rm;
	}

    /**
     * 得到插入角色分类定义SQL
     * @return sql
     */
    protected abstract String getAddRoleClassSql();

    /**
     * 根据父节点编号　得到　其父节点的子分类 的最大编号
     * @param id
     * @return
     */
	private String getChildHierarchy(int id) {
		// Collects the parent's own code and the largest existing child code, then hands both to
		// StringTools.getHierarchy to form the next child code.
		String sql = null;
		Statement smt = null;
		ResultSet rs = null;
		String currentNode = null;
		String maxChildNode = null;
		try {
			// Both -1 and 0 mean a top-level class. Only one row, the current largest top-level
			// code, is read, and currentNode stays null.
			if (id == -1 || id == 0) {
				sql = getChildHierarchySql1();
				smt = this.conn.createStatement();
				rs = smt.executeQuery(sql);
				if (rs.next()) {
					// 表内已经有记录
					maxChildNode = rs.getString(1);
				}
			} else {
				// The dialect query must return the parent's code in its first row and the largest
				// child code in a second row, because the two next() calls below depend on that
				// order.
				sql = getChildHierarchySql(id);
				smt = this.conn.createStatement();
				rs = smt.executeQuery(sql);

				if (rs.next()) {
					currentNode = rs.getString(1);
					// A null parent code throws, but the catch below swallows it, so getHierarchy
					// is still called with whatever values were read.
					if (currentNode == null)
						throw new Exception("该角色分类已经不存在");
				}

				if (rs.next()) {
					maxChildNode = rs.getString(1);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(smt);
		}
		return StringTools.getHierarchy(currentNode, maxChildNode);
	}

    /**
     * 根据父ID得到其父节点的子分类 的最大编号
     * @param id
     * @return
     */
    protected abstract String getChildHierarchySql(int id);

    /**
     * 根据父节点ID得到其父节点的子分类 的最大编号
     * @return
     */
    protected abstract String getChildHierarchySql1();


    /**
     * Returns every hierarchy code in roleclassdefine in database order. On error, the list filled
     * so far is returned.
     */
    public ArrayList getRoleClass(){
	    ArrayList al = new ArrayList();
	    String sql = "select hierarchy from roleclassdefine";
	    Statement stmt = null;
	    ResultSet rs = null;
	    	try{
        stmt = this.conn.createStatement();
	    rs = stmt.executeQuery(sql);
	  while(rs.next()){
           al.add(rs.getString("hierarchy"));
      }
	      return al;
	    }catch(Exception ex){
           ex.printStackTrace();
		}finally{
		   ConnectionManager.close(rs);
           ConnectionManager.close(stmt);
	   }
	return al;
}

	// 取出所有的系统角色
	public TreeMap getAllRoles() {
		// Delegates with the comma-separated class ids from configuration.
		return getAllRoles(conf.getPermissionClass());
	}

	//classId 多个角色分类ID间用逗号分隔
	@SuppressWarnings("unchecked")
	public TreeMap getAllRoles(String classId) {
		String sql = null;
		StringBuffer sqlBuf = null;
		Statement stmt = null;
		ResultSet rs = null;
		TreeMap mapRole = new TreeMap();
		String[] arrClassId = null;

		try {
			// With ids, one select per class is joined by UNION, and each tags its rows with a
			// constant ClassId. For example, "3, 7" gives select a.*,3 as ClassId from RoleDefine
			// a where ClassId=3 union select a.*,7 as ClassId from RoleDefine a where ClassId=7.
			if (!StringTools.isBlankStr(classId)) {
				arrClassId = classId.split(",");
				sqlBuf = new StringBuffer();

				for (int i = 0; i < arrClassId.length; i++) {
					// Each id is inlined only after Integer.parseInt. A non-numeric or empty
					// entry, as in "3,,7", throws, which the catch prints, and an empty map is
					// returned.
					int id = Integer.parseInt(arrClassId[i].trim());
					if (sqlBuf.length() > 0)
						sqlBuf.append(" union ");
					sqlBuf
							.append(
									new StringBuffer()
											.append("select a.*,").append(
													id).append(
													" as ClassId from RoleDefine a where ClassId=")
											.append(id).toString());
				}
				sql = sqlBuf.toString();
			} else {
				// Blank classId: every role is joined with each of its class links, so a role in
				// several classes yields several rows.
				sql = "select b.ClassId,a.* from RoleDefine a, Role_RoleClassDefine b where a.RoleId=b.RoleId";
			}

			stmt = this.conn.createStatement();
			rs = stmt.executeQuery(sql);
			ResultSetMetaData rsmd = rs.getMetaData();
			// The RoleId column type decides how the id is read: CHAR or VARCHAR goes through
			// setRoleID(String), any other type through setRoleId(int).
			int ind_RoleId = rs.findColumn("RoleId");
			int type = rsmd.getColumnType(ind_RoleId);
			boolean isRoleIdChar = (type == Types.CHAR || type == Types.VARCHAR);
            Role role;

			while (rs.next()) {
				role = new Role();
				if (!isRoleIdChar) {
					role.setRoleId(rs.getInt("RoleId"));
				} else {
					role.setRoleID(rs.getString("RoleId"));
				}
				role.setRoleClassId(rs.getInt("ClassId"));
				role.setRoleName(rs.getString("RoleName"));
				role.setSystemMark(rs.getString("SystemMark"));
				role.setDescription(rs.getString("description"));
				// Keyed by getRoleID(). When one role id appears in several rows, a later row
				// replaces the earlier one, so each role keeps the ClassId read last.
				mapRole.put(role.getRoleID(), role);
			}
			return mapRole;
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			ConnectionManager.close(rs);
			ConnectionManager.close(stmt);
		}
		return mapRole;
	}
    /**
     *得到所有的角色分类
     * @return
     */
    @SuppressWarnings("unchecked")
	public TreeMap getAllRoleClass() {

        Statement stmt = null;
        ResultSet rs = null;
        // Keyed by hierarchy code, so iteration follows code order. A parent sorts before its
        // children because a child's code extends the parent's, e.g. 001 < 001002 < 002.
        TreeMap orgList = new TreeMap();
        String sql = "select * from roleclassdefine";
        RoleClass rc = null;
        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(sql);

            while (rs.next()) {
                rc = this.getRoleClassFromResultSet(rs);
                // On duplicate hierarchy codes, the first row read is kept.
                if (!orgList.containsKey(rc.getHierarchy()))
                    orgList.put(rc.getHierarchy(), rc);

            }
            return orgList;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return orgList;
    }

    /**
     * 根据ID得到角色分类
     * @param id
     * @return
     */
    public RoleClass getRoleClassByKey(int id) {
        Statement stmt = null;
        ResultSet rs = null;
        RoleClass rc = null;
        // The id is appended as an int. The result is null when no row matches or on error.
        String sql = new StringBuffer("select * from roleclassdefine where id=").append(id).toString();


        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(sql);

            if (rs.next()) {
                rc = this.getRoleClassFromResultSet(rs);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return rc;
    }

    /**
     * 增加角色分类
     * @param rc
     * @return
     */
    public int addRoleClass(RoleClass rc) {
        PreparedStatement ps = null;
        String hierarchy = null;
        // Returns 0 on success or when no code was derived, and -1 for null input or an exception.
        int stateCode = 0;
        try {
            if (rc != null) {
                // Next free child code under the parent. The insert runs only when a code came
                // back.
                hierarchy = this.getChildHierarchy(rc.getParentId());
                if (hierarchy != null) {
                    rc.setHierarchy(hierarchy);
                    // Parameters are bound as parentId, name, hierarchy, resId, so
                    // getAddRoleClassSql must use that order.
                    ps = this.conn.prepareStatement(getAddRoleClassSql());
                    ps.setInt(1, rc.getParentId());
                    ps.setString(2, StringTools.ifNull(rc.getName()));
                    ps.setString(3, StringTools.ifNull(rc.getHierarchy()));
                    ps.setString(4, StringTools.ifNull(rc.getResId()));
                    ps.execute();
                }
            } else
                stateCode = -1;
        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;

        } finally {
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 删除角色分类
     * @param id
     * @return
     */
    public int deleteRoleClass(String id) {

        int stateCode = 0;
        PreparedStatement smt = null;
        try {
            // Links are removed first through deleteRoleRoleClass. Only when it returns 1 are the
            // class rows deleted; otherwise nothing more happens here and 0 is returned.
            if (this.deleteRoleRoleClass(id) == 1) {

                // id may list several comma-separated ids, optionally single-quoted. For example,
                // "'4','9'" becomes placeholders ?,? bound to 4 and 9.
                String[] ids = splitIds(id);
                smt = this.conn.prepareStatement(new StringBuffer("delete from roleclassdefine where id in (").append(placeholders(ids.length)).append(")").
                            toString());
                bindIds(smt, 1, ids);
                smt.execute();
            }
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }

        return stateCode;

    }


    /**
     * 删除该角色分类与其角色的关联及这些角色的用户关联
     * @param roleClassId 角色分类ID
     * @return 成功 1
     */
    public int deleteRoleRoleClass(String roleClassId) {
        int stateCode = 0;
        // A null or empty id deletes nothing and returns 0, which also stops deleteRoleClass.
        if (roleClassId == null || roleClassId.equals("")) {

            return stateCode;
        }
        PreparedStatement smt = null;
        try {

            // Role ids linked to these classes are gathered as a comma list, and their user
            // assignments are deleted first. A class with no roles gives "", which deleteRoleUser
            // treats as success, so the link delete still runs.
            if (this.deleteRoleUser(this.searchRoleRoleClass(roleClassId),"") == 1) {
                String[] ids = splitIds(roleClassId);
                smt = this.conn.prepareStatement(new StringBuffer("delete from role_roleclassdefine where classId in(").append(placeholders(ids.length)).
                            append(")")
                            .toString());
                bindIds(smt, 1, ids);
                smt.execute();
                // Set to 1 only after both deletes succeed; an exception leaves 0.
                stateCode = 1;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }
        return stateCode;

    }

    /**
     * Expects columns id, parentid, name, hierarchy and resid. Read errors propagate to the
     * caller's catch.
     */
    protected RoleClass getRoleClassFromResultSet(ResultSet rs) throws
            Exception {
        RoleClass aRoleClass = new RoleClass();
        aRoleClass.setId(rs.getInt("id"));
        aRoleClass.setParentId(rs.getInt("parentid"));
        aRoleClass.setName(StringTools.ifNull(rs.getString("name")));
        aRoleClass.setHierarchy(StringTools.ifNull(rs.getString("hierarchy")));
        aRoleClass.setResId(StringTools.ifNull(rs.getString("resid")));

        return aRoleClass;
    }

    /**
     * 判断父节点是否改变，改变时返回新的层次编号，否则返回"0"
     * @param parentId
     * @param oldHierarchy
     * @return
     */
    private String isOldParent(int parentId, String oldHierarchy) {
        Statement stmt = null;
        ResultSet rs = null;
        String parentHierarchy = "";
        // "0" signals an unchanged parent. An error also yields "0", including an old code shorter
        // than three characters, where substring throws.
        String result = "0";
        String sql = new StringBuffer(
                "select hierarchy from RoleClassDefine where id=").append(
                parentId).toString();
        try {
            stmt = this.conn.createStatement();
            rs = stmt.executeQuery(sql);
            // Cutting the last three characters from the old code gives the old parent's code. If
            // that differs from the new parent's code, the class moved and a fresh child code
            // under the new parent is returned. For example, old 001002 under new parent 003
            // compares 001 with 003 and takes a new code under 003.
            if (rs.next()) {
                parentHierarchy = rs.getString(1);

                if (!(oldHierarchy.substring(0, oldHierarchy.length() - 3)
                        .equals(parentHierarchy)))
                    result = this.getChildHierarchy(parentId);
            } else if (oldHierarchy.length() > 3) {
                result = this.getChildHierarchy(0);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return result;
    }
    /**
     * 更新得到角色分类
     * @param len
     * @param oldHierarchy
     * @return
     */
    protected abstract String getUpdateRoleClassSql(String len, String oldHierarchy);

    /**
     * 更新角色分类
     * @param aRoleClass
     * @return
     */
    public int updateRoleClass(RoleClass aRoleClass) {
        String sql =
                "update RoleClassDefine set parentid=?,name=?,hierarchy=?,resid=? where id=?";
        PreparedStatement ps = null;
        Statement stmt = null;
        int stateCode = 0;
        // Captured before setHierarchy overwrites it, because both the dialect update and the
        // reorder need the old code.
        String oldHierarchy = aRoleClass.getHierarchy();
        try {
            String flag = this.isOldParent(aRoleClass.getParentId(), oldHierarchy);
            // Codes are rewritten only for a moved class. The dialect update gets the old code and
            // its length as text, e.g. "001002" and "6", and then orderOneRoleClass applies the
            // old-to-new change.
            if (!"0".equals(flag)) {
                aRoleClass.setHierarchy(flag);
                int len = oldHierarchy.length();
                String sqlo = this.getUpdateRoleClassSql(new StringBuffer().append(len)
                        .toString(), oldHierarchy);
                stmt = this.conn.createStatement();
                stmt.execute(sqlo);
                this.orderOneRoleClass(oldHierarchy, flag);

            }
            // The row update runs whether or not the parent changed, using the new code when one
            // was assigned.
            ps = this.conn.prepareStatement(sql);
            ps.setInt(1, aRoleClass.getParentId());
            ps.setString(2, aRoleClass.getName());
            ps.setString(3, StringTools.ifNull(aRoleClass.getHierarchy()));
            ps.setString(4, StringTools.ifNull(aRoleClass.getResId()));
            ps.setInt(5, aRoleClass.getId());
            ps.execute();

        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
        }
        return stateCode;
    }

    /**
     * 得到更新角色级别的SQL
     * @param resHierarchy 源级别ID
     * @param newHierarchy 目的级别ID
     * @return
     */
    protected abstract String getOrderOneRoleClass(String resHierarchy, String newHierarchy);

    /**
     * 级别修改
     * @param resHierarchy,newHierarchy
     *
     */
    protected void orderOneRoleClass(String resHierarchy, String newHierarchy) {
        // Errors are printed and not passed back, so updateRoleClass goes on with its own row
        // update.
        Statement stmt = null;
        String sql = this.getOrderOneRoleClass(resHierarchy, newHierarchy);
        try {
            stmt = this.conn.createStatement();
            stmt.execute(sql);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
        }
    }

    public PageObjectBean getRoleByAdmin(String roleClassId, int pageNum) {
        int curPageNum = pageNum;
        // Fixed page size of 12. Page 0 becomes page 1; other values, including negatives, pass
        // through unchanged.
        int curPageSize = 12;

        if (curPageNum == 0)
            curPageNum = 1;
        return this.getRoleByAdmin(roleClassId, curPageNum, curPageSize);
    }

    /**
     * 该角色分类下存在的角色
     *
     * @param roleClassId
     *            角色分类ID
     * @param pageNum
     *            页代码
     * @param pageSize
     *            页大小
     * @return 分页对象
     */
    public abstract PageObjectBean getRoleByAdmin(String roleClassId,
                                                  int pageNum, int pageSize);

    /**
     * 该角色存在的用户
     *
     * @param roleId
     *            角色编号
     * @param pageNum
     *            页代码
     */

    public PageObjectBean getRoleUsersByAdmin(Operator op, String roleId,
            int pageNum) {
        int curPageNum = pageNum;
        // Same paging defaults: size 12, with page 0 mapped to 1.
        int curPageSize = 12;
        if (curPageNum == 0) {
            curPageNum = 1;
        }
        return this.getRoleUsersByAdmin(op, roleId, curPageNum, curPageSize);
    }

    //得到层次节点名称
    protected String getOrganizeHierarchyName(String hierarchy) {
        // Walks from the code up to the root, cutting three characters each step and prepending
        // each Organization name found. For example, 001002 yields /nameOf001/nameOf002. Levels
        // with no matching row are skipped.
        String str = "";
        String strTemp = hierarchy;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select name from Organization where hierarchy=?";
        try {
            stmt = this.conn.prepareStatement(sql);

            // Stops once fewer than three characters remain, so a short leftover prefix is never
            // looked up.
            while ((strTemp != null) && (strTemp.length() >= 3)) {
                stmt.setString(1, strTemp);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (str.equals("")) {
                        str = new StringBuffer("/").append(rs.getString("name")).
                                toString();
                    } else {
                        str = new StringBuffer("/").append(rs.getString("name")).
                                append(str).toString();
                    }
                }
                strTemp = strTemp.substring(0, strTemp.length() - 3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return str;
    }

    /**
     * 该角色存在的用户
     *
     * @param roleId
     *            角色编号
     * @param pageNum
     *            页代码
     * @param pageSize
     *            页大小
     */

    public abstract PageObjectBean getRoleUsersByAdmin(Operator op,
            String roleId, int pageNum, int pageSize);

    //层次节点名称
    protected String getRoleClassName(String hierarchy) {
        // Same upward walk over roleclassdefine, but it loops until the code is empty.
        String str = "";
        String strTemp = hierarchy;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "select name from roleclassdefine where hierarchy=?";
        try {
            stmt = this.conn.prepareStatement(sql);
            // If the code's length is not a multiple of three, the cut eventually falls below zero
            // and substring throws. The catch prints it, and the names gathered so far are
            // returned.
            while ((strTemp != null) && (!"".equals(strTemp))) {
                stmt.setString(1, strTemp);
                rs = stmt.executeQuery();
                if (rs.next()) {
                    if (str.equals("")) {
                        str = new StringBuffer("/").append(rs.getString("name")).
                                toString();
                    } else {
                        str = new StringBuffer("/").append(rs.getString("name")).
                                append(str).toString();
                    }
                }
                strTemp = strTemp.substring(0, strTemp.length() - 3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return str;
    }

    /**
     * 得到指定角色分类的角色集合
     *
     * @param roleClassId
     *            角色分类ID
     * @return 指定角色分类的角色集合
     */
    public Role[] getOneRoleClassRole(String roleClassId) {
        // Returns null, not an empty array, when the class has no roles or on error.
        Role[] roles = null;
        Vector vec = new Vector();

        ResultSet rs = null;
        PreparedStatement stmt = null;
        String sql = "select b.* from role_roleclassdefine a,roledefine b where a.classid=? and a.roleid=b.roleid";

        try {
            stmt = this.conn.prepareStatement(sql);
            stmt.setString(1, roleClassId);
            rs = stmt.executeQuery();

            while (rs.next()) {
                vec.add(this.getRoleFromResultSet(rs));
            }

            if (vec.size() > 0) {
                roles = new Role[vec.size()];
                roles = (Role[]) vec.toArray(roles);
            }
            return roles;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }

        return roles;
    }

    /**
     * 查找指定角色分类下所有角色的ID
     *
     * @param roleClassId
     *            角色分类ID
     * @return 角色ID 串，逗号分隔
     */
    private String searchRoleRoleClass(String roleClassId) {

        // Builds a comma list of integer role ids; for example, rows 5 and 8 give "5,8", which
        // deleteRoleUser splits again. An empty string means none were found.
        String roleId = "";
        String[] ids = splitIds(roleClassId);
        String sql = new StringBuffer(
                "select roleid from Role_RoleClassDefine where classid in(").append(placeholders(ids.length)).
                     append(")").toString();

        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            stmt = this.conn.prepareStatement(sql);
            bindIds(stmt, 1, ids);
            rs = stmt.executeQuery();
            while (rs.next()) {
                if (roleId.equals("")) {
                    roleId = new StringBuffer().append(rs.getInt("roleid")).
                             toString();
                } else {
                    roleId = new StringBuffer(String.valueOf(roleId)).append(",").
                             append(
                                     rs.getInt("roleid")).
                             toString();
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // These closes sit after the try/catch but still run after any Exception, since the catch
        // does not rethrow.
        ConnectionManager.close(rs);
        ConnectionManager.close(stmt);
        return roleId;
    }

    /**
     * 得到增加角色的SQL
     *
     * @return SQL
     */
    protected abstract String getAddRoleSql();

    /**
     * 得到增加角色时所需要的角色的ID
     *
     * @return SQL
     */
    protected abstract String getRoleIdSql();


    /**
     * 由角色对象　增加角色到角色表中。
     *
     * @param aRole
     *            角色对象
     * @return 成功　0 失败 -1
     */
    public int addRole(Role aRole) {
        PreparedStatement ps = null;
        Statement stmt = null;
        ResultSet rs = null;
        String hierarchy = null;
        int stateCode = 0;
        // 角色ID
        int roleId = 0;
        String sql = null;

        try {
            if (aRole != null) {
                stmt = this.conn.createStatement();

                // The id is read before the insert, and the link row uses it, so getRoleIdSql must
                // yield the id that the following insert receives.
                rs = stmt.executeQuery(this.getRoleIdSql());

                if (rs.next()) {
                    roleId = rs.getInt(1);
                }

                ps = this.conn.prepareStatement(this.getAddRoleSql());

                // Bound as RoleName, SystemMark, Description, so getAddRoleSql must use that
                // order.
                ps.setString(1, aRole.getRoleName());
                ps.setString(2, aRole.getSystemMark());
                ps.setString(3, StringTools.ifNull(aRole.getDescription()));
                ps.execute();
                // The link is inserted with the same Statement, with classid and roleid written as
                // quoted literals.
                sql = new StringBuffer(
                        "insert into Role_RoleClassDefine(classid,roleid) values('").
                      append(aRole.getRoleClassId()).append("','").append(
                        roleId).append(
                        "')").toString();
                stmt.execute(sql);
            } else {
                stateCode = -1;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            stateCode = -1;

        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    /**
     * 由角色对象更新角色表。
     *
     * @param aRole
     *            角色对象
     * @param oldClassId
     *            原角色分类ID
     * @return 成功
     */
    public int updateRole(Role aRole, String oldClassId) {
        // Three steps in order: update the role row, drop its link to oldClassId, then insert a
        // link to the current class id. When both class ids are equal, the net effect leaves one
        // link.
        String sql = "update RoleDefine set rolename=?,systemmark=?,description=? where roleid=?";

        String delRCSql = "delete from Role_RoleClassDefine where classid=? and roleid=?";

        // aRole is read here, outside the try, so it must be non-null.
        String insertSql = new StringBuffer(
                "insert into Role_RoleClassDefine(classid,roleid) values('").
                           append(aRole.getRoleClassId()).append("','").append(
                        aRole.getRoleId()).append("')").toString();
        PreparedStatement ps = null;
        PreparedStatement delPs = null;
        Statement stmt = null;
        int stateCode = 0;

        try {
            ps = this.conn.prepareStatement(sql);
            ps.setString(1, aRole.getRoleName());
            ps.setString(2, aRole.getSystemMark());
            ps.setString(3, StringTools.ifNull(aRole.getDescription()));
            ps.setInt(4, aRole.getRoleId());
            ps.execute();
            delPs = this.conn.prepareStatement(delRCSql);
            delPs.setString(1, oldClassId);
            delPs.setInt(2, aRole.getRoleId());
            delPs.execute();
            stmt = this.conn.createStatement();
            stmt.execute(insertSql);

        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(delPs);
            ConnectionManager.close(ps);
        }

        return stateCode;
    }

    /**
     * 是否为系统角色分类
     *
     * @param classId
     *            角色分类ID
     * @return true 是
     */
    public boolean isSystemRoleClass(String classId) {
        // True only when the id matches a row whose name is exactly the fixed system class name,
        // so renaming that class changes the result.
        String sql = new StringBuffer("select * from RoleClassDefine where id=? and name='").
                     append("系统角色分类").append("'").toString();
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean bo = false;

        try {
            stmt = this.conn.prepareStatement(sql);
            stmt.setString(1, classId);
            rs = stmt.executeQuery();

            if (rs.next())
                bo = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(stmt);
            ConnectionManager.close(rs);
        }
        return bo;
    }

    /**
     * 由角色id和角色分类id删除角色表中的记录。
     *
     * @param roleId
     *            角色id
     * @param classId
     *            角色分类id
     * @return 成功
     */
    public int deleteRole(String roleId, String classId) {
        int stateCode = 0;
        if (roleId == null || roleId.equals("")) {
            return stateCode;
        }

        PreparedStatement smt = null;
        try {
            // User assignments go first. Only when deleteRoleUser returns 1 are the role rows and
            // their links for classId removed.
            if (this.deleteRoleUser(roleId, "") == 1) {
                String[] ids = splitIds(roleId);
                // One placeholder list serves both deletes. In the second, classId takes parameter
                // 1, so the role ids bind from 2.
                String marks = placeholders(ids.length);
                smt = this.conn.prepareStatement(new StringBuffer("delete from RoleDefine where roleId in(").append(marks).append(")").toString());
                bindIds(smt, 1, ids);
                smt.execute();
                // The first statement is closed before smt is reassigned, leaving only the second
                // for finally.
                ConnectionManager.close(smt);
                smt = this.conn.prepareStatement(new StringBuffer("delete from role_roleclassdefine where classid=?").append(
                        " and roleid in(").append(marks).append(")").toString());
                smt.setString(1, classId);
                bindIds(smt, 2, ids);
                smt.execute();
                stateCode = 1;
            }
        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(smt);
        }

        return stateCode;

    }

    /**
     * 得到一个角色对象
     *
     * @param roleId
     *            角色编号
     * @return 一个角色对象
     */
    public Role getRole(String roleId) {
        Role role = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        // roleId is bound as a string. The result is null when no row matches or on error.
        String sql = "select * from roledefine where roleid=?";
        try {
            stmt = this.conn.prepareStatement(sql);
            stmt.setString(1, roleId);
            rs = stmt.executeQuery();

            if (rs.next()) {
                role = this.getRoleFromResultSet(rs);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            ConnectionManager.close(rs);
            ConnectionManager.close(stmt);
        }
        return role;
    }

    /**
     * 由ResultSet对象映射生成角色对象
     *
     * @param rs
     *            ResultSet对象
     * @return 角色对象
     * @throws Exception
     */
    protected Role getRoleFromResultSet(ResultSet rs) throws Exception {
        // Reads roleid as an int and does not set a class id.
        Role aRole = new Role();
        aRole.setRoleId(rs.getInt("roleid"));
        aRole.setRoleName(StringTools.ifNull(rs.getString("rolename")));
        aRole.setSystemMark(StringTools.ifNull(rs.getString("systemmark")));
        aRole.setDescription(StringTools.ifNull(rs.getString("description")));
        return aRole;
    }

    /**
     * 由角色Id、登陆Id删除用户角色表的记录。
     *
     * @param roleId
     *            角色Id
     * @param loginId
     *            登陆Id
     * @return 成功
     */
    public int deleteRoleUser(String roleId, String loginId) {

        int stateCode = 0;
        // An empty roleId returns 1 as a no-op success, which the delete cascades rely on when a
        // class has no roles.
        if (roleId == null || roleId.equals("")) {
            return 1;
        }
        PreparedStatement smt = null;
        try {

            // With login ids, only those users are removed from one role, and roleId is bound
            // whole rather than split. Without them, roleId may be a list, and all users of those
            // roles are removed.
            if (loginId != null && !"".equals(loginId)) {
                String[] loginIds = splitIds(loginId);
                smt = this.conn.prepareStatement(new StringBuffer("delete from userroledefine where roleId=?").
                            append(" and LoginId in(")
                            .append(placeholders(loginIds.length)).append(")").toString());
                smt.setString(1, roleId);
                bindIds(smt, 2, loginIds);
            } else {
                String[] roleIds = splitIds(roleId);
                smt = this.conn.prepareStatement(new StringBuffer("delete from userroledefine where roleId in(").append(placeholders(roleIds.length)).append(")").
                            toString());
                bindIds(smt, 1, roleIds);
            }
            smt.execute();
            // Reaching here means the delete ran; any exception leaves 0.
            stateCode = 1;
        }

        catch (Exception ex) {
            ex.printStackTrace();

        } finally {
            ConnectionManager.close(smt);

        }
        return stateCode;

    }

    /**
     * 由角色Id、登陆Id生成用户角色表的记录。
     *
     * @param roleId
     *            角色Id
     * @param loginId
     *            登陆Id，多个用逗号分隔
     * @return 成功 0 失败 -1
     */
    public int addUserRole(String roleId, String loginId) {
        PreparedStatement stmt = null;
        String hierarchy = null;
        String sql = "insert into UserRoleDefine (roleid,loginid,SystemMark) values(?,?,'')";
        int stateCode = 0;
        try {
            // Input made only of commas splits to an empty array and returns 0 untouched. An empty
            // string splits to one empty id, which is inserted. A null loginId throws, which is
            // caught and returns -1.
            String[] loginIds = loginId.split(",");
            if (loginIds != null && loginIds.length > 0) {
                stmt = this.conn.prepareStatement(sql);
                for (int i = 0; i < loginIds.length; i++) {
                    stmt.setString(1, roleId);
                    // Ids are not trimmed, unlike in splitIds, so "a, b" inserts " b".
                    stmt.setString(2, loginIds[i]);

                    // All rows are sent together by the single executeBatch below.
                    stmt.addBatch();
                }
                stmt.executeBatch();

            } else {
                return stateCode;
            }

        } catch (Exception ex) {
            stateCode = -1;
            ex.printStackTrace();

        } finally {
            ConnectionManager.close(stmt);
        }
        return stateCode;
    }

    /**
     * Trims each entry and strips one pair of enclosing single quotes; for example, " '12' ,7"
     * becomes ["12","7"]. A lone "'" stays, since stripping needs two characters. Trailing empty
     * entries are dropped by split, and a null input throws.
     */
    private static String[] splitIds(String ids) {
        String[] arr = ids.split(",");
        for (int i = 0; i < arr.length; i++) {
            String s = arr[i].trim();
            if (s.length() >= 2 && s.startsWith("'") && s.endsWith("'"))
                s = s.substring(1, s.length() - 1);
            arr[i] = s;
        }
        return arr;
    }

    /**
     * For example, count 3 gives "?,?,?" and count 0 gives an empty string.
     */
    private static String placeholders(int count) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < count; i++) {
            if (i > 0)
                buf.append(',');
            buf.append('?');
        }
        return buf.toString();
    }

    /**
     * Binds every id as a string at consecutive 1-based indexes from start.
     */
    private static void bindIds(PreparedStatement ps, int start, String[] ids) throws SQLException {
        for (int i = 0; i < ids.length; i++) {
            ps.setString(start + i, ids[i]);
        }
    }

    /**
     * Builds an extra condition limiting rows to hierarchy codes under the operator's administered
     * prefixes, for appending after an existing WHERE.
     */
    protected String getRangeSql(Operator op, String tableAlias) {
        StringBuffer rangeSql = null;
        // Returns null for an operator without an admin range, or for a non-super-admin without a
        // code list. A super admin with a range also ends with null, meaning no restriction.
        if (!op.isHaveAdminRange()
                || (!op.isSuperAdminUser() && op.getAdminHierarchy() == null))
            return null;

        if (!op.isSuperAdminUser()) {
            rangeSql = new StringBuffer();
            String[] arrTemp = op.getAdminHierarchy();

            for (int i = 0; i < arrTemp.length; i++) {
                if (rangeSql.length() > 0) {
                    rangeSql.append(" or ");
                }

                // Each code becomes a prefix test. For example, codes 001 and 002005 with alias a
                // give " and( left(a.hierarchy,3)='001' or  left(a.hierarchy,6)='002005')".
                rangeSql.append(
                                new StringBuffer(" left(")
                                        .append(tableAlias)
                                        .append(".hierarchy,")
                                        .append(arrTemp[i].length())
                                        .append(")='")
                                        .append(arrTemp[i])
                                        .append("'")
                                        .toString());
            }

            // An empty code array adds nothing and returns null.
            if (rangeSql.length() <= 0)
                return null;

            // A single code gets a plain leading and. Several are wrapped in parentheses so the or
            // stays grouped apart from the caller's other conditions.
            if (arrTemp.length == 1)
                rangeSql.insert(0, " and");
            else
                rangeSql.insert(0, " and(").append(")");
        }

        return rangeSql == null ? null : rangeSql.toString();
    }

}
