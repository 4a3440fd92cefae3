package net.zalrovia.rights;

import static net.sylaria.core.WebTestSupport.sql;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import net.sylaria.common.ConnectionManager;
import net.sylaria.core.WebTestSupport.Client;

import org.junit.Test;

/** Organisations, users, roles, resources and rights from the admin console, over HTTP. */
public class RightsAdminWebTest {

	/**
	 * This is the action of the logon form. A response that still contains it means the logon was
	 * refused and the form was shown again.
	 */
	private static final String FORM = "action=\"/sysadmin/SystemLogon.pfm\"";
	/**
	 * This is a per-run name suffix: nanoTime mod 1e9 written in base 36 fits in six characters
	 * (123456789 gives "21i3v9"). It keeps the lookups by name down to one row across runs. A
	 * negative nanoTime gives a leading '-'.
	 */
	private final String s = Long.toString(System.nanoTime() % 1000000000L, 36);

	private static String call(Client c, String action, String... params) throws Exception {
		return c.call("/sysadmin/" + action, params.length == 0 ? null : params);
	}

	private static Client logon(String user, String pwd) throws Exception {
		Client c = new Client();
		// The returned client carries the logged-on session only if the logon form did not come
		// back.
		assertFalse(call(c, "SystemLogon.pfm", "userid", user, "pwd", pwd).contains(FORM));
		return c;
	}

	private static String org(Client c, String parent, String name) throws Exception {
		call(c, "AddOrganize.pfm", "parentId", parent, "name", name);
		// The action does not return the new id, so it is read back by the unique name.
		return sql("select OrganizeId from organization where Name='" + name + "'");
	}

	private static String orgCode(String id) throws Exception {
		// Returns null once the row is gone, which the tests use to assert a deletion.
		return sql("select Hierarchy from organization where OrganizeId=" + id);
	}

	private static String roleClass(Client c, String parent, String name) throws Exception {
		call(c, "AddRoleClass.pfm", "parentId", parent, "name", name);
		return sql("select Id from roleclassdefine where Name='" + name + "'");
	}

	private static String role(Client c, String classId, String name) throws Exception {
		call(c, "AddNewRole.pfm", "roleClassId", classId, "roleName", name, "description", "d");
		return sql("select RoleId from roledefine where RoleName='" + name + "'");
	}

	private static String resource(Client c, String parent, String name) throws Exception {
		call(c, "AddResource.pfm", "accessMethod", "0", "isApp", "0", "parentId", parent, "name", name, "url", name
				+ ".pfm", "SystemMark", "1");
		return sql("select Id from resourcedefine where Name='" + name + "'");
	}

	private static String resCode(String id) throws Exception {
		return sql("select Hierarchy from resourcedefine where Id=" + id);
	}

	/** An administrator of the organisation with the given admin right bits, password "pw". */
	private static void adminUser(Client c, String login, String orgId, int bits) throws Exception {
		// adminBit is the admin right bits as a decimal int. adminRange is the user's own
		// organisation.
		assertTrue(call(c, "AddNewUser.pfm", "userName", "n" + login, "loginId", login, "passWord", "pw", "sex", "1",
				"userTypeValue", "1", "orgId", orgId, "adminBit", String.valueOf(bits), "adminRange", orgId)
				.contains("成功添加用户"));
	}

