// Stand-in for the Google Mobile Ads SDK (not served here): what answered an ad request.
package com.google.android.gms.ads;

import com.google.ads.mediation.admob.AdMobAdapter;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class ResponseInfo {
    /**
     * A random UUID per instance, not an ID returned by an ad server.
     */
    private final String responseId = UUID.randomUUID().toString();
    private final List<AdapterResponseInfo> adapterResponses;

    public ResponseInfo(long latencyMillis) {
        adapterResponses = Collections.singletonList(
                new AdapterResponseInfo(AdMobAdapter.class.getName(), latencyMillis));
    }

    public String getResponseId() {
        return responseId;
    }

    public String getMediationAdapterClassName() {
        return AdMobAdapter.class.getName();
    }

    public List<AdapterResponseInfo> getAdapterResponses() {
        return adapterResponses;
    }

    @Override
    public String toString() {
        return "{ Response ID: " + responseId + ", Adapter responses: " + adapterResponses + " }";
    }
}
