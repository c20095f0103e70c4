// Stand-in for a running React Native instance's context: getJSModule answers a device event
// emitter that records what JS would be sent.
package com.lorvelix.utils.stubs;

import android.content.Context;

import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;
import java.util.List;

public class JsContext extends ReactApplicationContext {
    public final List<Object[]> events = new ArrayList<>();

    public JsContext(Context context) {
        super(context);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> type) {
        return (T) (DeviceEventManagerModule.RCTDeviceEventEmitter) (name, data) -> events.add(new Object[]{name, data});
    }
}
