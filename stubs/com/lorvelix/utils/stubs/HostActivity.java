// Stand-in for a React Native host activity and its bridge: loads UtilsPackage's modules, resumes
// the React context with itself, forwards activity results to it, and calls @ReactMethods as JS
// does, the promise last.
package com.lorvelix.utils.stubs;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactMethod;
import com.lorvelix.utils.UtilsPackage;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class HostActivity extends FragmentActivity {
    public JsContext react;
    private List<NativeModule> modules;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        react = new JsContext(this);
        modules = new UtilsPackage().createNativeModules(react);
    }

    @Override
    protected void onResume() {
        super.onResume();
        react.onHostResume(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        react.onActivityResult(this, requestCode, resultCode, data);
    }

    public JsPromise call(String module, String method, Object... args) throws Exception {
        JsPromise promise = new JsPromise();
        Object[] a = Arrays.copyOf(args, args.length + 1);
        a[args.length] = promise;
        for (NativeModule m : modules)
            for (Method x : m.getClass().getDeclaredMethods())
                if (m.getName().equals(module) && x.getName().equals(method) && x.isAnnotationPresent(ReactMethod.class)) {
                    x.setAccessible(true);
                    // Invoked at once on the caller's thread, unlike React Native, which queues
                    // each promise-taking @ReactMethod call onto its native modules thread.
                    x.invoke(m, a);
                }
        return promise;
    }
}
