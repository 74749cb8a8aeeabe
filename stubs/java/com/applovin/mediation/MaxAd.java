// Stand-in for AppLovin MAX's MaxAd: the loaded ad.
package com.applovin.mediation;

public interface MaxAd {
    String getNetworkName();

    String getAdUnitId();

    double getRevenue();
}
