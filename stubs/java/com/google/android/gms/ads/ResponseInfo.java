// Stand-in for Google Mobile Ads' ResponseInfo: the stand-in network serves its own ads, with no adapter.
package com.google.android.gms.ads;

public class ResponseInfo {
    public String getMediationAdapterClassName() {
        return "com.google.ads.mediation.admob.AdMobAdapter";
    }
}
