/*
 * Exposes a JavaScript-callable check that makes the user confirm the device lock-screen
 * credential. checkDeviceCredentials asks KeyguardManager for a confirmation intent, then hands it
 * to doAuthenticate on the UI thread. doAuthenticate registers a one-shot result listener and
 * launches the intent with request code 101. The listener resolves the promise with "OK" on
 * RESULT_OK and rejects it otherwise; a missing intent or a failed launch rejects with
 * deviceCredentialFailed.
 */
package com.lorvelix.utils.credentials;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class CredentialModule extends ReactContextBaseJavaModule {

    private static ReactApplicationContext reactContext;

    public CredentialModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "CredentialModule";
    }

    @ReactMethod
    void checkDeviceCredentials(final Promise promise) {

        final Intent credentialsIntent = ((KeyguardManager) getCurrentActivity().getSystemService(Context.KEYGUARD_SERVICE)).createConfirmDeviceCredentialIntent("", "");
        // A null intent, which KeyguardManager returns when no secure lock is set, rejects at once
        // without showing any screen.
        if (credentialsIntent != null) {
            // React methods run off the main thread, so the launch is posted to the activity's UI
            // thread.
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    doAuthenticate(promise,credentialsIntent);
                }
            });
        } else {
            promise.reject("deviceCredentialFailed", "Device Credential Failed");
        }
    }

    private void doAuthenticate(final Promise promise,Intent credentialsIntent){
        ActivityEventListener intentResultEvent = new ActivityEventListener() {
            @Override
            public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                // Every activity result in the app reaches this listener, so results with other
                // request codes are ignored and the listener stays registered until its own result
                // arrives.
                if (requestCode != 101) {
                    return;
                }
                // The listener is removed before the promise is settled, so later results can't
                // try to settle the same promise again.
                getReactApplicationContext().removeActivityEventListener(this);
                if (resultCode == Activity.RESULT_OK) {
                    promise.resolve("OK");
                }
                else {
                    promise.reject("authenticationFailed", "Authentication Failed");
                }
            }

            @Override
            public void onNewIntent(Intent intent) {

            }
        };
        try{
            // The listener is added before the launch so the result can't arrive unobserved; if
            // the launch throws, it is removed again and the promise rejected.
            getReactApplicationContext().addActivityEventListener(intentResultEvent);
            getCurrentActivity().startActivityForResult(credentialsIntent, 101);
        }catch (Exception ex){
            getReactApplicationContext().removeActivityEventListener(intentResultEvent);
            promise.reject("deviceCredentialFailed", "Device Credential Failed");
        }
    }
}
