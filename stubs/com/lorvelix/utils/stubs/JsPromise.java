// Stand-in for the promise JS passes to a module's method: records how it settled. PromiseImpl's
// rejects all end in the four-argument one, which builds a native map: it is replaced here.
package com.lorvelix.utils.stubs;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.WritableMap;

public class JsPromise extends PromiseImpl {
    public Object value;
    public String code, message;
    public boolean resolved, rejected;

    public JsPromise() {
        super(null, null);
    }

    @Override
    public void resolve(Object v) {
        value = v;
        resolved = true;
    }

    @Override
    public void reject(String c, String m, Throwable e, WritableMap userInfo) {
        code = c;
        message = m != null || e == null ? m : e.toString();
        rejected = true;
    }

    @Override
    public String toString() {
        return resolved ? "resolved " + value : rejected ? "rejected " + code + ": " + message : "pending";
    }
}
