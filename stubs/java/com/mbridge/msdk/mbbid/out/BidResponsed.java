// Stand-in for Mintegral's BidResponsed: a bid's token and price.
package com.mbridge.msdk.mbbid.out;

import android.content.Context;

public class BidResponsed {
    private final String bidToken;
    private final String price;
    private boolean won;

    public BidResponsed(String bidToken, String price) {
        this.bidToken = bidToken;
        this.price = price;
    }

    public String getBidToken() {
        return bidToken;
    }

    public String getPrice() {
        return price;
    }

    /**
     * Only sets a flag here: no win notice reaches any server, unlike the SDK.
     */
    public void sendWinNotice(Context context) {
        won = true;
    }
}
