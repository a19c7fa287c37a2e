/*
 * Tests the multimikser User class against the US_ tables: a manager with one role grant and one
 * direct grant, an account whose only role is artist, and a root account. The checks cover login
 * refusal, permission scopes, permission id lookups, the model and forced password changes by age.
 */
package pl.welrelix.servlet.security.multimikser;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.welrelix.TestDatabase;
import pl.welrelix.freemarker.HashModel;

public class MultimikserUserTest {
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		// boss gets SONGS '0' at level 0 through manager and SONGS '4' at level 1 directly, while
		// ALBUMS '0' at level 1 belongs only to the artist role.
		conn = TestDatabase.open(
				"insert into US_USERS (us_id, us_username, us_password, us_givenname, us_familyname, us_admin_level, us_lastpassword)"
						+ " values (1, 'boss', 'secret', 'Ewa', 'Nowak', 1, sysdate)",
				"insert into US_USERS (us_id, us_username, us_password) values (2, 'artist', 'secret')",
				"insert into US_USERS (us_id, us_username, us_password) values (3, 'root', 'secret')",
				"insert into US_ROLES values (1, 'artist')",
				"insert into US_ROLES values (2, 'user')",
				"insert into US_ROLES values (3, 'manager')",
				"insert into US_ROLES values (4, 'admin-root')",
				"insert into US_USERS_ROLES values (1, 3)",
				"insert into US_USERS_ROLES values (2, 1)",
				"insert into US_USERS_ROLES values (3, 4)",
				"insert into US_PERMISSIONS values (1, 'SONGS', '0', 0)",
				"insert into US_PERMISSIONS values (2, 'SONGS', '4', 1)",
				"insert into US_PERMISSIONS values (3, 'ALBUMS', '0', 1)",
				"insert into US_ROLES_PERMISSIONS values (3, 1)",
				"insert into US_ROLES_PERMISSIONS values (1, 3)",
				"insert into US_USERS_PERMISSIONS values (1, 2)");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	@Test
	public void loginRefusesArtistsAndWrongPassword() throws Exception {
		User user = new User(conn, "boss", "secret");
		assertEquals(1, user.getId());
		assertEquals(1, user.getAdminLevel());
		// artist's password is right, so the artist role itself is what gets the login refused.
		TestDatabase.assertRefused("artist", () -> new User(conn, "artist", "secret"));
		TestDatabase.assertRefused("boss", () -> new User(conn, "boss", "wrong"));
	}

	@Test
	public void rolesPermissionsAndAccessCheck() throws Exception {
		User user = new User(conn, "boss", "secret");
		assertTrue(user.hasRole("manager"));
		assertTrue(user.hasPermission("SONGS", "0", 0));
		assertFalse(user.hasPermission("SONGS", "0", 1));
		// "*" is met by the level 1 grant on object 4, while object 9 falls back to the
		// whole-table level 0 grant.
		assertTrue(user.hasPermission("SONGS", "*", 1));
		assertTrue(user.hasPermission("SONGS", "9", 0));
		assertFalse(user.hasPermission("SONGS", "9", 1));
		assertTrue(user.hasPermission("SONGS", "4", 1));
		// boss holds no ALBUMS grant at any level.
		assertFalse(user.hasPermission("ALBUMS", "*", 0));
		assertEquals("2", user.getUserPermissionsIds(conn).next());
		assertEquals("1", user.getRolePermissionsIds(conn, "manager").next());

		User root = new User(conn, "root", "secret");
		// admin-root gets the artist role's ALBUMS grant, but not boss's direct SONGS '4' grant.
		assertTrue(root.hasPermission("ALBUMS", "5", 1));
		assertFalse(root.hasPermission("SONGS", "4", 1));
	}

	@Test
	public void modelAndForcedPasswordChange() throws Exception {
		User user = new User(conn, "boss", "secret");
		HashModel model = user.asModel();
		assertEquals("Ewa Nowak", model.get("us_fullname").toString());
		assertNotNull(((HashModel) ((HashModel) model.get("permissions")).get("SONGS")).get("4"));
		// us_lastpassword was seeded with the current time, so no change is forced; moved 200 days
		// back, it forces one.
		assertFalse(user.isForceUpdatePassword(conn));
		TestDatabase.exec(conn, "update US_USERS set us_lastpassword = sysdate - 200");
		assertTrue(user.isForceUpdatePassword(conn));
	}
}
