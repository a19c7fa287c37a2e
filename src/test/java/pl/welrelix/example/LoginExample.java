/*
 * Builds a throwaway in-memory H2 database from the shipped schema and seeds one user with one
 * role and one STORAGE.CB permission. It then logs in with the command-line arguments and prints
 * the login name, a role check, a write check and the full name, or else the refusal message.
 */
package pl.welrelix.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import pl.welrelix.servlet.security.SecurityConstants;
import pl.welrelix.servlet.security.User;

/**
 * Logs a user in against an H2 database in Oracle mode: java LoginExample username password
 * (the stored user is jan with password secret).
 */
public class LoginExample {

	public static void main(String[] args) throws Exception {
		Connection conn = DriverManager.getConnection(
				"jdbc:h2:mem:example;MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		Statement stm = conn.createStatement();
		// The password is stored in its {MD5} form, so the login goes through the hash check
		// rather than a plain comparison.
		stm.executeUpdate("insert into M_USERS (us_id, us_username, us_password, us_givenname, us_familyname, us_admin_level)"
				+ " values (1, 'jan', '{MD5}5ebe2294ecd0e0f08eab7690d2a6ee69', 'Jan', 'Kowalski', 0)");
		stm.executeUpdate("insert into M_ROLES values (1, 'editor')");
		stm.executeUpdate("insert into M_USERS_ROLES values (1, 1)");
		stm.executeUpdate("insert into M_PERMISSIONS values (1, 'STORAGE.CB', '0', 1)");
		stm.executeUpdate("insert into M_ROLES_PERMISSIONS values (1, 1)");
		try {
			// Fewer than two arguments throw an index error here, and the catch below prints it as
			// a refusal too.
			User user = new User(conn, args[0], args[1]);
			System.out.println("Logged in: " + user.getUserName());
			System.out.println("hasRole(editor): " + user.hasRole("editor"));
			System.out.println("hasPermission(STORAGE.CB, 7, WRITE): "
					+ user.hasPermission("STORAGE.CB", "7", SecurityConstants.WRITE));
			System.out.println("us_fullname: " + user.asModel().get("us_fullname"));
		} catch (Exception e) {
			System.out.println("Refused: " + e.getMessage());
		}
		conn.close();
	}
}
