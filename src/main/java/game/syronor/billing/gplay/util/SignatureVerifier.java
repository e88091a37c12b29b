/*
 * Checks a purchase's signature. The base64 key is decoded into an RSA public key, the signed
 * data's UTF-8 bytes go to a SHA1withRSA verifier, and the decoded signature is checked against
 * them. Every failure is logged under TAG and returned as false, never thrown.
 */
package game.syronor.billing.gplay.util;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks that purchase data was signed (SHA1withRSA) by the private half of the app's public key
 * (base64 X.509, the manifest's android.publickey).
 */
public class SignatureVerifier {
    private static final String TAG = "SignatureVerifier";

    /** False when any argument is empty, the key or signature is not valid base64, or it fails. */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // The empty checks come first, so decoding and key parsing never see empty input.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }
        try {
            byte[] keyBytes = Base64.decode(base64PublicKey, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // These are the UTF-8 bytes of the string exactly as given, so any change to the text,
            // even whitespace, makes verify fail.
            sig.update(signedData.getBytes(StandardCharsets.UTF_8));
            if (!sig.verify(Base64.decode(signature, Base64.DEFAULT))) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.w(TAG, "Signature verification failed: " + e);
            return false;
        }
    }
}
