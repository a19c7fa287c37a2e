/*
 * Authenticates a bidder account from ngo_bidder with the same steps as the company login. It
 * looks up the login, rejects unknown, unactivated or blocked accounts with a Polish status in
 * modelRoot, verifies the password and stamps the last login. It then grants itself WRITE on
 * PUBLIC.NGO in the template model and the PUBLIC.NGO role. hasPermission decides by table name
 * alone, and getAccountName maps a bidder id back to its login.
 */
package pl.welrelix.mim.ngo;

import freemarker.template.SimpleHash;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import pl.welrelix.mim.go.security.GOUser;
import pl.welrelix.servlet.security.SecurityConstants;
import pl.welrelix.servlet.security.User;
import pl.welrelix.util.DBUtils;

public class NGOBidderUser extends User {
	private static Logger clog = Logger.getLogger(GOUser.class);

	public NGOBidderUser(Connection conn, String username, String password, SimpleHash modelRoot) throws Exception {		
		clog.debug("Retrieving user "+username);
		// Selecting fi_login a second time as fi_email keeps the flags and last login at indexes 4
		// to 6.
		String sql = "select fi_id, fi_login, fi_haslo, fi_login as fi_email, fi_aktywowany, fi_zablokowany, to_char(fi_last_login, 'dd/MM/rrrr HH24:MI') from ngo_bidder where fi_login=?";
		String userdata[] = null;
		try {
			userdata = DBUtils.getSingleRow(conn, sql, new String[] {username});
			if (userdata==null) {
				modelRoot.put("status", "Wprowadzono nieprawidłowe dane identyfikacyjne.");
				throw new Exception("No such user "+username);
			} else if (userdata[4].equals("N")) {
				modelRoot.put("status", "Konto nie zostało jeszcze aktywowane.");
				throw new Exception("Account is not activated.");
			} else if (userdata[5].equals("Y")) {
				modelRoot.put("status", "Konto zostało zablokowane przez administratora.");
				throw new Exception("Account has been blocked by admin.");
			}
		} catch (Exception sex) {
			throw new Exception("Cannot retrieve user "+username+", reason: "+sex);
		}
		
		String pass=userdata[2];
		
		if (!validatePassword(password, pass)) {
			modelRoot.put("status", "Wprowadzono nieprawidłowe dane identyfikacyjne.");
			throw new Exception ("Incorrect password for user "+username);
		}
		
		id=userdata[0];
		this.username=userdata[1];
		lastlogin=userdata[6];
		sql="update ngo_bidder set fi_last_login = sysdate where fi_id=?";
		DBUtils.makeSqlUpdate(conn, sql, new String[] {id}, true);
		
		// Only permissionModel is filled; the permissions map stays empty, so getPermissionObjects
		// returns an empty list for this user.
		putPermissionModel("PUBLIC.NGO","NGO",SecurityConstants.WRITE);
		addRole("PUBLIC.NGO");
	}
	
	private void addRole(String role) {
		// hasRole only tests for a non-null value, so "1" works the same as the "true" that the
		// base refresh stores.
		roles.put(role, "1");
	}
	
	public static String getAccountName(Connection conn, String id) throws SQLException {
		String sql = "select fi_login from ngo_bidder where fi_id = ? ";
		
		return DBUtils.getSingleValue(conn, sql, new String[] {id});

	}

	@Override
	public boolean hasLoggedIn() {
		return username!=null;
	}

	@Override
	public boolean hasPermission(String table, String scope, int access) {
		if(table.equals("PUBLIC.NGO"))
			return true;
		return false;
	}
	 
}
