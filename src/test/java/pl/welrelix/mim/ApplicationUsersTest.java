/*
 * Tests the login classes of several applications against a fresh database per test: GO and NGO
 * company accounts from their own tables, and IARAP members and public accounts from M_USERS. Each
 * test logs in once and checks identifiers, roles or permissions, then checks that bad logins
 * throw. For the company logins, the shared helper also checks the status text left in the model.
 */
package pl.welrelix.mim;

import static org.junit.Assert.*;

import java.sql.Connection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import pl.welrelix.TestDatabase;
import pl.welrelix.freemarker.HashModel;
import pl.welrelix.mim.accounts.AccountsUser;
import pl.welrelix.mim.go.security.GOUser;
import pl.welrelix.mim.iarap.IARAPUser;
import pl.welrelix.mim.ngo.NGOBidderUser;
import pl.welrelix.servlet.security.EgovUser;
import pl.welrelix.util.DBUtils;

public class ApplicationUsersTest {
	/**
	 * Status texts the company logins are expected to put under "status" in the model: for an
	 * unknown login or wrong password, for an account not yet activated, and for a blocked
	 * account.
	 */
	private static final String WRONG_DATA = "Wprowadzono nieprawidłowe dane identyfikacyjne.";
	private static final String NOT_ACTIVATED = "Konto nie zostało jeszcze aktywowane.";
	private static final String BLOCKED = "Konto zostało zablokowane przez administratora.";

	private Connection conn;

	/**
	 * Lets one refusal helper drive different constructors through lambdas.
	 */
	private interface Login {
		void login(String username, String password, HashModel model) throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		conn = TestDatabase.open();
		// Both company tables get the same three accounts: 1 active, 2 with the activation flag
		// left unset, and 3 active but blocked.
		for (String table : new String[] { "IGO_FIRMY", "ngo_bidder" }) {
			TestDatabase.exec(conn,
					"insert into " + table + " (fi_id, fi_login, fi_haslo, fi_aktywowany) values (1, 'firma', 'secret', 'Y')",
					"insert into " + table + " (fi_id, fi_login, fi_haslo) values (2, 'new', 'secret')",
					"insert into " + table + " (fi_id, fi_login, fi_haslo, fi_aktywowany, fi_zablokowany) values (3, 'blocked', 'secret', 'Y', 'Y')");
		}
	}

	@After
	public void tearDown() throws Exception {
		conn.close();
	}

	private static void assertRefusals(Login login) throws Exception {
		String[][] cases = { { "nobody", "secret", WRONG_DATA }, { "new", "secret", NOT_ACTIVATED },
				{ "blocked", "secret", BLOCKED }, { "firma", "wrong", WRONG_DATA } };
		for (String[] refused : cases) {
			HashModel model = new HashModel();
			try {
				login.login(refused[0], refused[1], model);
				fail("logged in " + refused[0]);
			} catch (Exception e) {
				// The exception's message is not checked, only the status in the model passed in,
				// so the constructor must fill that model before it throws.
				assertEquals(refused[0], refused[2], model.get("status").toString());
			}
		}
	}

	@Test
	public void goCompanyLogin() throws Exception {
		GOUser user = new GOUser(conn, "firma", "secret", new HashModel());
		assertTrue(user.hasLoggedIn());
		assertEquals(1, user.getId());
		// A successful login must record fi_last_login on the company row.
		assertEquals("1", DBUtils.getSingleValue(conn,
				"select count(*) from IGO_FIRMY where fi_last_login is not null and fi_id = 1", null));
		// None of these permissions come from rows this test inserts.
		assertTrue(user.hasPermission("SERVICES.PICTURES.1076", "0", 1));
		assertTrue(user.hasPermission("PUBLIC.GO", "*", 0));
		assertFalse(user.hasPermission("SERVICES.PICTURES.1077", "0", 0));
		assertRefusals((username, password, model) -> new GOUser(conn, username, password, model));
	}

	@Test
	public void ngoBidderLogin() throws Exception {
		NGOBidderUser user = new NGOBidderUser(conn, "firma", "secret", new HashModel());
		assertEquals("firma", user.getUserName());
		assertTrue(user.hasRole("PUBLIC.NGO"));
		assertNotNull(((HashModel) ((HashModel) user.asModel().get("permissions")).get("PUBLIC.NGO")).get("NGO"));
		assertTrue(user.hasPermission("PUBLIC.NGO", "0", 1));
		assertFalse(user.hasPermission("PUBLIC.GO", "0", 0));
		// The login is looked up by id given as a string, and it is returned even for the blocked
		// account.
		assertEquals("blocked", NGOBidderUser.getAccountName(conn, "3"));
		assertRefusals((username, password, model) -> new NGOBidderUser(conn, username, password, model));
	}

	@Test
	public void iarapMemberLogin() throws Exception {
		TestDatabase.exec(conn,
				"insert into M_USERS (us_id, us_username, us_password, us_givenname, us_familyname) values (1, 'jan', 'secret', 'J', 'K')",
				"insert into M_USERS (us_id, us_username, us_password) values (2, 'anna', 'secret')",
				"insert into AG_RAP_MEMBERS values (7, 1, 'Jan', 'Kowalski', 'chairman')");
		IARAPUser user = new IARAPUser(conn, "jan", "secret");
		assertEquals(7, user.getIARId());
		assertEquals("chairman", user.getFunction());
		// The full name comes from the AG_RAP_MEMBERS row, not from the J and K names stored in
		// M_USERS.
		assertEquals("Jan Kowalski", user.asModel().get("us_fullname").toString());
		// anna's password is right but she has no AG_RAP_MEMBERS row, so the missing membership is
		// what refuses her.
		TestDatabase.assertRefused("anna", () -> new IARAPUser(conn, "anna", "secret"));
	}

	@Test
	public void publicAccount() throws Exception {
		TestDatabase.exec(conn,
				"insert into M_USERS (us_id, us_username, us_password) values (5, 'guest', 'secret')",
				"insert into M_PERMISSIONS values (1, 'ACCOUNTS', '0', 0)",
				"insert into M_USERS_PERMISSIONS values (5, 1)");
		AccountsUser user = new AccountsUser(conn, "guest", "secret", new HashModel());
		assertEquals(EgovUser.Types.PUBLIC, user.getType());
		assertEquals(5, user.getId());
		// A level 0 grant on object '0' is expected to allow level 0 on another object, but not
		// level 1.
		assertTrue(user.hasPermission("ACCOUNTS", "1", 0));
		assertFalse(user.hasPermission("ACCOUNTS", "1", 1));
		TestDatabase.assertRefused("guest", () -> new AccountsUser(conn, "guest", "wrong", new HashModel()));
	}
}
