package pl.welrelix.util;

/**
 * Small helpers for values read from the database.
 */
public class EgovUtils {

	private EgovUtils() {}

	/**
	 * Returns value when it is a whole number, else defaultValue
	 */
	public static String getNumber(String value, int defaultValue) {
		try {
			return String.valueOf(Integer.parseInt(value));
		} catch (NumberFormatException e) {
			return String.valueOf(defaultValue);
		}
	}
}
