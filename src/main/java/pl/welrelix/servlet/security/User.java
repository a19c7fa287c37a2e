package pl.welrelix.servlet.security;

import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

import pl.welrelix.egov.utils.crypto.sec.MD5Crypt;
import pl.welrelix.egov.utils.crypto.sec.UnixCrypt;
import pl.welrelix.freemarker.HashModel;
import pl.welrelix.util.DBUtils;
import pl.welrelix.util.EgovUtils;

public class User implements EgovUser {
	private static final String ROOT_ROLE = "admin-root";

	protected String id = null;
	protected String username = null;
	protected String firstname = null;
	protected String lastname = null;
	private String adminlevel = null;
	private String email = null;
	private String phone = null;
	private String fax = null;
	private String or_id = null;
	protected String lastlogin = null;
	private static Logger clog = Logger.getLogger(User.class);
	
	protected Map<String, String> roles = new HashMap<String, String>();
	protected Map<String, Map<String, Integer>> permissions = new HashMap<String, Map<String, Integer>>();
	
	public EgovUser.Types type;

	protected HashModel permissionModel = new HashModel();
	
	public User() {
		
	}

	/** 
	 * Creates new User object, usually when user is logging in.
	 * Retrieves user data from database and checks password for correctness
	 * @param conn
	 * @param username
	 * @param password
	 * @throws Exception when user does not exist, or password is wrong, ans SQL Exception occurs
	 */
	public User(Connection conn, String username, String password)
			throws Exception {
		clog.debug("Retrieving user " + username);
		String sql = "select us_id, us_password, us_givenname, us_familyname, us_admin_level, us_phone, us_fax, us_email, us_or_id, to_char(us_lastlogin, 'dd/MM/rrrr HH24:MI') us_lastlogin from M_USERS where us_username = ? and (us_lockdate is null or us_lockdate > sysdate)";
		String userdata[] = null;
		try {
			userdata = DBUtils.getSingleRow(conn, sql, new String[] { username });
			if (userdata == null) {
				throw new Exception("No such user " + username);
			}
		} catch (Exception sex) {
			throw new Exception("Cannot retrieve user " + username + ", reason: " + sex);
		}

		id = userdata[0];
		String pass = userdata[1];
		
		this.username = username;
		firstname = userdata[2];
		lastname = userdata[3];
		adminlevel = userdata[4];
		phone = userdata[5];
		fax = userdata[6];
		email = userdata[7];
		or_id = userdata[8];
		lastlogin = userdata[9];
		
		clog.debug("id=" + id);
		clog.debug("username=" + this.username);
		
		if (!validatePassword(password, pass)) {
			throw new Exception("Incorrect password for user " + username);
		}
		refresh(conn);// and fill permissions
	}

	public int getId() {
		return Integer.parseInt(id);
	}
	
	public int getOrganizationId() {
		return Integer.parseInt(EgovUtils.getNumber(or_id, 0));
	}

	public int getAdminLevel() {
		return Integer.parseInt(adminlevel);
	}

	public String getUserName() {
		return username;
	}

