/*
 * Returns the device model and manufacturer from Build to JavaScript as a fresh map with the keys
 * deviceName and deviceMan, resolved through a promise.
 */
package com.lorvelix.utils.deviceInfo;

import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.util.Map;

public class DeviceInfoModule extends ReactContextBaseJavaModule {

  private static ReactApplicationContext reactContext;

  public DeviceInfoModule(ReactApplicationContext context) {
    super(context);
    this.reactContext = context;
  }

  @Override
  public String getName() {
    return "DeviceInfoModule";
  }

  @Override
  public Map<String, Object> getConstants() {

    return null;
  }

  @ReactMethod
  public void getInfo(Promise promise) {

    // The map is built on each call, so the values are read when getInfo is called, not when the
    // module is created.
    WritableMap deviceInfo = Arguments.createMap();

    deviceInfo.putString("deviceName", Build.MODEL);
    deviceInfo.putString("deviceMan", Build.MANUFACTURER);

    promise.resolve(deviceInfo);
  }
}
