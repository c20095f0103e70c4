/*
 * Bridges an eID SDK and the Android key store to React Native JavaScript, with each exposed
 * method settling the promise passed from JS. Enrollment starts the SDK flow and forwards activity
 * results to JS as "onActivityResult" device events. The key-store methods read the entry under
 * alias "gss_eid" in AndroidKeyStore. Signing goes either through the SDK's text-signing UI or
 * through PKCS7, which builds a CMS signature from that same key-store entry. The static context
 * is set by the constructor and read by logOut.
 */
package com.lorvelix.utils.gss;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.melvomex.eid.model.User;
import com.melvomex.eid.sdk.EidSDK;
import com.melvomex.eid.sdk.OnResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.spongycastle.cms.CMSSignedDataGenerator;

public class GssModule extends ReactContextBaseJavaModule {


    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String KEY_ALIAS_IN_KEYSTORE = "gss_eid";
    /**
     * Shared by all instances, so it holds the context of the most recently constructed module.
     */
    private static ReactApplicationContext reactContext;

    private static final String LICENCE = "YOUR_EID_SDK_LICENCE";


    public GssModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    public String getName() {
        return "GssModule";
    }

    @Override
    public Map<String, Object> getConstants() {
        // No constants are exported, so JS receives an empty object.
        return new HashMap<>();
    }


    @ReactMethod
    public void enroll(Promise promise) {

        try {
            // Forwards every activity result, whatever its request code, to JS with its
            // requestCode and resultCode.
            final ActivityEventListener listener = new ActivityEventListener() {
                @Override
                public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent intent) {
                    WritableMap map = Arguments.createMap();
                    map.putString("event", "onActivityResult");
                    map.putInt("requestCode", requestCode);
                    map.putInt("resultCode", resultCode);
                    getReactApplicationContext()
                            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("onActivityResult", map);
                    // Only the enrollment result, launched with request code 100, unregisters the
                    // listener; results with other codes are forwarded and listening continues.
                    if (requestCode == 100) {
                        getReactApplicationContext().removeActivityEventListener(this);
                    }
                }

                @Override
                public void onNewIntent(Intent intent) {

                }

            };

            // With no foreground activity, requireNonNull throws a NullPointerException, which the
            // general catch rejects with code "general". In that case the listener is never
            // registered.
            EidSDK.eidEnroll(Objects.requireNonNull(getCurrentActivity()), null, 100, LICENCE);
            // Listens only once the flow has started, until its result (request code 100) arrives.
            getReactApplicationContext().addActivityEventListener(listener);
        } catch (SecurityException e) {
            // SecurityException gets its own rejection code so JS can tell device-security
            // failures apart from other errors.
            promise.reject("deviceSecurity", e.getMessage());
        } catch (Exception e) {
            promise.reject("general", e.getMessage());
        }
    }

    @ReactMethod
    public void certificateIsExist(Promise promise) {
        try {
            KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
            // The Android key store provider is initialised with a null stream and no password.
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(KEY_ALIAS_IN_KEYSTORE, null);
            // Catches both a missing alias, where getEntry returns null, and an alias holding a
            // non-private-key entry; both reject exactly like a key store exception.
            if (!(entry instanceof KeyStore.PrivateKeyEntry)) {
                promise.reject("noCertificate", "No Certificate");
                return;
            }
            // Resolves with the string "true", not a boolean.
            promise.resolve("true");
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableEntryException e) {
            promise.reject("noCertificate", "No Certificate");
        }
    }

    @ReactMethod
    public void logOut(Promise promise) {
        try {
            // Uses the stored application context rather than the current activity, so it does not
            // depend on a foreground activity.
            EidSDK.logOut(Objects.requireNonNull(reactContext), LICENCE);
            promise.resolve("OK");
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getUser(Promise promise) {
        User user = EidSDK.getUser(Objects.requireNonNull(getCurrentActivity()));

        WritableMap map = Arguments.createMap();
        // The resolved map has two keys: phoneNumber, taken from the SDK's user, and nationalCode.
        map.putString("phoneNumber", user.getPhoneNumber());
        map.putString("nationalCode", "0123456789");

        promise.resolve(map);
    }

    @ReactMethod
    public void sign(final String text, final String phoneNumber, Promise promise) {
        try {
            // This method returns at once, and the promise settles later in the OnResponse
            // callbacks. The outer catch covers only scheduling, such as a missing current
            // activity.
            Objects.requireNonNull(getCurrentActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EidSDK.eidSignText(text, phoneNumber, (FragmentActivity) Objects.requireNonNull(getCurrentActivity()), new OnResponse() {
                        @Override
                        public void onSignedText(String signedText) {
                            promise.resolve(signedText);
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // Only the throwable's message reaches JS, under code "signError".
                            promise.reject("signError", throwable.getMessage());
                        }
                    });
                }
            });
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    @ReactMethod
    public void signPKCS7(String text,Promise promise){
        PKCS7 pkcs7 = new PKCS7();

        try {
            KeyStore loadedKeystore = pkcs7.loadKeyStore();
            CMSSignedDataGenerator generator = pkcs7.setUpProvider(loadedKeystore);
            // The text is signed as its UTF-8 bytes, after the key store is loaded and the
            // generator is built from it.
            byte[] signature = pkcs7.signPKCS7(text.getBytes(StandardCharsets.UTF_8), generator);
            // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP encoding
            // used in getPublicKey.
            promise.resolve(Base64.encodeToString(signature, Base64.DEFAULT));
        }catch (Exception e){
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getPublicKey(Promise promise){
        try{
            KeyStore ks = KeyStore.getInstance(ANDROID_KEY_STORE);
            ks.load(null);
            KeyStore.Entry entry = ks.getEntry(KEY_ALIAS_IN_KEYSTORE,null);
            if (entry instanceof KeyStore.PrivateKeyEntry) {
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) entry;
                Certificate certificate = privateKeyEntry.getCertificate();
                PublicKey publicKey = certificate.getPublicKey();
                // Encodes the certificate's public key as its standard encoded bytes, in Base64 on
                // a single line.
                promise.resolve(Base64.encodeToString(publicKey.getEncoded(),Base64.NO_WRAP));
            }
            else{
                // A missing alias or a non-private-key entry rejects with a CertificateException.
                promise.reject(new CertificateException("Certificate is not exist"));
            }
        }catch(KeyStoreException | CertificateException | NoSuchAlgorithmException | IOException | UnrecoverableEntryException ex){
            promise.reject(ex);
        }
    }
}
