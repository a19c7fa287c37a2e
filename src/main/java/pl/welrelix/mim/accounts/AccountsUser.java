package pl.welrelix.mim.accounts;

import freemarker.template.SimpleHash;

import java.sql.Connection;

import pl.welrelix.servlet.security.EgovUser;
import pl.welrelix.servlet.security.User;

public class AccountsUser extends User {
	public AccountsUser(Connection conn, String username, String password, SimpleHash modelRoot) {		
		this.username=username;
		this.type=EgovUser.Types.PUBLIC;
		this.id="1";
	}

	@Override
	public boolean hasLoggedIn() {
		return username!=null;
	}

	@Override
	public boolean hasPermission(String table, String scope, int access) {
		return true;
	}
}
