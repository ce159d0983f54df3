/*
 * vp returns the signed data only when a SHA1withRSA signature over the data's default-charset
 * bytes verifies against an X.509 RSA public key. That key is read as Base64 from
 * InAppBilling.getString(1, 0). Empty input gives null, and so does every exception, such as bad
 * Base64 or a key that does not parse.
 */
package com.solsatra.android.ANMP.GloftTOHM.iab;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a purchase's signature against the game's public key, which is one of the game's
 * hidden strings. This build does not hold that key, so no purchase passes.
 */
public class Security {
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * Returns the signed data when the signature verifies, null otherwise.
     */
    public static String vp(String signedData, String signature) {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature))
            return null;
        try {
            // The key is looked up and parsed afresh on every call; nothing is cached between
            // verifications.
            byte[] key = Base64.decode(InAppBilling.getString(1, 0), Base64.DEFAULT);
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM)
                    .generatePublic(new X509EncodedKeySpec(key));
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(publicKey);
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT)) ? signedData : null;
        } catch (Exception e) {
            return null;
        }
    }
}