	/**
	 * Validates user password
	 * @param actualPass
	 * @param expectedPass encrypted, from database (including algorithm identifier)
	 * @return true if password has been validated successfully
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	public boolean validatePassword(String actualPass, String expectedPass)
			throws NoSuchAlgorithmException, IOException {

		if (expectedPass.charAt(0) != '{') {
			return actualPass.equals(expectedPass);
		}
		String algorithm = expectedPass.substring(1, expectedPass.indexOf('}'));
		String expectedPassword = expectedPass.substring(expectedPass.indexOf('}') + 1);
		clog.debug("Digest algorithm is " + algorithm);
		if (algorithm.equalsIgnoreCase("SSHA")) {
			return validateSSHA(actualPass, expectedPassword);
		} else if (algorithm.equalsIgnoreCase("MD5")) {
			return validateMD5(actualPass, expectedPassword);
		} else if (algorithm.equalsIgnoreCase("crypt")) {
			return UnixCrypt.matches(expectedPassword, actualPass);
		} else {
			return false;
		}
	}

	public void refresh(Connection conn) throws Exception {
		boolean isRoot = false;
		roles.clear();
		String sql = "select distinct ro_name from M_USERS_ROLES, M_ROLES where ur_us_id=? and ur_ro_id=ro_id";
		String[] rolesArray = DBUtils.getSingleColumn(conn, sql, new String[] {id});
		if (null != rolesArray) {
			for (int i = 0; i < rolesArray.length; i++) {
				roles.put(rolesArray[i], "true");
				if (rolesArray[i].equals(ROOT_ROLE)) {
					clog.debug("root role enabled");
					isRoot = true;
				}
			}
		} else {
			clog.error("No roles assigned to user id: " + id);
		}
		permissions.clear();
		permissionModel = new HashModel();
		if (isRoot) {	/* user has admin-root role - he gets all permissions  */
			sql = "select distinct pe_table, pe_object, pe_type from M_ROLES, M_ROLES_PERMISSIONS, M_PERMISSIONS where ro_id = rp_ro_id and rp_pe_id = pe_id";
			setPermissions(conn, sql, null);
		} else {
			/* permissions assigned to user via roles */
			sql = "select distinct pe_table, pe_object, pe_type from M_USERS_ROLES, M_ROLES_PERMISSIONS, M_PERMISSIONS where ur_us_id=? and ur_ro_id = rp_ro_id and rp_pe_id = pe_id";
			setPermissions(conn, sql, id);
		}

		/* explicit permissions assigned to user */
		sql = "select distinct pe_table, pe_object, pe_type from M_USERS_PERMISSIONS, M_PERMISSIONS where up_us_id=? and up_pe_id = pe_id";
		setPermissions(conn, sql, id);
	}

	/**
	 * Executes given SQL query with optional single parameter (user id) and adds results
	 * to permissions map
	 * 
	 * @param conn
	 * @param sql
	 *            query to execute
	 * @param param
	 *            parameter to prepared statement, may be null
	 * @throws SQLException
	 * @throws TemplateModelException
	 */
	private void setPermissions(Connection conn, String sql, String param) throws SQLException,
			TemplateModelException {
		PreparedStatement pstm = conn.prepareStatement(sql);
		if (null != param) {
			pstm.setString(1, param);
		}
		ResultSet rs = pstm.executeQuery();
		while (rs.next()) {
			String table = rs.getString(1);
			String object = rs.getString(2);
			int access = rs.getInt(3);

			Map<String, Integer> tablePermissions = permissions.get(table);
			if (tablePermissions == null) {
				tablePermissions = new HashMap<String, Integer>();
			}

			Integer objectPermissions = tablePermissions.get(object);
			if (objectPermissions == null) {
				objectPermissions = new Integer(0);
			}
			objectPermissions = new Integer(objectPermissions.intValue() | access);
			tablePermissions.put(object, objectPermissions);
			permissions.put(table, tablePermissions);
			
			putPermissionModel(table, object, access);
		}
		rs.close();
		pstm.close();
	}

	/**
	 * Returns true if user has logged in
	 */
	public boolean hasLoggedIn() {
		return id != null;
	}

	/**
	 * Checks objects permission. For example: hasPermission("STORAGE.CB",
	 * doc_id, 1) checks whether user can modify document with id=doc_id; doc_id
	 * may be also '*' character which means any object in a table
	 * 
	 * @param table
	 *            table to check
	 * @param scope
	 *            scope of an object
	 * @param access
	 *            requested permissions
	 */
	public boolean hasPermission(String table, String scope, int access) {
		if (SecurityConstants.ENTIRE_TABLE.equals(scope)) {
			if (access == SecurityConstants.READ) {	//READ
				//READ on table scope allowed if READ or WRITE on table scope
				return hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.READ) ||
					   hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.WRITE);
			} else { //WRITE
				//WRITE on table scope allowed only if WRITE on table scope
				return hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.WRITE);
			}
		} else if (SecurityConstants.ANY.equals(scope)) {
			Map<String, Integer> objectPermissions = permissions.get(table);
			if (access == SecurityConstants.READ) {
				return objectPermissions != null;
			} else {
				if (objectPermissions == null) {
					return false;
				}
				Iterator<String> iter = objectPermissions.keySet().iterator();
				while (iter.hasNext()) {
					String objectId = iter.next();
					Integer accessPermission = objectPermissions.get(objectId);

					if (new Integer(SecurityConstants.WRITE).equals(accessPermission)) {
						return true;
					}
				}
				return false;
			}
		} else { // Single object scope
			if (access == SecurityConstants.READ) {	//READ
				//READ on object scope allowed if:
				//	- READ on object scope ||
				//  - WRITE on object scope ||
				//	- READ on object parent table scope ||
				//	- WRITE on object parent table scope
				return hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.READ) ||
					   hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.WRITE) ||
					   hasSinglePermission(table, scope, SecurityConstants.READ) ||
					   hasSinglePermission(table, scope, SecurityConstants.WRITE);
			} else { // WRITE
				//WRITE on object scope allowed if:
				//	- WRITE on object parent table scope ||
				//	- WRITE on object scope
				return hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.WRITE) ||
					   hasSinglePermission(table, scope, SecurityConstants.WRITE);
			}
		}
	}

	/**
	 * Checks if user has permission only for this particular object
	 * @param table table to check permission
	 * @param scope scope of an object
	 * @param access requested permissions
	 */
	private boolean hasSinglePermission(String table, String scope, int access) {
		Map<String, Integer> tablePermission = permissions.get(table);
		if (tablePermission == null) {
			return false;
		}
		Integer objectPermission = tablePermission.get(scope);
		if (objectPermission == null) {
			return false;
		}
		return objectPermission.intValue() != SecurityConstants.READ || access != SecurityConstants.WRITE;
	}

	/**
	 * Returns list of permission ids directly assigned to this user
	 */
	public Iterator<String> getUserPermissionsIds(Connection conn) throws Exception {
		String sql = "select up_pe_id from M_USERS_PERMISSIONS where up_us_id = ?";
		String[] pe_id = DBUtils.getSingleColumn(conn, sql, new String[] { id });
		if (pe_id == null) {
			return new ArrayList<String>().iterator();
		}
		return Arrays.asList(pe_id).iterator();
	}

	/**
	 * Gets name of all roles user has
	 * 
	 * @return iterator over all roles names user has.
	 */
	public Iterator<String> getRolesNames() {
		return roles.keySet().iterator();
	}

	/**
	 * Returns list of permission ids assigned to given role
	 * @param rolename name of role to search for permissions
	 */
	public Iterator<String> getRolePermissionsIds(Connection conn, String rolename) throws Exception {
		String sql = "select rp_pe_id from M_ROLES, M_ROLES_PERMISSIONS where ro_id = rp_ro_id and ro_name = ?";
		String[] pe_id = DBUtils.getSingleColumn(conn, sql, new String[] { rolename }); 
		if (null == pe_id) {
			return new ArrayList<String>().iterator();
		}
		return Arrays.asList(pe_id).iterator();
	}

	/**
	 * Returns list of permission ids assigned to given role
	 * @param id role id to search for permissions
	 */
	public Iterator<String> getRolePermissionsIdsById(Connection conn, String id) throws Exception {
		String sql = "select rp_pe_id from M_ROLES_PERMISSIONS where rp_ro_id = ?";
		String[] pe_id = DBUtils.getSingleColumn(conn, sql, new String[] { id });
		if (null == pe_id) {
			return new ArrayList<String>().iterator();
		}
		return Arrays.asList(pe_id).iterator();
	}

	/**
	 * Checks wherever user has a give role
	 * @param role role to check
	 */
	public boolean hasRole(String role) {
		return roles.get(role) != null;
	}

	/**
	 * Returns model for use in Freemarker templates, with basic user information
	 */
	public HashModel asModel() {
		HashModel user = new HashModel();
		user.put("us_id", id);
		user.put("us_firstname", firstname);
		user.put("us_lastname", lastname);
		user.put("us_username", username);
		user.put("us_fullname", firstname + " " + lastname);
		user.put("us_lastlogin", lastlogin);
		user.put("us_admin_level", adminlevel);
		user.put("us_or_id", or_id);
		user.put("us_phone", phone);
		user.put("us_email", email);

		HashModel rolesModel = new HashModel();
		Iterator<String> iter = roles.keySet().iterator();
		while (iter.hasNext()) {
			String role = iter.next();
			rolesModel.put(role, role);
		}

		user.put("roles", rolesModel);
		user.put("permissions", permissionModel);
		return user;
	}

	/**
	 * Puts given permission to permissions model, to use in templates
	 * @param table
	 * @param id
	 * @param access
	 * @throws TemplateModelException
	 */
	public void putPermissionModel(String table, String id, int access)
			throws TemplateModelException {
		HashModel tableModel = (HashModel) permissionModel.get(table.toUpperCase());
		if (tableModel == null) {
			tableModel = new HashModel();
		}
		permissionModel.put(table.toUpperCase(), tableModel);

		HashModel idModel = (HashModel) tableModel.get(id.toUpperCase());
		if (idModel == null) {
			idModel = new HashModel();
		}
		tableModel.put(id.toUpperCase(), idModel);

		idModel.put(String.valueOf(access), String.valueOf(access));
		if (access == SecurityConstants.WRITE) {
			idModel.put(String.valueOf(SecurityConstants.READ), String.valueOf(SecurityConstants.READ));
		}
	}

	/**
	 * Returns list of object ids that user has given permission for
	 * @param permissionName permission to search for
	 */
	public List<String> getPermissionObjects(String permissionName) {
		Map<String, Integer> permission = permissions.get(permissionName);
		List<String> objects = new ArrayList<String>();
		if (null == permission)
			return objects;

		Iterator<String> iter = permission.keySet().iterator();
		while (iter.hasNext()) {
			String object = iter.next();
			objects.add(object);
		}
		return objects;
	}

	private boolean validateSSHA(String actualPass, String expectedPass)
			throws NoSuchAlgorithmException, IOException {
		byte[] actualPassInBytes = actualPass.getBytes();
		byte[] expectedPassInBytes = new Base64().decode(expectedPass.getBytes());
		byte[] pass = new byte[20];

		System.arraycopy(expectedPassInBytes, 0, pass, 0, 20);
		byte[] salt = new byte[expectedPassInBytes.length - 20];
		System.arraycopy(expectedPassInBytes, 20, salt, 0, expectedPassInBytes.length - 20);

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(actualPassInBytes);
		md.update(salt);
		byte[] actualPasswordDigest = md.digest();
		byte[] saltedPasswordDigest = new byte[actualPasswordDigest.length + salt.length];

		System.arraycopy(actualPasswordDigest, 0, saltedPasswordDigest, 0,
				actualPasswordDigest.length);
		System.arraycopy(salt, 0, saltedPasswordDigest, actualPasswordDigest.length,
				salt.length);
		return MessageDigest.isEqual(expectedPassInBytes, saltedPasswordDigest);
	}

	private boolean validateMD5(String actualPass, String expectedPass)
			throws NoSuchAlgorithmException, IOException {
		byte[] actualPassInBytes = actualPass.getBytes();
		byte[] expectedPassInBytes = expectedPass.getBytes();
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(actualPassInBytes);
		byte[] actualPasswordDigest = MD5Crypt.toHex(md.digest());
		return MessageDigest.isEqual(expectedPassInBytes, actualPasswordDigest);
	}

	public static String getUsernameFromId(Connection conn, String us_id) throws SQLException {
		return DBUtils.getSingleValue(conn, "select us_username from M_USERS where us_id=?",
				new String[] { us_id });
	}

	public static String getUserIdFromUsername(Connection conn, String us_username)
			throws SQLException {
		return DBUtils.getSingleValue(conn, "select us_id from M_USERS where us_username=?",
				new String[] { us_username });
	}

	@Override
	public boolean isForceUpdatePassword(Connection conn) throws SQLException {
		String ret = DBUtils.getSingleValue(conn,
				"select us_force_update_passwd from M_USERS where us_id=?",
				new String[] { String.valueOf(getId()) });

		if (ret.equals("Y")) {
			return true;
		}
		ret = DBUtils.getSingleValue(conn,
				"select count(us_lastpassword) from M_USERS where us_id=? and us_lastpassword + 180 <= sysdate",
				new String[] { String.valueOf(getId()) });
		if (ret.equals("1")) {
			return true;
		}
		return false;
	}

	@Override
	public String getFax() {
		return fax;
	}

	@Override
	public String getEmail() {
		return email;
	}

	@Override
	public String getPhone() {
		return phone;
	}

	@Override
	public Types getType() {
		return type;
	}
	
	public boolean isOperator(Connection conn, String operatorType, String table) throws SQLException {
		String sql = "select or_id from un_organizacje where or_op_typ=?";
		String[] ids = DBUtils.getSingleColumn(conn, sql, new String[] {operatorType});
		for (int i=0; ids!=null && i<ids.length; i++)
			if (hasSinglePermission(table, ids[i], SecurityConstants.WRITE))
				return true;
		return false;
	}
}
