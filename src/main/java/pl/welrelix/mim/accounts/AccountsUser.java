/*
 * Authenticates a public portal account through the base User constructor, which loads the M_USERS
 * row, checks the password and loads roles and permissions, then marks it PUBLIC.
 */
package pl.welrelix.mim.accounts;

import freemarker.template.SimpleHash;

import java.sql.Connection;

import pl.welrelix.servlet.security.EgovUser;
import pl.welrelix.servlet.security.User;

public class AccountsUser extends User {
	public AccountsUser(Connection conn, String username, String password, SimpleHash modelRoot) throws Exception {		
		super(conn, username, password);
		this.type=EgovUser.Types.PUBLIC;
	}

	@Override
	public boolean hasLoggedIn() {
		return username!=null;
	}

	@Override
	public boolean hasPermission(String table, String scope, int access) {
		return super.hasPermission(table, scope, access);
	}
}
