package pl.welrelix.egov.utils.crypto.sec;

/**
 * Helpers for {MD5} stored passwords.
 */
public class MD5Crypt {

	private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes();

	private MD5Crypt() {}

	/**
	 * Returns bytes as lower-case hex digits in ASCII, two per byte
	 */
	public static byte[] toHex(byte[] bytes) {
		byte[] hex = new byte[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			hex[2 * i] = HEX_DIGITS[(bytes[i] >> 4) & 0xf];
			hex[2 * i + 1] = HEX_DIGITS[bytes[i] & 0xf];
		}
		return hex;
	}
}
