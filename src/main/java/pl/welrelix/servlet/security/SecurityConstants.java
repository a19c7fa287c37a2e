/*
 * Scope markers and access levels for the permission checks; WRITE implies READ.
 */
package pl.welrelix.servlet.security;

public class SecurityConstants {
	
	public static final String ENTIRE_TABLE="0";
	public static final String ANY="*";
	
	public static final int READ=0;
	public static final int WRITE=1;
	
	private SecurityConstants() {}

}
