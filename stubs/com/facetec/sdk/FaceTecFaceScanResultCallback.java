// Stand-in for the FaceTec face SDK (not served): how the app answers a face scan.
package com.facetec.sdk;

public interface FaceTecFaceScanResultCallback {
    void cancel();

    void retry();

    void uploadProgress(float progress);
}
