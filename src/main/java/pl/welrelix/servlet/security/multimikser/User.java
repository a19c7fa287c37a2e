/*
 * Models a logged-in user for access control, loaded from the US_USERS family of tables through a
 * JDBC connection. The credentials constructor reads the user row, checks the supplied password
 * against the stored value (plain, or tagged SSHA, MD5 or crypt), then calls refresh to load roles
 * and permissions. Permissions are kept in two parallel forms, both filled row by row in
 * setPermissions: a table→object→bitmask map used by hasPermission, and an upper-cased HashModel
 * tree handed to FreeMarker templates through asModel. Roles and permissions must be loaded by
 * refresh before any permission or role query gives meaningful answers.
 */
package pl.welrelix.servlet.security.multimikser;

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
import pl.welrelix.servlet.security.EgovUser;
import pl.welrelix.servlet.security.SecurityConstants;
import pl.welrelix.util.DBUtils;

/**
 * Describes two kinds of user: root and restricted. Roots have all permission. Restricted user has only his privileges on Db
 */
public class User implements EgovUser {

    /**
     * Holding this role name makes refresh load the permissions of every role rather than only the
     * user's own roles.
     */
    private final static String ROOT_ROLE = "admin-root";

    /* database values */
    protected String id = null;
    protected String username = null;
    protected String firstname = null;
    protected String lastname = null;
    protected String adminlevel = null;
    protected String email = null;
    protected String phone = null;
    protected String fax = null;
    /**
     * Filled from the query as text already formatted by the database as dd/MM/rrrr HH24:MI, not
     * as a date object.
     */
    protected String lastlogin = null;

    private static Logger clog = Logger.getLogger(User.class);

    /** roles of user for access control */
    protected Map<String,String> roles = new HashMap<String,String>();

    /** user permissions */
    protected Map<String,Map<String,Integer>> permissions = new HashMap<String,Map<String,Integer>>();
    
    /** user type */
    public EgovUser.Types type;

    /** permissions model for templates */
    protected HashModel permissionModel = new HashModel();
    
    /**
     * Role ids excluded by the constructor's login query, so a user holding only these roles
     * cannot log in through it.
     */
    public static final String ROLE_ARTIST="1";
    public static final String ROLE_USER="2";

    /** init. constructor */
    public User() {
    }

    /**
     * Loads the user row, validates the password and then loads roles and permissions; any failure
     * surfaces as a generic Exception, leaving no partly built object in the caller's hands.
     */
    public User(Connection conn, String username, String password) throws Exception {
        clog.debug("Retrieving user " + username);

        // The join with US_USERS_ROLES requires at least one role outside ROLE_ARTIST and
        // ROLE_USER, and a lock date in the past excludes the account while a null or future one
        // allows it.
        String sql = "select us_id, us_password, us_givenname, us_familyname, us_admin_level, us_phone, us_email, to_char(us_lastlogin, 'dd/MM/rrrr HH24:MI') us_lastlogin from US_USERS us, US_USERS_ROLES ur where us.us_id=ur.ur_us_id and ur.ur_ro_id not in(?,?)  and us_username = ? and (us_lockdate is null or us_lockdate > sysdate)";
        String[] userdata = null;
        try {
            userdata = DBUtils.getSingleRow(conn, sql, new String[]{ROLE_ARTIST,ROLE_USER,username});
            if (userdata == null)
                throw new Exception("No such user " + username);
        } catch (Exception sex) {
            // The "No such user" exception thrown inside the try is caught here too, so callers
            // always see the "Cannot retrieve user" message with the inner reason appended.
            throw new Exception("Cannot retrieve user " + username + ", reason: " + sex);
        }

        // Indexes follow the select list order; us_admin_level at index 4 comes before us_phone
        // and us_email.
        id = userdata[0];
        String pass = userdata[1];
        this.username = username;
        firstname = userdata[2];
        lastname = userdata[3];
        adminlevel = userdata[4];
        phone = userdata[5];
        email = userdata[6];
        lastlogin = userdata[7];

        clog.debug("id=" + id);
        clog.debug("username=" + username);

        // Password is checked only after the fields are filled; on failure the exception
        // propagates and refresh is never reached.
        if (!validatePassword(password, pass))
            throw new Exception("Incorrect password for user " + username);

        // valid password, read roles and permissions
        refresh(conn);
    }