	@Test
	public void organisationTreeAddRenameSortDelete() throws Exception {
		Client c = new Client().logonAdmin();
		String a = org(c, "0", "oA" + s), b = org(c, a, "oB" + s), d = org(c, a, "oC" + s);
		// Top-level codes are three characters. Each child appends a three-digit sequence in
		// creation order: a "xyz" gives b "xyz001" and d "xyz002".
		String code = orgCode(a);
		assertEquals(3, code.length());
		assertEquals(code + "001", orgCode(b));
		assertEquals(code + "002", orgCode(d));
		assertTrue(call(c, "GetModOrganize.pfm", "id", d).contains("oC" + s));
		// The parent and hierarchy are unchanged, so only the name changes.
		call(c, "ModifyOrganize.pfm", "parentId", a, "organizeId", d, "hierarchy", code + "002", "name", "oD" + s);
		assertTrue(call(c, "GetSortOrganize.pfm", "id", a).contains("oB" + s));
		// The children's codes are given in the new order. Listing d's code first gives d 001 and
		// b 002.
		call(c, "SortOrganize.pfm", "hierarchy", code + "002," + code + "001", "parentId", a);
		assertEquals(code + "001", orgCode(d));
		assertEquals(code + "002", orgCode(b));
		// A regex is used because the page spans lines ((?s)) and the link holds a literal '?'.
		assertTrue(call(c, "ManageOrganize.pfm").matches("(?s).*&nbsp;oD" + s + "</td><td><a href=\"GetModOrganize.pfm\\?id=" + d + "\".*"));
		call(c, "DelOrganize.pfm", "id", b);
		assertNull(orgCode(b));
		call(c, "DelOrganize.pfm", "id", d);
		call(c, "DelOrganize.pfm", "id", a);
	}

	@Test
	public void movingAnOrganisationRecodesItsSubtree() throws Exception {
		Client c = new Client().logonAdmin();
		String a = org(c, "0", "mA" + s), b = org(c, a, "mB" + s), e = org(c, b, "mE" + s), z = org(c, "0", "mZ" + s);
		// Moving b under z with its old code recodes the whole subtree: b becomes z's code plus
		// 001, and its child e becomes b's new code plus 001.
		call(c, "ModifyOrganize.pfm", "parentId", z, "organizeId", b, "hierarchy", orgCode(b), "name", "mB" + s);
		assertEquals(z, sql("select ParentId from organization where OrganizeId=" + b));
		assertEquals(orgCode(z) + "001", orgCode(b));
		assertEquals(orgCode(b) + "001", orgCode(e));
		// Children are deleted before their parents.
		String[] ids = { e, b, a, z };
		for (int i = 0; i < ids.length; i++)
			call(c, "DelOrganize.pfm", "id", ids[i]);
	}

	@Test
	public void usersAddFindResetLogOnDelete() throws Exception {
		Client c = new Client().logonAdmin();
		String o = org(c, "0", "uo" + s), login = "u5" + s;
		adminUser(c, login, o, 2);
		String id = sql("select UserId from systemuser where LoginId='" + login + "'");
		assertTrue(call(c, "SearchUser.pfm", "loginId", login, "orgId", "").contains("n" + login));
		assertTrue(call(c, "ShowUserInfo.pfm", "id", id).contains("/uo" + s));
		// Logon with the password set at creation is checked before it is cleared.
		logon(login, "pw");
		assertTrue(call(c, "EmptyPassword.pfm", "id", id).contains("成功清空该用户密码"));
		// After EmptyPassword the user logs on with "000000".
		logon(login, "000000");
		// DeleteUser takes the login id, not the UserId, in its "id" parameter.
		assertTrue(call(c, "DeleteUser.pfm", "id", login).contains("成功删除用户"));
		assertNull(sql("select UserId from systemuser where LoginId='" + login + "'"));
		call(c, "DelOrganize.pfm", "id", o);
		// an empty login id: the code keeps it like any other, so a second one is a duplicate
		call(c, "AddNewUser.pfm", "userName", "e", "loginId", "", "sex", "1", "userTypeValue", "0", "orgId", "0");
		assertTrue(call(c, "AddNewUser.pfm", "userName", "e", "loginId", "", "sex", "1", "userTypeValue", "0", "orgId",
				"0").contains("已经存在相同的登录帐号&#39;&#39;"));
		// An empty id is refused as invalid. The id made of two quotes below is what removes the
		// empty-login row, as the count check proves.
		assertTrue(call(c, "DeleteUser.pfm", "id", "").contains("非法的用户ID"));
		call(c, "DeleteUser.pfm", "id", "''");
		assertEquals("0", sql("select count(*) from systemuser where LoginId=''"));
	}

