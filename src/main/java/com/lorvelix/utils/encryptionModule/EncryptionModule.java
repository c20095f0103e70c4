/*
 * Bridges JavaScript calls to the shared Cryptographer, obtained with the current activity as
 * context. encrypt returns Base64 cipher text, decrypt turns Base64 cipher text back into a UTF-8
 * string, and getPublicKey returns the client's Base64 public point. Each method rejects its
 * promise with the caught IOException or CryptoException.
 */
package com.lorvelix.utils.encryptionModule;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.io.IOException;
import java.nio.charset.Charset;

import org.spongycastle.crypto.CryptoException;

public class EncryptionModule extends ReactContextBaseJavaModule {

    public EncryptionModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "EncryptionModule";
    }

    @ReactMethod
    public void encrypt(String message, Promise promise) {
        try {
            promise.resolve(Cryptographer.getInstance(getCurrentActivity()).encryptSymmetric(message));
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void decrypt(String message, Promise promise) {
        try {
            // Decrypted bytes are decoded as UTF-8, the same encoding encryptSymmetric uses to
            // turn text into bytes.
            promise.resolve(new String(Cryptographer.getInstance(getCurrentActivity()).decryptSymmetric(message), Charset.forName("UTF-8")));
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        } catch (CryptoException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }

    @ReactMethod
    public void getPublicKey(Promise promise) {
        try {
            // The cast requires getInstance to return an ECC; otherwise a ClassCastException is
            // thrown instead of the promise being rejected.
            promise.resolve(((ECC) Cryptographer.getInstance(getCurrentActivity())).getClientPublicKey());
        } catch (IOException e) {
            e.printStackTrace();
            promise.reject(e);
        }
    }
}