    /**
     * Return user id
     */
    @Override
    public int getId() {
        // Parses the string id from the database each call, so it requires id to hold a numeric
        // value.
        return Integer.parseInt(id);
    }

    @Override
    public int getAdminLevel() {
        return Integer.parseInt(adminlevel);
    }

    /**
     * Return user's username
     */
    @Override
    public String getUserName() {
        return username;
    }

    /**
     * Return user's type
     */
    @Override
    public EgovUser.Types getType() {
        return type;
    }

    /**
     * 
     * @param actual password taken from login panel
     * @param expected stored password, optionally prefixed with {algorithm}
     */
    @Override
    public boolean validatePassword(String actual, String expected) throws NoSuchAlgorithmException, IOException {

        // A stored value without a leading brace is treated as plain text and compared directly.
        if (expected.charAt(0) != '{') {
            return actual.equals(expected);
        }

        // Splits at the first closing brace, e.g. "{SSHA}abc" gives algorithm "SSHA" and
        // expectedPass "abc".
        String algorithm = expected.substring(1, expected.indexOf('}'));
        String expectedPass = expected.substring(expected.indexOf('}') + 1);


        clog.debug("Digest algorithm is " + algorithm);

        if (algorithm.equalsIgnoreCase("SSHA")) {
            return validateSSHA(actual, expectedPass);
        } else if (algorithm.equalsIgnoreCase("MD5")) {
            return validateMD5(actual, expectedPass);
        } else if (algorithm.equalsIgnoreCase("crypt")) {
            // UnixCrypt.matches takes the stored hash first and the candidate password second.
            return UnixCrypt.matches(expectedPass, actual);
        }
        // Any other algorithm tag rejects the password.
        return false;

    }

    /**
     * Rebuilds roles, the permission map and the template model from the database; the root check
     * must run on the freshly read roles before the permission query is chosen.
     */
    @Override
    public void refresh(Connection conn) throws Exception {
        boolean isRoot = false;

        // read roles corresponding to user
        roles.clear();
        String sql = "select distinct ro_name from US_USERS_ROLES, US_ROLES where ur_us_id=? and ur_ro_id=ro_id";
        String[] rolesArray = DBUtils.getSingleColumn(conn, sql, new String[]{id});

        // With no roles the user stays non-root and only role-based and direct permissions keyed
        // to the id are read.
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

        // The model is replaced rather than cleared so templates get a fresh tree matching the
        // rebuilt map.
        permissions.clear();
        permissionModel = new HashModel();
        // if user is root select all permissions

        if (isRoot) {
            // No user filter: a root user gets every permission attached to any role.
            sql = "select distinct pe_table, pe_object, pe_type from US_ROLES, US_ROLES_PERMISSIONS, US_PERMISSIONS where ro_id = rp_ro_id and rp_pe_id = pe_id";
            setPermissions(conn, sql, null);
        } // else select role permissions
        else {
            sql = "select distinct pe_table, pe_object, pe_type from US_USERS_ROLES,US_ROLES_PERMISSIONS, US_PERMISSIONS where ur_us_id=? and ur_ro_id = rp_ro_id and rp_pe_id = pe_id";
            setPermissions(conn, sql, id);
        }

        /* in any case add individual user permissions */
        sql = "select distinct pe_table, pe_object, pe_type from US_USERS_PERMISSIONS, US_PERMISSIONS where up_us_id=? and up_pe_id = pe_id";
        // Direct user permissions are merged on top, OR-ing into masks already collected from
        // roles.
        setPermissions(conn, sql, id);
    }

