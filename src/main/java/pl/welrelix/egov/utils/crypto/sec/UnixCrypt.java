package pl.welrelix.egov.utils.crypto.sec;

/**
 * Checks {crypt} stored passwords, traditional DES crypt(3).
 */
public class UnixCrypt {

	private UnixCrypt() {}

	/**
	 * Returns true when crypt(3) of entered, salted with the first two characters of encrypted, equals encrypted
	 */
	public static boolean matches(String encrypted, String entered) {
		return encrypted.equals(org.apache.commons.codec.digest.UnixCrypt.crypt(entered, encrypted.substring(0, 2)));
	}
}
