package id.co.raltatec.android.payment.google;

import android.text.TextUtils;
import android.util.Base64;

import id.co.raltatec.android.common.NLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Google Play purchase: the purchase JSON must carry a SHA1withRSA signature made with the
 * private key whose public half is the app's base64 license key.
 */
public final class GoogleWalletSignatureVerification {

	private static final String KTag = "GoogleWalletSignatureVerification";

	private GoogleWalletSignatureVerification() {
	}

	/** True only when every argument is present and the signature verifies; false on any failure. */
	public static boolean verify(String aBase64PublicKey, String aSignedData, String aSignature) {
		if (TextUtils.isEmpty(aBase64PublicKey) || TextUtils.isEmpty(aSignedData) || TextUtils.isEmpty(aSignature)) {
			NLog.e(KTag, "Purchase verification failed: missing data.");
			return false;
		}
		try {
			byte[] keyBytes = Base64.decode(aBase64PublicKey, Base64.DEFAULT);
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(aSignedData.getBytes(StandardCharsets.UTF_8));
			if (sig.verify(Base64.decode(aSignature, Base64.DEFAULT))) {
				return true;
			}
			NLog.e(KTag, "Signature verification failed.");
		} catch (Exception e) {
			NLog.e(KTag, "Purchase verification failed.", e);
		}
		return false;
	}
}
