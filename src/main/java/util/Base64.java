/*
 * Builds a string from the char array and decodes it with android.util.Base64 using the DEFAULT
 * flag.
 */
package util;

/**
 * Base64 for the reminder texts; hands on to the platform's decoder.
 */
public final class Base64 {
	private Base64() {
	}

	public static byte[] decode(char[] data) {
		return android.util.Base64.decode(new String(data), android.util.Base64.DEFAULT);
	}
}
