// Stand-in for the FaceTec face SDK (not served): its initialisation is the face SDK's licence
// check, and this stand-in always refuses it.
package com.facetec.sdk;

import android.content.Context;

public final class FaceTecSDK {
    private FaceTecSDK() {
    }

    public abstract static class InitializeCallback {
        public abstract void onCompletion(boolean successful);
    }

    public static void initializeInProductionMode(Context context, String licenseText, String deviceKeyIdentifier,
                                                  String publicFaceScanEncryptionKey, InitializeCallback callback) {
        callback.onCompletion(false);
    }
}
