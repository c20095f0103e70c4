/*
 * Gives React Native the four native modules of this library, each built on the same
 * ReactApplicationContext, and no view managers.
 */
package com.lorvelix.utils;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.lorvelix.utils.credentials.CredentialModule;
import com.lorvelix.utils.deviceInfo.DeviceInfoModule;
import com.lorvelix.utils.encryptionModule.EncryptionModule;
import com.lorvelix.utils.gss.GssModule;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The package a React Native app adds to its packages list to load these modules.
 */
public class UtilsPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call makes a fresh instance of every module; Arrays.asList returns a fixed-size
        // list.
        return Arrays.<NativeModule>asList(
                new CredentialModule(reactContext),
                new DeviceInfoModule(reactContext),
                new EncryptionModule(reactContext),
                new GssModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // Empty because this package registers no native UI components.
        return Collections.emptyList();
    }
}
