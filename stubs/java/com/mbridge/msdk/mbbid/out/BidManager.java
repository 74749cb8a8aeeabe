// Stand-in for Mintegral's BidManager: the stand-in network bids a price of zero with a fresh token.
package com.mbridge.msdk.mbbid.out;

import java.util.UUID;

import standin.ads.AdStandIn;

public class BidManager {
    private final String placementId;
    private final String unitId;
    private BidListennning listener;

    public BidManager(String placementId, String unitId) {
        this.placementId = placementId;
        this.unitId = unitId;
    }

    public void setBidListener(BidListennning listener) {
        this.listener = listener;
    }

    public void bid() {
        AdStandIn.load(() -> {
            if (listener != null) listener.onSuccessed(new BidResponsed(UUID.randomUUID().toString(), "0.0"));
        }, () -> {
            if (listener != null) listener.onFailed(AdStandIn.NO_FILL);
        });
    }
}
