// Stand-in for Mintegral's MBBidNativeHandler: loads the placeholder campaign that won a bid.
package com.mbridge.msdk.out;

import android.content.Context;

import java.util.Map;

public class MBBidNativeHandler extends MBNativeHandler {
    public MBBidNativeHandler(Map<String, Object> properties, Context context) {
        super(properties, context);
    }

    public void bidLoad(String bidToken) {
        deliver();
    }

    public void bidRelease() {
        release();
    }
}