	@Test
	public void roleClassesAddModifyDelete() throws Exception {
		Client c = new Client().logonAdmin();
		String a = roleClass(c, "0", "rA" + s), b = roleClass(c, a, "rB" + s), z = roleClass(c, "0", "rZ" + s);
		String codeA = sql("select Hierarchy from roleclassdefine where Id=" + a);
		assertEquals(codeA + "001", sql("select Hierarchy from roleclassdefine where Id=" + b));
		assertTrue(call(c, "GetModRoleClass.pfm", "id", b).contains("rB" + s));
		// Giving z as the parent recodes b under z, even though the old code is still passed.
		call(c, "ModifyRoleClass.pfm", "id", b, "parentId", z, "name", "rC" + s, "hierarchy", codeA + "001");
		String codeZ = sql("select Hierarchy from roleclassdefine where Id=" + z);
		assertEquals(codeZ + "001", sql("select Hierarchy from roleclassdefine where Id=" + b));
		// The number of &nbsp; is each page's depth indent for b, which sits under z. A change to
		// the indentation breaks these matches.
		assertTrue(call(c, "ManageRoleClass.pfm").contains("&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;rC" + s
				+ "</td><td><a href=\"GetModRoleClass.pfm?id=" + b + "\""));
		assertTrue(call(c, "ManageRole.pfm").contains("&nbsp;&nbsp;&nbsp;&nbsp;rC" + s
				+ "</td><td><a href=\"ListRole.pfm?roleClassId=" + b + "\""));
		// Only a is deleted here; b moved away earlier, so a has no children.
		call(c, "DelRoleClass.pfm", "id", a);
		assertNull(sql("select Id from roleclassdefine where Id=" + a));
		call(c, "DelRoleClass.pfm", "id", b);
		call(c, "DelRoleClass.pfm", "id", z);
	}

	@Test
	public void rolesAddModifySeeDelete() throws Exception {
		Client c = new Client().logonAdmin();
		String k1 = roleClass(c, "0", "k1" + s), k2 = roleClass(c, "0", "k2" + s), r = role(c, k1, "ro" + s);
		assertTrue(call(c, "RoleManager.pfm").contains("k1" + s));
		assertTrue(call(c, "GetModRole.pfm", "roleClassId", k1, "roleId", r).contains("ro" + s));
		// oldRoleClassId is needed to move the role's class link in role_roleclassdefine from k1
		// to k2.
		assertTrue(call(c, "ModifyRole.pfm", "roleClassId", k2, "roleId", r, "oldRoleClassId", k1, "roleName",
				"rp" + s, "description", "d2").contains("修改角色成功"));
		assertEquals(k2, sql("select ClassId from role_roleclassdefine where RoleId=" + r));
		assertTrue(call(c, "SeeRole.pfm", "roleClassId", k2, "roleId", r).contains("rp" + s));
		// The role data comes HTML-escaped, so quotes appear as &#39; and &quot;.
		assertTrue(call(c, "GetRoleData.pfm").contains("&#39;" + r + "&#39;,&quot;" + k2 + "&quot;,&quot;rp" + s));
		assertTrue(call(c, "DeleteRole.pfm", "roleClassId", k2, "roleId", r).contains("删除角色成功"));
		assertNull(sql("select RoleId from roledefine where RoleId=" + r));
		call(c, "DelRoleClass.pfm", "id", k1);
		call(c, "DelRoleClass.pfm", "id", k2);
	}

