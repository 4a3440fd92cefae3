package net.zalrovia.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;

import net.sylaria.common.ConnectionManager;
import net.sylaria.common.Operator;

import org.junit.Test;

/** The mysql UserManager reads the seeded administrator through ConnectionManager. */
public class UserManagerTest {

	@Test
	public void seededAdministratorLogsOnAndWrongPasswordIsRefused() throws Exception {
		// The connection is given to the UserManager singleton and is closed in finally, so a
		// failing assertion still releases it.
		Connection conn = ConnectionManager.getInstance().getConnection();
		try {
			UserManager um = UserManager.getInstance();
			um.setConnection(conn);
			// Logon with the seeded credentials must succeed. A wrong password does not throw; it
			// returns an Operator whose getIsCheck() is false.
			Operator op = um.sysLogin("admin", "000000");
			assertTrue(op.getIsCheck());
			assertTrue(op.isSuperAdminUser());
			assertEquals("admin", op.getUserId());
			assertFalse(um.sysLogin("admin", "wrong").getIsCheck());
		} finally {
			ConnectionManager.close(conn);
		}
	}
}
