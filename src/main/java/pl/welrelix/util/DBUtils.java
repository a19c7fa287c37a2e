package pl.welrelix.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs prepared statements with string parameters and reads their results as strings.
 */
public class DBUtils {

	private DBUtils() {}

	/**
	 * Returns columns of the first row, or null when there is no row
	 */
	public static String[] getSingleRow(Connection conn, String sql, String[] params) throws SQLException {
		try (PreparedStatement pstm = prepare(conn, sql, params); ResultSet rs = pstm.executeQuery()) {
			if (!rs.next()) {
				return null;
			}
			String[] row = new String[rs.getMetaData().getColumnCount()];
			for (int i = 0; i < row.length; i++) {
				row[i] = rs.getString(i + 1);
			}
			return row;
		}
	}

	/**
	 * Returns the first column of every row, or null when there is no row
	 */
	public static String[] getSingleColumn(Connection conn, String sql, String[] params) throws SQLException {
		try (PreparedStatement pstm = prepare(conn, sql, params); ResultSet rs = pstm.executeQuery()) {
			List<String> column = new ArrayList<String>();
			while (rs.next()) {
				column.add(rs.getString(1));
			}
			return column.isEmpty() ? null : column.toArray(new String[column.size()]);
		}
	}

	/**
	 * Returns the first column of the first row, or null when there is no row
	 */
	public static String getSingleValue(Connection conn, String sql, String[] params) throws SQLException {
		String[] row = getSingleRow(conn, sql, params);
		return row == null ? null : row[0];
	}

	/**
	 * Executes an update, committing the connection when commit is true and it does not auto-commit
	 */
	public static void makeSqlUpdate(Connection conn, String sql, String[] params, boolean commit) throws SQLException {
		try (PreparedStatement pstm = prepare(conn, sql, params)) {
			pstm.executeUpdate();
		}
		if (commit && !conn.getAutoCommit()) {
			conn.commit();
		}
	}

	private static PreparedStatement prepare(Connection conn, String sql, String[] params) throws SQLException {
		PreparedStatement pstm = conn.prepareStatement(sql);
		for (int i = 0; params != null && i < params.length; i++) {
			pstm.setString(i + 1, params[i]);
		}
		return pstm;
	}
}
