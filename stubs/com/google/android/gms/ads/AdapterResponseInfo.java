// Stand-in for the Google Mobile Ads SDK (not served here): one adapter's part of a response.
package com.google.android.gms.ads;

public class AdapterResponseInfo {
    private final String adapterClassName;
    private final long latencyMillis;

    AdapterResponseInfo(String adapterClassName, long latencyMillis) {
        this.adapterClassName = adapterClassName;
        this.latencyMillis = latencyMillis;
    }

    @Override
    public String toString() {
        return "{ Adapter: " + adapterClassName + ", Latency: " + latencyMillis + " }";
    }
}
