package pl.welrelix.servlet.security;

import freemarker.template.TemplateModelException;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

import pl.welrelix.freemarker.HashModel;

public interface EgovUser {
	public static enum Types {ADMIN_MIM,GO, PUBLIC};

	public int getId();
	public int getAdminLevel();
	public String getUserName();
	public Types getType();
	public boolean validatePassword(String actualPass, String expectedPass)
			throws NoSuchAlgorithmException, IOException;
	public void refresh(Connection conn) throws Exception;
	public boolean hasLoggedIn();
	public boolean hasPermission(String table, String scope, int access);
	public Iterator<String> getUserPermissionsIds(Connection conn) throws Exception;
	public Iterator<String> getRolesNames();
	public Iterator<String> getRolePermissionsIds(Connection conn, String rolename) throws Exception;
	public Iterator<String> getRolePermissionsIdsById(Connection conn, String id) throws Exception;
	public boolean hasRole(String role);
	public HashModel asModel();
	public void putPermissionModel(String table, String id, int access) throws TemplateModelException;
	public List<String> getPermissionObjects(String permissionName);

	/**
	 * Checks whether the user has to change the password (forced by flag or expired)
	 * 
	 * @param conn
	 *            connection to database
	 * @return true if the password must be changed; false otherwise
	 * @throws SQLException
	 *             when anything bad happened
	 */
	public boolean isForceUpdatePassword(Connection conn) throws SQLException;
	public String getFax();
	public String getEmail();
	public String getPhone();
}
