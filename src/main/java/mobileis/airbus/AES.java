package mobileis.airbus;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the auth token with AES. The result goes into the query string unencoded, so it is
 * written as hex.
 */
class AES {
	static String CONSUMER_KEY = "mobileisairbus";

	// 16 bytes, AES-128
	private static final String KEY = "mobileis.airbus!";

	static String encrypt(String text) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes("utf-8"), "AES"));
		byte[] encrypted = cipher.doFinal(text.getBytes("utf-8"));
		StringBuilder hex = new StringBuilder();
		// Two lowercase hex digits per byte, so the output is twice the ciphertext length; the
		// 0xff mask gives 0-255, e.g. byte -1 becomes "ff".
		for (byte b : encrypted)
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}
}