	@Test
	public void roleMembersAddListDelete() throws Exception {
		Client c = new Client().logonAdmin();
		String o = org(c, "0", "mo" + s), k = roleClass(c, "0", "mk" + s), r = role(c, k, "mr" + s), login = "m5" + s;
		adminUser(c, login, o, 0);
		assertTrue(call(c, "RoleUserManager.pfm").contains("<td>mr" + s + "</td>"));
		assertTrue(call(c, "ShowAddRoleUser.pfm", "roleId", r).contains("mo" + s));
		assertTrue(call(c, "GetOrgUser.pfm", "organizeId", o, "roleId", r).contains(login));
		assertTrue(call(c, "AddRoleUser.pfm", "roleId", r, "loginId", login).contains("新增角色成员成功"));
		// Once the user is a member, the organisation's user list for the role no longer offers
		// them.
		assertFalse(call(c, "GetOrgUser.pfm", "organizeId", o, "roleId", r).contains(login));
		assertTrue(call(c, "ListRoleUser.pfm", "roleId", r, "roleName", "mr" + s, "pageNumber", "1").contains(login));
		call(c, "DeleteRoleUser.pfm", "roleId", r, "loginId", login, "roleName", "mr" + s);
		assertNull(sql("select RoleId from userroledefine where LoginId='" + login + "'"));
		// The user goes before its organisation, because an organisation that still has users
		// cannot be deleted (see the last test). Roles go before their class.
		call(c, "DeleteUser.pfm", "id", login);
		call(c, "DelOrganize.pfm", "id", o);
		call(c, "DeleteRole.pfm", "roleClassId", k, "roleId", r);
		call(c, "DelRoleClass.pfm", "id", k);
	}

	@Test
	public void resourcesAddModifySortDelete() throws Exception {
		Client c = new Client().logonAdmin();
		String p = resource(c, "0", "eP" + s), a = resource(c, p, "eA" + s), b = resource(c, p, "eB" + s);
		String code = resCode(p);
		assertTrue(call(c, "GetAddResource.pfm").contains("eB" + s));
		assertEquals(code + "001", resCode(a));
		assertEquals(code + "002", resCode(b));
		assertTrue(call(c, "GetModifyResource.pfm", "id", b).contains("eB" + s));
		// The edit changes the access method and the URL while keeping the same parent and
		// hierarchy.
		call(c, "ModifyResource.pfm", "id", b, "accessMethod", "1", "isApp", "0", "parentId", p, "name", "eC" + s,
				"hierarchy", code + "002", "url", "c.pfm", "systemMark", "1");
		assertEquals("c.pfm", sql("select Url from resourcedefine where Id=" + b));
		assertTrue(call(c, "GetSortResource.pfm", "id", p).contains("eC" + s));
		call(c, "SortResource.pfm", "hierarchy", code + "002," + code + "001", "parentId", p);
		assertEquals(code + "001", resCode(b));
		assertEquals(code + "002", resCode(a));
		assertTrue(call(c, "ResourceManager.pfm").matches("(?s).*&nbsp;eC" + s + "</td><td><a href=\"GetModifyResource.pfm\\?id=" + b + "\".*"));
		call(c, "DelResource.pfm", "id", a);
		assertNull(resCode(a));
		call(c, "DelResource.pfm", "id", b);
		call(c, "DelResource.pfm", "id", p);
	}

	@Test
	public void resourceRightTypesTakeTheNextBit() throws Exception {
		Client c = new Client().logonAdmin();
		String r = resource(c, "0", "tR" + s);
		assertTrue(call(c, "ResourceRightTypeManage.pfm").contains("tR" + s));
		assertTrue(call(c, "GetAddResourceRightType.pfm", "resId", r).contains("tR" + s));
		// A new resource already has right types. Each added type takes double the highest bit: if
		// max is 4, tA gets 8 and tB gets 16.
		String max = sql("select max(RightBit) from resrighttypedefine where ResourceId=" + r);
		call(c, "AddResourceRightType.pfm", "resId", r, "rightName", "tA" + s, "rightClass", "1");
		call(c, "AddResourceRightType.pfm", "resId", r, "rightName", "tB" + s, "rightClass", "1");
		String seq = sql("select SequenceId from resrighttypedefine where RightName='tA" + s + "'");
		assertEquals(String.valueOf(Integer.parseInt(max) * 2), sql("select RightBit from resrighttypedefine where SequenceId=" + seq + " and ResourceId=" + r));
		assertEquals(String.valueOf(Integer.parseInt(max) * 4), sql("select RightBit from resrighttypedefine where RightName='tB" + s + "'"));
		assertTrue(call(c, "ListRightType.pfm", "resId", r).contains("tB" + s));
		assertTrue(call(c, "GetModifyResourceRightType.pfm", "resId", r, "sequenceId", seq).contains("tA" + s));
		call(c, "ModifyResourceRightType.pfm", "resId", r, "sequenceId", seq, "rightName", "tC" + s, "rightClass", "2");
		assertEquals("2", sql("select RightClass from resrighttypedefine where RightName='tC" + s + "'"));
		call(c, "DelResourceRightType.pfm", "resId", r, "sequenceId", seq);
		assertNull(sql("select RightBit from resrighttypedefine where RightName='tC" + s + "'"));
		call(c, "DelResource.pfm", "id", r);
	}

