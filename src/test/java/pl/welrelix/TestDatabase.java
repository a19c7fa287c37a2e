package pl.welrelix;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.concurrent.Callable;

import org.junit.Assert;

/**
 * A new H2 database in Oracle mode with the shipped schema, for tests.
 */
public class TestDatabase {
	private static int count = 0;

	public static Connection open(String... inserts) throws SQLException {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:test" + (++count)
				+ ";MODE=Oracle;INIT=RUNSCRIPT FROM 'classpath:schema.sql'");
		exec(conn, inserts);
		return conn;
	}

	public static void exec(Connection conn, String... sqls) throws SQLException {
		try (Statement stm = conn.createStatement()) {
			for (String sql : sqls) {
				stm.executeUpdate(sql);
			}
		}
	}

	/**
	 * Asserts that login throws an exception that names the user
	 */
	public static void assertRefused(String username, Callable<?> login) {
		try {
			login.call();
			Assert.fail("logged in " + username);
		} catch (Exception e) {
			Assert.assertTrue(e.getMessage(), e.getMessage().contains(username));
		}
	}
}
