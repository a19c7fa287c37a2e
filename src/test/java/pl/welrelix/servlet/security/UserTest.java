/*
 * Tests the servlet security User class against a fresh H2 database seeded with three users, three
 * roles and six permissions. jan gets the editor role plus two direct grants, root gets admin-root
 * only, and locked has a past lock date. The tests cover login data, refusals, stored password
 * formats, reading and refreshing roles and permissions, permission scopes, operator checks, id
 * lookups, the FreeMarker model and forced password changes.
 */
package pl.welrelix.servlet.security;

import static org.junit.Assert.*;
import static pl.welrelix.servlet.security.SecurityConstants.*;

import freemarker.template.Configuration;
import freemarker.template.Template;
import freemarker.template.TemplateScalarModel;

import java.io.StringWriter;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.welrelix.TestDatabase;
import pl.welrelix.freemarker.HashModel;

public class UserTest {
	private Connection conn;

	@Before
	public void setUp() throws Exception {
		// M_PERMISSIONS rows are id, name, object and level. editor grants DOCS '0' at 0, NEWS '3'
		// at 0 and FORUM '0' at 1, while jan holds DOCS '7' at 1 and ORG '5' at 1 directly. Role
		// other grants SECRET, and no user has that role at first.
		conn = TestDatabase.open(
				"insert into M_USERS (us_id, us_username, us_password, us_givenname, us_familyname, us_admin_level, us_phone, us_fax, us_email, us_or_id, us_lastlogin, us_lastpassword)"
						+ " values (1, 'jan', 'secret', 'Jan', 'Kowalski', 2, '111', '222', 'jan@example.org', 5, timestamp '2026-01-02 03:04:00', sysdate - 10)",
				"insert into M_USERS (us_id, us_username, us_password, us_admin_level) values (2, 'root', 'secret', 0)",
				"insert into M_USERS (us_id, us_username, us_password, us_lockdate) values (3, 'locked', 'secret', sysdate - 1)",
				"insert into M_ROLES values (1, 'editor')",
				"insert into M_ROLES values (2, 'admin-root')",
				"insert into M_ROLES values (3, 'other')",
				"insert into M_USERS_ROLES values (1, 1)",
				"insert into M_USERS_ROLES values (2, 2)",
				"insert into M_PERMISSIONS values (1, 'DOCS', '0', 0)",
				"insert into M_PERMISSIONS values (2, 'DOCS', '7', 1)",
				"insert into M_PERMISSIONS values (3, 'NEWS', '3', 0)",
				"insert into M_PERMISSIONS values (4, 'FORUM', '0', 1)",
				"insert into M_PERMISSIONS values (5, 'SECRET', '0', 1)",
				"insert into M_PERMISSIONS values (6, 'ORG', '5', 1)",
				"insert into M_ROLES_PERMISSIONS values (1, 1)",
				"insert into M_ROLES_PERMISSIONS values (1, 3)",
				"insert into M_ROLES_PERMISSIONS values (1, 4)",
				"insert into M_ROLES_PERMISSIONS values (3, 5)",
				"insert into M_USERS_PERMISSIONS values (1, 2)",
				"insert into M_USERS_PERMISSIONS values (1, 6)",
				"insert into un_organizacje values (5, 'OP')",
				"insert into un_organizacje values (6, 'OTHER')");
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	/**
	 * Sorts what the iterator yields, so the assertions do not depend on the order in which rows
	 * come back.
	 */
	private static List<String> list(Iterator<String> iter) {
		List<String> list = new ArrayList<String>();
		iter.forEachRemaining(list::add);
		Collections.sort(list);
		return list;
	}

	@Test
	public void loginReadsUserData() throws Exception {
		User user = new User(conn, "jan", "secret");
		assertTrue(user.hasLoggedIn());
		assertEquals(1, user.getId());
		assertEquals("jan", user.getUserName());
		assertEquals(2, user.getAdminLevel());
		assertEquals("111", user.getPhone());
		assertEquals("222", user.getFax());
		assertEquals("jan@example.org", user.getEmail());
		assertEquals(5, user.getOrganizationId());
		// lastlogin is read as a field and formatted day, month, year, then hours and minutes.
		assertEquals("02/01/2026 03:04", user.lastlogin);
		// root has no us_or_id, which reads back as organization 0.
		assertEquals(0, new User(conn, "root", "secret").getOrganizationId());
	}

	@Test
	public void loginRefusesUnknownLockedAndWrongPassword() {
		TestDatabase.assertRefused("nobody", () -> new User(conn, "nobody", "secret"));
		// The lock date lies one day in the past and still refuses the login.
		TestDatabase.assertRefused("locked", () -> new User(conn, "locked", "secret"));
		TestDatabase.assertRefused("jan", () -> new User(conn, "jan", "wrong"));
	}

	@Test
	public void validatePasswordChecksEachAlgorithm() throws Exception {
		User user = new User();
		// Plain text, {SSHA}, {MD5} and {crypt} stored forms: each must accept the same plain
		// password and reject it with one letter's case changed.
		String[] stored = { "secret", "{SSHA}Wcm1xEisNjqp921ALcHfuQ7avFdzYWx0MTIzNA==",
				"{MD5}5ebe2294ecd0e0f08eab7690d2a6ee69", "{crypt}abNANd1rDfiNc" };
		for (String expected : stored) {
			assertTrue(expected, user.validatePassword("secret", expected));
			assertFalse(expected, user.validatePassword("Secret", expected));
		}
		// The part after a {SHA} prefix is not compared as plain text.
		assertFalse(user.validatePassword("secret", "{SHA}secret"));
	}

	@Test
	public void rolesAndPermissionsAreReadAndRefreshed() throws Exception {
		User user = new User(conn, "jan", "secret");
		assertTrue(user.hasRole("editor"));
		assertFalse(user.hasRole("other"));
		assertEquals(Arrays.asList("0", "7"), list(user.getPermissionObjects("DOCS").iterator()));
		// jan has no role granting SECRET yet.
		assertTrue(user.getPermissionObjects("SECRET").isEmpty());

		TestDatabase.exec(conn, "insert into M_USERS_ROLES values (1, 3)");
		// refresh re-reads roles and permissions through the connection, so the role inserted
		// above shows up on the same object.
		user.refresh(conn);
		assertEquals(Arrays.asList("editor", "other"), list(user.getRolesNames()));
		assertEquals(Arrays.asList("0"), user.getPermissionObjects("SECRET"));

		User root = new User(conn, "root", "secret");
		assertEquals(Arrays.asList("admin-root"), list(root.getRolesNames()));
		// admin-root grants no rows itself, yet root is expected to get write on permissions other
		// roles grant, such as SECRET from other and FORUM from editor.
		assertTrue(root.hasPermission("SECRET", ENTIRE_TABLE, WRITE));
		assertTrue(root.hasPermission("FORUM", ENTIRE_TABLE, WRITE));
		assertFalse("direct permissions of others are not given to root", root.hasPermission("ORG", "5", READ));
	}

	@Test
	public void hasPermissionFollowsScopeAndAccess() throws Exception {
		User user = new User(conn, "jan", "secret");
		// whole table
		assertTrue(user.hasPermission("DOCS", ENTIRE_TABLE, READ));
		// DOCS '0' is held at level 0 only; the level 1 grant on object 7 does not widen to the
		// whole table.
		assertFalse(user.hasPermission("DOCS", ENTIRE_TABLE, WRITE));
		assertTrue(user.hasPermission("FORUM", ENTIRE_TABLE, READ));
		assertTrue(user.hasPermission("FORUM", ENTIRE_TABLE, WRITE));
		// any object
		assertTrue(user.hasPermission("NEWS", ANY, READ));
		// ANY is met by a grant on a single object at the needed level: NEWS has only object 3 at
		// level 0, while DOCS has object 7 at level 1.
		assertFalse(user.hasPermission("NEWS", ANY, WRITE));
		assertTrue(user.hasPermission("DOCS", ANY, WRITE));
		assertFalse(user.hasPermission("SECRET", ANY, READ));
		// single object
		assertTrue(user.hasPermission("NEWS", "3", READ));
		assertFalse(user.hasPermission("NEWS", "4", READ));
		// The whole-table grant DOCS '0' covers object 9 for reading, but writing needs the
		// object's own grant, as object 7 has.
		assertTrue(user.hasPermission("DOCS", "9", READ));
		assertFalse(user.hasPermission("DOCS", "9", WRITE));
		assertTrue(user.hasPermission("DOCS", "7", WRITE));
		assertTrue(user.hasPermission("FORUM", "12", WRITE));
	}

	@Test
	public void isOperatorNeedsWriteOnAnOrganizationOfThatType() throws Exception {
		User user = new User(conn, "jan", "secret");
		// OP is organization 5 and jan holds ORG '5' at level 1; OTHER is organization 6 with no
		// grant, and NONE names no organization.
		assertTrue(user.isOperator(conn, "OP", "ORG"));
		assertFalse(user.isOperator(conn, "OTHER", "ORG"));
		assertFalse(user.isOperator(conn, "NONE", "ORG"));
	}

	@Test
	public void permissionIdLookups() throws Exception {
		User user = new User(conn, "jan", "secret");
		// Only direct grants count here: jan's 2 and 6, and none for root.
		assertEquals(Arrays.asList("2", "6"), list(user.getUserPermissionsIds(conn)));
		assertFalse(new User(conn, "root", "secret").getUserPermissionsIds(conn).hasNext());
		assertEquals(Arrays.asList("1", "3", "4"), list(user.getRolePermissionsIds(conn, "editor")));
		// admin-root has no rows in M_ROLES_PERMISSIONS, so its lookup is empty even though root's
		// permission checks succeed.
		assertFalse(user.getRolePermissionsIds(conn, "admin-root").hasNext());
		// Role id 3 is other, which grants permission 5; id 2 is admin-root.
		assertEquals(Arrays.asList("5"), list(user.getRolePermissionsIdsById(conn, "3")));
		assertFalse(user.getRolePermissionsIdsById(conn, "2").hasNext());
	}

	@Test
	public void usernameAndIdLookups() throws Exception {
		assertEquals("jan", User.getUsernameFromId(conn, "1"));
		assertEquals("2", User.getUserIdFromUsername(conn, "root"));
		// An unknown username gives null rather than an exception.
		assertNull(User.getUserIdFromUsername(conn, "nobody"));
	}

	@Test
	public void modelGivesUserRolesAndPermissionsToTemplates() throws Exception {
		HashModel model = new User(conn, "jan", "secret").asModel();
		assertEquals("Jan Kowalski", ((TemplateScalarModel) model.get("us_fullname")).getAsString());
		assertEquals("5", model.get("us_or_id").toString());
		HashModel docs = (HashModel) ((HashModel) model.get("permissions")).get("DOCS");
		// Object 7, held at level 1, maps to keys 0 and 1, while object '0', held at level 0, maps
		// only to 0, so each object lists every level up to the one granted.
		assertEquals(Arrays.asList("0", "1"), list(((HashModel) docs.get("7")).toMap().keySet().iterator()));
		assertEquals(Arrays.asList("0"), list(((HashModel) docs.get("0")).toMap().keySet().iterator()));

		HashModel root = new HashModel();
		root.put("user", model);
		StringWriter out = new StringWriter();
		// Roles are exposed by name and a permission leaf renders its own key, which gives
		// "editor" and "0".
		new Template("t", "${user.us_fullname} ${user.roles.editor} ${user.permissions[\"DOCS\"][\"7\"][\"0\"]}",
				new Configuration(Configuration.VERSION_2_3_34)).process(root, out);
		assertEquals("Jan Kowalski editor 0", out.toString());
	}

	@Test
	public void forcedPasswordChangeByFlagOrAge() throws Exception {
		User user = new User(conn, "jan", "secret");
		// jan's password was set ten days ago and the flag is unset.
		assertFalse(user.isForceUpdatePassword(conn));
		TestDatabase.exec(conn, "update M_USERS set us_force_update_passwd = 'Y'");
		assertTrue(user.isForceUpdatePassword(conn));
		TestDatabase.exec(conn, "update M_USERS set us_force_update_passwd = 'N', us_lastpassword = sysdate - 180");
		// With the flag cleared, a password 180 days old still forces a change.
		assertTrue(user.isForceUpdatePassword(conn));
	}
}
