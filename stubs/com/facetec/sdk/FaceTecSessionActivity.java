// Stand-in for the FaceTec face SDK (not served): a plain session with no camera. Each attempt
// hands the processor a completed result made from the session token; retry runs another attempt,
// up to MAX_ATTEMPTS, after which the session ends as the user giving up.
package com.facetec.sdk;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class FaceTecSessionActivity {
    static final int MAX_ATTEMPTS = 3;

    private FaceTecSessionActivity() {
    }

    public static void createAndLaunchSession(Context context, FaceTecFaceScanProcessor processor, String sessionToken) {
        new Session(processor, sessionToken).attempt();
    }

    private static final class Session implements FaceTecFaceScanResultCallback {
        private final FaceTecFaceScanProcessor processor;
        private final String sessionToken;
        private int attempts = 0;
        private boolean ended = false;

        Session(FaceTecFaceScanProcessor processor, String sessionToken) {
            this.processor = processor;
            this.sessionToken = sessionToken;
        }

        void attempt() {
            attempts++;
            String scan = encode("face-scan:" + sessionToken + ":" + attempts);
            FaceTecSessionResult result = new FaceTecSessionResult(FaceTecSessionStatus.SESSION_COMPLETED_SUCCESSFULLY,
                    sessionToken, scan, new String[]{encode("audit:" + attempts)}, new String[]{encode("audit-low:" + attempts)});
            processor.processSessionWhileFaceTecSDKWaits(result, this);
        }

        private static String encode(String text) {
            return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
        }

        @Override
        public void cancel() {
            ended = true;
        }

        @Override
        public void retry() {
            if (ended) return;
            if (attempts >= MAX_ATTEMPTS) {
                ended = true;
                processor.processSessionWhileFaceTecSDKWaits(new FaceTecSessionResult(FaceTecSessionStatus.USER_CANCELLED,
                        sessionToken, null, new String[0], new String[0]), this);
                return;
            }
            attempt();
        }

        @Override
        public void uploadProgress(float progress) {
        }
    }
}