    /**
     * Executes a permission query (with an optional single id parameter) and merges each row into
     * both permissions and permissionModel.
     */
    private void setPermissions(Connection conn, String sql, String param)
            throws SQLException, TemplateModelException {
        PreparedStatement pstm = conn.prepareStatement(sql);
        if (null != param)
            pstm.setString(1, param);

        ResultSet rs = pstm.executeQuery();
        while (rs.next()) {
            String table = rs.getString(1);
            String object = rs.getString(2);
            int access = rs.getInt(3);

            // A table already seen keeps its map so masks from several queries accumulate.
            Map<String,Integer> tablePermissions = permissions.get(table);
            if (tablePermissions == null) {
                tablePermissions = new HashMap<String,Integer>();
            }

            Integer objectPermissions = tablePermissions.get(object);
            if (objectPermissions == null)
                objectPermissions = new Integer(0);
            // Bitwise OR means repeated rows for the same object only add bits, never remove them.
            objectPermissions = new Integer(objectPermissions.intValue() | access); // adding permissions

            tablePermissions.put(object, objectPermissions);
            permissions.put(table, tablePermissions);
            // The template model receives the raw row access value, not the accumulated mask.
            putPermissionModel(table, object, access);

        }
        rs.close();
        pstm.close();
    }

	/**
	 * Whether user has proper authentication or is public?
	 * @return false if is null
	 */
	@Override
	public boolean hasLoggedIn(){
		// Only the credentials constructor sets id, so a User built with the no-arg constructor
		// reports false.
		return id!=null;
	}    
    
    /**
     * Most important method. Checks user access rights and object inheritance.
     */
    @Override
    public boolean hasPermission(String table, String scope, int access) {

        // second argument acts as "RETRIEVE"
        if (SecurityConstants.ENTIRE_TABLE.equals(scope)) {
            // For the whole table, read access is granted by either a READ or a WRITE entry under
            // the ENTIRE_TABLE key.
            if (access == SecurityConstants.READ) {
                return (hasSinglePermission(table, scope, SecurityConstants.READ) || hasSinglePermission(table, scope, SecurityConstants.WRITE));
            } else {
                return hasSinglePermission(table, scope, SecurityConstants.WRITE);
            }
        }

        // second argument acts as "LIST"
        else if (SecurityConstants.ANY.equals(scope)) {
            // For ANY scope, read access only needs some entry for the table, whichever objects it
            // covers.
            Map<String,Integer> objectPermissions = permissions.get(table);
            if (access == SecurityConstants.READ)
                return (objectPermissions != null);

            // return false if no permissions at all
            if (objectPermissions == null)
                return false;

            // Write access under ANY needs at least one object whose accumulated mask equals WRITE
            // exactly; if none matches control falls to the final false.
            Iterator<String> iter = objectPermissions.keySet().iterator();
            while (iter.hasNext()) {
                String objectId = iter.next();
                Integer accessPermission = objectPermissions.get(objectId);
                if (new Integer(SecurityConstants.WRITE).equals(accessPermission)) {
                    return true;
                }
            }
        }

        // specific object
        else {
            // A specific object is readable through a table-wide entry or an entry for that object
            // itself.
            if (access == SecurityConstants.READ) {
                return (hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.READ)
                        || hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.WRITE)
                        || hasSinglePermission(table, scope, SecurityConstants.READ) || hasSinglePermission(table, scope, SecurityConstants.WRITE));
            }

