package org.galvivo.iap.googleplay;

import android.text.TextUtils;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.galvivo.foundation.Foundation;
import org.galvivo.foundation.Log;

/**
 * Checks that a purchase was signed by the store with the application's key.
 */
public final class IapSecurity {

    private IapSecurity() {
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of purchaseData under the
     * application's public key (base64 of an X.509 RSA key).
     */
    public static boolean verifyPurchase(String productId, String purchaseData, String signature) {
        String encodedKey = Foundation.getApplicationPublicKey();
        // Any empty input fails without an attempt to verify.
        if (TextUtils.isEmpty(encodedKey) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature)) {
            Log.e(IapService.TAG, "purchase verification failed for %s: missing key, data or signature", productId);
            return false;
        }

        try {
            // Key and signature are both base64 in Base64.DEFAULT. A bad key or bad encoding
            // throws and lands in the catch, giving false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(encodedKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The exact UTF-8 bytes of purchaseData are verified, so any change to the text breaks
            // the signature.
            verifier.update(purchaseData.getBytes("UTF-8"));
            if (verifier.verify(Base64.decode(signature, Base64.DEFAULT))) {
                return true;
            }
            Log.e(IapService.TAG, "signature verification failed for %s", productId);
        } catch (Exception e) {
            Log.e(IapService.TAG, "purchase verification failed for %s: %s", productId, e.toString());
        }
        return false;
    }
}