	@Test
	public void grantResourceRightsToOrganisationUserAndRole() throws Exception {
		Client c = new Client().logonAdmin();
		String r = resource(c, "0", "gR" + s), o = org(c, "0", "gO" + s), login = "g5" + s;
		String k = roleClass(c, "0", "gK" + s), role = role(c, k, "gr" + s);
		adminUser(c, login, o, 0);
		assertTrue(call(c, "GrantResourceRight.pfm").contains("gR" + s));
		assertTrue(call(c, "GrantResRightByResource.pfm", "resId", r).contains("name=\"rightBit\""));
		assertTrue(call(c, "ShowAddResRightByResource.pfm", "resId", r).contains("gO" + s));
		String offered = call(c, "ListUnGrantedEntityByOrg.pfm", "resId", r, "orgId", o, "rightBit", "1");
		// Rights lines read resource, a fixed second field, entity id, entity type (1 user, 2
		// role, 3 organisation), right bits and a trailing 0.
		assertTrue(offered.contains(login) && offered.contains(r + ",smartcms," + role + ",2,1,0"));
		// adminRightDefine always carries the [add], [update] and [delete] headers with CRLF line
		// ends, even when a section is empty.
		String add = "[add]\r\n" + r + ",smartcms," + o + ",3,1,0\r\n" + r + ",smartcms," + login + ",1,3,0\r\n" + r
				+ ",smartcms," + role + ",2,1,0\r\n[update]\r\n[delete]\r\n";
		assertTrue(call(c, "setEntityResourceRights.pfm", "resId", r, "state", "0", "action", "1", "adminRightDefine",
				add).contains("成功添加实体资源权限"));
		String granted = call(c, "ListGrantedEntityByOrg.pfm", "resId", r, "orgId", o);
		assertTrue(granted.contains("gO" + s + "</td><td>" + o + "</td>"));
		assertTrue(granted.contains("n" + login + "</td><td>" + login + "</td>"));
		assertFalse(call(c, "ListUnGrantedEntityByOrg.pfm", "resId", r, "orgId", o).contains(login));
		assertTrue(call(c, "ListGrantedOrgByResource.pfm", "resId", r).contains("ListGrantedEntityByOrg.pfm?resId=" + r + "&amp;orgId=" + o + "\""));
		assertTrue(call(c, "GetGrantResourceRightsDefine.pfm", "resId", r).contains("<tr><td>" + role + "</td><td>角色</td>"));
		// With action 2, the user's bits change from 3 to 2 and the role's row is deleted.
		call(c, "setEntityResourceRights.pfm", "resId", r, "state", "0", "action", "2", "adminRightDefine",
				"[add]\r\n[update]\r\n" + r + ",smartcms," + login + ",1,2,0\r\n[delete]\r\n" + r + ",smartcms," + role
						+ ",2,0,0\r\n");
		assertEquals("2", sql("select RightBit from resourcerightdefine where EntityIdentifier='" + login + "'"));
		assertNull(sql("select RightBit from resourcerightdefine where ResourceId=" + r + " and EntityType=2"));
		call(c, "DeleteUser.pfm", "id", login);
		call(c, "DelOrganize.pfm", "id", o);
		call(c, "DelResource.pfm", "id", r);
		call(c, "DeleteRole.pfm", "roleClassId", k, "roleId", role);
		call(c, "DelRoleClass.pfm", "id", k);
	}