            // only one permission needed for update
            else {
                // Write needs WRITE on either the whole table or the specific object.
                return (hasSinglePermission(table, SecurityConstants.ENTIRE_TABLE, SecurityConstants.WRITE) || hasSinglePermission(table, scope, SecurityConstants.WRITE));
            }
        }

        return false;
    }

    /**
     * Looks up the accumulated mask for one table and scope key; a missing table or key denies
     * access.
     */
    private boolean hasSinglePermission(String table, String scope, int access) {
        Map<String,Integer> tablePermission = permissions.get(table);
        if (tablePermission == null)
            return false;

        Integer objectPermission = tablePermission.get(scope);
        if (objectPermission == null)
            return false;

        // Only a mask exactly equal to READ denies a WRITE request; any other stored mask grants
        // the requested access.
        if (objectPermission.intValue() == SecurityConstants.READ && access == SecurityConstants.WRITE)
            return false;

        return true;
    }

    /**
     * Returns ids of permissions assigned directly to the user.
     */
    @Override
    public Iterator<String> getUserPermissionsIds(Connection conn) throws Exception {
        // Reads directly assigned permission ids from the database on each call rather than from
        // the cached maps, returning an empty iterator when there are none.
        String sql = "select up_pe_id from US_USERS_PERMISSIONS where up_us_id = ?";
        String[] pe_id = DBUtils.getSingleColumn(conn, sql, new String[]{id});
        if (pe_id == null) {
            return (new ArrayList<String>()).iterator();
        }
        return Arrays.asList(pe_id).iterator();
    }

    @Override
    public Iterator<String> getRolesNames() {
        return roles.keySet().iterator();
    }

    @Override
    public Iterator<String> getRolePermissionsIds(Connection conn, String rolename) throws Exception {
        // Looks the role up by name; a role with no permissions yields an empty iterator.
        String sql = "select rp_pe_id from US_ROLES, US_ROLES_PERMISSIONS where ro_id = rp_ro_id and ro_name = ?";
        String[] pe_id = DBUtils.getSingleColumn(conn, sql, new String[]{rolename});
        if (null == pe_id) {
            return (new ArrayList<String>()).iterator();
        }
        return Arrays.asList(pe_id).iterator();
    }

    @Override
    public Iterator<String> getRolePermissionsIdsById(Connection conn, String id) throws Exception {
        // Same as the name-based lookup but matched on the role id column, skipping the join with
        // US_ROLES.
        String sql = "select rp_pe_id from US_ROLES_PERMISSIONS where rp_ro_id = ?";
        String[] pe_id = DBUtils.getSingleColumn(conn, sql, new String[]{id});
        if (null == pe_id) {
            return (new ArrayList<String>()).iterator();
        }
        return Arrays.asList(pe_id).iterator();
    }

    @Override
    public boolean hasRole(String role) {

        // Roles map to "true", so a non-null lookup means the role was loaded by the last refresh.
        if (roles.get(role) != null)
            return true;
        else
            return false;
    }

    /**
     * Builds a fresh template hash from the loaded fields, with roles as a name→name hash and the
     * permission tree from refresh.
     */
    @Override
    public HashModel asModel() {
        HashModel user = new HashModel();
        user.put("us_id", id);
        user.put("us_firstname", firstname);
        user.put("us_lastname", lastname);
        user.put("us_username", username);
        // Concatenates with one space; a missing name part appears as the text "null".
        user.put("us_fullname", firstname + " " + lastname);
        user.put("us_lastlogin", lastlogin);
        user.put("us_admin_level", adminlevel);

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

    @Override
    public void putPermissionModel(String table, String id, int access) throws TemplateModelException {
        // Keys are upper-cased here, unlike the permissions map, so templates must use upper-case
        // table and object names.
        HashModel tableModel = (HashModel) permissionModel.get(table.toUpperCase());
        if (tableModel == null)
            tableModel = new HashModel();
        // Put back unconditionally so a newly created table node is attached; re-putting an
        // existing node is harmless.
        permissionModel.put(table.toUpperCase(), tableModel);

        HashModel idModel = (HashModel) tableModel.get(id.toUpperCase());
        if (idModel == null)
            idModel = new HashModel();
        tableModel.put(id.toUpperCase(), idModel);

        // The access value is stored as both key and value so templates can test for its presence.
        idModel.put(String.valueOf(access), String.valueOf(access));

        // WRITE implies READ in the template tree, matching how hasSinglePermission lets a
        // non-READ mask satisfy a read.
        if (access == SecurityConstants.WRITE) {
            idModel.put(String.valueOf(SecurityConstants.READ), String.valueOf(SecurityConstants.READ));
        }
    }

    @Override
    public List<String> getPermissionObjects(String permissionName) {
        // Takes a table name and returns its object keys as a new list, empty when the table has
        // no permissions.
        Map<String,Integer> permission = permissions.get(permissionName);
        List<String> objects = new ArrayList<String>();

        if (permission == null) {
            return objects;
        }

        Iterator<String> iter = permission.keySet().iterator();
        while (iter.hasNext()) {
            String object = iter.next();
            objects.add(object);
        }

        return objects;
    }

    /**
     * SSHA stores Base64 of a 20-byte SHA-1 digest followed by the salt; e.g. 28 decoded bytes
     * means an 8-byte salt.
     */
    private boolean validateSSHA(String actualPass, String expectedPass) throws NoSuchAlgorithmException, IOException {
        byte[] actualPassInBytes = actualPass.getBytes();
        // Password bytes use the platform default charset, so the same text can digest differently
        // under another encoding.
        byte[] expectedPassInBytes = (new Base64()).decode(expectedPass.getBytes());
        byte[] pass = new byte[20];
        System.arraycopy(expectedPassInBytes, 0, pass, 0, 20);
        byte[] salt = new byte[expectedPassInBytes.length - 20];
        System.arraycopy(expectedPassInBytes, 20, salt, 0, expectedPassInBytes.length - 20);

        // Hashes the password then the salt, in that order, as the stored digest was formed.
        MessageDigest md = MessageDigest.getInstance("SHA-1");
        md.update(actualPassInBytes);
        md.update(salt);
        byte[] actualPasswordDigest = md.digest();

        byte[] saltedPasswordDigest = new byte[actualPasswordDigest.length + salt.length];
        System.arraycopy(actualPasswordDigest, 0, saltedPasswordDigest, 0, actualPasswordDigest.length);
        // Appending the salt to the digest rebuilds the full decoded layout so one comparison
        // checks digest and salt together.
        System.arraycopy(salt, 0, saltedPasswordDigest, actualPasswordDigest.length, salt.length);

        // MessageDigest.isEqual compares whole arrays and returns false when lengths differ.
        return MessageDigest.isEqual(expectedPassInBytes, saltedPasswordDigest);
    }

    private boolean validateMD5(String actualPass, String expectedPass) throws NoSuchAlgorithmException, IOException {
        byte[] actualPassInBytes = actualPass.getBytes();
        byte[] expectedPassInBytes = expectedPass.getBytes();

        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(actualPassInBytes);
        // The stored MD5 value is compared as text, so the digest is turned into its hex form by
        // MD5Crypt.toHex before comparing bytes.
        byte[] actualPasswordDigest = MD5Crypt.toHex(md.digest());

        return MessageDigest.isEqual(expectedPassInBytes, actualPasswordDigest);
    }

    /**
     * Static lookup needing no loaded user; returns whatever DBUtils.getSingleValue gives for the
     * single column.
     */
    public static String getUsernameFromId(Connection conn, String us_id) throws SQLException {
        return DBUtils.getSingleValue(conn, "select us_username from US_USERS where us_id=?",
                new String[]{us_id});
    }

    /**
     * Reverse of getUsernameFromId, matching on username instead of id.
     */
    public static String getUserIdFromUsername(Connection conn, String us_username) throws SQLException {
        return DBUtils.getSingleValue(conn, "select us_id from US_USERS where us_username=?",
                new String[]{us_username});
    }

    /**
     * Checks if user is forced to change password.
     * 1) Administrator has set us_force_update_passwd to 'Y'.
     * 2) Last password was set 180 or more days before.
     */
    @Override
    public boolean isForceUpdatePassword(Connection conn) throws SQLException {
        // Reads the flag fresh from the database, so a change by an administrator takes effect
        // without refresh.
        String ret = DBUtils.getSingleValue(conn, "select us_force_update_passwd from US_USERS where us_id=?",
                new String[]{String.valueOf(getId())});
        if (ret.equals("Y"))
            return true;
        
        // The count is 1 when us_lastpassword is at least 180 days before now and 0 otherwise,
        // including when it is null.
        ret = DBUtils.getSingleValue(conn, "select count(us_lastpassword) from US_USERS where us_id=? and us_lastpassword + 180 <= sysdate",
                new String[]{String.valueOf(getId())});
        // The count comes back as text, so it is compared with the string "1".
        if (ret.equals("1"))
            return true;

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
}
