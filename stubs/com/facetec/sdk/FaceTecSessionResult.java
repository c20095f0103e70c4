// Stand-in for the FaceTec face SDK (not served): what a face session captured.
package com.facetec.sdk;

public final class FaceTecSessionResult {
    private final FaceTecSessionStatus status;
    private final String sessionId;
    private final String faceScan;
    private final String[] auditTrail;
    private final String[] lowQualityAuditTrail;

    public FaceTecSessionResult(FaceTecSessionStatus status, String sessionId, String faceScan,
                                String[] auditTrail, String[] lowQualityAuditTrail) {
        this.status = status;
        this.sessionId = sessionId;
        this.faceScan = faceScan;
        this.auditTrail = auditTrail;
        this.lowQualityAuditTrail = lowQualityAuditTrail;
    }

    public FaceTecSessionStatus getStatus() {
        return status;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getFaceScanBase64() {
        return faceScan;
    }

    public String[] getAuditTrailCompressedBase64() {
        return auditTrail;
    }

    public String[] getLowQualityAuditTrailCompressedBase64() {
        return lowQualityAuditTrail;
    }
}