	@Test
	public void delegatedAdministratorMaintainsTheRoleMembers() throws Exception {
		Client c = new Client().logonAdmin();
		String o = org(c, "0", "dO" + s), k = roleClass(c, "0", "dK" + s), r = role(c, k, "dr" + s), login = "d5" + s;
		adminUser(c, login, o, 16);
		assertTrue(call(c, "GrantRoleMaintMain.pfm").contains("dr" + s));
		assertTrue(call(c, "ListUnGrantedAdminUser.pfm", "roleId", r).contains(login));
		assertTrue(call(c, "SetRoleMaintenanceRights.pfm", "roleId", r, "state", "0", "action", "1", "adminRightDefine",
				"[add]\r\n" + r + ",smartcms," + login + ",1,2,0\r\n[update]\r\n[delete]\r\n").contains("成功添加角色成员维护权限"));
		assertTrue(call(c, "ListGrantedAdminUser.pfm", "roleId", r).contains(login));
		assertTrue(call(c, "ListRoleMaintenance.pfm", "roleId", r).contains("dr" + s));
		assertTrue(call(c, "GetRoleMaintenanceRightByXML.pfm", "roleId", r).contains(login));
		// The delegated administrator's own RoleUserManager tree links to the role's members, a
		// page that the bit-2 administrator below is refused.
		String tree = call(logon(login, "pw"), "RoleUserManager.pfm");
		assertTrue(tree.contains("ListRoleUser.pfm?roleId=" + r + "&amp;roleName=dr" + s));
		call(c, "DeleteUser.pfm", "id", login);
		call(c, "DelOrganize.pfm", "id", o);
		call(c, "DeleteRole.pfm", "roleClassId", k, "roleId", r);
		call(c, "DelRoleClass.pfm", "id", k);
		// Deleting the user and role also removes the maintenance right rows.
		assertNull(sql("select RoleId from rolemaintrightdefine where EntityIdentifier='" + login + "'"));
	}

	@Test
	public void administratorsWithoutTheRightBitOrSuperUserAreRefused() throws Exception {
		Client c = new Client().logonAdmin();
		String o = org(c, "0", "fO" + s), login = "f5" + s;
		adminUser(c, login, o, 2);
		Client f = logon(login, "pw");
		// An administrator with bit 2 can list and add users in its organisation. The pages in the
		// list below are refused, and the "id" parameter is ignored by those that take none.
		assertTrue(call(f, "ListUser.pfm", "orgId", o).contains("用户列表"));
		String[] refused = { "ManageOrganize.pfm", "GetAddOrganize.pfm", "DelOrganize.pfm", "RoleUserManager.pfm",
				"GrantResourceRight.pfm", "GrantRoleMaintMain.pfm", "ManageRoleClass.pfm", "RoleManager.pfm",
				"ResourceManager.pfm" };
		for (int i = 0; i < refused.length; i++)
			assertTrue(refused[i], call(f, refused[i], "id", o).contains("当前用户没有此操作权限"));
		assertTrue(call(f, "AddNewUser.pfm", "userName", "x", "loginId", "x" + login, "sex", "1",
				"userTypeValue", "0", "orgId", o).contains("成功添加用户"));
		// An organisation that still holds users cannot be deleted.
		assertTrue(call(c, "DelOrganize.pfm", "id", o).contains("该组织下面有用户存在，请先删除用户"));
		call(c, "AddRoleClass.pfm", "parentId", "0", "name", "系统角色分类");
		// A role class with this name is treated as a system class and cannot be removed through
		// the console. max(Id) picks the one just added, and it is then removed over JDBC.
		String sys = sql("select max(Id) from roleclassdefine where Name='系统角色分类'");
		assertTrue(call(c, "DelRoleClass.pfm", "id", sys).contains("此角色分类是系统角色分类，不能删除"));
		Connection conn = ConnectionManager.getInstance().getConnection();
		conn.createStatement().executeUpdate("delete from roleclassdefine where Id=" + sys);
		ConnectionManager.close(conn);
		// DeleteUser accepts comma-separated login ids.
		call(c, "DeleteUser.pfm", "id", login + ",x" + login);
		call(c, "DelOrganize.pfm", "id", o);
		assertNull(orgCode(o));
	}
}
