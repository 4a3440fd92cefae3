/*
 * Runs UserManager against a live database from ConnectionManager, checking the seeded
 * administrator login, then a user delete and a password reset.
 */
package net.zalrovia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;
import net.sylaria.util.StringTools;

import org.junit.Test;

/** The mysql UserManager reads the seeded administrator through ConnectionManager. */
public class UserManagerTest {

	@Test
	public void seededAdministratorLogsOnAndWrongPasswordIsRefused() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			UserManager um = UserManager.getInstance();
			um.setConnection(conn);
			// A valid login is shown by getIsCheck being true, and a wrong password still returns
			// an Operator with it false.
			Operator op = um.sysLogin("admin", "000000");
			assertTrue(op.getIsCheck());
			assertTrue(op.isSuperAdminUser());
			assertEquals("admin", op.getUserId());
			assertFalse(um.sysLogin("admin", "wrong").getIsCheck());
		} finally {
			ConnectionManager.close(conn);
		}
	}

	@Test
	public void updatesAfterDeletingUsersAreCommitted() throws Exception {
		Connection conn = ConnectionManager.getInstance().getConnection();
		// The second connection inserts, reads back and cleans up, so the manager's changes on
		// conn must be visible outside it.
		Connection other = ConnectionManager.getInstance().getConnection();
		Statement st = other.createStatement();
		// Ids run from 800000 to 899999, and the second row takes id + 1.
		int id = 800000 + (int) (Math.random() * 100000);
		try {
			st.executeUpdate("insert into SystemUser (UserId, LoginId, Password, UserType) values (" + id + ",'ud" + id + "','x',2),("
					+ (id + 1) + ",'ue" + id + "','x',2)");
			UserManager um = UserManager.getInstance();
			um.setConnection(conn);
			assertEquals(0, um.deleteUser("ud" + id));
			assertEquals(0, um.emptyPassWord("" + (id + 1)));
			ResultSet rs = st.executeQuery("select Password from SystemUser where UserId=" + (id + 1));
			assertTrue(rs.next());
			// The reset password is encoder of 000000 keyed by login id, e.g. id 812345 expects
			// encoder("000000", "ue812345").
			assertEquals(StringTools.encoder("000000", "ue" + id), rs.getString(1));
		} finally {
			ConnectionManager.close(conn);
			// Cleanup runs even when an assertion fails.
			st.executeUpdate("delete from SystemUser where UserId in (" + id + "," + (id + 1) + ")");
			ConnectionManager.close(other);
		}
	}
}
