package com.garrilia.dti.purchasing.android.googleplay.billing.verification;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.billingclient.api.Purchase;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks on the device that Google Play signed the purchase: its signature over the original JSON
 * must verify (SHA1withRSA) with the app's public key.
 */
public class LocalVerificationManager implements IVerificationManager {
    private static final String TAG = "LocalVerificationManager";
    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * The app's Base64-encoded X.509 RSA public key, from the Play Console. The integrating game
     * puts its own key here; while it is empty every purchase is rejected.
     */
    private static final String BASE_64_ENCODED_PUBLIC_KEY = "";

    @Override
    public boolean verify(Purchase purchase) {
        // Checked first, so a missing key is logged as such and not as a decoding failure.
        if (TextUtils.isEmpty(BASE_64_ENCODED_PUBLIC_KEY)) {
            Log.w(TAG, "no public key is set - rejecting purchase " + purchase.getOrderId());
            return false;
        }
        // Rejected before decoding, so the log names the missing signature.
        if (TextUtils.isEmpty(purchase.getSignature())) {
            Log.w(TAG, "purchase " + purchase.getOrderId() + " has no signature - rejecting");
            return false;
        }

        try {
            // The key is decoded and parsed on every call; a malformed key throws into the catch
            // below, so every purchase is rejected.
            PublicKey publicKey = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM).generatePublic(
                    new X509EncodedKeySpec(Base64.decode(BASE_64_ENCODED_PUBLIC_KEY, Base64.DEFAULT)));
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(publicKey);
            // The signature covers the exact original JSON as UTF-8 bytes; JSON serialized again
            // would not verify.
            signature.update(purchase.getOriginalJson().getBytes(StandardCharsets.UTF_8));
            if (signature.verify(Base64.decode(purchase.getSignature(), Base64.DEFAULT))) {
                return true;
            }
            Log.w(TAG, "signature does not match purchase " + purchase.getOrderId() + " - rejecting");
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // IllegalArgumentException: the key or the signature is not valid Base64
            Log.e(TAG, "could not check purchase " + purchase.getOrderId() + ": " + e);
        }
        // Reached on a mismatch or on any exception: a purchase that cannot be checked is
        // rejected.
        return false;
    }
}
