/*
 * Adds a member record from AG_RAP_MEMBERS to an M_USERS login. After the base constructor
 * authenticates and loads permissions, it finds the member by the numeric account id and keeps its
 * member id, names and function.
 */
package pl.welrelix.mim.iarap;

import java.sql.Connection;

import pl.welrelix.servlet.security.User;
import pl.welrelix.util.DBUtils;

public class IARAPUser extends User {
	
	private int IARId=0;
	private String function=null;
	
	public IARAPUser(Connection conn, String username, String password) 
	throws Exception {		
		super(conn, username, password);

		String sql = "select lu_id, lu_givenname, lu_familyname, lu_function from AG_RAP_MEMBERS where lu_account = ?";
		String userdata[] = null;
		try {
			userdata = DBUtils.getSingleRow(conn, sql, new String[] {""+getId()});				
			if (userdata==null) {				
				throw new Exception("No such user "+username);
			}
		} catch (Exception sex) {
			throw new Exception("Cannot retrieve user "+username+", reason: "+sex);
		}		
		// Replaces the names set by the base constructor with the member's names; parseInt throws
		// if lu_id is not numeric.
		setIARId(Integer.parseInt(userdata[0]));
		this.firstname=userdata[1];
		this.lastname=userdata[2];
		setFunction(userdata[3]);
	}

	public int getIARId() {
		return IARId;
	}

	public void setIARId(int iARId) {
		IARId = iARId;
	}

	public String getFunction() {
		return function;
	}

	public void setFunction(String function) {
		this.function = function;
	}
}
