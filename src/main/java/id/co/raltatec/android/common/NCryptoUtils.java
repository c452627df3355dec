/*
 * Hashes text with MD5 and renders the digest as hex.
 */
package id.co.raltatec.android.common;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class NCryptoUtils {

	private NCryptoUtils() {
	}

	/** MD5 of the UTF-8 bytes of aText as 32 lower-case hex characters. */
	public static String Md5(String aText) {
		try {
			// String.valueOf turns a null argument into the text "null", so Md5(null) hashes those
			// four characters.
			byte[] digest = MessageDigest.getInstance("MD5").digest(String.valueOf(aText).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			// Masking makes each byte 0..255 and %02x pads it, so byte -1 prints "ff" and byte 10
			// prints "0a".
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
