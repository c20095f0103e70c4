package com.melvomex.eid.common;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * The SDK's settings. baseUrl points the SDK at the eID server and ends with "/".
 */
public final class Config {
    private Config() {
    }

    // The SDK maker's public key: a licence is its SHA256withECDSA signature over the host app's
    // package name, in Base64.
    private static final String LICENSE_PUBLIC_KEY =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE2/mh4o8AtPImqrotLAM+OyHKy9mKmgerfcj6KYv2H8n469aHv9N1miock46pR/a1jHe4WMpnmW9yCzdXeWUN4g==";

    public static boolean mSelectImageFromGallery = false;
    public static String apiKey = null;
    // The bearer token that the OTP calls carry.
    public static String token = "";
    public static String baseUrl = "https://eid.example.invalid/api/";
    // The face SDK's keys: placeholder settings.
    public static String deviceLicenseKeyIdentifier = "DEVICE_LICENSE_KEY_IDENTIFIER";
    public static String publicFaceMapEncryptionKey = "PUBLIC_FACE_MAP_ENCRYPTION_KEY";

    public static String getBaseUrl() {
        return baseUrl;
    }

    public static String getDeviceLicenseKeyIdentifier() {
        return deviceLicenseKeyIdentifier;
    }

    public static String getPublicFaceMapEncryptionKey() {
        return publicFaceMapEncryptionKey;
    }

    /**
     * The licence check: apiKey must verify as the maker's signature over the package name.
     */
    public static boolean keyIsValid(Context context) {
        try {
            PublicKey key = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(LICENSE_PUBLIC_KEY, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(context.getPackageName().getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(apiKey, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }
}
